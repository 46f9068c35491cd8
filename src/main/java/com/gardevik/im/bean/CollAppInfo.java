/*
 * One workbench light app. It is built either from a locally saved row, with id, headimg and type,
 * or from a server entry that lacks those three. count is the only field that can change after
 * construction, through setCount.
 */
package com.gardevik.im.bean;

/**
 * 工作台轻应用
 */
public class CollAppInfo {

	private int id;
	private int headimg;
	private String appModuleSign;//应用标识
	private String appName;
	private String url;
	private String iconUrl;//本地图标路径
	private String countUrl;//获取待办数量的地址
	private int type;
	/**
	 * Starts at 0 in both constructors until setCount is called.
	 */
	private int count;//待办数量

	/**
	 * 本地保存的应用
	 */
	public CollAppInfo(int id, int headimg, String appModuleSign, String appName,
			String url, String iconUrl, String countUrl, int type) {
		super();
		this.id = id;
		this.headimg = headimg;
		this.appModuleSign = appModuleSign;
		this.appName = appName;
		this.url = url;
		this.iconUrl = iconUrl;
		this.countUrl = countUrl;
		this.type = type;
	}

	/**
	 * 服务器返回的应用
	 */
	public CollAppInfo(String appModuleSign, String appName, String url,
			String iconUrl, String countUrl) {
		// id, headimg and type stay 0 for server entries.
		super();
		this.appModuleSign = appModuleSign;
		this.appName = appName;
		this.url = url;
		this.iconUrl = iconUrl;
		this.countUrl = countUrl;
	}

	public int getId() {
		return id;
	}

	public int getHeadimg() {
		return headimg;
	}

	public String getAppModuleSign() {
		return appModuleSign;
	}

	public String getAppName() {
		return appName;
	}

	public String getUrl() {
		return url;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getCountUrl() {
		return countUrl;
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
