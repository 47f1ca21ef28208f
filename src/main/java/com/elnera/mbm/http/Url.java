package com.elnera.mbm.http;

public class Url {

	public final static Integer SERVER_PORT = 8001;

	/**
	 * 根据服务器的地址域名以及端口号生成uri
	 */
	public static String getUri(String uri) {
		return getUri(uri, 8002);
	}

	public static String getUri(String uri, int servePort) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append("user.server.example").append(":").append(servePort);
		sb.append(uri);
		return sb.toString();
	}
	
	public static String getShareUri(String uri, int servePort) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append("share.server.example").append(":").append(servePort);
		sb.append(uri);
		return sb.toString();
	}

}
