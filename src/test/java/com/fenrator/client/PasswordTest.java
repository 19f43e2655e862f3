/*
 * Exercises the account screens under Robolectric against the stub server: changing the login,
 * payment and gesture passwords and the display name, and resetting a forgotten login or payment
 * password with an SMS code. Tests seed the user with server.store.addUser or loggedIn. They reach
 * a screen through SettingActivity, the login screen or a direct start, type into its fields and
 * submit. Input rules that fail on the device answer with a toast at once, while server refusals
 * are awaited with waitFor. Screens started for a result are followed by hand and their results
 * are returned with receiveResult. The gesture screen is driven by synthetic touch events laid
 * over a 3 by 3 grid.
 */
package com.fenrator.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.activity.PersonalCenter.ModifyGesturePasswordActivity;
import com.fenrator.client.activity.PersonalCenter.ModifyLoginPwdActivity;
import com.fenrator.client.activity.PersonalCenter.ModifyPayPwdActivity;
import com.fenrator.client.activity.PersonalCenter.PersonDataActivity;
import com.fenrator.client.activity.PersonalCenter.ResetPasswordActivity1;
import com.fenrator.client.activity.PersonalCenter.ResetPasswordActivity2;
import com.fenrator.client.activity.PersonalCenter.ResetPayWordActivity1;
import com.fenrator.client.activity.PersonalCenter.ResetPayWordActivity2;
import com.fenrator.client.activity.PersonalCenter.SettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;

/** Changing the login, payment and gesture passwords and the name; resetting a forgotten password. */
public class PasswordTest extends AppTestBase {

