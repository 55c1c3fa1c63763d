package mirevel.engine.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Errors recorded while parsing, for the caller to read.
 */
public class Err {
  private static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

  public static void addError(String format, Object... args) {
    errors.add(String.format(format, args));
  }

  /** The messages recorded so far, oldest first. */
  public static List<String> getErrors() {
    return Collections.unmodifiableList(errors);
  }
}
