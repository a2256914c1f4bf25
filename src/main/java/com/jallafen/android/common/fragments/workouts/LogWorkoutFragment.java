/*
 * Builds and submits a workout log from a plan workout, an existing user workout or a passed-in
 * form, showing one list row per exercise grouped by block. The inner data source fetches the
 * chosen workout, then its exercises, plus the user's exercise favorites, and only renders once a
 * UserWorkoutFormObject exists, favorites are loaded and no request is pending. Row taps and
 * swipes come back into selected() as "action/type/value" triples whose value encodes
 * "blockIndex:exerciseIndex", and each edit is written to a shared in-progress cache so an
 * unfinished log can be resumed or discarded later. The bottom bar submits the form, either
 * queueing it offline, creating a new workout or updating one with a positive id.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.log.LogWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutHeaderView;
import com.jallafen.android.common.views.plans.PlanWorkoutDescriptionCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NetworkUtils;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LogWorkoutFragment extends ContentFragment
    implements LogWorkoutEditFragment.EditWorkoutDelegate {
  /**
   * Used both as the log tag and as the screen name pushed to the analytics data layer in
   * onResume.
   */
  private static final String TAG = "LogWorkoutFragment";

  @PIArg
  private Long userId;
  @PIArg
  private Long userWorkoutId;
  @PIArg
  private Long planWorkoutId;
  @PIArg
  private DateTime date;
  /**
   * When present, its user id overrides userId in onCreate, and it is used to build the data
   * source only when neither planWorkoutId nor userWorkoutId is set.
   */
  @PIArg
  private UserWorkoutFormObject workoutForm;

  @PIView
  private LogWorkoutHeaderView logWorkoutHeaderView;
  @PIView
  private ListView listView;
  @PIView
  private View emptyHintView;

  /**
   * Shared by both create and update submissions; each request's always callback dismisses it
   * whether the call succeeded or failed.
   */
  private LoadingDialog mDialog;

  /**
   * Tells the id-based data source constructor whether the id it receives is a plan workout id or
   * a user workout id.
   */
  public enum ObjectType {
    USER_WORKOUT,
    PLAN_WORKOUT,
  }

  //
  // Android Lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // setLoadArgs(true) is set before super.onCreate, and the @PIArg fields are then read,
    // starting with workoutForm below.
    setLoadArgs(true);
    super.onCreate(savedInstanceState);

    // The drawer stays locked while this screen exists and is unlocked again in onDestroy.
    getMainActivity().getDrawerLayoutModule().setLocked(true);

    if (workoutForm != null) {
      userId = workoutForm.getUserId();
    }

    mLayout = R.layout.fragment_log_workout;
    mTitle = getString(R.string.log_workout);
    mDialog = new LoadingDialog(getMainActivity())
        .setMessage(getString(R.string.logging_workout))
        .setFinalMessage(getString(R.string.workout_logged))
        .setTimeOut(AppRequest.LONG_TIMEOUT);
  }

  @Override
  public void onViewCreated(View parentView, Bundle savedInstanceState) {
    super.onViewCreated(parentView, savedInstanceState);

    // Blanked so the inherited empty text does not show while data loads; the empty state here is
    // shown through emptyHintView instead.
    emptyTextView.setText("");

    // An adapter that already holds data survives view recreation, for example when coming back
    // from a screen pushed on top, so it is reattached rather than rebuilt, and its form is saved
    // again.
    if (adapter != null && adapter.canShowData()) {
      listView.setAdapter(adapter);
      saveUserWorkoutForm(getAdapter().workoutForm);
      updateMainUi();
    } else {
      // With no usable adapter, a form left in the in-progress cache triggers a resume prompt
      // before anything is loaded.
      if (loadSavedUserWorkoutForm() != null) {
        getMainActivity().getDialogModule().makeQuestion(
            getString(R.string.saved_workout_message),
            getString(R.string.saved_workout_title),
            getString(R.string.yes), getString(R.string.no),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int buttonId) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
              // continue with previous form
              workoutForm = loadSavedUserWorkoutForm();
              initDataSource();
              updateMainUi();
            } else {
              // remove saved workout
              removeSavedUserWorkoutForm();
              // push the workout screen like normal
              initDataSource();
              updateMainUi();
            }
          }
        });
      } else {
        initDataSource();
        updateMainUi();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    showBackCaret();

    TagManager.getInstance(getContext()).getDataLayer().pushEvent(
        "screenView",
        DataLayer.mapOf("screenName", TAG)
    );
    Crashlytics.log(TAG);

    updateBottomBarUi();
  }

  @Override
  public void onDestroy() {
    LogWorkoutHeaderView.destroy();

    getMainActivity().getDrawerLayoutModule().setLocked(false);
    super.onDestroy();
  }

  @Override
  public boolean onBackPressed() {
    // Back is intercepted only while an in-progress form exists in the cache; otherwise returning
    // false leaves back handling to the caller.
    UserWorkoutFormObject form = loadSavedUserWorkoutForm();
    if (form != null) {
      getMainActivity().getDialogModule().makeQuestion(
          getString(R.string.save_workout_message),
          getString(R.string.save_workout_title),
          getString(R.string.yes), getString(R.string.no),
          getString(R.string.cancel),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (which == DialogInterface.BUTTON_POSITIVE) {
                // Yes stores the current adapter form (not the older cached one) and leaves; No
                // erases the cache and leaves; the third button just closes the dialog and stays.
                saveUserWorkoutForm(getAdapter().workoutForm);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                  fragmentManager.popBackStack();
                }
              } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                removeSavedUserWorkoutForm();
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                  fragmentManager.popBackStack();
                }
              } else {
                dialog.cancel();
              }
            }
          });
      // True consumes the back press so the fragment is not popped until the user answers.
      return true;
    }
    return false;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    if (getMainActivity().isDrawerOpen()) {
      return;
    }

    // Items are added in the order edit, add, notes, star, so indexes 0 to 3 below refer to those
    // items in that order.
    MenuItem menuEdit = menu.add(Menu.NONE, R.id.edit, 0,
        getString(R.string.edit));
    menuEdit.setIcon(R.drawable.ic_wrench)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    MenuItem menuAdd = menu.add(Menu.NONE, R.id.add, 0,
        getString(R.string.add));
    menuAdd.setIcon(R.drawable.ic_nav_add)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    MenuItem menuNotes = menu.add(Menu.NONE, R.id.notes, 0, getString(R.string.notes));
    menuNotes.setIcon(R.drawable.ic_notes)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    // The favorite icon is tinted and titled from the form's current flag, so flipping it in
    // onMenuItemClickStar and invalidating the menu redraws it.
    String favoriteTitle;
    Drawable favoriteItemDrawable = getResources().getDrawable(R.drawable.favorite_mask);
    if (getAdapter() != null &&
        getAdapter().workoutForm != null &&
        getAdapter().workoutForm.isFavorite()) {
      favoriteTitle = getString(R.string.unfavorite);
      favoriteItemDrawable.setColorFilter(getResources().getColor(R.color.star_rating_on_color),
          PorterDuff.Mode.SRC_ATOP);
    } else {
      favoriteTitle = getString(R.string.favorite);
      favoriteItemDrawable.setColorFilter(
          getResources().getColor(R.color.main_foreground_color),
          PorterDuff.Mode.SRC_ATOP);
    }

    MenuItem menuStar = menu.add(Menu.NONE, R.id.star, 0, favoriteTitle);
    menuStar.setIcon(favoriteItemDrawable)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    // Every icon is reset to full opacity first, so only items disabled in the pass below show
    // dimmed at alpha 126.
    menu.getItem(0).getIcon().setAlpha(255);
    menu.getItem(1).getIcon().setAlpha(255);
    menu.getItem(2).getIcon().setAlpha(255);
    menu.getItem(3).getIcon().setAlpha(255);

    // Until data is shown every item is disabled; once a form exists but has no exercise ids, only
    // add (index 1) stays enabled so the user can add a first exercise.
    if (adapter == null || !adapter.canShowData()) {
      menu.getItem(0).setEnabled(false);
      menu.getItem(0).getIcon().setAlpha(126);
      menu.getItem(1).setEnabled(false);
      menu.getItem(1).getIcon().setAlpha(126);
      menu.getItem(2).setEnabled(false);
      menu.getItem(2).getIcon().setAlpha(126);
      menu.getItem(3).setEnabled(false);
      menu.getItem(3).getIcon().setAlpha(126);
    } else {
      if (getAdapter().workoutForm.allExerciseIds().size() < 1) {
        menu.getItem(0).setEnabled(false);
        menu.getItem(0).getIcon().setAlpha(126);
        menu.getItem(2).setEnabled(false);
        menu.getItem(2).getIcon().setAlpha(126);
        menu.getItem(3).setEnabled(false);
        menu.getItem(3).getIcon().setAlpha(126);
      }
    }

    PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
  }

  @Override
  public void actionBarForFragment(boolean menuOpen) {
    super.actionBarForFragment(menuOpen);
    showBackCaret(getString(R.string.log_workout));
    updateBottomBarUi();
  }

  @PIMethod
  private void onMenuItemClickEdit(MenuItem item) {
    Bundle args = new Bundle();
    // The edit screen receives the current form; this fragment implements EditWorkoutDelegate,
    // whose workoutDidChange installs the edited form.
    args.putSerializable("workoutForm", getAdapter().workoutForm);
    replaceFragment(LogWorkoutEditFragment.class, args, true,
        getString(R.string.tag_log_workout_edit));
  }

  @PIMethod
  private void onMenuItemClickAdd() {
    Bundle args = new Bundle();
    // Passes this fragment's own tag under delegateTagName, with browsing false.
    args.putString("delegateTagName", getTag());
    args.putBoolean("browsing", false);
    replaceFragment(ExerciseHomeFragment.class, args, true,
        getString(R.string.tag_exercises));
  }

  @PIMethod
  private void onMenuItemClickNotes() {
    Bundle args = new Bundle();
    args.putBoolean("workout", true);
    args.putSerializable("WorkoutForm", getAdapter().workoutForm);

    replaceFragment(NotesFragment.class, args, true,
        getString(R.string.tag_notes));
  }

  @PIMethod
  private void onMenuItemClickStar() {
    // Only flips the flag on the in-memory form and redraws the menu; nothing is written to the
    // cache here.
    if (getAdapter().workoutForm.isFavorite()) {
      getAdapter().workoutForm.setFavorite(false);
    } else {
      getAdapter().workoutForm.setFavorite(true);
    }
    updateToolbarUi();
  }

  @Override
  protected void updateMainUi() {
    super.updateMainUi();
    // Nothing past the base refresh runs until the data source reports it can show data, because
    // each step below reads the adapter's form.
    if (adapter == null || !adapter.canShowData()) {
      return;
    }

    updateToolbarUi();
    updateEmptyHintUi();
    updateStatsUi();
    updateStatusUi();
  }

  protected void updateToolbarUi() {
    Activity mainActivity = getActivity();
    if (mainActivity != null) {
      mainActivity.invalidateOptionsMenu();
    }
  }

  protected void updateEmptyHintUi() {
    if (emptyHintView == null || listView == null) {
      return;
    }

    // Hides the list and shows the hint only when data is shown and the form has zero exercise
    // ids, for example after the last exercise is swiped away.
    if (adapter.canShowData() && getAdapter().workoutForm.allExerciseIds().size() < 1) {
      emptyHintView.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    } else {
      emptyHintView.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    }
  }

  protected void updateStatsUi() {
    if (getAdapter() == null || getAdapter().workoutForm == null) {
      return;
    }

    // Totals are recalculated only when data can be shown, so the header stats below reflect the
    // latest exercise edits.
    if (adapter != null && adapter.canShowData()) {
      getAdapter().workoutForm.calculateTotals();
    }

    if (logWorkoutHeaderView == null) {
      return;
    }

    logWorkoutHeaderView.setStats(getAdapter().workoutForm);

    UserWorkoutFormObject workoutForm = getAdapter().workoutForm;

    // The header tracks a form through static state, compared by identity: a different form object
    // (such as one installed by workoutDidChange) re-initializes it, while the same one only
    // resumes it.
    if (LogWorkoutHeaderView.getWorkoutForm() != workoutForm) {
      logWorkoutHeaderView.initialize(workoutForm);
    } else {
      logWorkoutHeaderView.resume();
    }
  }

  protected void updateStatusUi() {
    int firstVisible = listView.getFirstVisiblePosition();
    int lastVisible = listView.getLastVisiblePosition();
    // Rebinding each visible exercise cell with its own data makes it redraw its status without
    // rebuilding the adapter; for first 5 and last 8, children 0 to 3 are refreshed.
    for (int i = firstVisible; i <= lastVisible; i++) {
      // child indexes are relative to the first visible position
      View view = listView.getChildAt(i - firstVisible);
      if (view instanceof LogWorkoutBlockExerciseCellView) {
        ItemView itemView = (ItemView) view;
        itemView.setData(itemView.getData());
      }
    }
  }

  protected void updateBottomBarUi() {
    String text;
    // A missing form or an id below 1 labels the button "log"; a form holding an existing workout
    // id, for example 57, labels it "update". Copies of a user workout have their id set to 0, so
    // they read "log".
    if (getAdapter() == null ||
        getAdapter().workoutForm == null ||
        getAdapter().workoutForm.getUserWorkoutId() < 1) {
      text = getString(R.string.log);
    } else {
      text = getString(R.string.update);
    }
    getMainActivity().showBottomBar(text, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        logButtonTapped();
      }
    });
  }

  @Override
  public void selected(String action, String type, String value) {
    // Values are "blockIndex:exerciseIndex" strings built in generateViewModelDebounced, for
    // example "1:0" means block 1, exercise 0.
    if (action.equals("log") && type.equals("exercise")) {
      String[] values = value.split(":");
      Integer blockIndex = Integer.parseInt(values[0]);
      Integer exerciseIndex = Integer.parseInt(values[1]);

      UserWorkoutBlockForm blockForm = getAdapter().workoutForm.getBlocks().get(blockIndex);
      UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);

      Bundle args = new Bundle();
      // userId is unboxed into putLong here, so this path expects userId to be set.
      args.putLong("userId", userId);
      args.putSerializable("workoutForm", getAdapter().workoutForm);
      args.putSerializable("exerciseForm", exerciseForm);
      // The casts rely on the data source maps being HashMaps so the bundle can carry them as
      // Serializable.
      args.putSerializable("exercises", (HashMap<Long, Exercise>) getAdapter().getExercises());
      args.putSerializable("favorites", (HashMap<Long, Favorite>) getAdapter().getFavorites());


      replaceFragment(LogExerciseFragment.class, args, true,
          getString(R.string.tag_log_exercise));
      // The form is cached after opening the exercise screen, so a resumed session includes
      // everything up to this tap.
      saveUserWorkoutForm(getAdapter().workoutForm);
      return;

    } else if (action.equals("use") && type.equals("exercise")) {
      // Here the value carries a third part, the chosen alternate id, for example "1:0:42"
      // replaces block 1, exercise 0 with exercise 42.
      String[] values = value.split(":");

      Integer blockIndex = Integer.parseInt(values[0]);
      Integer exerciseIndex = Integer.parseInt(values[1]);
      Long altExerciseId = Long.parseLong(values[2]);

      getAdapter().replaceExerciseIndex(blockIndex, exerciseIndex, altExerciseId);
      // The top back-stack entry is popped at once, then the recursive "log" call opens the
      // exercise screen for the replaced slot.
      getActivity().getSupportFragmentManager().popBackStackImmediate();
      selected("log", "exercise", blockIndex + ":" + exerciseIndex);
      saveUserWorkoutForm(getAdapter().workoutForm);
      updateStatsUi();
      updateStatusUi();
      return;

    } else if (action.equals("add") && type.equals("exercises")) {
      // Exercise ids arrive comma-separated, such as "12,15"; the form is saved and the menu and
      // hint refreshed only after all of them are fetched and added.
      List<String> exerciseIds = Arrays.asList(value.split(","));
      getAdapter().addExercises(exerciseIds).done(new DoneCallback() {
        @Override
        public void onDone(Object result) {
          saveUserWorkoutForm(getAdapter().workoutForm);
          updateToolbarUi();
          updateEmptyHintUi();
        }
      });
      return;

    } else if (action.equals("delete") && type.equals("exercise")) {
      String[] values = value.split(":");
      Integer blockIndex = Integer.parseInt(values[0]);
      Integer exerciseIndex = Integer.parseInt(values[1]);
      // Triggered by a row swipe; the data source rebuilds the rows itself after removal.
      getAdapter().removeExercise(blockIndex, exerciseIndex);
      return;
    }

    super.selected(action, type, value);
  }

  @Override
  public void workoutDidChange(UserWorkoutFormObject workoutForm) {
    // The edited form replaces the adapter's form outright, so block view counts and rows are
    // regenerated from it before anything reads them.
    getAdapter().workoutForm = workoutForm;
    getAdapter().workoutForm.updateBlockViewCounts();
    getAdapter().generateViewModel();
    // Pops the edit screen off before refreshing this screen and caching the new form.
    getMainActivity().onBackPressed();
    updateMainUi();
    saveUserWorkoutForm(getAdapter().workoutForm);
  }

  public void logButtonTapped() {
    // nothing to log while the workout is loading or failed to load
    if (adapter == null || !adapter.canShowData()) {
      return;
    }
    // check to see that there is at least 1 completed exercise
    Boolean completedExerciseFound = false;
    // The inner break only leaves the current block's loop; the flag still ends up true once any
    // block holds a completed exercise.
    for (UserWorkoutBlockForm blockForm : getAdapter().workoutForm.getBlocks()) {
      for (UserWorkoutBlockExerciseForm exerciseForm : blockForm.getExercises()) {
        if (exerciseForm.formStatus() == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED) {
          completedExerciseFound = true;
          break;
        }
      }
    }
    if (!completedExerciseFound) {
      getMainActivity().getDialogModule().makeDialog(
          "You haven't completed any exercises.",
          "Unable to log workout", null);
      return;
    }

    // check that there are no incomplete exercises
    for (UserWorkoutBlockForm blockForm : getAdapter().workoutForm.getBlocks()) {
      for (UserWorkoutBlockExerciseForm exerciseForm : blockForm.getExercises()) {
        if (exerciseForm.formStatus() != UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED) {
          getMainActivity().getDialogModule().makeQuestion(
              "There are one or more exercise(s) that are not yet complete. Continue logging will remove those exercise(s)",
              "Continue Logging?",
              getString(R.string.log),
              getString(R.string.cancel),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                    getAdapter().workoutForm.removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED);
                    saveUserWorkoutForm(getAdapter().workoutForm);
                    updateToolbarUi();
                    updateEmptyHintUi();
                    logButtonTapped();
                    getAdapter().generateViewModel();
                  }
                }
              });
          return;
        }
      }
    }

    // Offline, the form is appended to the offline workouts cache and the in-progress copy erased,
    // so this screen will not offer to resume it.
    boolean haveNetworkConnection = NetworkUtils.haveNetworkConnection(getMainActivity());

    if (!haveNetworkConnection) {
      OfflineWorkoutsCache.getSharedInstance().append(getAdapter().workoutForm);
      removeSavedUserWorkoutForm();

      // make sure the view is displayed before continuing
      if (getMainActivity() == null) {
        return;
      }

      getMainActivity().getDialogModule().makeDialog(
          getString(R.string.alert_offline_message),
          getString(R.string.alert_ok),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
              // make sure the view is displayed before continuing
              if (getMainActivity() == null) {
                return;
              }

              // After the offline notice is acknowledged, the child back stack is cleared
              // inclusively and the activity's back handling leaves this screen.
              getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
              getMainActivity().onBackPressed();
            }
          });
      return;
    }

    // Stops the header before submitting.
    logWorkoutHeaderView.stop();
    // SerializationUtils.clone makes a deep serialized copy, so building the submission JSON works
    // on that copy and leaves the adapter's form as it was.
    JSONObject params = SerializationUtils.clone(getAdapter().workoutForm).getSubmissionJson();
    Log.i(TAG, "params: " + params);
    // A positive id means the form edits an existing workout and is updated; otherwise, including
    // copies set to id 0, a new workout is created.
    if (getAdapter() != null &&
        getAdapter().workoutForm != null &&
        getAdapter().workoutForm.getUserWorkoutId() > 0) {
      updateWorkoutWithId(getAdapter().workoutForm.getUserWorkoutId(), params);
    } else {
      createWorkoutWithParams(params);
    }
  }

  /* Api Helpers */

  protected void initDataSource() {
    // A plan workout id takes priority over a user workout id, which takes priority over a passed
    // form; with none of the three set no adapter is created and updateMainUi returns early.
    if (planWorkoutId != null) {
      adapter = new LogWorkoutDataSource(listView.getContext(), this, this, userId, date, planWorkoutId, LogWorkoutFragment.ObjectType.PLAN_WORKOUT);
      listView.setAdapter(adapter);
    } else if (userWorkoutId != null) {
      adapter = new LogWorkoutDataSource(listView.getContext(), this, this, userId, date, userWorkoutId, LogWorkoutFragment.ObjectType.USER_WORKOUT);
      listView.setAdapter(adapter);
    } else if (workoutForm != null) {
      adapter = new LogWorkoutDataSource(listView.getContext(), this, this, workoutForm);
      listView.setAdapter(adapter);
    }
  }

  /**
   * On success the in-progress cache is erased and the whole stack is replaced by the details
   * screen for the new workout's id; on failure only an error dialog is shown and the form stays
   * on screen.
   */
  protected void createWorkoutWithParams(JSONObject params) {
    mDialog.show();
    UserWorkout.create(params)
        .done(new DoneCallback<Api.ApiResponse<UserWorkout>>() {
          @Override
          public void onDone(Api.ApiResponse<UserWorkout> response) {
            // The cache is cleared before the activity check, so a success while detached still
            // discards the in-progress copy.
            removeSavedUserWorkoutForm();

            // make sure the view is displayed before continuing
            if (getMainActivity() == null) {
              return;
            }

            UserWorkout workout = response.getResult();
            Bundle args = new Bundle();
            args.putLong("userWorkoutId", workout.getUserWorkoutId());
            clearStackAndReplaceFragment(UserWorkoutFragment.class, args, false,
                getString(R.string.tag_workout_details));
          }
        })
        .fail(new FailCallback() {
          @Override
          public void onFail(Object response) {
            Log.e(TAG, "" + response);

            // make sure the view is displayed before continuing
            if (getMainActivity() == null) {
              return;
            }

            getMainActivity().getDialogModule().makeDialog(
                getString(R.string.logging_workout_failed),
                getString(R.string.logging_workout_failed_title), null);
          }
        })
        .always(new AlwaysCallback() {
          @Override
          public void onAlways(Promise.State state, Object resolved, Object rejected) {
            mDialog.dismiss();
          }
        });
  }

  /**
   * Same flow as createWorkoutWithParams but sends the form to the existing workout id and shows
   * update-specific failure text.
   */
  protected void updateWorkoutWithId(Long userWorkoutId, JSONObject params) {
    mDialog.show();
    UserWorkout.update(userWorkoutId, params)
        .done(new DoneCallback<Api.ApiResponse<UserWorkout>>() {
          @Override
          public void onDone(Api.ApiResponse<UserWorkout> response) {
            // Cleared before the activity check, so even a success while detached still empties
            // the in-progress cache.
            removeSavedUserWorkoutForm();

            // make sure the view is displayed before continuing
            if (getMainActivity() == null) {
              return;
            }

            UserWorkout workout = response.getResult();
            Bundle args = new Bundle();
            args.putLong("userWorkoutId", workout.getUserWorkoutId());
            clearStackAndReplaceFragment(UserWorkoutFragment.class, args, false,
                getString(R.string.tag_workout_details));
          }
        })
        .fail(new FailCallback() {
          @Override
          public void onFail(Object response) {
            Log.e(TAG, "" + response);

            // make sure the view is displayed before continuing
            if (getMainActivity() == null) {
              return;
            }

            getMainActivity().getDialogModule().makeDialog(
                getString(R.string.updating_workout_failed),
                getString(R.string.update_failure_title), null);
          }
        })
        .always(new AlwaysCallback() {
          @Override
          public void onAlways(Promise.State state, Object resolved, Object rejected) {
            mDialog.dismiss();
          }
        });
  }

  /**
   * Loads the source workout, its exercises and the user's exercise favorites, turns them into a
   * UserWorkoutFormObject, and lays that form out as sticky-header sections, one per block. The
   * fragment, as both delegates, hears request progress and row actions.
   */
  private class LogWorkoutDataSource extends ScreenDataSourceAdapter
      implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Distinct bit flags (1, 2, 4, 8), one per request, passed to the inherited loading, loaded
     * and failed helpers so each request's state is tracked separately.
     */
    private static final int DATA_SOURCE_REQUEST_PLAN_WORKOUT = (1 << 0);
    private static final int DATA_SOURCE_REQUEST_USER_WORKOUT = (1 << 1);
    private static final int DATA_SOURCE_REQUEST_EXERCISES = (1 << 2);
    private static final int DATA_SOURCE_REQUEST_FAVORITES = (1 << 3);

    private Long userId;
    private DateTime date;
    private Long planWorkoutId;
    private Long userWorkoutId;

    /**
     * The single form that every screen action edits; it stays null until processExercisesResponse
     * builds it, unless it is passed in through the second constructor.
     */
    private UserWorkoutFormObject workoutForm;

    private PlanWorkout planWorkout;
    private UserWorkout userWorkout;
    private Map<Long, Exercise> exercises;
    private Map<Long, Favorite> favorites;

    public LogWorkoutDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate actionDelegate, Long userId, DateTime date, Long workoutId, LogWorkoutFragment.ObjectType objectType) {
      super(context, dataSourceDelegate, actionDelegate);
      this.userId = userId;
      this.date = date;
      this.exercises = new HashMap<>();

      // Only the id matching objectType is stored, which decides whether requestData fetches a
      // plan workout or a user workout.
      if (objectType == LogWorkoutFragment.ObjectType.PLAN_WORKOUT) {
        planWorkoutId = workoutId;
        // Posting the first request to the handler lets the constructor return and initDataSource
        // attach the adapter before loading starts.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            requestData();
          }
        }, 10);

      } else if (objectType == LogWorkoutFragment.ObjectType.USER_WORKOUT) {
        userWorkoutId = workoutId;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            requestData();
          }
        }, 10);
      }
    }

    public LogWorkoutDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate actionDelegate, UserWorkoutFormObject workoutForm) {
      super(context, dataSourceDelegate, actionDelegate);
      // An already-built form skips the workout fetch; requestData goes straight to fetching its
      // exercises.
      this.userId = workoutForm.getUserId();
      this.workoutForm = workoutForm;
      this.exercises = new HashMap<>();

      // The request is posted, so it runs only after the constructor returns and the adapter is
      // set on the list.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          requestData();
        }
      }, 10);
    }

    public Map<Long, Exercise> getExercises() {
      return exercises;
    }

    public Map<Long, Favorite> getFavorites() {
      // Stays null until the favorites response arrives; canShowData treats null as not ready.
      return favorites;
    }

    @Override
    public void requestData() {
      // For id-based sources workoutForm is still null here, so exercises are fetched later from
      // the workout response; favorites are always requested alongside.
      if (planWorkoutId != null) {
        requestPlanWorkout();
      } else if (userWorkoutId != null) {
        requestUserWorkout();
      }

      if (workoutForm != null) {
        requestExercises(workoutForm.allExerciseIds());
      }

      requestFavorites();
    }

    private void requestPlanWorkout() {
      // The loading bit blocks a second concurrent fetch of the same resource.
      if (isLoading(DATA_SOURCE_REQUEST_PLAN_WORKOUT)) {
        return;
      }

      setLoading(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
      clearLoaded(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
      clearFailed(DATA_SOURCE_REQUEST_PLAN_WORKOUT);

      notifyDelegateRequestStarted("planWorkout");

      PlanWorkout.show(planWorkoutId, null, Api.HTTPCachePolicy.PriorityCache)
          .done(new DoneCallback<Api.ApiResponse<PlanWorkout>>() {
            @Override
            public void onDone(Api.ApiResponse<PlanWorkout> response) {
              // Loading is cleared and loaded set before processing because processing chains the
              // exercises request; the always callback clears loading again either way.
              clearLoading(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
              setLoaded(DATA_SOURCE_REQUEST_PLAN_WORKOUT);

              PlanWorkout planWorkout = response.getResult();
              processPlanWorkoutResponse(planWorkout);
              notifyDelegateDataUpdated("planWorkout");
            }
          })
          .fail(new FailCallback() {
            @Override
            public void onFail(Object response) {
              setFailed(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
            }
          })
          .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
              clearLoading(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
              notifyDelegateRequestResolved("planWorkout");
            }
          });
    }

    private void requestUserWorkout() {
      if (isLoading(DATA_SOURCE_REQUEST_USER_WORKOUT)) {
        return;
      }

      setLoading(DATA_SOURCE_REQUEST_USER_WORKOUT);
      clearLoaded(DATA_SOURCE_REQUEST_USER_WORKOUT);
      clearFailed(DATA_SOURCE_REQUEST_USER_WORKOUT);

      notifyDelegateRequestStarted("userWorkout");

      // all_fields is sent with the user workout request, which processUserWorkoutResponse then
      // reads for its exercise ids.
      Map<String, Object> params = new HashMap<>();
      params.put("all_fields", true);

      UserWorkout.show(userWorkoutId, params, Api.HTTPCachePolicy.PriorityCache)
          .done(new DoneCallback<Api.ApiResponse<UserWorkout>>() {
            @Override
            public void onDone(Api.ApiResponse<UserWorkout> response) {
              clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUT);
              setLoaded(DATA_SOURCE_REQUEST_USER_WORKOUT);

              UserWorkout userWorkout = response.getResult();
              processUserWorkoutResponse(userWorkout);
              notifyDelegateDataUpdated("userWorkout");
            }
          })
          .fail(new FailCallback() {
            @Override
            public void onFail(Object response) {
              setFailed(DATA_SOURCE_REQUEST_USER_WORKOUT);
            }
          })
          .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
              clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUT);
              notifyDelegateRequestResolved("userWorkout");
            }
          });
    }

    private void requestExercises(List<Long> exerciseIds) {
      // Skipped while an exercise fetch is already pending, so a second trigger during that time
      // is dropped.
      if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
        return;
      }

      // With no exercise ids no request is made, and processing runs at once with a null list,
      // still building a form with no exercises.
      if (exerciseIds.size() < 1) {
        processExercisesResponse(null);
        return;
      }

      List<Promise> promises = new ArrayList<>();
      for (Long exerciseId : exerciseIds) {
        // One request per id, all created before the loading bit is set; the XOR cache policy
        // value is passed through as given.
        promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
      }

      setLoading(DATA_SOURCE_REQUEST_EXERCISES);
      clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
      clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

      notifyDelegateRequestStarted("exercises");

      // The combined promise resolves once every exercise request is done and fails when any one
      // fails, in which case no form is built from this batch.
      new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()]))
          .done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
              List<Exercise> responses = new ArrayList<>();
              // Results are unwrapped in the same order as the ids, before loading is cleared and
              // processing begins.
              for (OneResult oneResult : multipleResults) {
                Api.ApiResponse<Exercise> response = (Api.ApiResponse<Exercise>) oneResult.getResult();
                responses.add(response.getResult());
              }

              clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
              setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

              processExercisesResponse(responses);
              notifyDelegateDataUpdated("exercises");
            }
          })
          .fail(new FailCallback() {
            @Override
            public void onFail(Object response) {
              setFailed(DATA_SOURCE_REQUEST_EXERCISES);
            }
          })
          .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
              clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
              notifyDelegateRequestResolved("exercises");
            }
          });
    }

    private void requestFavorites() {
      if (isLoading(DATA_SOURCE_REQUEST_FAVORITES)) {
        return;
      }

      setLoading(DATA_SOURCE_REQUEST_FAVORITES);
      clearLoaded(DATA_SOURCE_REQUEST_FAVORITES);
      clearFailed(DATA_SOURCE_REQUEST_FAVORITES);

      notifyDelegateRequestStarted("favorites");

      Map<String, Object> params = new HashMap<>();
      // Asks for every favorite of type exercise, not one page.
      params.put("type", "exercise");
      params.put("fetch_all", true);

      Favorite.index(params, Api.HTTPCachePolicy.PriorityCache)
          .done(new DoneCallback<Api.ApiResponse<List<Favorite>>>() {
            @Override
            public void onDone(Api.ApiResponse<List<Favorite>> response) {
              clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
              setLoaded(DATA_SOURCE_REQUEST_FAVORITES);

              List<Favorite> favorites = response.getResult();
              processFavoritesResponse(favorites);
              notifyDelegateDataUpdated("favorites");
            }
          })
          .fail(new FailCallback() {
            @Override
            public void onFail(Object response) {
              setFailed(DATA_SOURCE_REQUEST_FAVORITES);
            }
          })
          .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
              clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
              notifyDelegateRequestResolved("favorites");
            }
          });
    }

    /**
     * A loaded workout alone is not shown; its exercises must arrive first, and the form is built
     * from both.
     */
    private void processPlanWorkoutResponse(PlanWorkout planWorkout) {
      this.planWorkout = planWorkout;
      requestExercises(planWorkout.allExerciseIds());
    }

    private void processUserWorkoutResponse(UserWorkout userWorkout) {
      this.userWorkout = userWorkout;
      requestExercises(userWorkout.allExerciseIds());
    }

    private void processExercisesResponse(List<Exercise> exercises) {
      // The map is rebuilt from scratch and keyed by exercise id, so a null list (no ids) leaves
      // it empty.
      this.exercises = new HashMap<>();
      if (exercises != null) {
        for (Exercise exercise : exercises) {
          this.exercises.put(exercise.getExerciseId(), exercise);
        }
      }

      // Case order matters: a plan workout becomes a new form for this user and date; a user
      // workout with a date becomes a fresh copy with id 0, that date and no favorite flag;
      // without a date it stays tied to its own id; a passed form only gets its exercises filled
      // in.
      if (planWorkout != null) {
        // The constructors receive the list parameter, not the map field of the same name, and
        // date is converted here, so this branch expects a date.
        workoutForm = new UserWorkoutFormObject(planWorkout, exercises, userId, date.toLocalDate());
      } else if (userWorkout != null && date != null) {
        workoutForm = new UserWorkoutFormObject(userWorkout, exercises);
        workoutForm.setUserWorkoutId(0L);
        workoutForm.setWorkoutDate(date.toLocalDate());
        workoutForm.setFavorite(false);
      } else if (userWorkout != null) {
        workoutForm = new UserWorkoutFormObject(userWorkout, exercises);
      } else if (workoutForm != null) {
        workoutForm.fillExercises(this.exercises);
      }

      generateViewModel();
    }

    private void processFavoritesResponse(List<Favorite> favorites) {
      this.favorites = new HashMap<>();
      // Keyed by the favorited object's id, so favorites can be looked up by exercise id; a null
      // result list would throw here.
      for (Favorite favorite : favorites) {
        this.favorites.put(favorite.getFavoriteableId(), favorite);
      }
      generateViewModel();
    }

    @Override
    protected void generateViewModelDebounced() {
      // Nothing is built until the form, favorites and every request are ready, which keeps the
      // null form from being read below.
      if (!canShowData()) {
        return;
      }

      sections = new ArrayList<>();
      for (int blockIndex = 0; blockIndex < workoutForm.getBlocks().size(); blockIndex++) {
        final UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);
        final List<Map<String, Object>> rows = new ArrayList<>();
        // One section per block; its rows list is filled after the section is added, so the
        // section holds a live reference.
        sections.add(new HashMap<String, Object>() {{
          put("rows", rows);
        }});

        for (int exerciseIndex = 0; exerciseIndex < blockForm.getExercises().size(); exerciseIndex++) {
          final UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);
          final Exercise exercise = exercises.get(exerciseForm.getExerciseId());

          // This "block:exercise" id is what selected() splits back into indexes for both the tap
          // (log) and swipe (delete) actions.
          final String itemId = blockIndex + ":" + exerciseIndex;
          rows.add(new HashMap<String, Object>() {{
            put("type", LogWorkoutBlockExerciseCellView.class);
            put("blockForm", blockForm);
            put("exerciseForm", exerciseForm);
            put("exercise", exercise);
            put("workoutHasSpecialBlocks", workoutForm.getHasSpecialBlocks());

            put("tap", new HashMap<String, Object>() {{
              put("action", "log");
              put("type", "exercise");
              put("value", itemId);
            }});

            put("swipe", new HashMap<String, Object>() {{
              put("action", "delete");
              put("type", "exercise");
              put("value", itemId);
            }});
          }});
        }
      }

      // The plan description gets its own final section, only for plan workouts with non-empty
      // description text.
      if (planWorkout != null && StringUtils.stringNotNullOrEmpty(planWorkout.getWorkoutDescription())) {
        final List<Map<String, Object>> rows = new ArrayList<>();
        sections.add(new HashMap<String, Object>() {{
          put("rows", rows);
        }});

        rows.add(new HashMap<String, Object>() {{
          put("type", PlanWorkoutDescriptionCellView.class);
          put("workout", planWorkout);
        }});
      }

      notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
      // Ready only with a form, a loaded favorites map and no request still loading, so a failed
      // favorites fetch leaves the screen empty.
      return (workoutForm != null &&
          favorites != null &&
          !isLoading());
    }

    /* Adapter Functions */

    private Integer replaceExerciseIndex(Integer blockIndex, Integer exerciseIndex, Long altExerciseId) {
      UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);
      UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);

      // Looks up the chosen id among the current slot's alternates; on a match, the slot gets a
      // new exercise form that keeps the same alternates and plan notes, and the method returns
      // that alternate's position in the list.
      for (int i = 0; i < exerciseForm.getAllAlternateExercises().size(); i++) {
        AltExercise altExercise = exerciseForm.getAllAlternateExercises().get(i);
        if (altExercise.getExerciseId().intValue() == altExerciseId.intValue()) {
          Exercise exercise = exercises.get(altExerciseId);
          UserWorkoutBlockExerciseForm newExerciseForm = new UserWorkoutBlockExerciseForm(altExercise, exercise);
          newExerciseForm.setAllAlternateExercises(exerciseForm.getAllAlternateExercises());
          newExerciseForm.setPlanWorkoutExerciseNotes(exerciseForm.getPlanWorkoutExerciseNotes());
          blockForm.getExercises().set(exerciseIndex, newExerciseForm);
          generateViewModel();
          return i;
        }
      }

      // -1 means the id was not among the alternates and the slot is unchanged.
      return -1;
    }

    public Promise addExercises(List<String> exerciseIds) {
      // An empty selection still returns a promise, resolved with null after 100 ms, so the
      // caller's done callback runs the same way.
      if (exerciseIds.size() < 1) {
        final Deferred deferred = new DeferredObject<>();
        final Promise promise = deferred.promise();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            deferred.resolve(null);
          }
        }, 100);

        return promise;
      }

      List<Promise> promises = new ArrayList<>();
      for (String id : exerciseIds) {
        promises.add(Exercise.show(Long.valueOf(id), null, Api.HTTPCachePolicy.XOR));
      }

      return new DefaultDeferredManager()
          .when(promises.toArray(new Promise[promises.size()]))
          .then(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
              // Fetched exercises are merged into the shared map, so later row builds and the
              // exercise screen can find them.
              for (OneResult oneResult : multipleResults) {
                Api.ApiResponse<Exercise> exerciseResponse = (Api.ApiResponse<Exercise>) oneResult.getResult();
                Exercise result = exerciseResponse.getResult();
                exercises.put(result.getExerciseId(), result);
              }

              // Exercises are added in the order the ids were given, not the order results
              // arrived; a repeated id such as "12,12" is fetched twice, stored once and added
              // twice.
              List<Exercise> addingExercises = new ArrayList<>();
              for (String exerciseId : exerciseIds) {
                Long exerciseIdLong = Long.valueOf(exerciseId);
                addingExercises.add(exercises.get(exerciseIdLong));
              }
              workoutForm.addExercises(addingExercises);
              generateViewModel();
            }
          });
    }

    public void removeExercise(Integer blockIndex, Integer exerciseIndex) {
      UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);
      // The cast makes List.remove(int) run, removing by position; passing the Integer would pick
      // remove(Object) and look for a matching element instead.
      blockForm.getExercises().remove((int) exerciseIndex);

      // A block left with no exercises is dropped, so later "block:exercise" ids shift for the
      // blocks after it once rows are rebuilt.
      if (blockForm.getExercises().size() < 1) {
        workoutForm.getBlocks().remove(blockForm);
      }

      // Rebuilds the rows directly instead of going through generateViewModel.
      generateViewModelDebounced();
    }
  }

  /**
   * Every adapter assignment in this class creates a LogWorkoutDataSource, so the cast holds
   * whenever adapter is non-null.
   */
  private LogWorkoutDataSource getAdapter() {
    return (LogWorkoutDataSource) adapter;
  }

  // File Cache

  public void saveUserWorkoutForm(UserWorkoutFormObject workoutForm) {
    // The cache holds one shared form, so each save replaces the previous in-progress workout.
    InProgressWorkoutFormCache.getSharedInstance().setData(workoutForm);
  }

  protected void removeSavedUserWorkoutForm() {
    // Erased after a successful submission, an offline queue or a user's choice to discard, so the
    // resume prompt does not appear again.
    InProgressWorkoutFormCache.getSharedInstance().erase();
  }

  protected UserWorkoutFormObject loadSavedUserWorkoutForm() {
    // A non-null result is what makes onViewCreated offer to resume and onBackPressed ask before
    // leaving.
    return InProgressWorkoutFormCache.getSharedInstance().getData();
  }
}
