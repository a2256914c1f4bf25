/*
 * Shows the user's conversations in a list and routes taps to the ask and conversation screens.
 * onCreate picks the title by trainer status and, when a conversationId argument is present, opens
 * that conversation after a delay. onViewCreated sets the empty-state prompt and attaches a
 * ConversationsDataSource. The data source fetches conversations, then fetches the users whose ids
 * appear as conversation peers, and getView pairs each conversation with its peer from that map.
 * Row actions come back through the data source's selected: delete calls the server and drops the
 * row on success, view opens ConversationFragment, and others go to notifySelectionDelegate.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.conversations.ConversationsConversationCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Acts as both the screen delegate and the selection delegate of its data source, since
 * onViewCreated passes this for both.
 */
public class ConversationsFragment extends ContentFragment {
    private static final String TAG = "ConversationsFragment";

    /**
     * Conversation to open on arrival; when non-null, onCreate schedules a switch to
     * ConversationFragment for it.
     */
    @PIArg
    protected Long conversationId;

    @PIView
    private ListView listView;
    @PIView
    private ImageView emptyImageView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate runs, and conversationId is only checked after
        // that call returns.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Users with an assigned trainer and trainers themselves share the trainer title; everyone
        // else gets the default one.
        if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
            mTitle = getString(R.string.menu_conversations_trainer);
        } else {
            mTitle = getString(R.string.menu_conversations_default);
        }
        mLayout = R.layout.fragment_conversations;

        // Only the id is passed on; showConversation does the delayed switch and skips it if the
        // fragment has been detached by then.
        if (conversationId != null) {
            showConversation(conversationId, 500);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The trainer check comes first, so a trainer who also has an assigned trainer sees the
        // trainer prompt rather than the client one.
        if  (User.currentUser().getIsTrainer()) {
            emptyTextView.setText(getString(R.string.ask_a_trainer_empty_prompt_trainer));
        } else if (User.currentUser().hasAssignedTrainer()) {
            emptyTextView.setText(getString(R.string.ask_a_trainer_empty_prompt_client));
        } else {
            emptyTextView.setText(getString(R.string.ask_a_trainer_empty_prompt_default));
        }

        // Runs before the adapter below is created, so here updateMainUi sees adapter as null and
        // only the base class work happens.
        updateMainUi();

        // The adapter schedules its own first request during construction, so nothing here has to
        // start loading.
        adapter = new ConversationsDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both branches run on each resume, so the caret always reflects this screen's showBack
        // value whatever the previous screen left.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();

        // Each time the screen comes to the front, a screenView event with this screen's name goes
        // into the Tag Manager data layer, and a Crashlytics breadcrumb is logged below.
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView"
                , DataLayer.mapOf("screenName", "ConversationsFragment")
        );

        Crashlytics.log("ConversationsFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // no action bar buttons while the nav drawer is open
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // add all my menu items to the action bar
        if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
            menu.add(Menu.NONE, R.id.ask, 0, getString(R.string.new_message)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            menu.add(Menu.NONE, R.id.ask, 0, getString(R.string.ask)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // call this to hook up all items decorated with @PIMenuMethod to their handler
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void selected(String action, String type, String value) {
        super.selected(action, type, value);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter != null && adapter.canShowData()) {
            return;
        }
    }




    /**
     * Handler for the R.id.ask item; it pushes AskFragment with ShowBack set and closes any open
     * drawer.
     */
    @PIMenuMethod
	private void onMenuItemClickAsk(MenuItem item) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ShowBack", true);
        getMainActivity().getDrawerLayoutModule().replaceFragment(AskFragment.class, bundle, true, R.id.ContentView, getString(R.string.tag_ask));
        getMainActivity().getDrawerLayout().closeDrawers();
	}


    // PI METHODS

    @PIMethod
    private void setupEmptyImageView(ImageView emptyImageView) {
        // SRC_ATOP keeps the drawable's alpha shape and paints its visible pixels in the main
        // chrome color.
        emptyImageView.getDrawable().setColorFilter(getResources().getColor(R.color.main_chrome_color), PorterDuff.Mode.SRC_ATOP);
    }



    // HELPERS

    private void showConversation(final Long conversationId, Integer delay) {
        // add delay so that the transition to this fragment can happen before opening the conversation
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // the list was left before the delay ran out
                if (!isAdded()) {
                    return;
                }
                // Same bundle shape as the view action in the data source: ShowBack plus the
                // conversation id as a long.
                Bundle bundle = new Bundle();
                bundle.putBoolean("ShowBack", true);
                bundle.putLong("conversationId", conversationId);
                getMainActivity().getDrawerLayoutModule().replaceFragment(ConversationFragment.class, bundle, true, R.id.ContentView, getString(R.string.tag_conversation));
            }
        };
        // The Handler was created on the calling thread, the main thread when called from
        // onCreate, so the switch runs there after delay milliseconds, 500 from onCreate.
        handler.postDelayed(runnable, delay);
    }



    // SUBCLASSES

    private class ConversationsDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Keys for the base adapter's loading, loaded and failed flags, so the conversation and
         * trainer requests are tracked apart and both can be in flight at once.
         */
        private static final int REQUEST_CONVERSATIONS = 1;
        private static final int REQUEST_TRAINERS = 2;

        /**
         * Replaced wholesale by each conversations response and may then be null, which
         * canShowData guards against.
         */
        private List<Conversation> conversations = new ArrayList<>();
        /**
         * Peer users keyed by user id; it starts as an empty map rather than null, so rows can
         * show before the trainer request finishes, each with a null trainer.
         */
        private Map<Long, User> trainers = new HashMap<Long, User>();


        public ConversationsDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);

            // defer processing until after UI is completely set up
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // Posted 10 ms later instead of called directly, so the request starts after
            // onViewCreated has finished attaching this adapter to the list.
            handler.postDelayed(runnable, 10);
        }


        // GETTERS

        public List<Conversation> getConversations() {
            return conversations;
        }




        /**
         * Only conversations are requested here; the trainer request follows from their response.
         */
        public void requestData() {
            requestConversations();
        }

        private void requestConversations() {
            // do nothing if method is 'loading'
            if (isLoading(REQUEST_CONVERSATIONS)) {
                return;
            }

            // Flags are reset before the call so an earlier loaded or failed state never carries
            // into this attempt; the delegate hears requestStarted, then dataUpdated on success,
            // and requestResolved in every outcome.
            setLoading(REQUEST_CONVERSATIONS);
            clearLoaded(REQUEST_CONVERSATIONS);
            clearFailed(REQUEST_CONVERSATIONS);
            notifyDelegateRequestStarted("conversations");

            // No parameters and the PriorityFresh cache policy; the result arrives as an
            // Api.ApiResponse whose result is cast to a list of conversations.
            Conversation.index(null, Api.HTTPCachePolicy.PriorityFresh)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object o) {
                        clearLoading(REQUEST_CONVERSATIONS);
                        setLoaded(REQUEST_CONVERSATIONS);

                        Api.ApiResponse response = (Api.ApiResponse) o;
                        // Processing may start the trainer request synchronously, so the delegate
                        // hears requestStarted for trainers before dataUpdated for conversations.
                        processConversationsResponse((List<Conversation>) response.getResult());
                        notifyDelegateDataUpdated("conversations");
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object o) {
                        clearLoading(REQUEST_CONVERSATIONS);
                        // No retry and no alert; the failed flag is the only record, and the
                        // always callback still reports the request resolved.
                        setFailed(REQUEST_CONVERSATIONS);
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object o, Object o2) {
                        notifyDelegateRequestResolved("conversations");
                    }
                })
            ;
        }

        /**
         * Same flag protocol as requestConversations under its own key; a call while trainers are
         * loading is ignored, so the ids passed in that call are not fetched.
         */
        private void requestTrainers(List trainerIds) {
            // do nothing if method is 'loading'
            if (isLoading(REQUEST_TRAINERS)) {
                return;
            }

            Map<String, Object> params = new HashMap<>();
            // The peer ids go out as the with_ids parameter; the list may repeat an id when
            // several conversations share a peer.
            params.put("with_ids", trainerIds);

            setLoading(REQUEST_TRAINERS);
            clearLoaded(REQUEST_TRAINERS);
            clearFailed(REQUEST_TRAINERS);
            notifyDelegateRequestStarted("trainers");


            User.index(params, Api.HTTPCachePolicy.PriorityFresh)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object o) {
                        clearLoading(REQUEST_TRAINERS);
                        setLoaded(REQUEST_TRAINERS);

                        Api.ApiResponse response = (Api.ApiResponse) o;
                        processTrainersResponse((List<User>) response.getResult());
                        notifyDelegateDataUpdated("trainers");
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object o) {
                        clearLoading(REQUEST_TRAINERS);
                        setFailed(REQUEST_TRAINERS);
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object o, Object o2) {
                        notifyDelegateRequestResolved("trainers");
                    }
                })
            ;
        }

        private void processConversationsResponse(List<Conversation> data) {
            conversations = data;
            // Rows render now with null trainers, and the trainer response redraws them.
            notifyDataSetChanged();

            // A null or empty result starts no trainer request, and trainers keeps whatever map it
            // already had.
            if (conversations != null && conversations.size() > 0) {
                List trainerIds = extractTrainerIds(conversations);
                requestTrainers(trainerIds);
            }
        }

        private void processTrainersResponse(List<User> data) {
            // The rows are shown again, now with their trainers.
            trainers = generateTrainerMap(data);
            notifyDataSetChanged();
        }

        /**
         * trainers starts as an empty map and generateTrainerMap always returns a map, so in
         * practice this tracks only the conversation list; three conversations and an empty
         * trainer map give true and a count of three.
         */
        public Boolean canShowData() {
            return (conversations != null && conversations.size() > 0 && trainers != null);
        }

        @Override
        protected void generateViewModelDebounced() {
            // do nothing
        }

        @Override
        public int getCount() {
            // Reporting zero while nothing can show keeps getItem and getView from being reached
            // with a null or empty list.
            if (!canShowData()) {
                return 0;
            }

            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Conversation conversation = (Conversation)getItem(position);

            if (convertView == null) {
                // A recycled view is cast to ConversationsConversationCellView below, so only
                // cells created here may be handed back by the list.
                convertView = new ConversationsConversationCellView(getContext(), this);
            }

            // Looked up by the conversation's peer id; null until the trainer response has
            // arrived, or when that peer was not returned.
            User trainer = this.trainers.get(conversation.getPeerId());

            // The cell reads its content from the keys conversation and trainer.
            Map data = new HashMap();
            data.put("conversation", conversation);
            data.put("trainer", trainer);

            ((ConversationsConversationCellView)convertView).setData(data);

            return convertView;
        }

        @Override
        public void selected(String action, String type, String value) {
            // value carries the conversation id as a decimal string; new Long throws
            // NumberFormatException if it is not one.
            if (action.equals("delete") && type.equals("conversation")) {
                Conversation.delete(new Long(value))
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object o) {
                            // The local list is searched by comparing ids as strings, so value 42
                            // matches the conversation whose id prints as 42; only the first match
                            // is removed, and both the delegate and the list are told.
                            for (int i = 0; i < conversations.size(); i ++) {
                                Conversation conversation = conversations.get(i);
                                if (value.equals("" + conversation.getConversationId())) {
                                    conversations.remove(i);
                                    notifyDelegateDataUpdated("conversations");
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            // The row stays in place when the server call fails.
                            showErrorAlert("Failed to delete conversation.");
                        }
                    })
                ;
            } else if (action.equals("view") && type.equals("conversation")) {
                // Opens the conversation at once, unlike the delayed open in showConversation,
                // with the same bundle keys.
                final Long conversationId = new Long(value);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ShowBack", true);
                bundle.putLong("conversationId", conversationId);
                getMainActivity().getDrawerLayoutModule().replaceFragment(ConversationFragment.class, bundle, true, R.id.ContentView, getString(R.string.tag_conversation));
            } else {
                // Any other action and type pair is handed to the base adapter's
                // notifySelectionDelegate.
                super.notifySelectionDelegate(action, type, value);
            }
        }



        // HELPERS

        private List extractTrainerIds(List<Conversation> conversations) {
            // One peer id per conversation in list order, repeats kept: peers 7, 7, 9 give [7, 7,
            // 9]; a null or empty input gives an empty list.
            List trainerIds = new ArrayList();
            if (conversations == null || conversations.size() < 1) {
                return trainerIds;
            }

            for (Conversation conversation : conversations) {
                trainerIds.add(conversation.getPeerId());
            }

            return trainerIds;
        }

        private Map<Long, User> generateTrainerMap(List<User> trainers) {
            // Keyed by getUserId to match the peer ids looked up in getView; if two users share an
            // id, the later one wins.
            Map<Long, User> trainerMap = new HashMap<Long, User>();

            for (User trainer : trainers) {
                trainerMap.put(trainer.getUserId(), trainer);
            }

            return trainerMap;
        }


        // ERROR

        private void showErrorAlert(String message) {
            String title = getString(R.string.alert_error);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Cancelable, so the back key dismisses it as well as the OK button.
            builder
                .setMessage(message)
                .setCancelable(true)
                .setTitle(title)
                .setPositiveButton(getString(R.string.alert_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                );
            AlertDialog alert = builder.create();
            alert.show();
        }
    }




}
