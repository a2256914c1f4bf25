package com.jallafen.android.common.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * One page of a calendar pager: a week (one row of seven days, Sunday first) or a month (its title
 * and six rows). Cell taps go to the cell listener; in a month, a tap on a day of the month before
 * or after is also reported as a different month.
 */
public class CalendarView extends LinearLayout implements ISelectView, CalendarAdapter.OnCellClickListener {

    public interface OnDifferentMonthChangeListener {
        /**
         * @param monthOfYear the tapped day's month counted from the shown month's year, so 13 is
         *                    January after a December page and 0 December before a January page
         */
        public void onDifferentMonth(int monthOfYear);
    }

    /**
     * Square cells, seven across the screen: the height of one row in pixels.
     */
    public static int sCellHeight = Resources.getSystem().getDisplayMetrics().widthPixels / 7;

    @PIView
    private TextView monthTitle;
    @PIView
    private LinearLayout weekRows;

    private CalendarAdapter mAdapter = new CalendarAdapter(this);
    /**
     * The month shown, or null while showing a week.
     */
    private DateTime mMonth;
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;
    private OnDifferentMonthChangeListener mOnDifferentMonthChangeListener;

    public CalendarView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_calendar);
    }

    /**
     * Shows the Sunday-first week that ends on the Saturday of {@code day}'s (Monday-first) week.
     */
    public void setWeek(DateTime day) {
        mMonth = null;
        monthTitle.setVisibility(GONE);
        fill(day.withDayOfWeek(DateTimeConstants.MONDAY).minusDays(1), 1);
    }

    /**
     * Shows the month of {@code month} in six rows starting on the Sunday on or before its first.
     */
    public void setMonth(DateTime month) {
        mMonth = month;
        monthTitle.setVisibility(VISIBLE);
        monthTitle.setText(DateUtils.getMonthYearString(month.getMonthOfYear(), month.getYear()));
        DateTime first = month.withDayOfMonth(1);
        // Joda numbers Sunday 7, so a month starting on a Sunday starts the grid.
        fill(first.minusDays(first.getDayOfWeek() % 7), 6);
    }

    private void fill(DateTime first, int rows) {
        List<DateTime> days = new ArrayList<DateTime>();
        for (int ii = 0; ii < rows * 7; ii++) {
            days.add(first.plusDays(ii));
        }
        mAdapter.setDays(days, mMonth);

        while (weekRows.getChildCount() < rows) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            weekRows.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, sCellHeight));
        }
        for (int ii = 0; ii < weekRows.getChildCount(); ii++) {
            weekRows.getChildAt(ii).setVisibility(ii < rows ? VISIBLE : GONE);
        }

        // Cells are made once and rebound on later fills.
        for (int ii = 0; ii < mAdapter.getCount(); ii++) {
            LinearLayout row = (LinearLayout) weekRows.getChildAt(ii / 7);
            CalendarCellView cell = (CalendarCellView) row.getChildAt(ii % 7);
            if (cell == null) {
                row.addView(mAdapter.getView(ii, null, row), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            } else {
                mAdapter.getView(ii, cell, row);
            }
        }
    }

    private CalendarCellView getCell(int position) {
        return (CalendarCellView) ((LinearLayout) weekRows.getChildAt(position / 7)).getChildAt(position % 7);
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }

    public void setOnDifferentMonthChangeListener(OnDifferentMonthChangeListener listener) {
        mOnDifferentMonthChangeListener = listener;
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        boolean changed = false;

        for (int ii = 0; ii < mAdapter.getCount(); ii++) {
            CalendarCellView cell = getCell(ii);
            boolean selected = DateUtils.isSameDay(cell.getDay(), day);

            if (selected != cell.isSelectedDay()) {
                changed = true;
                if (selected) {
                    cell.setIsSelected();
                } else {
                    cell.setIsDeselected();
                }
            }
        }

        return changed;
    }

    @Override
    public void onCellClick(CalendarCellView view, int position) {
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(view, position);
        }

        if (mMonth != null && mOnDifferentMonthChangeListener != null) {
            DateTime day = view.getDay();
            int months = (day.getYear() - mMonth.getYear()) * 12 + day.getMonthOfYear() - mMonth.getMonthOfYear();
            if (months != 0) {
                mOnDifferentMonthChangeListener.onDifferentMonth(mMonth.getMonthOfYear() + months);
            }
        }
    }
}
