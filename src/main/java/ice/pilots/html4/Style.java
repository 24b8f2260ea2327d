package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

/*
	for volatile values, the constructor implements a cascade so that each
	style will inherit as defaults, the values of the style at it's parent
	in the tree.
*/

class Style
{
	public void finalize()
	{
		if(image != null) {
			if(image instanceof Image) {
				// Bit 0x08 of imageFlags decides whether the image's resources are released when
				// the style is collected.
				if((imageFlags & 0x08) != 0) {
					((Image) image).flush();
				}
			}
		}
	}

	FontMetrics getMetrics()
	{
		// A null font marks the whole cache as stale, since reset() clears all three fields
		// together.
		if(font == null) {
			loadFont();
		}
		return metrics;
	}

	Font loadFont()
	{
		if(font == null) {

			// The font is taken from the metrics rather than the reverse, so font, metrics and
			// widths always come from the same load.
			metrics = FontUtil.getFontMetrics(this);
			font = metrics.getFont();
			charWidths = metrics.getWidths();

			/*
				invent our own widths if they are not available
			*/
			if(charWidths[(int) 'a'] == 0) {
				for(int i = 0;i < 256;i++) {
					charWidths[i] = metrics.stringWidth("".concat(String.valueOf((char) i)));
				}
			}
		}

		return font;
	}

	/*
		invalidate cached font, FontMetrics and char[] widths
	*/
	synchronized void reset()
	{
		font = null;
		metrics = null;
		charWidths = null;
	}

	Font font;

	FontMetrics metrics;

	/*
		a character width table cached for text layout optimization
	*/
	int[] charWidths;

	static final Color BLACK_COLOR = new Color(0, 0, 0);

	static final byte BYTE_PAIR_2 = 2;

	static final byte BYTE_PAIR_1 = 1;

	static final byte BYTE_RANGE_4 = 4;

	static final byte BYTE_RANGE_2 = 2;

	static final byte BYTE_RANGE_1 = 1;

	static final byte BYTE_RANGE_0 = 0;

	static final byte BYTE_BIT_8 = 8;

	static final byte BYTE_BIT_4 = 4;

	static final byte BYTE_BIT_2 = 2;

	static final byte BYTE_BIT_1 = 1;

	static final byte BYTE_CODE_8 = 8;

	static final byte BYTE_CODE_4 = 4;

	static final byte BYTE_CODE_2 = 2;

	static final byte BYTE_CODE_1 = 1;

	static final byte BYTE_CODE_0 = 0;

	static final int INT_PAIR_1 = 1;

	static final int INT_PAIR_2 = 2;

	int fontFace = FontUtil.defaultFamilyIndex;

	int fontSize = 12;

	int fontStyle;

	byte styleBits = 1;

	/*
		packed 3-bit fields, see getFlagField() and setFlagField()
		*/

	int flags;

	Color backColor;

	byte textDecoration;

	short spacing = 8;

	static final int INT_TRIO_1 = 1;

	int lineHeight;

	int display = -1;

	int textAlign = 1;

	static final int INT_RANGE_2 = 2;

	int verticalAlign = 140;

	byte imageFlags;

	int listStyleType;

	static final int INT_TRIO_0 = 0;

	short textIndent;

	int height = NO_VALUE_SENTINEL;

	int borderSpacingH;

	static final int INT_RANGE_4 = 4;

	int wrapMode;

	int width = NO_VALUE_SENTINEL;

	static final int INT_RANGE_3 = 3;

	Color foreColor = Color.black;

	static final int INT_RANGE_1 = 1;

	int borderSpacingV;

	static final int INT_RANGE_0 = 0;

	static final int INT_TRIO_2 = 2;

	/*
		get the right-shifted 3-bit field for
		the given column
		*/

	int getFlagField(int column)
	{
		// Column n occupies bits 3n to 3n+2; for example, column 2 with flags 0x1C0 returns 7.
		return (flags >> (column * 3)) & 0x07;
	}

	void setFlagField(int column, int functionId)
	{
		// The functionId is not masked, so a value above 7 spills into the next column's bits.
		int offset = column * 3;
		/*
			clear old 3 bits of any settings
			*/
		flags &= ~(0x07 << offset);
		/*
			store the new value in the field
			*/
		flags |= (functionId << offset);
	}

