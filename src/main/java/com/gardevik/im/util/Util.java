/*
 * Collects static helpers used across the app: reading a logout reason or a tag's text from server
 * XML, width-aware name truncation, linkifying URLs in a TextView, and formatting file size, type,
 * date and MIME values. It also scans the current user's local file folder by type, shows confirm
 * and download dialogs, and calls the file-package service. Each package call builds a form with
 * newForm and sends it through request on the shared ThreadPool while the caller waits for the
 * result. The reply is then reduced by requestXml, to the raw XML or "", or by requestResult, to
 * the ret attribute or "0".
 */
package com.gardevik.im.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.MyDefaultHandler;
import com.gardevik.im.service.NetworkConnector;
import com.gardevik.im.service.SaxParse;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.view.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具
 * 
 */
public class Util {

	/** 文件服务中文件包相关请求的地址（相对文件服务地址） */
	private static final String PACKAGE_SERVICE = "/Services/FileService/PackageService.ashx";

	/** 网址格式 */
	private static final Pattern URL_PATTERN = Pattern
			.compile("(?:(?:https?|ftp)://|www\\.)[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");

	/** 下载文件时的等待框 */
	private static ProgressDialog mProgressDialog;

	/**
	 * 强制下线的原因
	 * 
	 * @param xml
	 *            下线通知，reason属性或reason节点的内容
	 * @return "1"被强制下线，"2"账号已删除，"0"等其他值为服务停止
	 */
	public static String getReason(String xml) {
		try {
			MyDefaultHandler handler = new MyDefaultHandler();
			SaxParse.newInstance().parse(xml, handler);
			// Takes the first reason value that is all digits after trimming. A missing or
			// non-numeric value, or a parse exception, falls back to "0"; for example reason=" 2 "
			// yields "2".
			for (Map<String, String> map : handler.getNodeList()) {
				String reason = map.get("reason");
				if (reason != null && reason.trim().matches("[0-9]+")) {
					return reason.trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	/**
	 * 取xml中第一个tag节点的文字（可含换行，CDATA原样取出）
	 * 
	 * @param tag
	 * @param xml
	 * @return 没有该节点时返回null
	 */
	public static String getRegxStr(String tag, String xml) {
		// The opening tag may carry attributes, and DOTALL lets the text span lines. The lazy
		// group stops at the first closing tag. The tag is placed into the pattern as is, so it
		// must not contain regex metacharacters.
		Matcher matcher = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL)
				.matcher(xml);
		if (!matcher.find()) {
			return null;
		}
		String text = matcher.group(1);
		// A text that is entirely one CDATA block, apart from surrounding whitespace, is returned
		// as is without entity replacement.
		Matcher cdata = Pattern.compile("^\\s*<!\\[CDATA\\[(.*)\\]\\]>\\s*$", Pattern.DOTALL).matcher(text);
		if (cdata.find()) {
			return cdata.group(1);
		}
		// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/**
	 * 名称超过长度时截断并加"..."（汉字等非ASCII字符按2个长度计）
	 * 
	 * @param name
	 * @param max
	 * @return
	 */
	public static String subStringForDiscuName(String name, int max) {
		// Null is returned unchanged, and a name no wider than max is not cut.
		if (name == null || getWidth(name) <= max) {
			return name;
		}
		// Example: "abcdef" with max 4 has width 6, so substring keeps "abcd" and the result is
		// "abcd..."; the added dots are not counted in max.
		return substring(name, max) + "...";
	}

	/**
	 * 按显示长度截取字符串的开头（汉字等非ASCII字符按2个长度计）
	 * 
	 * @param str
	 * @param length
	 * @return
	 */
	public static String substring(String str, int length) {
		int width = 0;
		for (int i = 0; i < str.length(); i++) {
			// Chars below 128 count 1 and all others count 2. The cut happens before the char that
			// pushes the width past length, so a width-2 char is never split across the limit.
			// Example: "a中b" with length 2 reaches widths 1 and then 3, so the result is "a".
			width += str.charAt(i) < 128 ? 1 : 2;
			if (width > length) {
				return str.substring(0, i);
			}
		}
		return str;
	}

	/**
	 * Total width using the same 1-or-2 rule as substring; used to decide whether truncation is
	 * needed.
	 */
	private static int getWidth(String str) {
		int width = 0;
		for (int i = 0; i < str.length(); i++) {
			width += str.charAt(i) < 128 ? 1 : 2;
		}
		return width;
	}

	/**
	 * 下标是否超出列表范围
	 * 
	 * @param list
	 * @param index
	 * @return
	 */
	public static boolean isIndexOutOfBounds(List<?> list, int index) {
		// A null list counts as out of bounds, so callers need no separate null check.
		return list == null || index < 0 || index >= list.size();
	}

	/**
	 * 是否平板（屏幕尺寸为large及以上）
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isPad(Context context) {
		// Masks the size bits of screenLayout. The size constants are ordered, so >= LARGE also
		// accepts XLARGE.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 系统消息是否可在手机上打开：不属于任何应用（应用编码为空）的消息直接打开其链接
	 * 
	 * @param appCode
	 * @return
	 */
	public static boolean isSupportMobile(String appCode) {
		// Null, empty and whitespace-only codes all count as supported.
		return appCode == null || "".equals(appCode.trim());
	}

	/**
	 * 文字中是否含有网址
	 * 
	 * @param content
	 * @return
	 */
	public static boolean urlMatching(String content) {
		// Uses find, not matches, so a URL anywhere in the text counts.
		return URL_PATTERN.matcher(content).find();
	}

	/**
	 * 显示文字，其中的网址显示为可点击的链接
	 * 
	 * @param context
	 * @param textView
	 * @param content
	 */
	public static void setUrlTextStyle(Context context, TextView textView, String content) {
		SpannableString ss = new SpannableString(content);
		Matcher matcher = URL_PATTERN.matcher(content);
		while (matcher.find()) {
			String url = matcher.group();
			if (url.startsWith("www.")) {
				url = "http://" + url;
			}
			ss.setSpan(new URLSpan(url), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(ss);
		// Without LinkMovementMethod the spans would show but would not respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * 文件大小转为显示文字，如 1.5KB
	 * 
	 * @param size
	 *            字节数
	 * @return
	 */
	public static String convertFileSize(long size) {
		DecimalFormat df = new DecimalFormat("###.##");
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = size;
		int i = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB, the last one, so very
		// large sizes stay in TB. Examples: 1536 becomes 1.5 and gives "1.5KB"; 500 gives "500B";
		// the format shows at most two decimals.
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		return df.format(value) + units[i];
	}

	/**
	 * 按扩展名取文件图标
	 * 
	 * @param fileName
	 * @return
	 */
	public static int getFileIcon(String fileName) {
		// The comparison is case-insensitive because getExtension lowercases the extension.
		String ext = getExtension(fileName);
		if ("doc".equals(ext) || "docx".equals(ext)) {
			return R.drawable.filetype_word;
		} else if ("xls".equals(ext) || "xlsx".equals(ext)) {
			return R.drawable.filetype_excel;
		} else if ("ppt".equals(ext) || "pptx".equals(ext)) {
			return R.drawable.filetype_ppt;
		} else if ("pdf".equals(ext)) {
			return R.drawable.filetype_pdf;
		} else if ("rtf".equals(ext)) {
			return R.drawable.filetype_rtf;
		} else if ("txt".equals(ext)) {
			return R.drawable.filetype_txt;
		} else if ("log".equals(ext)) {
			return R.drawable.filetype_log;
		}
		return R.drawable.filetype_other;
	}

	/**
	 * 小写的扩展名，没有时返回""
	 */
	private static String getExtension(String fileName) {
		// Uses the last dot, so "a.tar.gz" gives "gz". A name with no dot, or ending in a dot,
		// gives "".
		int index = fileName.lastIndexOf(".");
		if (index == -1) {
			return "";
		}
		return fileName.substring(index + 1).toLowerCase();
	}

	/**
	 * 当天的日期目录名，如 20130506
	 * 
	 * @return
	 */
	public static String getTimeFolder() {
		// A new SimpleDateFormat is built on each call and uses the device's default time zone.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * 时间显示文字 yyyy-MM-dd HH:mm:ss
	 * 
	 * @param date
	 * @return
	 */
	public static String getDateString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * 服务器返回的上传时间转为显示文字
	 * 
	 * @param uploadTime
	 *            yyyy-MM-dd HH:mm:ss 或 yyyy-MM-ddTHH:mm:ss(.fff)
	 * @return 为null时返回""，无法解析时原样返回
	 */
	public static String getPersonalFileTime(String uploadTime) {
		if (uploadTime == null) {
			return "";
		}
		try {
			// Turns 'T' into a space and cuts anything past 19 chars, such as fractional seconds,
			// so the ISO form and the space form parse with the same pattern.
			String time = uploadTime.trim().replace("T", " ");
			if (time.length() > 19) {
				time = time.substring(0, 19);
			}
			// Parsing and then formatting normalizes the text; any failure returns the original
			// input unchanged.
			return getDateString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
		} catch (Exception e) {
			return uploadTime;
		}
	}

	/**
	 * 文件的MIME类型，未知扩展名返回通配类型
	 * 
	 * @param file
	 * @return
	 */
	public static String getMIMEType(File file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
		if (type == null) {
			type = "*/*";
		}
		return type;
	}

	/**
	 * 用其他程序打开文件的Intent
	 * 
	 * @param file
	 * @return
	 */
	public static Intent getFileIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets this intent be started from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
		return intent;
	}

	/**
	 * 打开文件，没有可打开的程序时提示
	 * 
	 * @param context
	 * @param file
	 */
	public static void openFile(Context context, File file) {
		try {
			context.startActivity(getFileIntent(file));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			DialogUtil.showToast(context, context.getString(R.string.noSupportFile));
		}
	}

	/**
	 * 用户文件目录下（含子目录）该类型的文件，目录不存在时先创建
	 * 
	 * @param headimg
	 *            类型图标，如R.drawable.filetype_word；其他值为除已分类以外的其他文件
	 * @return
	 */
	public static List<File> getUserFilesByType(int headimg) {
		// Files live under the external storage directory at GardevikIM/<current user id>/file.
		// The folder is created if missing so that the listing below works on first use.
		String path = Environment.getExternalStorageDirectory() + "/GardevikIM/"
				+ Constants.currentUserid + "/file";
		File root = new File(path);
		if (!root.exists()) {
			root.mkdirs();
		}
		// key1 and key2 stay "*" for any icon not listed, which selects every file outside the
		// known types. Types with one extension repeat it in both keys.
		String key1 = "*";
		String key2 = "*";
		if (headimg == R.drawable.filetype_word) {
			key1 = "doc";
			key2 = "docx";
		} else if (headimg == R.drawable.filetype_excel) {
			key1 = "xls";
			key2 = "xlsx";
		} else if (headimg == R.drawable.filetype_ppt) {
			key1 = "ppt";
			key2 = "pptx";
		} else if (headimg == R.drawable.filetype_pdf) {
			key1 = "pdf";
			key2 = "pdf";
		} else if (headimg == R.drawable.filetype_rtf) {
			key1 = "rtf";
			key2 = "rtf";
		} else if (headimg == R.drawable.filetype_txt) {
			key1 = "txt";
			key2 = "log";
		}
		return getAllFiles(new ArrayList<File>(), root, key1, key2);
	}

	/**
	 * 递归查找扩展名为key1或key2的文件，"*"为除已分类以外的其他文件
	 */
	private static List<File> getAllFiles(List<File> list, File root, String key1, String key2) {
		File[] files = root.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// The recursion passes the same list down, so matches from every subfolder
					// collect in it.
					getAllFiles(list, f, key1, key2);
				} else {
					String name = f.getName();
					// A name with no dot yields the whole lowercased name as its extension, so
					// such files fall into the other-files group unless the name equals a known
					// extension.
					String end = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
					if (!"*".equals(key1)) {
						if (end.equals(key1) || end.equals(key2)) {
							list.add(f);
						}
					} else if (!end.equals("doc") && !end.equals("docx")
							&& !end.equals("xls") && !end.equals("xlsx")
							&& !end.equals("ppt") && !end.equals("pptx")
							&& !end.equals("txt") && !end.equals("pdf")
							&& !end.equals("rtf") && !end.equals("log")) {
						list.add(f);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 确认框：取消按钮只关闭对话框，确定按钮关闭对话框后执行okListener
	 * 
	 * @param context
	 * @param message
	 * @param cancelText
	 * @param okText
	 * @param okListener
	 */
	public static void showConfirmDialog(Activity context, String message, String cancelText, String okText,
			final View.OnClickListener okListener) {
		// Reuses the logout_confirm layout for any confirmation, replacing its message and button
		// texts here.
		final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater()
				.inflate(R.layout.logout_confirm, null), "");
		TextView messageView = (TextView) dialog.findViewById(R.id.loginconfirm_msg);
		messageView.setText(message);
		Button cancel = (Button) dialog.findViewById(R.id.loginconfirm_cancel);
		cancel.setText(cancelText);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button ok = (Button) dialog.findViewById(R.id.loginconfirm_ok);
		ok.setText(okText);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before okListener runs, so it is already gone when the
				// listener acts.
				dialog.dismiss();
				okListener.onClick(v);
			}
		});
	}

	/**
	 * 发送或上传文件的确认框；文件超过10MB时只提示文件过大
	 * 
	 * @param context
	 * @param fileSize
	 *            字节数
	 * @param message
	 * @param cancelText
	 * @param okText
	 * @param okListener
	 */
	public static void showFileConfirmDialog(Activity context, long fileSize, String message, String cancelText,
			String okText, View.OnClickListener okListener) {
		// 文件大小上限 10MB
		if (fileSize > 10485760L) {
			// A file over 10 × 1024 × 1024 bytes gets only a notice; the confirm dialog is not
			// shown and okListener is never called.
			DialogUtil.showAuthorityDialog(context, context.getString(R.string.maxUploadFileSize));
			return;
		}
		showConfirmDialog(context, message, cancelText, okText, okListener);
	}

	/**
	 * 将输入流写入文件（输入流由调用者关闭）
	 * 
	 * @param file
	 * @param is
	 * @throws IOException
	 */
	public static void writeToSDCard(File file, InputStream is) throws IOException {
		// The output stream is closed in finally even when read or write throws; the input stream
		// is left open.
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len = -1;
			// Copies in 8 KB chunks until read returns -1.
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * SD卡是否可用
	 * 
	 * @return
	 */
	public static boolean sdCardIsExsit() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 下载服务是否正在运行（同一时间只下载一个文件）；下载服务运行时保存在ActivityManagerUtil中
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isServiceRunning(Context context) {
		// Judged only by whether a DownloadService entry is present in ActivityManagerUtil.
		return ActivityManagerUtil.getObject("DownloadService") != null;
	}

	/**
	 * 显示下载等待框
	 * 
	 * @param context
	 */
	public static void showProgressDialog(Context context) {
		// Closes any earlier download dialog first so that only one is tracked in mProgressDialog.
		closeProgressDialog();
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(context.getString(R.string.downloading));
		mProgressDialog.setIndeterminate(true);
		// Not cancelable, so it stays until closeProgressDialog is called. It is tracked
		// separately from the ProgressUtil dialog.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * 关闭下载等待框
	 */
	public static void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 获取隐身设置，结果(xml)以6002回调
	 * 
	 * @param context
	 * @param orgID
	 * @param token
	 * @param userId
	 * @param userName
	 * @param threadCallback
	 */
	public static void getHideConfig(Context context, long orgID, String token, long userId, String userName,
			ThreadCallback threadCallback) {
		try {
			// GET <shortcutServeraddress>/WebService/IM/BaseData/MobileT6BaseDataService.aspx?os=GetHideConfig&nPlatID=&nUserID=&szUserName=&token=
			String url = Constants.shortcutServeraddress
					+ "/WebService/IM/BaseData/MobileT6BaseDataService.aspx?os=GetHideConfig&nPlatID=" + orgID
					+ "&nUserID=" + userId + "&szUserName=" + URLEncoder.encode(userName, "UTF-8") + "&token="
					+ URLEncoder.encode(token, "UTF-8");
			// Unlike the package requests, doPost runs on the calling thread here. The NET_ERROR
			// or NET_TIMEOUT strings mark failure and are reported with success false and no data.
			String response = NetworkConnector.doPost("GET", url, null);
			if (Constants.NET_ERROR.equals(response) || Constants.NET_TIMEOUT.equals(response)) {
				threadCallback.onCallback(null, false, 6002);
			} else {
				threadCallback.onCallback(response, true, 6002);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Encoding errors, a null userName or token, and request exceptions all end in the
			// same failure callback with code 6002.
			threadCallback.onCallback(null, false, 6002);
		}
	}

	/**
	 * 获取文件包内容（文件夹、文件）
	 * 
	 * @param activity
	 * @param packid
	 * @return xml，失败返回""
	 */
	public static String GetPackageContent(Activity activity, String packid) {
		// POST <fileServeraddress>/Services/FileService/PackageService.ashx act=GetPackageContent
		Map<String, String> form = newForm("GetPackageContent");
		// Each package call starts from newForm, which already holds act and the current UserID.
		form.put("PackageID", packid);
		return requestXml(form);
	}

	/**
	 * 获取个人网盘某分类下的文件包
	 * 
	 * @param activity
	 * @param categoryID
	 * @return xml，失败返回""
	 */
	public static String GetCategoryPackageList(Activity activity, String categoryID) {
		// POST <fileServeraddress>/Services/FileService/PackageService.ashx act=GetCategoryPackageList
		Map<String, String> form = newForm("GetCategoryPackageList");
		form.put("CategoryID", categoryID);
		return requestXml(form);
	}

	/**
	 * 获取收到的文件包
	 * 
	 * @param activity
	 * @return xml，失败返回""
	 */
	public static String GetInboxPackageList(Activity activity) {
		// POST <fileServeraddress>/Services/FileService/PackageService.ashx act=GetInboxPackageList
		return requestXml(newForm("GetInboxPackageList"));
	}

	/**
	 * 获取个人网盘的分类
	 * 
	 * @param activity
	 * @return xml，失败返回""
	 */
	public static String GetAppPackageCategory(Activity activity) {
		// POST <fileServeraddress>/Services/FileService/PackageService.ashx act=GetAppPackageCategory
		return requestXml(newForm("GetAppPackageCategory"));
	}

	/**
	 * 新建个人网盘的根分类
	 * 
	 * @param activity
	 * @param userId
	 * @param name
	 * @return "1"成功
	 */
	public static String AddAppPackageCategory(Activity activity, String userId, String name) {
		// POST <fileServeraddress>/Services/FileService/PackageService.ashx act=AddAppPackageCategory
		Map<String, String> form = newForm("AddAppPackageCategory");
		// Replaces the UserID that newForm put in with the given userId.
		form.put("UserID", userId);
		// A ParentID of root makes the new category top-level.
		form.put("ParentID", "root");
		form.put("Name", name);
		return requestResult(form);
	}

	/**
	 * 记录对文件包中文件的操作（如下载）
	 * 
	 * @return "1"成功
	 */
	public static String SendPackageOperateRecord(Context context, String viewGuid, String packageID,
			String folderID, String fileID, String orgId, String userId, String userCode, String userName,
			String operateType, String operateSubType) {
		// POST <fileServeraddress>/Services/FileService/PackageService.ashx act=SendPackageOperateRecord
		Map<String, String> form = newForm("SendPackageOperateRecord");
		form.put("ViewGuid", viewGuid);
		form.put("PackageID", packageID);
		form.put("FolderID", folderID);
		form.put("FileID", fileID);
		form.put("OrgID", orgId);
		// Replaces newForm's current-user UserID with the passed userId.
		form.put("UserID", userId);
		form.put("UserCode", userCode);
		form.put("UserName", userName);
		form.put("OperateType", operateType);
		form.put("OperateSubType", operateSubType);
		return requestResult(form);
	}

	/**
	 * 将已上传的文件作为文件包发给接收人（个人网盘上传时接收人是自己，并放入分类）
	 * 
	 * @return "1"成功
	 */
	public static String sendFileForSOAP(Context context, String packageGuid, String packageName,
			String creatorOrgId, String creatorName, int creatorId, String ownerOrgId, int packageSize,
			String createTime, String expireTime, String packageViewGuid, String receiverOrgId, int receiverId,
			String receiverName, String fileName, int fileId, String fileViewGuid, String fileEditGuid,
			int fileSize, String categoryID) {
		// POST <fileServeraddress>/Services/FileService/PackageService.ashx act=SendPackage
		Map<String, String> form = newForm("SendPackage");
		form.put("PackageGuid", packageGuid);
		form.put("PackageName", packageName);
		form.put("CreatorOrgID", creatorOrgId);
		form.put("CreatorName", creatorName);
		// Numeric fields are converted with String.valueOf because the form holds strings only.
		form.put("CreatorID", String.valueOf(creatorId));
		form.put("OwnerOrgID", ownerOrgId);
		form.put("PackageSize", String.valueOf(packageSize));
		form.put("CreateTime", createTime);
		form.put("ExpireTime", expireTime);
		form.put("PackageViewGuid", packageViewGuid);
		form.put("ReceiverOrgID", receiverOrgId);
		form.put("ReceiverID", String.valueOf(receiverId));
		form.put("ReceiverName", receiverName);
		form.put("FileName", fileName);
		form.put("FileID", String.valueOf(fileId));
		form.put("FileViewGuid", fileViewGuid);
		form.put("FileEditGuid", fileEditGuid);
		form.put("FileSize", String.valueOf(fileSize));
		form.put("CategoryID", categoryID);
		return requestResult(form);
	}

	/**
	 * 文件包请求的公共参数：act和当前用户
	 */
	private static Map<String, String> newForm(String act) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("act", act);
		// A caller that puts its own UserID later replaces this value, since a HashMap keeps one
		// entry per key.
		form.put("UserID", Constants.currentUserid);
		return form;
	}

	/**
	 * 请求文件服务，返回xml，失败返回""
	 */
	private static String requestXml(Map<String, String> form) {
		String response = request(form);
		// The network error and timeout strings become ""; any other reply is returned as is.
		if (Constants.NET_ERROR.equals(response) || Constants.NET_TIMEOUT.equals(response)) {
			return "";
		}
		return response;
	}

	/**
	 * 请求文件服务，返回结果节点的ret属性，失败返回"0"
	 */
	private static String requestResult(Map<String, String> form) {
		String response = request(form);
		try {
			MyDefaultHandler handler = new MyDefaultHandler();
			// Returns the ret attribute of the first parsed node that has one. NET_ERROR, an
			// unparsable reply, or a reply with no ret gives "0".
			SaxParse.newInstance().parse(response, handler);
			for (Map<String, String> map : handler.getNodeList()) {
				if (map.get("ret") != null) {
					return map.get("ret");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	/**
	 * 在线程池中请求文件服务，调用线程等待结果（调用者可能在主线程，主线程不能访问网络）
	 */
	private static String request(final Map<String, String> form) {
		try {
			// Submitting and then calling get moves the network access onto a pool thread, but the
			// caller still waits for the reply.
			return ThreadPool.getThreadPool().submit(new Callable<String>() {

				@Override
				public String call() throws Exception {
					return NetworkConnector.doPost("POST", Constants.fileServeraddress + PACKAGE_SERVICE, form);
				}
			}).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only if submitting fails, the task throws, or the wait is interrupted; callers
		// treat NET_ERROR as a failure.
		return Constants.NET_ERROR;
	}
}
