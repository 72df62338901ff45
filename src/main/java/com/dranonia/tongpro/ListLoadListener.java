package com.dranonia.tongpro;

import com.dranonia.tongpro.model.ExpandableItem;

public interface ListLoadListener {

    /**
     * isListEnd tells the receiver no further page should be requested.
     */
    void onListLoaded(boolean isListEnd, int pageCount, ExpandableItem expandableItem);

    void onListUpdated(int position, int cnt, ExpandableItem expandableItem);
}
