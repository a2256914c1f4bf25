/*
 * Shows the current user's picture and name, read from User.currentUser() each time refresh runs;
 * the shown code updates it only through refresh, so callers must call it again after the
 * signed-in user changes.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

/**
 * The drawer's header row: the signed-in user's picture and name, or a sign-in prompt.
 */
public class UserMenuView extends LinearLayout {

    @PIView
    private StateImageView userMenuImageView;
    @PIView
    private TextView userMenuNameView;

    public UserMenuView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_user_menu);
    }

    public void refresh() {
        User user = User.currentUser();
        int pixelSize = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        // With no user, the sign-in text and the placeholder image are shown instead.
        if (user == null) {
            userMenuNameView.setText(R.string.sign_in);
            userMenuImageView.setImage(R.drawable.profile_image_placeholder);
        } else {
            userMenuNameView.setText(user.getDisplayName());
            userMenuImageView.setImage(user.getImageUrl());
        }
        // The image is square, with the width dimension used for both sides; a failed load shows
        // the placeholder.
        userMenuImageView.resize(pixelSize, pixelSize)
                .setError(R.drawable.profile_image_placeholder)
                .load();
    }
}
