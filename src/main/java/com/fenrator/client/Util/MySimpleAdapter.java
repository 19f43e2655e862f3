/*
 * Binds a list of rows to a row layout: for each view id in to, the value under the matching key
 * in from is written into that view, chosen by the view's type (checked state, text with date
 * formatting, rating, progress or an image). Image values are loaded on pool threads (GetBitmap,
 * GetLocalBitmap), which either point to a file in the cache directory or fetch the bytes, then
 * post to the handler. The handler decodes the image, keeps it in images keyed by url, shows it,
 * and when more than 60000 ms have passed since the last cache write it starts DownloadImage to
 * rewrite the cached file. upDateList and DismantlingDateList turn plain objects into maps by
 * reflection, preferring getX getters over direct field reads. update rewrites rows already
 * inflated, which getView records by position in views.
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MySimpleAdapter extends SimpleAdapter
{
	/**
	 * Row views indexed by adapter position. getView fills it, with null at positions not yet
	 * served, and update walks it in order.
	 */
	private List<View> views = new ArrayList<View>();
	/**
	 * Decoded bitmaps keyed by the url string exactly as it appears in the data, relative or
	 * absolute. The handler fills it and checks it before reading a cache file in cases 100 and
	 * 110.
	 */
	private Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	private Context context;
	/**
	 * The list that getCount, getItem and getView read. It starts as the constructor's list and is
	 * swapped by upDateList or setData.
	 */
	private List<? extends Map<String, ?>> data;
	private int resource;
	/**
	 * from and to are parallel: the value under from[k] goes into the view with id to[k]. getView
	 * and update step through both with one counter, so from must be at least as long as to.
	 */
	private String[] from;
	private int[] to;
	/**
	 * Used only as a switch. Any value other than 1 turns on downsampling based on byte size in
	 * the handler and in DownloadImage; this number itself is never handed to the decoder.
	 */
	private int inSampleSize = 1;
	/**
	 * Each adapter's own, so its image threads post to it and not to a newer adapter's.
	 */
	private Handler handler;
	private Thread downloadImage;
	/**
	 * Set by DownloadImage after a cache file is written. It starts at 0, so the first image
	 * message always starts a refresh. It is written on a pool thread and read on the handler's
	 * thread.
	 */
	private long downloadImageLastTime;
	/**
	 * Height of the row getView inflated last, read right after inflation and before any layout,
	 * so it is 0 at that point.
	 */
	public int groupH;
	private View group;
	/**
	 * Keeps its own copies of the arguments, because getCount, getItem and getView read these
	 * fields rather than SimpleAdapter's copies.
	 */
	public MySimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to)
	{
		super(context, data, resource, from, to);
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		initHandler();
	}

	/**
	 * Same as the first constructor, plus inSampleSize. Any value other than 1 enables
	 * downsampling.
	 */
	public MySimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, int inSampleSize)
	{
		super(context, data, resource, from, to);
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		this.inSampleSize = inSampleSize;
		initHandler();
	}
	/**
	 * The handler runs on the thread that built the adapter and reads these message codes. 0
	 * carries freshly fetched bytes, 100 means a cache file exists (from GetBitmap) and 110 means
	 * a cache file exists (from GetLocalBitmap).
	 */
	private final void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				View v = (View) msg.obj;
				Bitmap bitmap = null;
				Bundle b = msg.getData();
				switch (msg.what)
				{
					case 0:
						try
						{
							byte[] bytes = b.getByteArray("bytes");
							BitmapFactory.Options opts = new BitmapFactory.Options();
							// Example: 250000 bytes gives i = 25, and the decoder rounds that down
							// to a power of two, 16. Under 20000 bytes i is at most 1, so the
							// image is decoded at full size.
							int i = bytes.length / 10000;
							if (inSampleSize != 1 && i > 1)
								opts.inSampleSize = i;
							bitmap = BitmapFactory.decodeByteArray(bytes, 0,
									bytes.length, opts);
							// Keyed by the url from the data, not the expanded one, so a later
							// message carrying the same string reuses this bitmap.
							images.put(b.getString("url"), bitmap);
						} catch (Exception e)
						{
						}
						
						// A failed decode leaves bitmap null and the view unchanged. The circle
						// crop applies only to what is shown; the entry kept in images stays
						// uncropped.
						if (bitmap != null && v instanceof ImageView)
						{
							ImageView iv = (ImageView) v;
							// Views tagged "user.imgPath" are shown through
							// BitmapUtil.createCircleImage with the argument 120.
							if("user.imgPath".equals(iv.getTag())) {
								bitmap = BitmapUtil.createCircleImage(bitmap, 120);
							}
							iv.setImageBitmap(bitmap);
						}
						else if (bitmap != null && v instanceof ImageButton)
						{
							ImageButton ibt = (ImageButton) v;
							if("user.imgPath".equals(ibt.getTag())) {
								bitmap = BitmapUtil.createCircleImage(bitmap, 120);
							}
							ibt.setImageBitmap(bitmap);
						}
						// A url without "http" is prefixed with the domain for the request only.
						// The cache path always appends the raw url to the cache directory, so
						// "/img/a.jpg" maps to cacheDir + "/img/a.jpg".
						if(System.currentTimeMillis()-downloadImageLastTime>60000)
						{
							// Built for this message's url, so each image refreshes its own file.
							String url = b.getString("url");
							if(url.indexOf("http")==-1)
							{
								url = URLUtil.getDomainName()+b.getString("url");
							}
							downloadImage = new DownloadImage(url, new File(context.getCacheDir().getPath()+b.getString("url")));
							ThreadExecutorUtil.getPool().execute(downloadImage);
						}
						break;
					case 100:
						try
						{
							// Memory first, then the cache file. A missing or unreadable file is
							// swallowed and leaves bitmap null.
							if (images.containsKey(b.getString("url")))
								bitmap = images.get(b.getString("url"));
							else
							{
								FileInputStream fis = new FileInputStream(
										context.getCacheDir().getPath()
												+ b.getString("url"));
								bitmap = BitmapFactory.decodeStream(fis);
								fis.close();
								images.put(b.getString("url"), bitmap);
							}

						} catch (Exception e)
						{
						}
						if (bitmap != null && v instanceof ImageView)
						{
							ImageView iv = (ImageView) v;
							if("user.imgPath".equals(v.getTag())) {
								bitmap = BitmapUtil.createCircleImage(bitmap, 120);
							}
							iv.setImageBitmap(bitmap);
						}
						else if (bitmap != null && v instanceof ImageButton)
						{
							ImageButton ibt = (ImageButton) v;
							if("user.imgPath".equals(v.getTag())) {
								bitmap = BitmapUtil.createCircleImage(bitmap, 120);
							}
							ibt.setImageBitmap(bitmap);
						}
						// When a refresh is due, the cache file is decoded again and replaces the
						// entry in images before a new download is queued to overwrite that file.
						if(System.currentTimeMillis()-downloadImageLastTime>60000)
						{
							try
							{
								FileInputStream fis = new FileInputStream(
										context.getCacheDir().getPath()
												+ b.getString("url"));
								images.put(b.getString("url"),
										BitmapFactory.decodeStream(fis));
								fis.close();
							} catch (IOException e)
							{
								Log.e("控制台", e.toString());
							}
							String url = b.getString("url");
							if(url.indexOf("http")==-1)
							{
								url = URLUtil.getDomainName()+b.getString("url");
							}
							downloadImage = new DownloadImage(url, new File(context.getCacheDir().getPath()+b.getString("url")));
							ThreadExecutorUtil.getPool().execute(downloadImage);
						}
						break;
					// Same display path as case 100, but it never starts a refresh, so rows filled
					// by update() reuse cached files as they are.
					case 110:
						try
						{
							if (images.containsKey(b.getString("url")))
								bitmap = images.get(b.getString("url"));
							else
							{
								FileInputStream fis = new FileInputStream(
										context.getCacheDir().getPath()
												+ b.getString("url"));
								bitmap = BitmapFactory.decodeStream(fis);
								fis.close();
								images.put(b.getString("url"), bitmap);
							}

						} catch (Exception e)
						{
						}
						if (bitmap != null && v instanceof ImageView)
						{
							ImageView iv = (ImageView) v;
							if("user.imgPath".equals(v.getTag())) {
								bitmap = BitmapUtil.createCircleImage(bitmap, 120);
							}
							iv.setImageBitmap(bitmap);
						}
						else if (bitmap != null && v instanceof ImageButton)
						{
							ImageButton ibt = (ImageButton) v;
							if("user.imgPath".equals(v.getTag())) {
								bitmap = BitmapUtil.createCircleImage(bitmap, 120);
							}
							ibt.setImageBitmap(bitmap);
						}
						break;
				}
			}
		};
	}

	/**
	 * Counts this adapter's data, which upDateList and setData replace, rather than the list the
	 * constructor handed to SimpleAdapter.
	 */
	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the map at position from the current data, not from SimpleAdapter's list.
		return data.get(position);
	}

	/**
	 * convertView is never reused. Each call inflates a fresh row and keeps it in views at its
	 * position (replacing the one served before), which update() later walks by position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// With empty data no row is inflated, and group keeps whatever it held before.
		if(data.size() > 0) {
			group = LayoutInflater.from(context).inflate(resource, null);
			groupH = group.getHeight();
			// Pads with nulls up to position. For example, a first call at position 3 adds four
			// nulls and then stores the row at index 3.
			while (views.size() <= position)
				views.add(null);
			views.set(position, group);
		}
		try
		{
			int index = 0;
			// 遍历to数组内的所有控件id
			for (Integer id : to)
			{
				// 取出所有的控件
				View v = group.findViewById(id);
				// index counts the ids visited, so it picks the from key that pairs with this id.
				Object object = data.get(position).get(from[index]);
				if (object != null)
				{
					if (v instanceof ImageView || v instanceof ImageButton)
					{
						// The text only has to contain an extension after its first character, so
						// "a.png?x=1" qualifies. A value with none leaves the image view as
						// inflated.
						if (object.toString().indexOf(".jpg") > 0
								|| object.toString().indexOf(".jpeg") > 0
								|| object.toString().indexOf(".gif") > 0
								|| object.toString().indexOf(".bmp") > 0
								|| object.toString().indexOf(".png") > 0)
									ThreadExecutorUtil.getPool().execute(new GetBitmap(v,
										object.toString()));
					}
					else if (v instanceof CheckBox)
					{
						CheckBox cb = (CheckBox) v;
						// The value must be a Boolean. Any other type throws, and the catch then
						// stops binding the rest of this row's views.
						cb.setChecked((Boolean) object);
					}
					else if (v instanceof TextView)
					{
						TextView tv = (TextView) v;
						// Timestamp is a subclass of Date, so both branches format with the same
						// pattern.
						if (object instanceof Timestamp)
						{
							Timestamp ts = (Timestamp) object;
							SimpleDateFormat sdf = new java.text.SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							tv.setText(sdf.format(ts));
						}
						else if (object instanceof Date)
						{
							SimpleDateFormat sdf = new java.text.SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							tv.setText(sdf.format(object));
						}
						else
							tv.setText(object.toString());
					}
					else if (v instanceof Button)
					{
						Button btn = (Button) v;
						btn.setText(object.toString());
					}
					else if (v instanceof EditText)
					{
						EditText et = (EditText) v;
						et.setText(object.toString());
					}
					else if (v instanceof RatingBar)
					{
						RatingBar rb = (RatingBar) v;
						// RatingBar and RoundProgressBar values must be Integer. A wrong type ends
						// the row's binding in the catch.
						rb.setRating((Integer) object);
					}
					else if (v instanceof RoundProgressBar)
					{
						RoundProgressBar rpb = (RoundProgressBar) v;
						rpb.setProgress((Integer) object);
					}
				} else
				{
					// A null value hides the enclosing view, but only if that view is tagged
					// "isHide".
					hideParent(v);
				}
				index++;
			}
		} catch (Exception e)
		{
			Log.e("控制台", e.toString());
			e.printStackTrace();
		}
		return group;
	}

	/**
	 * Rewrites the already-inflated rows in place from plain objects. The i-th entry in views is
	 * paired with newList.get(i) (positions never served are skipped), so newList needs at least as
	 * many elements as views, or the loop ends early in the catch.
	 */
	@SuppressWarnings({ "unchecked" })
	public void update(List newList)
	{
		try
		{
			// Counts every entry in views, null ones included, so it stays equal to the adapter
			// position that newList is read at.
			int positon = 0;
			int index = 0;
			Object object = null;
			for (View v : views)
			{
				if (v == null)
				{
					positon++;
					continue;
				}
				for (int id : to)
				{
					String attname = from[index];
					Object obj = newList.get(positon);
					// Dotted names are walked step by step. "user.name" splits on non-word
					// characters into "user" and "name", and getValue reads each in turn. A null
					// at any step gives null, and the view is skipped.
					if (attname.indexOf(".") > 0)
					{
						String[] attnameArrays = attname.split("\\W");
						object = obj;
						for (String cn : attnameArrays)
						{
							object = getValue(object, cn);
						}
					} else
					{
						// getDeclaredField finds only fields declared by the object's own class.
						// An inherited or missing name throws, and the catch ends the whole
						// update.
						Field field = obj.getClass().getDeclaredField(
								from[index]);
						boolean access_flags = field.isAccessible();
						field.setAccessible(true);
						Object coll = new Object();
						char[] cs = attname.toCharArray();
						// Builds the getter name by upper-casing an ASCII lowercase first letter:
						// "name" becomes "getName". If no such public getter exists, or it throws,
						// the field is read directly.
						if ((cs[0] >= 'a') && (cs[0] <= 'z'))
						{
							cs[0] -= 32;
						}
						String attrname = "get"
								+ new String(cs, 0, cs.length);
						try
						{
							Method method = obj.getClass().getMethod(attrname);
							coll = method.invoke(obj);
						} catch (Exception e)
						{
							coll = field.get(obj);
						}
						object = coll;
						field.setAccessible(access_flags);
					}
					View v1 = v.findViewById(id);
					if (object != null)
					{
						if (v1 instanceof ImageView
								|| v1 instanceof ImageButton)
						{
							if (object.toString().indexOf(".jpg") > 0
									|| object.toString().indexOf(".jpeg") > 0
									|| object.toString().indexOf(".gif") > 0
									|| object.toString().indexOf(".bmp") > 0
									|| object.toString().indexOf(".png") > 0)
								ThreadExecutorUtil.getPool().execute(new GetLocalBitmap(v1,
										object.toString()));
						}
						else if (v1 instanceof CheckBox)
						{
							CheckBox cb = (CheckBox) v1;
							cb.setChecked((Boolean) object);
						}
						else if (v1 instanceof TextView)
						{
							TextView tv = (TextView) v1;
							if (object instanceof Timestamp)
							{
								Timestamp ts = (Timestamp) object;
								SimpleDateFormat sdf = new java.text.SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								tv.setText(sdf.format(ts));
							}
							else if (object instanceof Date)
							{
								SimpleDateFormat sdf = new java.text.SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								tv.setText(sdf.format(object));
							}
							else
								tv.setText(object.toString());
						}
						else if (v1 instanceof Button)
						{
							Button btn = (Button) v1;
							btn.setText(object.toString());
						}
						else if (v1 instanceof EditText)
						{
							EditText et = (EditText) v1;
							et.setText(object.toString());
						}
						else if (v1 instanceof RatingBar)
						{
							RatingBar rb = (RatingBar) v1;
							rb.setRating((Integer) object);
						}
						else if (v1 instanceof RoundProgressBar)
						{
							RoundProgressBar rpb = (RoundProgressBar) v1;
							rpb.setProgress((Integer) object);
						}
					}
					index++;
				}
				// Restarts the from/to pairing for the next row.
				index = 0;
				positon++;
			}
		} catch (Exception e)
		{
			Log.e("控制台", e.toString());
		}
	}

	/**
	 * Turns each object into a HashMap holding every field its class declares, statics included,
	 * keyed by field name. data is swapped only after every object converts; an exception leaves
	 * the old list. It does not call notifyDataSetChanged.
	 */
	public void upDateList(List newList)
	{
		try
		{
			List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			for (Object obj : newList)
			{
				HashMap<String, Object> obj2 = new HashMap<String, Object>();
				Method method;
				Field[] fields = obj.getClass().getDeclaredFields();
				for (Field field : fields)
				{
					boolean access_flags = field.isAccessible();
					field.setAccessible(true);
					Object coll = new Object();
					char[] cs = field.getName().toCharArray();
					if ((cs[0] >= 'a') && (cs[0] <= 'z'))
					{
						cs[0] -= 32;
					}
					// "id" becomes "getId". A field with no matching public getter falls back to
					// field.get.
					String attname = "get" + new String(cs, 0, cs.length);
					try
					{
						method = obj.getClass().getMethod(attname);
						coll = method.invoke(obj);
					} catch (Exception e)
					{
						coll = field.get(obj);
					}

					obj2.put(field.getName(), coll);
					field.setAccessible(access_flags);
				}
				data.add(obj2);
			}
			this.data = data;
		} catch (Exception e)
		{
			Log.e("控制台", e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Writes one key into the map at index inside the current data. An out-of-range index or a map
	 * that rejects put is logged and ignored.
	 */
	@SuppressWarnings("unchecked")
	public void upDateAttribute(String AttributeName, Object AttributeValue, int index)
	{
		try
		{
			Map obj2 = data.get(index);
			obj2.put(AttributeName, AttributeValue);
		} catch (Exception e)
		{
			Log.e("控制台", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Like upDateList, but it keeps only the keys in from, in from order, in a LinkedHashMap.
	 * Dotted names are stored under the full dotted key with the value reached at the end of the
	 * walk. It returns null on any failure and never touches data.
	 */
	public final List<HashMap<String, Object>> DismantlingDateList(List newList)
	{
		List<HashMap<String, Object>> data = null;
		try
		{
			data = new ArrayList<HashMap<String, Object>>();
			for (Object obj : newList)
			{
				// A LinkedHashMap keeps the keys in the order of from.
				HashMap<String, Object> obj2 = new LinkedHashMap<String, Object>();
				Method method;
				for (String attname : from)
				{
					if (attname.indexOf(".") > 0)
					{
						Object object = obj;
						String[] attnameArrays = attname.split("\\W");
						for (String cn : attnameArrays)
						{
							object = getValue(object, cn);
						}
						obj2.put(attname, object);
					} else
					{
						Field field = obj.getClass().getDeclaredField(attname);
						boolean access_flags = field.isAccessible();
						field.setAccessible(true);
						Object coll = new Object();
						char[] cs = field.getName().toCharArray();
						if ((cs[0] >= 'a') && (cs[0] <= 'z'))
						{
							cs[0] -= 32;
						}
						String attrname = "get"
								+ new String(cs, 0, cs.length);
						try
						{
							method = obj.getClass().getMethod(attrname);
							coll = method.invoke(obj);
						} catch (Exception e)
						{
							coll = field.get(obj);
						}
						obj2.put(field.getName(), coll);
						field.setAccessible(access_flags);
					}
				}
				data.add(obj2);
			}

		} catch (Exception e)
		{
			Log.e("控制台", e.toString());
			data = null;
		}
		return data;
	}

	/**
	 * Looks for the image in the cache directory first (message 100). Otherwise it fetches the
	 * image (with the session id when it is on the app's domain) and posts the bytes (message 0).
	 * If the fetch returns nothing, no message is sent.
	 */
	final class GetBitmap extends Thread
	{
		private View view;
		private String url;

		public GetBitmap(View v, String url)
		{
			view = v;
			this.url = url;
		}

		@Override
		public void run()
		{
			super.run();
			// The context must be an Activity whose application is MyApplication, or this cast
			// throws on the pool thread and no message is sent.
			Activity activity = (Activity) context;
			MyApplication myApplication = (MyApplication) activity
					.getApplication();

			Message msg = new Message();
			Bundle b = msg.getData();
			// The cache file path is the cache directory with the raw url appended, the same path
			// the handler reads and DownloadImage writes.
			File file = new File(context.getCacheDir().getPath() + url);
			if (file != null && file.exists())
			{
				b.putString("url", url);
				msg.setData(b);
				msg.obj = view;
				msg.what = 100;
				handler.sendMessage(msg);
			} else
			{
				String url = this.url;
				if(url.indexOf("http")==-1)
				{
					url = URLUtil.getDomainName()+this.url;
				}
				byte[] bytes = ImageUtil.getImage(url,
						myApplication.getSessionId());
				if (bytes != null && bytes.length > 0)
				{
					b.putByteArray("bytes", bytes);
					// Posts the url as found in the data, not the domain-prefixed one, so the
					// handler's images key and cache path match those used elsewhere.
					b.putString("url", this.url);
					msg.setData(b);
					msg.obj = view;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Same as GetBitmap, except a cache hit is posted as message 110, which the handler serves
	 * without scheduling a refresh.
	 */
	final class GetLocalBitmap extends Thread
	{
		private View view;
		private String url;

		public GetLocalBitmap(View v, String url)
		{
			view = v;
			this.url = url;
		}

		@Override
		public void run()
		{
			super.run();
			Activity activity = (Activity) context;
			MyApplication myApplication = (MyApplication) activity
					.getApplication();

			Message msg = new Message();
			Bundle b = msg.getData();
			File file = new File(context.getCacheDir().getPath() + url);
			if (file != null && file.exists())
			{
				b.putString("url", url);
				msg.setData(b);
				msg.obj = view;
				msg.what = 110;
				handler.sendMessage(msg);
			} else
			{
				String url = this.url;
				if(url.indexOf("http")==-1)
				{
					url = URLUtil.getDomainName()+this.url;
				}
				byte[] bytes = ImageUtil.getImage(url,
						myApplication.getSessionId());
				if (bytes != null && bytes.length > 0)
				{
					b.putByteArray("bytes", bytes);
					b.putString("url", this.url);
					msg.setData(b);
					msg.obj = view;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Fetches url, decodes it with the handler's downsampling rule, and writes it to file as JPEG
	 * at quality 100. The file's directory must already exist, or the write fails and is logged.
	 * Only a successful write stamps downloadImageLastTime.
	 */
	final class DownloadImage extends Thread
	{
		private String url;
		private  File file;

		public DownloadImage(String url, File file)
		{
			this.url = url;
			this.file = file;
		}

		@Override
		public void run()
		{
			Activity activity = (Activity) context;
			MyApplication myApplication = (MyApplication) activity
					.getApplication();

			byte[] bytes = ImageUtil.getImage(url,
					myApplication.getSessionId());
			if (bytes != null && bytes.length > 0)
			{
				try{
					BitmapFactory.Options opts = new BitmapFactory.Options();
					int i = bytes.length / 10000;
					if (inSampleSize != 1 && i > 1)
						opts.inSampleSize = i;
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length, opts);
					FileOutputStream fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
					// Stamped after the write, so a failed fetch or write leaves the 60000 ms
					// window open and the next image message tries again.
					downloadImageLastTime = System.currentTimeMillis();
				}catch(Exception e)
				{
					Log.e("控制台", e.toString());
				}
			}

			super.run();
		}
	}

	/**
	 * Reads one property: the result of the getX getter if it can be invoked, else the declared
	 * field. It returns null for a null obj or an undeclared name, since every exception is
	 * swallowed.
	 */
	protected Object getValue(Object obj, String attName)
	{
		Object object = null;
		try
		{
			Field field = obj.getClass().getDeclaredField(attName);
			boolean access_flags = field.isAccessible();
			field.setAccessible(true);
			Method method;
			Object coll = new Object();
			char[] cs = field.getName().toCharArray();
			if ((cs[0] >= 'a') && (cs[0] <= 'z'))
			{
				cs[0] -= 32;
			}
			String attrname = "get" + new String(cs, 0, cs.length);
			try
			{
				method = obj.getClass().getMethod(attrname);
				coll = method.invoke(obj);
			} catch (Exception e)
			{
				coll = field.get(obj);
			}
			object = coll;
			field.setAccessible(access_flags);
		}

		catch (Exception e)
		{
		}
		return object;
	}

	/**
	 * The view must have a parent that is a View. That parent is set to GONE only when its tag
	 * equals "isHide"; otherwise nothing changes.
	 */
	private void hideParent(View v)
	{
		View vp = (View) v.getParent();
		if (vp.getTag() != null && "isHide".equals(vp.getTag()))
			vp.setVisibility(View.GONE);
	}
	/**
	 * Compresses bmp as JPEG at quality 100 into "/sdcard/" plus filename and returns the result
	 * of compress.
	 */
	static boolean saveBitmap2file(Bitmap bmp, String filename) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 100;
		OutputStream stream = null;
		try {
			stream = new FileOutputStream("/sdcard/" + filename);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		return bmp.compress(format, quality, stream);
	}
	/**
	 * Returns the live map that the handler fills, so changes made by the caller affect later
	 * cache lookups.
	 */
	public Map<String, Bitmap> getImages()
	{
		return images;
	}

	public void setImages(Map<String, Bitmap> images)
	{
		this.images = images;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public List<? extends Map<String, ?>> getData()
	{
		return data;
	}

	public void setData(List<? extends Map<String, ?>> data)
	{
		this.data = data;
	}

	public int getResource()
	{
		return resource;
	}

	public void setResource(int resource)
	{
		this.resource = resource;
	}

	public String[] getFrom()
	{
		return from;
	}

	public void setFrom(String[] from)
	{
		this.from = from;
	}

	public int[] getTo()
	{
		return to;
	}

	public void setTo(int[] to)
	{
		this.to = to;
	}

	public Handler getHandler()
	{
		return handler;
	}

	/**
	 * Replaces the handler that GetBitmap, GetLocalBitmap and DownloadImage's callers post to;
	 * threads already running read the field when they send.
	 */
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public List<View> getViews()
	{
		return views;
	}

	/**
	 * getView and update read and grow whatever list is set here.
	 */
	public void setViews(List<View> views)
	{
		this.views = views;
	}

	public Thread getDownloadImage()
	{
		return downloadImage;
	}

	public void setDownloadImage(Thread downloadImage)
	{
		this.downloadImage = downloadImage;
	}

	public long getDownloadImageLastTime()
	{
		return downloadImageLastTime;
	}

	public void setDownloadImageLastTime(long downloadImageLastTime)
	{
		this.downloadImageLastTime = downloadImageLastTime;
	}

	public View getGroup()
	{
		return group;
	}

	public void setGroup(View group)
	{
		this.group = group;
	}
	
}
