/*
 * Registers account handlers on the given StubServer: login; two-step registration with an SMS
 * code; real-name and bank card data; supplementary info; bank card photo checks and uploads;
 * password and nickname changes; and SMS resets of the login (suffix "") and payment (suffix "1")
 * passwords. Handlers find the user in the server's store by phone or id. They check passwords
 * with StubServer's matchers, or decrypt them with KeyUtil keys and test them against PASSWORD.
 * They update the stored CgUser in place and answer with its JSON, "1", a numeric code or a
 * message. SMS codes live in the call's session until registration or the reset succeeds.
 */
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
				if (u == null || !StubServer.loginPasswordMatches(u, c.p("loginPassword"))) {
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

		// ---- 密码和昵称：改登录、支付密码和昵称，核对登录密码，短信找回登录、支付密码 ----
		// 修改登录密码：原密码对得上、新密码格式对时返回用户，否则返回提示文字
		s.route("/main/updateUserPWD.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !StubServer.loginPasswordMatches(u, c.p("oldPWD"))) {
					return "原登录密码错误";
				}
				String pwd = DesUtil.decryptRandom(c.p("newPWD"), KeyUtil.loginPasswordAPP);
				if (!pwd.matches(PASSWORD)) {
					return "登录密码格式不正确";
				}
				u.setLoginPassword(pwd);
				return StubServer.json(u);
			}
		});
		// 修改支付密码
		s.route("/main/updateUserPaymentPWD.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("oldPWD"))) {
					return "原支付密码错误";
				}
				String pwd = DesUtil.decryptRandom(c.p("newPWD"), KeyUtil.paymentPasswordAPP);
				if (!pwd.matches(PASSWORD)) {
					return "支付密码格式不正确";
				}
				u.setPaymentPassword(pwd);
				return StubServer.json(u);
			}
		});
		// 设置昵称（凭保存的支付密码，只能设置一次）
		s.route("/main/updateUserName.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "身份验证失败";
				}
				if (c.p("name") == null || c.p("name").trim().isEmpty()) {
					return "昵称不能为空";
				}
				if (u.getName() != null && !u.getName().isEmpty()) {
					return "您已更改过昵称，不能再次更改";
				}
				u.setName(c.p("name").trim());
				return StubServer.json(u);
			}
		});
		// 核对登录密码（修改手势密码前）
		s.route("/main/checkPassword.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !StubServer.loginPasswordMatches(u, c.p("loginPassword"))) {
					return "登录密码错误";
				}
				return StubServer.json(u);
			}
		});
		// 找回登录密码（后缀""）和支付密码（后缀"1"）：发验证码、核对验证码、重设密码；
		// 验证码存在会话里，只对要它的手机号有效
		for (final String n : new String[] {"", "1"}) {
			s.route("/main/getResetCode" + n + ".app", true, new StubServer.Route() {
				public String handle(StubServer.Call c) {
					if (s.store.user(c.p("phone")) == null) {
						return "该手机号未注册";
					}
					c.session.put("resetCode" + n, s.sendSms(c.p("phone")));
					c.session.put("resetPhone" + n, c.p("phone"));
					return "1";
				}
			});
			s.route("/main/checkResetCode" + n + ".app", true, new StubServer.Route() {
				public String handle(StubServer.Call c) {
					return resetCodeError(c, n) == null ? "1" : resetCodeError(c, n);
				}
			});
			s.route("/main/resetPassword" + n + ".app", true, new StubServer.Route() {
				public String handle(StubServer.Call c) {
					if (resetCodeError(c, n) != null) {
						return resetCodeError(c, n);
					}
					CgUser u = s.store.user(c.p("phone"));
					String pwd = n.isEmpty() ? DesUtil.decryptRandom(c.p("loginPassword"), KeyUtil.loginPasswordAPP)
							: DesUtil.decryptRandom(c.p("paymentPassword"), KeyUtil.paymentPasswordAPP);
					if (!pwd.matches(PASSWORD)) {
						return "密码格式不正确";
					}
					if (n.isEmpty()) {
						u.setLoginPassword(pwd);
					} else {
						u.setPaymentPassword(pwd);
					}
					c.session.remove("resetCode" + n);
					return StubServer.json(u);
				}
			});
		}
	}

	/** The app's rule for login and payment passwords: 6 to 20 letters and digits, both kinds. */
	static final String PASSWORD = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$";

	/** Why a reset code is refused (null when it is the one sent to this phone in this session). */
	private static String resetCodeError(StubServer.Call c, String n) {
		if (c.session.get("resetCode" + n) == null) {
			return "请先获取验证码";
		}
		if (!c.session.get("resetCode" + n).equals(c.p("recode")) || !c.session.get("resetPhone" + n).equals(c.p("phone"))) {
			return "验证码错误";
		}
		return null;
	}

	private static boolean recommender(StubServer s, String userNumber) {
		for (CgUser u : s.store.users.values()) {
			if (String.valueOf(u.getUserNumber()).equals(userNumber)) {
				return true;
			}
		}
		return false;
	}
}
