/*
 * Callback that receives a download event name and an untyped parameter object.
 */
package com.belnelia.browser.events;

public interface IDownloadEventsListener {

    void onDownloadEvent(String event, Object param);
}
