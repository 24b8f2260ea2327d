/*
 * Converts CSS values for the HTML renderer. It parses lengths, colors and strings from char-array
 * slices, scans those slices for tokens and whitespace, converts declaration lengths to pixels,
 * maps cursor codes to AWT cursors and paints dotted, dashed or solid border sides. The length
 * parser writes its unit code and number into a DeclNode's type and value fields, which
 * lengthToPixels later reads, so a length must be parsed before it is converted. Color names
 * resolve through one static table filled once when the class loads. drawBorderSide orders its
 * endpoints and hands one-pixel borders and unknown types to drawBorderLine.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.util.Hashtable;

// High-level CSS-utility routines
 
class CssUtil {
	
// *************************************************************************
// Color constants
// *************************************************************************

    static Hashtable colorTable = new Hashtable( );
    static {
        // Every key is lower case, and parseColor lowercases its input before the lookup, so color
        // names match regardless of case.
        colorTable.put( "black",   Color.black);
        colorTable.put( "silver",  new Color( 0xC0, 0xC0, 0xC0));
        colorTable.put( "gray",    new Color( 0x80, 0x80, 0x80));
        colorTable.put( "white",   Color.white);
        colorTable.put( "maroon",  new Color( 0x80, 0x00, 0x00));
        colorTable.put( "red",     new Color( 0xFF, 0x00, 0x00));
        colorTable.put( "purple",  new Color( 0x80, 0x00, 0x80));
        colorTable.put( "fuchsia", new Color( 0xFF, 0x00, 0xFF));
        colorTable.put( "green",   new Color( 0x00, 0x80, 0x00));
        colorTable.put( "lime",    new Color( 0x00, 0xFF, 0x00));
        colorTable.put( "olive",   new Color( 0x80, 0x80, 0x00));
        colorTable.put( "yellow",  new Color( 0xFF, 0xFF, 0x00));
        colorTable.put( "navy",    new Color( 0x00, 0x00, 0x80));
        colorTable.put( "blue",    new Color( 0x00, 0x00, 0xFF));
        colorTable.put( "teal",    new Color( 0x00, 0x80, 0x80));
        colorTable.put( "aqua",    new Color( 0x00, 0xFF, 0xFF));
		colorTable.put( "lightblue", new Color( 0xAD, 0xD8, 0xE6));
		colorTable.put( "darkblue", new Color( 0x00, 0x00, 0x8B));
		colorTable.put( "lightgreen", new Color( 0x90, 0xEE, 0x90));
		colorTable.put( "lightgrey", new Color( 0xD3, 0xD3, 0xD3));
		colorTable.put( "lightyellow", new Color( 0xFF, 0xFF, 0xE0));
		colorTable.put( "orange", new Color( 0xFF, 0xA5, 0x00));
		colorTable.put( "pink", new Color( 0xFF, 0xC0, 0xCB));
		colorTable.put( "darkorange", new Color( 0xFF, 0x8C, 0x00));
    }
    
/** Draw the given type of border line into (x0,y0,x1,y1) into 
 *  the given graphics context. Type 148 is dotted, 149 is dashed;
 *  these only draw horizontal or vertical lines running with
 *  x0 <= x1 and y0 <= y1. Any other type draws a solid line.
 */
    
    static void drawBorderLine( 
            Graphics g, int x0, int y0, int x1, int y1, int type) {
        switch (type) {
            case 148:                   // Dotted
                int step = 4;
                if (y0 == y1) {         // Horizontal
                    // Short lines get denser dots: for x0=0 and x1=6 the length is at most 8, so
                    // step drops to 2 and single pixels land at 0, 2, 4 and 6.
                    if (Math.abs(x1-x0) <= 8) step = 2;
                    for (int i=x0; i<=x1; i+=step) 
                        g.drawLine(i,y0,i,y0);
                } else if (x0 == x1) {  // Vertical
                    if (Math.abs(y1-y0) <= 8) step = 2;
                    for (int i=y0; i<=y1; i+=step) 
                        g.drawLine(x0,i,x0,i);
                }
                break;
            case 149:                   // Dashed
                if (y0 == y1) {         // Horizontal
                    // Each dash spans i to i+3, four pixels, and the next one starts five pixels
                    // later, leaving a one-pixel gap.
                    for (int i=x0; i<x1; i+=5) 
                        g.drawLine(i,y0,i+3,y0);
                } else if (x0 == x1) {  // Vertical
                    for (int i=y0; i<y1; i+=5) 
                        g.drawLine(x0,i,x0,i+3);
                }
                break;
            default:
                // Solid lines need no endpoint ordering and may be diagonal.
                g.drawLine(x0,y0,x1,y1);
                break;
        }
    }
    
    /**
     * Draws one side of a box border at the given thickness in pixels, sending thickness 1 and
     * every type other than dotted (148) or dashed (149) to drawBorderLine.
     */
    static final void drawBorderSide( Graphics g, 
            int x0, int y0, int x1, int y1, int type, int thickness) {
        // Order the coordinates such that x0 < x1 and y0 < y1
        if ((x0 > x1) | (y0 > y1)) {
	        // Both pairs are swapped together when either one is reversed, which puts horizontal
	        // and vertical sides into increasing order for the loops below.
	        int tmpX0 = x0;
	        x0 = x1;
  	        x1 = tmpX0;
	        int tmpY0 = y0;
	        y0 = y1;
  	        y1 = tmpY0;
        }

        // 1-pixel border
        if (thickness == 1) {
            drawBorderLine( g, x0, y0, x1, y1, type);
            return;
        }
        switch( type) {
            case 148:                       // Dotted
                // Example with thickness 2: step is 6, and a horizontal side of length 10 is at
                // most 12, so step halves to 3 and 2x2 squares start at x0, x0+5 and x0+10.
                int step = 3 * thickness;
                if (y0 == y1) {             // Horizontal
                	if (x1-x0 <= 2* step)
                		step /= 2;
	                for (int i=x0; i<=x1; i+=thickness+step) 
	                    g.fillRect(i,y0,thickness,thickness);
                } else if (x0 == x1) {      // Vertical
                	if (y1-y0 <= 2* step)
                		step /= 2;
	                for (int i=y0; i<y1; i+=thickness+step) 
	                    g.fillRect(x0,i,thickness,thickness);
                }
                break;
            case 149:                       // Dashed
                // Example with thickness 2: dashes are 6 long with 4-pixel holes, so they start
                // every 10 pixels; a horizontal dash that would reach x1 is cut to end there, and
                // the loop stops once less than half a dash remains.
                int holeSize = 2*thickness;
                step = 3*thickness;
                if (y0 == y1) {             // Horizontal
                    for (int i=x0; i<=x1-step/2; i+=step+holeSize) {
                        if (i+step >= x1)
                            step = x1 - i;
                        g.drawRect(i,y0,step,thickness);
                        // drawRect covers one pixel more in each direction than fillRect, so
                        // together they paint a block of step+1 by thickness+1.
                        g.fillRect(i,y0,step,thickness);
                    }
                } else if (x0 == x1) {      // Vertical
                    // Vertical dashes are never shortened; a dash is drawn only if all of it fits
                    // at or above y1.
                    for (int i=y0; i<=y1-step; i+=step+holeSize) {
                        g.drawRect(x0,i,thickness,step);
                        g.fillRect(x0,i,thickness,step);
                    }
                }
                break;
            default:
                // Thicker sides of any other type still go out as a single one-pixel line.
                drawBorderLine( g, x0, y0, x1, y1, type);
                break;
        }
    }

