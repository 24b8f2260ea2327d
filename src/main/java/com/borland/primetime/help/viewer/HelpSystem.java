/*
 * Opens help pages either in an in-process viewer frame or in a separate Java process that reads
 * one command per line from its standard input; the choice is made once through separateProcess.
 * The static showHelp calls lazily build one default instance, init it with the "jbuilder" book
 * list and pass the request to goUrl. goUrl reuses the open frame or the live process, or else
 * launches a new one. The help base, the viewer process and the HelpViewer are static, so all
 * instances share them. The ready flag is a handshake: it is cleared before each command and
 * waitForReady blocks until it is set again.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.properties.PropertyManager;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.UIManager;

public class HelpSystem
{
   /**
    * Default instance, built lazily by ensureInstance or doesHelpFileExist and used by the static
    * showHelp calls.
    */
   private static HelpSystem defaultSystem;
   private static String defaultHelpBase = null;
   private String bookList ;
   /**
    * Static, so setHelpBase on any instance changes the base for all of them.
    */
   private static String helpBase ;
   /**
    * Cleared before each command to the viewer process; waitForReady spins until setReady(true) or
    * an interrupt sets it.
    */
   private boolean ready ;
   /**
    * Guards the one-time look-and-feel listener and class loading in init.
    */
   private boolean initialized = false;
   private BufferedWriter commandWriter;

   private ReaderThread outputReader;
   private MonitorThread monitor ;

   /**
    * Static, and cleared by isProcessAlive once the process has exited, so a null value means no
    * viewer process is known to be running.
    */
   private static Process viewerProcess ;
   private ViewerDialog viewerDialog ;
   private ViewerFrame viewerFrame ;

   static final boolean debug = false;

   // When set, the viewer runs in a separate process driven through
   // its standard input.
   static boolean separateProcess = ! isJBuilderFoundationOrNewerCodeBase();

   /**
    * Shared HelpViewer holding the opened help stores; the first init creates it and close clears
    * it.
    */
   private static HelpViewer helpViewer;

   ViewerFrame getViewerFrame()
   {
      return viewerFrame;
   }

   void setViewerFrame(ViewerFrame viewerFrame)
   {
      this.viewerFrame = viewerFrame;
   }

   static Process getProcess()
   {
      return viewerProcess;
   }

   BufferedWriter getWriter()
   {
      return commandWriter;
   }

   void setReady(boolean ready)
   {
      this.ready = ready;
   }

   private void openWriter()
   {
      commandWriter = new BufferedWriter(new OutputStreamWriter(viewerProcess.getOutputStream()));
   }

   /**
    * Any previous reader is expired before the new one starts, so only one reader serves the
    * current process.
    */
   private void startOutputReader()
   {
      if(outputReader != null)
         outputReader.expire() ;

      outputReader = new ReaderThread(this);
      outputReader.start();
   }

   /**
    * Any previous monitor is expired first, so only one monitor watches the current process.
    */
   private void startMonitor()
   {
      if(monitor != null)
         monitor.expire() ;

      monitor = new MonitorThread(this);
      monitor.start();
   }

   /**
    * Polls once a second. An interrupt ends the wait by setting ready itself, so the caller does
    * not keep blocking after an interrupt.
    */
   private void waitForReady()
   {
       while(!ready)
       {
          try
          {
             Thread.sleep(1000);
          }
          catch(InterruptedException ie)
          {
             ready = true;
          };
       }
   }

   /**
    * Does nothing while a viewer process is still alive. Otherwise it builds the command line: the
    * java launcher under java.home/bin, the current class path, two heap options, then the viewer
    * class and its arguments.
    */
   private void launchViewer(String url)
   {
      if (!isProcessAlive())
      {
         File directoryFile = new File(System.getProperties().
                                         getProperty(
                                           "java.home"));
         String classPath = System.getProperties().getProperty("java.class.path");
         String options = "-Xms24m -Xmx36m";
         // The viewer class name, current look and feel, help base, book list and URL are passed
         // as command-line arguments, one each; without a URL the viewer opens its default page.
         String[] classAndArgs = { ViewerFrame.class.getName(),
                               javax.swing.UIManager.getLookAndFeel().getClass().getName(),
                               getHelpBase(), bookList, url };

         ArrayList<String> command = new ArrayList<String>();
         command.add(new File(directoryFile,
                                   "bin" + File.separatorChar + getJavaExecutable()).getAbsolutePath());

         if (classPath != null) {
            command.add("-classpath");
            command.add(classPath);
         }
         if (options != null && options.length() > 0) {
            // Splitting on a space turns "-Xms24m -Xmx36m" into two separate arguments.
            command.addAll(Arrays.asList(options.split(" ")));
         }
         // The loop stops at the first null, so a null bookList also drops the URL that follows
         // it.
         for (int i = 0; i < classAndArgs.length && classAndArgs[i] != null; i++) {
            command.add(classAndArgs[i]);
         }
         try 
         {
            viewerProcess = Runtime.getRuntime().exec(
                command.toArray(new String[command.size()]));

            // The writer, monitor and reader are set up before the wait, since the wait only ends
            // once ready is set again.
            ready = false;
            openWriter();
            startMonitor();
            startOutputReader();
            waitForReady();
         }
         catch (IOException e)
         {
            System.err.println(HelpStrings.getString(11) + e.getLocalizedMessage());
         };
      }
   }

   /**
    * Picks javaw when os.name contains "Windows" and java otherwise.
    */
   private String getJavaExecutable() {
      boolean isWindows = System.getProperty("os.name").indexOf("Windows") != -1;
      return isWindows?"javaw":"java";
   }

   /**
    * exitValue throws IllegalThreadStateException while the process runs, which counts as alive.
    * If it returns, the process has ended and the field is cleared, so later calls skip the check.
    */
   boolean isProcessAlive()
   {
      boolean result = false;
      if (viewerProcess != null)
      {
         try
         {
            viewerProcess.exitValue();
            viewerProcess = null;
         }
         catch (IllegalThreadStateException e)
         {
            result = true;
         }

      }
      return result;
   }

   /**
    * Expires both threads, closes the command writer while ignoring close errors, destroys the
    * process and nulls all four fields, so a later goUrl launches afresh.
    */
   private void shutdown()
   {
      if(monitor != null)
         monitor.expire();

      if(outputReader != null)
         outputReader.expire();

      if(commandWriter != null)
      {
         try
         {
            commandWriter.close() ;
         }
         catch(IOException ioe){} ;
      }

      if(viewerProcess != null)
         viewerProcess.destroy();

      monitor = null ;
      outputReader = null ;
      commandWriter = null ;
      viewerProcess = null ;
   }

   /**
    * Builds and inits the default instance if needed. It then returns whether
    * HtmlBrowser.validateJar finds the file's archive directory under the help base; a null result
    * gives false.
    */
   public static
   boolean doesHelpFileExist(String file)
   {
        if (defaultSystem == null) {
            defaultSystem = new HelpSystem();
            defaultSystem.init(getDefaultHelpBase(), "jbuilder");
        }
        String archiveDirectory = HelpViewer.getArchiveDirectoryFromFile(file);
        if(HtmlBrowser.validateJar(helpBase, null,
                                   null,
                                   archiveDirectory) == null)
            return false;
        else
            return true;
    }

   /**
    * In-process mode closes and drops the frame. Separate-process mode writes the TERMINATE
    * command followed by a newline and ignores write errors. Viewer properties are saved in both
    * cases.
    */
   public void terminate()
   {
      if(separateProcess == false)
      {
         if (viewerFrame != null)
         {
            viewerFrame.close();
            viewerFrame = null;
         }
      }
      else if (isProcessAlive())
      {
         try
         {
            commandWriter.write(ViewerFrame.TERMINATE);
            commandWriter.flush();
            commandWriter.newLine();
            commandWriter.flush();
         }
         catch (IOException e)
         {
         }
      }
      ViewerProperties.save();
   }

   /**
    * Runs the viewer on its own, polling every five seconds until the frame or the viewer process
    * is gone, then shuts down and exits.
    */
   public static void main(String[] args)
   {
      // args[0] becomes the help base, so running main with no arguments throws before anything
      // opens.
      HelpSystem main = new HelpSystem();
      main.init(args[0], "jbuilder");
      // A null URL opens the viewer without a page argument.
      main.goUrl(null);

      try
      {
         do
         {
             Thread.sleep(5000);
         }
         while(main.viewerFrame != null || main.isProcessAlive());
      }
      catch(InterruptedException ie){};

      main.shutdown();
      System.out.println("done");
      System.exit(0);
   }

   public String getArchiveDirectoryFromFile(String file) {
     return HelpViewer.getArchiveDirectoryFromFile(file);
   }

   /**
    * Tries to load the WaitLoadingHelp indicator by name; if it can't be loaded, the dialog opens
    * without one. Any previous dialog is disposed first. The finally block clears the indicator
    * even when creating the dialog throws.
    */
   public void goUrl(String url, JDialog dialog, String relativeFilePath)
   {
      Frame parentFrame = null;
      LoadingHelp wlh = null;
      try {
          wlh = (LoadingHelp)Class.forName("com.borland.primetime.ui.WaitLoadingHelp").newInstance();
      } catch (Exception ex) {
      }
      if (wlh != null) {
          wlh.displayLoadingHelp();
          parentFrame = wlh.getFrame();
      }
      try {
          if (viewerDialog != null) {
              viewerDialog.dispose();
          }

          // The overload that takes a relative file path is used only when one is given.
          if (relativeFilePath == null)
          {
              viewerDialog = ViewerDialog.createViewerDialog(dialog, getHelpBase(),
                      bookList, url);
          }
          else
          {
              viewerDialog = ViewerDialog.createViewerDialog(dialog, getHelpBase(),
                      bookList, url, relativeFilePath);
          }
      } finally {
          if (wlh != null) {
              wlh.clearLoadingHelp();
          }
      }
   }

   public void goUrl(String url, JDialog dialog)
   {
     goUrl(url, dialog, null);
   }

   public String getArchive(String indexUrl)
   {
     return HelpViewer.getArchive(indexUrl);
   }

   /**
    * Uses the same loading indicator as the dialog variant. In-process mode creates the frame once
    * and afterwards only calls show on it. Separate-process mode either sends the URL as one line
    * to a live process and waits for the ready signal, or launches a new process with the URL as
    * an argument.
    */
   public void goUrl(String url)
   {
      Frame parentFrame = null;
      LoadingHelp wlh = null;
      try {
          wlh = (LoadingHelp)Class.forName("com.borland.primetime.ui.WaitLoadingHelp").newInstance();
      } catch (Exception ex) {
      }
      if (wlh != null) {
          wlh.displayLoadingHelp();
          parentFrame = wlh.getFrame();
      }
      try {
          if (separateProcess == false)
          {
            if (viewerFrame == null)
            {
               viewerFrame = ViewerFrame.createViewerFrame(parentFrame,
                       getHelpBase(), bookList, url);
               viewerFrame.addWindowListener(new ViewerWindowListener(this));
            }
            else
            {
               viewerFrame.show(url);
            }
          }
          else if (isProcessAlive())
          {
            try
            {
               // ready is cleared before the write so that waitForReady waits for the reply to
               // this URL rather than an earlier one.
               ready = false;
               commandWriter.write(url);
               commandWriter.flush();
               commandWriter.newLine();
               commandWriter.flush();
               waitForReady();
            }
            catch (IOException e)
            {
            }
          }
          else
          {
            launchViewer(url);
          }
      } finally {
          if (wlh != null) {
              wlh.clearLoadingHelp();
          }
      }
   }

   /**
    * Passes a null help base, so the first getHelpBase call falls back to getDefaultHelpBase.
    */
   private static void ensureInstance() {
       if (defaultSystem == null) {
           defaultSystem = new HelpSystem();
           defaultSystem.init(null, "jbuilder");
       }
   }
   public static void showHelp(String url, JDialog dialog,
                               String relativeFilePath)
   {
       ensureInstance();
       defaultSystem.goUrl(url, dialog, relativeFilePath);
   }
   public static void showHelp(String url, JDialog dialog)
   {
       ensureInstance();
       defaultSystem.goUrl(url, dialog);
   }
   public static void showHelp(String url)
   {
       ensureInstance();
       defaultSystem.goUrl(url);
   }

    static HelpSystem getInstance()
    {
       return defaultSystem;
    }

   public void clearViewerDialog()
   {
      viewerDialog = null;
   }

   /**
    * Unlike terminate, this drops the shared HelpViewer and the frame reference and stops the
    * process and threads outright, without sending a command.
    */
   public void close()
   {
      helpViewer = null;
      viewerFrame = null;
      shutdown() ; //force termination
   }

   public void setHelpBase(String hpb)
   {
      helpBase = hpb;
   }

   /**
    * A null base is replaced by the default, which is kept.
    */
   public String getHelpBase()
   {
      if (helpBase == null)
          helpBase = getDefaultHelpBase();
      return helpBase;
   }


   public static HelpViewer getHelpViewer()
   {
      ensureInstance();
      return helpViewer;
   }

   /**
    * Only the first call that finds no HelpViewer builds one and opens its stores, ignoring any
    * failure. Later calls with a different base therefore do not reopen the stores.
    */
   public void init(String hpb, String bl)
   {
      setHelpBase(hpb);
      if(bookList != null)
         bookList = bl;

      try
      {
         if(helpViewer == null)
         {
             helpViewer = new HelpViewer(getHelpBase(), bookList);
             helpViewer.openStore();
         }
      }
      catch(Exception e)
      {};

      if(initialized == false)
      {
        try
        {
           // Trigger static initialization of the Browser class.
           Class.forName("com.borland.primetime.ide.Browser");

            // Register a UI manager property listener so we can detect and update our look and feel.
            UIManager.addPropertyChangeListener(new LookAndFeelListener(this));

            // Loaded by name so that this class holds no direct reference to it.
            Class.forName("com.borland.primetime.help.viewer.r").newInstance();
        }
        catch (ClassNotFoundException ignore) {}
        catch (InstantiationException ie) {}
        catch (IllegalAccessException iae) {}

        initialized = true;
      }
   }

   /**
    * Returns true only when the JBuilderInfo class loads and declares an
    * isComponentEnabled(String) method. separateProcess is its negation, computed once when the
    * class loads.
    */
   public static boolean
       isJBuilderFoundationOrNewerCodeBase() {
     Class [] paramType = new Class[1];
     paramType[0] = String.class;
     Class jbclass = null;
     try {
        jbclass = Class.forName("com.borland.jbuilder.info.JBuilderInfo");
     } catch (ClassNotFoundException ex) {
         return false;
     }

     try
     {
        jbclass.getDeclaredMethod(
            "isComponentEnabled", paramType);
         return true;
     }
     catch(NoSuchMethodException nsme) {
        return false;
     }
   }

  public static void setDefaultHelpBase(String defaultHelpBase) {
    HelpSystem.defaultHelpBase = defaultHelpBase;
  }

  /**
   * Falls back from the install root to user.dir and then to the settings root, taking the first
   * non-empty file path. With install root "/opt/jb", the result is "/opt/jb" plus the separator
   * plus "doc". If every source is empty, "" is returned without being cached, so the next call
   * tries again.
   */
  public static String getDefaultHelpBase() {
    if (defaultHelpBase == null) {
        String file = PropertyManager.getInstallRootUrl().getFile();
        if (file == null || file.equals(""))
        {
          file = System.getProperties().getProperty("user.dir");
          if(file == null || file.equals(""))
          {
            file = PropertyManager.getSettingsRootUrl().getFile();
            if (file == null || file.equals("")) {
                return "";
            }
          }
        }
        defaultHelpBase = file + File.separator + "doc";
    }
    return defaultHelpBase;
  }

   /**
    * Every instance starts with the "jbuilder" book list.
    */
   public HelpSystem()
   {
      bookList = new String("jbuilder");
   };
}
