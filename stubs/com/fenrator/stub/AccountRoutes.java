package com.fenrator.stub;

/**
 * Stand-in server endpoints for accounts: login, registration, passwords and personal data.
 */
class AccountRoutes {

	static void register(final StubServer s) {
	}
}
