/*
 * Command-line driver for the help scanner. main takes the doc root and the books file name from
 * its arguments or prompts for them on standard input. The two-argument constructor normalizes the
 * root, loads Books from root plus name, and parses each BookEntry with one HtmlParser. The
 * Books-based constructor instead takes root and name from an already loaded list's file and
 * parses nothing.
 */
package com.borland.primetime.help.scanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;

public class HelpScanner {

  public static void main(String[] args) {
    String docRoot = "";
    String booksFileName = "";
    // one reader for both answers, so the second is not lost in the first reader's buffer
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // With three or more arguments no branch matches, so both values stay empty strings.
    if(args.length == 0){
      try {
        System.out.println("Enter doc root [ex: c:/doc/] ");
        docRoot = in.readLine();
        System.out.println("Enter books file name [ex: jbuilder.books]");
        booksFileName = in.readLine();
      } catch(IOException e){
        e.printStackTrace();
      }
    } else if (args.length == 1){
      docRoot = args[0];

      try {
        System.out.println("Enter books file name [ex: jbuilder.books]");
        booksFileName = in.readLine();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else if (args.length == 2){
        docRoot = args[0];
        booksFileName = args[1];
    }
    // The constructor does all the work, parsing included, so the instance is not kept.
    new HelpScanner(docRoot, booksFileName);
  }

  /**
   * Parse books and save the parsed data
   */
  private void parseBooks(){

    long startTime = System.currentTimeMillis();
    HtmlParser htmlParser = new HtmlParser(this);

    // Books are parsed in list order, and stats and saveData run once, after the last book.
    Enumeration e = books.elements();
    while(e.hasMoreElements()){
      htmlParser.parse((BookEntry)e.nextElement());
    }
    htmlParser.stats();
    htmlParser.saveData();
    // Integer division truncates, so 2500 ms prints as 2 sec.
    System.out.println("Files parsed in " + (System.currentTimeMillis() - startTime)/1000 + " sec");
  }

  Books books;

  private Locale locale;

  /**
   * @return Locale - the current Locale.
   */
  public Locale getLocale() {
      return locale;
  }

  private void setLocale(Locale inValue) {
      locale = inValue;
  }

  private void initLocale() {
      locale = java.util.Locale.getDefault();
  }

  File bookListFile;

  private void initBookListFile() {
      // setDocRoot has already added a trailing slash, so "c:/doc" and "jbuilder.books" give
      // "c:/doc/jbuilder.books"; this must run after both setters.
      bookListFile = new File(docRoot + booksFileName);
      books = new Books(bookListFile);    
  }

  private String docRoot;

  /**
   * @return String - the name of top documentation directory.
   */
  public String getDocRoot() {
      return docRoot;
  }

  private void initDocRoot() {
      // Needs Books built from a file, since the no-argument Books has none; for
      // "/doc/jbuilder.books" the root becomes "/doc/".
      docRoot = books.getFile().getParent().replace('\\', '/');
      if (!docRoot.endsWith("/"))
          docRoot += '/';
  }

  private String booksFileName;

  public String getBooksFileName() {
      return booksFileName;
  }

  private void setBooksFileName(String inValue) {
      booksFileName = inValue;
  }

  private void initBooksFileName() {
      booksFileName = books.getFile().getName();
  }

  private void setDocRoot(String inValue) {
      docRoot = inValue;
      // Backslashes become slashes and a missing final slash is appended, so "c:\doc" becomes
      // "c:/doc/".
      docRoot =docRoot.replace('\\', '/');
      if(!docRoot.endsWith("/")) docRoot += '/';
  }

  public HelpScanner(Books books) {
      this.books = books;
      initDocRoot();
      initBooksFileName();
      initLocale();
  }

  public HelpScanner(String docRoot,String booksFileName) {
      setDocRoot(docRoot);
      setBooksFileName(booksFileName);
      initBookListFile();
      initLocale();
      parseBooks();
  }
}
