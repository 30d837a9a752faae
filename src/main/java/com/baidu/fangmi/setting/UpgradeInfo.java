package com.baidu.fangmi.setting;

/*
 * 升级的封装信息
 */
public class UpgradeInfo {

	/**
	 * Holds the changelog, download URL and version of the first server result. Any of them may be
	 * null.
	 */
	String mInfo;
	String mUrl;
	String mVersion;
	public String getmInfo() {
		return mInfo;
	}
	public void setmInfo(String mInfo) {
		this.mInfo = mInfo;
	}
	public String getmUrl() {
		return mUrl;
	}
	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}
	public String getmVersion() {
		return mVersion;
	}
	public void setmVersion(String mVersion) {
		this.mVersion = mVersion;
	}
	
	
}
