/*
 * Callbacks that report the stages of an advertised app's download, install and launch.
 */
package com.huawei.juad.android.adInterface;

/**
 * 无界广告下载apk回调接口
 */
public interface IAdDownloadListener {

	public void onDownloadSuccess();

	public void onDownloadFailed();

	public void onInstall();

	public void onRun();

	public void onAction();

}
