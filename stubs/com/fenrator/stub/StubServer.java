package com.fenrator.stub;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.Page;
import com.fenrator.client.Util.Signature;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend server (the real one is not available). Answers every host and
 * context root the app names (stubs/hosts points them at this machine) on port 80, and on 443 for
 * the https ones, routing by the path after the context root. Keeps one session store for all
 * hosts, checks each signed request's sign ("-1" when it does not match), and does the real work
 * on the data in Store, seeded from stubs/seed.json. Other paths serve files under stubs/files.
 * SMS codes are "sent" by writing them to the log (the SMS gateway stand-in).
 */
public class StubServer {

	/** One endpoint: answers the reply body the app parses. */
	public interface Route {
		String handle(Call c) throws Exception;
	}

	/** One request: its params (form or multipart), uploaded files and session. */
	public static class Call {
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, Object> session;

		Call(String path, Map<String, Object> session) {
			this.path = path;
			this.session = session;
		}

		public String p(String name) {
			return params.get(name);
		}

		public int i(String name, int def) {
			String v = params.get(name);
			return v == null || v.equals("null") ? def : Integer.parseInt(v);
		}
	}

	private static StubServer instance;
	static final String DIR = System.getProperty("stub.dir", "stubs");
	public static final Gson gson = new Gson();

	public Store store = Store.load();
	/** The last SMS code sent to each phone. */
	public final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Set<String> signed = new HashSet<String>();
	private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();

	/** Starts the server once per JVM and answers it. */
	public static synchronized StubServer start() throws Exception {
		if (instance == null) {
			StubServer s = new StubServer();
			InfoRoutes.register(s);
			AccountRoutes.register(s);
			GoodsRoutes.register(s);
			MoneyRoutes.register(s);
			WelfareRoutes.register(s);
			InetAddress address = InetAddress.getByName("www.app-host.example");
			HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
			s.serve(http);
			String keystore = System.getProperty("stub.keystore");
			if (keystore != null) {
				char[] pass = System.getProperty("stub.storepass").toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(keystore);
				ks.load(in, pass);
				in.close();
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pass);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				// The JDK's TLS looks its curves up once per JVM from the first provider that has
				// them; under Robolectric that is Conscrypt, which lacks some, so do it without it.
				Provider conscrypt = Security.getProvider("Conscrypt");
				Security.removeProvider("Conscrypt");
				ssl.createSSLEngine();
				if (conscrypt != null) {
					Security.insertProviderAt(conscrypt, 1);
				}
				HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				s.serve(https);
			}
			instance = s;
		}
		return instance;
	}

	/** Back to the seed data, with no sessions and no codes. */
	public synchronized void reset() {
		store = Store.load();
		sms.clear();
		sessions.clear();
	}

	/** Registers an endpoint; a signed one answers "-1" unless its sign matches. */
	public void route(String path, boolean isSigned, Route r) {
		routes.put(path, r);
		if (isSigned) {
			signed.add(path);
		}
	}

	private void serve(HttpServer server) {
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					byte[] reply = answer(ex);
					ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
					if (reply != null) {
						OutputStream out = ex.getResponseBody();
						out.write(reply);
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ex.sendResponseHeaders(500, -1);
				} finally {
					ex.close();
				}
			}
		});
		server.start();
	}

	private byte[] answer(HttpExchange ex) throws Exception {
		String full = ex.getRequestURI().getPath();
		int root = full.indexOf('/', 1);
		String path = root < 0 ? "" : full.substring(root);
		Map<String, Object> session = session(ex);
		byte[] body = readAll(ex.getRequestBody());
		if (!path.endsWith(".app")) {
			File file = new File(DIR + "/files" + path);
			return path.isEmpty() ? new byte[0] : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		Call c = new Call(path, session);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), c);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), c.params);
		}
		parseForm(ex.getRequestURI().getRawQuery(), c.params);
		Route r = routes.get(path);
		String reply;
		synchronized (this) {
			if (r == null) {
				reply = "-404";
			} else if (signed.contains(path) && !Signature.getSignatureByDES(new HashMap<String, Object>(c.params)).equals(c.p("sign"))) {
				reply = "-1";
			} else {
				reply = r.handle(c);
			}
		}
		if (Boolean.getBoolean("stub.log")) {
			System.out.println("stub " + path + " " + c.params.keySet() + " -> " + (reply.length() > 80 ? reply.substring(0, 80) + "..." : reply));
		}
		return reply.getBytes(StandardCharsets.UTF_8);
	}

	private Map<String, Object> session(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				Map<String, Object> s = sessions.get(part.trim());
				if (s != null) {
					return s;
				}
			}
		}
		String id = "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "");
		Map<String, Object> s = new ConcurrentHashMap<String, Object>();
		sessions.put(id, s);
		ex.getResponseHeaders().add("Set-Cookie", id + "; Path=/");
		return s;
	}

	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
			}
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Call c) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String value = part.substring(headEnd + 4, part.length() - 2);
			String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) {
				c.files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				c.params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ---- helpers the routes share ----

	public static String json(Object o) {
		return gson.toJson(o);
	}

	/**
	 * One page of a list kept newest first: with "uid" the items newer than that one, else from
	 * the offset "page" (items the app already holds) "pageSize" items (10 by default).
	 */
	public static <T> String page(List<T> newestFirst, Call c, Function<T, Integer> uid) {
		List<T> out = new ArrayList<T>();
		if (c.p("uid") != null) {
			for (T t : newestFirst) {
				if (uid.apply(t) > c.i("uid", 0)) {
					out.add(t);
				}
			}
		} else {
			int from = Math.min(c.i("page", 0), newestFirst.size());
			out.addAll(newestFirst.subList(from, Math.min(from + c.i("pageSize", 10), newestFirst.size())));
		}
		Page p = new Page();
		p.setPage(c.i("page", 0) + out.size());
		p.setData(json(out));
		return json(p);
	}

	public static String enc(double amount, String key) {
		return DesUtil.encryptRandom(String.valueOf(amount), key);
	}

	public static double dec(String cipher, String key) {
		return Double.parseDouble(DesUtil.decryptRandom(cipher, key));
	}

	public static double balance(CgUser u) {
		return dec(u.getBalance(), KeyUtil.balance);
	}

	public static void addBalance(CgUser u, double amount) {
		u.setBalance(enc(balance(u) + amount, KeyUtil.balance));
	}

	/** The list a map holds under this key, made empty on first use. */
	public static <T> List<T> listOf(Map<String, List<T>> map, String key) {
		List<T> list = map.get(key);
		if (list == null) {
			list = new ArrayList<T>();
			map.put(key, list);
		}
		return list;
	}

	/** Whether a login password the app encrypted is the user's. */
	public static boolean loginPasswordMatches(CgUser u, String cipher) {
		try {
			return u.getLoginPassword().equals(DesUtil.decryptRandom(cipher, KeyUtil.loginPasswordAPP));
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether a payment password the app encrypted is the user's. */
	public static boolean payPasswordMatches(CgUser u, String cipher) {
		try {
			return u.getPaymentPassword().equals(DesUtil.decryptRandom(cipher, KeyUtil.paymentPasswordAPP));
		} catch (Exception e) {
			return false;
		}
	}

	/** Makes and "sends" an SMS code: the SMS gateway stand-in writes it to the log. */
	public String sendSms(String phone) {
		String code = String.valueOf(100000 + new java.util.Random().nextInt(900000));
		sms.put(phone, code);
		System.out.println("SMS " + phone + ": " + code);
		return code;
	}
}
