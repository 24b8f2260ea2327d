package com.borland.primetime.help.scanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each entry is also a Vector holding, in this order, title, path, bfl name, jar name and the
 * three TOC, index and search flags, so readers can index it by position.
 */
public class BookEntry extends Vector {
  private String docRoot = new String();

  private String bookTitle = new String();
  private String bookPath = new String();
  private String bflFileName = new String();
  private String jarFileName = new String();
  private Boolean addToToc = Boolean.FALSE;
  private Boolean addToIndex = Boolean.FALSE;
  private Boolean addToSearch = Boolean.FALSE;
  private String encoding = null;
  private Vector bookFiles = null;

  /**
   * Read all lines from a book file list (*.bfl) and add
   * the file names to the book file list
   */
  private void loadBookList(File file){
    String fileLine = null;
    BufferedReader in;
    try {
      String encoding = System.getProperty("file.encoding");
      in =
          new BufferedReader(
              new InputStreamReader(new FileInputStream(file), encoding));
      while (null != (fileLine = in.readLine())) {
        if (fileLine.length() == 0)
          continue;

        // Add a file to the file list
        if (!(fileLine.startsWith("//") || fileLine.startsWith(".."))){
          // Lines starting with "//" are comments and lines starting with ".." are skipped, so
          // only plain relative paths reach the list.
          bookFiles.addElement(fileLine);
        }
      }

    } catch (IOException e) {
      // A read error only prints the path, so the book keeps whatever lines were read before the
      // failure.
      System.out.println("Io Exception on opening book list file " +
                                          file.getAbsolutePath());
    } //catch

  }

  /**
   * If no book file list read all files from book directory
   */
  private void scanDirectory(File dir, String dirPath){
    // Starts true only when the path is an existing directory; one *.bfl file anywhere in it turns
    // off scanning of this level and its subdirectories.
    boolean noBflFile = dir.isDirectory();
    String[] fileList = null;
    int len = 0;

    // An empty prefix gets no separator, so top-level files are stored as bare names such as
    // "a.html".
    if(dirPath.trim().length() > 0) dirPath += File.separator;
    if(noBflFile){ //check directory for a *.bfl file
      fileList = dir.list();
      len = fileList.length;
      for(int i = 0; i < len; i++){
        if(fileList[i].endsWith(".bfl") ){
          noBflFile = false;
        }
      }
    }
    if (noBflFile && fileList != null) { //no *.bfl file present in directory
      for(int i = 0; i < len; i++){
        if(fileList[i].endsWith(".html")){
          bookFiles.addElement(dirPath + fileList[i]);
        } else {
          File file = new File(dir,fileList[i]);
          if(file.isDirectory()){
            // Recurses with the prefix extended by the subdirectory name, so nested files come out
            // as "sub/a.html" relative to the book path.
            scanDirectory(file, dirPath + file.getName());
          }
        }
      }
    }
  }


  /**
   * If no book file list read all files from book directory
   */
  private void scanBookDirectory(){
    File bookDir = new File(docRoot,bookPath);
    scanDirectory(bookDir,new String());
  }

  /**
   * Initialize vector's fields from instance fields
   */
  private void addFieldsToVector(){
    this.addElement(bookTitle);
    this.addElement(bookPath);
    this.addElement(bflFileName);
    this.addElement(jarFileName);
    this.addElement(addToToc);
    this.addElement(addToIndex);
    this.addElement(addToSearch);
  }

  /**
   * Initialize book file list
   */
  private void initBookFileList(){
    bookFiles = new Vector();
    // bookPath always ends with "/", so "docs/" plus "book.bfl" gives "docs/book.bfl" under
    // docRoot.
    File bookBflFileList = new File(docRoot, bookPath + bflFileName);
    if (bookBflFileList.exists()) {
      loadBookList(bookBflFileList);
    } else { //book file list is missing
      System.out.println("Missing bfl file: " + bookBflFileList.getAbsolutePath());
      //scan book directory for html* files
      scanBookDirectory();
    }
  }

  protected boolean addToSearch(){
    return addToSearch.booleanValue();
  }

  protected boolean addToIndex(){
    return addToIndex.booleanValue();
  }

  protected boolean addToToc(){
    return addToToc.booleanValue();
  }

  protected String getEncoding(){
    return encoding;
  }

  protected String getJarFileName(){
    return jarFileName;
  }

  protected String getBookPath(){
    return bookPath;
  }

  protected String getDocRoot(){
    return docRoot;
  }

  protected String getBookTitle(){
    return bookTitle;
  }

  protected Vector getBookFileList(){
    // The file list is built on first request only, so books whose files are never asked for are
    // never read or scanned.
    if(bookFiles == null){
      initBookFileList();
    }
    return bookFiles;
  }

  /**
   * Set up a book's instance variables and add them to the vector
   */
  public BookEntry(String docRoot, String bookEntry) {
    this.docRoot = docRoot;

    // Expected form is "title|path|bfl|jar|toc|index|search" with an optional "|encoding"; empty
    // fields collapse because StringTokenizer skips adjacent delimiters.
    StringTokenizer st = new StringTokenizer(bookEntry, "|");
    try {
      bookTitle = st.nextToken();
      bookPath = st.nextToken();
      if (!bookPath.endsWith("/") ){ //should end with /
        bookPath += "/";
      }
      bflFileName = st.nextToken();
      jarFileName = st.nextToken();
      // Only the exact token "t" means true; any other value gives false.
      addToToc = st.nextToken().equals("t") ? Boolean.TRUE : Boolean.FALSE;
      addToIndex = st.nextToken().equals("t") ? Boolean.TRUE : Boolean.FALSE;
      addToSearch = st.nextToken().equals("t") ? Boolean.TRUE : Boolean.FALSE;
      // optional encoding
      if (st.hasMoreTokens()) {
        encoding = st.nextToken();
      }
      bookFiles = null;

      // Runs only after every required field parsed; a short entry leaves the Vector empty while
      // the fields already read keep their values.
      addFieldsToVector();

    } catch (NoSuchElementException err) {
       System.out.println("Incorrect book file list entry: " + bookEntry);
    } //catch

  }

  /**
   * Builds an entry with empty strings and false flags, still placed in the Vector in the standard
   * order.
   */
  public BookEntry(){
    addFieldsToVector();
  }

}
