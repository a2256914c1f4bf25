/*
 * Builds alert dialogs with one, two or three buttons, shows them at once and returns the shown
 * dialog so callers can dismiss it. The instance methods use the context stored by
 * ActivityModule.onCreate, so they work only after the module's onCreate has run. The static
 * overload takes its context as a parameter instead. Each overload that takes a single listener
 * hands the same listener to every button of the fuller overload.
 */
package com.lorretor.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorretor.android.activities.ActivityModule;

/**
 * Shows alert dialogs on the module's activity. A listener passed once for several buttons gets
 * every one of them and tells them apart by the button code (DialogInterface.BUTTON_POSITIVE,
 * BUTTON_NEGATIVE, BUTTON_NEUTRAL). A null listener only closes the dialog.
 */
public class DialogModule extends ActivityModule {

    public AlertDialog makeDialog(String message, String title, DialogInterface.OnClickListener listener) {
        // The button label is the platform's own OK string, so it follows the device language.
        return makeDialog(getContext(), message, title, getContext().getString(android.R.string.ok), listener);
    }

    /**
     * Static, so code without a module can show the same one-button dialog on any activity
     * context.
     */
    public static AlertDialog makeDialog(Context context, String message, String title, String buttonText,
                                         DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(buttonText, listener)
                .show();
    }

    public AlertDialog makeQuestion(String message, String title, String positive, String negative,
                                    DialogInterface.OnClickListener listener) {
        return makeQuestion(message, title, positive, negative, listener, listener);
    }

    public AlertDialog makeQuestion(String message, String title, String positive, String negative,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener) {
        // Each button is wired to its own listener; either listener may be null.
        return new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .show();
    }

    public AlertDialog makeQuestion(String message, String title, String positive, String negative, String neutral,
                                    DialogInterface.OnClickListener listener) {
        return makeQuestion(message, title, positive, negative, neutral, listener, listener, listener);
    }

    public AlertDialog makeQuestion(String message, String title, String positive, String negative, String neutral,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener,
                                    DialogInterface.OnClickListener neutralListener) {
        // The buttons appear in the platform's layout order for positive, negative and neutral,
        // whatever order they are set in here.
        return new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setNeutralButton(neutral, neutralListener)
                .show();
    }
}
