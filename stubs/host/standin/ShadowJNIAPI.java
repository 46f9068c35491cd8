/*
 * Stands in for the native library libGardevikIM under Robolectric: a shadow of service/JNIAPI answering every native
 * method it declares. Each call goes to the running ImServer (the IM server stand-in); the server answers, as the
 * library would, through the real callbackXxx(String xml) methods of JNIAPI, called from its own callback thread.
 * Parameter names here follow what the app's callers pass (JNIAPI's declared names are stale).
 * robolectric.properties: instrumentedPackages=com.gardevik.im.service.JNIAPI and shadows=standin.ShadowJNIAPI
 */
package standin;

import com.gardevik.im.service.JNIAPI;

import java.lang.reflect.InvocationTargetException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A call made while no ImServer is running returns false from the boolean methods and does nothing
 * in the void ones, so JNIAPI then never receives a callbackXxx answer.
 */
@Implements(value = JNIAPI.class, isInAndroidSdk = false)
public class ShadowJNIAPI implements ImServer.Client {

	@RealObject
	private JNIAPI mReal;

	/** 调用真实的 callbackXxx(String) */
	public void callback(String method, String xml) {
		// Finds a public one-String method of that name; an unknown name surfaces as a
		// RuntimeException wrapping the lookup failure, and an exception thrown inside the
		// callback is rethrown wrapping the callback's own cause.
		try {
			JNIAPI.class.getMethod(method, String.class).invoke(mReal, xml);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static ImServer server() {
		return ImServer.current();
	}

	@Implementation
	public boolean initSDK() {
		// True without loading or setting up anything; only initCommLayer ties this object to a
		// server.
		return true;
	}

	@Implementation
	public boolean initCommLayer(String ip, int port) {
		ImServer s = server();
		return s != null && s.connect(ip, port, this);
	}

	@Implementation
	public void login(String usercode, String ticket, String deviceId) {
		ImServer s = server();
		if (s != null) {
			s.login(usercode, ticket, deviceId);
		}
	}

	@Implementation
	public boolean logout() {
		ImServer s = server();
		return s != null && s.logout();
	}

	@Implementation
	public boolean clientClose() {
		ImServer s = server();
		return s != null && s.clientClose();
	}

	@Implementation
	public boolean clearMobileDeviceToken(String deviceId) {
		ImServer s = server();
		return s != null && s.clearMobileDeviceToken(deviceId);
	}

	/** 心跳：服务器不回复 */
	@Implementation
	public void sendKeepLiveHeartBeat() {
	}

	@Implementation
	public void sendClientReadyNotify() {
		ImServer s = server();
		if (s != null) {
			s.clientReady();
		}
	}

	@Implementation
	public void setUserListState(int[] userIds) {
		ImServer s = server();
		if (s != null) {
			s.setUserListState(userIds);
		}
	}

	@Implementation
	public void getUserStates() {
		ImServer s = server();
		if (s != null) {
			s.getUserStates();
		}
	}

	@Implementation
	public void getUserState(int orgid, int userId) {
		ImServer s = server();
		if (s != null) {
			s.getUserState(orgid, userId);
		}
	}

	@Implementation
	public void userStateUpdate(int state) {
		ImServer s = server();
		if (s != null) {
			s.userStateUpdate(state);
		}
	}

	@Implementation
	public boolean sendMessage(String body, int toUserId) {
		ImServer s = server();
		return s != null && s.sendMessage(body, toUserId);
	}

	@Implementation
	public boolean sendFileMessage(String body, int toUserId, String fileId, String guid, String fileName,
			int msgType, int fileSize, int duration) {
		ImServer s = server();
		return s != null && s.sendFileMessage(body, toUserId, fileId, guid, fileName, msgType, fileSize, duration, null);
	}

	@Implementation
	public boolean sendFileOrFolderMessage(String body, int toUserId, String fileId, String guid, String fileName,
			int msgType, int fileSize, int duration, String packageId) {
		ImServer s = server();
		return s != null
				&& s.sendFileMessage(body, toUserId, fileId, guid, fileName, msgType, fileSize, duration, packageId);
	}

	@Implementation
	public void sendGroupMessage(String body, int groupId, int[] userIds, int userCount) {
		ImServer s = server();
		if (s != null) {
			// userIds and userCount reach the native method but are dropped here: ImServer gets
			// only the body and the group id, as for discussions in sendDiscuMsg.
			s.sendGroupMessage(body, groupId);
		}
	}

	@Implementation
	public void sendDiscuMsg(String body, int discuId, int[] userIds, int userCount) {
		ImServer s = server();
		if (s != null) {
			s.sendGroupMessage(body, discuId);
		}
	}

	@Implementation
	public void sendGroupFileMessage(String body, int groupId, int[] userIds, int userCount, String fileId,
			String guid, String fileName, int msgType, int fileSize, int duration) {
		ImServer s = server();
		if (s != null) {
			s.sendGroupFileMessage(body, groupId, fileId, guid, fileName, msgType, fileSize, duration);
		}
	}

	@Implementation
	public void sendDiscuFileMsg(String body, int discuId, int[] userIds, int userCount, String fileId,
			String guid, String fileName, int msgType, int fileSize, int duration) {
		ImServer s = server();
		if (s != null) {
			s.sendGroupFileMessage(body, discuId, fileId, guid, fileName, msgType, fileSize, duration);
		}
	}

	@Implementation
	public boolean sendBroadMsg(String body, int[][] depIds, int[] roleIds, int[] userIds, int[] cfg) {
		ImServer s = server();
		// cfg is dropped; only the department, role and user lists go to ImServer.
		return s != null && s.sendBroadMsg(body, depIds, roleIds, userIds);
	}

	@Implementation
	public void sendVideoCallRequest(int userId, int isVideo, int isVoice, String name, int sex) {
		ImServer s = server();
		if (s != null) {
			// name and sex are dropped; ImServer gets only the user id and the two flags.
			s.sendVideoCallRequest(userId, isVideo, isVoice);
		}
	}

	@Implementation
	public void sendHangupRequest(int userId) {
		ImServer s = server();
		if (s != null) {
			s.sendHangupRequest(userId);
		}
	}

	@Implementation
	public void sendRejectRequest(int userId) {
		ImServer s = server();
		if (s != null) {
			s.sendRejectRequest(userId);
		}
	}

	@Implementation
	public void getOftenContacts(int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			s.getOftenContacts(numperpage, page);
		}
	}

	@Implementation
	public void getDeparUserList(int depid, int leaf, int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			s.getDeparUserList(depid, leaf, numperpage, page);
		}
	}

