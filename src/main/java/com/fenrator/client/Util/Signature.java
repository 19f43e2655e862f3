package com.fenrator.client.Util;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：除sign外的全部参数按名称排序拼成name=value&...，再以KeyUtil.sign做DES固定加密
 */
public class Signature {

	public static String getSignatureByDES(Map<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
			if (!"sign".equals(e.getKey())) {
				sb.append(e.getKey()).append('=').append(String.valueOf(e.getValue())).append('&');
			}
		}
		try {
			return DesUtil.encryptFixed(sb.toString(), KeyUtil.sign);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
