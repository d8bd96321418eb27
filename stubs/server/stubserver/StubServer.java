/*
 * Answers the app's outside HTTP requests from one JDK HttpServer on the loopback address, where
 * the full original URL arrives as the request path. handle splits it into host, path and query,
 * applies any pending test hook (failNext, garbleNext, answerNext), then hands it to answer, which
 * routes by host or path to a builder that computes the reply. Unlike the real services, nothing
 * is live: prices, histories, intraday bars, statements, news and tweets are all derived from the
 * rows of market-data.txt and the Hong Kong clock, and no request is checked for sign-in.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the outside servers the app reads (the qt.gtimg.cn quotes feed, Yahoo Finance and
 * its RapidAPI endpoints, etnet dividends, indexq.org, the Yahoo advances page and market time,
 * Google News and Yahoo RSS, Yahoo chart images, the Twitter user timeline). A plain JDK HttpServer
 * on 127.0.0.1, started in the JVM of the tests and the launcher; UrlRouting sends the app's http
 * and https URLs to it unchanged. Every answer is computed per request from market-data.txt
 * (beside this file) and the request's symbols, query, range, interval, screener id and dates,
 * in the format the app's parsing code reads.
 */
public final class StubServer {

	private static final ZoneId HK = ZoneId.of("Asia/Hong_Kong");
	private static final Charset GBK = Charset.forName("GBK");
	private static HttpServer server;
	private static Map<String, List<String[]>> data;
	/**
	 * Test hooks with no counterpart in the real services: failures maps a URL prefix to
	 * {remaining count, status} and bodies maps a prefix to a one-shot body; both keep insertion
	 * order, so when several prefixes match, the first one registered wins.
	 */
	private static final Map<String, int[]> failures = new LinkedHashMap<>();
	private static final Map<String, String> bodies = new LinkedHashMap<>();

	private StubServer() {
	}

