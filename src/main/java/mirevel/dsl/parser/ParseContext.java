/*
 * Holds parse state as two stacks. One holds XML elements, whose top is the node being parsed. The
 * other holds objects, whose top is the object being filled. Actions read attributes and text from
 * the top element and write into the top object. processNode and processChilds push an element
 * before running a parser and pop it afterwards, so each parser sees its own node as current.
 */
package mirevel.dsl.parser;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

import mirevel.util.MethodUtils;

@SuppressWarnings("all")
public class ParseContext {
  /**
   * Objects under construction: the bottom entry is the root, and the top is what actions write
   * into.
   */
  private Stack objectStack = new Stack();
  
  /**
   * xml元素堆栈
   */
  private Stack<Element> elementStack = new Stack<Element>();
  
  protected Element element() {
    return this.elementStack.peek();
  }
  
  protected ParseContext pushElement(final Element e) {
    ParseContext _xblockexpression = null;
    {
      this.elementStack.push(e);
      _xblockexpression = this;
    }
    return _xblockexpression;
  }
  
  protected Element popElement() {
    return this.elementStack.pop();
  }
  
  public String attr(final String attrName) {
    return this.element().attributeValue(attrName);
  }
  
  public String text() {
    return this.element().getText();
  }
  
  /**
   * Throws EmptyStackException when no object has been pushed; popObject below returns null
   * instead.
   */
  public Object object() {
    return this.objectStack.peek();
  }
  
  /**
   * Returns the live stack, not a copy, so changes made through it alter the context.
   */
  public List objects() {
    return this.objectStack;
  }
  
  /**
   * The bottom of the stack, that is the first object pushed. It throws NoSuchElementException
   * when the stack is empty.
   */
  public Object root() {
    return this.objectStack.firstElement();
  }
  
  public ParseContext pushObject(final Object obj) {
    ParseContext _xblockexpression = null;
    {
      this.objectStack.push(obj);
      _xblockexpression = this;
    }
    return _xblockexpression;
  }
  
  public Object popObject() {
    Object _xifexpression = null;
    boolean _isEmpty = this.objectStack.isEmpty();
    if (_isEmpty) {
      _xifexpression = null;
    } else {
      _xifexpression = this.objectStack.pop();
    }
    return _xifexpression;
  }
  
  public Object processNode(final Object node, final Function1<? super ParseContext, ? extends Object> p) {
    this.pushElement(((Element) node));
    try {
      // The pop in finally keeps the element stack balanced even when the parser throws.
      return p.apply(this);
    } finally {
      this.popElement();
    }
  }
  
  public void processChilds(final Map<String, Procedure1<? super ParseContext>> childParsers) {
    List<Element> _elements = this.element().elements();
    // Children are visited in document order. A child whose tag has no parser is skipped, and two
    // children with the same tag each run that tag's parser.
    for (final Element child : _elements) {
      {
        final String name = child.getName();
        boolean _containsKey = childParsers.containsKey(name);
        if (_containsKey) {
          Procedure1<? super ParseContext> _get = childParsers.get(name);
          ParseContext _pushElement = this.pushElement(child);
          _get.apply(_pushElement);
          this.popElement();
        }
      }
    }
  }
  
  /**
   * 用当前节点的属性设置当前对象的属性.
   * <p>
   * 只处理有setter方法的属性
   */
  public void setProperties() throws Exception {
    Class<? extends Object> _class = this.object().getClass();
    final Class objCls = _class;
    List<Attribute> _attributes = this.element().attributes();
    for (final Attribute attr : _attributes) {
      {
        // Only setters taking a String are looked up, so attribute values are applied unconverted.
        // An attribute with no such setter is ignored.
        final Method m = MethodUtils.getSetter(attr.getName(), String.class, objCls);
        if ((m != null)) {
          m.invoke(this.object(), attr.getValue());
        }
      }
    }
  }
  
  public String toString() {
    StringBuilder _builder = new StringBuilder();
    _builder.append("ParseContext [objectStack=");
    _builder.append(this.objectStack);
    _builder.append(", elementStack=");
    _builder.append(this.elementStack);
    _builder.append("]");
    return _builder.toString();
  }
}
