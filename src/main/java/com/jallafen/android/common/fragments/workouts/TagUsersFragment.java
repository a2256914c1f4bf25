/*
 * Lets the user pick people to tag on a workout, combining a list of recent users, a search list
 * and a horizontal strip of chosen users. The strip's adapter starts from the user ids passed in
 * and, once it has loaded them, marks them as tagged in both lists. Taps in either list toggle a
 * user in the strip, while other taps, such as those from the strip, unselect that user in both
 * lists. Opening search swaps the list's adapter. Done either merges the search picks into the
 * strip, or merges the recent picks, stores the strip and hands it to the workout details fragment
 * before going back.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.users.TaggedUsersAdapter;
import com.jallafen.android.common.adapters.users.TaggedUsersImageAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.List;

public class TagUsersFragment extends AppFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = TagUsersFragment.class.getSimpleName();

	@PIView private ListView listView;

	/**
	 * Ids of the users tagged on entry; they seed the strip adapter in setupScrollView.
	 */
	@PIArg ArrayList<Long> users;

	/**
	 * mRecentAdapter backs the list while search is closed and mSearchAdapter while it is open;
	 * onSearchAction swaps between them.
	 */
	private TaggedUsersAdapter mRecentAdapter;
	private TaggedUsersAdapter mSearchAdapter;
	/**
	 * Adapter for the horizontal strip of chosen users; it holds the list that Done saves and
	 * hands back.
	 */
	private TaggedUsersImageAdapter mImageAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the flag is already set while the base class's onCreate
		// runs.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);

		setShowSearch(true);

		mLayout = R.layout.fragment_tag_users;
	}

	/**
	 * Builds both list adapters and starts with the recent one. Recent clicks are routed to
	 * onItemClick and search clicks to mSearchUserTagListener, while the ListView passes its
	 * clicks to whichever adapter it shows.
	 */
	@PIMethod
	private void setupListView(ListView listview) {
		mSearchAdapter = new TaggedUsersAdapter(false);
		mRecentAdapter = new TaggedUsersAdapter(true);

		mRecentAdapter.setOnItemClickListener(this);
		mSearchAdapter.setOnItemClickListener(mSearchUserTagListener);

		listview.setAdapter(mRecentAdapter);
		listview.setOnItemClickListener(mRecentAdapter);
	}

	@PIMethod(id = R.id.scrollView)
	private void setupScrollView(HorizontalScrollView scrollView) {

		// Reads the context from listView, so listView must already be injected when this runs.
		// With 20dp of padding this gives 20dp left and right and 10dp above and below.
		int padding = DeviceInfo.dip(20, listView.getContext());
		int smallPadding = padding / 2;

		scrollView.setPadding(padding, smallPadding, padding, smallPadding);

		// The height adds 20dp to one item's height to cover the 10dp top and bottom padding set
		// above.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				// item height + padding
				(int)getResources().getDimension(R.dimen.tagged_user_height) + DeviceInfo.dip(20, scrollView.getContext())
		);

		// Keeps the strip to the left of the clear-all control.
		params.addRule(RelativeLayout.LEFT_OF, R.id.clearAll);
		scrollView.setLayoutParams(params);

		LinearLayout linearLayout = new LinearLayout(listView.getContext());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Once the strip adapter has loaded the UserObjects for the ids, the same collection is
		// marked as tagged in both lists; the cast requires the collection to be an ArrayList.
		mImageAdapter = new TaggedUsersImageAdapter(users, new CollectionReceiver<UserObject>() {
			@Override
			public void onCollectionReceived(List<UserObject> collection) {
				mRecentAdapter.setTagged((ArrayList<UserObject>) collection);
				mSearchAdapter.setTagged((ArrayList<UserObject>) collection);
			}
		}, this);

		// Each strip item gets a fixed tagged_user_width and the full height of the row.
		ViewUtils.fillLinearLayout(linearLayout, mImageAdapter,
				new LinearLayout.LayoutParams(
						(int)Application.getDimension(R.dimen.tagged_user_width),
						LinearLayout.LayoutParams.MATCH_PARENT
				)
		);

		scrollView.addView(linearLayout);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the back caret and the hidden bottom bar each time the screen returns, then
		// records a screenView event in Tag Manager and a Crashlytics breadcrumb for this screen.
		showBackCaret();
		getMainActivity().hideBottomBar();
		TagManager.getInstance(getContext()).getDataLayer()
				.pushEvent("screenView", DataLayer.mapOf("screenName", "TagUsersFragment"));
		Crashlytics.log("TagUsersFragment");
	}

	@Override
	public void actionBarForFragment(boolean menuOpen) {
		super.actionBarForFragment(menuOpen);
		// Restores the same chrome as onResume once the menu closes.
		if(!menuOpen) {
			showBackCaret();
			getMainActivity().hideBottomBar();
		}
	}

	@PIMethod
	private void onClickClearAll() {
		// Empties the strip and both lists' selections at once; nothing is saved until Done.
		mImageAdapter.clear();
		mSearchAdapter.getSelected().clear();
		mRecentAdapter.getSelected().clear();
		mRecentAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The Done item and the title are only set while the drawer is closed. mImageAdapter is
		// null until setupScrollView has run, and then the title is left as it is; otherwise it
		// reads like 3 Selected.
		if(!getMainActivity().isDrawerOpen()) {
			menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done))
					.setIcon(R.drawable.ic_white_check)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			if(mImageAdapter != null)
				mTitle = mImageAdapter.getCount() + " Selected";

			PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
		}
	}

	@PIMenuMethod
	private void onMenuItemClickDone() {
		// In search mode Done only moves the search picks into the strip, collapses the search and
		// rebuilds the menu so the title count is set again; the screen stays open.
		if(mSearchView != null && isSearchViewOpen) {
			mImageAdapter.insertAll(mSearchAdapter.getSelected());
			search.collapseActionView();
			supportInvalidateOptionsMenu();
		} else {

			// Add all tagged from recent
			mImageAdapter.insertAll(mRecentAdapter.getSelected());
			// markRecentTime runs before the background save, so whatever it changes on the
			// strip's users is stored with them.
			mImageAdapter.markRecentTime();

			SingleDBManager.getSharedInstance().addAllInBackground(mImageAdapter.getObjects());

			// Back to the workout summary.
			getWorkoutSummaryParent().setTaggedUsers((ArrayList<UserObject>) mImageAdapter.getObjects());
			getMainActivity().onBackPressed();
		}
	}

	@Override
	protected void onSearchAction(boolean searching) {
		// The click listener is swapped along with the adapter so that clicks reach the adapter
		// being shown.
		if(searching) {
			listView.setAdapter(mSearchAdapter);
			listView.setOnItemClickListener(mSearchAdapter);
		} else {
			listView.setAdapter(mRecentAdapter);
			listView.setOnItemClickListener(mRecentAdapter);
		}
	}

	@Override
	protected void onQuery(String query) {
		// Each query text goes straight to the search adapter as its term.
		mSearchAdapter.setTerm(query);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// A click in the recent list toggles that user in the strip, and new users go to the front
		// (index 0). Any other click comes from the strip, whose view tag must hold the
		// UserObject; that user is unselected in the recent and the search list, listed there or not.
		if(parent != null && parent.getAdapter().equals(mRecentAdapter)) {
			UserObject user = mRecentAdapter.getItem(position);
			if(mImageAdapter.getObjects().contains(user)) {
				mImageAdapter.getObjects().remove(user);
				mImageAdapter.notifyDataSetChanged();
			} else {
				mImageAdapter.insertObject(user, 0);
			}
		} else {
			UserObject selected = (UserObject)view.getTag();
			mRecentAdapter.getSelected().remove(selected);
			mRecentAdapter.notifyDataSetChanged();
			mSearchAdapter.getSelected().remove(selected);
			mSearchAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Same toggle as the recent branch of onItemClick, but it reads the user from the search
	 * adapter at the clicked position.
	 */
	private AdapterView.OnItemClickListener mSearchUserTagListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			UserObject user = mSearchAdapter.getItem(position);
			if(mImageAdapter.getObjects().contains(user)) {
				mImageAdapter.getObjects().remove(user);
				mImageAdapter.notifyDataSetChanged();
			} else {
				mImageAdapter.insertObject(user, 0);
			}
		}
	};

	/**
	 * Looks up the workout details fragment by its tag string; findFragmentByTag returns null if
	 * no fragment carries that tag.
	 */
	protected UserWorkoutFragment getWorkoutSummaryParent() {
		return (UserWorkoutFragment)getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
	}

}
