/*
 * Checks that StateImageView shows its progressBar only after setImage is given a non-empty URL
 * and before a bitmap arrives. An empty URL leaves the progressBar hidden.
 */
package com.lorretor.android.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;

import com.lorretor.android.stateimageview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateImageViewTest {
    @Test
    public void spinnerShowsOnlyWhileAnImageIsPending() {
        StateImageView view = new StateImageView(RuntimeEnvironment.getApplication());
        View spinner = view.findViewById(R.id.progressBar);
        assertEquals(View.GONE, spinner.getVisibility());

        view.setImage("");
        assertEquals(View.GONE, spinner.getVisibility());

        view.setImage("http://127.0.0.1:8765/images/1.png");
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // Setting a bitmap directly counts as the image arriving, so the spinner is hidden.
        view.setImageBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
