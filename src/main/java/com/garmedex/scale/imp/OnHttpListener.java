/*
 * Callback with a before-load step and with success and error results, each tied to a View.
 */
package com.garmedex.scale.imp;

import android.view.View;

import com.garmedex.scale.model.Respond;

public interface OnHttpListener {
    public void beforeLoad(View view);
    public void loadSuccess(View view, Respond respond);
    public void loadError(View view, Respond respond);
}
