/*
 * Reads and writes rows of the single video table, turning Video beans into ContentValues and
 * cursor rows back into beans. Every method gets the database from the shared VideoDbHelper
 * singleton and keeps it in the db field, which later calls reuse. Most rows are matched by
 * video_id, but a screen recording goes through two steps. insertVideoFromRecord adds a row when
 * recording starts, and updateDbWithRecorded finds that row by video_name when recording ends and
 * fills in its id, thumbnail, time, duration, size and status. Only the two insert paths catch
 * database errors.
 */
package com.ZaldaTo.rec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoDb {
	private static final String TAG = VideoDb.class.getSimpleName();
	public static final String DATABASE_TABLE = "video";
	public static final String VIDEO_ID = "video_id";
	public static final String VIDEO_NAME = "video_name";
	public static final String VIDEO_PATH = "video_path";
	public static final String VIDEO_ICON_URL = "video_icon_url";
	public static final String VIDEO_CREATE_TIME = "video_create_time";
	public static final String VIDEO_DURATION = "video_duration";
	public static final String VIDEO_SIZE = "video_size";
	public static final String IS_UPLOADING = "is_uploading";
	/**
	 * Spelled as the schema in VideoDbHelper.onCreate creates it; changing the spelling here alone
	 * would break every read and write of upload progress.
	 */
	public static final String VIDEO_UPLOAD_PROGRESS = "video_upload_pregress";
	public static final String IS_RENAME = "is_rename";
	public static final String VIDEO_NEW_NAME = "video_new_name";
	public static final String VIDEO_TITLE = "video_title";
	public static final String VIDEO_DESC = "video_desc";
	public static final String VIDEO_SHARE_PATH = "video_share_path";
	/**
	 * Per the schema, 0 marks a video imported from storage, 1 a hand recording and 2 an auto
	 * recording; the methods below write these codes as strings.
	 */
	public static final String VIDEO_SOURCE = "video_source";
	public static final String VIDEO_STATUS = "video_status";
	private VideoDbHelper helper;
	/**
	 * Holds the last database handle any method opened; deleteDbByPath uses it directly and relies
	 * on isExistByPath having just set it.
	 */
	private SQLiteDatabase db;
    public VideoDb(Context ctx) {
		// Takes the process-wide helper, so all VideoDb instances share one database until closeDb
		// closes it.
		this.helper = VideoDbHelper.getInstance(ctx);
	}

    /**操作数据库的帮助类
	 * @param context
	 * @return
	 */
	public VideoDbHelper getVideoDbHelper(Context context) {
        // Builds a helper only when the field is null; otherwise the given context is ignored.
        if(null == helper){
            helper = VideoDbHelper.getInstance(context);
        }
        return helper;
    }
	
	/**从sd卡导入视频文件，录屏的视频
	 * @param videoBean
	 */
	public void insertVideoFormSDCard(Video videoBean) {
		db = helper.getReadableDatabase();
		ContentValues insertValues = new ContentValues();
		// Copies the bean's own id and file metadata, while progress, the rename flag and the text
		// fields start at defaults for later updates to fill.
		insertValues.put(VIDEO_ID, videoBean.getVideoId());
		insertValues.put(VIDEO_NAME, videoBean.getVideoName());
		insertValues.put(VIDEO_PATH, videoBean.getVideoUrl());
		insertValues.put(VIDEO_ICON_URL, videoBean.getVideoIconUrl());
		insertValues.put(VIDEO_CREATE_TIME, videoBean.getVideoCreateTime());
		insertValues.put(VIDEO_DURATION, videoBean.getVideoDuration());
		insertValues.put(VIDEO_SIZE, videoBean.getVideoSize());
		insertValues.put(IS_UPLOADING, "0");
		insertValues.put(VIDEO_UPLOAD_PROGRESS, "0");
		insertValues.put(IS_RENAME, "0");
		insertValues.put(VIDEO_NEW_NAME, "");
		insertValues.put(VIDEO_TITLE, "");
		insertValues.put(VIDEO_DESC, "");
		insertValues.put(VIDEO_SHARE_PATH, "");
		// Writes the bean's status as it stands, so a bean whose status was never set stores -1.
		insertValues.put(VIDEO_STATUS, videoBean.getShareType());
		insertValues.put(VIDEO_SOURCE, "0");
		try {
			// A failed insert is logged and swallowed, so the caller gets no signal and the row is
			// simply absent.
			db.insert(DATABASE_TABLE, null, insertValues);
		} catch (SQLiteException s) {
			s.printStackTrace();
			LogUtils.e(TAG, s.toString());
		}
	}
	
	/**
	 * 录屏开始时插入一条记录到数据库中
	 */
	public void insertVideoFromRecord(Video video){
		LogUtils.d("test","insertVideoFromRecord : video.name == " + video.getVideoName());
		db = helper.getReadableDatabase();
		ContentValues insertValues = new ContentValues();
		// Uses the creation time as a provisional video_id; updateDbWithRecorded replaces it later
		// and finds the row by name instead.
		insertValues.put(VIDEO_ID, video.getVideoCreateTime());
		insertValues.put(VIDEO_NAME, video.getVideoName());
		insertValues.put(VIDEO_PATH, video.getVideoUrl());
		// Metadata that is not known until recording ends is left empty here and filled in by
		// updateDbWithRecorded.
		insertValues.put(VIDEO_ICON_URL, "");
		insertValues.put(VIDEO_CREATE_TIME, "");
		insertValues.put(VIDEO_DURATION, "");
		insertValues.put(VIDEO_SIZE, "");
		insertValues.put(IS_UPLOADING, "0");
		insertValues.put(VIDEO_UPLOAD_PROGRESS, "0");
		insertValues.put(IS_RENAME, "0");
		insertValues.put(VIDEO_NEW_NAME, "");
		insertValues.put(VIDEO_TITLE, "");
		insertValues.put(VIDEO_DESC, "");
		insertValues.put(VIDEO_SHARE_PATH, "");
		insertValues.put(VIDEO_STATUS, "");
		insertValues.put(VIDEO_SOURCE, "2");
		try {
			db.insert(DATABASE_TABLE, null, insertValues);
		} catch (SQLiteException s) {
			s.printStackTrace();
			LogUtils.e(TAG, s.toString());
		}
	}

	/**根据视频ID从数据库中删除一条记录
	 * @param videoId
	 * @return 缩略图路径
	 */
	public String deleteDb(String videoId){
		LogUtils.d("test","deleteDb");
		// Stays null when the id is empty or has no row; otherwise the thumbnail path is read
		// before the delete, so the caller can still remove that file after the row is gone.
		String path = null;
		if(!TextUtils.isEmpty(videoId) && isExist(videoId)){
			db = helper.getReadableDatabase();
			path = quaryVideoIconPath(videoId);
			db.delete(DATABASE_TABLE, "video_id = ?", new String[] {videoId});
		}
		return path;
	}

	/**根据视频的路径删除一条记录
	 * @param videoPath
	 */
	public void deleteDbByPath(String videoPath){
		// The existence check runs first, which also opens db, so the delete below has a handle to
		// use.
		if(!TextUtils.isEmpty(videoPath) && isExistByPath(videoPath)){
			db.delete(DATABASE_TABLE, "video_path = ?", new String[] {videoPath});
		}
	}
	
	public void deleteVideo(Video videoBean){
		
	}
	
	/** 上传前更新标题和描述
	 * @param title
	 * @param desc
	 * @param videoId
	 */
	public void updateDbBeforeUpload(String title, String desc, String videoId){
		db = helper.getReadableDatabase();
		ContentValues upDateValues = new ContentValues();
		upDateValues.put(VIDEO_TITLE, title);
		upDateValues.put(VIDEO_DESC, desc);
		// Changes every row with this id; an id with no row changes nothing and raises no error.
		// The other update-by-id methods behave the same way.
		db.update(DATABASE_TABLE, upDateValues, "video_id = ?", new String[]{videoId});
	}
	
	/** 更新数据库分享链接字段
	 * @param shareUrl
	 * @param videoId
	 */
	public void updateDbForShareUrl(String shareUrl, String videoId){
		db = helper.getReadableDatabase();
		ContentValues upDateValues = new ContentValues();
		upDateValues.put(VIDEO_SHARE_PATH, shareUrl);
		db.update(DATABASE_TABLE, upDateValues, "video_id = ?", new String[]{videoId});
	}
	
	/**更新上传进度
	 * @param videoId
	 * @param progress
	 */
	public void updateDbWithUpload(String videoId, int progress){
		db = helper.getReadableDatabase();
		ContentValues upDateValues = new ContentValues();
		upDateValues.put(VIDEO_UPLOAD_PROGRESS, progress);
		db.update(DATABASE_TABLE, upDateValues, "video_id = ?", new String[]{videoId});
	}

	
	/**
	 * 录屏完成时更新数据库信息
	 */
	public void updateDbWithRecorded(Video video) {
		LogUtils.d("test", "updateDbWithRecorded : video.name == " + video.getVideoName());
		db = helper.getReadableDatabase();
		ContentValues upDateValues = new ContentValues();
		upDateValues.put(VIDEO_ID, video.getVideoId());
		upDateValues.put(VIDEO_ICON_URL, video.getVideoIconUrl());
		upDateValues.put(VIDEO_CREATE_TIME, video.getVideoCreateTime());
		upDateValues.put(VIDEO_DURATION, video.getVideoDuration());
		upDateValues.put(VIDEO_SIZE, video.getVideoSize());
		upDateValues.put(VIDEO_STATUS, video.getShareType());
		// Matches on name because the row from insertVideoFromRecord carries only a provisional
		// id. Every row with this name is updated, and the real video_id overwrites the
		// provisional one.
		db.update(DATABASE_TABLE, upDateValues, "video_name = ?", new String[]{video.getVideoName()});
	}
	
	/** 获取所有视频ID
	 * @return
	 */
	public List<String> quaryMd5(){
		db = helper.getReadableDatabase();
		// Collects one entry per row in table order, including duplicates and nulls; an empty
		// table gives an empty list.
		List<String> videosId = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select * from video",null);
		while(cursor.moveToNext()){
			String videoId = cursor.getString(cursor.getColumnIndex(VIDEO_ID));
			videosId.add(videoId);
		}
		cursor.close();
		return videosId;
	}
	
    public List<String> quaryVideoNames(){
        db = helper.getReadableDatabase();
        List<String> videoNames = new ArrayList();
        Cursor cursor = db.rawQuery("select * from video",null);
        while(cursor.moveToNext()){
            String videoName = cursor.getString(cursor.getColumnIndex(VIDEO_NAME));
            videoNames.add(videoName);
        }
        cursor.close();
        LogUtils.d("test"," videosNames == " + videoNames + ", videoNames.size == " + videoNames.size());
        return videoNames;
    }
	
    public List<String> quaryVideoUrls(){
        db = helper.getReadableDatabase();
        List<String> videoPaths = new ArrayList();
        Cursor cursor = db.rawQuery("select * from video",null);
        while(cursor.moveToNext()){
            String videoPath = cursor.getString(cursor.getColumnIndex(VIDEO_PATH));
            videoPaths.add(videoPath);
        }
        cursor.close();
        return videoPaths;
    }
	
	/** 查询上传进度
	 * @param videoId
	 * @return
	 */
	public int quaryVideoUploadProgress(String videoId){
		db = helper.getReadableDatabase();
		// Stays 0 when no row matches; if several rows share the id, the last one read wins.
		int progress = 0;
		Cursor cursor = db.rawQuery("select * from video where video_id=?", 
				new String[]{videoId});
		while(cursor.moveToNext()){
			progress = cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS));
			
		}
		cursor.close();
		return progress;
	}
	
	/** 重命名更新数据于数据库
	 * @param videoId
	 * @param newName
	 */
	public void updataVideoWithRename(String videoId, String newName){
		db = helper.getReadableDatabase();
		ContentValues upDateValues = new ContentValues();
		upDateValues.put(VIDEO_NEW_NAME, newName);
		// Sets the flag that quaryVideoName checks and moves the row to source 1, so it stops
		// counting as an auto recording in quaryVideoWithAutoRecord and deleteEarliestAutoVideo.
		upDateValues.put(IS_RENAME, "1");
		upDateValues.put(VIDEO_SOURCE, "1");
		db.update(DATABASE_TABLE, upDateValues, "video_id = ?", new String[]{videoId});
	}
	
	/** 查询数据库中是否存在给定的视频ID
	 * @param videoId
	 * @return
	 */
	public boolean isExist(String videoId){
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from video where video_id=?", 
				new String[]{videoId});
		boolean exist = cursor.moveToNext();
		cursor.close();
		return exist;
	}
	
	/** 查询数据库给定路径的视频是否存在
	 * @param videoPath
	 * @return
	 */
	private boolean isExistByPath(String videoPath){
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from video where video_path=?", 
				new String[]{videoPath});
		boolean exist = cursor.moveToNext();
		cursor.close();
		return exist;
	}
	
	/**根据ID查视频名称
	 * @param videoId
	 * @return
	 */
	public String quaryVideoName(String videoId){
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from video where video_id= ?", new String[]{videoId });
		String videoName = null;
		// Only the first matching row is read: is_rename 1 picks video_new_name, any other value
		// picks the original name, and no row gives null.
		if(cursor.moveToFirst()){
			int flag = cursor.getInt(cursor.getColumnIndex("is_rename"));
			if(flag == 1){
				videoName = cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME));
			}else {
				videoName = cursor.getString(cursor.getColumnIndex(VIDEO_NAME));
			}
		}
		cursor.close();
		return videoName;
	}
	
	/**标记为手动录制视频
	 * @param videoId
	 */
	public void updateVideoWithHandRecord(String videoId){
		db = helper.getReadableDatabase();
		ContentValues upDateValues = new ContentValues();
		upDateValues.put(VIDEO_SOURCE, "1");
		db.update(DATABASE_TABLE, upDateValues, "video_id = ?", new String[]{videoId});
	}
	
	/** 根据ID查缩略图路径
	 * @param videoId
	 * @return
	 */
	public String quaryVideoIconPath(String videoId){
		LogUtils.d("test", "quaryVideoIconPath");
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from video where video_id= ?", new String[]{videoId });
		String path = null;
		while(cursor.moveToNext()){
			path = cursor.getString(cursor.getColumnIndex(VIDEO_ICON_URL));
		}
		cursor.close();
		LogUtils.d("test", "path == " + path);
		return path;
	}
	
	/**查询自动录屏视频数量
	 * @return
	 */
	public long quaryVideoWithAutoRecord(){
		db = helper.getReadableDatabase();
		// Counts source 2 rows only; rows moved to source 1 by a rename or
		// updateVideoWithHandRecord no longer count.
		Cursor cursor = db.rawQuery("select * from video where video_source= ?", new String[]{"2"});
		long count = cursor.getCount();
		cursor.close();
		LogUtils.d("test", "db count === " + count);
		return count;
	}
	
	/** 删除最早的x个自动录屏视频记录
	 * @return 按创建时间排序的所有自动录屏视频路径
	 */
	public List<String> deleteEarliestAutoVideo(int x){
		db = helper.getReadableDatabase();
		// Rows come oldest first by video_create_time, so the first x paths collected are the ones
		// deleted below.
		Cursor cursor = db.rawQuery("select * from video where video_source= ? order by video_create_time", new String[]{"2"});
		List<String> videoPaths = new ArrayList();
		while(cursor.moveToNext()){
			String videoPath = cursor.getString(cursor.getColumnIndex(VIDEO_PATH));
			videoPaths.add(videoPath);
		}
		cursor.close();
		LogUtils.d("test", "videoPaths == " + videoPaths.size() + ", x == " + x);
		// The returned list always holds every path found, including any just deleted, so the
		// caller can remove the first x files itself.
		if(x <= 0){
			return videoPaths;
		}else{
			// get(i) needs x to be no larger than the number of rows found; for example, with 5
			// auto rows and x = 2 the two oldest rows are deleted and all 5 paths are returned.
			for(int i = 0; i < x; i++){
				db.delete(DATABASE_TABLE, "video_path = ?", new String[] {videoPaths.get(i)});
			}
		}
		return videoPaths;
	}
	
	public List<Video> quaryVideoForNative(int videoNum){
		db = helper.getReadableDatabase();
		List<Video> videos = new ArrayList<Video>();
		Cursor cursor;
		// A videoNum of 0 means no limit; otherwise only the newest videoNum rows come back, and
		// ties on creation time keep insertion order by _id.
		if(videoNum == 0){
			cursor= db.rawQuery("select * from video order by video_create_time DESC ,_id ASC", null);
		}else{
		cursor= db.rawQuery("select * from video order by video_create_time DESC ,_id ASC limit "+videoNum, null);
		}
		while(cursor.moveToNext()){
			Video videoBean = new Video();
			videoBean.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
			videoBean.setVideoName(cursor.getString(cursor.getColumnIndex(VIDEO_NAME)));
			videoBean.setVideoIconUrl(cursor.getString(cursor.getColumnIndex(VIDEO_ICON_URL)));
			videoBean.setVideoUrl(cursor.getString(cursor.getColumnIndex(VIDEO_PATH)));
			videoBean.setVideoDuration(cursor.getLong(cursor.getColumnIndex(VIDEO_DURATION)));
			videoBean.setVideoNewName(cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME)));
			videoBean.setVideoCreateTime(cursor.getLong(cursor.getColumnIndex(VIDEO_CREATE_TIME)));
			videoBean.setVideoSize(cursor.getLong(cursor.getColumnIndex(VIDEO_SIZE)));
			videoBean.setUploadProgress(cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS)));
			// Fills progress and status but leaves title, description and share URL unset, unlike
			// quaryVideoInfo.
			videoBean.setShareType(cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS)));
			LogUtils.d("progress", " video progress == " + videoBean.getUploadProgress() );
			videos.add(videoBean);
		}
		cursor.close();
		return videos;
	}
	
	/**查询视频信息
	 * @param videoId
	 * @return
	 */
	public Video quaryVideoInfo(String videoId){
		db = helper.getReadableDatabase();
		// Stays null when no row has this id; if several rows match, the bean built from the last
		// one is returned.
		Video videoBean = null;
		Cursor cursor = db.rawQuery("select * from video where video_id=?", 
				new String[]{videoId});
		while(cursor.moveToNext()){
			videoBean = new Video();
			videoBean.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
			videoBean.setVideoName(cursor.getString(cursor.getColumnIndex(VIDEO_NAME)));
			videoBean.setVideoIconUrl(cursor.getString(cursor.getColumnIndex(VIDEO_ICON_URL)));
			videoBean.setVideoUrl(cursor.getString(cursor.getColumnIndex(VIDEO_PATH)));
			videoBean.setVideoDuration(cursor.getLong(cursor.getColumnIndex(VIDEO_DURATION)));
			videoBean.setVideoNewName(cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME)));
			videoBean.setVideoCreateTime(cursor.getLong(cursor.getColumnIndex(VIDEO_CREATE_TIME)));
			videoBean.setVideoSize(cursor.getLong(cursor.getColumnIndex(VIDEO_SIZE)));
			videoBean.setShareType(cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS)));
			videoBean.setVideoTitle(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE)));
			videoBean.setVideoDesc(cursor.getString(cursor.getColumnIndex(VIDEO_DESC)));
			videoBean.setVideoShareUrl(cursor.getString(cursor.getColumnIndex(VIDEO_SHARE_PATH)));
			videoBean.setUploadProgress(cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS)));
		}
		cursor.close();
		return videoBean;
	}
	
    /**
     * 查询用于显示的视频名称，已重命名的取新名称
     */
    public List<String> quaryVideoNameForShow(){
        db = helper.getReadableDatabase();
        List<String> videoName = new ArrayList();
        Cursor cursor = db.rawQuery("select * from video",null);
        while(cursor.moveToNext()){
            String name = cursor.getString(cursor.getColumnIndex(VIDEO_NAME));
            String newName = cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME));
            // Unlike quaryVideoName, ignores is_rename and shows the new name whenever it is
            // non-empty and differs from the original. For example, a.mp4 with new name b.mp4
            // shows b.mp4, and a.mp4 with an empty new name shows a.mp4.
            if(TextUtils.isEmpty(newName) || newName.equals(name)){
                videoName.add(name);
            }else{
                videoName.add(newName);
            }
        }
        cursor.close();
        return videoName;
    }

	/**更新数据库上传状态
	 * @param videoId
	 * @param status
	 */
	public void updateVideoUploadStatus(String videoId, int status){
		db = helper.getReadableDatabase();
		ContentValues upDateValues = new ContentValues();
		upDateValues.put(VIDEO_STATUS, status);
		db.update(DATABASE_TABLE, upDateValues, "video_id = ?", new String[]{videoId});
	}
	
	/**查询所有未完成的视频列表
	 * @return
	 */
	public List<Video> getUnFinishVideoList(){
		db = helper.getReadableDatabase();
		List<Video> videos = new ArrayList<Video>();
		// Keeps only rows whose status is one of the listed codes, highest code first; rows with
		// any other status, including -1, are left out.
		Cursor cursor= db.rawQuery("select * from video where video_status in ('1','2','3','4','6') Order by video_status DESC ", null);
		while(cursor.moveToNext()){
			Video videoBean = new Video();
			videoBean.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
			videoBean.setVideoName(cursor.getString(cursor.getColumnIndex(VIDEO_NAME)));
			videoBean.setVideoIconUrl(cursor.getString(cursor.getColumnIndex(VIDEO_ICON_URL)));
			videoBean.setVideoUrl(cursor.getString(cursor.getColumnIndex(VIDEO_PATH)));
			videoBean.setVideoDuration(cursor.getLong(cursor.getColumnIndex(VIDEO_DURATION)));
			videoBean.setVideoNewName(cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME)));
			videoBean.setVideoCreateTime(cursor.getLong(cursor.getColumnIndex(VIDEO_CREATE_TIME)));
			videoBean.setVideoSize(cursor.getLong(cursor.getColumnIndex(VIDEO_SIZE)));
			videoBean.setShareType(cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS)));
			videoBean.setVideoTitle(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE)));
			videoBean.setVideoDesc(cursor.getString(cursor.getColumnIndex(VIDEO_DESC)));
			videoBean.setVideoShareUrl(cursor.getString(cursor.getColumnIndex(VIDEO_SHARE_PATH)));
			videoBean.setUploadProgress(cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS)));
			videos.add(videoBean);
		}
		cursor.close();
		return videos;
	}
	
	public void closeDb(){
		// Closing the helper also clears its singleton, so the next getInstance builds a new one,
		// while this instance keeps its old helper reference.
		if(null != helper){
			LogUtils.d(TAG, "closeDb");
			helper.close();
		}
	}
}
