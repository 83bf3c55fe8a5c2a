package com.garmedex.scale;

/**
 * 包含了Trans的Activity继承这个
 */

public abstract class BaseTranActivity extends BaseActivity{
}
