/*
 * An immutable cache entry holding one XML response for a group. It is keyed by platform id, group
 * id, group type and request number, and an md5 string is stored beside the XML.
 */
package com.gardevik.im.bean;

/**
 * 群/讨论组接口返回的xml缓存
 */
public class GroupXml {

	private int platid;
	private int groupid;
	/**
	 * Stored as given; nothing here computes it or checks it against xml.
	 */
	private String md5;
	private String xml;
	private int grouptype;
	private int requesttype;//接口号

	public GroupXml(int platid, int groupid, String md5, String xml,
			int grouptype, int requesttype) {
		super();
		this.platid = platid;
		this.groupid = groupid;
		this.md5 = md5;
		this.xml = xml;
		this.grouptype = grouptype;
		this.requesttype = requesttype;
	}

	public int getPlatid() {
		return platid;
	}

	public int getGroupid() {
		return groupid;
	}

	public String getMd5() {
		return md5;
	}

	public String getXml() {
		return xml;
	}

	public int getGrouptype() {
		return grouptype;
	}

	public int getRequesttype() {
		return requesttype;
	}
}
