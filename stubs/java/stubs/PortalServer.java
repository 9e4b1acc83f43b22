/*
 * Stand-in for the portal server (http://mail.<servername>/webmail7/ymessenger/...) that the browser logs in to,
 * polls for new messages and sends bookmarks, notes and files to; the real portal is not here. A small HTTP server on
 * loopback: its accounts, message counts, pushed pages, version text and ad-sweep script are data set by whoever
 * starts it; sessions and the items users store are kept in memory. Written from the app's client code (BELNELIA,
 * Utils, HttpUtils).
 */
package stubs;

import com.belnelia.browser.utils.DESTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PortalServer {
	public static final String PATH = "/webmail7/ymessenger/";

	/** A file uploaded to a user's net disk; bid is the id of the blog post made from it, 0 when none. */
	public static class Upload {
		public final String name, url, title, text;
		public final byte[] data;
		public final int bid;

		Upload(String name, byte[] data, String url, String title, String text, int bid) {
			this.name = name;
			this.data = data;
			this.url = url;
			this.title = title;
			this.text = text;
			this.bid = bid;
		}
	}

	/** username as the user types it (name or name@domain) → password. */
	public final Map<String, String> accounts = new ConcurrentHashMap<>();
	/** username → {new mails, all mails}. */
	public final Map<String, int[]> mailCounts = new ConcurrentHashMap<>();
	/** username → {new social messages, all social messages}, sent with the user's socialIds entry. */
	public final Map<String, int[]> socialCounts = new ConcurrentHashMap<>();
	public final Map<String, String> socialIds = new ConcurrentHashMap<>();
	/** username → new platform (IM) messages. */
	public final Map<String, Integer> platformNewCounts = new ConcurrentHashMap<>();
	/** username → the page the portal pushes: {url, title, type}; type "0" has the client open it at once. */
	public final Map<String, String[]> pushedPages = new ConcurrentHashMap<>();
	/** session id → username. */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** username → {title, url, cat}. */
	public final Map<String, List<String[]>> bookmarks = new ConcurrentHashMap<>();
	/** username → {title, memo, cat}. */
	public final Map<String, List<String[]>> notes = new ConcurrentHashMap<>();
	public final Map<String, List<Upload>> uploads = new ConcurrentHashMap<>();
	/** Version line, then the description; null answers an empty text. */
	public volatile String versionText;
	/** The ad-sweep script ("javascript:...") and its time; a client already holding that time gets no script. */
	public volatile String adSweep;
	public volatile String adSweepTime = "";
	/** Where a visitor without an account is sent to sign up; null answers "noautosign". */
	public volatile String autosignUrl;
	/** Poll interval handed to the client, in milliseconds. */
	public volatile String refreshTime = "60000";
	/** Most tabs the client keeps open; null sends none. */
	public volatile String maxWin;
	/** The portal's mail domain, for users who log in without one. */
	public volatile String domain = "portal.example";

	private final int port;
	private final AtomicInteger lastBid = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	/** port 0 takes a free one; getPort() tells which. */
	public PortalServer(int port) {
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String name = ex.getRequestURI().getPath().substring(PATH.length());
			Map<String, String> ps = params(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			boolean upload = name.equals("fymessenger_ndisk_fileupload_phone.jsp");
			if (!upload) {
				ps.putAll(params(new String(body, StandardCharsets.ISO_8859_1)));
			}
			String user = sessions.get(sessionOf(ex));
			switch (name) {
			case "fymessenger_login.jsp":
				xml(ex, login(ps.get("p")));
				break;
			case "fymessenger_logout.jsp":
				sessions.remove(sessionOf(ex));
				xml(ex, "");
				break;
			case "belnelia_browser.version.jsp":
				text(ex, versionText == null ? "" : versionText);
				break;
			case "fymessenger_autosign.jsp":
				text(ex, autosignUrl == null ? "noautosign" : autosignUrl);
				break;
			case "fymessenger_getAdSweep.jsp":
				String time = adSweepTime;
				ex.getResponseHeaders().set("AdSweepTime", time);
				text(ex, adSweep == null || time.equals(ps.get("time")) ? "" : adSweep);
				break;
			case "fymessenger_checknewmsg.jsp":
			case "fymessenger_bookmarks_syn.jsp":
			case "fymessenger_notebook_syn.jsp":
			case "fymessenger_ndisk_fileupload_phone.jsp":
				if (user == null) {
					xml(ex, 1, "not login");
				} else if (name.equals("fymessenger_checknewmsg.jsp")) {
					xml(ex, checkNewMsg(user));
				} else if (upload) {
					xml(ex, upload(user, body, ps));
				} else if (name.equals("fymessenger_bookmarks_syn.jsp")) {
					store(bookmarks, 1, user, ps.get("update"), ps.get("title"), ps.get("url"), ps.get("cat"));
					xml(ex, "");
				} else {
					store(notes, 0, user, ps.get("update"), ps.get("title"), ps.get("memo"), ps.get("cat"));
					xml(ex, "");
				}
				break;
			default:
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	// p is DESTool.DESwrapToHexStr("username=…&password=…&time=…"); a failed login still gets a (fresh) session id.
	private String login(String p) {
		String src = null;
		try {
			src = DESTool.DESunwrapFromHexStr(p);
		} catch (RuntimeException e) {
		}
		String sessionId = newSessionId();
		int u = src == null ? -1 : src.indexOf("username=");
		int pw = src == null ? -1 : src.indexOf("&password=");
		int t = src == null ? -1 : src.lastIndexOf("&time=");
		if (u != 0 || pw == -1 || t < pw) {
			return "<code>2</code><message>bad request</message><sessionId>" + sessionId + "</sessionId>";
		}
		String username = src.substring("username=".length(), pw);
		String password = src.substring(pw + "&password=".length(), t);
		if (!password.equals(accounts.get(username))) {
			return "<code>1</code><message>用户名或密码错误</message><sessionId>" + sessionId + "</sessionId>";
		}
		sessions.put(sessionId, username);
		return "<code>0</code><sessionId>" + sessionId + "</sessionId>";
	}

	private String checkNewMsg(String user) {
		int at = user.indexOf('@');
		int[] counts = mailCounts.getOrDefault(user, new int[2]);
		StringBuilder sb = new StringBuilder("<code>0</code>");
		element(sb, "iUsername", at == -1 ? user : user.substring(0, at));
		element(sb, "iDomainName", at == -1 ? domain : user.substring(at + 1));
		element(sb, "iDomainMap", domain);
		element(sb, "iServerName", "mail." + domain);
		element(sb, "yMailNewMSG", String.valueOf(counts[0]));
		element(sb, "yMailMSG", String.valueOf(counts[1]));
		element(sb, "refreshTime", refreshTime);
		element(sb, "maxWin", maxWin);
		int[] social = socialCounts.get(user);
		if (social != null) {
			element(sb, "shehuiNewMSG", String.valueOf(social[0]));
			element(sb, "shehuiMSG", String.valueOf(social[1]));
		}
		element(sb, "shehuiID", socialIds.get(user));
		Integer platform = platformNewCounts.get(user);
		element(sb, "imNewMSG", platform == null ? null : String.valueOf(platform));
		String[] pushed = pushedPages.get(user);
		if (pushed != null) {
			element(sb, "popUrl", pushed[0]);
			element(sb, "popTitle", pushed[1]);
			element(sb, "popType", pushed[2]);
		}
		sb.append("<folders><folder><fid>1</fid><fiid>INBOX</fiid><fname>收件箱</fname><isSystem>true</isSystem>");
		element(sb, "allCount", String.valueOf(counts[1]));
		element(sb, "newCount", String.valueOf(counts[0]));
		return sb.append("</folder></folders>").toString();
	}

	// toBK=true also posts the file to the user's blog: BID is the new post, showTitle its title.
	private String upload(String user, byte[] data, Map<String, String> ps) {
		boolean toBK = "true".equalsIgnoreCase(ps.get("toBK"));
		String fname = ps.get("fname");
		String title = ps.getOrDefault("plTitle", "");
		int bid = toBK ? lastBid.incrementAndGet() : 0;
		uploads.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>())
				.add(new Upload(fname, data, ps.get("url"), title, ps.get("plText"), bid));
		StringBuilder sb = new StringBuilder("<code>0</code>");
		if (toBK) {
			element(sb, "BID", String.valueOf(bid));
			element(sb, "doWX", "true");
			element(sb, "doSign", "true");
			element(sb, "showTitle", title.isEmpty() ? fname : title);
		}
		return sb.toString();
	}

	// With update="update" the user's item with the same item[key] (a bookmark's url, a note's title) is replaced
	// rather than added twice.
	private static void store(Map<String, List<String[]>> items, int key, String user, String update, String title,
			String value, String cat) {
		List<String[]> list = items.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
		String[] item = { title, value, cat };
		if ("update".equals(update)) {
			for (int i = 0; i < list.size(); i++) {
				String[] old = list.get(i);
				if (old[key] != null && old[key].equals(item[key])) {
					list.set(i, item);
					return;
				}
			}
		}
		list.add(item);
	}

	private String sessionOf(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String c : cookie.split(";")) {
				c = c.trim();
				if (c.startsWith("JSESSIONID=")) {
					return c.substring("JSESSIONID=".length());
				}
			}
		}
		return "";
	}

	private String newSessionId() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return m;
	}

	private static void element(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;")).append("</").append(name).append('>');
		}
	}

	private static void xml(HttpExchange ex, int code, String message) throws IOException {
		StringBuilder sb = new StringBuilder("<code>" + code + "</code>");
		element(sb, "message", message);
		xml(ex, sb.toString());
	}

	// The upload's client reads lines until one ends in "</yResult>", so the reply ends with a line break.
	private static void xml(HttpExchange ex, String inner) throws IOException {
		if (!inner.startsWith("<code>")) {
			inner = "<code>0</code>" + inner;
		}
		send(ex, "text/xml", "<yResult>" + inner + "</yResult>\r\n");
	}

	private static void text(HttpExchange ex, String s) throws IOException {
		send(ex, "text/plain", s);
	}

	// A fixed Content-Length (or none for an empty body), never chunked: the upload reads the reply off a raw socket.
	private static void send(HttpExchange ex, String type, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}
}
