package mirevel.util;

import com.google.common.base.Function;
import org.eclipse.xtext.xbase.lib.Exceptions;

import mirevel.engine.context.Loader;

public class Utils {
  /** Class name to Class, through Loader.loadClass; a missing class throws ClassNotFoundException. */
  public static final Function<String, Class> toClassFunction = new Function<String, Class>() {
    public Class apply(String name) {
      try {
        return Loader.loadClass(name);
      } catch (ClassNotFoundException e) {
        throw Exceptions.sneakyThrow(e);
      }
    }
  };
}
