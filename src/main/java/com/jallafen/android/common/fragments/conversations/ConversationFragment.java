/*
 * Shows one conversation, chosen by the conversationId argument: the header holds its subject,
 * date and first message body, and the list below holds the remaining messages. The user can also
 * post a reply or delete the conversation. onViewCreated builds a ConversationDataSource, which
 * loads the conversation and then the peer user; canShowData stays false until both have arrived.
 * updateMainUi fills the header from that adapter's conversation only once canShowData is true.
 * After a reply is sent, the adapter is replaced with a new one, and that new adapter runs the
 * whole load chain again.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.conversations.ConversationMessageCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * The fragment is passed to its adapter as both the data delegate and the selection delegate, so
 * load events and cell selections from the list come back here.
 */
public class ConversationFragment extends ContentFragment {

    private static final String TAG = "ConversationFragment";

    @PIView
    private TextView subjectTextView;
    @PIView private TextView dateTextView;
    @PIView private TextView bodyTextView;

    @PIView
    private EditText commentTextView;
    @PIView
    private ListView listView;

    /**
     * The conversationId is filled from the fragment arguments and used by all three server calls:
     * load, reply and delete.
     */
    @PIArg
    protected Long conversationId;

    /**
     * mDialog is built in onCreate. It is shown when a reply request begins and dismissed when the
     * request resolves, whatever the outcome.
     */
    private LoadingDialog mDialog;

    /*****************************************************************************
     * Lifecycle
     *****************************************************************************/

