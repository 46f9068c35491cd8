/*
 * Serializable wrapper that carries an Employee list between activities; serializing it works only
 * if the list and each Employee are serializable too.
 */
package com.gardevik.im.widget;

import java.io.Serializable;
import java.util.List;

import com.gardevik.im.bean.Employee;

/**
 * 在Activity之间传递人员列表
 */
public class ContactsTransportObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Employee> list;

	public ContactsTransportObject(List<Employee> list) {
		super();
		this.list = list;
	}

	public List<Employee> getList() {
		return list;
	}
}
