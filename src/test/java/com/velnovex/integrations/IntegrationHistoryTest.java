package com.velnovex.integrations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.velnovex.AppHost;
import com.velnovex.blueroots.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The IFTTT, Alexa and Google Assistant screens, opened from the home screen's Experience screen,
 * list the commands their service sent through the network's cloud queue, as the app executed
 * them (CommandsHistoryManager).
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrationHistoryTest {

    @BeforeClass
    public static void backend() throws Exception {
        Integrations.startBackend();
    }

    @Before
    public void logIn() throws Exception {
        Integrations.logIn();
        Integrations.cloudControlOnInBackend();
    }

    @After
    public void logOut() {
        Integrations.logOut();
    }

    @Test
    public void eachScreenListsTheCommandsItsServiceSent() throws Exception {
        // Sends one command per sender. Only the Google one carries an extra payload field, a
        // three-digit color.
        Integrations.sendCommands(
                Integrations.command("ifttt", "GROUP_OFF", ""),
                Integrations.command("alexa", "DEVICE_ON", ""),
                Integrations.command("google-action", "GROUP_SET_COLOR", ",\"color\":\"f00\""));

        // Cloud control is off on this phone until the user turns it on; the screen then lists.
        Activity experience = AppHost.experience();
        Activity ifttt = open(experience, R.id.ifttt_button);
        ifttt.findViewById(R.id.btn_enable_cloud).performClick();
        // Advances the main looper 1.1 s so that tasks posted with a delay after enabling cloud
        // control have run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Collections.singletonList("Lights OFF||All"), history(ifttt));
        // With cloud control on, the Experience screen's setup buttons open the history pages.
        assertEquals(Collections.singletonList("Lights ON||All"), history(open(experience, R.id.setup_alexa_button)));
        // The payload color f00 is listed as #ff0000: the short hex form is shown in its six-digit
        // form.
        assertEquals(Collections.singletonList("Set Color|#ff0000|All"), history(open(experience, R.id.setup_google_asst_button)));
    }

    @Test
    public void listShowsTheTenNewestOnceEachWithSenderlessCommandsUnderIfttt() throws Exception {
        // IFTTT ends up with eleven commands: these ten plus the senderless one sent below. Only
        // ten are listed, so the first GROUP_OFF is the one expected to be missing.
        List<String> commands = new ArrayList<>();
        commands.add(Integrations.command("ifttt", "GROUP_OFF", ""));          // the oldest: the eleventh of IFTTT's
        for (int i = 0; i < 9; i++) {
            commands.add(Integrations.command("ifttt", "DEVICE_ON", ""));
        }
        Integrations.sendCommands(commands.toArray(new String[0]));
        String senderless = Integrations.command("", "GROUP_SET_COLOR", ",\"color\":\"00f\"");
        // The cloud may deliver a command twice; it runs and is listed once.
        Integrations.sendCommands(senderless, Integrations.command("alexa", "GROUP_OFF", ""), senderless);

        Activity experience = AppHost.experience();
        Activity ifttt = open(experience, R.id.ifttt_button);
        ifttt.findViewById(R.id.btn_enable_cloud).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        List<String> expected = new ArrayList<>();
        // Newest first: the senderless command appears once even though it was delivered twice,
        // then the nine DEVICE_ON commands. Alexa lists only its own GROUP_OFF.
        expected.add("Set Color|#0000ff|All");
        expected.addAll(Collections.nCopies(9, "Lights ON||All"));
        assertEquals(expected, history(ifttt));
        assertEquals(Arrays.asList("Lights OFF||All"), history(open(experience, R.id.alexa_button)));
    }

    /** The screen a button of the Experience screen opens. */
    private static Activity open(Activity experience, int button) {
        Screens.click(experience, experience.findViewById(button));
        return Screens.follow(experience);
    }

    /** Each row of the screen's history, newest first, as "action|extra|target". */
    private static List<String> history(Activity screen) {
        List<String> rows = new ArrayList<>();
        // Each row's three text views are joined with bars. An empty extra leaves two bars
        // together, as in "Lights OFF||All".
        for (View row : Screens.rows(screen)) {
            rows.add(Screens.text(row, R.id.action_textview) + "|" + Screens.text(row, R.id.extra_info_textview) + "|"
                    + Screens.text(row, R.id.target_textview));
        }
        return rows;
    }
}
