/*
 * Turns an element's text into a Class through Loader.loadClass; an unknown class name is recorded
 * with Err.addError and yields null instead of throwing.
 */
package mirevel.dsl.parser;

import org.eclipse.xtext.xbase.lib.Functions.Function1;

import mirevel.engine.context.Err;
import mirevel.engine.context.Loader;

@SuppressWarnings("all")
public class SimpleTextNode implements Function1<ParseContext, Object> {
  @Override
  public Object apply(final ParseContext ctx) {
    final String text = ctx.text();
    try {
      return Loader.loadClass(text);
    } catch (final ClassNotFoundException e) {
      Err.addError("没有找到类%s", new Object[]{text});
      return null;
    }
  }
}
