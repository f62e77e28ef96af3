package com.norlarel.brandcreator;

import static com.norlarel.brandcreator.MainScreenTest.item;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarel.brandcreator.Activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Opens "organize" on one of anna's videobooks and reads or taps the rows of its lists. */
public abstract class OrganizeTestBase extends AppTestBase {

    static final int THREADS = R.id.manage_threadsRecycler, AVAILABLE = R.id.manage_recyclerViewDrag,
            IN_THREAD = R.id.manage_recyclerViewDrag1;

    MainActivity main;

    /** From the start: log in, the videobook's ... icon, then "organize". */
    void organize(String videobook) {
        main = logIn("anna@bunches.example", "secret1");
        waitFor(() -> item(main, R.id.ConvoItem_nameTxt, videobook) != null);
        open(videobook);
    }

    /** "organize" in the videobook's popup, opened first with its ... icon when it is closed. */
    void open(String videobook) {
        if (!item(main, R.id.ConvoItem_nameTxt, videobook).findViewById(R.id.ConvoItem_organizeLay).isShown()) {
            item(main, R.id.ConvoItem_nameTxt, videobook).findViewById(R.id.ConvoItem_ellipsesImage).performClick();
            idle();
        }
        item(main, R.id.ConvoItem_nameTxt, videobook).findViewById(R.id.ConvoItem_organizeLay).performClick();
        settle();
    }

    static boolean busy() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    /** Waits until the server calls a tap started are all answered. */
    static void settle() {
        waitFor(() -> !busy());
    }

    RecyclerView list(int id) {
        return (RecyclerView) main.findViewById(id);
    }

    static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String s = firstText(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    /** The rows' names in the list's order. */
    List<String> names(int id) {
        idle();
        RecyclerView r = list(id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.getAdapter().getItemCount(); i++) out.add(firstText(r.findViewHolderForAdapterPosition(i).itemView));
        return out;
    }

    void assertNames(int id, String... expected) {
        assertEquals(Arrays.asList(expected), names(id));
    }

    View row(int id, String name) {
        idle();
        RecyclerView r = list(id);
        if (r != null) for (int i = 0; i < r.getChildCount(); i++) if (name.equals(firstText(r.getChildAt(i)))) return r.getChildAt(i);
        return null;
    }

    void tapRow(int id, String name, int part) {
        row(id, name).findViewById(part).performClick();
        idle();
    }

    static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /** The thread shown as selected (dark background). */
    String selectedThread() {
        for (String name : names(THREADS)) if (resId(row(THREADS, name).getBackground()) == R.drawable.thread_dark_bg) return name;
        return null;
    }

    int icon(int id) {
        return resId(((ImageView) main.findViewById(id)).getDrawable());
    }

    /** Types a thread name in the editor the + (or edit) icon opened and taps the tick. */
    void nameThread(String name) {
        type(main, R.id.manage_threadEditor, name);
        tap(main, R.id.manage_threadPlusIcon);
        settle();
    }

    boolean grey(int id, String name) {
        Drawable bg = row(id, name).getBackground();
        return bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == Color.LTGRAY;
    }

    void alerted(String message) {
        assertEquals(message, alertMessage());
        answerAlert(Dialog.BUTTON_NEGATIVE);
    }
}
