/*
 * Declares a single callback that receives a long object id.
 */
package com.quatetix.zhjy.android.v2.activity.Interface;

public interface MessageLoadHandler {

    public void callBack(long objectId);
}
