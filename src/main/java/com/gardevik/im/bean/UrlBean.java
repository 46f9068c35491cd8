/*
 * Shortcut software info with a name, a url, an icon path and a type. Only url and img_url can be
 * replaced after construction; name and type are fixed.
 */
package com.gardevik.im.bean;

/**
 * 快捷方式软件信息
 */
public class UrlBean {

	private String name;
	private String url;
	private String img_url;//本地图标路径
	/**
	 * type is text, not an int code as in ShortcutBean.
	 */
	private String type;

	public UrlBean(String name, String url, String img_url, String type) {
		super();
		this.name = name;
		this.url = url;
		this.img_url = img_url;
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}
}
