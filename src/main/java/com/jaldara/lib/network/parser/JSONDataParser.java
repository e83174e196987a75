/*
 * Parses a JSON response into a ResponseResult with fastjson and wraps any failure in
 * ConvertException; the rootTag argument is not used.
 */
package com.jaldara.lib.network.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.jaldara.lib.datainterface.domain.ResponseResult;
import com.jaldara.lib.xml.exception.ConvertException;

public class JSONDataParser implements DataParser {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jaldara.lib.network.parser.DataParser#parse(java.lang.String,
	 * java.lang.Class, java.lang.String)
	 */
	@Override
	public <T> ResponseResult<T> parse(String raw, Class<T> datatype,
			String rootTag) throws ConvertException {
		try {
			// The row class is put into fastjson's global thread-local before parsing, because the
			// target is the raw ResponseResult.class. It is set back to null afterwards on this
			// thread.
			ParserConfig.getGlobalInstance().getThreadLocal().set(datatype);
			ResponseResult<T> result = JSON.parseObject(raw,
					ResponseResult.class);
			ParserConfig.getGlobalInstance().getThreadLocal().set(null);
			return result;
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

}
