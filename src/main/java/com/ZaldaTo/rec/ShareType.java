/*
 * Upload state of a video; value() gives the stored code, 0 through 6.
 */
package com.ZaldaTo.rec;

/**
 * 视频的分享状态，value() 是存进数据库的值。
 */
public enum ShareType {
    UNKNOW(0), PREING(1), PREPARED(2), STARTUPLOAD(3), PAUSE(4), FINISH(5), ERROR(6);

    private final int value;

    ShareType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
