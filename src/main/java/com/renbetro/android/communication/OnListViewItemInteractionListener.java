/*
 * Tells normal clicks on a list row apart from long clicks, and passes that row's Eyetivity in
 * both cases.
 */
package com.renbetro.android.communication;

import com.renbetro.android.data.Eyetivity;

public interface OnListViewItemInteractionListener {

    public void onItemClicked(Eyetivity eye);

    public void onItemLongClicked(Eyetivity eye);

}
