/*
 * Callbacks a row receives when drag or swipe selection starts and ends.
 */
package com.norlarel.brandcreator.helper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
