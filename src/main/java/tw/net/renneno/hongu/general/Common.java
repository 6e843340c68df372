/*
 * Process-wide singleton with two helpers: mapping Office file extensions to MIME types, and
 * decrypting every ".enc" file in a folder tree with AES under the fixed KEY. The test class
 * encrypts its fixtures with this same package-visible KEY, so the two must keep the same key and
 * transformation.
 */
package tw.net.renneno.hongu.general;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Common {

	private static final Common instance = new Common();
	/**
	 * The 16 ASCII characters give a 16-byte key, so AES runs as AES-128.
	 */
	static final byte[] KEY = "HonguGeneralKey!".getBytes();

	public static Common getInstance() {
		return instance;
	}

	public String getOfficeMIMEType(String path) {
		String openXml = "application/vnd.openxmlformats-officedocument.";
		// The extension is the text after the last dot, lowercased, so "/data/A.DOCX" gives
		// "docx". A path with no dot makes lastIndexOf return -1, so the whole path is matched.
		// Any unlisted extension returns "".
		switch (path.substring(path.lastIndexOf('.') + 1).toLowerCase()) {
			case "doc": return "application/msword";
			case "docx": return openXml + "wordprocessingml.document";
			case "ppt":
			case "pps": return "application/vnd.ms-powerpoint";
			case "pptx": return openXml + "presentationml.presentation";
			case "ppsx": return openXml + "presentationml.slideshow";
			case "xls": return "application/vnd.ms-excel";
			case "xlsx": return openXml + "spreadsheetml.sheet";
			default: return "";
		}
	}

	// Decrypts every "X.enc" under the folder, subfolders included, into "X" beside it.
	public void decryptAllFile(Context context, String folder) {
		// listFiles returns null when the folder is not a directory or cannot be read, so such a
		// folder is skipped silently.
		File[] files = new File(folder).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			String path = file.getPath();
			if (file.isDirectory()) {
				decryptAllFile(context, path);
			} else if (path.endsWith(".enc")) {
				try {
					// The whole file is read into memory because doFinal decrypts it in one call.
					byte[] data = new byte[(int) file.length()];
					try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
						in.readFully(data);
					}
					Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
					cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
					// Input that is not a multiple of 16 bytes or has bad padding throws a
					// GeneralSecurityException. That exception is caught per file, so a one-byte
					// "bad.enc" leaves the other files untouched.
					data = cipher.doFinal(data);
					// Dropping the four characters of ".enc" gives the target name. Any existing
					// plain file there is overwritten.
					try (FileOutputStream out = new FileOutputStream(path.substring(0, path.length() - 4))) {
						out.write(data);
					}
				} catch (IOException | GeneralSecurityException e) {
					Log.e("Common", "Cannot decrypt " + path, e);
				}
			}
		}
	}
}
