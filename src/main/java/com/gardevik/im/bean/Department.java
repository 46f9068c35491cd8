/*
 * Holds one department node: id, name, leaf marker kept as text, child count, an optional platform
 * id and a parent id. Two constructors differ only in the platform id, and the parent id is set
 * through its setter alone.
 */
package com.gardevik.im.bean;

public class Department {
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}


	private String platformid;

	private String parentId;

	private String depname;

	private String depid;
	private int leafcount;
	public String getLeaf() {
		return leaf;
	}

	private String leaf;

	public Department(String platformid,String depid,String department_name, String leaf,int leafcount) {
		super();
		this.platformid = platformid;
		this.depid=depid;
		this.depname = department_name;
		this.leaf = leaf;
		this.leafcount = leafcount;
	}

	/**
	 * Leaves platformid null, so getPlatformid returns null for objects built this way.
	 */
	public Department(String depid,String department_name, String leaf,int leafcount)
	{
		super();

		this.depid=depid;
		this.depname = department_name;
		this.leaf = leaf;
		this.leafcount = leafcount;
	}


	public String getPlatformid() {
		return platformid;
	}

	public String getDepid() {
		return depid;
	}


	public String getDepname() {
		return depname;
	}

	/**
	 * Returns the leafcount passed to the constructor; no setter changes it afterwards.
	 */
	public int getCount(){
		return leafcount;
	}
}
