/*
 * Carries a source object plus the URL, location and content type of some content, copied once
 * from a ContentLoader when one is given. Because the constructor calls the loader's getters,
 * creating a Hint can start the loader's load.
 */
package ice.storm;

import java.net.URL;

public class Hint
{
  private Object source;

  private ContentLoader contentLoader;

  private String contentType;
  private URL url;
  private String location;

  private String customDescription;
  private Exception exception;

  public Hint(Object source, ContentLoader cntldr)
  {
    this.source = source;
    this.contentLoader = cntldr;
    // With a null loader these fields stay null until the setters fill them; the setters change
    // only this hint, never the loader.
    if (contentLoader != null)
    {
      this.url = cntldr.getURL();
      this.location = cntldr.getLocation();
      this.contentType = cntldr.getContentType();
    }
  }

  public void setContentType(String contentType) { this.contentType = contentType; }
  public String getContentType() { return this.contentType; }

  public void setUrl(URL url) { this.url = url; }
  public URL getUrl() { return this.url; }

  public void setCustomDescription(String customDescription) { this.customDescription = customDescription; }
  public String getCustomDescription() { return this.customDescription; }

  public void setException(Exception exception) { this.exception = exception; }
  public Exception getException() { return this.exception; }

  public void setLocation(String location) { this.location = location; }
  public String getLocation() { return this.location; }

  public ContentLoader getContentLoader() { return this.contentLoader; }

  public Object getSource() { return this.source; }
}