	/**
	 * Every test works on this phone; users made by loggedIn have login password abc123 and
	 * payment password pay123, as passwordChangeRules asserts at its end.
	 */
	private static final String PHONE = "13900000001";
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Fills ids[i] with texts[i]; texts needs at least as many entries as ids.
	 */
	private static void type(Activity a, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++) {
			type(a, ids[i], texts[i]);
		}
	}

	/** Logs in on the login screen; answers whether it let the user in. */
	private boolean logIn(String password) throws Exception {
		// Old toasts are cleared so that a refusal left from an earlier attempt can't end the wait
		// early.
		ShadowToast.reset();
		final LoginActivity login = start(LoginActivity.class);
		type(login, R.id.phone, PHONE);
		type(login, R.id.password, password);
		click(login, "登录");
		// Success shows as the login screen finishing and a refusal as its toast; whichever comes
		// first ends the wait.
		waitFor("reply", () -> login.isFinishing() || "账号或密码错误".equals(toast()));
		return login.isFinishing();
	}

	/** Opens a row of the settings screen; answers the screen it starts. */
	private static Activity fromSettings(String row) throws Exception {
		// Clicks the row, then creates the activity that row started.
		SettingActivity setting = start(SettingActivity.class);
		click(setting, row);
		return follow(next(setting));
	}

	/** Clicks and waits until the screen closes itself. */
	private static void submit(final Activity a, String button) throws Exception {
		click(a, button);
		// The screen closes only after an asynchronous reply, so the test waits for it to finish.
		waitFor(button, () -> a.isFinishing());
	}

	/** Draws a pattern through these points (0-8, by rows) on the gesture screen. */
	private static void draw(Activity a, int... points) {
		// Idles the main looper first so the view has been laid out and has a size to divide.
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.findViewById(R.id.id_gestureLockViewGroup);
		// Each cell is a third of the shorter side, and point n is centred at column n % 3, row n
		// / 3; with a 300-pixel side (cells of 100), point 5 is at (250, 150).
		float c = Math.min(v.getWidth(), v.getHeight()) / 3f;
		float x = 0, y = 0;
		for (int i = 0; i < points.length; i++) {
			x = (points[i] % 3 + 0.5f) * c;
			y = (points[i] / 3 + 0.5f) * c;
			// The first point is a down and each later point is a move; the up is then sent at the
			// last point.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Starts the gesture screen the caller asked for, draws, and hands the result back. */
	private static Activity drawFor(Activity caller, int... points) throws Exception {
		// The caller must already have started the gesture screen; its result is handed back by
		// hand so the caller reacts to the drawing.
		Intent ask = next(caller);
		Activity g = follow(ask);
		draw(g, points);
		shadowOf(caller).receiveResult(ask, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		return g;
	}

	/** MainActivity past its first-run guide, on the mine tab. */
	private MainActivity mineTab() throws Exception {
		Properties p = new Properties();
		p.setProperty("1", "1");
		// Key "1" in i.properties lets MainActivity open past its first-run guide; the fifth menu
		// child is the mine tab.
		PropertiesUtil.writeConfiguration(app, "i.properties", p);
		MainActivity main = start(MainActivity.class);
		((ViewGroup) main.findViewById(R.id.menu_container)).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static TextView nameOn(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		// The name is read from the fragment in the content container after idling, so any pending
		// update has been applied.
		Fragment tab = main.getFragmentManager().findFragmentById(R.id.content);
		return (TextView) tab.getView().findViewById(R.id.name);
	}

	private String code(Activity a, int button) throws Exception {
		// Clearing the SMS log first makes the wait see only the code this click sends; the stub
		// server records codes by phone.
		server.sms.clear();
		a.findViewById(button).performClick();
		waitFor("SMS", () -> server.sms.containsKey(PHONE));
		return server.sms.get(PHONE);
	}

	@Test
	public void changeLoginPassword() throws Exception {
		// Registers the user with known passwords, then logs in through the real login screen.
		server.store.addUser(PHONE, "abc123", "pay123");
		assertTrue(logIn("abc123"));
		SettingActivity setting = start(SettingActivity.class);
		click(setting, "修改登录密码");
		Intent open = next(setting);
		Activity modify = follow(open);
		type(modify, new int[] {R.id.oldloginpwd, R.id.newloginpwd, R.id.newloginpwd2}, "abc123", "new456", "new456");
		submit(modify, "确认修改");
		assertEquals("修改成功", toast());
		// The app's user carries the new login password as well.
		assertEquals("new456", app.getUser("cg_user").getLoginPassword());
		// Once the modify screen's result is handed back, settings starts PersonDataActivity.
		shadowOf(setting).receiveResult(open, shadowOf(modify).getResultCode(), null);
		assertEquals(PersonDataActivity.class.getName(), next(setting).getComponent().getClassName());

		// The server now refuses the old password and accepts the new one.
		assertFalse(logIn("abc123"));
		assertTrue(logIn("new456"));
	}

	@Test
	public void changePaymentPassword() throws Exception {
		loggedIn(PHONE, 0);
		Activity modify = fromSettings("修改支付密码");
		assertTrue(modify instanceof ModifyPayPwdActivity);
		type(modify, new int[] {R.id.oldpaypwd, R.id.newpaypwd, R.id.newpaypwd2}, "pay123", "pay456", "pay456");
		submit(modify, "确认修改");
		assertEquals("修改成功", toast());
		// The screen closes with result code 1, and both the server record and the app's copy hold
		// the new password.
		assertEquals(1, shadowOf(modify).getResultCode());
		assertEquals("pay456", server.store.user(PHONE).getPaymentPassword());
		assertEquals("pay456", app.getUser("cg_user").getPaymentPassword());

		// the old one is refused now
		final Activity again = start(ModifyPayPwdActivity.class);
		type(again, new int[] {R.id.oldpaypwd, R.id.newpaypwd, R.id.newpaypwd2}, "pay123", "pay789", "pay789");
		click(again, "确认修改");
		waitFor("refusal", () -> "原支付密码错误".equals(toast()));
		// A refused change keeps the screen open.
		assertFalse(again.isFinishing());
	}

	@Test
	public void passwordChangeRules() throws Exception {
		loggedIn(PHONE, 0);
		// Each row holds a screen class, its field ids (old, new, repeat), the word naming the
		// password in its messages, and an old password the user does not have.
		Object[][] screens = {
				{ModifyLoginPwdActivity.class, new int[] {R.id.oldloginpwd, R.id.newloginpwd, R.id.newloginpwd2}, "登录", "abc999"},
				{ModifyPayPwdActivity.class, new int[] {R.id.oldpaypwd, R.id.newpaypwd, R.id.newpaypwd2}, "支付", "pay999"}};
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			final Activity a = start((Class<? extends Activity>) s[0]);
			int[] ids = (int[]) s[1];
			click(a, "确认修改");
			// Checks run in order: empty fields, then the new password's format (123456 fails it,
			// new456 passes), then whether the two new entries match.
			assertEquals("输入框不能为空", toast());
			type(a, ids, (String) s[3], "123456", "123456");
			click(a, "确认修改");
			assertEquals(s[2] + "密码格式不正确", toast());
			type(a, ids, (String) s[3], "new456", "new457");
			click(a, "确认修改");
			assertEquals("新" + s[2] + "密码输入不一致", toast());
			type(a, ids, (String) s[3], "new456", "new456");
			click(a, "确认修改");
			// Only this last step reaches the server, which refuses the wrong old password.
			waitFor("wrong old password", () -> ("原" + s[2] + "密码错误").equals(toast()));
			assertFalse(a.isFinishing());
		}
		// None of the attempts changed either password on the server.
		assertEquals("abc123", server.store.user(PHONE).getLoginPassword());
		assertEquals("pay123", server.store.user(PHONE).getPaymentPassword());
	}

	@Test
	public void changeName() throws Exception {
		loggedIn(PHONE, 0);
		final MainActivity main = mineTab();
		// The mine tab first shows the user's name as "consumer".
		waitFor("mine tab", () -> "consumer".equals(nameOn(main).getText().toString()));
		main.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.ib_no4_setting).performClick();
		Intent openSetting = next(main);
		SettingActivity setting = (SettingActivity) follow(openSetting);
		click(setting, "修改昵称");
		Intent open = next(setting);
		Activity modify = follow(open);
		type(modify, R.id.et_username, "小明");
		submit(modify, "确定");
		assertEquals("设置完毕", toast());
		assertEquals("小明", server.store.user(PHONE).getName());
		// The modify screen's result closes settings and starts PersonDataActivity; handing 0 back
		// to main then shows the new name.
		shadowOf(setting).receiveResult(open, shadowOf(modify).getResultCode(), null);
		assertTrue(setting.isFinishing());
		assertEquals(PersonDataActivity.class.getName(), next(setting).getComponent().getClassName());
		shadowOf(main).receiveResult(openSetting, 0, null);
		assertEquals("小明", nameOn(main).getText().toString());

		// A second change is refused with a toast, and no screen is started.
		setting = start(SettingActivity.class);
		click(setting, "修改昵称");
		assertEquals("您已更改过昵称，不能再次更改", toast());
		assertNull(next(setting));
	}

	@Test
	public void changeGesturePassword() throws Exception {
		server.store.addUser(PHONE, "abc123", "pay123");
		assertTrue(logIn("abc123"));
		// The switch on the settings screen turns the gesture password on.
		start(SettingActivity.class).findViewById(R.id.wiperSwitch).performClick();
		assertEquals("手势密码已打开", toast());

		final Activity modify = fromSettings("修改手势密码");
		// The login password is asked for before the gesture screen is started.
		type(modify, R.id.pwd, "abc123");
		click(modify, "下一步");
		waitFor("gesture screen", () -> shadowOf(modify).peekNextStartedActivity() != null);
		// The pattern is drawn twice, first on the screen that asks to set it and then on the one
		// that asks to repeat it, after which the change succeeds.
		Activity g = drawFor(modify, 6, 3, 0, 1, 2);
		assertNotNull(text(g, "请设置手势密码"));
		g = drawFor(modify, 6, 3, 0, 1, 2);
		assertNotNull(text(g, "请再次输入手势密码"));
		assertEquals("修改成功", toast());
		assertTrue(modify.isFinishing());
		Properties p = PropertiesUtil.getNetConfigProperties(app, "userinfo.properties");
		// The pattern is saved in userinfo.properties under an encrypted key with an encrypted
		// value, reading back as "[6,3,0,1,2]", and the app also holds it in memory.
		assertEquals("[6,3,0,1,2]", DesUtil.decryptRandom(p.getProperty(DesUtil.encryptFixed("gesturePassword", "KEY_GPWN")), "KEY_GPWV"));
		assertArrayEquals(new int[] {6, 3, 0, 1, 2}, app.getGesturePassword());

		// the next start of the app logs in by itself and asks for the new pattern
		app.setUser(null);
		app.setGesturePassword(null);
		final MainActivity main = mineTab();
		waitFor("gesture check", () -> shadowOf(main).peekNextStartedActivity() != null);
		g = drawFor(main, 6, 3, 0, 1, 2);
		assertEquals(0, shadowOf(g).getResultCode());
		assertEquals(PHONE, app.getUser("cg_user").getPhone());
	}

	@Test
	public void gesturePasswordNeedsTheLoginPassword() throws Exception {
		loggedIn(PHONE, 0);
		final Activity modify = start(ModifyGesturePasswordActivity.class);
		click(modify, "下一步");
		assertEquals("输入框不能为空", toast());
		type(modify, R.id.pwd, "123456");
		click(modify, "下一步");
		assertEquals("登录密码格式不正确", toast());
		type(modify, R.id.pwd, "abc999");
		click(modify, "下一步");
		waitFor("refusal", () -> "登录密码错误".equals(toast()));
		// After the refusal no screen was started.
		assertNull(next(modify));
	}

	@Test
	public void resetLoginPassword() throws Exception {
		server.store.addUser(PHONE, "abc123", "pay123");
		LoginActivity login = start(LoginActivity.class);
		click(login, "忘记密码");
		Activity r1 = follow(next(login));
		type(r1, R.id.phone, PHONE);
		// The code is taken from the stub server's SMS record and typed into the form.
		type(r1, R.id.code, code(r1, R.id.buttonCode));
		submit(r1, "下一步");
		Activity r2 = follow(next(r1));
		assertTrue(r2 instanceof ResetPasswordActivity2);
		type(r2, new int[] {R.id.newpwd, R.id.newpwd2}, "new456", "new456");
		submit(r2, "完成");
		assertEquals("修改成功", toast());
		assertEquals("new456", server.store.user(PHONE).getLoginPassword());

		// The login screen from before the reset is still open and now logs in with the new
		// password.
		type(login, R.id.phone, PHONE);
		type(login, R.id.password, "new456");
		submit(login, "登录");
		assertEquals("new456", app.getUser("cg_user").getLoginPassword());
	}

	@Test
	public void resetPaymentPassword() throws Exception {
		loggedIn(PHONE, 0);
		Activity r1 = fromSettings("找回支付密码");
		assertTrue(r1 instanceof ResetPayWordActivity1);
		type(r1, R.id.et_reset_pay_phone, PHONE);
		type(r1, R.id.et_reset_pay_code, code(r1, R.id.btn_reset_pay_buttonCode));
		submit(r1, "下一步");
		Activity r2 = follow(next(r1));
		assertTrue(r2 instanceof ResetPayWordActivity2);
		type(r2, new int[] {R.id.et_pay_newpwd, R.id.et_pay_newpwd2}, "pay456", "pay456");
		submit(r2, "完成");
		assertEquals("修改成功", toast());
		assertEquals("pay456", server.store.user(PHONE).getPaymentPassword());
		// The app's copy picks up the new payment password asynchronously, so the test waits for
		// it.
		waitFor("re-login", () -> "pay456".equals(app.getUser("cg_user").getPaymentPassword()));
	}

	@Test
	public void resetPaymentPasswordShowsANetworkFailure() throws Exception {
		loggedIn(PHONE, 0);
		// Starts step two directly, with the phone and code as extras, skipping step one.
		final Activity r2 = start(ResetPayWordActivity2.class, new Intent().putExtra("phone", PHONE).putExtra("recode", "000000"));
		type(r2, new int[] {R.id.et_pay_newpwd, R.id.et_pay_newpwd2}, "pay456", "pay456");
		// The network is restored in finally, so a failed wait can't leave it down for later
		// tests.
		networkDown(true);
		try {
			click(r2, "完成");
			// After the failure the button must be clickable again, so the user can retry.
			waitFor("failure shown", () -> "网络连接失败,请重试!".equals(toast()) && r2.findViewById(R.id.btn_resetpaypwd_next).isClickable());
		} finally {
			networkDown(false);
		}
		assertFalse(r2.isFinishing());
	}

	@Test
	public void resetCodeRules() throws Exception {
		server.store.addUser(PHONE, "abc123", "pay123");
		server.store.addUser("13900000002", "abc123", "pay123");
		final Activity r1 = start(ResetPasswordActivity1.class);
		// An empty phone is rejected on the device; an unregistered phone is refused by the
		// server.
		click(r1, "下一步");
		assertEquals("手机号码不合法", toast());
		type(r1, R.id.phone, "13911119999");
		click(r1, "获取验证码");
		waitFor("unknown phone", () -> "该手机号未注册".equals(toast()));
		type(r1, R.id.phone, PHONE);
		type(r1, R.id.code, "123456");
		click(r1, "下一步");
		// A code typed without one having been requested is refused.
		waitFor("no code asked", () -> "请先获取验证码".equals(toast()));

		// a code is good only for the phone and the session that asked for it
		String code = code(r1, R.id.buttonCode);
		// The code was sent to PHONE, so submitting it with the second phone brings an error
		// dialog, and the app gets a new session id.
		type(r1, R.id.phone, "13900000002");
		type(r1, R.id.code, code);
		final String session = app.getSessionId();
		click(r1, "下一步");
		waitFor("other phone", () -> "服务器异常，请重新获取验证码".equals(dialog()));
		waitFor("new session", () -> !session.equals(app.getSessionId()));
		// Toasts are cleared so the earlier message can't satisfy the next wait; PHONE's own code
		// now fails too, because it belonged to the old session.
		ShadowToast.reset();
		type(r1, R.id.phone, PHONE);
		click(r1, "下一步");
		waitFor("old session's code", () -> "请先获取验证码".equals(toast()));
		assertFalse(r1.isFinishing());

		// Step two is started directly to check its own rules: empty, format, then mismatch, all
		// without changing the server's password.
		Activity r2 = start(ResetPasswordActivity2.class, new Intent().putExtra("phone", PHONE).putExtra("recode", "000000"));
		click(r2, "完成");
		assertEquals("密码不能为空", toast());
		type(r2, new int[] {R.id.newpwd, R.id.newpwd2}, "123456", "123456");
		click(r2, "完成");
		assertEquals("登录密码格式不正确", toast());
		type(r2, new int[] {R.id.newpwd, R.id.newpwd2}, "new456", "new457");
		click(r2, "完成");
		assertEquals("登录密码不一致", toast());
		assertEquals("abc123", server.store.user(PHONE).getLoginPassword());

		// the payment password's reset checks the phone field too
		Activity p1 = start(ResetPayWordActivity1.class);
		// With a code but no phone, the payment reset is refused before any screen is started.
		type(p1, R.id.et_reset_pay_code, "123456");
		click(p1, "下一步");
		assertEquals("手机号码不合法", toast());
		assertNull(next(p1));
	}
}
