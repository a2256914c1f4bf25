/*
 * Shows the signed-in user's name, nickname, picture, workout stats and total points, and lets the
 * user replace the picture. User data is fetched and stored in UserInfoCache, and updateUi draws
 * it from there. A fetch, an upload answer and a new view therefore all repaint from the same
 * cached user. Workouts are fetched separately and fill the stats and points directly. A new
 * picture passes through two activity results in order: the picked image is copied to one cache
 * file and squared by AdjustPhotoActivity, then shown from TakePhotoCache and uploaded.
 */
package com.jallafen.android.common.fragments.userprof;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.AdjustPhotoActivity;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * The signed-in user's profile: picture, name, and the totals and points of the user's workouts.
 * The picture can be replaced by one picked on the device, squared in AdjustPhotoActivity and
 * uploaded with the user's data. Badges and level information are left out, as the build's
 * FEATURE_SHOW_BADGES_SCREEN and FEATURE_SHOW_USER_LEVEL_INFORMATION say.
 */
public class ProfileFragment extends AppFragment {
    /**
     * Screen name pushed to the Tag Manager data layer and logged to Crashlytics on each resume.
     */
    private static final String TAG = "ProfileFragment";

    /**
     * Request codes that tell onActivityResult which step of the picture change answered.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    private static final int REQUEST_ADJUST_PHOTO = 2;

    @PIView
    private StateImageView profileImage;
    @PIView
    private TextView userName;
    @PIView
    private TextView userNickname;
    @PIView
    private TextView userPoints;
    @PIView
    private UserWorkoutStatsView userStatsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.profile_title);
        mLayout = R.layout.fragment_profile;

        // Runs on each resume and after a sign-in.
        mUserInfoRunnable = new Runnable() {
            @Override
            public void run() {
                requestUser();
                requestWorkouts();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws whatever user is already cached, before the fetch in mUserInfoRunnable answers.
        updateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    private void requestUser() {
        // Signed out, nothing is fetched and the screen keeps what it shows.
        if (!UserInfoCache.isLoggedIn()) {
            return;
        }
        AppRequest.execute(RequestHelper.USER_DATA_GET, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null answer is ignored by storeUser, so the cached user stays.
                storeUser(response);
            }
        }, "");
    }

    /**
     * The workouts' totals are the user's stats, their points the user's points.
     */
    private void requestWorkouts() {
        if (!UserInfoCache.isLoggedIn()) {
            return;
        }
        // PriorityFresh asks for current data, with no filter parameters.
        UserWorkout.index(new HashMap<String, Object>(), Api.HTTPCachePolicy.PriorityFresh)
                .done(new DoneCallback<Api.ApiResponse<List<UserWorkout>>>() {
                    @Override
                    public void onDone(Api.ApiResponse<List<UserWorkout>> response) {
                        // The answer can arrive after the view is gone, when the stat views can no
                        // longer be drawn into.
                        if (getView() == null) {
                            return;
                        }
                        List<UserWorkout> workouts = response.getResult();
                        long points = 0;
                        // Summed in a long: workouts worth 10, 25 and 40 points give 75, shown
                        // through getPointsString(75, false).
                        for (UserWorkout workout : workouts) {
                            points += workout.getTotalPoints();
                        }
                        userStatsView.setStats(workouts);
                        userPoints.setText(UnitsWrapper.getPointsString(points, false));
                    }
                });
    }

    private void storeUser(JSONObject user) {
        if (user != null) {
            // The cache is updated before redrawing, as updateUi reads only from it.
            UserInfoCache.getSharedInstance().setData(new UserInfoObject(user));
            updateUi();
        }
    }

    private void updateUi() {
        // Needs a view to draw into and a signed-in user, since the cached data is read next.
        if (getView() == null || !UserInfoCache.isLoggedIn()) {
            return;
        }
        UserInfoObject user = UserInfoCache.getSharedInstance().getData();

        // Missing parts count as empty and the join is trimmed: first name Ann with no last name
        // gives Ann, and no names give an empty string, so the nickname is shown instead.
        String name = ((user.getFirst_name() == null ? "" : user.getFirst_name()) + " "
                + (user.getLast_name() == null ? "" : user.getLast_name())).trim();
        userName.setText(name.length() > 0 ? name : user.getNickname());
        userNickname.setText(user.getNickname());

        // A null or empty image address falls back to the placeholder; the same placeholder covers
        // loading and a failed load.
        if (StringUtils.stringNotNullOrEmpty(user.getProfile_image())) {
            profileImage.setImage(user.getProfile_image());
        } else {
            profileImage.setImage(R.drawable.profile_image_placeholder);
        }
        profileImage.setPlaceHolder(R.drawable.profile_image_placeholder)
                .setError(R.drawable.profile_image_placeholder)
                .load();
    }

    //------------------------//
    // Profile picture        //
    //------------------------//

    @PIMethod
    private void onClickChangePhoto() {
        // Any app returning content of an image type can answer; the answer arrives under
        // REQUEST_PICK_PHOTO.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    private File getPhotoFile() {
        // One fixed name, so each pick overwrites the last and both result steps find the same
        // file.
        return new File(getActivity().getCacheDir(), "profile_photo.jpg");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or adjustment stops here, so nothing is shown or uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICK_PHOTO && data != null && data.getData() != null) {
            // The picked picture is copied to a file of ours, which AdjustPhotoActivity reads and
            // overwrites with the squared picture.
            File photo = getPhotoFile();
            try {
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(photo);
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the bytes just read.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
                // A failed copy logs the message and skips the adjustment step.
                return;
            }

            // The cache holds the last photo; cleared, it reads the new file.
            TakePhotoCache.getSharedInstance().setBitMap(null);
            Intent intent = new Intent(getActivity(), AdjustPhotoActivity.class);
            intent.putExtra("photo", photo.getAbsolutePath());
            intent.putExtra("isProgress", false);
            startActivityForResult(intent, REQUEST_ADJUST_PHOTO);
        } else if (requestCode == REQUEST_ADJUST_PHOTO) {
            // The adjusted picture is shown at once from the cache, before the upload answers.
            String path = getPhotoFile().getAbsolutePath();
            if (profileImage != null) {
                profileImage.setImageBitmap(TakePhotoCache.getSharedInstance().getBitMap(path));
            }
            uploadPhoto(path);
        }
    }

    private void uploadPhoto(String path) {
        JSONObject params = new JSONObject();
        // The request carries an empty user object; the picture itself is attached by withImage
        // under user[profile_image].
        params.put("user", new JSONObject());

        // The loading indicator stays on until one of the callbacks turns it off.
        setShowLoad(true);
        AppRequest.execute(RequestHelper.USER_DATA_PUT.withImage("user[profile_image]", path), true,
                new AppRequestCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setShowLoad(false);
                        // The answer, with the user's new image address, replaces the cached user
                        // and redraws.
                        storeUser(response);
                    }

                    @Override
                    public void onFailure(Throwable error, String message) {
                        setShowLoad(false);
                        if (getMainActivity() != null) {
                            getMainActivity().getDialogModule().makeDialog(getString(R.string.alert_photo_upload_failed),
                                    getString(R.string.alert_generic_error_title), null);
                        }
                    }

                    @Override
                    public void onAuthFailure(Throwable error, String message) {
                        // An auth failure is reported like any other failure.
                        onFailure(error, message);
                    }
                }, "", params);
    }
}
