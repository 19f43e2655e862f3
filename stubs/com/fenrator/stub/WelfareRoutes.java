package com.fenrator.stub;

/**
 * Stand-in server endpoints for public welfare projects and donations.
 */
class WelfareRoutes {

	static void register(final StubServer s) {
	}
}
