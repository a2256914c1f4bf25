/*
 * Inflates a group row holding a name and a caret image. setGroupMode sets the name and turns the
 * caret by 90 degrees while the group is expanded, or back to 0 when it is not. An annotated
 * method, called through PowerInflater, tints the caret with the accessory colour.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Group row of an expandable list: the group's name and a caret that points down while the
 * group is expanded.
 */
public class HeaderView extends LinearLayout {

    @PIView
    private TextView groupName;

    @PIView
    private ImageView groupIndicator;

    public HeaderView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_header);
    }

    /**
     * Applies the accessory colour as a colour filter. getColor(int) is the older Resources call,
     * which takes no theme.
     */
    @PIMethod
    private void setupGroupIndicator(ImageView groupIndicator) {
        groupIndicator.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    public void setGroupMode(boolean expanded, String text) {
        groupName.setText(text);
        // Rotation is in absolute degrees, so repeated calls with the same flag leave the caret
        // where it is rather than turning it further.
        groupIndicator.setRotation(expanded ? 90 : 0);
    }

    public TextView getGroupName() {
        return groupName;
    }
}
