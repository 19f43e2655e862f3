/*
 * Exercises the app's helper classes, list adapters and model getters by calling them directly
 * rather than through screens. Network helpers run against a loopback server socket or a local
 * HTTP server opened inside the test itself. The image tests first write picture files into the
 * activity's cache directory, where the code under test is expected to find or overwrite them.
 * After an image load, the tests poll /proc/self/fd until this process no longer holds those cache
 * files open. The adapter tests ask for the same position twice and then change the data, checking
 * that the row view handed out first is the one that changes.
 */
package com.fenrator.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Model.CgGoods;
import com.fenrator.client.Model.CgHomePageData;
import com.fenrator.client.Model.CgKf;
import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.Model.CgSystemBulletin;
import com.fenrator.client.Model.CgSystemNews;
import com.fenrator.client.Util.IOUtil;
import com.fenrator.client.Util.ImageUtil;
import com.fenrator.client.Util.MySimpleAdapter;
import com.fenrator.client.Util.MySimpleAdapterVariableTemplate;
import com.fenrator.client.Util.OrderUtil;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.TCPClientUtil;
import com.fenrator.client.Util.TimeThread;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The Util helpers, list adapters and models, each through its own public call. */
public class HelpersTest extends AppTestBase {

	/**
	 * Absolute picture address read over HTTP by IOUtil and ImageUtil; ioUtilReadsTheWholeBody
	 * expects its body to match the file stubs/files/upload/img/logo1.png byte for byte.
	 */
	private static final String LOGO = "http://www.app-host.example/client_app/upload/img/logo1.png";

	/**
	 * Builds a CgKf with only its name set, so sorting on the "name" field is the only thing that
	 * orders these items.
	 */
	private static CgKf kf(String name) {
		CgKf k = new CgKf();
		k.setName(name);
		return k;
	}

	/**
	 * Maps a sorted result back to its names for comparison; each element is cast to CgKf, so a
	 * list of any other type throws ClassCastException.
	 */
	private static List<String> names(List<?> list) {
		List<String> out = new ArrayList<String>();
		for (Object o : list) {
			out.add(((CgKf) o).getName());
		}
		return out;
	}

	/** A copy of the stand-in's picture in the app's image cache, as an earlier load leaves it. */
	private static File cached(Activity a, String url, byte[] bytes) throws IOException {
		// The url is appended to the cache path as text, so it must start with a slash:
		// "/upload/img/logo2.png" gives <cacheDir>/upload/img/logo2.png, the same file that new
		// File(cacheDir, "upload/img/logo2.png") names.
		File f = new File(a.getCacheDir().getPath() + url);
		// The nested upload/img folders do not exist in a fresh cache directory, so they are
		// created before writing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return f;
	}

	private static byte[] picture(String url) throws IOException {
		// Joined as text as well, so the url's leading slash supplies the separator after
		// stubs/files.
		return Files.readAllBytes(new File("stubs/files" + url).toPath());
	}

