package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * One suggested set, or (itemId "-1") all of them. A tap reports the "tap" map of its data, but
 * only while "enabled", i.e. while the sets differ from the suggestion.
 */
public class LogExcerciseSuggestionCellView extends ItemView {

    @PIView
    private View suggestionButtonView;
    @PIView
    private TextView leadingTextView;
    @PIView
    private TextView trailingTextView;

    public LogExcerciseSuggestionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_suggestion_cell);
    }

    @PIMethod
    private void onClickSuggestionButtonView() {
        if (!(Boolean) data.get("enabled")) {
            return;
        }
        Map tap = (Map) data.get("tap");
        notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("itemId"));
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        leadingTextView.setText((String) data.get("leadingText"));
        trailingTextView.setText((String) data.get("trailingText"));
        refreshSuggestionStatusUi();
    }

    /**
     * Re-reads "enabled", which the data source changes in place as the sets change.
     */
    public void refreshSuggestionStatusUi() {
        boolean enabled = (Boolean) data.get("enabled");
        suggestionButtonView.setEnabled(enabled);
        suggestionButtonView.setAlpha(enabled ? 1f : 0.4f);
    }
}
