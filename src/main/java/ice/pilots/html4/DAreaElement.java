package ice.pilots.html4;

import java.util.StringTokenizer;

import org.w3c.dom.html.HTMLAreaElement;

public class DAreaElement extends DElement implements HTMLAreaElement {
    int[] coords;
    private String parsedCoords;

    boolean parseCoords() {
	String coordstr = getCoords();
	if (coordstr == null) {
	    return false;
	}
	if (!coordstr.equals(parsedCoords)) {
            String shape = getShape();
            // Commas and whitespace both separate values: "10,20, 30 40" gives 4 tokens.
            coordstr = coordstr.replace(',', ' ');
	    StringTokenizer st = new StringTokenizer(coordstr);
	    int count = st.countTokens();
            if (shape == null || shape.equalsIgnoreCase("rect")) {
                // check for at least two points, a ll and a ur
                if (count < 4) {
                    return false;
                }
                // Values beyond the four a rectangle needs are ignored, as are those beyond three
                // for a circle.
                count = 4;
            }
            else if (shape.equalsIgnoreCase("circle")) {
		if (count < 3) {
		    return false;
		}
		count = 3;
            }
            else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon")) {
		// check for at least 3 points
		if ((count & 1) > 0) {
		  // force number to even value
		  count = count ^ 1;
		}
		if (count < 6) {
		    return false;
		}
            }
            coords = new int[count];
            int idx = 0;
            while (st.hasMoreTokens() && idx < count) {
	      try {
		String str = st.nextToken();
		if (str.endsWith("%")) {
                  // a percentage is stored as a negative value
		  coords[idx] = -Integer.parseInt(str.substring(0, str.length() - 1));
                }
		else {
                  coords[idx] = Integer.parseInt(str);
		}
		idx++;
	      }
	      catch (Exception e) {
		// Any token that is not an integer makes the whole parse fail.
		return false;
	      }
            }
        }
	return true;
    }

    // we just need to know if it crossed at x > 0 for poly.
    private final boolean crossesRay(int x1, int y1, int x2, int y2) {
	if ((y1 <= 0 && y2 > 0) ||
	    (y1 > 0 && y2 <= 0)) {
	      if (x1 >= 0 && x2 >= 0) {
		return true;
	      } else if (x1 > 0 || x2 > 0) {
		// Intersection with y = 0, e.g. (-2,-1) to (4,2): xi = -2 + 6*1/3 = 0, which is not > 0.
		int xi = (x1 + (x2 - x1) * (0 - y1) / (y2 - y1));
		if (xi > 0) {
		  return true;
		}
	      }
	}
	return false;
    }

    /**
     * x and y are relative to the area's box. wide and high resolve percentage coordinates.
     * Returns false when the coords do not parse.
     */
    boolean containsPoint(int x, int y, int wide, int high) {
      if (!parseCoords()) {
	return false;
      }
      // if no shape, then calling default to rect
      String shape = getShape();
      if (shape == null || shape.equalsIgnoreCase("rect")) {
	int left = coords[0];
	if (left < 0) {
	    // negative implies percentage
	    left = -left * wide / 100;
	}
	int top = coords[1];
	if (top < 0) {
	    top = -top * high / 100;
	}
	int right = coords[2];
	if (right < 0) {
	    right = -right * wide / 100;
	}
	int bottom = coords[3];
	if (bottom < 0) {
	    bottom = -bottom * high / 100;
	}
	// Left and top edges are inside, right and bottom edges are outside.
	if (x >= left && x < right && y >= top && y < bottom) {
	    return true;
	}
      }
      else if (shape.equalsIgnoreCase("circle")) {
	int cx = coords[0];
	if (cx < 0) {
	    // negative implies percentage
	    cx = -cx * wide / 100;
	}
	int cy = coords[1];
	if (cy < 0) {
	    cy = -cy * high / 100;
	}
	int r = coords[2];
	if (r < 0) {
	    // if r defined as percentage, then base on smaller value
	    if (wide < high) {
	      r = -r * wide / 100;
            }
	    else {
	      r = -r * high / 100;
            }
	}
	int dx = x - cx;
	int dy = y - cy;
	// Compares squares to avoid a square root. Points exactly on the circle are outside.
	if (((dx * dx) + (dy * dy)) < (r * r)) {
	    return true;
	}
      }
      else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon")) {
        // a point is inside if a ray from it crosses an odd number of sides
	int count = 0;
	int idx = 0;
	int x1 = coords[idx++];
	if (x1 < 0) {
	    // negative implies percentage
	    x1 = -x1 * wide / 100;
	}
	int y1 = coords[idx++];
	if (y1 < 0) {
	    y1 = -y1 * high / 100;
	}
	// Shift so the test point is the origin, which is what crossesRay expects.
	x1 -= x;
	y1 -= y;
	int firstX = x1;
	int firstY = y1;
        // now, just scan from x1,y1 through x2,y2
	while (idx < coords.length) {
	  int x2 = coords[idx++];
	  if (x2 < 0) {
	    // negative implies percentage
	    x2 = -x2 * wide / 100;
	  }
	  int y2 = coords[idx++];
	  if (y2 < 0) {
	    y2 = -y2 * high / 100;
	  }
	  x2 -= x;
	  y2 -= y;
	  if (crossesRay(x1, y1, x2, y2)) {
	      ++count;
	  }
	  x1 = x2;
	  y1 = y2;
        }
	// Closing edge from the last vertex back to the first.
	if (crossesRay(x1, y1, firstX, firstY)) {
	  ++count;
        }
 	// An odd number of crossings means the point is inside.
 	if ((count & 1) > 0) {
	  return true;
        }
      }
      return false;
    }

    // attribute id 108: target
    public void setTarget(String target) {
        setAttr(108, target);
    }
    public String getTarget() {
        return getAttr(108);
    }

    public void setTabIndex(int tabIndex) {
    }
    public int getTabIndex() {
        return -1;
    }

    // attribute id 99: shape
    public void setShape(String shape) {
	setAttr(99, shape);
    }
    public String getShape() {
        return getAttr(99);
    }

    public void setNoHref(boolean noHref) {
    }
    public boolean getNoHref() {
        return false;
    }

    // attribute id 46: href
    public void setHref(String href) {
	setAttr(46, href);
    }
    public String getHref() {
        return getAttr(46);
    }

    // attribute id 32: coords
    public void setCoords(String coords) {
	setAttr(32, coords);
    }
    public String getCoords() {
        return getAttr(32);
    }

    // attribute id 8: alt
    public void setAlt(String alt) {
	setAttr(8, alt);
    }
    public String getAlt() {
        return getAttr(8);
    }

    // attribute id 4: accesskey
    public void setAccessKey(String accessKey) {
	setAttr(4, accessKey);
    }
    public String getAccessKey() {
        return getAttr(4);
    }

    protected DAreaElement(DDocument doc, int elementId) {
	super(doc, elementId);
    }
}
