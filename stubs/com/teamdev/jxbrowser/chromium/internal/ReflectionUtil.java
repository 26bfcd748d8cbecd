// Stand-in for the browser engine's reflection helper.
package com.teamdev.jxbrowser.chromium.internal;

import java.lang.reflect.Method;

public class ReflectionUtil {

  /**
   * Invokes the named method without arguments, of any access, declared by the object's class or
   * one of its superclasses.
   */
  public static Object invokeMethod(Object object, String methodName) {
    for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && method.getParameterTypes().length == 0) {
          try {
            method.setAccessible(true);
            return method.invoke(object);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    throw new RuntimeException(new NoSuchMethodException(methodName));
  }
}
