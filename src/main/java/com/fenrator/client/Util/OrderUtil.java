/*
 * Sorts a list in place by the string form of one named field read through reflection, ascending
 * or descending, and returns the same list object.
 */
package com.fenrator.client.Util;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 排序集合中的对象的工具类
 */
public class OrderUtil {
	/**
	 * 按照指定字段，升序排序集合中的对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> List orderList(List list, final String propertyName) {
		// Values compare as strings, so numbers sort lexically: 10 comes before 9 because '1' is
		// less than '9'.
		Collections.sort(list, new Comparator<T>() {
			public int compare(T o1, T o2) {
				String v1 = "";
				String v2 = "";
				try {
					// Only fields declared on each object's own class are found; an inherited
					// field counts as missing.
					Field f1 = o1.getClass()
							.getDeclaredField(propertyName);
					Field f2 = o2
							.getClass().getDeclaredField(propertyName);
					boolean flag1 = f1.isAccessible();
					boolean flag2 = f2.isAccessible();
					f1.setAccessible(true);
					f2.setAccessible(true);
					v1 = f1.get(o1) == null ? "" : f1.get(o1).toString();
					v2 = f2.get(o2) == null ? "" : f2.get(o2).toString();
					f1.setAccessible(flag1);
					f2.setAccessible(flag2);
				} catch (Exception e) {

				}
				// A null value counts as "", so it sorts first; a field missing on either object
				// leaves both "", so the two count as equal.
				return v1.compareTo(v2);
			}
		});
		return list;
	}

	/**
	 * 按照指定字段，逆序排序集合中的对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> List orderListDESC(List list, final String propertyName) {
		// The same comparison with its operands swapped, so null values sort last;
		// Collections.sort is stable, so equal values keep their input order.
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				String v1 = "";
				String v2 = "";
				try {
					Field f1 = o1.getClass()
							.getDeclaredField(propertyName);
					Field f2 = o2
							.getClass().getDeclaredField(propertyName);
					boolean flag1 = f1.isAccessible();
					boolean flag2 = f2.isAccessible();
					f1.setAccessible(true);
					f2.setAccessible(true);
					v1 = f1.get(o1) == null ? "" : f1.get(o1).toString();
					v2 = f2.get(o2) == null ? "" : f2.get(o2).toString();
					f1.setAccessible(flag1);
					f2.setAccessible(flag2);
				} catch (Exception e) {

				}
				return v2.compareTo(v1);
			}

		});

		return list;
	}
}
