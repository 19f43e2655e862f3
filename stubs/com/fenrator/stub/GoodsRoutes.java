package com.fenrator.stub;

import com.fenrator.client.Model.CgGoods;
import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.Model.CgReverse;
import com.fenrator.client.Model.CgTransfer;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.KeyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server endpoints for goods, orders, transfer and reverse offers.
 * Order status: 0 unpaid, 1 paid, 2 activated, -1 on the transfer market, -2 sold into a reverse offer.
 */
class GoodsRoutes {

	static void register(final StubServer s) {
		// 在售产品列表
		s.route("/goods/getgoodslist.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(s.store.goods);
			}
		});
		s.route("/goods/getgoods.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgGoods g = s.store.goods(c.p("id"));
				return g == null ? "{}" : StubServer.json(g);
			}
		});
		s.route("/goods/getorder.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgOrder o = s.store.order(c.p("id"));
				return o == null ? "{}" : StubServer.json(o);
			}
		});
		// 用户的全部订单（我的项目）
		s.route("/goods/getorderlist.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				List<CgOrder> out = new ArrayList<CgOrder>();
				for (CgOrder o : s.store.orders) {
					if (o.getUserId().equals(c.p("userId"))) {
						out.add(o);
					}
				}
				return StubServer.json(out);
			}
		});
		StubServer.Route transfer = new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgTransfer t = s.store.transfer(c.p("id"));
				return t == null ? "{}" : StubServer.json(t);
			}
		};
		s.route("/goods/gettransfer.app", true, transfer);
		s.route("/transfer/gettransfer.app", true, transfer);
		// 转让市场：订单仍在转让中的转让单
		s.route("/transfer/gettransferlist.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				List<CgTransfer> out = new ArrayList<CgTransfer>();
				for (CgTransfer t : s.store.transfers) {
					if (onOffer(t)) {
						out.add(t);
					}
				}
				return StubServer.json(out);
			}
		});
		StubServer.Route reverse = new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgReverse r = s.store.reverse(c.p("id"));
				return r == null ? "{}" : StubServer.json(r);
			}
		};
		s.route("/goods/getreverse.app", true, reverse);
		s.route("/reverse/getreverse.app", true, reverse);
		// 求购市场：未收满的求购单
		s.route("/reverse/getreverselist.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				List<CgReverse> out = new ArrayList<CgReverse>();
				for (CgReverse r : s.store.reverses) {
					if (r.getOrderCount() < r.getOrderCountMax()) {
						out.add(r);
					}
				}
				return StubServer.json(out);
			}
		});
		// 用户可出售给该求购单的订单
		s.route("/reverse/getUserOrderCount.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(sellable(s, c.p("userId"), s.store.reverse(c.p("id"))));
			}
		});
		// 购买产品："99,..." 已用余额支付；"1,<tn>" 余额不足，生成未付款订单，交银联支付；"0,<错误>"
		s.route("/goods/buygoods.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				CgGoods g = s.store.goods(c.p("id"));
				int count = c.i("count", 1);
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "0,支付密码错误";
				}
				if (g == null || count < 1 || count > g.getStock()) {
					return "0,购买数量错误";
				}
				double sum = count * g.getPriceMW();
				boolean paid = StubServer.balance(u) >= sum;
				if (paid) {
					StubServer.addBalance(u, -sum);
				}
				g.setStock(g.getStock() - count);
				for (int i = 0; i < count; i++) {
					s.store.addOrder(g.getId(), u.getId(), paid ? 1 : 0);
				}
				return paid ? "99,购买成功" : "1," + System.currentTimeMillis();
			}
		});
		// 购买转让单：买方余额付款，卖方入账，订单归买方
		s.route("/transfer/buytransfer.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				CgTransfer t = s.store.transfer(c.p("id"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "支付密码错误";
				}
				if (t == null || !onOffer(t)) {
					return "该转让单已失效";
				}
				CgOrder o = t.getOrder();
				if (o.getUserId().equals(u.getId())) {
					return "不能购买自己的转让单";
				}
				double price = t.getPriceMW();
				if (StubServer.balance(u) < price) {
					return "余额不足";
				}
				StubServer.addBalance(u, -price);
				StubServer.addBalance(s.store.userById(o.getUserId()), price);
				o.setTransferUserId(o.getUserId());
				o.setUserId(u.getId());
				o.setTransferStatus(1);
				o.setStatus(1);
				return StubServer.json(u);
			}
		});
		// 出售给求购单：选中的订单卖出，卖方入账
		s.route("/reverse/buyreverse.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				CgReverse r = s.store.reverse(c.p("id"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "支付密码错误";
				}
				String[] ids = StubServer.gson.fromJson(c.p("selectId"), String[].class);
				if (r == null || ids == null || ids.length < 1) {
					return "请选择要出售的订单";
				}
				if (ids.length > r.getOrderCountMax() - r.getOrderCount()) {
					return "超出求购数量";
				}
				List<CgOrder> sellable = sellable(s, u.getId(), r);
				List<CgOrder> sold = new ArrayList<CgOrder>();
				for (String id : ids) {
					CgOrder o = s.store.order(id);
					if (!sellable.contains(o) || sold.contains(o)) {
						return "订单不可出售";
					}
					sold.add(o);
				}
				for (CgOrder o : sold) {
					o.setStatus(-2);
					o.setReverseId(r.getId());
				}
				r.setOrderCount(r.getOrderCount() + sold.size());
				StubServer.addBalance(u, sold.size() * r.getPriceMW());
				return StubServer.json(u);
			}
		});
		// 申请转让：把自己已付款的订单以输入的价格挂到转让市场，成功返回"1"
		s.route("/transfer/applytransfer.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUser u = s.store.user(c.p("phone"));
				CgOrder o = s.store.order(c.p("id"));
				if (u == null || !StubServer.payPasswordMatches(u, c.p("paymentPassword"))) {
					return "支付密码错误";
				}
				if (o == null || !o.getUserId().equals(u.getId()) || o.getStatus() < 1) {
					return "该订单不能转让";
				}
				double price = StubServer.dec(c.p("price"), KeyUtil.transfer);
				if (price <= 0) {
					return "转让价格不正确";
				}
				CgTransfer t = new CgTransfer();
				t.setId("t" + (s.store.transfers.size() + 1));
				t.setOrder(o);
				t.setPrice(StubServer.enc(price, KeyUtil.transfer));
				s.store.transfers.add(t);
				o.setTransferId(t.getId());
				o.setStatus(-1);
				return "1";
			}
		});
	}


	/** Whether the transfer is still on the market: its order is on offer under it. */
	static boolean onOffer(CgTransfer t) {
		return t.getOrder().getStatus() == -1 && t.getId().equals(t.getOrder().getTransferId());
	}

	/** The user's paid or activated orders of the reverse offer's goods. */
	static List<CgOrder> sellable(StubServer s, String userId, CgReverse r) {
		List<CgOrder> out = new ArrayList<CgOrder>();
		for (CgOrder o : s.store.orders) {
			if (o.getUserId().equals(userId) && o.getGoodsId().equals(r.getGoods().getId()) && o.getStatus() >= 1) {
				out.add(o);
			}
		}
		return out;
	}
}
