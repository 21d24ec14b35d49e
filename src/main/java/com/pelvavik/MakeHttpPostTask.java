/*
 * Sends a POST request off the UI thread. doInBackground writes params[1] as UTF-8 to the URL
 * params[0], reads the whole reply into memory and returns it decoded as UTF-8. On any exception
 * it logs an error under tag HTTP and returns null. onPostExecute then logs the result, null
 * included, under the same tag on the UI thread. The connection is disconnected on both paths.
 */
package com.pelvavik;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts params[1] to the url params[0] in the background and reads the reply.
 */
public class MakeHttpPostTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // The body goes out as raw UTF-8 bytes, and no Content-Type is set here.
            out.write(params[1].getBytes("UTF-8"));
            out.close();

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                reply.write(buffer, 0, n);
            in.close();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            // The message holds the full URL, port included; OtherJobsTest finds a failed post by
            // searching the HTTP error logs for its port.
            Log.e("HTTP", "MakeHttpPost " + params[0] + ": " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("HTTP", "MakeHttpPost reply: " + result);
    }
}
