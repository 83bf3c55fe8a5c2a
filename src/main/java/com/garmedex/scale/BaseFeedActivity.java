/*
 * Gives feed activities one shared SoundPlayer, an int type_menu field and the integer menu codes
 * 1 to 3 in TYPE_MENU.
 */
package com.garmedex.scale;

import com.garmedex.scale.recorder.SoundPlayer;

/**
 * 文件描述：定义feed的基础
 */

public abstract class BaseFeedActivity extends CheckVersionActivity{

    public SoundPlayer soundPlayer = new SoundPlayer();
    public int type_menu;

    public static final class TYPE_MENU{
        public static final int COMMENT_CAN_DELETE = 1;
        public static final int COMMENT_NO_DELETE = 2;
        public static final int LOGOUT = 3;
    }

}
