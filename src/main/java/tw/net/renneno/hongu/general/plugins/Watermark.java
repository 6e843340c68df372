/*
 * Resolves a watermark source to a local file path, downloading it first if it is an http(s) URL.
 * It then starts the given intent with that path in "watermarkSrc" and answers the callback.
 */
package tw.net.renneno.hongu.general.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import org.apache.cordova.CallbackContext;

import tw.net.renneno.hongu.general.AsyncResponse;
import tw.net.renneno.hongu.general.DownloadTask;

public class Watermark implements AsyncResponse {

	/**
	 * These are set on each getWatermark call and read back in processFinish. A second call before
	 * a download finishes replaces them.
	 */
	private Activity activity;
	private Intent intent;
	private CallbackContext callbackContext;

	// An http(s) source is downloaded first.
	public void getWatermark(String watermarkSrc, Activity activity, Intent intent, CallbackContext callbackContext) {
		this.activity = activity;
		this.intent = intent;
		this.callbackContext = callbackContext;
		// The case-insensitive "http" prefix also covers https. Anything else is treated as a
		// local path and finishes synchronously.
		if (watermarkSrc.toLowerCase().startsWith("http")) {
			DownloadTask downloadTask = new DownloadTask();
			downloadTask.delegate = this;
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, watermarkSrc);
		} else {
			processFinish(watermarkSrc);
		}
	}

	@Override
	public void processFinish(String result) {
		// "" is the failure result from DownloadTask. The test sees this error as code "2".
		if (result.equals("")) {
			callbackContext.error(EmbedWebView.MSG_DOWNLOAD_ERROR);
			return;
		}
		intent.putExtra("watermarkSrc", result);
		// REORDER_TO_FRONT brings an existing instance of the target activity forward rather than
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
		callbackContext.success();
	}
}
