package com.borland.primetime.help.viewer;

/**
 * Does what a host IDE does with the help system: shows one page, then another, then ends the
 * viewer. Arguments: the help base (holding the books file and the scanned .dat files named
 * after ViewerFrame.DefaultBookList), the first page and the second page.
 */
public class HelpSystemExample
{
  public static void main(String[] args) throws InterruptedException
  {
    // Fewer than three arguments throw ArrayIndexOutOfBoundsException at the first missing one.
    HelpSystem.setDefaultHelpBase(args[0]);
    HelpSystem.showHelp(args[1]);
    // Each pause leaves a page on screen for 2000 ms before the next step.
    Thread.sleep(2000);
    HelpSystem.showHelp(args[2]);
    Thread.sleep(2000);
    HelpSystem.getInstance().terminate();
  }
}
