package com.evrebex.setup.welcome.CVWidget;

/**
 * Has a single method, so an anonymous class can implement it.
 */
public interface OnCVListViewListener {
    /**
     * Call back when the item is clicked, use itemId to identify which item is clicked
     */
    void onItemClicked(int itemId);
}
