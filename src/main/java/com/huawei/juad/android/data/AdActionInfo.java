/*
 * Mutable record for one ad: its action and report URLs, the downloaded APK name, the installed
 * package name, and flags for download, install, run, action and close. Every flag starts false.
 * DownloadManager fetches one instance from AdActionInfoMap by report URL, changes it and writes
 * it back under the same key after each change.
 */
package com.huawei.juad.android.data;

/**
 * @description 广告物料的数据实体
 */
public class AdActionInfo {
	
	private String actionUrl;
	
	private String reportUrl;

	/**
	 * 下载的应用名称
	 */
	private String apkName;

	/**
	 * 应用对应的包名
	 */
	private String packageName;

	/**
	 * 记录当前广告是否有正在进行的下载任务
	 */
	private boolean hasDownloadTask = false;

	/**
	 * 记录广告对应的应用是否已经进行安装
	 */
	private boolean isInstall = false;

	/**
	 * 记录广告对应的应用是否已运行 true 已经运行过 false 未运行过
	 */
	private boolean isRun = false;

	private boolean action = false;

	private boolean isClose = false;

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * DownloadManager resets this to false when a download fails, succeeds or is cancelled, so a
	 * true value means a download is still in progress.
	 */
	public boolean getHasDownloadTask() {
		return this.hasDownloadTask;
	}

	public void setHasDownloadTask(boolean hasDownloadTask) {
		this.hasDownloadTask = hasDownloadTask;
	}

	/**
	 * Set true by DownloadManager when the added package matches the package read from the
	 * downloaded APK.
	 */
	public boolean getIsInstall() {
		return this.isInstall;
	}

	public void setIsInstall(boolean isInstall) {
		this.isInstall = isInstall;
	}

	public boolean getIsRun() {
		return this.isRun;
	}

	public void setIsRun(boolean isRun) {
		this.isRun = isRun;
	}

	/**
	 * Backed by the field named action; the getter and setter carry the is prefix instead of the
	 * field.
	 */
	public boolean getIsAction() {
		return this.action;
	}

	public void setIsAction(boolean action) {
		this.action = action;
	}

	public boolean getIsClose() {
		return this.isClose;
	}

	public void setIsClose(boolean isClose) {
		this.isClose = isClose;
	}
	
	
}
