/*
 * Runs discussion-group requests on worker threads through JNIAPI and sorts the replies in
 * onCallback by interface number, then hands parsed results to whichever group screens are
 * registered in ActivityManagerUtil. Request 1042, the discussion list, sends the cached MD5 for
 * the platform. When the reply carries only an MD5 marker, the cached XML is reused instead. When
 * the reply carries fresh XML, it is saved to GroupxmlService before parsing. The platform and
 * discussion ids used as the cache key are fields written by the last getDiscuList call, so
 * replies are tied to the most recent request rather than to their own.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.util.Log;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.GroupXml;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.NetworkUtil;
import com.gardevik.im.view.GroupAddOrEditActivity;
import com.gardevik.im.view.GroupApprovalActivity;
import com.gardevik.im.view.GroupListActivity;
import com.gardevik.im.view.GroupManagerActivity;
import com.gardevik.im.view.GroupMemberActivity;
import com.gardevik.im.view.GroupSearchActivity;
import com.gardevik.im.view.MainTabActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiscussService implements ThreadCallback{
	
	/**
	 * Shared through the ActivityManagerUtil registry under "GroupxmlService", so every
	 * DiscussService reads and writes the same XML cache.
	 */
	private GroupxmlService mGroupxmlService;

	private SaxParse mSaxParse;
	
	private MyDefaultHandler mMyDefaultHandler;
	
	private JNIAPI mJNIAPI;
	
	/**
	 * Written by every request thread; each new request overwrites the callback of the previous
	 * one.
	 */
	private ThreadCallback mThreadCallback;
	
	/**
	 * Together with mDiscuId, forms the cache key that onCallback uses when it stores a fresh
	 * reply.
	 */
	private int mPlatId;
	
	private int mDiscuId;
	
	private final String TAG = "IM";
	
	public DiscussService(Context context)
	{
		// Reuses the registered cache if one exists; otherwise it creates one and registers it, so
		// later instances share it.
		mGroupxmlService = (GroupxmlService) ActivityManagerUtil.getObject("GroupxmlService");
		
		if(mGroupxmlService == null)
		{
			mGroupxmlService = new GroupxmlService(context);
			ActivityManagerUtil.putObject("GroupxmlService", mGroupxmlService);
		}
		
		if(mSaxParse == null)
		{
			mSaxParse = SaxParse.newInstance();
		}
		
		if(mMyDefaultHandler == null)
		{
			mMyDefaultHandler = new MyDefaultHandler();
		}
		
		if(mJNIAPI == null)
		{
			mJNIAPI = JNIAPI.newInstance();
		}
		
	}
	
	
	/**
	 * Runs on a new thread and returns at once; the result arrives later through onCallback with
	 * interface 1042.
	 */
	public void getDiscuList(final int platId,final ThreadCallback threadCallback){
		
		new Thread()
		{
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				
				mPlatId = platId;
				// Discussion id 0 marks the list request, so a fresh list reply is saved under
				// (platId, 0, 1042).
				mDiscuId = 0;
				// Sends the cached MD5 for this list so the server can answer with just an MD5
				// marker when nothing changed.
				mJNIAPI.getDiscuList(platId,mGroupxmlService.getMd5ById(platId, 0, 0, 1042));
			};
		}.start();
	}
	
	/**
	 * This request and the ones below only store the callback and forward their arguments to
	 * JNIAPI on a new thread, without touching the cache fields.
	 */
	public void editDiscuName(final int platId,final int discuId,final String name,final ThreadCallback threadCallback)
	{
		new Thread()
		{
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.editDiscuName(platId, discuId, name);
			};
		}.start();
	}
	
	public void deleteDiscumember(final int platId,final int discuId,final String userids,final ThreadCallback threadCallback)
	{
		new Thread()
		{
			public void run() {
				super.run();
				
				mThreadCallback = threadCallback;
				mJNIAPI.deleteDiscumember(platId, discuId, userids);
			};
		}.start();
	}
	
	public void inviteDiscuMember(final int platId,final int discuId,final String useris,final ThreadCallback threadCallback)
	{
		new Thread()
		{
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				
				mJNIAPI.inviteDiscuMember(platId, discuId, useris);
			};
		}.start();
	}
	
	public void discuAgreeJoinRequest(final int platId,final int discuId,final int type,final ThreadCallback threadCallback)
	{
		new Thread()
		{
			public void run() {
				super.run();
				
				mThreadCallback = threadCallback;
				
				mJNIAPI.discuAgreeJoinRequest(platId, discuId, type);
			};
		}.start();
	}
	
	public void exitDiscu(final int platId,final int discuId,final ThreadCallback threadCallback)
	{
		new Thread()
		{
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				
				mJNIAPI.exitDiscu(platId, discuId);
			};
		}.start();
	}


	/**
	 * Runs on whatever thread JNIAPI uses to report back; data is turned into a string, and a null
	 * becomes the empty string, which takes neither cache branch.
	 */
	@Override
	public void onCallback(Object data, boolean success, int interfaceName) {
		
		Log.i(TAG, "xmlData = "+data);
		
		String xmlData="";
		
		if(data!=null){
			xmlData = data.toString();
		}
		
		List<Map<String, String>> nodeList = null;
		
		GroupBean list = null;
		
		String info = null;
		
		// An MD5 marker with no XML payload means the cached copy is current: only 1042 reloads
		// it, and every other interface gets null, so nothing is dispatched.
		if(NetworkUtil.isReturnXml(xmlData)==null&&xmlData.contains("md5"))
		{
			
			switch (interfaceName) {
			case 1042:
				// Reads the cache by Constants.currentOrgid, while saving uses mPlatId, so the two
				// ids must match for the cached list to be found.
				xmlData = mGroupxmlService.getXmlById(Constants.currentOrgid, 0, 0, 1042);
				break;

			default:
				xmlData = null;
				break;
			}
		}else if(xmlData.contains("md5")&&NetworkUtil.isReturnXml(xmlData)!=null)
		{
			
			// Fresh XML is stored with the value isReturnXml extracted, then parsing continues on
			// that same XML below.
			mGroupxmlService.save(new GroupXml(mPlatId, mDiscuId, NetworkUtil.isReturnXml(xmlData), xmlData,0,interfaceName));
		}
		
		if(xmlData!=null){
			switch (interfaceName) {
			
			case 1042:
				
				try {
					// The handler is reused for every parse; getNodeList returns the flat list of
					// element maps from the latest parse.
					mSaxParse.parse(xmlData, mMyDefaultHandler);
					nodeList = mMyDefaultHandler.getNodeList();
					
					List<GroupBean> grouplist = new ArrayList<GroupBean>();
					if(nodeList != null)
					{
						// Maps arrive in document order, and one GroupBean is built across several
						// maps. For example, {DiscuInfo, userCount=3}, {Id=7}, {Name=A} and
						// {CreUId=u1} give one bean with id 7, name A and userCount 3.
						for(Map<String ,String> map : nodeList)
						{
							if(map.get("result")!=null&&map.get("count")!=null)
							{
								Integer.parseInt(map.get("count"));
							}
							
							// A DiscuInfo map starts a new bean and drops any unfinished one that
							// had no CreUId.
							if(map.get("DiscuInfo")!=null)
							{
								list = new GroupBean();
								if(map.get("userCount")!=null)
								{
									list.setUserCount(Integer.parseInt(map.get("userCount")));
								}
							}
							// Maps that come before the first DiscuInfo, or after a finished bean,
							// are skipped.
							if(list == null)
							{
								continue;
							}
							if(map.get("Id")!=null)
							{
								list.setId(Integer.parseInt(map.get("Id")));
							}
							
							if(map.get("Name")!=null)
							{
								list.setName(map.get("Name"));
							}
							
							if(map.get("ReceiveType")!=null)
							{
								list.setReceiveType(Integer.parseInt(map.get("ReceiveType")));
							}
							
							if(map.get("CreUId")!=null)
							{
								// CreUId closes the bean: it is added to the list with type 2 when
								// the creator is the current user, otherwise 0, and the slot is
								// cleared for the next group.
								list.setMemberType(map.get("CreUId").equals(Constants.currentUserid)?2:0);//0代表成员 2代表管理员
								
								grouplist.add(list);
								list = null;
							}
						}
					}
					
					// The same list goes to both the tab screen and the list screen, and each gets
					// it only if it is registered.
					MainTabActivity mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
					if(mMainTabActivity != null)
					{
						mMainTabActivity.onCallback(grouplist, success, 1042);
					}
					
					GroupListActivity mGroupListActivity = (GroupListActivity) ActivityManagerUtil.getObject("GroupListActivity");
					if(mGroupListActivity != null)
					{
						mGroupListActivity.onCallback(grouplist, success, 1042);
					}
					
				} catch (Exception e) {
					// On any parse failure only the list screen is told, and it receives null
					// instead of a list.
					GroupListActivity m = (GroupListActivity) ActivityManagerUtil.getObject("GroupListActivity");
					if(m != null)
					{
						m.onCallback(null, success, 1042);
					}
					
					e.printStackTrace();
				}
				
				break;
			case 1044:
				
				// Parsing happens only when the member screen is registered; otherwise the reply
				// is dropped.
				GroupMemberActivity mGroupMemberActivity = (GroupMemberActivity) ActivityManagerUtil.getObject("GroupMemberActivity");
				if(mGroupMemberActivity != null)
				{
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						
						if(nodeList != null)
						{
							for(Map<String ,String> map : nodeList)
							{
								// If several maps carry "ret", the last one wins; info stays null
								// when none does.
								if(map.get("ret")!=null)
								{
									info = map.get("ret");
								}
							}
						}
						
						mGroupMemberActivity.onCallback(info, success, 1044);
					} catch (Exception e) {
						// A parse failure is reported to the screen as the code "1".
						mGroupMemberActivity.onCallback("1", success, 1044);
						e.printStackTrace();
					}
				}
				
				break;
				
			// The cases for 1045, 1046, 1047 and 1050 follow the same pattern as 1044, each for
			// its own screen.
			case 1045:
				
				GroupManagerActivity mGroupManagerActivity = (GroupManagerActivity) ActivityManagerUtil.getObject("GroupManagerActivity");
				if(mGroupManagerActivity!=null)
				{
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						
						if(nodeList != null)
						{
							for(Map<String ,String> map : nodeList)
							{
								if(map.get("ret")!=null)
								{
									info = map.get("ret");
								}
							}
						}
						
						mGroupManagerActivity.onCallback(info, success, 1045);
					} catch (Exception e) {
						mGroupManagerActivity.onCallback("1", success, 1045);
						e.printStackTrace();
					}
				}
				
				break;
				
			case 1046:
				
				GroupSearchActivity mGroupSearchActivity = (GroupSearchActivity) ActivityManagerUtil.getObject("GroupSearchActivity");
				if(mGroupSearchActivity != null)
				{
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						
						if(nodeList != null)
						{
							for(Map<String ,String> map : nodeList)
							{
								if(map.get("ret")!=null)
								{
									info = map.get("ret");
								}
							}
						}
						
						mGroupSearchActivity.onCallback(info, success, 1046);
					} catch (Exception e) {
						mGroupSearchActivity.onCallback("1", success, 1046);
						e.printStackTrace();
					}
				}
				
				break;
				
			case 1047:
				
				GroupAddOrEditActivity mGroupAddOrEditActivity = (GroupAddOrEditActivity) ActivityManagerUtil.getObject("GroupAddOrEditActivity");
				if(mGroupAddOrEditActivity != null)
				{
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						
						if(nodeList != null)
						{
							for(Map<String ,String> map : nodeList)
							{
								if(map.get("ret")!=null)
								{
									info = map.get("ret");
								}
							}
						}
						
						mGroupAddOrEditActivity.onCallback(info, success, 1047);
					} catch (Exception e) {
						mGroupAddOrEditActivity.onCallback("1", success, 1047);
						e.printStackTrace();
					}
				}
				
				break;
				
			case 1050:
				
				GroupApprovalActivity mGroupApprovalActivity = (GroupApprovalActivity) ActivityManagerUtil.getObject("GroupApprovalActivity");
				if(mGroupApprovalActivity != null)
				{
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						
						if(nodeList != null)
						{
							for(Map<String ,String> map : nodeList)
							{
								if(map.get("ret")!=null)
								{
									info = map.get("ret");
								}
							}
						}
						
						mGroupApprovalActivity.onCallback(info, success, 1050);
					} catch (Exception e) {
						mGroupApprovalActivity.onCallback("1", success, 1050);
						e.printStackTrace();
					}
				}
				
				break;

			default:
				break;
			}
			
		}
	}

	
}
