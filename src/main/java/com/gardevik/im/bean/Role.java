/*
 * An immutable role or role group with an id, a name, a type code and a member count, all set once
 * in the constructor.
 */
package com.gardevik.im.bean;

/**
 * 角色
 */
public class Role {

	private String id;
	private String name;
	/**
	 * type is text, so compare it with "1" or "0" as strings.
	 */
	private String type;
	private int count;//总数

	public Role(String id, String name, String type, int count) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		this.count = count;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** 类型：1为角色组，0为角色 */
	public String getType() {
		return type;
	}
}
