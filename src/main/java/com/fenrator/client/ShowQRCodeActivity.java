package com.fenrator.client;

public class ShowQRCodeActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
