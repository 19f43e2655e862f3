/*
 * Binds list rows to views from layouts chosen per row by the value under ItemWhere, and fills
 * each target view by its widget type: text, checked state, rating, progress or a loaded image.
 * Image values run on a thread pool, where a worker reads the image from the cache directory or
 * downloads it. The worker then posts a message to the shared static handler, which decodes the
 * bitmap on the thread that built the adapter and sets it on the view. getView records each
 * inflated row in views so that update can later refill those same rows from a list of objects
 * read by getter or field reflection.
 */
package com.fenrator.client.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.ui.RoundProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySimpleAdapterVariableTemplate extends SimpleAdapter {
	public int groupH;
	/**
	 * Key in each row map whose Integer or Boolean value picks the layout from items.
	 */
	private String ItemWhere;
	/**
	 * Maps a row's ItemWhere value to the layout resource id inflated for that row.
	 */
	private Map<Object, Integer> items;
	/**
	 * Row views indexed by list position, with null for positions not yet built; update walks it
	 * in step with the list it is given.
	 */
	private List<View> views = new ArrayList<View>();
	private List<? extends Map<String, ?>> data;
	private int resource;
	private String[] from;
	private int[] to;
	private Context context;
	/**
	 * Static, so one handler is shared by all instances and is reassigned by each new adapter's
	 * constructor.
	 */
	private static Handler handler;

	private Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	/**
	 * Stamped with the wall-clock time after each successful cache write by DownloadImage.
	 */
	private long downloadImageLastTime;
	@SuppressWarnings("unchecked")
	public MySimpleAdapterVariableTemplate(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, String ItemWhere, Map<Object, Integer> items) {
		super(context, data, resource, from, to);
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		this.ItemWhere = ItemWhere;
		this.items = items;
		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// handleMessage runs there and may touch views when that is the UI thread.
		this.initHandler();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every sender sets obj to the row's target view.
				View view = (View) msg.obj;
				Bundle bundle = msg.getData();
				Bitmap b = null;
				switch (msg.what) {
				case 0:
					try {
						// If the bytes are absent, the decode throws and the error is swallowed,
						// so b stays null and the view keeps its image.
						byte[] dbytes = bundle.getByteArray("bytes");
						b = BitmapFactory.decodeByteArray(dbytes, 0,
								dbytes.length);
					} catch (Exception e) {
					}

					if (b != null && view instanceof ImageView) {
						ImageView iv = (ImageView) view;
						// Views tagged "user.imgPath" get a circular crop at size 120 before
						// display; the other branches below do the same.
						if ("user.imgPath".equals(view.getTag())) {
							b = BitmapUtil.createCircleImage(b, 120);
						}
						iv.setImageBitmap(b);
					} else if (b != null && view instanceof ImageButton) {
						ImageButton iv = (ImageButton) view;
						if ("user.imgPath".equals(view.getTag())) {
							b = BitmapUtil.createCircleImage(b, 120);
						}
						iv.setImageBitmap(b);
					}
					break;
				// what 100 means a cached file exists: show it, then fetch the URL again into the
				// same file so the cache is refreshed for next time. 110 (from update) only shows it.
				case 110:
				case 100:
					// cacheFile may return null; the FileInputStream then throws, b stays null and
					// nothing is shown or refreshed.
					File f = cacheFile(bundle.getString("url"));
					try {
						FileInputStream fis = new FileInputStream(f);
						b = BitmapFactory.decodeStream(fis);
						fis.close();

					} catch (Exception e) {
					}

					if (b != null && view instanceof ImageView) {
						ImageView iv = (ImageView) view;
						if ("user.imgPath".equals(view.getTag())) {
							b = BitmapUtil.createCircleImage(b, 120);
						}
						iv.setImageBitmap(b);
					} else if (b != null && view instanceof ImageButton) {
						ImageButton iv = (ImageButton) view;
						if ("user.imgPath".equals(view.getTag())) {
							b = BitmapUtil.createCircleImage(b, 120);
						}
						iv.setImageBitmap(b);
					}

					if (f != null && msg.what == 100) {
						String urlStr = bundle.getString("url");
						// A URL without "http" is taken as a path on the app's domain and prefixed
						// with the domain name.
						if (urlStr.indexOf("http") == -1) {
							urlStr = URLUtil.getDomainName()
									+ bundle.getString("url");
						}
						ThreadExecutorUtil.getPool().execute(
								new DownloadImage(urlStr, f));
					}
					break;
				default:
					break;
				}

			}
		};
	}

	/**
	 * Maps a URL to a file by appending it to the cache directory path, so "/img/a.png" becomes
	 * cache path plus "/img/a.png". Returns null when the canonical path does not start with the
	 * cache directory, for example when ".." segments lead out of it, or when it cannot be
	 * resolved.
	 */
	private File cacheFile(String url) {
		File base = context.getCacheDir();
		File f = new File(base.getPath() + url);
		try {
			if (!f.getCanonicalPath().startsWith(base.getCanonicalPath())) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return f;
	}

	/**
	 * Writes into the caller's row map at index; nothing is redrawn here, and the new value shows
	 * when getView next builds that row. A bad index or a map that rejects put is logged and
	 * ignored.
	 */
	public void upDateAttribute(String AttributeName, Object AttributeValue,
			int index) {
		try {

			Map map = data.get(index);
			map.put(AttributeName, AttributeValue);

		} catch (Exception e) {
			Log.e("控制台", e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Inflates a fresh view on every call and never reuses convertView. Each view is also kept in
	 * views at its position (replacing the one served before) so update can refill it later.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, ?> rowData = data.get(position);
		Object type = rowData.get(ItemWhere);
		View v = null;
		if (data.size() > 0) {
			if (type instanceof Integer) {
				// Every ItemWhere value must have an entry in items; an unmapped value unboxes
				// null and throws here, outside the try.
				v = LayoutInflater
						.from(context)
						.inflate(
								items.get((Integer) rowData.get(ItemWhere)),
								null);
			} else if (type instanceof Boolean) {
				v = LayoutInflater
						.from(context)
						.inflate(
								items.get((Boolean) rowData.get(ItemWhere)),
								null);
			}

			// If ItemWhere is neither Integer nor Boolean, v stays null; null is kept here and
			// findViewById below throws, which the catch logs.
			while (views.size() <= position) {
				views.add(null);
			}
			views.set(position, v);
			try {
				int index = 0;
				// to and from are parallel: view id to[i] is filled from the row value under
				// from[i], and index keeps them in step, including on the null skip.
				for (Integer integer : to) {

					// An id missing from the layout gives null, which matches no branch below, so
					// that field is skipped.
					View view = v.findViewById(integer);
					Object value = data.get(position).get(from[index]);
					if (value == null) {
						index++;
						continue;
					}
					if (view instanceof ImageView || view instanceof ImageButton) {
						// The extension test is case-sensitive and needs the extension past the
						// first character: "a.png" starts a load, ".png" does not. The URL is
						// lowercased only after the test.
						if (value.toString().indexOf(".jpg") > 0
								|| value.toString().indexOf(".jpeg") > 0
								|| value.toString().indexOf(".gif") > 0
								|| value.toString().indexOf(".bmp") > 0
								|| value.toString().indexOf(".png") > 0) {
							GetBitmap getBitmapByUrl = new GetBitmap(view, value
									.toString().toLowerCase());
							
							ThreadExecutorUtil.getPool().execute(getBitmapByUrl);

						}
					} else if (view instanceof CheckBox) {
						// CheckBox is tested before TextView, which it extends, so its checked
						// state is set instead of its text.
						CheckBox cb = (CheckBox) view;
						// A non-Boolean value throws ClassCastException here; the catch logs it,
						// and the remaining fields of this row are left unfilled.
						cb.setChecked((boolean) value);
					} else if (view instanceof TextView) {
						TextView tv = (TextView) view;
						// Both date branches use the pattern yyyy-MM-dd HH:mm:ss in the default
						// time zone.
						if (value instanceof Timestamp) {
							Timestamp ts = (Timestamp) value;
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");// 设置日期格式
							String datestr = df.format(ts);
							tv.setText(datestr);
						} else if (value instanceof Date) {
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");// 设置日期格式
							String datestr = df.format(value);
							tv.setText(datestr);
						} else {
							tv.setText(value.toString());
						}
					} else if (view instanceof Button) {
						Button tv = (Button) view;
						tv.setText(value.toString());
					} else if (view instanceof EditText) {
						EditText tv = (EditText) view;
						tv.setText(value.toString());
					} else if (view instanceof RatingBar) {
						RatingBar tv = (RatingBar) view;
						// The cast needs an Integer; any other type throws and is logged like the
						// CheckBox case.
						tv.setRating((int) value);
					} else if (view instanceof RoundProgressBar) {
						RoundProgressBar tv = (RoundProgressBar) view;
						tv.setProgress((int) value);
					}
					index++;
				}
			} catch (Exception e) {
				Log.e("控制台", e.toString());
				e.printStackTrace();
			}
		} else {
			v = null;
		}

		return v;
	}

	/**
	 * 动态修改适配器内容
	 * 
	 * @param data
	 *            待修改的数据源
	 */
	final public void update(List data) {
		try {
			int count = 0;
			Object av = null;
			// views[i] is filled from data[i], so data must follow row order, and count advances
			// past null slots too. Values come from object fields or getters named by from, not
			// from maps as in getView.
			for (View viewG : views) {
				if (viewG == null) {
					++count;
					continue;
				}
				int count1 = 0;
				for (Integer integer : to) {

					String fr = from[count1];
					// If data is shorter than views, this throws and the one outer catch ends the
					// whole update.
					Object obj = data.get(count);
					// A dotted name such as "user.imgPath" is split on non-word characters; each
					// part is read from the value of the one before it.
					if (fr.indexOf(".") > 0) {
						String[] attnameArrays = fr.split("\\W");
						av = obj;
						for (String string : attnameArrays) {
							av = getValue(av, string);
						}
					} else {
						// getDeclaredField searches only the object's own class, so a name
						// declared in a superclass throws and ends the update.
						Field field = obj.getClass()
								.getDeclaredField(from[count1]);
						boolean flag = field.isAccessible();
						field.setAccessible(true);
						String fieldName = fr;
						char[] cs = fieldName.toCharArray();
						// Upper-cases an ASCII lowercase first letter, so "name" becomes
						// "getName". The getter is used when present, and the field is read
						// directly only if the getter is missing or fails.
						if (cs[0] >= 'a' && cs[0] <= 'z') {
							cs[0] -= 32;
						}
						fieldName = "get" + new String(cs, 0, cs.length);
						
						try {
							Method method = obj.getClass()
									.getMethod(fieldName);
							av = method.invoke(obj);
						} catch (Exception e) {
							av = field.get(obj);
						}

						field.setAccessible(flag);
					}
					View a1 = viewG.findViewById(integer);
					// A null value leaves this view as it was.
					if (av == null) {
						count1++;
						continue;
					}

					if (a1 instanceof ImageView || a1 instanceof ImageButton) {

						if (av.toString().indexOf(".jpg") > 0
								|| av.toString().indexOf(".jpeg") > 0
								|| av.toString().indexOf(".gif") > 0
								|| av.toString().indexOf(".bmp") > 0
								|| av.toString().indexOf(".png") > 0) {
							// Reads the cached file if present, else downloads; the cached reply
							// uses what 110, which the handler shows without a refresh.
							ThreadExecutorUtil.getPool().execute(
									new GetLocalBitmap(a1, av.toString()
											.toLowerCase()));
						}
					} else if (a1 instanceof CheckBox) {
						CheckBox cb = (CheckBox) a1;
						cb.setChecked((boolean) av);
					} else if (a1 instanceof TextView) {
						TextView tv = (TextView) a1;

						if (av instanceof Timestamp) {
							Timestamp ts = (Timestamp) av;
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");// 设置日期格式
							String datestr = df.format(ts);
							tv.setText(datestr);
						} else if (av instanceof Date) {
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");// 设置日期格式
							String datestr = df.format(av);
							tv.setText(datestr);
						} else {
							tv.setText(av.toString());
						}

					} else if (a1 instanceof Button) {
						Button tv = (Button) a1;
						tv.setText(av.toString());
					} else if (a1 instanceof EditText) {
						EditText tv = (EditText) a1;
						tv.setText(av.toString());
					} else if (a1 instanceof RatingBar) {
						RatingBar tv = (RatingBar) a1;
						tv.setRating((int) av);
					} else if (a1 instanceof RoundProgressBar) {
						RoundProgressBar tv = (RoundProgressBar) a1;
						tv.setProgress((int) av);
					}
					count1++;
				}

				++count;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * 通过getter方法或直接读取字段获取对象的属性值
	 * 
	 * @param obj
	 *            对象
	 * @param attName
	 *            属性名
	 */
	protected Object getValue(Object obj, String attName) {
		Object att = null;
		try {
			Field field = obj.getClass().getDeclaredField(attName);

			boolean flag = field.isAccessible();
			field.setAccessible(true);
			String fieldName = field.getName();
			char[] cs = fieldName.toCharArray();
			if (cs[0] >= 'a' && cs[0] <= 'z') {
				cs[0] -= 32;
			}
			fieldName = "get" + new String(cs, 0, cs.length);
		
			try {
				Method method = obj.getClass().getMethod(fieldName);
				att = method.invoke(obj);
			} catch (Exception e) {
				att = field.get(obj);
			}
			field.setAccessible(flag);
		} catch (Exception e) {
		}
		return att;
	}

	/**
	 * It is given to the pool as a Runnable, so run executes on a pool thread and no thread of its
	 * own is started.
	 */
	final class GetBitmap extends Thread {
		private View view;

		private String url;

		public GetBitmap(View view, String url) {
			this.view = view;
			this.url = url;
		}

		@Override
		public void run() {
			super.run();
			// context must be an Activity whose application is MyApplication, or these casts throw
			// on the worker thread.
			Activity activity = (Activity) context;
			MyApplication app = (MyApplication) activity.getApplication();
			Message msg = new Message();
			Bundle b = msg.getData();
			File f = cacheFile(url);
			// A cached file is shown through what 100; otherwise the image is fetched (with the
			// session id when it is on the app's domain) and sent as bytes with what 0.
			if (f != null && f.exists()) {
				b.putString("url", url);
				msg.setData(b);
				msg.obj = view;
				msg.what = 100;
				handler.sendMessage(msg);
			} else {
				String urlStr = url;
				if (urlStr.indexOf("http") == -1) {
					urlStr = URLUtil.getDomainName() + url;
				}
				// When the reply is null or empty, no message is sent and the view keeps its
				// current image.
				byte[] bs = ImageUtil.getImage(urlStr, app.getSessionId());

				if (bs != null && bs.length > 0) {
					b.putByteArray("bytes", bs);
					b.putString("url", url);
					msg.setData(b);
					msg.obj = view;
					msg.what = 0;

					handler.sendMessage(msg);

				}
			}

		}
	}

	/**
	 * Same as GetBitmap except that a cache hit is sent with what 110 instead of 100.
	 */
	final class GetLocalBitmap extends Thread {
		private View view;

		private String url;

		public GetLocalBitmap(View view, String url) {
			this.view = view;
			this.url = url;
		}

		@Override
		public void run() {
			super.run();

			Activity activity = (Activity) context;
			MyApplication app = (MyApplication) activity.getApplication();
			Message msg = new Message();
			Bundle b = msg.getData();
			File f = cacheFile(url);
			if (f != null && f.exists()) {
				b.putString("url", url);
				msg.setData(b);
				msg.obj = view;
				msg.what = 110;
				handler.sendMessage(msg);
			} else {
				String urlStr = url;
				if (urlStr.indexOf("http") == -1) {
					urlStr = URLUtil.getDomainName() + url;
				}
				byte[] bs = ImageUtil.getImage(urlStr, app.getSessionId());
				if (bs != null && bs.length > 0) {
					b.putByteArray("bytes", bs);
					b.putString("url", url);
					msg.setData(b);
					msg.obj = view;
					msg.what = 0;

					handler.sendMessage(msg);

				}
			}

		}
	}

	private Thread downloadImage;

	/**
	 * Downloads url (with the session id when it is on the app's domain) and writes the bytes into
	 * f; an empty or null reply leaves the file alone.
	 */
	final class DownloadImage extends Thread {

		private File f;
		private String url;

		public DownloadImage(String url, File f) {
			this.url = url;
			this.f = f;
		}

		@Override
		public void run() {

			Activity activity = (Activity) context;
			MyApplication app = (MyApplication) activity.getApplication();

			byte[] byteArray = ImageUtil.getImage(url, app.getSessionId());
			if (byteArray != null && byteArray.length > 0) {
				try {

					// downloadImageLastTime is stamped only if copyfile returns without throwing;
					// a failure is logged and the old file stays.
					FileUtil.copyfile(byteArray, f);

					downloadImageLastTime = System.currentTimeMillis();

				} catch (Exception e) {
					Log.e("控制台", e.toString());
				}
			}
			super.run();
		}
	}

}
