/*
 * Base fragment that shows exactly one of four panels (loading, error, empty or content) according
 * to the state of a ScreenDataSourceAdapter. Every adapter callback funnels into updateMainUi,
 * which reposts a single delayed task on the debouncer Handler. That task reads canShowData,
 * hasFailedRequests and isLoading to pick the panel. Selections can be passed on to a delegate
 * that is held only by weak reference, so this fragment does not keep it alive.
 */
package com.jallafen.android.common.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIView;

import java.lang.ref.WeakReference;

public class ContentFragment extends AppFragment implements ScreenDataSourceAdapter.ScreenDataSourceDelegate, ScreenDataSourceAdapter.SelectionDelegate {
    private static final String TAG = "ContentFragment";

    /**
     * updateMainUi removes every pending post on this Handler, so anything else posted here would
     * be dropped as well.
     */
    protected Handler debouncer = new Handler();

    @PIView
    protected View loadingPanelView;

    @PIView
    protected View errorPanelView;

    @PIView
    protected TextView errorTextView;

    @PIView
    protected View emptyPanelView;

    @PIView
    protected TextView emptyTextView;

    @PIView
    protected View contentPanelView;

    /**
     * When null, updateMainUiDebounced always shows the content panel.
     */
    protected ScreenDataSourceAdapter adapter;

    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while AppFragment's onCreate
        // runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Default texts are a generic network error and a blank empty message, which subclasses
        // can replace after this call.
        if (errorTextView != null) {
            errorTextView.setText(getString(R.string.generic_network_error));
        }
        if (emptyTextView != null) {
            emptyTextView.setText("");
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();
    }

    //The callbacks below go through a debouncer: the panel switch only runs 100ms after
    //the last callback, so bursts of callbacks cause a single UI update.
    @Override
    public void didStartRequest(ScreenDataSourceAdapter adapter, String requestTag) {
        // Ignored until the content panel is bound; the debounced task checks it again when it
        // runs.
        if (contentPanelView != null) updateMainUi();
    }

    @Override
    public void didResolveRequest(ScreenDataSourceAdapter adapter, String requestTag) {
        if (contentPanelView != null) updateMainUi();
    }

    @Override
    public void didUpdateData(ScreenDataSourceAdapter adapter, String requestTag) {
        if (contentPanelView != null) updateMainUi();
    }

    @Override
    public void selected(String parentId, String childId, String origDebugSrcView) {
        // The default only logs the selection; notifySelectionDelegate is what forwards a
        // selection to the delegate.
        Log.i(TAG, parentId + " " + childId + " " + origDebugSrcView);
    }

    public ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate() {
        return selectionDelegateRef == null ? null : selectionDelegateRef.get();
    }

    public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate del) {
        // The delegate is held weakly, so once nothing else references it, it can be collected and
        // getSelectionDelegate returns null.
        selectionDelegateRef = new WeakReference<>(del);
    }

    protected void notifySelectionDelegate(String parentId, String childId, String origDebugSrcView) {
        // The selection is silently dropped if no delegate was set or the delegate has been
        // collected.
        if (selectionDelegateRef == null) return;

        ScreenDataSourceAdapter.SelectionDelegate del = selectionDelegateRef.get();
        if (del == null) return;
        del.selected(parentId, childId, origDebugSrcView);
    }

    protected void updateMainUi() {
        // Removing first means each call restarts the 100ms wait rather than queuing another
        // switch.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMainUiDebounced();
            }
        }, 100);
    }

    protected void updateMainUiDebounced() {

        // Checked again because the panels may have gone away during the delay.
        if (contentPanelView != null) {
            View whichView = null;

            if (adapter == null) {
                // We'll just show the content regardless!
                loadingPanelView.setVisibility(View.GONE);
                emptyPanelView.setVisibility(View.GONE);
                errorPanelView.setVisibility(View.GONE);
                contentPanelView.setVisibility(View.VISIBLE);
                return;
            } else {
                boolean canShowData = adapter.canShowData();
                boolean hasFailedRequests = adapter.hasFailedRequests();
                boolean isLoading = adapter.isLoading();

                // Decide which panel to show...

                boolean doShowError = (!canShowData && hasFailedRequests);
                // Worked cases: nothing showable while loading and failed makes both loading and
                // error true, and loading wins by the order of the ternary below; showable data
                // makes all three false, so content shows even mid-load or after a failure;
                // nothing showable, loading or failed makes only empty true.
                boolean doShowEmpty = (canShowData || isLoading || hasFailedRequests) == false;
                boolean doShowLoading = (!canShowData && isLoading);

                whichView = (doShowLoading ? loadingPanelView : (doShowError ? errorPanelView : (doShowEmpty ? emptyPanelView : contentPanelView)));
            }

            // Make the switch!
            loadingPanelView.setVisibility(View.GONE);
            emptyPanelView.setVisibility(View.GONE);
            errorPanelView.setVisibility(View.GONE);
            contentPanelView.setVisibility(View.GONE);

            // Because all four were hidden just above, exactly one panel is visible after each
            // switch.
            whichView.setVisibility(View.VISIBLE);
        }
    }
}
