package com.jalmelin.kumpulansholawatterbaru;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setStatusBarColor exists only from API 21 and takes effect only once
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, hence the version check and this order.
		if (Build.VERSION.SDK_INT >= 21) {
			final Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimaryDark));
		}

		setContentView(R.layout.about_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// If the layout has no toolbar, no support action bar is installed here, and the setup
		// below is skipped whenever getSupportActionBar returns null.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			// The title is the about_dialog_title format string filled with the app name.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		final TextView versionView = (TextView) findViewById(R.id.app_version);
		if (versionView != null) {
			// Html.fromHtml lets the version format string carry markup around the version name.
			versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
		}

		final TextView developedByView = (TextView) findViewById(R.id.app_developer);
		if (developedByView != null) {
			// LinkMovementMethod makes the anchor in the HTML below respond to taps; without it
			// the link would show but do nothing.
			developedByView.setMovementMethod(LinkMovementMethod.getInstance());
			developedByView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"https://www.developer.example\">DEVELOPER</a></b>")));
			developedByView.setVisibility(View.VISIBLE);
		}

		final TextView buildView = (TextView) findViewById(R.id.build_version);
		if (buildView != null) {
			buildView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}

		final TextView copyrightView = (TextView) findViewById(R.id.copyright);
		if (copyrightView != null) {
			copyrightView.setText(getString(R.string.about_dialog_copyright, "2019"));
		}

		// Show analytics notice?
		final View analyticsView = findViewById(R.id.analytics_notice);
		if (analyticsView != null) {
			// The notice is shown only while AnalyticsUtils reports analytics enabled, and is
			// otherwise set to GONE so it takes no layout space.
			analyticsView.setVisibility(AnalyticsUtils.isEnabled() ? View.VISIBLE : View.GONE);
		}

		// Show the separator.
		final View separator = findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.VISIBLE);
		}

		final View andromoView = findViewById(R.id.about_andromo);
		if (andromoView != null) {
			andromoView.setVisibility(View.GONE);
		}

		// Hide the logo and banner image.
		final View logoImage = findViewById(R.id.andromo_logo);
		if (logoImage != null) {
			logoImage.setVisibility(View.GONE);
		}
		final View topImage = findViewById(R.id.andromo_banner);
		if (topImage != null) {
			topImage.setVisibility(View.GONE);
		}

		// Hide the custom text area.
		final TextView customText = (TextView) findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow closes the activity, but the item is still passed to super, and super's
		// result is returned.
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		new StringBuilder("About ").append(getString(R.string.app_name));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
