package ice.pilots.html4;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The run of one text node in the inline flow: measures the characters with the style's font,
 * reports the break positions the node keeps (soft after spaces, hard after a newline of
 * preformatted text), and paints any slice of itself with its font, colour, decoration and the
 * layout's selection.
 */
class TextRunBox extends Box {

    private DTextNode text;

    /** xs[i] is the x of character i in the run, xs[length] the run's width. */
    private int[] xs;

    /** Line metrics packed as (descent << 16) + ascent. */
    private int metrics;

    /** How far sup (up) or sub (down, negative) text leaves the baseline. */
    private int raise;

    TextRunBox(DTextNode text, Style style, CSSLayout layout) {
        super(style, layout);
        this.text = text;
    }

    /** True for text of spaces and newlines only, which tables drop. */
    boolean isIgnorable() {
        char[] c = text.chars;
        for (int i = 0; i < c.length; i++)
            if (c[i] != ' ' && c[i] != '\n' && c[i] != '\t' && c[i] != '\r')
                return false;
        return true;
    }

    DNode getNode() {
        return text;
    }

    /** The break entries this run reports: soft breaks dropped when lines must not wrap. */
    private boolean noWrap() {
        return style.wrapMode == 2;
    }

    /** Measures the run: sets inlineWidth to its width and returns its break count. */
    int measure() {
        FontMetrics fm = style.getMetrics();
        int[] cw = style.charWidths;
        char[] c = text.chars;
        // The array is reused only when the length matches; otherwise it is reallocated.
        if (xs == null || xs.length != c.length + 1)
            xs = new int[c.length + 1];
        int x = 0;
        for (int i = 0; i < c.length; i++) {
            xs[i] = x;
            char ch = c[i];
            if (ch == '\n')
                x += 1; // keeps a hard break after it at a non-zero position
            else if (ch < 256 && cw != null)
                x += cw[ch];
            else
                x += fm.charWidth(ch);
        }
        xs[c.length] = x;
        inlineWidth = x;
        int descent = fm.getDescent();
        int ascent = fm.getHeight() - descent;
        // line-height: px, or a factor of the font size times 256 when negative
        int lh = style.lineHeight > 0 ? style.lineHeight
            : style.lineHeight < 0 ? -style.lineHeight * style.fontSize / 256 : ascent + descent;
        // The leading is split with the odd pixel below. An extra of 5 adds 2 to ascent and 3 to
        // descent. A negative extra shrinks both the same way.
        int extra = lh - ascent - descent;
        ascent += extra / 2;
        descent += extra - extra / 2;
        raise = 0;
        if (style.verticalAlign == 77)
            raise = fm.getAscent() / 3;
        else if (style.verticalAlign == 76)
            raise = -fm.getAscent() / 3;
        // The raise shifts the line box up without changing its total height, apart from the
        // clamping at 0.
        ascent += raise;
        descent -= raise;
        if (ascent < 0) ascent = 0;
        if (descent < 0) descent = 0;
        // Ascent sits in the low 16 bits, so it must stay below 65536. A descent of 4 and an
        // ascent of 12 give 0x4000C.
        metrics = (descent << 16) + ascent;
        int n = 0;
        int[] b = text.breakOffsets;
        // Negative offsets are hard breaks after character -o, positive ones are soft, and 0 is
        // skipped. This count must match what getBreaks writes.
        for (int i = 0; b != null && i < text.breakCount && i < b.length; i++) {
            if (b[i] < 0 || (b[i] > 0 && !noWrap()))
                n++;
        }
        breakCount = n;
        return n;
    }

    int getBreaks(int[] breaks, int pos) {
        int n = 0;
        int[] b = text.breakOffsets;
        for (int i = 0; b != null && i < text.breakCount && i < b.length; i++) {
            int o = b[i];
            if (o < 0)
                breaks[pos + n++] = -xs[-o];
            else if (o > 0 && !noWrap())
                breaks[pos + n++] = xs[o];
        }
        return n;
    }

