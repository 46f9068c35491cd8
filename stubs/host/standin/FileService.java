/*
 * Stands in for the file service (Services/FileService/...) inside IntegrationServer: multipart upload
 * (urlUpload.ashx), download with its token step (urlDownload.ashx act=13, then FileID/ViewGuid/Key), and the
 * package requests of PackageService.ashx (act=GetInboxPackageList, GetPackageContent, GetAppPackageCategory,
 * AddAppPackageCategory, GetCategoryPackageList, SendPackage, SendPackageOperateRecord). Files, folder packages,
 * inboxes and personal-disk categories are kept per user in memory, seeded from the disk/inbox elements of
 * stubs/data/integration.xml with the files under stubs/data/files/.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;

class FileService {

	/** 存储的文件 */
	private static class Stored {
		int id;
		String viewGuid;
		String editGuid;
		String name;
		byte[] data;
	}

	/** 文件包中的文件夹 */
	private static class Folder {
		String id;
		String parentID;
		String name;
	}

	/** 文件包中的文件 */
	private static class Entry {
		Stored file;
		String name;
		String folderID;
	}

	/** 文件包：收件箱里的（categoryID为空）或个人网盘某分类下的 */
	private static class Pkg {
		int number;
		String id;
		String name;
		String creatorId;
		String creatorName;
		String time;
		String categoryID = "";
		Set<String> receivers = new LinkedHashSet<String>();
		List<Folder> folders = new ArrayList<Folder>();
		List<Entry> entries = new ArrayList<Entry>();
	}

	/** 个人网盘分类 */
	private static class Category {
		String id;
		String parentID;
		String name;
		String userId;
	}

	private final IntegrationServer mServer;
	/** 文件、文件夹、分类、文件包共用的编号 */
	private int mNext = 1;
	private final Map<Integer, Stored> mFiles = new HashMap<Integer, Stored>();
	private final Map<String, Pkg> mPackages = new LinkedHashMap<String, Pkg>();
	private final List<Category> mCategories = new ArrayList<Category>();
	/** 下载令牌 -> 文件id */
	private final Map<String, Integer> mTokens = new HashMap<String, Integer>();

	FileService(IntegrationServer server) throws IOException {
		mServer = server;
		for (Element disk : IntegrationServer.children(server.mData, "disk")) {
			seedCategories(disk, "root", disk.getAttribute("user"));
		}
		for (Element inbox : IntegrationServer.children(server.mData, "inbox")) {
			for (Element p : IntegrationServer.children(inbox, "package")) {
				IntegrationServer.User from = server.userById(p.getAttribute("from"));
				Pkg pkg = build(p.getAttribute("path"), from.id, from.name, p.getAttribute("time"));
				pkg.receivers.add(inbox.getAttribute("user"));
			}
		}
	}

	private void seedCategories(Element parent, String parentID, String userId) throws IOException {
		for (Element c : IntegrationServer.children(parent, "category")) {
			Category category = addCategory(userId, parentID, c.getAttribute("name"));
			for (Element p : IntegrationServer.children(c, "package")) {
				IntegrationServer.User owner = mServer.userById(userId);
				Pkg pkg = build(p.getAttribute("path"), owner.id, owner.name, p.getAttribute("time"));
				pkg.categoryID = category.id;
				pkg.receivers.add(userId);
			}
			seedCategories(c, category.id, userId);
		}
	}

	private Category addCategory(String userId, String parentID, String name) {
		Category c = new Category();
		c.id = String.valueOf(mNext++);
		c.parentID = parentID;
		c.name = name;
		c.userId = userId;
		mCategories.add(c);
		return c;
	}

	// ------------------------------------------------------------------ Java接口

	synchronized IntegrationServer.Offer offer(IntegrationServer.User from, IntegrationServer.User to, String path)
			throws IOException {
		Pkg pkg = build(path, from.id, from.name, now());
		pkg.receivers.add(to.id);
		IntegrationServer.Offer o = new IntegrationServer.Offer();
		o.packageId = pkg.id;
		o.name = pkg.name;
		if (pkg.folders.isEmpty()) {
			Entry e = pkg.entries.get(0);
			o.fileId = String.valueOf(e.file.id);
			o.viewGuid = e.file.viewGuid;
			o.name = e.name;
			o.size = e.file.data.length;
		} else {
			o.fileId = String.valueOf(pkg.number);
			o.viewGuid = pkg.id;
			o.size = (int) size(pkg, "root");
		}
		return o;
	}

	synchronized IntegrationServer.Offer store(String path) throws IOException {
		File f = mServer.dataFile(path);
		Stored s = store(f.getName(), Files.readAllBytes(f.toPath()));
		IntegrationServer.Offer o = new IntegrationServer.Offer();
		o.fileId = String.valueOf(s.id);
		o.viewGuid = s.viewGuid;
		o.name = s.name;
		o.size = s.data.length;
		return o;
	}

	synchronized void remove(int fileId) {
		mFiles.remove(fileId);
	}

	/** 门户页面用：该用户收件箱中的文件 {名称, 带下载令牌的地址} */
	synchronized List<String[]> inboxLinks(String userId) {
		List<String[]> links = new ArrayList<String[]>();
		for (Pkg p : mPackages.values()) {
			if (p.receivers.contains(userId) && p.categoryID.length() == 0) {
				for (Entry e : p.entries) {
					links.add(new String[] { e.name, mServer.mBase + "/Services/FileService/urlDownload.ashx?FileID="
							+ e.file.id + "&ViewGuid=" + e.file.viewGuid + "&Key=0600" + token(e.file.id) + "&ct=1" });
				}
			}
		}
		return links;
	}

	/** stubs/data/files/ 下的文件成为单文件包，文件夹成为以它为根文件夹的包 */
	private Pkg build(String path, String creatorId, String creatorName, String time) throws IOException {
		File f = mServer.dataFile(path);
		if (!f.exists()) {
			throw new IOException("no such data file: " + f);
		}
		Pkg p = new Pkg();
		p.number = mNext++;
		p.id = UUID.randomUUID().toString();
		p.creatorId = creatorId;
		p.creatorName = creatorName;
		p.time = time;
		p.name = f.isDirectory() || !f.getName().contains(".") ? f.getName()
				: f.getName().substring(0, f.getName().lastIndexOf('.'));
		addTree(p, f, "root");
		mPackages.put(p.id, p);
		return p;
	}

	private void addTree(Pkg p, File f, String folderID) throws IOException {
		if (f.isDirectory()) {
			Folder folder = new Folder();
			folder.id = String.valueOf(mNext++);
			folder.parentID = folderID;
			folder.name = f.getName();
			p.folders.add(folder);
			File[] children = f.listFiles();
			Arrays.sort(children);
			for (File child : children) {
				addTree(p, child, folder.id);
			}
		} else {
			Entry e = new Entry();
			e.file = store(f.getName(), Files.readAllBytes(f.toPath()));
			e.name = f.getName();
			e.folderID = folderID;
			p.entries.add(e);
		}
	}

	private Stored store(String name, byte[] data) {
		Stored s = new Stored();
		s.id = mNext++;
		s.viewGuid = UUID.randomUUID().toString();
		s.editGuid = UUID.randomUUID().toString();
		s.name = name;
		s.data = data;
		mFiles.put(s.id, s);
		return s;
	}

	private String token(int fileId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, fileId);
		return token;
	}

	// ------------------------------------------------------------------ HTTP

	synchronized void handle(IntegrationServer.Req r, String service) throws Exception {
		if (service.equals("urlupload.ashx")) {
			upload(r);
		} else if (service.equals("urldownload.ashx")) {
			download(r);
		} else if (service.equals("packageservice.ashx")) {
			r.xml(packageService(r, r.get("act"), r.get("UserID")));
		} else {
			r.send(404, "text/plain; charset=utf-8", ("no such service: " + r.path).getBytes("UTF-8"));
		}
	}

	/** multipart/form-data 中名为 file 的部分存为新文件 */
	private void upload(IntegrationServer.Req r) throws IOException {
		String type = r.header("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			r.send(400, "text/plain; charset=utf-8", "multipart/form-data expected".getBytes("UTF-8"));
			return;
		}
		byte[] boundary = ("--" + type.substring(b + "boundary=".length()).trim()).getBytes("UTF-8");
		byte[] crlf2 = "\r\n\r\n".getBytes("UTF-8");
		int start = indexOf(r.body, boundary, 0);
		while (start >= 0) {
			int headerEnd = indexOf(r.body, crlf2, start);
			int next = indexOf(r.body, boundary, start + boundary.length);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(r.body, start, headerEnd - start, "UTF-8");
			if (headers.contains("name=\"file\"")) {
				int fn = headers.indexOf("filename=\"");
				String name = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
				// 内容到下一个分隔符前的 \r\n 为止
				Stored s = store(name, Arrays.copyOfRange(r.body, headerEnd + 4, next - 2));
				r.xml("<result" + IntegrationServer.at("ret", "1") + "><file" + IntegrationServer.at("FileID", s.id)
						+ IntegrationServer.at("ViewGuid", s.viewGuid) + IntegrationServer.at("EditGuid", s.editGuid)
						+ IntegrationServer.at("OrigName", s.name) + IntegrationServer.at("FileSize", s.data.length)
						+ "/></result>");
				return;
			}
			start = next;
		}
		r.send(400, "text/plain; charset=utf-8", "no file part".getBytes("UTF-8"));
	}

	/** act=13 发下载令牌；带 FileID、ViewGuid、Key=0600令牌 时回文件内容 */
	private void download(IntegrationServer.Req r) throws IOException {
		Stored s = r.get("FileID") == null ? null : mFiles.get(Integer.valueOf(r.get("FileID").trim()));
		if (s == null) {
			r.send(404, "text/plain; charset=utf-8", "no such file".getBytes("UTF-8"));
			return;
		}
		if ("13".equals(r.get("act"))) {
			r.send(200, "text/plain; charset=utf-8", token(s.id).getBytes("UTF-8"));
			return;
		}
		String key = r.get("Key") == null ? "" : r.get("Key").trim();
		Integer tokenFile = key.startsWith("0600") ? mTokens.get(key.substring(4)) : null;
		if (!s.viewGuid.equals(r.get("ViewGuid")) || tokenFile == null || tokenFile.intValue() != s.id) {
			r.send(403, "text/plain; charset=utf-8", "bad ViewGuid or Key".getBytes("UTF-8"));
			return;
		}
		r.exchange.getResponseHeaders().set("RawFileName", URLEncoder.encode(s.name, "UTF-8"));
		r.send(200, "application/octet-stream", s.data);
	}

	private String packageService(IntegrationServer.Req r, String act, String userId) {
		if ("GetInboxPackageList".equals(act) || "GetCategoryPackageList".equals(act)) {
			String categoryID = "GetInboxPackageList".equals(act) ? "" : r.get("CategoryID");
			StringBuilder x = new StringBuilder("<packages>");
			for (Pkg p : mPackages.values()) {
				if (p.receivers.contains(userId) && p.categoryID.equals(categoryID)) {
					appendPackage(x, p);
				}
			}
			return x.append("</packages>").toString();
		}
		if ("GetPackageContent".equals(act)) {
			Pkg p = mPackages.get(r.get("PackageID"));
			StringBuilder x = new StringBuilder("<packages>");
			if (p != null && (p.receivers.contains(userId) || p.creatorId.equals(userId))) {
				appendPackage(x, p);
			}
			return x.append("</packages>").toString();
		}
		if ("GetAppPackageCategory".equals(act)) {
			StringBuilder x = new StringBuilder("<categories>");
			for (Category c : mCategories) {
				if (c.userId.equals(userId)) {
					x.append("<category").append(IntegrationServer.at("id", c.id))
							.append(IntegrationServer.at("parentID", c.parentID))
							.append(IntegrationServer.at("name", c.name)).append("/>");
				}
			}
			return x.append("</categories>").toString();
		}
		if ("AddAppPackageCategory".equals(act)) {
			String parentID = r.get("ParentID");
			if (mServer.userById(userId) == null || r.get("Name") == null || r.get("Name").trim().length() == 0
					|| !"root".equals(parentID) && category(userId, parentID) == null) {
				return result("0");
			}
			return "<result" + IntegrationServer.at("ret", "1")
					+ IntegrationServer.at("id", addCategory(userId, parentID, r.get("Name").trim()).id) + "/>";
		}
		if ("SendPackage".equals(act)) {
			return sendPackage(r);
		}
		if ("SendPackageOperateRecord".equals(act)) {
			Pkg p = mPackages.get(r.get("PackageID"));
			if (p == null || !p.receivers.contains(userId) && !p.creatorId.equals(userId)) {
				return result("0");
			}
			for (Entry e : p.entries) {
				if (String.valueOf(e.file.id).equals(r.get("FileID")) && e.file.viewGuid.equals(r.get("ViewGuid"))) {
					return result("1");
				}
			}
			return result("0");
		}
		return result("0");
	}

	/** 已上传的文件作为文件包发给接收人；CategoryID非空时放进接收人（本人）网盘的该分类 */
	private String sendPackage(IntegrationServer.Req r) {
		Stored s = mFiles.get(Integer.valueOf(r.get("FileID")));
		String receiver = r.get("ReceiverID");
		String categoryID = r.get("CategoryID") == null ? "" : r.get("CategoryID");
		if (s == null || !s.viewGuid.equals(r.get("FileViewGuid")) || mServer.userById(receiver) == null
				|| categoryID.length() > 0 && (category(receiver, categoryID) == null || !receiver.equals(r.get("UserID")))) {
			return result("0");
		}
		Pkg p = mPackages.get(r.get("PackageGuid"));
		if (p == null) {
			p = new Pkg();
			p.number = mNext++;
			p.id = r.get("PackageGuid");
			p.name = r.get("PackageName");
			p.creatorId = r.get("CreatorID");
			p.creatorName = r.get("CreatorName");
			p.time = r.get("CreateTime");
			p.categoryID = categoryID;
			Entry e = new Entry();
			e.file = s;
			e.name = r.get("FileName");
			e.folderID = "root";
			p.entries.add(e);
			mPackages.put(p.id, p);
		}
		p.receivers.add(receiver);
		return result("1");
	}

	private Category category(String userId, String id) {
		for (Category c : mCategories) {
			if (c.userId.equals(userId) && c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	private void appendPackage(StringBuilder x, Pkg p) {
		x.append("<package").append(IntegrationServer.at("packageID", p.id)).append(IntegrationServer.at("name", p.name))
				.append(IntegrationServer.at("fromUserName", p.creatorName))
				.append(IntegrationServer.at("fileCount", p.entries.size())).append(IntegrationServer.at("uploadTime", p.time))
				.append(">");
		for (Folder f : p.folders) {
			int subFolders = 0;
			for (Folder child : p.folders) {
				if (child.parentID.equals(f.id)) {
					subFolders++;
				}
			}
			x.append("<folder").append(IntegrationServer.at("id", f.id)).append(IntegrationServer.at("parentID", f.parentID))
					.append(IntegrationServer.at("name", f.name)).append(IntegrationServer.at("subFoldersCount", subFolders))
					.append(IntegrationServer.at("subFilesCount", count(p, f.id)))
					.append(IntegrationServer.at("totalSize", size(p, f.id))).append("/>");
		}
		for (Entry e : p.entries) {
			x.append("<file").append(IntegrationServer.at("fileID", e.file.id)).append(IntegrationServer.at("name", e.name))
					.append(IntegrationServer.at("fileSize", e.file.data.length))
					.append(IntegrationServer.at("viewGUID", e.file.viewGuid))
					.append(IntegrationServer.at("editGUID", e.file.editGuid))
					.append(IntegrationServer.at("folderID", e.folderID)).append(IntegrationServer.at("packageID", p.id))
					.append("/>");
		}
		x.append("</package>");
	}

	/** 文件夹（含子文件夹）中的文件数 */
	private int count(Pkg p, String folderID) {
		int n = 0;
		for (Entry e : p.entries) {
			if (e.folderID.equals(folderID)) {
				n++;
			}
		}
		for (Folder f : p.folders) {
			if (f.parentID.equals(folderID)) {
				n += count(p, f.id);
			}
		}
		return n;
	}

	/** 文件夹（含子文件夹）中文件的总字节数 */
	private long size(Pkg p, String folderID) {
		long n = 0;
		for (Entry e : p.entries) {
			if (e.folderID.equals(folderID)) {
				n += e.file.data.length;
			}
		}
		for (Folder f : p.folders) {
			if (f.parentID.equals(folderID)) {
				n += size(p, f.id);
			}
		}
		return n;
	}

	private static String result(String ret) {
		return "<result" + IntegrationServer.at("ret", ret) + "/>";
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
