package com.fenrator.stub;

/**
 * Stand-in server endpoints for goods, orders, transfer and reverse offers.
 */
class GoodsRoutes {

	static void register(final StubServer s) {
	}
}
