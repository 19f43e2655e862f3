package com.fenrator.client;

public class Regist3Activity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
