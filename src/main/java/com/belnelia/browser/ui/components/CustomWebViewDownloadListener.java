/*
 * Handles downloads started by a CustomWebView by asking the user to confirm first. The dialog
 * shows the file name, link, a readable size and the MIME type. Choosing OK passes the original
 * download arguments to the main activity's doDownloadStart, together with the page URL read when
 * the download began. Cancel only closes the dialog.
 */
package com.belnelia.browser.ui.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.DownloadListener;

import com.belnelia.browser.model.items.DownloadItem;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.Utils;

public class CustomWebViewDownloadListener implements DownloadListener {

    CustomWebView mCurrentWebView;

    public CustomWebViewDownloadListener(CustomWebView wv) {
        mCurrentWebView = wv;
    }

    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
        // The page URL is read now, before the dialog opens, so later navigation in the view
        // cannot change what is passed on OK.
        final String furl = mCurrentWebView.getUrl();
        String sizestr ;
        // The megabyte threshold is 1,024,000 bytes, not 1,048,576, so for example 1,024,000 bytes
        // gives 1,024,000/1024/1024 ≈ 0.98 before pointStr and the suffix M. 1,500 bytes gives
        // 1500/1024 ≈ 1.46 with K, and a negative length, used when the size is unknown, falls
        // through to the byte branch.
        if(contentLength>=1000*1024){
           sizestr = Utils.pointStr(contentLength/1024f/1024,1)+"M";
        }else if(contentLength>=1024){

           sizestr = Utils.pointStr(contentLength/1024f,1)+"K";
        }else{
            sizestr = contentLength+"B";
        }
        String fname = DownloadItem.getDownloadName(url, contentDisposition,false);
        // The file name and link are each cut to their first 50 characters plus "..." so long
        // values don't stretch the dialog; the dialog is built on the static main activity rather
        // than on the view's context.
        AlertDialog start = new AlertDialog.Builder(BELNELIA.mMainActivity).setTitle("确定要下载吗?").setMessage(
                        "文件名: "+(fname .length()>50? fname .substring(0,50) +"...": fname )+ "\r\n"
                        +"链接: "+(url.length()>50? url.substring(0,50) +"...": url)+ "\r\n"
                        +"大小: "+sizestr+"\r\n"
                        +"类型: "+mimetype).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        BELNELIA.mMainActivity.doDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength, false,furl);
                    }
                }).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                       dialog.cancel();
                    }
                }).create();

        start.show();
    }
}
