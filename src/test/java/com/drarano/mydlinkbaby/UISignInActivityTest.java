/*
 * Drives sign-in from the main screen through the welcome screen to UISignInActivity, against a
 * StandinCloud that the openapi.site property points at. With a wrong password for the one
 * registered account, the latest alert must show the wrong email or password message. No screen
 * may be started, and the Core must stay out of account mode. tearDown resets BabyCamFlow and
 * clears the property before it stops the cloud.
 */
package com.drarano.mydlinkbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.drarano.mydlinkbaby.model.Core;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandinCloud;

@RunWith(RobolectricTestRunner.class)
public class UISignInActivityTest {
    private StandinCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new StandinCloud();
        cloud.start(0);
        // The property is set before any activity is built, so the app's sign-in requests go to
        // this cloud.
        System.setProperty("openapi.site", cloud.url());
        cloud.addAccount("parent@example.com", "rightpass1");
    }

    @After
    public void tearDown() {
        BabyCamFlow.reset();
        System.clearProperty("openapi.site");
        cloud.stop();
    }

    @Test
    public void signInWithAWrongPasswordIsRefused() throws Exception {
        UIMainActivity main = Robolectric.buildActivity(UIMainActivity.class).setup().get();
        Intent toWelcome = BabyCamFlow.nextStarted(main, 10000);
        UIWelcomeActivity welcome = Robolectric.buildActivity(UIWelcomeActivity.class, toWelcome).setup().get();
        welcome.findViewById(R.id.btnSignIn).performClick();
        // The tap on the welcome screen's sign-in button must start UISignInActivity, whose intent
        // is then used to build it.
        Intent toSignIn = Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(UISignInActivity.class.getName(), toSignIn.getComponent().getClassName());

        UISignInActivity signIn = Robolectric.buildActivity(UISignInActivity.class, toSignIn).setup().get();
        ((EditText) signIn.findViewById(R.id.et_sign_in_email)).setText("parent@example.com");
        ((EditText) signIn.findViewById(R.id.et_sign_in_password)).setText("wrongpass1");
        signIn.findViewById(R.id.btn_sign_in_submit).performClick();

        // The refusal arrives later than the click, so the test waits up to 20000 ms for any
        // alert; its message is then compared with the wrong-credentials string, so an alert of
        // another kind fails the test.
        BabyCamFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(signIn.getString(R.string.wrong_email_or_pwd_pls_try_again), Shadows.shadowOf(dialog).getMessage().toString());
        // Null here means the refused sign-in opened no screen.
        assertNull(Shadows.shadowOf(signIn).getNextStartedActivity());
        assertFalse(Core.getCoreInstance().isMydlinkMode());
    }
}
