// Stands in for the device's OpenGL ES 1 context: a GL10 that records each call instead of drawing.
package com.melverio.game.standin;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;

public class RecordingGL10 {

	public static class Call {
		public final String method;
		public final List<Object> args;

		Call(String method, Object[] args) {
			this.method = method;
			this.args = args == null ? Collections.emptyList() : Arrays.asList(args);
		}
	}

	public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

	private static int _nextTexture = 1;

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					String name = method.getName();
					if (method.getDeclaringClass() == Object.class) {
						if (name.equals("equals")) {
							return proxy == args[0];
						}
						return name.equals("hashCode") ? System.identityHashCode(proxy) : "RecordingGL10";
					}
					calls.add(new Call(name, args));
					if (name.equals("glGenTextures")) {
						int n = (Integer) args[0];
						synchronized (RecordingGL10.class) {
							for (int i = 0; i < n; i++) {
								((int[]) args[1])[(Integer) args[2] + i] = _nextTexture++;
							}
						}
					}
					// Every int-returning call gives 0 here and every other call returns null, and
					// nothing is drawn, unlike a real GL10 context, which returns actual values
					// and error codes.
					return method.getReturnType() == int.class ? 0 : null;
				});
	}

	public static int count(String method) {
		int n = 0;
		synchronized (calls) {
			for (Call call : calls) {
				if (call.method.equals(method)) {
					n++;
				}
			}
		}
		return n;
	}
}
