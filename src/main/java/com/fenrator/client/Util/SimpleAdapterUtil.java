/*
 * Turns objects into row maps for ListView adapters by reflection, and also hands single-object
 * and image binding to MySimpleAdapterObject. The attribute-based getbindAdapter overloads read
 * each named attribute through a public "get" + capitalized-name method when one exists, and
 * through the field otherwise. Dotted names walk a chain of objects through getValue. The filtered
 * variants first keep only objects whose where-field value is, or is not, in a given list. The
 * bind overloads install the adapter built by the matching getbindAdapter on the ListView and
 * return it.
 */
package com.fenrator.client.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*** 
 * ListView工具类
 * @ClassName: SimpleAdapterUtil 
 */
public class SimpleAdapterUtil {
	/**
	 * 获取实体类属性值
	 * @Method getValue 
	 * @param obj
	 * @param attName
	 * @return 属性值
	 */
	private Object getValue(Object obj,String attName) {
		// Stays null when obj is null, the field is not found or reading fails, because the outer
		// catch swallows every exception; in a dotted chain a null then makes every later step
		// null too.
		Object value=null;
		try {
			// getDeclaredField searches only the runtime class itself, so an inherited field is
			// not found here and the result is null.
			Field field = obj.getClass().getDeclaredField(attName);
			boolean b = field.isAccessible();
			field.setAccessible(true);
			char[] chars=field.getName().toCharArray();
			// Only ASCII lowercase first letters are shifted; subtracting 32 maps 'a'..'z' to
			// 'A'..'Z', so "name" becomes "Name" and the getter looked up is "getName".
			if (chars[0]>='a'&&chars[0]<='z') {
				chars[0]-=32;
			}
			String attrname="get"+new String(chars,0,chars.length);
			try {
				// getMethod sees public methods, inherited ones included; if none matches or the
				// call throws, the field is read directly instead.
				Method method=obj.getClass().getMethod(attrname);
				value=method.invoke(obj,null);
			} catch (Exception e) {
				value = field.get(obj);//没有getter时直接读取属性
			}
			field.setAccessible(b);
		} catch (Exception e) {
		}
		return value;
	}
	/** 
	 * 将集合中的数据绑定到ListView中
	 * @throws Exception 
	 * @Method bind 
	 * @Return void
	 * @throws
	 */
	public void bind(Context context,List list,ListView listView,int itemId,int[] r_id) throws Exception {
		// Recreated for every object, so the keys given to the adapter are the field names of the
		// last object in the list; with an empty list it stays null.
		String[] strarrays = null;
		List<HashMap<String,Object>> data =new ArrayList<HashMap<String,Object>>();
		for (Object object:list) {
			HashMap<String,Object> item=new HashMap<String,Object>();
			Field[] df = object.getClass().getDeclaredFields();//得到成员变量
			strarrays = new String[df.length];
			int index = 0;
			for (Field field:df) {
				boolean b = field.isAccessible();
				field.setAccessible(true);
				// Keys are raw field names and values are read straight from the fields with no
				// getter, for every declared field, static ones included.
				item.put(field.getName(), field.get(object));//添加 属性到哈希表
				// The array is fresh for each object, so this check only stops writing once the
				// last slot is filled; with three fields the names land at indexes 0, 1 and 2 in
				// declaration order.
				if (strarrays[strarrays.length-1]==null) {
					strarrays[index++] = field.getName();//添加 属性名称到string数组中
				}
				field.setAccessible(b);
			}			
			data.add(item);
		}
		// SimpleAdapter pairs strarrays[i] with r_id[i] by position, so r_id must follow the field
		// declaration order of the class.
		SimpleAdapter adapter=new SimpleAdapter(context,data,itemId,strarrays,r_id);
		listView.setAdapter(adapter);
	}
	
	/**
	 * 将List中的数据按照attributes里的属性压入ListView中
	 * @throws Exception 
	 * @Method bind 
	 * @param context
	 * @param list
	 * @param listView
	 * @param itemId
	 * @param r_id
	 * @param attributes
	 */
	public MySimpleAdapter bind(Activity context,List list,ListView listView,int itemId,int[] r_id,String[] attributes) throws Exception {
		MySimpleAdapter adapter=getbindAdapter(context, list,itemId, r_id, attributes);
		listView.setAdapter(adapter);
		return adapter;
	}
	
	/**
	 * 将List中的数据按照attributes里的属性压入ListView中
	 * @throws Exception 
	 * @Method bind 
	 * @param context
	 * @param list
	 * @param listView
	 * @param itemId
	 * @param r_id
	 * @param attributes
	 * @param inSampleSize 图片缩放比例
	 */
	public MySimpleAdapter bind(Activity context,List list,ListView listView,int itemId,int[] r_id,String[] attributes,int inSampleSize) throws Exception {
		// inSampleSize is only passed through to the MySimpleAdapter constructor.
		MySimpleAdapter adapter=getbindAdapter(context, list,itemId, r_id, attributes,inSampleSize);
		listView.setAdapter(adapter);
		return adapter;
	}
	
