/*
 * Closes whatever dialog DialogMrg holds each time a subclass activity pauses.
 */
package com.garmedex.scale;

import com.garmedex.scale.tools.DialogMrg;

/**
 * 如果需要显示dialog，则继承这个activity
 */

public abstract class BaseDialogActivity extends BaseActivity{

    @Override
    protected void onPause() {
        super.onPause();
        DialogMrg.getInstance().dismiss();
    }
}
