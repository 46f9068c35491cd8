/*
 * Collects process-wide state and fixed codes for the messaging client, all in static fields. The
 * mutable fields hold the signed-in user, the per-user table names, server addresses, feature
 * switches and cached group maps, and any code can read or overwrite them. The final fields fix
 * the database name and version, request and operation codes, group and discussion event codes,
 * activity request codes, broadcast action strings and network result strings. This class assigns
 * none of its null fields, so callers must set login details and table names before anything reads
 * them.
 */
package com.gardevik.im.bean;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every field is static, so values are shared across the whole process whatever Application
 * instance exists; no instance state is kept.
 */
public class Constants extends Application{
	/**
	 * 业务相关
	 */
	//当前登录人的账号
	public static String currentUsercode;
	/**
	 * Like the other login strings, these start as null and stay null until the login path assigns
	 * them, so readers before login must expect null.
	 */
	public static String currentUserid;
	public static String currentUsername;
	public static String currentPassword;
	public static String currentToken;
	public static String currentSign;
	//当前登录人的性别
	public static String currentSex;
	//当前登录的orgid
	public static int currentOrgid = 0;
	//当前的页面
	public static String currentPage = "";

	//工作台标签开关
	public static boolean officeTab = true;
	
	//写数据库锁
	public static final Lock writeDBLock = new ReentrantLock();

	/**
	 * 前缀
	 * 用户表名 
	 */
	public static String table_message;//消息表
	/**
	 * Table name fields are non-final and start as null; concatenating one into SQL before it is
	 * assigned yields the literal text null in the statement.
	 */
	public static String table_conversation;//会话表
	public static String table_talkhistory;//聊天历史表
	public static String table_broadcast;// 广播列表
	/**
	 * Each _bak table name pairs with a main table name above or below it, and the two are
	 * separate fields that must both be set.
	 */
	public static String table_broadcast_bak;// 广播列表中部分信息备份
	public static String table_systemmessage;// 系统消息列表
	public static String table_shortcut;// 快捷方式列表
	public static String table_office;// 工作台列表
	public static String table_filelist;// 文件夹列表
	public static String table_groupapprove;//群/讨论组审批列表
	public static String table_groupxml;//群/讨论组xml
	public static String table_grouptype;//群/讨论组配置
	public static String table_conversation_bak;//会话中部分信息备份
	public static String table_talkhistory_bak;//聊天记录中部分信息备份
	public static String table_systemmessage_bak;// 系统消息列表中部分信息备份
	public static String table_shortcut_bak;// 快捷方式列表中部分信息备份
	public static String table_groupAnnouncementCache;//群公告缓存
	
	//是否群组模式（用于群讨论组不同模式）
	public static boolean groupMode = true;
	//是否讨论组模式
	public static boolean discMode = true;
	
	//群和讨论组名称的map
	public static Map<Integer,GroupBean> groupNames = new HashMap<Integer, GroupBean>();
	/**
	 * Keyed by integer id like groupNames; get returns null for an id that was never put, so
	 * callers must check before using the GroupBean.
	 */
	public static Map<Integer,GroupBean> discuNames = new HashMap<Integer, GroupBean>();
	//用于获取群成员列表
	public static List<Integer> groupUserids = new ArrayList<Integer>();
	
	//当前登录状态
	public static boolean currentLoginState = false;
	// 强制退出
	public static boolean isForceQuit = false;
	//是否收到全部离线消息
	public static boolean currentOfflineMsgFin = false;//默认没有收到
	//权限
	public static Authority authority = new Authority();
	/**
	 * 数据库相关
	 */
	//数据库名
	public static final String NAME = "im.db";
	//数据库版本 当前如需升级则要改变此值
	public static final int VERSION = 3;
	
	/**
	 * 网络
	 * 
	 */
	public static String T6_SERVER ;
	/**
	 * Holds only a path that begins with a slash, so a scheme and host must be prefixed before it
	 * can be requested.
	 */
	public static final String ROOT_URL = "/Services/Identification/Server/httpRequest.ashx";
	/**
	 * Unlike ROOT_URL this is non-final and null until assigned.
	 */
	public static String GETSERVERLIST_URL ; 
	/**
	 * FORCE_QUIT (1023), SENDVIDEOCALLREQUEST (1024) and MESSAGE_PUSH (1025) sit in the same range
	 * as the 10xx request codes, so any new code there must avoid these values if they are tested
	 * in one switch.
	 */
	public static final int FORCE_QUIT = 1023;
	public static final String GROUP_URL = "group";
	public static final String DEPARTMENT_URL = "department";
	// 文件下载/上传服务器地址
	public static String fileServeraddress = null;
	// 快捷方式下载服务器地址
	public static String shortcutServeraddress = null;
	// 客户端自动更新服务器地址
	public static String ClientUpdateServer = null;
	
