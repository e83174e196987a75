/*
 * Stand-in for fastjson's JSON (an outside library whose served versions lack
 * ParserConfig.getThreadLocal()). Only parseObject, which JSONDataParser calls; the parsing is
 * handed on to Gson. A generic class such as ResponseResult gets its type argument from
 * ParserConfig's thread-local, so its rows come out as that row class.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson.parser.ParserConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JSON {
	private static final Gson GSON = new Gson();

	@SuppressWarnings("unchecked")
	public static <T> T parseObject(String text, Class<T> clazz) {
		Class<?> row = ParserConfig.getGlobalInstance().getThreadLocal().get();
		if (row != null && clazz.getTypeParameters().length == 1) {
			return (T) GSON.fromJson(text, TypeToken.getParameterized(clazz, row).getType());
		}
		return GSON.fromJson(text, clazz);
	}
}