/**
 * Maps a CSS cursor code to a Java.AWT cursor, or -1 if there is none
 */
    
    static final int mapCursorCode( int code) {
        // Code 37 and any code not listed both give -1; codes 25 and 159 both give the hand
        // cursor.
        switch( code) {
            case 23:    return (Cursor.CROSSHAIR_CURSOR);
            case 24:    return (Cursor.DEFAULT_CURSOR);
            case 25:    return (Cursor.HAND_CURSOR);
            case 26:    return (Cursor.MOVE_CURSOR);
            case 27:    return (Cursor.E_RESIZE_CURSOR);
            case 28:    return (Cursor.NE_RESIZE_CURSOR);
            case 29:    return (Cursor.NW_RESIZE_CURSOR);
            case 30:    return (Cursor.N_RESIZE_CURSOR);
            case 31:    return (Cursor.SE_RESIZE_CURSOR);
            case 32:    return (Cursor.SW_RESIZE_CURSOR);
            case 33:    return (Cursor.S_RESIZE_CURSOR);
            case 34:    return (Cursor.W_RESIZE_CURSOR);
            case 35:    return (Cursor.TEXT_CURSOR);
            case 36:    return (Cursor.WAIT_CURSOR);
            case 37:    return (-1);
            case 159:   return (Cursor.HAND_CURSOR);
        }
        return (-1);
    }
    
    /**
     * Converts the color parameter (java.awt.Color) to a RGB color triple 
     * and returns it as a canonical (lower case) string "rgb(rrr,ggg,bbb)").
     *
     * @param o             Object representing a java.awt.Color
     * @return              the String representation of the color triple 
     *                      in the form "rgb(rrr,ggg,bbb)"
     */
        
    static final String colorToRgbString( Object o) {
        // An argument that is not a Color makes the cast throw ClassCastException. Components are
        // written as plain decimals without padding or spaces, so Color(255,165,0) gives
        // rgb(255,165,0).
        Color c = (Color)o;
        return (new StringBuffer( "rgb(")
            .append( c.getRed())
            .append( ",")
            .append( c.getGreen())
            .append( ",")
            .append( c.getBlue())
            .append( ")")
            .toString());
    }
    
    
    /**
     * Any character outside 0-9, a-f and A-F counts as 0, so a malformed digit darkens a component
     * instead of raising an error.
     */
    private final static int hexDigitValue( char c) {
        if ((c >= '0') && (c <= '9')) return (c -'0');
        if ((c >= 'a') && (c <= 'f')) return (10 + c - 'a');
        if ((c >= 'A') && (c <= 'F')) return (10 + c - 'A');
        return (0);
    }

