// Small replacement for Qiniu's old resumable-upload SDK, which no registry serves.
// Holds the HTTP status and body of one chunk upload.
package com.qiniu.rs;

public class ChunkUploadCallRet {
    private final int statusCode;
    private final String response;

    public ChunkUploadCallRet(int statusCode, String response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    /** True for HTTP 200. */
    public boolean isOk() {
        return statusCode == 200;
    }

    public String getResponse() {
        return response;
    }
}
