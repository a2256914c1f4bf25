/*
 * Shows one message of a conversation as a list cell. Every constructor inflates the shared
 * message-cell layout through setupUI. setData stores a conversation, message and trainer, then
 * refreshes the image, date, subject and body from them. A null message stands for a conversation
 * still waiting on a reply and gets placeholder texts. Otherwise the image and subject come from
 * the current user when that user is the sender, and from the trainer when not.
 */
package com.jallafen.android.common.views.conversations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConversationMessageCellView extends LinearLayout {
    private static final String TAG = "ConversationMessageCellView";

    @PIView
    private TextView bodyTextView;
    @PIView
    private StateImageView mainImageView;
    @PIView
    private TextView subjectTextView;
    @PIView
    private TextView dateTextView;
    @PIView
    private ImageView caretImageView;

    private Conversation conversation;
    private Message message;
    private User trainer;

    public ConversationMessageCellView(Context context) {
        super(context);
        setupUI(context);
    }

    public ConversationMessageCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public ConversationMessageCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    /**
     * Each constructor calls this, so the layout is inflated before any setData call reaches the
     * annotated views.
     */
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_message_cell);
    }

    /**
     * The layout carries a caret that this cell hides in every case.
     */
    @PIMethod
    private void setupCaretImageView(ImageView caretImageView ){
        caretImageView.setVisibility(View.GONE);
    }

    /**
     * The update steps read only these fields, so the three assignments have to come before them.
     */
    public void setData(Conversation conversation, Message message, User trainer) {
        this.conversation = conversation;
        this.message = message;
        this.trainer = trainer;

        updateImageUI();
        updateDateUI();
        updateSubjectUI();
        updateBodyUI();
    }

    private void updateImageUI() {
        String imageUrl = null;
        // With no message, the trainer's image is shown, so trainer must be non-null then.
        // Otherwise the sender id is compared with the current user's id, and the current user's
        // image is used only on a match.
        if (message == null) {
            imageUrl = trainer.getImageUrl();
        } else {
            Long senderId = message.getSenderId();
            User user = User.currentUser();
            if (senderId.equals(user.getUserId()))
                imageUrl = user.getImageUrl();
            else
                imageUrl = trainer.getImageUrl();
        }
        mainImageView.setImage(imageUrl);
        // getDimension returns pixels as a float, and the cast truncates it. The same value is
        // used for width and height to get a square, and the placeholder drawable shows if loading
        // fails.
        int pixelSize = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(pixelSize, pixelSize)
                .setError(R.drawable.profile_image_placeholder)
                .load();
    }

    private void updateSubjectUI() {
        String subject = null;
        // Same choice as updateImageUI: no message gives the waiting text, a message the current
        // user sent shows that user's nickname, and any other message shows the trainer's display
        // name.
        if (message == null) {
            subject = getResources().getString(R.string.conversation_waiting_for_response);
        } else {
            Long senderId = message.getSenderId();
            User user = User.currentUser();
            if (senderId.equals(user.getUserId()))
                subject = user.getNickname();
            else
                subject = trainer.getDisplayName();
        }
        subjectTextView.setText(subject);
    }

    private void updateDateUI() {
        String dateStr = null;
        // The message's update time is formatted as zero-padded month/day/two-digit year in the
        // default time zone. With no message the field is set to an empty string, so no earlier
        // date stays visible.
        if (message != null) {
            Long timestamp = message.getUpdatedAt().getMillis();
            Date entryDate = new Date(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
            dateStr = sdf.format(entryDate);
        } else {
            dateStr = "";
        }
        dateTextView.setText(dateStr);
    }

    private void updateBodyUI() {
        String body = "";
        // A fixed will-respond string fills the body when there is no message to show.
        if (message == null) {
            body = getResources().getString(R.string.conversation_will_respond);
        } else {
            body = message.getBody();
        }
        bodyTextView.setText(body);
    }
}
