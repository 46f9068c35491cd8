/*
 * Connects the group screens of the chat client to a native API and turns its XML replies into
 * beans. Each public request method starts a thread that stores the caller's callback in a shared
 * field, and for list, info and member requests also the platform and group ids, then calls a
 * JNIAPI method. onCallback takes XML text with a request code. It caches replies keyed by md5,
 * parses the flat node list from the SAX handler, and passes results to the activities registered
 * in ActivityManagerUtil or to the stored callback. Code 1037 carries group events, which are
 * stored, turned into notices and sent to every open group screen.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.util.Log;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.Employee;
import com.gardevik.im.bean.GroupBean;
import com.gardevik.im.bean.GroupEvent;
import com.gardevik.im.bean.GroupType;
import com.gardevik.im.bean.GroupXml;
import com.gardevik.im.bean.TalkHistory;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.NetworkUtil;
import com.gardevik.im.util.Util;
import com.gardevik.im.view.ConversationActivity;
import com.gardevik.im.view.GroupAddOrEditActivity;
import com.gardevik.im.view.GroupApprovalActivity;
import com.gardevik.im.view.GroupInfoActivity;
import com.gardevik.im.view.GroupListActivity;
import com.gardevik.im.view.GroupManagerActivity;
import com.gardevik.im.view.GroupMemberActivity;
import com.gardevik.im.view.GroupRefuseReasonActivity;
import com.gardevik.im.view.GroupSearchActivity;
import com.gardevik.im.view.MainTabActivity;
import com.gardevik.im.view.R;
import com.gardevik.im.view.TalkActivity;
import com.gardevik.im.view.TalkHistoryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements ThreadCallback so getGroupInfo and getGroupUserList can replay cached XML through
 * onCallback, the same method that parses replies for every request code.
 */
public class GroupService implements ThreadCallback {
	private final String TAG = "IM";
	/**
	 * Used by groupMsgContent to load the localized format strings for group event text.
	 */
	private Context context;
	private SaxParse mSaxParse;
	private MyDefaultHandler mMyDefaultHandler;
	private JNIAPI mJNIAPI;
	private String mJoinId;
	/**
	 * Holds the callback set by whichever request thread ran last. The 1027 and 1036 branches and
	 * the 1008 failure path call it, and the 1027 and 1008 branches check whether its class is
	 * TalkActivity.
	 */
	private ThreadCallback mThreadCallback;
	private GrouptypeService mGrouptypeService;
	private GroupxmlService mGroupxmlService;
	/**
	 * Platform and group ids of the last list, info or member-list request. onCallback uses them
	 * as the key when it saves a GroupXml and when it reads or writes the announcement read mark.
	 * Other requests leave them unchanged.
	 */
	private int mPlatId = 0;
	private int mGroupId = 0;
	/**
	 * Stores the group events that the 1037 branch keeps for the approval list.
	 */
	private GroupapproveService mGroupapproveService;

