package mirevel.log;

/**
 * Log handed in by the caller of ParserBuilderX.build / loadTagClass.
 */
public interface ILog {
  void info(String format, Object... args);
}
