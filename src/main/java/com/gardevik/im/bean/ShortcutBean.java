/*
 * An immutable shortcut record with an id, an int headimg, a name, a target url, an image url and
 * a type code, all set once in the constructor.
 */
package com.gardevik.im.bean;

/**
 * 快捷方式
 */
public class ShortcutBean {

	private int id;
	/**
	 * An int, unlike img_url, which is a String path.
	 */
	private int headimg;
	private String name;
	private String url;
	private String img_url;
	private int type;

	public ShortcutBean(int id, int headimg, String name, String url,
			String img_url, int type) {
		super();
		this.id = id;
		this.headimg = headimg;
		this.name = name;
		this.url = url;
		this.img_url = img_url;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public int getHeadimg() {
		return headimg;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getImg_url() {
		return img_url;
	}

	public int getType() {
		return type;
	}
}
