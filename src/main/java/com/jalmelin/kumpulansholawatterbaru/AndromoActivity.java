package com.jalmelin.kumpulansholawatterbaru;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through setContentView(), sets up the toolbar
 * with an Up arrow when the parent screen can be reached, and adds the common menu (About).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /** Sets this screen's layout; called from onCreate before any view is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Check if parent is reachable. If not hide the UP button. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of this screen's parent screens, the first loadable one is used for Up. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar colours are known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Adds the menu items common to every screen to a menu the subclass has already filled. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extra) {
        inflater.inflate(R.menu.common_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                String parent = ParentChecker.findParent(this);
                if (parent != null) {
                    Intent intent = new Intent().setClassName(this, parent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                return true;
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Parent navigation is offered only for the material theme, and only when a parent screen of
     * this app can be opened.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String style) {
            return "material".equals(style) && findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setComponent(new ComponentName(activity, name));
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return name;
                }
            }
            return null;
        }
    }
}
