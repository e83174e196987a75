/*
 * Calls a listener method by name through reflection, using the first public method from
 * getMethods whose name and parameter count match. The arguments are passed unchanged, invocation
 * errors are printed, and nothing happens when no method matches.
 */
package com.jaldara.lib.manager.command;

import java.lang.reflect.Method;

/**
 * 按方法名(与参数个数)调用监听的方法，供投递到主线程
 */
public class ListenerCommand implements Runnable {
	private Object listener;
	private String method;
	private Object[] args;

	public ListenerCommand(Object listener, String method, Object[] args) {
		this.listener = listener;
		this.method = method;
		this.args = args;
	}

	@Override
	public void run() {
		for (Method m : listener.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					m.invoke(listener, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}
}
