/*
 * Robolectric tests of the account screens: login with its errors, auto-login with the gesture
 * check, the gesture screen's three modes, registration, the mine tab and the settings screen with
 * logout. Each test seeds accounts through server.store, drives screens by typing into fields and
 * tapping labelled text, and checks started intents, toasts, dialogs, result codes, the user held
 * by the application and the encrypted userinfo.properties file. Helpers such as start, follow,
 * next, click, waitFor, toast and dialog come from AppTestBase; waitFor is used wherever a server
 * reply arrives asynchronously.
 */
package com.fenrator.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Fragment.NO1Fragment;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.activity.Goods.BuyGoodsActivity;
import com.fenrator.client.activity.PersonalCenter.LuckyMoneyActivity;
import com.fenrator.client.activity.PersonalCenter.ManageProject.ManageMyProjectAction;
import com.fenrator.client.activity.PersonalCenter.ModifyGesturePasswordActivity;
import com.fenrator.client.activity.PersonalCenter.ModifyLoginPwdActivity;
import com.fenrator.client.activity.PersonalCenter.ModifyPayPwdActivity;
import com.fenrator.client.activity.PersonalCenter.ModifynameActivity;
import com.fenrator.client.activity.PersonalCenter.MoreActivity;
import com.fenrator.client.activity.PersonalCenter.PersonDataActivity;
import com.fenrator.client.activity.PersonalCenter.RechargeMoney.RechargemethodActivity;
import com.fenrator.client.activity.PersonalCenter.ResetPasswordActivity1;
import com.fenrator.client.activity.PersonalCenter.ResetPayWordActivity1;
import com.fenrator.client.activity.PersonalCenter.SettingActivity;
import com.fenrator.client.activity.PersonalCenter.WithdrawCash.ApplyWithdrawCashActivity;
import com.fenrator.client.ui.WiperSwitch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

public class AccountTest extends AppTestBase {

	/**
	 * The Robolectric application instance; the tests read and reset user and gesture state on it
	 * directly.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/** MainActivity past its first-run guide. */
	private MainActivity home() throws Exception {
		// The file is written before start so it is in place when MainActivity is created.
		Properties p = new Properties();
		p.setProperty("1", "1");
		PropertiesUtil.writeConfiguration(app, "i.properties", p);
		return start(MainActivity.class);
	}

	/** Taps the mine tab; answers the tab now shown. */
	private static Fragment mine(MainActivity main) {
		((ViewGroup) main.findViewById(R.id.menu_container)).getChildAt(4).performClick();
		// Taps the fifth child (index 4) of menu_container; tab() then idles the main looper so
		// the fragment change has run before it is looked up.
		return tab(main);
	}

	private static Fragment tab(MainActivity main) {
		// Runs all tasks pending on the main looper, such as fragment transactions, so
		// findFragmentById sees the current tab.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager().findFragmentById(R.id.content);
	}

