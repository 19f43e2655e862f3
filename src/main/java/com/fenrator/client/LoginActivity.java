package com.fenrator.client;

public class LoginActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
