/*
 * Runs one login-related HTTP exchange on a worker thread and reports the outcome through a
 * ThreadCallback. A constructor stores the operation name, URL, context, callback and optional
 * parameters. run() then calls the matching request method, which goes through requestServer and
 * checks isRun. Each method treats the literal replies "net_error" and "net_timeout" as failures
 * and parses XML replies with SaxParse into a list of attribute maps via MyDefaultHandler. It then
 * calls onCallback with a result, a success flag and an integer code. getServerList also writes
 * discovered service addresses into static fields of Constants, and calling setIsRun(false) before
 * a reply is checked suppresses its callback.
 */
package com.gardevik.im.service;

import android.content.Context;
import android.util.Log;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.util.NetworkUtil;
import com.gardevik.im.util.XmlUtil;
import com.gardevik.im.view.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 类文件: RequestAPI.java
 *
 * 类说明： 请求接口API
 */
public class RequestAPI implements Runnable {

	/**
	 * 方法名称(根据不同的名称执行不同的方法)
	 */
	private String methodName;

	/**
	 * 上下文
	 */
	private Context context;

	/**
	 * url
	 */
	private String urlString;

	/**
	 * 验证方式id
	 */
	private String id;

	/**
	 * 回调接口
	 */
	private ThreadCallback threadCallback;

	/**
	 * Created by SaxParse.newInstance() in the two longer constructors; each XML-reading method
	 * feeds the raw response and a fresh MyDefaultHandler through it, so handlers never carry
	 * nodes over between calls.
	 */
	private SaxParse saxParse;

	/**
	 * 线程运作运作标志位 true：运作中 false：已销毁
	 */
	private boolean isRun;

	/**
	 * 从网上获取的key
	 */
	private List<Map<String, String>> loginUIParams;

	/**
	 * Each request method reads the flag once, after requestServer returns, so clearing it drops
	 * the pending callback but does not stop a request already in flight.
	 */
	public void setIsRun(boolean isRun) {
		this.isRun = isRun;
	}

	/**
	 * Sets only the method name and the run flag; context, URL, callback and parser stay null
	 * here.
	 */
	public RequestAPI(String methodName) {
		this.methodName = methodName;
		this.isRun = true;
	}

	/**
	 * Full form: id is passed to XmlUtil.buildXml by getLoginUIParams, and loginUIParams is
	 * serialized by buildLoginXml in verifyLoginInfo, getVerifyCode, verifyCodeInfo and
	 * verifyCAInfo.
	 */
	public RequestAPI(String methodName, Context context, String urlString, String id,
			List<Map<String, String>> loginUIParams, ThreadCallback threadCallback) {
		saxParse = SaxParse.newInstance();
		this.methodName = methodName;
		this.context = context;
		this.urlString = urlString;
		this.id = id;
		this.loginUIParams = loginUIParams;
		this.threadCallback = threadCallback;

		this.isRun = true;
	}

	/**
	 * Short form for calls that need only a URL and a callback; id and loginUIParams stay null.
	 */
	public RequestAPI(String methodName, Context context, String urlString, ThreadCallback threadCallback) {
		saxParse = SaxParse.newInstance();
		this.methodName = methodName;
		this.context = context;
		this.urlString = urlString;
		this.threadCallback = threadCallback;

		this.isRun = true;
	}

	/**
	 * 获取快捷登陆事项
	 */
	public void getShortcutList() {
		// GET with no form variables; the result is either the response body or one of the two
		// failure markers checked below.
		String responseContent = requestServer("GET", urlString, null);

		// If the task was cancelled while waiting for the reply, no callback is sent at all.
		if (isRun) {
			if ("net_error".equals(responseContent) || "net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 1014);
				return;
			}
			// Success passes the unparsed response text straight through, with code 1014.
			threadCallback.onCallback(responseContent, true, 1014);
		}
	}