    public void onCreate(Bundle savedInstanceState) {

        // The flag is set before super.onCreate so it is already in place while the base creation
        // runs.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        // User.currentUser() is dereferenced without a check, so a logged-in user must exist. The
        // two branches differ only in the title and the sending and sent strings; both use the
        // long request timeout.
        User user = User.currentUser();
        if (user.hasAssignedTrainer() || user.getIsTrainer()) {
            mTitle = getString(R.string.menu_conversations_trainer);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_trainer))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_trainer))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);
        } else {
            mTitle = getString(R.string.menu_conversations_default);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_default))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_default))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);
        }

        // mLayout names the layout resource the base class inflates; the @PIView fields are looked
        // up in it.
        mLayout = R.layout.fragment_conversation;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Initialize Adapter
        adapter = new ConversationDataSource(listView.getContext(), this, this);
        // The adapter starts its own load from its constructor, so creating it here begins the
        // fetch. The updateMainUi call that follows returns early because no data has arrived yet.
        listView.setAdapter(adapter);

        // Update UI
        updateMainUi();
    }

    public void onResume() {

        super.onResume();

        // showBack comes from the base class and decides whether the back caret or the drawer
        // affordance is shown each time the fragment resumes.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();

        // Each resume pushes a "screenView" event carrying this screen name to the Tag Manager
        // data layer, and also records the name as a Crashlytics log line.
        String screenName = "ConversationFragment";
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        Map<String, Object> updatedTDL = DataLayer.mapOf("screenName", screenName);
        dataLayer.pushEvent("screenView", updatedTDL);
        Crashlytics.log(screenName);
    }

    /*****************************************************************************
     * Options Menu
     *****************************************************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the navigation drawer is open, only the base class's menu items are added, and the
        // delete action is left out.
        if (getMainActivity().isDrawerOpen()) return;

        MenuItem item;

        item = menu.add(0, R.id.delete, 0, getString(R.string.delete));
        // The delete item always shows in the action bar together with its text.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // This routes clicks on the menu's items to the fragment's @PIMenuMethod handlers, such as
        // onMenuItemClickDelete.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    /**
     * Cell selections reach this method from the adapter, whose selected forwards through
     * notifySelectionDelegate; here they simply pass on to the base handling.
     */
    @Override
    public void selected(String type, String buttonTitle, String message) {
        super.selected(type, buttonTitle, message);
    }

    /*****************************************************************************
     * View Model
     *****************************************************************************/

    protected void updateMainUi() {
        super.updateMainUi();

        // The header helpers cast adapter and dereference its conversation without null checks, so
        // they depend on this guard. It holds them back until both the conversation and the
        // trainer have loaded.
        if (adapter == null || !adapter.canShowData()) return;

        updateSubjectUI();
        updateDateUI();
        updateBodyUI();
    }

    /*****************************************************************************
     * Menu item clicks
     *****************************************************************************/

    @PIMenuMethod
    private void onMenuItemClickDelete(MenuItem item) {
        // Deletion always goes through a confirmation question first, with OK and Cancel buttons.
        final String alertTitle = getString(R.string.alert_warning);
        String alertMessage = getString(R.string.conversations_alert_delete);

        getMainActivity().getDialogModule().makeQuestion(alertMessage,
            alertTitle,
            getString(R.string.alert_ok),
            getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int choice) {
                    // The question dialog is closed before the choice is acted on, so it is gone
                    // whether or not the delete request starts.
                    dialogInterface.cancel();
                    // Only the positive choice deletes.
                    if (choice == DialogInterface.BUTTON_POSITIVE) {
                        Conversation.delete(conversationId)
                                .done(new DoneCallback() {
                                    @Override
                                    public void onDone(Object result) {
                                        // getFragmentManager() is null once the fragment is
                                        // detached, for example if the user left before the delete
                                        // finished. In that case nothing is popped.
                                        FragmentManager fragmentManager = getFragmentManager();
                                        if (fragmentManager != null) {
                                            fragmentManager.popBackStack();
                                        }
                                    }
                                })
                                .fail(new FailCallback() {
                                    @Override
                                    public void onFail(Object message) {
                                        // A failed delete leaves the fragment in place and only
                                        // shows an error alert.
                                        String errorMsg = "Failed to delete conversation.";
                                        showErrorAlert(errorMsg);
                                    }
                                });
                    } else if (choice == DialogInterface.BUTTON_NEGATIVE) {}
                }
            });
    }

    /*****************************************************************************
     * Click events
     *****************************************************************************/

    @PIMethod
    private void onClickCommentButtonView() {
        // Store comment
        final String comment = commentTextView.getText().toString();

        // Validate comment
        if (StringUtils.stringNullOrEmpty(comment)) {
            // An empty or null comment never reaches the server; the user sees a long toast
            // instead.
            Toast.makeText(getMainActivity(),
                    getString(R.string.alert_no_comment),
                    Toast.LENGTH_LONG).show();
            // Returning here also skips the auth and network check that follows.
            return;
        }

        // Validate auth / network status
        if (!canPerformActionWithAuthenticationAndNetwork()) return;

        // The callback receives the updated Conversation together with an error string that is
        // null on success.
        Message.createMessage(conversationId, comment,
            new Api.ApiCallback<Conversation, String>() {
                @Override
                public void onCached(Conversation cachedValue) {
                }

                @Override
                public void onBegan() {
                    // The sending dialog is shown only once the request has actually begun.
                    mDialog.show();
                }

                @Override
                public void onResolved(String errorMessage, Conversation newValue) {
                    // The dialog is dismissed before the detached check, so it never stays on
                    // screen after the fragment has gone.
                    mDialog.dismiss();
                    if (getMainActivity() == null) return;
                    // A null errorMessage means success; any non-null string, even an empty one,
                    // counts as a failure.
                    if/* message successfully sent */(errorMessage == null) {
                        commentTextView.setText("");
                        // Building a fresh adapter discards the loaded data and fetches the
                        // conversation again, so the new message appears in the list.
                        adapter = new ConversationDataSource(listView.getContext(), ConversationFragment.this, ConversationFragment.this);
                        listView.setAdapter(adapter);
                    } else/* error sending message */ {
                        // An empty error string is replaced so the dialog never shows a blank
                        // message.
                        if (errorMessage.length() < 1) {
                            errorMessage = "Unknown error";
                        }
                        // The dialog is given no click listener; it only informs the user.
                        getMainActivity().getDialogModule().makeDialog(
                                errorMessage,
                                ConversationFragment.this.getString(R.string.alert_generic_error_title),
                                null);
                    }
            }
        });
    }

    /*****************************************************************************
     * Sync UI
     *****************************************************************************/

    private void updateSubjectUI() {
        // The subject is shown exactly as the conversation returns it.
        String subject = ((ConversationDataSource)adapter).getConversation().getSubject();
        subjectTextView.setText(subject);
    }

    private void updateDateUI() {
        // The creation time is converted to epoch milliseconds and formatted as a zero-padded
        // month/day/two-digit-year string, using the device's default time zone.
        Long milliseconds = ((ConversationDataSource)adapter).getConversation().getCreatedAt().getMillis();
        Date postDate = new Date(milliseconds);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        String date = dateFormat.format(postDate);
        dateTextView.setText(date);
    }

    private void updateBodyUI() {
        // The first message is the body shown in the header. processConversationResponse drops
        // that same message from the list, so a conversation with 3 messages shows message 0 here
        // and 2 rows below.
        if (((ConversationDataSource)adapter).getConversation().getMessages().size() > 0) {
            String body = ((ConversationDataSource) adapter).getConversation().getMessages().get(0).getBody();
            bodyTextView.setText(body);
        } else {
            bodyTextView.setText("");
        }
    }

    /**
     * Builds a cancelable alert on the fragment's context whose only button, OK, closes it.
     */
    private void showErrorAlert(String errorMsg) {
        String alertTitle = getString(R.string.alert_error);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(errorMsg)
                .setCancelable(true)
                .setTitle(alertTitle)
                .setPositiveButton(
                        getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                dialogInterface.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*****************************************************************************
     * Data Source Adapter
     *****************************************************************************/

    private class ConversationDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate{

        /**
         * These ints key the base class's per-request loading, loaded and failed flags. Because
         * they are kept apart, the conversation and trainer states never overwrite each other.
         */
        private static final int REQUEST_CONVERSATION = 1;
        private static final int REQUEST_TRAINER = 2;

        /**
         * messages is a copy of the conversation's messages without the first one. Removing from
         * the copy leaves the conversation's own list unchanged.
         */
        private List<Message> messages;
        private Conversation conversation;
        /**
         * trainer is the conversation's peer user, loaded only after the conversation arrives. The
         * cells need it to render.
         */
        private User trainer;

        public ConversationDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);

            // Debounce Load Request
            final Runnable r = new Runnable() {
                public void run() {
                    ConversationDataSource.this.requestData();
                }
            };
            // requestData runs at least 10 ms later on the constructing thread's looper, after the
            // constructor and the caller's setAdapter have returned.
            new Handler().postDelayed(r, 10);
        }

        public Conversation getConversation() {
            return this.conversation;
        }

        @Override
        public void requestData() {
            // Only the conversation request starts here; the trainer request is chained from
            // processConversationResponse.
            requestConversation();
        }

        private void requestConversation() {

            // Short Circuit
            if (isLoading(REQUEST_CONVERSATION)) return;

            // Mark State as Loading
            setLoading(REQUEST_CONVERSATION);
            // The previous loaded and failed flags are cleared so the state reflects only the
            // attempt now running.
            clearLoaded(REQUEST_CONVERSATION);
            clearFailed(REQUEST_CONVERSATION);
            notifyDelegateRequestStarted("conversation");

            // The conversation is requested with the PriorityFresh cache policy, while the trainer
            // later uses PriorityCache.
            Conversation.show(conversationId, null, Api.HTTPCachePolicy.PriorityFresh)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {

                        // Mark State as Loaded
                        clearLoading(REQUEST_CONVERSATION);
                        setLoaded(REQUEST_CONVERSATION);

                        // The response is processed before the delegate is notified, so anything
                        // the delegate does on "conversation" sees the new fields.
                        Api.ApiResponse response = (Api.ApiResponse) result;
                        processConversationResponse((Conversation) response.getResult());
                        notifyDelegateDataUpdated("conversation");
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object result) {

                        // On failure, conversation keeps its previous value. For a new adapter
                        // that means null, so canShowData stays false and getCount returns 0.
                        clearLoading(REQUEST_CONVERSATION);
                        setFailed(REQUEST_CONVERSATION);
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object result, Object rejection) {
                        // This runs after either done or fail, so every "started" notice is paired
                        // with a "resolved" one.
                        notifyDelegateRequestResolved("conversation");
                    }
                });
        }

        /**
         * While a trainer request is already running, a new call returns at once and the id it was
         * given is ignored.
         */
        private void requestTrainer(Long id) {

            // Short Circuit
            if (isLoading(REQUEST_TRAINER)) return;

            // Mark State as Loading
            setLoading(REQUEST_TRAINER);
            clearLoaded(REQUEST_TRAINER);
            clearFailed(REQUEST_TRAINER);
            notifyDelegateRequestStarted("trainer");

            User.show(id, null, Api.HTTPCachePolicy.PriorityCache)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {

                        // Mark State as Loaded
                        clearLoading(REQUEST_TRAINER);
                        setLoaded(REQUEST_TRAINER);

                        Api.ApiResponse response = (Api.ApiResponse) result;
                        // Here notifyDelegateDataUpdated fires for "trainer" after
                        // processTrainerResponse has already refreshed the list.
                        processTrainerResponse((User) response.getResult());
                        notifyDelegateDataUpdated("trainer");
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object result) {

                        clearLoading(REQUEST_TRAINER);
                        setFailed(REQUEST_TRAINER);
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object result, Object rejection) {
                        notifyDelegateRequestResolved("trainer");
                    }
                });
        }

        /*****************************************************************************
         * Presentation logic
         *****************************************************************************/

        @Override
        protected void generateViewModelDebounced() {
            // no-op use processConversationResponse instead
        }

        /*****************************************************************************
         * Request callbacks
         *****************************************************************************/

        private void processConversationResponse(Conversation response) {
            // conversation.getMessages() must not be null, since the ArrayList copy constructor
            // throws on null.
            conversation = response;
            messages = new ArrayList<>(conversation.getMessages());
            if(messages.size()>0){
                messages.remove(0);
            }

            // The trainer load is started only from here, so trainer is always fetched after, and
            // for, the conversation's peer.
            requestTrainer(conversation.getPeerId());
        }

        private void processTrainerResponse(User response) {
            // Setting trainer is what makes canShowData true, so notifyDataSetChanged here is the
            // point where the list first gets rows.
            trainer = response;
            // Set UI
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Both halves must be present because each cell is given both the conversation and the
            // trainer.
            return (conversation != null && trainer != null);
        }

        /*****************************************************************************
         * Adapter Base Methods
         *****************************************************************************/

        @Override public int getCount() {
            // Example: with 4 messages, 3 remain after the first is removed, so the count is 3.
            // With just 1 message, none remain, and the count is 1 so that a single placeholder
            // cell still shows.
            if (!canShowData()) return 0;
            if (messages == null || messages.size() < 1) return 1;
            return messages.size();
        }

        @Override public Object getItem(int position) {
            // The position indexes the trimmed list, so position 0 is the conversation's second
            // message.
            return messages.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When the trimmed list is empty, the one placeholder row gets a null message, which
            // matches the count of 1 from getCount.
            Message message = messages != null && messages.size() > 0 ? (Message)getItem(position) : null;

            // Recycled views are reused as they are; each is assumed to be a
            // ConversationMessageCellView, as all views made here are.
            if (convertView == null) convertView = new ConversationMessageCellView(getContext());

            ((ConversationMessageCellView)convertView).setData(conversation, message, trainer);

            return convertView;
        }

        /*****************************************************************************
         * Selection Delegate Methods
         *****************************************************************************/

        @Override
        public void selected(String type, String buttonTitle, String message) {
            // Propagate selection up the chain
            super.notifySelectionDelegate(type, buttonTitle, message);
        }

    }

}
