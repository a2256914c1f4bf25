/*
 * Shows the string under the notes key of its data map in a single text view, inflated from its
 * own layout.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * The plan's notes for the exercise, under the "Exercise Notes" header.
 */
public class LogExcerciseNotesCellView extends ItemView {

    @PIView
    private TextView notesTextView;

    public LogExcerciseNotesCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_notes_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // A missing notes entry casts to null, and TextView shows null as empty text. A non-String
        // value throws ClassCastException.
        notesTextView.setText((String) data.get("notes"));
    }
}
