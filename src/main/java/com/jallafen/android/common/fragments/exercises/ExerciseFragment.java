/*
 * Shows one exercise loaded by an ExerciseDataSource, which fetches the exercise by id or slug
 * and, for a signed-in user, the list of exercise favorites. The data source is made in
 * onViewCreated, or kept when it already holds the exercise. Its callbacks lead to updateMainUi,
 * which fills the views, sets the title and share text and rebuilds the options menu.
 * onCreateOptionsMenu adds the star item once the exercise is there, tinted from isFavorite. The
 * star and History actions both stop unless the user is signed in, and the star flips isFavorite
 * only after its request succeeds.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * One exercise, found by exerciseId or, from links, by exerciseSlug: image, name, type and
 * difficulty, muscles and steps. The star marks it a favorite, share sends its web link, and
 * History opens ExerciseHistoryFragment; both need a signed-in user.
 */
public class ExerciseFragment extends ContentFragment {

    private static final String TAG = "ExerciseFragment";

    @PIView
    private StateImageView exerciseImageView;
    @PIView
    private TextView nameTextView, typeTextView, musclesTextView, stepsTextView;

    /**
     * The id wins over exerciseSlug when both are given; the data source receives one of them as
     * an Object.
     */
    @PIArg
    private Long exerciseId;
    @PIArg
    private String exerciseSlug;
    /**
     * Optional; when it is absent, History uses the signed-in user's id.
     */
    @PIArg
    private Long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_exercise;
        // Empty until the exercise loads; updateMainUi then sets the trimmed name.
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A data source that already holds the exercise is kept, so the views are filled at once
        // without a new request; otherwise a new one starts loading.
        if (adapter == null || !adapter.canShowData()) {
            adapter = new ExerciseDataSource(getActivity(), this, this, (exerciseId != null) ? exerciseId : exerciseSlug);
        } else {
            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Without the exercise there is no id for the star, so no item is added; updateMainUi
        // rebuilds the menu once it arrives.
        if (getMainActivity().isDrawerOpen() || adapter == null || !adapter.canShowData())
            return;

        String favoriteTitle;
        Drawable favoriteItemDrawable = getResources().getDrawable(R.drawable.favorite_mask);
        if (getAdapter().isFavorite) {
            favoriteTitle = getString(R.string.unfavorite);
            // The same mask is tinted with SRC_ATOP: the favorite-on color when starred, the plain
            // foreground color when not.
            favoriteItemDrawable.setColorFilter(getResources().getColor(R.color.star_rating_on_color),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            favoriteTitle = getString(R.string.favorite);
            favoriteItemDrawable.setColorFilter(getResources().getColor(R.color.main_foreground_color),
                    PorterDuff.Mode.SRC_ATOP);
        }
        menu.add(Menu.NONE, R.id.star, 0, favoriteTitle)
                .setIcon(favoriteItemDrawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Links this menu's item clicks to the fragment through PowerInflater, the way
        // onMenuItemClickStar is marked with @PIMenuMethod.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    /*======================================
        Actions
    ======================================*/
    @PIMenuMethod
    private void onMenuItemClickStar() {
        if (!canPerformActionWithLoggedIn())
            return;

        // Both branches use the loaded exercise's numeric id, also when the page was opened by
        // slug.
        final Long id = getAdapter().exercise.getExerciseId();
        Promise promise;
        if (getAdapter().isFavorite) {
            // The favorite is named by the exercise id.
            promise = Favorite.delete(id);
        } else {
            Map<String, Object> body = new HashMap<>();
            // A new favorite names its target by type and id.
            body.put("favoriteable_type", "Exercise");
            body.put("favoriteable_id", id);
            promise = Favorite.create(body);
        }
        // Only success flips isFavorite and redraws the menu, so after a failed request the star
        // keeps its old state.
        promise.done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                getAdapter().isFavorite = !getAdapter().isFavorite;
                supportInvalidateOptionsMenu();
            }
        });
    }

    @PIMethod
    private void onClickHistoryButton() {
        if (!canPerformActionWithLoggedIn())
            return;

        Bundle args = new Bundle();
        args.putLong("exerciseId", getAdapter().exercise.getExerciseId());
        // An explicit userId argument wins. Without it, the history is the signed-in user's, whose
        // sign-in was just checked.
        args.putLong("userId", (userId != null) ? userId : User.currentUser().getUserId());
        replaceFragment(ExerciseHistoryFragment.class, args, true, getString(R.string.tag_exercise_history));
    }

    /*======================================
        UI
    ======================================*/
    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Nothing is filled until the data source holds the exercise.
        if (adapter == null || !adapter.canShowData())
            return;

        Exercise exercise = getAdapter().exercise;

