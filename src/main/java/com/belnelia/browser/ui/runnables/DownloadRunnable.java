/*
 * Downloads one DownloadItem's URL into the download folder on whatever thread runs it. It reports
 * start, progress and errors back to the item. The target file must resolve inside the download
 * folder, or nothing is fetched. Cookies, referring page and user agent are set as request headers
 * before the first header read opens the connection. A charset found in Content-Type is saved on
 * the item. The body is then copied in 4 KB chunks until it ends or abort() is called, and
 * finishing is always signalled through mHandler, which calls the item's onFinished.
 */
package com.belnelia.browser.ui.runnables;

import android.os.Handler;
import android.os.Message;

import com.belnelia.browser.model.items.DownloadItem;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.ui.components.CustomWebView;
import com.belnelia.browser.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadRunnable implements Runnable {

    private static final int BUFFER_SIZE = 4096;
    private DownloadItem mParent;
    /**
     * volatile so a call to abort() from another thread is seen by the copy loop on its next pass.
     */
    private volatile boolean mAborted;
    public String dcharset = null;

    public DownloadRunnable(DownloadItem parent) {
        mParent = parent;
        mAborted = false;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction must happen on a thread with a Looper, and onFinished runs there rather than on
     * the download thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mParent.onFinished();
        }
    };
    
    private String getFileName(){
    	return mParent.getFileName();
    }

    /**
     * Returns null and sets an error message on the item when there is no download folder or when
     * the name points outside it. run() then skips the transfer.
     */
    private File getFile() {
    	File downloadFile = null;
        File downloadFolder = IOUtils.getDownloadFolder();
        if (downloadFolder != null) {

        	File candidate = new File(downloadFolder, getFileName());
        	if (isInsideFolder(downloadFolder, candidate)) {
        		downloadFile = candidate;
        	} else {
        		mParent.setErrorMessage("文件名无效");
        	}
        } else {
            mParent.setErrorMessage("SD Card \u5b58\u50a8\u65e0\u6cd5\u8bfb\u53d6");
        }
        return downloadFile;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name like "../x" fails. The trailing
     * separator keeps a sibling folder whose name merely begins with the folder's name from
     * matching; an IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void run() {
        File downloadFile = getFile();
      
    	if(downloadFile!=null){  	
        // A file left over with the same name is removed before anything is fetched.
        if (downloadFile.exists()) downloadFile.delete();
	        BufferedInputStream input = null;
	        BufferedOutputStream output = null;
	        try {
	            mParent.onStart();
		        URL url = new URL(mParent.getUrl());
		        URLConnection conn = url.openConnection();
		        // Header setup has its own catch, so a failure while reading cookies or the user
		        // agent still lets the download go ahead without those headers. The Referer is
		        // skipped when the referring page is an about: or file:/ address.
		        try{
		        String cookie = BELNELIA.getCookies(url.getHost());
		        if(cookie!=null)
		        conn.setRequestProperty("Cookie",cookie);
		        if(mParent.mpreurl!=null &&!mParent.mpreurl.toLowerCase().startsWith("about:")&&!mParent.mpreurl.toLowerCase().startsWith("file:/"))
		        conn.setRequestProperty("Referer",mParent.mpreurl);
		        if(CustomWebView.userAgent !=null)
		        conn.setRequestProperty("User-Agent", CustomWebView.userAgent);
		        }catch(Throwable te){
		        
		        }
		        
		        try{
			        // Reading a header opens the connection, so every setRequestProperty call has
			        // to come before this point. For "text/html; charset=GB2312" the parameter
			        // becomes "gb2312" and the item gets GBK. A missing header or missing charset
			        // throws, and the throw is swallowed, leaving the item's dcharset as it was.
			        String contentType = conn.getHeaderField("Content-Type").toLowerCase();
			        String charset = null;
			        for (String param : contentType.replace(" ", "").split(";")) {
			        	 if (param.startsWith("charset=")) {
			        		 charset = param.split("=", 2)[1];
			        	     break;
			        	 }
			        }
			        
			        if(charset.startsWith("gb"))mParent.dcharset="GBK";
			        if(charset.startsWith("utf"))mParent.dcharset="UTF-8";
			        
		        }catch(Throwable fe){
		        	
		        }
	            InputStream stream = conn.getInputStream();
	            // URLConnection reports -1 when the length is unknown. Then the buffer never
	            // shrinks and downloadPercent is negative, so onProgress is not called.
	            int size = conn.getContentLength();
	            boolean downLoading = true;
	            double lastPercent =0 ;
	            double downloadPercent =0;
	            
	            input = new BufferedInputStream(stream);
	            output = new BufferedOutputStream(new FileOutputStream(downloadFile));
	            byte data[] = new byte[BUFFER_SIZE];
	            int count = 0;
	            int downloaded = 0;
	            while (downLoading && mAborted==false ) {
	            	// Shrinks the buffer to the bytes still expected so the last read asks for no
	            	// more; for example size 10,000 with 8,192 read gives a 1,808-byte buffer.
	            	if((size-downloaded)<BUFFER_SIZE&&(size-downloaded)>0){
	            		data = new byte[(size-downloaded)];
	            	}
	                count = input.read(data);
	                if (count > 0) {
	                	output.write(data, 0, count);
	                	downloaded = downloaded + count ;
	                	downloadPercent = downloaded * 100f / size ;
	                } else {
	                	downLoading = false;
	                }
	                
	                // Progress is reported only after it rises more than 5 points past the last
	                // report. Starting from 0, the first call comes once the share passes 5%, and
	                // the next needs more than that value plus 5.
	                if(lastPercent + 5 < downloadPercent){	                	
	                	mParent.onProgress((int)downloadPercent);
	                	lastPercent = downloadPercent ;
	                }

	            }
	            
	        } catch (MalformedURLException urlEx) {
	        	BELNELIA.log(urlEx);
	        	mParent.setErrorMessage(urlEx.getMessage());
	        } catch (Throwable tx) {
	        	BELNELIA.log(tx);
	        	mParent.setErrorMessage(tx.getMessage());
	        } finally {
	            if (input != null) {
	                try {
	                    input.close();
	                } catch (Throwable ex) {
	                	mParent.setErrorMessage(ex.getMessage());
	                }
	            }
	            if (output != null) {
	                try {
	                    output.close();
	                } catch (Throwable ex) {
	                	mParent.setErrorMessage(ex.getMessage());
	                }
	            }
	        }
	
	        // An aborted download leaves no partial file behind.
	        if (mAborted) {
	           if (downloadFile.exists())downloadFile.delete();
	        }
    	}
        // Sent even when getFile returned null, so onFinished runs once for every run().
        mHandler.sendEmptyMessage(0); 
    }

    /**
     * Takes effect at the loop's next check, so a read already under way completes first.
     */
    public void abort() {
        mAborted = true;
    }
}
