/*
 * Builds a parser from the annotations on Library and Book, reads the XML file named by the first
 * argument with dom4j, and prints the resulting Library. A fresh Library is pushed onto the
 * ParseContext before the root element is processed, so the root's attributes and child elements
 * fill that object. The callback applies the parser to the context and returns the context's root
 * object.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

import mirevel.annotations.Attr;
import mirevel.annotations.Tag;
import mirevel.annotations.Text;
import mirevel.dsl.parser.ParseContext;
import mirevel.dsl.parser.ParserBuilderX;
import mirevel.log.ILog;

/** Parses the XML file named on the command line into a Library and prints it. */
public class Example {
  public static class Library {
    @Attr("name") String name;
    /**
     * The empty attribute name means the field's own name, so this reads the shelves attribute.
     */
    @Attr("") int shelves;
    final List<Book> books = new ArrayList<>();

    @Tag("book")
    public void addBook(Book book) {
      books.add(book);
    }

    public String toString() {
      return "Library " + name + ", " + shelves + " shelves, books " + books;
    }
  }

  public static class Book {
    /**
     * A book element without an id attribute throws instead of leaving id null.
     */
    @Attr(value = "id", required = true) String id;
    @Attr("type") Class<?> type;
    String title;
    final List<String> notes = new ArrayList<>();

    @Tag("title")
    public void title(@Text String text) {
      title = text;
    }

    @Tag("note")
    public void note(@Attr("lang") String lang, @Text String text) {
      notes.add(lang + ": " + text);
    }

    public String toString() {
      return "\n  Book " + id + " '" + title + "' (" + type.getName() + ") notes " + notes;
    }
  }

  public static void main(String[] args) throws Exception {
    ILog log = (format, params) -> System.out.println(String.format(format, params));
    Procedure1<? super ParseContext> parser = ParserBuilderX.loadTagClass(Library.class, log);
    Document document = new SAXReader().read(new File(args[0]));
    ParseContext ctx = new ParseContext();
    // Pushed first so that the root element binds into this Library rather than a new object.
    ctx.pushObject(new Library());
    Object root = ctx.processNode(document.getRootElement(), c -> {
      parser.apply(c);
      return c.root();
    });
    System.out.println(root);
  }
}
