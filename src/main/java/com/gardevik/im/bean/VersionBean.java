/*
 * Client version info filled through setters after the no-argument constructor; every field stays
 * null until it is set.
 */
package com.gardevik.im.bean;

/**
 * 客户端版本信息
 */
public class VersionBean {

	private String downPath;//下载地址
	private String versionAgreeSn;//协议版本号
	private String versionInfo;//更新说明
	/**
	 * The version numbers are stored as text; nothing here parses or compares them.
	 */
	private String versionSn;//版本号

	public VersionBean() {
		super();
	}

	public void setDownPath(String downPath) {
		this.downPath = downPath;
	}

	public String getVersionAgreeSn() {
		return versionAgreeSn;
	}

	public void setVersionAgreeSn(String versionAgreeSn) {
		this.versionAgreeSn = versionAgreeSn;
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	public String getVersionSn() {
		return versionSn;
	}

	public void setVersionSn(String versionSn) {
		this.versionSn = versionSn;
	}
}
