/*
 * Exposes to uni-app JS a small set of calls around the X5 (TBS) WebView core: the device's IPv4
 * address, SDK status, SDK reset, ending the process, and three ways to install a core. A core can
 * be installed from a given path, downloaded first through DownLoadTask, or copied from the app's
 * "tbs" assets and then installed. The outcome of an install comes from QbSdk's TbsListener, so
 * each install path registers its listener before starting the install. Only the listener set last
 * is notified. The downLoadTask field is the only state kept between calls, and it stops a second
 * download from starting while one is still running.
 */
package com.ixraro.uniplugin.tbs;

import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

public class TbsModule extends UniModule {
    String TAG = "TbsInstallModule";
    DownLoadTask downLoadTask;

    @UniJSMethod(uiThread = false)
    public JSONObject localIP() {
        JSONObject resData = new JSONObject();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
                if (!nif.isLoopback() && nif.isUp()) {
                    Enumeration<InetAddress> inet = nif.getInetAddresses();
                    while (inet.hasMoreElements()) {
                        InetAddress ip = inet.nextElement();
                        if (!ip.isLoopbackAddress()) {
                            String ipString = ip.getHostAddress().toLowerCase();
                            if (ipString.indexOf(':') < 0) {
                                resData.put("ip", ipString);
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            resData.put("err", e.toString());
        }
        return resData;
    }

    @UniJSMethod(uiThread = true)
    public void test(UniJSCallback callback) {
        JSONObject data = new JSONObject();
        data.put("code", 1);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject canLoadX5() {
        // Returns code 1 without asking the SDK; the real check is the "canLoadX5" field of
        // getX5Info.
        JSONObject resData = new JSONObject();
        resData.put("code", 1);
        return resData;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getX5Info() {
        JSONObject resData = new JSONObject();
        resData.put("canLoadX5", QbSdk.canLoadX5(mUniSDKInstance.getContext()));
        resData.put("settings", QbSdk.getSettings());
        resData.put("loadHelper", QbSdk.getX5CoreLoadHelp(mUniSDKInstance.getContext()));
        resData.put("tbsSdkVersion", QbSdk.getTbsSdkVersion());
        resData.put("tbsVersion", QbSdk.getTbsVersion(mUniSDKInstance.getContext()));
        resData.put("getIsSysWebViewForcedByOuter", QbSdk.getIsSysWebViewForcedByOuter());
        resData.put("fileDir", mUniSDKInstance.getContext().getFilesDir().getAbsolutePath());
        return resData;
    }

    /**
     * Runs the task on a new thread after the given delay in milliseconds; an interrupt or any
     * exception from the task is printed and ends that thread.
     */
    public static void setTimeout(Runnable runnable, int delay) {
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            } catch (Exception e) {
                System.err.println(e);
            }
        }).start();
    }

    @UniJSMethod(uiThread = true)
    public void install(JSONObject data, UniJSCallback callback) {
        JSONObject callbackData = new JSONObject();
        try {
            // A missing "version" key makes the Integer unbox throw, so the catch answers -1
            // before any listener is set.
            int x5Version = data.getInteger("version");
            String x5Path = data.getString("path");
            // The listener is registered before the install starts, so a quick finish is not
            // missed; JS receives the SDK's raw finish code.
            whenInstalled(i -> {
                callbackData.put("code", i);
                callback.invoke(callbackData);
            });
            QbSdk.installLocalTbsCore(mUniSDKInstance.getContext(), x5Version, x5Path);
        } catch (Exception e) {
            callbackData.put("code", -1);
            callbackData.put("msg", "参数错误");
            callback.invoke(callbackData);
        }
    }

    /** The SDK installs on its own thread and tells the outcome to its one TbsListener. */
    static void whenInstalled(IntConsumer onInstallFinish) {
        // Registering here replaces any listener set by another call, so whichever install call
        // registered last is the one that gets notified.
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) { }

            @Override
            public void onInstallFinish(int i) {
                onInstallFinish.accept(i);
            }

            @Override
            public void onDownloadProgress(int i) { }
        });
    }

    @UniJSMethod(uiThread = false)
    public void quit() {
        // Ends the whole app process, not only this module.
        System.exit(0);
    }

    @UniJSMethod(uiThread = false)
    public void reset() {
        QbSdk.reset(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = true)
    public void loadUrlX5Core(JSONObject data, UniJSCallback callback) {
        // The outcome of the core install that DownLoadTask starts in onPostExecute reaches JS as
        // the global event "x5installed". Download progress comes separately from DownLoadTask as
        // "X5DownLoadProgress".
        QbSdk.setTbsListener(new TbsListener() {

            @Override
            public void onDownloadFinish(int i) {
                Log.i(TAG, "onDownloadFinish: " + i);
            }

            @Override
            public void onInstallFinish(int i) {
                //返回数据给JS
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("code", i);
                mUniSDKInstance.fireGlobalEventCallback("x5installed", params);
                Log.i(TAG, "onInstallFinish: " + i);
            }

            @Override
            public void onDownloadProgress(int i) {
                Log.i(TAG, "onDownloadProgress: " + i);
            }
        });
        JSONObject callbackData = new JSONObject();
        try {
            int x5Version = data.getInteger("x5Version");
            String x5Url = data.getString("x5Url");
            // The result is only logged; the download runs either way.
            boolean canLoadX5 = QbSdk.canLoadX5(mUniSDKInstance.getContext());
            Log.i(TAG, "是否可以加载X5内核: " + canLoadX5);
            // A task that is PENDING or RUNNING blocks a new one. An AsyncTask can execute only
            // once, so each download gets a new instance.
            if (downLoadTask != null && downLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                //返回数据给JS
                callbackData.put("code", -2);
                callbackData.put("msg", "下载X5内核任务还没结束，请不要重复开启");
                callback.invoke(callbackData);
            } else {
                // The callback goes to the task, which answers JS with code 2 or -2 when it
                // finishes.
                downLoadTask = new DownLoadTask(mUniSDKInstance, x5Version, x5Url, callback);
                downLoadTask.execute();
            }
        } catch (Exception e) {
            callbackData.put("code", -1);
            callbackData.put("msg", "参数错误");
            callback.invoke(callbackData);
        }
    }

    @UniJSMethod(uiThread = true)
    public void loadLocalX5Core(JSONObject data, UniJSCallback callback) {
        JSONObject callbackData = new JSONObject();
        try {
            int x5Version = data.getInteger("x5Version");
            String x5Path = data.getString("x5Path");
            boolean canLoadX5 = QbSdk.canLoadX5(mUniSDKInstance.getContext());
            Log.i(TAG, "是否可以加载X5内核: " + canLoadX5);
            // When the core already loads, nothing is copied or installed and JS gets code 1.
            if (!canLoadX5) {
                String destPath = mUniSDKInstance.getContext().getFilesDir().getAbsolutePath();
                String destFolder = destPath + "/tbs";
                // Copy errors are only logged, so a missing asset shows up later as the -2 answer
                // from the listener.
                Utils.copyAssetsToSDCard(mUniSDKInstance.getContext(), "tbs", destFolder);
                whenInstalled(i -> {
                    // Success is judged by asking the SDK again after the install, not by the
                    // finish code i.
                    if (QbSdk.canLoadX5(mUniSDKInstance.getContext())) {
                        //返回数据给JS
                        callbackData.put("code", 2);
                        callbackData.put("msg", "X5内核安装成功");
                        callback.invoke(callbackData);
                    } else {
                        //返回数据给JS
                        callbackData.put("code", -2);
                        callbackData.put("msg", "内核安装失败，请检查本地内核文件是否存在");
                        callback.invoke(callbackData);
                    }
                });
                // x5Path is joined directly to the files folder, so it has to carry the "/tbs/"
                // part. For example, "/tbs/core.apk" points at the copied asset.
                QbSdk.installLocalTbsCore(mUniSDKInstance.getContext(), x5Version, destPath + x5Path);
            } else {
                callbackData.put("code", 1);
                callbackData.put("msg", "可以加载X5内核");
                callback.invoke(callbackData);
            }
        } catch (Exception e) {
            callbackData.put("code", -1);
            callbackData.put("msg", "参数错误");
            callback.invoke(callbackData);
        }
    }

}
