/*
 * Downloads an X5 core file over HTTP into the app's private "tbs" folder and then installs it
 * through QbSdk, as one AsyncTask run. onPreExecute sets the target folder on the UI thread, and
 * doInBackground empties or creates that folder and streams the download there. While data
 * arrives, the byte count on disk is published about every half second and turned into a percent
 * event for JS. onPostExecute installs the file, or reports lastError through the JS callback when
 * doInBackground returned null.
 */
package com.ixraro.uniplugin.tbs;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.QbSdk;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Clock;
import java.util.HashMap;
import java.util.Map;

class DownLoadTask extends AsyncTask<String, Long, File> {
    String TAG = "TbsInstallModule";
    File destFolder = null;
    String destPath = "";
    String filename = "";
    String x5Url = "";
    int x5Version = 0;
    Context context;
    UniJSCallback callback;
    /**
     * Set only by a failed doInBackground, then read by onPostExecute to build the failure
     * message.
     */
    String lastError = "";
    /**
     * Reported length in bytes; HttpURLConnection gives -1 when the server sends none, which makes
     * onProgressUpdate stay silent.
     */
    long contentLen;
    AbsSDKInstance mUniSDKInstance;
    JSONObject callbackData = new JSONObject();

    public DownLoadTask(AbsSDKInstance mUniSDKInstance, int x5Version, String x5Url, UniJSCallback callback) {
        this.callback = callback;
        this.mUniSDKInstance = mUniSDKInstance;
        this.context = mUniSDKInstance.getContext();
        this.x5Url = x5Url;
        this.x5Version = x5Version;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs before doInBackground, so destFolder is always set when the background work reads
        // it.
        destPath = context.getFilesDir().getAbsolutePath() + "/tbs";
        destFolder = new File(destPath);
    }


    /**
     * Recurses into subfolders and deletes the files found at any depth, but the folders
     * themselves are left in place.
     */
    public void deleteAllFilesInFolder(File file) {
        if (file != null && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteAllFilesInFolder(f);
                } else {
                    f.delete();
                }
            }
        }
    }

    private String getFileNameFromURL(URL url) {
        String path = url.getPath();
        // Takes the last path segment, for example "/cores/x5.apk" gives "x5.apk"; the query
        // string is not part of getPath.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    protected File doInBackground(String... strings) {
        try {
            // The folder is emptied before each download, so the new file is the only file left in
            // it.
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            } else {
                deleteAllFilesInFolder(destFolder);
            }
            // 获取系统时钟
            Clock cl = Clock.systemDefaultZone();
            URL httpUrl = new URL(x5Url);
            filename = getFileNameFromURL(httpUrl);
            HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
            // Asking for the length opens the connection, so a network error here already lands in
            // the catch below.
            contentLen = conn.getContentLength();
            File downloadFile = new File(destFolder, filename);
            try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(downloadFile))) {
                byte[] buf = new byte[1024 * 1024];
                int len;
                long startTime = cl.millis();
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    // Throttles progress events to one per 500 ms, however many reads the loop
                    // makes.
                    if (cl.millis() - startTime > 500) {
                        startTime = cl.millis();
                        publishProgress(downloadFile.length());
                    }
                }
                // Flushes before the final report so that the length read from disk counts every
                // byte written.
                out.flush();
                publishProgress(downloadFile.length());
            }
            return downloadFile;
        } catch (Exception e) {
            // Any failure, network or file, is turned into a null result, and onPostExecute
            // reports it as code -2.
            e.printStackTrace();
            lastError = e.toString();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (contentLen <= 0) {
            return; // the server sent no length, so there is no share to tell
        }
        // Converts bytes on disk to a whole percent, for example 500,000 of 2,000,000 bytes gives
        // 25.0 and then 25.
        double progress = (double) values[0] / contentLen * 100;
        //返回数据给JS
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("progress", (int) progress);
        mUniSDKInstance.fireGlobalEventCallback("X5DownLoadProgress", params);
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        if (file != null) {
            // Runs on the UI thread after the download; the SDK is reset before the new core file
            // is handed to it.
            QbSdk.reset(context);
            QbSdk.installLocalTbsCore(context, x5Version, file.getAbsolutePath());
            //返回数据给JS
            callbackData.put("code", 2);
            callbackData.put("msg", "X5内核安装成功,请重启APP检查是否生效");
            callback.invoke(callbackData);
        } else {
            //返回数据给JS
            callbackData.put("code", -2);
            callbackData.put("msg", "X5内核安装失败:" + lastError);
            callback.invoke(callbackData);
        }
        cancel(true);
    }

}
