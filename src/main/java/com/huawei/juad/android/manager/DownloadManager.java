/*
 * Downloads an advertised APK on a background thread and shows progress in a status-bar
 * notification. It then opens the package installer and watches for the install and for the app's
 * first run. The worker thread reports through DownLoadHandler, which is bound to the constructing
 * thread's Looper and updates the notification, the listener and the shared AdActionInfo entry.
 * Tapping the notification broadcasts STOP_DOWNLOAD_ACTION, which sets cancelUpdate for the worker
 * loop. After install, AppListenerBroadcast matches the added package and starts a handler that
 * polls running processes. The expected order is construct, setIAdDownloadListener, then start.
 */
package com.huawei.juad.android.manager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.huawei.juad.android.JuAdView;
import com.huawei.juad.android.adInterface.IAdDownloadListener;
import com.huawei.juad.android.data.AdActionInfo;
import com.huawei.juad.android.data.AdActionInfoMap;
import com.huawei.juad.android.util.JuAdLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * 广告下载apk管理类 *
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";
	/*
	 * status
	 */
	private static final int DOWNLOAD_SUCCESS = 0;
	/**
	 * Message codes the worker sends to DownLoadHandler. For DOWNLOAD_SUCCESS, msg.obj carries the
	 * finished File; the DOWNLOADING handler reads the shared downloadPercent field instead of
	 * msg.obj.
	 */
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_FAILED = 2;

	/**
	 * scan任务的最大次数，达到后结束scan
	 */
	private static final int SCAN_COUNT = 36;

	/**
	 * 两次scan之间的间隔时间
	 */
	private static final int SCAN_TIME = 5000;

	/**
	 * The same Runnable is posted again to scanAppRunHandler for each poll. Both fields are nulled
	 * when polling ends, and AppListenerBroadcast recreates them on the next matching install.
	 */
	private ScanAppRunThread scanAppRunThread;

	private Handler scanAppRunHandler;

	/**
	 * scan次数
	 */
	private int scanCount = 0;

	/**
	 * 广告位控件下载的广播接收器
	 */
	private DownloadBroadcast downloadBroadcast;

	/**
	 * 广播过滤器
	 */
	private IntentFilter intentFilter;

	/**
	 * 安装apk的接收过滤器
	 */
	private IntentFilter apkInstallListener;

	/**
	 * 监听应用是否安装 *
	 */
	public static AppListenerBroadcast appListenerBroadcast;

	/**
	 * 表明是否有新的安装的监听,用于防止接收广播的重复处理 true ：有app监听 false：无app监听
	 */
	public static boolean hasAppListener = false;

	/**
	 * Created in init on Looper.myLooper(), so the constructing thread must have a Looper.
	 * Listener callbacks and notify calls for progress, failure and success all run on that
	 * thread.
	 */
	private DownLoadHandler downloadHandler;

	/**
	 * 广告对应的应用的下载地址 *
	 */
	private String url;

	/**
	 * 通知栏唯一标识值
	 */
	private static final int NOTIFICATION_ID = 18;

	/**
	 * 通知栏 *
	 */
	private Notification notification = null;

	/**
	 * 通知栏管理 *
	 */
	private NotificationManager manager = null;

	/**
	 * 取消下载标志位 *
	 */
	private volatile boolean cancelUpdate = false;

	/**
	 * 下载文件的长度 *
	 */
	private long contentLength;

	/**
	 * 临时文件路径 *
	 */
	private final static String TEMP_PATH = "sdcard/juadDownload/";

	/**
	 * 应用包名 *
	 */
	private String appPackageName;

	/**
	 * 调用方传入的context
	 */
	private Context context;

	/**
	 * 广告位控件所在的activity的context
	 */
	private Context juadContext;

	/**
	 * 广告回调接口实例
	 */
	private IAdDownloadListener iAdDownloadListener;

	/**
	 * 下载apk的临时文件
	 */
	private File tempFile = null;

	/**
	 * 下载进度
	 */
	private int downloadPercent = 0;

	/** Intent Action */
	private static final String STOP_DOWNLOAD_ACTION = "android.intent.action.STOP_BROADCAST";

	/**
	 * The last path segment of the download URL; for example, a URL ending in /dl/app.apk gives
	 * app.apk. It names the temp file, the notification text and the recorded apkName.
	 */
	private String fileName;

	/**
	 * Fetched once in the constructor by JuAdView.reportUrl and null if the map has no entry. In
	 * that case setApkName in downFile throws inside its try, and the download is reported as
	 * failed.
	 */
	private AdActionInfo adActionInfo;
	/**
	 * notification Progress bar 资源id
	 */
	private int progressBarId;

	/**
	 * These ids, like progressBarId, are looked up by name in the caller's package during init;
	 * getIdentifier returns 0 for a name that is missing.
	 */
	private int downloadTextId;

	private int stopImageId;

	private int fileNameId;

	/**
	 * contentLength must be the total size in bytes, because the worker divides the bytes read by
	 * it to get the percent.
	 */
	public DownloadManager(Context context, String url, long contentLength){
		this.context = context;
		this.url = url;
		this.contentLength = contentLength;
		this.adActionInfo = AdActionInfoMap.getAdInfoHashMap().get(
				JuAdView.reportUrl);
		init();
	}

	/**
	 * Builds the notification from the caller's resources by name and wires its stop image to a
	 * STOP_DOWNLOAD_ACTION broadcast. Both receivers are prepared only if the ad's activity is
	 * still alive; otherwise DOWNLOAD_FAILED is queued so the failure is handled on the handler
	 * thread.
	 */
	private void init() {
		int downloadIcon = context.getResources().getIdentifier("download_icon",
				"drawable", context.getPackageName());
		notification = new Notification(downloadIcon, "", System.currentTimeMillis());
		int layoutId = context.getResources().getIdentifier("download_notification", 
				"xml", context.getPackageName());
		notification.contentView = new RemoteViews(context.getPackageName(), layoutId);
		progressBarId = context.getResources().getIdentifier("downloadProgressBar",
				"id", context.getPackageName());
		downloadTextId = context.getResources().getIdentifier("downloadProgressText",
				"id", context.getPackageName());
		stopImageId = context.getResources().getIdentifier("downloadStop",
				"id", context.getPackageName());
		fileNameId = context.getResources().getIdentifier("downloadFileName",
				"id", context.getPackageName());

		notification.contentView.setProgressBar(progressBarId, 100, 0, false);
		notification.contentView.setTextViewText(downloadTextId, downloadPercent
				+ "%");

		Intent intent = new Intent(STOP_DOWNLOAD_ACTION);
		// The same cancel broadcast is sent whether the whole notification or the stop image is
		// tapped.
		notification.contentIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		notification.contentView
				.setOnClickPendingIntent(stopImageId, notification.contentIntent);
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		downloadHandler = new DownLoadHandler(Looper.myLooper());
		// Receivers are later registered on this activity context and unregistered from it, not
		// from the caller's context.
		if (null != JuAdView.activityReference
				&& null != JuAdView.activityReference.get()) {
			juadContext = JuAdView.activityReference.get();
			intentFilter = new IntentFilter();
			intentFilter.addAction(STOP_DOWNLOAD_ACTION);
			downloadBroadcast = new DownloadBroadcast();

			apkInstallListener = new IntentFilter();
			apkInstallListener.addAction(Intent.ACTION_PACKAGE_ADDED);
			apkInstallListener.addDataScheme("package");
			appListenerBroadcast = new AppListenerBroadcast();
		} else {
			// Without a live activity there is nothing to register receivers on. juadContext stays
			// null, so start later returns at once.
			downloadHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		}
	}

	/**
	 * startDownload and regist Notification in statusbar
	 */
	public void start() {
		if (null == juadContext) {
			return;
		}
		juadContext.registerReceiver(downloadBroadcast, intentFilter);
		// Reset on every start: a true cancelUpdate left from a cancelled run would end the new
		// read loop right away, and hasAppListener stays false until install registers the install
		// receiver.
		hasAppListener = false;
		cancelUpdate = false;
		manager.notify(NOTIFICATION_ID, notification);
		Toast.makeText(context, "start download app!", Toast.LENGTH_SHORT).show();
		downFile(url);
	}

	/**
	 * 当activity销毁时（记得在page结束的时候调用）,清除广播
	 */
	public void destroy() {
		unregisterDownReceiver();
	}

	/**
	 * install apk after download success *
	 */
	private void install(File file, Context context) {
		// The package-added receiver is registered before the installer opens, so the install
		// broadcast arrives after it is in place. hasAppListener records that
		// unregisterAppReceiver must remove it.
		juadContext.registerReceiver(appListenerBroadcast, apkInstallListener);
		hasAppListener = true;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK lets the installer start even from a context that is not an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * download apk *
	 */
	private void downFile(final String url) {
		// Runs the whole download on a new plain thread. Each outcome, whether success, failure or
		// a progress step, goes to downloadHandler as a message.
		new Thread() {
			public void run() {
				File rootFile;
				try {
					URL downloadUrl = new URL(url);
					HttpURLConnection urlConn = (HttpURLConnection) downloadUrl
							.openConnection();
					InputStream is = urlConn.getInputStream();
					fileName = url.substring(url.lastIndexOf("/") + 1);
					notification.contentView.setTextViewText(fileNameId, fileName);
					adActionInfo.setApkName(fileName);
					setAdActionMap(adActionInfo);
					if (null != is) {
						rootFile = new File(TEMP_PATH);
						// mkdir creates only the last directory. If that leaves no directory,
						// createNewFile below throws and the catch reports DOWNLOAD_FAILED.
						if (!rootFile.exists() && !rootFile.isDirectory()) {
							rootFile.mkdir();
						}
						tempFile = new File(TEMP_PATH + fileName);
						// Any earlier file with the same name is deleted, so writing always starts
						// from an empty file.
						if (tempFile.exists()) {
							tempFile.delete();
						}

						tempFile.createNewFile();

						BufferedInputStream bis = new BufferedInputStream(is);
						FileOutputStream fos = new FileOutputStream(tempFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos);

						long count = 0;
						int tempPercent = 0;
						byte[] buffer = new byte[1024];
						int readBuffer;
						while (((readBuffer = bis.read(buffer)) != -1)
								&& !cancelUpdate) {
							bos.write(buffer, 0, readBuffer);
							count += readBuffer;
							// Percent of contentLength; for example, 3,500,000 of 10,000,000 bytes
							// gives 35.
							tempPercent = (int) (((double) count / contentLength) * 100);
							// A message is sent only when progress has grown by at least three
							// points. With downloadPercent at 33, a reading of 35 sends nothing
							// and 36 sends one, which limits how often the notification is
							// rebuilt.
							if (tempPercent - downloadPercent >= 3) {
								downloadPercent = tempPercent;
								Message message = downloadHandler.obtainMessage(
										DOWNLOADING, tempPercent);
								downloadHandler.sendMessage(message);
							}
						}
						bos.flush();
						bos.close();
						fos.flush();
						fos.close();
						is.close();
						bis.close();
					}

					// A cancelled run only deletes the partial file, because the cancel receiver
					// has already removed the notification and cleared the task flag.
					if (!cancelUpdate) {
						Message message = downloadHandler.obtainMessage(
								DOWNLOAD_SUCCESS, tempFile);
						downloadHandler.sendMessage(message);
					} else {
						tempFile.delete();
					}

				} catch (ClientProtocolException e) {
					downloadHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				} catch (IOException e) {
					downloadHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				} catch (Exception e) {
					// Every exception, including runtime ones, turns into a DOWNLOAD_FAILED
					// message, so the handler does the cleanup on its own thread.
					downloadHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				}

			}
		}.start();

	}

	/**
	 * update download status *
	 */
	class DownLoadHandler extends Handler {

		public DownLoadHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case DOWNLOADING:
					notification.contentView.setTextViewText(downloadTextId,
							downloadPercent + "%");
					notification.contentView.setProgressBar(progressBarId, 100,
							downloadPercent, false);
					// 取消下载后，之前排队的进度消息不再重新显示通知
					if (!cancelUpdate) {
						manager.notify(NOTIFICATION_ID, notification);
					}
					break;
				case DOWNLOAD_FAILED:
					// On failure, the cancel receiver is removed and the notification cleared
					// before the listener is told.
					unregisterDownReceiver();
					JuAdLog.v(TAG, "download failed");
					manager.cancel(NOTIFICATION_ID);
					// adActionInfo can be null here when the constructor found no map entry, hence
					// the check.
					if (null != adActionInfo) {
						adActionInfo.setHasDownloadTask(false);
						setAdActionMap(adActionInfo);
					}
					if (null != iAdDownloadListener) {
						iAdDownloadListener.onDownloadFailed();
					}
					break;
				case DOWNLOAD_SUCCESS:
					JuAdLog.v(TAG, "download success");
					unregisterDownReceiver();
					iAdDownloadListener.onDownloadSuccess();
					adActionInfo.setHasDownloadTask(false);
					setAdActionMap(adActionInfo);
					notification.contentView.setTextViewText(downloadTextId,
							"download success");
					// Reset so that a later start on this instance shows progress from 0 again.
					downloadPercent = 0;
					manager.cancel(NOTIFICATION_ID);
					// The package name must be read from the APK before install, so appPackageName
					// is set when the package-added broadcast arrives and is compared against it.
					getAppInfo(juadContext, TEMP_PATH + fileName);
					install((File) msg.obj, juadContext);
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * click notification cancel download *
	 */
	class DownloadBroadcast extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			// Sets the flag the worker loop checks, and removes the notification and clears the
			// task flag right away. The worker deletes the partial file itself when it stops.
			if (intent.getAction().equals(STOP_DOWNLOAD_ACTION)) {
				cancelUpdate = true;
				manager.cancel(NOTIFICATION_ID);
				adActionInfo.setHasDownloadTask(false);
				setAdActionMap(adActionInfo);
				Toast.makeText(context, "delete task success!",
						Toast.LENGTH_SHORT).show();
				// Unregistered here, so later taps on a stale notification no longer reach this
				// download.
				unregisterDownReceiver();
			}
		}

	}

	/**
	 * check apk finish install *
	 */
	class AppListenerBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = "";
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// getDataString returns a package: URI, so substring(8) removes the
				// eight-character package: prefix; for example, package:com.example.app gives
				// com.example.app.
				packageName = intent.getDataString().substring(8);
				JuAdLog.v(TAG, "install success packageName = "+packageName+"; appPackageName = "+appPackageName);
				// Only the package read from the downloaded APK counts. Other installs are ignored
				// and leave the receiver registered.
				if (null != appPackageName && appPackageName.equals(packageName)) {
					iAdDownloadListener.onInstall();
					adActionInfo.setIsInstall(true);
					setAdActionMap(adActionInfo);
					if (null == scanAppRunThread) {
						scanAppRunThread = new ScanAppRunThread(appPackageName);
					}
					if (null == scanAppRunHandler) {
						// new Handler() binds to the thread running onReceive, which is the main
						// thread for a receiver registered without a handler.
						scanAppRunHandler = new Handler();
					}

					// After the first match the receiver is removed and polling restarts from
					// zero, with the first check one second later. removeCallbacks drops any poll
					// already queued, so two poll chains cannot run at once.
					unregisterAppReceiver();
					scanCount = 0;
					scanAppRunHandler.removeCallbacks(scanAppRunThread);
					scanAppRunHandler.postDelayed(scanAppRunThread, 1000);
				}
			}
		}
	}

	/**
	 * Puts the same object back under the current JuAdView.reportUrl, so anything that looks the
	 * ad up by that key sees the new state.
	 */
	private void setAdActionMap(AdActionInfo adActionInfo) {
		AdActionInfoMap.getAdInfoHashMap().put(JuAdView.reportUrl, adActionInfo);
	}

	/**
	 * 设置广告物料下载接口
	 */
	public void setIAdDownloadListener(
			IAdDownloadListener iAdDownloadListener) {
		this.iAdDownloadListener = iAdDownloadListener;
	}

	/**
	 * get apk packageName *
	 */
	private void getAppInfo(Context context, String filePath) {
		// Reads the package name from the downloaded archive before install. If the archive cannot
		// be parsed, packageInfo is null, appPackageName stays unset and no install will match.
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
				filePath, PackageManager.GET_ACTIVITIES);

		if (null != packageInfo) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			appPackageName = appInfo.packageName;
			adActionInfo.setPackageName(appPackageName);
			setAdActionMap(adActionInfo);
		}
	}

	/**
	 * check app is running *
	 */
	class ScanAppRunThread extends Thread {

		private String packageName;

		public ScanAppRunThread(String packageName) {
			this.packageName = packageName;
		}

		/**
		 * Although this is a Thread, it is only ever posted as a Runnable, so each run() executes
		 * on scanAppRunHandler's thread, one poll at a time.
		 */
		public void run() {
			scanCount++;
			Map<String, ActivityManager.RunningAppProcessInfo> processMap = getRunningProcess();
			JuAdLog.v(TAG, "ScanAppRunThread run, processMap = "+processMap.toString());
			if (null != processMap && !processMap.isEmpty()) {
				// Process names are matched against the package name, so the app counts as running
				// once a process with exactly that name appears.
				if (null != packageName && processMap.containsKey(packageName)) {
					JuAdLog.v(TAG, "check " + packageName + " is running!");
					scanCount = 0;
					iAdDownloadListener.onRun();
					scanAppRunHandler.removeCallbacks(scanAppRunThread);
					scanAppRunThread.interrupt();
					// Nulling both fields ends polling, and the next matching install creates a
					// fresh scanner and handler.
					scanAppRunThread = null;
					scanAppRunHandler = null;
				} else {
					// With a first poll at 1 s and later polls 5 s apart, poll k runs at 1 + 5(k -
					// 1) seconds. Poll 36 runs at 176 s, scanCount reaches SCAN_COUNT and polling
					// stops without onRun.
					if (scanCount < SCAN_COUNT) {
						startScanThread();
					} else {
						scanAppRunHandler.removeCallbacks(scanAppRunThread);
						scanAppRunThread.interrupt();
						scanAppRunThread = null;
						scanAppRunHandler = null;
						JuAdLog.v(TAG, "stop check app isRunning thread!");
					}
					JuAdLog.v(TAG, "check " + packageName
							+ " not running! checkCount = " + scanCount);
				}
			}

			super.run();
		}
	}

	/**
	 * get running process info *
	 */
	private Map<String, ActivityManager.RunningAppProcessInfo> getRunningProcess() {
		ActivityManager activityManager = (ActivityManager) juadContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager
				.getRunningAppProcesses();
		Map<String, ActivityManager.RunningAppProcessInfo> map = new HashMap<String, ActivityManager.RunningAppProcessInfo>();
		// Builds a map keyed by process name and skips the system and com.android.phone processes.
		for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
			if (appProcess.processName.equals("system")
					|| appProcess.processName.equals("com.android.phone")) {
				continue;
			}
			map.put(appProcess.processName, appProcess);
		}
		return map;
	}

	private void startScanThread() {
		// Nothing is posted once scanAppRunHandler has been nulled, so a finished scan cannot
		// reschedule itself.
		if (null != scanAppRunHandler) {
			scanAppRunHandler.postDelayed(scanAppRunThread, SCAN_TIME);
		}
	}
	
	/**
	 * 防止有install broadcast而未unregister的情况
	 */
	public void unregisterAppReceiver() {
		JuAdLog.v(TAG, "unregisterAppReceiver, hasAppListener = "+hasAppListener+", juadContext = "+juadContext+
				", appListenerBroadcast = "+appListenerBroadcast);
		// Unregisters only if install registered the receiver. The try covers a receiver that was
		// already removed, and both static fields are reset afterwards in every case, so repeated
		// calls do nothing.
		if (hasAppListener && null != juadContext && null != appListenerBroadcast) {

			try {
				juadContext.unregisterReceiver(appListenerBroadcast);
				JuAdLog.v(TAG, "unregisterAppReceiver success!!!");
			} catch (Exception e) {
				hasAppListener = false;
				JuAdLog.v(TAG, "unregisterAppReceiver "+e.toString());
			}
		}
		hasAppListener = false;
		appListenerBroadcast = null;
	}

	/**
	 * 防止有download状态的notification广播未unregister情况，否则无法结束广播
	 */
	private void unregisterDownReceiver() {
		try {
			// downloadBroadcast is nulled after a successful unregister, so later calls from
			// failure, success, cancel or destroy skip the unregister.
			if (null != juadContext && null != downloadBroadcast) {
				juadContext.unregisterReceiver(downloadBroadcast);
				downloadBroadcast = null;
				JuAdLog.v(TAG, "unregisterDownReceiver success");
			}
		} catch (Exception e) {
			JuAdLog.v(TAG, "unregisterDownReceiver "+e.toString());
		}

	}

}
