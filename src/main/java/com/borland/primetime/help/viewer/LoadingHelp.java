package com.borland.primetime.help.viewer;

import java.awt.Frame;

/**
 * An indicator shown while help opens; the host IDE may provide one.
 */
public interface LoadingHelp
{
  /**
   * clearLoadingHelp takes the indicator down again.
   */
  public void displayLoadingHelp();

  /**
   * Returns the frame that parents the help window.
   */
  public Frame getFrame();

  public void clearLoadingHelp();
}
