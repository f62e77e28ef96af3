package com.norlarel.brandcreator.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a row ask its owner to start a drag for its holder.
 */
@SuppressWarnings({"unused","WeakerAccess"})
public interface OnStartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
