package com.fenrator.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StartPageActivity extends Activity {
	// 延迟
	private static final int time = 3000;
	//线程
	private Thread thread;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_start_page);
		//启动计时
		thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// After 3000 ms this opens the home screen from the timer thread and closes
					// the splash, unless the splash was left or skipped meanwhile.
					Thread.sleep(time);
					showHome(null);
				} catch (Exception e) {
				}
				
			}
		});
		thread.start();
	}
	
	//跳过活动
	public synchronized void showHome(View v){
		if (isFinishing()) {
			return;
		}
		// Interrupting makes the pending sleep throw. The timer thread then skips its own start
		// and finish.
		thread.interrupt();
		//跳转
		startActivity(new Intent(this,MainActivity.class));
		finish();
	}
}
