/*
 * HTTP helpers for the browser: they parse query strings, open and configure HttpURLConnection
 * objects, write form bodies, read or save responses, upload a file over a raw socket, and
 * percent-encode text. getConnection takes its timeouts and user agent from BELNELIA and sets or
 * clears BELNELIA.isConnectError, a flag shared with the rest of the program. A typical call
 * sequence is getConnection, then sendRequest for a POST, then one of the getResponse variants or
 * saveResponse. Each response reader inflates the stream when Content-Encoding is gzip and closes
 * the stream once it has been read.
 */
package com.belnelia.browser.http;

import com.belnelia.browser.ui.activities.BELNELIA;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class HttpUtils {
	/**
	 * Decodes each key=value pair into a table that maps the key to a String[] of values, kept in
	 * the order they appear. For example, "a=1&a=2&b=x+y" gives a→["1","2"] and b→["x y"]. The
	 * byte buffer is len long because each decoded byte uses up at least one input character. A
	 * null encoding means ISO-8859-1.
	 */
	public static Hashtable parseQueryString(String s, String encoding) {
		if (encoding == null) encoding = "ISO-8859-1";
		Hashtable ht = new Hashtable();
		int len = s.length();
		byte[] bytes = new byte[len];
		int i = 0;
		// Each pass parses one pair; cCount only puts an upper bound on the number of passes.
		for(long cCount = 0 ; i < len ; cCount ++) {
			if (cCount > Integer.MAX_VALUE) break;
			char ch;
			int pos = 0;
			String key = null;
			String value = null;
			while (i < len && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			// The key runs up to '=' only; '&' does not end it
			pos = 0;
			while (i < len) {
				ch = s.charAt(i);
				if (ch == '=') {
					break;
				}
				if (ch == '+') {
					bytes[pos++] = (byte) ' ';
				} else if (ch == '%' && i + 2 < len) {
					bytes[pos++] = (byte) ((hexDigitValue(s.charAt(++i)) << 4) + hexDigitValue(s.charAt(++i)));
				} else {
					bytes[pos++] = (byte) ch;
				}
				i++;
			}
			// An empty key ends parsing and returns the pairs found so far, so "a=1&=2" yields
			// only a.
			if (pos == 0) {
				return ht;
			}
			try {
				key = new String(bytes,0,pos,encoding);
			} catch (Exception e) {}

			pos = 0;
			// Starting with i++ skips the '='. If no '=' was found, i is already len, so the loop
			// never runs and the value is the empty string.
			for(i++; i < len; i++) {
				ch = s.charAt(i);
				if (ch == '&') {
					break;
				}
				if (ch == '+') {
					bytes[pos++] = (byte) ' ';
				} else if (ch == ' ') {
				} else if (ch == '%' && i + 2 < len) {
					bytes[pos++] = (byte) ((hexDigitValue(s.charAt(++i)) << 4) + hexDigitValue(s.charAt(++i)));
				} else {
					bytes[pos++] = (byte) ch;
				}
			}
			// Steps past the '&' so that the next pass starts on the following pair.
			i++;
			try {
				value = new String(bytes,0,pos,encoding);
			} catch (Exception e) {}

			String[] valArray = (String[])ht.get(key);
			if (valArray == null) {
				valArray = new String[1];
				valArray[0] = value;
				ht.put(key, valArray);
			} else {
				String[] newArray = new String[valArray.length + 1];
				System.arraycopy(valArray, 0, newArray, 0, valArray.length);
				newArray[valArray.length] = value;
				ht.put(key,newArray);
			}
		}
		return ht;
	}	
	/**
	 * Returns -1 for any character outside 0-9, a-f and A-F.
	 */
	private static int hexDigitValue(int ch) {
		return ch >= '0' && ch <= '9' ? ch - '0' :
			    ( ch >= 'a' && ch <= 'f' ? ch - 'a' + 10 :
			      ( ch >= 'A' && ch <= 'F' ? ch - 'A' + 10 : -1 ));
	}
	
	public static HttpURLConnection getConnection(String url, Hashtable p) throws Throwable {
		return getConnection(url, p, "POST");
	}
	
	/**
	 * Sets the timeouts and user agent, then copies every entry of p into a request header and
	 * connects. Output is always enabled so that sendRequest can write a body later. Any failure
	 * sets BELNELIA.isConnectError and rethrows; success clears the flag.
	 */
	public static HttpURLConnection getConnection(String url, Hashtable p, String method) throws Throwable {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(BELNELIA.connectTimeout);
			connection.setReadTimeout(BELNELIA.readTimeout);
			connection.setRequestMethod(method);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("User-Agent", BELNELIA.userAgent);
			if (p != null) {
				Enumeration e = p.keys();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();
					String value = (String) p.get(key);
					connection.setRequestProperty(key, value);
				}
			}
			connection.connect();
			if (BELNELIA.isConnectError) BELNELIA.isConnectError = false;
			return connection;
		} catch(Throwable tt) {
			if (!BELNELIA.isConnectError) BELNELIA.isConnectError = true;
			throw tt;
		}
	}
	public static String getResponse(HttpURLConnection connection) throws Exception {
		String contentType = connection.getContentType();
		if (contentType != null) contentType = contentType.toLowerCase().trim();
		if ((contentType == null) || !contentType.startsWith("text/")) {
			int responseCode = connection.getResponseCode();
			String responseMessage = connection.getResponseMessage();
			throw new Exception(responseCode + " " + responseMessage);
		}
		String c = connection.getContentEncoding();
		InputStream dis = null;
		if (c != null && c.equalsIgnoreCase("gzip" )) {
			dis = new GZIPInputStream(connection.getInputStream());
		} else {
			dis = connection.getInputStream();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int blockSize = 4096;
		byte[] buf = new byte[blockSize];
		try {
			while(true) {
				int bytesRead = dis.read(buf);
				if ( bytesRead == -1 ) break;
				bos.write(buf, 0, bytesRead);
			}
		} finally {
			dis.close();
		}		
		String rstr = new String(bos.toByteArray());
		bos.close();
		return rstr;
	}
	
	public static String[] uploadRequest(String url,String sessionId,File ufile) throws Exception {
		Socket s = null;
		OutputStream out = null;
		BufferedReader br = null;
		RandomAccessFile oSavedFile = null;
		try {
			String[] rs = new String[2];
			
			int i = url.indexOf("http://");
			int j = url.indexOf("/",i+7);
			String host = url.substring(i+7, j);
			String lurl = url.substring(j);
			int port = 80;
			
			i = host.lastIndexOf(":");
			if(i != -1){
				port = Integer.parseInt(host.substring(i+1));
				host = host.substring(0, i);
			}
			s = new Socket(host, port);
			s.setSoTimeout(BELNELIA.readTimeout);
			out = s.getOutputStream();
			out.write(("POST "+lurl+" HTTP/1.1\r\n").getBytes("UTF-8"));
			out.write(("User-Agent: "+ BELNELIA.userAgent +"\r\n").getBytes("UTF-8"));
			out.write(("Host: "+host+"\r\n").getBytes("UTF-8"));
			out.write(("Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n").getBytes("UTF-8"));
			out.write(("Connection: Keep-Alive\r\n").getBytes("UTF-8"));
			out.write(("Cache-Control: no-cache\r\n").getBytes("UTF-8"));
			// The file is streamed from offset 0 to its end, so its length matches the bytes sent.
			out.write(("Content-Length: " + ufile.length() + "\r\n").getBytes("UTF-8"));
			out.write(("RANGE-Start: 0\r\n").getBytes("UTF-8"));
			out.write(("Cookie: JSESSIONID="+sessionId+"\r\n").getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));

			oSavedFile = new RandomAccessFile(ufile, "r");		  

			oSavedFile.seek(0);

			byte[] b = new byte[1024];
			int nRead;

			while ( (nRead = oSavedFile.read(b, 0, 1024)) > 0 ){
				out.write(b, 0, nRead);		        
			}
			out.flush();	
			if (oSavedFile != null ) {
				try { oSavedFile.close(); } catch ( Throwable e ) {}
			}		  
			oSavedFile = null; 

			// The socket is read only after the full body has been flushed, so the server has the
			// whole request before the reply is parsed.
			br = new BufferedReader(new InputStreamReader(s.getInputStream(),"UTF-8"));
			StringBuffer sbf = new StringBuffer();
			String tmp;
			String codeStr = null;
			boolean startN = false;
			// The status line is the first line starting with "http/1.1 ". Lines from the first
			// blank line on are kept. Reading stops at a line ending in "</yResult>" or at end of
			// stream; a wait past readTimeout throws.
			while(true){
				tmp = br.readLine();
				if(tmp == null)break;
				if((codeStr == null) && tmp.toLowerCase().startsWith("http/1.1 ")){
					codeStr = tmp;
				}
				if((!startN) && tmp.equals("")){
					startN = true;
				}
				if(startN)sbf.append(tmp+"\r\n");
				if(tmp.endsWith("</yResult>")){
					break;
				}
			}
			// rs[0] is "200" only for the exact status line "HTTP/1.1 200 OK", compared
			// case-insensitively. Any other status, or none at all, maps to "500". rs[1] is the
			// trimmed text from the header/body blank line onward.
			if(codeStr != null && codeStr.equalsIgnoreCase("HTTP/1.1 200 OK")){
				rs[0] = "200";
			}else{
				rs[0] = "500";
			}
			rs[1] = sbf.toString().trim();

			return rs;
		} finally {
			if (oSavedFile != null ) {
				try {oSavedFile.close();} catch ( Throwable e ) {}
			}		
			if(out != null){
				try { out.close(); } catch ( Throwable e ) {}
			}
			if(br != null){
				try { br.close(); } catch ( Throwable e ) {}
			}
			if(s != null){
				try { s.close(); } catch ( Throwable e ) {}
			}
		}
	}
	
	/**
	 * Appends the body to file: seeking to the current length keeps existing bytes, so an
	 * interrupted download can be continued. There is no content-type check here.
	 */
	public static void saveResponse(HttpURLConnection connection, File file) throws Exception {
		String contentType = connection.getContentType();
		if (contentType != null) contentType = contentType.toLowerCase().trim();
		String c = connection.getContentEncoding();
		InputStream dis = null;
		if (c != null && c.equalsIgnoreCase("gzip" )) {
			dis = new GZIPInputStream(connection.getInputStream());
		} else {
			dis = connection.getInputStream();
		}
		RandomAccessFile oSavedFile = null;
		try {
			oSavedFile = new RandomAccessFile(file, "rw" );	
			oSavedFile.seek(file.length());
			byte[] b = new byte[1024];
			int nRead ;
			while ( (nRead = dis.read(b, 0, 1024)) > 0 ) 
			{				
				oSavedFile.write(b, 0, nRead);		
			}	
		} finally {
			if (oSavedFile != null ) {
				try {oSavedFile.close();} catch ( Throwable e ) {}
			}		
			if(dis != null){
				try { dis.close(); } catch ( Throwable e ) {}
			}
		}
	}

	
	/**
	 * Reads any content type and decodes the bytes with the given charset name; an unknown name
	 * throws.
	 */
	public static String getResponse(HttpURLConnection connection, String charset) throws Exception {
		String contentType = connection.getContentType();
		if (contentType != null) contentType = contentType.toLowerCase().trim();
		String c = connection.getContentEncoding();
		InputStream dis = null;
		if (c != null && c.equalsIgnoreCase("gzip" )) {
			dis = new GZIPInputStream(connection.getInputStream());
		} else {
			dis = connection.getInputStream();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int blockSize = 4096;
		byte[] buf = new byte[blockSize];
		try {
			while(true) {
				int bytesRead = dis.read(buf);
				if ( bytesRead == -1 ) break;
				bos.write(buf, 0, bytesRead);
			}
		} finally {
			dis.close();
		}		
		String rstr = new String(bos.toByteArray(),charset);
		bos.close();
		return rstr;
	}
	
	
	/**
	 * Returns {body, header value}. Concatenating "" turns an absent header into the string
	 * "null".
	 */
	public static String[] getResponseAndTime(HttpURLConnection connection, String charset,String headerName) throws Exception {
		String contentType = connection.getContentType();
		if (contentType != null) contentType = contentType.toLowerCase().trim();
		String c = connection.getContentEncoding();
		InputStream dis = null;
		if (c != null && c.equalsIgnoreCase("gzip" )) {
			dis = new GZIPInputStream(connection.getInputStream());
		} else {
			dis = connection.getInputStream();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int blockSize = 4096;
		byte[] buf = new byte[blockSize];
		try {
			while(true) {
				int bytesRead = dis.read(buf);
				if ( bytesRead == -1 ) break;
				bos.write(buf, 0, bytesRead);
			}
		} finally {
			dis.close();
		}		
		String rstr = new String(bos.toByteArray(),charset);
		bos.close();
		String[] rs = {rstr,connection.getHeaderField(headerName)+""};
		return rs;
	}
	
	/**
	 * Writes a body only when the method ends with "POST". The params are joined with '&' exactly
	 * as given, with no encoding, and the writer uses the platform default charset. Closing the
	 * writer ends the request body.
	 */
	public static void sendRequest(HttpURLConnection connection, String[] params) throws Exception {
		if (connection.getRequestMethod().endsWith("POST")) {
			OutputStream cos = connection.getOutputStream();
			PrintWriter cosOut = new PrintWriter(cos);
			StringBuffer buf = new StringBuffer();
			if (params != null) {
				for (int i = 0; i < params.length; i ++) {
					if (buf != null && buf.length() > 0) buf.append("&");
					buf.append(params[i]);
				}
				cosOut.print(buf.toString());				
			}
			cosOut.close();
		}
	}

	
	/**
	 * Escapes only space, the two quote characters, '%', '<' and '>'; every other character,
	 * including non-ASCII, is copied unchanged. For example ' ' (0x20) becomes "%20" and '<'
	 * (0x3C) becomes "%3c", with lowercase hex.
	 */
	public static String encodeURL(String uri) {
		// Define var
		StringBuffer cb = new StringBuffer();
		char ch;
		// Loop for each char
		for (int i=0; i<uri.length(); i++) {
			// Retrieve the current char
			ch = uri.charAt(i);
			switch (ch) {
			case ' ':
			case '"':
			case '\'':
			case '%':
			case '<':
			case '>':
				cb.append('%');
				cb.append(encodeHex(ch >> 4));
				cb.append(encodeHex(ch));
				break;
			default:
				cb.append(ch);
				break;
			}
		}
		return cb.toString();
	}
	
	/**
	 * Full form encoding through URLEncoder. If the charset is unsupported, the input is returned
	 * unchanged.
	 */
	public static String encodeURL(String uri,final String charset) {
		try{
			uri = URLEncoder.encode(uri, charset);
		}catch(Throwable e){}
		return uri;
	}

	/**
	 * Prints both encoders' output for the same input so the two can be compared.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(encodeURL("你好<> % \\'\""));
		System.out.println(encodeURL("你好<> % \\'\"","UTF-8"));
	}
	
	/**
	 * Renders the low 8 bits as two lowercase hex digits, for example 255 → "ff" and 10 → "0a".
	 */
	public static String byteToHex(int value) {
		StringBuffer cb = new StringBuffer();
		// Append hi char
		cb.append(encodeHex((value & 0xF0) >> 4));
		// Append lo char
		cb.append(encodeHex(value & 0xF));
		return cb.toString();
	}
	
	/**
	 * Masks to the low nibble first, so any int maps to one of 0-9 or a-f; for example 0x3C → 'c'.
	 */
	public static char encodeHex(int ch) {
		ch &= 0xF; 
		if (ch < 10) return (char)('0' + ch);
		return (char)('a' + (ch - 10));
	}


}
