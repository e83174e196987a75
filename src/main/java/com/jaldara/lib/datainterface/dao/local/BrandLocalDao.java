/*
 * Reads a raw resource as UTF-8 text in the constructor and keeps its trimmed non-blank lines, in
 * file order, as the brand list.
 */
package com.jaldara.lib.datainterface.dao.local;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地的手机品牌表(res/raw/local_brands): 一行一个品牌名
 */
public class BrandLocalDao {

	private List<String> brands = new ArrayList<String>();

	public BrandLocalDao(Context context, int rawId) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources()
				.openRawResource(rawId), "UTF-8"));
		try {
			for (String line; (line = reader.readLine()) != null;) {
				// Blank and whitespace-only lines are skipped, and "  Alpha " is stored as
				// "Alpha".
				if (line.trim().length() > 0) {
					brands.add(line.trim());
				}
			}
		} finally {
			// Closing in finally releases the resource even when reading throws; the IOException
			// still reaches the caller.
			reader.close();
		}
	}
}
