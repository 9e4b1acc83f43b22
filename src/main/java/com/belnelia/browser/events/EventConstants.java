/*
 * Download event name strings; each constant's value is spelled exactly like the constant's own
 * name.
 */
package com.belnelia.browser.events;

public class EventConstants {

    public final static String EVT_DOWNLOAD_ON_START    = "EVT_DOWNLOAD_ON_START";

    public final static String EVT_DOWNLOAD_ON_PROGRESS  = "EVT_DOWNLOAD_ON_PROGRESS";

    public final static String EVT_DOWNLOAD_ON_FINISHED  = "EVT_DOWNLOAD_ON_FINISHED";

}
