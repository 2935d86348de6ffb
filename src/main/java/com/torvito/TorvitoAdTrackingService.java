/*
 * Reports an app install at most once per device. Each start asks AdUtils to load, and its onload
 * callback runs onInstall, which checks a private preference flag. If the flag is unset, a
 * background task POSTs the device fields from DeviceInfo.toArray("track") joined with "&" to the
 * tracking URL, and sets the flag only on HTTP 200. In every case the service then stops itself
 * using the latest start id.
 */
package com.torvito;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorvitoAdTrackingService extends Service {
    private static final String TAG = "Torvito";
    private static String mTrackUrl = "https://www.tracking.example/track_install/?os=android";
    /**
     * Boolean flag in the "TorvitoAdFile" preferences marking that the install was reported.
     */
    private static final String TRACK_KEY = "TORVITO_INSTALLED";

    public TorvitoAdTrackingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Overwritten by each start, so stopSelf(mStartId) stops the service only if no later start
     * has arrived.
     */
    private int mStartId;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        AdUtils utils = new AdUtils(){
            @Override
            public void onload() {
                onInstall();
            }
        };
        utils.request(this);
        // If the process dies before stopSelf, the system restarts the service with the same
        // intent and the check runs again.
        return START_REDELIVER_INTENT;
    }

    private void onInstall() {
        final SharedPreferences sharedPref =
                getSharedPreferences("TorvitoAdFile", Context.MODE_PRIVATE);
        boolean alreadyTrack = sharedPref.getBoolean(TRACK_KEY, false);
        if (alreadyTrack) {
            close();
            return;
        }

        AsyncTask<String, String, String> async = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(mTrackUrl);

                    conn = (HttpURLConnection) url.openConnection();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        conn.setUseCaches(false);
                    }
                    conn.setConnectTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    DeviceInfo info = AdUtils.getDeviceInfo();
                    StringBuilder sb = new StringBuilder();
                    // i counts entries so "&" goes before every value but the first; ["a=1","b=2"]
                    // becomes "a=1&b=2", and a null array sends an empty body.
                    int i=0;
                    String[] values = info.toArray("track");
                    if (values != null) {
                        for (String string : values){
                            if(i++>0)
                                sb.append("&");
                            sb.append(string);
                        }
                    }
                    writer.write(sb.toString());
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    // Any other code, or an exception, leaves the flag unset, so a later start
                    // retries the report.
                    if(responseCode == HttpURLConnection.HTTP_OK ) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(TRACK_KEY, true);
                        // commit writes synchronously, which is acceptable here because this runs
                        // on the background thread.
                        editor.commit();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
                return null;
            }

            @Override
            public void onPostExecute(String msg) {
                // Runs on the main thread after every attempt, since doInBackground catches all
                // exceptions.
                close();
            }
        };
        async.execute();
    }

    public void close(){
        stopSelf(mStartId);
    }
}
