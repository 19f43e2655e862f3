/*
 * Covers the information screens reached from the home tab and the More screen: bulletin and news
 * lists with paging and pull-to-refresh, their detail pages, the More rows, version check,
 * download QR code, sharing, questions, feedback, contact and customer service. Lists are driven
 * by calling the activity's own scroll listener and by real touch events. A load counts as
 * finished by the adapter count, or by the activity's loading dialog being hidden. Failure cases
 * swap server routes for ones that reply with an empty body or a refusal, then put the saved
 * routes back in finally blocks. Data added to server.store shows up in later loads.
 */
package com.fenrator.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrator.client.Model.CgSystemBulletin;
import com.fenrator.client.Model.CgSystemNews;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.activity.PersonalCenter.ContactUsActivity;
import com.fenrator.client.activity.PersonalCenter.MoreActivity;
import com.fenrator.client.activity.PersonalCenter.OpinionsSuggestionsActivity;
import com.fenrator.client.activity.PersonalCenter.QuestionsActivity;
import com.fenrator.client.activity.PersonalCenter.SystemBulletinActivity;
import com.fenrator.client.activity.PersonalCenter.SystemNewsActivity;
import com.fenrator.client.service.DownloadService;
import com.fenrator.stub.StubServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class InfoTest extends AppTestBase {

	/** MainActivity past the first-run guide, on the home tab. */
	private static MainActivity home() throws Exception {
		// Writes the same first-run marker as HomeTest.home but does not itself wait for the home
		// list; callers wait on what they use.
		Properties p = new Properties();
		p.setProperty("1", "1");
		PropertiesUtil.writeConfiguration(RuntimeEnvironment.getApplication(), "i.properties", p);
		return start(MainActivity.class);
	}

	/** The screen a row of the More screen opens. */
	private static Activity fromMore(String row) throws Exception {
		MoreActivity more = start(MoreActivity.class);
		// The row is clicked by its label; the activity it requests is then started and returned.
		click(more, row);
		return follow(next(more));
	}

	/** Scrolls the list to its last row and lets it rest there, as a finger does. */
	private static void scrollToEnd(ListView lv) {
		// Uses the scroll listener that the activity installed on the list.
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		int n = lv.getAdapter().getCount();
		// First visible 0, visible count n and total n: with 5 rows, onScroll(lv, 0, 5, 5) reports
		// the last row on screen, and the idle state that follows is when the list is expected to
		// ask for the next page.
		l.onScroll(lv, 0, n, n);
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Scrolls back to the top, pulls the list down and lets go. */
	private static void pull(ListView lv) {
		// Selecting row 0 and idling the main looper puts the list at its top before the gesture
		// starts.
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// Down at y 0, a move to y 400, and up there: a 400-pixel drag straight down at x 10, all
		// stamped with the same time.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	private static boolean loadingHidden(Activity a) {
		// Casts to MyActivity, so only activities of that type can be checked; the loading dialog
		// counts as hidden when its window's decor view is GONE.
		return ((MyActivity) a).loadingDialog.getWindow().getDecorView().getVisibility() == View.GONE;
	}

	private static String webText(Activity a, int container) {
		WebView web = (WebView) ((ViewGroup) a.findViewById(container)).getChildAt(0);
		// Reporting full progress to the chrome client makes the activity push its content, which
		// Robolectric records as the last loaded URL.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void bulletinsPageRefreshAndOpen() throws Exception {
		MainActivity main = home();
		((View) text(main, "公告：").getParent()).performClick();
		Activity list = follow(next(main));
		assertEquals("公告列表", ((TextView) list.findViewById(R.id.title)).getText().toString());
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// The first page holds 5 bulletins, and the end-of-list scroll brings the count to all 7
		// on the server.
		waitFor("first page", () -> lv.getAdapter().getCount() == 5);
		scrollToEnd(lv);
		waitFor("next page", () -> lv.getAdapter().getCount() == 7);
		Thread.sleep(1000);
		// A further scroll at the end finds no more pages: the loading dialog must close and the
		// count stay at 7.
		scrollToEnd(lv);
		waitFor("no more pages, dialog gone", () -> loadingHidden(list));
		assertEquals(7, lv.getAdapter().getCount());

		CgSystemBulletin fresh = new CgSystemBulletin();
		fresh.setUid(8);
		fresh.setTitle("系统公告8");
		fresh.setTime(new Timestamp(System.currentTimeMillis()));
		// The bulletin is added at the front of the server's list, yet the refreshed list is
		// expected to show it as the eighth row, index 7.
		server.store.bulletins.add(0, fresh);
		pull(lv);
		waitFor("refreshed", () -> lv.getAdapter().getCount() == 8);
		assertEquals("系统公告8", ((Map<?, ?>) lv.getAdapter().getItem(7)).get("title"));

		// Row 0 opens the bulletin that is now at index 1 on the server, because the new one went
		// in front.
		lv.performItemClick(null, 0, 0);
		Activity files = follow(next(list));
		CgSystemBulletin b7 = server.store.bulletins.get(1);
		assertEquals("系统公告7", ((TextView) files.findViewById(R.id.title)).getText().toString());
		// The time must be shown in yyyy-MM-dd HH:mm:ss form, and the content passed on as the
		// "content" extra.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(b7.getTime()), ((TextView) files.findViewById(R.id.time)).getText().toString());
		assertEquals(b7.getContent(), files.getIntent().getStringExtra("content"));
	}

	@Test
	public void newsPageRefreshAndOpen() throws Exception {
		MainActivity main = home();
		((View) text(main, "新闻：").getParent()).performClick();
		Activity list = follow(next(main));
		assertEquals(SystemNewsActivity.class, list.getClass());
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// News arrives as one page of 7, so the end-of-list scroll only has to close the loading
		// dialog.
		waitFor("first page", () -> lv.getAdapter().getCount() == 7);
		scrollToEnd(lv);
		waitFor("no more pages, dialog gone", () -> loadingHidden(list));

		CgSystemNews fresh = new CgSystemNews();
		fresh.setUid(8);
		fresh.setTitle("平台新闻8");
		server.store.news.add(0, fresh);
		pull(lv);
		waitFor("refreshed", () -> lv.getAdapter().getCount() == 8);
		assertEquals("平台新闻8", ((Map<?, ?>) lv.getAdapter().getItem(7)).get("title"));

		ViewGroup row = (ViewGroup) lv.getAdapter().getView(0, null, lv);
		// The third child of the first row is the clickable part that opens the news item.
		row.getChildAt(2).performClick();
		Activity show = follow(next(list));
		assertEquals("平台新闻7", ((TextView) show.findViewById(R.id.name)).getText().toString());
		assertEquals(server.store.news.get(1).getContent(), show.getIntent().getStringExtra("content"));
		assertTrue(webText(show, R.id.content).startsWith("javascript:showinfo("));
	}

	@Test
	public void moreFromTheMineTabOpensItsScreens() throws Exception {
		// The mine tab's More button needs a logged-in user.
		loggedIn("13900000009", 100);
		MainActivity main = home();
		((LinearLayout) main.findViewById(R.id.menu_container)).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling let the fifth tab's fragment take the content container; its more view opens the
		// More screen.
		main.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.more).performClick();
		Activity more = follow(next(main));

		// The first six rows of the More list open these screens in this order.
		Class<?>[] screens = {SystemBulletinActivity.class, SystemNewsActivity.class, QuestionsActivity.class,
				ShareMenuActivity.class, OpinionsSuggestionsActivity.class, ContactUsActivity.class};
		LinearLayout rows = (LinearLayout) more.findViewById(R.id.content_more);
		for (int i = 0; i < screens.length; i++) {
			rows.getChildAt(i).performClick();
			assertEquals(screens[i].getName(), next(more).getComponent().getClassName());
		}
		// The share label opens the share menu as well.
		click(more, "分享");
		assertEquals(ShareMenuActivity.class.getName(), next(more).getComponent().getClassName());

		click(more, "关于Fenrator");
		waitFor("about", () -> shadowOf(more).peekNextStartedActivity() != null);
		Activity about = follow(next(more));
		assertEquals("关于Fenrator", ((TextView) about.findViewById(R.id.name)).getText().toString());
		// The about pages receive their text from the server's appInfo and zxInfo records as the
		// "content" extra.
		assertEquals(server.store.appInfo.getContent(), about.getIntent().getStringExtra("content"));
		assertTrue(webText(about, R.id.content).startsWith("javascript:showinfo("));

		click(more, "关于众信");
		waitFor("about zx", () -> shadowOf(more).peekNextStartedActivity() != null);
		Activity zx = follow(next(more));
		assertEquals("关于众信", ((TextView) zx.findViewById(R.id.name)).getText().toString());
		assertEquals(server.store.zxInfo.getContent(), zx.getIntent().getStringExtra("content"));
	}

	@Test
	public void versionCheckOffersTheUpdateOrSaysThereIsNone() throws Exception {
		MoreActivity more = start(MoreActivity.class);
		click(more, "检查新版本");
		waitFor("update dialog", () -> "有新版本，确认更新吗？".equals(dialog()));
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals("http://www.app-host.example/client_app/upload/apk/client-2.apk", service.getStringExtra("url"));
		Robolectric.buildService(DownloadService.class, service).create().get().onStartCommand(service, 0, 1);
		waitFor("installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());

		// With the server's version set to 1, the same check must instead report that there is no
		// new version.
		server.store.version.setVersion(1);
		click(more, "检查新版本");
		waitFor("no update", () -> "没有新版本".equals(toast()));
	}

	@Test
	public void downloadQRCodeAndShare() throws Exception {
		MoreActivity more = start(MoreActivity.class);
		click(more, "扫码下载");
		waitFor("qr screen", () -> shadowOf(more).peekNextStartedActivity() != null);
		Activity qr = follow(next(more));
		// The QR code is read back from the image view's bitmap and must hold the server's
		// download address.
		Bitmap bm = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image)).getDrawable()).getBitmap();
		int w = bm.getWidth(), h = bm.getHeight();
		int[] px = new int[w * h];
		// getPixels fills px row by row with w as the stride; the luminance source turns those
		// ARGB values into grey levels, and the binarizer turns them into black and white for the
		// reader, which throws if it finds no code.
		bm.getPixels(px, 0, w, 0, 0, w, h);
		String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
		assertEquals(server.store.downloadUrl, read);

		Activity share = fromMore("分享给好友");
		EditText content = (EditText) share.findViewById(R.id.share_content);
		waitFor("share text", () -> content.getText().toString().contains(server.store.downloadUrl));
		// Sharing wraps an ACTION_SEND intent in a chooser, and the sent text must equal what the
		// edit box shows, which includes the download address.
		click(share, "分享");
		Intent chooser = next(share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(content.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void questionsShowTheirText() throws Exception {
		Activity questions = fromMore("常见问题");
		// The question opened by its label must show that title, and its page content must contain
		// the expected answer text.
		click(questions, "资金安全");
		Activity detail = follow(next(questions));
		assertEquals("资金安全", ((TextView) detail.findViewById(R.id.tv_questiondetils_title)).getText().toString());
		assertTrue(webText(detail, R.id.detils_content).contains("资金由银行存管"));
	}

	@Test
	public void opinionIsKept() throws Exception {
		loggedIn("13900000009", 0);
		Activity opinions = fromMore("意见反馈");
		((EditText) opinions.findViewById(R.id.content)).setText("希望增加更多产品");
		click(opinions, "提交");
		// After the thank-you toast the screen finishes, and the server keeps the text as its
		// first opinion.
		waitFor("thanks", () -> "反馈成功".equals(toast()));
		assertTrue(opinions.isFinishing());
		assertEquals("希望增加更多产品", server.store.opinions.get(0).getContent());
	}

	@Test
	public void contactUsShowsTheAboutRecord() throws Exception {
		Activity contact = fromMore("联系我们");
		// Each field must show the server's about record; the picture may land as a background or
		// as an image source, so either is accepted.
		waitFor("about", () -> "北京市东城区示例路1号".equals(((TextView) contact.findViewById(R.id.ab_address)).getText().toString()));
		assertEquals("010-12345678", ((TextView) contact.findViewById(R.id.ab_phone)).getText().toString());
		assertEquals("12345678", ((TextView) contact.findViewById(R.id.ab_qq)).getText().toString());
		assertEquals("87654321", ((TextView) contact.findViewById(R.id.ab_qqGroup)).getText().toString());
		assertEquals("fenrator", ((TextView) contact.findViewById(R.id.ab_wx)).getText().toString());
		assertEquals("@Fenrator", ((TextView) contact.findViewById(R.id.ab_wb)).getText().toString());
		View image = contact.findViewById(R.id.ab_imageUrl);
		waitFor("image", () -> image.getBackground() != null || ((ImageView) image).getDrawable() != null);
	}

	@Test
	public void customerServiceFromTheHomeTab() throws Exception {
		MainActivity main = home();
		click(main, "联系客服");
		Activity list = follow(next(main));
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// Two contacts are listed; the second, position 1, opens a menu with its QQ and phone
		// buttons.
		waitFor("contacts", () -> lv.getAdapter().getCount() == 2);
		lv.performItemClick(null, 1, 1);
		Activity menu = follow(next(list));
		assertEquals("QQ:22222222", ((Button) menu.findViewById(R.id.qq)).getText().toString());
		click(menu, "电话:010-22222222");
		Intent dial = next(menu);
		// The phone button opens the dialer with a tel: URI rather than placing a call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-22222222", dial.getData().toString());
		click(menu, "QQ:22222222");
		assertEquals("已复制QQ号码到剪切板", toast());
		// The QQ button copies the bare number, without its label, to the clipboard.
		ClipboardManager clip = (ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("22222222", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void emptyOpinionAndRefusedPageAreSaid() throws Exception {
		loggedIn("13900000009", 0);
		Activity opinions = fromMore("意见反馈");
		// Empty feedback is refused with a dialog before anything reaches the server, whose
		// opinion list stays empty.
		click(opinions, "提交");
		waitFor("refused", () -> "反馈内容不能为空".equals(dialog()));
		assertTrue(server.store.opinions.isEmpty());

		Activity list = start(SystemBulletinActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		waitFor("first page", () -> lv.getAdapter().getCount() == 5);
		// The next-page route now answers "-1", which the list must report as a
		// refused-authentication toast before hiding the loading dialog.
		StubServer.Route real = routes().put("/systembulletin/getSystemBulletin.app", c -> "-1");
		try {
			scrollToEnd(lv);
			waitFor("refusal, dialog gone", () -> "请求失败，身份验证遭拒".equals(toast()) && loadingHidden(list));
		} finally {
			routes().put("/systembulletin/getSystemBulletin.app", real);
		}
	}

	@Test
	public void listsSayWhenALoadFails() throws Exception {
		String[] paths = {"/systembulletin/getSystemBulletin.app", "/systembulletin/getSystemNews.app"};
		Class<?>[] screens = {SystemBulletinActivity.class, SystemNewsActivity.class};
		// Every route is copied first, so the finally block can restore all of them after the
		// several puts below.
		Map<String, StubServer.Route> real = new HashMap<>(routes());
		try {
			for (int i = 0; i < paths.length; i++) {
				// Clears the recorded toasts so the wait below can only pass on one raised by this
				// step.
				ShadowToast.reset();
				// An empty reply to the first page must give the network-failure toast and hide
				// the loading dialog.
				routes().put(paths[i], c -> "");
				// asSubclass turns the wildcard class into a Class of an Activity subtype, as
				// start needs.
				Activity failed = start(screens[i].asSubclass(Activity.class));
				waitFor("first page failed", () -> "网络连接失败,请重试!".equals(toast()) && loadingHidden(failed));

				routes().put(paths[i], real.get(paths[i]));
				Activity list = start(screens[i].asSubclass(Activity.class));
				ListView lv = (ListView) list.findViewById(R.id.listview);
				waitFor("first page", () -> lv.getAdapter().getCount() > 0);
				// With a first page loaded, the route fails again, so the next page and then a
				// pull-to-refresh must each report the same failure.
				routes().put(paths[i], c -> "");
				ShadowToast.reset();
				scrollToEnd(lv);
				waitFor("next page failed", () -> "网络连接失败,请重试!".equals(toast()) && loadingHidden(list));
				ShadowToast.reset();
				pull(lv);
				waitFor("refresh failed", () -> "网络连接失败,请重试!".equals(toast()));
			}
		} finally {
			routes().putAll(real);
		}
	}

	@Test
	public void emptyRepliesAreNoAnswers() throws Exception {
		loggedIn("13900000009", 0);
		Map<String, StubServer.Route> real = new HashMap<>(routes());
		try {
			for (String path : new String[] {"/update/getDownloadURL.app", "/update/getNewVersionRecord.app",
					"/systembulletin/getAppInfo.app", "/systembulletin/opinionsSuggestions.app"}) {
				// All four routes reply with an empty body for the rest of this test.
				routes().put(path, c -> "");
			}
			MoreActivity more = start(MoreActivity.class);
			click(more, "扫码下载");
			// Each empty reply must count as no answer: no download address, no new version, an
			// about page with empty content, and a feedback error dialog that keeps the screen
			// open.
			waitFor("no address", () -> "未找到下载地址".equals(toast()));
			click(more, "检查新版本");
			waitFor("no update", () -> "没有新版本".equals(toast()));
			click(more, "关于Fenrator");
			waitFor("about", () -> shadowOf(more).peekNextStartedActivity() != null);
			assertEquals("", next(more).getStringExtra("content"));

			Activity opinions = fromMore("意见反馈");
			((EditText) opinions.findViewById(R.id.content)).setText("希望增加更多产品");
			click(opinions, "提交");
			waitFor("not kept", () -> "错误".equals(dialog()));
			assertFalse(opinions.isFinishing());
		} finally {
			routes().putAll(real);
		}
	}
}
