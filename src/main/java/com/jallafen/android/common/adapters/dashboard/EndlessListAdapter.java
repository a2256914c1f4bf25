package com.jallafen.android.common.adapters.dashboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.jallafen.android.common.calendar.EndlessDayAdapter;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.WorkoutDayView;
import com.lorretor.android.endlessviews.EndlessStickyListView;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * An endless list of days, one WorkoutDayView under a sticky date header each. The list opens
 * on the start day, in the middle, and reports the day at its top whenever that day changes.
 */
public class EndlessListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    public interface OnDayChangeListener {
        public void onDayChanged(DateTime newDay);
    }

    /**
     * The start day is the middle row, so this reaches over 27 years either way.
     */
    private static final int DAY_COUNT = 20000;

    private EndlessStickyListView mListView;
    private DateTime mStartDay;
    private EndlessDayAdapter.WorkoutResponder mResponder;
    private OnDayChangeListener mOnDayChangeListener;
    private DateTime mTopDay;
    /**
     * False until the list has been moved to the start day; the first layout shows row 0.
     */
    private boolean mPositioned;

    public EndlessListAdapter(EndlessStickyListView view, DateTime startDay,
            EndlessDayAdapter.WorkoutResponder responder) {
        mListView = view;
        mStartDay = startDay;
        mResponder = responder;

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (!mPositioned) {
                    return;
                }

                DateTime day = getItem(firstVisibleItem);
                if (mTopDay == null || !DateUtils.isSameDay(day, mTopDay)) {
                    mTopDay = day;
                    if (mOnDayChangeListener != null) {
                        mOnDayChangeListener.onDayChanged(day);
                    }
                }
            }
        });
        // Setting the adapter resets the selection, so the move waits until the list is shown.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mPositioned = true;
                mListView.setSelection(DAY_COUNT / 2);
            }
        });
    }

    public void setOnDayChangeListener(OnDayChangeListener listener) {
        mOnDayChangeListener = listener;
    }

    @Override
    public int getCount() {
        return DAY_COUNT;
    }

    @Override
    public DateTime getItem(int position) {
        return mStartDay.plusDays(position - DAY_COUNT / 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkoutDayView view = convertView instanceof WorkoutDayView
                ? (WorkoutDayView) convertView : new WorkoutDayView(parent.getContext());
        view.setWorkoutResponder(mResponder);
        view.setWorkoutDayAdapter(new WorkoutDayAdapter(getItem(position), null));
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        SectionHeaderView header = convertView instanceof SectionHeaderView
                ? (SectionHeaderView) convertView : new SectionHeaderView(parent.getContext(), null);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("text", DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").print(getItem(position)));
        header.setData(data);
        return header;
    }

    /**
     * Each day is its own section.
     */
    @Override
    public long getHeaderId(int position) {
        return position;
    }
}
