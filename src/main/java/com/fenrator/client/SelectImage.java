package com.fenrator.client;

public class SelectImage extends MyActivity {
	private static final long serialVersionUID = 1L;
}
