/*
 * Inflates a fixed prompt row with no data and no taps; everything it shows comes from its layout.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Fixed prompt at the top of the alternates section.
 */
public class LogExcerciseAltPromptCellView extends ItemView {

    public LogExcerciseAltPromptCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    /**
     * There is no setData override, so rebinding the row with any map leaves the prompt unchanged.
     */
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_alt_prompt_cell);
    }
}
