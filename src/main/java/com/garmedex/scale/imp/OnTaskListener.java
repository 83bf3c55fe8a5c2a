/*
 * Start and end hooks for a task, each given a View and an object.
 */
package com.garmedex.scale.imp;

import android.view.View;

public interface OnTaskListener {
    public void onPreExecute(View parentView, Object obj);
    public void onPostExecute(View parentView, Object obj);
}
