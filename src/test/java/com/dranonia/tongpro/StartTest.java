/*
 * Drives the app's start from the launcher intent under Robolectric, against a freshly restarted
 * test server. It checks where that start ends: the sign-in web page when there is no login, the
 * web home after signing in or with a stored login, and an update dialog when the server requires
 * a newer version. Every test begins with a restarted server and a prepared device, and the
 * version the server reports is put back afterwards.
 */
package com.dranonia.tongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.dranonia.tongpro.atv.AtvIntro;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.platform.web.AtvWebPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as the launcher starts it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Host.restartServer();
        Host.prepareDevice();
    }

    @After
    public void tearDown() {
        // Puts back the version answer that aNewerRequiredVersionStopsAtTheUpdatePrompt changes,
        // so a later test's start is not held at the update prompt.
        Host.server().setAppVersion("1.0.0", false);
    }

    @Test
    public void withoutLoginTheStartEndsOnTheSignInPage() {
        Activity last = Host.follow(Host.launcherIntent(), 5, 5000, null);
        assertTrue(last instanceof AtvWebPlatform);
        assertTrue(Host.webUrl(last).startsWith(ApiConstants.eidUrl + "/signin?"));
    }

    @Test
    public void signInThroughTheBridgeEndsOnHomeWithTheMembersName() throws Exception {
        Activity signIn = Host.follow(Host.launcherIntent(), 5, 5000, null);
        Host.signIn(signIn, "teacher01", "teach1234");
        // The screen started after signing in is picked up and must be the web home, showing the
        // signed-in member's name.
        Activity home = Host.follow(Host.nextStarted(10000), 1, 3000, null);
        assertTrue(home instanceof AtvWebHome);
        assertEquals(ApiConstants.pfAppBaseUrl + "/web/home", Host.webUrl(home));
        TextView name = home.findViewById(R.id.txtNameLM);
        assertEquals("김하늘", name.getText().toString());
    }

    @Test
    public void aStoredLoginIsReissuedAndGoesStraightHome() throws Exception {
        // Signing in once leaves a login stored, so the launcher start that follows is expected to
        // skip the sign-in page.
        Host.follow(Host.signInAs("teacher01", "teach1234"), 1, 2000, null);
        Activity last = Host.follow(Host.launcherIntent(), 5, 5000, null);
        assertTrue(last instanceof AtvWebHome);
    }

    @Test
    public void aNewerRequiredVersionStopsAtTheUpdatePrompt() {
        Host.server().setAppVersion("1.0.1", true);
        Activity intro = Host.launch(Host.launcherIntent());
        assertTrue(intro instanceof AtvIntro);
        Host.launch(Host.nextStarted(3000)); // the permission prompt, granted
        // Nothing further is started after the granted permission, because the required update
        // holds the start on the dialog.
        assertNull(Host.nextStarted(3000));
        Dialog dialog = Host.dialog();
        assertNotNull(dialog);
    }
}
