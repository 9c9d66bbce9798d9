package com.jalmelin.kumpulansholawatterbaru;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the playlist screens: opens one from the home screen, reads and taps rows. */
final class Screens {

    private Screens() {
    }

    /**
     * Opens the screen from the home screen as the phone would: the playback service can be bound,
     * tracks last a minute, and what the screen starts runs.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Host.mediaPlayer(60000);
        Host.bindable(AudioService.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(screen.getName());
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        Host.idle();
        return controller;
    }

    /** The titles of the rows the screen shows. */
    static List<String> rowTitles(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the row at position. */
    static void tapRow(Activity screen, int position) {
        rowTitles(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle();
    }

    static AudioService player() {
        return Host.service(AudioService.class);
    }
}
