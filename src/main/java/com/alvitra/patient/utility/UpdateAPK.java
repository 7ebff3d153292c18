/*
 * Downloads an APK from a URL on a background thread into a fixed folder on external storage, then
 * launches the system installer for it. The long constructor casts the activity to
 * UpgradeCodeListener, finds the progress views and calls check at once. check tests the network
 * and starts downloadTheFile, whose worker posts progress and error messages to handler; handler
 * updates the bar and text and reports result codes to the listener. The static isClose and
 * isUpdate flags are shared by all instances.
 */
package com.alvitra.patient.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 联网
 * 通过URL去下载新的APK
 * 下载完成后后安装新的APK
 */
public class UpdateAPK {

    //2表示出现错误
    private static final int APK_ERROR = 2;

    /**
     * Message type posted by showHighLight; its handler branch only reports code 4 when the
     * network is down.
     */
    private static final int HIGH_LIGHT = 0;
    //1表示获得新文件状态
    private static final int UPDATA = 1;

    public Activity activity = null;
    public View view = null;

    //显示下载的进度条
    private ProgressBar pb;
    //显示下载的百分比数
    private TextView num;
    //下载文件的总长度
    private long totalLength;
    //已经下载的文件长度
    private long length;

    //置为true时中止下载
    public static boolean isClose = false;
    //用于判断是否是在下载更新
    public static boolean isUpdate = false;

    public String strURL;
    private String fileName = "";
    /**
     * Ends in a slash so that fileName can be appended directly to form the download target.
     */
    private String cacheFilePath;
    private ImageView img;
    private int resultCode = 10;

    //用于向调用者返回结果
    UpgradeCodeListener listener;

    public interface UpgradeCodeListener{
        public void resultCode(int code);
    }