	/**
	 * Offsets, width and height start at this value, so code can tell an unset field from a real
	 * zero or negative one.
	 */
	static final int NO_VALUE_SENTINEL = -123456;

	int top = NO_VALUE_SENTINEL;

	int bottom = NO_VALUE_SENTINEL;

	int left = NO_VALUE_SENTINEL;

	int right = NO_VALUE_SENTINEL;

	int position = 124;

	int flowColumn;

	byte floatClear;

	int borderTopWidth;

	int borderBottomWidth;

	int borderLeftWidth;

	int borderRightWidth;

	Color topColor;

	Color bottomColor;

	Color leftColor;

	Color rightColor;

	int borderTopStyle = 8;

	int borderBottomStyle = 8;

	int borderLeftStyle = 8;

	int borderRightStyle = 8;

	int marginTop;

	int marginBottom;

	int marginLeft;

	int marginRight;

	int paddingTop;

	int paddingBottom;

	int paddingLeft;

	int paddingRight;

	Color backgroundColor;

	Object image;

	static final int FLAG_BIT_21 = 0x200000;

	static final int FLAG_BIT_20 = 0x100000;

	static final int FLAG_BIT_19 = 0x80000;

	static final int FLAG_BIT_18 = 0x40000;

	static final int FLAG_BIT_17 = 0x20000;

	static final int FLAG_BIT_16 = 0x10000;

	static final int FLAG_BIT_15 = 0x8000;

	static final int FLAG_BIT_14 = 0x4000;

	static final int FLAG_BIT_13 = 0x2000;

	static final int FLAG_BIT_12 = 0x1000;

	static final int FLAG_BIT_11 = 0x0800;

	static final int FLAG_BIT_10 = 0x0400;

	static final int FLAG_BIT_9 = 0x0200;

	static final int FLAG_BIT_8 = 0x0100;

	static final int FLAG_BIT_7 = 0x0080;

	static final int FLAG_BIT_6 = 0x0040;

	static final int FLAG_BIT_5 = 0x0020;

	static final int FLAG_BIT_4 = 0x0010;

	static final int FLAG_BIT_3 = 0x0008;

	static final int FLAG_BIT_2 = 0x0004;

	static final int FLAG_BIT_1 = 0x0002;

	static final int FLAG_BIT_0 = 0x0001;

	int extraFlags = 0;

	/**
	 * CSS cursor as a java.awt.Cursor type (CssUtil.mapCursorCode), -1 for none; inherited.
	 */
	int cursor = -1;

	/**
	 * Specified border widths of top, bottom, left and right, a byte each from the low end; 0xFF
	 * is unset (medium). StyleApplier keeps them here while a side's style is none.
	 */
	int borderSpec = -1;

	/**
	 * The size is derived from base level 3 shifted by relativeLevel, not taken from the default
	 * of 12.
	 */
	Style(int relativeLevel)
	{
		fontSize = FontUtil.computeFontSize(3, relativeLevel);
	}

	/*
		pass copy of the style from it's parent
		*/

	Style(Style parentStyle)
	{
		// With no parent the style keeps all the field initializers as its defaults, the same as a
		// root style.
		if(parentStyle == null) {
			return;
		}

		listStyleType = parentStyle.listStyleType;
		foreColor = parentStyle.foreColor;

		fontFace = parentStyle.fontFace;
		fontStyle = parentStyle.fontStyle;
		fontSize = parentStyle.fontSize;

		// Mode bits are OR-ed onto the child's zero default, so any bit set at an ancestor stays
		// set in every descendant.
		textDecoration |= parentStyle.textDecoration;

		textAlign = parentStyle.textAlign;
		textIndent = parentStyle.textIndent;
		wrapMode = parentStyle.wrapMode;

		/*
			only the highest extra flag bit is inherited
			*/

		extraFlags |= (parentStyle.extraFlags & FLAG_BIT_21);

		// Only the 0x02 bit of the parent's styleBits is passed down; the child keeps its own
		// default of 1, so a child of a parent with styleBits 3 starts at 3.
		styleBits |= (parentStyle.styleBits & 0x02);

		lineHeight = parentStyle.lineHeight;
		cursor = parentStyle.cursor;
		backColor = parentStyle.backColor;
		spacing = parentStyle.spacing;
	}
}
