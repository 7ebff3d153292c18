/*
 * Resolves every file name the app stores against one folder, which is created on first use.
 * Camera shots get a timestamped name from createFileName, an empty file from createTempFile and a
 * shareable URI from getUriFromFile. Downloads get names derived from their URL path, so a later
 * lookup with the same URL finds the same file.
 */
package com.alvitra.patient.utility;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.alvitra.patient.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * The app's own file folder. Pictures, voices and logs are kept there under plain file names;
 * a downloaded file is named after its URL's path, so the same path maps to the same file
 * whatever the host or query.
 */
public class FileUtil {

	public static File getDir() {
		MyApplication app = MyApplication.getInstance();
		// getExternalFilesDir gives null when shared storage is not available, so the internal
		// folder is used then.
		File dir = app.getExternalFilesDir(null);
		if (dir == null) {
			dir = app.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static String getDirPath() {
		return getDir().getAbsolutePath();
	}

	/** An absolute path is kept as it is; a plain name is taken inside getDir(). */
	public static String getLocalFilePath(String fileName) {
		// Only a leading separator marks a path as absolute, so "a/b.jpg" becomes a subfolder path
		// inside getDir().
		if (fileName != null && fileName.startsWith(File.separator)) {
			return fileName;
		}
		return new File(getDir(), fileName).getAbsolutePath();
	}

	public static FileOutputStream openFileOutputStream(String fileName, boolean append) throws FileNotFoundException {
		// With append false, an existing file is truncated.
		return new FileOutputStream(getLocalFilePath(fileName), append);
	}

	/** Creates the empty file fileName in getDir(), so a camera can write into it. */
	public static File createTempFile(String fileName) {
		File file = new File(getLocalFilePath(fileName));
		try {
			// An existing file is kept (createNewFile then returns false) and an IOException is
			// only logged, so the File is returned in every case.
			file.createNewFile();
		} catch (IOException e) {
			MLog.e(e);
		}
		return file;
	}

	public static String createFileName() {
		return createFileName("IMG");
	}

	/**
	 * A new .jpg name from seed: a path or file name gives its base name, so "/a/b/pic.jpg" gives
	 * "pic_20240102030405006.jpg".
	 */
	public static String createFileName(String seed) {
		String base = new File(seed).getName();
		// dot > 0 leaves a name that starts with a dot whole, so ".jpg" stays ".jpg" as the base.
		int dot = base.lastIndexOf('.');
		if (dot > 0) {
			base = base.substring(0, dot);
		}
		return base + "_" + DateTimeUtil.dataToString(DateTimeUtil.fullDateFormatNoConn, new Date()) + ".jpg";
	}

	/** A content URI that other apps (the camera) may write to on N and above. */
	public static Uri getUriFromFile(Context context, File file) {
		if (SystemServiceUtil.isGreaterThanLevelN()) {
			// The authority is the package name plus ".provider". It must match a FileProvider
			// declared in the manifest whose paths cover file, else getUriForFile throws
			// IllegalArgumentException.
			return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
		}
		return Uri.fromFile(file);
	}

	/** For example "http://host/media/pic/a.jpg?t=1" gives "media_pic_a.jpg". */
	public static String getImageFileName(URL url) {
		return fileNameOfPath(url.getPath());
	}

	/** A string that is not a URL (a local name) is its own file name; null gives "". */
	public static String getImageFileName(String url) {
		if (url == null) {
			return "";
		}
		try {
			return getImageFileName(new URL(url));
		} catch (MalformedURLException e) {
			// MalformedURLException means the string has no known protocol, so a local name such
			// as "a.jpg" comes back unchanged.
			return url;
		}
	}

	public static String getAudioFileName(URL url) {
		return fileNameOfPath(url.getPath());
	}

	public static String getAudioFileName(String url) {
		// Uses the image naming, so one URL gives the same file name whether it is fetched as a
		// picture or as audio.
		return getImageFileName(url);
	}

	private static String fileNameOfPath(String path) {
		// Every leading slash is dropped, so "//a/b.mp3" gives "a_b.mp3"; a URL with no path gives
		// "".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path.replace('/', '_');
	}
}