    /**
     * Starts the download immediately through check, so mView must already contain the progress
     * and progress_num views.
     */
    public UpdateAPK(Activity activity, View mView,String strURL){

        this.activity = activity;
        try {
            // The cast throws when the activity does not implement UpgradeCodeListener; the
            // rethrow keeps the exception type and names the activity in the message.
            listener = (UpgradeCodeListener) activity;  //第一步：通过强制转换使用接口，判断是否实现了接口
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
        this.view = mView;

        pb = (ProgressBar)view.findViewById(R.id.progress);
        num = (TextView)view.findViewById(R.id.progress_num);

        this.strURL = strURL;
        this.cacheFilePath = Environment.getExternalStorageDirectory() + "/qpg/apk/";
        check();
    }

    //构造方法
    public UpdateAPK(Activity activity,String strURL){
        // Leaves listener and num unset and does not start a download; the bar is looked up in the
        // activity's own layout.
        this.activity = activity;
        pb = (ProgressBar)activity.findViewById(R.id.progress);
        this.strURL = strURL;
        this.cacheFilePath = Environment.getExternalStorageDirectory() + "/qpg/apk/";
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * messages from the worker thread update the views on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == UPDATA){
                // For example, 5242880 of 10485760 bytes sets the bar to 50, and dividing by
                // 1048576 shows "5.00/10.00MB".
                pb.setProgress((int) (length * 100 / totalLength));
                num.setText(String.format("%1$04.2f", length / 1048576f) + "/"
                        + String.format("%1$04.2f", totalLength / 1048576f) + "MB");
            }else if (msg.what == HIGH_LIGHT){
                if (!SystemServiceUtil.checkNetworkStatus(activity)){
                    listener.resultCode(4);
                }
            }else if (msg.what == APK_ERROR){
                listener.resultCode(5);
            }
        }
    };

    /**
     * 检查网络后开始下载，主要外面调用，方便重新更新
     */
    public void check(){
        // When offline it reports code 4 and starts nothing; otherwise it raises isUpdate before
        // the download thread starts.
        if (!SystemServiceUtil.checkNetworkStatus(activity)){
            listener.resultCode(4);
        }else{
            isUpdate = true;
            downloadTheFile(strURL);
        }
    }

    /**
     * 通过URL地址下载新文件到客户端。
     * 先清空缓存目录，文件名根据URL解析得到。
     */
    private void downloadTheFile(final String strPath) {
        // Takes everything after the last slash, so a URL ending in /dl/app.apk saves as app.apk.
        int lastSlash = strURL.lastIndexOf("/");
        fileName = strURL.substring(lastSlash + 1, strURL.length());
        try {
            // The transfer runs on a new thread because network access on Android's main thread
            // throws.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        deleteAllFile(cacheFilePath);//删除文件
                        doDownloadTheFile(strPath);
                    } catch (Exception e) {
                        MLog.e(e);
                        // Any failure while clearing the folder or downloading reaches the
                        // listener as code 5 by way of the handler.
                        handler.sendEmptyMessage(APK_ERROR);
                    }
                }
            }).start();
        } catch (Exception e) {
            MLog.e(e);
            // Reached only when the thread cannot be started; it reports code 4 on the calling
            // thread.
            listener.resultCode(4);
        }
    }

    private void doDownloadTheFile(final String strPath) throws Exception{
        boolean isNotNetworkError;
        // Only http and https URLs are fetched; anything else posts APK_ERROR, which ends as code
        // 5.
        if (URLUtil.isNetworkUrl(strPath)) {
            // Clears a stop request left over from an earlier run so that this download is not cut
            // short at its first chunk.
            isClose = false;
            URL myURL = new URL(strPath);
            URLConnection conn = myURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            // Read from the Content-Length header, and used as the denominator for every progress
            // update.
            totalLength = conn.getContentLength();
            if (is == null) {
                throw new RuntimeException("stream is null");
            }
            File path = new File(cacheFilePath);
            if (!path.exists()) {
                path.mkdirs();
            }
            File myTempFile = new File(cacheFilePath + fileName);
            FileOutputStream fos = new FileOutputStream(myTempFile);
            // 把数据存入路径+文件名
            byte buf[] = new byte[1024];
            isNotNetworkError = true;
            // Each pass checks the network, reads up to 1024 bytes and appends them; a read of
            // zero or less ends the loop as a complete download.
            do {
                //先检查网络
                boolean isOnline =SystemServiceUtil.checkNetworkStatus(activity);
                if (!isOnline) {
                    // Going offline mid-transfer clears the flag, which ends the loop and later
                    // sends code 4 instead of installing.
                    isNotNetworkError = false;
                    break;
                } else {
                    int numread = is.read(buf);
                    if (numread <= 0) {
                        break;
                    }
                    // Checked after each read, so a stop takes effect within one chunk; returning
                    // here skips both the install and any result code.
                    if (isClose){
                        is.close();
                        return;
                    }
                    fos.write(buf, 0, numread);
                    // Progress is the size of the file on disk after each write, not a running
                    // byte count.
                    length = myTempFile.length();
                    //向Handler发出更新UI进度条
                    handler.sendMessage(handler.obtainMessage(UPDATA));
                }
            } while (isNotNetworkError);
            try {
                is.close();
            } catch (Exception ex) {
                MLog.e("getDataSource() error: " + ex);
            }
            try {
                fos.close();
            } catch (Exception ex) {
                MLog.e("getDataSource() error: " + ex);
            }
            if (isNotNetworkError){
                openFile(myTempFile);
            }else {
                // Called on the download thread rather than through handler, so the listener runs
                // off the main thread here.
                listener.resultCode(4);
            }
        } else {
            handler.sendEmptyMessage(APK_ERROR);
        }
    }

    private void openFile(File f) {

        // SplashScreenActivity starts first and the current activity finishes at the end, so the
        // app is back at its start screen behind the installer.
        this.activity.startActivity(new Intent(this.activity, SplashScreenActivity.class));
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // From Android N, sharing a file URI with another app throws, so FileProvider supplies a
        // content URI; a provider must be declared with the package name plus ".provider" as its
        // authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri =
                    FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", f);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, getMIMEType());
        } else {
            intent.setDataAndType(Uri.fromFile(f), getMIMEType());
        }
        this.activity.startActivity(intent);
        isUpdate = false;
        this.activity.finish();
    }

    private String getMIMEType() {
        return "application/vnd.android.package-archive";
    }

    /**
     * 删除所有文件的方法
     * 删除指定路径的文件下面的所有以前下载的文件
     */
    public static void deleteAllFile(final String filePath){
        // Deletes only the plain files directly inside filePath and leaves subfolders alone. The
        // method returns before the deleting thread finishes, a missing folder does nothing, and
        // errors are swallowed.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File allFiles = new File(filePath);
                    if (allFiles.exists()) {
                        File[] items = allFiles.listFiles();
                        for (int i = 0; i < allFiles.listFiles().length; i++) {
                            //只把文件删除，文件夹不掉
                            if (items[i].isFile()) {
                                items[i].delete();
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        t.start();
    }

    /**
     * 获取SDcard的可用容量
     */
    public long getSDSize(){
        // Starts clearing the cache folder on its own thread before measuring; the result stays -1
        // when external storage is not mounted.
        this.deleteAllFile(cacheFilePath);
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        long size = -1;
        if (sdCardExist) {
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(pathFile.getPath());

            long nBlocSize = statfs.getBlockSize();

            // Both counts are longs, so the product does not overflow int; for example, 250000
            // free blocks of 4096 bytes give 1024000000.
            long nAvailaBlock = statfs.getAvailableBlocks();

            //可以用用的空间
            size = nAvailaBlock * nBlocSize;
        }
        return size;
    }

    public void showHighLight(){
        // Polls every 10 ms until the bar is full or isClose is set, posting HIGH_LIGHT each time,
        // so the listener may get code 4 repeatedly while the device is offline.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while ((pb.getProgress() < pb.getMax()) && !isClose) { // 循环直到进度完成或被关闭
                    //延迟
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(HIGH_LIGHT);    // 发送消息
                }
            }
        });
        t.start();
    }
}
