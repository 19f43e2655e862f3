package com.fenrator.client.activity.PersonalCenter.RechargeMoney;

import com.fenrator.client.MyActivity;

public class RechargemethodActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
