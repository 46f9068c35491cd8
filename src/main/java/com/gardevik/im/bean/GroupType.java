/*
 * A mutable id/name pair for a group category, filled through setters after the no-argument
 * constructor.
 */
package com.gardevik.im.bean;

/**
 * 群分类
 */
public class GroupType {

	private int id;
	private String name;

	public GroupType() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
