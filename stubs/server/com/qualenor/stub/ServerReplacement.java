// Stand-in for the app's servers: one HTTP server on 127.0.0.1 that the app reaches through the
// JVM proxy settings (http.proxyHost/http.proxyPort). It answers every exchange the app makes
// (shared notes/protocol.md) from stubs/data/server-data.xml and keeps what the app sends (users,
// sessions, comments, marks, favourites, bookings, coupons) in memory.
// Through a proxy the JDK asks for a host-only URL as "POST http://type.example HTTP/1.1", a
// request line com.sun.net.httpserver answers with 404 (no context for an empty path) before any
// handler runs; so a thin front on the public port adds the "/" and passes all else through.
package com.qualenor.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.qualenor.stub.ServerData.Block;
import com.qualenor.stub.ServerData.Catalogue;
import com.qualenor.stub.ServerData.Market;
import com.qualenor.stub.ServerData.Promo;
import com.qualenor.stub.ServerData.Shop;
import com.qualenor.stub.ServerData.Xml;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Accepts connections on a loopback front socket and relays each to a loopback HttpServer, whose
 * single handler runs under the instance lock, as publishNotice and withdrawNotice do. GETs serve
 * pictures, a promotion feed and the terms text; each POST body is parsed as XML, or else
 * decrypted with 3DES and parsed, in which case the session cookie is read or set and the reply
 * encrypted. post picks the answer by host, path and root element; null gives 404 and an exception
 * 500. Versioned answers send every entry when the client's ver is below the data's, otherwise
 * only the root and version.
 */
public final class ServerReplacement {
	/** The app's 3DES key (utils/Encrypt): CBC, zero IV, PKCS7. System property stub.desKey overrides it. */
	private static final byte[] DES_KEY = System.getProperty("stub.desKey", "REPLACE_WITH_3DES_KEY_24")
			.getBytes(StandardCharsets.US_ASCII);
	private static final Set<String> SERVER_ONLY = Set.of("rank"), NONE = Set.of();
	/** Hosts whose /interface/mapsservice.aspx serves place details besides the places' own hosts. */
	private static final Set<String> DETAIL_HOSTS = Set.of("www.mapguide.example", "www.shopguide.example", "www.maps.example");
	private static final int PAGE = 5;

	private static final class User { String id, name, dev, pwd; }

	private static final class Comment {
		int crid;
		String shop, user, userName, date, critype, lan, text;
		final Map<String, Integer> grades = new LinkedHashMap<>();
	}

	private final ServerData data;
	private final HttpServer http;
	private final ServerSocket front;
	private final Set<String> marketHosts = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private volatile String latestVersion;
	private final Set<String> failOnce = ConcurrentHashMap.newKeySet();
	// what the app sends
	private final Map<String, User> users = new LinkedHashMap<>();             // by user id
	private final Map<String, Set<String>> sessions = new HashMap<>();        // cookie SID -> salts issued to it
	private final Map<String, String> salts = new HashMap<>();                // salt/token -> user id, "0" = nobody yet
	private final List<Comment> comments = new ArrayList<>();
	private final Map<String, Set<String>> favourites = new LinkedHashMap<>(); // "userid|dev" -> shop ids
	private final Map<String, Map<String, Integer>> marks = new HashMap<>();   // shop -> label -> count
	private final Map<String, String> coupons = new LinkedHashMap<>();         // code -> user id
	private final List<Map<String, String>> bookings = new ArrayList<>();
	private int nextUser = 1001;
	/** Each POST served, as {host, request, reply}, for the tests to read. */
	public final List<String[]> exchanges = Collections.synchronizedList(new ArrayList<>());

