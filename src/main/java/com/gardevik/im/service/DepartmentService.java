/*
 * Fetches organisation data by calling JNIAPI on a new background thread for each request, then
 * turns the XML replies into Department or Employee lists. The data covers frequent departments,
 * the user's own department and colleagues, organisation types, child departments and search
 * results. Each request method stores its callback in the shared mThreadCallback field before
 * making its call. onCallback parses the reply with SaxParse and MyDefaultHandler and forwards the
 * result, tagged with the numeric code it received, to whichever callback was stored last.
 * setFocusOrgNode stores no callback, and because the field is shared, overlapping requests report
 * to the most recently stored callback.
 */
package com.gardevik.im.service;

import android.util.Log;

import com.gardevik.im.bean.Department;
import com.gardevik.im.bean.Employee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DepartmentService implements ThreadCallback {
	private final String TAG = "IM";
	private SaxParse mSaxParse;
	private MyDefaultHandler mMyDefaultHandler;
	/**
	 * Callback of the latest request. Each request method overwrites it on its background thread,
	 * and onCallback reads it when a reply arrives.
	 */
	private ThreadCallback mThreadCallback;
	private JNIAPI mJNIAPI;
	
	/**
	 * Builds the parser, the handler whose node list onCallback reads, and the JNIAPI instance
	 * used by every request method.
	 */
	public DepartmentService() {
		if (mSaxParse == null) {
			mSaxParse = SaxParse.newInstance();
		}
		
		if (mMyDefaultHandler == null) {
			mMyDefaultHandler = new MyDefaultHandler();
		}
		if(mJNIAPI == null){
			mJNIAPI = JNIAPI.newInstance();
		}
	}
	
	/**
	 * Every request method follows this pattern: start a thread, store the callback, then call
	 * JNIAPI asking for numperpage items on page currentpage. Nothing is returned here; results
	 * come back through onCallback.
	 */
	public void getOftenDepartment(final int numperpage, final int currentpage, final ThreadCallback threadCallback) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Stored before the JNIAPI call, so the callback is already in place when the
				// reply is handled.
				mThreadCallback = threadCallback;
				mJNIAPI.getOftenDeparList(numperpage, currentpage);
			}
		}.start();
	}
	public void getMyDepAndUserList(final int numperpage, final int currentpage, final ThreadCallback threadCallback) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getMyDepAndUserList(numperpage, currentpage);
			}
		}.start();
	}
	
	public void getOrganizeTypeList(final int fromplatformid, final int fromuserid, final int numperpage, final int currentpage, final ThreadCallback threadCallback) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getOrganizeTypeList(fromplatformid, fromuserid, numperpage, currentpage);
			}
		}.start();
	}
	
	public void getOrganizeFirstNode(final int typeid, final int numperpage, final int currentpage, final ThreadCallback threadCallback) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getOrganizeFirstNode(typeid, numperpage, currentpage);
			}
		}.start();
	}
	
	public void getChildDepartment(final int nodeid, final int numperpage, final int currentpage, final ThreadCallback threadCallback) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.getChildDepartment(nodeid, numperpage, currentpage);
			}
		}.start();
	}
	
	public void searchDept(final String keyword, final int numperpage, final int currentpage, final ThreadCallback threadCallback) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.searchDept(keyword, numperpage, currentpage);
			}
		}.start();
	}
	
	/**
	 * No callback is stored, so any reply would go to the callback left by an earlier request.
	 */
	public void setFocusOrgNode(final int depid, final int leaf) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				mJNIAPI.setFocusOrgNode(depid, leaf);
			}
		}.start();
	}

	@Override
	public void onCallback(Object object, boolean success, int interfaceName) {
		// object.toString() serves both as the log text and as the XML to parse, so a null object
		// throws here before any case runs.
		Log.i(TAG, "xmlData = " + object.toString());
		String depid = null;
		String depname = null;
		List<Department> departmentlist = new ArrayList<Department>();
		List<Employee> employeelist = new ArrayList<Employee>();
		// interfaceName picks the parser. 1001, 1004, 1005 and 1017 build Department lists, 1002
		// builds an Employee list, and 1003 parses but forwards null. Any other code forwards
		// nothing.
		switch (interfaceName) {
		case 1001:
			try {
				mSaxParse.parse(object.toString(), mMyDefaultHandler);
				// Parsed nodes are told apart by which key they hold: a depts node supplies the
				// total count, and a dept node supplies one department.
				List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();
				// count comes from the depts node and applies to every dept node after it; dept
				// nodes before it get 0. Example: nodes {depts, count=12} then {dept, id=5,
				// name=A, leaf=1} yield Department(5, A, 1, 12).
				int count = 0;
				for (Map<String, String> xml : nodeList) {
					// 解析部门总数
					if (xml.get("depts") != null) {
						count = Integer.parseInt(xml.get("count").toString());
					}
					// 解析部门列表
					if (xml.get("dept") != null) {
						Department department = new Department(xml.get("id"), xml.get("name"),
								xml.get("leaf"), count);
						departmentlist.add(department);
					}
				}
				mThreadCallback.onCallback(departmentlist, success, 1001);
			} catch (Exception e) {
                // On any parse or number error the caller receives an empty list with the original
                // success flag, so success alone does not show that parsing worked.
                mThreadCallback.onCallback(new ArrayList<Object>(), success, 1001);
			}
			break;
		case 1002:
			try {
				mSaxParse.parse(object.toString(), mMyDefaultHandler);
				List<Map<String, String>> tempnodelist = mMyDefaultHandler.getNodeList();
				int usercount = 0;
				for (Map<String, String> map : tempnodelist) {
					// A mydept node sets the department id and name that are copied into every
					// user node after it.
					if (map.get("mydept") != null) {
						depid = map.get("id");
						depname = map.get("name");
					}

					if (map.get("users") != null && map.get("count") != null) {
						usercount = Integer.parseInt(map.get("count"));
					}

					if (map.get("user") != null) {
						Employee employee = new Employee(
								map.get("id"), map.get("name"),
								map.get("sex"), map.get("signature"),
								map.get("level"), usercount);
						employee.setDepid(depid);
						employee.setDepartmentname(depname);
						// 解析排序字段
						employee.setOrder(Integer.parseInt(map
								.get("order")));
						employee.setSuborder(Integer.parseInt(map
								.get("suborder")));
						// Joins the office number and the extension: workPhone 010 with subnumber
						// 88 gives 010-88. When only one is present it is used alone, and when
						// neither is present the work phone stays unset.
						if (map.get("workPhone") != null
								&& map.get("subnumber") != null) {
							employee.setWorkphone(map.get("workPhone")
									+ "-" + map.get("subnumber"));
						} else if (map.get("workPhone") != null
								&& map.get("subnumber") == null) {
							employee.setWorkphone(map.get("workPhone"));
						} else if (map.get("workPhone") == null
								&& map.get("subnumber") != null) {
							employee.setWorkphone(map.get("subnumber"));
						}
						employee.setMobilePhone(map.get("mobilePhone"));
						employee.setWorkemail(map.get("workemail"));
						// 解析归档判断字段
						if ("1".equals(map.get("isDirectUnder"))) {
							// 1为归档，用特殊字符标注
							employee.setDepartmentname(" ");
						} else {
							employee.setDepartmentname(map
									.get("departmentname"));
						}
						employee.setIsDirectUnder(map
								.get("isDirectUnder"));
						// 缺少任一限制字段时全部置为true
						if(map.get("isLmitCall") != null && map.get("isLimitedVPN") != null && map.get("isLimitedVUI") != null){
							employee.setLmitCall((map.get("isLmitCall")).equals("0"));//该员工限制线路电话
							employee.setLimitedVPN((map.get("isLimitedVPN")).equals("0"));// 该员工限制VPN
							employee.setLimitedVUI((map.get("isLimitedVUI")).equals("0"));// 该员工限制VUI
						}else{
							employee.setLmitCall(true);
							employee.setLimitedVPN(true);
							employee.setLimitedVUI(true);
						}
						employeelist.add(employee);
					}
				}
				mThreadCallback.onCallback(employeelist, success, 1002);
			} catch (Exception e) {
                mThreadCallback.onCallback(new ArrayList<Object>(), success, 1002);
			}
			break;
		case 1003:
			try {
				mSaxParse.parse(object.toString(), mMyDefaultHandler);
				mMyDefaultHandler.getNodeList();
				// The result passed on is null in both the normal and the error path, so the
				// caller learns only the success flag.
				Department department = null;
				mThreadCallback.onCallback(department, success, 1003);
			} catch (Exception e) {
				mThreadCallback.onCallback(null, success, 1003);
			}
			break;
		// 1004 parses the same depts and dept layout as 1001 and differs only in the code it
		// passes on.
		case 1004:
			try {
				mSaxParse.parse(object.toString(), mMyDefaultHandler);
				List<Map<String, String>> list = mMyDefaultHandler.getNodeList();
				int count = 0;
				for (Map<String, String> xml : list) {
					// 解析部门总数
					if (xml.get("depts") != null) {
						count = Integer.parseInt(xml.get("count").toString());
					}
					// 解析部门列表
					if (xml.get("dept") != null) {
						Department department1 = new Department(xml.get("id"), xml.get("name"),
								xml.get("leaf"), count);
						departmentlist.add(department1);
					}
			}
				mThreadCallback.onCallback(departmentlist, success, 1004);
			} catch (Exception e) {
				mThreadCallback.onCallback(new ArrayList<Object>(), success, 1004);
			}
			break;
	// 1005 and 1017 also use the depts and dept parsing of 1001, each reporting its own code.
	case   1005:
		try {
			departmentlist.clear();
			mSaxParse.parse(object.toString(), mMyDefaultHandler);
			List<Map<String, String>> nodelist = mMyDefaultHandler.getNodeList();
			int count  = 0;
			for(Map<String,String> node :nodelist){
		// 解析部门总数
				if (node.get("depts") != null) {
					count = Integer.parseInt(node.get("count").toString());
				}
				// 解析部门列表
				if (node.get("dept") != null) {
					Department department = new Department(node.get("id"), node.get("name"),
							node.get("leaf"), count);
					departmentlist.add(department);
				}			
	}
			mThreadCallback.onCallback(departmentlist, success, 1005);
		} catch (Exception e) {
			mThreadCallback.onCallback(new ArrayList<Object>(), success, 1005);
		}
		break;
	case   1017:
		try {
			departmentlist.clear();
			mSaxParse.parse(object.toString(), mMyDefaultHandler);
			List<Map<String, String>> nodelist = mMyDefaultHandler.getNodeList();
			int count  = 0;
			for(Map<String,String> node :nodelist){
		// 解析部门总数
				if (node.get("depts") != null) {
					count = Integer.parseInt(node.get("count").toString());
				}
				// 解析部门列表
				if (node.get("dept") != null) {
					Department department = new Department(node.get("id"), node.get("name"),
							node.get("leaf"), count);
					departmentlist.add(department);
				}			
	}
			mThreadCallback.onCallback(departmentlist, success, 1017);
		} catch (Exception e) {
			mThreadCallback.onCallback(new ArrayList<Object>(), success, 1017);
		}
		break;
	default:
		break;
	}
		// Called after every case, including unmatched codes and the error paths, and only after
		// the result has been forwarded.
		mMyDefaultHandler.onDestroy();
	}
}
