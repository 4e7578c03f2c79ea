/*
 * Callback told which key changed and whether a user caused the change.
 */
package com.evvera.upnp.common;

public interface ChangeListener {
    void onChanged(String key, boolean userTriggered);
}
