package ice.storm;

/**
 * User interface services that scripts and pilots ask for.
 */
public interface ToolkitService
{
  /** @return the chosen file name, or null */
  String chooseFile(Viewport viewport, String extension);

  /** @return the text entered, or null */
  String prompt(Viewport viewport, String message, String defaultValue);

  /**
   * Returns the user's yes or no to the message.
   */
  boolean confirm(Viewport viewport, String message);

  void bigMessage(Viewport viewport, String message);

  void message(Viewport viewport, String message);
}
