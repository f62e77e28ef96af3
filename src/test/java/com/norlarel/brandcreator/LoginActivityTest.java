/*
 * Checks that a freshly started app opens on the intro. All four choices carry the expected
 * labels, the log-in choice is visible, and the content frame stays hidden because no choice has
 * been tapped yet.
 */
package com.norlarel.brandcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlarel.brandcreator.Activity.LoginActivity;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void introShowsItsFourChoices() {
        LoginActivity activity = startApp().get();

        assertEquals("sign up", text(activity, R.id.Login_initialSignupText));
        assertEquals("log in", text(activity, R.id.Login_initialLoginText));
        assertEquals("see example", text(activity, R.id.Login_initialSeeExampleText));
        assertEquals("learn more", text(activity, R.id.Login_initialLearnMoreText));
        assertTrue(shown(activity, R.id.Login_initialLoginText));
        // The content frame only appears after a choice is made, so it must be hidden at start.
        assertFalse(shown(activity, R.id.Login_contentFrameLay));
    }
}
