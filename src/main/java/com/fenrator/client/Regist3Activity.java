package com.fenrator.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrator.client.Model.CgUser;

//注册第三步：注册成功，去登录
public class Regist3Activity extends MyActivity {
	private static final long serialVersionUID = 1L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_3);
		CgUser user = (CgUser) getIntent().getSerializableExtra("user");
		((TextView) findViewById(R.id.phone)).setText(user.getPhone());
	}

	public void gotologin(View view) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
