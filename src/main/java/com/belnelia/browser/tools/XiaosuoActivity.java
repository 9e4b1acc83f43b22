/*
 * Drives an automatic page-by-page capture of a serialized web text: a WebView loads a start URL,
 * a background CheckXSRunnable polls every sleepTimeThread ms, and all WebView and UI work is
 * funnelled through mMainHandler messages keyed by a string in a Vector. Each cycle injects
 * getSourceJS, whose callback getSource appends new page HTML to sbf. It then injects doNextJs,
 * which clicks the first element whose inner HTML equals a user-entered "next" keyword and reports
 * back through doNext. Timestamp fields gTime, cTime, aTime and mTime let the loop reload stalled
 * pages or pause and auto-save through saveToFile, which writes an .html and a .txt copy.
 */
package com.belnelia.browser.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnelia.browser.R;
import com.belnelia.browser.controllers.Controller;
import com.belnelia.browser.model.items.DownloadItem;
import com.belnelia.browser.ui.activities.MainActivity;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.ApplicationUtils;
import com.belnelia.browser.utils.Constants;
import com.belnelia.browser.utils.IOUtils;
import com.belnelia.browser.utils.StringUtils;
import com.belnelia.browser.utils.html.HtmlTokenizer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

@SuppressLint("SetJavaScriptEnabled")
public class XiaosuoActivity extends Activity {

