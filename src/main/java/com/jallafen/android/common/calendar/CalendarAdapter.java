package com.jallafen.android.common.calendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The day cells of one CalendarView, a week or a month grid, seven to a row. A tap on a cell is
 * reported to the listener with the cell and its position.
 */
public class CalendarAdapter extends BaseAdapter {

    public interface OnCellClickListener {
        public void onCellClick(CalendarCellView view, int position);
    }

    private OnCellClickListener mListener;
    private List<DateTime> mDays = new ArrayList<DateTime>();
    /**
     * The month a grid shows, or null for a week; days outside it are drawn dimmed.
     */
    private DateTime mMonth;

    public CalendarAdapter(OnCellClickListener listener) {
        mListener = listener;
    }

    public void setDays(List<DateTime> days, DateTime month) {
        mDays = days;
        mMonth = month;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDays.size();
    }

    @Override
    public DateTime getItem(int position) {
        return mDays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CalendarCellView cell = convertView instanceof CalendarCellView
                ? (CalendarCellView) convertView : new CalendarCellView(parent.getContext());
        DateTime day = getItem(position);

        cell.setDay(day, mMonth == null || day.getMonthOfYear() == mMonth.getMonthOfYear());
        // The first row names the days of the week.
        cell.setShowDayName(position < 7);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCellClick(cell, position);
            }
        });
        return cell;
    }
}
