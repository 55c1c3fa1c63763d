/*
 * Static factories that turn reflected fields and methods into Procedure1 actions, which run
 * against a ParseContext while an XML element is current. Each factory does its reflection and
 * converter lookup once and returns a closure. At parse time the closure reads an attribute or the
 * element text from the context's top element, converts the string through typeConverters, and
 * writes the result into the context's top object via set or Method.invoke. The instance factories
 * instead push a new object onto the context's object stack, so actions added after them target
 * that object.
 */
package mirevel.dsl.parser;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions.Function0;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Functions.Function2;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

import mirevel.annotations.AnnHelper;
import mirevel.annotations.Attr;
import mirevel.annotations.Text;
import mirevel.util.Utils;

/**
 * @describe action 的一些扩展
 */
@SuppressWarnings("all")
public class ParseActionsX {
  /**
   * Maps a target type to a String converter, looked up by exact class. String passes through
   * unchanged, and int trims then parses, so " 42 " becomes 42 and non-numeric text throws
   * NumberFormatException. Class uses Utils.toClassFunction. Any other type, boxed Integer
   * included, has no entry. The map is built once, when the class initialises, and is immutable
   * afterwards.
   */
  private static ImmutableMap<Class, Function> typeConverters = new Function0<ImmutableMap<Class, Function>>() {
    public ImmutableMap<Class, Function> apply() {
      ImmutableMap.Builder<Class, Function> _builder = new ImmutableMap.Builder<Class, Function>();
      Function<String, String> _identity = Functions.identity();
      ImmutableMap.Builder<Class, Function> _put = _builder.<String, Function>put(String.class, _identity);
      final Function1<String, Integer> _function = new Function1<String, Integer>() {
        public Integer apply(final String it) {
          String _trim = it.trim();
          return new Integer(_trim);
        }
      };
      // Wraps the Xtend Function1 as a Guava Function so it fits the map's value type.
      ImmutableMap.Builder<Class, Function> _put_1 = _put.<Integer, Function<String, Integer>>put(int.class, new Function<String, Integer>() {
        public Integer apply(String t) {
          return _function.apply(t);
        }
      });
      ImmutableMap<Class, Function> _build = _put_1.<Class, Function>put(Class.class, Utils.toClassFunction).build();
      return _build;
    }
  }.apply();
  
  /**
   * 根据method/field 的类型, 取得字符串转换器
   */
  public static Function convertor(final Member member) {
    // For a method the type comes from its first parameter, so such a method needs at least one
    // parameter. For a field it is the declared type. Any other Member leaves paramType null, and
    // the lookup then returns null, as it does for any type without a converter.
    Class _xblockexpression = null;
    {
      Class paramType = null;
      boolean _matched = false;
      if (!_matched) {
        if (member instanceof Method) {
          _matched=true;
          Class[] _parameterTypes = ((Method)member).getParameterTypes();
          paramType = _parameterTypes[0];
        }
      }
      if (!_matched) {
        if (member instanceof Field) {
          _matched=true;
          paramType = ((Field)member).getType();
        }
      }
      _xblockexpression = paramType;
    }
    Class paramType = _xblockexpression;
    return typeConverters.get(paramType);
  }
  
