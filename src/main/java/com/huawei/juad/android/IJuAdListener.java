package com.huawei.juad.android;

/**
 *
 *          广告加载是否成功，广告是否点击过
 */
public interface IJuAdListener {
    /**
     * 广告加载成功
     */
    public void onReceiveAdSuccess();

    /**
     * 广告加载失败
     */
    public void onReceiveFailed();

    /**
     * 广告关闭
     */
    public void onAdClosed();

    /**
     *<p/>每点击一次广告，都会调用这个方法
     */
    public void onAdClicked();


}
