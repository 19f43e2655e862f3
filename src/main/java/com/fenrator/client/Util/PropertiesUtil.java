/*
 * Reads and writes java.util.Properties files kept directly in the app's cache directory under a
 * caller-supplied file name.
 */
package com.fenrator.client.Util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

public class PropertiesUtil {

	/**
	 * 获取缓存目录下的properties文件
	 */
	public static final Properties getNetConfigProperties(Context context,
			String resName) {
		// Returns null when the file cannot be opened; if loading fails after opening, it returns
		// whatever entries were read so far.
		return _loadConfig(context, (context.getCacheDir()
				.getPath() + "/" + resName));
	}

	/**
	 * 把Properties集合对象写入到properties文件中
	 * 
	 * @param context
	 * @param fileName
	 * @param prop
	 * @throws IOException
	 */
	public static final void writeConfiguration(Context context,
			String fileName, Properties prop) throws IOException {
		// Creates the cache directory and an empty file first, so saveConfig opens an existing
		// path.
		File file=new File(context.getCacheDir().getPath());
		if (!file.exists()) {
			file.mkdirs();
		}
		File configFile = new File( context.getCacheDir()
				.getPath() + "/" + fileName);
		if (!configFile.exists()) {
			configFile.createNewFile();
		}
		saveConfig(context, configFile.getPath(), prop);
	}

	public final static Properties _loadConfig(Context context, String file) {
		Properties properties = null;
		try {

			FileInputStream s = new FileInputStream(file);
			properties = new Properties();
			properties.load(s);
		} catch (Exception e) {
		}
		return properties;
	}

	/**
	 * 
	 * @param classConext
	 * @param file
	 *            文件路径
	 * @param properties
	 *            Properties对象
	 */
	public static final void saveConfig(Context classConext, String file,
			Properties properties) {
		try {
			// Opening with append false truncates any earlier content, so an empty Properties
			// leaves the file empty. Write errors are printed, not thrown to the caller.
			FileOutputStream s = new FileOutputStream(file, false);
			Set<Object> keylist = properties.keySet();
			for (Object object : keylist) {
				properties.store(s, properties.get(object).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
