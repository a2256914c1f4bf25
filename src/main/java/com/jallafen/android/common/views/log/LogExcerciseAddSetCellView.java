/*
 * Inflates the add-set row, which holds no data of its own. Its one behaviour is the annotated
 * click method, which reports a fixed triple to the selection delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Last row of LogExerciseView. Its data map is empty; the button reports ("pressed", "button",
 * "add").
 */
public class LogExcerciseAddSetCellView extends ItemView {

    public LogExcerciseAddSetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_add_set_cell);
    }

    /**
     * PowerInflater links this method by its annotation. The triple is constant, so the delegate
     * cannot tell one add row from another.
     */
    @PIMethod
    private void onClickAddSetButton() {
        notifySelectionDelegate("pressed", "button", "add");
    }
}
