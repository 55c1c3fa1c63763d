/*
 * Builds a tree of XML node parsers, either by hand through the fluent methods or from annotations
 * through build. Each builder is itself a Procedure1. When applied, it runs its actions in the
 * order they were added against the current element and object, then hands each direct child
 * element to the parser registered for its tag. Actions come from ParseActionsX, and child parsers
 * are either nested builders or single actions. build reads a class's @Attr, @Text and @Tag
 * members, turns them into such actions and child parsers, and recurses into the types that tagged
 * methods take.
 */
package mirevel.dsl.parser;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions.Function0;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

import mirevel.annotations.AnnHelper;
import mirevel.log.ILog;

/**
 * 由一组动作和子节点解析过程组成的xml节点解析器
 */
@SuppressWarnings("all")
public class ParserBuilderX implements Procedure1<ParseContext> {
  /**
   * Procedures run on this builder's element. The list is raw but only ever receives values
   * through action.
   */
  private List actions;
  
  /**
   * One parser per child tag, so registering a tag again replaces the earlier parser.
   */
  private Map<String, Procedure1<? super ParseContext>> childs;
  
  /**
   * Loader used by classAttr and passed on to every child and nested builder.
   */
  private ClassLoader classLoader;
  
  /**
   * Builders made by build for nested types, shared with those builders, so a type that nests
   * itself, directly or through another, reuses the builder instead of building it again.
   */
  private Map<Class, ParserBuilderX> nestedBuilders;
  
  public ParserBuilderX(final ClassLoader loader) {
    this.classLoader = loader;
    ArrayList _newArrayList = Lists.newArrayList();
    this.actions = _newArrayList;
    HashMap _newHashMap = Maps.newHashMap();
    this.childs = _newHashMap;
    HashMap _newHashMap_1 = Maps.newHashMap();
    this.nestedBuilders = _newHashMap_1;
  }
  
  public ParserBuilderX() {
    // Defaults to the calling thread's context class loader.
    this(new Function0<ClassLoader>() {
        public ClassLoader apply() {
          Thread _currentThread = Thread.currentThread();
          ClassLoader _contextClassLoader = _currentThread.getContextClassLoader();
          return _contextClassLoader;
        }
      }.apply());
  }
  
  /**
   * 增加在当前节点上执行的动作
   */
  public ParserBuilderX action(final Procedure1<? super ParseContext> proc) {
    this.actions.add(proc);
    return this;
  }
  
  /**
   * 创建对象
   */
  public ParserBuilderX instance(final Class<? extends Object> cls) {
    return this.action(ParseActionsX.createInstance(cls));
  }
  
  /**
   * 创建对象, 对象的类型名来自xml属性值
   */
  public ParserBuilderX classAttr(final String attr) {
    return this.action(ParseActionsX.createInstanceByClassAttr(attr, this.classLoader));
  }
  
  /**
   * 设置当前ctx的obj的属性的简单写法
   */
  public ParserBuilderX setProperty(final String name, final String key) {
    return this.action(ParseActionsX.setPropertyAction(name, key));
  }
  
  /**
   * 用元素属性填充当前对象属性
   */
  public ParserBuilderX setProperties() {
    Procedure1<ParseContext> _function = new Procedure1<ParseContext>() {
      public void apply(final ParseContext ctx) {
        try {
          ctx.setProperties();
        } catch (Exception _e) {
          throw Exceptions.sneakyThrow(_e);
        }
      }
    };
    return this.action(_function);
  }
  
  /**
   * 设置当前ctx的obj的属性
   */
  public ParserBuilderX setAttr(final String prop, final String attr) {
    return this.action(ParseActionsX.setAttrAction(prop, attr));
  }
  
  /**
   * 解析子节点
   */
  public ParserBuilderX child(final String childTag) {
    // Returns the new child builder, not this, so the caller configures the child's parser next.
    // The child shares this builder's class loader but gets its own nested-builder map.
    final ParserBuilderX builder = new ParserBuilderX(this.classLoader);
    this.childs.put(childTag, builder);
    return builder;
  }
  
