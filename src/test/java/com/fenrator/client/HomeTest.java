/*
 * Drives the app's launch, home-tab and update flows under Robolectric, using the server data and
 * routes held by the base class. MainActivity opens the welcome guide until a marker exists in
 * i.properties, so home() writes that marker first and waits for the home list to fill. Tests that
 * swap a route put the previous one back in a finally block. The notification test adds a bulletin
 * to server.store before a second start, so that only one bulletin is new.
 */
package com.fenrator.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrator.client.Model.CgSystemBulletin;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.service.DownloadService;
import com.fenrator.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class HomeTest extends AppTestBase {

	/** MainActivity with the first-run marker written, so the guide stays away. */
	private MainActivity home() throws Exception {
		// Writes "1"="1" into i.properties, then waits until the home list has at least four
		// children, so callers find its rows already built.
		Context app = RuntimeEnvironment.getApplication();
		Properties p = new Properties();
		p.setProperty("1", "1");
		PropertiesUtil.writeConfiguration(app, "i.properties", p);
		final MainActivity main = start(MainActivity.class);
		waitFor("home list", () -> list(main).getChildCount() >= 4);
		return main;
	}

	/** The home tab's list (activity_main's content holds the tab). */
	private static LinearLayout list(MainActivity main) {
		// The same id is looked up twice: first for the fragment placed in the activity's content
		// container, then for the view with that id inside the fragment's own view; if either is
		// absent this throws NullPointerException.
		return (LinearLayout) main.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.content);
	}

	@Test
	public void launchShowsSplashThenHome() throws Exception {
		StartPageActivity splash = start(StartPageActivity.class);
		// The 3300 ms sleep outlasts the splash delay, after which the splash must have started
		// MainActivity and be finishing.
		assertNotNull(text(splash, "跳过"));
		Thread.sleep(3300);
		Intent next = next(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// A second splash left through its skip label must go to MainActivity at once.
		StartPageActivity skipped = start(StartPageActivity.class);
		click(skipped, "跳过");
		assertEquals(MainActivity.class.getName(), next(skipped).getComponent().getClassName());
		assertTrue(skipped.isFinishing());

		StartPageActivity left = start(StartPageActivity.class);
		// Pressing back during the splash must cancel the delayed start, so nothing is started
		// even after the delay.
		left.onBackPressed();
		Thread.sleep(3300);
		assertNull(next(left));
	}

	@Test
	public void firstRunShowsTheGuideOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With no marker, the first start of MainActivity must open the welcome guide and write
		// i.properties.
		MainActivity first = start(MainActivity.class);
		Intent guide = next(first);
		assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());
		assertNotNull(PropertiesUtil.getNetConfigProperties(app, "i.properties"));
		Activity welcome = follow(guide);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// The start button is on the fourth and last page, index 3.
		pager.setCurrentItem(3);
		click(welcome, "立即体验");
		assertTrue(welcome.isFinishing());

		MainActivity second = start(MainActivity.class);
		Intent again = next(second);
		// On the second start the guide must not open; any other next activity, or none, is
		// accepted.
		assertTrue(again == null || !WelcomeActivity.class.getName().equals(again.getComponent().getClassName()));
	}

	@Test
	public void homeTabShowsTheServersData() throws Exception {
		MainActivity main = home();
		// The goods name is the field awaited; the expected texts match the server's home record,
		// and the price is shown as the text of a double.
		waitFor("home data", () -> ((TextView) main.findViewById(R.id.goodsName)).getText().length() > 0);
		assertEquals("系统公告7", ((TextView) main.findViewById(R.id.newSystemBulletinTitle)).getText().toString());
		assertEquals("平台新闻7", ((TextView) main.findViewById(R.id.newSystemNewstitle)).getText().toString());
		assertEquals("稳健理财一号", ((TextView) main.findViewById(R.id.goodsName)).getText().toString());
		assertEquals("1000.0", ((TextView) main.findViewById(R.id.goodsPrice)).getText().toString());
		assertEquals("12", ((TextView) main.findViewById(R.id.goodsMonthNumber)).getText().toString());
		ViewPager banner = (ViewPager) main.findViewById(R.id.viewpager);
		waitFor("banner", () -> banner.getAdapter().getCount() == 2);
		final View logo = list(main).findViewWithTag("data.logoUrl");
		waitFor("row image", () -> ((ImageView) logo).getDrawable() != null);
		assertNotNull(text(main, "新手专享"));
		assertNotNull(text(main, "资金由银行存管"));

		((View) text(main, "安全保障").getParent().getParent()).performClick();
		// Clicking the item label's grandparent row started the detail screen, which is followed
		// here.
		Activity detail = follow(next(main));
		waitFor("item", () -> "安全保障".equals(((TextView) detail.findViewById(R.id.name)).getText().toString()));
		WebView web = (WebView) ((ViewGroup) detail.findViewById(R.id.content)).getChildAt(0);
		// Robolectric's WebView loads nothing by itself, so reporting 100% progress to the
		// activity's chrome client is what triggers the javascript:showinfo(...) call that carries
		// the content.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:showinfo("));
	}

	@Test
	public void homeItemThatFailsToLoadIsSaid() throws Exception {
		// routes() is a map, so put returns the route it replaces; an empty reply must produce the
		// network-failure toast, and the finally block restores the route for later tests.
		StubServer.Route real = routes().put("/systembulletin/getHomeDataListById.app", c -> "");
		try {
			start(ShowHomeDataListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShowHomeDataListActivity.class).putExtra("id", 1));
			waitFor("failure", () -> "网络连接失败,请重试!".equals(toast()));
		} finally {
			routes().put("/systembulletin/getHomeDataListById.app", real);
		}
	}

	@Test
	public void bannerClickShowsAbout() throws Exception {
		MainActivity main = home();
		ViewPager banner = (ViewPager) main.findViewById(R.id.viewpager);
		waitFor("banner", () -> banner.getAdapter().getCount() == 2);
		// The about page opens only after its content arrives, hence the wait for a started
		// activity.
		banner.getChildAt(0).performClick();
		waitFor("about page", () -> shadowOf(main).peekNextStartedActivity() != null);
		Activity about = follow(next(main));
		assertEquals("关于Fenrator", ((TextView) about.findViewById(R.id.name)).getText().toString());
		WebView web = (WebView) ((ViewGroup) about.findViewById(R.id.content)).getChildAt(0);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("showinfo("));
	}

	@Test
	public void newBulletinsRaiseNotifications() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		home();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait ends once the per-bulletin marker "bulletin-1" exists; by then seven
		// notifications are expected, one for each stored bulletin.
		waitFor("markers", () -> PropertiesUtil.getNetConfigProperties(app, "bulletin-1") != null);
		assertEquals(7, shadowOf(nm).getAllNotifications().size());
		List<String> titles = new ArrayList<>();
		for (Notification each : shadowOf(nm).getAllNotifications()) {
			titles.add(shadowOf(each).getContentTitle().toString());
		}
		assertTrue(titles.contains("系统公告1") && titles.contains("系统公告7"));

		CgSystemBulletin fresh = new CgSystemBulletin();
		fresh.setId("bulletin-8");
		fresh.setUid(8);
		fresh.setTitle("系统公告8");
		fresh.setSummary("新摘要");
		fresh.setContent("新内容");
		fresh.setTime(Timestamp.valueOf("2026-12-01 09:30:00"));
		// The new bulletin goes to the front of the server's list; its id follows the "bulletin-N"
		// marker naming.
		server.store.bulletins.add(0, fresh);
		// Clearing notifications first means the single notification counted below is the new
		// bulletin's, since the other seven already have markers.
		nm.cancelAll();
		home();
		waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("系统公告8", shadowOf(n).getContentTitle().toString());
		// The notification's content intent must open a screen showing the new bulletin's title
		// and its time in yyyy-MM-dd HH:mm:ss form.
		Activity files = follow(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals("系统公告8", ((TextView) files.findViewById(R.id.title)).getText().toString());
		assertEquals("2026-12-01 09:30:00", ((TextView) files.findViewById(R.id.time)).getText().toString());
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		home();
		waitFor("update dialog", () -> "有新版本，确认更新吗？".equals(dialog()));
		// Accepting the update must start DownloadService with the apk address in its "url" extra.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getStringExtra("url").endsWith("/upload/apk/client-2.apk"));

		// Robolectric does not run started services, so the service is built and onStartCommand is
		// called by hand.
		DownloadService s = Robolectric.buildService(DownloadService.class, service).create().get();
		s.onStartCommand(service, 0, 1);
		waitFor("installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer request must view the downloaded, non-empty file with the package-archive
		// MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void tabsSwitchAndBackAsksToLeave() throws Exception {
		MainActivity main = home();
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.menu_container);
		menu.getChildAt(2).performClick();
		// Tab changes run through the main looper; idling it lets the fragment switch finish
		// before views are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The tab label is the second child of the first child of each menu item; the selected
		// tab's label turns #3bb958, and the home-only newGoods view is gone.
		TextView label = (TextView) ((ViewGroup) ((ViewGroup) menu.getChildAt(2)).getChildAt(0)).getChildAt(1);
		assertEquals(Color.parseColor("#3bb958"), label.getCurrentTextColor());
		assertNull(main.findViewById(R.id.newGoods));

		menu.getChildAt(4).performClick();
		// The fifth tab, opened without a login, must send the user to LoginActivity.
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());

		// A back key press must ask for confirmation, and the positive answer finishes the
		// activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗？", dialog());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
