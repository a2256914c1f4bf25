/*
 * Shows one conversation as a list cell built on ItemView with a selection delegate. setData takes
 * a Conversation and a trainer User from the map under the keys "conversation" and "trainer". It
 * then refreshes the image, date, subject and body, each chosen from the conversation's message
 * list and its last entry. Taps on the item button and on the delete view report "view" or
 * "delete" for "conversation", with the conversation id as a string, through
 * notifySelectionDelegate.
 */
package com.jallafen.android.common.views.conversations;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConversationsConversationCellView extends ItemView {
    private static final String TAG = "QuestionsQuestionCellView";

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
    private User trainer;

    public ConversationsConversationCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_message_cell);
    }

    /**
     * The body is capped at three lines with a trailing ellipsis, so a long last message keeps the
     * cell at a bounded height.
     */
    @PIMethod
    private void setupBodyTextView(TextView bodyTextView) {
        bodyTextView.setMaxLines(3);
        bodyTextView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The caret is tinted with the accessory colour resource.
     */
    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button itemButtonView) {
        // The listener reads the conversation field at click time, so it reports whatever setData
        // stored last, not the conversation present when the listener was attached.
        itemButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifySelectionDelegate("view", "conversation", "" + ConversationsConversationCellView.this.conversation.getConversationId());
            }
        });
    }

    /**
     * The delete action sends the same id format as the view action: concatenating with an empty
     * string turns the id into text.
     */
    @PIMethod
    private void onClickDeleteView() {
        notifySelectionDelegate("delete", "conversation", "" + conversation.getConversationId());
    }

    public Conversation getConversation()
    {
        return conversation;
    }

    /**
     * The map is raw, hence the unchecked suppression, and both values are cast without checks, so
     * a value of another type throws ClassCastException. updateImageUI accepts a null
     * conversation, but the other three updates read its messages directly, so the map must hold
     * one.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setData(Map data) {
        super.setData(data);
        conversation = (Conversation) data.get("conversation");
        trainer = (User) data.get("trainer");

        updateImageUI();
        updateDateUI();
        updateSubjectUI();
        updateBodyUI();
    }

    private void updateImageUI() {
        // The trainer's image is the default. It is replaced by the current user's image only when
        // the last message in the list was sent by that user. With no messages, the trainer's
        // image stays.
        if (conversation != null && trainer != null) {
            String imageUrl = trainer.getImageUrl();
            List<Message> messages = conversation.getMessages();
            if (messages != null && messages.size() > 0) {
                Message lastMessage = messages.get(messages.size() - 1);
                Long senderId = lastMessage.getSenderId();
                User user = User.currentUser();
                if (senderId.equals(user.getUserId())) {
                    imageUrl = user.getImageUrl();
                }
            }
            mainImageView.setImage(imageUrl);
            int pixelSize = (int) getResources().getDimension(R.dimen.ex_item_image_width);
            mainImageView.resize(pixelSize, pixelSize)
                    .setError(R.drawable.profile_image_placeholder)
                    .load();
        }
    }

    private void updateSubjectUI() {
        List<Message> messages = conversation.getMessages();
        // Zero or one message counts as awaiting a reply. For example, with one message this shows
        // the waiting text and the body shows the conversation subject. With three messages this
        // shows the subject and the body shows messages.get(2).
        if (messages == null || messages.size() <= 1) {
            subjectTextView.setText(getResources().getString(R.string.conversation_waiting_for_response));
        } else {
            String subject = conversation.getSubject();
            subjectTextView.setText(subject);
        }
    }

    private void updateDateUI() {
        List<Message> messages = conversation.getMessages();
        // The date comes from the last message's update time. When there are no messages it falls
        // back to the conversation's own update time. Both use the month/day/two-digit year
        // pattern.
        if (messages != null && messages.size() > 0) {
            Message lastMessage = messages.get(messages.size() - 1);
            Long timestamp = lastMessage.getUpdatedAt().getMillis();
            Date entryDate = new Date(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
            String dateStr = sdf.format(entryDate);
            dateTextView.setText(dateStr);
        } else {
            Long timestamp = conversation.getUpdatedAt().getMillis();
            Date entryDate = new Date(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
            String dateStr = sdf.format(entryDate);
            dateTextView.setText(dateStr);
        }
    }

    private void updateBodyUI() {
        List<Message> messages = conversation.getMessages();
        // This uses the same one-message threshold as updateSubjectUI, so the subject moves into
        // the body slot while the subject slot shows the waiting text.
        if (messages == null || messages.size() <= 1) {
            String body = conversation.getSubject();
            bodyTextView.setText(body);
        } else {
            Message lastMessage = messages.get(messages.size() - 1);
            String body = lastMessage.getBody();
            bodyTextView.setText(body);
        }
    }
}
