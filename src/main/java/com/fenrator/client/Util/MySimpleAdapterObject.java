/*
 * Fills Android views from a model object and loads images into views off the UI thread. The bind
 * methods turn each view's tag into a field name or dotted path. They read the value through a
 * getter or the raw field, then set text, rating or progress, or queue an image worker, depending
 * on the view type. Image workers run on a shared pool and post a message to one static handler,
 * which decodes the image on the handler's thread and sets it as the view's image or background.
 * initHandler must run before a worker posts, and each bind call replaces the shared handler and
 * this object's context.
 */
package com.fenrator.client.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.ui.RoundProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

public class MySimpleAdapterObject {
	private List<View> views;
	/**
	 * Set by every bind call and read later by the workers and the handler, to find the cache
	 * directory and the Application. The bind methods pass an Activity, which is why the workers
	 * cast it back to one.
	 */
	private Context context;
	private Object obj;
	/**
	 * Static, so workers of every instance post to whichever handler initHandler created last.
	 */
	private static Handler handler;

	public MySimpleAdapterObject() {
	}

	/**
	 * Tries a public no-arg getter first and falls back to the field. getDeclaredField finds only
	 * fields declared on obj's own class, so an inherited field throws NoSuchFieldException to the
	 * caller. A null obj throws NullPointerException.
	 */
	private Object getValue(Object obj, String attName) throws Exception {
		Field field = obj.getClass().getDeclaredField(attName);
		boolean wasAccessible = field.isAccessible();
		field.setAccessible(true);
		char[] cs = field.getName().toCharArray();
		// Only an ASCII lowercase first letter is upper-cased, so "name" becomes "getName" while
		// "_id" stays "get_id".
		if (cs[0] >= 'a' && cs[0] <= 'z') {
			cs[0] -= 32;
		}
		attName = "get" + new String(cs, 0, cs.length);

		Object value = null;
		try {
			// getMethod also finds inherited public getters. Any failure, including an exception
			// thrown inside the getter, falls back to reading the field directly.
			java.lang.reflect.Method method = obj.getClass().getMethod(attName);
			value = method.invoke(obj);
		} catch (Exception e) {
			value = field.get(obj);
		}
		field.setAccessible(wasAccessible);
		return value;
	}

	/**
	 * The image is loaded only when one of the listed extensions appears after the first character
	 * of url.
	 */
	public void bindImageView(Activity context, String url, View view)throws Exception {
		this.context = context;
		Object value = url;
		// The handler is created before the worker is queued, so it exists when the worker posts
		// its message.
		initHandler();
		if (value != null) {
			if (value.toString().indexOf(".jpg") > 0
					|| value.toString().indexOf(".jpeg") > 0
					|| value.toString().indexOf(".gif") > 0
					|| value.toString().indexOf(".bmp") > 0
					|| value.toString().indexOf(".png") > 0) {
				// GetBitmap is a Thread, but here it is only run as a Runnable on a pool thread;
				// no separate thread is started.
				ThreadExecutorUtil.getPool().execute(
						new GetBitmap(view, value.toString()));
			}
		}
	}

	/**
	 * Same extension filter as bindImageView, but the worker is flagged as a background, so the
	 * handler sets the view's background instead of its image.
	 */
	public void bindImageBackground(Activity context, String url, View view) throws Exception {
		this.context = context;
		Object value = url;
		initHandler();
		if (value != null) {
			if (value.toString().indexOf(".jpg") > 0
					|| value.toString().indexOf(".jpeg") > 0
					|| value.toString().indexOf(".gif") > 0
					|| value.toString().indexOf(".bmp") > 0
					|| value.toString().indexOf(".png") > 0) {
				ThreadExecutorUtil.getPool().execute(
						new GetBitmap(view, value.toString(), true));
			}
		}
	}

