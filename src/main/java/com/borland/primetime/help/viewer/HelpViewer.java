/*
 * Looks up help topics in the book stores opened under a help base and routes navigation requests
 * to an HtmlBrowser. openStore fills the static url list and the toc, index and search stores.
 * Static lookups then map file names to archive folders and index URLs to archive keys. navigateTo
 * uses these to choose between a loose file under the help base, a file inside an archive, or an
 * external URL shown as is. When a ViewerFrame is attached, its browser, help base and book list
 * take precedence over the fields here.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbIndex;
import com.borland.primetime.help.helpdb.DbSearch;
import com.borland.primetime.help.helpdb.DbToc;
import com.borland.primetime.help.helpdb.DbUrlList;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.text.Collator;
import java.text.MessageFormat;
import java.text.RuleBasedCollator;
import java.util.Locale;

import javax.swing.JOptionPane;

public
class HelpViewer
{
    DbSearch search ;
    DbIndex index ;
    DbToc toc ;
    /**
     * Static so the static lookups can reach it; openStore replaces it, and sets it to null when
     * opening fails.
     */
    static DbUrlList dataStore;
    private String bookList ;
    private String helpBase ;
    /**
     * Lower-cased URL prefixes for archives and for the help base folder, set by initUrlPrefixes
     * on the first vfs request; both stay null when the vfs Url class can't be loaded.
     */
    private String archivePrefix ;
    private String fileUrlBase ;
    private HtmlBrowser browser;
    /**
     * When set, the frame's browser, help base and book list are used instead of this object's
     * own.
     */
    public ViewerFrame viewerFrame = null ;

    /**
     * Turns a dotted class name into a path but keeps the last dot. "com.foo.Bar.html" first
     * becomes "com/foo/Bar/html", then the saved last-dot position restores "com/foo/Bar.html". A
     * name with no dot comes back unchanged.
     */
    private static String classNameToPath(String c)
    {
      String n = new String(c);
      int m = n.lastIndexOf(".");
      n = n.replace('.', '/');

      if(m > -1)
          n = n.substring(0, m) + "." + n.substring(m + 1);

      return n;
    }
    void startIndexing()
    {
        new IndexThread(this).start() ;
    }
    void showFindDialog()
    {
        try
        {
            new FindDialog(viewerFrame) ;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        };
    }
    void goForward()
    {
        HtmlBrowser browser = getBrowser();

        browser.goForward();
        browser.updateControlStates() ;
        browser.updateStatus() ;
        browser = null;
    }
    void goBack()
    {
        HtmlBrowser browser = getBrowser();

        browser.goBack();
        browser.updateControlStates();
        browser.updateStatus();
        browser = null;
    }
    void resetZoom()
    {
        getBrowser().zoomNormal();
    }
    void zoomOut()
    {
        getBrowser().zoomOut();
    }
    void zoomIn()
    {
        getBrowser().zoomIn();
    }



    /**
     * Splits f at its last '/' into a file name and a folder part and looks the file name up in
     * the url list's file tree. It walks the matches until one's folder contains the folder part,
     * or takes any match when there is no folder part; for "guide/intro.html", a match with folder
     * "doc/guide/" is taken. If no exact match stands or anything throws, f itself comes back,
     * which callers read as not found.
     */
    private static String lookupArchiveDirectory(String f, boolean tryClassNameConversion) {
        if(tryClassNameConversion)
            f = classNameToPath(f);

        String arcDirResult = new String(f);

        String file = new String();
        String arcDir = new String();

        try
        {
            Key key = null;
            if(dataStore != null && dataStore.fileTree != null) {
              key = dataStore.fileTree.getKey();
            }
            if (key != null)
            {
                int cPos = f.lastIndexOf('/');
                if (cPos > -1)
                {
                    file = f.substring(cPos + 1);
                    arcDir = f.substring(0,cPos);
                }
                else
                {
                    file = f;
                }

                key.setElement(0, file);
                int result = dataStore.fileTree.findKey();
                while (result != Key.FOUND_GREATER_THAN &&
                       result != Key.FOUND_NOTHING)
                {
                    String folder = key.getStringElement(1);
                    if (arcDir.equals("") || folder.indexOf(arcDir) != -1)
                    {
                       arcDirResult = folder;
                       break;
                    }
                    result = dataStore.fileTree.nextKey();
                }

                if (result != Key.FOUND_EXACT)
                {
                    arcDirResult = new String(f);
                }
            }
        }
        catch(Exception e){}

        return(arcDirResult);
    }

    /**
     * Looks f up as given first; only if that comes back unchanged is f retried as a dotted class
     * name converted to a path.
     */
    public static String getArchiveDirectoryFromFile(String f)
    {
       String arcDirResult = lookupArchiveDirectory(f, false);
       if(arcDirResult.equals(f))
       {
           arcDirResult = lookupArchiveDirectory(f, true);
       }
       return arcDirResult;
    }

    /**
     * Returns the archive key stored with an exact match of indexUrl in the url tree, or "" when
     * there is none or the store is missing. navigateTo reads "*" as a loose file under the help
     * base.
     */
    public static String getArchive(String indexUrl)
    {
      String uri = new String();

      try
      {
          Key key = null;
          if(dataStore != null && dataStore.urlTree != null) {
            key = dataStore.urlTree.getKey();
          }
          if (key != null)
          {
              key.setElement(0, indexUrl);
              int result = dataStore.urlTree.findKey();
              if(result == Key.FOUND_EXACT)
                uri = key.getStringElement(1);
          }
      }
      catch(Exception e){}

      return(uri);
    }

    /**
     * Resolves a numeric topic id through the id tree to a file path and an archive. Archive "*"
     * means a loose file, reached through the string navigateTo with "#target" appended only for a
     * non-empty target. Any other archive opens the file inside it. Lookup errors are swallowed.
     */
    public void navigateTo(int id, String target)
    {
      Key key = null;
      if(dataStore != null && dataStore.idKey != null) {
        key = dataStore.idKey;
      }

      if (key != null)
      {
          try
          {
              key.setElement(0, id);
              int result = dataStore.idTree.findKey();
              // an id the url list does not hold opens nothing
              if (result != Key.FOUND_EXACT)
                return;
              String value = key.getStringElement(1);
              String jar = key.getStringElement(2);
              if (jar.equals("*"))
              {
                target = (target.equals("")? "" : ("#" + target));
                navigateTo(value + target);
              }
              else
              {
                navigateTo(jar, value, target);

              }
          }
          catch(Exception e){}
      }
    }

    /**
     * Hands the archive, path and anchor to the browser together with the current help base.
     */
    public void navigateTo(String jar, String filePath, String target)
    {
        getBrowser().handleJarFile(getHelpBase(), jar, filePath,
                                                  target);

    }
    private String qualifiedPath(String file)
    {

        String arcDir = getArchiveDirectoryFromFile(file);
        String url = new String(file);


        if(arcDir.endsWith("/"))
        {
            int cPos = file.lastIndexOf("/");
            if(cPos > 0)
            {
                url = file.substring(cPos + 1);
            }
        }
        url = arcDir + url;
        return url;

    }

    /**
     * Splits f at the first '#' into path and anchor and at the first ':' into a protocol. With
     * help base "/jb/doc/", "file:/jb/doc/guide/a.html#s1" loses its "file:" prefix; if
     * "/jb/doc/guide/a.html" doesn't exist on disk, it becomes the internal path "guide/a.html".
     * Other external URLs are shown directly or rejected with an error dialog.
     */
    public void navigateTo(String f)
    {
        String storeKey, filePath, target, protocol;

        boolean externalRequest = false;
        protocol = new String();

        int hPos = f.indexOf("#");
        int pPos = f.indexOf(":");

        if (hPos == -1)
        {
            filePath = f;
        }
        else
        {
            filePath = f.substring(0, hPos);
        }

        if (pPos > -1)
        {
            externalRequest = true;
            protocol = f.substring(0, pPos).toLowerCase();
            if (protocol.equals("vfs"))
            {
                if(fileUrlBase == null)
                {
                    initUrlPrefixes();
                }

                // A vfs URL under the help base is rewritten as a file URL so the file branch
                // below handles it.
                if(fileUrlBase != null)
                {
                    String lowercasePath = filePath.toLowerCase();
                    int prefixLength = -1;
                    if (lowercasePath.startsWith(archivePrefix))
                    {
                        // Archive URLs skip past the closing "]" and the "/" after it; folder URLs
                        // skip the base and one separator.
                        prefixLength = filePath.lastIndexOf("]") + 2;
                    }
                    else if (lowercasePath.startsWith(fileUrlBase))
                    {
                        prefixLength = fileUrlBase.length() + 1;
                    }

                    if (prefixLength >= 0)
                    {
                        protocol = "file";
                        // pPos becomes 4, the length of "file", so the substring below strips
                        // "file:" from the rewritten path.
                        pPos = protocol.length();
                        filePath = protocol + ":" + getHelpBase() + filePath.substring(prefixLength);
                    }
                }
            }

            if (protocol.startsWith("file"))
            {
                filePath = filePath.substring(pPos + 1);
                if (filePath.toLowerCase().startsWith(getHelpBase().toLowerCase()))
                {
                    File file = new File(filePath);
                    if (!file.exists())
                    {
                        filePath = filePath.substring(getHelpBase().length());
                        externalRequest = false;
                    }
                    file = null;
                }
            }
            else if (filePath.startsWith("jar:file:"))
            {
                // A jar URL into an archive under the help base keeps only the entry path after
                // ".jar!/" and is then treated as internal.
                if (filePath.substring("jar:file:".length()).toLowerCase().startsWith(getHelpBase().toLowerCase()))
                {
                    filePath = filePath.substring(filePath.indexOf(".jar!/") + ".jar!/".length());
                    externalRequest = false;
                }
            }
        }

        if (externalRequest == false)
        {
          target = (hPos == -1 ? "" : f.substring(hPos + 1));
          // getArchive maps the path to "*" for a loose file, "" when unknown, or otherwise the
          // archive key.
          storeKey = getArchive(filePath);

          if (storeKey.equals("*"))
          {
              f = "file:" + getHelpBase() + filePath + (hPos == -1 ? "" : f.substring(hPos));
              getBrowser().showDocument(f);
          }
          else
          {
              // An unknown path is retried through its archive directory. If that also has no
              // archive, the original path is passed on with an empty archive key.
              if(storeKey.equals(""))
              {
                  String tryAgain = getArchiveDirectoryFromFile(filePath);
                  String key = getArchive(tryAgain);
                  if(key.equals(""))
                    navigateTo(key, filePath, target);
                  else
                    navigateTo(key, tryAgain, target);
              }
              else
                  navigateTo(storeKey, filePath, target);

          }
        }
        else if (protocol.startsWith("http") ||
                 protocol.startsWith("file") ||
                 (fileUrlBase != null && protocol.startsWith("vfs")) ||
                 protocol.startsWith("jar"))
        {
            // vfs counts here only when the URL prefixes were set up.
            getBrowser().showDocument(f);
        }
        else
        {
            String msg = MessageFormat.format(HelpStrings.getString(71), new String[] { protocol });
            JOptionPane.showMessageDialog(viewerFrame, msg, HelpStrings.getString(45), JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * The browser is set only for this call; the one set before (a dialog's) comes back
     * afterwards. With a frame, the frame's browser is used anyway.
     */
    public void navigateTo(String f, HtmlBrowser browser) {
        HtmlBrowser shown = this.browser;
        setBrowser(browser);
        navigateTo(f);
        setBrowser(shown);
    }

    /**
     * Closes the url list, toc, index and search stores in that order; the first one that throws
     * stops the rest, and the error is ignored.
     */
    void closeStores()
    {
      try
      {
           dataStore.close();
           toc.close();
            index.close();
            search.close();
      }
      catch(Exception e){}
    }

    /**
     * Opens the url list first because its locale picks the collator for the index and search
     * stores. English or no locale uses none; any other language gets a tertiary-strength
     * collator. Returns true only when the toc, index and search trees it checks are all present.
     * An exception clears all four stores and returns false.
     */
    protected boolean openStore()
    {
           boolean b = false;

           try
           {
               dataStore = new DbUrlList(null);
               dataStore.open(getHelpBase(), getBookList());
              Locale l = dataStore.getLocale();
              RuleBasedCollator collator = null ;
              if(l != null)
              {
                collator = (l.getLanguage().equals("en")? null : (RuleBasedCollator)Collator.getInstance(l));
              }

              if(collator != null)
              {
                collator.setStrength(Collator.TERTIARY);
                if(l.getLanguage().equals("ja"))
                  // full decomposition for Japanese text
                  collator.setDecomposition(Collator.FULL_DECOMPOSITION);
                else
                  collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
              }

              toc = new DbToc();
              index = new DbIndex(collator);
              search = new DbSearch(collator, l);
              toc.open(getHelpBase(), getBookList());
              index.open(getHelpBase(), getBookList());
              search.open(getHelpBase(), getBookList());

              if(toc.topicTree != null && toc.urlTree != null &&
                 index.indexTree != null && search.tokenTree != null)
              b = true;
           }
           catch(Exception e)
           {
               dataStore = null;
               toc = null;
               index = null;
               search = null;
           }
           return b;
    }

    protected void setBrowser(HtmlBrowser browser) {
        this.browser = browser;
    }
    /**
     * The frame's browser wins over the one set with setBrowser.
     */
    protected HtmlBrowser getBrowser() {
        HtmlBrowser browser = this.browser;

        if(viewerFrame != null)
            browser =  viewerFrame.getBrowser();

        return(browser);
    }

    /**
     * fileUrlBase becomes the lower-cased URL of the help base folder. A zip Url naming a jar in
     * the help base is turned into a URL, and the part up to the last '/' before its ']' becomes
     * archivePrefix, lower-cased.
     */
    private void initUrlPrefixes() {
        try {
            Class.forName("com.borland.primetime.vfs.Url");
            Url fileUrl = new Url(new File(helpBase));
            fileUrlBase = fileUrl.toURL().toString().toLowerCase();
            final String key = new StringBuffer().append('[').append(helpBase).append("some.jar]/does_not.matter").toString();
            Url urlValue = new Url("zip", key);

            String jarUrl = urlValue.toURL().toString();
            int doublePos = jarUrl.lastIndexOf("]");
            int pos = jarUrl.lastIndexOf("/", doublePos);
            archivePrefix = jarUrl.substring(0, pos + 1).toLowerCase();
        }
        catch (ClassNotFoundException ex)
        {
            fileUrlBase = null;
            archivePrefix = null;
        }
    }


    /**
     * Backslashes become forward slashes and a trailing '/' is added, so "C:\jb\doc" becomes
     * "C:/jb/doc/", which the path concatenations in navigateTo rely on. The attached frame gets
     * the same value.
     */
    protected void setHelpBase(String hb)
    {
        helpBase = hb.replace('\\', '/');
        if(!helpBase.endsWith("/"))
          helpBase += '/';
        if(viewerFrame != null)
            viewerFrame.setHelpBase(helpBase);
    }

    /**
     * With a frame attached, the frame's help base replaces the field's value and is cached there.
     */
    protected String getHelpBase()
    {
        if(viewerFrame != null)
            helpBase = viewerFrame.getHelpBase();
        return helpBase;
    }


    private void setBookList(String bl)
    {
        bookList = bl;
        if(viewerFrame != null)
            viewerFrame.setBookList(bookList);
    }
    /**
     * With a frame attached, the frame's book list replaces the field's value and is cached there.
     */
    private String getBookList()
    {
        if(viewerFrame != null)
            bookList = viewerFrame.getBookList();
        return bookList;
    }

    /**
     * Standalone viewer with no frame; the help base is normalised on the way in.
     */
    HelpViewer(String hb, String bl)
    {
        viewerFrame = null ;
        setHelpBase(hb);
        setBookList(bl);
    }

    /**
     * Frame-backed viewer; the help base and book list are read from the frame when they are
     * needed.
     */
    HelpViewer(ViewerFrame f)
    {
        viewerFrame = f ;
    }
}
