package com.fenrator.stub;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;

/**
 * Stand-in server endpoints for accounts: login, registration, passwords and personal data.
 */
class AccountRoutes {

	static void register(final StubServer s) {
		// 登录（也用于自动登录和重新登录）：手机号和登录密码对得上时返回用户，否则返回提示文字
		s.route("/main/AUTOlogin.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !u.getLoginPassword().equals(DesUtil.decryptRandom(c.p("loginPassword"), KeyUtil.loginPasswordAPP))) {
					return "账号或密码错误";
				}
				return StubServer.json(u);
			}
		});
		// 注册第一步：账号已存在-2，登录密码格式不对-3，邀请码（推荐人的用户编号）不存在-4，可以注册1
		s.route("/main/checkAccount.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				if (s.store.user(c.p("phone")) != null) {
					return "-2";
				}
				if (!DesUtil.decryptRandom(c.p("loginPassword"), KeyUtil.loginPasswordAPP).matches(PASSWORD)) {
					return "-3";
				}
				return c.p("recommendNumber") == null || recommender(s, c.p("recommendNumber")) ? "1" : "-4";
			}
		});
		// 发送短信验证码，验证码和手机号存在会话里
		s.route("/main/getCode.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				c.session.put("code", s.sendSms(c.p("phone")));
				c.session.put("codePhone", c.p("phone"));
				return "1";
			}
		});
		// 注册：会话里没有验证码-99，账号已存在-2，密码格式不对-3，成功返回新用户
		s.route("/main/regist.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				if (c.session.get("code") == null) {
					return "-99";
				}
				if (!c.session.get("code").equals(c.p("code")) || !c.session.get("codePhone").equals(c.p("phone"))) {
					return "验证码错误";
				}
				if (s.store.user(c.p("phone")) != null) {
					return "-2";
				}
				String login = DesUtil.decryptRandom(c.p("loginPassword"), KeyUtil.loginPasswordAPP);
				String pay = DesUtil.decryptRandom(c.p("paymentPassword"), KeyUtil.paymentPasswordAPP);
				if (!login.matches(PASSWORD) || !pay.matches(PASSWORD)) {
					return "-3";
				}
				c.session.remove("code");
				return StubServer.json(s.store.addUser(c.p("phone"), login, pay));
			}
		});
	}

	/** The app's rule for login and payment passwords: 6 to 20 letters and digits, both kinds. */
	static final String PASSWORD = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$";

	private static boolean recommender(StubServer s, String userNumber) {
		for (CgUser u : s.store.users.values()) {
			if (String.valueOf(u.getUserNumber()).equals(userNumber)) {
				return true;
			}
		}
		return false;
	}
}
