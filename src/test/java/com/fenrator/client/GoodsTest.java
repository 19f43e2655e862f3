/*
 * Drives the goods, transfer and reverse-offer screens end to end under Robolectric against
 * StubServer, then checks both what the screens show and what the server's store holds afterwards.
 * Each test logs in a buyer and opens a screen either through a MainActivity tab or directly with
 * an intent. Robolectric only records the intents an activity starts, so each test moves on by
 * following that intent itself and hands activity results back with receiveResult. Lists and
 * details load on worker threads, so waitFor polls until a row or value appears before anything is
 * clicked.
 */
package com.fenrator.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.Model.CgTransfer;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.activity.Goods.ApplyPurchaseGoodsActivity;
import com.fenrator.client.activity.Goods.BuyGoodsActivity;
import com.fenrator.client.activity.Goods.ShowGoodsActivity;
import com.fenrator.client.activity.Order.ApplyPurchaseReverseActivity;
import com.fenrator.client.activity.Order.ApplyPurchaseTransferActivity;
import com.fenrator.client.activity.Order.ApplyTransferOrderActivity;
import com.fenrator.client.activity.Order.BuyReverseActivity;
import com.fenrator.client.activity.Order.BuyReverseSelectOrderActivity;
import com.fenrator.client.activity.Order.BuyTransferActivity;
import com.fenrator.client.activity.Order.ShowOrderActivity;
import com.fenrator.client.activity.PersonalCenter.ManageProject.ManageMyProjectAction;
import com.fenrator.stub.StubServer;
import com.unionpay.UPPayAssistEx;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

/** Goods and orders: the product and market tabs, buying and selling, my projects. */
public class GoodsTest extends AppTestBase {

	/**
	 * The cast holds only while the application Robolectric builds is MyApplication; every session
	 * lookup in these tests goes through it.
	 */
	private static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** A logged-in user with a bound bank card (the buy screens ask for one). */
	private static CgUser buyer(double balance) {
		CgUser u = loggedIn("13900000006", balance);
		// Only the server's record gets the card. The app's copy from loggedIn was built before
		// the card was set, so the next line replaces it with a fresh JSON copy.
		u.setBankcardInfoId("bc6");
		app().setUser(StubServer.gson.fromJson(StubServer.json(u), CgUser.class));
		return u;
	}

	/** MainActivity (guide already seen) switched to tab i; answers the tab's view. */
	private static View tab(MainActivity main, int i) throws Exception {
		((ViewGroup) main.findViewById(R.id.menu_container)).getChildAt(i).performClick();
		// Runs the click's queued work so the fragment for the new tab is in place before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// getView is null until the fragment has created its view, so this relies on the idle call
		// above.
		return main.getFragmentManager().findFragmentById(R.id.content).getView();
	}

	/**
	 * Writes the configuration before start, because start runs the activity through setup at
	 * once.
	 */
	private static MainActivity main() throws Exception {
		Properties p = new Properties();
		p.setProperty("1", "1");
		PropertiesUtil.writeConfiguration(RuntimeEnvironment.getApplication(), "i.properties", p);
		return start(MainActivity.class);
	}

