package com.fenrator.stub;

import com.fenrator.client.Model.CgAbout;
import com.fenrator.client.Model.CgAppInfo;
import com.fenrator.client.Model.CgGoods;
import com.fenrator.client.Model.CgHomePageData;
import com.fenrator.client.Model.CgHomePageList;
import com.fenrator.client.Model.CgKf;
import com.fenrator.client.Model.CgLuckyMoney;
import com.fenrator.client.Model.CgOpinionsSuggestions;
import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.Model.CgPublicWelfare;
import com.fenrator.client.Model.CgPublicWelfareLevel;
import com.fenrator.client.Model.CgPublicWelfareRecord;
import com.fenrator.client.Model.CgRechargeMoney;
import com.fenrator.client.Model.CgReverse;
import com.fenrator.client.Model.CgSystemBulletin;
import com.fenrator.client.Model.CgSystemNews;
import com.fenrator.client.Model.CgTaxRate;
import com.fenrator.client.Model.CgTransfer;
import com.fenrator.client.Model.CgUpdate;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Model.CgWithdrawCash;
import com.fenrator.client.Util.KeyUtil;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's data. The catalogue (what an operator would enter) comes from
 * stubs/seed.json, whose keys are these fields, with amounts in plain text; load() encrypts them
 * with their KeyUtil keys. Users, orders and records are then made by the app's requests.
 */
public class Store {

	/** Users by phone. */
	public Map<String, CgUser> users = new LinkedHashMap<String, CgUser>();
	public List<CgGoods> goods = new ArrayList<CgGoods>();
	public List<CgOrder> orders = new ArrayList<CgOrder>();
	public List<CgTransfer> transfers = new ArrayList<CgTransfer>();
	public List<CgReverse> reverses = new ArrayList<CgReverse>();
	/** Newest first. */
	public List<CgSystemBulletin> bulletins = new ArrayList<CgSystemBulletin>();
	/** Newest first. */
	public List<CgSystemNews> news = new ArrayList<CgSystemNews>();
	/** The home page's banner and featured goods; its bulletin and news are the newest. */
	public CgHomePageData homeData;
	public List<CgHomePageList> homeList = new ArrayList<CgHomePageList>();
	public CgAppInfo appInfo;
	public CgAppInfo zxInfo;
	public CgAbout about;
	public List<CgKf> kf = new ArrayList<CgKf>();
	/** The latest version record. */
	public CgUpdate version;
	public String downloadUrl;
	public List<CgPublicWelfare> welfare = new ArrayList<CgPublicWelfare>();
	/** Each project's progress entries, by project id. */
	public Map<String, List<CgPublicWelfareLevel>> welfareLevels = new LinkedHashMap<String, List<CgPublicWelfareLevel>>();
	/** Information area: the feedback users sent. */
	public List<CgOpinionsSuggestions> opinions = new ArrayList<CgOpinionsSuggestions>();

	// ---- public welfare ----
	/** Each project's donation records, newest first, by project id. */
	public Map<String, List<CgPublicWelfareRecord>> welfareRecords = new LinkedHashMap<String, List<CgPublicWelfareRecord>>();

	// ---- Money: the withdrawal tax rate (seed.json); each user's withdrawals, recharges and
	// lucky money, by user id, newest first ----
	public CgTaxRate taxRate;
	public Map<String, List<CgWithdrawCash>> withdrawals = new LinkedHashMap<String, List<CgWithdrawCash>>();
	public Map<String, List<CgRechargeMoney>> recharges = new LinkedHashMap<String, List<CgRechargeMoney>>();
	public Map<String, List<CgLuckyMoney>> luckyMoney = new LinkedHashMap<String, List<CgLuckyMoney>>();

	// ---- personal data ----
	/** Bank-card change photos awaiting review, by phone: part name (file1..file3) to the file's bytes. */
	public Map<String, Map<String, byte[]>> bankcardImages = new LinkedHashMap<String, Map<String, byte[]>>();