	private static TextView view(Fragment f, int id) {
		return (TextView) f.getView().findViewById(id);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Logs in on the login screen, which writes userinfo.properties. */
	private void login(String phone, String password) throws Exception {
		final LoginActivity login = start(LoginActivity.class);
		type(login, R.id.phone, phone);
		type(login, R.id.password, password);
		click(login, "登录");
		// The screen finishes only after the server accepts the login, so the test waits instead
		// of checking at once.
		waitFor("login", () -> login.isFinishing());
	}

	/** What a new start of the app holds: no user, the defaults. */
	private void restart() {
		// Clears only in-memory state; userinfo.properties stays, so the next start behaves as a
		// relaunch that can log in automatically.
		app.setUser(null);
		app.setOpenGesturePassword(true);
		app.setGesturePassword(null);
	}

	private String stored(String name, String nameKey, String valueKey) {
		Properties p = PropertiesUtil.getNetConfigProperties(app, "userinfo.properties");
		// The property name is stored encrypted with encryptFixed under nameKey and the value with
		// encryptRandom under valueKey, so reading it back needs both keys, e.g.
		// stored("isAutoLogin", "KEY_AUTO", "KEY_AUTO").
		return DesUtil.decryptRandom(p.getProperty(DesUtil.encryptFixed(name, nameKey)), valueKey);
	}

	/** Draws a pattern through these points (0-8, by rows) on the gesture screen. */
	private static void draw(Activity a, int... points) {
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.findViewById(R.id.id_gestureLockViewGroup);
		// Mirrors GestureLockViewGroup.cell() for a 3 by 3 grid; the assertion catches a view that
		// has not been laid out yet.
		float c = Math.min(v.getWidth(), v.getHeight()) / 3f;
		assertTrue(c > 0);
		float x = 0, y = 0;
		for (int i = 0; i < points.length; i++) {
			// Center of point p, e.g. point 5 gives (2.5c, 1.5c), well inside the c/3 hit radius.
			x = (points[i] % 3 + 0.5f) * c;
			y = (points[i] / 3 + 0.5f) * c;
			// The first point is sent as ACTION_DOWN and the rest as ACTION_MOVE; the ACTION_UP at
			// the last position below makes the view report the pattern.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String started(Activity a) {
		// Class name of the next activity started from a, for checking where a tap led.
		return next(a).getComponent().getClassName();
	}

	@Test
	public void logInFromTheMineTab() throws Exception {
		server.store.addUser("13900000001", "abc123", "pay123");
		MainActivity main = home();
		mine(main);
		// With no user logged in, the mine tab starts LoginActivity.
		final Activity login = follow(next(main));
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.phone, "13900000001");
		type(login, R.id.password, "abc123");
		click(login, "登录");
		waitFor("login", () -> login.isFinishing());
		assertEquals("13900000001", app.getUser("cg_user").getPhone());
		// Login stores the auto-login flag "1" and the user as JSON, the latter under value key
		// "60000000".
		assertEquals("1", stored("isAutoLogin", "KEY_AUTO", "KEY_AUTO"));
		assertEquals("13900000001", new Gson().fromJson(stored("user", "KEY_USER", "60000000"), CgUser.class).getPhone());

		// Opening the tab again after login expects the user's name and a zero balance.
		Fragment tab = mine(main);
		assertEquals("consumer", view(tab, R.id.name).getText().toString());
		assertEquals("0.0", view(tab, R.id.balance).getText().toString());
	}

	@Test
	public void loginErrorsAndLinks() throws Exception {
		server.store.addUser("13900000001", "abc123", "pay123");
		final LoginActivity login = start(LoginActivity.class);
		// The empty phone is reported before the password is checked.
		click(login, "登录");
		assertEquals("账号不能为空", toast());
		type(login, R.id.phone, "13900000001");
		click(login, "登录");
		assertEquals("登录密码不能为空", toast());
		type(login, R.id.password, "abc999");
		click(login, "登录");
		// A wrong password is reported by the server reply, so it arrives later; the user stays
		// null and the login screen stays open.
		waitFor("message", () -> "账号或密码错误".equals(toast()));
		assertNull(app.getUser("cg_user"));
		assertFalse(login.isFinishing());

		click(login, "忘记密码");
		assertEquals(ResetPasswordActivity1.class.getName(), started(login));
		click(login, "注册新账号");
		assertEquals(Regist1Activity.class.getName(), started(login));
	}

	@Test
	public void autoLoginThenGestureCheck() throws Exception {
		server.store.addUser("13900000001", "abc123", "pay123");
		login("13900000001", "abc123");
		// Only in-memory state is reset, so the stored login lets the mine tab log in
		// automatically without starting any screen.
		restart();
		MainActivity main = home();
		mine(main);
		waitFor("auto-login", () -> app.getUser("cg_user") != null);
		assertEquals("consumer", view(tab(main), R.id.name).getText().toString());
		assertNull(next(main));

		// the gesture switch on, a pattern stored
		SettingActivity setting = start(SettingActivity.class);
		// Turning the switch on, then writing a pattern directly in the same encrypted form the
		// app uses, as the JSON list "[0,1,2,5,8]".
		setting.findViewById(R.id.wiperSwitch).performClick();
		assertEquals("手势密码已打开", toast());
		Properties p = PropertiesUtil.getNetConfigProperties(app, "userinfo.properties");
		p.setProperty(DesUtil.encryptFixed("gesturePassword", "KEY_GPWN"), DesUtil.encryptRandom("[0,1,2,5,8]", "KEY_GPWV"));
		PropertiesUtil.writeConfiguration(app, "userinfo.properties", p);

		restart();
		final MainActivity again = home();
		mine(again);
		// With the gesture switch on and a pattern stored, the tab starts the gesture screen
		// instead of logging in, so the user stays null until the pattern is drawn.
		waitFor("gesture screen", () -> shadowOf(again).peekNextStartedActivity() != null);
		Intent ask = next(again);
		assertNull(app.getUser("cg_user"));
		Activity gesture = follow(ask);
		assertTrue(gesture instanceof GesturePasswordActivity);
		assertNotNull(text(gesture, "请输入手势密码"));
		// The first four points of the stored pattern are rejected; only the full pattern finishes
		// the screen with result 0 and sets the user.
		draw(gesture, 0, 1, 2, 5);
		assertNotNull(text(gesture, "手势密码错误，请重新绘制"));
		assertFalse(gesture.isFinishing());
		draw(gesture, 0, 1, 2, 5, 8);
		assertTrue(gesture.isFinishing());
		assertEquals(0, shadowOf(gesture).getResultCode());
		assertEquals("13900000001", app.getUser("cg_user").getPhone());
		// Feeds the gesture screen's result back to MainActivity so the mine tab shows the
		// logged-in user.
		shadowOf(again).receiveResult(ask, 0, shadowOf(gesture).getResultIntent());
		assertEquals("consumer", view(tab(again), R.id.name).getText().toString());
	}

	@Test
	public void autoLoginWithoutAStoredGesture() throws Exception {
		server.store.addUser("13900000001", "abc123", "pay123");
		login("13900000001", "abc123");
		Properties p = PropertiesUtil.getNetConfigProperties(app, "userinfo.properties");
		// Both the stored pattern and the auto-login flag are removed.
		p.remove(DesUtil.encryptFixed("gesturePassword", "KEY_GPWN"));
		p.remove(DesUtil.encryptFixed("isAutoLogin", "KEY_AUTO"));
		PropertiesUtil.writeConfiguration(app, "userinfo.properties", p);

		restart();
		// A screen that needs a user redirects to login when none is held.
		final Activity buy = start(BuyGoodsActivity.class);
		waitFor("login screen", () -> shadowOf(buy).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), started(buy));

		restart();
		MainActivity main = home();
		mine(main);
		// The test expects the mine tab to still log in automatically with the isAutoLogin entry
		// removed.
		waitFor("auto-login", () -> app.getUser("cg_user") != null);
		assertEquals("consumer", view(tab(main), R.id.name).getText().toString());
	}