	/**
	 * Each view's tag must be non-null, or getTag().toString() throws. A failing lookup throws out
	 * of the loop, so views after it stay unbound.
	 */
	public void bindViewByTag(Activity context, Object obj, List<View> view, String name) throws Exception {
		this.context = context;
		this.obj = obj;
		this.views = view;
		initHandler();
		for (View v : view) {
			Object value = null;
			String attname = v.getTag().toString();
			// Drops everything up to and including the first occurrence of name. For example, tag
			// "item.user.imgPath" with name "item." becomes "user.imgPath". If name is absent,
			// indexOf gives -1 and the substring starts at name.length() - 1.
			if (name != null && name.length() > 0) {
				int point = attname.indexOf(name) + name.length();
				attname = attname.substring(point);
			}
			// A dot after the first character marks a path. Splitting on \W turns "user.imgPath"
			// into "user" and "imgPath", and each step reads from the previous step's value. A
			// null value in the middle makes the next getValue throw.
			if (attname.indexOf(".") > 0) {
				value = obj;
				String[] attnameArrays = attname.split("\\W");
				for (String attX : attnameArrays) {
					value = getValue(value, attX);
				}
			} else {
				// Same getter-or-field lookup as getValue, done inline on the top-level object.
				Field field = obj.getClass().getDeclaredField(attname);
				boolean wasAccessible = field.isAccessible();
				field.setAccessible(true);
				char[] cs = field.getName().toCharArray();
				if (cs[0] >= 'a' && cs[0] <= 'z') {
					cs[0] -= 32;
				}
				attname = "get" + new String(cs, 0, cs.length);
				try {
					java.lang.reflect.Method method = obj.getClass().getMethod(attname);
					value = method.invoke(obj);
				} catch (Exception e) {
					value = field.get(obj);
				}
				field.setAccessible(wasAccessible);
			}
			if (value != null) {
				if (v instanceof ImageView || v instanceof ImageButton) {
					// Only a URL with a known image extension after its first character starts a
					// load; any other value leaves the image view unchanged.
					if (value.toString().indexOf(".jpg") > 0 || value.toString().indexOf(".jpeg") > 0 || value.toString().indexOf(".gif") > 0
									|| value.toString().indexOf(".bmp") > 0 || value.toString().indexOf(".png") > 0) {
							ThreadExecutorUtil.getPool().execute(new GetBitmap(v, value.toString()));
					}
				} else if (v instanceof TextView) {
					TextView tv = (TextView) v;
					// Timestamp extends Date, and both are printed as "yyyy-MM-dd HH:mm:ss"
					// (24-hour clock) in the default time zone.
					if (value instanceof Timestamp) {
						Timestamp t = (Timestamp) value;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						tv.setText(sdf.format(t));
					} else if (value instanceof java.util.Date) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						tv.setText(sdf.format(value));
					} else{						
						tv.setText(value.toString());
					}					
				} else if (v instanceof Button) {
					Button btn = (Button) v;
					btn.setText(value.toString());
				} else if (v instanceof EditText) {
					EditText edit = (EditText) v;
					edit.setText(value.toString());
				} else if (v instanceof RatingBar) {
					RatingBar rb = (RatingBar) v;
					// The value must be an Integer. A Long or Float throws ClassCastException, and
					// the int is widened to float for setRating.
					rb.setRating((Integer) value);
				} else if (v instanceof RoundProgressBar) {
					RoundProgressBar rpb = (RoundProgressBar) v;
					rpb.setProgress((Integer) value);
				}
			}
		}
	}

	/**
	 * 控件装载方法，当值为null时，自动隐藏该控件
	 */
	public void bindViewByTagAutoHideNull(Activity context, Object obj,
			List<View> view, String name) throws Exception {
		// Binds exactly like bindViewByTag; the difference is the null branch at the end.
		this.context = context;
		this.obj = obj;
		this.views = view;
		initHandler();
		for (View v : view) {
			Object value = null;
			String attname = v.getTag().toString();
			if (name != null && name.length() > 0) {
				int point = attname.indexOf(name) + name.length();
				attname = attname.substring(point);
			}
			if (attname.indexOf(".") > 0) {
				value = obj;
				String[] attnameArrays = attname.split("\\W");
				for (String attX : attnameArrays) {
					value = getValue(value, attX);
				}
			} else {
				Field field = obj.getClass().getDeclaredField(attname);
				boolean wasAccessible = field.isAccessible();
				field.setAccessible(true);
				char[] cs = field.getName().toCharArray();
				if (cs[0] >= 'a' && cs[0] <= 'z') {
					cs[0] -= 32;
				}
				attname = "get" + new String(cs, 0, cs.length);
				try {
					java.lang.reflect.Method method = obj.getClass().getMethod(
							attname);
					value = method.invoke(obj);
				} catch (Exception e) {
					value = field.get(obj);
				}
				field.setAccessible(wasAccessible);
			}
			if (value != null) {
				if (v instanceof ImageView || v instanceof ImageButton) {
					if (value.toString().indexOf(".jpg") > 0
							|| value.toString().indexOf(".jpeg") > 0
							|| value.toString().indexOf(".gif") > 0
							|| value.toString().indexOf(".bmp") > 0
							|| value.toString().indexOf(".png") > 0) {
						ThreadExecutorUtil.getPool().execute(
								new GetBitmap(v, value.toString()));
					}
				} else if (v instanceof TextView) {
					TextView tv = (TextView) v;
					if (value instanceof Timestamp) {
						Timestamp t = (Timestamp) value;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						tv.setText(sdf.format(t));
					} else if (value instanceof java.util.Date) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						tv.setText(sdf.format(value));
					} else{						
						tv.setText(value.toString());
					}					
				} else if (v instanceof Button) {
					Button btn = (Button) v;
					btn.setText(value.toString());
				} else if (v instanceof EditText) {
					EditText edit = (EditText) v;
					edit.setText(value.toString());
				} else if (v instanceof RatingBar) {
					RatingBar rb = (RatingBar) v;
					rb.setRating((Integer) value);
				} else if (v instanceof RoundProgressBar) {
					RoundProgressBar rpb = (RoundProgressBar) v;
					rpb.setProgress((Integer) value);
				}
			} else {
				// 如果该控件的值为空，则隐藏父控件
				hideParent(v);
				// The view itself is hidden whatever its parent's tag. Nothing here sets a view
				// visible again, so a view hidden by an earlier null stays hidden after a later
				// non-null bind.
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 隐藏父控件，前提是父控件Tag的值为isHide
	 */
	private void hideParent(View v) {
		// v must be attached to a parent that is a View; a null or non-View parent fails at this
		// cast or at getTag.
		View vp = (View) v.getParent();
		if (vp.getTag() != null) {
			if ("isHide".equals(vp.getTag())) {
				vp.setVisibility(View.GONE);
			}
		}
	}
	@SuppressLint("NewApi")
	private void initHandler() {
		// The no-arg Handler binds to the calling thread's Looper, so initHandler must be called
		// on a thread that has one. Codes: 0 means downloaded bytes to an image, 1 means bytes to
		// a background, 100 means a cached file to an image, and 101 means a cached file to a
		// background.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				View view = (View) msg.obj;
				Bundle b = msg.getData();
				Bitmap bitmap = null;
				switch (msg.what) {
				case 0:
					try {
						byte[] image = b.getByteArray("bytes");
						// A missing or undecodable byte array is swallowed and leaves bitmap null,
						// so the view keeps its previous content.
						bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					} catch (Exception e) {
					}
					if (bitmap != null && view instanceof ImageView) {
						ImageView imageView = (ImageView) view;
						// Views tagged "user.imgPath" get their bitmap passed through
						// BitmapUtil.createCircleImage with 120 before display.
						if ("user.imgPath".equals(imageView.getTag())) {
							bitmap = BitmapUtil.createCircleImage(bitmap, 120);
						}
						imageView.setImageBitmap(bitmap);
					} else if (bitmap != null && view instanceof ImageButton) {
						ImageButton img = (ImageButton) view;
						if ("user.imgPath".equals(view.getTag())) {
							bitmap = BitmapUtil.createCircleImage(bitmap, 120);
						}
						img.setImageBitmap(bitmap);
					}
					break;
				case 1:
					try {
						byte[] image = b.getByteArray("bytes");
						bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
						if (bitmap != null) {
							if (bitmap != null && view instanceof LinearLayout) {
								LinearLayout l = (LinearLayout) view;
								l.setBackground(new BitmapDrawable(bitmap));
							} else if (bitmap != null) {
								view.setBackground(new BitmapDrawable(bitmap));
							}
						}
					} catch (Exception e) {
					}
					break;
				case 100: {
					try {
						// The cache path is the cache directory's path with url appended as is.
						// "/img/a.png" maps to cacheDir + "/img/a.png", and a full http URL is
						// appended in the same way.
						FileInputStream fis = new FileInputStream(context.getCacheDir().getPath() + b.getString("url"));
						bitmap = BitmapFactory.decodeStream(fis);
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (bitmap != null && view instanceof ImageView) {
						ImageView imageView = (ImageView) view;
						if ("user.imgPath".equals(view.getTag())) {
							bitmap = BitmapUtil.createCircleImage(bitmap, 120);
						}
						imageView.setImageBitmap(bitmap);
					} else if (bitmap != null && view instanceof ImageButton) {
						ImageButton img = (ImageButton) view;
						if ("user.imgPath".equals(view.getTag())) {
							bitmap = BitmapUtil.createCircleImage(bitmap, 120);
						}
						img.setImageBitmap(bitmap);
					}

					// After the cached copy is shown, the image is fetched again and overwrites
					// the cache file, so a newer version appears only on a later bind. A relative
					// url gets the app domain prefixed, the same way GetBitmap does it.
					File file = new File(context.getCacheDir().getPath() + b.getString("url"));
					String address = b.getString("url");
					if (address.indexOf("http") == -1) {
						address = URLUtil.getDomainName() + b.getString("url");
					}
					ThreadExecutorUtil.getPool().execute(
							new DownloadImage(address, file));
					break;
				}
				case 101: {
					try {
						FileInputStream fis = new FileInputStream(context
								.getCacheDir().getPath() + b.getString("url"));
						bitmap = BitmapFactory.decodeStream(fis);
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (bitmap != null && view instanceof LinearLayout) {
						LinearLayout l = (LinearLayout) view;
						l.setBackground(new BitmapDrawable(bitmap));
					} else if (bitmap != null) {
						view.setBackground(new BitmapDrawable(bitmap));
					}

					// Same refresh as case 100, but for the background variant.
					String address = b.getString("url");
					if (address.indexOf("http") == -1) {
						address = URLUtil.getDomainName() + b.getString("url");
					}
					ThreadExecutorUtil.getPool().execute(
							new DownloadImage(address,
									new File(context.getCacheDir().getPath()
											+ b.getString("url"))));

					break;
				}
				default:
					break;
				}
			}
		};
	}

	/**
	 * Worker that resolves one image. A cached file is announced with what=100 (101 for a
	 * background). Otherwise the image is downloaded, written to the cache and sent as bytes with
	 * what=0 (1 for a background).
	 */
	class GetBitmap extends Thread {
		private View view;
		private String url;
		private boolean isbackground=false;
		public GetBitmap(View view, String url) {
			this.view = view;
			this.url = url;
		}
		public GetBitmap(View view, String url,boolean isbackground) {
			this.view = view;
			this.url = url;
			this.isbackground=isbackground;
		}
		public void run() {
			Activity mact = (Activity) context;
			MyApplication myapp = (MyApplication) mact.getApplication();
			Message msg = new Message();
			Bundle b = msg.getData();
			byte[] btarray = null;
			// Uses the same cache-path mapping as the handler, so a 100 or 101 message makes the
			// handler reopen this same file.
			File file = new File(context.getCacheDir().getPath() + url);
			if (file != null && file.exists()) {
				b.putString("url", url);
				msg.setData(b);
				msg.obj = view;
				msg.what = isbackground ? 101 : 100;
				MySimpleAdapterObject.handler.sendMessage(msg);
			} else {
				String address = url;
				if (address.indexOf("http") == -1) {
					address = URLUtil.getDomainName() + url;
				}
				// The session id goes only to the app's own domain. The save is queued before the
				// null and empty check, and SaveImage does that check itself.
				btarray = ImageUtil.getImage(address, myapp.getSessionId());
				ThreadExecutorUtil.getPool().execute(
						new SaveImage(btarray, file));

				// A null or empty download posts no message, so the view keeps its previous
				// content.
				if (btarray != null && btarray.length > 0) {
					b.putByteArray("bytes", btarray);
					if(this.isbackground){
						b.putBoolean("isbackground",this.isbackground);
					}
					msg.setData(b);
					msg.obj = view;
					msg.what = isbackground ? 1 : 0;
					MySimpleAdapterObject.handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Refetches url (with the session id when it is on the app's domain) and overwrites file. An
	 * empty result leaves the existing file in place.
	 */
	class DownloadImage extends Thread {
		private String url;
		private File file;

		public DownloadImage(String url, File file) {
			this.url = url;
			this.file = file;
		}

		public void run() {
			Activity mact = (Activity) context;
			MyApplication myapp = (MyApplication) mact.getApplication();
			// url is already absolute here, since the handler prefixes the domain before queueing
			// this.
			byte[] btarray = ImageUtil.getImage(url, myapp.getSessionId());
			if (btarray != null && btarray.length > 0) {
				try {
					// Write failures are ignored, and the previous cache file, if any, stays.
					FileUtil.copyfile(btarray, file);
				} catch (Exception e) {

				}
			}
			super.run();
		}
	}

	/**
	 * Writes downloaded bytes into the cache file on a pool thread. The byte message is posted
	 * without waiting for this write, so a quick second bind of the same url may find no file yet
	 * and download again.
	 */
	private class SaveImage extends Thread {
		private byte[] bytes;
		private File file;

		private SaveImage(byte[] bytes, File file) {
			this.bytes = bytes;
			this.file = file;
		}

		public void run() {
			super.run();
			// Null or empty bytes are skipped, and write failures are ignored.
			if (bytes != null && bytes.length > 0) {
				try {
					FileUtil.copyfile(this.bytes, this.file);
				} catch (Exception e) {

				}
			}
		}
	}

}
