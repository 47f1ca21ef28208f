/*
 * Builds absolute HTTP addresses for the API and share servers by joining the scheme, a fixed
 * host, a port and a path, and supplies the upload base address.
 */
package com.elnera.mbm.http;

public class Url {

	public final static Integer SERVER_PORT = 8001;

	/**
	 * 根据服务器的地址域名以及端口号生成uri
	 */
	public static String getUri(String uri) {
		// The one-argument form always uses port 8002, so callers pass only a path whose
		// placeholders they fill in afterwards.
		return getUri(uri, 8002);
	}

	public static String getUri(String uri, int servePort) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append("user.server.example").append(":").append(servePort);
		sb.append(uri);
		return sb.toString();
	}
	
	/** 文件上传地址，默认阿里云OSS，可由设置 mbm.uploadUrl 指向别的存储 */
	public static String getUploadUri() {
		// Returns the mbm.uploadUrl system property when it is set, otherwise a fixed default.
		return System.getProperty("mbm.uploadUrl", "https://oss.aliyuncs.com");
	}

	public static String getShareUri(String uri, int servePort) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append("share.server.example").append(":").append(servePort);
		sb.append(uri);
		return sb.toString();
	}

}