	private ServerReplacement(ServerData data, int port) throws IOException {
		this.data = data;
		this.latestVersion = data.appVersion;
		for (Market m : data.markets) marketHosts.add(URI.create(m.addr).getHost());
		seed();
		front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
		daemon(() -> {
			while (!front.isClosed()) {
				try {
					Socket c = front.accept();
					daemon(() -> relay(c));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	/** Starts a server on 127.0.0.1 (port 0 = any free port) with the data file of {@link #dataFile()}. */
	public static ServerReplacement start(int port) {
		ServerData data;
		try {
			data = ServerData.load(dataFile());
		} catch (Exception e) {
			throw new IllegalStateException("server stand-in: cannot read " + dataFile().getAbsolutePath(), e);
		}
		try {
			return new ServerReplacement(data, port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** System property stub.data, else stubs/data/server-data.xml under the working directory. */
	public static File dataFile() {
		return new File(System.getProperty("stub.data", "stubs/data/server-data.xml"));
	}

	public int port() { return front.getLocalPort(); }

	public void stop() {
		try {
			front.close();
		} catch (IOException e) {
			// already closed
		}
		http.stop(0);
	}

	/** The latest app version the version check answers; null or "" answers no version. */
	public void setLatestVersion(String version) { latestVersion = version; }

	/** Publishes a notice given as a notice element, as the notice service's editors would. */
	public synchronized void publishNotice(String xml) {
		data.notices.add(parse(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Withdraws the notice with this id; returns it as XML to publish again, or null. */
	public synchronized String withdrawNotice(String id) {
		for (Element n : data.notices)
			if (n.getAttribute("id").equals(id)) {
				data.notices.remove(n);
				return new Xml().copy(n, NONE).toString();
			}
		return null;
	}

	/** The next GET of this picture (a file name in img/) fails once with 500, as a flaky network would. */
	public void failOnce(String picture) { failOnce.add(picture); }

	public static void main(String[] args) {
		ServerReplacement s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.port());
	}

	// ---------------------------------------------------------------- state given by the data file

	private void seed() {
		String key = System.getProperty("stub.hmacKey", data.hmacKey);
		for (Element e : data.users) {
			User u = new User();
			u.id = e.getAttribute("id");
			u.name = e.getAttribute("name");
			u.dev = e.getAttribute("dev");
			try {
				u.pwd = hmacMd5(key, e.getAttribute("password"));
			} catch (RuntimeException ex) {
				System.err.println("server stand-in: HMAC key '" + key + "' unusable (" + ex + "); " + u.name + " cannot log in");
			}
			users.put(u.id, u);
			nextUser = Math.max(nextUser, Integer.parseInt(u.id.replaceAll("\\D", "")) + 1);
		}
		for (Element e : data.comments) {
			Comment c = new Comment();
			c.crid = comments.size() + 1;
			c.shop = e.getAttribute("shop");
			c.user = e.getAttribute("user");
			c.userName = users.get(c.user).name;
			c.date = e.getAttribute("date");
			c.critype = e.getAttribute("critype");
			c.lan = e.getAttribute("lan");
			c.text = e.getAttribute("text");
			for (Element g : ServerData.children(e, "grade"))
				c.grades.put(g.getAttribute("var"), Integer.parseInt(g.getAttribute("val")));
			comments.add(c);
		}
		for (Element e : data.favourites)
			favourites.computeIfAbsent(e.getAttribute("user") + "|" + e.getAttribute("dev"), k -> new LinkedHashSet<>())
					.add(e.getAttribute("shop"));
		for (Element e : data.marks)
			marks.computeIfAbsent(e.getAttribute("shop"), k -> new LinkedHashMap<>())
					.merge(e.getAttribute("label"), Integer.parseInt(e.getAttribute("count")), Integer::sum);
	}

	// ---------------------------------------------------------------- HTTP

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "server stand-in");
		t.setDaemon(true);
		t.start();
	}

	/** Front: copies requests to the HttpServer, adding "/" to an absolute URI without a path. */
	private void relay(Socket client) {
		try (Socket c = client; Socket up = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
			daemon(() -> {
				try (InputStream from = up.getInputStream(); OutputStream to = c.getOutputStream()) {
					from.transferTo(to);
				} catch (IOException e) {
					// a side closed; closing the stream closed the app's socket too
				}
			});
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = up.getOutputStream();
			for (String line; (line = headLine(in)) != null; ) {
				StringBuilder head = new StringBuilder(line.replaceFirst("^(\\S+ [a-zA-Z]+://[^/\\s]+) ", "$1/ ")).append("\r\n");
				long length = 0;
				for (String h; (h = headLine(in)) != null && !h.isEmpty(); ) {
					head.append(h).append("\r\n");
					if (h.toLowerCase().startsWith("content-length:")) length = Long.parseLong(h.substring(15).trim());
				}
				out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
				for (int b; length > 0 && (b = in.read()) != -1; length--) out.write(b);
				out.flush();
			}
		} catch (IOException e) {
			// a side closed
		}
	}

	private static String headLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
		return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (ex.getRequestMethod().equals("GET")) {
				get(ex, host, path);
				return;
			}
			boolean secure = false;
			Element req = parse(body);
			if (req == null && (req = parse(crypt(false, body))) != null) secure = true;
			String sid = secure ? session(ex) : null;
			String reply = req == null ? null : post(host, path, req, sid);
			exchanges.add(new String[] { host, new String(secure ? crypt(false, body) : body, StandardCharsets.UTF_8), reply });
			if (System.getProperty("stub.log") != null)
				System.err.println("server stand-in: " + host + path + " <" + (req == null ? "?" : req.getTagName())
						+ (secure ? "> (3DES)" : ">") + (reply == null ? " -> 404" : ""));
			if (reply == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				byte[] b = reply.getBytes(StandardCharsets.UTF_8);
				if (secure) send(ex, 200, "application/octet-stream", crypt(true, b));
				else send(ex, 200, "text/xml; charset=utf-8", b);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
	}

	private void get(HttpExchange ex, String host, String path) throws IOException {
		if (host.equals("img.mapguide.example") && path.matches("/[\\w.-]+\\.png")) {
			if (failOnce.remove(path.substring(1))) { send(ex, 500, "text/plain", new byte[0]); return; }
			File f = new File(data.dir, "img" + path);
			if (f.isFile()) { send(ex, 200, "image/png", Files.readAllBytes(f.toPath())); return; }
		} else if (host.equals("www.mapvendor.example") && path.matches("/promotions/market-[\\w-]*\\.xml")) {
			List<Promo> items = new ArrayList<>();
			for (Market m : data.markets) if (m.promo != null) items.add(m.promo);
			send(ex, 200, "text/xml; charset=utf-8", rss("Promotions", items).getBytes(StandardCharsets.UTF_8));
			return;
		} else if (host.startsWith("user.") && path.startsWith("/lan/legal.")) {
			send(ex, 200, "text/plain; charset=utf-8", data.terms.getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 404, "text/plain", new byte[0]);
	}

	/** Dispatch on host, path and root element; null = not served (404). */
	private String post(String host, String path, Element req, String sid) {
		String root = req.getTagName();
		if (marketHosts.contains(host) || DETAIL_HOSTS.contains(host)) {
			switch (path + " " + root) {
			case "/interface/mapsservice.aspx market": return shops(req);
			case "/interface/mapsservice.aspx map": return map(req);
			case "/interface/mapsservice.aspx rsspro": return shopPromotions(req);
			case "/interface/mapsservice.aspx rssitem": return marketProducts(req);
			case "/interface/mapsservice.aspx detail": return detail(req);
			case "/interface/mapsservice.aspx promotion": return document("promotion", data.promos.get(req.getAttribute("id")));
			case "/interface/mapsservice.aspx products": return document("products", data.products.get(req.getAttribute("id")));
			case "/interface/mapsservice.aspx leadboard": return leadboard(req);
			case "/interface/mapsservice.aspx shopmark": return shopMarks(req);
			case "/interface/mapsservice.aspx setshopmark": return setShopMarks(req);
			case "/interface/discussservice.aspx criticism": return criticism(req);
			case "/interface/discussservice.aspx discuss": return discuss(req);
			case "/interface/Favorites.aspx favorite": return favourite(req);
			}
		}
		if (path.startsWith("/extramenu/") && path.endsWith(".aspx")
				&& (marketHosts.contains(host) || host.startsWith("user.")))
			return root.equals("extraform") ? submitForm(req, sid) : form(req, "http://" + host + path, sid);
		switch (host + " " + root) {
		case "version.mapguide.example lastver":
			return new Xml().el("lastver", latestVersion == null ? "" : latestVersion).toString();
		case "placelist.mapvendor.example homepage": return homepage(req);
		case "searchitem.data.example search": return catalogue("search", req);
		case "options.service.example searchoption": return catalogue("searchoption", req);
		case "type.example type": return catalogue("type", req);
		case "criitem.shopguide.example criticismitem": return catalogue("criticismitem", req);
		case "api.sample.example leadboarditem": return catalogue("leadboarditem", req);
		case "crifilter.service.example criticismfilter": return catalogue("criticismfilter", req);
		case "favorite.shopguide.example promotion":
		case "favorite.mapguide.example promotion": return favouritePromotions(req);
		case "lastnotice.mapguide.example lastnotice": return lastNotice(req);
		case "noticelist.mapguide.example noticelist": return noticeList();
		case "auth.example login": return sid == null ? null : login(req, sid);
		}
		return null;
	}

	// ---------------------------------------------------------------- catalogues and places

	/** Version model: an older client version gets the whole set, the current one nothing. */
	private String catalogue(String name, Element req) {
		Catalogue c = data.catalogues.get(name);
		int ver = intAttr(req, "ver");
		Xml x = new Xml().open(name, "ver", c.ver);
		if (ver < c.ver) {
			// the app ends an <update> of these two at </delete> (protocol.md §17.1): replace instead
			boolean replace = name.equals("criticismitem") || name.equals("leadboarditem");
			if (ver > 0 && replace) section(x, "delete", c.entries);
			section(x, "add", c.entries);
			if (ver > 0 && !replace) section(x, "update", c.entries);
		}
		return x.close(name).toString();
	}

	private static void section(Xml x, String name, List<Element> entries) {
		x.open(name);
		for (Element e : entries) x.copy(e, SERVER_ONLY);
		x.close(name);
	}

	private String homepage(Element req) {
		int ver = intAttr(req, "ver");
		Xml x = new Xml().open("homepage", "ver", data.placesVer);
		if (ver < data.placesVer) {
			for (String section : ver > 0 ? new String[] {"add", "update"} : new String[] {"add"}) {
				x.open(section);
				for (Market m : data.markets) {
					x.open("market", "id", m.id, "name", m.name, "addr", m.addr);
					if (!m.lx.isEmpty()) x.el("lx", ServerData.degrees(m.lx)).el("ly", ServerData.degrees(m.ly));
					x.content(m.attrs, NONE).close("market");
				}
				x.close(section);
			}
		}
		return x.close("homepage").toString();
	}

	private String shops(Element req) {
		Market m = data.market(req.getAttribute("id"));
		if (m == null) return new Xml().empty("market", "id", req.getAttribute("id")).toString();
		int ver = intAttr(req, "ver");
		boolean send = ver < m.shopVer;
		Xml x = new Xml().open("market", "id", m.id, "ver", m.shopVer, "count", send ? m.shops.size() : null);
		if (send) {
			for (String section : ver > 0 ? new String[] {"add", "update"} : new String[] {"add"}) {
				x.open(section);
				for (Shop s : m.shops)
					x.open("item", "id", s.id, "name", s.name, "discusstype", s.discusstype, "far", s.far)
							.el("type", s.type).content(s.info, NONE).close("item");
				x.close(section);
			}
		}
		return x.close("market").toString();
	}

	private String map(Element req) {
		Market m = data.market(req.getAttribute("id"));
		if (m == null) return new Xml().empty("map", "id", req.getAttribute("id")).toString();
		int ver = intAttr(req, "ver");
		boolean send = ver < m.mapVer;
		Xml x = new Xml().open("map", "id", m.id, "ver", m.mapVer, "count", send ? m.blocks.size() : null);
		if (send) {
			for (String section : ver > 0 ? new String[] {"add", "update"} : new String[] {"add"}) {
				x.open(section);
				for (Block b : m.blocks) {
					x.open("block", "mid", b.mid, "floor", b.floor, "layer", b.layer).empty("item", "sid", b.sid)
							.empty("x", "val", b.x).empty("y", "val", b.y);
					if (b.u != null || b.d != null || b.l != null || b.r != null)
						x.empty("key", "u", b.u, "d", b.d, "l", b.l, "r", b.r);
					x.el("img", ServerData.imgUrl(b.img)).close("block");
				}
				x.close(section);
			}
		}
		return x.close("map").toString();
	}

	// ---------------------------------------------------------------- RSS feeds and detail pages

	private static String rss(String title, List<Promo> items) {
		Xml x = new Xml().open("rss", "version", "2.0").open("channel").el("title", title);
		for (Promo p : items)
			x.open("item").el("title", p.title).el("link", ServerData.imgUrl(p.icon)).el("author", p.author)
					.el("category", p.category).el("comments", p.tab).el("description", p.id).close("item");
		return x.close("channel").close("rss").toString();
	}

	private String shopPromotions(Element req) {
		List<Promo> items = new ArrayList<>();
		Market m = data.market(req.getAttribute("id"));
		if (m != null) for (Shop s : m.shops) if (s.promo != null) items.add(s.promo);
		return rss("Shop promotions", items);
	}

	private String marketProducts(Element req) {
		List<Promo> items = new ArrayList<>();
		Market m = data.market(req.getAttribute("id"));
		if (m != null) for (Shop s : m.shops) items.addAll(s.products);
		return rss("Recommended", items);
	}

	private String favouritePromotions(Element req) {
		List<Promo> items = new ArrayList<>();
		for (Element i : ServerData.children(req, "item")) {
			Shop s = data.shops.get(i.getAttribute("sid"));
			if (s != null && s.promo != null && !items.contains(s.promo)) items.add(s.promo);
		}
		return rss("Favourites", items);
	}

	private String detail(Element req) {
		String sid = req.getAttribute("sid");
		Market m = data.market(sid);
		Shop s = data.shops.get(sid);
		Xml x = new Xml().open("detail");
		if (sid.equals("about")) x.content(data.about, NONE);
		else if (m != null) x.content(m.detail, NONE);
		else if (s != null) overall(x, s).content(s.detail, NONE);
		else x.el("txt", "No details for this place yet.");
		return x.close("detail").toString();
	}

	/** Averages of the grades the shop's comments hold, per rating item of its discusstype. */
	private Xml overall(Xml x, Shop s) {
		Xml items = new Xml();
		for (Element item : data.ratingItems(s.discusstype)) {
			String var = item.getAttribute("var");
			int sum = 0, n = 0;
			for (Comment c : comments)
				if (c.shop.equals(s.id) && c.grades.containsKey(var)) { sum += c.grades.get(var); n++; }
			if (n > 0)
				items.empty("item", "label", item.getAttribute("label"), "val", Math.round((float) sum / n), "type", item.getAttribute("type"));
		}
		String inner = items.toString();
		return inner.isEmpty() ? x : x.open("overall").raw(inner).close("overall");
	}

	private static String document(String root, Promo p) {
		Xml x = new Xml().open(root);
		if (p != null) x.content(p.content, NONE);
		else x.el("txt", "This offer is no longer available.");
		return x.close(root).toString();
	}

	// ---------------------------------------------------------------- comments, marks, rankings

	private String criticism(Element req) {
		String sid = req.getAttribute("sid"), ref = req.getAttribute("crid");
		// repeated filter element = any of its values; different elements = all of them
		Map<String, Set<String>> filter = new HashMap<>();
		for (Element f : ServerData.children(req))
			filter.computeIfAbsent(f.getTagName(), k -> new HashSet<>()).add(f.getTextContent().trim());
		List<Comment> match = new ArrayList<>();
		for (Comment c : comments) {
			if (!c.shop.equals(sid)) continue;
			if (filter.containsKey("critype") && !filter.get("critype").contains(c.critype)) continue;
			if (filter.containsKey("lan") && !filter.get("lan").contains(c.lan)) continue;
			match.add(c);
		}
		match.sort(Comparator.comparingInt((Comment c) -> c.crid).reversed());
		int before = ref.startsWith("<") ? intOf(ref.substring(1)) : Integer.MAX_VALUE;
		Xml x = new Xml().open("criticism", "total", match.size());
		int n = 0;
		for (Comment c : match) {
			if (c.crid >= before || n == PAGE) continue;
			n++;
			x.open("record", "crid", c.crid, "critype", c.critype, "date", c.date, "username", c.userName).el("text", c.text);
			for (Element item : data.ratingItems(data.shops.get(sid).discusstype))
				if (c.grades.containsKey(item.getAttribute("var")))
					x.empty("item", "label", item.getAttribute("label"), "val", c.grades.get(item.getAttribute("var")),
							"type", item.getAttribute("type"));
			x.close("record");
		}
		return x.close("criticism").toString();
	}

	private String discuss(Element req) {
		User u = users.get(req.getAttribute("userid"));
		Shop s = data.shops.get(req.getAttribute("sid"));
		Element textEl = ServerData.child(req, "text");
		String text = textEl == null ? "" : textEl.getTextContent().trim();
		String error = u == null ? "Please log in first." : s == null ? "Unknown shop."
				: text.length() < 10 ? "Please write at least 10 characters." : null;
		if (error != null) return new Xml().open("discuss").el("error", error).close("discuss").toString();
		Comment c = new Comment();
		c.crid = comments.stream().mapToInt(k -> k.crid).max().orElse(0) + 1;
		c.shop = s.id;
		c.user = u.id;
		c.userName = u.name;
		c.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		c.critype = req.getAttribute("critype");
		c.lan = req.getAttribute("lan");
		c.text = text;
		for (Element item : ServerData.children(req, "item"))
			for (Element r : data.ratingItems(s.discusstype))
				if (r.getAttribute("var").equals(item.getAttribute("var")) && !item.getAttribute("val").isEmpty())
					c.grades.put(r.getAttribute("var"), intOf(item.getAttribute("val")));
		comments.add(c);
		return new Xml().open("discuss").empty("success").close("discuss").toString();
	}

	/** The impressions of a shop, most given first, then the ones nobody gave yet. */
	private String shopMarks(Element req) {
		Map<String, Integer> counts = new LinkedHashMap<>(marks.getOrDefault(req.getAttribute("sid"), Map.of()));
		for (String l : data.markLabels) counts.putIfAbsent(l, 0);
		List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
		list.sort((a, b) -> b.getValue() - a.getValue());
		Xml x = new Xml().open("shopmark");
		for (Map.Entry<String, Integer> e : list) x.empty("item", "label", e.getKey(), "count", e.getValue());
		return x.close("shopmark").toString();
	}

	private String setShopMarks(Element req) {
		List<Element> items = ServerData.children(req, "item");
		Xml x = new Xml().open("setshopmark");
		if (data.shops.get(req.getAttribute("sid")) == null) x.el("error", "Unknown shop.");
		else if (items.isEmpty() || items.size() > 5) x.el("error", "Choose one to five impressions.");
		else {
			Map<String, Integer> m = marks.computeIfAbsent(req.getAttribute("sid"), k -> new LinkedHashMap<>());
			for (Element i : items) m.merge(i.getAttribute("label"), 1, Integer::sum);
			x.empty("success");
		}
		return x.close("setshopmark").toString();
	}

	private String favourite(Element req) {
		String shop = req.getTextContent().trim(), key = req.getAttribute("userid") + "|" + req.getAttribute("dev");
		Xml x = new Xml().open("favorite");
		if (data.shops.get(shop) == null) return x.el("error", "Unknown shop.").close("favorite").toString();
		if (req.getAttribute("action").equals("del")) {
			if (favourites.containsKey(key)) favourites.get(key).remove(shop);
		} else {
			favourites.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(shop);
		}
		return x.empty("success").close("favorite").toString();
	}

	private String leadboard(Element req) {
		Market m = data.market(req.getAttribute("id"));
		Element subject = ServerData.child(req, "subject");
		String rank = null;
		for (Element e : data.catalogues.get("leadboarditem").entries)
			if (subject != null && e.getAttribute("var").equals(subject.getAttribute("var"))) rank = e.getAttribute("rank");
		Map<String, Double> score = new HashMap<>();
		if (m != null && rank != null) {
			for (Shop s : m.shops) {
				if (s.pseudo) continue;
				double v = 0;
				if (rank.equals("favourites")) {
					for (Set<String> f : favourites.values()) if (f.contains(s.id)) v++;
				} else if (rank.equals("comments")) {
					for (Comment c : comments) if (c.shop.equals(s.id)) v++;
				} else if (rank.equals("grade")) {
					int sum = 0, n = 0;
					for (Comment c : comments)
						if (c.shop.equals(s.id))
							for (Element item : data.ratingItems(s.discusstype))
								if (item.getAttribute("type").equals("grade") && c.grades.containsKey(item.getAttribute("var"))) {
									sum += c.grades.get(item.getAttribute("var"));
									n++;
								}
					v = n == 0 ? 0 : (double) sum / n;
				}
				if (v > 0) score.put(s.id, v);
			}
		}
		List<String> ids = new ArrayList<>(score.keySet());
		ids.sort(Comparator.comparing((String id) -> -score.get(id)).thenComparing(id -> id));
		Xml x = new Xml().open("leadboard");
		for (String id : ids) x.empty("item", "sid", id);
		return x.close("leadboard").toString();
	}

	// ---------------------------------------------------------------- notices

	private String lastNotice(Element req) {
		Element newest = null;
		for (Element n : data.notices)
			if (newest == null || intAttr(n, "id") > intAttr(newest, "id")) newest = n;
		if (newest == null || intAttr(newest, "id") <= intAttr(req, "id")) return new Xml().empty("lastnotice").toString();
		return new Xml().copy(newest, NONE).toString();
	}

	private String noticeList() {
		List<Element> list = new ArrayList<>(data.notices);
		list.sort(Comparator.comparingInt((Element n) -> intAttr(n, "id")).reversed());
		Xml x = new Xml().open("noticelist");
		for (Element n : list) x.copy(n, NONE);
		return x.close("noticelist").toString();
	}

	// ---------------------------------------------------------------- login and extra forms (3DES)

	/** The cookie's session; a request without one gets a new session and a Set-Cookie. */
	private String session(HttpExchange ex) {
		String sid = null, cookie = ex.getRequestHeaders().getFirst("cookie");
		if (cookie != null)
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("SID") && !kv[1].isEmpty()) { sid = kv[1]; break; }
			}
		if (sid == null) {
			sid = token();
			ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid);
		}
		sessions.computeIfAbsent(sid, k -> new HashSet<>());
		return sid;
	}

	private String login(Element req, String sid) {
		if (ServerData.children(req).isEmpty()) {   // <login>random</login>: a salt for this session
			String salt = token();
			sessions.get(sid).add(salt);
			salts.put(salt, "0");
			return new Xml().open("login").el("salt", salt).close("login").toString();
		}
		String name = childText(req, "username"), pwd = childText(req, "pwd"), salt = childText(req, "salt");
		User u = null;
		for (User k : users.values()) if (k.name.equals(name)) u = k;
		String error = !sessions.get(sid).contains(salt) ? "Your session has expired. Please try again."
				: u == null || u.pwd == null || !u.pwd.equals(pwd) ? "Wrong user name or password." : null;
		if (error != null) return new Xml().open("login").el("error", error).close("login").toString();
		salts.put(salt, u.id);
		return new Xml().open("login").el("success", u.id, "dev", u.dev).close("login").toString();
	}

	/** Form fetch: the root element is the form's var. */
	private String form(Element req, String url, String sid) {
		String var = req.getTagName();
		Element f = data.forms.get(var);
		if (f == null) return null;
		Xml x = new Xml().open("extraform", "var", var).el("title", f.getAttribute("title"));
		switch (f.getAttribute("kind")) {
		case "register": {
			String token = token();
			salts.put(token, "0");
			if (sid != null) sessions.get(sid).add(token);
			x.el("instruction", f.getAttribute("instruction")).el("url", url).el("salt", token).content(f, NONE);
			break;
		}
		case "coupon": {
			User u = userOf(req);
			if (u == null) {
				x.el("instruction", f.getAttribute("login"));
				break;
			}
			String code = String.format("%s-%04d", f.getAttribute("prefix"), coupons.size() + 1);
			coupons.put(code, u.id);
			x.el("instruction", f.getAttribute("instruction").replace("{code}", code));
			qr(x, code);
			break;
		}
		default:
			x.el("instruction", f.getAttribute("instruction")).el("url", url).content(f, NONE);
		}
		return x.close("extraform").toString();
	}

	/** Form submit: root extraform, its var names the form. Refusals are a bare error root. */
	private String submitForm(Element req, String sid) {
		Element f = data.forms.get(req.getAttribute("var"));
		if (f == null) return new Xml().el("error", "Unknown form.").toString();
		Map<String, String> vals = new LinkedHashMap<>();
		for (Element e : ServerData.children(req, "field")) vals.put(e.getAttribute("var"), e.getAttribute("val"));
		for (Element field : ServerData.children(f, "field"))
			if (ServerData.child(field, "required") != null && vals.getOrDefault(field.getAttribute("var"), "").trim().isEmpty())
				return new Xml().el("error", "Please fill in " + field.getAttribute("label") + ".").toString();
		switch (f.getAttribute("kind")) {
		case "register": {
			String token = req.getAttribute("salt"), name = vals.get("username").trim();
			if (!"0".equals(salts.get(token))) return new Xml().el("error", "This form has expired. Please open it again.").toString();
			for (User k : users.values())
				if (k.name.equals(name)) return new Xml().el("error", "The user name " + name + " is taken.").toString();
			User u = new User();
			u.id = "u" + nextUser;
			u.dev = "D" + nextUser++;
			u.name = name;
			u.pwd = vals.get("pwd");
			users.put(u.id, u);
			salts.put(token, u.id);
			return new Xml().open("register").el("success", u.id, "dev", u.dev).close("register").toString();
		}
		case "booking": {
			String done = f.getAttribute("done");
			for (Element field : ServerData.children(f, "field")) {
				String v = vals.getOrDefault(field.getAttribute("var"), "");
				for (Element o : ServerData.children(field, "option"))   // list-single sends the option var
					if (o.getAttribute("var").equals(v)) v = o.getAttribute("label");
				done = done.replace("{" + field.getAttribute("var") + "}", v);
			}
			vals.put("userid", req.getAttribute("userid"));
			vals.put("shop", req.getAttribute("sid"));
			bookings.add(vals);
			return new Xml().el("success", done).toString();
		}
		default:
			return new Xml().el("success", "Thank you.").toString();
		}
	}

	/** The user a form request comes from: its session token (salt) or its user id; nobody for user id 0. */
	private User userOf(Element req) {
		if ("0".equals(req.getAttribute("userid"))) return null;
		String byToken = salts.get(req.getAttribute("salt"));
		if (byToken != null && users.containsKey(byToken)) return users.get(byToken);
		return users.get(req.getAttribute("userid"));
	}

	/** The app's QR grammar: w*h modules row by row, MSB first, bit 0 = black, 1 = white. */
	private static void qr(Xml x, String text) {
		BitMatrix m;
		try {
			m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 2));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		int w = m.getWidth(), h = m.getHeight();
		byte[] bits = new byte[(w * h + 7) / 8];
		Arrays.fill(bits, (byte) 0xff);
		for (int y = 0; y < h; y++)
			for (int i = 0; i < w; i++)
				if (m.get(i, y)) bits[(y * w + i) >> 3] &= (byte) ~(0x80 >> ((y * w + i) & 7));
		x.open("qr", "w", w, "h", h).el("binval", Base64.getEncoder().encodeToString(bits)).close("qr");
	}

	// ---------------------------------------------------------------- helpers

	/** 3DES as the app's utils/Encrypt: DESede, CBC, zero IV, PKCS7 padding. Decrypt failures give null. */
	static byte[] crypt(boolean encrypt, byte[] in) {
		if (!encrypt && (in.length == 0 || in.length % 8 != 0)) return null;
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
		c.init(encrypt, new KeyParameter(DES_KEY));
		byte[] out = new byte[c.getOutputSize(in.length)];
		try {
			int n = c.processBytes(in, 0, in.length, out, 0);
			n += c.doFinal(out, n);
			return Arrays.copyOf(out, n);
		} catch (Exception e) {
			return null;
		}
	}

	/** The app's Method.HMac_MD5: lowercase hex of HMAC-MD5 with the hex-decoded key. */
	static String hmacMd5(String key, String text) {
		HMac mac = new HMac(new MD5Digest());
		mac.init(new KeyParameter(Hex.decode(key)));
		byte[] b = text.getBytes();
		mac.update(b, 0, b.length);
		byte[] res = new byte[mac.getMacSize()];
		mac.doFinal(res, 0);
		return new String(Hex.encode(res), StandardCharsets.US_ASCII);
	}

	private static Element parse(byte[] body) {
		if (body == null) return null;
		int i = 0;
		while (i < body.length && Character.isWhitespace(body[i])) i++;
		if (i == body.length || body[i] != '<') return null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler());
			return b.parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	private String token() {
		return String.format("%08x", random.nextInt());
	}

	private static String childText(Element e, String name) {
		Element c = ServerData.child(e, name);
		return c == null ? "" : c.getTextContent().trim();
	}

	private static int intAttr(Element e, String name) {
		return intOf(e.getAttribute(name));
	}

	private static int intOf(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
