package com.fenrator.stub;

import com.fenrator.client.Model.CgPublicWelfare;
import com.fenrator.client.Model.CgPublicWelfareLevel;
import com.fenrator.client.Model.CgPublicWelfareRecord;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.KeyUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in server endpoints for public welfare projects and donations.
 */
class WelfareRoutes {

	static void register(final StubServer s) {
		// 公益项目列表
		s.route("/publicwelfare/showpublicWelfare.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(s.store.welfare);
			}
		});
		// 项目进展：按页返回
		s.route("/publicwelfare/showpublicWelfareLevel.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				List<CgPublicWelfareLevel> levels = s.store.welfareLevels.get(c.p("id"));
				return StubServer.page(levels == null ? new ArrayList<CgPublicWelfareLevel>() : levels, c, null);
			}
		});
		// 捐助记录：按页返回，带uid时返回比它新的记录
		s.route("/publicwelfare/showpublicWelfareRecord.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.page(StubServer.listOf(s.store.welfareRecords, c.p("id")), c, new Function<CgPublicWelfareRecord, Integer>() {
					public Integer apply(CgPublicWelfareRecord r) {
						return r.getUid();
					}
				});
			}
		});
		// 捐助：支付密码对、金额大于0且余额够时，扣余额、记入项目和记录，返回用户；否则返回提示文字
		s.route("/publicwelfare/buypublicWelfare.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				CgPublicWelfare w = s.store.welfare(c.p("publicWelfareId"));
				if (u == null || w == null) {
					return "用户或项目不存在";
				}
				if (!StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "支付密码错误";
				}
				double price;
				try {
					price = StubServer.dec(c.p("price"), KeyUtil.publicWelfarePrice);
				} catch (Exception e) {
					return "捐助金额格式不正确";
				}
				if (!(price > 0)) {
					return "捐助金额必须大于0";
				}
				if (StubServer.balance(u) < price) {
					return "余额不足";
				}
				List<CgPublicWelfareRecord> records = StubServer.listOf(s.store.welfareRecords, w.getId());
				boolean again = false;
				for (CgPublicWelfareRecord r : records) {
					again |= u.getId().equals(r.getUser().getId());
				}
				StubServer.addBalance(u, -price);
				w.setCurrentPrice(StubServer.enc(w.getCurrentPriceMW() + price, KeyUtil.publicWelfarePrice));
				w.setUserNumber(w.getUserNumber() + (again ? 0 : 1));
				CgUser donor = new CgUser();
				donor.setId(u.getId());
				donor.setName(u.getName() != null ? u.getName() : u.getPhone().substring(0, 3) + "****" + u.getPhone().substring(7));
				CgPublicWelfareRecord r = new CgPublicWelfareRecord();
				r.setUid(records.isEmpty() ? 1 : records.get(0).getUid() + 1);
				r.setId(w.getId() + "-" + r.getUid());
				r.setUser(donor);
				r.setPrice(StubServer.enc(price, KeyUtil.publicWelfarePrice));
				r.setAddtime(new Timestamp(System.currentTimeMillis()));
				records.add(0, r);
				return StubServer.json(u);
			}
		});
	}

}
