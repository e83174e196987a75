/*
 * Stand-in for fastjson's ParserConfig: the global instance and the thread-local that carries the
 * row class of the object being parsed (see JSON).
 */
package com.alibaba.fastjson.parser;

public class ParserConfig {
	private static final ParserConfig GLOBAL = new ParserConfig();

	private final ThreadLocal<Class<?>> threadLocal = new ThreadLocal<Class<?>>();

	public static ParserConfig getGlobalInstance() {
		return GLOBAL;
	}

	public ThreadLocal<Class<?>> getThreadLocal() {
		return threadLocal;
	}
}