	@Test
	public void gestureScreenModes() throws Exception {
		int[] stored = {0, 4, 8, 7};
		Intent verify = new Intent(app, GesturePasswordActivity.class).putExtra("gesturePassword", stored)
				.putExtra("title", "请输入手势密码").putExtra("user", new CgUser()).putExtra("name", "consumer");
		Activity g = start(GesturePasswordActivity.class, verify);
		// Verify mode: three points are below the four-point minimum and are rejected.
		draw(g, 0, 1, 2);
		assertNotNull(text(g, "至少连接4个点，请重新绘制"));
		// Leaving for password login sets result code 2 and returns an intent without logging in.
		click(g, "用账号密码登录");
		assertEquals(LoginActivity.class.getName(), started(g));
		assertEquals(2, shadowOf(g).getResultCode());
		assertNotNull(shadowOf(g).getResultIntent());
		assertNull(app.getUser("cg_user"));

		// Set mode (type 1) hides the gpquit view and accepts a four-point drawing at once,
		// returning it with result code 1.
		g = start(GesturePasswordActivity.class, new Intent(app, GesturePasswordActivity.class).putExtra("title", "请设置手势密码").putExtra("type", 1));
		assertEquals(View.GONE, g.findViewById(R.id.gpquit).getVisibility());
		draw(g, 2, 4, 6, 7);
		assertEquals(1, shadowOf(g).getResultCode());
		int[] drawn = shadowOf(g).getResultIntent().getIntArrayExtra("gesturePassword");
		assertEquals(4, drawn.length);

		// Confirm mode (type 2) compares with the first drawing; a difference at the last point is
		// rejected, a match returns result 0 with the same points.
		Intent confirm = new Intent(app, GesturePasswordActivity.class).putExtra("gesturePassword", drawn).putExtra("type", 2);
		g = start(GesturePasswordActivity.class, confirm);
		draw(g, 2, 4, 6, 8);
		assertNotNull(text(g, "与第一次绘制的不一致，请重新绘制"));
		draw(g, 2, 4, 6, 7);
		assertEquals(0, shadowOf(g).getResultCode());
		assertEquals(7, shadowOf(g).getResultIntent().getIntArrayExtra("gesturePassword")[3]);
		assertNull(app.getUser("cg_user"));
	}

