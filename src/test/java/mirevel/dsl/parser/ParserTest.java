/*
 * Tests ParserBuilderX parsers on small dom4j documents, both parsers built from annotated classes
 * by loadTagClass and one built by hand with the fluent builder calls. Each test drives a
 * ParseContext through the parse helper the way a caller does. The tests then check bound field
 * values, nesting, and the exceptions or Err messages produced by bad input or bad annotations.
 */
package mirevel.dsl.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.junit.jupiter.api.Test;

import mirevel.annotations.Attr;
import mirevel.annotations.Tag;
import mirevel.annotations.Text;
import mirevel.engine.context.Err;
import mirevel.log.ILog;

public class ParserTest {
  /**
   * Discards every message so the tests produce no output.
   */
  static final ILog LOG = (format, args) -> { };

  /** Runs the parser over the document's root element, as a caller does, and returns the root object. */
  static Object parse(String xml, Procedure1<? super ParseContext> parser, Object root) throws Exception {
    ParseContext ctx = new ParseContext();
    // A parser that creates its own root object is given null, so nothing is pushed here.
    if (root != null) {
      ctx.pushObject(root);
    }
    return ctx.processNode(DocumentHelper.parseText(xml).getRootElement(), c -> {
      parser.apply(c);
      return c.root();
    });
  }

  public static class Order {
    @Attr("") String customer;
    @Attr("qty") int quantity;
    @Attr("type") Class<?> type;
    /**
     * The test XML has no color attribute, so this default must survive; a missing optional
     * attribute leaves the field as it was.
     */
    @Attr("color") String color = "red";
    int size;
    final List<Line> lines = new ArrayList<>();
    final List<String> notes = new ArrayList<>();
    String described;

    @Attr("size")
    public void size(int size) {
      this.size = size;
    }

    @Tag("line")
    public void addLine(Line line) {
      lines.add(line);
    }

    @Tag("note")
    public void note(@Attr("by") String by, @Text String text) {
      notes.add(by + ":" + text);
    }

    public void describe(@Attr("customer") String customer, @Attr("qty") int quantity) {
      described = customer + "x" + quantity;
    }
  }

  public static class Line {
    @Attr(value = "sku", required = true) String sku;
    @Text String text;
  }

  @Test
  public void annotatedClassesParse() throws Exception {
    // The padded qty value ' 42 ' must still convert to 42, and the note element between the two
    // line elements must not disturb them.
    String xml = "<order customer='ann' qty=' 42 ' type='java.lang.String' size='7'>"
        + "<line sku='a1'>first</line><note by='bob'>fast</note><line sku='b2'>second</line></order>";
    Order order = (Order) parse(xml, ParserBuilderX.loadTagClass(Order.class, LOG), new Order());
    assertEquals("ann", order.customer);
    assertEquals(42, order.quantity);
    assertEquals(String.class, order.type);
    assertEquals("red", order.color);
    assertEquals(7, order.size);
    assertEquals(2, order.lines.size());
    assertEquals("a1", order.lines.get(0).sku);
    assertEquals("first", order.lines.get(0).text);
    assertEquals("b2", order.lines.get(1).sku);
    assertEquals(List.of("bob:fast"), order.notes);
    assertEquals("annx42", order.described);
  }

  public static class Node {
    @Attr("") String name;
    final List<Node> nodes = new ArrayList<>();

    @Tag("node")
    public void add(Node node) {
      nodes.add(node);
    }
  }

  @Test
  public void selfNestingTagTypeParses() throws Exception {
    // The tree is a containing b and d, and b containing c, so a has two children and c sits one
    // level below b.
    String xml = "<node name='a'><node name='b'><node name='c'/></node><node name='d'/></node>";
    Node a = (Node) parse(xml, ParserBuilderX.loadTagClass(Node.class, LOG), new Node());
    assertEquals(2, a.nodes.size());
    assertEquals("c", a.nodes.get(0).nodes.get(0).name);
    assertEquals("d", a.nodes.get(1).name);
  }

  @Test
  public void missingRequiredAttrThrowsWithItsName() throws Exception {
    Procedure1<? super ParseContext> parser = ParserBuilderX.loadTagClass(Order.class, LOG);
    // The line element lacks sku, which Line marks required, so the error message must name sku.
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> parse("<order customer='ann' qty='1'><line>x</line></order>", parser, new Order()));
    assertTrue(e.getMessage().contains("sku"), e.getMessage());
  }

  public static class BadTag {
    @Tag("item")
    public void item(@Attr("a") String a, String b) {
    }
  }

  @Test
  public void tagMethodWithUnboundParameterFailsBuild() {
    RuntimeException e = assertThrows(RuntimeException.class, () -> ParserBuilderX.loadTagClass(BadTag.class, LOG));
    assertTrue(e.getMessage().contains("item"), e.getMessage());
  }

  /**
   * This class has no annotations, so the hand-built parser binds it only through public setters.
   */
  public static class Shop {
    String name;
    String owner;
    int count;
    final List<Object> items = new ArrayList<>();
    String note;

    public void setName(String name) {
      this.name = name;
    }

    public void setOwner(String owner) {
      this.owner = owner;
    }

    public void setCount(int count) {
      this.count = count;
    }
  }

  public static class Item {
    String label;

    public void setLabel(String label) {
      this.label = label;
    }
  }

  @Test
  public void handBuiltParser() throws Exception {
    // With setProperties, attributes map to setters by name, and unknown='x' has no setter and is
    // skipped. setProperty takes the property name from key and the value from value, so
    // setOwner("eve") is called. setAttr maps n='3' to setCount(3).
    ParserBuilderX parser = new ParserBuilderX().instance(Shop.class).setProperties()
        .setProperty("key", "value").setAttr("count", "n");
    // Each item is created from the class named in its class attribute and filled by setters. The
    // action then pops the item so that the Shop is back on top of the stack, and adds the item to
    // it.
    parser.child("item").classAttr("class").setProperties().action(c -> {
      Object item = c.popObject();
      ((Shop) c.object()).items.add(item);
    });
    parser.childAction("note", c -> ((Shop) c.object()).note = c.text());
    String xml = "<shop name='corner' unknown='x' key='owner' value='eve' n='3'>"
        + "<item class='" + Item.class.getName() + "' label='pen'/><note>open</note></shop>";
    Shop shop = (Shop) parse(xml, parser, null);
    assertEquals("corner", shop.name);
    assertEquals("eve", shop.owner);
    assertEquals(3, shop.count);
    assertEquals(1, shop.items.size());
    assertEquals("pen", ((Item) shop.items.get(0)).label);
    assertEquals("open", shop.note);
  }

  @Test
  public void classAttrWithUnknownClassThrowsWithItsName() {
    // The unknown class name must appear in the message.
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> parse("<item class='no.such.Item'/>", new ParserBuilderX().classAttr("class"), null));
    assertTrue(e.getMessage().contains("no.such.Item"), e.getMessage());
  }

  @Test
  public void simpleTextNodeLoadsClassOrRecordsError() throws Exception {
    SimpleTextNode node = new SimpleTextNode();
    ParseContext ctx = new ParseContext();
    assertEquals(String.class, ctx.processNode(DocumentHelper.parseText("<c>java.lang.String</c>").getRootElement(), node));
    assertNull(ctx.processNode(DocumentHelper.parseText("<c>no.such.Cls</c>").getRootElement(), node));
    // Err keeps one static list shared by all tests, so the check looks for a matching message
    // instead of an exact list.
    assertTrue(Err.getErrors().stream().anyMatch(m -> m.contains("no.such.Cls")), Err.getErrors().toString());
  }
}
