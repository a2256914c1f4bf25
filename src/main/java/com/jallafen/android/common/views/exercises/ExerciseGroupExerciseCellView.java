package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.ItemView;

import java.util.Map;

/**
 * Exercise row of the exercise list, shown by a GroupCell. A tap on the row sends the "tap"
 * map's action; while picking (isBrowsing false) the check box shows isSelected and a change
 * of it sends the "toggle" map's action.
 */
public class ExerciseGroupExerciseCellView extends ItemView implements GroupCell.OnCheckStateChangedListener {

    // No initializer: setupUI sets it from the super constructor.
    private GroupCell groupCell;

    public ExerciseGroupExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        groupCell = new GroupCell(context);
        addView(groupCell, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        groupCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyWithAction("tap");
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        Exercise exercise = (Exercise) data.get("exercise");
        groupCell.setDetailExerciseObject(exercise);
        groupCell.setImageURL(exercise.getThumbnail());
        groupCell.setSelectMode(!(Boolean) data.get("isBrowsing"));

        // Showing the state must not be taken for a toggle by the user.
        groupCell.setOnCheckedChangeListener(null);
        groupCell.setChecked((Boolean) data.get("isSelected"));
        groupCell.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckStateChanged(GroupCell groupCell, boolean isChecked) {
        notifyWithAction("toggle");
    }

    private void notifyWithAction(String key) {
        Map action = (Map) data.get(key);
        notifySelectionDelegate((String) action.get("action"), (String) action.get("type"), (String) action.get("value"));
    }
}
