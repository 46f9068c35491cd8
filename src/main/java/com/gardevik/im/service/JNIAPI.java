/*
 * Bridges Java code and the native GardevikIM library through one shared instance. The native
 * methods send requests out, and the public callback methods take an XML string as the reply. Each
 * callback looks up a receiver by name in the ActivityManagerUtil registry (EmployeeService,
 * GroupService, DiscussService, DepartmentService, RoleService or an activity) and passes the XML
 * on through onCallback with a fixed integer code. Shared state is kept in that registry and in
 * static Constants flags such as currentLoginState and isForceQuit. The library is loaded when the
 * class is initialized, before any native method can be called. printSignLog writes one
 * timestamped entry to a file on external storage.
 */
package com.gardevik.im.service;

import android.os.Environment;
import android.util.Log;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.ProgressUtil;
import com.gardevik.im.view.ConversationActivity;
import com.gardevik.im.view.LoginActivity;
import com.gardevik.im.view.MainTabActivity;
import com.gardevik.im.view.R;
import com.gardevik.im.view.StaffActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class JNIAPI {
	/**
	 * Created eagerly when the class is initialized. Textual order places this before the static
	 * block that loads the library, so the instance exists before native linkage does, and
	 * newInstance normally returns this object.
	 */
	private static JNIAPI mJNIAPI = new JNIAPI();

	static {
		// Runs once, the first time the class is used. If the library cannot be loaded,
		// UnsatisfiedLinkError is thrown and class initialization fails, so every later use of
		// JNIAPI fails as well.
		System.loadLibrary("GardevikIM");
	}

	/**
	 * Despite its name, returns the shared instance instead of creating one. A new object is built
	 * only if the field is null, and since the field is set at class initialization that branch
	 * normally does not run.
	 */
	public static JNIAPI newInstance() {
		if (mJNIAPI == null) {
			mJNIAPI = new JNIAPI();
		}
		return mJNIAPI;
	}

	/**
	 * Ignores xmlData. The offline flags are cleared first, whatever is registered, so code that
	 * reads Constants sees a logged-out state even when no UI objects exist.
	 */
	public void callbackConnectClosed(String xmlData) {
		// currentOfflineMsgFin and currentLoginState are reset here and in no other method of this
		// class.
		Constants.currentOfflineMsgFin = false;
		LoginActivity loginActivity = (LoginActivity) ActivityManagerUtil.getObject("LoginActivity");
		if (loginActivity != null){
			loginActivity.socketConnected = false;
		}
		Constants.currentLoginState = false;
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		// The rest of the teardown runs only while MainTabActivity is registered. Without it, only
		// the flags and LoginActivity.socketConnected change.
		if (mainTabActivity != null) {
			ProgressUtil.dismissProgressDialog();
			// The timer is cancelled here, before beginTimer2 may start a new one further down, so
			// two timers do not overlap inside this method.
			mainTabActivity.cancelTimer();
			// 设置会话界面上的状态
			ConversationActivity conversationActivity = (ConversationActivity) ActivityManagerUtil.getObject("ConversationActivity");
			if (conversationActivity != null) {
				// The status icon is set whenever ConversationActivity is registered. setTitle is
				// called only when "ConversationActivity" is the current tab of MainTabActivity.
				conversationActivity.imgId = R.drawable.staff_status_online;
				if (mainTabActivity.mCurrentTab.equals("ConversationActivity")) {
					conversationActivity.setTitle(true);
				}
				// Sends null data with code 1019. callbackUserStates sends that same code to
				// EmployeeService with real XML, so any receiver of 1019 here has to accept a null
				// first argument.
				conversationActivity.onCallback(null, true, 1019);
			}
			StaffActivity staffActivity = (StaffActivity) ActivityManagerUtil.getObject("StaffActivity");
			if (staffActivity != null) {
				staffActivity.onCallback(null, true, 1019);
			}

			// mNetRequest is cleared before the reconnect timer may start, so the next request
			// cycle begins from a false value.
			mainTabActivity.mNetRequest = false;
			try {
				// isForceQuit is set by callbackForceQuit. Once it is true, a lost connection no
				// longer calls beginTimer2. Any exception from beginTimer2 is printed and not
				// passed to the caller.
				if (!Constants.isForceQuit) {
					mainTabActivity.beginTimer2();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	// 登录回执
	public void callbackLogin(String xmlData) {
		// Forwards the login reply with code 1015. If no EmployeeService is registered, the reply
		// is dropped.
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1015);
		}
	}

	// 被强制下线
	public void callbackForceQuit(String xmlData) {
		// The flag is set before the dispatch below. A connection-closed callback that arrives
		// after a forced quit then sees it and skips beginTimer2.
		Constants.isForceQuit = true;
		ProgressUtil.dismissProgressDialog();
		// The receiver is whatever object is registered under the page name in
		// Constants.currentPage, so that object must implement ThreadCallback for the cast to
		// succeed.
		ThreadCallback threadCallback = (ThreadCallback) ActivityManagerUtil
				.getObject(Constants.currentPage);
		if (threadCallback != null) {
			threadCallback
					.onCallback(xmlData, true, 1023);
		} else {
			// MainTabActivity is the fallback receiver when nothing is registered for the current
			// page. If neither exists, code 1023 goes nowhere, but the flag and the dismissed
			// dialog still take effect.
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			if (mainTabActivity != null) {
				mainTabActivity.onCallback(xmlData, true,
						1023);
			}
		}

	}

	// 10160 广播消息
	public void callbackBroadMsg(String xmlData) {
		// Code 10160 has five digits, unlike most codes in this class. It is forwarded only to an
		// EmployeeService that is already registered.
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 10160);
		}
	}

	// 1051离线消息
	public void callbackOfflineMsgFin(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		// Unlike most callbacks here, this one creates and registers an EmployeeService when none
		// exists, so the event is not dropped. Later callbacks then find and reuse the same
		// object.
		if (employeeService == null) {
			employeeService = new EmployeeService();
			// 设置当前活动对象
			ActivityManagerUtil.putObject("EmployeeService", employeeService);
		}
		// After the branch above, employeeService is never null, so code 1051 is always forwarded.
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1051);
		}
	}

	// 1016
	public void callbackMessage(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		// Creates and registers an EmployeeService on demand, as callbackOfflineMsgFin does, so
		// code 1016 reaches a receiver even before any screen has registered one.
		if (employeeService == null) {
			employeeService = new EmployeeService();
			// 设置当前活动对象
			ActivityManagerUtil.putObject("EmployeeService", employeeService);
		}
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1016);
		}
	}

	// 1037群事件
	public void callbackGroupEvent(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService == null) {
			// The new GroupService is built with whatever is registered as "LoginActivity", which
			// is null if nothing is. It is then registered, so group callbacks that require an
			// existing GroupService can use it.
			employeeService = new GroupService(
					(LoginActivity) ActivityManagerUtil
							.getObject("LoginActivity"));
			// 设置当前活动对象
			ActivityManagerUtil.putObject("GroupService", employeeService);
		}
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1037);
		}
	}

	// 1024 V/D通知
	public void callbackVideoCall(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		// A third callback that creates EmployeeService on demand. Code 1024 is delivered even
		// when no EmployeeService was registered before.
		if (employeeService == null) {
			employeeService = new EmployeeService();
			// 设置当前活动对象
			ActivityManagerUtil.putObject("EmployeeService", employeeService);
		}
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1024);
		}
	}

	// 将未读消息加入缓存
	public void addMsgCache(String xmlData) {
		// Code 1021 goes to the registered EmployeeService and is dropped if there is none.
		// removeMsgCache uses the same route with code 1022.
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1021);
		}
	}

	// 移除缓存的未读消息
	public void removeMsgCache(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1022);
		}
	}

	// 1006
	public void callbackOftenContacts(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1006);
		}
	}

	// 1007
	public void callbackDepartmentUserList(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1007);
		}
	}

	// 1008

	public void callbackGroupUserList(String xmlData) {
		// Goes to the object registered as "GroupService", not to EmployeeService. Nothing is
		// delivered if none is registered.
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1008);
		}
	}

	// 1009

	public void callbackEditUsersign(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1009);
		}
	}

	// 1029
	public void callbackAddGROUP(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1029);
		}
	}

	// 1030
	public void callbackEditGroupInfo(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService
					.onCallback(xmlData, true, 1030);
		}
	}

	// 1047
	public void callbackEditDiscuName(String xmlData) {
		// Discussion-group replies go to the object registered as "DiscussService". No instance is
		// created here, so the reply is dropped while none is registered.
		DiscussService employeeService = (DiscussService) ActivityManagerUtil
				.getObject("DiscussService");
		if (employeeService != null) {
			employeeService
					.onCallback(xmlData, true, 1047);
		}
	}

	// 1032
	public void callbackDeleteGroupmember(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1032);
		}
	}

	// 1044
	public void callbackDeleteDiscumember(String xmlData) {
		DiscussService employeeService = (DiscussService) ActivityManagerUtil
				.getObject("DiscussService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1044);
		}
	}

	// 1034
	public void callbackExitGroup(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1034);
		}
	}

	// 1045
	public void callbackExitDiscu(String xmlData) {
		DiscussService employeeService = (DiscussService) ActivityManagerUtil
				.getObject("DiscussService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1045);
		}
	}

	// 1035
	public void callbackDissolutionGroup(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1035);
		}
	}

	// 1031
	public void callbackApprovalGroupRequest(String xmlData) {
		// Code 1031 goes to GroupService. callbackApprovalGroup below sends the same code along
		// the same route.
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1031);
		}
	}

	// 1031
	public void callbackApprovalGroup(String xmlData) {
		// Uses code 1031 and the GroupService route, as callbackApprovalGroupRequest does.
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1031);
		}
	}

	// 1033
	public void callbackInviteGroupMember(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1033);
		}
	}

	// 1046
	public void callbackInviteDiscuMember(String xmlData) {
		DiscussService employeeService = (DiscussService) ActivityManagerUtil
				.getObject("DiscussService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1046);
		}
	}
	
	// 1050
	public void callbackDiscuAgreeJoinRequest(String xmlData) {
		DiscussService employeeService = (DiscussService) ActivityManagerUtil
				.getObject("DiscussService");
		if (employeeService != null) {
			employeeService
					.onCallback(xmlData, true,1050);
		}
	}

	// 1010
	public void callbackUserDetailInfo(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1010);
		}
	}

	// 1027
	public void callbackGroupInfo(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1027);
		}
	}

	// 1011
	public void callbackUserSimpleInfo(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1011);
		}
	}

	// 1012

	public void callbackSearchUser(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true, 1012);
		}
	}

	// 1028

	public void callbackSearchGroupById(String xmlData) {
		// callbackSearchGroupById, callbackSearchGroupByKey and callbackSearchGroup all deliver
		// code 1028 to GroupService.
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1028);
		}
	}

	// 1028

	public void callbackSearchGroupByKey(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1028);
		}
	}

	// 1028

	public void callbackSearchGroup(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1028);
		}
	}

	// 1017

	public void callbackSearchDept(String xmlData) {
		// Department search replies go to the registered DepartmentService with code 1017.
		DepartmentService departmentService = (DepartmentService) ActivityManagerUtil
				.getObject("DepartmentService");
		if (departmentService != null) {
			departmentService.onCallback(xmlData, true, 1017);
		}
	}

	// 1036

	public void callbackGroupMsgCfg(String xmlData) {
		GroupService employeeService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (employeeService != null) {
			employeeService
					.onCallback(xmlData, true, 1036);
		}
	}

	// 1014
	// 快捷方式回调
	public void callbackShortcutList(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1014);
		}

	}

	// 1001
	// 常用部门回调
	public void callbackOftenDeparList(String xmlData) {
		// Code 1001 goes to DepartmentService. The event is dropped if that service is not
		// registered.
		DepartmentService departmentService = (DepartmentService) ActivityManagerUtil
				.getObject("DepartmentService");
			if (departmentService != null) {
			departmentService.onCallback(xmlData, true,
					1001);
		}

	}

	// 1002
	// 我的部门
	public void callbackMyDepAndUserList(String xmlData) {
		DepartmentService departmentService = (DepartmentService) ActivityManagerUtil
				.getObject("DepartmentService");
		if (departmentService != null) {
			departmentService.onCallback(xmlData, true,
					1002);
		}

	}

	// 1003组织类型列表，忽略传入数据，使用固定的类型列表
	public void callbackOrganizeTypeList(String xmlIn) {
		// totalcount is 2 to match the two typeitem elements. A type added to this string needs a
		// matching change to totalcount. The xmlIn parameter is never read.
		String xmlData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><typedatas totalcount=\"2\"><typeitem typeid=\"0001\" typename=\"行政组织\" /><typeitem typeid=\"0002\" typename=\"项目组织\" /></typedatas>";
		DepartmentService departmentService = (DepartmentService) ActivityManagerUtil
				.getObject("DepartmentService");
		if (departmentService != null) {
			departmentService.onCallback(xmlData, true,
					1003);
		}
	}

	// 1004组织首节点
	public void callbackOrganizeFirstNode(String xmlData) {
		DepartmentService departmentService = (DepartmentService) ActivityManagerUtil
				.getObject("DepartmentService");
		if (departmentService != null) {
			departmentService.onCallback(xmlData, true,
					1004);
		}
	}

	// 1005 子部门回调
	public void callbackChildDepar(String xmlData) {
		DepartmentService departmentService = (DepartmentService) ActivityManagerUtil
				.getObject("DepartmentService");
		if (departmentService != null) {
			departmentService
					.onCallback(xmlData, true, 1005);
		}
	}

	// 10050角色回调
	public void callbackRoles(String xmlData) {
		// Role replies use the five-digit code 10050 and go only to the object registered as
		// "RoleService".
		RoleService roleService = (RoleService) ActivityManagerUtil
				.getObject("RoleService");
		if (roleService != null) {
			roleService.onCallback(xmlData, true, 10050);
		}
	}

	// 1000群聊
	public void callbackGroupList(String xmlData) {
		// Code 1000 goes to GroupService.
		GroupService departmentService = (GroupService) ActivityManagerUtil
				.getObject("GroupService");
		if (departmentService != null) {
			departmentService.onCallback(xmlData, true, 1000);
		}
	}
	
	// 1042讨论组
	public void callbackDiscuList(String xmlData) {
		// Code 1042 goes to DiscussService. callbackCreateDiscu uses the same receiver with code
		// 1048.
		DiscussService departmentService = (DiscussService) ActivityManagerUtil
				.getObject("DiscussService");
		if (departmentService != null) {
			departmentService.onCallback(xmlData, true, 1042);
		}
	}
	
	// 1048
	public void callbackCreateDiscu(String xmlData) {
		DiscussService employeeService = (DiscussService) ActivityManagerUtil
				.getObject("DiscussService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1048);
		}
	}
	
	// 1019
	public void callbackUserStates(String xmlData) {
		// Code 1019 goes to EmployeeService with the XML payload. callbackConnectClosed sends the
		// same code with null data to the conversation and staff activities.
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1019);
		}
	}
	
	// 1026
	public void callbackOfficeCount(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1026);
		}
	}
	
	// 1052
	public void callbackContactsByDep(String xmlData) {
		// Code 1052 goes to EmployeeService. callbackContactsByUsers follows the same path with
		// code 1053.
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1052);
		}
	}
	
	// 1053
	public void callbackContactsByUsers(String xmlData) {
		EmployeeService employeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (employeeService != null) {
			employeeService.onCallback(xmlData, true,
					1053);
		}
	}

	/**
	 * The native declarations below are bound to the GardevikIM library loaded in the static block.
	 * A Java signature that is renamed or has its parameters changed no longer links, and calling
	 * it throws UnsatisfiedLinkError.
	 */
	public native void setUserListState(int userIds[]);

	public native void sendKeepLiveHeartBeat();

	public native void sendClientReadyNotify();

	public native boolean initSDK();
	
	public native void getUserState(int id, int time);

	public native void getUserStates();

	public native void testFunction(String msgFile);
	
	public native void sendHangupRequest(int userID);
	
	public native void sendRejectRequest(int userID);
	
	public native void sendVideoCallRequest(int callerID, int calleeID, int mediaType, String userNames, int localBand);
	
	public native boolean sendBroadMsg(String msg, int[][] extralIDs, int[] extraIDTypes, int[] aliveTypes, int[] aliveTimes);
			

	public native boolean initCommLayer(String strAddr, int port);

	public native void userStateUpdate(int state);

	public native void login(String userName, String strPassWord,
			String bindmobiletime);

	public native void getOftenContacts(int userid, int page);

	public native void getOftenDeparList(int userid, int page);

	public native void getDeparUserList(int departmentId, int flag, int page, int count);

	public native void getGroupUserList(int currentGrpId, int count, String userlist);

	public native void editUsersign(String usersign);
	
	public native void addGROUP(int creatorID,int groupType,String members);
	
	public native void editGroupInfo(String groupInfo);

	public native void deleteGroupmember(int deleteType, int UserId, String members);

	public native void dissolutionGroup(int DiscussID, int userId);

	public native void exitGroup(int DiscussID, int userId);
	
	public native void approvalGroup(int sendID ,int userID, int msgUUID ,String nicknameAlias);

	public native void approvalGroupRequest(int mid,String mtime,int approvalStatus, String nicknameAlias);

	public native void inviteGroupMember(int currentGroupID, int groupType, String Members);

	public native void getUserDetailInfo(int userId);

	public native void getGroupInfo(int groupType,int GroupUserID, String GroupID);

	public native void searchUser(String pinyin, int page, int pagesize);

	public native void searchGroupById(int groupID, int userId, String token);
	

	public native void getGroupList(int page, String filterstring);

	public native boolean sendMessage(String mediaContent, int userID);

	public native boolean clientClose();

	public native boolean logout();

	public native void getShortcutList();

	public native void getChildDepartment(int receiverID, int currentDepID, int maxNumbers);
	
	public native void searchGroupByKey(int page, String pinyin, String org,
			String userId);

	public native void getOrganizeFirstNode(int userID, int typeID,int orgID);

	public native void searchDept(String org, int parentDep, int depNode);
	
	public native void setGroupMsgCfg(int grpID, int grpMsgFlag, int testType);
	
	public native void searchGroup(int flag, String keyword);

	public native void setFocusOrgNode(int receiverID,int departmentID);

	public native boolean sendFileOrFolderMessage(String path,int dwToUserID,String fileInfo,String strMD5,String model,int deviceType,int flag,int isChange,String termMark);

	public native boolean sendFileMessage(String path, int dwToUserID,
			String fileInfo, String strMD5, String partfileName,
			int deviceType, int flag, int encodingType);

	public native void getOrganizeTypeList(int receiverID,int node,int nodeType,int userMultiDeviceType);

	public native void getRoles(int receiverID, int node, int nodeType);
	
	public native void sendGroupFileMessage(String name, int xGroupID,int dwToUserID[], int DwThreadID, String path, String strMD5, String ip,int port, int ispreview, int deviceType);

	public native void sendDiscuFileMsg(String name, int xGroupID,int dwToUserID[], int DwThreadID, String path, String strMD5, String ip,int port, int ispreview, int deviceType);

	public native void sendDiscuMsg(String strMessageBody, int dwGroupID,int certainUserList[], int encodingType);

	public native void getDiscuList(int userID, String filterstring);

	public native void createDiscu(String discussName, String userList);

	public native void getMyDepAndUserList(int flag, int userMultiDeviceType);

	public native void sendGroupMessage(String strMessageBody, int xGroupID,
			int dwToUserID[], int encodingType);
	

	public native void getUserSimpleInfo(int userID);

	public native boolean clearMobileDeviceToken(String deviceToken);
	
	public native void exitDiscu( int certainGroupID, int dwToUserID);
	
	public native void discuAgreeJoinRequest( int DwUserID, int DwThreadID, int isagree);
		
	public native void editDiscuName(int certainGroupID, int dwSendID, String discName);

	//删除讨论组成员
	public native void deleteDiscumember( int certainGroupID, int dwDeletedUserID, String dwToUserID);

	//添加讨论组成员
	public native void inviteDiscuMember(int certainGroupID, int dwUserID, String dwToUserID);


	public native void getOfficeCount(String depIds, String userIds);


	public native void getContactsByDep(int currentDepId, int page);


	public native void getContactsByUsers(int[] userIds, int curUserId, int page);

	// 将信令信息连同时间写入 SD 卡上的 signlog.txt（覆盖写入）
	public void printSignLog(String signalInformation) {
		// Only the file is created here, not the GardevikIM directory. If that directory is missing,
		// createNewFile fails and the error is logged. Opening the stream then throws
		// FileNotFoundException, which is printed, and nothing is written.
		String SDPath = Environment.getExternalStorageDirectory().getPath()+"/GardevikIM/signlog.txt";
		// The path is built under Environment.getExternalStorageDirectory(), so the entry is
		// written only when that storage and the GardevikIM directory exist.
		File su = new File(SDPath);
		if (!su.exists()) {
			try {
				// A failed create is only logged. The method goes on and tries to open the stream
				// anyway.
				su.createNewFile();
			} catch (IOException e) {
				Log.e("LogFileError", "Can't create file!");
			}
		}
		FileOutputStream foo;
		try {
			// FileOutputStream(File) opens the file without append mode, which truncates it, so
			// the file holds only the latest entry.
			foo = new FileOutputStream(su);
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so 1 is added: month index 0 prints as 1. The fields
			// are not zero-padded, so minute 7 prints as "7", not "07". The timestamp line ends
			// with "\n".
			String date1 = (String.valueOf(cal.get(Calendar.YEAR))
					+ "/"
					+ String.valueOf(cal.get(Calendar.MONTH) + 1) + "/"
					+ String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "/"
					+ String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":"
					+ String.valueOf(cal.get(Calendar.MINUTE)) + ":"
					+ String.valueOf(cal.get(Calendar.SECOND)) + "\n");
			// The message follows the timestamp line and ends with "\r\n", so the two lines in one
			// entry use different line endings.
			String str = date1 + signalInformation + "\r\n";
			// The same text also goes to logcat at debug level, under a tag made only of spaces.
			Log.d("      ",str);
			// The text is encoded explicitly as UTF-8, so the bytes written do not depend on the
			// platform default charset.
			byte[] bytes = str.getBytes("UTF-8");
			foo.write(bytes, 0, bytes.length);
			// The stream is closed only after the write succeeds. Any IOException on the way is
			// printed by the catch blocks below and is not thrown to the caller.
			foo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
