// Small replacement for Qiniu's old resumable-upload SDK, which no registry serves.
// Only the Block record the SDK uses to remember uploaded blocks is kept.
package com.qiniu.resumableio;

public class SliceUploadTask {

    /**
     * One uploaded block. The SDK matches blocks on their index alone, so only the index is kept;
     * the server context, length and host of the original are accepted and not stored.
     */
    public static class Block {
        private final int idx;

        public Block(int idx, String ctx, long length, String host) {
            this.idx = idx;
        }

        public int getIdx() {
            return idx;
        }
    }
}
