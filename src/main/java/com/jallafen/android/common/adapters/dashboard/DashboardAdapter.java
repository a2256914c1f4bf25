/*
 * Supplies the dashboard's three view choices to an action bar list. Items are string resource ids
 * in TITLES, and a position is an index into it. The closed view and the drop-down rows share
 * getItemView, which reuses a DashboardListItemView and sets its title. Only the closed view also
 * shows the month and year held in mMonth and mYear. setMonthYear changes those and redraws.
 */
package com.jallafen.android.common.adapters.dashboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.DashboardListItemView;

/**
 * The action bar list of the dashboard: Day, Calendar and List, in the order of the tabs. The
 * closed list shows the chosen tab over the month and year being viewed.
 */
public class DashboardAdapter extends BaseAdapter {

    /**
     * Position 0 is Day, 1 is Calendar and 2 is List; getItem returns the resource id, not the
     * text.
     */
    private static final int[] TITLES = {
            R.string.dashboard_day, R.string.dashboard_calendar, R.string.dashboard_list };

    private int mMonth;
    private int mYear;

    public DashboardAdapter(int month, int year) {
        mMonth = month;
        mYear = year;
    }

    public void setMonthYear(int month, int year) {
        mMonth = month;
        mYear = year;
        // Without this notify the closed view would keep showing the old month and year.
        notifyDataSetChanged();
    }

    public int getMonth() {
        return mMonth;
    }

    public int getYear() {
        return mYear;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Integer getItem(int position) {
        return TITLES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DashboardListItemView view = getItemView(position, convertView, parent);
        // Drop-down rows get no month and year; only the closed view shows them.
        view.setMonthYear(DateUtils.getMonthYearString(mMonth, mYear));
        view.setAsActionBar();
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DashboardListItemView view = getItemView(position, convertView, parent);
        view.setAsDropDown();
        return view;
    }

    private DashboardListItemView getItemView(int position, View convertView, ViewGroup parent) {
        DashboardListItemView view = convertView instanceof DashboardListItemView
                ? (DashboardListItemView) convertView : new DashboardListItemView(parent.getContext());
        // The title is set on every call because a reused view may have shown another position.
        view.setTitle(parent.getContext().getString(TITLES[position]));
        return view;
    }
}
