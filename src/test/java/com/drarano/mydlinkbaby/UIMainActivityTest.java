/*
 * Checks a first run: UIMainActivity, once set up, must start UIWelcomeActivity within the 10000
 * ms given to nextStarted, and that screen, built from the started intent, must hold the
 * add-camera button.
 */
package com.drarano.mydlinkbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIMainActivityTest {

    @Test
    public void firstRunShowsWelcome() throws Exception {
        UIMainActivity main = Robolectric.buildActivity(UIMainActivity.class).setup().get();
        Intent next = BabyCamFlow.nextStarted(main, 10000);
        assertNotNull(next);
        assertEquals(UIWelcomeActivity.class.getName(), next.getComponent().getClassName());

        UIWelcomeActivity welcome = Robolectric.buildActivity(UIWelcomeActivity.class, next).setup().get();
        Button addCamera = welcome.findViewById(R.id.btnAddCamera);
        assertNotNull(addCamera);
    }
}