// *************************************************************************
// Assorted parsers: Length
// *************************************************************************    
    
    // Convert a length declaration to pixels; EMs, EXs and percentages
    // return directly, other units are scaled by containingBoxSize / 256
    
    static final int lengthToPixels( DeclNode decl, Style style, 
    								 int containingBoxSize) {
        float v = 0;
        try {
            // A value that is not a Float, including null, makes the cast or the unboxing throw,
            // and the length then counts as 0 pixels.
            v = ((Float)(decl.value)).floatValue();
        } catch (Exception e) {
            return (0);
        }
        switch( decl.type) {
            case -5:	// EMs
                // An em is the current font size: 1.5em at fontSize 16 gives 24.
                return ((int)( v * style.fontSize));
            case -6:	// EXs
                // An ex is taken as half the font size: 2ex at fontSize 16 gives 16.
                return ((int)( 0.5f * v * style.fontSize));
            case -8:	// Inches
                // getScreenResolution2 serves as the pixels-per-inch figure for every absolute
                // unit below.
                v *= (FontUtil.getScreenResolution2());
                break;
            case -12:	// Picas
                v = v * 12.0f * FontUtil.getScreenResolution2() / 72.0f;
                break;
            case -11:	// Points
                // Example: 12pt at a resolution of 96 gives 12*96/72 = 16 before the final
                // scaling.
                v = v * FontUtil.getScreenResolution2() / 72.0f;
                break;
            case -9:	// Centimeter
                v = v * FontUtil.getScreenResolution2() / 2.54f;
                break;
            case -10:	// Millimeter
                v = v * FontUtil.getScreenResolution2() / 25.4f;
                break;
            case -4:	// Percentage
                return ((int) v);
            default:
                break;
        }
        // The shift divides by 256 after truncating to int, so with containingBoxSize 256 a value
        // passes unchanged: 16 stays 16. Pixels and any unknown type also take this path
        // unconverted before the scaling.
        return ((int)( v * containingBoxSize)
                >> 8);
    }
    
    static final void parseLength( DeclNode decl, char[] p0, int off, int len) {
            // A bare 0 needs no unit and is stored as 0 pixels.
            if ((len == 1) && (p0[off] == '0')) {
                decl.type = -7;
                decl.value = new Float((float) 0);
                return;
            }
            char t0 = p0[off + len - 1];
	        if (t0 == '%') {    // Percentage
	            try {
	                // If the number before the percent sign does not parse, the declaration keeps
	                // its previous type and value.
	                decl.value = new Float( new String( p0, off, len-1));
	                decl.type = -4;
	            } catch (Exception e) {
	            }
	            return;
	        }
	        
            // This hoohah finds out if the unit is EMs, EXs, or other

	        char t1 = p0[off + len - 2];
            if (((t1 ==  'e') || (t1 ==  'E')) &&
                ((t0 ==  'm') || (t0 ==  'M'))) {
                // EMs
                decl.type = -5;
            } else
            if (((t1 ==  'e') || (t1 ==  'E')) &&
                    ((t0 ==  'x') || (t0 ==  'X'))) {
                // EXs
                decl.type = -6;
            } else
            if (((t1 ==  'p') || (t1 ==  'P')) &&
                    ((t0 ==  'x') || (t0 ==  'X'))) {
                // Pixels
                decl.type = -7;
            } else
            if (((t1 ==  'i') || (t1 ==  'I')) &&
                    ((t0 ==  'n') || (t0 ==  'N'))) {    // INches
                decl.type = -8;
            } else
            if (((t1 ==  'c') || (t1 ==  'C')) &&
                    ((t0 ==  'm') || (t0 ==  'M'))) {    // CM
                decl.type = -9;	// Centimeter
            } else
            if (((t1 ==  'm') || (t1 ==  'M')) &&
                    ((t0 ==  'm') || (t0 ==  'M'))) {   // MM
                decl.type = -10;	// Millimeter
            } else
            if (((t1 ==  'p') || (t1 ==  'P')) &&
                    ((t0 ==  't') || (t0 ==  'T'))) {    // PoinTs
                decl.type = -11;
            } else
            if (((t1 ==  'p') || (t1 ==  'P')) &&
                    ((t0 ==  'c') || (t0 ==  'C'))) {    // PiCAs
                decl.type = -12;
            } else
            {
                // Any other ending becomes pixels, including a plain number such as 12 and an
                // unknown two-letter suffix such as 12qq, whose leading number still parses below.
                decl.type = -7;
            }
            try {
                // A trailing digit means there is no unit, so the whole slice is the number;
                // otherwise the two unit characters are dropped, so 12pt parses 12.
                if (Character.isDigit( t0))     // Default units
                    decl.value = new Float( new String( p0, off, len));
                else
                    decl.value = new Float( new String( p0, off, len-2));
            } catch (Exception e) {
                // Type 0 marks a slice whose number did not parse; decl.value is left as it was.
                decl.type = 0;
            }
        }

