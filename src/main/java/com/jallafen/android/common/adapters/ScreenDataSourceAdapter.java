package com.jallafen.android.common.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.views.ItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Base of the screens' data sources. A subclass fills sections in generateViewModelDebounced:
 * each section is a map with "rows" (a list of row maps) and an optional "header" (a map); a row
 * or header map names its ItemView class under "type" and is handed whole to that view's setData.
 * Requests are tracked as bits (1, 2, 4, 8...) in three sets: loading, loaded and failed.
 */
public abstract class ScreenDataSourceAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    public interface ScreenDataSourceDelegate {
        void didStartRequest(ScreenDataSourceAdapter adapter, String requestTag);

        void didResolveRequest(ScreenDataSourceAdapter adapter, String requestTag);

        void didUpdateData(ScreenDataSourceAdapter adapter, String requestTag);
    }

    public interface SelectionDelegate {
        void selected(String action, String type, String value);
    }

    protected List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();

    private Context mDataSourceContext;
    private ScreenDataSourceDelegate mDataSourceDelegate;
    private SelectionDelegate mDataSourceSelectionDelegate;

    private int mLoadingRequestFlags;
    private int mLoadedRequestFlags;
    private int mFailedRequestFlags;

    private Handler mViewModelHandler = new Handler(Looper.getMainLooper());
    private Runnable mViewModelRunnable = new Runnable() {
        @Override
        public void run() {
            generateViewModelDebounced();
        }
    };

    /**
     * Either delegate may be null.
     */
    public ScreenDataSourceAdapter(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate) {
        mDataSourceContext = context;
        mDataSourceDelegate = dataSourceDelegate;
        mDataSourceSelectionDelegate = selectionDelegate;
    }

    public Context getContext() {
        return mDataSourceContext;
    }

    /*======================================
        Data
    ======================================*/
    public Boolean canShowData() {
        return false;
    }

    public void requestData() {
    }

    /**
     * Rebuilds the sections 100 ms after the last call, so a burst of changes builds them once.
     */
    public void generateViewModel() {
        mViewModelHandler.removeCallbacks(mViewModelRunnable);
        mViewModelHandler.postDelayed(mViewModelRunnable, 100);
    }

    protected void generateViewModelDebounced() {
        notifyDataSetChanged();
    }

    /*======================================
        Request state
    ======================================*/
    public boolean isLoading() {
        return mLoadingRequestFlags != 0;
    }

    public boolean hasFailedRequests() {
        return mFailedRequestFlags != 0;
    }

    public boolean isLoading(int request) {
        return (mLoadingRequestFlags & request) != 0;
    }

    public void setLoading(int request) {
        mLoadingRequestFlags |= request;
    }

    public void clearLoading(int request) {
        mLoadingRequestFlags &= ~request;
    }

    public void setLoaded(int request) {
        mLoadedRequestFlags |= request;
    }

    public void clearLoaded(int request) {
        mLoadedRequestFlags &= ~request;
    }

    public void setFailed(int request) {
        mFailedRequestFlags |= request;
    }

    public void clearFailed(int request) {
        mFailedRequestFlags &= ~request;
    }

    /*======================================
        Delegates
    ======================================*/
    protected void notifyDelegateRequestStarted(String requestTag) {
        if (mDataSourceDelegate != null) {
            mDataSourceDelegate.didStartRequest(this, requestTag);
        }
    }

    protected void notifyDelegateRequestResolved(String requestTag) {
        if (mDataSourceDelegate != null) {
            mDataSourceDelegate.didResolveRequest(this, requestTag);
        }
    }

    protected void notifyDelegateDataUpdated(String requestTag) {
        if (mDataSourceDelegate != null) {
            mDataSourceDelegate.didUpdateData(this, requestTag);
        }
    }

    /**
     * Rows report their taps here (getView makes this adapter their delegate); they go on to the
     * selection delegate given to the constructor.
     */
    public void selected(String action, String type, String value) {
        notifySelectionDelegate(action, type, value);
    }

    protected void notifySelectionDelegate(String action, String type, String value) {
        if (mDataSourceSelectionDelegate != null) {
            mDataSourceSelectionDelegate.selected(action, type, value);
        }
    }

    /*======================================
        Sections
    ======================================*/
    private List<Map<String, Object>> sectionRows(int section) {
        return (List<Map<String, Object>>) sections.get(section).get("rows");
    }

    /**
     * The section of a flat list position, or -1 past the last row.
     */
    protected int getSectionIndex(int position) {
        for (int section = 0; section < sections.size(); section++) {
            int size = sectionRows(section).size();
            if (position < size) {
                return section;
            }
            position -= size;
        }
        return -1;
    }

    /**
     * The row of a flat list position within its section.
     */
    protected int getRowIndex(int position) {
        for (int section = 0; section < sections.size(); section++) {
            int size = sectionRows(section).size();
            if (position < size) {
                return position;
            }
            position -= size;
        }
        return -1;
    }

    /**
     * Builds the ItemView class named by the map's "type" (reusing convertView when it is of that
     * class) and hands it the map.
     */
    private View itemViewForMap(Map<String, Object> map, View convertView) {
        Class<?> type = (Class<?>) map.get("type");
        ItemView itemView = null;
        if (convertView != null && convertView.getClass() == type) {
            itemView = (ItemView) convertView;
        } else {
            SelectionDelegate delegate = this instanceof SelectionDelegate ? (SelectionDelegate) this : mDataSourceSelectionDelegate;
            try {
                itemView = (ItemView) type.getConstructor(Context.class, SelectionDelegate.class)
                        .newInstance(mDataSourceContext, delegate);
            } catch (Exception e) {
                throw new RuntimeException("Cannot build " + type, e);
            }
        }
        itemView.setData(map);
        return itemView;
    }

    /*======================================
        BaseAdapter
    ======================================*/
    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < sections.size(); section++) {
            count += sectionRows(section).size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return sectionRows(getSectionIndex(position)).get(getRowIndex(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return itemViewForMap((Map<String, Object>) getItem(position), convertView);
    }

    /*======================================
        StickyListHeadersAdapter
    ======================================*/
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> header = (Map<String, Object>) sections.get(getSectionIndex(position)).get("header");
        if (header == null) {
            // A section without a header gets an empty view of no height.
            return new View(mDataSourceContext);
        }
        return itemViewForMap(header, convertView);
    }

    @Override
    public long getHeaderId(int position) {
        return getSectionIndex(position);
    }
}
