package com.norlarel.brandcreator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlarel.brandcreator.Activity.LoginActivity;
import com.norlarel.brandcreator.Activity.MainActivity;
import com.norlarel.brandcreator.Singleton.Mprint;

import java.net.CookieHandler;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test class gets a fresh stub server; each test starts the app from LoginActivity and
 * drives it as a user would: taps, typing, the back key and the answers of its dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubApi.start();
    }

    @AfterClass
    public static void stopStubServer() throws Exception {
        StubApi.stop();
    }

    @Before
    public void forgetProcessState() {
        // What a new app process would not carry over from the previous test.
        CookieHandler.setDefault(null);
        Mprint.dismissProgressDialog();
    }

    /** Idles the main looper until the condition holds: AsyncTasks post their results to it. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The message of the newest dialog, once one is showing; null while none is. */
    public static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static String waitForAlert(final String containing) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String message = alertMessage();
                return message != null && message.contains(containing);
            }
        });
        return alertMessage();
    }

    /** Taps a button (AlertDialog.BUTTON_POSITIVE, _NEGATIVE) of the newest dialog. */
    public static void answerAlert(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    public static ActivityController<LoginActivity> startApp() {
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Waits until the activity starts another one, and hands back that intent. */
    public static Intent waitForStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Logs in from the intro with the login form and hands back the main screen it opens. */
    public static MainActivity logIn(String email, String password) {
        LoginActivity login = startApp().get();
        tap(login, R.id.Login_initialLoginText);
        type(login, R.id.Login_email, email);
        type(login, R.id.Login_password, password);
        tap(login, R.id.Login_signIn);
        Intent main = waitForStarted(login);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
}
