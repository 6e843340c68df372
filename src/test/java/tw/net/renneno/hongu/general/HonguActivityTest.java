/*
 * Starts HonguActivity under Robolectric and takes the EmbedWebView plugin from Cordova's plugin
 * manager. It then calls setUrl the way the bridge would and checks the activities started and the
 * callback answers. setUrl captures the answer, answer() waits for asynchronous downloads, serve()
 * runs a local HTTP server, and answerPermissions replays the permission dialog's outcome.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.net.renneno.hongu.general.mupdf.MuPDFActivity;
import tw.net.renneno.hongu.general.plugins.EmbedWebView;

/** Launches the app and calls the plug-in as Cordova's bridge does. */
@RunWith(RobolectricTestRunner.class)
public class HonguActivityTest {
	/**
	 * The PDF viewer's data URI is this prefix, then the document URL, then "#" and the page
	 * number.
	 */
	private static final String VIEWER = "file:///android_asset/www-general/lib/PdfJS/viewer.html?file=";
	private String downloads;
	private HonguActivity activity;
	private EmbedWebView plugin;
	private PluginResult result;

	@Before
	public void launch() {
		// This is the same folder that DownloadTask writes to.
		downloads = Environment.getExternalStorageDirectory() + "/download/tw.net.renneno.hongu.general/";
		activity = Robolectric.buildActivity(HonguActivity.class).setup().get();
		// The plugin is fetched from the live web view's plugin manager, so tests use the same
		// instance the bridge uses.
		plugin = (EmbedWebView) ((SystemWebView) activity.findViewById(100)).getCordovaWebView()
				.getPluginManager().getPlugin("EmbedWebView");
	}

