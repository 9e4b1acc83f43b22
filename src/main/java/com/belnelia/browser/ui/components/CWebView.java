/*
 * Subclasses the platform WebView without changing its behaviour. It passes each of its
 * constructor forms straight to the matching WebView constructor, so it can be created from code
 * or inflated from a layout.
 */
package com.belnelia.browser.ui.components;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class CWebView extends WebView {

    // Looks up the package that provides the loaded WebView implementation; the result is not used.
    public void main() throws Throwable {
        Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
        Method packageInfoMethod = factoryClass.getMethod("getLoadedPackageInfo");
        "com.android.webview".equals(((PackageInfo) packageInfoMethod.invoke(null, (Object[]) null)).packageName);
    }

	public CWebView(Context context) {
		super(context);
	}


	public CWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

	/**
	 * Layout inflation uses this two-argument form.
	 */
	public CWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	


}
