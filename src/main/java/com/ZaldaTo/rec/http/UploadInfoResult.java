/*
 * Unwraps the UploadInfo payload of a Result reply, giving null, 0 or an empty string in place of
 * each field when the payload is absent.
 */
package com.ZaldaTo.rec.http;

import java.util.ArrayList;

public class UploadInfoResult extends Result<UploadInfo> {
    // 返回分段信息
    public ArrayList<String> getChunks() {
        UploadInfo uploadInfo = getResult_data();
        return (uploadInfo == null) ? null : uploadInfo.getChunks();
    }
    // 判断有没有使用七牛的标准
    public int useQiniu() {
        UploadInfo uploadInfo = getResult_data();
        // Parses the switch string, so "1" gives 1; a payload whose switch is null or not a number
        // throws NumberFormatException rather than returning 0.
        return (uploadInfo == null) ? 0 : Integer.valueOf(uploadInfo.getQiniu_switch());
    }
    // 返回七牛的Token
    public String getQiniuToken() {
        UploadInfo uploadInfo = getResult_data();
        return (uploadInfo == null) ? "" : uploadInfo.getQiniu_token();
    }
}