        // A missing thumbnail shows the small default image, and the same image is also set as the
        // error image for a failed load.
        if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
            exerciseImageView.setImage(exercise.getThumbnail());
        } else {
            exerciseImageView.setImage(R.drawable.default_image_sm);
        }
        exerciseImageView.setError(R.drawable.default_image_sm).load();

        nameTextView.setText(exercise.getName().trim());
        typeTextView.setText(exercise.exerciseSummary());
        // The muscles line is the exercise_muscles text, a colon and the groups joined by commas,
        // so groups Chest and Triceps end the line in ": Chest, Triceps".
        musclesTextView.setText(getString(R.string.exercise_muscles) + ": "
                + StringUtils.join(exercise.getMuscleGroups(), ", "));

        // For example ["Lie on the bench", "Press"] reads "Steps" then "1. Lie on the bench", "2. Press".
        StringBuilder steps = new StringBuilder(getString(R.string.exercise_steps));
        List<String> exerciseSteps = exercise.getSteps();
        for (int i = 0; i < exerciseSteps.size(); i++) {
            steps.append("\n").append(i + 1).append(". ").append(exerciseSteps.get(i));
        }
        stepsTextView.setText(steps.toString());

        // The title uses the trimmed name, while the share text uses the name as stored, then a
        // newline and the exercise's link.
        mTitle = exercise.getName().trim();
        mShareText = exercise.getName() + "\n" + exercise.getLink();
        // Rebuilding the menu lets onCreateOptionsMenu add the star now that canShowData is true,
        // and brings in the share item.
        setShowShare(true);
        supportInvalidateOptionsMenu();
    }

    private ExerciseDataSource getAdapter() {
        return (ExerciseDataSource) adapter;
    }

    /**
     * Loads the exercise and, for a signed-in user, their exercise favorites. It has no rows.
     */
    private class ExerciseDataSource extends ScreenDataSourceAdapter {
        /**
         * Request codes with distinct bits, 1 and 2, so the exercise and favorites requests keep
         * separate loading, loaded and failed marks.
         */
        private static final int DATA_SOURCE_REQUEST_EXERCISE = 1;
        private static final int DATA_SOURCE_REQUEST_FAVORITES = 1 << 1;

        /**
         * Either a Long id or a String slug, passed on unchanged to Exercise.show.
         */
        private Object exerciseIdOrSlug;
        private Exercise exercise;
        private List<Favorite> favorites;
        private boolean isFavorite;

        public ExerciseDataSource(Context context, ScreenDataSourceDelegate screenDelegate,
                SelectionDelegate selectionDelegate, Object exerciseIdOrSlug) {
            super(context, screenDelegate, selectionDelegate);
            this.exerciseIdOrSlug = exerciseIdOrSlug;

            // The first request is posted 10 ms later. It then starts after the constructor has
            // returned and the fragment has stored this object in adapter, which updateMainUi
            // reads.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            requestExercise();
            // Favorites are only requested when signed in; otherwise favorites stays null and
            // isFavorite stays false.
            if (UserInfoCache.isLoggedIn())
                requestFavorites();
        }

        private void requestExercise() {
            // A request already in flight is not started twice, and the marks are reset before a
            // new one.
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISE))
                return;

            setLoading(DATA_SOURCE_REQUEST_EXERCISE);
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISE);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISE);

            notifyDelegateRequestStarted("exercise");

            Exercise.show(exerciseIdOrSlug, null, Api.HTTPCachePolicy.XOR).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_EXERCISE);
                    setLoaded(DATA_SOURCE_REQUEST_EXERCISE);

                    exercise = (Exercise) ((Api.ApiResponse) result).getResult();
                    // Either response can arrive first, so both callbacks call updateFavorite,
                    // which only sets isFavorite once both lists are in.
                    updateFavorite();

                    notifyDelegateDataUpdated("exercise");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    // On failure exercise keeps its previous value, so canShowData stays false on
                    // a first load.
                    clearLoading(DATA_SOURCE_REQUEST_EXERCISE);
                    setFailed(DATA_SOURCE_REQUEST_EXERCISE);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // Runs after done or fail, so the delegate hears that the request ended either
                    // way.
                    notifyDelegateRequestResolved("exercise");
                }
            });
        }

        private void requestFavorites() {
            if (isLoading(DATA_SOURCE_REQUEST_FAVORITES))
                return;

            setLoading(DATA_SOURCE_REQUEST_FAVORITES);
            clearLoaded(DATA_SOURCE_REQUEST_FAVORITES);
            clearFailed(DATA_SOURCE_REQUEST_FAVORITES);

            notifyDelegateRequestStarted("favorites");

            Map<String, Object> params = new HashMap<>();
            params.put("type", "exercise");
            params.put("fetch_all", true);

            Favorite.index(params, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    setLoaded(DATA_SOURCE_REQUEST_FAVORITES);

                    favorites = (List<Favorite>) ((Api.ApiResponse) result).getResult();
                    updateFavorite();

                    notifyDelegateDataUpdated("favorites");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    // A failed favorites load leaves favorites as it was; the exercise can still
                    // show, with the star off if favorites never arrived.
                    setFailed(DATA_SOURCE_REQUEST_FAVORITES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    notifyDelegateRequestResolved("favorites");
                }
            });
        }

        /**
         * Favorites are matched by exercise id, so a page opened by slug matches once the exercise
         * is in.
         */
        private void updateFavorite() {
            // Reset first, so a call with either list missing leaves the star off. For example,
            // favorites with ids 7 and 12 and an exercise with id 12 give true.
            isFavorite = false;
            if (exercise == null || favorites == null)
                return;
            for (Favorite favorite : favorites) {
                if (exercise.getExerciseId().equals(favorite.getFavoriteableId()))
                    isFavorite = true;
            }
        }

        @Override
        public Boolean canShowData() {
            // Favorites are not needed to show the page; only the exercise is.
            return exercise != null;
        }
    }
}
