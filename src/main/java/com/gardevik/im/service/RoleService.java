/*
 * Requests a page of roles through the native API and turns the XML reply into Role objects for a
 * caller. getRoles keeps the caller's callback and sends the request; onCallback, on code 10050,
 * parses the reply with the shared SAX handler, builds a Role per item node and hands the list to
 * that callback.
 */
package com.gardevik.im.service;

import com.gardevik.im.bean.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoleService implements ThreadCallback {
	private JNIAPI mJNIAPI;
	private SaxParse mSaxParse;
	private MyDefaultHandler mMyDefaultHandler;
	private ThreadCallback mThreadCallback;
    public RoleService() {
		if (mSaxParse == null) {
			mSaxParse = SaxParse.newInstance();
		}
		if (mMyDefaultHandler == null) {
			mMyDefaultHandler = new MyDefaultHandler();
		}
		if (mJNIAPI == null) {
			mJNIAPI = JNIAPI.newInstance();
		}
    }
    public void getRoles(int roleid, int numperpage,int currentpage,ThreadCallback threadCallback){
    	mThreadCallback = threadCallback;
    	mJNIAPI.getRoles(roleid,numperpage,currentpage);
    }
	@Override
	public void onCallback(Object obj, boolean result, int interfaceName) {
		List<Role> list = new ArrayList<Role>();
		switch (interfaceName) {
		case 10050://查询角色
			list.clear();
			try {
				mSaxParse.parse(obj.toString(), mMyDefaultHandler);
				List<Map<String, String>> nodeList = mMyDefaultHandler.getNodeList();
				int count = 0;
				Role role = null;
				for (Map<String, String> map : nodeList) {
					if(map.get("items") != null){
						// The count from the items node is given to each later item; items seen
						// before it get 0.
						count = Integer.parseInt(map.get("count").toString());
					}
					if(map.get("item") != null){
						role = new Role(map.get("id"), map.get("name"), 
								map.get("type"), count);
						list.add(role);
					}
				}
				mThreadCallback.onCallback(list, result, 10050);
			} catch (Exception e) {
				// Any failure yields an empty list, with the original result flag.
				mThreadCallback.onCallback(new ArrayList<Role>(), result, 10050);
			}
			break;
		}
		mMyDefaultHandler.onDestroy();
	}
}
