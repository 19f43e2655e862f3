package com.fenrator.stub;

import com.fenrator.client.Model.CgBankcardInfo;
import com.fenrator.client.Model.CgRealInfo;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;

import java.util.LinkedHashMap;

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
		// ---- 个人资料：实名认证、绑定银行卡、补充资料、更换银行卡的照片 ----
		// 实名认证：记下用户的真实姓名和身份证号
		s.route("/main/updateUserRealInfo.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.userById(c.p("userId"));
				if (u == null) {
					return "用户不存在";
				}
				CgRealInfo r = new CgRealInfo();
				r.setId("r" + u.getId());
				r.setName(c.p("name"));
				r.setIdCard(c.p("idCard"));
				u.setRealInfo(r);
				u.setRealInfoId(r.getId());
				return "1";
			}
		});
		// 绑定银行卡：开户银行、卡号和开户地（银行预留手机号不保存）
		s.route("/main/updateUserBankcardInfo.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.userById(c.p("userId"));
				if (u == null) {
					return "用户不存在";
				}
				CgBankcardInfo b = new CgBankcardInfo();
				b.setId("b" + u.getId());
				b.setBankName(c.p("bankName"));
				b.setBankCardNumber(c.p("bankCardNumber"));
				b.setBankLocation(c.p("bankLocation"));
				u.setBankcardInfo(b);
				u.setBankcardInfoId(b.getId());
				return "1";
			}
		});
		// 补充资料（http和https同一路径）：支付密码对得上时保存并返回用户
		s.route("/main/updateUserInfo.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "支付密码错误";
				}
				u.setEmail(c.p("email"));
				u.setBackupPhone(c.p("backupPhone"));
				u.setLocation(c.p("location"));
				u.setAddress(c.p("address"));
				return StubServer.json(u);
			}
		});
		// 更换银行卡：之前上传的照片还在审核时答"1"
		s.route("/upload/checkModifyBankcardImage.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "支付密码错误";
				}
				return s.store.bankcardImages.containsKey(u.getPhone()) ? "1" : "0";
			}
		});
		// 更换银行卡：收下三张照片（file1..file3）待审核，返回用户
		s.route("/upload/uploadModifyBankcardImage.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "支付密码错误";
				}
				if (c.files.size() < 3) {
					return "请上传三张照片";
				}
				s.store.bankcardImages.put(u.getPhone(), new LinkedHashMap<String, byte[]>(c.files));
				return StubServer.json(u);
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
