/*
 * Downloads the file at the "url" extra into a temporary file on a background thread and reports
 * its progress through broadcasts. The sequence is a "startdownload" broadcast, one "downloadapk"
 * broadcast per chunk, then either "done" with the file path or "failure" with the name. The
 * service registers itself in ActivityManagerUtil when it starts and removes itself in
 * stopService, which runs after every download attempt.
 */
package com.gardevik.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.gardevik.im.util.ActivityManagerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadApkService extends Service {

    String fileUrl;
    String fileName;
    String fileID;
    String filePath;
    Intent globalIntent;
    /**
     * Running byte count sent in the progress broadcasts; it is reset on each start.
     */
    int position;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Makes the service reachable by name until stopService removes it.
        ActivityManagerUtil.putObject("DownloadApkService", this);
        globalIntent = intent;
        position = 0;
        fileUrl = globalIntent.getStringExtra("url");
        fileName = globalIntent.getStringExtra("apkname");
        new Thread() {
            public void run() {
                // Gives the worker thread a Looper, which Toast.makeText needs when called off the
                // main thread in the failure paths.
                Looper.prepare();
                downloadApk(fileUrl);
                Looper.loop();
            }

        }.start();
    }

    private void downloadApk(String url) {
        try {
            HttpURLConnection huc = (HttpURLConnection) new URL(url)
                    .openConnection();
            huc.setRequestMethod("GET");
            huc.setRequestProperty("Connection", "Keep-Alive");
            huc.setRequestProperty("Cache-Control", "no-cache");
            if ("POST".equalsIgnoreCase(huc.getRequestMethod())) {
                // post方式，需要输入参数而已
                huc.setChunkedStreamingMode(512 * 1024);
                huc.setDoInput(true);
                huc.setDoOutput(true);
            }
            huc.setUseCaches(false);
            huc.connect();
            huc.setConnectTimeout(10 * 1000);
            int code = huc.getResponseCode();
            Log.d("method", huc.getRequestMethod());
            Log.d("url is", url);
            Log.d("response code", code + "");
            // Any status other than 200 is reported as a failure without reading the body.
            if (code == 200) {
                Intent intent = new Intent();
                // 判断网络请求结果
                InputStream is = huc.getInputStream();// 0.获取下载资源的输入流，这里要注意获取输入流时候的抛出的异常
                intent.putExtra("apkname", fileName);
                intent.setAction("com.gardevik.startdownload");
                // Announces the start before any bytes are read, using the name from the "apkname"
                // extra.
                sendBroadcast(intent);

                // /1.获取下载资源的文件名(或者从URL中获取)
                String fileUrl = url;
                // Takes the text after the last '/': for ".../Im_App.v2.apk" this gives
                // "Im_App.v2.apk". This local name hides the fileName field only inside this
                // branch.
                String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1,// 注意此处的字符
                        // '/'
                        fileUrl.length());

                // The text before the first '.', lowercased, becomes the temp file prefix:
                // "im_app".
                String forname = fileName.substring(0, fileName.indexOf('.') < 0 ? fileName.length() : fileName.indexOf('.'))
                        .toLowerCase();
                // The text after the first '.', lowercased, becomes the suffix: "v2.apk". With no
                // '.', indexOf returns -1, so the whole name is used.
                String macname = fileName.substring(
                        fileName.indexOf('.') + 1, fileName.length())
                        .toLowerCase();

                // //2.创建文件夹或者文件
                int buffersize = 100 * 1024;// 100K字节
                byte[] buffer = new byte[buffersize];
                // 创建临时文件
                File myTempFile = File.createTempFile(forname.length() < 3 ? forname + "___" : forname, "." + macname); // 创建指定格式的文件
                FileOutputStream fos = new FileOutputStream(myTempFile);

                Intent sendIntent = new Intent();// 下载进度值
                // Reads up to 100 KiB per pass until read returns -1, writing only the n bytes
                // actually read.
                while (true) {
                    int n = is.read(buffer);
                    if (n == -1) {
                        break;
                    }
                    fos.write(buffer, 0, n);
                    try {
                        // Pauses one second per chunk, so a 1 MiB file takes at least about 11
                        // seconds.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    position += n;
                    // The total comes from Content-Length, which is -1 when the server does not
                    // send it; one Intent object is reused for every progress broadcast.
                    sendIntent.putExtra("totalsize", huc.getContentLength());
                    sendIntent.putExtra("position", position);
                    sendIntent.setAction("com.gardevik.downloadapk");
                    sendBroadcast(sendIntent);
                }
                fos.flush();
                is.close();
                fos.close();
                // 发送完成广播
                Intent i = new Intent();
                i.setAction("com.gardevik.done");
                // Receivers get the temp file's absolute path to act on the finished download.
                i.putExtra("apkdir", myTempFile.getAbsolutePath());
                sendBroadcast(i);
            } else {
                // 下载失败
                Intent i = new Intent();
                i.setAction("com.gardevik.failure");
                // Here fileName is the field, that is, the "apkname" extra.
                i.putExtra("apkname", fileName);
                sendBroadcast(i);
                Toast.makeText(this, "网络连接错误", 2000).show();
            }
        } catch (MalformedURLException e) {
            // 发送失败广播
            Intent i = new Intent();
            i.setAction("com.gardevik.failure");
            i.putExtra("apkname", fileName);
            sendBroadcast(i);
            Toast.makeText(this, "网络地址异常", 2000).show();
        } catch (IOException e) {
            // 发送失败广播
            Intent i = new Intent();
            i.setAction("com.gardevik.failure");
            i.putExtra("apkname", fileName);
            sendBroadcast(i);
            Toast.makeText(this, "网络异常", 2000).show();
        } finally {
            // Runs after success and failure alike, so the registry entry is always cleared once a
            // download attempt ends.
            this.stopService(globalIntent);
        }
    }

    /**
     * 清除内存中的对象
     */
    @Override
    public boolean stopService(Intent paramIntent) {
        // Removes the registry entry and the stored intent before the framework stops the service.
        ActivityManagerUtil.remove("DownloadApkService");
        globalIntent = null;
        return super.stopService(paramIntent);
    }
}
