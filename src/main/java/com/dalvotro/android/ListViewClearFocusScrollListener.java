package com.dalvotro.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * Clears the focused view and hides the soft keyboard when a list starts scrolling or a group
 * expands or collapses, so an edit in a recycled row does not go on in the wrong row.
 */
public class ListViewClearFocusScrollListener implements AbsListView.OnScrollListener,
        ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

    private final Activity activity;

    public ListViewClearFocusScrollListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            clearFocus();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        clearFocus();
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        clearFocus();
    }

    private void clearFocus() {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }
}
