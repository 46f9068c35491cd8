/*
 * A Serializable record of one person. The constructors fill different subsets of fields, and the
 * rest stay null or 0 until a setter runs. Org-tree lists use the short constructors with level
 * and optionally count, the detail view uses the long one, and a contact-only form carries just
 * the mobile phone, work phone and work email. The three permission flags start true (allowed) and
 * are cleared only through their setters.
 */
package com.gardevik.im.bean;

import java.io.Serializable;

/**
 * 人员
 */
public class Employee implements Serializable {

	/**
	 * Explicit id, so instances written by Java serialization stay readable after compatible
	 * changes such as added fields, which then read back as defaults.
	 */
	private static final long serialVersionUID = 1L;

	private String userid;
	private String username;
	private String usercode;
	private String sex;
	private String usersignature;
	private String platformid;
	private String level;
	/**
	 * Set only by the two constructors that take count; every other constructor leaves it 0.
	 */
	private int count;//当前层级下的总人数
	/**
	 * orgid, depid, order and suborder are never set by a constructor, only by setters.
	 */
	private int orgid;
	private String depid;
	private int order;//排序
	private int suborder;//二级排序
	/**
	 * Stored as a String, so compare it with "1" as text.
	 */
	private String isDirectUnder;//1为归档
	private int memberType;//群成员类型
	private String memberTypeName;

	private String phone;
	private String mobilePhone;
	private String fax;
	private String address;
	private String postCode;
	private String email;
	private String mainpage;
	private String other;

	private String companyname;
	private String departmentname;
	private String post;
	private String title;
	private String workaddress;
	private String workphone;
	private String workfax;
	private String workemail;

	/** 权限标志：true为允许（返回值"0"），构造时默认允许 */
	private boolean lmitCall = true;//可拨打电话
	private boolean limitedVPN = true;//可查看手机
	private boolean limitedVUI = true;//可查看办公电话、邮箱、地址

	public Employee() {
		super();
	}

	/**
	 * 会话列表中的联系方式
	 */
	public Employee(String mobilephone, String workphone, String workemail) {
		// Only the three contact fields are set; userid and username stay null.
		super();
		this.mobilePhone = mobilephone;
		this.workphone = workphone;
		this.workemail = workemail;
	}

	public Employee(String userid, String username, String sex, String usersignature, String level, int count) {
		// Like the seven-argument form, but platformid stays null.
		super();
		this.userid = userid;
		this.username = username;
		this.sex = sex;
		this.usersignature = usersignature;
		this.level = level;
		this.count = count;
	}

	public Employee(String userid, String username, String sex, String usersignature, String platformid,
			String level, int count) {
		super();
		this.userid = userid;
		this.username = username;
		this.sex = sex;
		this.usersignature = usersignature;
		this.platformid = platformid;
		this.level = level;
		this.count = count;
	}

	public Employee(String userid, String username, String sex, String usersignature, String platformid,
			String level) {
		// count stays 0 here.
		super();
		this.userid = userid;
		this.username = username;
		this.sex = sex;
		this.usersignature = usersignature;
		this.platformid = platformid;
		this.level = level;
	}

	/**
	 * 详细信息：个人信息在前，单位信息在后（单位信息随后由companyname节点补全）
	 */
	public Employee(String userid, String username, String usercode, String sex, String phone,
			String mobilePhone, String fax, String address, String postCode, String email, String mainpage,
			String usersignature, String other, String companyname, String departmentname, String post,
			String title, String workaddress, String workphone, String workfax, String workemail, String level) {
		// The argument order differs from the field order: usersignature and other come after
		// mainpage, and the company fields follow. All arguments are Strings, so a shifted
		// argument compiles and lands in the wrong field. usercode is set only here.
		super();
		this.userid = userid;
		this.username = username;
		this.usercode = usercode;
		this.sex = sex;
		this.phone = phone;
		this.mobilePhone = mobilePhone;
		this.fax = fax;
		this.address = address;
		this.postCode = postCode;
		this.email = email;
		this.mainpage = mainpage;
		this.usersignature = usersignature;
		this.other = other;
		this.companyname = companyname;
		this.departmentname = departmentname;
		this.post = post;
		this.title = title;
		this.workaddress = workaddress;
		this.workphone = workphone;
		this.workfax = workfax;
		this.workemail = workemail;
		this.level = level;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsercode() {
		return usercode;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUsersignature() {
		return usersignature;
	}

	public void setUsersignature(String usersignature) {
		this.usersignature = usersignature;
	}

	public int getCount() {
		return count;
	}

	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	public void setDepid(String depid) {
		this.depid = depid;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setSuborder(int suborder) {
		this.suborder = suborder;
	}

	public String getIsDirectUnder() {
		return isDirectUnder;
	}

	public void setIsDirectUnder(String isDirectUnder) {
		this.isDirectUnder = isDirectUnder;
	}

	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public String getMemberTypeName() {
		return memberTypeName;
	}

	public void setMemberTypeName(String memberTypeName) {
		this.memberTypeName = memberTypeName;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}

	public String getDepartmentname() {
		return departmentname;
	}

	public void setDepartmentname(String departmentname) {
		this.departmentname = departmentname;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWorkaddress() {
		return workaddress;
	}

	public void setWorkaddress(String workaddress) {
		this.workaddress = workaddress;
	}

	public String getWorkphone() {
		return workphone;
	}

	public void setWorkphone(String workphone) {
		this.workphone = workphone;
	}

	public String getWorkfax() {
		return workfax;
	}

	public void setWorkfax(String workfax) {
		this.workfax = workfax;
	}

	public String getWorkemail() {
		return workemail;
	}

	public void setWorkemail(String workemail) {
		this.workemail = workemail;
	}

	/**
	 * True means calling is allowed, which is the default.
	 */
	public boolean isLmitCall() {
		return lmitCall;
	}

	public void setLmitCall(boolean lmitCall) {
		this.lmitCall = lmitCall;
	}

	public boolean isLimitedVPN() {
		return limitedVPN;
	}

	public void setLimitedVPN(boolean limitedVPN) {
		this.limitedVPN = limitedVPN;
	}

	public boolean isLimitedVUI() {
		return limitedVUI;
	}

	public void setLimitedVUI(boolean limitedVUI) {
		this.limitedVUI = limitedVUI;
	}
}
