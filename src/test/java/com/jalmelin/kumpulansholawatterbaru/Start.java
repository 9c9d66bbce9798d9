/*
 * Drives the app under Robolectric the way a user would, for looking at rather than asserting. It
 * opens the manifest's launcher activity, applies each step from the steps system property and
 * prints each screen's visible text, new toasts and open dialogs. Opened activities form a stack
 * in screens. After each step, background work is given time to end, an activity started inside
 * the app is built and pushed, and a finishing top screen is popped. A step is matched against the
 * special words first, then the held context menu, an open dialog, the screen's views and finally
 * the toolbar menu.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the phone does: resolves the launcher from the manifest,
 * opens it and prints what the screen shows. Run with: mvn -q test -Dtest=Start
 * <p>
 * -Dsteps="a;b;..." then acts as a user would, printing the screen after each step. A step is the
 * text (or description) of what to tap: a row, a button, an options-menu item, a dialog button or
 * an item of the open context menu ("Menu>Item" for a submenu's item); or "hold:text" (long-press
 * a row: its context menu),
 * "seek:ms" (drag the seek bar), "notification" (tap the playback notification) or "back".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Stack of the activities opened so far. The last one is the screen that steps act on and that
     * show prints.
     */
    private final List<Activity> screens = new ArrayList<Activity>();
    /**
     * Menu built by the last hold: step. It is cleared once one of its items is chosen.
     */
    private Menu contextMenu;
    /**
     * Set by find when the text matches an adapter's item, and read by click to tap that item.
     */
    private int listPosition;
    /**
     * The last toast already printed, compared by identity so that each toast prints once.
     */
    private Toast toast;

    @Test
    public void start() throws Exception {
        // the phone can bind the playback service, and each track plays for a minute
        Host.mediaPlayer(60000);
        Host.bindable(AudioService.class);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        List<ResolveInfo> launchers = Host.app().getPackageManager().queryIntentActivities(main, 0);
        // Opens the first activity answering the launcher intent within this package, as the
        // phone's launcher would.
        open(main.setClassName(Host.app(), launchers.get(0).activityInfo.name));
        show();
        String steps = System.getProperty("steps", "");
        // An empty property gives no steps; splitting an empty string would instead give one empty
        // step.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            System.out.println("\n>> " + step);
            act(step.trim());
            settle();
            // Only the top screen's started activities are read. One inside this package is built
            // and pushed; one outside it is only printed with its extras.
            Intent started = shadowOf(screen()).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(Host.app().getPackageName())) {
                open(started);
            } else if (started != null) {
                System.out.println("(started " + started + " " + started.getExtras() + ")");
            }
            // This runs after any push, so only the current top can be popped, for example after
            // back.
            if (screen().isFinishing()) {
                screens.remove(screens.size() - 1);
            }
            show();
        }
    }

    /** Gives the app a moment, as a user would: its background work (fetches, managers) ends. */
    private static void settle() throws InterruptedException {
        // Fifteen rounds of idling with 100 ms sleeps give background threads about 1.5 s. The
        // final idle delivers whatever they posted during the last sleep.
        for (int i = 0; i < 15; i++) {
            Host.idle();
            Thread.sleep(100);
        }
        Host.idle();
    }

    private Activity screen() {
        return screens.get(screens.size() - 1);
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.add(Robolectric.buildActivity(cls, intent).setup().get());
        settle();
    }

    private void act(String step) throws Exception {
        Activity screen = screen();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (step.equals("back")) {
            screen.onBackPressed();
        } else if (step.equals("notification")) {
            NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            // Opens the content intent of the most recently posted notification, using the intent
            // its pending intent saved.
            open(shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent());
        } else if (step.startsWith("seek:")) {
            SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(bar);
            // For seek:30000 the text after 'seek:' is 30000. The listener then sees a start, a
            // user change to that progress and a stop, as a real drag would produce.
            bar.setProgress(Integer.parseInt(step.substring(5)));
            listener.onProgressChanged(bar, bar.getProgress(), true);
            listener.onStopTrackingTouch(bar);
        } else if (step.startsWith("hold:")) {
            View row = rowOf(find(screen.getWindow().getDecorView(), step.substring(5)));
            // The row's own long-press handler fills the menu through createContextMenu. Its
            // titles are printed so the next step can name one.
            contextMenu = new ContextMenuBuilder(screen);
            row.createContextMenu((ContextMenuBuilder) contextMenu);
            for (int i = 0; i < contextMenu.size(); i++) {
                System.out.println("[" + contextMenu.getItem(i).getTitle() + "]");
            }
        } else if (contextMenu != null && item(contextMenu, step) != null) {
            screen.onContextItemSelected(item(contextMenu, step));
            contextMenu = null;
        } else if (dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), step) != null) {
            click(find(dialog.getWindow().getDecorView(), step));
        } else if (find(screen.getWindow().getDecorView(), step) != null) {
            click(find(screen.getWindow().getDecorView(), step));
        } else {
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            MenuItem item = item(toolbar.getMenu(), step);
            if (item == null) {
                throw new IllegalArgumentException("nothing to tap: " + step);
            }
            // Only reached when no visible view matches, so a title that is also shown as a view
            // is tapped as that view instead.
            toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
        }
    }

    /** The menu item (or submenu item) with this title; "Menu>Item" names a submenu's item. */
    private static MenuItem item(Menu menu, String title) {
        int sub = title.indexOf('>');
        // With sub > 0, a title starting with '>' is matched whole. The part after the first '>'
        // is searched again, so A>B>C goes two submenus deep.
        if (sub > 0) {
            MenuItem parent = item(menu, title.substring(0, sub));
            return parent != null && parent.hasSubMenu() ? item(parent.getSubMenu(), title.substring(sub + 1)) : null;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are compared ignoring case, unlike view text in find.
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            // A plain title also finds an item inside any submenu, depth first in menu order.
            if (item.hasSubMenu() && item(item.getSubMenu(), title) != null) {
                return item(item.getSubMenu(), title);
            }
        }
        return null;
    }

    /** The shown view whose text or description is this; a list's row is kept in listPosition. */
    private View find(View view, String text) {
        // The search starts from the window root, so an invisible view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Adapter items are compared by their string form, and the list's own child views are
            // not searched. A match returns the list and records the position.
            for (int i = 0; i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    listPosition = i;
                    return view;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a list that holds this view. */
    private static View rowOf(View view) {
        ViewParent parent = view.getParent();
        // The view must sit inside a RecyclerView. The result is that RecyclerView's direct child,
        // the row.
        while (!(parent instanceof RecyclerView)) {
            view = (View) parent;
            parent = view.getParent();
        }
        return view;
    }

    private void click(View view) {
        if (view instanceof AdapterView) {
            ((AdapterView<?>) view).performItemClick(null, listPosition, listPosition);
            return;
        }
        // Climbs to the nearest clickable ancestor, so tapping a row's title text clicks the row.
        // The root is clicked if nothing is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private void show() {
        Activity screen = screen();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        // Only a new toast is printed, since a toast from an earlier step stays the latest until
        // another one replaces it.
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    /** Prints the text of every shown view, in layout order. */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        // A list prints its adapter's items rather than its row views, so rows that are not laid
        // out are printed too.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println(adapter.getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
