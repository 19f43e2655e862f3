package com.fenrator.client.activity.PersonalCenter;

import com.fenrator.client.MyActivity;

public class LuckyMoneyActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
