/*
 * Builds the tappable header row of a collapsible section: setData fills the leading and trailing
 * labels and turns the arrow, and the inflated layout's click handler forwards the tap map from
 * the same data to the selection delegate. setData must have run before any tap, since the handler
 * reads the stored data.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Header of a collapsible section of LogExerciseView (suggestions, notes, alternates). A tap
 * reports the "tap" map of its data; the arrow points down while the section is expanded.
 */
public class LogExcerciseToggleHeaderView extends ItemView {

    @PIView
    private ImageView arrowImageView;
    @PIView
    private TextView leadingTextView;
    @PIView
    private TextView trailingTextView;

    public LogExcerciseToggleHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_toggle_header);
        // Runs after inflate, which is what fills arrowImageView; the arrow is tinted once for the
        // view's life.
        arrowImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void onClickToggleButtonView() {
        // Expects data to hold a "tap" map with string "action", "type" and "itemId" entries;
        // without that map the call below throws a NullPointerException.
        Map tap = (Map) data.get("tap");
        notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("itemId"));
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        leadingTextView.setText((String) data.get("leadingText"));
        trailingTextView.setText((String) data.get("trailingText"));
        // "expanded" must be present, since unboxing a null Boolean throws; true turns the arrow
        // 90 degrees and false leaves it at 0.
        arrowImageView.setRotation((Boolean) data.get("expanded") ? 90 : 0);
    }
}
