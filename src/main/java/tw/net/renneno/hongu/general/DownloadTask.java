/*
 * Downloads the first URL on a worker thread into the app's folder under external storage
 * "download". It hands the saved path, or "" on any failure, to the delegate on the main thread.
 */
package tw.net.renneno.hongu.general;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Void, String> {

	public AsyncResponse delegate;

	// Returns the downloaded file's path, or "" on failure.
	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Any status other than 200 gives "" without creating a file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			File dir = new File(Environment.getExternalStorageDirectory() + "/download/tw.net.renneno.hongu.general/");
			dir.mkdirs();
			// The file name is the URL's last path segment, so ".../mark.png" becomes "mark.png".
			// A file already there with that name is replaced.
			File file = new File(dir, Uri.parse(urls[0]).getLastPathSegment());
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// Copying stops when read returns -1 at end of stream.
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
			return file.getPath();
		} catch (IOException e) {
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// onPostExecute runs on the main thread, and delegate must be set before execute is
		// called.
		delegate.processFinish(result);
	}
}
