package com.brilemex.llegando.network;

/**
 * Receives the answer of an HttpRequest on the main thread. code 0 means there was no answer
 * (offline or connection refused).
 */
public interface HttpRequestListener {

    void onRequestComplete(String result, String type);

    void onError(String error, int code, String type);
}