	public static final int MSG_ACTION = 1;
	/**
	 * Points at the most recently created instance; onCreate stops and empties an older instance's
	 * buffer before replacing it, so only one capture owns a buffer at a time.
	 */
	public static XiaosuoActivity INSTANCE = null;
	public WebView webView1;
	public EditText xiaosuoympd;
	public ProgressBar progressBar1;
	public boolean useCache = true;
	/**
	 * Inputs for the poll interval in milliseconds and the page-stall, no-new-content and
	 * no-next-link timeouts in minutes; their TextWatchers copy parsed values into the fields
	 * below.
	 */
	public EditText xiaosuoreftime 
	,xiaosuoreftime1,xiaosuoreftime2,xiaosuoreftime3;
	public boolean freeMem = false;
	public int initMem = 0;
	public int maxfreeNum = 100;
	public long runTime = new Date().getTime();
	public long sleepTimeThread = 3000; 
	/**
	 * The four minute values are multiplied by 60*1000 in CheckXSRunnable; messRefTimeThread is in
	 * seconds and only throttles repeated toasts.
	 */
	int pageRefTimeThread =1;//翻页超时
	int newRefTimeThread =3;//刷新超时
	int allRefTimeThread =10;//完本超时
	int memRefTimeThread =5;//自动暂停
	int messRefTimeThread =60;//屏蔽秒数
	/**
	 * ispstop pauses the poll loop without ending it; isStopped ends the loop, and a new
	 * CheckXSRunnable must be started to resume.
	 */
	public boolean ispstop = false;
	public boolean isStopped = false;
	public XiaosuoJSInterface xjs;
	public TextView xiaosuotitle;
	public TextView xiaosuourl;
	public TextView xiaosuopageno;
	public TextView xiaosuotime;
	public TextView xiaoshuots;
	public Button xiaosuostopbn;
	public Button xiaosuopbn;
	public Button xiaosuorefbn;
	public Button xiaosuohtbn;
	public Button xiaosuoclosebn;
	public Button xiaosuonextbn;
	public int mProgress = 0;
	/**
	 * mProgress and mIsLoading are written by the WebView callbacks and read by the poll thread; a
	 * page counts as ready only when progress is 100 and loading is false.
	 */
	public boolean mIsLoading = false;
	/**
	 * Fallback order used by every reload is lastGoodUrl (page where a next link was found), then
	 * lastUrl (last accepted page), then firstUrl.
	 */
	public String lastUrl = null;
	public String lastGoodUrl = null;
	public String cUrl = null;
	/**
	 * Number of pages appended to sbf in the current run, shown as the page counter.
	 */
	public int pagesize = 0;
	/**
	 * Trimmed "next" keywords parsed from xiaosuoympd; used both to build doNextJs and to accept
	 * pages that contain one of them.
	 */
	public Vector vecs;
	/**
	 * True while an injected script is expected to call back; it keeps the poll thread from
	 * queuing another getContent before getSource or doNext clears it.
	 */
	public boolean isInJSObj = false;
	/**
	 * Accumulated HTML of every accepted page, separated by CRLF; null after close or onDestroy.
	 */
	public StringBuffer sbf;
	public int maxPageNM = 10000;
	public boolean doReStart = false;
	/**
	 * javascript: URL rebuilt by getDoNextJs each time the keyword field changes.
	 */
	public String doNextJs;
	/**
	 * Charset for the saved .html file, detected once from the first page source and defaulted to
	 * UTF-8 in saveToFile.
	 */
	String hcharset = null;
	public String firstUrl = null;
	public String saveFileName=null;
	/**
	 * Time of the last notification; showNotification uses it to post throttled updates at most
	 * every 30 seconds.
	 */
	public Date lastNoteTime=null;
	/**
	 * Set after an automatic save so repeated stop messages do not save again; the pause button
	 * clears it.
	 */
	boolean hsave=false;
	/**
	 * Created on the UI thread with the no-argument constructor, so it runs on the main looper;
	 * the poll thread and JavaScript callbacks post here instead of touching views or the WebView
	 * directly.
	 */
	public Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
			switch (msg.what) {
			case MSG_ACTION:
				if (msg.obj instanceof Vector) {
					Vector vdata = (Vector) msg.obj;
					// alertBox comes from mess() and shows its text as a long toast at the top of
					// the screen.
					if (vdata.get(0).equals("alertBox")) {
						String content = (String) vdata.get(1);
						Toast toast = Toast.makeText(INSTANCE, content, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();	
					}
					// Sent when no next link was reported for allRefTimeThread minutes; the poll
					// loop has already set ispstop, so the button shows the resume label, and the
					// buffer is saved once per pause.
					if (vdata.get(0).equals("doAllPageStop")) {
						String content = (String) vdata.get(1);
						if(!hsave){
							hsave=true;
							saveToFile();
						}
						if (ispstop) {
							xiaosuopbn.setText("继续");
						} else {
							xiaosuopbn.setText("暂停");
						}
						AlertDialog.Builder dialog=new AlertDialog.Builder(INSTANCE);
						dialog.setTitle("暂停获取")
						.setMessage(content)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	dialog.dismiss();
			                }
			            })
			            .setCancelable(false)
			            .create().show();	
					}
					// Sent when no new content arrived for newRefTimeThread minutes; only informs
					// the user and does not save, so they can page manually and then resume.
					if (vdata.get(0).equals("doPageStop")) {
						String content = (String) vdata.get(1);
						if (ispstop) {
							xiaosuopbn.setText("继续");
						} else {
							xiaosuopbn.setText("暂停");
						}
						AlertDialog.Builder dialog=new AlertDialog.Builder(INSTANCE);
						dialog.setTitle("暂停获取")
						.setMessage(content)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	dialog.dismiss();
			                }
			            })
			            .setCancelable(false)
			            .create().show();	
					}
					// Low-memory stop: the save and the dialog both happen only on the first such
					// message before the user toggles pause.
					if (vdata.get(0).equals("doPStop")) {
						String content = (String) vdata.get(1);
						if(!hsave){
							hsave=true;
							saveToFile();
							if (ispstop) {
								xiaosuopbn.setText("继续");
							} else {
								xiaosuopbn.setText("暂停");
							}
							AlertDialog.Builder dialog=new AlertDialog.Builder(INSTANCE);
							dialog.setTitle("暂停获取")
							.setMessage(content)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	dialog.dismiss();
				                }
				            })
				            .setCancelable(false)
				            .create().show();	
						}
					}
					// Blanks the page to release WebView memory; the URL to return to is kept in
					// freeUrl, and onPageFinished reloads it once the blank page finishes.
					if (vdata.get(0).equals("freeMem")) {
						try{
							freeUrl = (String) vdata.get(1);
						}
						catch(Throwable t){
						}
						// If the message carried no URL, falls back to the current non-blank URL,
						// else to lastGoodUrl.
						if(freeUrl==null){
							if(webView1.getUrl()!=null&&!webView1.getUrl().equals("about:blank")){
								freeUrl=webView1.getUrl();
							}else{
								freeUrl = lastGoodUrl;
							}
						}
						// the cleanup below only runs when the page could be blanked
						try{
							webView1.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
							try {
								webView1.clearCache(false);
							} catch (Throwable t) {
							}
							try {
								webView1.clearHistory();
								webView1.destroyDrawingCache();
								webView1.freeMemory();
							} catch (Throwable t) {
							}
						}catch(Throwable tt){
							BELNELIA.log(tt);
						}
					}
					if (vdata.get(0).equals("loadUrl")) {
						String url = (String) vdata.get(1);
						webView1.loadUrl(url);
					}
					// Posted from getSource after a page is appended; also refreshes the
					// notification, which showNotification throttles.
					if (vdata.get(0).equals("setPageNo")) {
						xiaosuopageno.setText("第" + pagesize + "页");
						showNotification(true);
					}
					// Formats elapsed time since runTime; for example 3,725,000 ms gives "1 时 2 分
					// 5 秒 ", and anything under one second gives an empty string.
					if (vdata.get(0).equals("setTime")) {
						long allT = (new Date()).getTime() - runTime;
						StringBuffer sbftime = new StringBuffer();
						long lastT = allT;
						if (lastT >= 3600000) {
							sbftime.append(lastT / 3600000 + " 时 ");
							lastT = lastT - (lastT / 3600000) * 60 * 60 * 1000;
						}
						if (lastT >= 60000) {
							sbftime.append(lastT / 60000 + " 分 ");
							lastT = lastT - (lastT / 60000) * 60 * 1000;
						}
						if (lastT >= 1000) {
							sbftime.append(lastT / 1000 + " 秒 ");
							lastT = lastT - (lastT / 1000) * 1000;
						}
						xiaosuotime.setText(sbftime.toString());
					}
					if (vdata.get(0).equals("setTitle")) {
					}
					// Re-checks readiness on the UI thread because the page may have changed since
					// the poll thread posted; setting isInJSObj before injecting getSourceJS
					// blocks further getContent requests until getSource replies.
					if (vdata.get(0).equals("getContent")) {
						if(!mIsLoading&&mProgress==100&&webView1.getUrl()!=null&&!webView1.getUrl().equals("about:blank")){
							isInJSObj = true;
							cUrl=webView1.getUrl();
							webView1.loadUrl(xjs.getSourceJS);
							
							String sUrl=webView1.getUrl();
							String sTitle=webView1.getTitle();
							if(sUrl==null)sUrl="";
							if(sTitle==null)sTitle="";
							
							// Title and URL are cut to 50 characters plus "..." for display;
							// saveToFile later builds the file name from this displayed title.
							xiaosuotitle.setText(sTitle.length()>50?sTitle.substring(0,50)+"...":sTitle);
							xiaosuourl.setText(sUrl.length()>50?sUrl.substring(0,50)+"...":sUrl);
							long allT = (new Date()).getTime() - runTime;
							StringBuffer sbftime = new StringBuffer();
							long lastT = allT;
							if (lastT >= 3600000) {
								sbftime.append(lastT / 3600000 + " 时 ");
								lastT = lastT - (lastT / 3600000) * 60 * 60 * 1000;
							}
							if (lastT >= 60000) {
								sbftime.append(lastT / 60000 + " 分 ");
								lastT = lastT - (lastT / 60000) * 60 * 1000;
							}
							if (lastT >= 1000) {
								sbftime.append(lastT / 1000 + " 秒 ");
								lastT = lastT - (lastT / 1000) * 1000;
							}
							xiaosuotime.setText(sbftime.toString());
						}
					}
					// Posted after getSource finishes; injects doNextJs only on a fully loaded
					// real page, and the script answers through XiaosuoJSInterface.doNext.
					if (vdata.get(0).equals("doNext")) {
						if(!mIsLoading&&mProgress==100&&webView1.getUrl()!=null&&!webView1.getUrl().equals("about:blank")){
							isInJSObj = true;
							cUrl=webView1.getUrl();
							webView1.loadUrl(doNextJs);
						}
					}
				}
				break;
			default:
				break;
			}			
			}
			catch(Throwable t){
				t.printStackTrace();
			}
		}
	};
    /**
     * Writes the buffer twice into the download folder: an .html copy encoded with hcharset and a
     * plain-text .txt copy in UTF-8, each registered as a finished download. Either part can fail
     * on its own and only toasts its failure.
     */
    public void saveToFile(){
		if(hcharset==null)hcharset="UTF-8";
		mess("正保存文件中请等待...");
    	String sstr=sbf.toString();
    	String title=xiaosuotitle.getText().toString();
    	if(title!=null){
    		// Removes the ellipsis added for display; a shown title "abc..." becomes "abc.", and
    		// getNextSaveFilename receives "abc..html".
    		title=title.replace("..", "");
    	}
    	
    	// The base URL prepended to the HTML lets relative links and images resolve when the saved
    	// file is opened later.
    	String url=lastGoodUrl;
    	if(url==null||url.equals("")){
    		url=firstUrl;
    	}
    		
    	try{
			String fname = ApplicationUtils.getNextSaveFilename(title+".html");
			File downloadFolder = IOUtils.getDownloadFolder();
			File df = new File(downloadFolder, fname);
    		String text=sstr;
    		if(text!=null){
    			FileOutputStream fos = null;
    			try{
    				fos = new FileOutputStream(df);
    				fos.write(("<base href=\""+url+"\">\r\n"+text).getBytes(hcharset));
				} finally {
					if (fos != null)
					{
						try
						{
							fos.close();
						}
						catch (Exception e) { }
					}
				}
    			// Remembered so the close button can open the saved HTML in a browser tab.
    			saveFileName="file://"+df.getAbsolutePath();
    			mess("保存HTML成功");
    			DownloadItem item = new DownloadItem(null, df.getAbsolutePath(), "");
    			item.onFinished();
    			Controller.getInstance().addToDownload(item);
    		}
    		else{
    			mess("保存HTML失败");
    		}
    	}catch(Throwable e){
    		BELNELIA.log(e);
			mess("保存HTML失败"+e.getMessage());
    	}
    	// The text copy is produced from the same buffer snapshot sstr taken before the HTML
    	// write.
    	try{
			String fname = ApplicationUtils.getNextSaveFilename(title+".txt");
			File downloadFolder = IOUtils.getDownloadFolder();
			File df = new File(downloadFolder, fname);
			ByteArrayInputStream fis = null;
    		String text=sstr;
    		try{
	    		try{
					// Replacing ">label<" with "><" empties link texts such as next/previous
					// chapter, section or page, so navigation words do not appear in the extracted
					// text.
					text=StringUtils.replace(text,">下一章<","><");
					text=StringUtils.replace(text,">下章<","><");
					text=StringUtils.replace(text,">上一章<","><");
					text=StringUtils.replace(text,">上章<","><");
					text=StringUtils.replace(text,">下一节<","><");
					text=StringUtils.replace(text,">下节<","><");
					text=StringUtils.replace(text,">上一节<","><");
					text=StringUtils.replace(text,">上节<","><");
					text=StringUtils.replace(text,">下一页<","><");
					text=StringUtils.replace(text,">下页<","><");
					text=StringUtils.replace(text,">上一页<","><");
					text=StringUtils.replace(text,">上页<","><");
				}
	    		catch(Throwable t){
	    		}
				try{
					// If tokenizing fails, text keeps the HTML with navigation labels removed and
					// that is written instead.
					fis = new ByteArrayInputStream(text.getBytes("UTF-8"));
			        HtmlTokenizer ht = new HtmlTokenizer(fis,"UTF-8");
			        text = ht.getTextContent();
	    		}
	    		catch(Throwable g){
	    		}
				finally
				{
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (Exception e) { }
					}
				}
    		}
    		catch(Throwable y){
    		}
    		if(text!=null){
				try{
					// Loops because one replace pass can leave new pairs: "a\r\n\r\n\r\nb" becomes
					// "a\r\n\r\nb", then "a\r\nb".
					while(text.indexOf("\r\n\r\n")!=-1){
						text=text.replace("\r\n\r\n", "\r\n");
					}
					while(text.indexOf("\n\n")!=-1){
						text=text.replace("\n\n", "\n");
					}
				}catch(Throwable j){
				}
				FileOutputStream fos = null;
				try{
					fos = new FileOutputStream(df);
					fos.write(text.getBytes("UTF-8"));					
				} finally {
					if (fos != null)
					{
						try
						{
							fos.close();
						}
						catch (Exception e) { }
					}
				}
				mess("保存TXT成功");
	    		DownloadItem item = new DownloadItem(null, df.getAbsolutePath(), "");
	    		item.onFinished();
	    		Controller.getInstance().addToDownload(item);
    		}
    		else{
    			mess("保存TXT失败");
    		}
    	}catch(Throwable e){
    		BELNELIA.log(e);
			mess("保存TXT失败"+e.getMessage());
    	}
    }

	/**
	 * Consumes HOME presses so they do not reach the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_HOME:
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Long-pressing BACK brings MainActivity to the front instead of closing this activity, so the
	 * capture keeps running.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				Intent intent = new Intent(this, MainActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				result = true;
			}
			break;
			default:
				result = super.onKeyLongPress(keyCode, event);
		}
		return result;
	}
	
	/**
	 * BACK on key-up also only reorders MainActivity to the front; volume and search keys are
	 * swallowed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				Intent intent = new Intent(this, MainActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				result = true;
			}
			break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_SEARCH:
				result = true;
			break;
			default:
				result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Moves focus off the settings fields onto the WebView so keyboard focus does not stay in an
	 * input when returning.
	 */
	@Override
	protected void onResume()
	{
		try
		{
			xiaosuoympd.clearFocus();
			xiaosuoreftime.clearFocus();
			xiaosuoreftime1.clearFocus();
			xiaosuoreftime2.clearFocus();
			xiaosuoreftime3.clearFocus();
			
			webView1.setFocusable(true);
			webView1.requestFocus();
		}
		catch (Throwable t)
		{
		}
		super.onResume();
	}
	
	/**
	 * Posts an unthrottled notification (chk false) whenever the activity leaves the screen, which
	 * is the way back to this running capture.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try{
			showNotification(false);
		}catch(Throwable tt){
		}
	}

	/**
	 * Uses hashCode() as the notification id, the same id showNotification posts under.
	 */
	public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(hashCode());
    }

    /**
     * Does nothing once the run is stopped; when chk is true, skips updates less than 30 seconds
     * after the previous one.
     */
    public void showNotification(boolean chk) {
    	if(isStopped)return;
    	if(chk&&lastNoteTime!=null&&(new Date()).getTime()-lastNoteTime.getTime()<30*1000)return;
    	lastNoteTime=new Date();
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.icon;
        CharSequence tickerText = "依美艾尔 - 获取全本...";
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        notification.defaults = Notification.DEFAULT_LIGHTS;
	    // LED颜色
	    notification.ledARGB = 0xFF0000FF;
	    // LED点亮时长
        notification.ledOnMS = 5000;

        CharSequence contentTitle = "依美艾尔 - 获取全本...";
        CharSequence contentText = xiaosuotitle.getText().toString();
        
        // The tapped notification reopens this activity with the best known URL and
        // formNotif="true", which onCreate and onNewIntent treat as a request to finish if the run
        // is over.
        Intent notificationIntent = new Intent(BELNELIA.mMainActivity.getApplicationContext(), this.getClass());
        if(lastGoodUrl!=null){
        	notificationIntent.putExtra("Url", lastGoodUrl);
        }
        else if(lastUrl!=null){
        	notificationIntent.putExtra("Url", lastUrl);
        }
        else{
        	notificationIntent.putExtra("Url", firstUrl);
        }
        notificationIntent.putExtra("formNotif", "true");
        // FLAG_UPDATE_CURRENT makes the existing PendingIntent carry the newest Url extra instead
        // of the first one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
        
        notificationManager.notify(hashCode(), notification);
    }
	/**
	 * Delivered when the activity already exists; a notification tap after the run stopped closes
	 * it, a new Url restarts a stopped run, and intents arriving while a run is active change
	 * nothing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		String formNotif=intent.getStringExtra("formNotif");
		if(formNotif!=null&&formNotif.equals("true")&&INSTANCE!=null&&INSTANCE.isStopped){
			try{
				mess("获取全本已经结束");
			}catch(Throwable t){}
			finish();
		}
		else{
			// Restart requires a non-empty Url extra; otherwise the activity finishes.
			if(INSTANCE.isStopped){
				String fUrl=intent.getStringExtra("Url");
				if(fUrl==null||fUrl.equals("")){
					finish();
					return;
				}
				firstUrl=fUrl;
				xiaosuotitle.setText("");
				xiaosuourl.setText("");
				xiaosuopageno.setText("");
				xiaosuotime.setText("");
				
				xiaosuoympd.clearFocus();
				xiaosuoreftime.clearFocus();
				xiaosuoreftime1.clearFocus();
				xiaosuoreftime2.clearFocus();
				xiaosuoreftime3.clearFocus();
				// Resets the elapsed-time origin, the buffer and page count before clearing
				// isStopped, so the new poll thread starts from a clean run.
				runTime = (new Date()).getTime();
				if(sbf==null){
					try{
						if(initMem>0){
							sbf = new StringBuffer(initMem);
						}
						else{
							sbf = new StringBuffer();
						}
					}
					catch(Throwable ttt){
						sbf = new StringBuffer();
					}
				}else{
					sbf.setLength(0);
				}
				pagesize=0;
				isStopped = false;
		    	webView1.loadUrl(firstUrl);
		    	// A new poll thread is needed because the previous CheckXSRunnable exited its loop
		    	// when isStopped became true.
		    	new Thread(new CheckXSRunnable()).start();
			}
			super.onNewIntent(intent);
		}
    }
    protected void onNewIntent11(Intent intent) {
		BELNELIA.log("XiaosuoActivity onNewIntent");
		String fUrl=intent.getStringExtra("Url");
		if(fUrl==null||fUrl.equals("")){
			finish();
		}
		boolean rstart=false;
		if(!isStopped){
			if(!fUrl.equals(firstUrl)){
				AlertDialog.Builder dialog=new AlertDialog.Builder(this);
				dialog.setTitle("原来正运行中确认要重新开始吗?").setMessage("原来链接: "+firstUrl+"\r\n现在链接: "+fUrl)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
						if(!isStopped){
							isStopped = true;
							try
							{
								Thread.sleep(3000);
							}
							catch (Throwable t)
							{
							}									
						}
						firstUrl=getIntent().getStringExtra("Url");
						
						if(sbf==null){
							try{
								if(initMem>0){
									sbf = new StringBuffer(initMem);
								}
								else{
									sbf = new StringBuffer();
								}
							}
							catch(Throwable ttt){
								sbf = new StringBuffer();
							}
						}
						else{
							sbf.setLength(0);
						}
						isStopped = false;
				    	webView1.loadUrl(firstUrl);
				    	new Thread(new CheckXSRunnable()).start();
	                }
	            })
	            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.cancel();
	                }
	            })
	            .create().show();		
			}
		}
		else{
			rstart=true;
		}
		if(rstart){
			if(!isStopped){
				isStopped = true;
				try
				{
					Thread.sleep(3000);
				}
				catch (Throwable t)
				{
				}				
			}
			firstUrl=fUrl;
			if(sbf==null){
				try{
					if(initMem>0){
						sbf = new StringBuffer(initMem);
					}
					else{
						sbf = new StringBuffer();
					}
				}
				catch(Throwable ttt){
					sbf = new StringBuffer();
				}
			}
			else{
				sbf.setLength(0);
			}
			isStopped = false;
	    	webView1.loadUrl(firstUrl);
	    	new Thread(new CheckXSRunnable()).start();
		}
		super.onNewIntent(intent);
    }

	/**
	 * Sets isStopped first so the poll thread leaves its loop, then drops the buffer and keywords
	 * and releases the WebView step by step; each step has its own catch so one failure does not
	 * skip the rest.
	 */
	@Override
	protected void onDestroy() {
		try{
			isStopped = true;
			if (sbf != null)
			{
				sbf.setLength(0);
				sbf = null;
			}
			if (vecs != null)
			{
				vecs.clear();
				vecs = null;
			}
			try
			{
				webView1.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
				webView1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			}
			catch(Throwable t)
			{
			}
			
			try
			{
				webView1.clearCache(false);
			}
			catch(Throwable t)
			{
			}
			
			try
			{
				webView1.clearHistory();
				webView1.setDrawingCacheEnabled(false);
				webView1.destroyDrawingCache();
				webView1.freeMemory();
			}
			catch(Throwable t)
			{
			}
			try
			{
				webView1.destroy();
				webView1 = null;
			}
			catch(Throwable t)
			{
			}
		}catch(Throwable t){
			try{
				BELNELIA.log(t);
			}catch(Throwable e){
			}
		}
		super.onDestroy();
	}

	/**
	 * Routes the launch: notification taps finish immediately, a GetSbf launch finishes when the
	 * current instance has no buffer, and otherwise a new run starts from the Url extra,
	 * optionally seeded with the GetSbf text.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String lstr=getIntent().getStringExtra("GetSbf");
		String formNotif=getIntent().getStringExtra("formNotif");
		if(formNotif!=null&&formNotif.equals("true")){
			try{
				mess("获取全本已经结束");
			}catch(Throwable t){}
			finish();
		}
		else if(lstr!=null&&lstr.length()>0&&INSTANCE!=null&&INSTANCE.sbf==null){
			finish();
		}
		else{
			// Stops the previous instance's poll loop and frees its buffer before this instance
			// becomes INSTANCE.
			if(INSTANCE!=null&&INSTANCE.sbf!=null){
				INSTANCE.isStopped=true;
				INSTANCE.sbf.setLength(0);
				INSTANCE.sbf=null;
			}
			INSTANCE = this;
			setContentView(R.layout.activity_xiaosuo);
			String fUrl=getIntent().getStringExtra("Url");
			if(fUrl==null||fUrl.equals("")){
				finish();
				return;
			}
			// initMem, when positive, pre-sizes the buffer; a failed allocation falls back to a
			// default-sized buffer.
			firstUrl=fUrl;
			if(sbf==null){
				try{
					if(initMem>0){
						sbf = new StringBuffer(initMem);
					}
					else{
						sbf = new StringBuffer();
					}
				}
				catch(Throwable ttt){
					sbf = new StringBuffer();
				}
			}else{
				sbf.setLength(0);
			}
			if(lstr!=null){
				sbf.append(lstr);
			}
			// vecs must exist before the keyword watcher and the getDoNextJs call below, since
			// getDoNextJs clears it first.
			vecs = new Vector();
			
			xiaosuoympd = (EditText) this.findViewById(R.id.xiaosuoympd);
			xiaosuoympd.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void afterTextChanged(Editable arg0) {
					getDoNextJs(arg0.toString());
				}
			});
			// Builds doNextJs from the field's initial text, because the watcher fires only on
			// later edits.
			getDoNextJs(xiaosuoympd.getText().toString());

			progressBar1 = (ProgressBar) this.findViewById(R.id.progressBar1);

			xiaosuoreftime = (EditText) this.findViewById(R.id.xiaosuoreftime);
			xiaosuoreftime.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void afterTextChanged(Editable arg0) {
					// Reads the field, not arg0; a parse failure keeps the old interval, and zero
					// or a negative value is reset to 3000 and written back, which fires this
					// watcher once more with a valid value.
					try
					{
						sleepTimeThread = Long.parseLong(xiaosuoreftime.getText().toString());
					}
					catch (Throwable t)
					{
					}
					if (sleepTimeThread <= 0)
					{
						sleepTimeThread = 3000;
						xiaosuoreftime.setText(String.valueOf(sleepTimeThread));
					}
				}
			});
			xiaosuoreftime1 = (EditText) this.findViewById(R.id.xiaosuoreftime1);
			xiaosuoreftime1.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void afterTextChanged(Editable arg0) {
					try
					{
						// Invalid input keeps the previous value; anything at or below 1 becomes 1
						// minute.
						pageRefTimeThread = Integer.parseInt(arg0.toString());
					}
					catch (Throwable t)
					{
					}
					if (pageRefTimeThread <= 1)
					{
						pageRefTimeThread = 1;
					}
				}
			});
			xiaosuoreftime2 = (EditText) this.findViewById(R.id.xiaosuoreftime2);
			xiaosuoreftime2.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void afterTextChanged(Editable arg0) {
					try
					{
						// Values at or below 1 become 3 minutes, so entering 1 yields 3.
						newRefTimeThread = Integer.parseInt(arg0.toString());
					}
					catch (Throwable t)
					{
					}
					if (newRefTimeThread <= 1)
					{
						newRefTimeThread = 3;
					}
				}
			});
			xiaosuoreftime3 = (EditText) this.findViewById(R.id.xiaosuoreftime3);
			xiaosuoreftime3.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				@Override
				public void afterTextChanged(Editable arg0) {
					try
					{
						// Values at or below 1 become 10 minutes.
						allRefTimeThread = Integer.parseInt(arg0.toString());
					}
					catch (Throwable t)
					{
					}
					if (allRefTimeThread <= 1)
					{
						allRefTimeThread = 10;
					}
				}
			});
			
			xiaosuotitle = (TextView) this.findViewById(R.id.xiaosuotitle);
			xiaosuourl = (TextView) this.findViewById(R.id.xiaosuourl);
			xiaosuopageno = (TextView) this.findViewById(R.id.xiaosuopageno);
			xiaosuotime = (TextView) this.findViewById(R.id.xiaosuotime);
			xiaoshuots = (TextView) this.findViewById(R.id.xiaoshuots);
			xiaosuostopbn = (Button) this.findViewById(R.id.xiaosuostopbn);
			// Manual save of everything captured so far; the capture continues afterwards.
			xiaosuostopbn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveToFile();
				}
			});
			xiaosuopbn = (Button) this.findViewById(R.id.xiaosuopbn);
			// Toggles ispstop, which the poll loop checks each cycle, and clears hsave so the next
			// automatic stop can save again.
			xiaosuopbn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ispstop)
					{
						ispstop = false;
					}
					else
					{
						ispstop = true;
					}
					if (ispstop)
					{
						xiaosuopbn.setText("继续");
					}
					else
					{
						xiaosuopbn.setText("暂停");
					}
					if(hsave){
						hsave=false;
					}
				}
			});
			xiaosuorefbn = (Button) this.findViewById(R.id.xiaosuorefbn);
			// Manual reload of lastGoodUrl, else lastUrl, else firstUrl, done on the handler like
			// the automatic reloads.
			xiaosuorefbn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Vector vdata = new Vector();
					vdata.add("loadUrl");
					if(lastGoodUrl!=null){
						vdata.add(lastGoodUrl);
					}
					else if(lastUrl!=null){
						vdata.add(lastUrl);
					}
					else {
						vdata.add(firstUrl);
					}
					try
					{
						mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
					}
					catch (Throwable t)
					{
					}
				}
			});			
			xiaosuohtbn = (Button) this.findViewById(R.id.xiaosuohtbn);
			// Brings MainActivity forward while this activity and its poll thread keep running.
			xiaosuohtbn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(INSTANCE, MainActivity.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
			xiaosuonextbn = (Button) this.findViewById(R.id.xiaosuonextbn);
			// Runs the next-page script once by hand; the handler still requires a fully loaded
			// page.
			xiaosuonextbn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Vector vdata = new Vector();
					vdata.add("doNext");
					try
					{
						mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
					}
					catch (Throwable t)
					{
					}
				}
			});			
			xiaosuoclosebn = (Button) this.findViewById(R.id.xiaosuoclosebn);
			// Ends the run: isStopped stops the poll loop, removing queued MSG_ACTION messages
			// discards pending loads and dialogs, and the saved HTML, if any, is opened in a main
			// tab before finishing.
			xiaosuoclosebn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isStopped=true;
					mMainHandler.removeMessages(MSG_ACTION);
					sbf.setLength(0);
					sbf=null;
					try
					{
						webView1.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
						webView1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					}
					catch(Throwable t)
					{
					}
					try
					{
						webView1.clearCache(false);
					}
					catch(Throwable t)
					{
					}
					try
					{
						webView1.clearHistory();
						webView1.destroyDrawingCache();
						webView1.freeMemory();
					}
					catch(Throwable t)
					{
					}
					if(saveFileName!=null){
						BELNELIA.mMainActivity.addTab(saveFileName);
					}
					cancelNotification();
					finish();
				}
			});
			
			webView1 = (WebView) this.findViewById(R.id.webView1);
			webView1.getSettings().setJavaScriptEnabled(true);
			xjs = new XiaosuoJSInterface();
			// Exposes XiaosuoJSInterface to page scripts as window.<jsName>; getSourceJS and
			// doNextJs call back through this name.
			webView1.addJavascriptInterface(xjs, jsName);
			webView1.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					String scUrl=view.getUrl();
					if (scUrl != null && !scUrl.equals("about:blank"))
					{
						mProgress = 100;
						mIsLoading = false;
						cUrl=view.getUrl();
					}
					else if (freeUrl != null) {
						view.loadUrl(freeUrl);
						freeUrl = null;
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					mProgress = 0;
					mIsLoading = true;
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					mess("访问错误重新刷新...");
					if(lastGoodUrl!=null){
						Vector vdata = new Vector();
						vdata.add("loadUrl");
						if(lastGoodUrl!=null){
							vdata.add(lastGoodUrl);
						}
						
						try
						{
							mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
						}
						catch (Throwable t)
						{
						}
					}
				}
			});
			webView1.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					Vector vdata = new Vector();
					vdata.add("setTitle");
					try
					{
						mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
					}
					catch (Throwable t)
					{
					}

					super.onReceivedTitle(view, title);
				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					String scUrl=view.getUrl();
					if (scUrl != null && !scUrl.equals("about:blank"))
					{
						mProgress = newProgress;
						progressBar1.setProgress(mProgress);
						if (mProgress == 100)
						{
							mIsLoading = false;
						}
					}
				}

				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					new AlertDialog.Builder(INSTANCE)
							.setTitle(R.string.Commons_JavaScriptDialog)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                    result.confirm();
				                }
				            })
				            .setCancelable(false)
				            .create().show();	
					return true;
				}

				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					new AlertDialog.Builder(INSTANCE)
							.setTitle(R.string.Commons_JavaScriptDialog)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                    result.confirm();
				                }
				            })
				            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                    result.cancel();
				                }
				            }).create().show();

					return true;
				}

				@Override
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
					final View v = LayoutInflater.from(INSTANCE).inflate(R.layout.javascript_prompt_dialog, null);
					((TextView) v.findViewById(R.id.JavaScriptPromptMessage)).setText(message);
					((EditText) v.findViewById(R.id.JavaScriptPromptInput)).setText(defaultValue);
					new AlertDialog.Builder(INSTANCE)
							.setTitle(R.string.Commons_JavaScriptDialog)
							.setView(v)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String value = ((EditText) v.findViewById(R.id.JavaScriptPromptInput)).getText().toString();
									result.confirm(value);
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									result.cancel();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									result.cancel();
								}
							}).show();
					return true;
				}
			});
			// Runs after the clients are set; it overrides several preference values, including
			// JavaScript, which the injected scripts need.
			initializeOptions();

			lastUrl = null;
			mProgress = 0;
			// The first load plus the new poll thread start the capture; lastUrl is cleared so
			// reloads fall back to firstUrl until a page is accepted.
			webView1.loadUrl(firstUrl);
	    	new Thread(new CheckXSRunnable()).start();
		}
	}

	/**
	 * Applies browser preferences to this WebView, then forces settings the capture depends on, so
	 * some preferences have no lasting effect here.
	 */
	public void initializeOptions() {
		WebSettings settings = webView1.getSettings();

		// Start applying options
		settings.setJavaScriptEnabled(Controller.getInstance().getPreferences().getBoolean("BrowserEnableJavascript", true));
		settings.setLoadsImagesAutomatically(Controller.getInstance().getPreferences().getBoolean("BrowserEnableImages", true));

		settings.setUseWideViewPort(Controller.getInstance().getPreferences().getBoolean("BrowserUseWideViewPort", true));

		settings.setLoadWithOverviewMode(Controller.getInstance().getPreferences().getBoolean("BrowserLoadWithOverview", true));
		settings.setSaveFormData(false);
		settings.setSavePassword(false);

		settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(Controller.getInstance().getPreferences().getString("DefaultZoomLevel", WebSettings.ZoomDensity.MEDIUM.toString())));

		String cstr=Controller.getInstance().getPreferences().getString("BrowserUserAgent", Constants.USER_AGENT_DEFAULT);
		// An empty preference falls back to the WebView's agent, then the http.agent system
		// property, then a built-in Dalvik-style string.
		if(cstr==null||cstr.equals("")){
			cstr=settings.getUserAgentString();
			if(cstr==null||cstr.equals("")){
				cstr=System.getProperty("http.agent");
			}
			if(cstr==null||cstr.equals("")){
				cstr="Dalvik/1.6.0 (Android "+android.os.Build.VERSION.RELEASE+"; "+android.os.Build.MODEL+")";
			}
		}
		// Adds the app token built from softnameN and softnameV once: appended at the end when the
		// agent has neither " Mobile " nor " Chrome/", otherwise inserted before " Mobile ", or
		// before " Chrome/" when there is no " Mobile ".
		if(cstr!=null&&cstr.indexOf(" Mobile ")==-1&&cstr.indexOf(" Chrome/")==-1
				&&cstr.indexOf(BELNELIA.softnameN+"/"+BELNELIA.softnameV)==-1){
			cstr+=" "+BELNELIA.softnameN+"/"+BELNELIA.softnameV;
		}
        if (cstr != null && (cstr.indexOf(" Mobile ") != -1
        		|| cstr.indexOf(" Chrome/") != -1)){
	        if (cstr != null && cstr.indexOf(" Mobile ") != -1 
	        		&& cstr.indexOf(BELNELIA.softnameN+"/"+BELNELIA.softnameV) == -1)
	        {
	        	cstr=StringUtils.replace(cstr,
	                    " Mobile ",
	                    " "
	                            + BELNELIA.softnameN
	                            + "/"
	                            + BELNELIA.softnameV
	                            + " Mobile ");
	        }
	        else if (cstr != null && cstr.indexOf(" Chrome/") != -1
	        		&& cstr.indexOf(BELNELIA.softnameN+"/"+BELNELIA.softnameV) == -1)
	        {
	        	cstr=StringUtils.replace(cstr,
	                    " Chrome/",
	                    " "
	                            + BELNELIA.softnameN
	                            + "/"
	                            + BELNELIA.softnameV
	                            + " Chrome/");
	        }
        }
		settings.setUserAgentString(cstr);

		CookieManager.getInstance().setAcceptCookie(Controller.getInstance().getPreferences().getBoolean("BrowserEnableCookies", true));

		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
				settings.setPluginsEnabled(Controller.getInstance().getPreferences().getBoolean("BrowserEnablePluginsEclair", true));
			else
				settings.setPluginState(WebSettings.PluginState.valueOf(Controller.getInstance().getPreferences().getString("BrowserEnablePlugins", WebSettings.PluginState.ON_DEMAND.toString())));
		} catch (Throwable t) {
		}

		webView1.setScrollbarFadingEnabled(true);
		webView1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// JavaScript is forced on after the preference was applied, because getSourceJS and
		// doNextJs rely on it.
		settings.setJavaScriptEnabled(true);
		settings.setPluginsEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		// useCache controls app cache, database and DOM storage together; when off, network loads
		// also bypass the cache.
		settings.setAppCacheEnabled(useCache);
		settings.setDatabaseEnabled(useCache);
		settings.setDomStorageEnabled(useCache);
		if (!useCache)
		{
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
 		webView1.setDrawingCacheEnabled(false);
	}

	/**
	 * Returns true without adding items, so no option entries appear.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Splits the keyword text on ASCII and full-width commas and semicolons and builds an OR chain
	 * of exact innerHTML comparisons; "下一页,下一章" gives if(ihtml=='下一页' || ihtml=='下一章', and single
	 * quotes in keywords are escaped.
	 */
	public void getDoNextJs(String ss){
		vecs.clear();
		StringTokenizer st = new StringTokenizer(ss,",;，；");
		while(st.hasMoreTokens()){
			String s=st.nextToken();
			if(s!=null){
				vecs.add(s.trim());
			}
		}
		String sss="";
		for(int i=0;i<vecs.size();i++){
			if(i==0){
				sss+="\t\t\tif(ihtml=='"+((String) vecs.get(i)).replace("'", "\\'")+"'\r\n";
			}else{
				sss+="\t\t\t|| ihtml=='"+((String) vecs.get(i)).replace("'", "\\'")+"'\r\n";
			}
		}
		// With no keywords the condition becomes if(false, so the script still parses, never
		// matches, and ends by calling doNext('').
		if(sss.equals("")){
			sss="\t\t\tif(false\r\n";
		}
		// walks the DOM for the first node whose innerHTML matches a keyword and clicks/taps it
		doNextJs="javascript:{var hobj=false;function doNextPage(_dvo){\r\n" +
				"\tif(hobj)return;for(var i=0;i<_dvo.childNodes.length;i++){\r\n" +
				"\t\ttry{\r\n" +
				"\t\tvar _cd=_dvo.childNodes[i];\r\n"+
				"var ihtml=_cd.innerHTML;\r\n"+
				sss+
				"){\r\n" +
				"\t\twindow."+jsName+".doNext(_cd.innerHTML);\r\n" +
				"{\t\tvar ev = document.createEvent('MouseEvents');\r\n" +
				"\t\tev.initMouseEvent('click', true, true, window, 1, 0, 0, 0, 0, false, false, false, false, 0, null);\r\n" +
				"\t\t_cd.dispatchEvent(ev);}\r\n" +
				"{\t\tvar ev = document.createEvent('TouchEvent');\r\n" +
				"\t\tev.initUIEvent('touchstart', true, true);\r\n" +
				"\t\t_cd.dispatchEvent(ev);}\r\n" +
				"{\t\tvar ev = document.createEvent('TouchEvent');\r\n" +
				"\t\tev.initUIEvent('touchend', true, true);\r\n" +
				"\t\t_cd.dispatchEvent(ev);}\r\n" +
				"hobj=true;return;\r\n" +
				"\t\t\t}\t\t}catch(e){}\r\n" +
				"\t\tdoNextPage(_cd);\r\n" +
				"\t}\r\n" +
				"}\r\n" +
				";try{var htmlo=document.getElementsByTagName('html')[0];doNextPage(htmlo);}catch(e){};if(!hobj){window."+jsName+".doNext('');}}";
	}
	
    /**
     * Poll loop on its own thread that decides each cycle, in priority order, whether to pause,
     * reload, free memory or request page content; it never touches views directly and posts
     * everything to mMainHandler.
     */
    public class CheckXSRunnable implements Runnable {
		@Override
		public void run() {
			// Each new run starts unpaused.
			ispstop = false;
			int freeNum = 0;
			while (!isStopped)
			{
				try
				{
					// While paused, the stall timer is cleared so resuming does not trigger an
					// immediate reload; continue still runs the finally sleep, so pausing does not
					// spin.
					if (ispstop)
					{
						if (gTime != 0)
							gTime = 0;
						continue;
					}
					// aTime is refreshed on every next link found; after allRefTimeThread minutes
					// without one, the loop pauses and the handler saves. Resetting aTime avoids
					// another message right after resuming.
					if(aTime !=0&&(new Date().getTime()- aTime)>allRefTimeThread*60*1000){
						ispstop = true;
						Vector vdata = new Vector();
						vdata.add("doAllPageStop");
						vdata.add(allRefTimeThread+"分钟没获得下一页信息，估计没有下一页了，自动保存了当前进度内容。");
						try
						{
							mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
						}
						catch (Throwable t)
						{
						}
						aTime = (new Date()).getTime();
						continue;
					}
					// cTime is refreshed whenever a new page is appended; with newRefTimeThread 3,
					// three minutes without new text pause the loop.
					if(cTime !=0&&(new Date().getTime()- cTime)>newRefTimeThread*60*1000){
						ispstop = true;
						Vector vdata = new Vector();
						vdata.add("doPageStop");
						vdata.add(newRefTimeThread+"分钟没获得新内容，估计已经获取完成，或是自动翻页出现持续错误了，需要你人工进行翻页，好后可按“继续”按钮。");
						try
						{
							mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
						}
						catch (Throwable t)
						{
						}
						cTime = (new Date()).getTime();
						continue;
					}
					// gTime is set each time getSource runs; if pageRefTimeThread minutes pass
					// without another callback, the page is reloaded and isInJSObj cleared so a
					// lost callback cannot block the loop.
					if (gTime != 0
							&& (new Date().getTime() - gTime) > pageRefTimeThread * 60 * 1000 )
					{
						mess("长达" + pageRefTimeThread + "分钟没下载完一页, 自动重刷... ");
						isInJSObj = false;
						Vector vdata = new Vector();
						vdata.add("loadUrl");
						if (lastGoodUrl != null)
						{
							vdata.add(lastGoodUrl);
						}
						else if (lastUrl != null)
						{
							vdata.add(lastUrl);
						}
						else
						{
							vdata.add(firstUrl);
						}
						try
						{
							mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
						}
						catch (Throwable t)
						{
						}
						gTime = 0;
						continue;
					}
					
					// Waits while a script callback is outstanding or the page is still loading.
					if (isInJSObj || mIsLoading|| mProgress!=100)
					{
						continue;
					}
					if (mProgress == 100)
					{
						// After maxfreeNum counted page changes with freeMem on, blanks the
						// WebView once and resets the counter before continuing.
						if(freeMem&&freeNum>=maxfreeNum&&cUrl!=null&&!cUrl.equals("about:blank")){
							freeNum=0;
							Vector vdata = new Vector();
							vdata.add("freeMem");
							vdata.add(cUrl);
							try
							{
								mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
							}
							catch (Throwable t)
							{
							}
							continue;
						}
						// Every memRefTimeThread minutes, checks memory; when it is low the loop
						// pauses and the handler saves once.
						if(mTime !=0&&(new Date().getTime()- mTime)>memRefTimeThread*60*1000){
							mTime =(new Date()).getTime();
							if (BELNELIA.isMemLess())
							{
								ispstop=true;
								Vector vdata = new Vector();
								vdata.add("doPStop");
								vdata.add("内存消耗太多不能再继续可下次重启后再继续，已经自动保存当前获取内容。");
								try
								{
									mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
								}
								catch (Throwable t)
								{
								}
								continue;
							}
						}
						// Counts only pages whose URL differs from lastGoodUrl, i.e. pages reached
						// after a next link.
						if (freeMem&& cUrl!=null && !cUrl.equals("about:blank")
								&&	lastGoodUrl != null
								&& !lastGoodUrl.equals(cUrl))
						{
							freeNum++;
						}
						// Normal path: asks the UI thread to inject getSourceJS, which leads to
						// getSource, then doNext.
						Vector vdata = new Vector();
						vdata.add("getContent");
						try
						{
							mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
						}
						catch (Throwable t)
						{
						}
						continue;
					}
				}
				catch (Throwable t)
				{
					BELNELIA.log(t);
				}
				finally
				{				
					try
					{
						// Every branch's continue passes through here, so each cycle waits
						// sleepTimeThread ms.
						Thread.sleep(sleepTimeThread);
					}
					catch (Throwable t)
					{
					}
				}
			}
		}
	    
    }
    /**
     * Name under which the interface is registered; both injected scripts and getSourceJS are
     * built from it.
     */
    public String jsName="BelneliaBrowserXiaosuoJSInterface";
	public class XiaosuoJSInterface {
		int psize = 1;
    	/**
    	 * Sends the full innerHTML of the html element to getSource.
    	 */
    	public String getSourceJS = "javascript:window."+jsName+".getSource(document.getElementsByTagName('html')[0].innerHTML);";
		/**
		 * A page is new only if its exact HTML is absent from sbf and its extracted text does not
		 * occur in the text extracted from all of sbf; the whole buffer is tokenized on every
		 * call.
		 */
		public boolean isNew(String html){
			if(html==null||html.trim().equals("")){
				return false;
			}
			try{
				if(sbf.indexOf(html.trim())==-1){
					String text=null;
	    			try
	    			{
						if (html.length() == 0)
							text = "";
						else
						{
							ByteArrayInputStream fis = null;
							try{						
								fis = new ByteArrayInputStream(html.getBytes("UTF-8"));
						        HtmlTokenizer ht = new HtmlTokenizer(fis,"UTF-8");
						        text = ht.getTextContent();
							}
							catch(Throwable y){
							}
							finally
							{
								if (fis != null)
								{
									try
									{
										fis.close();
									}
									catch (Exception e) { }
								}
							}
						}
	    			}
	    			catch(Throwable e){
	    			}
	    			String textAll=null;
	    			try
	    			{
						if (sbf.length() == 0)
							textAll = "";
						else
						{
							ByteArrayInputStream fis = null;
							try{						
								fis = new ByteArrayInputStream(sbf.toString().getBytes("UTF-8"));
						        HtmlTokenizer ht = new HtmlTokenizer(fis,"UTF-8");
						        textAll = ht.getTextContent();
							}
							catch(Throwable y){
							}
							finally
							{
								if (fis != null)
								{
									try
									{
										fis.close();
									}
									catch (Exception e) { }
								}
							}
						}
	    			}
	    			catch(Throwable e){
	    			}
	    			// With an empty buffer textAll is "", so any non-empty page text is new; an
	    			// empty extracted text never is, since "".indexOf("") is 0, and a tokenizer
	    			// failure leaves text null and returns false.
	    			if(text!=null&&textAll!=null){
	    				text=text.trim();
						if(textAll.trim().indexOf(text)==-1){
							return true;
						}
	    			}
				}
			}
			catch(Throwable t){}
			return false;
		}
		@JavascriptInterface
		public void getSource(String html) {
			// Chosen once per run: spaces removed, case lowered, any charset=gb... declaration
			// means GBK, anything else UTF-8.
			if(hcharset==null||hcharset.equals("")){
				String lstr=html.toLowerCase();
				lstr=StringUtils.replace(lstr," ","");
				if(lstr.indexOf("charset=\"gb")==-1&&lstr.indexOf("charset=gb")==-1
						){
					hcharset="UTF-8";
				}
				else{
					hcharset="GBK";
				}
			}
			
			// Any callback counts as progress for the stall timer, even when the page is rejected.
			gTime = (new Date()).getTime();
			boolean isNewPage=false;
			if(html!=null){
				html=html.trim();
				if(isNew(html)){
					isNewPage=true;
				}
				boolean iss=false;
				// A page containing a keyword as a whole element text (">kw<") is accepted even if
				// it also contains an error phrase.
				for(int i=0;i<vecs.size();i++){
					if (html.indexOf(">"+vecs.get(i)+"<") != -1)
					{
						iss=true;
						break;
					}
				}
				if(iss||(html.indexOf("访问错误") == -1
						&& html.indexOf("不可访问") == -1
						&& html.indexOf("不能访问") == -1
						&& html.indexOf("页面错误") == -1
						&& html.indexOf("网站错误") == -1
						&& html.indexOf("非法错误") == -1
						&& html.indexOf("非法访问") == -1
						&& html.indexOf("访问非法") == -1
						&& html.indexOf("页面不存在") == -1)){
					// lastUrl advances for every accepted page, new or not; only new pages grow
					// the buffer, the page count and cTime.
					lastUrl = cUrl;
					if(isNewPage){
						sbf.append(html);
						sbf.append("\r\n");
						pagesize++;
						cTime = (new Date()).getTime();
						Vector vdata = new Vector();
						vdata.add("setPageNo");
						try
						{
							mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
						}
						catch (Throwable t)
						{
						}
					}
				}
				else{

					// Rejected pages reload the best known URL; the toast is limited to once per
					// messRefTimeThread seconds through messTime.
					Vector vdata = new Vector();
					vdata.add("loadUrl");
					if (lastGoodUrl != null)
					{
						vdata.add(lastGoodUrl);
					}
					else if (lastUrl != null)
					{
						vdata.add(lastUrl);
					}
					else
					{
						vdata.add(firstUrl);
					}
		        	if(messTime==0||(new Date().getTime()-messTime)>messRefTimeThread*1000){
		        		messTime = (new Date()).getTime();
		        		mess("返回错误重新刷新...");
		        	}
					try
					{
						mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
					}
					catch (Throwable t)
					{
					}
				}
			}
			// Cleared before posting doNext; the doNext handler sets it again while the next-page
			// script runs.
			isInJSObj = false;
			Vector vdata = new Vector();
			vdata.add("doNext");
			try
			{
				mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
			}
			catch (Throwable t)
			{
			}
		}
		@JavascriptInterface
		public void doNext(String url) {
			if(url!=null&&!url.equals("")){
				lastGoodUrl = cUrl;
        		aTime = (new Date()).getTime();
			}else{
	        	if(messTime==0||(new Date().getTime()-messTime)>messRefTimeThread*1000){
	        		messTime = (new Date()).getTime();
	        		mess("没检测到下一页");
	        	}
			}
			isInJSObj = false;
		}
		/**
		 * Loads a URL through the handler, ignoring anything URLUtil.isNetworkUrl rejects.
		 */
		public void doNextUrl(String url) {
			if (!URLUtil.isNetworkUrl(url)) {
				return;
			}
			Vector vdata = new Vector();
			vdata.add("loadUrl");
			vdata.add(url);
			try
			{
				mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
			}
			catch (Throwable t)
			{
			}
		}
	}
	/**
	 * URL to restore after a freeMem blanking; onPageFinished clears it after reloading.
	 */
	public String freeUrl;
	/**
	 * gTime 0 means no stall check is pending; cTime, aTime and mTime start at creation time, so
	 * their timeouts count from launch.
	 */
	long gTime = 0,cTime = (new Date()).getTime(),aTime = (new Date()).getTime(),mTime = (new Date()).getTime();
	long messTime = 0;
	/**
	 * Marks the status as finished and saves the buffer.
	 */
	public void dofinish(){
		xiaoshuots.setText("已经完成");
		saveToFile();
	}
	/**
	 * Goes through the handler so any thread, including the poll loop and JavaScript callbacks,
	 * can raise a toast.
	 */
	public void mess(String content){
		Vector vdata = new Vector();
		vdata.add("alertBox");
		vdata.add(content);
		try
		{
			mMainHandler.obtainMessage(MSG_ACTION, vdata).sendToTarget();
		}
		catch (Throwable t)
		{
		}
	}
}
