/*
 * Static hub for the browser's shared state (the activity, last message-check result, stored
 * credentials, session id, login flag, server name and user agent) and for every call to the mail
 * and portal server. init must run first with the MainActivity: it loads saved credentials, builds
 * the user agent, starts the service, triggers auto-login through the handler filter and starts
 * the update-check thread. Server calls build their URL from mOHttpt or mLoginHttpt plus a
 * subdomain of servername, send the session id through Utils, and read an XML yResult whose code
 * element "0" means success. A "not login" reply clears the login flag and logs in again. The to*
 * methods wrap username, password and a timestamp with DESTool into a p parameter and open a login
 * page whose redirectStr names the target page; most failures are swallowed and yield false, null
 * or an empty result.
 */
package com.belnelia.browser.ui.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.text.format.Formatter;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.belnelia.browser.MemInfo;
import com.belnelia.browser.handlerfilter.HandlerFilterLoader;
import com.belnelia.browser.http.HttpUtils;
import com.belnelia.browser.service.YMService;
import com.belnelia.browser.utils.ApplicationUtils;
import com.belnelia.browser.utils.Constants;
import com.belnelia.browser.utils.DESTool;
import com.belnelia.browser.utils.StringUtils;
import com.belnelia.browser.utils.UrlUtils;
import com.belnelia.browser.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so all callers share one copy of this state; only the session id and
 * login flag are volatile, and nothing here locks.
 */
public class BELNELIA {
	// 调试开关
	public static boolean isDebug = false;
	// 系统总内存
	public static long memTotal = 0;
	/**
	 * Assigned only by init; most methods below call it without a null check, so they depend on
	 * init having run first.
	 */
	public static MainActivity mMainActivity;
	public static YMService mYMService;
	/**
	 * Replaced with an empty CheckMsg by init; getCheckNewMsgCount hands back this same instance
	 * when the server reports no change, and the mail and IM entry methods read iUsername and
	 * iDomainName from it, refusing to proceed while iUsername is null.
	 */
	public static CheckMsg mCheckMsg;
	// 软件名称
	public static String softnameN = "ABelneliaBrowser";
	/**
	 * init overwrites this with the installed package's versionName, so the user agent built by
	 * init carries the real version, while the userAgent initializer below runs at class load and
	 * still sees this default.
	 */
	public static String softnameV = "4.4";
	// userAgent
	public static String userAgent = System.getProperty("http.agent") + " " + softnameN + "/" + softnameV;
	// 登录http前缀
	public static String mLoginHttpt = "http://";
	/**
	 * The login request alone uses mLoginHttpt; every other server URL is built on mOHttpt, so the
	 * two schemes can be set independently.
	 */
	public static String mOHttpt = "http://";
	// ymail会话ID
	public static volatile String ymailSessionid = null;
	// ymail是否登录
	public static volatile boolean ymailLogined = false;
	// 用户登录名
	public static String username = null;
	// 用户登录密码
	public static String password = null;
	// 域名
	public static String servername = "portal.example";
	/**
	 * When true, loginYmail replaces servername with the lower-cased text after the first '@' of
	 * username before building the login URL; a username without '@' leaves servername unchanged.
	 */
	public static boolean checkedDomain = false;
	// 连接超时时间
	public static int connectTimeout = 60000;
	// 读取超时时间
	public static int readTimeout = 600000;
	// 是否连接错误
	public static boolean isConnectError = false;

