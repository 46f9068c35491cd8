/*
 * Stands in for the integration servers the app talks to over HTTP: the access gate (server list), the
 * identification server (login, device binding, single sign-on; see Identification), the client update server
 * (version XML and the APK), the portal (office apps and their pages, the shortcut list, the user's avatar, the
 * stealth configuration) and the file service (see FileService). One com.sun.net.httpserver server on 127.0.0.1;
 * the server list points every service back at it. Users come from stubs/data/im.xml (id, code, password, name,
 * bind), everything else from stubs/data/integration.xml and the files under stubs/data/files/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IntegrationServer {

	/** 数据目录（相对工程根目录） */
	static final File DATA = new File("stubs/data");

	/** 文件服务放进收件箱的文件（夹）：IM服务器据此发文件消息 */
	public static class Offer {
		/** 文件id（文件夹包为包的编号） */
		public String fileId;
		public String viewGuid;
		/** 文件包id，只存不发的文件为null */
		public String packageId;
		public String name;
		public int size;
	}

	/** im.xml 中的用户 */
	static class User {
		String id;
		String code;
		String password;
		String name;
		boolean bind;
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	/** 本服务的地址 http://127.0.0.1:端口 */
	final String mBase;
	private final String mImHost;
	private final int mImPort;
	/** 用户：小写代码 -> 用户 */
	final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	/** integration.xml 的根节点 */
	final Element mData;
	final Identification mIdentification;
	final FileService mFiles;

	/** 在127.0.0.1上启动（port为0时任选空闲端口），imHost/imPort为服务器列表中IM服务器的地址 */
	public static IntegrationServer start(int port, String imHost, int imPort) throws Exception {
		return new IntegrationServer(port, imHost, imPort);
	}

	private IntegrationServer(int port, String imHost, int imPort) throws Exception {
		mImHost = imHost;
		mImPort = imPort;
		NodeList users = parse(new File(DATA, "im.xml")).getElementsByTagName("user");
		for (int i = 0; i < users.getLength(); i++) {
			Element e = (Element) users.item(i);
			User u = new User();
			u.id = e.getAttribute("id");
			u.code = e.getAttribute("code");
			u.password = e.getAttribute("password");
			u.name = e.getAttribute("name");
			u.bind = "true".equals(e.getAttribute("bind"));
			mUsers.put(u.code.toLowerCase(), u);
		}
		mData = parse(new File(DATA, "integration.xml"));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mIdentification = new Identification(this);
		mFiles = new FileService(this);
		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "IntegrationServer");
				t.setDaemon(true);
				return t;
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(new Req(exchange));
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** 发布安卓客户端的新版本：改写数据中的版本号、协议版本号（高于客户端保存的即强制升级）和升级说明，安装包不变 */
	public void publishVersion(String versionSn, String versionAgreeSn, String info) {
		Element v = versionOf("Android", "GARDEVIK.GTP.GXT");
		v.setAttribute("versionSn", versionSn);
		v.setAttribute("versionAgreeSn", versionAgreeSn);
		v.setAttribute("info", info);
	}

	/** 最近一次发给该用户的短信/邮件验证码，没有时为null */
	public String lastVerifyCode(String usercode) {
		return mIdentification.lastVerifyCode(usercode);
	}

	/** 最近一次验证码的发送方式：sms或email */
	public String lastVerifyType(String usercode) {
		return mIdentification.lastVerifyType(usercode);
	}

	/** 把 stubs/data/files/ 下的文件（或文件夹）作为fromCode发来的文件包放进toCode的收件箱 */
	public Offer offerFile(String fromCode, String toCode, String path) throws IOException {
		return mFiles.offer(user(fromCode), user(toCode), path);
	}

	/** 只把 stubs/data/files/ 下的一个文件存进文件服务（聊天图片、语音用），不放进收件箱 */
	public Offer storeFile(String path) throws IOException {
		return mFiles.store(path);
	}

	/** 文件服务删去一个文件（如文件包已过期）：此后它的下载令牌和下载都回404，列表中仍列出它 */
	public void removeFile(String fileId) {
		mFiles.remove(Integer.parseInt(fileId));
	}

	// ------------------------------------------------------------------ 分发

	private void dispatch(Req r) throws Exception {
		String p = r.path.toLowerCase();
		if (p.equals("/services/accessgate/")) {
			accessGate(r);
		} else if (p.equals("/services/identification/server/httprequest.ashx")) {
			r.xml(mIdentification.handle(r));
		} else if (p.equals("/webservice/im/versionupdate/mobileversionupdateservice.aspx")) {
			version(r);
		} else if (p.startsWith("/clientfiles/")) {
			clientFile(r);
		} else if (p.equals("/webservice/im/office/mobileofficeservice.aspx") && "GetAppList".equals(r.get("os"))) {
			appList(r);
		} else if (p.equals("/portal/app.aspx")) {
			page(r);
		} else if (p.equals("/webservice/im/software/mobilesoftwareservice.aspx")) {
			softwares(r);
		} else if (p.equals("/webservice/im/basedata/mobilet6basedataservice.aspx") && "GetUserBaseInfo".equals(r.get("os"))) {
			userBaseInfo(r);
		} else if (p.equals("/webservice/im/basedata/mobilet6basedataservice.aspx") && "GetHideConfig".equals(r.get("os"))) {
			hideConfig(r);
		} else if (p.startsWith("/services/fileservice/")) {
			mFiles.handle(r, p.substring("/services/fileservice/".length()));
		} else {
			r.send(404, "text/plain; charset=utf-8", ("no such service: " + r.path).getBytes("UTF-8"));
		}
	}

	/** 服务器列表：IM服务器为传入的地址，推送服务器为推送替身（PushBroker），其余服务都指回本服务 */
	private void accessGate(Req r) throws IOException {
		StringBuilder x = new StringBuilder("<services>");
		x.append("<service").append(at("servicecode", "GTP.IM.StateServerU")).append(at("address", mImHost))
				.append(at("port", mImPort)).append("/>");
		for (String code : new String[] { "GTP.Services.Identification", "GTP.Services.FileService", "GTP.Portal",
				"GTP.ClientUpdateServer" }) {
			x.append("<service").append(at("servicecode", code)).append(at("address", mBase)).append("/>");
		}
		x.append("<service").append(at("servicecode", "Broker")).append(at("address", "127.0.0.1"))
				.append(at("port", PushBroker.current().getPort())).append("/>");
		r.xml(x.append("</services>").toString());
	}

	// ------------------------------------------------------------------ 升级

	private Element versionOf(String type, String appId) {
		for (Element v : children(mData, "version")) {
			if (v.getAttribute("type").equalsIgnoreCase(type) && v.getAttribute("appId").equals(appId)) {
				return v;
			}
		}
		return null;
	}

	private void version(Req r) throws IOException {
		Element v = versionOf(r.get("Type"), r.get("AppId"));
		StringBuilder x = new StringBuilder("<result>");
		if (v != null) {
			x.append("<Version").append(at("DownPath", mBase + "/ClientFiles/" + v.getAttribute("apk")))
					.append(at("VersionSn", v.getAttribute("versionSn")))
					.append(at("VersionAgreeSn", v.getAttribute("versionAgreeSn")))
					.append(at("VersionInfo", v.getAttribute("info"))).append("/>");
		}
		r.xml(x.append("</result>").toString());
	}

	/** /ClientFiles/<名称>：只提供数据中某个版本的安装包或某个应用（clientfile）的安装包 */
	private void clientFile(Req r) throws IOException {
		String name = r.path.substring("/ClientFiles/".length());
		List<Element> files = children(mData, "version");
		files.addAll(children(mData, "clientfile"));
		for (Element v : files) {
			if (v.getAttribute("apk").equals(name)) {
				r.send(200, "application/vnd.android.package-archive", Files.readAllBytes(dataFile(name).toPath()));
				return;
			}
		}
		r.send(404, "text/plain; charset=utf-8", ("no such file: " + name).getBytes("UTF-8"));
	}

	// ------------------------------------------------------------------ 门户

	/** 该用户可用的轻应用（app 的 users 为空时人人可用） */
	private List<Element> appsOf(String userId) {
		List<Element> apps = new ArrayList<Element>();
		for (Element app : children(mData, "app")) {
			String users = app.getAttribute("users");
			if (users.length() == 0 || Arrays.asList(users.split(",")).contains(userId)) {
				apps.add(app);
			}
		}
		return apps;
	}

	/** 轻应用列表：每个应用一个节点，随后是Base64的图标 */
	private void appList(Req r) throws IOException {
		StringBuilder x = new StringBuilder("<result>");
		for (Element app : appsOf(r.get("nUserID"))) {
			String sign = app.getAttribute("sign");
			x.append("<app").append(at("appModuleSign", sign)).append(at("appName", app.getAttribute("name")))
					.append(at("url", mBase + "/Portal/App.aspx?sign=" + sign + "&sso=1&ssoProvider=TokenSSO&"))
					.append(at("countUrl", mBase + "/WebService/IM/Office/MobileOfficeService.aspx?os=GetCount&sign=" + sign))
					.append("/><IconFile>").append(base64(app.getAttribute("icon"))).append("</IconFile>");
		}
		r.xml(x.append("</result>").toString());
	}

	/** 轻应用（及系统消息链接）的网页：凭单点登录票据认出用户，列出其收到的文件（可下载） */
	private void page(Req r) throws IOException {
		Element app = null;
		for (Element a : children(mData, "app")) {
			if (a.getAttribute("sign").equalsIgnoreCase(r.get("sign"))) {
				app = a;
			}
		}
		User u = userByCode(mIdentification.ssoUser(r.get("ssoToken")));
		String title = app == null ? "门户" : app.getAttribute("name");
		StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(html(title))
				.append("</title></head><body><h3>").append(html(title)).append("</h3>");
		if (u == null) {
			r.send(403, "text/html; charset=utf-8",
					h.append("<p>未登录或登录已过期，请从客户端重新打开。</p></body></html>").toString().getBytes("UTF-8"));
			return;
		}
		h.append("<p>当前用户：").append(html(u.name)).append("</p><p>收到的文件：</p><ul>");
		for (String[] link : mFiles.inboxLinks(u.id)) {
			h.append("<li><a href=\"").append(html(link[1])).append("\">").append(html(link[0])).append("</a></li>");
		}
		// 页面上的“返回”请客户端关闭本页
		h.append("</ul><p><a href=\"jsbridge://backAppNotification\">返回</a></p>");
		r.send(200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes("UTF-8"));
	}

	/** 快捷方式列表；请求带的md5与当前列表相同时回空md5（无更新） */
	private void softwares(Req r) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Element s : children(mData, "software")) {
			body.append("<SoftInfo").append(at("softwareType", s.getAttribute("type")))
					.append(at("softwareName", s.getAttribute("name")))
					.append(at("softwareUrl", (s.getAttribute("url").startsWith("/") ? mBase : "") + s.getAttribute("url")))
					.append("/><SoftwareIcon>").append(base64(s.getAttribute("icon"))).append("</SoftwareIcon>");
		}
		String md5 = md5(body.toString());
		if (md5.equals(r.get("szMd5"))) {
			r.xml("<Softwares><Version" + at("md5", "") + "/></Softwares>");
		} else {
			r.xml("<Softwares>" + body + "<Version" + at("md5", md5) + "/></Softwares>");
		}
	}

	/** 用户基本信息，有头像时带 pic（CDATA中的Base64） */
	private void userBaseInfo(Req r) throws IOException {
		User u = userById(r.get("nUserID"));
		StringBuilder x = new StringBuilder("<result>");
		if (u != null) {
			x.append("<user").append(at("id", u.id)).append(at("code", u.code)).append(at("name", u.name)).append(">");
			for (Element a : children(mData, "avatar")) {
				if (a.getAttribute("user").equals(u.id)) {
					x.append("<pic><![CDATA[").append(base64(a.getAttribute("file"))).append("]]></pic>");
				}
			}
			x.append("</user>");
		}
		r.xml(x.append("</result>").toString());
	}

	/** 隐身设置：except 中的用户可随时隐身(ret=1)；其他人回当前时间和禁止隐身的时段 */
	private void hideConfig(Req r) throws IOException {
		User u = userById(r.get("nUserID"));
		Element hide = children(mData, "hide").get(0);
		if (u == null || !u.code.equals(tokenOwner(r.get("token")))) {
			r.xml("<result" + at("ret", "0") + at("errorMessage", "令牌无效") + "/>");
			return;
		}
		if (Arrays.asList(hide.getAttribute("except").split(",")).contains(u.id)) {
			r.xml("<result" + at("ret", "1") + "/>");
			return;
		}
		StringBuilder x = new StringBuilder("<result").append(at("ret", "0"))
				.append(at("invokingTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))).append(">");
		for (Element period : children(hide, "period")) {
			x.append("<period").append(at("from", period.getAttribute("from"))).append(at("to", period.getAttribute("to")))
					.append("/>");
		}
		r.xml(x.append("</result>").toString());
	}

	// ------------------------------------------------------------------ 公用

	User userByCode(String code) {
		return code == null ? null : mUsers.get(code.toLowerCase());
	}

	User userById(String id) {
		for (User u : mUsers.values()) {
			if (u.id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	private User user(String code) {
		User u = userByCode(code);
		if (u == null) {
			throw new IllegalArgumentException("no such user: " + code);
		}
		return u;
	}

	/** IM服务器发给已登录用户的令牌（useritem token）属于谁，无效时为null */
	String tokenOwner(String token) {
		ImServer im = ImServer.current();
		if (im == null || token == null) {
			return null;
		}
		for (User u : mUsers.values()) {
			if (token.equals(im.token(u.code))) {
				return u.code;
			}
		}
		return null;
	}

	File dataFile(String path) {
		return new File(new File(DATA, "files"), path);
	}

	private String base64(String path) throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(dataFile(path).toPath()));
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getParentNode() == parent) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	static Element parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
	}

	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
	}

	/** 属性 name="value"（已转义，换行保留为&#10;） */
	static String at(String name, Object value) {
		return " " + name + "=\"" + html(String.valueOf(value)).replace("\r", "&#13;").replace("\n", "&#10;") + "\"";
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** 一个请求：路径、参数（地址中的和表单的）、请求体 */
	static class Req {
		final HttpExchange exchange;
		final String path;
		final Map<String, String> params = new HashMap<String, String>();
		final byte[] body;

		Req(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			path = exchange.getRequestURI().getPath();
			body = readAll(exchange.getRequestBody());
			decode(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				decode(new String(body, "UTF-8"));
			}
		}

		private void decode(String query) throws IOException {
			if (query == null) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}

		String get(String name) {
			return params.get(name);
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		void xml(String xml) throws IOException {
			send(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes("UTF-8"));
		}

		void send(int status, String type, byte[] data) throws IOException {
			IntegrationServer.send(exchange, status, type, data);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