	/**
	 * 获取服务器列表
	 */
	public void getServerList() {

		// Filled from the node whose servicecode is GTP.IM.StateServerU, as host from
		// NetworkUtil.getServerIP plus ":" plus port.
		String msg_server = null; // ImServerIp
		// Filled from the address of the GTP.Services.Identification node.
		String root_url = null; // httpServerIP
		StringBuffer sb = new StringBuffer();

		Log.i("TAG", "getServerList start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		// 获取服务器整合服务系统列表
		String responseContent = requestServer("GET", urlString, null);

		Log.i("TAG", "getServerList responseContent =============================================  " + responseContent);
		Log.i("TAG", "getServerList end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		if (isRun) {
			if ("net_error".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 119);
				return;
			}
			if ("net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 119);
				return;
			}
			try {

				// A new handler per call, so the node list holds only this response's nodes.
				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				// Malformed XML throws here and is reported by the catch below as a network error
				// with code 119.
				saxParse.parse(responseContent, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler.getNodeList();

				// Every node is checked against every service code; when several nodes share a
				// code, the last one wins because each match overwrites the earlier value.
				for (Map<String, String> map : nodeList) {
					String servicecode = map.get("servicecode");
					if (servicecode != null && "GTP.IM.StateServerU".equals(servicecode)) {
						// A state-server node missing either its address or its port is ignored,
						// leaving msg_server as it was.
						if (map.get("address") != null && map.get("port") != null) {
							// Example: address X with port 9000 gives getServerIP(X) + ":9000".
							msg_server = NetworkUtil.getServerIP(map.get("address")) + ":" + map.get("port");
						}
					}
					if (servicecode != null && "GTP.Services.Identification".equals(servicecode)) {
						root_url = map.get("address");
					}
					// These Constants fields are static and shared across the app, so they change
					// as soon as a node is seen, even if a later node makes the whole call fail.
					if (servicecode != null && "GTP.Services.FileService".equals(servicecode)) {
						// 获取fileServerIP
						Constants.fileServeraddress = map.get("address");
					}
					if (servicecode != null && "GTP.Portal".equals(servicecode)) {
						// 获取shortcutServerIP
						Constants.shortcutServeraddress = map.get("address");
					}
					if (servicecode != null && "GTP.ClientUpdateServer".equals(servicecode)) {
						// 获取ClientUpdateServer
						Constants.ClientUpdateServer = map.get("address");
					}
					// The push-server entry is matched case-insensitively, unlike the other codes,
					// and needs a port value.
					if (servicecode != null && map.get("port") != null) {
						if ("Broker".equalsIgnoreCase(servicecode)) { // “Broker”即为推送服务器
							// 推送IP和端口
							Constants.pushserver_ip = NetworkUtil.getServerIP(map.get("address"));
							// A non-numeric port throws NumberFormatException; the catch then
							// reports failure with code 119, but the Constants written before it
							// keep their new values.
							Constants.pushserver_port = Integer.parseInt(map.get("port"));
						}
					}

				}
				// Both parts are required. For example, "h:9000" and root R give "h:9000&R"; if
				// either is missing, the callback still reports success but with an empty string.
				if (msg_server != null && root_url != null) {
					sb.append(msg_server).append("&").append(root_url);
				}

				threadCallback.onCallback(sb.toString(), true, 119);
			} catch (Exception e) {
				// Any parse or lookup exception is shown to the user with the same text as a
				// network failure.
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 119);
			}
		}

	}

