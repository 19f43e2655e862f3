package com.fenrator.client.Util;

/*** 
 * 公共访问链接类
 * @ClassName: URLUtil 
 */
public class URLUtil {
	/**
	 * 域名地址
	 */
	public static final String DomainName="http://www.app-host.example/client_app";
	/**
	 * 返回域名
	 * @Method getDomainName 
	 * @return
	 */
	public static final String getDomainName() {
		// Same value as the DomainName constant.
		return DomainName;
	}
}
