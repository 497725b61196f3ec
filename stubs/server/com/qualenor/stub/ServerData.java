// Stand-in for the app's servers: the data they answer from, read from stubs/data/server-data.xml,
// and the compact XML writer their answers are built with. Used by ServerReplacement.
package com.qualenor.stub;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads the data file once in load, handing each top-level element to its field by tag and
 * throwing on an unknown tag; market parsing reads the criticismitem catalogue, and the type
 * catalogue for entrance and shop blocks, so these must precede places. Each market gets, in
 * order, a pseudo-shop and background block per floor, two pseudo-shops and blocks per entrance,
 * then its real shops, whose promotions and products are indexed by id. Block neighbours, given as
 * shop ids, become the mid of that shop's block on the same floor, or null. Xml appends to one
 * builder, dropping null-valued attributes.
 */
final class ServerData {
	static final String IMG_URL = "http://img.mapguide.example/";
	// layer words of map blocks (see the app's Map class): background, normal, selectable, fill
	static final int BG = 0x2800, NORMAL = 0x5000, SELECTABLE = 0x20000, FILLCOLOR = 0x80000;
	static final int EXT_ENTRANCE = 2, EXT_MARK = 4;

	static final class Catalogue {
		final String name;
		final int ver;
		final List<Element> entries;
		Catalogue(String name, int ver, List<Element> entries) { this.name = name; this.ver = ver; this.entries = entries; }
	}

	static final class Market {
		String id, name, addr, lx, ly;
		int shopVer, mapVer;
		Element attrs, detail;
		Promo promo;
		final Map<String, String> floors = new LinkedHashMap<>();  // floor id -> label
		final List<Shop> shops = new ArrayList<>();                // pseudo-shops first
		final List<Block> blocks = new ArrayList<>();
	}

	static final class Shop {
		String id, name, discusstype, type, far;
		boolean pseudo;       // floor or entrance: not a real shop
		Element info, detail;
		Promo promo;
		Market market;
		final List<Promo> products = new ArrayList<>();
		String[] types() { return type.split(","); }
	}

	static final class Block {
		String mid, floor, sid, img, u, d, l, r;
		int x, y, layer;
	}

	/** A promotion or a recommended product: one RSS item and one detail document. */
	static final class Promo {
		String id, title, icon, category, tab, author;
		Element content;
	}

	final File dir;
	String appVersion;
	final Map<String, Catalogue> catalogues = new LinkedHashMap<>();
	int placesVer;
	final List<Market> markets = new ArrayList<>();
	final Map<String, Shop> shops = new LinkedHashMap<>();      // real shops by id
	final Map<String, Promo> promos = new LinkedHashMap<>();    // promotions by id
	final Map<String, Promo> products = new LinkedHashMap<>();  // products by id
	Element about;
	String terms;
	final List<Element> notices = new ArrayList<>();
	String hmacKey;
	final List<Element> users = new ArrayList<>(), comments = new ArrayList<>(), favourites = new ArrayList<>(),
			marks = new ArrayList<>();
	final List<String> markLabels = new ArrayList<>();
	final Map<String, Element> forms = new LinkedHashMap<>();

	private ServerData(File dir) { this.dir = dir; }

	static ServerData load(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setIgnoringComments(true);
		Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
		ServerData d = new ServerData(file.getAbsoluteFile().getParentFile());
		d.appVersion = root.getAttribute("appversion");
		for (Element e : children(root)) {
			switch (e.getTagName()) {
			case "catalogue":
				d.catalogues.put(e.getAttribute("name"), new Catalogue(e.getAttribute("name"),
						Integer.parseInt(e.getAttribute("ver")), children(e)));
				break;
			case "places":
				d.placesVer = Integer.parseInt(e.getAttribute("ver"));
				for (Element m : children(e, "market")) d.markets.add(d.market(m));
				break;
			case "about": d.about = e; break;
			case "terms": d.terms = e.getTextContent().trim(); break;
			case "notice": d.notices.add(e); break;
			case "users": d.hmacKey = e.getAttribute("hmackey"); d.users.addAll(children(e, "user")); break;
			case "comment": d.comments.add(e); break;
			case "favourite": d.favourites.add(e); break;
			case "mark": d.marks.add(e); break;
			case "marklabel": d.markLabels.add(e.getTextContent().trim()); break;
			case "form": d.forms.put(e.getAttribute("var"), e); break;
			default: throw new IllegalArgumentException("unknown data element " + e.getTagName());
			}
		}
		return d;
	}