	@Test
	public void registerThenLogIn() throws Exception {
		MainActivity main = home();
		mine(main);
		Activity login = follow(next(main));
		click(login, "注册新账号");
		// Step 1 finishes once the server accepts phone and password, then opens step 2.
		final Activity r1 = follow(next(login));
		type(r1, R.id.phone, "13911112222");
		type(r1, R.id.password, "abc123");
		((CheckBox) r1.findViewById(R.id.checkBox)).setChecked(true);
		click(r1, "下一步");
		waitFor("step 2", () -> r1.isFinishing());
		final Activity r2 = follow(next(r1));
		type(r2, R.id.paymentPassword1, "pay123");
		type(r2, R.id.paymentPassword2, "pay123");
		click(r2, "获取验证码");
		// The sent code is read back from server.sms and typed in; meanwhile the button shows a
		// countdown starting with "等待" and is disabled.
		waitFor("SMS", () -> server.sms.containsKey("13911112222"));
		final TextView button = (TextView) r2.findViewById(R.id.buttonCode);
		waitFor("countdown", () -> button.getText().toString().startsWith("等待"));
		assertFalse(button.isEnabled());
		type(r2, R.id.code, server.sms.get("13911112222"));
		click(r2, "完成注册");
		waitFor("step 3", () -> r2.isFinishing());
		// The payment password from step 2 reaches the stored account.
		assertEquals("pay123", server.store.user("13911112222").getPaymentPassword());
		Activity r3 = follow(next(r2));
		assertNotNull(text(r3, "13911112222"));
		click(r3, "立即登录");
		final Activity again = follow(next(r3));
		type(again, R.id.phone, "13911112222");
		type(again, R.id.password, "abc123");
		click(again, "登录");
		waitFor("login", () -> again.isFinishing());
		assertEquals("13911112222", app.getUser("cg_user").getPhone());
	}

	@Test
	public void registrationRules() throws Exception {
		server.store.addUser("13900000001", "abc123", "pay123");
		Regist1Activity r1 = start(Regist1Activity.class);
		// Checks run in this order: agreement, phone format, password format, then the server's
		// answers.
		click(r1, "下一步");
		assertEquals("您未同意注册协议", toast());
		click(r1, "我已阅读并且同意《用户注册协议》");
		Intent agreement = next(r1);
		assertEquals(ShowHtmlActivity.class.getName(), agreement.getComponent().getClassName());
		assertEquals("用户注册协议", agreement.getStringExtra("name"));
		((CheckBox) r1.findViewById(R.id.checkBox)).setChecked(true);
		type(r1, R.id.phone, "1391111");
		click(r1, "下一步");
		assertEquals("手机格式不正确", toast());
		type(r1, R.id.phone, "13900000001");
		type(r1, R.id.password, "123456");
		click(r1, "下一步");
		// "123456" is rejected as a login password format.
		assertEquals("登录密码格式不正确", toast());
		type(r1, R.id.password, "abc123");
		click(r1, "下一步");
		// A registered phone is refused by the server, so the message arrives asynchronously.
		waitFor("-2", () -> "账号已存在".equals(toast()));
		type(r1, R.id.phone, "13911112222");
		type(r1, R.id.userNumber, "99999");
		click(r1, "下一步");
		// Invitation code "99999" is refused; "10001" is accepted next.
		waitFor("-4", () -> "您输入的邀请码有误，请重新输入或为空".equals(toast()));
		type(r1, R.id.userNumber, "10001");
		click(r1, "下一步");
		waitFor("step 2", () -> r1.isFinishing());

		final Activity r2 = follow(next(r1));
		click(r2, "完成注册");
		// Step 2 checks: empty payment password, mismatch, then equal to the login password
		// "abc123" from step 1.
		assertEquals("支付密码不能为空", toast());
		type(r2, R.id.paymentPassword1, "pay123");
		type(r2, R.id.paymentPassword2, "pay124");
		click(r2, "完成注册");
		assertEquals("支付密码输入不一致", toast());
		type(r2, R.id.paymentPassword1, "abc123");
		type(r2, R.id.paymentPassword2, "abc123");
		click(r2, "完成注册");
		assertEquals("支付密码不能与登录密码相同", toast());
		type(r2, R.id.paymentPassword1, "pay123");
		type(r2, R.id.paymentPassword2, "pay123");
		type(r2, R.id.code, "123456");
		click(r2, "完成注册");
		// A code typed without one being requested is expected to end in the network-error dialog
		// and create no account.
		waitFor("-99", () -> "网络异常，请重新获取验证码".equals(dialog()));
		assertNull(server.store.user("13911112222"));
	}

