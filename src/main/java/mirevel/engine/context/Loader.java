package mirevel.engine.context;

public class Loader {
  /** Loads a class through the current thread's context class loader. */
  public static Class<?> loadClass(String name) throws ClassNotFoundException {
    return Thread.currentThread().getContextClassLoader().loadClass(name);
  }
}
