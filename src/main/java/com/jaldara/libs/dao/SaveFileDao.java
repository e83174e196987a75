package com.jaldara.libs.dao;

import com.jaldara.lib.savefile.domain.SaveFile;

import java.sql.SQLException;
import java.util.List;

/**
 * 本地存档库
 */
public interface SaveFileDao {

	/**
	 * 所有本地存档；isFirst为true(首次运行)时先收入存档目录中已有的.gsv文件
	 */
	List<SaveFile> queryAllBackup(boolean isFirst) throws SQLException;

	/**
	 * 指定类型的存档，packageName不为空时只取该游戏的
	 */
	List<SaveFile> queryBackup(int[] types, String packageName) throws SQLException;

	/**
	 * 新增或更新(以md5为键)
	 */
	void saveBackup(SaveFile sf) throws SQLException;

	/**
	 * 删除记录及存档文件
	 */
	void deleteBackup(SaveFile sf) throws SQLException;
}
