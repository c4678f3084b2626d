// Stand-in for the app's back end: a small HTTP server answering the park API from stubs/data/parks.json.
package parkserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ParkServer implements HttpHandler {
	private static HttpServer server;
	private final Map<String, JSONObject> parks = new LinkedHashMap<String, JSONObject>();
	private final Map<String, List<JSONObject>> comments = new HashMap<String, List<JSONObject>>();
	private final List<String[]> errors = new ArrayList<String[]>();
	private final List<String> suggestions = new ArrayList<String>();
	private final JSONObject data;

	/**
	 * Starts the server on port 80 of the address the hosts file gives api.parkinfo.example, once per
	 * JVM; returns quietly when the port is already taken.
	 * Port 80 is a small front that makes each request line a legal URI (clients send raw UTF-8,
	 * which the JDK server refuses) and hands the connection to the HttpServer on a loopback port.
	 */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			ParkServer handler = new ParkServer(System.getProperty("parkserver.data", "stubs/data/parks.json"));
			final ServerSocket front = new ServerSocket(80, 50, InetAddress.getByName("api.parkinfo.example"));
			final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			s.createContext("/", handler);
			s.setExecutor(Executors.newFixedThreadPool(8, DAEMON));
			// started from a daemon thread so that its dispatcher thread is a daemon too
			Thread t = DAEMON.newThread(new Runnable() {
				public void run() {
					s.start();
				}
			});
			t.start();
			t.join();
			server = s;
			final ExecutorService pool = Executors.newCachedThreadPool(DAEMON);
			pool.execute(new Runnable() {
				public void run() {
					while (true)
						try {
							final Socket c = front.accept();
							pool.execute(new Runnable() {
								public void run() {
									relay(c, s.getAddress().getPort(), pool);
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			});
		} catch (BindException e) {
			// another copy (another class loader) already serves the port
		} catch (Exception e) {
			throw new IllegalStateException("park server: " + e, e);
		}
	}

	private static final ThreadFactory DAEMON = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "park-server");
			t.setDaemon(true);
			return t;
		}
	};

	/** Passes one request and its reply through, escaping the request line and asking for "Connection: close". */
	private static void relay(Socket c, int port, ExecutorService pool) {
		Socket b = null;
		try {
			b = new Socket(InetAddress.getLoopbackAddress(), port);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int ch; (ch = in.read()) >= 0 && ch != '\n';)
				if (ch != '\r')
					raw.write(ch);
			byte[] l = raw.toByteArray();
			int first = 0, last = l.length;
			while (first < l.length && l[first] != ' ')
				first++;
			while (last > first + 1 && l[last - 1] != ' ')
				last--;
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < l.length; i++) {
				int ch = l[i] & 0xff;
				boolean esc = ch == '%' ? !(i + 2 < l.length && hex((char) l[i + 1]) >= 0 && hex((char) l[i + 2]) >= 0)
						: ch > 0x7e || ch <= ' ' || "\"#<>[]\\^`{|}".indexOf(ch) >= 0;
				if (i > first && i < last - 1 && esc)
					line.append(String.format("%%%02X", ch));
				else
					line.append((char) ch);
			}
			OutputStream out = b.getOutputStream();
			out.write((line + "\r\nConnection: close\r\n").getBytes("ISO-8859-1"));
			out.flush();
			pool.execute(copy(in, out));
			copy(b.getInputStream(), c.getOutputStream()).run();
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				c.close();
				if (b != null)
					b.close();
			} catch (IOException e) {
			}
		}
	}

	private static Runnable copy(final InputStream in, final OutputStream out) {
		return new Runnable() {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					// closed by the other side
				}
			}
		};
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("park server on port 80");
		Thread.currentThread().join();
	}

	ParkServer(String file) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
		JSONArray a = data.getJSONArray("parks");
		for (int i = 0; i < a.length(); i++) {
			JSONObject p = a.getJSONObject(i);
			parks.put(p.getString("id"), p);
			List<JSONObject> l = new ArrayList<JSONObject>();
			JSONArray c = p.optJSONArray("comments");
			for (int j = 0; c != null && j < c.length(); j++)
				l.add(c.getJSONObject(j));
			// newest first; the dates sort as text
			Collections.sort(l, new Comparator<JSONObject>() {
				public int compare(JSONObject x, JSONObject y) {
					return y.optString("date").compareTo(x.optString("date"));
				}
			});
			comments.put(p.getString("id"), l);
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
			// the POST body may carry parameters too
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = ex.getRequestBody().read(buf)) > 0;)
				body.write(buf, 0, n);
			if (body.size() > 0)
				for (Map.Entry<String, List<String>> e : query(body.toString("ISO-8859-1")).entrySet())
					if (!q.containsKey(e.getKey()))
						q.put(e.getKey(), e.getValue());
			if (path.equals("/rest/v1/map/getcitybyxy.do")) {
				send(ex, 200, "text/plain; charset=GB2312", city(num(q, "x", Double.NaN), num(q, "y", Double.NaN)).getBytes("GB2312"));
				return;
			}
			JSONObject r;
			synchronized (this) {
				r = reply(path, q);
			}
			if (r == null)
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
			else
				send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private JSONObject reply(String path, Map<String, List<String>> q) throws JSONException {
		JSONArray rows = new JSONArray();
		if (path.equals("/tcb/poi/navipoi_parking_xy.do")) {
			double lat = num(q, "lat", Double.NaN), lng = num(q, "lng", Double.NaN), max = num(q, "distance", 3000);
			if (Double.isNaN(lat) || Double.isNaN(lng) || Double.isNaN(max))
				return result("0", "坐标参数错误", 0, rows);
			List<Object[]> near = new ArrayList<Object[]>();
			for (JSONObject p : parks.values()) {
				double d = dist(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
				if (d <= max)
					near.add(new Object[] { d, p });
			}
			Collections.sort(near, new Comparator<Object[]>() {
				public int compare(Object[] x, Object[] y) {
					return Double.compare((Double) x[0], (Double) y[0]);
				}
			});
			for (Object[] o : near) {
				JSONObject p = (JSONObject) o[1];
				rows.put(new JSONObject().put("id", p.getString("id")).put("p_name", p.getString("name"))
						.put("p_x", p.getDouble("lng")).put("p_y", p.getDouble("lat"))
						.put("p_price", p.optString("price")).put("distance", Math.round((Double) o[0])));
			}
			return result("1", rows.length() == 0 ? "附近没有停车场" : "查询成功", 0, rows);
		} else if (path.equals("/tcb/other/versionlist.do")) {
			JSONObject newest = null;
			String have = param(q, "vername");
			JSONArray v = data.optJSONArray("versions");
			for (int i = 0; v != null && i < v.length(); i++) {
				JSONObject o = v.getJSONObject(i);
				if (newer(o.getString("vername"), newest == null ? have : newest.getString("vername")))
					newest = o;
			}
			if (newest == null)
				return result("1", "已是最新版本", 0, rows);
			rows.put(new JSONObject().put("verinfo", newest.getString("verinfo")).put("verlink", newest.getString("verlink")));
			return result("1", "有新版本", -1, rows);
		} else if (path.equals("/tcb/poi/navipoi_selname.do")) {
			String key = param(q, "selname");
			int count = (int) num(q, "count", 10);
			JSONArray pl = data.optJSONArray("places");
			for (int i = 0; pl != null && i < pl.length() && rows.length() < count; i++) {
				JSONObject o = pl.getJSONObject(i);
				if (key.length() == 0 || !o.getString("name").contains(key))
					continue;
				JSONObject row = new JSONObject().put("name", o.getString("name")).put("address", o.optString("address"));
				if (o.has("lat") && o.has("lng"))
					row.put("lat", o.get("lat").toString()).put("lng", o.get("lng").toString());
				rows.put(row);
			}
			if (rows.length() == 0)
				return result("0", "没有找到与" + key + "相关的地点", 0, rows);
			return result("1", "查询成功", 0, rows);
		} else if (path.equals("/tcb/poi/navipoi_parking_id.do")) {
			JSONObject p = parks.get(param(q, "id"));
			if (p == null)
				return result("0", "没有找到该停车场", 0, rows);
			rows.put(new JSONObject().put("id", p.getString("id")).put("p_name", p.getString("name"))
					.put("p_rdname", p.optString("address")).put("p_count", p.optString("count"))
					.put("p_price", p.optString("price")).put("p_desc", p.optString("desc"))
					.put("p_x", p.getDouble("lng")).put("p_y", p.getDouble("lat")));
			return result("1", "查询成功", 0, rows);
		} else if (path.equals("/tcb/comment/query_comments_by_poi_id.do")) {
			List<JSONObject> l = comments.get(param(q, "poi_id"));
			if (l == null)
				return result("0", "没有找到该停车场", 0, rows);
			int page = Math.max(1, (int) num(q, "topage", 1)), size = Math.max(1, (int) num(q, "pagesize", 10));
			for (int i = (page - 1) * size; i < l.size() && i < page * size; i++) {
				JSONObject c = l.get(i);
				rows.put(new JSONObject().put("comment_date", c.getString("date"))
						.put("comment_star_level_type", c.getString("star")).put("comment_content", c.getString("content")));
			}
			return result("1", rows.length() == 0 ? "没有更多的评论了" : "查询成功", 0, rows);
		} else if (path.equals("/tcb/comment/save_comment_info.do")) {
			List<JSONObject> l = comments.get(param(q, "poi_id"));
			String star = param(q, "comment_star_level_type"), text = param(q, "comment_content").trim();
			if (l == null)
				return result("0", "没有找到该停车场", 0, rows);
			if (!star.matches("[1-5]"))
				return result("0", "评分必须是1到5星", 0, rows);
			if (text.length() == 0)
				return result("0", "评论内容不能为空", 0, rows);
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			l.add(0, new JSONObject().put("date", now).put("star", star).put("content", text));
			return result("1", "评论成功", 0, rows);
		} else if (path.equals("/tcb/tcb/save_error_feedback.do")) {
			String id = param(q, "poi_id");
			List<String> types = q.get("error_feedback_type");
			if (!parks.containsKey(id))
				return result("0", "没有找到该停车场", 0, rows);
			if (types == null || types.isEmpty())
				return result("0", "请选择错误类型", 0, rows);
			for (String t : types)
				if (!t.matches("[1-4]"))
					return result("0", "错误类型无效：" + t, 0, rows);
			for (String t : types)
				errors.add(new String[] { id, t });
			return result("1", "提交成功", 0, rows);
		} else if (path.equals("/tcb/other/save_suggestion.do")) {
			String text = param(q, "content").trim();
			if (text.length() == 0)
				return result("0", "反馈内容不能为空", 0, rows);
			suggestions.add(text);
			return result("1", "感谢您的反馈", 0, rows);
		}
		return null;
	}

	/** "id,name" of the nearest city within 100 km, else "null,null". */
	private String city(double lat, double lng) throws JSONException {
		JSONObject best = null;
		double bestD = 100000;
		JSONArray a = data.optJSONArray("cities");
		for (int i = 0; a != null && !Double.isNaN(lat + lng) && i < a.length(); i++) {
			JSONObject c = a.getJSONObject(i);
			double d = dist(lat, lng, c.getDouble("lat"), c.getDouble("lng"));
			if (d <= bestD) {
				bestD = d;
				best = c;
			}
		}
		return best == null ? "null,null" : best.getString("id") + "," + best.getString("name");
	}

	private static JSONObject result(String flag, String reason, int info, JSONArray rows) throws JSONException {
		JSONObject i = new JSONObject().put("flag", flag).put("reason", reason).put("info", info);
		return new JSONObject().put("info", i).put("result", rows);
	}

	/** Great-circle distance in metres. */
	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** True when dotted version a is above b. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long m = i < x.length ? lead(x[i]) : 0, n = i < y.length ? lead(y[i]) : 0;
			if (m != n)
				return m > n;
		}
		return false;
	}

	private static long lead(String s) {
		String d = s.trim().replaceAll("^(\\d*).*$", "$1");
		return d.length() == 0 ? 0 : Long.parseLong(d.length() > 18 ? d.substring(0, 18) : d);
	}

	private static String param(Map<String, List<String>> q, String name) {
		List<String> l = q.get(name);
		return l == null ? "" : l.get(0);
	}

	private static double num(Map<String, List<String>> q, String name, double def) {
		String s = param(q, name).trim();
		if (s.length() == 0)
			return def;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** Splits a raw query; %XX escapes are UTF-8 bytes, "+" is a space. */
	static Map<String, List<String>> query(String raw) throws IOException {
		Map<String, List<String>> m = new HashMap<String, List<String>>();
		if (raw == null)
			return m;
		for (String part : raw.split("&")) {
			if (part.length() == 0)
				continue;
			int eq = part.indexOf('=');
			String k = decode(eq < 0 ? part : part.substring(0, eq)), v = eq < 0 ? "" : decode(part.substring(eq + 1));
			if (!m.containsKey(k))
				m.put(k, new ArrayList<String>());
			m.get(k).add(v);
		}
		return m;
	}

	private static String decode(String s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				b.write(' ');
			else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c < 256)
				b.write(c);
			else
				b.write(String.valueOf(c).getBytes("UTF-8"));
		}
		return b.toString("UTF-8");
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body.length);
		OutputStream o = ex.getResponseBody();
		o.write(body);
		o.close();
	}
}
