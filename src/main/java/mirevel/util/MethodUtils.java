package mirevel.util;

import java.lang.reflect.Method;

public class MethodUtils {
  /** cls's public setXxx(argType) for the property xxx, or null when it has none. */
  public static Method getSetter(String property, Class argType, Class cls) {
    String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    try {
      return cls.getMethod(name, argType);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }
}
