package com.garmedex.scale;

import android.view.View;

/**
 * Abstract activity base that holds a placeholder view and an empty group-layout hook.
 */
public abstract class CreateOrAddGroupFun extends BaseActivity {
	
	public View rlHolder;//占位View
    
	public void initGroupLayout(){
	}
}