	/**
	 * 获取服务器详细列表
	 */
	public static final int GETSERVERLIST = 119;
	
	/**
	 * 广播消息发送
	 */
	public static final int SENDBROADMSG = 10160;
	
	/**
	 * 获取角色
	 */
	public static final int GETROLES = 10050;
	
	/**
	 * 推送接口定义
	 */
	// 推送服务器地址
	public static  String pushserver_ip;
	// 推送服务器端口
	public static  int pushserver_port;
	//数据推送接口
	public static final int MESSAGE_PUSH = 1025;
	
	// 视频聊天服务器地址
	public static String videocallserver_ip = "192.168.67.35";
	// 视频聊天服务器端口
	public static int videocallserver_port = 8906;
	
	/**
	 * 会话类型名称
	 */
	//广播
	public static final int CONVERSATIONTYPE_BROADCASE = -1;
	//系统消息
	public static final int CONVERSATIONTYPE_SYSTEMSMG = -2;
	//申请（待办）
	public static final int CONVERSATIONTYPE_APPROVE = -4;
	
	/**
	 * 群讨论组类型
	 */
	public static final int GROUPTYPE_GROUP = -3;
	/**
	 * The conversation types -1, -2, -4 and the group types -3, -5 are five distinct negatives, so
	 * a single signed type value can tell broadcast, system message, approval, group and
	 * discussion apart.
	 */
	public static final int GROUPTYPE_DISCU = -5;
	
	/**
	 * 群讨论组成员类型
	 */
	public static final int GROUPMENBERTYPE = 9;
	
	/**
	 * 每页拉取联讯录的记录数
	 */
	public static final int NUMBERPAGE = 15;
	
	//广播接收者
	public static final String RECERESULT = "receResult";
	
	//我收到的离线消息接收完毕
	public static final int OFFLINEMSGFIN = 1051;
	
	/**
	 * 接口类定义
	 */
	/**
	 * 客户端判断应用
	 */
	public static final int GETHIDECONFIG = 6002;
	//获取常用部门和我的部门下用户数据
	public static final int MYDEPT = 5001;
	/**
	 * MYDEPT, OFTENUSER and OFTENDEPT take the consecutive values 5001 to 5003.
	 */
	public static final int OFTENUSER = 5002;
	public static final int OFTENDEPT = 5003;
	
	//获取常用联系人
	public static final int GETOFTENCONTACTS = 1006;
	/**
	 * 获取部门树 状态 接口定义
	 */
	/**
	 * 获取大群列表
	 * 第一组接口
	 */
	public static final int GETGROUPLIST = 1000;
	/**
	 * The first group covers 1000 to 1007; 1006 in that run is GETOFTENCONTACTS, declared above.
	 */
	public static final int GETOFTENDEPARTMENT = 1001;
	public static final int GETMYDEPANDUSERLIST = 1002;
	public static final int GETORGANIZETYPELIST = 1003;
	public static final int GETORGANIZEFIRSTNODE = 1004;
	public static final int GETCHILDDEPARTMENT = 1005;
	public static final int GETDEPARTMENTUSERLIST = 1007;
	/**
	 * 获取讨论组列表
	 * 第二组接口
	 */
	public static final int GETDISCULIST = 1042;
	//登录接口
	public static final int LOGIN = 1015;
	//注销
	public static final int LOGOUT = 1013;
	//获取快捷方式列表
	public static final int GETSHORTCUTLIST = 1014;
	//发送消息
	public static final int SENDMESSAGE = 1016;
	//聊天滚动
	public static final int TALKSCROLL = 1018;
	//获取在线离线
	public static final int GETUSERSTATES = 1019;
	/**
	 * Differs from GETUSERSTATES only by the trailing S and by one in value (1020 against 1019),
	 * so the two are easy to swap by mistake.
	 */
	public static final int GETUSERSTATE = 1020; 
	
	
	//增加消息推送缓存
	public static final int ADDMSGCACHE = 1021; 
	//移除消息推送缓存
	public static final int REMOVEMSGCACHE = 1022;
	/**
	 * 第一组剩余接口
	 */
	
	public static final int GETGROUPUSERLIST = 1008;
	/**
	 * SEARCHDEPT (1017) is listed with the first-group leftovers although its value falls between
	 * SENDMESSAGE (1016) and TALKSCROLL (1018).
	 */
	public static final int SEARCHDEPT = 1017;
	public static final int GETUSERDETAILINFO = 1010;
	public static final int GETUSERSIMPLEINFO = 1011;
	public static final int SEARCHUSER = 1012;
	
	public static final int GETGROUPINFO = 1027;
	public static final int EDITGROUPINFO = 1030;
	//修改用户签名
	public static final int EDITUSERSIGNATURE = 1009;
	
