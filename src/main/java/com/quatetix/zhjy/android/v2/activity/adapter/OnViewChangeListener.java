/*
 * Declares one callback that receives an int identifying a view.
 */
package com.quatetix.zhjy.android.v2.activity.adapter;

public interface OnViewChangeListener {

    public void OnViewChange(int view);
}
