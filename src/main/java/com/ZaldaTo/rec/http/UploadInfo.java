/*
 * Holds the upload settings carried in a server reply: a list of chunk strings, a switch string
 * and a token string, set and read through plain accessors. checkQiniuSwitch reads the switch as a
 * flag.
 */
package com.ZaldaTo.rec.http;

import java.util.ArrayList;

/**
 * 七牛分块上传
 */
public class UploadInfo {
    // 分块信息
    private ArrayList<String> chunks;
    // 判断有没有使用七牛的标准
    private String qiniu_switch;	// 1则使用七牛
    // 七牛验证用Token
    private String qiniu_token;

    public void setChunks(ArrayList<String> chunks) {
        this.chunks = chunks;
    }

    public ArrayList<String> getChunks() {
        return chunks;
    }

    public String getQiniu_switch() {
        return qiniu_switch;
    }
    
    /**
     * Comparing from the literal side means a null switch gives false instead of throwing; only
     * the exact string "1" gives true, so "0", " 1" or null are all off.
     */
    public boolean checkQiniuSwitch() {
        return "1".equals(qiniu_switch);
    }

    public void setQiniu_switch(String qiniu_switch) {
        this.qiniu_switch = qiniu_switch;
    }

    public String getQiniu_token() {
        return qiniu_token;
    }

    public void setQiniu_token(String qiniu_token) {
        this.qiniu_token = qiniu_token;
    }
}