	//入群审批
	public static final int APPROVEJOINGROUP = 1031;
	//获取OFFICE文档数目
	public static final int GETOFFICECOUNT = 1026;
	//查询群组
	public static final int SEARCHGROUP = 1028;
	/**
	 * 第二组剩余接口
	 */
	
	
	//添加组
	public static final int ADDGROUP = 1029;
	// 删除群成员
	public static final int DELETEGROUPMEMBER = 1032;
	//邀请群成员
	public static final int INVITEGROUPMEMBER = 1033;
	//退出群
	public static final int EXITGROUP = 1034;
	//解散群
	public static final int DISSOLUTIONGROUP = 1035;
	//消息设置群成员
	public static final int SETGROUPMSGCFG = 1036;
	
	/**
	 * Activity 请求码
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;
	/**
	 * Android delivers a result only for a non-negative request code; these values 0 to 4, with 22
	 * below, are all distinct so one result handler can tell the callers apart.
	 */
	public static final int ACTIVITY_IMAGE_CAPTURE = 1;
	public static final int ACTIVITY_SEND_IMG = 2;
	public static final int ACTIVITY_VIDEOCALL = 3;
	public static final int ACTIVITY_UPLOAD_FILE = 4;
	//设置背景
	public static final int ACTIVITY_SETTALKBG = 22;
	/**
	 * 视频聊天请求
	 */
	public static final int SENDVIDEOCALLREQUEST = 1024;
	
	/**
	 * 操作码定义
	 */
	public static final int DELETEDISCUMEMBER = 1044;
	/**
	 * Discussion operations run from 1044 to 1048; DISCUEVENT (1050) and OFFLINEMSGFIN (1051)
	 * follow just after.
	 */
	public static final int EXITDISCU = 1045;
	public static final int INVITEDISCUMEMBER = 1046;
	public static final int EDITDISCUNAME = 1047;
	
	public static final int CREATEDISCU = 1048;
	/**
	 * This block uses small values 112 to 130, separate from the 10xx request codes.
	 */
	public static final int SIGN = 112;
	public static final int CANCELUPDATEDEPT = 114;
	public static final int CANCELUPDATEUSER = 115;
	public static final int GROUPUPDATE1 = 116;
	public static final int GROUPUPDATE2 = 117;
	public static final int TALK = 118;
	public static final int ROOT = 120;
	/**
	 * ROOT and GETVALIDATE both equal 120, so a switch cannot list both as case labels (the
	 * compiler rejects duplicate cases), and an equality test cannot tell them apart.
	 */
	public static final int GETVALIDATE = 120;
	//获取登录界面参数
	public static final int GETLOGINUIPARAMS = 121;

	//验证登录信息
	public static final int VERIFYLOGININFO = 122;
	//根据票据获取用户信息
	public static final int GETUSERINFOBYTICKET = 123;
	//单点登录获取参数
	public static final int SINGLELOGIN_GETPARAM = 124;
	//单点登录获取地址
	public static final int SINGLELOGIN_GETADDRESS = 125;
	//单点登录刷新
	public static final int SINGLELOGIN_REFRESH = 126;
	//code 获取验证码请求
	public static final int GETVERIFYCODE = 127;
	//根据验证码获取结果
	public static final int VERIFYCODEINFO = 128;
	// 推广版绑定或修改手机
	public static final int CABINDORVERIFY = 129;
	// 推广版修改手机
	public static final int RECABIND = 130;
	//群
	public static final int GROUPEVENT = 1037;
	//讨论组
	public static final int DISCUEVENT = 1050;
	
	//联系人更新
	public static final int DEPTCANCEL = 1039;
	/**
	 * STAFFCANCEL (1038) is numerically below DEPTCANCEL (1039), so the declaration order does not
	 * follow the values.
	 */
	public static final int STAFFCANCEL = 1038;
	public static final int INFOCANCEL = 1040;
	public static final int LOGINCANCEL = 1041;
	
	/**
	 * 群事件
	 */
	public static final int GROUPEVENT_SYS_ADMIN_CREATE = 0;
	/**
	 * Group event values are 0 to 8, 10 to 16, 18, 20, 23, 25 and 30, none overlapping the
	 * discussion event values 36 to 41, so both sets can share one switch.
	 */
	public static final int GROUPEVENT_APP = 1;
	public static final int GROUPEVENT_APPROVAL_AGREE = 2;
	public static final int GROUPEVENT_APPROVAL_REJECT = 3;
	public static final int GROUPEVENT_ADDGROUP = 4;
	public static final int GROUPEVENT_INCREASEMEMBER1 = 5;
	public static final int GROUPEVENT_EXITGROUP = 6;
	public static final int GROUPEVENT_DECREASEMEMBER1 = 7;
	public static final int GROUPEVENT_SETMANAGER = 8;
	public static final int GROUPEVENT_CANCELMANAGER = 10;
	public static final int GROUPEVENT_DECREASEMEMBER = 11;
	public static final int GROUPEVENT_APPLYJOIN = 12;
	public static final int GROUPEVENT_JOIN_DIRECT = 13;
	public static final int GROUPEVENT_JOIN_AGREE = 14;
	public static final int GROUPEVENT_REFUSE = 15;

