package com.fenrator.client;

public class PayActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
