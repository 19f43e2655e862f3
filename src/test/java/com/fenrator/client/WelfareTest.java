/*
 * Exercises the public-welfare screens against the projects and records in server.store.
 * projects() opens the list from the home tab and waits for its two rows, and project(row) follows
 * one row to ShowPublicWelfareActivity. From there each test drives the donation, records, levels
 * or organization screen. Checks read both views and server.store, whose first project, w1(), and
 * its records are what donations change. loggedIn's second argument is the starting balance: 1000
 * becomes 900 after donating 100.
 */
package com.fenrator.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Model.CgPublicWelfare;
import com.fenrator.client.Model.CgPublicWelfareRecord;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.activity.PublicWelfare.PublicWelfareActivity;
import com.fenrator.client.activity.PublicWelfare.ShowPublicWelfareActivity;
import com.fenrator.client.ui.RoundProgressBar;
import com.fenrator.stub.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class WelfareTest extends AppTestBase {

	/** The home tab's "公益项目" opens the project list. */
	private static Activity projects() throws Exception {
		Properties p = new Properties();
		p.setProperty("1", "1");
		// The same i.properties write as in PersonDataTest, made before MainActivity starts.
		PropertiesUtil.writeConfiguration(RuntimeEnvironment.getApplication(), "i.properties", p);
		MainActivity main = start(MainActivity.class);
		waitFor("home tab", () -> text(main, "公益项目") != null);
		click(main, "公益项目");
		Activity list = follow(next(main));
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// The stored list has two projects, and the rows counted are the laid-out children of the
		// ListView.
		waitFor("projects", () -> rows.getChildCount() == 2);
		return list;
	}

	/** The project screen of the list's row. */
	private static Activity project(int row) throws Exception {
		Activity list = projects();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// Position and id are both the row index.
		rows.performItemClick(rows.getChildAt(row), row, row);
		return follow(next(list));
	}

	private static CgPublicWelfare w1() {
		// The first stored project is list row 0; its records are kept in welfareRecords under
		// "w1".
		return server.store.welfare.get(0);
	}

	/** Fills the donation screen and confirms it. */
	private static void donate(Activity buy, String price, String password) {
		((EditText) buy.findViewById(R.id.price)).setText(price);
		((EditText) buy.findViewById(R.id.payment_password)).setText(password);
		click(buy, "确认捐助");
	}

	private static String row(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsProjectsAndOpensOne() throws Exception {
		Activity list = projects();
		assertEquals(PublicWelfareActivity.class, list.getClass());
		ListView rows = (ListView) list.findViewById(R.id.listview);
		View first = rows.getChildAt(0);
		assertEquals("山区助学", row(first, R.id.name));
		// Amounts show as Java double text. Progress 25 is 25000 of 100000.
		assertEquals("100000.0", row(first, R.id.maxPrice));
		assertEquals("25000.0", row(first, R.id.currentPrice));
		assertEquals(25, ((RoundProgressBar) first.findViewById(R.id.pb_progressbar)).getProgress());
		View second = rows.getChildAt(1);
		assertEquals("清洁水源", row(second, R.id.name));
		// The second project's 80 matches 40000 of 50000 on its show screen.
		assertEquals(80, ((RoundProgressBar) second.findViewById(R.id.pb_progressbar)).getProgress());

		rows.performItemClick(second, 1, 1);
		Activity show = follow(next(list));
		assertEquals(ShowPublicWelfareActivity.class, show.getClass());
		LinearLayout content = (LinearLayout) show.findViewById(R.id.content);
		assertTrue(text(show, "清洁水源") != null && text(show, "水源公益") != null);
		assertTrue(text(show, "50000.0") != null && text(show, "40000.0") != null && text(show, "30") != null);
		assertEquals(80, ((RoundProgressBar) content.findViewWithTag("data.progressbar")).getProgress());
		assertEquals("为乡村修建净水设施。", row(show.getWindow().getDecorView(), R.id.content_text).trim());
	}

	@Test
	public void donatingPaysFromTheBalance() throws Exception {
		CgUser u = loggedIn("13800000001", 1000);
		Activity show = project(0);
		click(show, "我要捐助");
		Activity buy = follow(next(show));
		donate(buy, "100", "pay123");
		waitFor("success", () -> "操作成功".equals(toast()));
		assertTrue(buy.isFinishing());
		// The server's balance and the app's cached user both reach 900. The cached balance is
		// encrypted and is read back with KeyUtil.balance.
		assertEquals(900, StubServer.balance(u), 0);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertEquals("900.0", DesUtil.decryptRandom(app.getUser("cg_user").getBalance(), KeyUtil.balance));
		// The project total goes from 25000 to 25100, and its donor count from 12 to 13.
		assertEquals(25100, w1().getCurrentPriceMW(), 0);
		assertEquals(13, (int) w1().getUserNumber());
		CgPublicWelfareRecord r = server.store.welfareRecords.get("w1").get(0);
		assertEquals(100, r.getPriceMW(), 0);
		// The donor's name is the phone with its middle four digits masked.
		assertEquals("138****0001", r.getUser().getName());
	}

	@Test
	public void badDonationsAreRefused() throws Exception {
		CgUser u = loggedIn("13800000002", 50);
		Activity show = project(0);
		click(show, "我要捐助");
		Activity buy = follow(next(show));
		// Each case must raise its own dialog text in order: empty amount, malformed amount, empty
		// password, wrong password, zero, and 80 against a balance of 50.
		String[][] cases = {
				{ "", "pay123", "捐助金额不能为空" },
				{ "1..5", "pay123", "捐助金额格式不正确" },
				{ "10", "", "支付密码不能为空" },
				{ "10", "wrong1", "支付密码错误" },
				{ "0", "pay123", "捐助金额必须大于0" },
				{ "80", "pay123", "余额不足" } };
		for (String[] c : cases) {
			donate(buy, c[0], c[1]);
			waitFor(c[2], () -> c[2].equals(dialog()));
		}
		// No refused case changed the balance, the total or the donor count.
		assertEquals(50, StubServer.balance(u), 0);
		assertEquals(25000, w1().getCurrentPriceMW(), 0);
		assertEquals(12, (int) w1().getUserNumber());
	}

	@Test
	public void failedDonationAndRecordsAreShown() throws Exception {
		loggedIn("13800000004", 100);
		Activity show = project(0);
		server.store = null; // from here the server answers every request with an error (500)
		click(show, "我要捐助");
		donate(follow(next(show)), "10", "pay123");
		waitFor("donation", () -> "网络连接失败,请重试!".equals(dialog()));
		// The donation failure shows as a dialog, the records failure as a toast.
		click(show, "捐助记录");
		follow(next(show));
		waitFor("records", () -> "网络连接失败,请重试!".equals(toast()));
	}

	@Test
	public void levelsShowTheProjectsProgress() throws Exception {
		Activity show = project(0);
		click(show, "项目进展");
		Activity levels = follow(next(show));
		LinearLayout data = (LinearLayout) levels.findViewById(R.id.content_data);
		// Two levels are listed, newest first.
		waitFor("levels", () -> data.getChildCount() == 2);
		assertEquals("第二批图书已送达", row(data.getChildAt(0), R.id.content));
		assertEquals("项目启动", row(data.getChildAt(1), R.id.content));
		Date start = Date.from(OffsetDateTime.parse("2026-09-01T10:00:00+08:00").toInstant());
		// The expected time is formatted in the JVM's default zone, the same way the screen
		// formats it, so it holds in any zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start), row(data.getChildAt(1), R.id.time));
	}

	/** An earlier donation to w1 by someone else. */
	private static CgPublicWelfareRecord record(int uid) {
		CgUser donor = new CgUser();
		donor.setName("捐助人" + uid);
		CgPublicWelfareRecord r = new CgPublicWelfareRecord();
		r.setId("w1-" + uid);
		// Each donor is named 捐助人 plus uid, with id "w1-" plus uid, which lets rows be identified
		// after paging.
		r.setUid(uid);
		r.setUser(donor);
		r.setPrice(StubServer.enc(uid, KeyUtil.publicWelfarePrice));
		r.setAddtime(new Timestamp(System.currentTimeMillis()));
		return r;
	}

	@Test
	public void recordsPageAndRefresh() throws Exception {
		List<CgPublicWelfareRecord> older = new ArrayList<CgPublicWelfareRecord>();
		// Eleven older records go from 11 down to 1. With the test's own donation on top, that
		// makes 12.
		for (int i = 11; i >= 1; i--) {
			older.add(record(i));
		}
		server.store.welfareRecords.put("w1", older);
		loggedIn("13800000003", 1000);
		Activity show = project(0);
		click(show, "我要捐助");
		donate(follow(next(show)), "66", "pay123");
		waitFor("donation", () -> "操作成功".equals(toast()));

		click(show, "捐助记录");
		Activity records = follow(next(show));
		ListView rows = (ListView) records.findViewById(R.id.listview);
		// The first page holds 10 rows, and the newest is this test's donation of 66.
		waitFor("first page", () -> rows.getAdapter().getCount() == 10);
		View newest = rows.getAdapter().getView(0, null, rows);
		assertEquals("138****0003", row(newest, R.id.name));
		assertEquals("66.0", row(newest, R.id.money));

		AbsListView.OnScrollListener scroll = shadowOf(rows).getOnScrollListener();
		// Reporting the last of 10 visible items, then going idle, loads the next page: two more
		// rows, ending with 捐助人1.
		scroll.onScroll(rows, 0, 10, 10);
		scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("next page", () -> rows.getAdapter().getCount() == 12);
		assertEquals("捐助人1", row(rows.getAdapter().getView(11, null, rows), R.id.name));

		// A record added at the head of the stored list appears only after a pull-down. The list
		// is put at the top, the main looper is idled, and a drag goes from y 10 to y 400.
		server.store.welfareRecords.get("w1").add(0, record(13));
		rows.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
		waitFor("refresh", () -> rows.getAdapter().getCount() == 13);
		// After the refresh the list has 13 rows, with the new record at index 12, the last one.
		assertEquals("捐助人13", row(rows.getAdapter().getView(12, null, rows), R.id.name));
	}

	@Test
	public void organizationIsShown() throws Exception {
		Activity show = project(0);
		click(show, "机构介绍");
		Activity org = follow(next(show));
		// The organization screen shows the project's organization text in R.id.content.
		assertEquals("助学基金会成立于2010年，专注山区教育。", row(org.getWindow().getDecorView(), R.id.content));
	}
}
