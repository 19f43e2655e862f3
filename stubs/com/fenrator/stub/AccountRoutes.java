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
	}
}