	/**
	 * 将List中的数据按照attributes里的属性按找规则where过滤压入ListView中
	 */
	public MySimpleAdapter bind(Activity context, List list,ListView listView, int itemId, int[] r_id,String[] attributes, String where, List<Object> value, boolean isHave) throws Exception {
		MySimpleAdapter adapter=getbindAdapter(context, list,listView, itemId, r_id, attributes, where, value, isHave);
		// Bitmap values are set straight onto ImageViews; returning false for anything else leaves
		// SimpleAdapter to bind the value in its default way.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean reflag=false;
				// The non-short-circuit & evaluates both instanceof tests, which has no side
				// effects here.
				if ((view instanceof ImageView) & (data instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) data;
					iv.setImageBitmap(bm);
					reflag=true;
				}
				return reflag;
			}
		});
		listView.setAdapter(adapter);
		return adapter;
	}
	
	/**
	 * 将List中的数据按照attributes里的属性压入adapter中
	 * @throws Exception 
	 * @Method getbindAdapter 
	 * @param context
	 * @param list
	 * @param itemId
	 * @param r_id
	 * @param attributes
	 * @return
	 */
	public MySimpleAdapter getbindAdapter(Activity context,List list,int itemId,int[] r_id,String[] attributes) throws Exception {
		// Each row is a LinkedHashMap, so its keys keep the order of the attributes array.
		List<HashMap<String,Object>> data =new ArrayList<HashMap<String,Object>>();
		for (Object object:list) {
			LinkedHashMap<String,Object> item=new LinkedHashMap<String,Object>();
			for (String attname:attributes) {
				// A name counts as a path only if a dot appears after the first character; ".x"
				// takes the plain-field branch and fails there.
				if (attname.indexOf(".")>0) {//处理子属性
					Object value=object;
					// Splitting on any non-word character turns "user.address.city" into "user",
					// "address" and "city", each resolved on the previous result; the row key
					// stays the full dotted string so it matches attributes.
					String[] attnameArrays=attname.split("\\W");
					for (String string:attnameArrays) {
						value=getValue(value, string);
					}
					item.put(attname, value);
				}else {
					// Unlike the dotted path, a missing plain field throws NoSuchFieldException
					// out of this method instead of yielding null.
					Field field = object.getClass().getDeclaredField(attname);
					boolean b = field.isAccessible();
					field.setAccessible(true);
					char[] chars=field.getName().toCharArray();
					if (chars[0]>='a'&&chars[0]<='z') {
						chars[0]-=32;
					}
					String attrname="get"+new String(chars,0,chars.length);
					Object value;
					try {
						Method method=object.getClass().getMethod(attrname);
						value=method.invoke(object,null);
					} catch (Exception e) {
						value = field.get(object);//没有getter时直接读取属性
					}
					// The key equals attname, so it lines up with the from-array given to the
					// adapter.
					item.put(field.getName(), value);
					field.setAccessible(b);
				}
			}			
			data.add(item);
		}
		// attributes serves as the adapter's key array, matched to r_id by position.
		return new MySimpleAdapter(context,data,itemId,attributes,r_id);
	}
	
	/**
	 * 将List中的数据按照attributes里的属性压入adapter中
	 * @throws Exception 
	 * @Method getbindAdapter 
	 * @param context
	 * @param list
	 * @param itemId
	 * @param r_id
	 * @param attributes
	 * @param inSampleSize 图片缩放比例
	 * @return
	 */
	public MySimpleAdapter getbindAdapter(Activity context,List list,int itemId,int[] r_id,String[] attributes,int inSampleSize) throws Exception {
		List<HashMap<String,Object>> data =new ArrayList<HashMap<String,Object>>();
		for (Object object:list) {
			LinkedHashMap<String,Object> item=new LinkedHashMap<String,Object>();
			for (String attname:attributes) {
				if (attname.indexOf(".")>0) {//处理子属性
					Object value=object;
					String[] attnameArrays=attname.split("\\W");
					for (String string:attnameArrays) {
						value=getValue(value, string);
					}
					item.put(attname, value);
				}else {
					Field field = object.getClass().getDeclaredField(attname);
					boolean b = field.isAccessible();
					field.setAccessible(true);
					char[] chars=field.getName().toCharArray();
					if (chars[0]>='a'&&chars[0]<='z') {
						chars[0]-=32;
					}
					String attrname="get"+new String(chars,0,chars.length);
					Object value;
					try {
						Method method=object.getClass().getMethod(attrname);
						value=method.invoke(object,null);
					} catch (Exception e) {
						value = field.get(object);//没有getter时直接读取属性
					}
					item.put(field.getName(), value);
					field.setAccessible(b);
				}
			}			
			data.add(item);
		}
		// Same row building as the overload above; only inSampleSize is added to the adapter.
		return new MySimpleAdapter(context,data,itemId,attributes,r_id,inSampleSize);
	}

	/**
	 * 将list中的数据压入到ListView中，但只过滤满足where中条件的元素压入 
	 * @throws Exception 
	 * @Method getbindAdapter 
	 * @param context
	 * @param list				用于填充listview的List
	 * @param listView
	 * @param itemId			listview的item布局
	 * @param r_id				listview的item布局中布局名集合
	 * @param attributes		需要显示在listview中的属性
	 * @param where				需要进行条件判断的属性
	 * @param v					满足的条件集合
	 * @param isHave			满足条件是否有效，为true表示满足条件填充listview
	 * @return 
	 */
	@SuppressWarnings("unchecked")
	public MySimpleAdapter getbindAdapter(Activity context,List list,ListView listView,int itemId,int[] r_id,String[] attributes,String where,
			List<Object> v,boolean isHave) throws Exception {
		List<HashMap<String,Object>> data =new ArrayList<HashMap<String,Object>>();
		//条件过滤过程
		for (Object object:list) {
			// The where field is looked up on each object's own class, and a missing one throws
			// out of the method.
			Field whereField = object.getClass().getDeclaredField(where);
			boolean whereb = whereField.isAccessible();
			whereField.setAccessible(true);
			Object wherefl = whereField.get(object);
			whereField.setAccessible(whereb);
			// contains compares with equals, so with v = [1, 2] and isHave true only objects whose
			// where value is 1 or 2 are kept, and with isHave false the rest are; a primitive int
			// field is read as an Integer, so v must hold Integer values.
			if (v.contains(wherefl)==isHave) {//如果isHave=true，则只获取v中存在的值
				LinkedHashMap<String,Object> item=new LinkedHashMap<String,Object>();
				for (String attname:attributes) {
					if (attname.indexOf(".")>0) {//处理子属性
						Object value=object;
						String[] attnameArrays=attname.split("\\W");
						for (String string:attnameArrays) {
							value=getValue(value, string);
						}
						item.put(attname, value);
					}else {
						Field field = object.getClass().getDeclaredField(attname);
						boolean b = field.isAccessible();
						field.setAccessible(true);
						char[] chars=field.getName().toCharArray();
						if (chars[0]>='a'&&chars[0]<='z') {
							chars[0]-=32;
						}
						String attrname="get"+new String(chars,0,chars.length);
						Object value;
						try {
							Method method=object.getClass().getMethod(attrname);
							value=method.invoke(object,null);
						} catch (Exception e) {
							value = field.get(object);//没有getter时直接读取属性
						}
						item.put(field.getName(), value);
						field.setAccessible(b);
					}
				}			
				data.add(item);
			}
		}
		// Rows rejected by the filter never reach data, so adapter positions count kept objects
		// only.
		return new MySimpleAdapter(context,data,itemId,attributes,r_id);
	}
	
	/**
	 * 将List中的数据按照attributes里的属性压入adapter中
	 * @param ItemWhere ListView模板与对象关联关系
	 * @throws Exception 
	 * @Method getbindAdapter 
	 * @param context
	 * @param list
	 * @param listView
	 * @param itemId
	 * @param r_id
	 * @param attributes
	 * @return
	 */
	public MySimpleAdapterVariableTemplate getbindAdapter(Activity context,List list,ListView listView,int itemId,int[] r_id,String[] attributes,String ItemWhere,
			Map<Object, Integer> items) throws Exception {
		List<HashMap<String,Object>> data =new ArrayList<HashMap<String,Object>>();
		for (Object object:list) {
			LinkedHashMap<String,Object> item=new LinkedHashMap<String,Object>();
			for (String attname:attributes) {
				if (attname.indexOf(".")>0) {//处理子属性
					Object value=object;
					String[] attnameArrays=attname.split("\\W");
					for (String string:attnameArrays) {
						value=getValue(value, string);
					}
					item.put(attname, value);
				}else {
					Field field = object.getClass().getDeclaredField(attname);
					boolean b = field.isAccessible();
					field.setAccessible(true);
					char[] chars=field.getName().toCharArray();
					if (chars[0]>='a'&&chars[0]<='z') {
						chars[0]-=32;
					}
					String attrname="get"+new String(chars,0,chars.length);
					Object value;
					try {
						Method method=object.getClass().getMethod(attrname);
						value=method.invoke(object,null);
					} catch (Exception e) {
						value = field.get(object);//没有getter时直接读取属性
					}
					item.put(field.getName(), value);
					field.setAccessible(b);
				}
			}			
			data.add(item);
		}
		// ItemWhere and items are passed unchanged to MySimpleAdapterVariableTemplate, which
		// receives the same row maps as the plain overload builds.
		return new MySimpleAdapterVariableTemplate(context,data,itemId,attributes,r_id,ItemWhere,items);
	}
	
	/**
	 * 将list中的数据压入到ListView中，但只过滤满足where中条件的元素压入 
	 * @param ItemWhere ListView模板与对象关联关系
	 * @throws Exception 
	 * @Method getbindAdapter 
	 * @param context
	 * @param list				用于填充listview的List
	 * @param listView
	 * @param itemId			listview的item布局
	 * @param r_id				listview的item布局中布局名集合
	 * @param attributes		需要显示在listview中的属性
	 * @param where				需要进行条件判断的属性
	 * @param v					满足的条件集合
	 * @param isHave			满足条件是否有效，为true表示满足条件填充listview
	 * @return 
	 */
	@SuppressWarnings("unchecked")
	public MySimpleAdapterVariableTemplate getbindAdapter(Activity context,List list,ListView listView,int itemId,int[] r_id,String[] attributes,String ItemWhere,
			Map<Object, Integer> items,String where,List<Object> v,boolean isHave) throws Exception {
		List<HashMap<String,Object>> data =new ArrayList<HashMap<String,Object>>();
		//条件过滤过程
		for (Object object:list) {
			Field whereField = object.getClass().getDeclaredField(where);
			boolean whereb = whereField.isAccessible();
			whereField.setAccessible(true);
			Object wherefl = whereField.get(object);
			whereField.setAccessible(whereb);
			// Same filter as the MySimpleAdapter variant: a row is built only when membership of
			// the where value in v equals isHave.
			if (v.contains(wherefl)==isHave) {//如果isHave=true，则只获取v中存在的值
				LinkedHashMap<String,Object> item=new LinkedHashMap<String,Object>();
				for (String attname:attributes) {
					if (attname.indexOf(".")>0) {//处理子属性
						Object value=object;
						String[] attnameArrays=attname.split("\\W");
						for (String string:attnameArrays) {
							value=getValue(value, string);
						}
						item.put(attname, value);
					}else {
						Field field = object.getClass().getDeclaredField(attname);
						boolean b = field.isAccessible();
						field.setAccessible(true);
						char[] chars=field.getName().toCharArray();
						if (chars[0]>='a'&&chars[0]<='z') {
							chars[0]-=32;
						}
						String attrname="get"+new String(chars,0,chars.length);
						Object value;
						try {
							Method method=object.getClass().getMethod(attrname);
							value=method.invoke(object,null);
						} catch (Exception e) {
							value = field.get(object);//没有getter时直接读取属性
						}
						item.put(field.getName(), value);
						field.setAccessible(b);
					}
				}			
				data.add(item);
			}
		}
		// Only rows that passed the filter are handed to the variable-template adapter.
		return new MySimpleAdapterVariableTemplate(context,data,itemId,attributes,r_id,ItemWhere,items);
	}
	
	/**
	 * 根据实体类绑定数据
	 * @Method bindViewByTag 
	 * @param context
	 * @param obj
	 * @param views			view集合，绑定控件集合
	 * @param objName
	 */
	public void bindViewByTag(Activity context,Object obj,List<View> views,String objName) throws Exception {
		// A new MySimpleAdapterObject is created for every call, so nothing is kept between
		// bindings.
		new MySimpleAdapterObject().bindViewByTag(context, obj, views, objName);
	}
	
	/**
	 * 根据实体类绑定数据并自动隐藏绑定为空的控件
	 * @Method bindViewByTagAutoHideNull 
	 * @param context
	 * @param obj
	 * @param views
	 * @param objName
	 * @throws Exception
	 */
	public void bindViewByTagAutoHideNull(Activity context,Object obj,List<View> views,String objName) throws Exception {
		// Delegates like bindViewByTag, with empty-value hiding done by MySimpleAdapterObject.
		new MySimpleAdapterObject().bindViewByTagAutoHideNull(context, obj, views, objName);
	}
	
	/**
	 * 绑定图片
	 * @Method bindImageView 
	 * @param url	  图片相对地址(url)
	 * @param views	     绑定图像控件
	 */
	public void bindImageView(Activity context,String url,View views) throws Exception {
		// url is passed on unchanged to MySimpleAdapterObject.
		new MySimpleAdapterObject().bindImageView(context, url, views);
	}
	
	/**
	 * 绑定图片为背景
	 * @Method bindImageBackground 
	 * @param url			图片相对地址(url)
	 * @param views			绑定图像控件
	 */
	public void bindImageBackground(Activity context,String url,View views) throws Exception {
		new MySimpleAdapterObject().bindImageBackground(context, url, views);
	}
}