	/**
	 * The three pop events use the even values 16, 18 and 20.
	 */
	public static final int GROUPEVENT_LEAVE_POP = 16;
	public static final int GROUPEVENT_DISMISS_POP = 18;
	public static final int GROUPEVENT_DEL_POP = 20;
	
	public static final int GROUPEVENT_ENABLE = 23;
	public static final int GROUPEVENT_DISENABLE = 25;
	public static final int GROUPEVENT_EDITGROUP = 30;
	/**
	 * These two are 10xx request codes, not group event values, even though they are declared
	 * inside the group event block.
	 */
	public static final int GETCONTACTSBYDEP = 1052;
	public static final int GETCONTACTSBYUSERS = 1053;
	/**
	 * 讨论组事件
	 */
	public static final int DISCUEVENT_ADDDISCU = 36;
	/**
	 * Discussion events take the consecutive values 36 to 41.
	 */
	public static final int DISCUEVENT_INCREASEMEMBER = 37;
	public static final int DISCUEVENT_DELOTHERMEMBER = 38;
	public static final int DISCUEVENT_EDITDISCUNAME = 39;
	public static final int DISCUEVENT_EXITDISCU1 = 40;
	public static final int DISCUEVENT_EXITDISCU = 41;
	
	
	
	//提取文件信息
	public static final String PROGRESS0 = "com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Progress0";
	/**
	 * Intent actions match as exact strings; each module's four actions share one prefix and end
	 * in a distinct digit, so a receiver for one module does not catch another's progress, done,
	 * failure or start intents.
	 */
	public static final String DONE0 = "com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Done0";
	public static final String FAILURE0 = "com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.failure0";
	public static final String START0 = "com.gardevik.im.FileFolderListActivity.ProgressBroadCastFolder.Start0";
	/**
	 * 接收在线文件模块的广播定义
	 */
	public static final String PROGRESS1 = "com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Progress1";
	/**
	 * Suffix 1 keeps these actions distinct from the suffix-0 set even though the four stages
	 * share the same names.
	 */
	public static final String DONE1 = "com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Done1";
	public static final String FAILURE1 = "com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.failure1";
	public static final String START1 = "com.gardevik.im.ReceiveingFileActivity.ProgressReceiveingFile.Start1";
	/**
	 * 提取最新价文件模块定义
	 */
	public static final String PROGRESS2 = "com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Progress2";
	/**
	 * Suffixes 2 and 3 share the same activity prefix but differ in the inner name as well as the
	 * digit, so the two receiver sets stay separate.
	 */
	public static final String DONE2 = "com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Done2";
	public static final String FAILURE2 = "com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.failure2";
	public static final String START2 = "com.gardevik.im.ReceiveFolderListActivity.ProgressReceiveFolderList.Start2";
	public static final String PROGRESS3 = "com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Progress3";
	public static final String DONE3 = "com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Done3";
	public static final String FAILURE3 = "com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.failure3";
	public static final String START3 = "com.gardevik.im.ReceiveFolderListActivity.ProgressPersonalFileList.Start3";
	
	//聊天界面下载的广播定义
	public static final String PROGRESS = "com.gardevik.im.TalkActivity.DownloadBroadCasta.Progress";
	/**
	 * These four carry no digit suffix and differ from the other sets only by their prefix.
	 */
	public static final String DONE = "com.gardevik.im.TalkActivity.DownloadBroadCasta.Done";
	public static final String FAILURE = "com.gardevik.im.TalkActivity.DownloadBroadCasta.failure";
	public static final String START = "com.gardevik.im.TalkActivity.DownloadBroadCasta.Start";
	

	
	//service
	public static final int DOWNLOADSERVICE = 6000;
	/**
	 * DOWNLOADSERVICE and UPLOADSERVICE take 6000 and 6001, and GETHIDECONFIG above takes 6002, so
	 * the 600x range is shared between services and a request code.
	 */
	public static final int UPLOADSERVICE = 6001;
	
	
	//公用变量
	public static final String EMPLOYEE_TABLE = "employee";
	//部门表
	public static final String DEPARTMENT_TABLE = "department";
	
	/**
	 * 无网络变量
	 */
	public static final String NET_CANCEL = "net_cancel";
	/**
	 * The three network strings are distinct, so one String value can report whether the request
	 * was cancelled, timed out or failed.
	 */
	public static final String NET_TIMEOUT = "net_timeout";
	public static final String NET_ERROR = "net_error";
}
