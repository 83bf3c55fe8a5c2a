/*
 * Single no-argument hook, with no result, for telling a listener to change its UI.
 */
package com.garmedex.scale.imp;

public interface UIChangeListener {
    public void changeUI();
}
