/*
 * Declares how a raw response string becomes a ResponseResult of a given row class. It also
 * provides a factory that maps a content type to one of two shared parser instances, built once
 * when the class loads.
 */
package com.jaldara.lib.network.parser;

import com.jaldara.lib.datainterface.domain.ResponseResult;
import com.jaldara.lib.xml.exception.ConvertException;

import java.util.HashMap;

public interface DataParser {

	public final static String TYPE_JSON = "application/json";
	public final static String TYPE_XML = "text/xml";

	public final static class DataParserFactory {

		private static final HashMap<String, DataParser> PARSERS = new HashMap<String, DataParser>();

		static {
			PARSERS.put(TYPE_JSON, new JSONDataParser());
			PARSERS.put(TYPE_XML, new XmlDataParser());
		}

		public static DataParser getParser(String type) {

			DataParser parser = PARSERS.get(type);
			// 缺省的数据解析器
			if (parser == null) {
				// Any unregistered type, including null, falls back to the XML parser, so
				// getParser never returns null.
				parser = PARSERS.get(TYPE_XML);
			}
			return parser;
		}
	}

	public <T> ResponseResult<T> parse(final String raw,
			final Class<T> dataClass, final String rowName)
			throws ConvertException;
}
