// Stand-in for the Windows look and feel, which this JDK lacks (a Windows JDK's java.desktop
// owns this package). It answers as that look and feel does on any system other than Windows:
// not supported, so UIManager.setLookAndFeel refuses it and the current look stays.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

public class WindowsLookAndFeel extends BasicLookAndFeel {

  public String getName() {
    return "Windows";
  }

  public String getID() {
    return "Windows";
  }

  public String getDescription() {
    return "The Windows look and feel";
  }

  public boolean isNativeLookAndFeel() {
    return false;
  }

  /**
   * Always false here, unlike the real look and feel, which is supported on Windows.
   */
  public boolean isSupportedLookAndFeel() {
    return false;
  }
}
