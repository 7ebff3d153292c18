/*
 * Downloads an audio file into local storage on a background thread, and skips the download when a
 * local file with the name derived from the URL already exists. doInBackground checks for that
 * file and calls getFromNetwork. When the download hits an exception, postRefreshUrl asks the
 * server for a fresh URL and downloads from that URL on a new thread.
 */
package com.alvitra.patient.http;

import android.os.AsyncTask;

import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class DownLoadVoiceTask extends AsyncTask<Void, Void, Void> {

    private final String mUrl;

    public DownLoadVoiceTask(String url) {
        mUrl = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A non-blank value without an http prefix is dropped here; a blank one goes on, and the
        // URL constructor then throws into the outer catch.
        if (StringUtil.isNotBlank(mUrl) && !mUrl.startsWith("http")) {
            return null;
        }
        try {
            URL url = new URL(mUrl);
            if (url == null) {
                return null;
            }
            String fileName = FileUtil.getAudioFileName(url);
            File file = new File(FileUtil.getLocalFilePath(fileName));
            if (!file.exists()) {
                // Ends true only when getFromNetwork returns true, which happens after an
                // exception; a non-200 reply returns false, so no refresh is requested.
                boolean isReload = true;
                try {
                    isReload = getFromNetwork(url);
                } catch (Exception e) {
                }
                if(isReload){
                    postRefreshUrl();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns true only when an exception occurs; any status other than 200 writes nothing and
     * returns false. Data is copied in 1024-byte chunks until read returns 0 or less.
     */
    final boolean getFromNetwork(URL url) {
        boolean isReload = false;
        try {
            final String fileName = FileUtil.getAudioFileName(url);
            HttpURLConnection connection = BaseVolleyClient.createConnection(url);
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    InputStream inputStream = connection.getInputStream();
                    FileOutputStream output = FileUtil.openFileOutputStream(fileName, false);
                    byte[] buff = new byte[1024];
                    int read;
                    boolean complete = false;
                    try {
                        while ((read = inputStream.read(buff)) > 0) {
                            output.write(buff, 0, read);

                        }
                        output.flush();
                        output.close();
                        complete = true;
                    } finally {
                        // If the copy did not finish, the partial file is deleted so that a later
                        // run downloads again instead of treating it as present.
                        if (!complete) {
                            new File(FileUtil.getLocalFilePath(fileName)).delete();
                            output.close();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            isReload = true;
        }
        return isReload;
    }

    private void postRefreshUrl() {
        KKHVolleyClient.newConnection("refreshpicurl/").addParameter("url", mUrl).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject jsonObject) {
                String urlPath = jsonObject.optJSONObject("url").optString("url");
                URL url = null;
                try {
                    url = new URL(urlPath);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                final URL finalUrl = url;
                // The replacement download runs on its own thread, not the callback's; if urlPath
                // is malformed, finalUrl is null.
                new Thread(() -> getFromNetwork(finalUrl)).start();
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    /**
     * AsyncTask allows execute only once per instance, so each download needs a new task.
     */
    public synchronized void run() {
        execute();
    }
}
