package ice.net;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the HTTP classes.
 */
public class Util {
  // RFC 1123, RFC 850 (also the cookie form with a four-digit year) and asctime
  private static final String[] DATE_FORMATS = {
    "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"
  };

  /**
   * Parses an HTTP date; returns null for null or for text in none of the three forms.
   */
  public static Date parseDate(String s) {
    if (s == null)
      return null;
    // Runs of whitespace become one space, so asctime's padded day, as in "Nov  6", matches the
    // single-space form.
    s = s.trim().replaceAll("\\s+", " ");
    for (int i = 0; i < DATE_FORMATS.length; i++) {
      SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      // Non-lenient, so a field out of range fails here instead of rolling into the next one.
      format.setLenient(false);
      ParsePosition pos = new ParsePosition(0);
      Date date = format.parse(s, pos);
      // Only a parse that used up the whole text counts; anything left over moves on to the next
      // form.
      if (date != null && pos.getIndex() == s.length())
        return date;
    }
    return null;
  }
}
