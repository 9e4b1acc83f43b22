/*
 * Stand-in for the popup menu library's ActionItem (net.londatiga.android), written from CustomWebView's calls:
 * one entry of a QuickAction, a title and the action id handed back on a click.
 */
package net.londatiga.android;

/**
 * Title and action id only; the library's item also holds an icon.
 */
public class ActionItem {
    private String mTitle;
    private int mActionId;

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setActionId(int actionId) {
        mActionId = actionId;
    }

    public int getActionId() {
        return mActionId;
    }
}