  public ParserBuilderX childAction(final String childTag, final Procedure1<? super ParseContext> action) {
    ParserBuilderX _xblockexpression = null;
    {
      this.childs.put(childTag, action);
      _xblockexpression = this;
    }
    return _xblockexpression;
  }
  
  public void apply(final ParseContext ctx) {
    // Actions run first and children after, so a child parser can rely on an object that an
    // earlier action pushed.
    for (final Procedure1<? super ParseContext> action : (List<Procedure1<? super ParseContext>>) this.actions) {
      action.apply(ctx);
    }
    ctx.processChilds(this.childs);
  }
  
  /**
   * 根据一个类的标注来构造ParserBuilderX
   */
  public void build(final Class<? extends Object> cls, final ILog log) {
    log.info("构造解析器 %s", new Object[]{cls});
    // getDeclaredFields covers only this class's own fields, not inherited ones, and returns them
    // in no particular order, so the action order does not follow source order.
    Field[] _declaredFields = cls.getDeclaredFields();
    List<Field> _wrapArray = ((List<Field>)Conversions.doWrapArray(_declaredFields));
    for (final Field field : _wrapArray) {
      boolean _matched = false;
      if (!_matched) {
        boolean _notEquals = (!Objects.equal(AnnHelper.getAttr(field), null));
        if (_notEquals) {
          _matched=true;
          String attrName = AnnHelper.getAttr(field);
          // An empty @Attr name means the attribute is named after the field, so field port with
          // @Attr("") reads attribute port. Methods get no such default.
          if ((attrName.length() == 0)) {
            String _name = field.getName();
            attrName = _name;
          }
          Procedure1<? super ParseContext> _attrSetter = ParseActionsX.attrSetter(field, attrName);
          this.action(_attrSetter);
          String _name_1 = field.getName();
          log.info("增加属性设置字段%s, field : %s", new Object[]{attrName, _name_1});
        }
      }
      if (!_matched) {
        boolean _hasText = AnnHelper.hasText(field);
        if (_hasText) {
          _matched=true;
          Procedure1<? super ParseContext> _textSetter = ParseActionsX.textSetter(field);
          this.action(_textSetter);
          String _name = field.getName();
          log.info("增加text设置字段, field : %s", new Object[]{_name});
        }
      }
    }
    Method[] _declaredMethods = cls.getDeclaredMethods();
    List<Method> _wrapArray_1 = ((List<Method>)Conversions.doWrapArray(_declaredMethods));
    for (final Method method : _wrapArray_1) {
      {
        boolean matched = false;
        // Computed for every declared method, but used only by the last branch.
        final ArrayList<Function1<? super ParseContext, ? extends Object>> paramFunctions = ParseActionsX.paramFunctions(method);
        if (!matched) {
          boolean _notEquals = (!Objects.equal(AnnHelper.getAttr(method), null));
          if (_notEquals) {
            matched=true;
            // The value is converted by the method's first parameter type, and the method is
            // called with it.
            Procedure1<? super ParseContext> _attrSetter = ParseActionsX.attrSetter(method, AnnHelper.getAttr(method));
            this.action(_attrSetter);
            String _attr = AnnHelper.getAttr(method);
            String _name = method.getName();
            log.info("增加属性设置方法%s, method : %s", new Object[]{_attr, _name});
          }
        }
        if (!matched) {
          boolean _hasText = AnnHelper.hasText(method);
          if (_hasText) {
            matched=true;
            Procedure1<? super ParseContext> _textSetter = ParseActionsX.textSetter(method);
            this.action(_textSetter);
            String _name = method.getName();
            log.info("增加text设置方法, method : %s", new Object[]{_name});
          }
        }
        if (!matched) {
          boolean _notEquals = (!Objects.equal(AnnHelper.getTag(method), null));
          if (_notEquals) {
            matched=true;
            // A tagged method with exactly one unannotated parameter takes a whole nested object.
            // Every other shape goes through childSetter, whose parameters must all be @Attr or
            // @Text, bound to the child element.
            boolean _xifexpression = false;
            Class[] _parameterTypes = method.getParameterTypes();
            int _size = ((List<Class>)Conversions.<Class>doWrapArray(_parameterTypes)).size();
            boolean _equals = (_size == 1);
            if (_equals) {
              Annotation[][] _parameterAnnotations = method.getParameterAnnotations();
              Annotation[] _get = _parameterAnnotations[0];
              int _size_1 = ((List<Annotation>)Conversions.<Annotation>doWrapArray(_get)).size();
              boolean _equals_1 = (_size_1 == 0);
              _xifexpression = _equals_1;
            }
            if (_xifexpression) {
              Class[] _parameterTypes_1 = method.getParameterTypes();
              final Class childType = _parameterTypes_1[0];
              // The nested builder is stored before it is built, so a type reached again during
              // its own build finds the entry and the recursion stops. Example: Node with a @Tag
              // method taking Node creates one nested builder for Node here; its inner build sees
              // Node in the shared map and reuses it.
              boolean _containsKey = this.nestedBuilders.containsKey(childType);
              if ((!_containsKey)) {
                final ParserBuilderX _parserBuilderX = new ParserBuilderX(this.classLoader);
                _parserBuilderX.nestedBuilders = this.nestedBuilders;
                this.nestedBuilders.put(childType, _parserBuilderX);
                _parserBuilderX.build(childType, log);
              }
              final ParserBuilderX childBuilder = this.nestedBuilders.get(childType);
              final Procedure1<ParseContext> _function = new Procedure1<ParseContext>() {
                public void apply(final ParseContext ctx) {
                  try {
                    // For each matching child element: push a fresh instance, let the nested
                    // builder fill it from the child element, pop it, then pass it to the tagged
                    // method on the parent, which is again the top object.
                    ctx.pushObject(childType.newInstance());
                    childBuilder.apply(ctx);
                    Object child = ctx.popObject();
                    Object _object = ctx.object();
                    method.invoke(_object, child);
                  } catch (Exception _e) {
                    throw Exceptions.sneakyThrow(_e);
                  }
                }
              };
              this.childAction(AnnHelper.getTag(method), _function);
            } else {
              Procedure1<? super ParseContext> _childSetter = ParseActionsX.childSetter(method);
              this.childAction(AnnHelper.getTag(method), _childSetter);
            }
            String _tag = AnnHelper.getTag(method);
            String _name = method.getName();
            log.info("增加子节点设置方法%s, method : %s", new Object[]{_tag, _name});
          }
        }
        // Untagged methods whose parameters are all bound run on every parse of this node. The
        // size check excludes methods with no parameters, and methods with unbound parameters are
        // ignored.
        if (!matched) {
          boolean _xifexpression = false;
          int _size = paramFunctions.size();
          boolean _greaterThan = (_size > 0);
          if (_greaterThan) {
            final Function1<Function1<? super ParseContext, ? extends Object>, Boolean> _function = new Function1<Function1<? super ParseContext, ? extends Object>, Boolean>() {
              public Boolean apply(final Function1<? super ParseContext, ? extends Object> it) {
                return (!Objects.equal(it, null));
              }
            };
            boolean _forall = IterableExtensions.forall(paramFunctions, _function);
            _xifexpression = _forall;
          }
          if (_xifexpression) {
            matched=true;
            Procedure1<? super ParseContext> _methodCaller = ParseActionsX.methodCaller(method, paramFunctions);
            this.action(_methodCaller);
            String _name = method.getName();
            log.info("增加函数调用 method : %s", new Object[]{_name});
          }
        }
      }
    }
  }
  
  public static Procedure1<? super ParseContext> loadTagClass(final Class<? extends Object> cls, final ILog log) {
    Procedure1<? super ParseContext> _xblockexpression = null;
    {
      // Uses the thread context class loader; the builder itself is the procedure returned.
      final ParserBuilderX builder = new ParserBuilderX();
      builder.build(cls, log);
      _xblockexpression = builder;
    }
    return _xblockexpression;
  }
}