	/** Starts the server once per class loader and routes http/https URLs to it; returns the port. */
	public static synchronized int start() {
		if (server == null) {
			try {
				data = load();
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				}));
				server.createContext("/", StubServer::handle);
				// started from a daemon thread, so its dispatcher thread is a daemon too
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException("stub server did not start", e);
			}
		}
		System.setProperty("stubserver.port", String.valueOf(server.getAddress().getPort()));
		UrlRouting.install();
		return server.getAddress().getPort();
	}

	/** The next {@code times} requests whose host+path or path starts with prefix answer 500. */
	public static synchronized void failNext(String prefix, int times) {
		failures.put(prefix, new int[] { times, 500 });
	}

	/** The next {@code times} requests matching prefix answer 200 with a body no parser reads. */
	public static synchronized void garbleNext(String prefix, int times) {
		failures.put(prefix, new int[] { times, 200 });
	}

	/** The next request matching prefix answers 200 with this body (a feed's quirk a test gives). */
	public static synchronized void answerNext(String prefix, String body) {
		bodies.put(prefix, body);
	}

	private static synchronized String body(String hostPath, String path) {
		for (String prefix : bodies.keySet())
			if (hostPath.startsWith(prefix) || path.startsWith(prefix))
				return bodies.remove(prefix);
		return null;
	}

	private static synchronized int failure(String hostPath, String path) {
		for (Map.Entry<String, int[]> e : failures.entrySet()) {
			int[] f = e.getValue();
			if (f[0] > 0 && (hostPath.startsWith(e.getKey()) || path.startsWith(e.getKey()))) {
				f[0]--;
				return f[1];
			}
		}
		return 0;
	}

	private static Map<String, List<String[]>> load() throws IOException {
		InputStream found = StubServer.class.getResourceAsStream("market-data.txt");
		Map<String, List<String[]>> map = new HashMap<>();
		try (InputStream in = found != null ? found : new FileInputStream("stubs/server/stubserver/market-data.txt")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					String[] f = line.split("\\|", -1);
					map.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
				}
			}
		}
		return map;
	}

	private static List<String[]> rows(String kind) {
		return data.getOrDefault(kind, new ArrayList<>());
	}

	// ---- requests ----

	private static final class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Answer(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Answer a;
		try {
			String url = decode(ex.getRequestURI().getRawPath().substring(1));
			String rest = url.substring(url.indexOf("://") + 3);
			int q = rest.indexOf('?');
			String hostPath = q < 0 ? rest : rest.substring(0, q);
			int slash = hostPath.indexOf('/');
			String host = (slash < 0 ? hostPath : hostPath.substring(0, slash)).replaceFirst(":\\d+$", "");
			String path = slash < 0 ? "/" : hostPath.substring(slash);
			Map<String, String> query = new HashMap<>();
			if (q >= 0)
				for (String pair : rest.substring(q + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						query.putIfAbsent(pair.substring(0, eq), decode(pair.substring(eq + 1)));
				}
			int failure = failure(host + path, path);
			String body = body(host + path, path);
			if (body != null)
				a = new Answer(200, "application/json", body);
			else if (failure == 500)
				a = new Answer(500, "text/plain", "Internal Server Error");
			else if (failure == 200)
				a = new Answer(200, "text/plain", "<!-- garbled --> {\"unexpected\": [1, 2");
			else
				a = answer(host, path, query);
		} catch (RuntimeException e) {
			a = new Answer(500, "text/plain", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", a.type);
		ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(a.body);
		}
	}

	private static Answer answer(String host, String path, Map<String, String> q) {
		if (host.equals("qt.gtimg.cn"))
			return quotesFeed(path.substring(path.indexOf('=') + 1));
		if (host.equals("www.indexq.org"))
			return html(indexTables());
		if (host.equals("chart.finance.yahoo.com"))
			return chartImage(q.get("s"), q.getOrDefault("t", "1d"), q.getOrDefault("z", "m"));
		if (host.equals("news.google.com"))
			return googleNews(q);
		if (host.equals("api.twitter.com") && path.equals("/1.1/statuses/user_timeline.json"))
			return tweets(q);
		if (path.startsWith("/v1/finance/search"))
			return json(search(q.getOrDefault("q", ""), num(q.get("quotesCount"), 6)));
		if (path.startsWith("/v1/finance/screener/predefined/saved"))
			return json(screener(q.getOrDefault("scrIds", ""), num(q.get("count"), 25)));
		if (path.startsWith("/v8/finance/chart/"))
			return chart(decode(path.substring("/v8/finance/chart/".length())), q.getOrDefault("range", "1d"),
					q.getOrDefault("interval", "1d"));
		if (path.startsWith("/stock/v2/get-"))
			return bySymbol(q.get("symbol"), StubServer::statements);
		if (path.startsWith("/stock/v3/get-profile"))
			return bySymbol(q.get("symbol"), StubServer::profile);
		if (path.startsWith("/stock/v4/get-statistics"))
			return bySymbol(q.get("symbol"), StubServer::statistics);
		if (path.startsWith("/market/v2/get-quotes"))
			return json(yahooQuotes(q.getOrDefault("symbols", "")));
		if (path.endsWith("/stocks/realtime/quote_dividend.php"))
			return html(dividends(q.getOrDefault("code", ""), path.startsWith("/www/tc/")));
		if (path.equals("/advances"))
			return html(advances());
		if (path.endsWith("/finance.market-time"))
			return json(marketTime());
		if (path.equals("/rss/headline"))
			return rss(news(q.getOrDefault("s", ""), null, null), q.getOrDefault("lang", "").startsWith("zh"),
					false);
		return new Answer(404, "text/plain", "Not Found: " + host + path);
	}

	private static Answer json(String body) {
		return new Answer(200, "application/json;charset=utf-8", body);
	}

	private static Answer html(String body) {
		return new Answer(200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
	}

	private static Answer bySymbol(String symbol, java.util.function.Function<Inst, String> f) {
		Inst i = find(symbol);
		if (i == null || i.stock == null)
			return new Answer(404, "application/json", "{\"quoteSummary\":{\"result\":null,\"error\":{\"code\":"
					+ "\"Not Found\",\"description\":\"Quote not found for ticker symbol: " + symbol + "\"}}}");
		return json(f.apply(i));
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	// ---- instruments: stocks and indexes with their day figures ----

	private static final class Inst {
		String[] stock, index;
		String symbol, code, en, zh, exchange;
		double price, prev, open, high, low, volume, turnover;
		List<Double> closes; // the days before today, oldest first; null for a lost day

		double change() {
			return price - prev;
		}

		double pct() {
			return prev == 0 ? 0 : (price - prev) / prev * 100;
		}
	}

	private static List<Inst> instruments() {
		List<Inst> all = new ArrayList<>();
		for (String[] s : rows("stock")) {
			Inst i = new Inst();
			i.stock = s;
			i.code = s[1];
			i.symbol = s[1] + ".HK";
			i.en = s[2];
			i.zh = s[3];
			i.exchange = "HKG";
			i.price = d(s[4]);
			i.open = d(s[5]);
			i.high = d(s[6]);
			i.low = d(s[7]);
			i.volume = d(s[8]);
			i.turnover = d(s[9]);
			all.add(i);
		}
		for (String[] s : rows("index")) {
			Inst i = new Inst();
			i.index = s;
			i.symbol = s[1];
			i.code = s[3];
			i.en = s[4];
			i.zh = s[5];
			i.price = d(s[6]);
			i.prev = d(s[7]);
			i.volume = d(s[8]);
			i.exchange = s[9];
			all.add(i);
		}
		for (Inst i : all) {
			for (String[] h : rows("hist"))
				if (h[1].equals(i.symbol) || h[1].equals(i.code)) {
					i.closes = new ArrayList<>();
					for (String c : h[2].split(" "))
						i.closes.add(c.equals("null") ? null : d(c));
					for (Double c : i.closes)
						if (c != null)
							i.prev = c;
				}
			if (i.index != null) {
				i.open = i.prev;
				i.high = Math.max(i.price, i.prev) * 1.003;
				i.low = Math.min(i.price, i.prev) * 0.997;
			}
		}
		return all;
	}

	/** Finds "0005.HK", "5.HK", "HKG:5", "5", "0005" or an index symbol such as "^HSI". */
	private static Inst find(String symbol) {
		if (symbol == null)
			return null;
		String s = symbol.replaceFirst("^HKG:", "").replaceFirst("(?i)\\.HK$", "");
		for (Inst i : instruments()) {
			if (i.stock != null ? s.matches("\\d+") && Integer.parseInt(s) == Integer.parseInt(i.code)
					: i.symbol.equalsIgnoreCase(symbol))
				return i;
		}
		return null;
	}

	private static double d(String s) {
		return Double.parseDouble(s);
	}

	private static String f(double v, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", v);
	}

	/** 1.23B style, as Yahoo's "fmt" values. */
	private static String big(double v) {
		double a = Math.abs(v);
		return a >= 1e12 ? f(v / 1e12, 2) + "T" : a >= 1e9 ? f(v / 1e9, 2) + "B" : a >= 1e6 ? f(v / 1e6, 2) + "M"
				: a >= 1e4 ? f(v / 1e3, 2) + "k" : f(v, 2);
	}

	private static String js(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String rawFmt(double raw, String fmt) {
		return "{\"raw\":" + BigDecimal.valueOf(raw).stripTrailingZeros().toPlainString() + ",\"fmt\":" + js(fmt) + "}";
	}

	// ---- clock ----

	private static ZonedDateTime now() {
		return ZonedDateTime.now(HK);
	}

	/**
	 * Only weekends count as closed here; exchange holidays are not known, so lastTradingDay, the
	 * daily bars and the market-time message all treat a holiday weekday as a trading day.
	 */
	private static boolean tradingDay(LocalDate day) {
		return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
	}

	/** Today when it is a weekday and trading has begun, else the weekday before. */
	private static LocalDate lastTradingDay() {
		ZonedDateTime now = now();
		LocalDate day = now.toLocalDate();
		if (now.toLocalTime().isBefore(LocalTime.of(9, 30)))
			day = day.minusDays(1);
		while (!tradingDay(day))
			day = day.minusDays(1);
		return day;
	}

	private static long epoch(LocalDate day, LocalTime time) {
		return day.atTime(time).atZone(HK).toEpochSecond();
	}

	// ---- qt.gtimg.cn quotes feed ----

	/** One GBK line per known code, in request order: v_r_hk00005="100~name~00005~price~...". */
	private static Answer quotesFeed(String codes) {
		StringBuilder out = new StringBuilder();
		ZonedDateTime now = now();
		LocalDate day = lastTradingDay();
		LocalDateTime time = day.equals(now.toLocalDate()) && now.toLocalTime().isBefore(LocalTime.of(16, 8))
				? now.toLocalDateTime() : day.atTime(16, 8, 0);
		for (String code : codes.split(",")) {
			Inst i = null;
			for (Inst c : instruments())
				if (c.index != null ? code.equals(c.index[2])
						: code.matches("r_hk\\d+") && Integer.parseInt(code.substring(4)) == Integer.parseInt(c.code))
					i = c;
			if (i == null)
				continue;
			String[] v = new String[55];
			// Fields not set below stay "0", and a few are blanked, whatever the real feed would
			// carry in them.
			java.util.Arrays.fill(v, "0");
			v[0] = "v_" + code + "=\"" + (code.startsWith("r_hk") ? "100" : code.startsWith("us") ? "200" : "1");
			v[1] = i.zh;
			v[2] = i.stock != null ? "0" + i.code : i.code;
			v[3] = v[35] = f(i.price, 3);
			v[4] = f(i.prev, 3);
			v[5] = f(i.open, 3);
			v[6] = v[36] = f(i.volume, 0);
			v[29] = v[38] = v[40] = v[45] = v[47] = "";
			v[30] = time.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
			v[31] = f(i.change(), 3);
			v[32] = f(i.pct(), 2);
			v[33] = f(i.high, 3);
			v[34] = f(i.low, 3);
			v[37] = f(i.turnover, 3);
			v[43] = f((i.high - i.low) / i.prev * 100, 2);
			v[46] = i.en;
			if (i.stock != null) {
				v[39] = f(i.price / d(i.stock[10]), 2);
				v[44] = f(i.price * d(i.stock[11]) * 1e6 / 1e8, 2);
				v[48] = i.stock[12];
				v[49] = i.stock[13];
			} else {
				// an index's range: its history's and today's extremes
				double high = i.high, low = i.low;
				for (Double c : i.closes != null ? i.closes : new ArrayList<Double>())
					if (c != null) {
						high = Math.max(high, c);
						low = Math.min(low, c);
					}
				v[39] = v[44] = "";
				v[48] = f(high, 2);
				v[49] = f(low, 2);
			}
			out.append(String.join("~", v)).append("\";\n");
		}
		return new Answer(200, "text/html; charset=GBK", out.toString().getBytes(GBK));
	}

	// ---- Yahoo search, screener and quotes ----

	private static String search(String query, int count) {
		String lq = query.toLowerCase(Locale.ROOT);
		Predicate<String> hit = s -> !lq.isEmpty() && s.toLowerCase(Locale.ROOT).contains(lq);
		List<String> quotes = new ArrayList<>();
		for (Inst i : instruments())
			if (hit.test(i.symbol) || hit.test(i.en) || hit.test(i.zh)
					|| (i.stock != null && lq.matches("\\d{1,5}") && Integer.parseInt(lq) == Integer.parseInt(i.code)))
				quotes.add(searchQuote(i.exchange, i.symbol, i.en));
		for (String[] l : rows("listing"))
			if (hit.test(l[1]) || hit.test(l[3]))
				quotes.add(searchQuote(l[2], l[1], l[3]));
		return "{\"explains\":[],\"count\":" + Math.min(count, quotes.size()) + ",\"quotes\":["
				+ String.join(",", quotes.subList(0, Math.min(count, quotes.size()))) + "],\"news\":[]}";
	}

	private static String searchQuote(String exchange, String symbol, String name) {
		// Every hit is reported as EQUITY, indexes included, unlike Yahoo, which marks indexes as
		// INDEX; shortname and longname are the same English name.
		return "{\"exchange\":" + js(exchange) + ",\"shortname\":" + js(name) + ",\"quoteType\":\"EQUITY\",\"symbol\":"
				+ js(symbol) + ",\"longname\":" + js(name) + "}";
	}

	/** day_gainers: rising stocks by change % down; day_losers: falling ones, up; most_actives: by volume. */
	private static String screener(String id, int count) {
		List<Inst> stocks = new ArrayList<>();
		for (Inst i : instruments())
			if (i.stock != null)
				stocks.add(i);
		if (id.contains("gainers")) {
			stocks.removeIf(i -> i.change() <= 0);
			stocks.sort(Comparator.comparingDouble(i -> -i.pct()));
		} else if (id.contains("losers")) {
			stocks.removeIf(i -> i.change() >= 0);
			stocks.sort(Comparator.comparingDouble(Inst::pct));
		} else if (id.contains("actives")) {
			stocks.sort(Comparator.comparingDouble(i -> -i.volume));
		} else {
			return "{\"finance\":{\"result\":[],\"error\":null}}";
		}
		List<String> quotes = new ArrayList<>();
		for (Inst i : stocks.subList(0, Math.min(count, stocks.size())))
			quotes.add("{\"symbol\":" + js(i.symbol) + ",\"shortName\":" + js(i.en) + ",\"regularMarketChangePercent\":"
					+ rawFmt(i.pct(), f(i.pct(), 2) + "%") + ",\"regularMarketVolume\":" + rawFmt(i.volume, big(i.volume))
					+ "}");
		return "{\"finance\":{\"result\":[{\"id\":" + js(id) + ",\"count\":" + quotes.size() + ",\"quotes\":["
				+ String.join(",", quotes) + "]}],\"error\":null}}";
	}

	/** Stocks, indexes and currency pairs such as USDHKD=X (rates crossed through HKD), in request order. */
	private static String yahooQuotes(String symbols) {
		List<String> out = new ArrayList<>();
		for (String s : symbols.split(",")) {
			Inst i = find(s);
			if (i != null) {
				out.add(yahooQuote(i.symbol, i.en, i.exchange, i.price, i.prev, i.volume));
				continue;
			}
			if (!s.matches("[A-Z]{6}=X"))
				continue;
			String[] base = null, quote = null;
			for (String[] fx : rows("fx")) {
				if (fx[1].equals(s.substring(0, 3)))
					base = fx;
				if (fx[1].equals(s.substring(3, 6)))
					quote = fx;
			}
			if (base != null && quote != null)
				out.add(yahooQuote(s, s.substring(0, 3) + "/" + s.substring(3, 6), "CCY", d(base[2]) / d(quote[2]),
						d(base[3]) / d(quote[3]), 0));
		}
		return "{\"quoteResponse\":{\"result\":[" + String.join(",", out) + "],\"error\":null}}";
	}

	private static String yahooQuote(String symbol, String name, String exchange, double price, double prev, double volume) {
		return "{\"symbol\":" + js(symbol) + ",\"shortName\":" + js(name) + ",\"exchange\":" + js(exchange)
				+ ",\"regularMarketPrice\":" + plain(price) + ",\"regularMarketPreviousClose\":" + plain(prev)
				+ ",\"regularMarketChange\":" + plain(price - prev) + ",\"regularMarketChangePercent\":"
				+ plain((price - prev) / prev * 100) + ",\"regularMarketVolume\":" + f(volume, 0) + "}";
	}

	private static String plain(double v) {
		return BigDecimal.valueOf(v).setScale(6, java.math.RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString();
	}

	// ---- Yahoo chart ----

	/** One bar: time (epoch seconds), open, high, low, close (null: lost), volume. */
	private static final class Bar {
		long time;
		double open, high, low, volume;
		Double close;
		LocalDate day;
	}

	/** Daily bars: the history's days counted back over weekdays from the last trading day, then today's. */
	private static List<Bar> days(Inst i) {
		List<Bar> bars = new ArrayList<>();
		LocalDate day = lastTradingDay();
		for (int k = i.closes.size(); k >= 0; k--) {
			Bar b = new Bar();
			b.day = day;
			b.time = epoch(day, LocalTime.of(9, 30));
			if (k == i.closes.size()) {
				b.open = i.open;
				b.high = i.high;
				b.low = i.low;
				b.close = i.price;
				b.volume = i.volume;
			} else {
				b.close = i.closes.get(k);
				Double before = k > 0 ? i.closes.get(k - 1) : null;
				b.open = before != null ? before : b.close != null ? b.close : i.prev;
				double c = b.close != null ? b.close : b.open;
				b.high = Math.max(b.open, c) * 1.005;
				b.low = Math.min(b.open, c) * 0.995;
				// Past bars are shaped from closes alone: the open is the previous close, high and
				// low sit 0.5% outside open and close, and the volume cycles through ten fractions
				// of today's, e.g. k=3 gives 3*7%10=1, so 0.7+1/16 = 0.7625 of it.
				b.volume = Math.round(i.volume * (0.7 + (k * 7 % 10) / 16.0));
			}
			bars.add(0, b);
			do
				day = day.minusDays(1);
			while (!tradingDay(day));
		}
		return bars;
	}

	/** The bars of a range (1d, 5d: trading days; 1mo, 6mo, 1y, ytd, max: calendar) at an interval. */
	private static List<Bar> bars(Inst i, String range, String interval) {
		List<Bar> days = days(i);
		LocalDate last = days.get(days.size() - 1).day;
		LocalDate from = range.endsWith("mo") ? last.minusMonths(num(range.replace("mo", ""), 1))
				: range.endsWith("y") && !range.equals("ytd") ? last.minusYears(num(range.replace("y", ""), 1))
				: range.equals("ytd") ? last.withDayOfYear(1).minusDays(1) : LocalDate.MIN;
		if (range.endsWith("d") && !range.equals("ytd"))
			days = days.subList(Math.max(0, days.size() - num(range.replace("d", ""), 1)), days.size());
		else
			days.removeIf(b -> !b.day.isAfter(from));
		List<Bar> out = new ArrayList<>();
		if (interval.endsWith("m") && !interval.endsWith("mo") || interval.endsWith("h")) {
			int step = interval.endsWith("h") ? 60 * num(interval.replace("h", ""), 1) : num(interval.replace("m", ""), 5);
			for (Bar d : days) {
				double close = d.close != null ? d.close : d.open;
				int slots = 330 / step;
				double last1 = d.open;
				for (int k = 0; k < slots; k++) {
					int minute = k * step;
					Bar b = new Bar();
					// Intraday bars are invented: the 330 minutes of the 09:30-12:00 and
					// 13:00-16:00 sessions are cut into slots, and minutes from 150 on skip the
					// lunch hour (at 5m, slot 30 starts at 13:00); closes run linearly from the
					// day's open to its close, with a sine wobble of 20% of the day's range.
					b.time = epoch(d.day, LocalTime.of(9, 30).plusMinutes(minute >= 150 ? minute + 60 : minute));
					b.open = last1;
					b.close = d.open + (close - d.open) * (k + 1) / slots + (d.high - d.low) * 0.2 * Math.sin(k * 0.9);
					b.high = Math.max(b.open, b.close);
					b.low = Math.min(b.open, b.close);
					b.volume = Math.round(d.volume / slots);
					last1 = b.close;
					out.add(b);
				}
			}
			return out;
		}
		for (Bar d : days) {
			Bar g = out.isEmpty() ? null : out.get(out.size() - 1);
			boolean same = g != null && (interval.equals("1wk")
					? g.day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == d.day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
							&& Math.abs(g.day.toEpochDay() - d.day.toEpochDay()) < 7
					: interval.endsWith("mo") && g.day.getMonth() == d.day.getMonth() && g.day.getYear() == d.day.getYear());
			if (!same) {
				Bar b = new Bar();
				b.day = d.day;
				b.time = d.time;
				b.open = d.open;
				b.high = d.high;
				b.low = d.low;
				b.close = d.close;
				b.volume = d.volume;
				out.add(b);
			} else {
				g.high = Math.max(g.high, d.high);
				g.low = Math.min(g.low, d.low);
				g.close = d.close != null ? d.close : g.close;
				g.volume += d.volume;
			}
		}
		return out;
	}

	private static Answer chart(String symbol, String range, String interval) {
		Inst i = find(symbol);
		if (i == null || i.closes == null)
			return new Answer(404, "application/json", "{\"chart\":{\"result\":null,\"error\":{\"code\":\"Not Found\","
					+ "\"description\":\"No data found, symbol may be delisted\"}}}");
		List<Bar> bars = bars(i, range, interval);
		StringBuilder t = new StringBuilder(), o = new StringBuilder(), h = new StringBuilder(), l = new StringBuilder(),
				c = new StringBuilder(), v = new StringBuilder();
		for (Bar b : bars) {
			String sep = t.length() == 0 ? "" : ",";
			t.append(sep).append(b.time);
			o.append(sep).append(f(b.open, 3));
			h.append(sep).append(f(b.high, 3));
			l.append(sep).append(f(b.low, 3));
			c.append(sep).append(b.close == null ? "null" : f(b.close, 3));
			v.append(sep).append(f(b.volume, 0));
		}
		return json("{\"chart\":{\"result\":[{\"meta\":{\"currency\":\"HKD\",\"symbol\":" + js(i.symbol)
				+ ",\"regularMarketPrice\":" + f(i.price, 3) + ",\"chartPreviousClose\":" + f(i.prev, 3)
				+ ",\"dataGranularity\":" + js(interval) + ",\"range\":" + js(range) + "},\"timestamp\":[" + t
				+ "],\"indicators\":{\"quote\":[{\"open\":[" + o + "],\"high\":[" + h + "],\"low\":[" + l + "],\"close\":["
				+ c + "],\"volume\":[" + v + "]}]}}],\"error\":null}}");
	}

	/** A plain picture of the asked size (z: s small, m medium, l large) with the range's closes as a line. */
	private static Answer chartImage(String symbol, String t, String z) {
		Inst i = find(symbol);
		if (i == null || i.closes == null)
			return new Answer(404, "text/plain", "No chart for " + symbol);
		// The image is a white RGB PNG with one coloured pixel per column tracing the closes,
		// green when the last close is not below the first and red otherwise, and it has no axes
		// or text.
		int w = z.equals("l") ? 800 : 512, hgt = z.equals("l") ? 355 : 288;
		String[] ri = { "1d", "1d", "5m", "5d", "5d", "15m", "3m", "3mo", "1d", "6m", "6mo", "1d", "1y", "1y", "1d",
				"2y", "2y", "1wk", "5y", "5y", "1wk", "my", "max", "1mo" };
		String range = "1d", interval = "5m";
		for (int k = 0; k < ri.length; k += 3)
			if (ri[k].equals(t)) {
				range = ri[k + 1];
				interval = ri[k + 2];
			}
		List<Double> closes = new ArrayList<>();
		for (Bar b : bars(i, range, interval))
			if (b.close != null)
				closes.add(b.close);
		double min = closes.stream().mapToDouble(x -> x).min().orElse(0), max = closes.stream().mapToDouble(x -> x).max().orElse(1);
		byte[] rgb = new byte[w * hgt * 3];
		java.util.Arrays.fill(rgb, (byte) 255);
		boolean up = closes.isEmpty() || closes.get(closes.size() - 1) >= closes.get(0);
		for (int x = 0; x < w; x++) {
			double c = closes.isEmpty() ? 0 : closes.get(x * closes.size() / w);
			int y = (int) ((hgt - 1) * (1 - (max == min ? 0.5 : (c - min) / (max - min))));
			int p = (y * w + x) * 3;
			rgb[p] = (byte) (up ? 0 : 200);
			rgb[p + 1] = (byte) (up ? 150 : 0);
			rgb[p + 2] = 0;
		}
		return new Answer(200, "image/png", png(w, hgt, rgb));
	}

	private static byte[] png(int w, int h, byte[] rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					z.write(rgb, y * w * 3, w * 3);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(out);
			o.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream i = new DataOutputStream(ihdr);
			i.writeInt(w);
			i.writeInt(h);
			i.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(o, "IHDR", ihdr.toByteArray());
			chunk(o, "IDAT", raw.toByteArray());
			chunk(o, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream o, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(body);
		o.writeInt(body.length);
		o.writeBytes(type);
		o.write(body);
		o.writeInt((int) crc.getValue());
	}

	// ---- RapidAPI statements, profile, statistics ----

	/** Period ends, newest first: the last four year ends, or the last four quarter ends, before today. */
	private static List<LocalDate> periodEnds(boolean quarterly) {
		List<LocalDate> ends = new ArrayList<>();
		LocalDate today = now().toLocalDate();
		// Period ends are calendar quarters and years counted back from today, the same for every
		// company rather than each company's own fiscal ends; in May, for example, the latest
		// quarter end is 31 March.
		LocalDate end = quarterly ? today.withDayOfMonth(1).minusMonths((today.getMonthValue() - 1) % 3).minusDays(1)
				: LocalDate.of(today.getYear() - 1, 12, 31);
		for (int k = 0; k < 4; k++) {
			ends.add(end);
			end = quarterly ? end.plusDays(1).minusMonths(3).minusDays(1) : end.minusYears(1);
		}
		return ends;
	}

	/** All three statements, yearly and quarterly (the endpoints answer the page's whole store). */
	private static String statements(Inst i) {
		String[][] modules = { { "income", "incomeStatementHistory", "incomeStatementHistory" },
				{ "balance", "balanceSheetHistory", "balanceSheetStatements" },
				{ "cash", "cashflowStatementHistory", "cashflowStatements" } };
		List<String> out = new ArrayList<>();
		for (String[] m : modules)
			for (int quarterly = 0; quarterly < 2; quarterly++) {
				List<LocalDate> ends = periodEnds(quarterly == 1);
				List<String> periods = new ArrayList<>();
				for (int p = 0; p < 4; p++) {
					LocalDate e = ends.get(p);
					StringBuilder b = new StringBuilder("{\"maxAge\":1,\"endDate\":"
							+ rawFmt(e.atStartOfDay(ZoneOffset.UTC).toEpochSecond(), e.toString()));
					for (String[] fin : rows("fin"))
						if (fin[1].equals(i.code) && fin[2].equals(m[0])) {
							double v = d(fin[4 + quarterly].split(" ")[p]) * 1e6;
							b.append(",").append(js(fin[3])).append(":").append(rawFmt(v, big(v)));
						}
					periods.add(b.append("}").toString());
				}
				out.add(js(m[1] + (quarterly == 1 ? "Quarterly" : "")) + ":{" + js(m[2]) + ":["
						+ String.join(",", periods) + "],\"maxAge\":86400}");
			}
		return "{" + String.join(",", out) + ",\"price\":{\"symbol\":" + js(i.symbol) + ",\"currency\":\"HKD\"}}";
	}

	/** summaryProfile: summary, website and the company's officers. */
	private static String profile(Inst i) {
		StringBuilder b = new StringBuilder("{");
		for (String[] r : rows("profile"))
			if (r[1].equals(i.code))
				b.append("\"city\":\"Hong Kong\",\"country\":\"Hong Kong\",\"website\":").append(js(r[2])).append(",\"sector\":")
						.append(js(r[3])).append(",\"industry\":").append(js(r[4])).append(",\"fullTimeEmployees\":").append(r[5])
						.append(",\"longBusinessSummary\":").append(js(r[6])).append(",");
		List<String> officers = new ArrayList<>();
		for (String[] o : rows("officer"))
			if (o[1].equals(i.code))
				officers.add("{\"maxAge\":1,\"name\":" + js(o[2]) + ",\"age\":" + o[4] + ",\"title\":" + js(o[3])
						+ ",\"yearBorn\":" + o[5] + ",\"totalPay\":" + (o[6].equals("0") ? "{}" : rawFmt(d(o[6]), big(d(o[6]))))
						+ "}");
		return "{\"quoteSummary\":{\"result\":[{\"summaryProfile\":" + b + "\"companyOfficers\":["
				+ String.join(",", officers) + "]}}],\"error\":null}}";
	}

	private static String statistics(Inst i) {
		StringBuilder b = new StringBuilder("{\"maxAge\":1,\"sharesOutstanding\":");
		double shares = d(i.stock[11]) * 1e6;
		b.append(rawFmt(shares, big(shares)));
		for (String[] s : rows("stat"))
			if (s[1].equals(i.code))
				for (int k = 2; k < s.length; k++) {
					String key = s[k].substring(0, s[k].indexOf('=')), v = s[k].substring(s[k].indexOf('=') + 1);
					String value;
					if (v.startsWith("date:")) {
						LocalDate e = periodEnds(v.equals("date:quarter")).get(0);
						value = rawFmt(e.atStartOfDay(ZoneOffset.UTC).toEpochSecond(), e.toString());
					} else if (v.endsWith("%")) {
						value = rawFmt(d(v.replace("%", "")) / 100, v);
					} else {
						value = rawFmt(d(v), Math.abs(d(v)) >= 1e6 ? big(d(v)) : f(d(v), 2));
					}
					b.append(",").append(js(key)).append(":").append(value);
				}
		return "{\"quoteSummary\":{\"result\":[{\"defaultKeyStatistics\":" + b + "}}],\"error\":null}}";
	}

	// ---- HTML pages ----

	/**
	 * etnet's dividend table: a header row, then one row of seven cells per dividend of the code, the
	 * ex-date first (the date the app reads), the announce date in the fifth cell.
	 */
	private static String dividends(String code, boolean chinese) {
		String[] head = chinese ? new String[] { "除淨日", "年度/截至", "事項", "派息內容", "公佈日期", "截止過戶日期", "派息日" }
				: new String[] { "Ex-date", "Year Ended", "Event", "Particulars", "Announce Date", "Book Close Date",
						"Payable Date" };
		StringBuilder b = new StringBuilder("<div class=\"DivFigureContent\"><table><tr><th>")
				.append(String.join("</th><th>", head)).append("</th></tr>");
		Inst i = find(code);
		for (String[] dv : rows("dividend"))
			if (i != null && dv[1].equals(i.code)) {
				b.append("<tr>");
				for (int k : new int[] { 6, 3, 4, 5, 2, 7, 8 })
					b.append("<td>").append(xml(dv[k])).append("</td>");
				b.append("</tr>");
			}
		return b.append("</table></div>").toString();
	}

	/** indexq.org: one marketdatatable per table of the "pages" record, two header rows, five cells a row. */
	private static String indexTables() {
		StringBuilder b = new StringBuilder();
		String date = lastTradingDay().format(DateTimeFormatter.ofPattern("dd/MM"));
		String[] pages = rows("pages").get(0);
		for (int p = 1; p < pages.length; p++) {
			b.append("<table class=\"marketdatatable\"><tr><th colspan=\"5\">").append(xml(pages[p]))
					.append("</th></tr><tr><th>Index</th><th>Last</th><th>Change</th><th>Change %</th><th>Date</th></tr>");
			for (Inst i : instruments())
				if (i.index != null && i.index[10].equals(pages[p]))
					b.append("<tr><td>").append(xml(i.en)).append("</td><td>").append(f(i.price, 2)).append("</td><td>")
							.append(f(i.change(), 2)).append("</td><td>").append(f(i.pct(), 2)).append("%</td><td>")
							.append(date).append("</td></tr>");
			b.append("</table>");
		}
		return b.toString();
	}

	/** Yahoo HK advances: breadth of the data's stocks, "n(p%)" in rows 1 to 3, the summary in row 10. */
	private static String advances() {
		int n = 0, up = 0, down = 0, highs = 0, lows = 0;
		double upVol = 0, downVol = 0, flatVol = 0;
		for (Inst i : instruments())
			if (i.stock != null) {
				n++;
				if (i.change() > 0) {
					up++;
					upVol += i.volume;
				} else if (i.change() < 0) {
					down++;
					downVol += i.volume;
				} else {
					flatVol += i.volume;
				}
				highs += i.high >= d(i.stock[12]) ? 1 : 0;
				lows += i.low <= d(i.stock[13]) ? 1 : 0;
			}
		int flat = n - up - down;
		String[][] rows = { { "Advances", up + "(" + up * 100 / n + "%)" }, { "Declines", down + "(" + down * 100 / n + "%)" },
				{ "Unchanged", flat + "(" + flat * 100 / n + "%)" }, { "Advancing volume", f(upVol, 0) },
				{ "Declining volume", f(downVol, 0) }, { "Unchanged volume", f(flatVol, 0) },
				{ "Total volume", f(upVol + downVol + flatVol, 0) }, { "New 52-week highs", "" + highs },
				{ "New 52-week lows", "" + lows }, { "Summary", (up > down ? "Advances lead declines"
						: up < down ? "Declines lead advances" : "Advances match declines") + " 1" } };
		StringBuilder b = new StringBuilder("<div id=\"yfimodtg\"><table><tr><th>Market breadth</th><th>Main Board</th></tr>");
		for (String[] r : rows)
			b.append("<tr><td>").append(r[0]).append("</td><td>").append(r[1]).append("</td></tr>");
		return b.append("</table><p>1 Main Board stocks</p></div>").toString();
	}

	// ---- market time ----

	/** Open on weekdays 09:30-12:00 and 13:00-16:00 Hong Kong time: "will close", else "will open". */
	private static String marketTime() {
		ZonedDateTime now = now();
		LocalTime t = now.toLocalTime();
		boolean weekday = tradingDay(now.toLocalDate());
		boolean open = weekday && (!t.isBefore(LocalTime.of(9, 30)) && t.isBefore(LocalTime.of(12, 0))
				|| !t.isBefore(LocalTime.of(13, 0)) && t.isBefore(LocalTime.of(16, 0)));
		ZonedDateTime next;
		if (open) {
			next = now.with(t.isBefore(LocalTime.of(12, 0)) ? LocalTime.of(12, 0) : LocalTime.of(16, 0));
		} else {
			next = now.with(weekday && t.isBefore(LocalTime.of(9, 30)) ? LocalTime.of(9, 30)
					: weekday && t.isBefore(LocalTime.of(13, 0)) && t.isAfter(LocalTime.of(12, 0)) ? LocalTime.of(13, 0)
					: LocalTime.of(9, 30));
			while (!next.isAfter(now) || !tradingDay(next.toLocalDate()))
				next = next.plusDays(1);
		}
		Duration left = Duration.between(now, next);
		String message = "HK markets " + (open ? "close" : "open") + " in " + left.toHours() + " hrs "
				+ left.toMinutesPart() + " mins";
		return "{\"meta\":{\"status\":200},\"data\":{\"id\":\"HK\",\"name\":\"HK\",\"status\":"
				+ js(open ? "YFT_MARKET_WILL_CLOSE" : "YFT_MARKET_WILL_OPEN") + ",\"message\":" + js(message)
				+ ",\"time\":" + js(now.toOffsetDateTime().toString()) + "}}";
	}

	// ---- news ----

	/** News items of a stock (by symbol) or a topic, newest first, dated by their age in hours. */
	private static List<String[]> news(String stock, String topic, LocalDate[] dates) {
		Inst i = stock == null ? null : find(stock);
		List<String[]> out = new ArrayList<>();
		for (String[] n : rows("news"))
			if (i != null && i.stock != null && n[1].equals(i.code) || topic != null && n[1].equals(topic)) {
				// the app dates its startdate/endDate in the device's zone
				LocalDate day = ZonedDateTime.now().minusHours(Long.parseLong(n[2])).toLocalDate();
				if (dates == null || !day.isBefore(dates[0]) && !day.isAfter(dates[1]))
					out.add(n);
			}
		out.sort(Comparator.comparingLong(n -> Long.parseLong(n[2])));
		return out;
	}

	/** Google's old news URL: a stock (q=HKG:5) or a topic, dated in startdate..endDate, with its deprecation notice. */
	private static Answer googleNews(Map<String, String> q) {
		LocalDate[] dates = null;
		if (q.containsKey("startdate") && q.containsKey("endDate"))
			dates = new LocalDate[] { LocalDate.parse(q.get("startdate")), LocalDate.parse(q.get("endDate")) };
		return rss(news(q.get("q"), q.get("topic"), dates), q.getOrDefault("hl", "").startsWith("zh"), true);
	}

	private static Answer rss(List<String[]> items, boolean chinese, boolean deprecated) {
		DateTimeFormatter rfc = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
				+ "<title>Headlines</title><link>https://finance.yahoo.com/</link><description>News</description>");
		if (deprecated)
			b.append("<item><title>This RSS feed URL is deprecated</title><link>https://news.google.com/news</link>"
					+ "<description>This RSS feed URL is deprecated, please update.</description><pubDate>")
					.append(now().format(rfc)).append("</pubDate></item>");
		for (String[] n : items)
			b.append("<item><title>").append(xml(chinese ? n[4] : n[3])).append("</title><link>https://hk.finance.yahoo.com/news/")
					.append(n[3].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")).append(".html</link><description>")
					.append(xml(n[5])).append("</description><pubDate>")
					.append(now().minusHours(Long.parseLong(n[2])).format(rfc)).append("</pubDate></item>");
		return new Answer(200, "application/rss+xml; charset=utf-8", b.append("</channel></rss>").toString());
	}

	// ---- Twitter ----

	/** user_timeline: the account's tweets newest first, after since_id, up to max_id, at most count. */
	private static Answer tweets(Map<String, String> q) {
		String name = q.getOrDefault("screen_name", "");
		DateTimeFormatter fmt = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		List<String[]> all = rows("tweet");
		List<String> out = new ArrayList<>();
		boolean known = false;
		List<String[]> mine = new ArrayList<>();
		for (String[] t : all)
			if (t[1].equalsIgnoreCase(name)) {
				known = true;
				mine.add(t);
			}
		if (!known)
			return new Answer(404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		mine.sort(Comparator.comparingLong(t -> Long.parseLong(t[3])));
		long max = q.containsKey("max_id") ? Long.parseLong(q.get("max_id")) : Long.MAX_VALUE;
		long since = q.containsKey("since_id") ? Long.parseLong(q.get("since_id")) : 0;
		for (String[] t : mine) {
			// Tweet ids are made up: a fixed base, minus the tweet's age in hours times a million,
			// plus its row index. Younger tweets therefore get larger ids, and since_id and max_id
			// filter them as they would real ids; e.g. ages 2 and 5 give base-2000000+i and
			// base-5000000+j. created_at is likewise now minus the age, so it moves with every
			// request.
			long id = 1790000000000000000L - Long.parseLong(t[3]) * 1000000L + all.indexOf(t);
			if (id <= max && id > since && out.size() < num(q.get("count"), 20))
				out.add("{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":" + js(t[4]) + ",\"created_at\":"
						+ js(now().minusHours(Long.parseLong(t[3])).withZoneSameInstant(ZoneOffset.UTC).format(fmt))
						+ ",\"user\":{\"name\":" + js(t[2]) + ",\"screen_name\":" + js(t[1]) + "}}");
		}
		return json("[" + String.join(",", out) + "]");
	}
}
