/*
 * Static helpers for console and Logcat output, plus modal dialogs. Every logging method adds the
 * prefix "---> ", uses a fixed text in place of a null message, writes under one tag and is
 * switched by one flag. One progress dialog at a time is tracked in a static field. Showing a
 * progress dialog either updates the visible one or dismisses and replaces it, and
 * dismissProgressDialog clears the field. The alert methods build separate one- or two-button
 * dialogs and report the chosen button through the listener interfaces declared at the end.
 */
package com.norlarel.brandcreator.Singleton;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

@SuppressWarnings({"unused","WeakerAccess"})
public class Mprint
{
    // The single progress dialog shared by showProgressDialog, showProgressDialogCancelable,
    // updateMessage and dismissProgressDialog; it is null when none is open.
    private static ProgressDialog csDialog = null;
    // Private and only read in this class, so every do* method writes output while it stays true.
    private static boolean bIsDebugLog = true;
    public Mprint()
    {
    }
    public static void doPrint(String message)
    {
        // System.out.print adds no newline, so consecutive calls run together on one line.
        if(bIsDebugLog)
            System.out.print("---> " + (message == null ? "Empty print" : message));
    }
    public static void doLog(String message)
    {
        if(bIsDebugLog)
            Log.v("BUNCHES", "---> " + (message == null ? "Empty print" : message));
    }

    public static void doLogd(String message)
    {
        if(bIsDebugLog)
            Log.d("BUNCHES", "---> " + (message == null ? "Empty print" : message));
    }

    public static void doLoge(String message)
    {
        if(bIsDebugLog)
            Log.e("BUNCHES", "---> " + (message == null ? "Empty print" : message));
    }

    public static void doLogi(String message)
    {
        if(bIsDebugLog)
            Log.i("BUNCHES", "---> " + (message == null ? "Empty print" : message));
    }
    public static void showProgressDialog(String message, Context context)
    {
        // Reuses an open dialog so repeated calls don't stack spinners; a null message here keeps
        // the current text, because updateMessage ignores null and empty strings.
        if(csDialog != null && csDialog.isShowing()){
            updateMessage(message);
        }
        else{
            // Drops a leftover reference to a dialog that is no longer showing, before a new one
            // is created.
            dismissProgressDialog();
            csDialog = new ProgressDialog(context);
            csDialog.setCancelable(false);
            csDialog.setMessage(message == null ? "Please wait..." : message);
            csDialog.show();
        }
    }
    public static void showProgressDialogCancelable(String message, Context context, ProgressDialogBackClickListener listener)
    {
        // Replaces any tracked dialog, even a visible one, unlike showProgressDialog.
        dismissProgressDialog();
        csDialog = new MyProgressDialog(context,listener);
        // Because the dialog is not cancelable, the base back handling does not close it; pressing
        // back only notifies the listener, which decides whether to call dismissProgressDialog.
        csDialog.setCancelable(false);
        csDialog.setMessage(message == null ? "Please wait..." : message);
        csDialog.show();
    }
    // Progress dialog that forwards back presses to an optional listener after the default
    // handling.
    private static class MyProgressDialog extends ProgressDialog{
        ProgressDialogBackClickListener csListener = null;
        public MyProgressDialog(Context context, ProgressDialogBackClickListener listener) {
            super(context);
            csListener = listener;
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
            if(csListener != null)
                csListener.dialogBackPressed();
        }
    }
    public static void dismissProgressDialog()
    {
        if(csDialog != null && csDialog.isShowing()) {
            csDialog.dismiss();
            csDialog = null;
        }
        // Runs even when the dialog was not showing, so the field is null afterwards and the next
        // show creates a fresh dialog.
        csDialog = null;
    }

    public static void showAlert(String message, Context context)
    {
        // This local dialog shadows the static field, so alerts never touch the tracked progress
        // dialog; it stays cancelable, so back can close it without any callback.
        final AlertDialog csDialog = new AlertDialog.Builder(context).create();
        csDialog.setMessage(message == null ? "Alert message" : message);
        csDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                csDialog.dismiss();
            }
        });
        csDialog.show();
    }

    public static void showSingleButtonResponseAlert(String message, Context context, final OnAlertResponseListenerSingle respListener)
    {
        final AlertDialog csDialog = new AlertDialog.Builder(context).create();
        // Back cannot close it, so the OK button is the only way out and the listener always runs
        // when the dialog closes.
        csDialog.setCancelable(false);
        csDialog.setMessage(message == null ? "Alert message" : message);
        csDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                csDialog.dismiss();
                if(respListener != null)
                    respListener.buttonClicked();
            }
        });
        csDialog.show();
    }

    public static void updateMessage(String message){
        // Only the tracked dialog is changed, and only for a non-empty message; this works even if
        // that dialog is not currently showing.
        if(csDialog != null && message != null && message.length()>0){
            csDialog.setMessage(message);
        }
    }
    public static void showResponseAlert(String message, Context context, final OnAlertResponseListener listener)
    {
        final AlertDialog csDialog = new AlertDialog.Builder(context).create();
        // Back cannot close it, so the user must pick YES or NO, and exactly one listener method
        // runs.
        csDialog.setCancelable(false);
        csDialog.setMessage(message == null ? "Alert message" : message);
        csDialog.setButton(AlertDialog.BUTTON_POSITIVE,"YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                csDialog.dismiss();
                if(listener != null)
                    listener.positiveClicked();
            }
        });
        csDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                csDialog.dismiss();
                if(listener != null)
                    listener.negativeClicked();
            }
        });
        csDialog.show();
    }
    public interface OnAlertResponseListenerSingle {
        void buttonClicked();
    }

    public interface OnAlertResponseListener {
        void positiveClicked();
        void negativeClicked();
    }
    // Implemented by callers of showProgressDialogCancelable to react to back while the dialog
    // blocks input.
    public interface ProgressDialogBackClickListener {
        void dialogBackPressed();
    }
}
