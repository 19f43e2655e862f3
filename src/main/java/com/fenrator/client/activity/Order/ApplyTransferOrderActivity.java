package com.fenrator.client.activity.Order;

import com.fenrator.client.MyActivity;

public class ApplyTransferOrderActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
}
