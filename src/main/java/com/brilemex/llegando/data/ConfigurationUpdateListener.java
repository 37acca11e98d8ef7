package com.brilemex.llegando.data;

/**
 * Told when SessionData.checkForConfigurationUpdates has ended, whether or not the server
 * answered; configChanges is true when the stored configuration changed.
 */
public interface ConfigurationUpdateListener {

    void onConfigurationUpdate(boolean configChanges);
}
