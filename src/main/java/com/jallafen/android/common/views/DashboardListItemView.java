/*
 * A list row with a title and a month/year line. It can be styled as an action-bar header (white
 * title, month/year shown, left padding only) or as a drop-down entry (selectable background,
 * black title, month/year hidden, padding on all sides).
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class DashboardListItemView extends LinearLayout {
  /**
   * Static, so it is computed once when the class loads and shared by all rows;
   * Application.getInstance() must already be available at that point.
   */
  private static int padding = DeviceInfo.dip(10, Application.getInstance());
  @PIView private TextView title;
  @PIView private TextView monthYear;

  public DashboardListItemView(Context context) {
    super(context);
    setupUI(context);
  }

  public DashboardListItemView(Context context, AttributeSet attrs){
    super(context,attrs);
    setupUI(context);
  }

  public DashboardListItemView(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
    setupUI(context);
  }

  protected void setupUI(Context context){
    PowerInflater.inflate(this, context, R.layout.view_dashboard_item_view);
    setOrientation(VERTICAL);
    // AbsListView params let the row be returned directly as an item view of a list or spinner
    // adapter.
    setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.MATCH_PARENT));
  }

  public void setTitle(String text) {
    title.setText(text);
  }

  public void setMonthYear(String text){
    // Shows the line again even after setAsDropDown has hidden it.
    monthYear.setVisibility(VISIBLE);
    monthYear.setText(text);
  }

  public void setAsActionBar(){
    title.setTextColor(Application.getColorForResource(android.R.color.white));
    monthYear.setVisibility(VISIBLE);
    setPadding(padding, 0, 0, 0);
  }

  public void setAsDropDown(){
    setBackgroundResource(R.drawable.selectable_background);
    title.setTextColor(Application.getColorForResource(R.color.black));
    monthYear.setVisibility(GONE);
    setPadding(padding, padding, padding, padding);
  }
}
