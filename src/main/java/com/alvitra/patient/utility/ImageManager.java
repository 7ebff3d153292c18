/*
 * Every overload funnels into display, which adds memory and disk caching and EXIF rotation to the
 * given options builder. It then hands the mapped URI to the global ImageLoader, which must have
 * been initialised with a configuration before any call here.
 */
package com.alvitra.patient.utility;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

/**
 * Shows pictures through the image loader set up in MyApplication. imageLoader maps the app's
 * picture references first: a URL stays as it is, an absolute path or a plain file name of the
 * app folder becomes a file URI. imageLoaderNoUrlMap passes the URL on unchanged.
 */
public class ImageManager {

	public static void imageLoader(String url, ImageView imageView) {
		display(mapUrl(url), imageView, new DisplayImageOptions.Builder());
	}

	public static void imageLoader(String url, ImageView imageView, int defaultRes) {
		display(mapUrl(url), imageView, withDefault(defaultRes));
	}

	public static void imageLoader(String url, ImageView imageView, Bitmap defaultBitmap) {
		// The same bitmap shows while loading, for an empty URI and on failure.
		BitmapDrawable drawable = new BitmapDrawable(ResUtil.getResources(), defaultBitmap);
		display(mapUrl(url), imageView, new DisplayImageOptions.Builder().showImageOnLoading(drawable)
				.showImageForEmptyUri(drawable).showImageOnFail(drawable));
	}

	/** With isLocalPath, url is a file path on the device. */
	public static void imageLoader(String url, ImageView imageView, boolean isLocalPath) {
		display(isLocalPath && url != null ? "file://" + url : mapUrl(url), imageView, new DisplayImageOptions.Builder());
	}

	public static void imageLoaderNoUrlMap(String url, ImageView imageView, int defaultRes) {
		display(url, imageView, withDefault(defaultRes));
	}

	public static Bitmap loadImageSync(String url) {
		// Blocks the calling thread until the picture is loaded and decoded, so it is for
		// background threads.
		return ImageLoader.getInstance().loadImageSync(mapUrl(url));
	}

	public static Bitmap loadImageSync(String url, ImageSize size) {
		return ImageLoader.getInstance().loadImageSync(mapUrl(url), size);
	}

	private static DisplayImageOptions.Builder withDefault(int defaultRes) {
		return new DisplayImageOptions.Builder().showImageOnLoading(defaultRes)
				.showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes);
	}

	private static void display(String uri, ImageView imageView, DisplayImageOptions.Builder options) {
		ImageLoader.getInstance().displayImage(uri, imageView,
				options.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build());
	}

	private static String mapUrl(String url) {
		if (StringUtil.isBlank(url) || url.contains("://")) {
			return url;
		}
		return "file://" + (url.startsWith(File.separator) ? url : FileUtil.getLocalFilePath(url));
	}
}
