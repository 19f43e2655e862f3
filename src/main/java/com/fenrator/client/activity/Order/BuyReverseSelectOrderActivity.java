/*
 * Lets the user tick up to countMax of the orders passed in and returns their ids to the caller
 * with result code 111. Rows are built from the orders extra through SimpleAdapterUtil, and
 * select() keeps selectId and each row's checkbox in step.
 */
package com.fenrator.client.activity.Order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.MySimpleAdapter;
import com.fenrator.client.Util.SimpleAdapterUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BuyReverseSelectOrderActivity extends MyActivity implements ITaiHeAPP {

	private List<String> selectId;// 用户选出id
	private int countMax;// 可以选择的
	private ListView listview;
	private List<CgOrder> data = new ArrayList<CgOrder>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_reverse_select_order);
		selectId = new ArrayList<String>();
		data = (List<CgOrder>) getIntent().getSerializableExtra("orders");
		// Defaults to 0 when the extra is missing, and then nothing can be added.
		countMax = getIntent().getIntExtra("countMax", 0);
		listview = (ListView) findViewById(R.id.listview);
		try {
			// View ids and field keys are given in matching order, nine each, so a new column
			// needs an entry at the same index in both arrays; dotted keys name fields of the
			// order's goods.
			adapter = new SimpleAdapterUtil().bind(BuyReverseSelectOrderActivity.this, data, listview, R.layout.item_select_order, new int[] { R.id.orderid, R.id.goodsid, R.id.name, R.id.addtime, R.id.activateTime, R.id.dueTime,
					R.id.price, R.id.statusSTR, R.id.status }, new String[] { "id", "goodsId", "goods.name", "addtime", "activateTime", "dueTime", "goods.priceMW", "statusSTR", "status" });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		listview.setAdapter(adapter);
	}

	private long updateLastTime;

	private MySimpleAdapter adapter;

	public void select(View view) {
		try {
			// At the cap only a toast is shown and the method goes on, so unticking a row still
			// works.
			if (selectId.size() >= countMax) {
				Toast.makeText(this, "数量已满", Toast.LENGTH_SHORT).show();
			}
			// The tapped view may be the checkbox itself or another part of the row, so the order
			// id and the box are both found through the parent.
			View parent = (View) view.getParent();
			TextView podId = (TextView) parent.findViewById(R.id.orderid);
			CheckBox checkBox;
			if (view instanceof CheckBox) {
				checkBox = (CheckBox) view;
			} else {
				checkBox = (CheckBox) parent.findViewById(R.id.select);
			}
			if (checkBox.isChecked()) {
				selectId.remove(podId.getText().toString());
			} else {
				// Adding is skipped for duplicates or once the cap is reached.
				if (!selectId.contains(podId.getText().toString()) && selectId.size() < countMax)
					selectId.add(podId.getText().toString());
			}
			// The box is set from the list once it has been updated, so a row refused at the cap
			// stays unticked.
			checkBox.setChecked(selectId.contains(podId.getText().toString()));

		} catch (Exception ex) {

		}
	}

	@Override
	public void next(View view) {
		Intent intent = new Intent();
		intent.putExtra("selectId", (Serializable) selectId);
		// 111 is the code BuyReverseActivity.onActivityResult checks; it closes itself on any
		// other code.
		setResult(111, intent);
		finish();
	}
}
