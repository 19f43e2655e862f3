/*
 * Drives the personal-data screens under Robolectric against StubServer. Each test logs a user in
 * and reaches PersonDataActivity through MainActivity's mine tab, or starts a form directly. It
 * then fills and submits the form and checks both the screens and the CgUser returned by loggedIn,
 * which the server's routes change in place. Helpers chain screens by following the Intent a
 * screen started, and returnTo hands results back so the caller's onActivityResult runs as on a
 * device. doneAndReload uses this to go from a success screen, through the form, to a restarted
 * PersonDataActivity. personData sets main and toPersonData, so it must run before tab() or any
 * read of them.
 */
package com.fenrator.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Model.CgBankcardInfo;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.activity.PersonalCenter.AlreadyBindcardActivity;
import com.fenrator.client.activity.PersonalCenter.BindBankCardActivity;
import com.fenrator.client.activity.PersonalCenter.InformationShowActivity;
import com.fenrator.client.activity.PersonalCenter.InformationSupplementActivity;
import com.fenrator.client.activity.PersonalCenter.ModifyBankcardActivity;
import com.fenrator.client.activity.PersonalCenter.ModifyGesturePasswordActivity;
import com.fenrator.client.activity.PersonalCenter.ModifyLoginPwdActivity;
import com.fenrator.client.activity.PersonalCenter.ModifyPayPwdActivity;
import com.fenrator.client.activity.PersonalCenter.PersonDataActivity;
import com.fenrator.client.activity.PersonalCenter.RealnameActivity;
import com.fenrator.stub.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

/** Personal data: real name, bank card (bind, show, change with photos), supplementary information. */
public class PersonDataTest extends AppTestBase {

	/**
	 * Every test logs in with this number; changeBankCardUploadsThreePhotos also reads the
	 * uploaded photos back under it in server.store.bankcardImages.
	 */
	private static final String PHONE = "13800000005";
	/**
	 * Set by personData; tab() and the mine-tab check in realNameIsShownOnPersonDataAndTheMineTab
	 * read it.
	 */
	private MainActivity main;
	/**
	 * Kept so the first test can check which class the mine tab's row started.
	 */
	private Intent toPersonData;

	/** Logs the user in, opens the mine tab from the bottom bar and its first row (个人资料). */
	private PersonDataActivity personData(CgUser u) throws Exception {
		((MyApplication) RuntimeEnvironment.getApplication()).setUser(StubServer.gson.fromJson(StubServer.json(u), CgUser.class));
		// The application's user is a fresh object made by a JSON round trip, so the screens hold
		// their own CgUser while u stays the one the server's routes update. i.properties is
		// written before MainActivity starts.
		Properties p = new Properties();
		p.setProperty("1", "1");
		PropertiesUtil.writeConfiguration(RuntimeEnvironment.getApplication(), "i.properties", p);
		main = start(MainActivity.class);
		// Bottom-bar items are found by tag. tab() dereferences the fragment in R.id.content,
		// which may not exist right after the click, so waitFor retries until that fragment's view
		// with R.id.balance is in place.
		main.findViewById(R.id.menu_container).findViewWithTag("4").performClick();
		waitFor("mine tab", () -> tab().findViewById(R.id.balance) != null);
		// The row tagged "0" in the tab's content starts PersonDataActivity; its Intent is kept in
		// toPersonData before being followed.
		tab().findViewById(R.id.content).findViewWithTag("0").performClick();
		toPersonData = next(main);
		return (PersonDataActivity) follow(toPersonData);
	}

	private View tab() {
		// Gives the view of whichever fragment currently fills R.id.content; this throws when no
		// fragment is there yet.
		return main.getFragmentManager().findFragmentById(R.id.content).getView();
	}

	/** Opens the screen a clicked row starts. */
	private static Activity open(Activity from, int rowChild) throws Exception {
		((View) from.findViewById(rowChild).getParent()).performClick();
		// rowChild is the id of a view inside the row; its parent is what gets clicked, and follow
		// turns the started Intent into the running screen.
		return follow(next(from));
	}

