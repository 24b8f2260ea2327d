/*
 * Checks that Util.parseDate reads the three HTTP date forms, and the cookie form with a
 * four-digit year, as the same instant, and gives null for null, a bare number, a date with no
 * time, or day 32.
 */
package ice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilTest {
  private static final long NOV_6_1994 = 784111777000L;  // Sun, 06 Nov 1994 08:49:37 GMT

  @Test
  public void parsesTheThreeHttpDateForms() {
    assertEquals(NOV_6_1994, Util.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
    assertEquals(NOV_6_1994, Util.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
    assertEquals(NOV_6_1994, Util.parseDate("Sun Nov  6 08:49:37 1994").getTime());
    // the cookie form of RFC 850 with a four-digit year
    assertEquals(NOV_6_1994, Util.parseDate("Sun, 06-Nov-1994 08:49:37 GMT").getTime());
  }

  @Test
  public void badInputGivesNull() {
    assertNull(Util.parseDate(null));
    assertNull(Util.parseDate("3600"));
    assertNull(Util.parseDate("Sun, 06 Nov 1994"));
    assertNull(Util.parseDate("Sun, 32 Nov 1994 08:49:37 GMT"));
  }
}
