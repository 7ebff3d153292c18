/*
 * Builds the chooser lists from one MediaStore query and decodes thumbnails in the background.
 * LocalImgFileList walks the rows once, filling the all-pictures entry and the per-folder entries
 * together. imgExcute is then called per grid cell, with a callback that puts the bitmap in place.
 */
package com.alvitra.patient.utility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.alvitra.patient.R;
import com.alvitra.patient.model.FileTraversal;
import com.alvitra.patient.widget.IImgCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's pictures, grouped by folder, for the picture choosers.
 */
public class ImageFileUtil {
	private final Context context;

	public ImageFileUtil(Context context) {
		this.context = context;
	}

	/**
	 * Entry 0 holds every picture, newest first; then one entry per folder, in the order of each
	 * folder's newest picture. Empty when there are no pictures or they may not be read.
	 */
	public ArrayList<FileTraversal> LocalImgFileList() {
		ArrayList<FileTraversal> result = new ArrayList<FileTraversal>();
		// Keyed by absolute folder path, so two folders with the same name stay separate entries
		// although both show that name. LinkedHashMap keeps first-seen order, which with the
		// newest-first query is the order of each folder's newest picture.
		Map<String, FileTraversal> folders = new LinkedHashMap<String, FileTraversal>();
		FileTraversal all = new FileTraversal();
		all.setFilename(context.getString(R.string.util_all_photos));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media.DATA}, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " desc");
			// The query can give a null cursor; the loop then does not run and the result is
			// empty.
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows can name files that are no longer on disk; those are skipped.
				if (StringUtil.isBlank(path) || !new File(path).exists()) {
					continue;
				}
				File parent = new File(path).getParentFile();
				FileTraversal folder = folders.get(parent.getAbsolutePath());
				if (folder == null) {
					folder = new FileTraversal();
					folder.setFilename(parent.getName());
					folders.put(parent.getAbsolutePath(), folder);
				}
				folder.getFileContent().add(path);
				all.getFileContent().add(path);
			}
		} catch (SecurityException e) {
			// Thrown when the app may not read the pictures; whatever was collected before is
			// still returned.
			MLog.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The all entry and the folders are added only together, so an empty result means no
		// readable picture at all.
		if (!all.getFileContent().isEmpty()) {
			result.add(all);
			result.addAll(folders.values());
		}
		return result;
	}

	/**
	 * Decodes the picture at path, at about the size of imageView, off the main thread, and hands
	 * it to callBack on the main thread.
	 */
	public void imgExcute(final ImageView imageView, final IImgCallBack callBack, final String path) {
		// Every thumbnail targets a 100 dp square in pixels, for example 300 × 300 at density 3.0;
		// imageView itself is not measured.
		final int size = DisplayUtil.dip2px(100);
		// Runs on THREAD_POOL_EXECUTOR, so several thumbnails decode at once instead of queueing
		// on AsyncTask's serial default.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return BitmapUtil.getScaledBitmap(path, size, size);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A failed decode leaves the cell as it is, because the callback is not called.
				if (bitmap != null) {
					callBack.resultImgCall(imageView, bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
