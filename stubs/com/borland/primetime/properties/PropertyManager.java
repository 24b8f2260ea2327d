// Stand-in for outside code: the host IDE's property manager. Only the members the help system
// calls are here; the install root is the working directory, the settings root a folder in the
// user's home.
package com.borland.primetime.properties;

import com.borland.primetime.vfs.Url;

import java.io.File;

public class PropertyManager
{
  public static Url getInstallRootUrl()
  {
    return new Url(new File(System.getProperty("user.dir")));
  }

  public static Url getSettingsRootUrl()
  {
    return new Url(new File(System.getProperty("user.home"), ".primetime"));
  }
}
