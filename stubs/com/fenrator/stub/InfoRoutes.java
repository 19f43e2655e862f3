package com.fenrator.stub;

import com.fenrator.client.Model.CgHomePageData;
import com.fenrator.client.Model.CgHomePageList;
import com.fenrator.client.Model.CgOpinionsSuggestions;
import com.fenrator.client.Model.CgSystemBulletin;
import com.fenrator.client.Model.CgSystemNews;
import com.fenrator.client.Model.CgUpdate;

import java.sql.Timestamp;

/**
 * Stand-in server endpoints for the home page, bulletins, news and app information.
 */
class InfoRoutes {

	static void register(final StubServer s) {
		s.route("/systembulletin/getHomeData.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgHomePageData home = s.store.homeData;
				home.setNewSystemBulletin(s.store.bulletins.get(0));
				home.setNewSystemNews(s.store.news.get(0));
				return StubServer.json(home);
			}
		});
		s.route("/systembulletin/getHomeDataList.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(s.store.homeList);
			}
		});
		s.route("/systembulletin/getHomeDataListById.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				for (CgHomePageList item : s.store.homeList) {
					if (String.valueOf(item.getId()).equals(c.p("id"))) {
						return StubServer.json(item);
					}
				}
				return "{}";
			}
		});
		s.route("/systembulletin/getNewSystemBulletin.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(s.store.bulletins);
			}
		});
		s.route("/systembulletin/getAppInfo.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(s.store.appInfo);
			}
		});
		s.route("/update/getNewVersionRecord.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				// no newer version: text that is not a record (MoreActivity then says so)
				return c.i("version", 0) < s.store.version.getVersion() ? StubServer.json(s.store.version) : "0";
			}
		});
		s.route("/update/getDownloadURL.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				CgUpdate u = new CgUpdate();
				u.setUrl(s.store.downloadUrl);
				return StubServer.json(u);
			}
		});
		s.route("/systembulletin/getSystemBulletin.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.page(s.store.bulletins, c, CgSystemBulletin::getUid);
			}
		});
		s.route("/systembulletin/getSystemNews.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.page(s.store.news, c, CgSystemNews::getUid);
			}
		});
		s.route("/systembulletin/getZXInfo.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(s.store.zxInfo);
			}
		});
		s.route("/systembulletin/getabout.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(s.store.about);
			}
		});
		s.route("/systembulletin/getKfList.app", false, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				return StubServer.json(s.store.kf);
			}
		});
		s.route("/systembulletin/opinionsSuggestions.app", true, new StubServer.Route() {
			public String handle(StubServer.Call c) {
				if (c.p("content") == null || c.p("content").trim().isEmpty()) {
					return "反馈内容不能为空";
				}
				CgOpinionsSuggestions o = new CgOpinionsSuggestions();
				o.setId("os" + (s.store.opinions.size() + 1));
				o.setContent(c.p("content"));
				o.setAddtime(new Timestamp(System.currentTimeMillis()));
				s.store.opinions.add(o);
				return StubServer.json(o);
			}
		});
	}
}
