/*
 * Stores the download history in the same SaveFile table as local saves, marking its rows with
 * type -2 so queryAll reads only those. SQL errors are rethrown unchecked because these interface
 * methods don't declare SQLException.
 */
package com.jaldara.libs.db.provider;

import com.j256.ormlite.dao.Dao;
import com.jaldara.lib.datainterface.databases.DatabaseProvider;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.libs.db.SaveFileDatabaseHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * 下载管理器的历史存储：本地存档库中类型为-2(已下载)的存档
 */
public class SaveFileProvider implements DatabaseProvider<SaveFile> {

	private static final int DOWNLOADED = -2;

	private Dao<SaveFile, String> dao() throws SQLException {
		return SaveFileDatabaseHelper.getInstance().getDao(SaveFile.class);
	}

	@Override
	public List<SaveFile> queryAll() {
		try {
			return dao().queryForEq("type", DOWNLOADED);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void save(SaveFile item) {
		// The type is forced to -2 before writing, so any item saved here shows up in queryAll,
		// whatever type it had before.
		item.setType(DOWNLOADED);
		try {
			dao().createOrUpdate(item);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void delete(SaveFile item) {
		try {
			// Only the row is removed; unlike SaveFileDaoImp.deleteBackup, the local file stays.
			dao().delete(item);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
