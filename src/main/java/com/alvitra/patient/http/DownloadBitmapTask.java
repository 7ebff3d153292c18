/*
 * Loads an image into an ImageView from a local file or an http URL and caches downloads on disk.
 * Each task is tied to its view through a DownloadedDrawable placeholder. The constructors cancel
 * an earlier task on the same view whose source differs, then install the placeholder; run()
 * executes on a shared cached pool. doInBackground decodes local files directly, or downloads
 * uncached URLs through getFromNetwork and then decodes the cached file. A failed download or
 * decode asks the server for a fresh URL through postRefreshPicUrl.
 */
package com.alvitra.patient.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.patient.config.Constant;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.view.DownloadedDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DownloadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
  private final String mSourcePath;
  /**
   * Set only by the four-argument constructor; when present, onPostExecute sets the view's height
   * to dip2px of the bitmap's height.
   */
  private final Context mContext;

  /**
   * Held weakly so that a pending download doesn't keep a discarded view alive.
   */
  private final WeakReference<ImageView> mImageViewReference;

  public DownloadBitmapTask(ImageView imageView, String sourcePath, int defaultDrawable) {
    mImageViewReference = new WeakReference<ImageView>(imageView);
    mSourcePath = sourcePath;
    mContext = null;

    // This must run before the placeholder is set, because it finds the previous task through the
    // drawable the view currently shows.
    cancelPotentialDownload(sourcePath, imageView);
    // The placeholder keeps a reference to this task, which is how later tasks and
    // getDownloadBitmapTask find it.
    DownloadedDrawable downloadedDrawable = new DownloadedDrawable(defaultDrawable, this);
    if (imageView != null) {
      imageView.setImageDrawable(downloadedDrawable);
    }
  }

  public DownloadBitmapTask(ImageView imageView, String sourcePath, int defaultDrawable,
      Context context) {
    mImageViewReference = new WeakReference<ImageView>(imageView);
    mSourcePath = sourcePath;
    mContext = context;

    cancelPotentialDownload(sourcePath, imageView);
    DownloadedDrawable downloadedDrawable = new DownloadedDrawable(defaultDrawable, this);
    if (imageView != null) {
      imageView.setImageDrawable(downloadedDrawable);
    }
  }

  public DownloadBitmapTask(ImageView imageView, String sourcePath, String initStr,
      int initColor, int initSize) {
    // Same as the other constructors, except that the placeholder is drawn from text, color and
    // size instead of a drawable resource.
    mImageViewReference = new WeakReference<ImageView>(imageView);
    mSourcePath = sourcePath;
    mContext = null;

    cancelPotentialDownload(sourcePath, imageView);
    DownloadedDrawable downloadedDrawable =
        new DownloadedDrawable(initStr, initColor, initSize, this);
    if (imageView != null) {
      imageView.setImageDrawable(downloadedDrawable);
    }
  }

  public static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

  public void run() {
    executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
  }

  @Override
  protected Bitmap doInBackground(Void... args) {
    Bitmap bitmap = null;
    if (isCancelled()) {
      bitmap = null;
    } else if (StringUtil.isNotBlank(mSourcePath) && !mSourcePath.startsWith("http")) {
      String localFilePath = FileUtil.getLocalFilePath(mSourcePath);
      bitmap = BitmapUtil.getScaledBitmap(localFilePath);
    } else {
      try {
        boolean reload = false;
        URL url = new URL(mSourcePath);
        if (url != null) {
          String fileName = FileUtil.getImageFileName(url);
          // The cache file name is derived from the URL, so a second request for the same URL
          // skips the network.
          File f = new File(FileUtil.getLocalFilePath(fileName));
          if (!f.exists()) // Download the pic if it is not cached yet
            try {
              reload = getFromNetwork(url);
            } catch (Exception e) {
              reload = true;
            }

          if (!reload) {
            ImageView imageView = mImageViewReference.get();
            if (imageView != null) {
              // Decoding targets the view's current width and height, which are 0 until the view
              // has been laid out.
              Point reqSize = new Point(imageView.getWidth(), imageView.getHeight());
              bitmap = BitmapUtil.getScaledBitmap(f.getAbsolutePath(), reqSize);
              if (bitmap == null) {
                // A cached file that fails to decode also triggers a URL refresh.
                postRefreshPicUrl();
              }
            }
          } else
            // The download failed, ask for a fresh url
            postRefreshPicUrl();
        }
      } catch (Exception e) {
        MLog.e(e);
      }
    }
    return bitmap;
  }

  /**
   * Returns true only when an exception is thrown; a non-200 status writes nothing and returns
   * false. On 200 it streams the body into the cache file, rescales it, rewrites the file as JPEG,
   * and posts the bitmap to the view.
   */
  public boolean getFromNetwork(URL url) {
    boolean reload = false;
    try {
      String filePath = FileUtil.getImageFileName(url);
      HttpURLConnection c = BaseHttpClient.createConnection(url);
      final Bitmap bitmap;
      int state = c.getResponseCode();
      switch (state) {
        case HttpURLConnection.HTTP_OK:
          InputStream instreamInputStream = c.getInputStream();
          FileOutputStream fos = FileUtil.openFileOutputStream(filePath, false);
          int inSampleSize = 1;
          // Read bytes to the Buffer until there is nothing more to read.
          byte[] buff = new byte[1024 * inSampleSize];
          boolean complete = false;
          try {
            for (int n; (n = instreamInputStream.read(buff)) > 0;) {
              fos.write(buff, 0, n);
            }
            fos.flush();
            fos.close();
            complete = true;
          } finally {
            // A partial file is deleted so that the exists() check in doInBackground won't treat
            // it as cached.
            if (!complete) {
              new File(FileUtil.getLocalFilePath(filePath)).delete();
              fos.close();
            }
          }
          bitmap = getScaledBitmap(filePath);
          // Overwrites the downloaded bytes with a JPEG of the scaled bitmap at quality 70, so the
          // cache holds the scaled copy.
          saveBitmapToSD(bitmap, filePath);
          final ImageView imageView = mImageViewReference.get();
          if (imageView != null && !isCancelled()) {
            if (bitmap != null)
              imageView.post(new Runnable() {
                public void run() {
                  if (!isCancelled()) {
                    imageView.setImageBitmap(bitmap);
                  }
                }
              });
          }
      }
    } catch (Exception e) {
      reload = true;
    }
    return reload;
  }

  void saveBitmapToSD(Bitmap bitmap, String filePath) {
    try {
      FileOutputStream outputStream = FileUtil.openFileOutputStream(filePath, false);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
      outputStream.flush();
      outputStream.close();
    } catch (IOException e) {
      // Do nothing
    }
  }

  private Bitmap getScaledBitmap(String filePath) {
    File file = new File(FileUtil.getLocalFilePath(filePath));
    // A height of 0 triggers SystemServiceUtil.getHWD() before Constant.width and Constant.height
    // are read.
    if (Constant.height == 0)
      SystemServiceUtil.getHWD();
    return BitmapUtil.getScaledBitmap(file.getAbsolutePath(), Constant.width, Constant.height);
  }

  private void postRefreshPicUrl() {
    // Posts the current source to refreshpicurl/ and, on success, downloads the returned url.url
    // on a new thread; failures are ignored. An image from the fresh URL reaches the view only
    // through the post in getFromNetwork, never through onPostExecute.
    KKHHttpClient.newConnection("refreshpicurl/").addParameter("url", mSourcePath)
        .doPost(new KKHIOAgent() {

          @Override
          public void success(JSONObject response) {
            JSONObject url = response.optJSONObject("url");
            final String urlPath = url.optString("url");
            new Thread() {
              @Override
              public void run() {
                try {
                  URL urlnew = new URL(urlPath);
                  getFromNetwork(urlnew);
                } catch (MalformedURLException e) {
                  e.printStackTrace();
                }
              }
            }.start();
          }

          @Override
          public void failure(Exception e) {

          }
        });
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    super.onPostExecute(bitmap);
    // A cancelled task drops its bitmap, so a stale image never replaces the one a newer task is
    // loading.
    if (isCancelled()) {
      bitmap = null;
    }

    if (mImageViewReference != null && bitmap != null) {
      ImageView imageView = mImageViewReference.get();
      if (imageView != null) {
        if (mContext != null) {
          ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
          layoutParams.height = DisplayUtil.dip2px(mContext, bitmap.getHeight());
          imageView.setLayoutParams(layoutParams);
        }
        imageView.setImageBitmap(bitmap);
      }
    }
  }

  @Override
  protected void onPreExecute() {
    // Looks up the task whose placeholder the view shows at execute time and cancels it if its
    // source differs from this task's; when it is this same task, nothing changes.
    cancelPotentialDownload(mSourcePath, mImageViewReference.get());
  }

  /**
   * Returns false when the view's task already loads the same URL, true otherwise; cancel(true)
   * also interrupts that task's running thread.
   */
  private static boolean cancelPotentialDownload(String url, ImageView imageView) {
    DownloadBitmapTask bitmapDownloaderTask = getDownloadBitmapTask(imageView);

    if (bitmapDownloaderTask != null) {
      String bitmapUrl = bitmapDownloaderTask.mSourcePath;
      if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
        bitmapDownloaderTask.cancel(true);
      } else {
        return false;
      }
    }
    return true;
  }

  private static DownloadBitmapTask getDownloadBitmapTask(ImageView imageView) {
    if (imageView != null) {
      Drawable drawable = imageView.getDrawable();
      // Only a DownloadedDrawable placeholder links a view to its task; once a real bitmap is set,
      // no task is found.
      if (drawable instanceof DownloadedDrawable) {
        DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
        return downloadedDrawable.getDownloadBitmapTask();
      }
    }
    return null;
  }
}
