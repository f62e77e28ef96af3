/*
 * Runs the sign-up and new-bunch flows that start from the login screen, using login helpers from
 * LoginJobsTest. register fills the sign-up form, and newBunch fills the new-bunch screen that
 * follows a sign-up or a sign-in to an account with no bunch. Each test first goes through the
 * alerts for bad input, then completes the flow and checks what MainActivity shows once it starts.
 */
package com.norlarel.brandcreator;

import static com.norlarel.brandcreator.LoginJobsTest.alertOk;
import static com.norlarel.brandcreator.LoginJobsTest.logOut;
import static com.norlarel.brandcreator.LoginJobsTest.loginForm;
import static com.norlarel.brandcreator.LoginJobsTest.mainStarted;
import static com.norlarel.brandcreator.LoginJobsTest.signIn;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norlarel.brandcreator.Activity.LoginActivity;
import com.norlarel.brandcreator.Activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

/** From login: sign up with its first bunch, and bunch creation for an account with none. */
public class NewAccountJobsTest extends AppTestBase {

    /**
     * Fills the three sign-up fields and taps sign up; empty strings let a test reach each field's
     * alert.
     */
    static void register(Activity login, String name, String email, String password) {
        type(login, R.id.Register_screenName, name);
        type(login, R.id.Register_email, email);
        type(login, R.id.Register_password, password);
        tap(login, R.id.Register_signUp);
    }

    /** Waits for the new-bunch screen, fills it in, picks a template when one is given and taps done. */
    static void newBunch(final Activity login, String name, String prefix, int template) {
        // The screen appears only after a server reply, so the test waits for its done button
        // before typing.
        waitFor(() -> shown(login, R.id.NewBunch_buttonView));
        type(login, R.id.NewBunch_nameEditTxt, name);
        type(login, R.id.NewBunch_urlEditTxt, prefix);
        // A negative template skips the pick, which lets a test reach the alert for a missing
        // template.
        if (template >= 0) {
            final RecyclerView grid = (RecyclerView) login.findViewById(R.id.NewBunch_pager);
            // The template grid fills after it loads, so the test waits until a child exists at
            // that index; the index counts the grid's laid-out children.
            waitFor(() -> grid.getChildCount() > template);
            grid.getChildAt(template).performClick();
            idle();
        }
        tap(login, R.id.NewBunch_buttonView);
    }

    @Test
    public void signUpThenFirstBunch() {
        LoginActivity login = startApp().get();
        tap(login, R.id.Login_initialSignupText);
        // Each bad field has its own alert, checked in the order name, email, password; an email
        // that already has an account passes these checks but gets "Sign up failed".
        register(login, "", "newbie@bunches.example", "newbie1");
        alertOk("screen name field cannot be empty");
        register(login, "newbie", "newbie@", "newbie1");
        alertOk("valid email address");
        register(login, "newbie", "newbie@bunches.example", "");
        alertOk("password field cannot be empty");
        register(login, "newbie", "anna@bunches.example", "newbie1");
        alertOk("Sign up failed");

        register(login, "newbie", "newbie@bunches.example", "newbie1");
        // A successful sign-up goes straight to the new-bunch screen; picking template 1 completes
        // it and opens MainActivity, whose drawer header shows the screen name.
        newBunch(login, "Newbie bunch", "newbie", 1);
        MainActivity main = mainStarted(login);
        assertEquals("newbie", text(main, R.id.nav_header_user_name));
    }

    @Test
    public void createBunchFromLogin() throws Exception {
        LoginActivity login = loginForm();
        // This account has no bunch, so signing in opens the new-bunch screen instead of
        // MainActivity.
        signIn(login, "nobunch@bunches.example", "secret3");
        newBunch(login, "Nobu Films 2", "NobuFilms", -1);
        alertOk("select a template");
        newBunch(login, "Nobu Films 2", "NobuFilms", 4);
        LoginActivity intro = logOut(mainStarted(login));

        // The content account's "my bunches" lists every bunch by the name given, kept with its URL prefix.
        tap(intro, R.id.Login_initialLoginText);
        signIn(intro, "content@studio.example", "content1");
        final MainActivity content = mainStarted(intro);
        waitFor(() -> content.csBunchesArray != null);
        // The newest bunch is the last entry of csBunchesArray; its "name" holds the URL prefix in
        // lower case, so "NobuFilms" becomes "nobufilms", while the list row shows the name as
        // typed.
        final int last = content.csBunchesArray.length() - 1;
        JSONObject bunch = content.csBunchesArray.getJSONObject(last);
        assertEquals("nobufilms", bunch.getString("name"));
        final RecyclerView list = (RecyclerView) content.findViewById(R.id.Bunches_recyclerView);
        // The last row may be off screen; scrolling makes the list bind it so that its holder can
        // be read.
        list.scrollToPosition(last);
        waitFor(() -> list.findViewHolderForAdapterPosition(last) != null);
        View item = list.findViewHolderForAdapterPosition(last).itemView;
        assertEquals("Nobu Films 2", ((TextView) item.findViewById(R.id.BunchesItem_nameTxt)).getText().toString());
    }
}
