package com.fenrator.client;

public class KFListActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
