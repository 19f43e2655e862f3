package com.fenrator.stub;

import com.fenrator.client.Model.CgLuckyMoney;
import com.fenrator.client.Model.CgRechargeMoney;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Model.CgWithdrawCash;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.Page;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Stand-in server endpoints for recharge, withdrawals and lucky money.
 */
class MoneyRoutes {

	static void register(final StubServer s) {
		// 提现税率
		s.route("/main/taxRate.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(s.store.taxRate);
			}
		});
		// 申请提现：支付密码对得上、金额在余额以内时扣减余额，记下一条审核中的提现，返回用户
		s.route("/withdrawcash/addwithdrawcash.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "支付密码错误";
				}
				if (u.getBankcardInfo() == null) {
					return "请先绑定银行卡";
				}
				double money = StubServer.dec(c.p("money"), KeyUtil.withdrawCash);
				if (money < 1) {
					return "提现金额不合法";
				}
				if (money > StubServer.balance(u)) {
					return "余额不足";
				}
				StubServer.addBalance(u, -money);
				List<CgWithdrawCash> list = StubServer.listOf(s.store.withdrawals, u.getId());
				CgWithdrawCash w = new CgWithdrawCash();
				w.setUid(list.size() + 1);
				w.setId(u.getId() + "-w" + w.getUid());
				String card = u.getBankcardInfo().getBankCardNumber();
				w.setBankcardInfo(u.getBankcardInfo().getBankName() + " 尾号" + card.substring(card.length() - 4));
				w.setMoney(StubServer.enc(money, KeyUtil.withdrawCash));
				w.setAddtime(new Timestamp(System.currentTimeMillis()));
				w.setStatus(0);
				list.add(0, w);
				return StubServer.json(u);
			}
		});
		s.route("/withdrawcash/getwithdrawCash.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.page(StubServer.listOf(s.store.withdrawals, c.p("id")), c, CgWithdrawCash::getUid);
			}
		});
		// 充值下单：记下一条未支付的充值，返回 "1,银联交易流水号"；出错返回 "0,提示"。
		// 到账要等银联通知服务端，银联的替身从不通知，所以充值一直是未支付
		s.route("/rechargemoney/addrechargemoney.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "0,支付密码错误";
				}
				if (u.getBankcardInfo() == null) {
					return "0,请先绑定银行卡";
				}
				double money;
				try {
					money = StubServer.dec(c.p("money"), KeyUtil.rechargeMoney);
				} catch (Exception e) {
					money = 0;
				}
				if (money <= 0) {
					return "0,充值金额不合法";
				}
				List<CgRechargeMoney> list = StubServer.listOf(s.store.recharges, u.getId());
				CgRechargeMoney r = new CgRechargeMoney();
				r.setUid(list.size() + 1);
				r.setId(u.getId() + "-r" + r.getUid());
				r.setMoney(StubServer.enc(money, KeyUtil.rechargeMoney));
				r.setAddtime(new Timestamp(System.currentTimeMillis()));
				r.setStatus(0);
				list.add(0, r);
				return "1," + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (1000000 + new Random().nextInt(9000000));
			}
		});
		s.route("/rechargemoney/getrechargemoney.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.page(StubServer.listOf(s.store.recharges, c.p("id")), c, CgRechargeMoney::getUid);
			}
		});
		// 红包：用户的全部红包
		s.route("/luckymoney/getluckymoney.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				List<CgLuckyMoney> list = StubServer.listOf(s.store.luckyMoney, c.p("id"));
				Page p = new Page();
				p.setPage(list.size());
				p.setData(StubServer.json(list));
				return StubServer.json(p);
			}
		});
	}

}
