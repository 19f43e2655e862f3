package com.fenrator.client;

public class ShareMenuActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
