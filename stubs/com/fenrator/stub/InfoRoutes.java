package com.fenrator.stub;

import com.fenrator.client.Model.CgHomePageData;
import com.fenrator.client.Model.CgHomePageList;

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
				return c.i("version", 0) < s.store.version.getVersion() ? StubServer.json(s.store.version) : "{}";
			}
		});
	}
}
