/*
 * Robolectric tests for the info screens reached from the More list and its Support list. Each
 * test logs in a fresh Home, opens its screen through the app's own rows and started intents, and
 * checks what that screen shows or starts. The about and support helpers share one path: login,
 * home screen, the drawer's More item, then a single row. Every test ends in Home.closeAll, so no
 * screens, links or singletons carry over to the next.
 */
package com.velnovex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovex.activities.AboutActivity;
import com.velnovex.activities.KnowledgeBaseActivity;
import com.velnovex.activities.MoreActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.activities.TermsOfServiceActivity;
import com.velnovex.activities.WebViewActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.serviceagents.velnovexServiceAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * About, terms of service, knowledge base, web view and the support ticket, from the
 * More list and its Support list.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

    @After
    public void close() {
        // Runs after every test, failing ones included, and closes all that Home started.
        Home.closeAll();
    }

    @Test
    public void aboutOpensTheWebsiteAndTheTermsOfService() throws Exception {
        AboutActivity about = about();
        about.findViewById(R.id.visit_website_button).performClick();
        // The website button starts a plain view intent rather than an app screen, so only its
        // action and address are checked.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://lighting.example", web.getDataString());

        about.findViewById(R.id.view_tos_button).performClick();
        TermsOfServiceActivity terms = Home.next(about, TermsOfServiceActivity.class);
        String text = ((TextView) terms.findViewById(R.id.tv_terms_service)).getText().toString();
        assertTrue(text.startsWith("ACCEPTANCE OF THE TERMS OF USE"));
        // Close finishes the terms screen itself, and isFinishing is already true right after the
        // click, with no idling.
        terms.findViewById(R.id.button_close).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void theBackendSwitchShowsAfter25TapsOnTheVersionAndRefusesAWrongPassword() throws Exception {
        AboutActivity about = about();
        View backend = about.findViewById(R.id.backend_textview);
        View version = about.findViewById(R.id.version_textview);
        assertEquals(View.INVISIBLE, backend.getVisibility());
        // After 24 taps the switch is still hidden and the 25th shows it, which pins the threshold
        // exactly.
        for (int i = 0; i < 24; i++) version.performClick();
        assertEquals(View.INVISIBLE, backend.getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, backend.getVisibility());

        // The backend in use is read before the attempt, so the later check shows it unchanged,
        // with the session and the screen still in place.
        String before = velnovexServiceAgent.sharedInstance().getCurrentBackEnd();
        backend.performClick();
        // The switch asks for its password in a plain AlertDialog whose custom view is the entry
        // field.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = (EditText) shadowOf(prompt).getView();
        password.setText("12345678901");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertEquals(before, velnovexServiceAgent.sharedInstance().getCurrentBackEnd());
        assertNotNull("still logged in", SessionManager.sharedInstance().session);
        assertFalse(about.isFinishing());
    }

    @Test
    public void theKnowledgeBaseListsItsTopicsAndDoneClosesIt() throws Exception {
        MoreActivity support = support();
        Home.row(support, support.getString(R.string.title_knowledge_base)).performClick();
        KnowledgeBaseActivity knowledge = Home.next(support, KnowledgeBaseActivity.class);
        // Every topic must appear as exact, shown text somewhere in the screen.
        for (String topic : new String[]{"Getting Started", "Order Info", "FAQ"}) {
            assertNotNull(topic, Home.text(knowledge.getWindow().getDecorView(), topic));
        }
        knowledge.findViewById(R.id.kbDoneButton).performClick();
        assertTrue(knowledge.isFinishing());
    }

    /** Nothing in the app opens the web view; this is the intent its own start() makes. */
    @Test
    public void theWebViewLoadsItsAddressAndShowsItsHost() throws Exception {
        new Home().logIn();
        NewHomeActivity home = Home.home();
        // start only sends the intent from home; Home.next then actually creates the screen from
        // it.
        WebViewActivity.start(home, "https://help.lighting.example/faq");
        WebViewActivity web = Home.next(home, WebViewActivity.class);
        assertEquals("https://help.lighting.example/faq", shadowOf((android.webkit.WebView) web.findViewById(R.id.wbview)).getLastLoadedUrl());
        // The title shows just the host part of the loaded address.
        assertEquals("help.lighting.example", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void contactSupportWritesAnEmailWithTheAppsLog() throws Exception {
        MoreActivity support = support();
        // The log file is created in the external cache directory, or in the internal one when
        // there is no external one, before support is contacted.
        File log = new File(support.getExternalCacheDir() != null ? support.getExternalCacheDir() : support.getCacheDir(), "logs.txt");
        if (!log.exists()) assertTrue(log.createNewFile());
        Home.row(support, "Contact support").performClick();
        Intent chooser = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@brightbulb.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A subject containing "null" would mean the version was missing from it.
        assertFalse("the subject names the app's version", email.getStringExtra(Intent.EXTRA_SUBJECT).contains("null"));
        assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static AboutActivity about() throws Exception {
        new Home().logIn();
        MoreActivity more = Home.more(Home.home());
        Home.row(more, more.getString(R.string.more_item_about)).performClick();
        return Home.next(more, AboutActivity.class);
    }

    private static MoreActivity support() throws Exception {
        new Home().logIn();
        MoreActivity more = Home.more(Home.home());
        // Support is found by its literal text and opens a second MoreActivity.
        Home.row(more, "Support").performClick();
        return Home.next(more, MoreActivity.class);
    }
}