	/** The caller gets the result the finished screen set. */
	private static void returnTo(Activity caller, Intent started, Activity finished) {
		// The finished screen must already have called finish. Its result code and Intent are then
		// delivered to caller as the answer to started, which runs caller's onActivityResult.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The success screen's 完成 goes back through the form to person data, which reloads itself. */
	private static PersonDataActivity doneAndReload(Activity form, Intent toSuccess, PersonDataActivity pd, Intent toForm) throws Exception {
		Activity success = follow(toSuccess);
		click(success, "完成");
		// Results go back in the order the back stack would give them: success to form, then form
		// to person data. PersonDataActivity reacts by finishing and starting itself again, so the
		// wait needs both before the new instance is followed.
		returnTo(form, toSuccess, success);
		returnTo(pd, toForm, form);
		waitFor("person data reloaded", () -> pd.isFinishing() && shadowOf(pd).peekNextStartedActivity() != null);
		return (PersonDataActivity) follow(next(pd));
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fill(View v, String text) {
		((EditText) v).setText(text);
	}

	private static void spinnersFilled(Activity a, int province, int city) throws Exception {
		// Province and city spinners are filled after the screen starts, so forms are only used
		// once both adapters hold at least one item.
		waitFor("province and city", () -> ((Spinner) a.findViewById(province)).getAdapter().getCount() > 0
				&& ((Spinner) a.findViewById(city)).getAdapter().getCount() > 0);
	}

	@Test
	public void personDataShowsTheUserAndPromptsAndOpensItsScreens() throws Exception {
		// The second argument is the starting balance, zero here; the user has no real name, bank
		// card or supplementary data.
		CgUser u = loggedIn(PHONE, 0);
		PersonDataActivity pd = personData(u);
		assertEquals(PersonDataActivity.class.getName(), toPersonData.getComponent().getClassName());
		assertEquals("consumer", shown(pd, R.id.username_person));
		assertEquals(String.valueOf(u.getUserNumber()), shown(pd, R.id.useruid));
		// With nothing filled in the level is "低"; supplementThenShowAndChangeIt sees it rise to
		// "中".
		assertEquals("低", shown(pd, R.id.userlevel));
		// Without a real name or bank card, the title prompts are visible and the info blocks are
		// gone; the real-name test checks the reverse after submitting.
		assertEquals(View.VISIBLE, pd.findViewById(R.id.tv_persondata_realnametitle).getVisibility());
		assertEquals(View.GONE, pd.findViewById(R.id.ll_persondata_nameinfo).getVisibility());
		assertEquals(View.VISIBLE, pd.findViewById(R.id.tv_persondata_bankcardtitle).getVisibility());
		assertEquals(View.GONE, pd.findViewById(R.id.ll_persondata_bankinfo).getVisibility());

		Object[][] rows = {{"未认证，去认证", RealnameActivity.class}, {"未绑定，去绑定", BindBankCardActivity.class},
				{"补充资料", InformationSupplementActivity.class}, {"修改登录密码", ModifyLoginPwdActivity.class},
				{"修改支付密码", ModifyPayPwdActivity.class}, {"修改手势密码", ModifyGesturePasswordActivity.class}};
		// Each row label is paired with the screen its click must start. Some labels carry their
		// own listener and others rely on the row around them, so the click goes to whichever one
		// has a listener.
		for (Object[] row : rows) {
			TextView v = text(pd, (String) row[0]);
			(v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
			// next(pd) is read right after each click and never followed, so every row is checked
			// against the Intent it just started.
			assertEquals(((Class<?>) row[1]).getName(), next(pd).getComponent().getClassName());
		}
	}

	@Test
	public void realNameIsShownOnPersonDataAndTheMineTab() throws Exception {
		CgUser u = loggedIn(PHONE, 0);
		PersonDataActivity pd = personData(u);
		pd.findViewById(R.id.realname).performClick();
		Intent toForm = next(pd);
		Activity form = follow(toForm);
		// The masked name keeps the first character and adds ** ("张**"). The id card's last four
		// characters, 123X, come back on the reloaded screen.
		fill(form.findViewById(R.id.et_realname_name), "张三");
		fill(form.findViewById(R.id.et_realname_cardid), "11010119900101123X");
		click(form, "提交");
		// Submission goes through the server, so the test waits until the form starts its success
		// screen.
		waitFor("success", () -> shadowOf(form).peekNextStartedActivity() != null);
		Intent toSuccess = next(form);
		assertEquals("操作成功", toSuccess.getStringExtra("contentText"));
		// The route set the real info on u itself.
		assertEquals("张三", u.getRealInfo().getName());

		PersonDataActivity again = doneAndReload(form, toSuccess, pd, toForm);
		assertEquals("张**", shown(again, R.id.tv_persondata_realname));
		assertEquals("(身份证后四位123X)", shown(again, R.id.tv_persondata_idcard));
		assertEquals(View.GONE, again.findViewById(R.id.tv_persondata_realnametitle).getVisibility());

		// person data closed: the system hands its result to the mine tab that opened it
		main.getFragmentManager().findFragmentById(R.id.content).onActivityResult(1, Activity.RESULT_CANCELED, null);
		// After that result the tab redraws its real-name icon from the updated user, now
		// icon_mine_id2.
		ImageView icon = (ImageView) tab().findViewById(R.id.iv_no4_realneme);
		assertEquals(R.drawable.icon_mine_id2, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void bindBankCardThenItsScreenShowsIt() throws Exception {
		CgUser u = loggedIn(PHONE, 0);
		PersonDataActivity pd = personData(u);
		((View) pd.findViewById(R.id.tv_persondata_bankcardtitle).getParent()).performClick();
		Intent toForm = next(pd);
		Activity form = follow(toForm);
		// Neither spinner is changed, so the location is their first items, "北京市 东城区", even though
		// only name, card and phone are filled.
		spinnersFilled(form, R.id.bbk_province, R.id.bbk_city);
		fill(form.findViewById(R.id.bindcard_bankcardname), "中国银行");
		fill(form.findViewById(R.id.bindcard_cardid), "6222000011112222");
		fill(form.findViewById(R.id.bindcard_phone), "13900000000");
		click(form, "下一步");
		waitFor("success", () -> shadowOf(form).peekNextStartedActivity() != null);
		Intent toSuccess = next(form);
		assertEquals("北京市 东城区", u.getBankcardInfo().getBankLocation());

		PersonDataActivity again = doneAndReload(form, toSuccess, pd, toForm);
		assertEquals("中国银行", shown(again, R.id.tv_persondata_bankname));
		// Card 6222000011112222 shows as its last four digits, 2222.
		assertEquals("(银行卡后四位2222)", shown(again, R.id.tv_persondata_bankcardid));
		Activity card = open(again, R.id.tv_persondata_bankcardtitle);
		assertTrue(card instanceof AlreadyBindcardActivity);
		assertEquals("中国银行", shown(card, R.id.tv_alreadybindbank_bankname));
		assertEquals("2222", shown(card, R.id.tv_alreadybindbank_bankicardid));
		assertEquals("北京市 东城区", shown(card, R.id.tv_alreadybindbank_banklocation));
		// 更换银行卡 starts ModifyBankcardActivity and finishes the bound-card screen.
		click(card, "更换银行卡");
		assertEquals(ModifyBankcardActivity.class.getName(), next(card).getComponent().getClassName());
		assertTrue(card.isFinishing());
	}

	/** Plays the device's gallery: the user picks this image, or cancels when it is null. */
	private static void pick(Activity screen, int iv, File image) throws Exception {
		screen.findViewById(iv).performClick();
		Intent toSelect = next(screen);
		Activity select = follow(toSelect);
		Intent picker = next(select);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		shadowOf(select).receiveResult(picker, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				image == null ? null : new Intent().setData(Uri.fromFile(image)));
		// The chooser must then be finishing and pass its result up, which is what sets the
		// screen's image.
		returnTo(screen, toSelect, select);
	}

	@Test
	public void changeBankCardUploadsThreePhotos() throws Exception {
		CgUser u = loggedIn(PHONE, 0);
		// With a bound card, the bank card row opens AlreadyBindcardActivity, whose 更换银行卡 leads to
		// the upload screen.
		CgBankcardInfo b = new CgBankcardInfo();
		b.setBankName("中国银行");
		b.setBankCardNumber("6222000011112222");
		u.setBankcardInfo(b);
		u.setBankcardInfoId("b1");
		PersonDataActivity pd = personData(u);
		Activity card = open(pd, R.id.tv_persondata_bankcardtitle);
		click(card, "更换银行卡");
		Activity screen = follow(next(card));
		// A real 8x8 PNG is written to disk, so the picked Uri points at decodable data and the
		// stored upload bytes are non-empty.
		File image = File.createTempFile("card", ".png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);

		// A cancelled pick leaves iv1 without a drawable.
		pick(screen, R.id.iv1, null);
		assertNull(((ImageView) screen.findViewById(R.id.iv1)).getDrawable());
		pick(screen, R.id.iv1, image);
		pick(screen, R.id.iv2, image);
		assertNotNull(((ImageView) screen.findViewById(R.id.iv2)).getDrawable());
		// With only two photos, the refusal appears as a toast and the submit button is enabled
		// again, with the screen still open.
		click(screen, "提交");
		waitFor("refusal", () -> "请上传三张照片".equals(toast()));
		waitFor("button back", () -> text(screen, "提交").isEnabled());
		assertFalse(screen.isFinishing());

		pick(screen, R.id.iv3, image);
		click(screen, "提交");
		waitFor("success", () -> shadowOf(screen).peekNextStartedActivity() != null);
		// All three photos give the success screen "上传成功". The stub keeps the parts by phone under
		// file1..file3.
		assertEquals("上传成功", next(screen).getStringExtra("contentText"));
		assertTrue(screen.isFinishing());
		assertEquals(3, server.store.bankcardImages.get(PHONE).size());
		assertTrue(server.store.bankcardImages.get(PHONE).get("file3").length > 0);

		// A new screen finds the stored photos, so checkModifyBankcardImage answers "1" and a
		// dialog asks whether to upload again. The negative answer only re-enables the button.
		Activity later = start(ModifyBankcardActivity.class);
		click(later, "提交");
		waitFor("under review", () -> "您之前的上传记录正在审核，是否重新上传？".equals(dialog()));
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		waitFor("button back", () -> text(later, "提交").isEnabled());
	}

	@Test
	public void changeBankCardShowsANetworkFailure() throws Exception {
		loggedIn(PHONE, 0);
		final ModifyBankcardActivity screen = start(ModifyBankcardActivity.class);
		// The network is restored in finally, so a failed wait cannot leave it down for later
		// tests.
		networkDown(true);
		try {
			click(screen, "提交");
			waitFor("failure shown", () -> "网络连接失败,请重试!".equals(toast()) && text(screen, "提交").isEnabled());
		} finally {
			networkDown(false);
		}
		// After the failure the loading dialog is closed and the screen stays open for another
		// try.
		assertFalse(screen.loadingDialog.isShowing());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void supplementThenShowAndChangeIt() throws Exception {
		CgUser u = loggedIn(PHONE, 0);
		PersonDataActivity pd = personData(u);
		click(pd, "补充资料");
		Intent toForm = next(pd);
		Activity form = follow(toForm);
		spinnersFilled(form, R.id.hat_province, R.id.hat_city);
		((Spinner) form.findViewById(R.id.hat_province)).setSelection(1);
		waitFor("cities of 广东省", () -> "广州市".equals(((Spinner) form.findViewById(R.id.hat_city)).getAdapter().getItem(0)));
		((Spinner) form.findViewById(R.id.hat_city)).setSelection(1);
		waitFor("深圳市 chosen", () -> "深圳市".equals(((TextView) ((Spinner) form.findViewById(R.id.hat_city)).getSelectedView()).getText().toString()));
		View data = form.findViewById(R.id.data_container);
		// Fields inside data_container are found by tag, not id.
		fill(data.findViewWithTag("email"), "a@b.cn");
		fill(data.findViewWithTag("backupPhone"), "13900000001");
		fill(data.findViewWithTag("address"), "科技园1号");
		// pay123 passes the server's payment-password check; wrong1 fails it, as
		// formsRefuseEmptyOrWrongInput shows.
		fill(form.findViewById(R.id.payment_password), "pay123");
		click(form, "提交");
		waitFor("success", () -> shadowOf(form).peekNextStartedActivity() != null);
		Intent toSuccess = next(form);
		// The location is stored as province and city joined by one space.
		assertEquals("广东省 深圳市", u.getLocation());
		assertEquals("a@b.cn", u.getEmail());

		PersonDataActivity again = doneAndReload(form, toSuccess, pd, toForm);
		assertEquals("中", shown(again, R.id.userlevel));
		click(again, "补充资料");
		Intent toShow = next(again);
		Activity show = follow(toShow);
		// Once the user has supplementary data, the same 补充资料 row opens InformationShowActivity
		// instead of the form.
		assertEquals(InformationShowActivity.class.getName(), toShow.getComponent().getClassName());
		View shownData = show.findViewById(R.id.data_container);
		// The shown location joins province, city and address with no separator: 广东省 + 深圳市 +
		// 科技园1号.
		waitFor("filled", () -> "广东省深圳市科技园1号".equals(((EditText) shownData.findViewWithTag("locationSHOW")).getText().toString()));
		assertEquals("13900000001", ((EditText) shownData.findViewWithTag("backupPhone")).getText().toString());
		// Fields are read-only until 修改 is pressed.
		assertFalse(shownData.findViewWithTag("email").isEnabled());

		click(show, "修改");
		assertEquals(View.VISIBLE, show.findViewById(R.id.submitButton).getVisibility());
		// After 修改, the city spinner is preset to the user's stored city.
		waitFor("the user's city chosen", () -> "深圳市".equals(((TextView) ((Spinner) show.findViewById(R.id.hat_city)).getSelectedView()).getText().toString()));
		fill(shownData.findViewWithTag("email"), "c@d.cn");
		fill(show.findViewById(R.id.payment_password), "pay123");
		click(show, "提交");
		waitFor("done", () -> "补充完毕".equals(toast()) && show.isFinishing());
		// The screen finishes with result code 1 and toast "补充完毕". The location is kept, and only
		// the email changed.
		assertEquals(1, shadowOf(show).getResultCode());
		assertEquals("c@d.cn", u.getEmail());
		assertEquals("广东省 深圳市", u.getLocation());
	}

	@Test
	public void formsRefuseEmptyOrWrongInput() throws Exception {
		CgUser u = loggedIn(PHONE, 0);
		Activity rn = start(RealnameActivity.class);
		click(rn, "提交");
		// Empty input is refused at once with a toast, with no waitFor, before any request.
		assertEquals("输入框不能为空", toast());
		fill(rn.findViewById(R.id.et_realname_name), "张三");
		fill(rn.findViewById(R.id.et_realname_cardid), "1234");
		click(rn, "提交");
		assertEquals("身份证格式错误", toast());
		// A four-character id card is refused, and realInfoId staying null shows the real-name
		// route never ran.
		assertNull(u.getRealInfoId());

		Activity bind = start(BindBankCardActivity.class);
		click(bind, "下一步");
		assertEquals("输入框不能为空", toast());

		Activity form = start(InformationSupplementActivity.class);
		spinnersFilled(form, R.id.hat_province, R.id.hat_city);
		fill(form.findViewById(R.id.payment_password), "wrong1");
		click(form, "提交");
		// The wrong payment password is refused by the server, so the toast only appears after a
		// wait, and u's email stays null.
		waitFor("refusal", () -> "支付密码错误".equals(toast()));
		assertNull(u.getEmail());

		u.setEmail("a@b.cn");
		u.setLocation("北京市 海淀区");
		((MyApplication) RuntimeEnvironment.getApplication()).setUser(StubServer.gson.fromJson(StubServer.json(u), CgUser.class));
		Activity show = start(InformationShowActivity.class);
		waitFor("filled", () -> "a@b.cn".equals(((EditText) show.findViewById(R.id.data_container).findViewWithTag("email")).getText().toString()));
		click(show, "修改");
		fill(show.findViewById(R.id.payment_password), "wrong1");
		// The earlier "支付密码错误" toast is cleared so it cannot satisfy the next wait.
		ShadowToast.reset();
		click(show, "提交");
		waitFor("refusal shown", () -> "支付密码错误".equals(toast()));
		assertFalse(show.isFinishing());
		// The refused change leaves the stored location as it was.
		assertEquals("北京市 海淀区", u.getLocation());
	}
}
