/*
 * An unchecked exception that keeps the ParseContext where parsing failed and appends that
 * context's string form, with both stacks, to its message.
 */
package mirevel.dsl.parser;

@SuppressWarnings("all")
public class TdParseException extends RuntimeException {
  private final ParseContext ctx;
  
  public TdParseException(final ParseContext ctx, final String msg, final Throwable e) {
    super((msg + 
      ("\nctx:" + ctx.toString())), e);
    this.ctx = ctx;
  }
  
  public TdParseException(final ParseContext ctx, final Throwable e) {
    super(ctx.toString(), e);
    this.ctx = ctx;
  }
  
  public ParseContext getCtx() {
    return this.ctx;
  }
}
