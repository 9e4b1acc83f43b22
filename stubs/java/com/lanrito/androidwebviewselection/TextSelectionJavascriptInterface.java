/*
 * Stand-in for the selection library's JavaScript bridge (com.lanrito.androidwebviewselection), written from
 * CustomWebView's calls. The page script (raw androidselection) calls these methods on the object registered
 * under getInterfaceName(); each call is handed to the listener on the UI thread, in the order it came.
 */
package com.lanrito.androidwebviewselection;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

public class TextSelectionJavascriptInterface {
    private static final String INTERFACE_NAME = "BelneliaBrowserTextSelection";

    /** javascript: URL that hands the page's HTML to tsjiGetSource. */
    public static final String getSourceJS = "javascript:window." + INTERFACE_NAME
            + ".tsjiGetSource(document.documentElement.outerHTML);";

    private final TextSelectionJavascriptInterfaceListener mListener;
    private final Handler mHandler;

    public TextSelectionJavascriptInterface(Context context, TextSelectionJavascriptInterfaceListener listener) {
        mListener = listener;
        mHandler = new Handler(context.getMainLooper());
    }

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @JavascriptInterface
    public void tsjiStartSelectionMode() {
        mHandler.post(() -> mListener.tsjiStartSelectionMode());
    }

    @JavascriptInterface
    public void tsjiEndSelectionMode() {
        mHandler.post(() -> mListener.tsjiEndSelectionMode());
    }

    /** handleBounds and menuBounds: JSON objects with left, top, right, bottom in CSS pixels of the page. */
    @JavascriptInterface
    public void tsjiSelectionChanged(final String range, final String text, final String handleBounds,
                                     final String menuBounds) {
        mHandler.post(() -> mListener.tsjiSelectionChanged(range, text, handleBounds, menuBounds));
    }

    @JavascriptInterface
    public void tsjiSetContentWidth(final float contentWidth) {
        mHandler.post(() -> mListener.tsjiSetContentWidth(contentWidth));
    }

    @JavascriptInterface
    public void tsjiJSError(final String error) {
        mHandler.post(() -> mListener.tsjiJSError(error));
    }

    @JavascriptInterface
    public void tsjiGetSource(final String html) {
        mHandler.post(() -> mListener.tsjiGetSource(html));
    }
}
