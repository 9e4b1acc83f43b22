/*
 * Bridges JavaScript in a CustomWebView back to Java for stepping through a multi-page text. The
 * three javascript: strings are meant to be loaded into the view, and they call back through
 * window.<jsName>, so this object has to be exposed to the page under that name. getSource pulls
 * the page's text into sbf. haveNext records whether a next-page link exists. doNext loads that
 * link and counts pages until maxPageNM is reached. The fields carry state from one page to the
 * next, so one instance is meant to live across the whole page sequence.
 */
package com.belnelia.browser.ui.components;

import android.webkit.JavascriptInterface;

import com.belnelia.browser.utils.html.HtmlTokenizer;

import java.io.ByteArrayInputStream;

public class XiaosuoJSInterface {

    public static String  jsName =  "BelneliaBrowserXiaosuoJSInterface";
    /**
     * The document's innerHTML is wrapped in literal head tags before it is sent to getSource for
     * tokenizing.
     */
    public static String  getSourceJS = "javascript:window."+jsName+".getSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";
    /**
     * A link counts as next-page only if its innerHTML exactly equals one of the four labels;
     * otherwise the sentinel 'belneliaBrowserNoNext' is reported.
     */
    public static String  haveNextJS = "javascript: var allLinks = document.getElementsByTagName('a'); var haveNext=false;" +
                "if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];" +
                "var target = link.innerHTML; if (target && (target == '下页'||target == '下一页'||target == '下章'||target == '下一章' ) && ('undefined' != typeof link.href)  ) {" +
                "window." + jsName + ".haveNext(''+link.href);haveNext=true;break;}}};if(!haveNext){window." + jsName + ".haveNext('belneliaBrowserNoNext');}";
    /**
     * Follows the first link whose label matches haveNextJS's labels. It passes the href to doNext
     * and then fires the link's onclick, ignoring any script error. With no match it makes no call
     * at all.
     */
    public static String  doNextJS = "javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;"+
           "for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.innerHTML; if (target && (target == '下页'||target == '下一页'||target == '下章'||target == '下一章' )  && ('undefined' != typeof link.href)   ) {"+
           "window." + jsName + ".doNext(''+link.href);try{link.onclick();}catch(e){}break;}}}";

    CustomWebView cCustomWebView = null;
    public int maxPageNM = 10000;
    public boolean stopped = false;
    /**
     * Holds text from every page read so far; it is never cleared here.
     */
    public StringBuffer sbf  = null;
    /**
     * Counts pages loaded through doNext, starting at 1 for the first page.
     */
    int psize=1;
    public boolean ishaveNext = false;
    public XiaosuoJSInterface(CustomWebView mCustomWebView) {
        cCustomWebView = mCustomWebView;
        stopped = false;
        sbf = new StringBuffer();
    }

    @JavascriptInterface
    public void getSource(String aSource) {
        ByteArrayInputStream fis = null;
        String text =null;
        try {
            fis = new ByteArrayInputStream(aSource.getBytes("UTF-8"));
            HtmlTokenizer ht = new HtmlTokenizer(fis,"UTF-8");
            text = ht.getTextContent();
        } catch (Throwable e) {

        } finally {
            if (fis != null) try {
                fis.close();
            } catch (Exception ignore) {
            }
        }
        if(text ==null)return;
        sbf.append(text) ;
        System.out.println(text);

    }

    @JavascriptInterface
    public void haveNext(String  nextLink) {
        // Once stopped is set, every report counts as no next page. Apart from that, the sentinel,
        // an empty string and the literal "undefined" all mean no next page.
        if(stopped)ishaveNext=false;
        else if(nextLink.equals("belneliaBrowserNoNext"))
            ishaveNext=false;
        else if(!nextLink.equals("")&&!nextLink.equals("undefined"))
            ishaveNext=true;
        else ishaveNext=false;
        return;
    }

    /**
     * psize starts at 1, so stopped becomes true on the 9999th call with maxPageNM at 10000. The
     * URL is loaded whether or not stopped is set.
     */
    @JavascriptInterface
    public void doNext(String  nextUrl) {

        cCustomWebView.loadUrl(nextUrl);
        psize++;
        if(psize>=maxPageNM)
            stopped = true;
        return;
    }
}