	private Market market(Element e) {
		Market m = new Market();
		m.id = e.getAttribute("id");
		m.name = e.getAttribute("name");
		m.addr = e.getAttribute("addr");
		m.lx = e.getAttribute("lx");
		m.ly = e.getAttribute("ly");
		m.shopVer = Integer.parseInt(e.getAttribute("shopver"));
		m.mapVer = Integer.parseInt(e.getAttribute("mapver"));
		m.attrs = child(e, "attrs");
		m.detail = child(e, "detail");
		Element p = child(e, "promotion");
		if (p != null) m.promo = promo(p, m.id, promos);
		String defaultDiscuss = defaultDiscusstype();
		for (Element fl : children(e, "floor")) {
			String floor = fl.getAttribute("id");
			m.floors.put(floor, fl.getAttribute("name"));
			m.shops.add(pseudo(m, floor, fl.getAttribute("name"), "0", defaultDiscuss));
			Block b = new Block();
			b.mid = m.id + "_" + floor + "_bg";
			b.sid = b.mid;            // a background is no shop
			b.floor = floor;
			b.img = fl.getAttribute("img");
			b.layer = BG;
			m.blocks.add(b);
		}
		// an entrance joins two floors: its block on floor A belongs to shop "B|key" and back
		for (Element en : children(e, "entrance")) {
			List<Element> bl = children(en, "block");
			String key = en.getAttribute("key");
			for (int i = 0; i < 2; i++) {
				Element here = bl.get(i), there = bl.get(1 - i);
				Shop s = pseudo(m, there.getAttribute("floor") + "|" + key, en.getAttribute("name"),
						en.getAttribute("type"), defaultDiscuss);
				m.shops.add(s);
				m.blocks.add(block(here, m.id + "_" + key + "_" + here.getAttribute("floor"), s));
			}
		}
		for (Element se : children(e, "shop")) {
			Shop s = new Shop();
			s.id = se.getAttribute("id");
			s.name = se.getAttribute("name");
			s.discusstype = se.getAttribute("discusstype");
			s.type = se.getAttribute("type");
			s.far = se.hasAttribute("far") ? se.getAttribute("far") : null;
			s.info = child(se, "info");
			s.detail = child(se, "detail");
			s.market = m;
			Element sp = child(se, "promotion");
			if (sp != null) s.promo = promo(sp, s.id, promos);
			for (Element pr : children(se, "product")) s.products.add(promo(pr, s.id, products));
			m.shops.add(s);
			shops.put(s.id, s);
			List<Element> bl = children(se, "block");
			for (int i = 0; i < bl.size(); i++)
				m.blocks.add(block(bl.get(i), s.id + "_" + bl.get(i).getAttribute("floor") + (i == 0 ? "" : "_" + i), s));
		}
		// neighbours are written as shop ids: each becomes that shop's block on the same floor
		for (Block b : m.blocks) {
			b.u = neighbour(m, b, b.u);
			b.d = neighbour(m, b, b.d);
			b.l = neighbour(m, b, b.l);
			b.r = neighbour(m, b, b.r);
		}
		return m;
	}

	private static String neighbour(Market m, Block from, String sid) {
		if (sid == null) return null;
		for (Block b : m.blocks)
			if (b.sid.equals(sid) && b.floor.equals(from.floor)) return b.mid;
		return null;
	}

	private Shop pseudo(Market m, String id, String name, String type, String discusstype) {
		Shop s = new Shop();
		s.id = id;
		s.name = name;
		s.type = type;
		s.discusstype = discusstype;
		s.pseudo = true;
		s.market = m;
		return s;
	}

	private Block block(Element e, String mid, Shop s) {
		Block b = new Block();
		b.mid = mid;
		b.sid = s.id;
		b.floor = e.getAttribute("floor");
		b.x = Integer.parseInt(e.getAttribute("x"));
		b.y = Integer.parseInt(e.getAttribute("y"));
		b.img = e.getAttribute("img");
		int ext = 0;
		for (String t : s.types()) ext |= typeExt(t);
		b.layer = e.hasAttribute("layer") ? Integer.parseInt(e.getAttribute("layer"))
				: (ext & (EXT_MARK | EXT_ENTRANCE)) != 0 ? NORMAL | SELECTABLE : NORMAL | SELECTABLE | FILLCOLOR;
		b.u = e.hasAttribute("u") ? e.getAttribute("u") : null;
		b.d = e.hasAttribute("d") ? e.getAttribute("d") : null;
		b.l = e.hasAttribute("l") ? e.getAttribute("l") : null;
		b.r = e.hasAttribute("r") ? e.getAttribute("r") : null;
		return b;
	}

