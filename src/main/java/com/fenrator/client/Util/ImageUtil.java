/*
 * Fetches images over HTTP, either as raw bytes or as decoded Bitmaps, with one connection timeout
 * shared by all calls. getBitmap puts a disk cache in front of the download. It looks for a file
 * under the app cache directory named by the relative url. On a miss it downloads from the app's
 * domain through getImage with the session cookie. It then writes the bytes to that file and
 * decodes the image from it.
 */
package com.fenrator.client.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrator.client.Application.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

    /**
     * Connection timeout in milliseconds: 60 * 1000 is one minute.
     */
    private static int conntimeout = 60 * 1000;

    public int getConntimeout() {
        return conntimeout;
    }

    /**
     * Writes the static field, so the change applies to every instance and to the static methods.
     */
    public void setConntimeout(int conntimeout) {
        ImageUtil.conntimeout = conntimeout;
    }

    /**
     * Returns the body only on HTTP 200. Any other status or any exception gives null. A non-null
     * SessionID is sent as the raw cookie header, and only to the app's own domain.
     */
    public static final byte[] getImage(String path, String SessionID) {
        // Encodes spaces before parsing, e.g. "a b.png" becomes "a%20b.png".
        if (path.indexOf(" ") > 0) {
            path = path.replaceAll(" ", "%20");
        }
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(conntimeout);
            conn.setRequestMethod("GET");

            if (SessionID != null && path.startsWith(URLUtil.getDomainName())) {
                conn.setRequestProperty("cookie", SessionID);
            }

            if (conn.getResponseCode() == 200) {
                // IOUtil.read also closes the response streams.
                return IOUtil.read(conn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * 得到网络Bitmap图片
     */
    public static Bitmap getHttpBitmap(String url) {
        URL myFileURL;
        Bitmap bitmap = null;
        try {
            // Unlike getImage, sends no cookie and checks no status code. An error status makes
            // getInputStream throw, and any exception leaves bitmap null.
            myFileURL = new URL(url);
            // 获得连接
            HttpURLConnection conn = (HttpURLConnection) myFileURL
                    .openConnection();
            // 设置连接超时时间
            conn.setConnectTimeout(conntimeout);
            conn.setRequestMethod("GET");
            // 连接设置获得数据流
            conn.setDoInput(true);
            // 不使用缓存
            conn.setUseCaches(false);
            // 得到数据流
            InputStream is = conn.getInputStream();
            // 解析得到图片
            bitmap = BitmapFactory.decodeStream(is);
            // 关闭数据流
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 如果缓存中不存在图片,从服务器上获取图片
     *
     * @param context
     * @param url
     * @return
     */
    public static Bitmap getBitmap(Context context, String url) {
        Bitmap bitmap = null;
        // url is appended directly to the cache path, e.g. the cache directory plus "/img/a.png".
        // The same string is later appended to the domain name for the download.
        File file = new File(context.getCacheDir().getPath() + url);
        try {
            if (file != null && file.exists()) {
                FileInputStream in = new FileInputStream(context.getCacheDir()
                        .getPath()
                        + url);
                bitmap = BitmapFactory.decodeStream(in);
            } else {
                // Needs context to be an Activity whose Application is MyApplication. Otherwise
                // the cast throws, the outer catch logs it, and the method returns null.
                Activity activity=(Activity)context;
                MyApplication application=(MyApplication)activity.getApplication();
                String imageUrl=URLUtil.getDomainName();
                byte[] bt = getImage(imageUrl+url,application.getSessionId());
                // Only a non-empty download is written to the cache. Empty or null data leaves no
                // file, so the reopen below throws and the method returns null.
                if ((bt != null) && (bt.length > 0)) {
                    try {
                        FileUtil.copyfile(bt, file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Decodes from the file just written rather than from the bytes, so a failed copy
                // also ends in a null result.
                FileInputStream in2 = new FileInputStream(context.getCacheDir()
                        .getPath()
                        + url);
                bitmap = BitmapFactory.decodeStream(in2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
