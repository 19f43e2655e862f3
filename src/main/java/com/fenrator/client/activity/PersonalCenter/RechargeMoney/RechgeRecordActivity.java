package com.fenrator.client.activity.PersonalCenter.RechargeMoney;

import com.fenrator.client.MyActivity;

public class RechgeRecordActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
