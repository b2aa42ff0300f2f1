/*
 * Produces JSON strings from a fixed set of message fields: build() hands out an empty
 * UnityMsgJson, its chained setters fill it, and create() serialises it with Gson.
 */
package com.ZaldaTo.rec;

import com.google.gson.Gson;

public class UnityMsgJsonBuiler {
    /**
     * Non-static inner class with a private constructor, so instances are only obtained through an
     * outer instance's build().
     */
    public class UnityMsgJson {
        private String videoId;
        private int errCode;
        private String errMsg;
        private float progress;
        private String shareUrl;
        private int seconds;

        private UnityMsgJson() {}

        public UnityMsgJson setVideoId(String videoId) {
            this.videoId = videoId;
            return UnityMsgJson.this;
        }

        public UnityMsgJson setErrCode(int errCode) {
            this.errCode = errCode;
            return UnityMsgJson.this;
        }

        public UnityMsgJson setProgress(float progress) {
            this.progress = progress;
            return UnityMsgJson.this;
        }

        public UnityMsgJson setErrMsg(String errMsg) {
            this.errMsg = errMsg;
            return UnityMsgJson.this;
        }

        public UnityMsgJson setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
            return UnityMsgJson.this;
        }

        public UnityMsgJson setSeconds(int seconds) {
            this.seconds = seconds;
            return UnityMsgJson.this;
        }

        /**
         * Gson writes the fields by name; numeric fields never set appear as 0, and null strings
         * are left out by Gson's default settings.
         */
        public String create() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }
    
    public UnityMsgJson build() {
        
        return new UnityMsgJson();
    }
}
