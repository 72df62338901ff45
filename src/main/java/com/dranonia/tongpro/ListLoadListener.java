package com.dranonia.tongpro;

import com.dranonia.tongpro.model.ExpandableItem;

public interface ListLoadListener {

    /**
     * open tells the receiver whether the group at position is about to expand.
     */
    void onExpandItemOpen(boolean open, int position, ExpandableItem expandableItem);

    void onExpandItemClick(int type, int position, ExpandableItem expandableItem);
}
