package com.fenrator.client.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 把字节写入文件，没有的上级目录一并创建
	 */
	public static void copyfile(byte[] bytes, File file) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file, false);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