	/**
	 * Each of the three storage services is looked up in the ActivityManagerUtil registry and
	 * created and registered only when absent, so all GroupService instances share one object per
	 * registry key.
	 */
	public GroupService(Context context) {
		this.context = context;
		mGrouptypeService = (GrouptypeService) ActivityManagerUtil.getObject("GrouptypeService");
		if (mGrouptypeService == null) {
			mGrouptypeService = new GrouptypeService(context);
			ActivityManagerUtil.putObject("GrouptypeService", mGrouptypeService);
		}
		mGroupxmlService = (GroupxmlService) ActivityManagerUtil.getObject("GroupxmlService");
		if (mGroupxmlService == null) {
			mGroupxmlService = new GroupxmlService(context);
			ActivityManagerUtil.putObject("GroupxmlService", mGroupxmlService);
		}
		mGroupapproveService = (GroupapproveService) ActivityManagerUtil.getObject("GroupapproveService");
		if (mGroupapproveService == null) {
			mGroupapproveService = new GroupapproveService(context);
			ActivityManagerUtil.putObject("GroupapproveService", mGroupapproveService);
		}
		// The fields are null in a new instance, so these checks always pass and every constructor
		// call goes to the three factories.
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

	/**
	 * Sends the md5 stored for key (platID, 0, 0, 1000) with the request. If a reply mentions md5
	 * but isReturnXml gives null, the 1000 branch reads the cached list back instead.
	 */
	public void getGroupList(final int platID, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mPlatId = platID;
				// Group id 0 is the key used for a whole-platform list, and it is also what the
				// later cache save in onCallback will use.
				mGroupId = 0;
				mJNIAPI.getGroupList(platID, mGroupxmlService.getMd5ById(platID, 0, 0, 1000));
			}
		}.start();
	}

	/**
	 * Cached group info is replayed first, on this same thread, so a screen can show it before the
	 * native request goes out with the cached md5.
	 */
	public void getGroupInfo(final int platID, final int groupID, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mPlatId = platID;
				mGroupId = groupID;
				String xmlData = mGroupxmlService.getXmlById(platID, groupID, 0, 1027);
				// Only non-blank cached XML is replayed; a null or whitespace-only entry skips the
				// replay and goes straight to the request.
				if (xmlData != null && !"".equals(xmlData.trim())) {
					onCallback(xmlData, true, 1027);
				}
				mJNIAPI.getGroupInfo(platID, groupID, mGroupxmlService.getMd5ById(platID, groupID,
								0, 1027));
			}
		}.start();
	}

	/**
	 * Search requests store only the callback. mPlatId and mGroupId keep the values of the last
	 * list, info or member request.
	 */
	public void searchGroupById(final int platID, final int groupID, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.searchGroupById(platID, groupID, "");
			}
		}.start();
	}

	public void searchGroupByKey(final int platID, final String groupName, final String pageInfo, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.searchGroupByKey(platID, groupName, pageInfo, "");
			}
		}.start();
	}

	public void searchGroup(final int platID, final String searchKey, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.searchGroup(platID, searchKey);
			}
		}.start();
	}

	/**
	 * Sends a join request for the group with the given remark; the reply is handled by whichever
	 * onCallback branch matches its request code.
	 */
	public void addGROUP(final int platID, final int groupID, final String remark, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.addGROUP(platID, groupID, remark);
			}
		}.start();
	}

	/**
	 * The String parameter named context hides the Android Context field, so the edit payload
	 * string, not a Context, goes to JNIAPI.editGroupInfo.
	 */
	public void editGroupInfo(final String context, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.editGroupInfo(context);
			}
		}.start();
	}

	public void deleteGroupmember(final int platID, final int groupID, final String userIds, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.deleteGroupmember(platID, groupID, userIds);
			}
		}.start();
	}

	public void inviteGroupMember(final int platID, final int groupID, final String userIds, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.inviteGroupMember(platID, groupID, userIds);
			}
		}.start();
	}

	public void exitGroup(final int platID, final int groupID, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.exitGroup(platID, groupID);
			}
		}.start();
	}

	public void dissolutionGroup(final int platID, final int groupID, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.dissolutionGroup(platID, groupID);
			}
		}.start();
	}

	/**
	 * Answers a join request identified by its join id string, while approvalGroup below takes a
	 * group id, join status and attribute string.
	 */
	public void approvalGroupRequest(final int platID, final String joinId, final int status, final String remark, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.approvalGroupRequest(platID, joinId, status, remark);
			}
		}.start();
	}

	public void approvalGroup(final int platID, final int groupID, final int joinstatus, final String attr, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.approvalGroup(platID, groupID, joinstatus, attr);
			}
		}.start();
	}

	/**
	 * Uses the same replay-then-request pattern as getGroupInfo, with cache code 1008 for the
	 * member list.
	 */
	public void getGroupUserList(final int platID, final int groupid, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mPlatId = platID;
				mGroupId = groupid;
				String xmlData = mGroupxmlService.getXmlById(platID, groupid, 0, 1008);
				if (xmlData != null && !"".equals(xmlData.trim())) {
					onCallback(xmlData, true, 1008);
				}
				mJNIAPI.getGroupUserList(platID, groupid, mGroupxmlService.getMd5ById(platID, groupid,
								0, 1008));
			}
		}.start();
	}

	/**
	 * The push setting value goes unchanged to the native layer.
	 */
	public void setGroupMsgCfg(final int platID, final int groupid, final int pushcfg, final ThreadCallback threadCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mThreadCallback = threadCallback;
				mJNIAPI.setGroupMsgCfg(platID, groupid, pushcfg);
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCallback(Object object, boolean flag, int requestCode) {
		Log.i(TAG, "xmlData = " + object);
		String xmlData = "";
		// A null reply becomes an empty string, so the later trim and contains calls do not throw.
		if (object != null)
			xmlData = object.toString();
		List<Map<String, String>> nodeList = null;
		GroupBean groupBean = null;
		boolean isSelf = false;
		boolean isFounder = false;
		String name = null;
		String retValue = null;
		// This result and whether the text contains "md5" together decide below whether the reply
		// is cached, replaced from cache, or dropped.
		String md5 = NetworkUtil.isReturnXml(xmlData);
		// Looked up once and reused by the 1027 announcement pre-pass, the 1027 and 1008 staleness
		// checks, 1008 delivery and the 1037 broadcast.
		TalkActivity talkActivity = (TalkActivity) ActivityManagerUtil.getObject("TalkActivity");
		// Announcement pre-pass for group info. The notice text comes from Util.getRegxStr on the
		// raw XML, not from the node map, and is taken only if some node has a Notice key.
		if (1027 == requestCode && !"".equals(xmlData.trim())) {
			try {
				mSaxParse.parse(xmlData, mMyDefaultHandler);
				nodeList = mMyDefaultHandler.getNodeList();
				String notice = null;
				if (nodeList != null) {
					for (Map<String, String> node : nodeList) {
						if (node.get("Notice") != null) {
							notice = Util.getRegxStr("Notice", xmlData);
						}
					}
				}
				// 当前群组系统公告的阅读状态 0：未读 1：已读
				int readmark = mGroupxmlService.getReadMarkById(mPlatId, mGroupId, 0);
				// Runs only when the conversation screen is open and a notice was found. With read
				// mark 0, the notice is saved, flagged as new and marked 1. With read mark 1, it
				// is flagged and stored only when it differs from the stored text. Other read mark
				// values do nothing.
				if (talkActivity != null && notice!=null) {
					if (readmark == 0) {
						// 将公告的阅读状态更新为 1：已读
						mGroupxmlService.saveAnnouncement(mPlatId, mGroupId, 0, 0, notice);
						talkActivity.isNewAnnouncement = true;
						mGroupxmlService.updateReadMarkByid(1, mPlatId, mGroupId, 0);
					} else if (readmark == 1) {
						String oldNotice = mGroupxmlService.getContentById(mPlatId, mGroupId, 0);
						// 当前公告在本地存储的跟从服务端获取的新公告比较
						if (oldNotice != null && !oldNotice.equals(notice)) {
							talkActivity.isNewAnnouncement = true;
							mGroupxmlService.updateContentByid(notice, mPlatId, mGroupId, 0);
						}
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		// Three cases follow. If the reply mentions md5 but isReturnXml gives null, code 1000
		// reads the cached list for Constants.currentOrgid and any other code sets xmlData to
		// null. If it has md5 and the result is non-null, it is saved, except for 1028. If the
		// text has no "md5", it passes through and is not saved.
		if (xmlData.contains("md5") && md5 == null) {
			if (requestCode == 1000) {
				xmlData = mGroupxmlService.getXmlById(Constants.currentOrgid,
								0, 0, 1000);
			} else {
				xmlData = null;
			}
		} else if (xmlData.contains("md5") && md5 != null
			   && requestCode != 1028) {
			// The cache key comes from the mPlatId and mGroupId fields, not from the reply, so it
			// matches whatever request last set them.
			GroupXml groupxml = new GroupXml(mPlatId, mGroupId, md5, xmlData, 0,
							requestCode);
			mGroupxmlService.save(groupxml);
		}
		// xmlData is null only after the md5 case above set it or the cache read returned null; in
		// either case no branch runs.
		if (xmlData != null) {
			switch (requestCode) {
			case 1000:
				try {
					// The handler returns a flat list of maps. A marker node opens a record and
					// later nodes fill it in. A type is added when its Name arrives, and a group
					// when its CurUserType arrives. For example
					// [GroupInfo][Id=7][Name=G][ReceiveType=1][CurUserType=2] adds group 7, while
					// a group with no CurUserType node is never added.
					mSaxParse.parse(xmlData, mMyDefaultHandler);
					nodeList = mMyDefaultHandler.getNodeList();
					int count = 0;
					GroupBean group = null;
					GroupType type = null;
					List<GroupType> typeList = new ArrayList<GroupType>();
					List<GroupBean> groupList = new ArrayList<GroupBean>();
					if (nodeList != null) {
						for (Map<String, String> node : nodeList) {
							if (node.get("result") != null && node.get("count") != null) {
								count = Integer.parseInt(node.get("count"));
							}
							if (node.get("TypeInfo") != null) {
								type = new GroupType();
							}
							// Id and Name nodes are checked against both an open type and an open
							// group, so a Name while a type is open closes that type.
							if (type != null) {
								if (node.get("Id") != null) {
									type.setId(Integer.parseInt(node.get("Id")));
								}
								if (node.get("Name") != null) {
									type.setName(node.get("Name"));
									typeList.add(type);
									type = null;
								}
							}
							if (node.get("GroupInfo") != null) {
								group = new GroupBean();
							}
							if (group != null) {
								if (node.get("Id") != null) {
									group.setId(Integer.parseInt(node.get("Id")));
								}
								if (node.get("Name") != null) {
									group.setName(node.get("Name"));
								}
								if (node.get("ReceiveType") != null) {
									group.setReceiveType(Integer.parseInt(node.get("ReceiveType")));
								}
								if (node.get("CurUserType") != null) {
									group.setMemberType(Integer.parseInt(node.get("CurUserType")));
									groupList.add(group);
									group = null;
								}
							}
						}
					}
					// Only group types are saved locally; the group list itself is just delivered.
					if (typeList.size() > 0) {
						mGrouptypeService.save(typeList);
					}
					// Both the main tab and the group list screen get the same list if they are
					// registered.
					MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
					if (mainTabActivity != null) {
						mainTabActivity.onCallback((Object) groupList, flag, 1000);
					}
					GroupListActivity groupListActivity = (GroupListActivity) ActivityManagerUtil.getObject("GroupListActivity");
					if (groupListActivity != null) {
						groupListActivity.onCallback((Object) groupList, flag, 1000);
					}
				} catch (Exception e) {
					// On a parse failure only the group list screen is told, with null; the main
					// tab gets nothing.
					GroupListActivity groupListActivity = (GroupListActivity) ActivityManagerUtil.getObject("GroupListActivity");
					if (groupListActivity != null) {
						groupListActivity.onCallback(null, flag, 1000);
					}
					e.printStackTrace();
				}
				break;
			case 1027:
				try {
					mSaxParse.parse(xmlData, mMyDefaultHandler);
					nodeList = mMyDefaultHandler.getNodeList();
					int count = 0;
					int id = 0;
					StringBuffer sb = new StringBuffer();
					if (nodeList != null) {
						for (Map<String, String> node : nodeList) {
							if (node.get("result") != null && node.get("count") != null) {
								count = Integer.parseInt(node.get("count"));
							}
							// The GroupInfo node itself carries the lower-case id, createUserId
							// and typeId attributes. The type name comes from the local type table
							// filled by the 1000 branch. A missing id makes parseInt throw, which
							// goes to the catch below.
							if (node.get("GroupInfo") != null) {
								groupBean = new GroupBean();
								id = Integer.parseInt(node.get("id"));
								groupBean.setId(Integer.parseInt(node.get("id")));
								groupBean.setFounderId(node.get("createUserId"));
								if (node.get("typeId") != null)
									groupBean.setTypeName(mGrouptypeService.getIdByName(Integer.parseInt(
													node.get("typeId").toString())));
								if (node.get("createUserId") != null) {
									groupBean.setFounderId(node.get("createUserId"));
									// When the current user created the group, the founder name is
									// the current user's name and the member type is set to 2.
									if (node.get("createUserId").equals(Constants.currentUserid)) {
										groupBean.setFounderName(Constants.currentUsername);
										groupBean.setMemberType(2);
									}
								}
							}
							if (groupBean != null) {
								if (node.get("GroupName") != null) {
									groupBean.setName(node.get("GroupName"));
								}
								if (node.get("Remark") != null) {
									groupBean.setIntro(Util.getRegxStr("Remark", xmlData));
								}
								if (node.get("Notice") != null) {
									groupBean.setAnnouncement(Util.getRegxStr("Notice", xmlData));
								}
								// A GroupUserInfo node puts the loop into member mode. In member
								// mode, the node whose Id matches the founder marks the next Name
								// as the founder's name, and the current user's Type sets
								// memberType and ends member mode.
								if (node.get("GroupUserInfo") != null) {
									name = "GroupUserInfo";
								}
								if ("GroupUserInfo".equals(name)) {
									// Wrapping the buffer in commas avoids partial matches. With
									// sb "12,3,", checking 3 looks for ",3," in ",12,3," and finds
									// it, so 3 is skipped. Checking 2 finds no ",2," and appends
									// it.
									if (node.get("Id") != null && !("," + sb).contains("," + node.get("Id") + ",")) {
										sb.append(node.get("Id")).append(",");
									}
									if (node.get("Id") != null && node.get("Id").equals(groupBean.getFounderId())) {
										isFounder = true;
									}
									if (node.get("Id") != null && node.get("Id").equals(Constants.currentUserid)) {
										isSelf = true;
									}
									if (isFounder && node.get("Name") != null) {
										groupBean.setFounderName(node.get("Name"));
										isFounder = false;
									}
									if (isSelf && node.get("Type") != null) {
										groupBean.setMemberType(Integer.parseInt(node.get("Type")));
										isSelf = false;
										name = null;
									}
								}
							}
						}
					}
					// Drops the trailing comma, so "12,3," becomes "12,3". If no member ids were
					// seen, userIds is left unset.
					if (sb.length() > 0) {
						sb.deleteCharAt(sb.length() - 1);
						groupBean.setUserIds(sb.toString());
					}
					// If the caller is a TalkActivity now showing another conversation than the
					// group id parsed here, the result is dropped as stale.
					if (mThreadCallback != null && mThreadCallback.getClass()
							.getSimpleName().equals("TalkActivity") && talkActivity != null
							&& talkActivity.mEmployee_id != id) {
						break;
					}
					// The caller never gets null: when no GroupInfo node was seen, an empty
					// GroupBean is sent.
					mThreadCallback.onCallback((Object) (groupBean == null ? new GroupBean() : groupBean), flag, 1027);
				} catch (Exception e) {
					mThreadCallback.onCallback((Object) (groupBean == null ? new GroupBean() : groupBean), flag, 1027);
					e.printStackTrace();
				}
				break;
			case 1029:
				GroupAddOrEditActivity addOrEditActivity = (GroupAddOrEditActivity) ActivityManagerUtil.getObject("GroupAddOrEditActivity");
				if (addOrEditActivity != null) {
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						if (nodeList != null) {
							for (Map<String, String> node : nodeList) {
								// The last "ret" node wins; retValue stays null if no node has
								// one, and null is delivered.
								if (node.get("ret") != null) {
									retValue = node.get("ret");
								}
							}
						}
						addOrEditActivity.onCallback((Object) retValue, flag, 1029);
					} catch (Exception e) {
						// For 1029 a parse failure is reported as "2"; the other ret-only branches
						// report "1".
						addOrEditActivity.onCallback((Object) "2", flag, 1029);
						e.printStackTrace();
					}
				}
				break;
			case 1030:
				GroupAddOrEditActivity makeOrEdit = (GroupAddOrEditActivity) ActivityManagerUtil.getObject("GroupAddOrEditActivity");
				if (makeOrEdit != null) {
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						if (nodeList != null) {
							for (Map<String, String> node : nodeList) {
								if (node.get("ret") != null) {
									retValue = node.get("ret");
								}
							}
						}
						makeOrEdit.onCallback((Object) retValue, flag, 1030);
					} catch (Exception e) {
						makeOrEdit.onCallback((Object) "1", flag, 1030);
						e.printStackTrace();
					}
				}
				break;
			case 1031:
				try {
					GroupApprovalActivity approVal = (GroupApprovalActivity) ActivityManagerUtil.getObject("GroupApprovalActivity");
					GroupRefuseReasonActivity refuse = (GroupRefuseReasonActivity) ActivityManagerUtil.getObject("GroupRefuseReasonActivity");
					mSaxParse.parse(xmlData, mMyDefaultHandler);
					nodeList = mMyDefaultHandler.getNodeList();
					if (nodeList != null) {
						for (Map<String, String> node : nodeList) {
							if (node.get("ret") != null) {
								retValue = node.get("ret");
							}
						}
					}
					// Which approval screen gets the result depends on Constants.currentPage; any
					// page other than GroupApprovalActivity goes to the refuse-reason screen.
					if (Constants.currentPage.equals("GroupApprovalActivity")) {
						if (approVal != null) approVal.onCallback((Object) retValue, flag, 1031);
					} else {
						if (refuse != null) refuse.onCallback((Object) retValue, flag, 1031);
					}
				} catch (Exception e) {
					GroupApprovalActivity approVal = (GroupApprovalActivity) ActivityManagerUtil.getObject("GroupApprovalActivity");
					GroupRefuseReasonActivity refuse = (GroupRefuseReasonActivity) ActivityManagerUtil.getObject("GroupRefuseReasonActivity");
					if (Constants.currentPage.equals("GroupApprovalActivity")) {
						if (approVal != null) approVal.onCallback((Object) "1", flag, 1031);
					} else {
						if (refuse != null) refuse.onCallback((Object) "1", flag, 1031);
					}
					e.printStackTrace();
				}
				break;
			case 1032:
				GroupMemberActivity groupMember = (GroupMemberActivity) ActivityManagerUtil.getObject("GroupMemberActivity");
				if (groupMember != null) {
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						if (nodeList != null) {
							for (Map<String, String> node : nodeList) {
								if (node.get("ret") != null) {
									retValue = node.get("ret");
								}
							}
						}
						groupMember.onCallback((Object) retValue, flag, 1032);
					} catch (Exception e) {
						groupMember.onCallback((Object) "1", flag, 1032);
						e.printStackTrace();
					}
				}
				break;
			case 1033:
				GroupSearchActivity groupSearch = (GroupSearchActivity) ActivityManagerUtil.getObject("GroupSearchActivity");
				if (groupSearch != null) {
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						if (nodeList != null) {
							for (Map<String, String> node : nodeList) {
								if (node.get("ret") != null) {
									retValue = node.get("ret");
								}
							}
						}
						groupSearch.onCallback((Object) retValue, flag, 1033);
					} catch (Exception e) {
						groupSearch.onCallback((Object) "1", flag, 1033);
						e.printStackTrace();
					}
				}
				break;
			case 1034:
				// Codes 1034 and 1035 both go to GroupManagerActivity, which tells them apart by
				// request code.
				GroupManagerActivity quitRoom = (GroupManagerActivity) ActivityManagerUtil.getObject("GroupManagerActivity");
				if (quitRoom != null) {
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						if (nodeList != null) {
							for (Map<String, String> node : nodeList) {
								if (node.get("ret") != null) {
									retValue = node.get("ret");
								}
							}
						}
						quitRoom.onCallback((Object) retValue, flag, 1034);
					} catch (Exception e) {
						quitRoom.onCallback((Object) "1", flag, 1034);
						e.printStackTrace();
					}
				}
				break;
			case 1035:
				GroupManagerActivity dissolutionRoom = (GroupManagerActivity) ActivityManagerUtil.getObject("GroupManagerActivity");
				if (dissolutionRoom != null) {
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						if (nodeList != null) {
							for (Map<String, String> node : nodeList) {
								if (node.get("ret") != null) {
									retValue = node.get("ret");
								}
							}
						}
						dissolutionRoom.onCallback((Object) retValue, flag, 1035);
					} catch (Exception e) {
						dissolutionRoom.onCallback((Object) "1", flag, 1035);
						e.printStackTrace();
					}
				}
				break;
			case 1036:
				try {
					mSaxParse.parse(xmlData, mMyDefaultHandler);
					nodeList = mMyDefaultHandler.getNodeList();
					if (nodeList != null) {
						for (Map<String, String> node : nodeList) {
							if (node.get("ret") != null) {
								retValue = node.get("ret");
							}
						}
					}
					// Unlike the branches above, this result goes to the stored callback instead
					// of a registered activity.
					mThreadCallback.onCallback((Object) retValue, flag, 1036);
				} catch (Exception e) {
					mThreadCallback.onCallback((Object) "1", flag, 1036);
					e.printStackTrace();
				}
				break;
			case 1008:
				try {
					mSaxParse.parse(xmlData, mMyDefaultHandler);
					nodeList = mMyDefaultHandler.getNodeList();
					int count = 0;
					int gid = 0;
					Employee employee = null;
					List<Employee> users = new ArrayList<Employee>();
					if (nodeList != null) {
						for (Map<String, String> node : nodeList) {
							// The result node gives the group id used in the staleness check
							// below. Its md5 goes into retValue, which is not delivered here. If
							// groupId is absent, gid stays 0.
							if (node.get("result") != null && node.get("count") != null) {
								retValue = node.get("md5");
								if (node.get("groupId") != null) {
									gid = Integer.parseInt(node.get("groupId"));
								}
								count = Integer.parseInt(node.get("count"));
							}
							// A member record opens at GroupUserInfo and is added only when
							// DeptName arrives. For example
							// [GroupUserInfo][Id=5][Name=A][Type=1][DeptName=D] adds user 5, and a
							// member with no DeptName is not added.
							if (node.get("GroupUserInfo") != null) {
								employee = new Employee();
							}
							if (employee != null) {
								if (node.get("Id") != null) {
									employee.setUserid(node.get("Id"));
								}
								if (node.get("Name") != null) {
									employee.setUsername(node.get("Name"));
								}
								if (node.get("Type") != null) {
									employee.setMemberType(Integer.parseInt(node.get("Type").toString()));
								}
								if (node.get("TypeName") != null) {
									employee.setMemberTypeName(node.get("TypeName"));
								}
								if (node.get("SexType") != null) {
									employee.setSex(node.get("SexType"));
								}
								if (node.get("DeptName") != null) {
									employee.setDepartmentname(node.get("DeptName"));
									users.add(employee);
									employee = null;
								}
							}
						}
					}
					if (mThreadCallback != null && mThreadCallback.getClass()
							.getSimpleName().equals("TalkActivity") && talkActivity != null
							&& talkActivity.mEmployee_id != gid) {
						break;
					}
					// On success the list goes to the registered member and talk screens, and to
					// the talk screens only when their mGrouptype is -5. mThreadCallback is used
					// only on the failure path.
					GroupMemberActivity memberActivity = (GroupMemberActivity) ActivityManagerUtil.getObject("GroupMemberActivity");
					if (memberActivity != null) {
						memberActivity.onCallback((Object) users, flag, 1008);
					}
					if (talkActivity != null && talkActivity.mGrouptype == -5) {
						talkActivity.onCallback((Object) users, flag, 1008);
					}
					TalkHistoryActivity talkHistory = (TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity");
					if (talkHistory != null && talkHistory.mGrouptype == -5) {
						talkHistory.onCallback((Object) users, flag, 1008);
					}
				} catch (Exception e) {
					// On failure the stored callback gets an empty list.
					mThreadCallback.onCallback((Object) (new ArrayList<GroupBean>()), flag, 1008);
					e.printStackTrace();
				}
				break;
			// Search results are never cached because code 1028 is excluded from the save above.
			// Each group is added when its ValidateType node arrives.
			case 1028:
				GroupSearchActivity groupActivity = (GroupSearchActivity) ActivityManagerUtil.getObject("GroupSearchActivity");
				if (groupActivity != null) {
					try {
						mSaxParse.parse(xmlData, mMyDefaultHandler);
						nodeList = mMyDefaultHandler.getNodeList();
						int count = 0;
						List<GroupBean> groupList = new ArrayList<GroupBean>();
						GroupBean group = null;
						if (nodeList != null) {
							for (Map<String, String> node : nodeList) {
								if (node.get("result") != null && node.get("count") != null) {
									count = Integer.parseInt(node.get("count"));
								}
								if (node.get("GroupInfo") != null) {
									group = new GroupBean();
								}
								if (group != null) {
									if (node.get("Id") != null) {
										group.setId(Integer.parseInt(node.get("Id")));
									}
									if (node.get("Name") != null) {
										group.setName(node.get("Name"));
									}
									if (node.get("TypeName") != null) {
										group.setTypeName(node.get("TypeName"));
									}
									if (node.get("ValidateType") != null) {
										group.setValidateType(node.get("ValidateType"));
										groupList.add(group);
										group = null;
									}
								}
							}
						}
						groupActivity.onCallback((Object) groupList, flag, 1028);
					} catch (Exception e) {
						groupActivity.onCallback((Object) (new ArrayList<GroupBean>()), flag, 1028);
						e.printStackTrace();
					}
				}
				break;
			case 1037:
				try {
					// Only the text before the last "[-&-]" marker is parsed as XML. For
					// "<x/>[-&-]0", "<x/>" is parsed. If the marker is missing, substring(0, -1)
					// throws and the catch only prints the trace.
					int retPos = xmlData.lastIndexOf("[-&-]");
					String xmlRet = xmlData.substring(retPos + "[-&-]".length());
					mSaxParse.parse(xmlData.substring(0, retPos), mMyDefaultHandler);
					nodeList = mMyDefaultHandler.getNodeList();
					String content = null;
					GroupEvent groupEvent = null;
					if (nodeList != null) {
						for (Map<String, String> node : nodeList) {
							// Each item node builds a new GroupEvent, so when there are several
							// items only the last one is used below.
							if (node.get("item") != null) {
								String groupname = node.get("groupname");
								// A name ending in 群 loses that last character when it is longer
								// than two characters. "ab群" (length 3) gives index 2 and becomes
								// "ab", while "a群" (length 2) keeps index 2 and stays unchanged.
								if (groupname != null && groupname.contains("群")
										&& groupname.endsWith("群")) {
									int index = Integer.parseInt(node.get("groupname")
											.length() > 2 ? "" + (node.get("groupname").length() - 1) : ""
											+ node.get("groupname").length());
									groupname = node.get("groupname").substring(0, index);
								}
								// The shortened name is used only for the display text; the
								// GroupEvent still stores the raw groupname from the node.
								groupname = Util.subStringForDiscuName(groupname, 16);
								content = groupMsgContent(context, Integer.parseInt(node.get("subGroupOp").toString()),
										node.get("sendname"), groupname);
								// When groupMsgContent has no text for this operation, the
								// shortened group name is used as the content.
								if (content == null || content.equalsIgnoreCase("")) {
									content = groupname;
								}
								// userid and grpCate default to 0 when absent. The other numeric
								// attributes are required, and a parse failure there stops the
								// whole branch.
								groupEvent = new GroupEvent(Integer.parseInt(node.get("platid").toString()),
										Integer.parseInt(node.get("groupid").toString()), node.get("groupname"),
										Integer.parseInt(node.get("subtype").toString()), Integer.parseInt(node.get("subGroupOp").toString()),
										node.get("szAppID"), node.get("sendname"), node.get("userid") != null ? Integer.parseInt(node.get("userid")
										.toString()) : 0, content, node.get("szAppContent"), node.get("grpCate") != null ? Integer.parseInt(node.get("grpCate")
										.toString()) : 0);
							}
						}
					}
					GroupBean group = Constants.groupNames.get(groupEvent.getGroupid());
					GroupApprovalActivity groupApprovalActivity = (GroupApprovalActivity) ActivityManagerUtil.getObject("GroupApprovalActivity");
					ConversationActivity conversationActivity = (ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
					// The listed operation codes each save the event and raise an approval notice.
					// Code 16 does this only when userId is not -2. Because the codes differ, at
					// most one block runs, and codes such as 5, 30, 39 and 40 skip this step.
					if (groupEvent != null) {
						if (groupEvent.getSubGroupOp() == 2) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 3) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 12) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 14) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 16 && groupEvent.getUserId() != -2) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 8) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 10) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 6) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 15) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 4) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 1) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 18) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 20) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 23) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 25) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 13) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 36) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
						if (groupEvent.getSubGroupOp() == 41) {
							mGroupapproveService.save(groupEvent);
							callBackActivity(flag, groupEvent, groupApprovalActivity, conversationActivity);
						}
					}
					// Every registered group-related screen gets the event with flag true,
					// whatever flag this call received.
					GroupAddOrEditActivity addOrEdit = (GroupAddOrEditActivity) ActivityManagerUtil.getObject("GroupAddOrEditActivity");
					if (addOrEdit != null) {
						addOrEdit.onCallback((Object) groupEvent, true, 1037);
					}
					GroupInfoActivity groupInfo = (GroupInfoActivity) ActivityManagerUtil.getObject("GroupInfoActivity");
					if (groupInfo != null) {
						groupInfo.onCallback((Object) groupEvent, true, 1037);
					}
					GroupManagerActivity groupManager = (GroupManagerActivity) ActivityManagerUtil.getObject("GroupManagerActivity");
					if (groupManager != null) {
						groupManager.onCallback((Object) groupEvent, true, 1037);
					}
					GroupMemberActivity groupMemberActivity = (GroupMemberActivity) ActivityManagerUtil.getObject("GroupMemberActivity");
					if (groupMemberActivity != null) {
						groupMemberActivity.onCallback((Object) groupEvent, true, 1037);
					}
					GroupSearchActivity groupSearchActivity = (GroupSearchActivity) ActivityManagerUtil.getObject("GroupSearchActivity");
					if (groupSearchActivity != null) {
						groupSearchActivity.onCallback((Object) groupEvent, true, 1037);
					}
					TalkHistoryActivity talkHistory = (TalkHistoryActivity) ActivityManagerUtil.getObject("TalkHistoryActivity");
					if (talkHistory != null) {
						talkHistory.onCallback((Object) groupEvent, true, 1037);
					}
					if (talkActivity != null) {
						talkActivity.onCallback((Object) groupEvent, true, 1037);
					}
					MainTabActivity mainTab = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
					// For group operations the main tab reloads its group list. When userId is -2,
					// the cached group name is removed instead. Codes 39 to 41 do the same for
					// discussions.
					if (groupEvent != null) {
						if (mainTab != null
								&& (groupEvent.getSubGroupOp() == 6
										|| groupEvent.getSubGroupOp() == 4
										|| groupEvent.getSubGroupOp() == 5
										|| groupEvent.getSubGroupOp() == 8
										|| groupEvent.getSubGroupOp() == 10
										|| groupEvent.getSubGroupOp() == 16
										|| groupEvent.getSubGroupOp() == 14
										|| groupEvent.getSubGroupOp() == 30
										|| groupEvent.getSubGroupOp() == 20
										|| groupEvent.getSubGroupOp() == 23
										|| groupEvent.getSubGroupOp() == 25
										|| groupEvent.getSubGroupOp() == 18)) {
							if (groupEvent.getUserId() == -2) {
								Constants.groupNames.remove(Integer.valueOf(groupEvent.getGroupid()));
							} else {
								mainTab.getGroupList();
							}
						}
						if (mainTab != null
								&& (groupEvent.getSubGroupOp() == 39
										|| groupEvent.getSubGroupOp() == 41
										|| groupEvent.getSubGroupOp() == 40)) {
							if (groupEvent.getUserId() == -2) {
								Constants.discuNames.remove(Integer.valueOf(groupEvent.getGroupid()));
							} else {
								mainTab.getDiscuList();
							}
						}
					}
					TalkService talkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
					if (talkService != null && groupEvent != null) {
						// Maps the operation to a member state: 8 gives 1, 10 and 4 give 0, and 6,
						// 16, 40 and 41 give -1. The value -2 means no update is sent.
						int membertype = -2;
						if (groupEvent.getSubGroupOp() == 8) {
							membertype = 1;
						} else if (groupEvent.getSubGroupOp() == 10) {
							membertype = 0;
						} else if (groupEvent.getSubGroupOp() == 6
								|| groupEvent.getSubGroupOp() == 41
								|| groupEvent.getSubGroupOp() == 16
								|| groupEvent.getSubGroupOp() == 40) {
							membertype = -1;
						} else if (groupEvent.getSubGroupOp() == 4) {
							membertype = 0;
						}
						if (membertype != -2) {
							talkService.updataMembertypeState(groupEvent.getGroupid(),
									groupEvent.getGroupname(), membertype, -3);
						}
					}
					// The group list and conversation screens are notified last, after the list
					// refresh and member-state update above.
					GroupListActivity groupList = (GroupListActivity) ActivityManagerUtil.getObject("GroupListActivity");
					if (groupList != null) {
						groupList.onCallback((Object) groupEvent, true, 1037);
					}
					if (conversationActivity != null) {
						conversationActivity.onCallback((Object) groupEvent, true, 1037);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Turns a group event into a broadcast conversation entry of type -4, titled with the approval
	 * string loaded through the LoginActivity context. It then saves the entry and, once offline
	 * messages are done, plays alerts and notifies the open screens.
	 */
	private void callBackActivity(boolean flag, GroupEvent groupEvent, GroupApprovalActivity groupApprovalActivity, ConversationActivity conversationActivity) {
		TalkHistory newTalk = new TalkHistory(0, R.drawable.groupapprove, ((Context) ActivityManagerUtil.getObject("LoginActivity"))
				.getString(R.string.groupapproval_text5), groupEvent.getContent() == null ? "" : groupEvent.getContent(), groupEvent
				.getApproveDate(), -4);
		TalkService talkService = (TalkService) ActivityManagerUtil.getObject("TalkService");
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		// The unread count goes up only while the approval screen is closed. If talkService
		// already holds 2 new entries of type -4, the entry is saved with 3. If the approval
		// screen is open, the count is 0.
		if (groupApprovalActivity == null) {
			// The main tab shows its new-item mark only after offline message loading is done.
			if (Constants.currentOfflineMsgFin && mainTabActivity != null) {
				mainTabActivity.showNewImage();
			}
			int newnum = talkService.getNewnum(!Constants.currentOfflineMsgFin, -4, 0);
			newTalk.setNewnum(newnum + 1);
		} else {
			newTalk.setNewnum(0);
		}
		// The first argument is true while offline messages are still loading, the same flag that
		// getNewnum received above.
		talkService.saveBroadMsg(!Constants.currentOfflineMsgFin, ((Context) ActivityManagerUtil.getObject("LoginActivity"))
				.getString(R.string.groupapproval_text5), newTalk, -4);
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		employeeService.lastMsgType = 5;
		// While offline messages are still loading the entry is only saved: no conversation
		// update, sound, shake or approval-screen callback.
		if (Constants.currentOfflineMsgFin) {
			if (conversationActivity != null) {
				conversationActivity.onCallback((Object) newTalk, flag, 1016);
			}
			if (employeeService != null && employeeService.getState("remind_sound")) {
				employeeService.playSound(5);
			}
			if (employeeService != null && employeeService.getState("remind_shake")) {
				employeeService.startShake();
			}
			if (groupApprovalActivity != null) {
				groupApprovalActivity.onCallback((Object) groupEvent, true, 1037);
			}
		}
	}

	/**
	 * Builds the notice text for an event: subType picks the format string, and groupName and
	 * sendName fill it. A null groupName, or a subType with no matching branch, returns null.
	 */
	private String groupMsgContent(Context context, int subType, String sendName, String groupName) {
		String result = null;
		if (groupName != null) {
			if (subType == 0) {
				// When the sender equals the groupmember_text2 string (ignoring case), an empty
				// string takes the sender's place in the format.
				if (sendName != null && sendName.equalsIgnoreCase(context.getString(R.string.groupmember_text2))) {
					result = String.format(context.getString(R.string.groupevent_approval_agree), groupName, "");
				} else {
					result = String.format(context.getString(R.string.groupevent_approval_agree), groupName, sendName);
				}
			} else if (subType == 1) {
				result = String.format(context.getString(R.string.groupevent_app), sendName, groupName);
			} else if (subType == 2) {
				if (sendName != null && sendName.equalsIgnoreCase(context.getString(R.string.groupmember_text2))) {
					result = String.format(context.getString(R.string.groupevent_approval_agree), groupName, "");
				} else {
					result = String.format(context.getString(R.string.groupevent_approval_agree), groupName, sendName);
				}
			} else if (subType == 3) {
				if (sendName != null && sendName.equalsIgnoreCase(context.getString(R.string.groupmember_text2))) {
					result = String.format(context.getString(R.string.groupevent_approval_reject), groupName, "");
				} else {
					result = String.format(context.getString(R.string.groupevent_approval_reject), groupName, sendName);
				}
			} else if (subType == 4) {
				if (sendName != null && sendName.equalsIgnoreCase(context.getString(R.string.groupmember_text2))) {
					result = String.format(context.getString(R.string.groupevent_addgroup), "", groupName);
				} else {
					result = String.format(context.getString(R.string.groupevent_addgroup), sendName, groupName);
				}
			} else if (subType == 6) {
				if (sendName != null && sendName.equalsIgnoreCase(context.getString(R.string.groupmember_text2))) {
					result = String.format(context.getString(R.string.groupevent_exitgroup), "", groupName);
				} else {
					result = String.format(context.getString(R.string.groupevent_exitgroup), sendName, groupName);
				}
			} else if (subType == 8) {
				// Subtypes 8 and 10 put only the group name into their format strings.
				result = String.format(context.getString(R.string.groupevent_setmanager), groupName);
			} else if (subType == 10) {
				result = String.format(context.getString(R.string.groupevent_cancelmanager), groupName);
			} else if (subType == 12) {
				result = String.format(context.getString(R.string.groupevent_applyjoin), sendName, groupName);
			} else if (subType == 13) {
				result = String.format(context.getString(R.string.groupevent_join_direct), sendName, groupName);
			} else if (subType == 14) {
				result = String.format(context.getString(R.string.groupevent_join_agree), sendName, groupName);
			} else if (subType == 15) {
				result = String.format(context.getString(R.string.groupevent_refuse), sendName, groupName);
			} else if (subType == 16) {
				result = String.format(context.getString(R.string.groupevent_decreasemember), sendName, groupName);
			} else if (subType == 18) {
				if (sendName != null && sendName.equalsIgnoreCase(context.getString(R.string.groupmember_text2))) {
					result = String.format(context.getString(R.string.groupevent_dismiss_pop), groupName, "");
				} else {
					result = String.format(context.getString(R.string.groupevent_dismiss_pop), groupName, sendName);
				}
			} else if (subType == 20) {
				if (sendName != null && sendName.equalsIgnoreCase(context.getString(R.string.groupmember_text2))) {
					result = String.format(context.getString(R.string.groupevent_del_pop), groupName, "");
				} else {
					result = String.format(context.getString(R.string.groupevent_del_pop), groupName, sendName);
				}
			} else if (subType == 23) {
				if (sendName != null && sendName.equalsIgnoreCase(context.getString(R.string.groupmember_text2))) {
					result = String.format(context.getString(R.string.groupevent_enable), groupName, "");
				} else {
					result = String.format(context.getString(R.string.groupevent_enable), groupName, sendName);
				}
			} else if (subType == 25) {
				if (sendName != null && sendName.equalsIgnoreCase(context.getString(R.string.groupmember_text2))) {
					result = String.format(context.getString(R.string.groupevent_disenable), groupName, "");
				} else {
					result = String.format(context.getString(R.string.groupevent_disenable), groupName, sendName);
				}
			} else if (subType == 36) {
				// Subtypes 36 and 41 use the discussion strings and never blank out the sender.
				result = String.format(context.getString(R.string.discuevent_adddiscu), sendName, groupName);
			} else if (subType == 41) {
				result = String.format(context.getString(R.string.discuevent_exitdiscu), sendName, groupName);
			}
		}
		return result;
	}
}