	/**
	 * AppTestBase's search is private and not visible here, so this copy does the same depth-first
	 * walk. It returns the first TextView in child order whose text matches exactly, and null when
	 * none does.
	 */
	private static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The list row (root tagged "top") that shows this text. */
	private static View row(View list, String text) {
		View v = find(list, text);
		// Climbs to the nearest ancestor tagged "top", so a button found inside the result belongs
		// to the same row as the text. A text that is not shown gives null.
		while (v != null && !"top".equals(v.getTag())) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Waits for the row showing text in this list, then clicks its button. */
	private static void press(View list, String text, String button) throws Exception {
		// If two rows show the same text, the first in tree order is used both here and below.
		waitFor(text, () -> row(list, text) != null);
		// The row is looked up again because the lambda's result is not kept.
		find(row(list, text), button).performClick();
	}

	/**
	 * Throws if the id is missing or not a TextView. Inside waitFor that exception only means "not
	 * yet", since waitFor swallows exceptions from its condition.
	 */
	private static String value(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first view whose tag equals the string. Before the data arrives this may throw,
	 * which waitFor treats as not loaded.
	 */
	private static String tagged(Activity a, String tag) {
		return ((TextView) a.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
	}

	/**
	 * The click goes to the label's parent, not to the label. In buyGoodsFromBalance this is what
	 * makes nextButton clickable.
	 */
	private static void agree(Activity a) {
		((View) text(a, "我已阅读并同意").getParent()).performClick();
	}

	/**
	 * An empty password is passed as is, so the screens' own empty-password check is what gets
	 * exercised.
	 */
	private static void pay(Activity a, String password, String button) {
		((EditText) a.findViewById(R.id.payment_password)).setText(password);
		click(a, button);
	}

	/** The detail screen's WebView (the last child of R.id.content) once its page has loaded. */
	private static String web(Activity a) {
		// The page view is taken as the last child of the content group. That holds only while the
		// screen adds nothing after it.
		ViewGroup content = (ViewGroup) a.findViewById(R.id.content);
		WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
		// Robolectric's WebView loads nothing, so finished progress is reported by hand to the
		// screen's WebChromeClient before the recorded content is read.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		return shadowOf(web).getLastLoadedUrl();
	}

	private static Activity waitNext(Activity a) throws Exception {
		// peek leaves the intent in place; next(a) on the following line consumes it.
		waitFor("next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		return follow(next(a));
	}

	@Test
	public void goodsTabShowsGoodsDetail() throws Exception {
		// Tab 1 is the goods list. The detail screen fills its tagged views only after its request
		// returns, hence the wait on the name.
		MainActivity main = main();
		View list = tab(main, 1);
		press(list, "稳健理财一号", "详情");
		Activity show = follow(next(main));
		waitFor("goods", () -> "稳健理财一号".equals(tagged(show, "data.name")));
		// Prices show as Double.toString output, so 1000 appears as "1000.0".
		assertEquals("1000.0", tagged(show, "data.priceMW"));
		assertEquals("12", tagged(show, "data.monthNumber"));
		assertTrue(web(show).contains("稳健理财一号：期限12个月"));
		click(show, "服务条款");
		Intent items = next(show);
		assertEquals("服务条款", items.getStringExtra("name"));
		assertEquals("<p>一号产品的服务条款。</p>", items.getStringExtra("content"));
	}

	@Test
	public void buyGoodsFromBalance() throws Exception {
		// Worked numbers: balance 5000, two units at 1000.0 each give 2000.0, leaving 3000.0 on
		// the server and then in the app's session.
		CgUser u = buyer(5000);
		MainActivity main = main();
		press(tab(main, 1), "稳健理财一号", "购买");
		Activity buy = follow(next(main));
		waitFor("price", () -> "1000.0".equals(value(buy, R.id.price)));
		click(buy, "延期激活说明");
		assertEquals("订单激活后，收益延期30天发放。", next(buy).getStringExtra("content"));
		((EditText) buy.findViewById(R.id.goods_count)).setText("2");
		assertEquals("2000.0", value(buy, R.id.price));
		// The next button stays unclickable until the agreement row is clicked.
		assertFalse(buy.findViewById(R.id.nextButton).isClickable());
		agree(buy);
		assertTrue(buy.findViewById(R.id.nextButton).isClickable());
		click(buy, "下一步");
		Activity apply = follow(next(buy));
		assertEquals("2000.0", value(apply, R.id.sum_price));
		pay(apply, "pay123", "确认支付");
		Activity done = waitNext(apply);
		assertEquals("购买成功", value(done, R.id.content_text));
		assertEquals(3000.0, StubServer.balance(u), 0.001);
		// The session balance is refreshed asynchronously after the purchase, so it is polled
		// rather than read once.
		waitFor("re-login", () -> "3000.0".equals(app().getUser("cg_user").getBalanceMW()));

		ManageMyProjectAction mine = start(ManageMyProjectAction.class);
		View list = mine.findViewById(R.id.listview);
		// The two units bought appear as orders o2 and o3; the wait is for the later one so the
		// list is complete.
		waitFor("orders", () -> find(list, "o3") != null);
		assertEquals("已付款", ((TextView) row(list, "o2").findViewById(R.id.statusSTR)).getText().toString());
	}

	@Test
	public void goodsPaymentRulesAndUnionPay() throws Exception {
		// Balance 0 so that payment for goods g3 goes to UPPayAssistEx rather than the balance.
		CgUser u = buyer(0);
		Intent in = new Intent().putExtra("goods", server.store.goods("g3")).putExtra("count", 1);
		ApplyPurchaseGoodsActivity apply = start(ApplyPurchaseGoodsActivity.class, in);
		pay(apply, "", "确认支付");
		waitFor("empty password", () -> "支付密码不能为空".equals(dialog()));
		pay(apply, "wrong", "确认支付");
		waitFor("wrong password", () -> "支付密码错误".equals(dialog()));

		pay(apply, "pay123", "确认支付");
		waitFor("UnionPay", () -> shadowOf(apply).peekNextStartedActivity() != null);
		Intent pay = next(apply);
		Activity unionPay = follow(pay);
		// Robolectric does not return results between activities, so the payment screen's result
		// code and intent are handed back by hand.
		shadowOf(apply).receiveResult(pay, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
		assertEquals("支付失败！", dialog());
		assertFalse(apply.isFinishing());
		// Only the negative answer to the failure dialog finishes the screen; the order stays
		// unpaid and the balance stays untouched.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(apply.isFinishing());
		CgOrder unpaid = server.store.orders.get(server.store.orders.size() - 1);
		assertEquals(u.getId(), unpaid.getUserId());
		assertEquals("未付款", unpaid.getStatusSTR());
		assertEquals(0.0, StubServer.balance(u), 0.001);

		// Switches UPPayAssistEx to report success. The finally block puts "fail" back so later
		// tests see the failing result again.
		UPPayAssistEx.setPayResult("success");
		try {
			ApplyPurchaseGoodsActivity again = start(ApplyPurchaseGoodsActivity.class, in);
			pay(again, "pay123", "确认支付");
			waitFor("UnionPay", () -> shadowOf(again).peekNextStartedActivity() != null);
			Intent pay2 = next(again);
			Activity unionPay2 = follow(pay2);
			shadowOf(again).receiveResult(pay2, shadowOf(unionPay2).getResultCode(), shadowOf(unionPay2).getResultIntent());
			assertEquals("支付成功！", dialog());
		} finally {
			UPPayAssistEx.setPayResult("fail");
		}
	}

	@Test
	public void buyTransferOffer() throws Exception {
		// Worked numbers: balance 2000 minus the 1050.0 offer leaves 950.0, and the seller's
		// account ends at 1050.0.
		CgUser u = buyer(2000);
		MainActivity main = main();
		// Tab 2 holds two lists: R.id.listview for transfer offers and R.id.list_View for reverse
		// offers.
		View transfers = tab(main, 2).findViewById(R.id.listview);
		press(transfers, "稳健理财一号", "详情");
		Activity show = follow(next(main));
		waitFor("transfer", () -> "稳健理财一号".equals(tagged(show, "data.order.goods.name")));
		assertEquals("1050.0", tagged(show, "data.priceMW"));
		assertTrue(web(show).contains("稳健理财一号"));

		// The market tab stays open behind the detail screen, so its list can be pressed again.
		press(transfers, "稳健理财一号", "购买");
		Activity buy = follow(next(main));
		waitFor("price", () -> "1050.0".equals(value(buy, R.id.price)));
		assertEquals("30", value(buy, R.id.deferredGiveDay));
		agree(buy);
		click(buy, "下一步");
		Activity apply = follow(next(buy));
		assertEquals("1050.0", value(apply, R.id.goods_price));
		pay(apply, "pay123", "立即购买");
		// The confirmation dialog shows before any request is sent; nothing is charged until the
		// positive answer.
		assertEquals("确定要购买吗？", dialog());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("购买成功", value(waitNext(apply), R.id.content_text));
		assertEquals(950.0, StubServer.balance(u), 0.001);
		assertEquals(1050.0, StubServer.balance(server.store.user("13800000001")), 0.001);
		assertEquals(u.getId(), server.store.order("o1").getUserId());
		assertEquals("950.0", app().getUser("cg_user").getBalanceMW());
	}

	@Test
	public void sellOrdersIntoReverseOffer() throws Exception {
		CgUser u = buyer(0);
		// Two g1 orders and one g2 order are added. The seller count of "2" below counts only the
		// g1 orders that match this reverse offer.
		server.store.addOrder("g1", u.getId(), 1);
		server.store.addOrder("g1", u.getId(), 1);
		server.store.addOrder("g2", u.getId(), 1);
		MainActivity main = main();
		View reverses = tab(main, 2).findViewById(R.id.list_View);
		press(reverses, "稳健理财一号", "详情");
		Activity show = follow(next(main));
		waitFor("reverse", () -> "稳健理财一号".equals(tagged(show, "data.goods.name")));
		assertEquals("1100.0", tagged(show, "data.priceMW"));
		assertEquals("10", tagged(show, "data.orderCountMax"));

		press(reverses, "稳健理财一号", "出售");
		BuyReverseActivity buy = (BuyReverseActivity) follow(next(main));
		waitFor("counts", () -> "2".equals(value(buy, R.id.my_order_count)));
		assertEquals("8", value(buy, R.id.current_count));
		click(buy, "选择订单");
		Intent pick = next(buy);
		Activity picker = follow(pick);
		View list = picker.findViewById(R.id.listview);
		waitFor("orders", () -> find(list, "o3") != null);
		((View) find(list, "o2").getParent().getParent().getParent()).performClick();
		((View) find(list, "o3").getParent().getParent().getParent()).performClick();
		click(picker, "确定");
		// The picker's chosen ids come back only through this hand-delivered result.
		shadowOf(buy).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("2", value(buy, R.id.my_count));
		// Two picked orders at 1100.0 each: 2200.0, shown together with the unit price and count.
		assertEquals("2200.0(1100.0x2)", value(buy, R.id.price));
		agree(buy);
		click(buy, "下一步");
		Activity apply = follow(next(buy));
		assertEquals("2200.0", value(apply, R.id.goods_price));
		pay(apply, "pay123", "立即出售");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("出售成功", value(waitNext(apply), R.id.content_text));
		assertEquals(2200.0, StubServer.balance(u), 0.001);
		assertEquals(4, server.store.reverses.get(0).getOrderCount().intValue());
		assertEquals("已卖出", server.store.order("o2").getStatusSTR());
		// o4 is the g2 order, which was never picked, so it stays paid.
		assertEquals("已付款", server.store.order("o4").getStatusSTR());
	}

	@Test
	public void myProjectsShowOrderAndPutItOnTheMarket() throws Exception {
		CgUser u = buyer(0);
		CgOrder order = server.store.addOrder("g1", u.getId(), 1);
		MainActivity main = main();
		// Tab 4 is the personal centre, whose "my projects" entry opens on a click to its label's
		// parent.
		View mine = tab(main, 4);
		((View) find(mine, "我的项目").getParent()).performClick();
		Activity projects = follow(next(main));
		View list = projects.findViewById(R.id.listview);
		press(list, "o2", "详情");
		Activity show = follow(next(projects));
		waitFor("order", () -> "已付款".equals(tagged(show, "data.statusSTR")));
		assertEquals("稳健理财一号", tagged(show, "data.goods.name"));
		assertEquals("1000.0", tagged(show, "data.price"));

		press(list, "o2", "管理");
		Activity menu = follow(next(projects));
		click(menu, "预计结束时间");
		// The expected end is the order's addtime plus one year, in the same pattern the dialog
		// uses.
		Calendar end = Calendar.getInstance();
		end.setTime(order.getAddtime());
		end.add(Calendar.YEAR, 1);
		assertEquals("预计结束时间为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end.getTime()), dialog());
		click(menu, "转让");
		Activity apply = follow(next(menu));
		assertEquals("稳健理财一号", value(apply, R.id.goods_name));
		((EditText) apply.findViewById(R.id.price)).setText("1200");
		pay(apply, "pay123", "提交");
		assertEquals("转让发布成功", value(waitNext(apply), R.id.content_text));
		// The store hands out its own instance, so this assertion reads the server's state after
		// the offer.
		assertEquals("转让中", order.getStatusSTR());

		ListView transfers = (ListView) tab(main, 2).findViewById(R.id.listview);
		// The seeded offer plus the new one give two adapter items; item 1 is a map whose priceMW
		// is the Double 1200.0.
		waitFor("new offer", () -> transfers.getAdapter().getCount() == 2);
		assertEquals(1200.0, ((Map<?, ?>) transfers.getAdapter().getItem(1)).get("priceMW"));
	}

	@Test
	public void offersRefuseBadInput() throws Exception {
		// A balance of 100 is too little for the seeded transfer offer at 1050.0, which triggers
		// the insufficient-balance dialog below.
		CgUser u = buyer(100);
		CgOrder order = server.store.addOrder("g3", u.getId(), 1);
		ApplyTransferOrderActivity transfer = start(ApplyTransferOrderActivity.class, new Intent().putExtra("order", order));
		pay(transfer, "pay123", "提交");
		// Submitting with no price fails on format before the password is checked.
		waitFor("no price", () -> "转让价格格式不正确".equals(dialog()));
		((EditText) transfer.findViewById(R.id.price)).setText("250");
		pay(transfer, "", "提交");
		waitFor("no password", () -> "支付密码不能为空".equals(dialog()));
		pay(transfer, "wrong", "提交");
		waitFor("wrong password", () -> "支付密码错误".equals(dialog()));

		CgTransfer t1 = server.store.transfers.get(0);
		Activity buy = start(ApplyPurchaseTransferActivity.class, new Intent().putExtra("transfer", t1));
		pay(buy, "pay123", "立即购买");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("short balance", () -> "余额不足".equals(dialog()));

		Intent sell = new Intent().putExtra("reverse", server.store.reverses.get(1)).putExtra("count", 1)
				.putExtra("selectId", new ArrayList<String>());
		Activity none = start(ApplyPurchaseReverseActivity.class, sell);
		pay(none, "pay123", "立即出售");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("nothing picked", () -> "请选择要出售的订单".equals(dialog()));
		// After every refusal the order keeps status 1 and the balance stays 100.
		assertEquals(1, order.getStatus().intValue());
		assertEquals(100.0, StubServer.balance(u), 0.001);
	}

	@Test
	public void orderPickerStopsAtTheCap() throws Exception {
		CgUser u = buyer(0);
		ArrayList<CgOrder> orders = new ArrayList<CgOrder>();
		orders.add(server.store.addOrder("g1", u.getId(), 1));
		orders.add(server.store.addOrder("g1", u.getId(), 1));
		// countMax 1 lets the picker accept the first order; the second click must leave its box
		// unchecked, and only the first id is returned.
		Activity picker = start(BuyReverseSelectOrderActivity.class, new Intent().putExtra("orders", orders).putExtra("countMax", 1));
		View list = picker.findViewById(R.id.listview);
		waitFor("orders", () -> find(list, orders.get(1).getId()) != null);
		View first = (View) find(list, orders.get(0).getId()).getParent().getParent().getParent();
		View second = (View) find(list, orders.get(1).getId()).getParent().getParent().getParent();
		first.performClick();
		second.performClick();
		assertTrue(((CheckBox) first.findViewById(R.id.select)).isChecked());
		assertFalse(((CheckBox) second.findViewById(R.id.select)).isChecked());
		click(picker, "确定");
		assertEquals(Arrays.asList(orders.get(0).getId()), shadowOf(picker).getResultIntent().getSerializableExtra("selectId"));
	}

	/** Starts the screen and waits for the failure toast; answers the screen. */
	private static Activity failed(Class<? extends Activity> c, Intent in) throws Exception {
		// The toast shadow is cleared so an earlier toast cannot satisfy the wait at once.
		ShadowToast.reset();
		Activity a = start(c, in);
		waitFor("failure", () -> "网络连接失败,请重试!".equals(toast()));
		return a;
	}

	@Test
	public void failedRequestsAreShown() throws Exception {
		CgUser u = buyer(5000);
		CgOrder order = server.store.addOrder("g1", u.getId(), 1);
		// The intents are built while the store still exists, since they carry records read from
		// it.
		Intent goods = new Intent().putExtra("goods", server.store.goods("g1")).putExtra("count", 1);
		Intent transfer = new Intent().putExtra("transfer", server.store.transfers.get(0));
		Intent reverse = new Intent().putExtra("reverse", server.store.reverses.get(0)).putExtra("count", 1)
				.putExtra("selectId", new ArrayList<String>(Arrays.asList(order.getId())));
		server.store = null; // from here the server answers every request with an error (500)

		failed(ShowGoodsActivity.class, new Intent().putExtra("id", "g1"));
		failed(ShowOrderActivity.class, new Intent().putExtra("id", order.getId()));
		// Screens that need loaded data to go on finish after the failure; the show screens only
		// display the toast.
		assertTrue(failed(BuyGoodsActivity.class, new Intent().putExtra("id", "g1")).isFinishing());
		assertTrue(failed(BuyTransferActivity.class, new Intent().putExtra("id", "t1")).isFinishing());
		assertTrue(failed(BuyReverseActivity.class, new Intent().putExtra("id", "r1")).isFinishing());

		// Payment screens report the failure in a dialog, not a toast.
		pay(start(ApplyPurchaseGoodsActivity.class, goods), "pay123", "确认支付");
		waitFor("goods payment", () -> "网络连接失败,请重试!".equals(dialog()));
		pay(start(ApplyPurchaseTransferActivity.class, transfer), "pay123", "立即购买");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("transfer payment", () -> "网络连接失败,请重试!".equals(dialog()));
		pay(start(ApplyPurchaseReverseActivity.class, reverse), "pay123", "立即出售");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("sale", () -> "网络连接失败,请重试!".equals(dialog()));
	}
}
