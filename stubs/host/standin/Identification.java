/*
 * Stands in for the identification server (Services/Identification/Server/httpRequest.ashx) inside
 * IntegrationServer: POST cmd=0 with clientRequest=<request command=..> for command 1 (validate list), 2 (login form
 * with a new sessionID), 21 (password check -> ticket from Tickets, or the device-binding code), 22 (device-bound
 * login), 23 (send a verification code by sms/email, printed to stdout), 24 (check it and bind the device); GET
 * cmd=3 (single sign-on parameters for the IM token) and cmd=4 (keep the sign-on alive). The password and the
 * device data are checked exactly as the app encrypts them, with the app's own com.gardevik.im.util.DESedeUtil.
 */
package standin;

import com.gardevik.im.util.DESedeUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Identification {

	/** 登录会话（命令2发出的sessionID） */
	private static class Session {
		/** 命令21发给要绑定设备的用户的随机码 */
		String code;
	}

	/** 单点登录票据 */
	private static class Sso {
		String user;
		long expires;
	}

	private final IntegrationServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	/** 设备绑定：小写用户代码 -> (设备串 toBase64(deviceId,3) -> 密钥) */
	private final Map<String, Map<String, String>> mBindings = new HashMap<String, Map<String, String>>();
	/** 待验证的验证码：小写用户代码 -> 验证码 */
	private final Map<String, String> mPendingCodes = new HashMap<String, String>();
	/** 最近发出的验证码 */
	private final Map<String, String> mLastCodes = new HashMap<String, String>();
	/** 最近发出的验证码走的方式（sms或email） */
	private final Map<String, String> mLastTypes = new HashMap<String, String>();
	private final Map<String, Sso> mSso = new HashMap<String, Sso>();

	Identification(IntegrationServer server) {
		mServer = server;
	}

	synchronized String lastVerifyCode(String usercode) {
		return mLastCodes.get(usercode.toLowerCase());
	}

	synchronized String lastVerifyType(String usercode) {
		return mLastTypes.get(usercode.toLowerCase());
	}

	/** 单点登录票据对应的用户代码，无效或过期时为null */
	synchronized String ssoUser(String ticket) {
		Sso sso = ticket == null ? null : mSso.get(ticket);
		return sso == null || sso.expires < System.currentTimeMillis() ? null : sso.user;
	}

	synchronized String handle(IntegrationServer.Req r) throws Exception {
		if ("3".equals(r.get("cmd"))) {
			return singleLogin(r);
		}
		if ("4".equals(r.get("cmd"))) {
			return keepAlive(r);
		}
		Element request = IntegrationServer.parse(r.get("clientRequest"));
		String command = request.getAttribute("command");
		if ("1".equals(command)) {
			StringBuilder x = new StringBuilder("<response").append(IntegrationServer.at("success", "True")).append(">");
			for (Element p : IntegrationServer.children(mServer.mData, "provider")) {
				x.append("<validate").append(IntegrationServer.at("id", p.getAttribute("id")))
						.append(IntegrationServer.at("name", p.getAttribute("name"))).append("/>");
			}
			return x.append("</response>").toString();
		}
		if ("2".equals(command)) {
			return loginForm(request.getAttribute("provider"));
		}
		// 21-24：取回的登录表单
		Map<String, String> inputs = new HashMap<String, String>();
		NodeList list = request.getElementsByTagName("input");
		for (int i = 0; i < list.getLength(); i++) {
			Element input = (Element) list.item(i);
			inputs.put(input.getAttribute("id"), input.getAttribute("value"));
		}
		String sessionID = null;
		NodeList all = request.getElementsByTagName("*");
		for (int i = 0; i < all.getLength() && sessionID == null; i++) {
			if (((Element) all.item(i)).hasAttribute("sessionID")) {
				sessionID = ((Element) all.item(i)).getAttribute("sessionID");
			}
		}
		Session session = sessionID == null ? null : mSessions.get(sessionID);
		if (session == null) {
			return fail("登录会话已失效，请重新登录", "4");
		}
		IntegrationServer.User u = mServer.userByCode(inputs.get("username"));
		String password = inputs.get("password") == null ? null
				: DESedeUtil.decryptMode(DESedeUtil.toBase64(sessionID, 5), inputs.get("password"));
		if (u == null || !u.password.equals(password)) {
			return fail("用户名或密码错误", "3");
		}
		String user = u.code.toLowerCase();
		if ("21".equals(command)) {
			if (!u.bind) {
				return ticket(u);
			}
			session.code = digits(6);
			return "<response" + IntegrationServer.at("success", "True") + IntegrationServer.at("finished", "False")
					+ IntegrationServer.at("isCALogin", "True") + IntegrationServer.at("code", session.code) + "/>";
		}
		if ("22".equals(command)) {
			Map<String, String> devices = mBindings.get(user);
			if (devices == null || devices.isEmpty()) {
				return fail("该帐号尚未绑定本设备，请先绑定设备", "1");
			}
			String encrypt = inputs.get("encrypt");
			for (Map.Entry<String, String> device : devices.entrySet()) {
				if (session.code != null && encrypt != null
						&& (device.getKey() + "|" + session.code).equals(DESedeUtil.decryptMode(device.getValue(), encrypt))) {
					session.code = null;
					return ticket(u);
				}
			}
			return fail("本设备的绑定信息已失效，请重新绑定", "2");
		}
		if ("23".equals(command)) {
			// Unlike a real identification server, this one sends the code by neither SMS nor
			// email, whichever the request's type names. The code is only printed to stdout and
			// kept for lastVerifyCode, so a tester reads it from the output.
			String code = digits(6);
			mPendingCodes.put(user, code);
			mLastCodes.put(user, code);
			mLastTypes.put(user, inputs.get("type"));
			System.out.println("[身份认证] 发给 " + u.name + "(" + u.code + ") 的" + ("email".equals(inputs.get("type")) ? "邮件" : "短信")
					+ "验证码: " + code + "  设备: " + inputs.get("deviceinfo"));
			return "<response" + IntegrationServer.at("success", "True") + IntegrationServer.at("finished", "False") + "/>";
		}
		if ("24".equals(command)) {
			String code = inputs.get("code") == null ? "" : inputs.get("code").trim();
			if (!code.equals(mPendingCodes.get(user))) {
				return fail("验证码错误，请重新输入", "5");
			}
			String device = inputs.get("encrypt") == null ? null
					: DESedeUtil.decryptMode(DESedeUtil.toBase64(inputs.get("code"), 10), inputs.get("encrypt"));
			if (device == null) {
				return fail("设备信息无效", "6");
			}
			mPendingCodes.remove(user);
			String key = hex(12);
			if (!mBindings.containsKey(user)) {
				mBindings.put(user, new HashMap<String, String>());
			}
			mBindings.get(user).put(device, key);
			return "<response" + IntegrationServer.at("success", "True") + IntegrationServer.at("finished", "False")
					+ IntegrationServer.at("key", DESedeUtil.encryptMode(DESedeUtil.toBase64(device, 10), key)) + "/>";
		}
		return fail("不支持的请求：" + command, "7");
	}

	/** 命令2：该认证方式的登录项，新会话的sessionID放在inputData上 */
	private String loginForm(String provider) {
		for (Element p : IntegrationServer.children(mServer.mData, "provider")) {
			if (p.getAttribute("id").equals(provider)) {
				String sessionID = hex(16);
				mSessions.put(sessionID, new Session());
				StringBuilder x = new StringBuilder("<response").append(IntegrationServer.at("success", "True"))
						.append("><inputData").append(IntegrationServer.at("provider", provider))
						.append(IntegrationServer.at("sessionID", sessionID)).append("><inputs>");
				for (Element input : IntegrationServer.children(p, "input")) {
					x.append("<input").append(IntegrationServer.at("id", input.getAttribute("id")))
							.append(IntegrationServer.at("name", input.getAttribute("name")))
							.append(IntegrationServer.at("type", input.getAttribute("type"))).append("/>");
				}
				return x.append("</inputs><addCodeInputs/></inputData></response>").toString();
			}
		}
		return fail("不支持的认证方式", "8");
	}

	/** cmd=3：IM令牌有效时发单点登录票据，作为页面地址的参数 */
	private String singleLogin(IntegrationServer.Req r) {
		String user = mServer.tokenOwner(token(r));
		if (user == null) {
			return fail("令牌无效或已过期", "9");
		}
		Sso sso = new Sso();
		sso.user = user;
		sso.expires = System.currentTimeMillis() + 10 * 60 * 1000L;
		String ticket = hex(16);
		mSso.put(ticket, sso);
		return "<response" + IntegrationServer.at("success", "True") + IntegrationServer.at("parameters", "ssoToken=" + ticket)
				+ "/>";
	}

	/** cmd=4：令牌有效时把该用户的单点登录票据延长timeout分钟 */
	private String keepAlive(IntegrationServer.Req r) {
		String user = mServer.tokenOwner(token(r));
		if (user == null) {
			return fail("令牌无效或已过期", "9");
		}
		int minutes = r.get("timeout") == null ? 10 : Integer.parseInt(r.get("timeout"));
		for (Sso sso : mSso.values()) {
			if (sso.user.equals(user)) {
				sso.expires = System.currentTimeMillis() + minutes * 60 * 1000L;
			}
		}
		return "<response" + IntegrationServer.at("success", "True") + "/>";
	}

	/** 地址中的令牌（DESedeUtil.encryptToken，默认密钥）解密 */
	private String token(IntegrationServer.Req r) {
		return r.get("token") == null ? null : DESedeUtil.decryptMode(null, r.get("token"));
	}

	private String ticket(IntegrationServer.User u) {
		return "<response" + IntegrationServer.at("success", "True") + IntegrationServer.at("finished", "True")
				+ IntegrationServer.at("ticket", Tickets.issue(u.code)) + "/>";
	}

	private static String fail(String message, String code) {
		return "<response" + IntegrationServer.at("success", "False") + IntegrationServer.at("errorMessage", message)
				+ IntegrationServer.at("errorCode", code) + "/>";
	}

	private String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(mRandom.nextInt(10));
		}
		return s.toString();
	}

	private String hex(int bytes) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			s.append(String.format("%02x", mRandom.nextInt(256)));
		}
		return s.toString();
	}
}
