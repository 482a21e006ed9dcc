package com.velnovex.schedules;

import static com.velnovex.schedules.LoggedInHome.click;
import static com.velnovex.schedules.LoggedInHome.follow;
import static com.velnovex.schedules.LoggedInHome.returnResult;
import static com.velnovex.schedules.LoggedInHome.shows;
import static com.velnovex.schedules.LoggedInHome.tap;
import static com.velnovex.schedules.LoggedInHome.tapInDialog;
import static com.velnovex.schedules.LoggedInHome.tapRow;
import static com.velnovex.schedules.LoggedInHome.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnovex.AppHost;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Favourites from the network's favourites page (the home drawer's Favorites): create, apply, rename, delete, and the naming rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class FavoriteTest {

    // A and B become Kitchen's two bulbs and C becomes Porch's only bulb; tests read the bulbs'
    // colours back by these MACs.
    static final String A = "C0:FF:EE:00:05:01", B = "C0:FF:EE:00:05:02", C = "C0:FF:EE:00:06:01";

    // Set by kitchenAndPorch. It stays null if a test fails before that, which is why logOut
    // checks it.
    LoggedInHome home;
    // The favourites page every helper here acts on; favourites created on other screens are
    // handed back to it.
    Activity favorites;

    @After
    public void logOut() {
        if (home != null) home.leave();
    }

    void kitchenAndPorch() throws Exception {
        home = new LoggedInHome();
        // The Kitchen bulbs' rows are the ones aGroupOnTheCreateScreenOpensIntoItsBulbs later
        // expects as "Kitchen 11" and "Kitchen 12".
        home.group(5, "Kitchen", "FF000080", 65, 11, null, A, B);   // red with half white
        home.group(6, "Porch", "0000FF00", 65, 21, null, C);        // blue
        home.logIn();
        favorites = home.openNetworkPage(R.string.title_favorites);
    }

    /** Names a new favourite of these groups on the create screen and taps Create; returns that screen. */
    Activity create(String name, String... groups) {
        click(favorites, R.id.createFavoriteButton);
        Activity create = follow(favorites);
        ((EditText) create.findViewById(R.id.editFavoriteName)).setText(name);
        for (String group : groups) tapRow(create, group);
        click(create, R.id.create_button);
        // The create screen finishes only when the favourite is accepted. Its result is then
        // handed back to the favourites page, as returning to that page would do. A refused create
        // leaves the screen open so the caller can inspect it.
        if (create.isFinishing()) returnResult(create, favorites);
        return create;
    }

    /** Edit, then the favourite's action button and one of its options. */
    void option(String favorite, String option) {
        click(favorites, R.id.createFavoriteFilter);
        // find returns the label. Climbing from it to the first ancestor that holds
        // favoriteActionButton selects that favourite's own row and not another one's button.
        View row = LoggedInHome.find(favorites.getWindow().getDecorView(), favorite);
        while (row.findViewById(R.id.favoriteActionButton) == null) row = (View) row.getParent();
        row.findViewById(R.id.favoriteActionButton).performClick();
        AppHost.idle();
        tapInDialog(option);
    }

    /** The name field the row being renamed shows. */
    EditText renameField() {
        // A breadth-first walk of the whole window. Every list row may carry a
        // favoritesTitleEditText, so only the one that is shown belongs to the row in rename mode.
        Deque<View> views = new ArrayDeque<>();
        views.add(favorites.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v.getId() == R.id.favoritesTitleEditText && v.isShown()) return (EditText) v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no row is being renamed");
    }

    // Looks up the backend's copy by its description, which is where the favourite's name is
    // stored. Returns null when no favourite has that name, and the waits rely on that.
    JsonObject stored(String name) {
        for (JsonElement f : home.favorites()) {
            if (name.equals(f.getAsJsonObject().get("description").getAsString())) return f.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void aFavouriteOfTwoGroupsIsCreatedAppliedRenamedAndDeleted() throws Exception {
        kitchenAndPorch();

        assertTrue(create("Evening", "Kitchen", "Porch").isFinishing());
        // The favourite can be on the backend before its group details, so the check also waits
        // for "details" before they are read below.
        waitFor("the favourite and its groups on the backend", () -> stored("Evening") != null && stored("Evening").has("details"));
        waitFor("the favourite in the list", () -> shows(favorites, "Evening") && shows(favorites, "2 groups"));
        JsonArray details = stored("Evening").getAsJsonObject("details").getAsJsonArray("devices");
        assertEquals(2, details.size());
        assertEquals("Kitchen in its colour", 5, details.get(0).getAsJsonObject().get("groupId").getAsInt());
        assertEquals("Kitchen in its colour", "FF000080", details.get(0).getAsJsonObject().get("color").getAsString());
        assertEquals("Porch in its colour", "0000FF00", details.get(1).getAsJsonObject().get("color").getAsString());

        tap(favorites, "Evening");
        BulbMeshStandIn.Bulb a = home.bulbs.bulb(A), b = home.bulbs.bulb(B), c = home.bulbs.bulb(C);
        // "FF000080" gives Kitchen's bulbs red 255 and white 0x80 = 128, and "0000FF00" gives
        // Porch's bulb blue 255. The checks below confirm that neither group took the other's
        // colour.
        waitFor("each group's colour on its bulbs", () -> a.red == 255 && a.white == 128 && b.red == 255 && c.blue == 255);
        assertEquals(0, a.blue);
        assertEquals(0, c.red);

        option("Evening", "Rename favorite");
        renameField().setText("Night");
        click(favorites, R.id.doneButton);
        waitFor("the new name on the backend", () -> stored("Night") != null && stored("Evening") == null);
        assertTrue(shows(favorites, "Night"));

        option("Night", "Delete favorite");
        waitFor("the favourite gone from the backend", () -> home.favorites().size() == 0);
        assertFalse(shows(favorites, "Night"));
    }

    @Test
    public void namesAreMadeUniqueAndTheSameGroupsInColourAreRefused() throws Exception {
        kitchenAndPorch();
        create("Evening", "Kitchen");
        // The second "Evening" is saved as "Evening (1)", not refused, because it holds different
        // groups.
        create("Evening", "Porch");                    // a taken name gets a number
        waitFor("both favourites on the backend", () -> stored("Evening") != null && stored("Evening (1)") != null);

        click(favorites, R.id.createFavoriteButton);
        Activity create = follow(favorites);
        // Each refusal leaves a different toast, in this order: no name, then no group, then a
        // duplicate of existing groups in their colours.
        click(create, R.id.create_button);
        assertEquals("Please name your favorite.", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.editFavoriteName)).setText("Other");
        click(create, R.id.create_button);
        assertEquals(create.getString(R.string.please_select_atleast_one_item_favorite), ShadowToast.getTextOfLatestToast());
        // Kitchen alone, in its own colour, is exactly the favourite created as "Evening" above,
        // so this create is refused.
        tapRow(create, "Kitchen");                      // Kitchen in its colour is a favourite already
        click(create, R.id.create_button);
        assertEquals("This favorite already exists.", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertTrue("Create can be tapped again", create.findViewById(R.id.create_button).isEnabled());
        // Finished by hand because a refused create never finishes the screen.
        create.finish();

        option("Evening (1)", "Rename favorite");      // to a name another favourite has
        renameField().setText("Evening");
        click(favorites, R.id.doneButton);
        assertEquals("A scene with this name already exists.", ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<>();
        // The rename was refused, so both names keep their order and "Evening (1)" is not renamed.
        for (ILFavorite f : ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites()) names.add(f.getDescript());
        assertEquals(List.of("Evening", "Evening (1)"), names);
    }

    @Test
    public void aGroupOnTheCreateScreenOpensIntoItsBulbs() throws Exception {
        kitchenAndPorch();
        click(favorites, R.id.createFavoriteButton);
        Activity create = follow(favorites);
        View kitchen = LoggedInHome.find(create.getWindow().getDecorView(), "Kitchen");
        while (!(kitchen.getParent() instanceof RecyclerView)) kitchen = (View) kitchen.getParent();
        View expand = kitchen.findViewById(R.id.expand_collapse_button);
        assertTrue("Kitchen can be opened", expand.isShown());
        expand.performClick();
        AppHost.idle();
        assertTrue(shows(create, "Kitchen 11") && shows(create, "Kitchen 12"));
        create.finish();
    }

    @Test
    public void leavingTheFavouritesRightAfterCreatingOneHidesTheProgress() throws Exception {
        kitchenAndPorch();
        assertTrue(create("Evening", "Kitchen").isFinishing());
        LoggedInHome.close(favorites);
        // 2100 ms runs past the 2 s hide that returning from the create screen scheduled. The hide
        // therefore runs after the page is destroyed, and the test passes if that neither throws
        // nor brings the page back.
        BleBulbs.idleFor(2100);        // the progress shown on return is hidden 2 s later
        assertTrue(favorites.isDestroyed());
    }

    @Test
    public void leavingTheFavouritesBeforeADeleteIsAnsweredEndsTheDelete() throws Exception {
        kitchenAndPorch();
        create("Evening", "Kitchen");
        waitFor("the favourite in the list", () -> stored("Evening") != null && shows(favorites, "Evening"));
        // The close happens while the lock is held. The wait below then lets the delete's answer
        // through to a page that is already destroyed.
        synchronized (AppHost.backend) {          // the backend answers once the screen is gone
            option("Evening", "Delete favorite");
            LoggedInHome.close(favorites);
        }
        waitFor("the favourite gone from the backend", () -> home.favorites().size() == 0);
        BleBulbs.idleFor(500);
        // Even with the page gone, the delete's answer still shows its confirmation toast.
        assertEquals(favorites.getString(R.string.msg_scene_delete), ShadowToast.getTextOfLatestToast());
    }
}
