/*
 * Callbacks that a WebView text-selection script bridge makes to its host: entering and leaving
 * selection mode, selection changes with text, position and HTML, page source, script errors, and
 * content width.
 */
package com.lanrito.androidwebviewselection;

public interface TextSelectionJavascriptInterfaceListener {
    public void tsjiStartSelectionMode();
    public void tsjiEndSelectionMode();
    public void tsjiSelectionChanged(String text, String left, String top, String html);
    public void tsjiGetSource(String html);
    public void tsjiJSError(String error);

    /** Sets the content width of the WebView. */
    public void tsjiSetContentWidth(float contentWidth);
}