// *************************************************************************
// Assorted parsers: Colors, etc.
// *************************************************************************    
  
    static final Color parseColor( char[] p, int off, int len) {
        // Must be at least 2 chars for a legal color
        if (len < 2) return (null);
                
        // endAt is one past the last character of the slice.
        int endAt = off+len;
        char t0 = p[off];
        char t1 = p[off+1];
        if (t0 == '#') { // # followed by 3 or 6 ascii hex digits 0-9, a-f, A-F
            int r, g, b;
            // Fewer than 7 characters selects the three-digit form, where each digit is doubled:
            // #f0a gives 0xFF, 0x00 and 0xAA.
            if (endAt - off < 7) {
	            r = hexDigitValue( p[off+1]);
	            r = (r << 4 ) + r;
	            g = hexDigitValue( p[off+2]);
	            g = (g << 4 ) + g;
	            b = hexDigitValue( p[off+3]);
	            b = (b << 4 ) + b;
            } else {
	            // Six digits are read in pairs: #ff8800 gives red 255, green 136 and blue 0.
	            r = (hexDigitValue( p[off+1]) << 4) + hexDigitValue( p[off+2]);
	            g = (hexDigitValue( p[off+3]) << 4) + hexDigitValue( p[off+4]);
                b = (hexDigitValue( p[off+5]) << 4) + hexDigitValue( p[off+6]);
           }
            return(new Color( r, g, b));
        } else 
        if (((t0 == 'r') || (t0 == 'R')) && 
                ((t1 ==  'g') || (t1 ==  'G'))) {

            // Decompose & Parse the R G B color triplet
        
            // rgb(255, 0, 0) or rgb(100%, 0%, 0%) == red
            off += 4;
            // Skipping four characters passes rgb( and moving endAt back one leaves out the
            // closing parenthesis.
            endAt--;
            int r = 0, rP = 0, rDp = 0;
            int i = off;
            // A comma ends the component; digits after a decimal point are ignored, so 12.9 reads
            // as 12, and spaces or other characters are skipped.
            for (; i<endAt; i++) {
                t0 = p[i];
                if (t0 == ',') { i++; break; }
                else if (t0 == '.') { rDp = 1; }
                else if (t0 == '%') { rP = 1; }
                else if ((t0 >= '0') && (t0 <= '9') && (rDp == 0)) 
                    r = 10 * r + (t0 - '0');
            }
            // A percent sign rescales 0-100 to 0-255 with integer division: 50% gives 127.
            if (rP != 0) r = 255 * r / 100;
            // Values above 255 are clamped, so 300 becomes 255.
            if (r < 0) r = 0; else if (r > 255) r = 255;
            
            int g = 0, gP = 0, gDp = 0;
            // Green and blue resume where the previous component stopped and follow the same
            // rules; a component that is absent stays 0.
            for (; i<endAt; i++) {
                t0 = p[i];
                if (t0 == ',') { i++; break; }
                else if (t0 == '.') { gDp = 1; }
                else if (t0 == '%') { gP = 1; }
                else if ((t0 >= '0') && (t0 <= '9') && (gDp == 0)) 
                    g = 10 * g + (t0 - '0');
            }
            if (gP != 0) g = 255 * g / 100;
            if (g < 0) g = 0; else if (g > 255) g = 255;
            
            int b = 0, bP = 0, bDp = 0;
            for (; i<endAt; i++) {
                t0 = p[i];
                if (t0 == ',') { i++; break; }
                else if (t0 == '.') { bDp = 1; }
                else if (t0 == '%') { bP = 1; }
                else if ((t0 >= '0') && (t0 <= '9') && (bDp == 0)) 
                    b = 10 * b + (t0 - '0');
            }
            if (bP != 0) b = 255 * b / 100;
            if (b < 0) b = 0; else if (b > 255) b = 255;
            return (new Color( r, g, b));
        } else {
        
        	// Either one of the named colors, or 6 ascii hex digits
        	// without a leading '#' char

            Color c = (Color)colorTable.get( new String( p, off, len)
                                            .toLowerCase());
            // Named colors are tried first, so the hex form is reached only for text that is not a
            // known name.
            if (c != null) {
                return (c);
            } else
            // Check for 6 digit RGB triplet
            if ((len == 6) && 
                        (((t0 >= '0') && (t0 <= '9')) ||
                        ((t0 >= 'a') && (t0 <= 'f')) ||
                        ((t0 >= 'A') && (t0 <= 'F')))) {
                // Only the first character was checked as a hex digit; the other five go through
                // hexDigitValue, which turns non-hex characters into 0.
                int r = 0, g = 0, b = 0;
                r = (hexDigitValue( p[off+0]) << 4) + hexDigitValue( p[off+1]);
                g = (hexDigitValue( p[off+2]) << 4) + hexDigitValue( p[off+3]);
                b = (hexDigitValue( p[off+4]) << 4) + hexDigitValue( p[off+5]);
                c = new Color( r, g, b);
                return (c);
            } else {
                // Anything else, such as an unknown name or hex text of the wrong length, gives
                // null.
                return (null);
            }
        }    
    }

    static final String parseString( char[] p0, int off, int len) {
            // URL(woffle.gif) or "abcdef"
            char t0 = p0[off];
            // Only the first character is tested, so any slice starting with u or U is treated as
            // url( and its first four characters are skipped, with len reduced by one for the
            // closing parenthesis.
            if ((t0 ==  'u') || (t0 ==  'U')) {
                    off += 4;
                    len -= 1;
                    t0 = p0[off];
            }
            // A token starting with a single or double quote loses that character and one more at
            // its end.
            if ((t0 != '\'') && (t0 != '"')) {
                    // All done - return the token
                    return (new String(p0, off, len-off));
            } else {
                    // Loose the enclosing quotes
                    return (new String(p0, off+1, len-off-2));
            }
    }
    
