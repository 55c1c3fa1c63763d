package mirevel.annotations;

import java.lang.reflect.AnnotatedElement;

/**
 * Reads the parser annotations of a field, method or parameter.
 */
public class AnnHelper {
  /** The @Attr value, or null without @Attr. */
  public static String getAttr(AnnotatedElement e) {
    Attr attr = e.getAnnotation(Attr.class);
    return attr == null ? null : attr.value();
  }

  public static boolean isRequired(AnnotatedElement e) {
    Attr attr = e.getAnnotation(Attr.class);
    return attr != null && attr.required();
  }

  public static boolean hasText(AnnotatedElement e) {
    return e.isAnnotationPresent(Text.class);
  }

  /** The @Tag value, or null without @Tag. */
  public static String getTag(AnnotatedElement e) {
    Tag tag = e.getAnnotation(Tag.class);
    return tag == null ? null : tag.value();
  }
}
