package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Header of a list section: shows the "text" of its data map.
 */
public class SectionHeaderView extends ItemView {

    // No initializer: setupUI binds it from the super constructor.
    @PIView
    private TextView headerTextView;

    public SectionHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_section_header);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        headerTextView.setText((CharSequence) data.get("text"));
    }
}
