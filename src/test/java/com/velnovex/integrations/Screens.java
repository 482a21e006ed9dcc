/*
 * Drives app screens from Robolectric tests the way a user would. open starts a screen with its
 * caller's plain intent, and follow starts whatever a screen launched; both pass the new screen to
 * Integrations.settle so its backend requests finish before the test reads it, and click does the
 * same after a click. list idles the main looper and lays out the screen's recycler view at a
 * fixed size so every row gets a view. rows, row and text read from those laid-out rows, and row
 * fails the test when no row's name matches.
 */
package com.velnovex.integrations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.AppHost;
import com.velnovex.blueroots.R;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Opening screens as their callers do, and reading and clicking their list rows. */
final class Screens {

    private Screens() {
    }

    /** Starts a screen with the plain intent its caller makes (new Intent(context, Screen.class)). */
    @SuppressWarnings("unchecked")
    static Activity open(Class<? extends Activity> type) {
        Activity screen = Integrations.started(AppHost.start((Class<Activity>) type, new Intent(RuntimeEnvironment.getApplication(), type)));
        Integrations.settle(screen);
        return screen;
    }

    /** Starts the screen the given one has started, as the system does, and waits for its requests. */
    static Activity follow(Activity from) {
        Activity screen = Integrations.started(AppHost.follow(from));
        Integrations.settle(screen);
        return screen;
    }

    /** Clicks a view as the user does and waits for what the click asked of the backend. */
    static void click(Activity screen, View view) {
        view.performClick();
        Integrations.settle(screen);
    }

    /** The screen's list (R.id.recyclerview), laid out so each row has its view. */
    static RecyclerView list(Activity screen) {
        // Pending main-looper work, such as adapter updates, runs first so the list reflects the
        // latest data before layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Exact specs of 1080 by 4000 px force a full measure and layout outside a real window.
        // Only rows that fit within that height get bound, so findViewHolderForAdapterPosition has
        // a holder only for them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The row view at each adapter position. */
    static List<View> rows(Activity screen) {
        RecyclerView list = list(screen);
        List<View> rows = new ArrayList<>();
        // One view per adapter position, in adapter order, so index i of the result is position i.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** The row whose R.id.tv_name reads this name. */
    static View row(Activity screen, String name) {
        for (View row : rows(screen)) {
            // contentEquals compares the name against the row's visible name text, so a hidden
            // name view, which reads as "", matches only an empty name.
            if (name.contentEquals(text(row, R.id.tv_name))) {
                return row;
            }
        }
        throw new AssertionError("no row named " + name + " on " + screen.getClass().getSimpleName());
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The view's text, or "" while it is not shown. */
    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Hidden or gone views read as "", so callers treat text that is not shown the same as no
        // text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
