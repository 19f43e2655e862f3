/*
 * Downloads the file named by the "url" extra on a new thread, shows the progress in a
 * notification and, when done, opens the saved file with ACTION_VIEW as an Android package so the
 * system installer handles it. download posts one notification under a fixed id and updates that
 * same notification for progress, completion or failure. The service stops itself after download
 * returns, and onBind returns null, so it is only used through startService.
 */
package com.fenrator.client.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.fenrator.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包：通知栏显示进度，下载完成后交给系统安装
 */
public class DownloadService extends Service {

	private static final int NOTIFICATION_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY, returned below, means a killed service is not restarted with a null
		// intent, so intent is present whenever this runs.
		final String url = intent.getStringExtra("url");
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url);
				// download catches its own exceptions, so this runs after success and after
				// failure alike.
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void download(String url) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("正在下载新版本")
				.setProgress(100, 0, false);
		manager.notify(NOTIFICATION_ID, builder.build());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// getContentLength gives -1 when the server sends no length; the check at the progress
			// update then leaves the bar at 0 for the whole download.
			int total = conn.getContentLength();
			// The file takes the text after the last '/' of the url as its name, e.g.
			// "files/app.apk" gives "app.apk", inside the app's external Downloads directory.
			File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), url.substring(url.lastIndexOf('/') + 1));
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int done = 0;
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0) {
						// Percent done is computed in integers, e.g. 2048 of 8192 bytes gives 25.
						manager.notify(NOTIFICATION_ID, builder.setProgress(100, done * 100 / total, false).build());
					}
				}
			} finally {
				// Both streams are closed in finally, so a read or write error still releases the
				// file before the catch reports failure.
				out.close();
				in.close();
			}
			// setProgress(0, 0, false) removes the bar so only the finished text remains.
			manager.notify(NOTIFICATION_ID, builder.setContentText("下载完成").setProgress(0, 0, false).build());
			// FLAG_ACTIVITY_NEW_TASK is required because a Service has no task of its own to start
			// an activity in.
			startActivity(new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			e.printStackTrace();
			manager.notify(NOTIFICATION_ID, builder.setContentText("下载失败").setProgress(0, 0, false).build());
		}
	}
}
