/*
 * Keeps the local save-file table through ORMLite, fetching the SaveFile DAO from the
 * SaveFileDatabaseHelper singleton on each call, so SaveFileDatabaseHelper.initDateBase must have
 * run first. A first listing sweeps the user backup folder and the download folder for .gsv files
 * and stores those whose id isn't in the table yet, then returns every row. Type and package
 * queries, save and delete all work on that same table, and delete also removes the local file.
 */
package com.jaldara.libs.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.manager.dir.DirectoryManager;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.libs.controller.SaveFileAIDLMiddleware;
import com.jaldara.libs.dao.SaveFileDao;
import com.jaldara.libs.db.SaveFileDatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * 本地存档库，表见SaveFileDatabaseHelper
 */
public class SaveFileDaoImp implements SaveFileDao {

	private Dao<SaveFile, String> dao() throws SQLException {
		return SaveFileDatabaseHelper.getInstance().getDao(SaveFile.class);
	}

	@Override
	public List<SaveFile> queryAllBackup(boolean isFirst) throws SQLException {
		// With isFirst false the folders are not scanned, so .gsv files added since the last scan
		// don't show up in the result.
		if (isFirst) {
			takeIn(DirType.USER);
			takeIn(DirType.DOWNLOAD);
		}
		return dao().queryForAll();
	}

	/**
	 * 收入目录中已有的.gsv文件，已在库中的不变
	 */
	private void takeIn(DirType type) throws SQLException {
		File[] files = DirectoryManager.getInstance().getDir(type).listFiles();
		// listFiles gives null when the folder is missing or can't be read; that case adds
		// nothing.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().endsWith(".gsv")) {
				try {
					// createIfNotExists leaves a row whose id is already stored untouched, so a
					// rescan keeps earlier edits. An IOException from readGsv skips only that one
					// file.
					dao().createIfNotExists(SaveFileAIDLMiddleware.readGsv(file, type));
				} catch (IOException e) {
					// 损坏的文件不收入
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public List<SaveFile> queryBackup(int[] types, String packageName) throws SQLException {
		// Each type is bound as a SelectArg parameter, e.g. types {1, -2} become type IN (?, ?).
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			args[i] = new SelectArg(types[i]);
		}
		Where<SaveFile, String> where = dao().queryBuilder().where().in("type", args);
		// A null packageName means no package filter, so every row of the given types comes back.
		if (packageName != null) {
			where.and().eq("packageName", new SelectArg(packageName));
		}
		return where.query();
	}

	@Override
	public void saveBackup(SaveFile sf) throws SQLException {
		dao().createOrUpdate(sf);
	}

	@Override
	public void deleteBackup(SaveFile sf) throws SQLException {
		dao().delete(sf);
		// The row goes first, then the file; File.delete's result is not checked, so a file
		// already gone does not stop the call.
		new File(sf.getLocalPath()).delete();
	}
}
