/*
 * Creates and opens the recplay.db SQLite file that holds the video table used by VideoDb, and
 * hands out one shared helper per process. getInstance builds the helper on first use, and close
 * clears it so that a later getInstance starts fresh.
 */
package com.ZaldaTo.rec.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoDbHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "recplay.db";
	private static final int DATABASE_VERSION = 1;
	private static VideoDbHelper mVDBHelper;
	
	public static VideoDbHelper getInstance(Context ctx) {
		if(mVDBHelper == null){
			mVDBHelper = new VideoDbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		return mVDBHelper;
	}
	
	private VideoDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column is declared varchar, so SQLite gives each text affinity and stores the
		// numbers VideoDb writes as text.
		db.execSQL("create table video(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "video_id varchar(10),"
				+ "video_name varchar(100),"
				+ "video_path varchar(100),"
				+ "video_icon_url varchar(100),"
				+ "video_create_time varchar(50),"
				+ "video_duration varchar(100),"
				+ "video_size varchar(100),"
				+ "is_uploading varchar(1),"
				+ "video_upload_pregress varchar(3),"
				+ "is_rename varchar(1),"
				+ "video_new_name varchar(100),"
				+ "video_title varchar(100),"
				+ "video_desc varchar(300),"
				+ "video_share_path varchar(100),"
				+ "video_status varchar(10),"
				+ "video_source varchar(1)"//0 自动导入，1手动录制，2自动录屏
				+ ")");
	}

	@Override
	public synchronized void close(){
		super.close();
		mVDBHelper = null;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


}
