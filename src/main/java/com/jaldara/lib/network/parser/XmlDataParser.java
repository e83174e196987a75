/*
 * Builds a ResponseResult from XML. XMLWorker reads a list of beans of the item class under the
 * given tag, and the count and rows are then copied across; any failure, including a bad cast,
 * becomes ConvertException.
 */
package com.jaldara.lib.network.parser;

import com.jaldara.lib.datainterface.domain.ResponseResult;
import com.jaldara.lib.xml.XMLWorker;
import com.jaldara.lib.xml.exception.ConvertException;

import java.util.ArrayList;

public class XmlDataParser implements DataParser {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jaldara.lib.network.parser.DataParser#parse(java.lang.String,
	 * java.lang.Class, java.lang.String)
	 */
	@Override
	public <T> ResponseResult<T> parse(String raw, Class<T> itemClass,
			String tag) throws ConvertException {
		try {

			// The code expects a two-element array: index 0 holds the total as an Integer and
			// index 1 holds the ArrayList of rows.
			Object[] res = XMLWorker.readBeanList(raw, itemClass, tag);
			int total = (Integer) res[0];
			ArrayList<T> rows = (ArrayList<T>) res[1];
			ResponseResult<T> result = new ResponseResult<T>();
			result.setTotal(total);
			result.setRows(rows);
			return result;
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

}
