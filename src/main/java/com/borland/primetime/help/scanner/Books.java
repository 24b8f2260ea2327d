/*
 * Reads a books list file line by line and adds one BookEntry per line, skipping empty lines and
 * lines starting with "//"; every entry gets the list file's directory as its root. The
 * no-argument constructor instead holds a single empty BookEntry and no file.
 */
package com.borland.primetime.help.scanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class Books extends Vector {

  private File file;
  /**
   * Read all lines from the books file and add
   * a BookEntry for each of them
   */
  private void loadEntries(){
    String fileLine = null;
    BufferedReader in;
    // Where the separator is "/", "/doc/jbuilder.books" yields the root "/doc/".
    String docRoot = file.getParent().replace('\\','/') + File.separator;
    try {
      String encoding = System.getProperty("file.encoding");
      in =
          new BufferedReader(
              new InputStreamReader(new FileInputStream(file), encoding));
      while (null != (fileLine = in.readLine())) {
        if (fileLine.length() == 0)
          continue;

        // Add book to the Books
        if (!fileLine.startsWith("//")){
          this.addElement(new BookEntry(docRoot, fileLine));
        }
      }

    } catch (IOException e) {
      // Entries added before a read failure stay in the list.
      System.out.println("Book List File missing or corrupted");
    } //catch
  }


  public File getFile(){
    return file;
  }

  public Books(){
    this.addElement(new BookEntry());
  }

  public Books(File bookListFile){
      file = bookListFile;
      loadEntries();
  }
}
