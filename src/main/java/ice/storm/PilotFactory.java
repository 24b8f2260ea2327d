/*
 * Creates pilots from a content loader or a content type, and tests whether a given pilot supports
 * a type.
 */
package ice.storm;

import java.util.Enumeration;

public interface PilotFactory
{
  public boolean isContentTypeSupported(Pilot pilot, ContentLoader contentLoader, String contentType);

  public Pilot createPilot(ContentLoader contentLoader);
  public Pilot createPilot(String contentType);

  public Enumeration getAllPilotInfos();

}
