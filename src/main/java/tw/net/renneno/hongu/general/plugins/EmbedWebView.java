/*
 * Opens a file URL sent from JavaScript in a viewer chosen by its extension. PDFs load in a PDF.js
 * page inside WebViewActivity. Office documents go to an external app, and remote ones are
 * downloaded first. Anything else loads straight into WebViewActivity. setUrl normalises the URL,
 * decrypts local files that have an ".enc" sibling, stores the watermark options in fields and
 * then dispatches. When storage permission must be requested, onRequestPermissionResult resumes
 * the download using openFileUrl and callbackContext saved by setUrl, and DownloadTask reports
 * back through processFinish.
 */
package tw.net.renneno.hongu.general.plugins;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.AsyncResponse;
import tw.net.renneno.hongu.general.Common;
import tw.net.renneno.hongu.general.DownloadTask;
import tw.net.renneno.hongu.general.HonguActivity;
import tw.net.renneno.hongu.general.WebViewActivity;
import tw.net.renneno.hongu.general.mupdf.MuPDFActivity;

public class EmbedWebView extends HonguPluginBase implements AsyncResponse {

	/**
	 * Kept as a field so the asynchronous paths (permission result, download completion) can still
	 * answer the JavaScript call.
	 */
	public CallbackContext callbackContext;

	private final String filePath = "/download/tw.net.renneno.hongu.general/";
	private File sdCardRoot = Environment.getExternalStorageDirectory();
	private final File fileDir = new File(sdCardRoot + filePath);
	public String str;
	public Boolean isUseWatermark;
	public String watermarkSrc;
	public String openFileUrl;

	/**
	 * Numeric codes passed to callbackContext.error so the JavaScript side can tell failures
	 * apart.
	 */
	private static final int MSG_NO_PLAYER = 1;
	static final int MSG_DOWNLOAD_ERROR = 2;
	private static final int MSG_NETWORK_ERROR = 3;
	private static final int MSG_MIME_TYPE_ERROR = 4;
	private static final int MSG_PERMISSION_ERROR = 5;