    int getExtent(int start, int length) {
        return metrics;
    }

    /** First character whose cell reaches past x. */
    private int charAt(int x) {
        int lo = 0;
        int hi = xs.length - 1;
        // Binary search over the cell ends. With xs {0, 5, 10, 15}, x 7 gives 1, and any x at or
        // past the width gives length.
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (xs[mid + 1] <= x)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }

    /**
     * Paints the characters of [start, start + length) of the run; the baseline lies at ascent.
     * While the layout collects the selected text nothing is drawn.
     */
    void paintContent(Graphics g, int start, int length, int descent, int ascent) {
        if (xs == null || (style.styleBits & 1) == 0)
            return;
        char[] c = text.chars;
        int from = charAt(start);
        int to = from;
        // Takes every character that starts before the end of the slice.
        while (to < c.length && xs[to] < start + length)
            to++;
        if (to <= from)
            return;
        CSSLayout cl = cssLayout;
        boolean collect = cl != null && cl.collectingSelection;
        int absX = outlinePainter.offsetX;
        int absY = outlinePainter.offsetY;
        int lineHeight = ascent + descent;
        int selFrom = to;
        int selTo = to;
        if (cl != null && cl.hasSelection()) {
            for (int i = from; i < to; i++) {
                // A character counts as selected when its horizontal centre is inside the
                // selection.
                if (cl.isSelected(absX + (xs[i] + xs[i + 1]) / 2, absY, lineHeight)) {
                    if (selFrom == to)
                        selFrom = i;
                    selTo = i + 1;
                }
            }
        }
        if (collect) {
            if (selFrom < selTo)
                cl.appendSelection(c, selFrom, selTo - selFrom, absY);
            return;
        }
        Rectangle clip = g.getClipBounds();
        if (clip != null && (clip.y > lineHeight || clip.y + clip.height < 0))
            return;
        g.setFont(style.loadFont());
        // Moves the baseline by the raise for text that leaves it.
        ascent -= raise;
        if (selFrom < selTo) {
            g.setColor(new Color(0x3399ff));
            g.fillRect(xs[selFrom], 0, xs[selTo] - xs[selFrom], lineHeight);
        }
        Color fore = style.foreColor == null ? Color.black : style.foreColor;
        int x = xs[from];
        int run = from;
        // Text is drawn in runs split at newlines and at the selection edges. Newlines are never
        // drawn.
        for (int i = from; i <= to; i++) {
            boolean boundary = i == to || c[i] == '\n' || i == selFrom || i == selTo;
            if (boundary && i > run) {
                boolean runSel = run >= selFrom && run < selTo;
                g.setColor(runSel ? Color.white : fore);
                g.drawChars(c, run, i - run, xs[run], ascent);
                run = i;
            }
            if (i < to && c[i] == '\n')
                run = i + 1;
        }
        g.setColor(fore);
        int w = xs[to] - x;
        // Bit 1 underlines just below the baseline, bit 2 overlines at the font ascent, and bit 4
        // strikes through at a third of it.
        if ((style.textDecoration & 1) != 0)
            g.drawLine(x, ascent + 1, x + w - 1, ascent + 1);
        if ((style.textDecoration & 2) != 0)
            g.drawLine(x, ascent - style.getMetrics().getAscent(), x + w - 1, ascent - style.getMetrics().getAscent());
        if ((style.textDecoration & 4) != 0) {
            int my = ascent - style.getMetrics().getAscent() / 3;
            g.drawLine(x, my, x + w - 1, my);
        }
    }

    /** The x of character i in the inline flow of the run (i = length gives its end). */
    int getCharX(int i) {
        return xs == null ? 0 : xs[i];
    }

    void computeBounds(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.x = p.x;
        r.y = p.y;
        r.width = inlineWidth;
        r.height = (metrics >> 16) + (metrics & 0xffff);
    }

    void detach() {
        super.detach();
        text = null;
    }
}
