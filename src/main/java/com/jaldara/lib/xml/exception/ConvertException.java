/*
 * A checked exception that only carries the cause of a failed conversion.
 */
package com.jaldara.lib.xml.exception;

/**
 * 数据转换失败
 */
public class ConvertException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConvertException(Throwable cause) {
		super(cause);
	}
}
