/*
 * Holds one video's metadata as a serializable bean that VideoDb fills from, and writes to, its
 * video table. Most fields are plain get/set pairs. The int status field starts at -1 and is
 * reached only through getShareType and setShareType, which VideoDb maps to the video_status
 * column. Equality and hashing use only the six fields the constructor takes, so two beans with
 * the same file data match even when their id, title, share link, new name, progress or status
 * differ.
 */
package com.ZaldaTo.rec;

import java.io.Serializable;

public class Video implements Serializable {
	/**
	 * Fixed so that serialized beans stay readable as long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = -3557567090879823210L;
	private String videoIconUrl;
	private String videoName;
	private String videoUrl;
	private long videoCreateTime;
	private long videoDuration;
	private long videoSize;
	private String videoTitle;
	private String videoDesc;
	private String videoShareUrl;
	private String videoId;
	private String videoNewName;
	private int uploadProgress;
	/**
	 * Starts at -1 so a bean that never got a status can be told from one set to 0;
	 * insertVideoFormSDCard stores this value as it is.
	 */
	private int status = -1;
    public Video() {
    }
    /**
     * Sets exactly the fields that equals and hashCode compare; every other field stays null, 0 or
     * -1 until its setter is called.
     */
    public Video(String videoIconUrl, String videoName, String videoUrl,
            long videoCreateTime, long videoDuration,
            long videoSize) {
        super();
        this.videoIconUrl = videoIconUrl;
        this.videoName = videoName;
        this.videoUrl = videoUrl;
        this.videoCreateTime = videoCreateTime;
        this.videoDuration = videoDuration;
        this.videoSize = videoSize;
    }

    public String getVideoIconUrl() {
        return videoIconUrl;
    }

    public void setVideoIconUrl(String videoIconUrl) {
        this.videoIconUrl = videoIconUrl;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public long getVideoCreateTime() {
        return videoCreateTime;
    }

    public void setVideoCreateTime(long videoCreateTime) {
        this.videoCreateTime = videoCreateTime;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

	public String getVideoTitle() {
		return videoTitle;
	}

	public void setVideoTitle(String videoTitle) {
		this.videoTitle = videoTitle;
	}

	public String getVideoDesc() {
		return videoDesc;
	}

	public void setVideoDesc(String videoDesc) {
		this.videoDesc = videoDesc;
	}

	public String getVideoShareUrl() {
		return videoShareUrl;
	}

	public void setVideoShareUrl(String videoShareUrl) {
		this.videoShareUrl = videoShareUrl;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public int getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(int uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	/**
	 * Returns the status field, not a separate share-type field; VideoDb reads and writes the
	 * video_status column through this pair.
	 */
	public int getShareType() {
		return status;
	}

	public void setShareType(int status) {
		this.status = status;
	}

	public String getVideoNewName() {
		return videoNewName;
	}

	public void setVideoNewName(String videoNewName) {
		this.videoNewName = videoNewName;
	}

	@Override
	public int hashCode() {
		// Combines the same six fields that equals checks in the usual multiply-by-31 chain. Each
		// long is folded to an int by XOR of its high and low halves, so a size of 5 contributes
		// 5, and a null string contributes 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (videoCreateTime ^ (videoCreateTime >>> 32));
		result = prime * result + (int) (videoDuration ^ (videoDuration >>> 32));
		result = prime * result + ((videoIconUrl == null) ? 0 : videoIconUrl.hashCode());
		result = prime * result + ((videoName == null) ? 0 : videoName.hashCode());
		result = prime * result + (int) (videoSize ^ (videoSize >>> 32));
		result = prime * result + ((videoUrl == null) ? 0 : videoUrl.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// Requires the exact same runtime class, then compares time, duration and size by value
		// and the three strings with null equal only to null, matching hashCode.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Video other = (Video) obj;
		if (videoCreateTime != other.videoCreateTime)
			return false;
		if (videoDuration != other.videoDuration)
			return false;
		if (videoIconUrl == null) {
			if (other.videoIconUrl != null)
				return false;
		} else if (!videoIconUrl.equals(other.videoIconUrl))
			return false;
		if (videoName == null) {
			if (other.videoName != null)
				return false;
		} else if (!videoName.equals(other.videoName))
			return false;
		if (videoSize != other.videoSize)
			return false;
		if (videoUrl == null) {
			if (other.videoUrl != null)
				return false;
		} else if (!videoUrl.equals(other.videoUrl))
			return false;
		return true;
	}
	@Override
	public String toString() {
		// Leaves out id, title, description, share URL, progress and status, so log lines show
		// only file data and the new name.
		return "Video [videoIconUrl=" + videoIconUrl + ", videoName="
				+ videoName + ", videoUrl=" + videoUrl + ", videoCreateTime="
				+ videoCreateTime + ", videoDuration=" + videoDuration
				+ ", videoSize=" + videoSize + ", videoNewName=" + videoNewName
				+ "]";
	}
}
