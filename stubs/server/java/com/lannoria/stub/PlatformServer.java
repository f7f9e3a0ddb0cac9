/*
 * Stand-in for the platform's web server (every address in com.lannoria.sdk.NetworkConfig and the
 * update address) and for its SMS gateway on TCP port 8000. It listens on 127.0.0.1 only, keeps its
 * state in memory and computes each answer from the request and that state. Tests and the start
 * example start it inside their own JVM with PlatformServer.start(). Not the real server.
 */
package com.lannoria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
	public static final int HTTP_PORT = 18365;
	public static final int GATEWAY_PORT = 8000;
	public static final String BASE = "http://127.0.0.1:" + HTTP_PORT;
	public static final String UPDATE_URL = BASE + "/update";
	public static final String SMS_NUMBER = "10690365";

	public static class User {
		public String userId, name, password, mobile;
		public boolean modified;
	}

	// settings
	public static volatile int payType = 2;
	public static volatile boolean smsBilling = false;
	public static volatile String deviceMobile = "13800138000";
	public static volatile String newestVersion = "1.0";
	public static volatile boolean updateForced = false;
	public static volatile int updateAuto = 0;
	public static volatile boolean httpDown = false; // every request answers 503
	public static volatile boolean gatewayDown = false; // the gateway resets each connection
	public static final List<String> adXml = Collections.synchronizedList(new ArrayList<String>());

	// state
	public static final Map<String, User> users = new ConcurrentHashMap<String, User>();
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, String[]> pending = new ConcurrentHashMap<String, String[]>();
	private static int nextId = 10000;
	private static HttpServer http;

	public static synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		defaultAds();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 16);
		http.createContext("/", PlatformServer::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		final ServerSocket gateway = new ServerSocket();
		gateway.setReuseAddress(true);
		gateway.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), GATEWAY_PORT));
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = gateway.accept();
					new Thread(() -> gateway(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** A pop-up ad (id 1) and an exit ad (id 2), the exit ad first as AdHelper reads it. */
	public static void defaultAds() {
		adXml.clear();
		adXml.add("<entry id=\"2\" type=\"exit\"><title>exit</title><logo>" + BASE + "/ad/img/poster.png</logo>"
				+ "<action name=\"看看\" type=\"browser\" uri=\"" + BASE + "/ad/page/2\"/></entry>");
		adXml.add("<entry id=\"1\" type=\"download\"><title>新游戏</title><summary>好玩的新游戏</summary>"
				+ "<tips>免费下载</tips><icon>" + BASE + "/ad/img/icon.png</icon>"
				+ "<action name=\"下载\" type=\"apk\" uri=\"" + BASE + "/apk/newgame.apk\"/>"
				+ "<action name=\"详情\" type=\"webview\" uri=\"" + BASE + "/ad/page/1\"/></entry>");
	}

	public static User addUser(String name, String password) {
		User u = new User();
		synchronized (PlatformServer.class) {
			u.userId = String.valueOf(++nextId);
		}
		u.name = name;
		u.password = password;
		users.put(u.userId, u);
		return u;
	}

	public static User findUser(String nameOrMobile) {
		for (User u : users.values()) {
			if (nameOrMobile.equals(u.name) || nameOrMobile.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	/** Paths asked for so far, with their URL queries (not a POST's form), e.g. "/pay/order?gameid=30006&..." */
	public static List<String> requested(String path) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String r : requests) {
				if (r.startsWith(path + "?") || r.equals(path)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> query(String q) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (q != null) {
			for (String pair : q.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return p;
	}

	/** The signed string: the named parameters in order, as NetworkParameters.buildSign joins them. */
	static String signOf(Map<String, String> p, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(p.containsKey(k) ? p.get(k) : "");
		}
		return sb.toString();
	}

	static JSONObject ret(int ret, Object data) throws JSONException {
		return new JSONObject().put("ret", ret).put("data", data);
	}

	static JSONObject userJson(User u) throws JSONException {
		return ret(1, "ok").put("userId", u.userId).put("accountName", u.name).put("nickName", u.name)
				.put("mobile", u.mobile == null ? "" : u.mobile).put("isMobile", u.mobile != null)
				.put("isModified", u.modified);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String raw = ex.getRequestURI().getRawQuery();
		requests.add(raw == null ? path : path + "?" + URLDecoder.decode(raw, "UTF-8"));
		Map<String, String> p = query(raw);
		p.putAll(query(new String(ex.getRequestBody().readAllBytes(), "UTF-8"))); // a POST's form
		try {
			if (httpDown) {
				send(ex, 503, "text/plain", "down".getBytes("UTF-8"));
			} else if (path.startsWith("/ad/img/")) {
				send(ex, 200, "image/png", Files.readAllBytes(new File("stubs/ad", path.substring(8)).toPath()));
			} else if (path.startsWith("/apk/")) {
				String name = path.substring(5);
				boolean known = name.equals("newgame.apk") || name.endsWith("_" + newestVersion + ".apk");
				if (known) {
					send(ex, 200, "application/vnd.android.package-archive", ("APK " + name).getBytes("UTF-8"));
				} else {
					send(ex, 404, "text/plain", "no such apk".getBytes("UTF-8"));
				}
			} else if (path.equals("/pay/web") || path.startsWith("/ad/page/")) {
				String html = "<html><body>" + path + " " + p + "</body></html>";
				send(ex, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
			} else if (path.equals("/ad/list.xml")) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads>");
				synchronized (adXml) {
					for (String e : adXml) {
						xml.append(e);
					}
				}
				send(ex, 200, "text/xml; charset=utf-8", xml.append("</ads>").toString().getBytes("UTF-8"));
			} else {
				Object answer = answer(path, p);
				if (answer == null) {
					send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
				} else {
					send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
				}
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static JSONObject answer(String path, Map<String, String> p) throws JSONException {
		String name = p.get("username");
		User user = p.containsKey("userId") ? users.get(p.get("userId")) : null;
		switch (path) {
		case "/account/register":
			if (!md5(md5(signOf(p, "username", "pwd"))).equals(p.get("sign"))) {
				return ret(3, "签名错误");
			}
			if (findUser(name) != null) {
				return ret(2, "用户名已存在");
			}
			addUser(name, p.get("pwd"));
			return ret(1, "注册成功");
		case "/account/login":
			if ("1".equals(p.get("guest")) && name.isEmpty()) {
				User guest = addUser("guest" + (nextId + 1), md5(String.valueOf(System.nanoTime())).substring(0, 8));
				return userJson(guest).put("username", guest.name).put("password", guest.password);
			}
			User found = findUser(name);
			if (found == null || !found.password.equals(p.get("password"))) {
				return ret(2, "用户名或密码错误");
			}
			return userJson(found);
		case "/account/edit":
			if (user == null || !md5(signOf(p, "userId", "act", "val")).equals(p.get("sign"))) {
				return ret(3, "签名错误");
			}
			String val = p.get("val");
			if ("upName".equals(p.get("act"))) {
				if (user.modified || findUser(val) != null) {
					return ret(2, user.modified ? "账号只能修改一次" : "用户名已存在");
				}
				user.name = val;
				user.modified = true;
			} else {
				user.password = val;
			}
			return ret(1, val);
		case "/account/sms": {
			String code = "YZ" + (100000 + (int) (Math.random() * 900000));
			String[] note = p.get("note").split("\\|");
			if ("BDSJ".equals(p.get("act"))) {
				if (user == null) {
					return ret(4, "用户不存在");
				}
				if (user.mobile != null) {
					return ret(209, "已绑定手机");
				}
				pending.put(code, new String[] { "BDSJ", user.userId });
			} else {
				String mobile = note[note.length - 1];
				if (findUser(mobile) == null) {
					return ret(5, "该手机没有绑定账号");
				}
				pending.put(code, new String[] { "ZHMM", mobile, note[note.length - 2] });
			}
			return ret(1, new JSONObject().put("code", code).put("num", SMS_NUMBER));
		}
		case "/pay/config":
			return ret(1, "ok").put("appId", "3000" + p.get("gameId")).put("appKey", md5(p.get("gameId") + p.get("channel")).substring(0, 16));
		case "/pay/type":
			return ret(1, "ok").put("payType", payType).put("url", BASE + "/pay/web?server=1&propId=" + p.get("propId"));
		case "/pay/order": {
			if (!md5(signOf(p, "gameid", "payType", "uid", "pid", "pnum", "money", "channel", "imei")).equals(p.get("sign"))) {
				return ret(3, "验签失败");
			}
			String order = String.valueOf(System.currentTimeMillis());
			JSONObject o = ret(1, order).put("smsFlag", smsBilling).put("payCode", "30000" + p.get("pid"))
					.put("codeNum", Integer.parseInt(p.get("pnum")));
			if (smsBilling) {
				o.put("extraFlag", false).put("bannerFlag", true).put("confirm", true)
						.put("msg", "资费说明\\n客服电话 000-00000000").put("dmobile", "1065800" + p.get("pid"));
			}
			return o;
		}
		case "/pay/smsNotify":
			return ret(1, "ok");
		case "/pay/cm": {
			String order = String.format("%016d", System.nanoTime() % 10000000000000000L);
			return ret(1, new JSONObject().put("code", "CM#" + p.get("gift") + "#" + order).put("num", "1065889920"));
		}
		case "/ad/entry":
		case "/ad/request":
			return ret(1, "ok");
		case "/ad/config":
			return ret(1, BASE + "/ad/list.xml?gameId=" + p.get("gameId"));
		case "/ad/available":
			synchronized (adXml) {
				for (String e : adXml) {
					if (e.startsWith("<entry id=\"" + p.get("id") + "\"")) {
						return ret(1, "ok");
					}
				}
			}
			return ret(0, "广告已下线");
		case "/update":
			if (compareVersions(p.get("nowVer"), newestVersion) >= 0) {
				return ret(0, "已是最新版本");
			}
			return ret(updateForced ? 2 : 1, "ok").put("newUrl", BASE + "/apk/").put("announce", "新版本 " + newestVersion)
					.put("newestVer", newestVersion).put("auto", updateAuto);
		default:
			return null;
		}
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** One code in, one JSON line out: completes the pending bind or password reset. */
	static void gateway(Socket s) {
		try {
			InputStream in = s.getInputStream();
			byte[] buf = new byte[256];
			int n = in.read(buf);
			String code = n > 0 ? new String(buf, 0, n, "UTF-8").trim() : "";
			if (gatewayDown) {
				s.setSoLinger(true, 0);
				s.close();
				return;
			}
			String[] job = pending.remove(code);
			JSONObject answer;
			if (job == null) {
				answer = ret(0, "校验码无效");
			} else if (job[0].equals("BDSJ")) {
				users.get(job[1]).mobile = deviceMobile;
				answer = ret(1, deviceMobile);
			} else {
				findUser(job[1]).password = job[2];
				answer = ret(1, job[1]);
			}
			OutputStream out = s.getOutputStream();
			out.write((answer + "\n").getBytes("UTF-8"));
			out.flush();
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
