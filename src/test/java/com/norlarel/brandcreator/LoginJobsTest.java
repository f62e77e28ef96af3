/*
 * Drives LoginActivity against the stub server through whole user journeys: a stored session on
 * restart, log in with its alerts, password reset and Facebook sign-in. Small helpers open the
 * form, fill and submit it, confirm alerts and build the MainActivity from the intent the login
 * screen starts, so each test reads as a sequence of user steps. A session stored by one startApp
 * carries over to the next startApp within the same test, and the stored-session test depends on
 * that.
 */
package com.norlarel.brandcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.facebook.login.widget.LoginButton;
import com.norlarel.brandcreator.Activity.LoginActivity;
import com.norlarel.brandcreator.Activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** From LoginActivity: the stored session, log in, reset password and Facebook log in. */
public class LoginJobsTest extends AppTestBase {

    /**
     * The returned activity shows the log-in form, ready for signIn.
     */
    static LoginActivity loginForm() {
        LoginActivity login = startApp().get();
        tap(login, R.id.Login_initialLoginText);
        return login;
    }

    /**
     * setText replaces the fields' contents, so a later call after an alert overwrites the
     * previous attempt. The reply arrives asynchronously, so callers wait afterwards.
     */
    static void signIn(Activity login, String email, String password) {
        type(login, R.id.Login_email, email);
        type(login, R.id.Login_password, password);
        tap(login, R.id.Login_signIn);
    }

    /** Waits for the alert that says this, and taps its OK. */
    static void alertOk(String containing) {
        waitForAlert(containing);
        // These alerts have their OK on the negative button; the logout confirmation uses the
        // positive one instead.
        answerAlert(AlertDialog.BUTTON_NEGATIVE);
    }

    static MainActivity mainStarted(Activity from) {
        Intent main = waitForStarted(from);
        // The target class is checked first, so a test fails clearly if some other screen was
        // started.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Logs out from the menu and hands back the intro it opens. */
    static LoginActivity logOut(MainActivity main) {
        // Logging out asks for confirmation first; only the positive answer goes on to start the
        // intro.
        tap(main, R.id.nav_header_logout);
        waitForAlert("logout");
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        // The intro is built from the intent MainActivity starts, as the system would do it.
        return Robolectric.buildActivity(LoginActivity.class, waitForStarted(main)).setup().get();
    }

    @Test
    public void storedSessionSkipsTheIntro() {
        // An account with no bunch is taken to bunch creation; back there drops the session.
        final LoginActivity login = loginForm();
        // An account without a bunch lands on bunch creation inside the login activity instead of
        // opening the main screen.
        signIn(login, "nobunch@bunches.example", "secret3");
        waitFor(() -> shown(login, R.id.NewBunch_buttonView));
        // A second start picks up the stored session: it shows bunch creation straight away and
        // starts no other activity.
        LoginActivity next = startApp().get();
        assertTrue(shown(next, R.id.NewBunch_buttonView));
        assertNull(shadowOf(next).getNextStartedActivity());
        // Back from bunch creation drops the session, so the frame hides and a further fresh start
        // shows the intro again.
        next.onBackPressed();
        idle();
        assertFalse(shown(next, R.id.Login_contentFrameLay));
        assertTrue(shown(startApp().get(), R.id.Login_initialLoginText));

        // Once a full account has logged in, a fresh start goes straight on to MainActivity and
        // finishes itself.
        logIn("anna@bunches.example", "secret1");
        LoginActivity again = startApp().get();
        mainStarted(again);
        assertTrue(again.isFinishing());
    }

    @Test
    public void logInWithItsAlertsAndTheLastEmail() {
        LoginActivity login = loginForm();
        // Each rejected attempt shows an alert and keeps the form, so the same activity is reused.
        // First the empty email is caught, then the empty password, then a wrong password is
        // refused.
        signIn(login, "", "secret1");
        alertOk("email field cannot be empty");
        signIn(login, "anna@bunches.example", "");
        alertOk("password field cannot be empty");
        signIn(login, "anna@bunches.example", "wrong1");
        alertOk("Login failed");
        signIn(login, "anna@bunches.example", "secret1");
        MainActivity main = mainStarted(login);

        // After logout, the form comes back with the last email filled in and the password empty.
        LoginActivity next = logOut(main);
        tap(next, R.id.Login_initialLoginText);
        assertEquals("anna@bunches.example", text(next, R.id.Login_email));
        assertEquals("", text(next, R.id.Login_password));
    }

    @Test
    public void resetPasswordThenLogInWithIt() {
        LoginActivity login = loginForm();
        // Forgot-password toggles the form between log in and reset. Two taps return it to log in,
        // and the third leaves it in reset mode for the submissions below.
        tap(login, R.id.Login_forgotPassword);
        assertEquals("reset password", text(login, R.id.Login_title));
        tap(login, R.id.Login_forgotPassword);
        assertEquals("log in", text(login, R.id.Login_title));
        tap(login, R.id.Login_forgotPassword);

        // A five-letter password gets the at-least-six alert, and an unknown address gets the
        // refusal.
        signIn(login, "content@studio.example", "short");
        alertOk("Your password must contains at least 6");
        signIn(login, "nobody@studio.example", "newpass1");
        alertOk("Unable to change your password");
        // a password with the characters a form gives meaning to
        signIn(login, "content@studio.example", "new&pa=ss+1%");
        // A successful reset switches the form back to log in.
        alertOk("successfully updated");
        assertEquals("log in", text(login, R.id.Login_title));

        // The old password now fails and the new one logs in, which shows the special characters
        // reached the server intact.
        signIn(login, "content@studio.example", "content1");
        alertOk("Login failed");
        signIn(login, "content@studio.example", "new&pa=ss+1%");
        mainStarted(login);
    }

    /** Taps the Facebook image and hands back the sign-in screen's result with this token. */
    static void facebookSignIn(LoginActivity login, String token) {
        // The tap starts the sign-in screen for a result; its intent is taken from the for-result
        // queue.
        tap(login, R.id.Login_fbLoginImg);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // The same start is also removed from the plain queue, so the later waitForStarted in
        // mainStarted sees only the main screen.
        shadowOf(login).getNextStartedActivity();
        assertEquals(LoginButton.ACTION_SIGN_IN, signIn.getAction());
        // Stands in for the sign-in screen's return: RESULT_OK with the token as an extra.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("token", token));
    }

    @Test
    public void facebookLogIn() {
        LoginActivity login = loginForm();
        // A token the stub does not know gives the validation alert. A known token opens the main
        // screen, whose header shows that user's name.
        facebookSignIn(login, "fbtoken-nobody");
        alertOk("unable to validate your facebook token");
        facebookSignIn(login, "fbtoken-anna");
        MainActivity main = mainStarted(login);
        assertEquals("Anna Lee", text(main, R.id.nav_header_user_name));
    }
}
