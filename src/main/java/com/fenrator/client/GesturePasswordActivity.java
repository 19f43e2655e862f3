package com.fenrator.client;

public class GesturePasswordActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