	// 检查内存
	public static boolean isMemLess() {
		// Checks without forcing garbage collection first.
		return isMemLess(false);
	}
	/**
	 * Reports low memory when unused memory is at most 15% of the total. Example: memTotal
	 * 2,000,000 gives a threshold of 300,000, so 250,000 unused returns true and 400,000 returns
	 * false. With doGC the first low reading only triggers System.gc and finalization, and the
	 * answer comes from a second reading. Any exception, including a missing activity, returns
	 * false rather than reporting low memory.
	 */
	public static boolean isMemLess(boolean doGC) {
		try {
			long memUNUSED = MemInfo.getmem_UNUSED(mMainActivity);
			// The total is fetched once and cached; a result of zero or less is not cached, so it
			// is asked again on the next call, and until then the check reports not low.
			if(memTotal<=0) {
				memTotal = MemInfo.getmem_TOTAL();
			}
			if(memTotal>0 && (memUNUSED<=memTotal*0.15) ) {
				if(doGC) {
					try {
					    System.gc();
					    System.runFinalization();
					} catch(Throwable tt) {}
					long memunused = MemInfo.getmem_UNUSED(mMainActivity);
					if(memTotal<=0) {
						return false;
					}
					// Decision after collection uses the fresh reading memunused, not the first
					// one.
					if(memunused<=memTotal*0.15) {
						try {
							// Logging sits in its own try so a failed write cannot change the
							// returned answer.
							log("allsize: "+memTotal+" unused:"+memunused);
						} catch(Throwable tt) {}
						return true;
					}
					return false;
				}
				try {
					log("allsize: "+memTotal+" unused:"+memUNUSED);
				} catch(Throwable tt) {}
				return true;
			}
			return false;
		} catch(Throwable tt) {
			return false;
		}
	}
	// 获取设备信息
	public static void getPhoneInfo() {
		try {
			userAgent = "Android " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + "; "+getTotalMemory()+"; " + softnameN + "/" + softnameV;
		} catch(Throwable ttt) {
			try {
				userAgent = "Android " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + "; MEM: "+getTotalMemory()+"; BELNELIA: " + softnameN + "/" + softnameV;
			} catch(Throwable tt) {}
		}
	}
	/**
	 * Reads the first line of /proc/meminfo, which holds the total in kB, converts it to bytes and
	 * formats it for display using the activity's context. Example: a line "MemTotal:  1843200 kB"
	 * splits on whitespace into fields[1] = "1843200", giving 1843200 * 1024 = 1887436800 bytes.
	 * An IOException leaves the value at 0; a non-numeric field throws out to the caller.
	 */
	private static String getTotalMemory() {  
        String path = "/proc/meminfo";// 系统内存信息文件  
        String firstLine;  
        String[] fields;  
        long initial_memory = 0;  
  
        try {  
            FileReader fileReader = new FileReader(path);  
            BufferedReader reader = new BufferedReader(  
            fileReader, 8192);  
            firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小  
  
            fields = firstLine.split("\\s+");  
  
            // Multiplying by 1024L makes the product a long, so totals above about 2 GB do not
            // overflow int.
            initial_memory = Integer.valueOf(fields[1]).intValue() * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte  
            reader.close();  
  
        } catch (IOException e) {  
        }  
        return Formatter.formatFileSize(mMainActivity.getBaseContext(),  
        initial_memory);// Byte转换为KB或者MB，内存大小规范化  
    }
	// 获取cookies
	public static String getCookies(String servername) {
		String cookie = null;
		try {
			if(mMainActivity!=null) {
				CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mMainActivity);  
				cookieSyncManager.sync();  
				CookieManager cookieManager = CookieManager.getInstance(); 
				cookie = cookieManager.getCookie("http://"+servername);
		    }
		} catch(Throwable tt) {}
        return cookie;
	}
	// getSearchUrl
	public static String getSearchUrl() {
		// The %s placeholder is left for the caller to fill with the query text.
		return mOHttpt+"mail."+servername+"/webmail7/ymessenger/fymessenger_search.jsp?ie=UTF-8&sourceid=navclient&gfns=1&q=%s";
	}
	// 日志
	public static void log(String mess) {
		FileOutputStream trace = null;
		File traceFile = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
			StringBuffer buffer = new StringBuffer();
			buffer.append("Version code is ");
			buffer.append(String.valueOf(android.os.Build.VERSION.SDK_INT) + "\n");
			buffer.append("Model is ");
			buffer.append(android.os.Build.MODEL + "\n");
			buffer.append("Time is  " + format.format(new Date())
					+ "\n");
			buffer.append(mess);
			String FILE_NAME = "belnelia.log";
			traceFile = mMainActivity.getFileStreamPath(FILE_NAME);
			// Size cap: once the file exceeds 10240 bytes it is deleted before this entry is
			// written, so the log restarts and never grows much past 10 KB plus one entry.
			if(traceFile.length()>10240) {
		    	 // 删除之
		    	 traceFile.delete();
		    }
			trace = new FileOutputStream(traceFile, true);  
			trace.write((buffer.toString() + "\r\n").getBytes());  
			trace.flush();
		} catch (Throwable tt) {
			// 写入失败时删除日志文件
			if (traceFile != null) {
				try {
					traceFile.delete();
				} catch (Throwable t) {
				}
			}
		} finally {
			if (trace != null) {
				try {
					trace.close();
				} catch (Throwable tt) {
				}
			}
		}
	}
	/**
	 * Logs the full stack trace through the string overload, so it follows the same size cap and
	 * failure handling.
	 */
	public static void log(Throwable tt) {
		try {
			StringWriter sw = new StringWriter();
		    PrintWriter pw = new PrintWriter(sw);
		    tt.printStackTrace(pw);
		    log(sw.toString());
		} catch (Throwable e1) {}
	}
	@SuppressWarnings("unused")
	public static String runCMD(String cmd) {
		StringBuffer sbf = new StringBuffer();
		sbf.append(cmd+"\r\n");
		try {
			Runtime run = Runtime.getRuntime();
			Process ps = run.exec(cmd);
			sbf.append("Out:\r\n");
			String toStr = "";
			byte[] buffer = null;
			InputStream is = null;
			ByteArrayOutputStream output = null;
			int bytesRead;
			// out
			buffer = new byte[4096];
			output = new ByteArrayOutputStream();
			is = ps.getInputStream();
			while (true) {
				bytesRead = is.read(buffer);
				if (bytesRead == -1)
					break;
				output.write(buffer, 0, bytesRead);
			}
			is.close();
			toStr = output.toString();
			// out
			sbf.append(toStr+"\r\n");
			sbf.append("Error:\r\n");
			// err
			buffer = new byte[4096];
			output = new ByteArrayOutputStream();
			is = ps.getErrorStream();
			while (true) {
				bytesRead = is.read(buffer);
				if (bytesRead == -1)
					break;
				output.write(buffer, 0, bytesRead);
			}
			is.close();
			toStr = output.toString();
			// err
			sbf.append(toStr+"\r\n");
			return sbf.toString();
		} catch(Throwable t) {
			sbf.append("Error:"+t.getMessage()+"\r\n");
		}
		return sbf.toString();
	}
	
	// 初始化
	public static void init(MainActivity imMainActivity) {
		mMainActivity = imMainActivity;
		// 初始化
		username = PreferenceManager.getDefaultSharedPreferences(mMainActivity).getString("BELNELIA_USERNAME", null);
		String spassword = PreferenceManager.getDefaultSharedPreferences(mMainActivity).getString("BELNELIA_PASSWORD", null);
		if(spassword!=null) {
			try {
				spassword = DESTool.DESunwrapFromHexStr(spassword);
				// Keeps the text before the last "&t=", e.g. "abc&t=123" gives "abc". If no "&t="
				// is found or unwrapping throws, password keeps its previous value.
				int i = spassword.lastIndexOf("&t=");
				if(i!=-1) {
					password  = spassword.substring(0, i);
				}
			} catch(Throwable tt) {}
		} else {
			password = null;
		}
		try {
			PackageManager manager = mMainActivity.getPackageManager();  
	        // Replaces the default version so the user-agent tokens below carry the installed
	        // versionName.
	        PackageInfo info = manager.getPackageInfo(mMainActivity.getPackageName(), 0);
	        softnameV = info.versionName;
		} catch(Throwable ttt) {}
		// 取得系统参数
		Properties p = System.getProperties();  
		// 开始枚举输出  
		Enumeration<Object> e = p.keys();  
		StringBuffer sbf = new StringBuffer();
		while (e.hasMoreElements()) {  
			String s = (String) e.nextElement();  
			sbf.append(s+"="+p.get(s)+"\r\n");
		}
		sbf.setLength(0);
	    // Starts from the WebView's own user agent and falls back in turn to
	    // Constants.USER_AGENT_DEFAULT, the http.agent property, and finally a synthesized Dalvik
	    // string, each chosen only when the previous one is null or empty.
	    WebView webView = new WebView(mMainActivity);
	    String cstr = webView.getSettings().getUserAgentString();
	    if(cstr==null || cstr.equals("")) {
	    	cstr = Constants.USER_AGENT_DEFAULT;
    		if(cstr==null || cstr.equals("")) {
    			cstr = System.getProperty("http.agent");
    		}
    		if(cstr==null ||cstr.equals("")) {
    			cstr = "Dalvik/1.6.0 (Android "+android.os.Build.VERSION.RELEASE+"; "+ android.os.Build.MODEL+")";
    		}
    	}
	    // Agents with neither " Mobile " nor " Chrome/" get the app token appended at the end; the
	    // indexOf check stops a second init from adding it twice.
	    if(cstr!=null && cstr.indexOf(" Mobile ")==-1 && cstr.indexOf(" Chrome/")==-1) {
	    	if(cstr.indexOf(softnameN+"/"+softnameV)==-1) {
				cstr += " "+softnameN + "/" + softnameV;
	    	}
	    }
	    // Otherwise the token is inserted before " Mobile ", or before " Chrome/" when there is no
	    // " Mobile ". Example: "... Chrome/40 Mobile Safari" becomes "... Chrome/40
	    // ABelneliaBrowser/4.4 Mobile Safari".
	    if(cstr!=null && (cstr.indexOf(" Mobile ")!=-1 || cstr.indexOf(" Chrome/")!=-1)) {
	    	if(cstr.indexOf(" Mobile ")!=-1 && cstr.indexOf(softnameN+"/"+softnameV)==-1) {
	    		cstr = StringUtils.replace(cstr, " Mobile ", " "+softnameN + "/" + softnameV + " Mobile ");
	    	} else if(cstr.indexOf(" Chrome/")!=-1 && cstr.indexOf(softnameN+"/"+softnameV)==-1) {
	    		cstr = StringUtils.replace(cstr, " Chrome/", " "+softnameN + "/" + softnameV + " Chrome/");
	    	}
	    }
	    userAgent = cstr;
		// 启动自动服务
		Intent intent = new Intent(mMainActivity,YMService.class);
		mMainActivity.startService(intent);
		// Auto-login only when not already logged in and both stored values exist; credentials are
		// URL-encoded into the handler-filter URI, and rurl asks for the home page to reload
		// afterwards.
		if (!isYmailLogined() && username!=null && password!=null) {
			try {
				HandlerFilterLoader.doHandlerFilter("belnelia:autologin?u="+URLEncoder.encode(username,"UTF-8")+"&p="+URLEncoder.encode(password,"UTF-8")+"&rurl="+URLEncoder.encode("reloadHome","UTF-8"), true);
			} catch(Throwable tt) {}
		}
		// 检查更新
		mCheckMsg = new CheckMsg();
		CheckUpdateRunnable mRunnable = new CheckUpdateRunnable();
		Thread checkThread = new Thread(mRunnable);
		checkThread.start();
	}

	public static String getYmailSessionid() {
		return ymailSessionid;
	}

	public static void setYmailSessionid(String m_ymailSessionid) {
		ymailSessionid = m_ymailSessionid;
	}

	public static boolean isYmailLogined() {
		return ymailLogined;
	}

	public static void setYmailLogined(boolean m_ymailLogined) {
		ymailLogined = m_ymailLogined;
	}

	// 收藏搜索
	public static void addSearch(final String title, final String url) {
		// Opens a new tab on the search URL that UrlUtils builds from the title.
		mMainActivity.navigateToUrlTab(UrlUtils.getSearchUrl(mMainActivity, title));
	}

	// 添加收藏
	public static void addBookmark(final String title, final String url) {
		// Defaults to an empty category and also saving to the local bookmark store.
		addBookmark(title, url, "",true);
	}
	// 添加收藏
	public static void addBookmark(final String title, final String url, final String cat) {
		addBookmark(title, url, cat, true);
	}
	// 添加收藏
	public static void addBookmark(final String title, final String url, final String cat, final boolean addLocal) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean r = false;
				if (isYmailLogined()) {
					r = getBookmarks_syn(title, url, cat, "update");
				}
				if (r) {
					// 同时收藏到本地
					if (addLocal) {
						try {
							ContentValues inputValue = new ContentValues();
							// BOOKMARK = 1 marks the row as a bookmark in the system Browser
							// provider; an insert failure is swallowed and the success alert still
							// shows.
							inputValue.put(Browser.BookmarkColumns.BOOKMARK, 1);
							inputValue.put(Browser.BookmarkColumns.TITLE, title);
							inputValue.put(Browser.BookmarkColumns.URL, url);
							mMainActivity.getContentResolver().insert(
									Browser.BOOKMARKS_URI, inputValue);
						} catch (Throwable tt) {
						}
					}
					// 提示
					if(cat==null || !cat.equals("chorme访问历史")) {
						mMainActivity.alertBox("添加网址收藏成功", null, true);
					}
				}
			}
		});
		th.start();
	}

	// 添加记事
	public static void addNotebook(final String title, final String content, final String url, final String cat) {
		if (isYmailLogined()) {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					String content1 = content;
					String cat1 = cat;
					String title1 = title;
					if(title==null) {
						title1="";
					}
					if(url!=null && !url.equals("")) {
						if(content1.indexOf("<")!=-1 && content1.indexOf(">")!=-1) {
							content1 += "<br>\r\n"+ title1 +"<br>\r\n<a href=\""+ url +"\">"+ url +"</a>";
						} else {
							content1 += "\r\n"+ title1 +"\r\n"+url;
						}
					}
					boolean r = getNotebook_syn(content, content1, cat1,"update");
					if (r) {
						// 提示
						if(cat==null || !cat.equals("分享记录")) {
							mMainActivity.alertBox("添加记事成功", null, true);
						}
					}
				}
			});
			th.start();
		} else {
			// The same category also suppresses the not-logged-in message.
			if(cat==null || !cat.equals("分享记录")) {
				mMainActivity.alertBox("登录后才能添加记事", null, true);
			}
		}
	}
	// 添加记事
	public static void addNotebook(final String title, final String content, final String url) {
		// Defaults the category to "chrome记事".
		addNotebook(title, content, url, "chrome记事");
	}
	// 网摘
	public static void toWEBNOTE() {
		// Needs both the login flag and an iUsername from the last message check. The token wraps
		// "username=iUsername@iDomainName&password=...&time=now", so each call yields a different
		// token. Without login it alerts and loads about:blank.
		if (isYmailLogined() && mCheckMsg != null && mCheckMsg.iUsername!=null) {
			String src = "username=" + mCheckMsg.iUsername + "@" + mCheckMsg.iDomainName + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String url = mOHttpt+"wapmail." + servername + "/wapmail/login_fromphone.jsp?p=" + encStr + "&redirectStr=/wapmail/net_note.jsp";
			mMainActivity.navigateToUrl(url);
			mMainActivity.alertBox("进入网摘...", null, true);
		} else {
			mMainActivity.alertBox("还没登录无法进入网摘", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 网收藏
	public static void toWEBBOOKMARKS() {
		// Same token and login page as toWEBNOTE; only the redirect target and alert text differ.
		if (isYmailLogined() && mCheckMsg != null && mCheckMsg.iUsername!=null) {
			String src = "username=" + mCheckMsg.iUsername + "@" + mCheckMsg.iDomainName + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String url = mOHttpt+"wapmail." + servername + "/wapmail/login_fromphone.jsp?p=" + encStr + "&redirectStr=/wapmail/net_bookmk.jsp";
			mMainActivity.navigateToUrl(url);
			mMainActivity.alertBox("进入网络收藏...", null, true);
		} else {
			mMainActivity.alertBox("还没登录无法进入网络收藏", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 网盘
	public static void toYMAILWP() {
		// Same pattern; the redirect target carries its own f query parameter.
		if (isYmailLogined() && mCheckMsg != null && mCheckMsg.iUsername!=null) {
			String src = "username=" + mCheckMsg.iUsername + "@" + mCheckMsg.iDomainName + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String url = mOHttpt+"wapmail." + servername + "/wapmail/login_fromphone.jsp?p=" + encStr + "&redirectStr=/wapmail/net_disk.jsp?f=ymeaebrowser";
			mMainActivity.navigateToUrl(url);
			mMainActivity.alertBox("进入网盘...", null, true);
		} else {
			mMainActivity.alertBox("还没登录无法进入网盘", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 定制网站导航
	public static void toDH() {
		// Same pattern, redirecting to the site navigation page.
		if (isYmailLogined() && mCheckMsg != null && mCheckMsg.iUsername!=null) {
			String src = "username=" + mCheckMsg.iUsername + "@" + mCheckMsg.iDomainName + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String url = mOHttpt+"wapmail." + servername + "/wapmail/login_fromphone.jsp?p=" + encStr + "&redirectStr=/site/index.jsp";
			mMainActivity.navigateToUrl(url);
			mMainActivity.alertBox("进入网站导航...", null, true);
		} else {
			mMainActivity.alertBox("还没登录无法进入网站导航", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 邮箱消息中心
	public static void toYMAILMSG() {
		// Same pattern, opening the mail list without an alert.
		if (isYmailLogined() && mCheckMsg != null && mCheckMsg.iUsername!=null) {
			String src = "username=" + mCheckMsg.iUsername + "@" + mCheckMsg.iDomainName + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String url = mOHttpt+"wapmail." + servername + "/wapmail/login_fromphone.jsp?p=" + encStr + "&redirectStr=/wapmail/maillist.jsp";
			mMainActivity.navigateToUrl(url);
		} else {
			mMainActivity.alertBox("还没登录无法进入邮箱", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 邮箱重定向
	public static void toYMAILNEW(String tourl) {
		// Same pattern with a caller-chosen target; null or blank falls back to the mail list.
		if (isYmailLogined() && mCheckMsg != null && mCheckMsg.iUsername!=null) {
			String src = "username=" + mCheckMsg.iUsername + "@" + mCheckMsg.iDomainName + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String tourls = tourl;
			if(tourls==null || tourls.trim().equals("")) {
				tourls = "/wapmail/maillist.jsp";
			}
			try {
				// Encodes the target so its own query string survives as one redirectStr value; if
				// encoding throws, the raw target is used.
				tourls = URLEncoder.encode(tourls,"UTF-8");
			} catch(Throwable tt) {}
			String url = mOHttpt+"wapmail." + servername + "/wapmail/login_fromphone.jsp?p=" + encStr + "&redirectStr="+tourls;
			mMainActivity.navigateToUrl(url);
		} else {
			mMainActivity.alertBox("还没登录无法进入邮箱", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 邮箱写信
	public static void toYMAILWRITE(String to,String title,String content) {
		try {
			if (isYmailLogined() && mCheckMsg != null && mCheckMsg.iUsername!=null) {
				String src = "username=" + mCheckMsg.iUsername + "@" + mCheckMsg.iDomainName + "&password=" + password + "&time=" + System.currentTimeMillis();
				String encStr = DESTool.DESwrapToHexStr(src);
				// Field values are encoded here and the whole path is encoded again below, so they
				// end up double-encoded. Example: a space becomes "+" and then "%2B".
				String restr ="/wapmail/writemail.jsp?haveTo="+URLEncoder.encode(to,"UTF-8")+"&haveSubject="+URLEncoder.encode(title,"UTF-8")+"&haveText="+URLEncoder.encode(content,"UTF-8");
				String url = mOHttpt+"wapmail." + servername + "/wapmail/login_fromphone.jsp?p=" + encStr + "&redirectStr="+URLEncoder.encode(restr,"UTF-8");
				mMainActivity.navigateToUrl(url);
				mMainActivity.alertBox("进入邮箱...", null, true);
			} else {
				mMainActivity.alertBox("还没登录无法进入邮箱", null, true);
				mMainActivity.navigateToUrl("about:blank");
			}
		} catch(Throwable ttt) {}
	}
	// 社会信用
	public static void toSHEHUXY() {
		// Unlike the mail methods, these pages use the stored username as typed and check only the
		// login flag, targeting the m subdomain and its own login page.
		if (isYmailLogined()) {
			String src = "username=" + username + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String url = mOHttpt+"m." + servername + "/login_fromphone_shehui.jsp?p=" + encStr + "&redirectStr=/xinyang/";
			mMainActivity.navigateToUrl(url);
			mMainActivity.alertBox("祖宗积德、向善为善，人人都应做个大善人...", null, true);
		} else {
			mMainActivity.alertBox("先登录才能进入喔", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 社友互助
	public static void toSHEHUHELP(String text) {
		try {
			if (isYmailLogined()) {
				String src = "username=" + username + "&password=" + password + "&time=" + System.currentTimeMillis();
				String encStr = DESTool.DESwrapToHexStr(src);
				// Only the text is encoded, inside the redirect's query; a null text throws and is
				// swallowed.
				String url = mOHttpt+"m." + servername + "/login_fromphone_shehui.jsp?p=" + encStr + "&redirectStr=/cmm/?text="+URLEncoder.encode(text,"UTF-8");
				mMainActivity.navigateToUrl(url);
			} else {
				mMainActivity.alertBox("先登录才能进入喔", null, true);
				mMainActivity.navigateToUrl("about:blank");
			}
		} catch(Throwable ttt) {}
	}
	// 社会消息
	public static void toSHEHUIMSG() {
		if (isYmailLogined()) {
			String src = "username=" + username + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String url = mOHttpt+"m." + servername + "/login_fromphone_shehui.jsp?p=" + encStr + "&redirectStr=/msg/";
			mMainActivity.navigateToUrl(url);
		} else {
			mMainActivity.alertBox("登录才能进入喔", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 社会签到
	public static void toSHEHUISIGN() {
		if (isYmailLogined()) {
			String src = "username=" + username + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String url = mOHttpt+"m." + servername + "/login_fromphone_shehui.jsp?p=" + encStr + "&redirectStr=/usercp/sign.php";
			mMainActivity.navigateToUrl(url);
		} else {
			mMainActivity.alertBox("登录才能进入喔", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 社会重定向
	public static void toSHEHUINEW(String tourl) {
		// Null or empty targets fall back to the site root "/".
		if(tourl==null || tourl.equals("")) {
			tourl = "/";
		}
		if (isYmailLogined()) {
			String src = "username=" + username + "&password=" + password + "&time=" + System.currentTimeMillis();
			String encStr = DESTool.DESwrapToHexStr(src);
			String url = "";
			try {
				 url = mOHttpt+"m." + servername + "/login_fromphone_shehui.jsp?p=" + encStr + "&redirectStr="+URLEncoder.encode(tourl,"UTF-8");
			} catch(Throwable t) {
				 // Falls back to the platform-charset encode if the UTF-8 variant throws.
				 url = mOHttpt+"m." + servername + "/login_fromphone_shehui.jsp?p=" + encStr + "&redirectStr="+URLEncoder.encode(tourl);
			}
			mMainActivity.navigateToUrl(url);
		} else {
			mMainActivity.alertBox("登录才能进入喔", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 协同平台消息
	public static void toIMMSG() {
		if (isYmailLogined() && mCheckMsg != null && mCheckMsg.iUsername!=null) {
			try {
				// The password is wrapped with "&t=" and the current time, the same shape init
				// unwraps from preferences.
				String epass = DESTool.DESwrapToHexStr(password+"&t="+new Date().getTime());
				// Tries to hand off to an external app through the yixin scheme; if startActivity
				// throws (for example, when no app handles the scheme), the catch opens the web IM
				// login page instead.
				Uri uri = Uri.parse("yixin://login/?username="+URLEncoder.encode(mCheckMsg.iUsername+"@"+mCheckMsg.iDomainName)+ "&password="+URLEncoder.encode(epass));
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				mMainActivity.startActivity(it);
			} catch(Throwable tt) {
				String src = "username=" + mCheckMsg.iUsername + "@" + mCheckMsg.iDomainName + "&password=" + password + "&time=" + System.currentTimeMillis();
				String encStr = DESTool.DESwrapToHexStr(src);
				String url = mOHttpt+"wapmail." + servername + "/im/login_fromphone.jsp?p=" + encStr + "&redirectStr=/";
				mMainActivity.navigateToUrl(url);
			}
		} else {
			mMainActivity.alertBox("还没登录无法进入协同平台", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 协同平台文件上传
	public static String getNFuploadUrl() {
		// Plain URL builder; needs no login and sends no token.
		String url = mOHttpt+"mail." + servername + "/webmail7/ymessenger/fymessenger_ndisk_fileupload_phone.jsp";
		return url;
	}
	// 新协同平台消息
	public static void toIMNEW(String rurl,String uid,String mess) {
		if (isYmailLogined() && mCheckMsg != null && mCheckMsg.iUsername!=null) {
			try {
				String epass = DESTool.DESwrapToHexStr(password+"&t="+new Date().getTime());
				// Same hand-off as toIMMSG with optional uid and mess; null values become empty
				// parameters.
				Uri uri = Uri.parse("yixin://login/?username="+URLEncoder.encode(mCheckMsg.iUsername+"@"+mCheckMsg.iDomainName)+ "&password="+URLEncoder.encode(epass)+"&uid="+(uid==null?"":URLEncoder.encode(uid))+"&mess="+(mess==null?"":URLEncoder.encode(mess, "UTF-8")));
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				mMainActivity.startActivity(it);
			} catch(Throwable tt) {
				String src = "username=" + mCheckMsg.iUsername + "@" + mCheckMsg.iDomainName + "&password=" + password + "&time=" + System.currentTimeMillis();
				String encStr = DESTool.DESwrapToHexStr(src);
				String url = mOHttpt+"wapmail." + servername + "/im/login_fromphone.jsp?p=" + encStr + "&redirectStr=/";
				mMainActivity.navigateToUrl(url);
			}
		} else {
			mMainActivity.alertBox("还没登录无法进入协同平台", null, true);
			mMainActivity.navigateToUrl("about:blank");
		}
	}
	// 登录爱邮伴
	public static void loginYmail() {
		// Interactive login: shows progress and runs the post-login check.
		loginYmail(true);
	}
	// 登录爱邮伴
	public static void loginYmail(boolean doCheck) {
		int i = 0;
		if(doCheck) {
			try {
				mMainActivity.alertBox("正在登录...", null, true);
			} catch (Throwable tt) {}
		}
		try {
			if(checkedDomain) {
				// A null username throws here and lands in the outer catch as a login failure.
				int ii = username.indexOf("@");
		    	if(ii!=-1) {
		    		servername = username.substring(ii+1).toLowerCase();
		    	}
			}
		String src = "username=" + username + "&password=" + password + "&time=" + System.currentTimeMillis();
		String encStr = DESTool.DESwrapToHexStr(src);
		String url = mLoginHttpt+"mail." + servername + "/webmail7/ymessenger/fymessenger_login.jsp";
		String[] ps = new String[1];
		// Exactly one form parameter, p, holding the encoded token.
		ps[i++] = "p=" + HttpUtils.encodeURL(encStr, "UTF-8");
		Document rdoc = Utils.getHttpData(getYmailSessionid(),url, ps, "POST");
		if(rdoc==null) {
			setYmailLogined(false);
			return;
		}
		try {
			Element relement = (Element) rdoc.getElementsByTagName("yResult").item(0);
			Element codeelement = (Element) relement.getElementsByTagName("code").item(0);
			if(codeelement.getFirstChild().getNodeValue().equals("0")) {
				// Store the session id before the handlers run so their requests use it.
				Element sessionidelement = (Element) relement.getElementsByTagName("sessionId").item(0);
				String sessionid = sessionidelement.getFirstChild().getNodeValue();
				setYmailSessionid(sessionid);
				if(doCheck) {
					try {
						HandlerFilterLoader.doHandlerFilter("belnelia:autocheck?checklogin=false", false);
					} catch (Throwable tt) {}
				}
				try {
					HandlerFilterLoader.doHandlerFilter("belnelia:getadsweep", true);
				} catch (Throwable tt) {}
				// The flag is set only after both handlers have been triggered, so they still see
				// the earlier login state.
				setYmailLogined(true);
				return;
			} else {
				String message = null;
				try {
					Element messageelement = (Element) relement.getElementsByTagName("message").item(0);
					message = messageelement.getFirstChild().getNodeValue();
				} catch(Throwable tt) {}
				// The failure branch requires a sessionId element; if it is missing, the throw
				// skips the server message and goes to the generic alert in the catch below.
				Element sessionidelement = (Element) relement.getElementsByTagName("sessionId").item(0);
				String sessionid = sessionidelement.getFirstChild().getNodeValue();
				setYmailSessionid(sessionid);
				setYmailLogined(false);
				if(isConnectError) {
					mMainActivity.alertBox("连接错误:", "请确认网络连接是否打开!", true);
				} else {
					// An empty or missing server message is replaced with the default credentials
					// hint.
					if(message==null || message.equals("")) {
						message = "请确认输入的用户名密码是否正确!";
					}
					mMainActivity.alertBox("登录失败", message, true);
				}
				return;
			}
		} catch(Throwable tt2) {
			log(tt2);
			mMainActivity.alertBox("登录失败", "请确认输入的用户名密码是否正确!"+tt2.getMessage(), true);
		}
		} catch(Throwable tt) {
			log(tt);
			mMainActivity.alertBox("登录失败", "请确认输入的用户名密码是否正确!"+tt.getMessage(), true);
		}
		// Reached only through the catch paths; every successful or answered path returned
		// earlier.
		setYmailLogined(false);
	}
	// 注销
	public static void logoutYmail() {
		// Clears the login flag only when the server answers code 0; a null response or other code
		// leaves the flag and session id untouched. A parse error alerts only when isConnectError
		// is set, then is logged.
		String folderurl = mOHttpt+"mail." + servername + "/webmail7/ymessenger/fymessenger_logout.jsp";
		try {
			Document rdoc = Utils.getHttpData(getYmailSessionid(),folderurl, null);
			if(rdoc==null) {
				return;
			}
			try {
				Element relement = (Element) rdoc.getElementsByTagName("yResult").item(0);
				Element codeelement = (Element) relement.getElementsByTagName("code").item(0);
				if(codeelement.getFirstChild().getNodeValue().equals("0")) {
					setYmailLogined(false);
					return;
				}
			} catch(Throwable tt2) {
				if(isConnectError) {
					mMainActivity.alertBox("连接错误", "请确认网络连接是否打开!", true);
				}
				log(tt2);
				return;
			}
		} catch(Throwable tt) {}
	}
	// 获取ymeae的下载地址
	public static String getBelneliaDownloadUrl(String vno) {
		// vno is appended as-is without URL encoding.
		return mOHttpt+"mail." + servername + "/webmail7/ymessenger/belnelia_browser_download.jsp?v="+vno;
	}
	// 获取yixin的下载地址
	public static String getYixinDownloadUrl(String vno) {
		return mOHttpt+"mail." + servername + "/soft/yixin.apk";
	}
	// 获取ymeae的版本号
	public static String getBelneliaVersion() {
		// Returns the raw response text, or null after logging any failure.
		String folderurl = mOHttpt+"mail." + servername + "/webmail7/ymessenger/belnelia_browser.version.jsp";
		String rstr = null;
		try {
			rstr = Utils.getHttpText(getYmailSessionid(),folderurl, null, "GET");
		} catch(Throwable tt) {
			log(tt);
		}
		return rstr;
	}
	// 自动签到
	public static String autosign() {
		// Sends an empty parameter list with the current session; returns the response text, or
		// null on any failure.
		String folderurl = mOHttpt+"mail." + servername + "/webmail7/ymessenger/fymessenger_autosign.jsp";
		String res = null;
		try {
			String[] ps = new String[0];
			res = Utils.getHttpText(getYmailSessionid(),folderurl, ps, "GET");
		} catch(Throwable t) {}
		return res;
	}
	// 濯清
	public static String[] getAdSweepString() {
		// f selects the debug or normal list from isDebug, and time passes
		// ApplicationUtils.mAdSweepTime to the server. Returns what Utils.getHttpTextAndTime
		// yields, or null on failure.
		String folderurl = mOHttpt+"mail." + servername + "/webmail7/ymessenger/fymessenger_getAdSweep.jsp?&f="+(isDebug?"adsweepdebug":"adsweep")+"&time="+ApplicationUtils.mAdSweepTime;
		String[] ss = null;
		try {
			String[] ps = new String[0];
			ss = Utils.getHttpTextAndTime(getYmailSessionid(),folderurl, ps, "GET");
		} catch(Throwable t) {}
		return ss;
	}
	// 记事同步
	public static boolean getNotebook_syn(String title, String memo, String cat, String update) {
		int i = 0;
		String folderurl = mOHttpt+"mail." + servername + "/webmail7/ymessenger/fymessenger_notebook_syn.jsp";
		// Runs loginYmail(false), so no progress alert or autocheck is triggered here.
		try { if(Utils.sessionTimeout() || !isYmailLogined()) { loginYmail(false); } } catch(Throwable t) {}
		try {
			String[] ps = new String[4];
			ps[i++] = "title=" + HttpUtils.encodeURL(title, "UTF-8");
			ps[i++] = "memo=" + HttpUtils.encodeURL(memo, "UTF-8");
			ps[i++] = "cat=" + HttpUtils.encodeURL(cat, "UTF-8");
			ps[i++] = "update=" + HttpUtils.encodeURL(update, "UTF-8");
			Document rdoc = Utils.getHttpData(getYmailSessionid(),folderurl, ps, "POST");
			if(rdoc==null) {
				return false;
			}
			try {
				Element relement = (Element) rdoc.getElementsByTagName("yResult").item(0);
				Element codeelement = (Element) relement.getElementsByTagName("code").item(0);
				if(codeelement.getFirstChild().getNodeValue().equals("0")) {
					return true;
				} else {
					try {
						Element messageelement = (Element) relement.getElementsByTagName("message").item(0);
						String message = messageelement.getFirstChild().getNodeValue();
						mMainActivity.alertBox("失败", message, true);
						if(message!=null && message.equalsIgnoreCase("not login")) {
							setYmailLogined(false);
							loginYmail(false);
						}
					} catch(Throwable tt) {}
				}
			} catch(Throwable tt2) {
				// Parse failures show the network alert when isConnectError is set, otherwise the
				// exception message, and are logged.
				if(isConnectError) {
					mMainActivity.alertBox("连接错误", "请确认网络连接是否打开!", true);
				} else {
					mMainActivity.alertBox("失败", tt2.getMessage(), true);
				}
				log(tt2);
			}
		} catch(Throwable tt) {}
		return false;
	}
	// 书签同步
	public static boolean getBookmarks_syn(String title, String url, String cat, String update) {
		int i = 0;
		String folderurl = mOHttpt+"mail." + servername + "/webmail7/ymessenger/fymessenger_bookmarks_syn.jsp";
		try { if(Utils.sessionTimeout() || !isYmailLogined()) { loginYmail(false); } } catch(Throwable t) {}
		try {
			String[] ps = new String[4];
			ps[i++] = "title=" + HttpUtils.encodeURL(title, "UTF-8");
			ps[i++] = "url=" + HttpUtils.encodeURL(url, "UTF-8");
			ps[i++] = "cat=" + HttpUtils.encodeURL(cat, "UTF-8");
			ps[i++] = "update=" + HttpUtils.encodeURL(update, "UTF-8");
			Document rdoc = Utils.getHttpData(getYmailSessionid(),folderurl, ps, "POST");
			if(rdoc==null) {
				return false;
			}
			try {
				Element relement = (Element) rdoc.getElementsByTagName("yResult").item(0);
				Element codeelement = (Element) relement.getElementsByTagName("code").item(0);
				if(codeelement.getFirstChild().getNodeValue().equals("0")) {
					return true;
				} else {
					try {
						Element messageelement = (Element) relement.getElementsByTagName("message").item(0);
						String message = messageelement.getFirstChild().getNodeValue();
						mMainActivity.alertBox("失败", message, true);
						if(message!=null && message.equalsIgnoreCase("not login")) {
							setYmailLogined(false);
							loginYmail(false);
						}
					} catch(Throwable tt) {}
				}
			} catch(Throwable tt2) {
				if(isConnectError) {
					mMainActivity.alertBox("连接错误", "请确认网络连接是否打开!", true);
				} else {
					mMainActivity.alertBox("失败", tt2.getMessage(), true);
				}
				log(tt2);
			}
		} catch(Throwable tt) {}
		return false;
	}
	// 检查新消息
	public static CheckMsg getCheckNewMsgCount() {
		CheckMsg rCheckMsg = new CheckMsg();
		int i = 0;
		String folderurl = mOHttpt+"mail." + servername + "/webmail7/ymessenger/fymessenger_checknewmsg.jsp";
		Vector<YMailFolder> folders = new Vector<YMailFolder>();
		Vector<String[]> sites = new Vector<String[]>();
		try { if(Utils.sessionTimeout() || !isYmailLogined()) { loginYmail(false); } } catch(Throwable t) {}
		Document rdoc = null;
		try {
			rdoc = Utils.getHttpData(getYmailSessionid(),folderurl, null);
		} catch(Throwable tt) {
			// Network exceptions alert only when isConnectError is set; either way an empty
			// CheckMsg is returned.
			if(isConnectError) {
				mMainActivity.alertBox("请确认网络连接是否打开!", null, true);
			}
			log(tt);
			return rCheckMsg;
		}
		try {
			if(rdoc==null) {
				return rCheckMsg;
			}
			try {
				Element relement = (Element) rdoc.getElementsByTagName("yResult").item(0);
				Element codeelement = (Element) relement.getElementsByTagName("code").item(0);
				if(codeelement.getFirstChild().getNodeValue().equals("0")) {
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("noChg").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						// The server says nothing changed, so the shared instance is returned
						// as-is and no field is re-read.
						if(tempStr!=null && tempStr.equalsIgnoreCase("1")) {
							return mCheckMsg;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("maxWin").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.maxWin = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("refreshTime").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.refreshTime = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("popUrl").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.popUrl = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("popTitle").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.popTitle = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("popType").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.popType = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("welcomeStr").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.welcomeStr = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("appStr").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.appStr = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("im").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.im = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("imTitle").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.imTitle = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("ymail").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.ymail = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("ymailTitle").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.ymailTitle = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("shehui").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.shehui = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("shehuiTitle").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.shehuiTitle = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("shehuiID").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.shehuiID = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("shehuiPhone").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.shehuiPhone = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("shehuiEmail").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.shehuiEmail = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("iUsername").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.iUsername = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("iDomainName").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.iDomainName = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("iDomainMap").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.iDomainMap = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("nickName").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.nickName = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("yMailNewMSG").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.yMailNewMSG = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("shehuiNewMSG").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.shehuiNewMSG = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("yMailMSG").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.yMailMSG = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("shehuiMSG").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.shehuiMSG = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("iServerName").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.iServerName = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("imNewMSG").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.imNewMSG = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("shehuiIcon").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.shehuiIcon = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("sex").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.sex = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("oaStr").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.oaStr = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("adStr").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.adStr = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("siteStr").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.siteStr = tempStr;
						}
					} catch(Throwable tt) {}
					// 刷新siteStr
					try {
						// Stores siteStr through ApplicationUtils only when it is non-empty and
						// differs from the stored copy, which avoids rewriting an unchanged value.
						if(rCheckMsg.siteStr!=null && !rCheckMsg.siteStr.equals("")) {
							String sitestr = ApplicationUtils.getsiteString(mMainActivity);
							if(sitestr==null || !sitestr.equals(rCheckMsg.siteStr)) {
								ApplicationUtils.saveSiteString(mMainActivity,rCheckMsg.siteStr);
							}
						}
					} catch(Throwable tt) {}
					try {
						String tempStr = null;
						Element tmpelement = (Element) relement.getElementsByTagName("signStr").item(0);
						tempStr = tmpelement.getFirstChild().getNodeValue();
						if(tempStr!=null) {
							rCheckMsg.signStr = tempStr;
						}
					} catch(Throwable tt) {}
					try {
						Element sitelistelement = (Element) relement.getElementsByTagName("sites").item(0);
						NodeList list = sitelistelement.getElementsByTagName("site");
						String name = null;
						String url1 = null;
						// Each site becomes a {name, url} pair; a site missing either child is
						// skipped, and a missing sites element leaves rCheckMsg.sites unset.
						for (i=0; i < list.getLength(); i++) {
							try {
								Element element = (Element) list.item(i);
								name = element.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
								url1 = element.getElementsByTagName("url").item(0).getFirstChild().getNodeValue();
								String[] si = new String[2];
								si[0] = name;
								si[1] = url1;
								sites.add(si);
							} catch(Throwable tt1) {}
						}
						rCheckMsg.sites = sites;
					} catch(Throwable tt2) {}
					try {
						Element folderlistelement = (Element) relement.getElementsByTagName("folders").item(0);
						NodeList list = folderlistelement.getElementsByTagName("folder");
						// A folder missing fid, fiid or fname throws out of this loop into the
						// catch below, which logs it; the method still returns rCheckMsg at the
						// end with the fields already read.
						for (i=0; i < list.getLength(); i++) {
							Element element = (Element) list.item(i);
							String id = element.getElementsByTagName("fid").item(0).getFirstChild().getNodeValue();
							String iid = element.getElementsByTagName("fiid").item(0).getFirstChild().getNodeValue();
							String name = element.getElementsByTagName("fname").item(0).getFirstChild().getNodeValue();
							boolean isSystem = false;
							try {
								Element isSystemelement = (Element) element.getElementsByTagName("isSystem").item(0);
								String tempStr = isSystemelement.getFirstChild().getNodeValue();
								if(tempStr!=null && tempStr.equalsIgnoreCase("true")) {
									isSystem = true;
								}
							} catch(Throwable tt1) {}
							long size = 0;
							try {
								Element sizeelement = (Element) element.getElementsByTagName("size").item(0);
								String tempStr = sizeelement.getFirstChild().getNodeValue();
								size = Long.parseLong(tempStr);
							} catch(Throwable tt1) {}
							int allCount = 0;
							try {
								Element allCountelement = (Element) element.getElementsByTagName("allCount").item(0);
								String tempStr = allCountelement.getFirstChild().getNodeValue();
								allCount = Integer.parseInt(tempStr);
							} catch(Throwable tt1) {}
							int newCount = 0;
							try {
								Element newCountelement = (Element) element.getElementsByTagName("newCount").item(0);
								String tempStr = newCountelement.getFirstChild().getNodeValue();
								newCount = Integer.parseInt(tempStr);
							} catch(Throwable tt1) {}
							YMailFolder fd = new YMailFolder();
							fd.id = id;
							fd.iid = iid;
							fd.name = name;
							fd.isSystem = isSystem;
							fd.size = size;
							fd.allCount = allCount;
							fd.newCount = newCount;
							boolean isE = false;
							try {
								// Folders are de-duplicated by fid with a linear scan; the first
								// occurrence wins.
								for(int ii=0; ii<folders.size(); ii++) {
									if(fd.id.equals(folders.get(ii).id)) {
										isE = true;
										break;
									}
								}
							} catch(Throwable ttt1) {}
							if(!isE) {
								folders.add(fd);
							}
						}
						
						return rCheckMsg;
					} catch(Throwable tt2) {
						if(isConnectError) {
							mMainActivity.alertBox("连接错误", "请确认网络连接是否打开!", true);
						}
						log(tt2);
					}
				} else {
					try {
						String message = null;
						Element messageelement = (Element) relement.getElementsByTagName("message").item(0);
						message = messageelement.getFirstChild().getNodeValue();
						// Logs the event with the session id shown only as "***" or "null", then
						// clears the flag and logs in again; this call still returns the empty
						// CheckMsg.
						if(message!=null && message.equalsIgnoreCase("not login")) {
							log("getCheckNewMsgCount not login url:"+folderurl+" sessionid:"+(getYmailSessionid()==null?"null":"***") + " url:"+folderurl);
							setYmailLogined(false);
							loginYmail(false);
						}
					} catch(Throwable tt1) {}
				}
			} catch(Throwable tt2) {
				if(isConnectError) {
					mMainActivity.alertBox("连接错误", "请确认网络连接是否打开!", true);
				}
				log(tt2);
			}
		} catch(Throwable tt) {
			if(isConnectError) {
				mMainActivity.alertBox("请确认网络连接是否打开!", null, true);
			}
			log(tt);
		}
		return rCheckMsg;
	}
	// 检查邮件列表
	public static Vector getYmailEmailMsgCount() {
		int i = 0;
		String folderurl = mOHttpt+"mail." + servername + "/webmail7/ymessenger/fymessenger_checknewmsg.jsp";
		Vector<YMailFolder> folders = new Vector<YMailFolder>();
		try { if(Utils.sessionTimeout() || !isYmailLogined()) { loginYmail(false); } } catch(Throwable t) {}
		try {
			Document rdoc = Utils.getHttpData(getYmailSessionid(),folderurl, null);
			if(rdoc==null) {
				return folders;
			}
			try {
				Element relement = (Element) rdoc.getElementsByTagName("yResult").item(0);
				Element codeelement = (Element) relement.getElementsByTagName("code").item(0);
				// Optional children default when missing or non-numeric: isSystem true only for
				// "true" in any case, and size, allCount and newCount 0.
				if(codeelement.getFirstChild().getNodeValue().equals("0")) {
					Element folderlistelement = (Element) relement.getElementsByTagName("folders").item(0);
					NodeList list = folderlistelement.getElementsByTagName("folder");
					for (i=0; i < list.getLength(); i++) {
						Element element = (Element) list.item(i);
						// fid, fiid and fname are required; a missing one throws, stops the loop,
						// is logged below, and the folders gathered so far are returned.
						String id = element.getElementsByTagName("fid").item(0).getFirstChild().getNodeValue();
						String iid = element.getElementsByTagName("fiid").item(0).getFirstChild().getNodeValue();
						String name = element.getElementsByTagName("fname").item(0).getFirstChild().getNodeValue();
						boolean isSystem = false;
						try {
							Element isSystemelement = (Element) element.getElementsByTagName("isSystem").item(0);
							String tempStr = isSystemelement.getFirstChild().getNodeValue();
							if(tempStr!=null && tempStr.equalsIgnoreCase("true")) {
								isSystem = true;
							}
						} catch(Throwable tt1) {}
						long size = 0;
						try {
							Element sizeelement = (Element) element.getElementsByTagName("size").item(0);
							String tempStr = sizeelement.getFirstChild().getNodeValue();
							size = Long.parseLong(tempStr);
						} catch(Throwable tt1) {}
						int allCount = 0;
						try {
							Element allCountelement = (Element) element.getElementsByTagName("allCount").item(0);
							String tempStr = allCountelement.getFirstChild().getNodeValue();
							allCount = Integer.parseInt(tempStr);
						} catch(Throwable tt1) {}
						int newCount = 0;
						try {
							Element newCountelement = (Element) element.getElementsByTagName("newCount").item(0);
							String tempStr = newCountelement.getFirstChild().getNodeValue();
							newCount = Integer.parseInt(tempStr);
						} catch(Throwable tt1) {}
						YMailFolder fd = new YMailFolder();
						fd.id = id;
						fd.iid = iid;
						fd.name = name;
						fd.isSystem = isSystem;
						fd.size = size;
						fd.allCount = allCount;
						fd.newCount = newCount;
						boolean isE = false;
						try {
							// De-duplicates by fid, so fids A, B, A give [A, B], keeping the first
							// A's counts.
							for(int ii=0; ii<folders.size(); ii++) {
								if(fd.id.equals(folders.get(ii).id)) {
									isE = true;
									break;
								}
							}
						} catch(Throwable ttt1) {}
						if(!isE) {
							folders.add(fd);
						}
					}
					
					return folders;
				} else {
					try {
						String message = null;
						Element messageelement = (Element) relement.getElementsByTagName("message").item(0);
						message = messageelement.getFirstChild().getNodeValue();
						// A "not login" reply clears the flag and logs in again, but this call
						// returns the empty list without retrying.
						if(message!=null && message.equalsIgnoreCase("not login")) {
							setYmailLogined(false);
							loginYmail(false);
						}
					} catch(Throwable tt1) {}
				}
			} catch(Throwable tt2) {
				log(tt2);
			}
		} catch(Throwable tt) {}
		return folders;
	}
}
