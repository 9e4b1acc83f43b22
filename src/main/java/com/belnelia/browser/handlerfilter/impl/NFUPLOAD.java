/*
 * Uploads a file from the download folder to BELNELIA.getNFuploadUrl(), sending toBK, plTitle,
 * plText, url and the file name as query parameters, and reads the XML reply. A yResult/code of
 * "0" is success; with toBK "true" it reports a blog forward instead. The reply's doSign, BID and
 * doWX fields then decide between opening signature setup and sharing a link through
 * threadShareWX. Other codes show the reply message, and "not login" resets the login state and
 * logs in again. After a successful upload, the local file is deleted when toBK or deleteLocal is
 * "true".
 */
package com.belnelia.browser.handlerfilter.impl;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.IOUtils;
import com.belnelia.browser.utils.Utils;

import java.io.File;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NFUPLOAD  extends GenericHandlerFilter  {

	@Override
	public String dot() {
		
		String f= getPS("f");
		File df=null;
		String toBK =  getPS("toBK");
		String toWXType =  getPS("toWXType");
		String plTitle =  getPS("plTitle");
		String plText =  getPS("plText");
		// Null becomes empty because URLEncoder.encode throws on null.
		if(plTitle==null) plTitle ="";
		if(plText==null) plText ="";
		
		// Missing, blank or literal "null" defaults to 1; it is parsed as an int only when
		// sharing.
		if(toWXType==null || toWXType.trim().equals("") || toWXType.equals("null"))
		{
			toWXType ="1";
		}
		
		String url =  getPS("url");
		if(url==null) url="";
		String deleteLocal =  getPS("deleteLocal");
		boolean uploaded = false;
		try {
			// Returns before any alert; df stays null, so nothing is deleted.
			if(f==null || f.trim().equals("")) return null;
			
			f = Utils.getFilename(f);
			File downloadFolder = IOUtils.getDownloadFolder();
			df = new File(downloadFolder, f);
			String uploadurl = BELNELIA.getNFuploadUrl();
			if(uploadurl.indexOf("?")==-1)
			{
				uploadurl +="?toBK="+toBK+"&plTitle="+URLEncoder.encode(plTitle,"UTF-8")+"&plText="+URLEncoder.encode(plText,"UTF-8")+"&url="+URLEncoder.encode(url,"UTF-8")+"&fname="+URLEncoder.encode(df.getName(),"UTF-8");
			}else
			{
				uploadurl +="&toBK="+toBK+"&plTitle="+URLEncoder.encode(plTitle,"UTF-8")+"&plText="+URLEncoder.encode(plText,"UTF-8")+"&url="+URLEncoder.encode(url,"UTF-8")+"&fname="+URLEncoder.encode(df.getName(),"UTF-8");
			}
			// A null document is treated as a connection error.
			Document rdoc = Utils.uploadHttpFile(BELNELIA.getYmailSessionid(),uploadurl,null,"POST",df);
			
			if(rdoc == null)
			{
				BELNELIA.mMainActivity.alertBox("上传网盘失败 : connect error", null, true);
			}else{
				// A missing yResult or code element throws into the outer catch, which shows the
				// upload-failure alert.
				Element relement = (Element)rdoc.getElementsByTagName("yResult").item(0);
				Element codeelement = (Element)relement.getElementsByTagName("code").item(0);
				String codestr = codeelement.getFirstChild().getNodeValue();
				if(codestr.equals("0"))
				{
					// success 
					uploaded = true;
					// The success alert is shown only for plain uploads; a blog forward shows its
					// own message below.
					if(toBK==null || !toBK.equalsIgnoreCase("true"))
					{
						BELNELIA.mMainActivity.alertBox(df.getName()+"上传网盘成功", null, true);
					}
					
					if(toBK==null || !toBK.equalsIgnoreCase("true"))
					{
					}else
					{
						//转发
						BELNELIA.mMainActivity.alertBox("转发博客成功", null, true);
						
						String showTitle="";
						try{showTitle =	((Element)relement.getElementsByTagName("showTitle").item(0)).getFirstChild().getNodeValue();}catch (Throwable e) {
						}
						
						// BID stays -1 when absent or non-numeric, which blocks sharing because it
						// must be above 0.
						int BID =-1;
						try {
							String tempStr =((Element)relement.getElementsByTagName("BID").item(0)).getFirstChild().getNodeValue();
							BID = Integer.parseInt(tempStr);
						} catch (Throwable e1) {
						}
						
						boolean doWX = false;
						try {
							String tempStr =((Element)relement.getElementsByTagName("doWX").item(0)).getFirstChild().getNodeValue();
							if(tempStr.equalsIgnoreCase("true"))  doWX=true;
						} catch (Throwable e1) {
						}
						
						// doSign defaults to true and turns off only on an explicit "false", while
						// doWX needs an explicit "true".
						boolean doSign = true;
						try {
							//<doSign>true</doSign>
							String tempStr =((Element)relement.getElementsByTagName("doSign").item(0)).getFirstChild().getNodeValue();
							if(tempStr.equalsIgnoreCase("false")) doSign=false;
						} catch (Throwable e1) {
						}
						
						// doSign false opens signature setup; doSign with BID > 0 and doWX shares;
						// any other mix shows the three values.
						if(!doSign)
						{
							BELNELIA.mMainActivity.alertBox("第一次使用需要先设置签名喔...", null, true);
							BELNELIA.toSHEHUISIGN();
						}else if(doSign && BID>0 && doWX)
						{
							String tis =null;
							String tiu = null;
							
							try{
								// The title falls back from mtitle to the current WebView title.
								tis = BELNELIA.mMainActivity.mtitle;
								if(tis==null || tis.equals("")){
									tis = BELNELIA.mMainActivity.mCurrentWebView.getTitle();
								}
							}catch (Throwable e) {
							}
							
							try{
								if(BELNELIA.mCheckMsg==null || BELNELIA.mCheckMsg.shehuiID==null || BELNELIA.mCheckMsg.shehuiID.equals(""))
								{
									// Example: BID 42 with no shehuiID gives
									// ".../diary/show_article.php?tid=42"; with a shehuiID,
									// "&uid=..." is appended.
									tiu = "http://m."+BELNELIA.servername+"/diary/show_article.php?tid="+BID;
								}else
								{
									tiu = "http://m."+BELNELIA.servername+"/diary/show_article.php?tid="+  BID +"&uid="+ BELNELIA.mCheckMsg.shehuiID;
								}
							}catch (Throwable e) {
							}
							
							try {
								// tiu is null only if building it threw, and then the site root is
								// used.
								if(tiu==null || tiu.equalsIgnoreCase("about:start") || tiu.startsWith("file:///android_asset/startpage/") )
								{
									tiu = "http://www."+BELNELIA.servername;
								}
								// A non-blank showTitle from the reply overrides the page title.
								if(showTitle!=null && !showTitle.trim().equals(""))
								{
									tis = showTitle;
								}
								BELNELIA.mMainActivity.alertBox("正分享...", null, true);
								// A non-numeric toWXType throws here and is reported by the
								// share-failure alert.
								BELNELIA.mMainActivity.threadShareWX(Integer.parseInt(toWXType), tis, tiu,null,true);
							} catch (Throwable t) {
								BELNELIA.mMainActivity.alertBox("分享失败 : "+t.getMessage(), null, true);
								BELNELIA.log(t);
							}
						}else
						{
							BELNELIA.mMainActivity.alertBox("不分享 : doSign "+doSign+" BID "+BID+" doWX "+doWX, null, true);
						}
					}
					
				}else
				{
					try{
						String message =((Element)relement.getElementsByTagName("message").item(0)).getFirstChild().getNodeValue();
						// On "not login" the flag is cleared and loginYmail(false) is called.
						if(message!=null && message.equalsIgnoreCase("not login"))
						{
							BELNELIA.mMainActivity.alertBox("上传失败 : 没登陆", null, true);
							BELNELIA.setYmailLogined(false);
							BELNELIA.loginYmail(false);
						}else
						{
							BELNELIA.mMainActivity.alertBox("上传失败 : "+message, null, true);
						}
					}catch (Throwable e) {
						// When the message element is missing, the raw code is shown instead.
						BELNELIA.mMainActivity.alertBox("上传失败 : "+codestr, null, true);
					}
				}
			}
		} catch (Throwable t) {
			BELNELIA.mMainActivity.alertBox("上传网盘失败 : "+t.getMessage(), null, true);
			BELNELIA.log(t);
		}
		
		// uploaded is set before the share steps, so a failed share still deletes the file, while
		// a failed upload keeps it.
		if(uploaded && toBK!=null && toBK.equalsIgnoreCase("true"))
		{
			if(df!=null){
				df.delete();
			}
		}
		
		if(uploaded && deleteLocal!=null && deleteLocal.equalsIgnoreCase("true"))
		{
			if(df!=null){
				df.delete();
			}
		}
		
		return null;
	}

}