	private void setUrl(Object... args) throws JSONException {
		// Clearing result lets answer() tell when a new answer arrives. The overridden
		// sendPluginResult captures the answer instead of sending it to JavaScript.
		result = null;
		plugin.execute("setUrl", new JSONArray(args), new CallbackContext("1", null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result = pluginResult;
			}
		});
	}

	/** "OK", or the error code; waits for a DownloadTask first. */
	private String answer() throws InterruptedException {
		// Polls up to 500 times at 10 ms each, about 5 seconds. Idling the main looper each time
		// lets DownloadTask's onPostExecute run.
		for (int i = 0; result == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// getStatus returns an int, so it is compared with the OK ordinal.
		return result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK" : result.getMessage();
	}

	private Intent started() {
		// Each call pops the next started intent from the queue.
		return shadowOf(activity).getNextStartedActivity();
	}

	private String serve(int status, byte[] body) throws Exception {
		// Port 0 makes the system choose a free port, and the returned base URL includes it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void answerPermissions(int... grants) {
		// Grant value 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. The request code is
		// taken from the activity's last permission request.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, null, grants);
	}

	@Test
	public void pluginManagerGivesEmbedWebView() throws Exception {
		// An unknown action must return false, and empty arguments must surface as a
		// JSONException.
		assertFalse(plugin.execute("noSuchAction", new JSONArray(), null));
		assertThrows(JSONException.class, () -> setUrl());
	}

	@Test
	public void pdfOpensInViewerAtItsPage() throws Exception {
		// The space becomes "_" in the expected URL, and page 3 is appended as "#3".
		setUrl("http://example.com/a b.pdf", 3);
		Intent intent = started();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(VIEWER + "http://example.com/a_b.pdf#3", intent.getDataString());
		assertEquals("OK", answer());
	}

	@Test
	public void watermarkIsFetchedToALocalFile() throws Exception {
		setUrl("/data/a.pdf", true, 2, "/data/mark.png");
		assertEquals("/data/mark.png", started().getStringExtra("watermarkSrc"));

		// An http source is downloaded first, so the extra points into the downloads folder.
		setUrl("/data/a.pdf", true, 2, serve(200, new byte[] {1}) + "/mark.png");
		assertEquals("OK", answer());
		assertEquals(downloads + "mark.png", started().getStringExtra("watermarkSrc"));

		// Connecting to port 0 fails, DownloadTask returns "", and the answer is error "2".
		setUrl("/data/a.pdf", true, 2, "http://127.0.0.1:0/mark.png");
		assertEquals("2", answer());
	}

	@Test
	public void watermarkedPageShowsOverlayAndPdfOpensInMuPdf() throws Exception {
		setUrl("/data/page.html", true, 1, "/data/mark.png");
		Intent intent = started();
		// The started WebViewActivity is built from that intent to inspect its layout. The web
		// view is child 0, and the watermark overlay is child 1.
		ViewGroup content = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get()
				.findViewById(android.R.id.content);
		ViewGroup frame = (ViewGroup) content.getChildAt(0);
		assertEquals("file:///data/page.html", shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl());
		assertTrue(frame.getChildAt(1) instanceof ImageView && frame.getChildAt(1).getAlpha() < 1);

		// A downloaded PDF opens in MuPDF with the watermark of the last setUrl.
		result = null;
		// Calling processFinish directly simulates a finished download. It reuses the watermark
		// settings from the previous setUrl.
		plugin.processFinish("/data/a.pdf");
		intent = started();
		assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("/data/a.pdf", intent.getDataString());
		assertEquals("/data/mark.png", intent.getStringExtra("watermarkSrc"));
		assertEquals("OK", answer());

		plugin.processFinish("/data/a.txt");
		assertEquals("4", answer());
	}

	@Test
	public void localDocumentOpensInAnotherApp() throws Exception {
		// The uppercase extension still matches "docx". The file is handed out through a content
		// URI together with the Office MIME type.
		setUrl("/data/A.DOCX");
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("content://tw.net.renneno.ctms.ehsn.provider/root/data/A.DOCX", intent.getDataString());
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", intent.getType());
		assertEquals("OK", answer());

		// With activity checking on, startActivity fails when nothing resolves the intent, giving
		// error "1".
		shadowOf(activity.getApplication()).checkActivities(true);
		setUrl("/data/a.docx");
		assertEquals("1", answer());
	}

	@Test
	public void remoteDocumentIsDownloadedOnceAllowed() throws Exception {
		setUrl(serve(200, new byte[] {7, 8}) + "/b.xlsx");
		// A remote document first asks for storage permissions, and here both are granted.
		answerPermissions(0, 0);
		assertEquals("OK", answer());
		assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(new File(downloads + "b.xlsx").toPath()));
		Intent intent = started();
		assertTrue(intent.getDataString().endsWith(downloads + "b.xlsx"));
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", intent.getType());
	}

	@Test
	public void refusedOrMissingDownloadIsAnError() throws Exception {
		String url = serve(404, new byte[0]) + "/b.xls";
		setUrl(url);
		// Denying either permission answers error "5". Once both are granted up front no request
		// is made, and the 404 makes DownloadTask fail with error "2".
		answerPermissions(0, -1);
		assertEquals("5", answer());

		shadowOf(activity.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setUrl(url);
		assertEquals("2", answer());
	}

	@Test
	public void zippedPackageIsDecryptedBeforeItOpens() throws Exception {
		// The PDF and the text file sit in different subfolders, so this checks that setUrl
		// decrypts the whole tree before opening the file.
		File zipped = new File(activity.getCacheDir(), "p/Zipped");
		File pdf = new File(zipped, "sub/a.pdf");
		File text = new File(zipped, "other/b.txt");
		encrypt(pdf, new byte[] {1, 2, 3});
		encrypt(text, new byte[] {4});
		// A stale plain file is replaced, and a file that fails to decrypt stops no other.
		Files.write(pdf.toPath(), new byte[] {9});
		Files.write(new File(zipped, "bad.enc").toPath(), new byte[] {5});

		setUrl(pdf.getPath(), 1);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(pdf.toPath()));
		assertArrayEquals(new byte[] {4}, Files.readAllBytes(text.toPath()));
		assertEquals(VIEWER + "file://" + pdf + "#1", started().getDataString());
	}

	/**
	 * Uses the same transformation and key as Common.decryptAllFile, writing the result beside the
	 * target with ".enc" appended.
	 */
	private static void encrypt(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Common.KEY, "AES"));
		Files.write(new File(file + ".enc").toPath(), cipher.doFinal(data));
	}
}
