package com.garmedex.scale.config;

/**
 * Screen metrics and app version, filled in by FamilleApplication at start.
 */
public class CONSTANTS {
	/** 屏幕宽 (px) */
	public static int SCREEN_WIDTH;
	/** 屏幕高 (px) */
	public static int SCREEN_HEIGHT;
	/** 状态栏高 (px), 取不到时为 0 */
	public static int BAR_HEIGHT;
	/** 二维码边距 (px) */
	public static int QR_CODE_MARGIN;
	/** 当前版本名 */
	public static String APP_VERSION = "";
}
