/*
 * Callbacks for the upload and download results that PendingDataStateReceiver decodes.
 */
package com.brilemex.llegando.broadcastreceivers;

public interface PendingDataListener {

    void onSuccess(boolean network);

    void onFailure();

    void onDownloadSuccess();

    void onDownloadFailure();
}