	/**
	 * 获取具体登录信息
	 */
	public void getValidateList() {

		StringBuffer url = new StringBuffer();
		// All identification calls post to this handler path appended to the base URL.
		url.append(urlString).append("/Services/Identification/Server/httpRequest.ashx");
		// Selector "1" with no id is handed unchanged to XmlUtil, which builds the request body.
		String xmlData = XmlUtil.buildXml("1", null);

		// Every identification call sends the same three form fields: cmd, lang and the XML
		// request in clientRequest.
		Map<String, String> variables = new HashMap<String, String>();
		variables.put("cmd", "0");
		variables.put("lang", "2052");
		variables.put("clientRequest", xmlData);

		Log.i("TAG", "getValidateList start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);
		Log.i("TAG", "getValidateList url ====================================================== " + url);

		// POST with the form fields; a failed request is expected to come back as one of the
		// markers tested below.
		String responseContent = requestServer("POST", url.toString(), variables);

		Log.i("TAG", "getValidateList responseContent =============================================  " + responseContent);
		Log.i("TAG", "getValidateList end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		if (isRun) {

			if ("net_error".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 120);
				return;
			}
			if ("net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 120);
				return;
			}

			try {
				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				saxParse.parse(responseContent, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler.getNodeList();
				String success = "";
				// Only the first node carries the status; an empty node list throws
				// IndexOutOfBoundsException, which the catch turns into the error callback with
				// code 120.
				if (nodeList.get(0).get("success") != null) {
					success = nodeList.get(0).get("success").toString();
				}
				// On "True" only the password provider id is reported, and if no node has that id
				// no callback is made. A success value other than "True" or "False" also produces
				// no callback.
				if ("True".equals(success)) {
					for (Map<String, String> map : nodeList) {
						String Item = map.get("id");
						if (Item != null && "GTP_Identify_Provider_Password".equals(Item)) {
							threadCallback.onCallback(Item, true, 120);
							break;
						}
					}
				} else if ("False".equals(success)) {
					// A "False" reply without errorMessage throws NullPointerException and ends in
					// the generic error callback.
					String errorMessage = nodeList.get(0).get("errorMessage").toString();
					threadCallback.onCallback(errorMessage, false, 120);
				}

			} catch (Exception e) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 120);
			}
		}

	}

	/**
	 * 获取登陆项参数
	 */
	public void getLoginUIParams() {

		StringBuffer url = new StringBuffer();
		url.append(urlString).append("/Services/Identification/Server/httpRequest.ashx");
		// Selector "2" with the provider id chosen by the caller asks for that provider's login
		// fields.
		String xmlData = XmlUtil.buildXml("2", id);

		Map<String, String> variables = new HashMap<String, String>();
		variables.put("cmd", "0");
		variables.put("lang", "2052");
		variables.put("clientRequest", xmlData);

		Log.i("TAG", "getLoginUIParams start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);
		Log.i("TAG", "getLoginUIParams url ====================================================== " + url);

		String responseContent = requestServer("POST", url.toString(), variables);

		Log.i("TAG",
				"responseContent responseContent =============================================  " + responseContent);
		Log.i("TAG", "getLoginUIParams end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		if (isRun) {

			if ("net_error".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 121);
				return;
			}
			if ("net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 121);
				return;
			}

			try {
				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				saxParse.parse(responseContent, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler.getNodeList();
				String success = "";
				// success stays the empty string if the attribute is absent, which routes the
				// reply to the error branch.
				if (nodeList.get(0).get("success") != null) {
					success = nodeList.get(0).get("success").toString();
				}
				if ("True".equals(success)) {

					// The whole parsed node list is passed as the result, unlike the other
					// methods, which pass strings.
					threadCallback.onCallback(nodeList, true, 121);

				} else {

					// Any status other than "True", including a missing one, is treated as failure
					// and needs errorMessage on the first node.
					String errorMessage = nodeList.get(0).get("errorMessage").toString();
					threadCallback.onCallback(errorMessage, false, 121);

				}

			} catch (Exception e) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 121);
			}
		}
	}


	/**
	 * 验证所有登陆信息
	 */
	public void verifyLoginInfo() {

		StringBuffer url = new StringBuffer();
		url.append(urlString).append("/Services/Identification/Server/httpRequest.ashx");
		// Selector 21 and the collected login field values are serialized by XmlUtil into the
		// request body.
		String xmlData = XmlUtil.buildLoginXml(21, loginUIParams);

		Map<String, String> variables = new HashMap<String, String>();
		variables.put("cmd", "0");
		variables.put("lang", "2052");
		variables.put("clientRequest", xmlData);

		Log.i("TAG", "verifyLoginInfo start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);
		Log.i("TAG", "verifyLoginInfo url ====================================================== " + url);

		String responseContent = requestServer("POST", url.toString(), variables);

		// 响应中含有ticket，不写入日志
		Log.i("TAG", "verifyLoginInfo responseContent received");
		Log.i("TAG", "verifyLoginInfo end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		if (isRun) {

			if ("net_error".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
				return;
			}
			if ("net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
				return;
			}

			try {
				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				saxParse.parse(responseContent, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler.getNodeList();
				String success = "";
				if (nodeList.get(0).get("success") != null) {
					success = nodeList.get(0).get("success").toString();
				}
				// Defaults to "False", so a reply without a finished attribute counts as
				// unfinished.
				String finished = "False";
				if (nodeList.get(0).get("finished") != null) {
					finished = nodeList.get(0).get("finished").toString();
				}
				// Cases: success and finished both "True" report the ticket with code 122.
				// "True"/"False" with isCALogin "True" reports the code attribute with code 129,
				// and without isCALogin no callback is made. Every other combination takes the
				// error branch.
				if ("True".equals(success) && "True".equals(finished)) {
					String ticket = nodeList.get(0).get("ticket").toString();
					// 拿到ticket
					threadCallback.onCallback(ticket, true, 122);
				} else if ("True".equals(success) && "False".equals(finished)) {

					if (nodeList.get(0).get("isCALogin") != null && "True".equals(nodeList.get(0).get("isCALogin"))) {
						String sncode = nodeList.get(0).get("code");
						threadCallback.onCallback(sncode, true, 129);
					}

				} else {
					// 回调信息，ticket为空，登录失败
					String errorMessage = nodeList.get(0).get("errorMessage").toString();

					// errorCode "1" reports the server message with the success flag true and code
					// 130; "2" appends a resource text first; any other code reports failure with
					// code 122.
					if (nodeList.get(0).get("errorCode") != null && "1".equals(nodeList.get(0).get("errorCode"))) {

						threadCallback.onCallback(errorMessage, true, 130);

					} else if (nodeList.get(0).get("errorCode") != null
							&& "2".equals(nodeList.get(0).get("errorCode"))) {

						errorMessage += context.getString(R.string.cabind_dialog_text7);
						threadCallback.onCallback(errorMessage, true, 130);

					} else {
						threadCallback.onCallback(errorMessage, false, 122);
					}
				}

			} catch (Exception e) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
			}
		}

	}

	/**
	 * 获取验证码url
	 */
	public void getVerifyCode() {

		StringBuffer url = new StringBuffer();
		url.append(urlString).append("/Services/Identification/Server/httpRequest.ashx");
		// Selector 23 with the same login field values; the reply carries no ticket and is logged
		// in full below.
		String xmlData = XmlUtil.buildLoginXml(23, loginUIParams);

		Map<String, String> variables = new HashMap<String, String>();
		variables.put("cmd", "0");
		variables.put("lang", "2052");
		variables.put("clientRequest", xmlData);

		Log.i("TAG", "getVerifyCode start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		String responseContent = requestServer("POST", url.toString(), variables);

		Log.i("TAG", "getVerifyCode responseContent =============================================  " + responseContent);
		Log.i("TAG", "getVerifyCode end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		if (isRun) {

			if ("net_error".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
				return;
			}
			if ("net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
				return;
			}

			try {
				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				saxParse.parse(responseContent, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler.getNodeList();
				String success = "";
				if (nodeList.get(0).get("success") != null) {
					success = nodeList.get(0).get("success").toString();
				}
				String finished = "False";
				if (nodeList.get(0).get("finished") != null) {
					finished = nodeList.get(0).get("finished").toString();
				}
				// "True"/"False" reports "0" with code 127. Every other combination, including
				// "True"/"True", passes errorMessage (possibly null) with the success flag still
				// true and code 127.
				if ("True".equals(success) && "False".equals(finished)) {

					threadCallback.onCallback("0", true, 127);

				} else {

					threadCallback.onCallback(nodeList.get(0).get("errorMessage"), true, 127);

				}

			} catch (Exception e) {
				// Exceptions and network failures here use code 122, not 127.
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
			}
		}

	}

	/**
	 * 验证二维码状态
	 */
	public void verifyCodeInfo() {

		StringBuffer url = new StringBuffer();
		url.append(urlString).append("/Services/Identification/Server/httpRequest.ashx");
		// Selector 24 polls the current state using the stored login field values.
		String xmlData = XmlUtil.buildLoginXml(24, loginUIParams);

		Map<String, String> variables = new HashMap<String, String>();
		variables.put("cmd", "0");
		variables.put("lang", "2052");
		variables.put("clientRequest", xmlData);

		Log.i("TAG", "verifyCodeInfo start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		String responseContent = requestServer("POST", url.toString(), variables);

		Log.i("TAG",
				"verifyCodeInfo responseContent =============================================  " + responseContent);
		Log.i("TAG", "verifyCodeInfo end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		if (isRun) {

			if ("net_error".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
				return;
			}
			if ("net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
				return;
			}

			try {
				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				saxParse.parse(responseContent, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler.getNodeList();
				String success = "";
				if (nodeList.get(0).get("success") != null) {
					success = nodeList.get(0).get("success").toString();
				}
				String finished = "False";
				if (nodeList.get(0).get("finished") != null) {
					finished = nodeList.get(0).get("finished").toString();
				}
				// An unfinished success reports the key attribute with code 128. A finished
				// success, or any success value other than "True" or "False", produces no
				// callback.
				if ("True".equals(success) && "False".equals(finished)) {
					String key = nodeList.get(0).get("key");
					threadCallback.onCallback(key, true, 128);
				} else if ("False".equals(success)) {
					String errorMessage = nodeList.get(0).get("errorMessage").toString();
					threadCallback.onCallback(errorMessage, false, 128);
				}

			} catch (Exception e) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
			}
		}

	}

	/**
	 * 验证CA信息
	 */
	public void verifyCAInfo(){
		StringBuffer url = new StringBuffer();
		url.append(urlString).append("/Services/Identification/Server/httpRequest.ashx");
		// Selector 22; the reply is handled by the same rules as in verifyLoginInfo, including
		// codes 122, 129 and 130.
		String xmlData = XmlUtil.buildLoginXml(22, loginUIParams);

		Map<String, String> variables = new HashMap<String, String>();
		variables.put("cmd", "0");
		variables.put("lang", "2052");
		variables.put("clientRequest", xmlData);

		Log.i("TAG", "verifyCAInfo start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		String responseContent = requestServer("POST", url.toString(), variables);

		// 响应中含有ticket，不写入日志
		Log.i("TAG", "verifyCAInfo responseContent received");
		Log.i("TAG", "verifyCAInfo end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> isRun : " + isRun);

		if (isRun) {

			if ("net_error".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
				return;
			}
			if ("net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
				return;
			}

			try {
				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				saxParse.parse(responseContent, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler.getNodeList();
				String success = "";
				if (nodeList.get(0).get("success") != null) {
					success = nodeList.get(0).get("success").toString();
				}
				String finished = "False";
				if (nodeList.get(0).get("finished") != null) {
					finished = nodeList.get(0).get("finished").toString();
				}
				if ("True".equals(success) && "True".equals(finished)) {
					String ticket = nodeList.get(0).get("ticket").toString();
					// 拿到ticket
					threadCallback.onCallback(ticket, true, 122);
				} else if ("True".equals(success) && "False".equals(finished)) {

					if (nodeList.get(0).get("isCALogin") != null && "True".equals(nodeList.get(0).get("isCALogin"))) {
						String sncode = nodeList.get(0).get("code");
						threadCallback.onCallback(sncode, true, 129);
					}

				} else {
					// 回调信息，ticket为空，登录失败
					String errorMessage = nodeList.get(0).get("errorMessage").toString();

					if (nodeList.get(0).get("errorCode") != null && "1".equals(nodeList.get(0).get("errorCode"))) {

						threadCallback.onCallback(errorMessage, true, 130);

					} else if (nodeList.get(0).get("errorCode") != null
							&& "2".equals(nodeList.get(0).get("errorCode"))) {

						errorMessage += context.getString(R.string.cabind_dialog_text7);
						threadCallback.onCallback(errorMessage, true, 130);

					} else {
						threadCallback.onCallback(errorMessage, false, 122);
					}
				}

			} catch (Exception e) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 122);
			}
		}
	}

	/**
	 * 获取单点登陆参数
	 */
	public void getSingleloginParam() {
		// Plain GET; parameters arrive inside the XML reply rather than as request fields.
		String responseContent = requestServer("GET", urlString, null);

		if (isRun) {
			if ("net_error".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 124);
				return;
			}
			if ("net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 124);
				return;
			}
			try {

				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				saxParse.parse(responseContent, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler.getNodeList();

				// Reports the parameters attribute of the first node that has one; if no node has
				// it, no callback is made.
				for (Map<String, String> map : nodeList) {
					String param = map.get("parameters");
					if (param != null) {
						threadCallback.onCallback(param, true, 124);
						break;
					}

				}
			} catch (Exception e) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 124);
			}
		}

	}

	/**
	 * 再次向服务器获取单点登陆信息
	 */
	public void refreshSinglelogin() {
		String responseContent = requestServer("GET", urlString, null);

		if (isRun) {
			if ("net_error".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 126);
				return;
			}
			if ("net_timeout".equals(responseContent)) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 126);
				return;
			}
			try {

				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				saxParse.parse(responseContent, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler.getNodeList();

				// Only the first node is read, and its success value is passed as is (possibly
				// null) with code 126; an empty list produces no callback.
				Iterator<Map<String, String>> iterator = nodeList.iterator();
				if (iterator.hasNext()) {
					Map<String, String> map = iterator.next();
					threadCallback.onCallback(map.get("success"), true, 126);
				}
			} catch (Exception e) {
				threadCallback.onCallback(context.getString(R.string.shortcut_neterror), false, 126);
			}
		}

	}

	/**
	 * 请求
	 * 
	 * @param requestType
	 *            请求类型 get/post
	 * @param urlString
	 *            地址
	 * @param variables
	 *            所带参数
	 * @return 服务器响应内容
	 */
	private String requestServer(String requestType, String urlString, Map<String, String> variables) {

		// For GET calls, variables is null. The reply string, or a failure marker, is returned
		// unchanged to the caller, which does all the interpretation.
		String response=NetworkConnector.doPost(requestType, urlString, variables);
		return response;
	}

	@Override
	public void run() {

		// A missing name makes the task a no-op, with no callback.
		if (methodName == null) {
			return;
		}

		try {

			// Names are matched exactly and case-sensitively; an unknown name does nothing and
			// sends no callback.
			if (methodName.equals("getShortcutList")) {

				// 获取快捷登陆事项
				getShortcutList();

			} else if (methodName.equals("getServerList")) {

				// 获取Server服务器列表
				getServerList();
			} else if (methodName.equals("getValidateList")) {

				// 获取验证方式列表
				getValidateList();

			} else if (methodName.equals("getLoginUIParams")) {

				// 获取登陆项参数
				getLoginUIParams();

			} else if (methodName.equals("verifyLoginInfo")) {

				// 验证各种登录的信息
				verifyLoginInfo();

			} else if (methodName.equals("getVerifyCode")) {

				// 获取验证码
				getVerifyCode();

			} else if (methodName.equals("verifyCodeInfo")) {

				// 验证二维码状态
				verifyCodeInfo();

			} else if (methodName.equals("verifyCAInfo")) {

				//验证CA信息
				verifyCAInfo();
				
			} else if (methodName.equals("getSingleloginParam")) {

				// 获取单点登陆参数
				getSingleloginParam();

			} else if (methodName.equals("refreshSinglelogin")) {

				// 再次向服务器获取单点登陆信息
				refreshSinglelogin();
			}

		} catch (Exception e) {
			// Exceptions thrown outside a method's own try block, such as from a null context or
			// callback, are only printed, and the caller never gets a callback.
			e.printStackTrace();
		}

	}

}
