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
}