	@Test
	public void mineTabShowsTheUserAndOpensItsRows() throws Exception {
		// Name and real-info id are set on the returned user before the app starts; the tab's
		// update is awaited because it arrives asynchronously.
		CgUser u = loggedIn("13900000001", 88.5);
		u.setName("小明");
		u.setRealInfoId("ri9");
		MainActivity main = home();
		final Fragment tab = mine(main);
		waitFor("re-login", () -> "小明".equals(view(tab, R.id.name).getText().toString()));
		assertEquals("88.5", view(tab, R.id.balance).getText().toString());
		// A balance of 88.5 is expected to show level "中" with its icon, together with the other
		// three status icons.
		assertEquals("中", view(tab, R.id.userlevel).getText().toString());
		assertEquals(R.drawable.icon_mine_grade_zhong, icon(tab, R.id.iv_no4_userlevelimage));
		assertEquals(R.drawable.icon_mine_id2, icon(tab, R.id.iv_no4_realneme));
		assertEquals(R.drawable.icon_mine_mobile2, icon(tab, R.id.iv_no4_bindphone));
		assertEquals(R.drawable.icon_mine_bank_card1, icon(tab, R.id.iv_no4_bindcard));

		Class<?>[] rows = {PersonDataActivity.class, ManageMyProjectAction.class, RechargemethodActivity.class,
				ApplyWithdrawCashActivity.class, LuckyMoneyActivity.class};
		ViewGroup content = (ViewGroup) tab.getView().findViewById(R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View row = content.getChildAt(i);
			// Every row under content must carry the description "arr" and a numeric tag.
			assertEquals("arr", row.getContentDescription());
			row.performClick();
			// The row's tag indexes rows, e.g. tag "2" must open RechargemethodActivity.
			assertEquals(rows[Integer.parseInt(row.getTag().toString())].getName(), started(main));
		}
		tab.getView().findViewById(R.id.more).performClick();
		assertEquals(MoreActivity.class.getName(), started(main));
		tab.getView().findViewById(R.id.ib_no4_setting).performClick();
		assertEquals(SettingActivity.class.getName(), started(main));
	}

	private static int icon(Fragment f, int id) {
		// Returns the drawable resource id the ImageView was created from, so the icon can be
		// compared by id.
		return shadowOf(((ImageView) f.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsSwitchRowsAndLogOut() throws Exception {
		server.store.addUser("13900000001", "abc123", "pay123");
		login("13900000001", "abc123");
		MainActivity main = home();
		Fragment tab = mine(main);
		tab.getView().findViewById(R.id.ib_no4_setting).performClick();
		Intent open = next(main);
		SettingActivity setting = (SettingActivity) follow(open);

		WiperSwitch wiper = (WiperSwitch) setting.findViewById(R.id.wiperSwitch);
		// Each tap flips the switch; the stored openGesturePassword value follows as "1" then "0",
		// and the application flag turns false.
		wiper.performClick();
		assertEquals("手势密码已打开", toast());
		assertEquals("1", stored("openGesturePassword", "KEY_OGPW", "KEY_OGPW"));
		wiper.performClick();
		assertEquals("手势密码已关闭", toast());
		assertEquals("0", stored("openGesturePassword", "KEY_OGPW", "KEY_OGPW"));
		assertFalse(app.isOpenGesturePassword());

		click(setting, "修改昵称");
		assertEquals(ModifynameActivity.class.getName(), started(setting));
		click(setting, "修改登录密码");
		assertEquals(ModifyLoginPwdActivity.class.getName(), started(setting));
		click(setting, "修改支付密码");
		assertEquals(ModifyPayPwdActivity.class.getName(), started(setting));
		click(setting, "修改手势密码");
		assertEquals(ModifyGesturePasswordActivity.class.getName(), started(setting));
		click(setting, "找回支付密码");
		assertEquals(ResetPayWordActivity1.class.getName(), started(setting));

		// Logout asks for confirmation; the positive answer finishes with result 999, clears the
		// user and removes userinfo.properties.
		click(setting, "退出登录");
		assertEquals("确认退出吗？", dialog());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(setting.isFinishing());
		assertEquals(999, shadowOf(setting).getResultCode());
		assertNull(app.getUser("cg_user"));
		assertNull(PropertiesUtil.getNetConfigProperties(app, "userinfo.properties"));
		// Passing result 999 back to MainActivity is expected to switch it to NO1Fragment.
		shadowOf(main).receiveResult(open, 999, null);
		assertTrue(tab(main) instanceof NO1Fragment);
	}
}