  /**
   * 通过反射设置对象字段
   */
  public static Object set(final Member member, final Object obj, final Object value) {
    // Dispatches on the member kind. A Method is invoked with value as its single argument and its
    // return value is passed back. A Field is assigned directly and null is returned.
    // setAccessible lets non-public members be written. Any reflective exception, including
    // InvocationTargetException from the invoked method, is rethrown unchanged through sneakyThrow
    // without being declared.
    try {
      Object rt = null;
      boolean _matched = false;
      if (!_matched) {
        if (member instanceof Method) {
          _matched=true;
          Object _xblockexpression = null;
          {
            ((Method)member).setAccessible(true);
            _xblockexpression = ((Method)member).invoke(obj, value);
          }
          rt = _xblockexpression;
        }
      }
      if (!_matched) {
        if (member instanceof Field) {
          _matched=true;
          ((Field)member).setAccessible(true);
          ((Field)member).set(obj, value);
        }
      }
      return rt;
    } catch (Exception _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  /**
   * 获取一个对象@attr 标记的字段/方法的赋值procedure
   */
  public static Procedure1<? super ParseContext> attrSetter(final Member member, final String name) {
    // The converter and the required flag are resolved once, here, so each parse only reads and
    // converts. At parse time a missing attribute throws when the member is required; otherwise it
    // is skipped and the member keeps its current value. A present attribute is converted and
    // written into ctx.object(), the top of the object stack.
    final Function convert = ParseActionsX.convertor(member);
    final boolean required = AnnHelper.isRequired(((AnnotatedElement) member));
    final Procedure1<ParseContext> _function = new Procedure1<ParseContext>() {
      public void apply(final ParseContext ctx) {
        final String attrValue = ctx.attr(name);
        boolean _equals = Objects.equal(attrValue, null);
        if (_equals) {
          if (required) {
            String _plus = ("节点缺少必需的属性" + name);
            throw new RuntimeException(_plus);
          }
        } else {
          Object obj = ctx.object();
          Object theValue = convert.apply(attrValue);
          ParseActionsX.set(member, obj, theValue);
        }
      }
    };
    return _function;
  }
  
  /**
   * 获取一个对象@text 标记的字段/方法的赋值procedure
   */
  public static Procedure1<? super ParseContext> textSetter(final Member member) {
    // Unlike attrSetter there is no missing-value check: whatever ctx.text() returns always goes
    // through the converter and into the current object.
    final Function convert = ParseActionsX.convertor(member);
    final Procedure1<ParseContext> _function = new Procedure1<ParseContext>() {
      public void apply(final ParseContext ctx) {
        Object obj = ctx.object();
        String textValue = ctx.text();
        Object theValue = convert.apply(textValue);
        ParseActionsX.set(member, obj, theValue);
      }
    };
    return _function;
  }
  
  /**
   * 根据方法参数的 @Attr/@Text 标注生成取参函数, 每个函数从 ParseContext 取得对应参数的值.
   * 没有这些标注的参数对应的函数为 null.
   */
  public static ArrayList<Function1<? super ParseContext, ? extends Object>> paramFunctions(final Method method) {
    ArrayList<Function1<? super ParseContext, ? extends Object>> _xblockexpression = null;
    {
      // Parameter types and annotation arrays are parallel, with one entry per parameter, which
      // lets the loop below pair them through a single iterator.
      Class[] _parameterTypes = method.getParameterTypes();
      final List<Class> paramTypes = ((List<Class>)Conversions.doWrapArray(_parameterTypes));
      Annotation[][] _parameterAnnotations = method.getParameterAnnotations();
      final List<Annotation[]> paramAns = ((List<Annotation[]>)Conversions.doWrapArray(_parameterAnnotations));
      final Function2<Class, Annotation[], Function1<? super ParseContext, ? extends Object>> _function = new Function2<Class, Annotation[], Function1<? super ParseContext, ? extends Object>>() {
        public Function1<? super ParseContext, ? extends Object> apply(final Class paramType, final Annotation[] an) {
          Function1<? super ParseContext, ? extends Object> _xblockexpression = null;
          {
            // A parameter counts as @Attr only when it carries exactly one annotation. Annotation
            // instances are runtime proxies, so the check asks whether their class implements
            // Attr. A parameter with @Attr plus any other annotation therefore falls through to
            // the null result.
            boolean isAttr = false;
            int _size = ((List<Annotation>)Conversions.<Annotation>doWrapArray(an)).size();
            boolean _equals = (_size == 1);
            if (_equals) {
              Annotation _get = an[0];
              Class<? extends Annotation> _class = _get.getClass();
              boolean _isAssignableFrom = Attr.class.isAssignableFrom(_class);
              isAttr = _isAssignableFrom;
            }
            if (isAttr) {
              Annotation _get_1 = an[0];
              final String attr = ((Attr) _get_1).value();
              // The converter is chosen by the parameter's exact type and looked up once per
              // parameter, not once per parse.
              final Function convertor = ParseActionsX.typeConverters.get(paramType);
              final Function1<ParseContext, Object> _function = new Function1<ParseContext, Object>() {
                public Object apply(final ParseContext ctx) {
                  String _attr = ctx.attr(attr);
                  return convertor.apply(_attr);
                }
              };
              return _function;
            }
            boolean isText = false;
            int _size_1 = ((List<Annotation>)Conversions.<Annotation>doWrapArray(an)).size();
            boolean _equals_1 = (_size_1 == 1);
            if (_equals_1) {
              Annotation _get_2 = an[0];
              Class<? extends Annotation> _class_1 = _get_2.getClass();
              boolean _isAssignableFrom_1 = Text.class.isAssignableFrom(_class_1);
              isText = _isAssignableFrom_1;
            }
            if (isText) {
              final Function convertor_1 = ParseActionsX.typeConverters.get(paramType);
              final Function1<ParseContext, Object> _function_1 = new Function1<ParseContext, Object>() {
                public Object apply(final ParseContext ctx) {
                  String _text = ctx.text();
                  return convertor_1.apply(_text);
                }
              };
              return _function_1;
            }
            // A parameter with no annotation or an unsupported one maps to null, and the callers
            // treat any null entry as an unbindable parameter.
            _xblockexpression = null;
          }
          return _xblockexpression;
        }
      };
      final Function2<Class, Annotation[], Function1<? super ParseContext, ? extends Object>> binder = _function;
      final ArrayList<Function1<? super ParseContext, ? extends Object>> result = new ArrayList<Function1<? super ParseContext, ? extends Object>>();
      Iterator<Annotation[]> it = paramAns.iterator();
      // The result follows parameter order, so entry i supplies argument i to methodCaller.
      // Example: for m(@Attr("id") int id, @Text String body) the list is [attribute id parsed as
      // int, element text].
      for (final Class t : paramTypes) {
        {
          final Annotation[] an = it.next();
          final Function1<? super ParseContext, ? extends Object> f = binder.apply(t, an);
          result.add(f);
        }
      }
      _xblockexpression = result;
    }
    return _xblockexpression;
  }
  
  /**
   * 方法, 支持其参数通过 @Attr/@Text来取
   */
  public static Procedure1<? super ParseContext> childSetter(final Method method) {
    Procedure1<? super ParseContext> _xblockexpression = null;
    {
      // Rejects the method up front when any parameter lacks a binding, so the failure happens
      // while the parser is built rather than mid-parse. A method with no parameters passes,
      // because forall over an empty list is true, and is then called with no arguments.
      final ArrayList<Function1<? super ParseContext, ? extends Object>> functions = ParseActionsX.paramFunctions(method);
      final Function1<Function1<? super ParseContext, ? extends Object>, Boolean> _function = new Function1<Function1<? super ParseContext, ? extends Object>, Boolean>() {
        public Boolean apply(final Function1<? super ParseContext, ? extends Object> it) {
          return (!Objects.equal(it, null));
        }
      };
      boolean _forall = IterableExtensions.forall(functions, _function);
      boolean _not = (!_forall);
      if (_not) {
        Class<? extends Object> _declaringClass = method.getDeclaringClass();
        String _name = _declaringClass.getName();
        String _plus = (_name + "不支持的函数参数");
        String _name_1 = method.getName();
        String _plus_1 = (_plus + _name_1);
        throw new RuntimeException(_plus_1);
      }
      _xblockexpression = ParseActionsX.methodCaller(method, functions);
    }
    return _xblockexpression;
  }
  
  /**
   * 调用方法, 参数由各个取参函数从上下文取得
   */
  public static Procedure1<? super ParseContext> methodCaller(final Method method, final List<Function1<? super ParseContext, ? extends Object>> functions) {
    Procedure1<ParseContext> _xblockexpression = null;
    {
      // setAccessible is applied once when the action is built, so every later call can reach
      // non-public methods.
      method.setAccessible(true);
      final Procedure1<ParseContext> _function = new Procedure1<ParseContext>() {
        public void apply(final ParseContext ctx) {
          try {
            final Function1<Function1<? super ParseContext, ? extends Object>, Object> _function = new Function1<Function1<? super ParseContext, ? extends Object>, Object>() {
              public Object apply(final Function1<? super ParseContext, ? extends Object> it) {
                return it.apply(ctx);
              }
            };
            // Arguments are recomputed on every call, in parameter order, from the context's
            // current element. The method is then invoked on the top of the object stack. A
            // converter or invocation failure propagates unchecked through sneakyThrow.
            List<Object> _map = ListExtensions.<Function1<? super ParseContext, ? extends Object>, Object>map(functions, _function);
            Object[] theParams = ((Object[])Conversions.unwrapArray(_map, Object.class));
            Object obj = ctx.object();
            method.invoke(obj, theParams);
          } catch (Exception _e) {
            throw Exceptions.sneakyThrow(_e);
          }
        }
      };
      _xblockexpression = _function;
    }
    return _xblockexpression;
  }
  
  /**
   * 创建新对象
   */
  public static Procedure1<? super ParseContext> createInstance(final Class<? extends Object> cls) {
    final Procedure1<ParseContext> _function = new Procedure1<ParseContext>() {
      public void apply(final ParseContext ctx) {
        try {
          // Needs an accessible no-argument constructor. The new object is pushed and not popped,
          // so it stays the current object for later actions on this element. Removing it is left
          // to whoever runs this action.
          ctx.pushObject(cls.newInstance());
        } catch (Exception _e) {
          throw Exceptions.sneakyThrow(_e);
        }
      }
    };
    return _function;
  }
  
  /**
   * 创建新对象, 类名来自属性值
   */
  public static Procedure1<? super ParseContext> createInstanceByClassAttr(final String attr, final ClassLoader loader) {
    final Procedure1<ParseContext> _function = new Procedure1<ParseContext>() {
      public void apply(final ParseContext ctx) {
        // The class name is read from the attribute at parse time and resolved through the loader
        // captured when the action was built.
        String className = ctx.attr(attr);
        try {
          ctx.pushObject(loader.loadClass(className).newInstance());
        } catch (final Throwable _t) {
          // Exceptions, such as a missing class or a failing constructor, are wrapped with the
          // class name in the message. UnsupportedClassVersionError becomes a RuntimeException
          // without the original cause. Any other Error is rethrown as is.
          if (_t instanceof Exception) {
            final Exception e = (Exception)_t;
            String _plus = ("创建对象失败" + className);
            throw new RuntimeException(_plus, e);
          } else if (_t instanceof UnsupportedClassVersionError) {
            String _plus_1 = ("UnsupportedClassVersion! 装载Class失败" + className);
            throw new RuntimeException(_plus_1);
          } else {
            throw Exceptions.sneakyThrow(_t);
          }
        }
      }
    };
    return _function;
  }
  
  /**
   * 设置属性, 属性值来自attr
   */
  public static Procedure1<? super ParseContext> setAttrAction(final String propertyName, final String attrName) {
    final Procedure1<ParseContext> _function = new Procedure1<ParseContext>() {
      public void apply(final ParseContext ctx) {
        try {
          Object obj = ctx.object();
          String v = ctx.attr(attrName);
          // BeanUtils.setProperty converts the attribute string to the property's type using its
          // registered converters.
          BeanUtils.setProperty(obj, propertyName, v);
        } catch (Exception _e) {
          throw Exceptions.sneakyThrow(_e);
        }
      }
    };
    return _function;
  }
  
  /**
   * 设置属性, 属性的key,value 来自attr
   */
  public static Procedure1<? super ParseContext> setPropertyAction(final String nameAttr, final String valueAttr) {
    final Procedure1<ParseContext> _function = new Procedure1<ParseContext>() {
      public void apply(final ParseContext ctx) {
        try {
          // Both the property name and its value are read from the element. Example:
          // setPropertyAction("key", "val") on <p key="port" val="80"/> sets property port of the
          // current object from the string 80.
          BeanUtils.setProperty(ctx.object(), ctx.attr(nameAttr), ctx.attr(valueAttr));
        } catch (Exception _e) {
          throw Exceptions.sneakyThrow(_e);
        }
      }
    };
    return _function;
  }
}
