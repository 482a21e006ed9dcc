package com.velnovex.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velnovex.AppHost;
import com.velnovex.activities.ifttt.IftttCategoryActivity;
import com.velnovex.activities.ifttt.IftttIntegrationActivity;
import com.velnovex.blueroots.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * The IFTTT catalogue (IftttCategoryActivity) of a paid network: categories, a category's
 * services, a service's applets, as the backend stand-in serves them; enabling and disabling an
 * applet reaches the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IftttCatalogueTest {

    /**
     * These are the per-test tag and the display names built from it. Rows are looked up by name,
     * so the names must stay distinct from everything other tests have seeded into the shared
     * catalogues.
     */
    private String tag, category, service, emptyService, applet, enabledApplet;

    @BeforeClass
    public static void backend() throws Exception {
        Integrations.startBackend();
    }

    @Before
    public void logIn() throws Exception {
        Integrations.logIn();
        Integrations.subscription("{\"isIftttEnabled\":true,\"productId\":\"blueroots.iap.plan_1\"}");
        // The stand-in's catalogues are shared by all tests: this test's entries carry their own tag.
        tag = UUID.randomUUID().toString().substring(0, 8);
        category = "Weather " + tag;
        service = "Weather Underground " + tag;
        emptyService = "Dark Sky " + tag;
        applet = "Lights on at sunset " + tag;
        enabledApplet = "Blink when it rains " + tag;
        String icon = AppHost.backend.baseUrl() + "/files/icon.png";
        // Both applets list this same service JSON. The service id wu-<tag> is the one the applet
        // path below is built from.
        String serviceJson = "{\"service_id\":\"wu-" + tag + "\",\"service_name\":\"" + service + "\",\"brand_color\":\"#0099FF\",\"color_icon_url\":\"" + icon
                + "\",\"monochrome_icon_url\":\"" + icon + "\",\"is_primary\":false}";
        // Paths nest by id: services are seeded under cat-<tag> and applets under wu-<tag>. The
        // second service, ds-<tag>, gets no applets, and the empty-level test relies on that.
        Integrations.seed("/ifttt/categories", "{\"id\":\"cat-" + tag + "\",\"categoryName\":\"" + category + "\",\"imageUrl\":\"" + icon + "\"}");
        Integrations.seed("/ifttt/categories/cat-" + tag + "/services", serviceJson);
        Integrations.seed("/ifttt/categories/cat-" + tag + "/services", "{\"service_id\":\"ds-" + tag + "\",\"service_name\":\"" + emptyService
                + "\",\"brand_color\":\"#333333\",\"color_icon_url\":\"" + icon + "\",\"monochrome_icon_url\":\"" + icon + "\",\"is_primary\":false}");
        // This applet is seeded as never enabled, which is why its row is expected to offer
        // "Activate".
        Integrations.seed("/ifttt/services/wu-" + tag + "/applets", "{\"id\":\"sunset-" + tag + "\",\"name\":\"" + applet
                + "\",\"description\":\"Turns the lights on at sunset\",\"user_status\":\"never_enabled\",\"services\":[" + serviceJson + "]}");
        // This applet is seeded as enabled and carries a url. Its Configure button is expected to
        // open that url.
        Integrations.seed("/ifttt/services/wu-" + tag + "/applets", "{\"id\":\"rain-" + tag + "\",\"name\":\"" + enabledApplet
                + "\",\"description\":\"Blinks the lights when rain starts\",\"user_status\":\"enabled\",\"url\":\"https://ifttt.com/applets/rain-" + tag
                + "\",\"services\":[" + serviceJson + "]}");
    }

    @After
    public void logOut() {
        Integrations.logOut();
    }

    @Test
    public void activatingAnAppletOfAServiceOfACategoryEnablesItAtTheBackend() throws Exception {
        // Reaches the catalogue as a user does, through the integration screen's Next button. The
        // record set in logIn is what makes that button lead on.
        Activity integration = Screens.open(IftttIntegrationActivity.class);
        Screens.click(integration, integration.findViewById(R.id.btn_next));
        Activity catalogue = Screens.follow(integration);
        assertEquals(IftttCategoryActivity.class, catalogue.getClass());

        click(catalogue, Screens.row(catalogue, category));
        click(catalogue, Screens.row(catalogue, service));
        View row = Screens.row(catalogue, applet);
        assertEquals("Activate", Screens.text(row, R.id.tv_activate));
        click(catalogue, row.findViewById(R.id.tv_activate));

        assertEquals("enabled", Integrations.appletStatus("sunset-" + tag));
        row = Screens.row(catalogue, applet);
        assertEquals("Disable", Screens.text(row, R.id.tv_activate));
        // Once an applet is enabled, the two buttons change role: tv_activate reads "Disable" and
        // tv_deactivate reads "Configure".
        assertEquals("Configure", Screens.text(row, R.id.tv_deactivate));
    }

    @Test
    public void enabledAppletDisablesAtTheBackendAndConfiguresOnItsPage() throws Exception {
        // Opens the catalogue directly, without the integration screen. The paid record from logIn
        // lets it stay open.
        Activity catalogue = Screens.open(IftttCategoryActivity.class);
        click(catalogue, Screens.row(catalogue, category));
        click(catalogue, Screens.row(catalogue, service));

        click(catalogue, Screens.row(catalogue, enabledApplet).findViewById(R.id.tv_deactivate)); // "Configure"
        // Configure leaves the app. The next started activity is a VIEW intent whose data is the
        // url seeded for rain-<tag>.
        Intent page = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://ifttt.com/applets/rain-" + tag, page.getDataString());

        click(catalogue, Screens.row(catalogue, enabledApplet).findViewById(R.id.tv_activate)); // "Disable"
        assertEquals("disabled", Integrations.appletStatus("rain-" + tag));
        assertEquals("Enable", Screens.text(Screens.row(catalogue, enabledApplet), R.id.tv_activate));
    }

    @Test
    public void backStepsUpOneLevelAtATimeAndAnEmptyLevelSaysSo() throws Exception {
        Activity catalogue = Screens.open(IftttCategoryActivity.class);
        // The top level's title is a string resource. Deeper levels take the clicked category or
        // service name as their title.
        String top = catalogue.getString(R.string.title_activity_ifttt_details);
        assertEquals(top, Screens.text(catalogue, R.id.title_textview));
        click(catalogue, Screens.row(catalogue, category));
        assertEquals(category, Screens.text(catalogue, R.id.title_textview));
        click(catalogue, Screens.row(catalogue, emptyService));
        assertEquals(emptyService, Screens.text(catalogue, R.id.title_textview));
        // The service without applets shows zero rows and makes tv_empty visible.
        assertEquals(0, Screens.rows(catalogue).size());
        assertEquals(View.VISIBLE, catalogue.findViewById(R.id.tv_empty).getVisibility());

        // Back steps up one level. The looper is idled so the list and title are redrawn before
        // the asserts, and tv_empty is hidden again.
        catalogue.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(category, Screens.text(catalogue, R.id.title_textview));
        assertEquals(View.GONE, catalogue.findViewById(R.id.tv_empty).getVisibility());
        // The returned view is not kept. The call is there for its lookup of the service row at
        // this level.
        Screens.row(catalogue, service);
        // The on-screen up button also steps up one level, here from services to the top.
        click(catalogue, catalogue.findViewById(R.id.up_button));
        assertEquals(top, Screens.text(catalogue, R.id.title_textview));
        Screens.row(catalogue, category);
        // Back at the top level has no level left to return to, so the catalogue finishes.
        catalogue.onBackPressed();
        assertTrue(catalogue.isFinishing());
    }

    private static void click(Activity screen, View view) {
        Screens.click(screen, view);
    }
}
