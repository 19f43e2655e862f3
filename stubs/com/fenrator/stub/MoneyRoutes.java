package com.fenrator.stub;

/**
 * Stand-in server endpoints for recharge, withdrawals and lucky money.
 */
class MoneyRoutes {

	static void register(final StubServer s) {
	}
}
