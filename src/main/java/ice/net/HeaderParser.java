package ice.net;

/**
 * Receives the header lines of a response, "Name: value", one at a time.
 */
public interface HeaderParser {
  /**
   * A line may still carry its line end; HttpURLConnection trims it.
   */
  void parseHeaderLine(String line);
}
