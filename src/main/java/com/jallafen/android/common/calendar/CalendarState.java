/*
 * Keeps a fixed set of VIEW_COUNT calendar views for an endless pager in week or month mode, turns
 * pager positions into dates, and spreads the selected day to every view. The views are built in
 * the constructor, and initialize then hands each one to the Initializer with its offset.
 * setEndlessComponent must come before setCurrentDay, and notifyDataSetChanged does nothing until
 * setObservable is called. The three page-change callbacks are empty.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;

import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.utils.MathUtils;
import com.lorretor.android.endlessviews.IEndlessComponent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class CalendarState<VIEW extends ISelectView> implements ISelectAdapter, CalendarAdapter.OnCellClickListener, ViewPager.OnPageChangeListener {

    public static int VIEW_COUNT = 5;

    public static enum Mode {
        WEEK, MONTH
    }

    public interface Initializer<VIEW extends ISelectView> {
        public void initializeComponent(int day, VIEW view);
    }

    private WeakReference<CalendarCellView> mSelectedCell;
    private DataSetObserver mObservable;
    private ArrayList<VIEW> mCurrentViews = new ArrayList<VIEW>();
    private Initializer<VIEW> mInitializer;
    private int mPreviousPosition = MathUtils.getMiddleOfNumber(VIEW_COUNT);
    private CalendarAdapter.OnCellClickListener mCellClick;
    private DateTime mStart;
    private DateTime mSelected;
    private IEndlessComponent mEndlessComponent;
    private Mode mMode;

    public CalendarState(Context context, Mode mode, Class<VIEW> klass, DateTime start) {
        mStart = start;
        mMode = mode;

        // Each view is built through its one-argument Context constructor; a view that throws is
        // skipped after printing the stack trace, so the list can end up shorter than VIEW_COUNT.
        for (int ii = 0; ii < VIEW_COUNT; ii++) {
            try {
                VIEW view = klass.getConstructor(Context.class).newInstance(context);
                mCurrentViews.add(view);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public void setCurrentDay(DateTime start) {
        mStart = start;
        // Needs setEndlessComponent first. It jumps to half the endless adapter's count and then
        // reselects the new start in every view.
        mEndlessComponent.setCurrentItem(mEndlessComponent.getEndlessAdapter().getCount() / 2, false);
        setSelectDay(mStart);
    }

    public void setEndlessComponent(IEndlessComponent component) {
        mEndlessComponent = component;
    }

    public void setObservable(DataSetObserver observable) {
        mObservable = observable;
    }

    public void initialize(Initializer<VIEW> initializer) {
        mInitializer = initializer;

        initializeInternal();
    }

    private void initializeInternal() {
        // Runs ii from 1 to VIEW_COUNT, so each view receives an offset counted from the middle of
        // VIEW_COUNT, and getView picks the view for that ii.
        for (int ii = 1; ii < (VIEW_COUNT + 1); ii++) {
            mInitializer.initializeComponent(ii - MathUtils.getMiddleOfNumber(VIEW_COUNT), getView(ii));
        }
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        mSelected = day;

        boolean changed = false;

        for (int ii = 0; ii < mCurrentViews.size(); ii++) {
            ISelectView component = mCurrentViews.get(ii);

            if (component != null) {
                // The call comes before the ||, so every view still gets the day after an earlier
                // one has reported a change.
                changed = component.setSelectDay(day) || changed;
            }
        }

        return changed;
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener listener) {
        mCellClick = listener;
    }

    public int getStartingIndex() {
        return getComponentValue(mStart);
    }

    private int getComponentValue(DateTime dateTime) {
        // In WEEK mode this is the start's week of weekyear, and in MONTH mode its month of year.
        return mMode.equals(Mode.WEEK) ? dateTime.getWeekOfWeekyear() : dateTime.getMonthOfYear();
    }

    public DateTime getItem(int position) {
        if (mMode.equals(Mode.WEEK)) {
            // The week of the result is the position plus the start's week.
            int weekOfWeekyear = position + mStart.getWeekOfWeekyear();

            // If the day of the week is set on Sunday
            if (mStart.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                // Joda weeks begin on Monday, so a start on Sunday is moved one week forward. For
                // example, a Sunday start in week 10 at position 0 gives the Sunday of week 11.
                weekOfWeekyear++;
            }

            return mStart.withWeekOfWeekyear(weekOfWeekyear);
        }

        // In MONTH mode the position is the month of year itself, so 7 gives July of the start's
        // year.
        return mStart.withMonthOfYear(position);
    }

    @Override
    public void onCellClick(CalendarCellView view, int position) {
        if (mCellClick != null) {
            mCellClick.onCellClick(view, position);
        }

        mSelected = view.getDay();
        // The click is forwarded before the clicked cell's day is selected in every view.
        setSelectDay(mSelected);

        if (mSelectedCell != null) {
            CalendarCellView prevSelectedCell = mSelectedCell.get();
            if (prevSelectedCell != null) {
                // Clicking a cell other than the remembered one deselects the remembered cell and
                // remembers the new one.
                if (!prevSelectedCell.equals(view)) {
                    prevSelectedCell.setIsDeselected();

                    // Update selected cell
                    mSelectedCell = new WeakReference<CalendarCellView>(view);
                }
            }
        }
    }

    public DateTime getSelectDay() {
        return mSelected;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // This method intentionally left blank
    }

    @Override
    public void onPageSelected(int position) {
        // This method intentionally left blank
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // This method intentionally left blank
    }

    public VIEW getView(int position) {
        // MathUtils.getMod reduces the position by VIEW_COUNT, so different positions share the
        // same views.
        return mCurrentViews.get(MathUtils.getMod(position, VIEW_COUNT));
    }

    public IEndlessComponent getEndlessComponent() {
        return mEndlessComponent;
    }

    public DateTime getStart() {
        return mStart;
    }

    /**
     * Call this to make the current AdapterView fire its observable.
     */
    public void notifyDataSetChanged() {
        if (mObservable != null) {
            mObservable.onChanged();
        }
    }

}
