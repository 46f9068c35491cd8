/*
 * Writes a multipart/form-data body over a stream. Per file, call startFile, then write as often
 * as needed, then endFile; call close once after the last file. createBoundary makes the boundary
 * and createConnection sets the matching Content-Type header, so the same string must go to both
 * createConnection and the constructor.
 */
package com.gardevik.im.service;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * multipart/form-data 请求体输出流
 * 
 */
public class MultiPartFormOutputStream {

	private static final String NEWLINE = "\r\n";

	private static final String PREFIX = "--";

	/** 输出流 */
	private DataOutputStream out;

	/** 分隔符 */
	private String boundary;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		this.out = new DataOutputStream(os);
		this.boundary = boundary;
	}

	/**
	 * 写入文件部分的头，之后用write写文件内容，再调用endFile
	 * 
	 * @param name
	 *            表单字段名
	 * @param mimeType
	 *            文件类型
	 * @param fileName
	 *            文件名
	 * @throws IOException
	 */
	public void startFile(String name, String mimeType, String fileName) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Each part opens with "--", the boundary and CRLF.
		sb.append(PREFIX).append(boundary).append(NEWLINE);
		sb.append("Content-Disposition: form-data; name=\"").append(name)
				.append("\"; filename=\"").append(fileName).append("\"").append(NEWLINE);
		sb.append("Content-Type: ").append(mimeType).append(NEWLINE);
		// A blank line ends the part headers; without it the first content bytes would be read as
		// a header.
		sb.append(NEWLINE);
		// Headers are encoded as UTF-8, so non-ASCII file names pass as raw bytes. name and
		// fileName are inserted as they are, so they must not contain a double quote or CRLF.
		out.write(sb.toString().getBytes("UTF-8"));
	}

	/**
	 * 写入文件内容
	 */
	public void write(byte[] data, int offset, int length) throws IOException {
		out.write(data, offset, length);
	}

	/**
	 * 文件内容结束
	 */
	public void endFile() throws IOException {
		// This CRLF belongs to the delimiter that comes before the next boundary, so it is needed
		// even for an empty file.
		out.writeBytes(NEWLINE);
		out.flush();
	}

	/**
	 * 写入结束分隔符并关闭
	 */
	public void close() throws IOException {
		// The final delimiter is "--" + boundary + "--"; closing also closes the underlying
		// stream, so no more parts can follow.
		out.writeBytes(PREFIX + boundary + PREFIX + NEWLINE);
		out.flush();
		out.close();
	}

	/**
	 * 生成分隔符
	 */
	public static String createBoundary() {
		// Twenty dashes plus the current time in hex; for example, 255 ms gives the suffix "ff".
		// Two calls in the same millisecond give the same boundary.
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	}

	/**
	 * 创建连接
	 * 
	 * @param url
	 *            地址
	 * @param method
	 *            请求类型 GET/POST
	 * @param boundary
	 *            分隔符，上传文件时设置multipart请求头，为null时不设置
	 * @return
	 * @throws IOException
	 */
	public static URLConnection createConnection(URL url, String method, String boundary) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		if (boundary != null) {
			// Set only when a body will be sent; with a null boundary there is no multipart header
			// and no output.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		}
		return conn;
	}
}
