// Stand-in for outside code: the host IDE's virtual file system URL. Only the members the help
// viewer calls are here.
package com.borland.primetime.vfs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Url
{
  private final String protocol;
  private final String path;

  public Url(File file)
  {
    this("file", file.getAbsolutePath().replace(File.separatorChar, '/'));
  }

  /**
   * For the "zip" protocol the path is "[archive]/entry".
   */
  public Url(String protocol, String path)
  {
    this.protocol = protocol;
    this.path = path;
  }

  public String getFile()
  {
    return path;
  }

  /**
   * The URL keeps the path as it is, "]" and the "/" before it included.
   */
  public URL toURL()
  {
    try
    {
      return new URL(null, "vfs:" + protocol + "://" + path, new java.net.URLStreamHandler()
      {
        protected java.net.URLConnection openConnection(URL u)
        {
          throw new UnsupportedOperationException(u.toString());
        }
      });
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public String toString()
  {
    return protocol + "://" + path;
  }
}
