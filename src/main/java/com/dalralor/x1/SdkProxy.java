/*
 * Forwards the game's platform calls to one Sdk implementation chosen at run time. init reads the
 * class name from the application's sdk_interface_class meta-data and creates the class by
 * reflection. It stores the proxy in a static singleton, so init must run before getInstance is
 * used. Most methods delegate directly, while login, charge, openUserCenter and prepareForRelogin
 * post to a Handler. Without a built-in version check, defaultCheckVersion fetches a version file;
 * an update then passes through a confirm dialog, a resumable download, an MD5 check and an
 * install followed by process exit.
 */
package com.dalralor.x1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SdkProxy {

    public static SdkProxy getInstance() {
        // This is null until init has run.
        return sInstance;
    }

    public int getPlatformId() {
        return mImpl.getPlatformId();
    }

    public static void init(Handler h) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = GameInfo.getCurrentActivity().getPackageManager().
                    getApplicationInfo(GameInfo.getCurrentActivity().getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without the ApplicationInfo there is no SDK class name to load, so the process
            // exits.
            System.exit(1);
        }

        String sdkInterfaceClassName = appInfo.metaData.getString("sdk_interface_class");
        sInstance = new SdkProxy();
        sInstance.initWith(sdkInterfaceClassName, h);
    }

    public boolean initWith(String sdkInterfaceClassName, Handler h) {
        boolean result = false;
        try {
            // The named class needs a public no-argument constructor; any failure in lookup,
            // construction or Sdk.init is caught and returned as false.
            Class<?> sdkInterfaceClass = Class.forName(sdkInterfaceClassName);
            Constructor<?> defaultCtor = sdkInterfaceClass.getConstructor();
            mImpl = (Sdk) defaultCtor.newInstance();
            result = mImpl.init(h);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public void onResume() {
        mImpl.onResume();
    }

    public void onStart() {
        mImpl.onStart();
    }

    public void onRestart() {
        mImpl.onRestart();
    }

    public void onStop() {
        mImpl.onStop();
    }

    public void onPause() {
        mImpl.onPause();
    }

    public void onDestroy() {
        mImpl.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mImpl.onActivityResult(requestCode, resultCode, data);
    }

    public void checkVersion(final Handler h) {
        // An SDK with its own update check answers h itself; otherwise the URL it returns is
        // fetched and parsed by defaultCheckVersion.
        if (mImpl.hasVersionUpdate()) {
            mImpl.checkVersion(h);
        } else {
            defaultCheckVersion(mImpl.getVersionUpdateUrl(), h);
        }
    }

    public void login(final Handler h) {
        Log.d("x1", "call login");
        // mImpl.login runs on h's thread one second after this call returns.
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                 mImpl.login(h);
            }
        }, 1000);
    }

    public void charge(final String arg) {
        // The call is posted to the X1 activity's handler, so the SDK runs on that handler's
        // thread instead of the caller's.
        X1.theActivity().getHandler().post(new Runnable() {

            @Override
            public void run() {
                mImpl.charge(arg);
            }
        });
    }

    public boolean hasUserCenter() {
        return mImpl.hasUserCenter();
    }

    public void openUserCenter() {
        // Nothing happens when the SDK has no user center.
        if (mImpl.hasUserCenter()) {
            X1.theActivity().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    mImpl.openUserCenter();
                }
            });
        }
    }

    public String getResourceUrl() {
        return mImpl.getResourceUrl();
    }

    public boolean canBackToLogin() {
        return mImpl.canBackToLogin();
    }

    public void prepareForRelogin() {
        X1.theActivity().getHandler().post(new Runnable() {

            @Override
            public void run() {
                mImpl.prepareForRelogin();
            }
        });
    }

    public String getServerListUrl() {
        return mImpl.getServerListUrl();
    }

    private Map<String, String> parseEventArg(String arg) {
        Map<String, String> result = new HashMap<String, String>();
        // Example: "uid=7&name=p1" gives {uid=7, name=p1}. A token with no '=' or with two, such
        // as "x" or "a=b=c", is logged and dropped, and so is "a=", because split discards the
        // trailing empty value. A repeated key overwrites the earlier one.
        String[] tokens = arg.split("&");
        for (String t : tokens) {
            String[] field = t.split("=");
            if (field.length != 2) {
                Log.e("x1", "parseEventArg error: " + t);
            } else {
                result.put(field[0], field[1]);
            }
        }

        return result;
    }

    public void onEvent(String eventName, String arg) {
        Map<String, String> d = null;

        // Enter-game and create-role events need a numeric server_id plus uid and name, which are
        // copied into GameInfo before the SDK hook runs. Integer.parseInt throws
        // NumberFormatException on a missing or non-numeric value.
        if (eventName.equals("EVENT_ENTER_GAME")) {
            d = parseEventArg(arg);
            int zoneId = Integer.parseInt(d.get("server_id"));
            GameInfo.setServerId(zoneId);
            GameInfo.setUid(d.get("uid"));
            GameInfo.setPlayerName(d.get("name"));
            mImpl.onLoginToGame(zoneId, d);
        } else if (eventName.equals("EVENT_CREATE_ROLE")) {
            d = parseEventArg(arg);
            int zoneId = Integer.parseInt(d.get("server_id"));
            GameInfo.setServerId(zoneId);
            GameInfo.setUid(d.get("uid"));
            GameInfo.setPlayerName(d.get("name"));
            mImpl.onCreateRole(zoneId, d);
        } else if (eventName.equals("EVENT_LEVEL_CHANGED")) {
            d = parseEventArg(arg);
            int level = Integer.parseInt(d.get("level"));
            mImpl.onLevelChanged(level);
        } else if (eventName.equals("EVENT_NAME_CHANGED")) {
            d = parseEventArg(arg);
            GameInfo.setPlayerName(d.get("name"));
            mImpl.onNameChanged(d.get("name"));
        } else if (eventName.equals("EVENT_CHARGE_RECEIVED")) {
            d = parseEventArg(arg);
            int coins = Integer.parseInt(d.get("gold"));
            mImpl.onChargeReceived(coins);
        } else  {
            // Any other event name is passed to Sdk.onEvent with its parsed arguments.
            Log.i("x1", "unknown event: " + eventName + ", " + arg);
            d = parseEventArg(arg);
            mImpl.onEvent(eventName, d);
        }

    }

    private void defaultCheckVersion(final String url, final Handler h) {
        NetUtil.asyncHttpGet(url, new NetUtil.HttpGetResultListener() {

            @Override
            public void onResult(String data) {
                Message msg = h.obtainMessage();
                msg.what = Sdk.kCheckVersion;

                // A failed request (null body) is reported as kVersionUpToDate.
                if (data == null) {
                    msg.arg1 = Sdk.kVersionUpToDate;
                    h.sendMessage(msg);
                } else {
                    // parse version file
                    String[] fields = data.split("&");
                    // Fields are read by position, using the text after '=': a body such as
                    // "ver=12&url=...&md5=..." gives version 12, a download URL and a checksum.
                    // Fewer than three fields counts as up to date.
                    if (fields.length < 3) {
                        msg.arg1 = Sdk.kVersionUpToDate;
                        h.sendMessage(msg);
                    } else {
                        // A non-numeric version leaves 0, which is not above any non-negative
                        // installed version code, so the result is up to date.
                        int version = 0;
                        try {
                            version = Integer.parseInt(fields[0].split("=")[1]);
                        } catch(NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Example: with installed version code 11, a file version of 12 leads to
                        // the download prompt, while 11 or less reports kVersionUpToDate.
                        if (version <= GameInfo.getVersionCode()) {
                            msg.arg1 = Sdk.kVersionUpToDate;
                            h.sendMessage(msg);
                        } else {
                            String url = fields[1].split("=")[1];
                            // trim removes trailing whitespace such as a final newline, because
                            // the checksum becomes a file name and is later compared with an MD5
                            // string.
                            String cksum = fields[2].split("=")[1].trim();
                            downloadApk(url, cksum, h);
                        }
                    }
                }
            }
        });
    }

    private void downloadApk(final String url, final String cksum, final Handler h) {
        new AlertDialog.Builder(GameInfo.getCurrentActivity())
        .setTitle(R.string.new_version_title)
        .setMessage(R.string.new_version_msg)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming sends no message; the outcome is install and exit, a fatal exit, or
                // the retry dialog in AsyncDownloadApkTask.
                doDownloadApk(url, cksum, h);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining tells h that a newer version exists but was not installed.
                Message msg = h.obtainMessage();
                msg.what = Sdk.kCheckVersion;
                msg.arg1 = Sdk.kNewVersionAvailable;
                h.sendMessage(msg);                
            }
        })
        .show();
    }

    protected void doDownloadApk(String url, String cksum, Handler h) {
        new AsyncDownloadApkTask(url, cksum, h).execute();
    }

    private static boolean isDirectChildOf(File dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            // Canonical paths resolve ".." and symlinks, so a checksum such as "../x" or "a/b"
            // gives a parent other than the resource directory and is rejected; an IOException
            // also rejects.
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static SdkProxy sInstance = null;
    /**
     * Set by initWith; every delegating method dereferences it.
     */
    private Sdk mImpl;

    private class AsyncDownloadApkTask extends AsyncTask<Object, Long, Integer> {
        /**
         * These are doInBackground's outcomes: kFatalError ends the app after a dialog, while kOk
         * and kFailed both go on to the MD5 check.
         */
        private static final int kOk = 0;
        private static final int kFailed = 1;
        private static final int kFatalError = 2;

        private ProgressDialog mProgressDialog;

        private String mURL;
        private String mCksum;
        private Handler mHandler;

        public AsyncDownloadApkTask(String url, String cksum, Handler h) {
            mURL = url;
            mCksum = cksum;
            mHandler = h;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(GameInfo.getCurrentActivity());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);            
            mProgressDialog.setTitle(R.string.update_apk);
            // The dialog cannot be cancelled, so it stays up until the download ends.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Object... args) {
            URL u;
            try {
                u = new URL(mURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return kFatalError;
            }

            // The file is named after the expected checksum, so a later download with the same
            // checksum can resume from a file left in place. An empty checksum, or one that
            // escapes the resource directory, is fatal.
            File f = new File(FileUtil.getResourceDir() + "/" + mCksum);
            if (mCksum.length() == 0
                    || !isDirectChildOf(new File(FileUtil.getResourceDir() + "/"), f)) {
                return kFatalError;
            }
            boolean r = NetUtil.httpDownload(u, f, new NetUtil.HttpDownloadProgressListener() {
                @Override
                public void onProgressUpdate(long downloaded, long total) {
                    // publishProgress hands both longs to onProgressUpdate on the UI thread.
                    publishProgress(downloaded, total);
                }
            });

            return r ? kOk : kFailed;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Example: 3,145,728 of 6,291,456 bytes gives 50. The product is computed as a long,
            // and a total of -1 or 0 shows 0.
            int percentage = values[1] > 0 ? (int)(values[0] * 100 / values[1]) : 0;
            mProgressDialog.setProgress(percentage);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == kFatalError) {
                new AlertDialog.Builder(GameInfo.getCurrentActivity())
                .setMessage(R.string.download_fatal_error)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GameInfo.getCurrentActivity().finish();
                        System.exit(1);
                    }
                })
                .show();
            } else {
                String fileName = FileUtil.getResourceDir() + "/" + mCksum;
                // kOk and kFailed are judged by the file's contents alone: a matching MD5 installs
                // the APK and exits, and a mismatch deletes the file so the next attempt starts
                // from zero.
                if (FileUtil.md5DigestOf(fileName, null).equals(mCksum)) {
                    FileUtil.installApk(fileName);
                    GameInfo.getCurrentActivity().finish();
                    System.exit(0);
                } else {
                    new File(fileName).delete();
                    new AlertDialog.Builder(GameInfo.getCurrentActivity())
                    .setMessage(R.string.notify_download_error)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry creates a new task with the same URL, checksum and
                                // handler, because an AsyncTask runs only once.
                                doDownloadApk(mURL, mCksum, mHandler);
                            }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Giving up reports kNewVersionAvailable to the original handler, just
                            // as declining the first prompt does.
                            Message msg = mHandler.obtainMessage();
                            msg.what = Sdk.kCheckVersion;
                            msg.arg1 = Sdk.kNewVersionAvailable;
                            mHandler.sendMessage(msg);                
                        }
                    })
                    .show();
                }
            }
        }
    }
}
