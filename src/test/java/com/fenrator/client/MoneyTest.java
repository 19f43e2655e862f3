/*
 * Drives the app's money screens under Robolectric against the in-process stub server: recharge,
 * withdrawal, their record lists and the lucky-money list. Each test seeds the server's store
 * through the helpers here and in AppTestBase. It then starts an activity, either directly or
 * through the mine tab of MainActivity, and feeds it text and taps. Asynchronous replies are
 * awaited with waitFor before the test checks views, dialogs, toasts and the server store.
 * Activities started for a result are created with follow, and their results are handed back by
 * receiveResult, since Robolectric does not deliver them itself. Amounts on the server are stored
 * encrypted with StubServer.enc and a per-kind KeyUtil key, and are read back through the ...MW
 * getters as strings such as "100.0".
 */
package com.fenrator.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Model.CgBankcardInfo;
import com.fenrator.client.Model.CgGoods;
import com.fenrator.client.Model.CgLuckyMoney;
import com.fenrator.client.Model.CgRechargeMoney;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Model.CgWithdrawCash;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.activity.Goods.ApplyPurchaseGoodsActivity;
import com.fenrator.client.activity.PersonalCenter.RechargeMoney.RechargemethodActivity;
import com.fenrator.client.activity.PersonalCenter.RechargeMoney.RechgeRecordActivity;
import com.fenrator.client.activity.PersonalCenter.WithdrawCash.ApplyWithdrawCashActivity;
import com.fenrator.client.activity.PersonalCenter.WithdrawCash.WithdrawCashDatailsActivity;
import com.fenrator.client.activity.PersonalCenter.WithdrawCash.WithdrawCashRecordActivity;
import com.fenrator.stub.StubServer;
import com.unionpay.UPPayStandInActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MoneyTest extends AppTestBase {

	/**
	 * The application the activities under test also get, so the user set on it is the one every
	 * screen reads.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/** A logged-in user whose bank card is bound, on the server's record and in the app. */
	private CgUser withCard(double balance) {
		// The card is attached to u, the user loggedIn returned with this balance, and the test
		// later looks that user up on the server by its id.
		CgUser u = loggedIn("13900000007", balance);
		CgBankcardInfo card = new CgBankcardInfo();
		card.setId("bc7");
		card.setBankName("招商银行");
		card.setBankCardNumber("6225880100007777");
		card.setBankLocation("广东省 深圳市");
		u.setBankcardInfoId("bc7");
		u.setBankcardInfo(card);
		// The app gets a copy made by a gson round trip rather than u itself, so changes made
		// later through the app, such as clearing its card, leave u untouched.
		app.setUser(StubServer.gson.fromJson(StubServer.json(u), CgUser.class));
		return u;
	}

	/** The home screen on its mine tab. */
	private MainActivity mine() throws Exception {
		// Writing key "1" to i.properties before MainActivity starts lets the home screen open
		// past its first-run guide.
		Properties p = new Properties();
		p.setProperty("1", "1");
		PropertiesUtil.writeConfiguration(app, "i.properties", p);
		MainActivity main = start(MainActivity.class);
		((LinearLayout) main.findViewById(R.id.menu_container)).getChildAt(4).performClick();
		// The mine tab is the fifth child of the menu bar (index 4); waiting for its lucky-money
		// row shows that the tab's fragment has drawn.
		waitFor("mine tab", () -> text(main, "我的红包") != null);
		return main;
	}

	/** Taps a row of the mine tab. */
	private static void row(MainActivity main, String label) {
		((View) text(main, label).getParent()).performClick();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Asks the adapter for a fresh row view with no convertView, so this reads what the row at
	 * that position would show even when it is off screen.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Adds a pending withdrawal (status 0) of this amount for u; uid counts from 1 per user and
	 * the id is "w" plus it, so the third call gives uid 3 and id "w3".
	 */
	private static CgWithdrawCash withdrawal(CgUser u, double money) {
		List<CgWithdrawCash> list = server.store.withdrawals.computeIfAbsent(u.getId(), k -> new ArrayList<>());
		CgWithdrawCash w = new CgWithdrawCash();
		w.setUid(list.size() + 1);
		w.setId("w" + w.getUid());
		w.setBankcardInfo("招商银行 尾号7777");
		w.setMoney(StubServer.enc(money, KeyUtil.withdrawCash));
		w.setAddtime(new Timestamp(System.currentTimeMillis()));
		w.setStatus(0);
		// Inserted at the front, so the store's list runs newest first: after amounts 1 to 12,
		// index 0 holds 12.
		list.add(0, w);
		return w;
	}

	@Test
	public void rechargeGoesToUnionPayAndStaysUnpaid() throws Exception {
		CgUser u = withCard(50);
		MainActivity main = mine();
		row(main, "充值");
		// The mine tab starts the recharge screen for a result; open is kept so that a result can
		// be handed back to main at the end.
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		Activity rech = follow(open.intent);
		assertEquals("招商银行", ((TextView) rech.findViewById(R.id.tv_rechargemethod_bankname)).getText().toString());
		// Only the last four digits of the card number are shown, and the balance shows as the
		// double's text, "50.0".
		assertEquals("7777", ((TextView) rech.findViewById(R.id.tv_rechargemethod_bankcardid)).getText().toString());
		assertEquals("50.0", ((TextView) rech.findViewById(R.id.tv_rechargemethod_blance)).getText().toString());

		type(rech, R.id.et_rechgeamount_rechgemoney, "100");
		type(rech, R.id.et_paypassword_rechgemoney, "pay123");
		click(rech, "立即充值");
		// The trade number comes from the stub server asynchronously, so the test waits until the
		// UnionPay screen has been requested.
		waitFor("UnionPay", () -> shadowOf(rech).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pay = shadowOf(rech).getNextStartedActivityForResult();
		assertEquals(UPPayStandInActivity.class.getName(), pay.intent.getComponent().getClassName());
		// The trade number passed to UnionPay must be exactly 21 digits.
		assertTrue(pay.intent.getStringExtra("tn").matches("\\d{21}"));
		Activity unionPay = follow(pay.intent);
		// Passing back whatever result code and intent the UnionPay screen set lets the recharge
		// screen react as it would after a payment; here that result leads to the payment-failed
		// dialog.
		shadowOf(rech).receiveResult(pay.intent, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
		assertEquals("支付失败！", dialog());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog closes the recharge screen with result code 1.
		assertTrue(rech.isFinishing());
		assertEquals(1, shadowOf(rech).getResultCode());

		// The server keeps one unpaid order for 100, and the balance is still 50.
		List<CgRechargeMoney> records = server.store.recharges.get(u.getId());
		assertEquals(1, records.size());
		assertEquals("100.0", records.get(0).getMoneyMW());
		assertEquals("未支付", records.get(0).getStatusSTR());
		assertEquals(50.0, StubServer.balance(u), 0);
		// Handing result code 1 back to main makes it redisplay the balance, which is still
		// "50.0".
		shadowOf(main).receiveResult(open.intent, 1, null);
		assertEquals("50.0", ((TextView) main.findViewById(R.id.balance)).getText().toString());
	}

	@Test
	public void rechargeRulesAndServerReplies() throws Exception {
		CgUser u = withCard(50);
		Activity rech = start(RechargemethodActivity.class);
		// The empty amount and the empty password are rejected at once, with no wait, before any
		// request is made.
		click(rech, "立即充值");
		assertEquals("充值金额不能为空", dialog());
		type(rech, R.id.et_rechgeamount_rechgemoney, "100");
		click(rech, "立即充值");
		assertEquals("支付密码不能为空", dialog());
		type(rech, R.id.et_paypassword_rechgemoney, "wrong");
		click(rech, "立即充值");
		// The wrong password and the zero amount come back from the stub server, so their dialogs
		// are awaited.
		waitFor("wrong password", () -> "支付密码错误".equals(dialog()));
		type(rech, R.id.et_rechgeamount_rechgemoney, "0");
		type(rech, R.id.et_paypassword_rechgemoney, "pay123");
		click(rech, "立即充值");
		waitFor("zero amount", () -> "充值金额不合法".equals(dialog()));
		// None of the refused attempts left a recharge record for the user.
		assertEquals(null, server.store.recharges.get(u.getId()));

		// Only the app's copy loses its card; the screen then toasts and finishes itself as it
		// opens.
		app.getUser("cg_user").setBankcardInfo(null);
		Activity noCard = start(RechargemethodActivity.class);
		assertEquals("请先绑定银行卡", toast());
		assertTrue(noCard.isFinishing());
	}

	@Test
	public void purchaseRecordLinkListsRecharges() throws Exception {
		CgUser u = withCard(0);
		List<CgRechargeMoney> records = new ArrayList<>();
		// Builds r1 for 100, paid (status 1), and r2 for 200, unpaid (status 0); each goes in at
		// the front, so the list is r2 then r1, with r2 the later time.
		for (int i = 1; i <= 2; i++) {
			CgRechargeMoney r = new CgRechargeMoney();
			r.setUid(i);
			r.setId("r" + i);
			r.setMoney(StubServer.enc(100 * i, KeyUtil.rechargeMoney));
			r.setAddtime(Timestamp.valueOf("2026-12-0" + i + " 10:00:00"));
			r.setStatus(i == 1 ? 1 : 0);
			records.add(0, r);
		}
		server.store.recharges.put(u.getId(), records);
		// The purchase screen gets a gson copy of the store's first goods as its "goods" extra.
		CgGoods goods = StubServer.gson.fromJson(StubServer.json(server.store.goods.get(0)), CgGoods.class);
		Activity buy = start(ApplyPurchaseGoodsActivity.class, new Intent().putExtra("goods", goods));
		click(buy, "充值记录");
		Activity list = follow(next(buy));
		assertEquals(RechgeRecordActivity.class, list.getClass());
		ListView lv = (ListView) list.findViewById(R.id.listview_rechge);
		// Records load asynchronously; row 0 is r2 (200.0, unpaid, its later time) and row 1 is
		// r1, shown as paid.
		waitFor("records", () -> lv.getAdapter().getCount() == 2);
		assertEquals("200.0", rowText(lv, 0, R.id.moneyMW_rechge));
		assertEquals("未支付", rowText(lv, 0, R.id.statusSTR_rechge));
		assertEquals("2026-12-02 10:00:00", rowText(lv, 0, R.id.addtime_rechge));
		assertEquals("已到账", rowText(lv, 1, R.id.statusSTR_rechge));
	}

	@Test
	public void withdrawCashLowersTheBalance() throws Exception {
		CgUser u = withCard(500);
		MainActivity main = mine();
		row(main, "提现");
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		Activity apply = follow(open.intent);
		// The tax rate arrives asynchronously, so the test waits for it before reading the other
		// fields.
		waitFor("tax rate", () -> "0.500%".equals(((TextView) apply.findViewById(R.id.taxRate)).getText().toString()));
		assertEquals("500.0", ((TextView) apply.findViewById(R.id.balance)).getText().toString());
		assertEquals("7777", ((TextView) apply.findViewById(R.id.tv_withdrawcash_bankcardid)).getText().toString());

		type(apply, R.id.money, "200");
		type(apply, R.id.payment_password, "pay123");
		// A valid amount and password still bring a confirmation dialog; the request is sent only
		// after the positive answer.
		click(apply, "申请提现");
		assertEquals("确定要申请提现吗？", dialog());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// The success screen is started for a result once the server's reply is handled.
		waitFor("success page", () -> shadowOf(apply).peekNextStartedActivityForResult() != null);
		Intent success = shadowOf(apply).getNextStartedActivityForResult().intent;
		assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals("申请成功，请耐心等待审核结果", ((TextView) follow(success).findViewById(R.id.content_text)).getText().toString());
		// The 200 is taken at once, leaving 300 both on the server and in the app's user, while
		// the withdrawal itself is stored for 200.
		assertEquals(300.0, StubServer.balance(u), 0);
		assertEquals("300.0", app.getUser("cg_user").getBalanceMW());
		assertEquals("200.0", server.store.withdrawals.get(u.getId()).get(0).getMoneyMW());
		// Result code 1 handed back to main makes its balance show 300.0.
		shadowOf(main).receiveResult(open.intent, 1, null);
		assertEquals("300.0", ((TextView) main.findViewById(R.id.balance)).getText().toString());
	}

	@Test
	public void withdrawRulesAndServerReplies() throws Exception {
		CgUser u = withCard(100);
		Activity apply = start(ApplyWithdrawCashActivity.class);
		// Each case pairs an amount with its expected message: an empty amount gives a dialog,
		// while 0.5 (invalid) and 500 (over the balance of 100) give toasts.
		String[][] cases = { { "", "提现金额不能为空" }, { "0.5", "提现金额不合法！" }, { "500", "您的余额不足！" } };
		for (String[] c : cases) {
			type(apply, R.id.money, c[0]);
			click(apply, "申请提现");
			answerDialog(DialogInterface.BUTTON_POSITIVE);
			assertEquals(c[1], c[0].isEmpty() ? dialog() : toast());
		}
		type(apply, R.id.money, "50");
		click(apply, "申请提现");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// With a valid amount, the empty password is reported only after the confirmation has been
		// answered.
		waitFor("empty password", () -> "支付密码不能为空".equals(dialog()));
		type(apply, R.id.payment_password, "wrong");
		click(apply, "申请提现");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("wrong password", () -> "支付密码错误".equals(dialog()));
		// Neither refusal touched the server's balance.
		assertEquals(100.0, StubServer.balance(u), 0);

		app.getUser("cg_user").setBankcardInfo(null);
		Activity noCard = start(ApplyWithdrawCashActivity.class);
		assertEquals("请先绑定银行卡", toast());
		assertTrue(noCard.isFinishing());
	}

	@Test
	public void withdrawRecordsPageRefreshAndOpenDetails() throws Exception {
		CgUser u = withCard(100);
		// Twelve withdrawals of 1 to 12, stored newest first, which is more than one page holds.
		for (int i = 1; i <= 12; i++) {
			withdrawal(u, i);
		}
		Activity apply = start(ApplyWithdrawCashActivity.class);
		click(apply, "提现记录");
		Activity records = follow(next(apply));
		assertEquals(WithdrawCashRecordActivity.class, records.getClass());
		ListView lv = (ListView) records.findViewById(R.id.listview);
		// The first page holds 10 rows, topped by the last one added: 12.0, pending.
		waitFor("first page", () -> lv.getAdapter().getCount() == 10);
		assertEquals("12.0", rowText(lv, 0, R.id.moneyMW));
		assertEquals("招商银行 尾号7777", rowText(lv, 0, R.id.bankCardNumber));
		assertEquals("审核中", rowText(lv, 0, R.id.statusSTR));

		// The end of the list is simulated by calling its scroll listener directly: first visible
		// 0, 10 visible, 10 in total, then idle, which asks for the next page.
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		scroll.onScroll(lv, 0, 10, 10);
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second page adds the remaining two, so row 11 is the oldest amount, 1.
		waitFor("next page", () -> lv.getAdapter().getCount() == 12);
		assertEquals("1.0", rowText(lv, 11, R.id.moneyMW));

		// A 13th withdrawal is stored on the server, then a pull down from the top (down at y 10,
		// move and up at y 400) refreshes the list.
		withdrawal(u, 13);
		lv.setSelection(0);
		waitFor("top", () -> lv.getFirstVisiblePosition() == 0);
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
		waitFor("refresh", () -> lv.getAdapter().getCount() == 13);
		// After the refresh, the list has 13 rows, with the new 13.0 at row 12.
		assertEquals("13.0", rowText(lv, 12, R.id.moneyMW));

		// Clicking position 1 opens the details screen, which shows that row's amount, 11.0.
		lv.performItemClick(null, 1, 1);
		Intent details = next(records);
		assertEquals(WithdrawCashDatailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("11.0", ((TextView) follow(details).findViewById(R.id.money)).getText().toString());
	}

	@Test
	public void luckyMoneyRowListsTheUsersLuckyMoney() throws Exception {
		CgUser u = withCard(0);
		List<CgLuckyMoney> list = new ArrayList<>();
		String[] names = { "注册红包", "邀请红包" };
		// Two entries worth 10 and 15 (10 + i * 5), added in order, so row 0 is the first name at
		// 10.0.
		for (int i = 0; i < 2; i++) {
			CgLuckyMoney l = new CgLuckyMoney();
			l.setUid(i + 1);
			l.setId("l" + (i + 1));
			l.setName(names[i]);
			l.setMoney(StubServer.enc(10 + i * 5, KeyUtil.luckyMoney));
			l.setAddtime(Timestamp.valueOf("2026-12-01 09:00:00"));
			list.add(l);
		}
		server.store.luckyMoney.put(u.getId(), list);
		// The list is reached through the mine tab's lucky-money row, whose started activity is
		// followed.
		MainActivity main = mine();
		row(main, "我的红包");
		Activity lucky = follow(next(main));
		ListView lv = (ListView) lucky.findViewById(R.id.listview);
		waitFor("lucky money", () -> lv.getAdapter().getCount() == 2);
		assertEquals("注册红包", rowText(lv, 0, R.id.name));
		assertEquals("10.0", rowText(lv, 0, R.id.moneyMW));
		assertEquals("15.0", rowText(lv, 1, R.id.moneyMW));
		assertEquals("2026-12-01 09:00:00", rowText(lv, 1, R.id.addtime));
	}
}
