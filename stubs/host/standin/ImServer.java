/*
 * Stands in for the IM server that the native library libGardevikIM (service/JNIAPI) talks to: an in-memory server
 * loaded from stubs/data/im.xml (users, the department tree, roles, office apps, groups and discussions), holding
 * presence, the logged-in session, messages, broadcasts, system messages and group events, and publishes a reminder
 * through the push broker (PushBroker) when a chat message is for a user who is offline with a registered device.
 * ShadowJNIAPI forwards each native call here; every answer is computed from the request and this state and goes
 * back, as the library would send it, through a callbackXxx(String xml) called from this server's own callback
 * thread. The public methods let a run or a test act as another user (messages, broadcasts, calls, group
 * applications...) and as the server (closing the connection, forcing a quit).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ImServer {

	/** 回调出口：调用名为 method 的 callbackXxx(String xml) */
	public interface Client {
		void callback(String method, String xml);
	}

	/** 一条消息（测试可查看某用户收到的消息） */
	public static class Msg {
		/** 发送人id（应用消息为应用id） */
		public int from;
		public String fromName;
		public String fromSex;
		/** 群或讨论组id，单聊为0 */
		public int groupId;
		/** 1 文字，2 广播，3 文件，4 应用消息，44 只更新角标 */
		public int msgtype;
		public String body;
		/** 文件类消息：1 图片，2 语音，11 文件，10 文件夹 */
		public int kind;
		public String fileId;
		public String guid;
		public String fileName;
		public int fileSize;
		public int duration;
		public String packageId;
		public boolean readReply;
		public String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static class User {
		Element e;
		int id;
		String code;
		String name;
		String sex;
		String signature;
		String state;
		int mobileType;
		/** 登记的设备（登录时登记，清除设备令牌时注销），离线时向它推送提醒 */
		String device;
		Dept dept;
		List<Integer> contacts = new ArrayList<Integer>();
		List<Integer> depts = new ArrayList<Integer>();
		Map<String, Integer> counts = new HashMap<String, Integer>();
		/** 离线或未就绪时积压的回调：{方法名, xml} */
		List<String[]> queue = new ArrayList<String[]>();
		List<Msg> received = new ArrayList<Msg>();
		/** 收到的群事件（OnGroupMsg的XML） */
		List<String> events = new ArrayList<String>();

		String a(String name) {
			return e.getAttribute(name);
		}
	}

	static class Dept {
		int id;
		int order;
		String name;
		List<Dept> children = new ArrayList<Dept>();
		List<User> staff = new ArrayList<User>();
	}

	static class Group {
		int id;
		String name;
		int type;
		boolean discussion;
		int founder;
		Set<Integer> admins = new LinkedHashSet<Integer>();
		/** 全部成员（含群主、管理员） */
		Set<Integer> members = new LinkedHashSet<Integer>();
		Set<Integer> invited = new LinkedHashSet<Integer>();
		Set<Integer> mute = new LinkedHashSet<Integer>();
		String validate;
		String intro;
		String notice;
		String status;
		List<Apply> applies = new ArrayList<Apply>();
	}

	static class Apply {
		String id;
		int user;
		String remark;
		boolean handled;
	}

	static class Role {
		int id;
		int parent;
		String name;
		String type;
		List<Integer> members = new ArrayList<Integer>();
	}

	static class Call {
		boolean incoming;
		int video;
		int voice;
		/** 对方的视频客户端（来电时或对方接听后进入通话房间） */
		VideoPeer peer;
	}

	static class Session {
		Client client;
		User user;
		String token;
		boolean ready;
		List<Integer> watch = new ArrayList<Integer>();
		Map<Integer, Call> calls = new HashMap<Integer, Call>();
	}

	private static ImServer sCurrent;

	private final ServerSocket mSocket;
	private final ExecutorService mCallbacks;
	private final Object mIdle = new Object();
	private int mBusy;

	private Element mOrg;
	private int mOrgId;
	private final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Dept> mDepts = new LinkedHashMap<Integer, Dept>();
	private final List<Dept> mRoots = new ArrayList<Dept>();
	private final Map<Integer, Role> mRoles = new LinkedHashMap<Integer, Role>();
	private final Map<String, Element> mApps = new LinkedHashMap<String, Element>();
	private final Map<String, String> mMemberTypes = new HashMap<String, String>();
	private final Map<Integer, String> mGroupTypes = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Group> mGroups = new LinkedHashMap<Integer, Group>();
	/**
	 * Only one client session exists at a time, whereas a real IM server serves many clients at
	 * once. Other users are acted out through the public methods, and their callbacks are only
	 * recorded in their queue and received lists.
	 */
	private Session mSession;
	private int mTaskId;
	private int mEventSeq;
	private int mJoinSeq = 10000;
	/** 为true时本人发出的消息只得到taskId（1021），服务器不确认（1022）也不投递，如同线路丢包 */
	private boolean mLose;

	private ImServer(File data, int port) throws Exception {
		load(data);
		// The socket is bound to a loopback port only so that connect() has a host and port to
		// compare against. It never accepts, so no network traffic passes, whereas the IM server
		// that the native library talks to takes real connections.
		mSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		mCallbacks = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ImServer-callbacks");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** 从数据文件启动服务器（随机端口） */
	public static ImServer start(File data) throws Exception {
		return start(data, 0);
	}

	/** 从数据文件启动服务器，占用127.0.0.1上的指定端口（0为随机） */
	public static synchronized ImServer start(File data, int port) throws Exception {
		ImServer server = new ImServer(data, port);
		sCurrent = server;
		return server;
	}

	public static synchronized ImServer current() {
		return sCurrent;
	}

	public void stop() {
		synchronized (ImServer.class) {
			if (sCurrent == this) {
				sCurrent = null;
			}
		}
		// 停止时丢掉还没发出的回调,正在发的一个发完为止
		mCallbacks.shutdownNow();
		try {
			mCallbacks.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			if (mSession != null) {
				for (Call c : mSession.calls.values()) {
					endCall(c);
				}
			}
		}
		try {
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getHost() {
		return mSocket.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	/** 等待回调线程空闲（最多30秒），空闲时返回true */
	public boolean awaitIdle() {
		long end = System.currentTimeMillis() + 30000;
		synchronized (mIdle) {
			while (mBusy > 0 && System.currentTimeMillis() < end) {
				try {
					mIdle.wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return mBusy == 0;
		}
	}

	// ------------------------------------------------------------------ 数据

	private void load(File data) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
		mOrg = first(root, "org");
		mOrgId = Integer.parseInt(mOrg.getAttribute("id"));
		for (Element d : children(mOrg, "dept")) {
			mRoots.add(loadDept(d));
		}
		for (Element e : children(first(root, "users"), "user")) {
			User u = new User();
			u.e = e;
			u.id = Integer.parseInt(e.getAttribute("id"));
			u.code = e.getAttribute("code");
			u.name = e.getAttribute("name");
			u.sex = e.getAttribute("sex");
			u.signature = e.getAttribute("signature");
			u.state = e.hasAttribute("state") ? e.getAttribute("state") : "Offline";
			u.mobileType = e.hasAttribute("mobileType") ? Integer.parseInt(e.getAttribute("mobileType")) : 0;
			u.dept = mDepts.get(Integer.valueOf(e.getAttribute("dept")));
			u.dept.staff.add(u);
			u.contacts = ids(e.getAttribute("contacts"));
			u.depts = ids(e.getAttribute("depts"));
			mUsers.put(u.id, u);
		}
		for (Element e : children(first(root, "roles"), "role")) {
			Role r = new Role();
			r.id = Integer.parseInt(e.getAttribute("id"));
			r.parent = Integer.parseInt(e.getAttribute("parent"));
			r.name = e.getAttribute("name");
			r.type = e.getAttribute("type");
			r.members = ids(e.getAttribute("members"));
			mRoles.put(r.id, r);
		}
		for (Element e : children(first(root, "apps"), "app")) {
			mApps.put(e.getAttribute("sign"), e);
			for (User u : mUsers.values()) {
				u.counts.put(e.getAttribute("sign"), Integer.valueOf(e.getAttribute("count")));
			}
		}
		for (Element e : children(first(root, "membertypes"), "membertype")) {
			mMemberTypes.put(e.getAttribute("type"), e.getAttribute("name"));
		}
		for (Element e : children(first(root, "grouptypes"), "grouptype")) {
			mGroupTypes.put(Integer.valueOf(e.getAttribute("id")), e.getAttribute("name"));
		}
		Element groups = first(root, "groups");
		for (Node n = groups.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				loadGroup((Element) n);
			}
		}
	}

	private Dept loadDept(Element e) {
		Dept d = new Dept();
		d.id = Integer.parseInt(e.getAttribute("id"));
		d.name = e.getAttribute("name");
		d.order = mDepts.size();
		mDepts.put(d.id, d);
		for (Element c : children(e, "dept")) {
			d.children.add(loadDept(c));
		}
		return d;
	}

	/** 读入群或讨论组；数据里待处理的申请、待审批的群、未同意的邀请放进相关用户的离线事件 */
	private void loadGroup(Element e) {
		Group g = new Group();
		g.id = Integer.parseInt(e.getAttribute("id"));
		g.name = e.getAttribute("name");
		g.discussion = "discussion".equals(e.getTagName());
		g.founder = Integer.parseInt(e.getAttribute(g.discussion ? "creator" : "founder"));
		g.members.add(g.founder);
		if (!g.discussion) {
			g.type = Integer.parseInt(e.getAttribute("type"));
			g.admins.addAll(ids(e.getAttribute("admins")));
			g.members.addAll(g.admins);
			g.validate = e.getAttribute("validate");
			g.intro = e.getAttribute("intro");
			g.notice = e.getAttribute("notice");
			g.status = e.getAttribute("status");
		} else {
			g.status = "enabled";
			g.invited.addAll(ids(e.getAttribute("invited")));
		}
		g.members.addAll(ids(e.getAttribute("members")));
		g.mute.addAll(ids(e.getAttribute("mute")));
		mGroups.put(g.id, g);
		for (Element a : children(e, "apply")) {
			Apply apply = new Apply();
			apply.id = a.getAttribute("id");
			apply.user = Integer.parseInt(a.getAttribute("user"));
			apply.remark = a.getAttribute("remark");
			g.applies.add(apply);
			events(managers(g), g, 12, mUsers.get(apply.user), apply.id, apply.remark, null);
		}
		if ("applied".equals(g.status)) {
			for (User u : mUsers.values()) {
				if ("true".equals(u.a("groupApprover"))) {
					event(u, g, 1, mUsers.get(g.founder), "", g.intro);
				}
			}
		}
		for (Integer id : g.invited) {
			event(mUsers.get(id), g, 36, mUsers.get(g.founder), "", "");
		}
	}

	private static Element first(Element parent, String tag) {
		return (Element) parent.getElementsByTagName(tag).item(0);
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static List<Integer> ids(String list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String s : list.split(",")) {
			if (s.trim().length() > 0) {
				ids.add(Integer.valueOf(s.trim()));
			}
		}
		return ids;
	}

	// ------------------------------------------------------------------ XML

	/** 属性（实体转义） */
	private static String at(String name, Object value) {
		if (value == null) {
			return "";
		}
		return " " + name + "=\"" + value.toString().replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;") + "\"";
	}

	/** 不带实体的写法：应用对文本元素分段取值、用正则取原文，1016的XML还会被整体再转义一次 */
	private static String bare(String s) {
		return s.replace("&", "＆").replace("<", "＜").replace(">", "＞").replace("\"", "＂");
	}

	/** 文本元素 */
	private static String el(String name, Object value) {
		return "<" + name + ">" + bare(String.valueOf(value)) + "</" + name + ">";
	}

	/** 1016消息里的属性 */
	private static String raw(String name, Object value) {
		return value == null ? "" : " " + name + "=\"" + bare(value.toString()) + "\"";
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 带md5的列表回复：客户端的md5与当前内容一致时只回空的md5（未变） */
	private static String cached(String attrs, int count, String body, String clientMd5) {
		String md5 = md5(attrs + body);
		if (md5.equals(clientMd5)) {
			return "<result" + attrs + at("count", 0) + at("md5", "") + "/>";
		}
		return "<result" + attrs + at("count", count) + at("md5", md5) + ">" + body + "</result>";
	}

	private static String ret(int ret) {
		return "<result" + at("ret", ret) + "/>";
	}

	private static <T> List<T> page(List<T> all, int n, int p) {
		if (n <= 0) {
			return all;
		}
		int from = Math.min(all.size(), n * Math.max(p, 0));
		return all.subList(from, Math.min(all.size(), from + n));
	}

	private static String or(String value, String other) {
		return value == null || value.length() == 0 ? other : value;
	}

	private String userXml(User u, Dept base) {
		return "<user" + at("id", u.id) + at("name", u.name) + at("sex", u.sex) + at("signature", u.signature)
				+ at("level", or(u.a("level"), "0")) + at("order", u.dept.order)
				+ at("suborder", u.dept.staff.indexOf(u))
				+ (u.a("workPhone").length() > 0 ? at("workPhone", u.a("workPhone")) : "")
				+ (u.a("subnumber").length() > 0 ? at("subnumber", u.a("subnumber")) : "")
				+ at("mobilePhone", u.a("mobile")) + at("workemail", u.a("email"))
				+ at("departmentname", u.dept.name) + at("isDirectUnder", u.dept == base ? "1" : "0")
				+ at("isLmitCall", or(u.a("limitCall"), "0")) + at("isLimitedVPN", or(u.a("limitVPN"), "0"))
				+ at("isLimitedVUI", or(u.a("limitVUI"), "0")) + "/>";
	}

	private String usersXml(List<User> all, int n, int p, Dept base) {
		StringBuilder x = new StringBuilder("<users").append(at("count", all.size())).append(">");
		for (User u : page(all, n, p)) {
			x.append(userXml(u, base));
		}
		return x.append("</users>").toString();
	}

	private static String deptsXml(List<Dept> all, int n, int p) {
		StringBuilder x = new StringBuilder("<depts").append(at("count", all.size())).append(">");
		for (Dept d : page(all, n, p)) {
			x.append("<dept").append(at("id", d.id)).append(at("name", d.name))
					.append(at("leaf", d.children.isEmpty() ? "1" : "0")).append("/>");
		}
		return x.append("</depts>").toString();
	}

	/** 1019：各状态的id列表，另按终端类型列出在手机上的id；看不到隐身的人把隐身当离线 */
	private String statesXml(Collection<Integer> ids, User viewer) {
		Map<String, StringBuilder> states = new LinkedHashMap<String, StringBuilder>();
		for (String s : new String[] {"Online", "Disturb", "Leave", "Hide", "Offline"}) {
			states.put(s, new StringBuilder());
		}
		Map<Integer, StringBuilder> mobiles = new LinkedHashMap<Integer, StringBuilder>();
		for (Integer id : ids) {
			User u = mUsers.get(id);
			if (u == null) {
				continue;
			}
			String state = u.state;
			if ("Hide".equals(state) && u != viewer && viewer.a("readStealth").length() == 0) {
				state = "Offline";
			}
			states.get(state).append(u.id).append(",");
			if (!"Offline".equals(state) && u.mobileType > 0) {
				if (mobiles.get(u.mobileType) == null) {
					mobiles.put(u.mobileType, new StringBuilder());
				}
				mobiles.get(u.mobileType).append(u.id).append(",");
			}
		}
		StringBuilder x = new StringBuilder("<userstates><states");
		for (Map.Entry<String, StringBuilder> e : states.entrySet()) {
			x.append(at(e.getKey(), e.getValue()));
		}
		x.append("/>");
		for (Map.Entry<Integer, StringBuilder> e : mobiles.entrySet()) {
			x.append("<mobile").append(at("Mobile", e.getValue())).append(at("Type", e.getKey())).append("/>");
		}
		return x.append("</userstates>").toString();
	}

	/** 1016：正文[-msg-]<message .../> */
	private String messageXml(Msg m) {
		StringBuilder x = new StringBuilder(m.body.replace("[-msg-]", "")).append("[-msg-]<message");
		x.append(raw("msgtype", m.msgtype)).append(raw("id", m.from)).append(raw("name", m.fromName))
				.append(raw("sendtime", m.time)).append(raw("orgid", mOrgId))
				.append(raw("sex", "女".equals(m.fromSex) ? "1" : "0"));
		if (m.groupId != 0) {
			x.append(raw("subtype", mGroups.get(m.groupId).discussion ? 8 : 7)).append(raw("groupid", m.groupId));
		}
		x.append(raw("isreadreply", m.readReply ? "1" : "0"));
		if (m.fileId != null) {
			x.append(raw("fileID", m.fileId)).append(raw("guid", m.guid)).append(raw("fileName", m.fileName))
					.append(raw("fileSize", m.fileSize)).append(raw("fileDuration", m.duration));
			if (m.kind == 11 || m.kind == 10) {
				x.append(raw("fileType", m.kind == 11 ? 0 : 10)).append(raw("packageID", or(m.packageId, m.guid)));
			}
			x.append(raw("msg", m.body));
		}
		return x.append("/>").toString();
	}

	// ------------------------------------------------------------------ 投递

	private void post(final Session s, final String method, final String xml) {
		synchronized (mIdle) {
			mBusy++;
		}
		Runnable task = new Runnable() {
			public void run() {
				try {
					s.client.callback(method, xml);
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					synchronized (mIdle) {
						mBusy--;
						mIdle.notifyAll();
					}
				}
			}
		};
		try {
			mCallbacks.execute(task);
		} catch (RejectedExecutionException e) {
			synchronized (mIdle) {
				mBusy--;
			}
		}
	}

	/** 当前会话已登录的用户（未登录为null） */
	private User me() {
		return mSession == null ? null : mSession.user;
	}

	/** 用户在线且客户端已就绪时立即回调，否则积压到离线批次 */
	private void deliver(User to, String method, String xml) {
		if (to == me() && mSession.ready) {
			post(mSession, method, xml);
		} else {
			to.queue.add(new String[] {method, xml});
		}
	}

	private void deliver(User to, Msg m) {
		to.received.add(m);
		deliver(to, "callbackMessage", messageXml(m));
		// 聊天消息给不在线、设备仍登记着的用户时，经推送服务器向设备的主题发提醒
		if (to != me() && to.device != null && (m.msgtype == 1 || m.msgtype == 3) && PushBroker.current() != null) {
			PushBroker.current().publish(to.device, m.fromName + ": " + m.body);
		}
	}

	/** 发给群或讨论组里除发送人外、未关闭接收的成员 */
	private void deliverToGroup(Group g, Msg m) {
		for (Integer id : g.members) {
			if (id.intValue() != m.from && !g.mute.contains(id)) {
				deliver(mUsers.get(id), m);
			}
		}
	}

	private void touchContact(User u, int other) {
		u.contacts.remove(Integer.valueOf(other));
		u.contacts.add(0, other);
	}

	private void event(User to, Group g, int op, User actor, String appId, String content) {
		String xml = "<OnGroupMsg><item" + at("platid", mOrgId) + at("groupid", g.id) + at("groupname", g.name)
				+ at("subtype", 0) + at("subGroupOp", op) + at("szAppID", appId) + at("sendname", actor.name)
				+ at("userid", actor.id) + at("szAppContent", content) + at("grpCate", g.discussion ? 1 : 0)
				+ "/></OnGroupMsg>[-&-]" + (++mEventSeq);
		to.events.add(xml);
		deliver(to, "callbackGroupEvent", xml);
	}

	private void events(Collection<Integer> to, Group g, int op, User actor, String appId, String content,
			Collection<Integer> except) {
		for (Integer id : new ArrayList<Integer>(to)) {
			if ((except == null || !except.contains(id)) && id.intValue() != actor.id) {
				event(mUsers.get(id), g, op, actor, appId, content);
			}
		}
	}

	/** 群主和管理员 */
	private static Set<Integer> managers(Group g) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		set.add(g.founder);
		set.addAll(g.admins);
		return set;
	}

	/** 群内级别：2群主，1管理员，0成员，-1非成员 */
	private static int rank(Group g, int id) {
		if (!g.members.contains(id)) {
			return -1;
		}
		return g.founder == id ? 2 : g.admins.contains(id) ? 1 : 0;
	}

	private User byCode(String code) {
		for (User u : mUsers.values()) {
			if (u.code.equalsIgnoreCase(code)) {
				return u;
			}
		}
		throw new IllegalArgumentException("no user " + code);
	}

	private Group live(int id) {
		Group g = mGroups.get(id);
		return g != null && "enabled".equals(g.status) ? g : null;
	}

	private List<User> subtree(Dept d) {
		List<User> list = new ArrayList<User>(d.staff);
		for (Dept c : d.children) {
			list.addAll(subtree(c));
		}
		return list;
	}

	private List<User> users(Collection<Integer> ids) {
		List<User> list = new ArrayList<User>();
		for (Integer id : ids) {
			if (mUsers.get(id) != null) {
				list.add(mUsers.get(id));
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ 连接与登录（ShadowJNIAPI调用）

	synchronized boolean connect(String ip, int port, Client client) {
		try {
			// Connecting succeeds only by matching the bound loopback address and port, with no
			// handshake. A new connect also takes the previous session's user offline and replaces
			// that session.
			if (port != getPort() || !InetAddress.getByName(ip).equals(mSocket.getInetAddress())) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		leave();
		mSession = new Session();
		mSession.client = client;
		return true;
	}

	/** 会话的用户下线 */
	private void leave() {
		if (me() != null) {
			me().state = "Offline";
			me().mobileType = 0;
			mSession.user = null;
			mSession.ready = false;
			mSession.watch.clear();
			mSession.calls.clear();
		}
	}

	synchronized void login(String code, String ticket, String deviceId) {
		if (mSession == null) {
			return;
		}
		User u = null;
		for (User user : mUsers.values()) {
			if (user.code.equalsIgnoreCase(code)) {
				u = user;
			}
		}
		if (u == null || !Tickets.check(code, ticket)) {
			// 没有useritem、也没有"&nbsp;&"分隔的回执，应用按登录失败处理
			post(mSession, "callbackLogin", "<result" + at("ret", u == null ? 2 : 1) + "/>");
			return;
		}
		leave();
		mSession.user = u;
		mSession.token = UUID.randomUUID().toString().replace("-", "");
		register(deviceId, u);
		u.state = "Online";
		u.mobileType = 3;
		StringBuilder x = new StringBuilder("<detail><useritem").append(at("userid", u.id))
				.append(at("username", u.name)).append(at("usersex", u.sex)).append(at("orgid", mOrgId))
				.append(at("token", mSession.token))
				.append(at("shortcutEnabled", mOrg.getAttribute("shortcutEnabled")))
				.append(at("groupEnabled", mOrg.getAttribute("groupEnabled")))
				.append(at("discuEnabled", mOrg.getAttribute("discuEnabled"))).append("/></detail>&nbsp;&<authority>");
		x.append(authority("GTP.IM.ImUserBizComp.NewsBroadcast", u.a("broadcast")));
		x.append(authority("GTP.IM.ImUserBizComp.ReadStealthUser", u.a("readStealth")));
		post(mSession, "callbackLogin", x.append("</authority>").toString());
	}

	/** 权限元素：数据里写作"范围:值" */
	private static String authority(String name, String scope) {
		if (scope.length() == 0) {
			return "";
		}
		int colon = scope.indexOf(':');
		return "<" + name + at(scope.substring(0, colon), scope.substring(colon + 1)) + "/>";
	}

	synchronized boolean logout() {
		if (me() == null) {
			return false;
		}
		leave();
		return true;
	}

	synchronized boolean clientClose() {
		if (mSession == null) {
			return false;
		}
		leave();
		mSession = null;
		return true;
	}

	synchronized boolean clearMobileDeviceToken(String deviceId) {
		return register(deviceId, null);
	}

	/** 把设备登记到用户（null只注销）：一台设备只登记给一个用户；设备原先有登记时返回true */
	private boolean register(String deviceId, User user) {
		boolean found = false;
		for (User u : mUsers.values()) {
			if (deviceId != null && deviceId.equals(u.device)) {
				u.device = null;
				found = true;
			}
		}
		if (user != null) {
			user.device = deviceId;
		}
		return found;
	}

	/** 客户端就绪：送出积压的消息和群事件，然后1051 */
	synchronized void clientReady() {
		User u = me();
		if (u == null) {
			return;
		}
		mSession.ready = true;
		int count = u.queue.size();
		for (String[] pending : u.queue) {
			post(mSession, pending[0], pending[1]);
		}
		u.queue.clear();
		post(mSession, "callbackOfflineMsgFin", "<result" + at("count", count) + "/>");
	}

	// ------------------------------------------------------------------ 人员、部门、状态

	synchronized void getOftenContacts(int n, int p) {
		if (me() != null) {
			post(mSession, "callbackOftenContacts", usersXml(users(me().contacts), n, p, null));
		}
	}

	synchronized void getDeparUserList(int depid, int leaf, int n, int p) {
		Dept d = mDepts.get(depid);
		if (me() != null) {
			List<User> list = d == null ? new ArrayList<User>() : leaf == 1 ? subtree(d) : d.staff;
			post(mSession, "callbackDepartmentUserList", usersXml(list, n, p, d));
		}
	}

	synchronized void getMyDepAndUserList(int n, int p) {
		if (me() != null) {
			Dept d = me().dept;
			post(mSession, "callbackMyDepAndUserList", "<result><mydept" + at("id", d.id) + at("name", d.name) + "/>"
					+ usersXml(d.staff, n, p, d) + "</result>");
		}
	}

	synchronized void searchUser(String key, int n, int p) {
		if (me() != null) {
			List<User> list = new ArrayList<User>();
			for (User u : mUsers.values()) {
				if (u.name.contains(key) || u.code.toLowerCase().contains(key.toLowerCase())
						|| u.a("mobile").contains(key)) {
					list.add(u);
				}
			}
			post(mSession, "callbackSearchUser", usersXml(list, n, p, null));
		}
	}

	synchronized void getOftenDeparList(int n, int p) {
		if (me() != null) {
			List<Dept> list = new ArrayList<Dept>();
			for (Integer id : me().depts) {
				list.add(mDepts.get(id));
			}
			post(mSession, "callbackOftenDeparList", deptsXml(list, n, p));
		}
	}

	synchronized void getOrganizeTypeList() {
		if (me() != null) {
			List<Element> types = children(mOrg, "type");
			StringBuilder x = new StringBuilder("<typedatas").append(at("totalcount", types.size())).append(">");
			for (Element t : types) {
				x.append("<typeitem").append(at("typeid", t.getAttribute("id")))
						.append(at("typename", t.getAttribute("name"))).append("/>");
			}
			post(mSession, "callbackOrganizeTypeList", x.append("</typedatas>").toString());
		}
	}

	/** 组织的顶层部门 */
	synchronized void getOrganizeFirstNode(int orgid, int n, int p) {
		if (me() != null) {
			post(mSession, "callbackOrganizeFirstNode", deptsXml(orgid == mOrgId ? mRoots : new ArrayList<Dept>(), n, p));
		}
	}

	synchronized void getChildDepartment(int depid, int n, int p) {
		if (me() != null) {
			Dept d = mDepts.get(depid);
			post(mSession, "callbackChildDepar", deptsXml(d == null ? new ArrayList<Dept>() : d.children, n, p));
		}
	}

	synchronized void searchDept(String key, int n, int p) {
		if (me() != null) {
			List<Dept> list = new ArrayList<Dept>();
			for (Dept d : mDepts.values()) {
				if (d.name.contains(key)) {
					list.add(d);
				}
			}
			post(mSession, "callbackSearchDept", deptsXml(list, n, p));
		}
	}

	/** 父角色（角色组）下的角色，0为顶层 */
	synchronized void getRoles(int parent, int n, int p) {
		if (me() != null) {
			List<Role> list = new ArrayList<Role>();
			for (Role r : mRoles.values()) {
				if (r.parent == parent) {
					list.add(r);
				}
			}
			StringBuilder x = new StringBuilder("<items").append(at("count", list.size())).append(">");
			for (Role r : page(list, n, p)) {
				x.append("<item").append(at("id", r.id)).append(at("name", r.name)).append(at("type", r.type)).append("/>");
			}
			post(mSession, "callbackRoles", x.append("</items>").toString());
		}
	}

	synchronized void getUserDetailInfo(int id) {
		if (me() == null) {
			return;
		}
		User u = mUsers.get(id);
		if (u == null) {
			post(mSession, "callbackUserDetailInfo", "<userdetail/>");
			return;
		}
		post(mSession, "callbackUserDetailInfo", "<userdetail><user" + at("userid", u.id) + at("username", u.name)
				+ at("usercode", u.code) + at("sex", u.sex) + at("phone", u.a("phone"))
				+ at("mobilePhone", u.a("mobile")) + at("fax", u.a("fax")) + at("address", u.a("address"))
				+ at("postCode", u.a("postCode")) + at("email", u.a("email")) + at("mainpage", u.a("mainpage"))
				+ at("usersignature", u.signature) + at("other", u.a("other")) + "/><work"
				+ at("companyname", mOrg.getAttribute("name")) + at("departmentname", u.dept.name)
				+ at("post", u.a("post")) + at("title", u.a("title")) + at("workaddress", u.a("workaddress"))
				+ at("workphone", u.a("workPhone")) + at("subnumber", u.a("subnumber"))
				+ at("workfax", u.a("workfax")) + at("workemail", u.a("email"))
				+ at("isLmitCall", or(u.a("limitCall"), "0")) + at("isLimitedVPN", or(u.a("limitVPN"), "0"))
				+ at("isLimitedVUI", or(u.a("limitVUI"), "0")) + "/></userdetail>");
	}

	synchronized void getUserSimpleInfo(int id) {
		User u = mUsers.get(id);
		if (me() != null) {
			post(mSession, "callbackUserSimpleInfo", u == null ? "<result/>" : "<useritems" + at("userid", u.id)
					+ at("username", u.name) + at("sex", u.sex) + at("signature", u.signature)
					+ at("platfromid", mOrgId) + at("level", or(u.a("level"), "0")) + "/>");
		}
	}

	synchronized void editUsersign(String sign) {
		if (me() != null) {
			me().signature = sign;
			post(mSession, "callbackEditUsersign", "<result><item" + at("status", 1) + "/></result>");
		}
	}

	synchronized void getContactsByDep(int depid) {
		Dept d = mDepts.get(depid);
		if (me() != null) {
			post(mSession, "callbackContactsByDep", "<contacts" + at("result", d == null ? 1 : 0) + ">"
					+ usersXml(d == null ? new ArrayList<User>() : subtree(d), 0, 0, d) + "</contacts>");
		}
	}

	synchronized void getContactsByUsers(int[] ids, int size) {
		if (me() != null) {
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < Math.min(size, ids.length); i++) {
				list.add(ids[i]);
			}
			post(mSession, "callbackContactsByUsers", "<contacts" + at("result", 0) + ">"
					+ usersXml(users(list), 0, 0, null) + "</contacts>");
		}
	}

	/** 关注这些人的状态，并回复其当前状态 */
	synchronized void setUserListState(int[] ids) {
		if (me() != null) {
			mSession.watch.clear();
			for (int id : ids) {
				mSession.watch.add(id);
			}
			post(mSession, "callbackUserStates", statesXml(mSession.watch, me()));
		}
	}

	synchronized void getUserStates() {
		if (me() != null) {
			post(mSession, "callbackUserStates", statesXml(mSession.watch, me()));
		}
	}

	synchronized void getUserState(int orgid, int id) {
		if (me() != null) {
			List<Integer> one = new ArrayList<Integer>();
			one.add(id);
			post(mSession, "callbackUserStates", statesXml(one, me()));
		}
	}

	/** 1在线，0隐身（何时允许隐身由门户的隐身设置决定，应用据此放行） */
	synchronized void userStateUpdate(int state) {
		if (me() != null) {
			me().state = state == 0 ? "Hide" : "Online";
		}
	}

	/** 按统计地址里出现的应用模块标识回复该用户的待办数 */
	synchronized void getOfficeCount(String countUrl, String token) {
		if (me() == null) {
			return;
		}
		StringBuilder x = new StringBuilder("<offices>");
		if (mSession.token.equals(token)) {
			for (String sign : mApps.keySet()) {
				if (Pattern.compile("(?i)(^|[^A-Za-z0-9])" + Pattern.quote(sign) + "([^A-Za-z0-9]|$)")
						.matcher(countUrl).find()) {
					x.append("<office").append(at("id", sign)).append(at("count", me().counts.get(sign))).append("/>");
				}
			}
		}
		post(mSession, "callbackOfficeCount", x.append("</offices>").toString());
	}

	// ------------------------------------------------------------------ 本人发出的消息

	/** 1021（taskId）后接1022（服务器已收下）；丢包时只有1021，返回false */
	private boolean ack() {
		int taskId = ++mTaskId;
		post(mSession, "addMsgCache", "<result><item" + at("taskId", taskId) + "/></result>");
		if (mLose) {
			return false;
		}
		post(mSession, "removeMsgCache", "<result><item" + at("taskId", taskId) + "/></result>");
		return true;
	}

	private Msg outgoing(String body) {
		Msg m = new Msg();
		m.from = me().id;
		m.fromName = me().name;
		m.fromSex = me().sex;
		m.msgtype = 1;
		m.body = body;
		return m;
	}

	private static Msg file(Msg m, int kind, String fileId, String guid, String fileName, int size, int duration,
			String packageId) {
		m.msgtype = 3;
		m.kind = kind;
		m.fileId = fileId;
		m.guid = guid;
		m.fileName = fileName;
		m.fileSize = size;
		m.duration = duration;
		m.packageId = packageId;
		return m;
	}

	private boolean sendTo(int to, Msg m) {
		User u = mUsers.get(to);
		if (me() == null || u == null) {
			return false;
		}
		touchContact(me(), to);
		if (ack()) {
			deliver(u, m);
		}
		return true;
	}

	synchronized boolean sendMessage(String body, int to) {
		return me() != null && sendTo(to, outgoing(body));
	}

	synchronized boolean sendFileMessage(String body, int to, String fileId, String guid, String fileName, int kind,
			int size, int duration, String packageId) {
		return me() != null && sendTo(to, file(outgoing(body), kind, fileId, guid, fileName, size, duration, packageId));
	}

	synchronized void sendGroupMessage(String body, int groupId) {
		Group g = live(groupId);
		if (me() != null && g != null && g.members.contains(me().id)) {
			Msg m = outgoing(body);
			m.groupId = g.id;
			if (ack()) {
				deliverToGroup(g, m);
			}
		}
	}

	synchronized void sendGroupFileMessage(String body, int groupId, String fileId, String guid, String fileName,
			int kind, int size, int duration) {
		Group g = live(groupId);
		if (me() != null && g != null && g.members.contains(me().id)) {
			Msg m = file(outgoing(body), kind, fileId, guid, fileName, size, duration, null);
			m.groupId = g.id;
			if (ack()) {
				deliverToGroup(g, m);
			}
		}
	}

	/** 广播：部门（{id, 1含下级部门/0只含直属人员}）、角色（含角色组下的角色）和人员的并集，发送人除外；不存在的id作为失败名单 */
	synchronized boolean sendBroadMsg(String body, int[][] depIds, int[] roleIds, int[] userIds) {
		if (me() == null) {
			return false;
		}
		if (me().a("broadcast").length() == 0) {
			post(mSession, "callbackBroadMsg", "<result" + at("resultcode", 1) + "/>");
			return true;
		}
		Set<User> to = new LinkedHashSet<User>();
		StringBuilder unknown = new StringBuilder();
		for (int[] dep : depIds == null ? new int[0][] : depIds) {
			Dept d = mDepts.get(dep[0]);
			if (d == null) {
				unknown.append(unknown.length() > 0 ? "," : "").append(dep[0]);
			} else {
				to.addAll(dep[1] == 1 ? subtree(d) : d.staff);
			}
		}
		for (int id : roleIds == null ? new int[0] : roleIds) {
			if (mRoles.get(id) == null) {
				unknown.append(unknown.length() > 0 ? "," : "").append(id);
			} else {
				to.addAll(roleMembers(mRoles.get(id)));
			}
		}
		for (int id : userIds == null ? new int[0] : userIds) {
			if (mUsers.get(id) == null) {
				unknown.append(unknown.length() > 0 ? "," : "").append(id);
			} else {
				to.add(mUsers.get(id));
			}
		}
		to.remove(me());
		if (unknown.length() == 0) {
			for (User u : to) {
				Msg m = outgoing(body);
				m.msgtype = 2;
				deliver(u, m);
			}
		}
		post(mSession, "callbackBroadMsg", "<result" + at("resultcode", 0) + "><item" + at("name", unknown) + "/></result>");
		return true;
	}

	private List<User> roleMembers(Role r) {
		List<User> list = users(r.members);
		for (Role c : mRoles.values()) {
			if (c.parent == r.id) {
				list.addAll(roleMembers(c));
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ 音视频通话（本人一方）

	/** 对方来电未接时这是接听；通话中是切换音视频；否则是发起呼叫 */
	synchronized void sendVideoCallRequest(int peer, int video, int voice) {
		if (me() == null || mUsers.get(peer) == null) {
			return;
		}
		Call c = mSession.calls.get(peer);
		if (c == null) {
			c = new Call();
			mSession.calls.put(peer, c);
		}
		c.incoming = false;
		c.video = video;
		c.voice = voice;
	}

	synchronized void sendRejectRequest(int peer) {
		if (me() != null) {
			endCall(mSession.calls.remove(peer));
		}
	}

	synchronized void sendHangupRequest(int peer) {
		if (me() != null) {
			endCall(mSession.calls.remove(peer));
		}
	}

	/** 通话结束：对方的视频客户端离开通话房间 */
	private static void endCall(Call c) {
		if (c != null && c.peer != null) {
			c.peer.leave();
		}
	}

	// ------------------------------------------------------------------ 群

	private String groupInfoXml(Group g) {
		return "<GroupInfo>" + el("Id", g.id) + el("Name", g.name) + el("ReceiveType", g.mute.contains(me().id) ? 4 : 1)
				+ el("CurUserType", rank(g, me().id)) + "</GroupInfo>";
	}

	synchronized void getGroupList(int orgid, String md5) {
		if (me() == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<Integer, String> t : mGroupTypes.entrySet()) {
			body.append("<TypeInfo>").append(el("Id", t.getKey())).append(el("Name", t.getValue())).append("</TypeInfo>");
		}
		int count = 0;
		for (Group g : mGroups.values()) {
			if (!g.discussion && "enabled".equals(g.status) && g.members.contains(me().id)) {
				body.append(groupInfoXml(g));
				count++;
			}
		}
		post(mSession, "callbackGroupList", cached("", count, body.toString(), md5));
	}

	/** 群（或讨论组）详情；非成员看到自己的类型为-1 */
	synchronized void getGroupInfo(int orgid, int groupId, String md5) {
		if (me() == null) {
			return;
		}
		Group g = mGroups.get(groupId);
		if (g == null || !"enabled".equals(g.status)) {
			post(mSession, "callbackGroupInfo", cached("", 0, "", md5));
			return;
		}
		StringBuilder body = new StringBuilder("<GroupInfo").append(at("id", g.id)).append(at("createUserId", g.founder));
		if (!g.discussion) {
			body.append(at("typeId", g.type));
		}
		body.append(">").append(el("GroupName", g.name));
		if (g.intro != null && g.intro.length() > 0) {
			body.append(el("Remark", g.intro));
		}
		if (g.notice != null && g.notice.length() > 0) {
			body.append(el("Notice", g.notice));
		}
		for (Integer id : g.members) {
			body.append("<GroupUserInfo>").append(el("Id", id)).append(el("Name", mUsers.get(id).name))
					.append(el("Type", rank(g, id))).append("</GroupUserInfo>");
		}
		if (!g.members.contains(me().id)) {
			body.append("<GroupUserInfo>").append(el("Id", me().id)).append(el("Name", me().name)).append(el("Type", -1))
					.append("</GroupUserInfo>");
		}
		post(mSession, "callbackGroupInfo", cached("", g.members.size(), body.append("</GroupInfo>").toString(), md5));
	}

	/** 群或讨论组的成员 */
	synchronized void getGroupUserList(int orgid, int groupId, String md5) {
		if (me() == null) {
			return;
		}
		Group g = mGroups.get(groupId);
		StringBuilder body = new StringBuilder();
		int count = 0;
		if (g != null && "enabled".equals(g.status)) {
			for (Integer id : g.members) {
				User u = mUsers.get(id);
				int rank = rank(g, id);
				body.append("<GroupUserInfo>").append(el("Id", u.id)).append(el("Name", u.name)).append(el("Type", rank))
						.append(el("TypeName", mMemberTypes.get(String.valueOf(rank))))
						.append(el("SexType", "女".equals(u.sex) ? 1 : 0)).append(el("DeptName", u.dept.name))
						.append("</GroupUserInfo>");
				count++;
			}
		}
		post(mSession, "callbackGroupUserList", cached(at("groupId", groupId), count, body.toString(), md5));
	}

	private void searchReply(String method, String key, boolean byId) {
		StringBuilder x = new StringBuilder();
		int count = 0;
		for (Group g : mGroups.values()) {
			if (!g.discussion && "enabled".equals(g.status)
					&& (String.valueOf(g.id).equals(key) || !byId && g.name.contains(key))) {
				x.append("<GroupInfo>").append(el("Id", g.id)).append(el("Name", g.name))
						.append(el("TypeName", mGroupTypes.get(g.type))).append(el("ValidateType", g.validate))
						.append("</GroupInfo>");
				count++;
			}
		}
		post(mSession, method, "<result" + at("count", count) + ">" + x + "</result>");
	}

	synchronized void searchGroupById(int orgid, int groupId) {
		if (me() != null) {
			searchReply("callbackSearchGroupById", String.valueOf(groupId), true);
		}
	}

	synchronized void searchGroupByKey(int orgid, String key) {
		if (me() != null) {
			searchReply("callbackSearchGroupByKey", key, false);
		}
	}

	synchronized void searchGroup(int orgid, String key) {
		if (me() != null) {
			searchReply("callbackSearchGroup", key, false);
		}
	}

	/** 申请加入群：0已加入或已提交申请，1已是成员或已在申请中，3该群拒绝加入，404无此群 */
	private int apply(Group g, User u, String remark) {
		if (g == null || g.discussion) {
			return 404;
		}
		if (g.members.contains(u.id)) {
			return 1;
		}
		for (Apply a : g.applies) {
			if (a.user == u.id && !a.handled) {
				return 1;
			}
		}
		if ("3".equals(g.validate)) {
			return 3;
		}
		if ("1".equals(g.validate)) {
			g.members.add(u.id);
			event(u, g, 14, mUsers.get(g.founder), "", remark);
			events(managers(g), g, 13, u, "", remark, null);
			return 0;
		}
		Apply a = new Apply();
		a.id = String.valueOf(++mJoinSeq);
		a.user = u.id;
		a.remark = remark;
		g.applies.add(a);
		events(managers(g), g, 12, u, a.id, remark, null);
		return 0;
	}

	synchronized void addGROUP(int orgid, int groupId, String remark) {
		if (me() != null) {
			post(mSession, "callbackAddGROUP", ret(apply(live(groupId), me(), remark)));
		}
	}

	/** 修改群资料：<GroupInfo id=".."><GroupName|Remark|Notice>..</..></GroupInfo>；0成功，1格式不对，2无权限，404无此群 */
	synchronized void editGroupInfo(String info) {
		if (me() == null) {
			return;
		}
		int ret;
		try {
			Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(info))).getDocumentElement();
			Group g = live(Integer.parseInt(e.getAttribute("id")));
			if (g == null || g.discussion) {
				ret = 404;
			} else if (rank(g, me().id) < 1) {
				ret = 2;
			} else {
				for (Element c : children(e, "GroupName")) {
					g.name = c.getTextContent();
				}
				for (Element c : children(e, "Remark")) {
					g.intro = c.getTextContent();
				}
				for (Element c : children(e, "Notice")) {
					g.notice = c.getTextContent();
				}
				events(g.members, g, 30, me(), "", "", null);
				ret = 0;
			}
		} catch (Exception ex) {
			ret = 1;
		}
		post(mSession, "callbackEditGroupInfo", ret(ret));
	}

	/** 把人加进群（或邀请进讨论组）：0成功，2无权限，404无此群 */
	private int invite(Group g, User by, List<Integer> ids) {
		if (g == null) {
			return 404;
		}
		if (g.discussion ? !g.members.contains(by.id) : rank(g, by.id) < 1) {
			return 2;
		}
		List<Integer> added = new ArrayList<Integer>();
		for (Integer id : ids) {
			if (mUsers.get(id) != null && !g.members.contains(id) && !g.invited.contains(id)) {
				added.add(id);
			}
		}
		if (g.discussion) {
			g.invited.addAll(added);
			events(added, g, 36, by, "", "", null);
		} else {
			Set<Integer> before = new LinkedHashSet<Integer>(g.members);
			g.members.addAll(added);
			events(added, g, 4, by, "", "", null);
			events(before, g, 5, by, "", "", null);
		}
		return 0;
	}

	/** 移出成员：0成功，2级别不够，404不是成员或无此群 */
	private int remove(Group g, User by, List<Integer> ids) {
		if (g == null) {
			return 404;
		}
		for (Integer id : ids) {
			if (!g.members.contains(id)) {
				return 404;
			}
			if (g.discussion ? g.founder != by.id || id.intValue() == by.id : rank(g, by.id) <= rank(g, id)) {
				return 2;
			}
		}
		g.members.removeAll(ids);
		g.admins.removeAll(ids);
		events(ids, g, g.discussion ? 41 : 6, by, "", "", null);
		events(g.members, g, g.discussion ? 38 : 7, by, "", "", null);
		return 0;
	}

	private static List<Integer> idList(String ids) {
		try {
			return ids(ids);
		} catch (NumberFormatException e) {
			return new ArrayList<Integer>();
		}
	}

	synchronized void inviteGroupMember(int orgid, int groupId, String ids) {
		if (me() != null) {
			Group g = live(groupId);
			post(mSession, "callbackInviteGroupMember", ret(g == null || g.discussion ? 404 : invite(g, me(), idList(ids))));
		}
	}

	synchronized void deleteGroupmember(int orgid, int groupId, String ids) {
		if (me() != null) {
			Group g = live(groupId);
			post(mSession, "callbackDeleteGroupmember", ret(g == null || g.discussion ? 404 : remove(g, me(), idList(ids))));
		}
	}

	/** 退出群：群主不能退出（1），须解散 */
	synchronized void exitGroup(int orgid, int groupId) {
		if (me() == null) {
			return;
		}
		Group g = live(groupId);
		int ret;
		if (g == null || g.discussion || !g.members.contains(me().id)) {
			ret = 404;
		} else if (g.founder == me().id) {
			ret = 1;
		} else {
			g.members.remove(me().id);
			g.admins.remove(me().id);
			events(managers(g), g, 16, me(), "", "", null);
			ret = 0;
		}
		post(mSession, "callbackExitGroup", ret(ret));
	}

	synchronized void dissolutionGroup(int orgid, int groupId) {
		if (me() == null) {
			return;
		}
		Group g = live(groupId);
		int ret;
		if (g == null || g.discussion) {
			ret = 404;
		} else if (g.founder != me().id) {
			ret = 2;
		} else {
			g.status = "dissolved";
			events(g.members, g, 18, me(), "", "", null);
			ret = 0;
		}
		post(mSession, "callbackDissolutionGroup", ret(ret));
	}

	/** 审批入群申请：status 1同意，其他拒绝；0完成，1已被处理，2无权限，404无此申请 */
	synchronized void approvalGroupRequest(int orgid, String joinId, int status, String remark) {
		if (me() == null) {
			return;
		}
		int ret = 404;
		for (Group g : mGroups.values()) {
			for (Apply a : g.applies) {
				if (a.id.equals(joinId) && "enabled".equals(g.status)) {
					ret = approve(g, a, status == 1, remark);
				}
			}
		}
		post(mSession, "callbackApprovalGroupRequest", ret(ret));
	}

	private int approve(Group g, Apply a, boolean agree, String remark) {
		if (rank(g, me().id) < 1) {
			return 2;
		}
		if (a.handled) {
			return 1;
		}
		a.handled = true;
		User applicant = mUsers.get(a.user);
		if (agree) {
			g.members.add(a.user);
			event(applicant, g, 14, me(), a.id, remark);
		} else {
			event(applicant, g, 15, me(), a.id, remark);
		}
		return 0;
	}

	/** 审批建群申请（需 groupApprover）：joinstatus 1同意，其他拒绝 */
	synchronized void approvalGroup(int orgid, int groupId, int joinstatus, String remark) {
		if (me() == null) {
			return;
		}
		Group g = mGroups.get(groupId);
		int ret;
		if (g == null || g.discussion) {
			ret = 404;
		} else if (!"true".equals(me().a("groupApprover"))) {
			ret = 2;
		} else if (!"applied".equals(g.status)) {
			ret = 1;
		} else {
			g.status = joinstatus == 1 ? "enabled" : "rejected";
			event(mUsers.get(g.founder), g, joinstatus == 1 ? 2 : 3, me(), "", remark);
			ret = 0;
		}
		post(mSession, "callbackApprovalGroup", ret(ret));
	}

	/** 接收设置（群和讨论组共用）：1接收，4不接收 */
	synchronized void setGroupMsgCfg(int orgid, int groupId, int cfg) {
		if (me() == null) {
			return;
		}
		Group g = live(groupId);
		if (g == null || !g.members.contains(me().id)) {
			post(mSession, "callbackGroupMsgCfg", ret(404));
			return;
		}
		if (cfg == 4) {
			g.mute.add(me().id);
		} else {
			g.mute.remove(me().id);
		}
		post(mSession, "callbackGroupMsgCfg", ret(0));
	}

	// ------------------------------------------------------------------ 讨论组

	synchronized void getDiscuList(int orgid, String md5) {
		if (me() == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		int count = 0;
		for (Group g : mGroups.values()) {
			if (g.discussion && "enabled".equals(g.status) && g.members.contains(me().id)) {
				body.append("<DiscuInfo").append(at("userCount", g.members.size())).append(">").append(el("Id", g.id))
						.append(el("Name", g.name)).append(el("ReceiveType", g.mute.contains(me().id) ? 4 : 1))
						.append(el("CreUId", g.founder)).append("</DiscuInfo>");
				count++;
			}
		}
		post(mSession, "callbackDiscuList", cached("", count, body.toString(), md5));
	}

	private Group discussion(int id) {
		Group g = live(id);
		return g != null && g.discussion ? g : null;
	}

	synchronized void editDiscuName(int orgid, int discuId, String name) {
		if (me() == null) {
			return;
		}
		Group g = discussion(discuId);
		int ret = g == null || !g.members.contains(me().id) ? 404 : 0;
		if (ret == 0) {
			g.name = name;
			events(g.members, g, 39, me(), "", "", null);
		}
		post(mSession, "callbackEditDiscuName", ret(ret));
	}

	synchronized void deleteDiscumember(int orgid, int discuId, String ids) {
		if (me() != null) {
			post(mSession, "callbackDeleteDiscumember", ret(remove(discussion(discuId), me(), idList(ids))));
		}
	}

	synchronized void inviteDiscuMember(int orgid, int discuId, String ids) {
		if (me() != null) {
			post(mSession, "callbackInviteDiscuMember", ret(invite(discussion(discuId), me(), idList(ids))));
		}
	}

	/** 答复讨论组邀请：1同意，其他拒绝；404没有待答复的邀请 */
	synchronized void discuAgreeJoinRequest(int orgid, int discuId, int agree) {
		if (me() == null) {
			return;
		}
		Group g = discussion(discuId);
		int ret = g == null || !g.invited.remove(me().id) ? 404 : 0;
		if (ret == 0 && agree == 1) {
			events(g.members, g, 37, me(), "", "", null);
			g.members.add(me().id);
		}
		post(mSession, "callbackDiscuAgreeJoinRequest", ret(ret));
	}

	synchronized void exitDiscu(int orgid, int discuId) {
		if (me() == null) {
			return;
		}
		Group g = discussion(discuId);
		int ret = g == null || !g.members.remove(me().id) ? 404 : 0;
		if (ret == 0) {
			if (g.members.isEmpty()) {
				g.status = "dissolved";
			} else if (g.founder == me().id) {
				g.founder = g.members.iterator().next();
			}
			events(g.members, g, 38, me(), "", "", null);
		}
		post(mSession, "callbackExitDiscu", ret(ret));
	}

	// ------------------------------------------------------------------ 以其他用户身份操作（运行或测试用）

	private Msg from(String fromCode, String body) {
		User u = byCode(fromCode);
		Msg m = new Msg();
		m.from = u.id;
		m.fromName = u.name;
		m.fromSex = u.sex;
		m.msgtype = 1;
		m.body = body;
		return m;
	}

	/** 单聊文字消息；readReply为要求回执 */
	public synchronized void sendText(String fromCode, String toCode, String text, boolean readReply) {
		Msg m = from(fromCode, text);
		m.readReply = readReply;
		User to = byCode(toCode);
		touchContact(to, m.from);
		deliver(to, m);
	}

	public void sendText(String fromCode, String toCode, String text) {
		sendText(fromCode, toCode, text, false);
	}

	private static String markup(int kind, String fileName) {
		String tag = kind == 1 ? "ekimg" : kind == 2 ? "eksound" : kind == 10 ? "ekmdir" : "ekfile";
		return "[" + tag + "]" + fileName + "[/" + tag + "]";
	}

	/** 单聊文件类消息：kind 1图片、2语音（duration为秒）、11文件、10文件夹（packageId为包id） */
	public synchronized void sendFileMessage(String fromCode, String toCode, int kind, String fileId, String guid,
			String fileName, int size, int duration, String packageId) {
		Msg m = file(from(fromCode, markup(kind, fileName)), kind, fileId, guid, fileName, size, duration, packageId);
		User to = byCode(toCode);
		touchContact(to, m.from);
		deliver(to, m);
	}

	/** 群或讨论组文字消息（发送人须是成员） */
	public synchronized void sendGroupText(String fromCode, int groupId, String text) {
		Msg m = from(fromCode, text);
		Group g = live(groupId);
		if (g == null || !g.members.contains(m.from)) {
			throw new IllegalArgumentException(fromCode + " is not in " + groupId);
		}
		m.groupId = groupId;
		deliverToGroup(g, m);
	}

	/** 群或讨论组文件类消息：kind 1图片、2语音 */
	public synchronized void sendGroupFileMessage(String fromCode, int groupId, int kind, String fileId, String guid,
			String fileName, int size, int duration) {
		Msg m = file(from(fromCode, markup(kind, fileName)), kind, fileId, guid, fileName, size, duration, null);
		Group g = live(groupId);
		if (g == null || !g.members.contains(m.from)) {
			throw new IllegalArgumentException(fromCode + " is not in " + groupId);
		}
		m.groupId = groupId;
		deliverToGroup(g, m);
	}

	/** 广播（msgtype 2），text 为发送端组好的正文："接收者：名单\n主题\n内容行..." */
	public synchronized void broadcast(String fromCode, String text, String... toCodes) {
		for (String code : toCodes) {
			Msg m = from(fromCode, text);
			m.msgtype = 2;
			deliver(byCode(code), m);
		}
	}

	/** 应用消息（msgtype 4，badgeOnly时44），发送人为数据里的应用；该用户该应用的待办数加一 */
	public synchronized void sendAppMessage(String toCode, String appSign, String title, String text, String url,
			boolean badgeOnly) {
		Element app = mApps.get(appSign);
		User to = byCode(toCode);
		Msg m = new Msg();
		m.from = Integer.parseInt(app.getAttribute("id"));
		m.fromName = app.getAttribute("name");
		m.fromSex = "";
		m.msgtype = badgeOnly ? 44 : 4;
		m.body = appSign + "\n" + title + "\n" + text + "\n" + url;
		to.counts.put(appSign, to.counts.get(appSign) + 1);
		deliver(to, m);
	}

	/** 呼叫当前登录的用户，对方的视频客户端进入通话房间等候；对方不在线时返回false */
	public synchronized boolean call(String fromCode, boolean video) {
		User u = byCode(fromCode);
		if (me() == null) {
			return false;
		}
		Call c = new Call();
		c.incoming = true;
		c.video = video ? 1 : 0;
		c.voice = video ? 0 : 1;
		mSession.calls.put(u.id, c);
		c.peer = new VideoPeer(u.code, getHost(), getPort());
		post(mSession, "callbackVideoCall", "<videocall><item" + at("userid", u.id) + at("isvedio", c.video)
				+ at("issound", c.voice) + "/></videocall>");
		return true;
	}

	/** 接听登录用户打来的电话（对方客户端发出同样的请求，并进入通话房间） */
	public synchronized boolean answerCall(String code) {
		User u = byCode(code);
		Call c = me() == null ? null : mSession.calls.get(u.id);
		if (c == null || c.incoming) {
			return false;
		}
		c.peer = new VideoPeer(u.code, getHost(), getPort());
		post(mSession, "callbackVideoCall", "<videocall><item" + at("userid", u.id) + at("isvedio", c.video)
				+ at("issound", c.voice) + "/></videocall>");
		return true;
	}

	/** 拒接登录用户打来的电话 */
	public synchronized boolean rejectCall(String code) {
		User u = byCode(code);
		Call c = me() == null ? null : mSession.calls.remove(u.id);
		if (c == null) {
			return false;
		}
		endCall(c);
		post(mSession, "callbackVideoCall", "<videocall><item" + at("userid", u.id) + "/></videocall>");
		return true;
	}

	/** 挂断与登录用户的通话（或取消未接的来电） */
	public synchronized boolean hangUp(String code) {
		User u = byCode(code);
		Call c = me() == null ? null : mSession.calls.remove(u.id);
		if (c == null) {
			return false;
		}
		endCall(c);
		post(mSession, "callbackVideoCall", "<videocall><item" + at("userid", u.id) + at("isStop", 1) + "/></videocall>");
		return true;
	}

	/** 登录用户与该用户是否有通话（呼叫中或通话中） */
	public synchronized boolean inCall(String code) {
		return me() != null && mSession.calls.containsKey(byCode(code).id);
	}

	/** 申请加入群，返回值同addGROUP的ret */
	public synchronized int applyToJoin(String userCode, int groupId, String remark) {
		return apply(live(groupId), byCode(userCode), remark);
	}

	/** 把人加进群，或邀请进讨论组；返回值同inviteGroupMember的ret */
	public synchronized int invite(String byCode, int groupId, String... userCodes) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String code : userCodes) {
			ids.add(byCode(code).id);
		}
		return invite(live(groupId), byCode(byCode), ids);
	}

	/** 把人移出群或讨论组；返回值同deleteGroupmember的ret */
	public synchronized int remove(String byCode, int groupId, String userCode) {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(byCode(userCode).id);
		return remove(live(groupId), byCode(byCode), ids);
	}

	/** 以群主或管理员身份修改群公告；返回值同editGroupInfo的ret */
	public synchronized int editNotice(String byCode, int groupId, String notice) {
		Group g = live(groupId);
		User by = byCode(byCode);
		if (g == null || g.discussion) {
			return 404;
		}
		if (rank(g, by.id) < 1) {
			return 2;
		}
		g.notice = notice;
		events(g.members, g, 30, by, "", "", null);
		return 0;
	}

	/** 群或讨论组当前成员的登录名 */
	public synchronized List<String> members(int groupId) {
		List<String> codes = new ArrayList<String>();
		for (User u : users(mGroups.get(groupId).members)) {
			codes.add(u.code);
		}
		return codes;
	}

	/** 群或讨论组的一项资料：name、intro、notice、status（enabled、dissolved...） */
	public synchronized String group(int groupId, String field) {
		Group g = mGroups.get(groupId);
		return "name".equals(field) ? g.name : "intro".equals(field) ? g.intro : "notice".equals(field) ? g.notice
				: g.status;
	}

	/** 某成员自己退出群（群主须解散，返回1）或讨论组；群的管理员收到16，讨论组的成员收到38；返回值同exitGroup的ret */
	public synchronized int leave(String userCode, int groupId) {
		User u = byCode(userCode);
		Group g = live(groupId);
		if (g == null || !g.members.contains(u.id)) {
			return 404;
		}
		if (!g.discussion && g.founder == u.id) {
			return 1;
		}
		g.members.remove(u.id);
		g.admins.remove(u.id);
		if (!g.discussion) {
			events(managers(g), g, 16, u, "", "", null);
		} else if (g.members.isEmpty()) {
			g.status = "dissolved";
		} else {
			if (g.founder == u.id) {
				g.founder = g.members.iterator().next();
			}
			events(g.members, g, 38, u, "", "", null);
		}
		return 0;
	}

	/** 受邀的人同意加入讨论组，原有成员收到37；返回值同discuAgreeJoinRequest的ret */
	public synchronized int join(String userCode, int discuId) {
		User u = byCode(userCode);
		Group g = discussion(discuId);
		if (g == null || !g.invited.remove(u.id)) {
			return 404;
		}
		events(g.members, g, 37, u, "", "", null);
		g.members.add(u.id);
		return 0;
	}

	/** 某用户至今收到的群事件（OnGroupMsg的XML） */
	public synchronized List<String> groupEvents(String code) {
		return new ArrayList<String>(byCode(code).events);
	}

	/**
	 * 改变某人的状态：Online|Disturb|Leave|Hide|Offline，mobileType 3安卓、2苹果、0不在手机上；关注此人的登录用户收到
	 * 1019，内容是其关注的全部人员的当前状态（客户端把setUserListState之后的1019当作完整列表，缺的人显示为离线）
	 */
	public synchronized void setPresence(String code, String state, int mobileType) {
		User u = byCode(code);
		u.state = state;
		u.mobileType = mobileType;
		if (me() != null && mSession.watch.contains(u.id)) {
			post(mSession, "callbackUserStates", statesXml(mSession.watch, me()));
		}
	}

	/** 线路是否丢失本人发出的消息（见mLose） */
	public synchronized void loseMessages(boolean lose) {
		mLose = lose;
	}

	/** 服务器断开连接 */
	public synchronized void closeConnection() {
		if (mSession != null) {
			Session s = mSession;
			leave();
			mSession = null;
			post(s, "callbackConnectClosed", "<closed/>");
		}
	}

	/** 强制下线：1被迫下线（别处登录），2帐号已删除，3服务器停止；随后断开连接 */
	public synchronized void forceQuit(int reason) {
		if (mSession != null) {
			post(mSession, "callbackForceQuit", "<forcequit><item" + at("reason", reason) + "/></forcequit>");
			closeConnection();
		}
	}

	/** 某用户至今收到的消息 */
	public synchronized List<Msg> received(String code) {
		return new ArrayList<Msg>(byCode(code).received);
	}

	/** 某用户当前的状态 */
	public synchronized String presence(String code) {
		return byCode(code).state;
	}

	/** 登录用户的令牌（useritem token），未登录为null */
	public synchronized String token(String code) {
		return me() != null && me().code.equalsIgnoreCase(code) ? mSession.token : null;
	}
}
