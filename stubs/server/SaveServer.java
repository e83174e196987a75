// Stand-in for the save-file server that the app's URLs name (api.*, upload.*, www.* hosts) and for
// the drive share pages (pan.baidu.com) of the uploaded saves. It answers any Host, so the app reaches
// it as its HTTP proxy (http.proxyHost/http.proxyPort). The https hosts (Paths' prefixes) reach it
// through the same port as their proxy (https.proxyHost/https.proxyPort, CONNECT); it answers them
// with a certificate of its own for *.gamestore.example, kept in DATA_DIR/stand-in.p12 (password
// stand-in), which the app's JVM trusts (javax.net.ssl.trustStore). All state sits in DATA_DIR;
// nothing is seeded.
// Run: java stubs/server/SaveServer.java PORT DATA_DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SaveServer {

	/** SaveFile fields an upload may set; the rest the server sets itself */
	static final String[] UPLOAD_FIELDS = { "title", "appName", "packageName", "versionCode", "versionName",
			"model", "author", "shortDesc", "description", "mail", "language" };
	static final String[] SAVE_FIELDS = { "id", "title", "appName", "packageName", "versionCode", "versionName",
			"model", "author", "shortDesc", "description", "mail", "language", "uid", "size", "md5",
			"downloadCount", "downloadPath", "baiduUrl", "datetime", "dateTimeMillis" };

	static File dir;

	public static void main(String[] args) throws Exception {
		dir = new File(args[1]);
		for (String sub : new String[] { "saves", "files", "users", "comments" }) {
			new File(dir, sub).mkdirs();
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", SaveServer::handle);
			server.start();
		}
		ServerSocket front = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("SaveServer on 127.0.0.1:" + args[0] + ", data in " + dir);
		while (true) {
			Socket client = front.accept();
			new Thread(() -> proxy(client, http.getAddress().getPort(), https.getAddress().getPort())).start();
		}
	}

	/** the certificate of the https hosts, made by the JDK's keytool the first time */
	static SSLContext tls() throws Exception {
		File store = new File(dir, "stand-in.p12");
		char[] pass = "stand-in".toCharArray();
		if (!store.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stand-in",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=save server stand-in",
					"-ext", "SAN=dns:*.gamestore.example,dns:*.api.gamestore.example", "-keystore", store.getPath(),
					"-storetype", "PKCS12", "-storepass", "stand-in").inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** one proxy connection: CONNECT (https) goes on to the https server, a plain request to the http one */
	static void proxy(Socket client, int httpPort, int httpsPort) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			String line = line(in);
			boolean connect = line.startsWith("CONNECT ");
			while (connect && !line(in).isEmpty()) {
				// the CONNECT request's headers
			}
			try (Socket server = new Socket("127.0.0.1", connect ? httpsPort : httpPort)) {
				if (connect) {
					c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} else {
					server.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				}
				Thread back = new Thread(() -> pipe(server, c));
				back.start();
				pipe(c, server);
				back.join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1 && b != '\n';) {
			line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
	}

	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			form(ex.getRequestURI().getRawQuery(), p);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/")) {
				multipart(body, type, p, files);
			} else {
				form(new String(body, StandardCharsets.ISO_8859_1), p);
			}
			if (p.containsKey("query")) {
				// NetworkUtils.encodeParams: all parameters as Base64 of "k=v&k2=v2"
				form(new String(Cipher.decodeBase(p.remove("query")), StandardCharsets.UTF_8), p);
			}
			synchronized (SaveServer.class) {
				route(ex, path, p, files);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void route(HttpExchange ex, String path, Map<String, String> p, Map<String, byte[]> files)
			throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.equals("mzw_sf_hotlist.php")) {
			List<Properties> rows = saves(null);
			Collections.sort(rows, Comparator.comparingInt((Properties s) -> num(s, "downloadCount")).reversed());
			page(ex, p, "saveFile", SAVE_FIELDS, rows);
		} else if (name.equals("mzw_sf_game.php") || name.equals("sf_game.php")) {
			page(ex, p, "saveFile", SAVE_FIELDS, gameSaves(p));
		} else if (name.equals("mzw_sf_search.php")) {
			String word = p.containsKey("appname") ? p.get("appname").toLowerCase() : "";
			List<Properties> rows = new ArrayList<Properties>();
			for (Properties s : saves(null)) {
				if (s.getProperty("title", "").toLowerCase().contains(word)
						|| s.getProperty("appName", "").toLowerCase().contains(word)) {
					rows.add(s);
				}
			}
			page(ex, p, "saveFile", SAVE_FIELDS, rows);
		} else if (name.equals("mzw_sf_myupload.php")) {
			page(ex, p, "saveFile", SAVE_FIELDS, saves(String.valueOf(p.get("userid"))));
		} else if (name.equals("mzw_sf_sult_savefile.php")) {
			sult(ex, p);
		} else if (name.equals("sf_upload_2.php")) {
			upload(ex, p, files);
		} else if (name.equals("sf_share.php")) {
			share(ex, p);
		} else if (name.equals("mzw_user_reg.php")) {
			register(ex, p);
		} else if (name.equals("mzw_user_login.php")) {
			login(ex, p);
		} else if (name.equals("mzw_commentlist.php")) {
			comments(ex, p);
		} else if (name.equals("mzw_comment_new.php")) {
			addComment(ex, p);
		} else if (path.equals("/share/link")) {
			drivePage(ex, p);
		} else if (path.equals("/share/file")) {
			driveFile(ex, p);
		} else {
			send(ex, 404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- saves ----

	/** uploads of one user (uid), newest first; with uid null the shared saves only */
	static List<Properties> saves(String uid) throws IOException {
		List<Properties> rows = new ArrayList<Properties>();
		for (Properties s : all("saves")) {
			if (uid == null ? "1".equals(s.getProperty("shared")) : uid.equals(s.getProperty("uid"))) {
				rows.add(s);
			}
		}
		Collections.sort(rows, Comparator.comparingLong((Properties s) -> Long.parseLong(s.getProperty("dateTimeMillis"))).reversed());
		return rows;
	}

	/** a game's shared saves; with id, the other saves of that save's author */
	static List<Properties> gameSaves(Map<String, String> p) throws IOException {
		Properties shown = empty(p.get("id")) ? null : load("saves", p.get("id"));
		List<Properties> rows = new ArrayList<Properties>();
		for (Properties s : saves(null)) {
			if (!s.getProperty("packageName", "").equals(p.get("packagename"))) continue;
			if (!empty(p.get("versioncode")) && !s.getProperty("versionCode", "").equals(p.get("versioncode"))) continue;
			if (shown != null && (s.getProperty("id").equals(shown.getProperty("id"))
					|| !s.getProperty("uid").equals(shown.getProperty("uid")))) continue;
			rows.add(s);
		}
		return rows;
	}

	static void upload(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws Exception {
		byte[] data = files.isEmpty() ? null : files.values().iterator().next();
		Map<String, String> r = new HashMap<String, String>();
		if (empty(p.get("uid")) || load("users", p.get("uid")) == null) {
			r.put("code", "0");
			r.put("errorMsg", "用户不存在，请先登录");
		} else if (data == null || data.length == 0) {
			r.put("code", "0");
			r.put("errorMsg", "没有收到存档文件");
		} else {
			String id = nextId();
			Properties s = new Properties();
			for (String f : UPLOAD_FIELDS) {
				if (p.get(f) != null) s.setProperty(f, p.get(f));
			}
			long now = System.currentTimeMillis();
			s.setProperty("id", id);
			s.setProperty("uid", p.get("uid"));
			s.setProperty("size", String.valueOf(data.length));
			s.setProperty("md5", md5(data));
			s.setProperty("downloadCount", "0");
			s.setProperty("baiduUrl", "http://pan.baidu.com/share/link?shareid=" + id);
			s.setProperty("downloadPath", "http://pan.baidu.com/share/file?shareid=" + id);
			s.setProperty("dateTimeMillis", String.valueOf(now));
			s.setProperty("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now)));
			s.setProperty("shared", "0");
			Files.write(new File(dir, "files/" + id + ".gsv").toPath(), data);
			store("saves", id, s);
			r.put("code", "1");
			for (String f : new String[] { "id", "uid", "downloadPath", "baiduUrl", "size" }) {
				r.put(f, s.getProperty(f));
			}
		}
		answer(ex, "uploadResult", 1, Collections.singletonList(r));
	}

	static void share(HttpExchange ex, Map<String, String> p) throws Exception {
		Properties s = empty(p.get("id")) ? null : load("saves", p.get("id"));
		Map<String, String> r = new HashMap<String, String>();
		if (s == null) {
			r.put("code", "0");
			r.put("errmsg", "存档不存在");
		} else {
			s.setProperty("shared", "1");
			store("saves", s.getProperty("id"), s);
			r.put("code", "1");
		}
		answer(ex, "result", 1, Collections.singletonList(r));
	}

	/** the posted installed packages (apps XML, Base then cipher) that have shared saves */
	static void sult(HttpExchange ex, Map<String, String> p) throws Exception {
		String xml = new String(Cipher.decrypt(Cipher.decodeBase(p.get("content"))), StandardCharsets.UTF_8);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Matcher m = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			String pkg = tag(m.group(1), "packageName");
			String version = tag(m.group(1), "versionCode");
			Map<String, String> q = new HashMap<String, String>();
			q.put("packagename", pkg);
			q.put("versioncode", version);
			int count = gameSaves(q).size();
			if (count > 0) {
				Map<String, String> g = new HashMap<String, String>();
				g.put("packagename", pkg);
				g.put("appname", tag(m.group(1), "appName"));
				g.put("appversion", version);
				g.put("appVersionName", tag(m.group(1), "versionName"));
				g.put("savefilecount", String.valueOf(count));
				rows.add(g);
			}
		}
		answer(ex, "sultgame", rows.size(), rows);
	}

	static void drivePage(HttpExchange ex, Map<String, String> p) throws Exception {
		Properties s = empty(p.get("shareid")) ? null : load("saves", p.get("shareid"));
		if (s == null) {
			send(ex, 404, "text/html", "<html><body>分享的文件不存在</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String page = "<html><head><meta charset=\"utf-8\"><title>" + esc(s.getProperty("title", "")) + "</title></head>\n<body>\n"
				+ "<h2>" + esc(s.getProperty("title", "")) + ".gsv</h2>\n"
				+ "<a class=\"new-dbtn\" href=\"" + esc(s.getProperty("downloadPath")) + "\">下载(" + s.getProperty("size")
				+ ")</a>\n</body></html>\n";
		send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static void driveFile(HttpExchange ex, Map<String, String> p) throws Exception {
		File f = new File(dir, "files/" + p.get("shareid") + ".gsv");
		Properties s = empty(p.get("shareid")) ? null : load("saves", p.get("shareid"));
		if (s == null || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		s.setProperty("downloadCount", String.valueOf(num(s, "downloadCount") + 1));
		store("saves", s.getProperty("id"), s);
		send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	// ---- users ----

	static final String[] USER_FIELDS = { "userid", "username", "mail", "sex", "icon", "bid", "pid" };

	/** register (type 1): a new user with username, pwd, mail (and openid, fromid of a third-party account) */
	static void register(HttpExchange ex, Map<String, String> p) throws Exception {
		if (empty(p.get("username")) || empty(p.get("pwd"))) {
			userError(ex, -5, "用户名或密码为空");
			return;
		}
		for (Properties u : all("users")) {
			if (u.getProperty("username").equals(p.get("username"))) {
				userError(ex, -3, "用户名已存在");
				return;
			}
			if (!empty(p.get("mail")) && p.get("mail").equals(u.getProperty("mail"))) {
				userError(ex, -4, "邮箱已被注册");
				return;
			}
		}
		Properties u = new Properties();
		u.setProperty("userid", nextId());
		for (String f : new String[] { "username", "pwd", "mail", "sex", "bid", "pid", "openid", "fromid" }) {
			if (p.get(f) != null) u.setProperty(f, p.get(f));
		}
		if (p.get("avatar") != null) u.setProperty("icon", p.get("avatar"));
		store("users", u.getProperty("userid"), u);
		answer(ex, "user", 1, Collections.singletonList(fields(u, USER_FIELDS)));
	}

	/** login: username and pwd (type 0), or a registered third-party account's openid and fromid (type 2) */
	static void login(HttpExchange ex, Map<String, String> p) throws Exception {
		boolean third = "2".equals(p.get("type"));
		for (Properties u : all("users")) {
			if (third ? !empty(p.get("openid")) && p.get("openid").equals(u.getProperty("openid"))
					&& String.valueOf(p.get("fromid")).equals(u.getProperty("fromid"))
					: u.getProperty("username").equals(p.get("username"))) {
				if (!third && !u.getProperty("pwd").equals(p.get("pwd"))) {
					userError(ex, -2, "密码错误");
				} else {
					answer(ex, "user", 1, Collections.singletonList(fields(u, USER_FIELDS)));
				}
				return;
			}
		}
		userError(ex, -1, "用户不存在");
	}

	static void userError(HttpExchange ex, int code, String msg) throws IOException {
		Map<String, String> r = new HashMap<String, String>();
		r.put("code", String.valueOf(code));
		r.put("errmsg", msg);
		answer(ex, "result", 0, Collections.singletonList(r));
	}

	// ---- comments ----

	/** one app's comments (appid, fromid), newest first */
	static void comments(HttpExchange ex, Map<String, String> p) throws Exception {
		List<Properties> rows = new ArrayList<Properties>();
		for (Properties c : all("comments")) {
			if (c.getProperty("appid").equals(p.get("appid"))
					&& c.getProperty("fromid").equals(p.containsKey("fromid") ? p.get("fromid") : "0")) {
				rows.add(c);
			}
		}
		Collections.sort(rows, Comparator.comparingLong((Properties c) -> Long.parseLong(c.getProperty("id"))).reversed());
		page(ex, p, "comment", new String[] { "id", "username", "content", "time" }, rows);
	}

	/** a registered user's comment on an app (appid, fromid, userid, content) */
	static void addComment(HttpExchange ex, Map<String, String> p) throws Exception {
		Properties user = empty(p.get("userid")) ? null : load("users", p.get("userid"));
		Map<String, String> r = new HashMap<String, String>();
		if (user == null || empty(p.get("appid")) || empty(p.get("content"))) {
			r.put("code", "0");
			r.put("errmsg", user == null ? "用户不存在，请先登录" : "评论内容为空");
		} else {
			Properties c = new Properties();
			c.setProperty("id", nextId());
			c.setProperty("appid", p.get("appid"));
			c.setProperty("fromid", p.containsKey("fromid") ? p.get("fromid") : "0");
			c.setProperty("username", user.getProperty("username"));
			c.setProperty("content", p.get("content"));
			c.setProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			store("comments", c.getProperty("id"), c);
			r.put("code", "1");
		}
		answer(ex, "result", 1, Collections.singletonList(r));
	}

	// ---- answers ----

	/** one page (pagenum from 1, pagesize) of the rows, with the count of all of them */
	static void page(HttpExchange ex, Map<String, String> p, String bean, String[] fields, List<Properties> rows)
			throws IOException {
		int size = empty(p.get("pagesize")) ? 30 : Integer.parseInt(p.get("pagesize"));
		int from = (empty(p.get("pagenum")) ? 0 : Integer.parseInt(p.get("pagenum")) - 1) * size;
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (int i = Math.max(from, 0); i < rows.size() && i < from + size; i++) {
			out.add(fields(rows.get(i), fields));
		}
		answer(ex, bean, rows.size(), out);
	}

	static Map<String, String> fields(Properties row, String[] fields) {
		Map<String, String> m = new HashMap<String, String>();
		for (String f : fields) {
			if (row.getProperty(f) != null) m.put(f, row.getProperty(f));
		}
		return m;
	}

	/** XML as XMLWorker reads it: the count tag "datas", one element per bean, one per field */
	static void answer(HttpExchange ex, String bean, int count, List<Map<String, String>> rows) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n<datas count=\"" + count + "\">\n");
		for (Map<String, String> row : rows) {
			sb.append("<").append(bean).append(">\n");
			for (Map.Entry<String, String> e : row.entrySet()) {
				sb.append("<").append(e.getKey()).append(">").append(esc(e.getValue())).append("</").append(e.getKey()).append(">\n");
			}
			sb.append("</").append(bean).append(">\n");
		}
		sb.append("</datas>\n</response>\n");
		send(ex, 200, "text/xml", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	// ---- store: one properties file per record ----

	static List<Properties> all(String kind) throws IOException {
		List<Properties> rows = new ArrayList<Properties>();
		File[] fs = new File(dir, kind).listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			rows.add(load(kind, fs[i].getName().replace(".properties", "")));
		}
		return rows;
	}

	static Properties load(String kind, String id) throws IOException {
		File f = new File(dir, kind + "/" + id + ".properties");
		if (!id.matches("\\d+") || !f.isFile()) return null;
		Properties s = new Properties();
		InputStream in = new FileInputStream(f);
		s.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		in.close();
		return s;
	}

	static void store(String kind, String id, Properties s) throws IOException {
		OutputStream os = new FileOutputStream(new File(dir, kind + "/" + id + ".properties"));
		s.store(new java.io.OutputStreamWriter(os, StandardCharsets.UTF_8), null);
		os.close();
	}

	static String nextId() throws IOException {
		File f = new File(dir, "next.id");
		int id = f.isFile() ? Integer.parseInt(new String(Files.readAllBytes(f.toPath())).trim()) : 1;
		Files.write(f.toPath(), String.valueOf(id + 1).getBytes());
		return String.valueOf(id);
	}

	// ---- requests ----

	static void form(String s, Map<String, String> p) throws IOException {
		if (empty(s)) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
	}

	/** multipart/form-data: text parts into p, file parts into files */
	static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String headers = part.substring(0, head);
			String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				files.put(name.group(1), bytes);
			} else {
				p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	// ---- helpers ----

	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? unesc(m.group(1)) : "";
	}

	static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	static int num(Properties s, String key) {
		return Integer.parseInt(s.getProperty(key, "0"));
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** the app's Base (Base64) and SecurityUtils cipher (AES/ECB/PKCS5Padding, same key), decoding side */
	static class Cipher {
		static final byte[] KEY = "jaldara-game-key".getBytes();

		static byte[] decodeBase(String s) {
			return java.util.Base64.getMimeDecoder().decode(s);
		}

		static byte[] decrypt(byte[] b) throws Exception {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(KEY, "AES"));
			return c.doFinal(b);
		}
	}
}
