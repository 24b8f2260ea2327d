/*
 * Stands in for user dialogs by printing each request to standard output. chooseFile and prompt
 * return null, confirm always returns true, and the two message calls only print.
 */
package ice.storm;

public class DefaultToolkitService implements ToolkitService {


  public String chooseFile(Viewport viewport, String extension) {
    System.out.println("--> chooseFile service requested for Viewport " + viewport + " in directory \"" + extension + "\"");
    return null;
  }


  public String prompt(Viewport viewport, String message, String defaultValue) {
    System.out.println("--> prompt service requested for Viewport " + viewport + "  Message: \"" + message + "\"  default value=\"" + defaultValue + "\"");
    return null;
  }

  public boolean confirm(Viewport viewport, String message) {
    System.out.println("--> confirm service requested for Viewport " + viewport + "  Message: \"" + message + "\"");
    // Returning true lets callers carry on as if the user agreed.
    return true;
  }

  public void bigMessage(Viewport viewport, String message) {
    System.out.println("--> bigMessage service requested for Viewport " + viewport+ "  Message: \"" + message + "\"");
  }

  public void message(Viewport viewport, String message) {
    System.out.println("--> message service requested for Viewport " + viewport+ "  Message: \"" + message + "\"");
  }


}