	private static Promo promo(Element e, String author, Map<String, Promo> into) {
		Promo p = new Promo();
		p.id = e.getAttribute("id");
		p.title = e.getAttribute("title");
		p.icon = e.hasAttribute("icon") ? e.getAttribute("icon") : e.getAttribute("img");
		p.category = e.hasAttribute("category") ? e.getAttribute("category") : null;
		p.tab = e.hasAttribute("tab") ? e.getAttribute("tab") : null;
		p.author = author;
		p.content = e;
		into.put(p.id, p);
		return p;
	}

	int typeExt(String id) {
		for (Element t : catalogues.get("type").entries)
			if (t.getAttribute("id").equals(id)) return t.hasAttribute("ext") ? Integer.parseInt(t.getAttribute("ext")) : 0;
		return 0;
	}

	private String defaultDiscusstype() {
		return catalogues.get("criticismitem").entries.get(0).getAttribute("discusstype");
	}

	/** Rating items (criticismitem entries) of a discusstype, in catalogue order. */
	List<Element> ratingItems(String discusstype) {
		List<Element> res = new ArrayList<>();
		for (Element i : catalogues.get("criticismitem").entries)
			if (i.getAttribute("discusstype").equals(discusstype)) res.add(i);
		return res;
	}

	Market market(String id) {
		for (Market m : markets) if (m.id.equals(id)) return m;
		return null;
	}

	/** Decimal degrees with exactly six decimals, as the app's map pins need. */
	static String degrees(String s) {
		return new BigDecimal(s.trim()).setScale(6, RoundingMode.HALF_UP).toPlainString();
	}

	static String imgUrl(String name) {
		return name.startsWith("http://") ? name : IMG_URL + name;
	}

	static List<Element> children(Element e) {
		List<Element> res = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) res.add((Element) n);
		return res;
	}

	static List<Element> children(Element e, String name) {
		List<Element> res = new ArrayList<>();
		for (Element c : children(e)) if (c.getTagName().equals(name)) res.add(c);
		return res;
	}

	static Element child(Element e, String name) {
		for (Element c : children(e)) if (c.getTagName().equals(name)) return c;
		return null;
	}

	/** Compact XML: no whitespace between tags (the app's parsers read it as text). */
	static final class Xml {
		private final StringBuilder sb = new StringBuilder();

		Xml open(String name, Object... kv) { start(name, kv); sb.append('>'); return this; }

		Xml empty(String name, Object... kv) { start(name, kv); sb.append("/>"); return this; }

		Xml close(String name) { sb.append("</").append(name).append('>'); return this; }

		Xml text(String s) { esc(s, false); return this; }

		Xml raw(String xml) { sb.append(xml); return this; }

		/** An element with text, written empty when the text is empty; nothing when it is null. */
		Xml el(String name, String text, Object... kv) {
			if (text == null) return this;
			return text.isEmpty() ? empty(name, kv) : open(name, kv).text(text).close(name);
		}

		private void start(String name, Object... kv) {
			sb.append('<').append(name);
			for (int i = 0; i + 1 < kv.length; i += 2) {
				if (kv[i + 1] == null) continue;
				sb.append(' ').append(kv[i]).append("=\"");
				esc(String.valueOf(kv[i + 1]), true);
				sb.append('"');
			}
		}

		/** Copies the children of a data element; img/link texts become image URLs. */
		Xml content(Element e, Set<String> skipAttrs) {
			if (e != null) for (Element c : children(e)) copy(c, skipAttrs);
			return this;
		}

		Xml copy(Element e, Set<String> skipAttrs) {
			List<Object> kv = new ArrayList<>();
			NamedNodeMap at = e.getAttributes();
			for (int i = 0; i < at.getLength(); i++) {
				if (skipAttrs.contains(at.item(i).getNodeName())) continue;
				kv.add(at.item(i).getNodeName());
				kv.add(at.item(i).getNodeValue());
			}
			Object[] a = kv.toArray();
			List<Element> kids = children(e);
			String text = e.getTextContent().trim();
			if (!kids.isEmpty()) {
				open(e.getTagName(), a);
				for (Element k : kids) copy(k, skipAttrs);
				close(e.getTagName());
			} else if (text.isEmpty()) {
				empty(e.getTagName(), a);
			} else {
				String name = e.getTagName();
				el(name, name.equals("img") || name.equals("link") ? imgUrl(text) : text, a);
			}
			return this;
		}

		private void esc(String s, boolean attr) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append(attr ? "&quot;" : "\""); break;
				default: sb.append(c);
				}
			}
		}

		@Override
		public String toString() { return sb.toString(); }
	}
}
