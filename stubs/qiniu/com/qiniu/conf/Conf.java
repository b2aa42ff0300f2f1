// Small replacement for Qiniu's old resumable-upload SDK, which no registry serves.
// Only the chunk size the SDK reads is kept.
package com.qiniu.conf;

public class Conf {
    /** Size of one uploaded chunk in bytes. */
    public static int CHUNK_SIZE = 256 * 1024;
}