	private static final String[] permissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};


	public void setUrl(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
		// Spaces become underscores before any other check, e.g. "/d/my doc.pdf" becomes
		// "/d/my_doc.pdf", so every later step sees the same form.
		String url = data.getString(0).replace(" ", "_");
		openFileUrl = url;

		this.callbackContext = callbackContext;
		// Decryption runs only for local paths (not starting with "http", case-insensitive) whose
		// url + ".enc" file exists.
		if( !url.toLowerCase().startsWith("http") &&
			(new File(url + ".enc")).exists()) {
			// Inside a "/Zipped/" tree, everything up to and including "/Zipped/" is decrypted;
			// the +8 is the length of "/Zipped/", e.g. "/x/Zipped/a/b.html" gives "/x/Zipped/".
			if(url.indexOf("/Zipped/") != -1) {
				int len = url.indexOf("/Zipped/");
				Common.getInstance().decryptAllFile(this.cordova.getActivity(), url.substring(0, len + 8) );
			}
			else {
				// Otherwise the file's own folder is decrypted, keeping the trailing slash:
				// "/x/y/a.doc" gives "/x/y/".
				int len = url.lastIndexOf("/");
				Common.getInstance().decryptAllFile(this.cordova.getActivity(), url.substring(0, len+1) );
			}
		}
		// Default page fragment; only used for PDFs.
		String indexUrl = "#1";
		// The four-element form is [url, watermark flag, page, watermark source]; otherwise [url,
		// page]. The page is read only for PDFs, so non-PDF calls may send just the URL.
		if(data.length() == 4) {
			this.isUseWatermark = data.getBoolean(1);
			if(url.toLowerCase().endsWith(".pdf")) {
				indexUrl = "#" + data.getString(2);
			}
			this.watermarkSrc = data.getString(3);
		}
		else {
			if(url.toLowerCase().endsWith(".pdf")) {
				indexUrl = "#" + data.getString(1);
			}
			this.isUseWatermark = false;
		}

		// The PDF page fragment is appended here, e.g. "/d/a.pdf" with page 5 becomes
		// "/d/a.pdf#5".
		if ( url.toLowerCase().endsWith(".pdf") ) {
			setPdfUrl(url + indexUrl);
		}
		else if ( url.toLowerCase().endsWith(".doc") ||
			url.toLowerCase().endsWith(".docx") ||
			url.toLowerCase().endsWith(".ppt") ||
			url.toLowerCase().endsWith(".pptx") ||
			url.toLowerCase().endsWith(".pps") ||
			url.toLowerCase().endsWith(".ppsx") ||
			url.toLowerCase().endsWith(".xls") ||
			url.toLowerCase().endsWith(".xlsx") ) {
			setOfficeUrl(url);
		}
		else {
			setOtherUrl(url);
		}
	}

	private void executeDownloadTask(String url) {
		DownloadTask downloadTask = new DownloadTask();
		downloadTask.delegate = this;
		// Uses the thread-pool executor so downloads can run in parallel; the result returns
		// through processFinish via delegate.
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}


	/**
	 * Determine is web or local file, and opend in WebViewActivity
	 * @param url
	 */
	private void setOtherUrl(String url) {
		HonguActivity activity = (HonguActivity)this.cordova.getActivity();
		if (url.startsWith("/")) {
			url = "file://" + url;
		}

		Intent webViewIntent = new Intent(activity, WebViewActivity.class);
		Uri uri = Uri.parse(url);

		webViewIntent.setAction(Intent.ACTION_VIEW);
		webViewIntent.setData(uri);
		webViewIntent.putExtra("isUseWatermark", this.isUseWatermark);
		if(this.isUseWatermark)
			webViewIntent.putExtra("watermarkSrc", this.watermarkSrc);

		// Brings an existing WebViewActivity to the front instead of stacking another instance.
		webViewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		activity.startActivity(webViewIntent);

		// Success means the viewer was launched, not that the page loaded.
		callbackContext.success();
	}

	/**
	 * Determine is web or local file, and opend in Pdfjs
	 * @param url
	 */
	private void setPdfUrl(String url) {
		HonguActivity activity = (HonguActivity)this.cordova.getActivity();

		if (url.startsWith("/"))
			url = "file:///android_asset/www-general/lib/PdfJS/viewer.html?file=file://" + url;
		else
			url = "file:///android_asset/www-general/lib/PdfJS/viewer.html?file=" + url;

		Intent webViewIntent = new Intent(activity, WebViewActivity.class);
		Uri uri = Uri.parse(url);

		webViewIntent.setAction(Intent.ACTION_VIEW);
		webViewIntent.setData(uri);
		webViewIntent.putExtra("isUseWatermark", this.isUseWatermark);
		if(this.isUseWatermark) {
			// With a watermark, Watermark.getWatermark receives the intent and callback, so this
			// method neither starts the activity nor answers the callback itself.
			Watermark watermark = new Watermark();
			watermark.getWatermark(this.watermarkSrc, activity, webViewIntent, callbackContext);
		}
		else {
			webViewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			activity.startActivity(webViewIntent);

			callbackContext.success();
		}
	}

	/**
	 * Determine is web or local file, and opend in Office viewer
	 * @param url
	 */
	private void setOfficeUrl(final String url) {
		// Remote files download only when storage permission is already held; otherwise the
		// request is made and the flow resumes in onRequestPermissionResult. Local paths go
		// straight to processFinish.
		if(url.startsWith("http")) {
			if(this.isAgreeStoragePermission(this)) {

				executeDownloadTask(url);
			}
		}
		else {
			this.processFinish(url);
		}
	}


	/**
	 * Asyntask 中執行結果回應
	 * @param result
	 */
	@Override
	public void processFinish(String result) {
		// An empty result is treated as a failed download.
		if(!result.equalsIgnoreCase("")) {
		    if ( result.toLowerCase().endsWith(".pdf") ) {

                HonguActivity activity = (HonguActivity) this.cordova.getActivity();
                Uri uri = Uri.parse(result);

                Intent pdfIntent = new Intent(activity, MuPDFActivity.class);
                pdfIntent.putExtra("isUseWatermark", this.isUseWatermark);
                if(this.isUseWatermark)
                    pdfIntent.putExtra("watermarkSrc", this.watermarkSrc);
                pdfIntent.setAction(Intent.ACTION_VIEW);
                pdfIntent.setData(uri);

                pdfIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                activity.startActivity(pdfIntent);

                callbackContext.success();
            } else {// Office file
                // An empty MIME type means the extension is unsupported, reported as
                // MSG_MIME_TYPE_ERROR.
                String mimeType = Common.getInstance().getOfficeMIMEType(result);
                if(!mimeType.equals("")) {
                    try {
                        HonguActivity activity = (HonguActivity) this.cordova.getActivity();

                        Intent officeIntent = new Intent(Intent.ACTION_VIEW);
                        Uri localUri;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            localUri = FileProvider.getUriForFile(activity,
                                    "tw.net.renneno.ctms.ehsn.provider",
                                    new File(result));
                            // setFlags replaces all flags, so it must come before the addFlags
                            // calls below or they would be wiped.
                            officeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            localUri = Uri.fromFile(new File(result));
                        }
                        officeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        officeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        officeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        officeIntent.setDataAndType(localUri, mimeType);
                        activity.startActivity(officeIntent);
                        callbackContext.success();
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this MIME type.
                        this.callbackContext.error(MSG_NO_PLAYER);
                    }
                }
                else
                {
                    this.callbackContext.error(MSG_MIME_TYPE_ERROR);
                }
            }
        }
        else
        {
            this.callbackContext.error(MSG_DOWNLOAD_ERROR);
        }
	}


	/**
	 * Determine whether to have permission
	 * @param plugin
	 * @return
	 */
	private boolean isAgreeStoragePermission(CordovaPlugin plugin) {
		// Both read and write must be granted; otherwise permission is requested with code 0 and
		// false tells the caller to wait for the result.
		if( this.cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
			this.cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

			return true;
		}

		this.cordova.requestPermissions(plugin, 0, permissions);

		return false;
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions,
										  int[] grantResults) throws JSONException {

		boolean isAgree=true;
		// Any single denial fails the whole request, so the loop stops at the first one.
		for(int r:grantResults)
		{
			// 檢查播放與下載相關的權限，如果有不同意的權限時，
			// 為了不長串去寫這些權限，我們用有沒有 PERMISSION_DENIED
			// 來做判定
			if(r==PackageManager.PERMISSION_DENIED)
			{
				isAgree=false;
				break;
			}
		}

		// If grantResults is empty, neither branch runs and the callback gets no reply.
		if(grantResults.length>0) {
		    if (isAgree) {
                // Retries with the URL saved by setUrl, after its spaces were replaced.
                executeDownloadTask(this.openFileUrl);
            } else {
                this.callbackContext.error(MSG_PERMISSION_ERROR);
            }
        }
	}

}