	@Implementation
	public void editUsersign(String sign) {
		ImServer s = server();
		if (s != null) {
			s.editUsersign(sign);
		}
	}

	@Implementation
	public void getUserDetailInfo(int userId) {
		ImServer s = server();
		if (s != null) {
			s.getUserDetailInfo(userId);
		}
	}

	@Implementation
	public void getUserSimpleInfo(int userId) {
		ImServer s = server();
		if (s != null) {
			s.getUserSimpleInfo(userId);
		}
	}

	@Implementation
	public void searchUser(String keyword, int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			s.searchUser(keyword, numperpage, page);
		}
	}

	@Implementation
	public void getOfficeCount(String countUrl, String token) {
		ImServer s = server();
		if (s != null) {
			s.getOfficeCount(countUrl, token);
		}
	}

	@Implementation
	public void getContactsByDep(int depid, int properties) {
		ImServer s = server();
		if (s != null) {
			// properties is dropped; only the department id goes to ImServer.
			s.getContactsByDep(depid);
		}
	}

	@Implementation
	public void getContactsByUsers(int[] userIds, int userCount, int properties) {
		ImServer s = server();
		if (s != null) {
			s.getContactsByUsers(userIds, userCount);
		}
	}

	@Implementation
	public void getOftenDeparList(int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			s.getOftenDeparList(numperpage, page);
		}
	}

	@Implementation
	public void getMyDepAndUserList(int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			s.getMyDepAndUserList(numperpage, page);
		}
	}

	@Implementation
	public void getOrganizeTypeList(int fromplatformid, int fromuserid, int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			// All four arguments are dropped, so the answer never depends on platform, user or
			// page.
			s.getOrganizeTypeList();
		}
	}

	@Implementation
	public void getOrganizeFirstNode(int orgid, int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			s.getOrganizeFirstNode(orgid, numperpage, page);
		}
	}

	@Implementation
	public void getChildDepartment(int depid, int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			s.getChildDepartment(depid, numperpage, page);
		}
	}

	@Implementation
	public void searchDept(String keyword, int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			s.searchDept(keyword, numperpage, page);
		}
	}

	/** 关注的组织节点：服务器不回复 */
	@Implementation
	public void setFocusOrgNode(int depid, int leaf) {
	}

	@Implementation
	public void getRoles(int roleId, int numperpage, int page) {
		ImServer s = server();
		if (s != null) {
			s.getRoles(roleId, numperpage, page);
		}
	}

	@Implementation
	public void getGroupList(int orgid, String md5) {
		ImServer s = server();
		if (s != null) {
			s.getGroupList(orgid, md5);
		}
	}

	@Implementation
	public void getGroupInfo(int orgid, int groupId, String md5) {
		ImServer s = server();
		if (s != null) {
			s.getGroupInfo(orgid, groupId, md5);
		}
	}

	@Implementation
	public void getGroupUserList(int orgid, int groupId, String md5) {
		ImServer s = server();
		if (s != null) {
			s.getGroupUserList(orgid, groupId, md5);
		}
	}

	@Implementation
	public void searchGroupById(int orgid, int groupId, String unused) {
		ImServer s = server();
		if (s != null) {
			s.searchGroupById(orgid, groupId);
		}
	}

	@Implementation
	public void searchGroupByKey(int orgid, String key, String pageInfo, String unused) {
		ImServer s = server();
		if (s != null) {
			s.searchGroupByKey(orgid, key);
		}
	}

	@Implementation
	public void searchGroup(int orgid, String key) {
		ImServer s = server();
		if (s != null) {
			s.searchGroup(orgid, key);
		}
	}

	@Implementation
	public void addGROUP(int orgid, int groupId, String remark) {
		ImServer s = server();
		if (s != null) {
			s.addGROUP(orgid, groupId, remark);
		}
	}

	@Implementation
	public void editGroupInfo(String info) {
		ImServer s = server();
		if (s != null) {
			s.editGroupInfo(info);
		}
	}

	@Implementation
	public void deleteGroupmember(int orgid, int groupId, String userIds) {
		ImServer s = server();
		if (s != null) {
			s.deleteGroupmember(orgid, groupId, userIds);
		}
	}

	@Implementation
	public void inviteGroupMember(int orgid, int groupId, String userIds) {
		ImServer s = server();
		if (s != null) {
			s.inviteGroupMember(orgid, groupId, userIds);
		}
	}

	@Implementation
	public void exitGroup(int orgid, int groupId) {
		ImServer s = server();
		if (s != null) {
			s.exitGroup(orgid, groupId);
		}
	}

	@Implementation
	public void dissolutionGroup(int orgid, int groupId) {
		ImServer s = server();
		if (s != null) {
			s.dissolutionGroup(orgid, groupId);
		}
	}

	@Implementation
	public void approvalGroupRequest(int orgid, String joinId, int status, String remark) {
		ImServer s = server();
		if (s != null) {
			s.approvalGroupRequest(orgid, joinId, status, remark);
		}
	}

	@Implementation
	public void approvalGroup(int orgid, int groupId, int joinstatus, String remark) {
		ImServer s = server();
		if (s != null) {
			s.approvalGroup(orgid, groupId, joinstatus, remark);
		}
	}

	@Implementation
	public void setGroupMsgCfg(int orgid, int groupId, int cfg) {
		ImServer s = server();
		if (s != null) {
			s.setGroupMsgCfg(orgid, groupId, cfg);
		}
	}

	@Implementation
	public void getDiscuList(int orgid, String md5) {
		ImServer s = server();
		if (s != null) {
			s.getDiscuList(orgid, md5);
		}
	}

	@Implementation
	public void editDiscuName(int orgid, int discuId, String name) {
		ImServer s = server();
		if (s != null) {
			s.editDiscuName(orgid, discuId, name);
		}
	}

	@Implementation
	public void deleteDiscumember(int orgid, int discuId, String userIds) {
		ImServer s = server();
		if (s != null) {
			s.deleteDiscumember(orgid, discuId, userIds);
		}
	}

	@Implementation
	public void inviteDiscuMember(int orgid, int discuId, String userIds) {
		ImServer s = server();
		if (s != null) {
			s.inviteDiscuMember(orgid, discuId, userIds);
		}
	}

	@Implementation
	public void discuAgreeJoinRequest(int orgid, int discuId, int agree) {
		ImServer s = server();
		if (s != null) {
			s.discuAgreeJoinRequest(orgid, discuId, agree);
		}
	}

	@Implementation
	public void exitDiscu(int orgid, int discuId) {
		ImServer s = server();
		if (s != null) {
			s.exitDiscu(orgid, discuId);
		}
	}
}
