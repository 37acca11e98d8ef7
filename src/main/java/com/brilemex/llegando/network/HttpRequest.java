package com.brilemex.llegando.network;

import android.os.AsyncTask;
import android.util.Base64;

import com.brilemex.llegando.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * One HTTP request run off the main thread. A 2xx answer goes to onRequestComplete with its body,
 * any other status to onError with the body and status, and a failed connection to onError with
 * the exception message and code 0. The listener is called on the main thread.
 */
public class HttpRequest extends AsyncTask<Void, Void, String> {

    private final String method;
    private final String url;
    private final HttpRequestListener listener;
    private final String type;
    private String authorization;
    private int code;

    public HttpRequest(String method, String url, HttpRequestListener listener, String type) {
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.type = type;
    }

    /**
     * HTTP Basic authentication for this request.
     */
    public void setAuthParams(String user, String password) {
        String credentials = user + ":" + password;
        authorization = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.toUpperCase());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            code = connection.getResponseCode();
            InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                body = scanner.hasNext() ? scanner.next() : "";
                in.close();
            }
            connection.disconnect();
            return body;
        } catch (IOException e) {
            Util.log("HTTP", method + " " + url + " failed: " + e.getMessage());
            code = 0;
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String body) {
        if (code >= 200 && code < 300) {
            listener.onRequestComplete(body, type);
        } else {
            listener.onError(body, code, type);
        }
    }
}
