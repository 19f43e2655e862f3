/*
 * Shows the menu for one order, read from the serializable extra "order" only when a "cg_user" is
 * stored; otherwise no layout is set and the inherited getSettingInfo runs instead. Two button
 * handlers use that order: one shows an estimated end time, the other passes the order on to
 * ApplyTransferOrderActivity.
 */
package com.fenrator.client.activity.PersonalCenter.ManageProject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.activity.Order.ApplyTransferOrderActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ShowManageMyProjectMenuActivity extends MyActivity {
	private CgOrder order;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 if (myApplication.getUser("cg_user") == null) {
			super.setSelfThis(this);
			getSettingInfo();
		}else{
			setContentView(R.layout.activity_manage_my_project_menu);
			order = (CgOrder) getIntent().getSerializableExtra("order");
		}
	}

	public void showEndTime(View view){
		int dayCount = order.getGoods().getDeferredGiveDay();
		Calendar d= Calendar.getInstance();
		Calendar createTimeC= Calendar.getInstance();
		createTimeC.setTime(order.getAddtime());
		// Deferred days scale with whole calendar years since the order was added: 3 days and a
		// year difference of 2 gives 6.
		dayCount = dayCount*(d.get(Calendar.YEAR) - createTimeC.get(Calendar.YEAR));
		int mcount = order.getGoods().getMonthNumber();
		d.setTime(order.getAddtime());
		// The month count splits into years and leftover months, so 14 adds 1 year and 2 months to
		// the add time before the deferred days are added.
		d.add(Calendar.YEAR, mcount/12);
		d.add(Calendar.MONTH, mcount%12);
		d.add(Calendar.DATE, dayCount);
		AlertDialogUtil.showAlertDialog(this, "提示", "预计结束时间为："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d.getTime()));
	}

	public void transferOrder(View view) {
		startActivity(new Intent(this, ApplyTransferOrderActivity.class).putExtra("order", order));
	}
}
