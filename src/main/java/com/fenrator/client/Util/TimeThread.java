/*
 * Watchdog thread that polls every frequency milliseconds once started, and posts one message to
 * errohandler when basetime runs more than outtime past starttime, then stops. The loop refreshes
 * basetime after each sleep. Callers reset the timer by moving starttime forward through
 * setStarttime and end the loop with setRunbool(false).
 */
package com.fenrator.client.Util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 无响应线程
 * @ClassName: TimeThread 
 * 
 */
public class TimeThread extends Thread{
	private long basetime,starttime;
	private boolean runbool=true;
	/**
	 * 默认超10s无响应
	 * 单位毫秒*/
	private int outtime=10000;
	/**
	 * 扫描频率，默认200
	 */
	private int frequency=200;
	/**
	 * Must be set before the timeout fires, or sendMessage throws a NullPointerException on this
	 * thread.
	 */
	private Handler errohandler;
	@Override
	public void run() {
		// Overwrites any starttime set before the thread started.
		starttime=System.currentTimeMillis();
		while (runbool) {
			// basetime starts at 0, so the first check never fires; with the defaults it fires
			// after about 51 sleeps, since 51 × 200 = 10200 > 10000.
			if (basetime-starttime>outtime) {
				Message msg=new Message();
				Bundle data=new Bundle();
				data.putString("value", "系统无响应");
				msg.setData(data);
				errohandler.sendMessage(msg);
				runbool=false;
			}
			try {
				Thread.sleep(frequency);
				basetime=System.currentTimeMillis();
			} catch (InterruptedException e) {
			}
		}
	}
	public int getOuttime() {
		return outtime;
	}
	public void setOuttime(int outtime) {
		this.outtime = outtime;
	}
	public void setRunbool(boolean runbool) {
		this.runbool = runbool;
	}
	public long getStarttime() {
		return starttime;
	}
	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}
	public long getBasetime() {
		return basetime;
	}
	public void setBasetime(long basetime) {
		this.basetime = basetime;
	}
	public Handler getErrohandler() {
		return errohandler;
	}
	public void setErrohandler(Handler errohandler) {
		this.errohandler = errohandler;
	}
	public boolean isRunbool() {
		return runbool;
	}
	public int getFrequency() {
		return frequency;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
}
