/*
 * Opens the SQLite file savefile.db at version 1 through ORMLite and creates the SaveFile table
 * when the file is first made. One instance is kept per process: initDateBase builds it, and
 * getInstance returns null until then, so every DAO that calls getInstance().getDao needs
 * initDateBase to have run first.
 */
package com.jaldara.libs.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.jaldara.lib.savefile.domain.SaveFile;

import java.sql.SQLException;

/**
 * 本地存档库：一张SaveFile表，本地存档和下载记录共用
 */
public class SaveFileDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "savefile.db";

	private static final int DB_VERSION = 1;

	private static SaveFileDatabaseHelper instance = null;

	private final Context context;

	private SaveFileDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * 进程中初始化一次
	 */
	public static synchronized void initDateBase(Context context) {
		// Later calls are ignored, even when they pass another context.
		if (instance == null) {
			// The application context is kept rather than the caller's, so the long-lived
			// singleton doesn't hold on to a screen.
			instance = new SaveFileDatabaseHelper(context.getApplicationContext());
		}
	}

	public static SaveFileDatabaseHelper getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, SaveFile.class);
		} catch (SQLException e) {
			// onCreate can't throw SQLException, so a failed table creation is rethrown unchecked
			// with no fallback.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Nothing is migrated here, so raising DB_VERSION alone would leave the existing table as it
	 * is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
	}
}
