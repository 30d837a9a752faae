/*
 * Holds the changelog text, download URL and version string that getUpgradeInfo copies from the
 * first server result.
 */
package com.baidu.fangmi.setting;

/*
 * 升级的封装信息
 */
public class UpgradeInfo {

	String mInfo;
	String mUrl;
	String mVersion;
	public String getInfo() {
		return mInfo;
	}
	public void setInfo(String info) {
		this.mInfo = info;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
	public String getVersion() {
		return mVersion;
	}
	public void setVersion(String version) {
		this.mVersion = version;
	}
	
	
}
