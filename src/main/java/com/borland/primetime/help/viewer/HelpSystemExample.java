package com.borland.primetime.help.viewer;

/**
 * Does what a host IDE does with the help system: shows one page, then another, then ends the
 * viewer. Arguments: the help base (holding jbuilder.books and the scanned jbuilder_*.dat), the
 * first page and the second page.
 */
public class HelpSystemExample
{
  public static void main(String[] args) throws InterruptedException
  {
    HelpSystem.setDefaultHelpBase(args[0]);
    HelpSystem.showHelp(args[1]);
    Thread.sleep(2000);
    HelpSystem.showHelp(args[2]);
    Thread.sleep(2000);
    HelpSystem.getInstance().terminate();
  }
}
