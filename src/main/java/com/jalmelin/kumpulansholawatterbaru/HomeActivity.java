/*
 * Home screen. The base activity calls setContentView to inflate the list, then onCreate fills it
 * from two parallel string arrays and starts the activity whose class name sits at the tapped
 * position.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen, parent of the playlist screens: lists them by title and opens the one
 * tapped.
 */
public class HomeActivity extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // home_classes must list the classes in the same order and count as home_titles; a tap at
        // position i opens classes[i].
        final String[] classes = getResources().getStringArray(R.array.home_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Started by class name, so each entry must name an activity in this package.
                startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }
}
