/*
 * Generic holder for a parsed page: total is the count the server reports, and rows holds only the
 * entries of this page.
 */
package com.jaldara.lib.datainterface.domain;

import java.util.List;

/**
 * 解析后的响应：总数与本页的数据行
 */
public class ResponseResult<T> {
	private int total;
	private List<T> rows;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<T> getRows() {
		return rows;
	}

	public void setRows(List<T> rows) {
		this.rows = rows;
	}
}
