/*
 * Static helpers for a client that talks to a session-based XML server over HTTP, plus XML file
 * I/O, text escaping and download-file naming. The getHttpData, getHttpText, getHttpTextAndTime
 * and saveHttpFile methods all follow the same path: they stamp lastVisit, build a header table
 * with the JSESSIONID cookie and gzip acceptance, open the connection through HttpUtils, send the
 * parameters, and read the body only on status 200. Every request method writes the shared
 * lastVisit field, and sessionTimeout reads it. Connection failures are logged and shown to the
 * user in an alert box on the main activity. Only saveHttpFile and uploadHttpFile pass failures
 * back to the caller.
 */
package com.belnelia.browser.utils;

import com.belnelia.browser.http.HttpUtils;
import com.belnelia.browser.ui.activities.BELNELIA;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Utils
{
  /**
   * Entity used by escapeHTMLTags for '<'. GT on the next line is its counterpart for '>'.
   */
  private final static String LT = "&lt;";
  private final static String GT = "&gt;";

  /**
   * Time of the last request in epoch milliseconds, set when the class loads and then by every
   * request method. It is shared by all callers without synchronization.
   */
  static long lastVisit = (new java.util.Date()).getTime();

  /**
   * True once more than 10 * 60 * 1000 = 600000 ms (ten minutes) have passed since lastVisit. For
   * example, a last request at t=0 gives true from t=600001 on.
   */
  public static boolean sessionTimeout()
  {
    return (new java.util.Date()).getTime() - lastVisit > 10 * 60 * 1000;
  }

  public static org.w3c.dom.Document getHttpData(String sessionid, String url,
      String ps[])
  {
    // Delegates with "POST" as the request type, so it returns null on a non-200 status or on any
    // failure.
    return getHttpData(sessionid, url, ps, "POST");
  }

  /**
   * Formats with US symbols, so the decimal mark is always '.', then strips the grouping commas.
   * Negative values clamp to 0. For example, 12345.678 with point 2 formats as "12,345.68" and
   * returns "12345.68".
   */
  public static String pointStr(float d, int point)
  {
    if(d < 0)
    {
      d = 0;
    }
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    nf.setMaximumFractionDigits(point);
    return StringUtils.replace(nf.format(d), ",", "");
  }

  // Turns off external entity resolution where the parser supports it.
  private static void disableExternalEntities(DocumentBuilderFactory factory)
  {
    // Any Throwable is swallowed, so a parser that rejects these features still gets used with its
    // default settings.
    try
    {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (Throwable t)
    {
    }
  }

  public static org.w3c.dom.Document getHttpData(String sessionid, String url,
      String ps[], String type)
  {
    HttpURLConnection huc = null;
    try
    {
      // Stamped before the connection is opened, so a failed request still counts as activity for
      // sessionTimeout.
      lastVisit = (new java.util.Date()).getTime();
      Hashtable p = new Hashtable();
      // The cookie is added only for a non-empty session id. A null or empty id sends the request
      // without a session.
      if (sessionid != null && !sessionid.equals(""))
      {
        p.put("Cookie", "JSESSIONID=" + sessionid);
      }
      p.put("Accept-Encoding", "gzip, deflate");
      huc = HttpUtils.getConnection(url, p, type);
      HttpUtils.sendRequest(huc, ps);
      huc.getContentType();

      // A status other than 200 skips parsing and falls through to return null without any alert.
      int rc = huc.getResponseCode();
      if (rc == 200)
      {
        String src = HttpUtils.getResponse(huc, "UTF-8");
        if (src == null)
        {
          src = "";
        }
        // A non-XML page asking to log in again is turned into a "not login" result
        if (src != null && src.indexOf("<yResult><code>") == -1
            && src.indexOf("请重新登录") != -1 && sessionid != null
            && !sessionid.equals(""))
        {
          BELNELIA.log("not login not xml url:" + url + " src:" + src);
          src = "<yResult><code>1</code><message>not login</message><sessionId>"
              + sessionid + "</sessionId></yResult>";
        }
        ByteArrayInputStream fis = null;
        try
        {
          fis = new ByteArrayInputStream(src.getBytes("UTF-8"));
          DocumentBuilderFactory dbFactory = DocumentBuilderFactory
              .newInstance();
          // Every parser built in this class goes through this call before newDocumentBuilder, so
          // features are set before the builder exists.
          disableExternalEntities(dbFactory);
          DocumentBuilder builder = dbFactory.newDocumentBuilder();
          Document document = builder.parse(fis);
          // Merges adjacent text nodes, so callers can read a value with a single
          // getFirstChild().getNodeValue().
          document.normalize();
          return document;
        }
        catch (Throwable ex)
        {
          BELNELIA.log(ex);
          BELNELIA.log(src);
          // On a parse failure the raw body is logged and alerted, then control falls through to
          // return null.
          BELNELIA.mMainActivity.alertBox("数据错误", ex.getMessage(), true);
        }
        finally
        {
          if (fis != null)
          {
            try
            {
              fis.close();
            }
            catch (Throwable t)
            {
            }
          }
        }
      }
    }
    catch (Throwable ex)
    {
      BELNELIA.log(ex);
      // The alert text depends on BELNELIA.isConnectError: a fixed message when it is set,
      // otherwise the exception message.
      if (BELNELIA.isConnectError)
      {
        BELNELIA.mMainActivity.alertBox("连接错误", "请确认网络连接是否打开!", true);
      }
      else
      {
        BELNELIA.mMainActivity.alertBox("连接错误:请确认网络连接是否打开!", ex.getMessage(),
            true);
      }
    }
    finally
    {
      if (huc != null)
      {
        try
        {
          huc.disconnect();
        }
        catch (Throwable t)
        {

        }
        huc = null;
      }
    }
    return null;
  }

  public static org.w3c.dom.Document uploadHttpFile(String sessionid,
	      String url, String ps[], String type, File ufile)
  throws Exception
	  {
	    HttpURLConnection huc = null;
	    boolean needDisconnect = false;
	    try
	    {
	      lastVisit = (new java.util.Date()).getTime();
	      // HttpUtils.uploadRequest returns the status as a string in rs[0] and the body in rs[1].
	      // A non-numeric status makes parseInt throw, and that propagates to the caller because
	      // this method has no catch.
	      String[] rs = HttpUtils.uploadRequest(url, sessionid, ufile);
	      int rc = Integer.parseInt(rs[0]);
		  
	      if (rc == 200)
	      {
	        String src = rs[1];
	        if (src == null)
	        {
	          src = "";
	        }
	        ByteArrayInputStream fis = null;
	        try
	        {
	          fis = new ByteArrayInputStream(src.getBytes("UTF-8"));
	          DocumentBuilderFactory dbFactory = DocumentBuilderFactory
	              .newInstance();
	          disableExternalEntities(dbFactory);
	          DocumentBuilder builder = dbFactory.newDocumentBuilder();
	          Document document = builder.parse(fis);
	          document.normalize();
	          return document;
	        }
	        catch (Throwable ex)
	        {
	          // Parse errors are only printed, not alerted, and the method then returns null.
	          ex.printStackTrace();
	        }
	        finally
	        {
	          if (fis != null)
	          {
	            try
	            {
	              fis.close();
	            }
	            catch (Throwable t)
	            {
	            }
	          }
	        }
	      }
	    }
	    finally
	    {
	      if (huc != null && needDisconnect)
	      {
	        try
	        {
	          huc.disconnect();
	        }
	        catch (Throwable t)
	        {

	        }
	        huc = null;
	      }
	    }
	    return null;
	  }
  
  public static void saveHttpFile(String sessionid, String url, 
	      String[] ps, String type, File file) throws Exception
	  {
	    HttpURLConnection huc = null;
	    try
	    {
	      lastVisit = (new java.util.Date()).getTime();
	      Hashtable p = new Hashtable();
	      if (sessionid != null && !sessionid.equals(""))
	      {
	        p.put("Cookie", "JSESSIONID=" + sessionid);
	      }
	      p.put("Accept-Encoding", "gzip, deflate");
	      // Sends the file's current length in a RANGE-Start header. A new or empty file sends
	      // "0".
	      p.put("RANGE-Start",""+file.length());
	      huc = HttpUtils.getConnection(url, p, type);
	      HttpUtils.sendRequest(huc, ps);
	      huc.getContentType();
	      int rc = huc.getResponseCode();
	      if(rc != 200){
	    	  // Thrown inside the try, so a non-200 status goes through the same catch as a
	    	  // network failure: it is logged, alerted and rethrown wrapped.
	    	  throw new Exception("code :"+rc);
	      }
	      // Body bytes are handed to HttpUtils.saveResponse for the target file. Nothing is
	      // returned, so success is signalled only by the absence of an exception.
	      HttpUtils.saveResponse(huc, file);
	    }
	    catch (Throwable ex)
	    {
	      BELNELIA.log(ex);
	      if (BELNELIA.isConnectError)
	      {
	        BELNELIA.mMainActivity.alertBox("连接错误", "请确认网络连接是否打开!", true);
	      }
	      else
	      {
	        BELNELIA.mMainActivity.alertBox("连接错误:请确认网络连接是否打开!", ex.getMessage(),
	            true);
	      }
	      // Wrapping keeps the original as the cause, so callers see an Exception even when a
	      // non-Exception Throwable was caught.
	      throw new Exception(ex);
	    }
	    finally
	    {
	      if (huc != null)
	      {
	        try
	        {
	          huc.disconnect();
	        }
	        catch (Throwable t)
	        {

	        }
	        huc = null;
	      }
	    }
	  }
  /**
   * Same request path as getHttpData, but returns the raw body. The result is "" for an empty 200
   * response and null on a non-200 status or failure.
   */
  public static String getHttpText(String sessionid, String url, String ps[],
      String type)
  {
    HttpURLConnection huc = null;
    try
    {
      lastVisit = (new java.util.Date()).getTime();
      Hashtable p = new Hashtable();
      if (sessionid != null && !sessionid.equals(""))
      {
        p.put("Cookie", "JSESSIONID=" + sessionid);
      }
      p.put("Accept-Encoding", "gzip, deflate");
      huc = HttpUtils.getConnection(url, p, type);
      HttpUtils.sendRequest(huc, ps);
      huc.getContentType();
      int rc = huc.getResponseCode();
      if (rc == 200)
      {
        String src = HttpUtils.getResponse(huc, "UTF-8");
        if (src == null)
        {
          src = "";
        }
        return src;
      }
    }
    catch (Throwable ex)
    {
      BELNELIA.log(ex);
      if (BELNELIA.isConnectError)
      {
        BELNELIA.mMainActivity.alertBox("连接错误", "请确认网络连接是否打开!", true);
      }
      else
      {
        BELNELIA.mMainActivity.alertBox("连接错误:请确认网络连接是否打开!", ex.getMessage(),
            true);
      }
    }
    finally
    {
      if (huc != null)
      {
        try
        {
          huc.disconnect();
        }
        catch (Throwable t)
        {

        }
        huc = null;
      }
    }
    return null;
  }
  
  public static String[] getHttpTextAndTime(String sessionid, String url, String ps[],
	      String type)
	  {
	    HttpURLConnection huc = null;
	    try
	    {
	      lastVisit = (new java.util.Date()).getTime();
	      Hashtable p = new Hashtable();
	      if (sessionid != null && !sessionid.equals(""))
	      {
	        p.put("Cookie", "JSESSIONID=" + sessionid);
	      }
	      p.put("Accept-Encoding", "gzip, deflate");
	      huc = HttpUtils.getConnection(url, p, type);
	      HttpUtils.sendRequest(huc, ps);
	      huc.getContentType();
	      int rc = huc.getResponseCode();
	      if (rc == 200)
	      {
	        // Reads the body together with the value looked up under "AdSweepTime". A null result
	        // is replaced by two empty strings, so a 200 response never yields null here.
	        String src[] = HttpUtils.getResponseAndTime(huc, "UTF-8","AdSweepTime");
	        if (src == null)
	        {
	          src = new String[]{"",""};
	        }
	        return src;
	      }
	    }
	    catch (Throwable ex)
	    {
	      BELNELIA.log(ex);
	      if (BELNELIA.isConnectError)
	      {
	        BELNELIA.mMainActivity.alertBox("连接错误", "请确认网络连接是否打开!", true);
	      }
	      else
	      {
	        BELNELIA.mMainActivity.alertBox("连接错误:请确认网络连接是否打开!", ex.getMessage(),
	            true);
	      }
	    }
	    finally
	    {
	      if (huc != null)
	      {
	        try
	        {
	          huc.disconnect();
	        }
	        catch (Throwable t)
	        {

	        }
	        huc = null;
	      }
	    }
	    return null;
	  }

  /**
   * Escapes only the four characters < > & and the double quote. An apostrophe passes through
   * unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  public static final String escapeHTMLTags(String input)
  {
    if (input == null || input.length() == 0)
    {
      return input;
    }
    StringBuffer buf = new StringBuffer(input.length());
    char ch = ' ';
    for (int i = 0; i < input.length(); ++i)
    {
      ch = input.charAt(i);
      if (ch == '<')
      {
        buf.append(LT);
      }
      else if (ch == '>')
      {
        buf.append(GT);
      }
      else if (ch == '&')
      {
        buf.append("&amp;");
      }
      else if (ch == '"')
      {
        buf.append("&quot;");
      }
      else
      {
        buf.append(ch);
      }
    }
    return buf.toString();
  }

  /**
   * Turns null into "" and returns any other string unchanged, including an empty one.
   */
  public static final String moveNull(String input)
  {
    if (input == null)
    {
      input = "";
    }
    return input;
  }

  /**
   * Like escapeHTMLTags, but also escapes the apostrophe and doubles '$'. For example, 5$ becomes
   * 5$$. Null and empty input are returned as given.
   */
  public final static String escapeWMLTags(String input)
  {
    if (input == null || input.length() == 0)
    {
      return input;
    }
    StringBuffer buf = new StringBuffer(input.length());
    char ch = ' ';
    for (int i = 0; i < input.length(); ++i)
    {
      ch = input.charAt(i);
      if (ch == '<')
      {
        buf.append("&lt;");// &#60;
      }
      else if (ch == '>')
      {
        buf.append("&gt;"); // &#62;
      }
      else if (ch == '"')
      {
        buf.append("&quot;"); // &#34;
      }
      else if (ch == '&')
      {
        buf.append("&amp;");
      }
      else if (ch == '\'')
      {
        buf.append("&apos;");
      }
      else if (ch == '$')
      {
        buf.append("$$");
      }
      else
      {
        buf.append(ch);
      }
    }
    return buf.toString();
  }

  public final static String unescapeWMLTags(String input)
  {
    if (input == null || input.length() == 0)
    {
      return input;
    }
    // &amp; is replaced after the other entities, so an escaped entity survives one pass. For
    // example, "&amp;lt;" becomes "&lt;", not "<". It round-trips with escapeWMLTags: "$" goes to
    // "$$" and back to "$".
    input = input.replace("&lt;", "<");
    input = input.replace("&gt;", ">");
    input = input.replace("&quot;", "\"");
    input = input.replace("&apos;", "'");
    input = input.replace("&amp;", "&");
    input = input.replace("$$", "$");
    return input;
  }

  /**
   * Writes the whole document through a default Transformer, which copies it unchanged. The file
   * is created if missing and otherwise overwritten from the start.
   */
  public static void saveXML(Document document, File file) throws Throwable
  {
    FileOutputStream out = null;
    try{
      if(!file.exists())file.createNewFile();
      TransformerFactory transFactory = TransformerFactory.newInstance();
      Transformer transFormer = transFactory.newTransformer();
      DOMSource domSource = new DOMSource(document);
      out = new FileOutputStream(file);
      StreamResult xmlResult = new StreamResult(out);
      transFormer.transform(domSource, xmlResult);
    }finally{
      if(out != null)
      {
        try
        {
          out.close();
        }
        catch (Throwable e)
        {
        }
      }
    }
  }
  
  /**
   * Parses the file with external entities disabled. Unlike getHttpData, the result is not
   * normalized. Parse and I/O errors propagate to the caller, and the stream is closed in every
   * case.
   */
  public static Document loadXML(File file) throws Throwable
  {
    FileInputStream fis = null;
    try{
      DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
      disableExternalEntities(fac);
      DocumentBuilder builder = fac.newDocumentBuilder();
      fis = new FileInputStream(file);
      Document doc = builder.parse(fis);
      return doc;
    }finally{
      if(fis != null)
      {
        try
        {
          fis.close();
        }
        catch (Throwable e)
        {
        }
      }
    }
  }
  
  /**
   * Copies in 4096-byte chunks until read returns -1. An existing dst is overwritten.
   */
  public static void copyFile(File src, File dst) throws IOException
	{
		int BUFF_SIZE = 4096;
		byte[] buffer = new byte[BUFF_SIZE];

		FileInputStream fis = null;
		FileOutputStream fos = null;

		try
		{
			fis = new FileInputStream(src);
			fos = new FileOutputStream(dst);

			while (true)
			{
				int read = fis.read(buffer);
				if(read == -1)break;
				fos.write(buffer, 0, read);
			}
		}
		finally
		{
			try
			{
				fis.close();
				fos.close();
			}
			catch (Exception e)
			{
			}
		}
	}
  
  /**
   * Creates downloadedDir if needed and returns the plain target path whether or not a file
   * already exists there.
   */
  public static File isExistsSafeFile(String sfilename,String sendType,File downloadedDir)
  {
	  if (!downloadedDir.exists())
	  {
		  downloadedDir.mkdirs();
	  }
	  return new File(downloadedDir, sfilename);
  }
  /**
   * Returns a path in downloadedDir that does not yet exist. The name is tried as given first,
   * then with a counter. For example, when report.pdf exists it tries report(1).pdf, report(2).pdf
   * and so on.
   */
  public static File getSafeFile(String sfilename,String sendType,File downloadedDir)
  {
	  if (!downloadedDir.exists())
	  {
		  downloadedDir.mkdirs();
	  }
	  int fileIndex = 0;
	  String filename = sfilename;
	  String ffilename = sfilename;
	  // A name without a dot keeps its base unchanged, but numbered retries get ".dat". For
	  // example, notes becomes notes(1).dat.
	  String ext = "dat";
	  int dotIndex = sfilename.lastIndexOf(".");
	  if (dotIndex != -1)
	  {
		  // The split uses the last dot, so archive.tar.gz gives base archive.tar and ext gz. A
		  // leading-dot name such as .cfg gives an empty base and retries like (1).cfg.
		  ffilename = sfilename.substring(0, dotIndex);
		  ext = sfilename.substring(dotIndex + 1);

	  }
	  // Append "(n)" to the base name until no file with that name exists
	  while (true)
	  {
		  File fDown = new File(downloadedDir, filename);
		  if (!fDown.exists())
		  {
			  return new File(downloadedDir, filename);
		  }
		  filename = ffilename + "(" + (++fileIndex) + ")." + ext;
	  }
  }
  
  public static String getFilename(String filename)
  {
	    // '/' is checked before '\\', so a name containing both is cut only at its last '/'. For
	    // example, a/b\c returns b\c.
	    if (filename == null)
	    {
	      return null;
	    }
	    else if (filename.indexOf("/") != -1)
	    {
	      filename = filename.substring(filename.lastIndexOf("/") + 1);
	    }
	    else if (filename.indexOf("\\") != -1)
	    {
	      filename = filename.substring(filename.lastIndexOf("\\") + 1);
	    }
	    return filename;
	  }

  public static void main(String args[]) 
		  throws Throwable
		  {
		      String username = "demo@webmail.example";
		      String password = "PASSWORD_PLACEHOLDER";
		      String servername = "webmail.example";
		      // The username is normalized in three steps. A name with neither "\\40" nor "@" gets
		      // "@" plus the server name appended. A name with both is cut at its first "@".
		      // Finally each "\\40" becomes "@". For example, user becomes user@ plus the server
		      // name, and a\40b@x becomes a@b.
		      if(username.indexOf("\\40")==-1 && username.indexOf("@")==-1)
		      {
		        username = username +"@"+ servername ;
		      }
		      if(username.indexOf("\\40")!=-1 && username.indexOf("@")!=-1)
		      {
		        username = username.substring(0,username.indexOf("@"));
		      }

		      username = username.replace("\\40","@") ;
		      // The current time is appended before encryption, so the encrypted parameter differs
		      // on every call.
		      String src = "username="+username+"&password="+password+"&time="+(System.currentTimeMillis());

		      String encStr = DESTool.DESwrapToHexStr(src);
		      String url = "http://mail."+servername+"/webmail7/ymessenger/fymessenger_login.jsp";
		      // The hex string from DESTool is URL-encoded and sent as the single form parameter
		      // p.
		      String[] ps = new String[] {"p=" + HttpUtils.encodeURL(encStr, "UTF-8")};
		      Document rdoc = Utils.getHttpData(BELNELIA.getYmailSessionid(), url, ps,"POST");
		      try{
		        if (rdoc != null)
		        {
		          Element relement = (Element) rdoc.getElementsByTagName("yResult").item(0);
		          Element codeelement = (Element) relement.getElementsByTagName("code").item(0);
		          // Code "0" marks a successful login. Both branches store the returned sessionId,
		          // so the session id is updated even when the login fails. Any missing element
		          // throws, and that Throwable is silently ignored.
		          if (codeelement.getFirstChild().getNodeValue().equals("0"))
		          {
		            BELNELIA.setYmailSessionid(((Element)relement.getElementsByTagName("sessionId").item(0)).getFirstChild().getNodeValue());
		            BELNELIA.setYmailLogined(true);
		          }
		          else
		          {
		            BELNELIA.setYmailSessionid(((Element)relement.getElementsByTagName("sessionId").item(0)).getFirstChild().getNodeValue());
		            BELNELIA.setYmailLogined(false);
		          }
		        }
		      }catch(Throwable t)
		      {
		      }
		  }
  
/**
 * Returns the address of the local host as text, or null if the lookup throws.
 */
public static String discoverLocalIP()
{
  String localIP = null;
  try
  {
    localIP = InetAddress.getLocalHost().getHostAddress();
  }
  catch (Throwable e)
  {
  }
  return localIP;
}
}
