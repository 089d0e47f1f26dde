/*
 * Plain holder for one catalogue entry: seven string fields with a getter and a setter each.
 * Nothing is validated or converted, so the version code and the date stay text, and a field never
 * set reads as null.
 */
package com.tornelia.androidstore;

public class ItemMaster {

	private String name, path, ver, vercode, apkid, icon, date;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getVercode() {
		return vercode;
	}

	public void setVercode(String vercode) {
		this.vercode = vercode;
	}

	public String getApkid() {
		return apkid;
	}

	public void setApkid(String apkid) {
		this.apkid = apkid;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