	static Store load() {
		try {
			Reader in = new InputStreamReader(Files.newInputStream(Paths.get(StubServer.DIR, "seed.json")), StandardCharsets.UTF_8);
			Store s = StubServer.gson.fromJson(in, Store.class);
			in.close();
			for (CgUser u : s.users.values()) {
				u.setBalance(StubServer.enc(Double.parseDouble(u.getBalance()), KeyUtil.balance));
			}
			for (CgGoods g : s.goods) {
				g.setPrice(StubServer.enc(Double.parseDouble(g.getPrice()), KeyUtil.goodsPrice));
			}
			for (CgOrder o : s.orders) {
				o.setGoods(s.goods(o.getGoodsId()));
			}
			for (CgTransfer t : s.transfers) {
				t.setPrice(StubServer.enc(Double.parseDouble(t.getPrice()), KeyUtil.transfer));
				t.setOrder(s.order(t.getOrder().getId()));
			}
			for (CgReverse r : s.reverses) {
				r.setPrice(StubServer.enc(Double.parseDouble(r.getPrice()), KeyUtil.reverse));
				r.setGoods(s.goods(r.getGoods().getId()));
			}
			for (CgPublicWelfare w : s.welfare) {
				w.setMaxPrice(StubServer.enc(Double.parseDouble(w.getMaxPrice()), KeyUtil.publicWelfareMAXPrice));
				w.setCurrentPrice(StubServer.enc(Double.parseDouble(w.getCurrentPrice()), KeyUtil.publicWelfarePrice));
			}
			s.homeData.setCgGoods(s.goods(s.homeData.getCgGoods().getId()));
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("stubs/seed.json", e);
		}
	}

	public CgGoods goods(String id) {
		for (CgGoods g : goods) {
			if (g.getId().equals(id)) {
				return g;
			}
		}
		return null;
	}

	public CgOrder order(String id) {
		for (CgOrder o : orders) {
			if (o.getId().equals(id)) {
				return o;
			}
		}
		return null;
	}

	/** A new account with a zero balance. */
	public CgUser addUser(String phone, String loginPassword, String paymentPassword) {
		CgUser u = new CgUser();
		u.setId("u" + (users.size() + 1));
		u.setUserNumber(10001 + users.size());
		u.setPhone(phone);
		u.setLoginPassword(loginPassword);
		u.setPaymentPassword(paymentPassword);
		u.setBalance(StubServer.enc(0, KeyUtil.balance));
		users.put(phone, u);
		return u;
	}

	public CgTransfer transfer(String id) {
		for (CgTransfer t : transfers) {
			if (t.getId().equals(id)) {
				return t;
			}
		}
		return null;
	}

	public CgReverse reverse(String id) {
		for (CgReverse r : reverses) {
			if (r.getId().equals(id)) {
				return r;
			}
		}
		return null;
	}

	public CgPublicWelfare welfare(String id) {
		for (CgPublicWelfare w : welfare) {
			if (w.getId().equals(id)) {
				return w;
			}
		}
		return null;
	}

	public CgUser user(String phone) {
		return phone == null ? null : users.get(phone);
	}

	public CgUser userById(String id) {
		for (CgUser u : users.values()) {
			if (u.getId().equals(id)) {
				return u;
			}
		}
		return null;
	}

	/** A new order of one goods for a user, made now, in this status (0 unpaid, 1 paid). */
	public CgOrder addOrder(String goodsId, String userId, int status) {
		CgOrder o = new CgOrder();
		o.setId("o" + (orders.size() + 1));
		o.setUid(orders.size() + 1);
		o.setGoodsId(goodsId);
		o.setGoods(goods(goodsId));
		o.setUserId(userId);
		o.setAddtime(new Timestamp(System.currentTimeMillis()));
		o.setStatus(status);
		orders.add(o);
		return o;
	}
}
