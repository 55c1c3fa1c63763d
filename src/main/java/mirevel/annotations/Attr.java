package mirevel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field, method or parameter to the XML attribute named by value; on a field an empty
 * value means the field's own name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Attr {
  String value();

  /** A missing attribute throws instead of leaving the member as it was. */
  boolean required() default false;
}
