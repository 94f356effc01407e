/*
 * Manages the app's network access: it reports whether Wi-Fi or mobile data is connected,
 * downloads a URL into a file with resume support, and fetches a URL's body as a string on an
 * AsyncTask. httpDownload first calls getRemoteFileSize, which sends its own GET only to read the
 * length. It compares that length with the bytes already on disk to decide whether to skip,
 * restart or resume with a Range request. Results come back through the two listener interfaces;
 * httpDownload blocks, while asyncHttpGet answers later on the UI thread.
 */
package com.dalralor.x1;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class NetUtil {

  /**
   * Connect timeout in milliseconds, used by both HttpURLConnection paths and by the
   * DefaultHttpClient in AsyncHttpGetTask.
   */
  private static final int kDefaultConnectionTimeout = 5000;

  public static final int kNetworkNone = 0;
  public static final int kNetworkWifi = 1;
  public static final int kNetwork3G = 2;

  public static int getNetworkStatus(Activity activity) {
    //
    // return value details:
    //   0: no available connection
    //   1: wifi
    //   2: 3g
    //
    ConnectivityManager cm = (ConnectivityManager) 
        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
      NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      // Wi-Fi is checked first, so when both Wi-Fi and mobile are connected the result is
      // kNetworkWifi.
      if (wifi != null && wifi.isConnected()) {
        return kNetworkWifi;
      }
  
      NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if (mobile != null && mobile.isConnected()) {
        return kNetwork3G;
      }
    }
    
    // no available connection.
    return kNetworkNone;
  }

  public static long getRemoteFileSize(URL url) {
    long length = -1;
    try {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(kDefaultConnectionTimeout);
      conn.setRequestMethod("GET");
      // getContentLength returns an int and gives -1 when the server sends no length or the length
      // exceeds Integer.MAX_VALUE; any exception also leaves -1.
      length = conn.getContentLength();
      conn.disconnect();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return length;
  }

  //
  // NOTE: This method block the calling thread.
  //
  public static boolean httpDownload(URL url, File toFile, HttpDownloadProgressListener listener) {
    try {
      long downloadedSize = 0;
      if (toFile.exists()) {
        downloadedSize = toFile.length();
      }
      long remoteFileSize = getRemoteFileSize(url);
      // With 1000 bytes on disk and a remote size of 5000 the code goes on to resume; exactly 5000
      // returns at once; more than 5000 restarts from zero. A remote size of -1 makes any existing
      // file, even an empty one, count as larger, so the file is deleted.
      if (downloadedSize > remoteFileSize) {
        // invalid, delete the file and download it again.
        toFile.delete();
        downloadedSize = 0;
      } else if (downloadedSize == remoteFileSize) {
        // download complete
        return true;
      }

      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(kDefaultConnectionTimeout);
      conn.setRequestMethod("GET");
      if (downloadedSize != 0) {
        // In the 1000-of-5000 case this sends bytes=1000-5000, so only the missing tail is
        // requested.
        conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-" + remoteFileSize);
      }

      InputStream is = conn.getInputStream();
      // A server that ignores Range replies 200 with the full body; resetting downloadedSize makes
      // the stream below overwrite the file instead of appending, and restarts the progress count
      // from zero.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
        // the server sent the whole file
        downloadedSize = 0;
      }
      OutputStream os = new BufferedOutputStream(new FileOutputStream(toFile, downloadedSize != 0));
      try {
        byte[] buf = new byte[8192];
        int readCount;
        int chunks = 0;
        while ((readCount = is.read(buf)) != -1) {
          os.write(buf, 0, readCount);

          downloadedSize += readCount;
          // Each read returns at most 8192 bytes, so the listener is called once every 16 reads,
          // that is, at most once per 128 KiB.
          if (++chunks % 16 == 0) {
            listener.onProgressUpdate(downloadedSize, remoteFileSize);
          }
        }
      } finally {
        is.close();
        os.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  //
  // Asynchronized HTTP GET
  //
  public interface HttpGetResultListener {
    public void onResult(String result);
  }

  /**
   * AsyncTask.execute must be called on the UI thread.
   */
  public static void asyncHttpGet(String url, HttpGetResultListener listener) {
    new AsyncHttpGetTask(listener).execute(url);
  }

  private static class AsyncHttpGetTask extends AsyncTask<String, Object, String> {

    private HttpGetResultListener mListener;
    
    public AsyncHttpGetTask(HttpGetResultListener listener) {
      mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
      String url = params[0];
      // result stays null on a non-200 status or on any exception; onPostExecute passes it to the
      // listener on the UI thread in either case.
      String result = null;
      try {
        HttpGet httpRequest = new HttpGet(url);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(
            CoreConnectionPNames.CONNECTION_TIMEOUT, kDefaultConnectionTimeout);
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
          result = EntityUtils.toString(httpResponse.getEntity());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
       
      return result;
    }

    @Override
    protected void onPostExecute(String result) {
      mListener.onResult(result);
    }
  }

  public interface HttpDownloadProgressListener {
    public void onProgressUpdate(long downloaded, long total);
  }
}