// *************************************************************************
// Assorted parsers:
// *************************************************************************    
  
    // Parse tokens separated by whitespace, skipping leading whitespace and
    // block comments; whitespace right after a comma does not end a token.
    // Returns (end << 32) | start, or 0 if no token is found.

    static final long findTokenEnd( char[] p, int startAt, int endAt) {
        // Find token start
	    while (startAt < endAt) {
	        char t = p[startAt];
	        if ((t == '/') && (startAt + 1 < endAt) && p[startAt + 1] == '*') {
	            // Block comment - find end
	            for (startAt += 2; startAt < endAt; startAt++) {
	                if (p[startAt] == '*') {
		                if ((startAt + 1 < endAt) && p[startAt + 1] == '/') {
		                    startAt += 2;
		                    break;
		                }
	                }
	            }
	            continue;
	        }
	        if (!((t == ' ') || (t == '\t') || (t == '\r') || 
	                (t == '\n') || (t == '\f')))
	            break;
	        startAt++;
	     }
	    // 0 can only mean no token, since a found token's end exceeds its start and makes the high
	    // half nonzero.
	    if (startAt >= endAt)
	        return (0L);
	
	    // Find end of token
	    boolean inComma = false;
	    // Example: for "  a, b c" from 0, two spaces are skipped so the start is 2; the space
	    // after the comma does not end the token, so "a, b" ends at the space at index 6 and the
	    // result is (6L << 32) | 2.
	    int i = startAt;
	    while (i < endAt) {
	        char t = p[i];
	        // Whitespace but not comma
	        if (t == ',') {
	            // inComma lasts one character only: whatever follows the comma, whitespace
	            // included, clears it, so in "a,  b" the second space ends the token.
	            inComma = true;
	        }
	        else if ((inComma==false) &&
	                ((t == ' ') || (t == '\t') || 
	                (t == '\r') || (t == '\n') || 
	                (t == '\f'))) 
	            return( ((long)i << 32) | startAt);
	        else
	            inComma = false;
	        i++;
	    }
	    // A token that runs to endAt ends there.
	    return( ((long)i << 32) | startAt);
    }
    
    // Whitespace

    static final int findWhitespace( char[] p, int startAt, int endAt) {
        // startAt advances in step with i, so the index read always equals i; the result is the
        // first whitespace index or -1.
        for (int i=startAt; i<endAt; i++) {
            char t = p[startAt++];
            if ((t == ' ') || (t == '\t') || (t == '\r') || 
                    (t == '\n') || (t == '\f')) 
                return( i);
        }
        return( -1);
    }
    
    // Skip whitespace
    
    static final int skipWhitespace( char[] p, int startAt, int endAt) {
        // Returns the first non-whitespace index, or -1 for an empty or all-whitespace range.
        for (int i=startAt; i<endAt; i++) {
            char t = p[startAt++];
            if (!((t == ' ') || (t == '\t') || (t == '\r') || 
                    (t == '\n') || (t == '\f'))) 
                return( (i<endAt) ? i : -1);
        }
        return( -1);
    }

}
