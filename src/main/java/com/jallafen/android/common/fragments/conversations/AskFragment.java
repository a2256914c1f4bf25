/*
 * Checks the subject and message, then, if the user may act with sign-in and network, posts both
 * through Conversation.create while a LoadingDialog is shown. The dialog's texts and the screen
 * title are picked in onCreate from whether the user has a trainer or is one. On success it leaves
 * the screen by popping the back stack. On failure it shows the error text in a dialog from the
 * main activity.
 */
package com.jallafen.android.common.fragments.conversations;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.views.LoadingDialog;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * A new question: subject and message are posted to /messages, which starts a conversation with
 * the user's trainer; then back to the conversation list, which loads again and shows it.
 */
public class AskFragment extends AppFragment {
    private static final String TAG = "AskFragment";

    @PIView
    private EditText subjectEditText;
    @PIView
    private EditText messageEditText;

    /**
     * Built once in onCreate with the long request timeout. It is shown before the create call and
     * dismissed in both its done and fail callbacks.
     */
    private LoadingDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same wording as the list's action that opens this screen.
        User user = User.currentUser();
        if (user.hasAssignedTrainer() || user.getIsTrainer()) {
            mTitle = getString(R.string.new_message);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_trainer))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_trainer))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);
        } else {
            mTitle = getString(R.string.ask);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_default))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_default))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);
        }
        mLayout = R.layout.fragment_ask;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();

        // Each resume reports a screen view named by TAG and leaves the same tag in the
        // Crashlytics log.
        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @PIMethod
    private void onClickSendButtonView() {
        String subject = subjectEditText.getText().toString();
        String body = messageEditText.getText().toString();

        // The subject is checked before the message, so a form with both empty shows only the
        // subject toast and stops.
        if (StringUtils.stringNullOrEmpty(subject)) {
            Toast.makeText(getMainActivity(), getString(R.string.alert_no_subject), Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.stringNullOrEmpty(body)) {
            Toast.makeText(getMainActivity(), getString(R.string.alert_no_comment), Toast.LENGTH_LONG).show();
            return;
        }

        // The authentication and network check comes after the field checks, so an incomplete form
        // never reaches it.
        if (!canPerformActionWithAuthenticationAndNetwork()) return;

        // The keys subject and body name the two values handed to Conversation.create.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("subject", subject);
        params.put("body", body);

        mDialog.show();
        Conversation.create(params)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        mDialog.dismiss();
                        // getFragmentManager can be null if the fragment was detached while the
                        // request ran; then nothing is popped.
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            fragmentManager.popBackStack();
                        }
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object result) {
                        mDialog.dismiss();
                        // Without an activity there is nowhere to show the error, so the callback
                        // stops after closing the dialog.
                        if (getMainActivity() == null) return;
                        String errorMessage = ((Throwable) result).getMessage();
                        // A failure with a null or empty message still gets a readable dialog
                        // text.
                        if (StringUtils.stringNullOrEmpty(errorMessage)) {
                            errorMessage = "Unknown error";
                        }
                        getMainActivity().getDialogModule().makeDialog(errorMessage,
                                getString(R.string.alert_generic_error_title), null);
                    }
                });
    }
}
