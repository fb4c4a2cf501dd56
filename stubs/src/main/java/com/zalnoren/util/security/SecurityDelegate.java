/*
 * Stand-in for the platform's security delegate (not served by any registry): it wraps an object
 * in a java.lang.reflect.Proxy of the given interface that forwards every call to the object.
 */
package com.zalnoren.util.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.osgi.framework.BundleContext;

public final class SecurityDelegate {

	private SecurityDelegate() {
	}

	/**
	 * @param iface interface the proxy implements
	 * @param target object every call is forwarded to
	 * @param context security context of the caller; not used by this stand-in
	 * @param bundleContext context of the bundle that registers the proxy
	 */
	public static Object wrap(Class<?> iface, final Object target, Object context, BundleContext bundleContext) {
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}
}