	/** Whether this process holds the file open (Linux /proc). */
	private static boolean isOpen(File f) throws IOException {
		// toRealPath resolves links and throws if the file is gone, so the comparison below uses
		// the same canonical path that a descriptor link points at.
		Path real = f.toPath().toRealPath();
		// Each entry under /proc/self/fd is a symbolic link from one open descriptor of this
		// process to its target.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).equals(real)) {
						return true;
					}
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
		return false;
	}

	private static String shown(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void orderUtilSortsByANamedField() {
		// Wrapped in an ArrayList because a null-named item is added below, which a bare
		// Arrays.asList list would refuse with UnsupportedOperationException.
		List<CgKf> list = new ArrayList<CgKf>(Arrays.asList(kf("b"), kf("c"), kf("a")));
		// Each whole result is compared, so these expectations hold whether the sorts reorder the
		// passed list or return a new one.
		assertEquals(Arrays.asList("a", "b", "c"), names(OrderUtil.orderList(list, "name")));
		assertEquals(Arrays.asList("c", "b", "a"), names(OrderUtil.orderListDESC(list, "name")));
		// A null name is expected first when ascending and last when descending, so null ranks
		// below every string.
		list.add(kf(null));
		assertEquals(Arrays.asList(null, "a", "b", "c"), names(OrderUtil.orderList(list, "name")));
		assertEquals(Arrays.asList("c", "b", "a", null), names(OrderUtil.orderListDESC(list, "name")));
	}

	@Test
	public void orderCountsHeldYearsUpToItsActivation() {
		// The spans are 731 days since purchase, then 366 days from purchase to activation (731 −
		// 365), each one day past two and one full years; with deferredGiveDay 5 the expected
		// counts are 10 and 5, so setting an activation time must end the count there.
		CgGoods goods = new CgGoods();
		goods.setDeferredGiveDay(5);
		CgOrder order = new CgOrder();
		order.setGoods(goods);
		// One day in milliseconds as a long; 731 × 86,400,000 is about 6.3e10, which would
		// overflow an int product.
		long day = 24L * 3600 * 1000;
		order.setAddtime(new Timestamp(System.currentTimeMillis() - 731 * day));
		assertEquals(10, (int) order.getHasBeenDays());
		order.setActivateTime(new Timestamp(System.currentTimeMillis() - 365 * day));
		assertEquals(5, (int) order.getHasBeenDays());
	}

	@Test
	public void timeThreadReportsWhenNothingResetsIt() throws Exception {
		final List<String> reported = new ArrayList<String>();
		// With outtime 300 and frequency 50, and nothing resetting it, the thread is expected to
		// report once through the error handler and then end.
		TimeThread t = new TimeThread();
		t.setOuttime(300);
		t.setFrequency(50);
		// The handler is bound to the main looper, so its messages arrive only when that looper
		// runs; the reported text travels in the message Bundle under the key "value".
		t.setErrohandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reported.add(msg.getData().getString("value"));
			}
		});
		t.start();
		waitFor("timeout report", () -> reported.size() == 1);
		assertEquals("系统无响应", reported.get(0));
		// After a one-second bounded join, the thread must have stopped rather than keep checking.
		t.join(1000);
		assertTrue(!t.isAlive());
	}

	@Test
	public void tcpClientSendsOneRequestAndReadsTheReply() throws Exception {
		// Port 0 lets the system pick a free port, backlog 1 suffices for the single client, and
		// binding to loopback keeps the socket off other interfaces.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Serves exactly one connection: it takes the request in a single read of at most 64
		// bytes, answers "pong:" plus that text, and closes the socket, which marks the end of the
		// reply.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Socket s = server.accept();
					InputStream in = s.getInputStream();
					byte[] buf = new byte[64];
					int n = in.read(buf);
					OutputStream out = s.getOutputStream();
					out.write(("pong:" + new String(buf, 0, n, "utf-8")).getBytes("utf-8"));
					out.flush();
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		assertEquals("pong:ping", TCPClientUtil.send("ping", InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort()));
		server.close();
	}

	@Test
	public void tcpClientReadsWholeRepliesWhenTwoThreadsSendAtOnce() throws Exception {
		// Backlog 2 lets both clients' connections queue before the accept loop takes them.
		final ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		// Each handler counts down after reading its request, then waits up to 500 ms for the
		// other, so both replies are written while both clients are reading at once.
		final CountDownLatch asked = new CountDownLatch(2);
		final AtomicInteger closedByClient = new AtomicInteger();
		// Two thousand '\0' characters turned into dots, making each reply 2001 bytes: the request
		// letter plus this tail.
		final String tail = new String(new char[2000]).replace('\0', '.');
		new Thread(() -> {
			try {
				// Accepts until server.close() in the finally block makes accept throw, which ends
				// this thread through the catch below.
				while (true) {
					final Socket s = server.accept();
					new Thread(() -> {
						try {
							byte[] buf = new byte[64];
							int n = s.getInputStream().read(buf);
							asked.countDown();
							asked.await(500, TimeUnit.MILLISECONDS);
							byte[] reply = (new String(buf, 0, n, "utf-8") + tail).getBytes("utf-8");
							OutputStream out = s.getOutputStream();
							// The reply goes out as 1000 bytes, a 50 ms pause, then the remaining
							// 1001 bytes, so a client that stopped after its first read would
							// return a cut reply.
							out.write(reply, 0, 1000);
							out.flush();
							Thread.sleep(50);
							out.write(reply, 1000, reply.length - 1000);
							// Half-closing the output gives the client end of stream, while this
							// side can still see whether the client closes.
							s.shutdownOutput();
							// If the client never closes, the read below times out after 2000 ms,
							// the exception is printed and no close is counted.
							s.setSoTimeout(2000);
							if (s.getInputStream().read() == -1) {
								closedByClient.incrementAndGet();
							}
							s.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}).start();
				}
			} catch (IOException closed) {
				// the test is over
			}
		}).start();
		try {
			final String host = InetAddress.getLoopbackAddress().getHostAddress();
			final String[] replies = new String[2];
			// Each client thread stores its reply in its own slot; the joins make those writes
			// visible here, and a thread still running after 5000 ms leaves null, which fails the
			// comparison.
			Thread a = new Thread(() -> replies[0] = TCPClientUtil.send("a", host, server.getLocalPort()));
			Thread b = new Thread(() -> replies[1] = TCPClientUtil.send("b", host, server.getLocalPort()));
			a.start();
			b.start();
			a.join(5000);
			b.join(5000);
			assertEquals("a" + tail, replies[0]);
			assertEquals("b" + tail, replies[1]);
			// send is expected to close its socket once the reply is read, on both connections.
			waitFor("both sockets closed", () -> closedByClient.get() == 2);
		} finally {
			server.close();
		}
	}

	@Test
	public void ioUtilReadsTheWholeBody() throws Exception {
		// openConnection only prepares the request; IOUtil.read receives the connection as is and
		// must fetch and return the entire body.
		HttpURLConnection conn = (HttpURLConnection) new URL(LOGO).openConnection();
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/upload/img/logo1.png").toPath()), IOUtil.read(conn));
	}

	@Test
	public void imageUtilFetchesAndCachesBitmaps() throws Exception {
		assertEquals(48, ImageUtil.getHttpBitmap(LOGO).getWidth());
		Activity a = start(Activity.class);
		// A relative path is given with the activity; the picture is expected to be fetched and
		// kept under the activity's cache directory at the same relative path.
		Bitmap b = ImageUtil.getBitmap(a, "/upload/img/logo2.png");
		assertEquals(48, b.getWidth());
		assertTrue(new File(a.getCacheDir(), "upload/img/logo2.png").isFile());
	}

	@Test
	public void boundImagesShowAsSourceOrBackgroundAndTheSessionStaysHome() throws Exception {
		Activity a = start(Activity.class);
		((MyApplication) a.getApplication()).setSessionId("JSESSIONID=h26");
		// Cookie headers seen by the outside server; with the session id set above, the single
		// entry must be null, so the id never goes to a host other than the app's own.
		final List<String> cookies = new ArrayList<String>();
		final byte[] png = picture("/upload/img/logo1.png");
		// Port 0 picks a free port; backlog 0 asks for the system default.
		HttpServer outside = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each request records its Cookie header, null when absent, and is answered with the logo1
		// bytes and a matching content length.
		outside.createContext("/", ex -> {
			cookies.add(ex.getRequestHeaders().getFirst("Cookie"));
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		outside.start();
		try {
			final ImageView fromOutside = new ImageView(a);
			// An absolute address on the local server: the picture must become the view's image,
			// not its background.
			new SimpleAdapterUtil().bindImageView(a, "http://127.0.0.1:" + outside.getAddress().getPort() + "/pic/logo1.png", fromOutside);
			waitFor("outside picture", () -> fromOutside.getDrawable() != null);
			assertNull(fromOutside.getBackground());
			assertEquals(Arrays.asList((String) null), cookies);
		} finally {
			outside.stop(0);
		}

		// With a copy already in the cache, the relative path is expected to load from that file
		// and release it afterwards.
		final File logo2 = cached(a, "/upload/img/logo2.png", picture("/upload/img/logo2.png"));
		final ImageView fromCache = new ImageView(a);
		new SimpleAdapterUtil().bindImageView(a, "/upload/img/logo2.png", fromCache);
		waitFor("cached picture", () -> fromCache.getDrawable() != null);
		assertNull(fromCache.getBackground());
		waitFor("cache file closed", () -> !isOpen(logo2));

		final File logo1 = cached(a, "/upload/img/logo1.png", png);
		final LinearLayout panel = new LinearLayout(a);
		// bindImageBackground is expected to set the cached picture as the layout's background
		// instead of an image source.
		new SimpleAdapterUtil().bindImageBackground(a, "/upload/img/logo1.png", panel);
		waitFor("cached background", () -> panel.getBackground() != null);
		waitFor("cache file closed", () -> !isOpen(logo1));
	}

	@Test
	public void ratingBarShowsTheBoundRating() throws Exception {
		Activity a = start(Activity.class);
		RatingBar bar = new RatingBar(a);
		// The tag, minus the "data." prefix passed below, names the order field to show, here
		// status.
		bar.setTag("data.status");
		CgOrder order = new CgOrder();
		order.setStatus(3);
		new SimpleAdapterUtil().bindViewByTag(a, order, new ArrayList<View>(Arrays.asList(bar)), "data.");
		// The rating bar is expected to get five stars and the status, 3, as its rating.
		assertEquals(5, bar.getNumStars());
		assertEquals(3f, bar.getRating(), 0f);
	}

	private static CgSystemBulletin bulletin(String title) {
		CgSystemBulletin b = new CgSystemBulletin();
		b.setTitle(title);
		return b;
	}

	@Test
	public void listAdapterKeepsOneRowPerPositionAndRefreshesEachImage() throws Exception {
		Activity a = start(Activity.class);
		final byte[] stale = "stale".getBytes("utf-8");
		// Both cache files hold the bytes of "stale", which is not a picture, so a shown image
		// must come from a fresh fetch that overwrites them.
		final File bulletinPng = cached(a, "/upload/img/bulletin.png", stale);
		final File newsPng = cached(a, "/upload/img/news.png", stale);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String[] r : new String[][] { { "旧0", "/upload/img/bulletin.png" }, { "旧1", "/upload/img/news.png" } }) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("title", r[0]);
			row.put("imageNo1Url", r[1]);
			rows.add(row);
		}
		// The from keys and to ids pair up by index: "title" fills R.id.text and "imageNo1Url"
		// fills R.id.image.
		MySimpleAdapter adapter = new MySimpleAdapter(a, rows, R.layout.item_system_bulletin,
				new String[] { "title", "imageNo1Url" }, new int[] { R.id.text, R.id.image });
		// Positions 0, 1 and 0 again are requested with no view to reuse; the view returned on the
		// second request for row 0 is the one later updates must reach.
		adapter.getView(0, null, null);
		adapter.getView(1, null, null);
		View first = adapter.getView(0, null, null); // the list shows row 0 again
		Thread.sleep(200);
		waitFor("each cached image refreshed", () -> !Arrays.equals(stale, Files.readAllBytes(bulletinPng.toPath()))
				&& !Arrays.equals(stale, Files.readAllBytes(newsPng.toPath())));
		waitFor("cache files closed", () -> !isOpen(bulletinPng) && !isOpen(newsPng));

		// update takes model objects rather than maps and is expected to rewrite the row already
		// handed out for position 0.
		adapter.update(Arrays.asList(bulletin("新0"), bulletin("新1")));
		assertEquals("新0", shown(first, R.id.text));

		// upDateList with three items raises the count to 3, and the new third row shows its
		// title.
		adapter.upDateList(Arrays.asList(bulletin("新0"), bulletin("新1"), bulletin("新2")));
		assertEquals(3, adapter.getCount());
		assertEquals("新2", shown(adapter.getView(2, null, null), R.id.text));
	}

	private static CgHomePageData page(String title, String image) {
		// Home-page data whose news sits one level down, so adapter keys such as
		// "newSystemNews.title" reach into the nested object.
		CgSystemNews news = new CgSystemNews();
		news.setTitle(title);
		news.setImageNo1Url(image);
		CgHomePageData page = new CgHomePageData();
		page.setNewSystemNews(news);
		return page;
	}

	@Test
	public void variableTemplateUpdatesTheRowsItShows() throws Exception {
		Activity a = start(Activity.class);
		final File logo1 = cached(a, "/upload/img/logo1.png", picture("/upload/img/logo1.png"));
		final File logo2 = cached(a, "/upload/img/logo2.png", picture("/upload/img/logo2.png"));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Row 0 starts without a picture and row 1 with logo1, so the update below has to add an
		// image to row 0's kept view.
		for (String[] r : new String[][] { { "旧0", null }, { "旧1", "/upload/img/logo1.png" } }) {
			Map<String, Object> row = new HashMap<String, Object>();
			// "kind" 1 selects the row layout through the layouts map, which maps only that value.
			row.put("kind", 1);
			row.put("newSystemNews.title", r[0]);
			row.put("newSystemNews.imageNo1Url", r[1]);
			rows.add(row);
		}
		Map<Object, Integer> layouts = new HashMap<Object, Integer>();
		layouts.put(1, R.layout.item_system_bulletin);
		MySimpleAdapterVariableTemplate adapter = new MySimpleAdapterVariableTemplate(a, rows, R.layout.item_system_bulletin,
				new String[] { "newSystemNews.title", "newSystemNews.imageNo1Url" }, new int[] { R.id.text, R.id.image }, "kind", layouts);
		adapter.getView(0, null, null);
		final View second = adapter.getView(1, null, null);
		final View first = adapter.getView(0, null, null); // the list shows row 0 again
		waitFor("cached image", () -> ((ImageView) second.findViewById(R.id.image)).getDrawable() != null);
		waitFor("cache file closed", () -> !isOpen(logo1));

		// Row 0 now gets logo2 and row 1 loses its picture; the view kept for row 0 must show the
		// new title and load logo2 from the cache.
		adapter.update(Arrays.asList(page("新0", "/upload/img/logo2.png"), page("新1", null)));
		assertEquals("新0", shown(first, R.id.text));
		waitFor("updated image", () -> ((ImageView) first.findViewById(R.id.image)).getDrawable() != null);
		waitFor("cache file closed", () -> !isOpen(logo2));
	}
}
