/*
 * Holds a text node's characters as a char array and precomputes breakOffsets each time the text
 * changes. Positive entries are positions where a line may break, and negative entries mark forced
 * newlines. Preformatted nodes record only newlines. Other nodes break at spaces and newlines or,
 * when the document reports multi-byte text, at the boundaries of a locale word BreakIterator.
 * insertData, appendData and replaceWholeText each go through setData, which rebuilds the offsets
 * and bumps the document version.
 */
package ice.pilots.html4;

import java.text.BreakIterator;
import java.util.Locale;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DTextNode extends DNode implements CharacterData, Text {
    /**
     * Fixed at construction from doc.isMultiByte(); it selects the word-iterator path in
     * recomputeBreaks.
     */
    private boolean wordBased;

    /**
     * Always equals breakOffsets.length, because both recompute methods size the array from it.
     */
    int breakCount;
    /**
     * A positive entry is the index of the first character after a break. A negative entry -k
     * means a newline ends just before index k, so the next line starts at k; k is at least 1, so
     * a newline is never stored as 0.
     */
    int[] breakOffsets;

    char[] chars;

    private boolean preformatted = false;

    public String toString() {
        return getData();
    }

    public Node cloneNode(boolean deep) {
        // Copies the whole text and the preformatted flag; deep has no effect because the node has
        // no children, and wordBased is read again from the document.
        return new DTextNode(doc, chars, 0, chars.length, preformatted);
    }

    public Text splitText(int offset) {
        return null;
    }

    public void replaceData(int offset, int count, String arg) {
    }

    public void deleteData(int offset, int count) {
    }

    public void insertData(int offset, String data) {
        String oldData = getData();
        // For "abc", insertData(1, "X") gives "aXbc". An offset past the length makes substring
        // throw before any data changes.
        String newData = oldData.substring(0,offset) + data + oldData.substring(offset);
        setData(newData);
    }

    public void appendData(String data) {
        String oldData = getData();
        String newData = oldData + data;
        setData(newData);
    }

    public String substringData(int offset, int count) {
        // Reads directly from chars; an out-of-range offset or count throws from the String
        // constructor.
        return new String(chars, offset, count);
    }

    public int getLength() {
        return chars.length;
    }

    public void setData(String data) {
        // Breaks are rebuilt in the mode fixed at construction, and the version bump lets anything
        // comparing document versions see the new text.
        chars = data.toCharArray();
        if (preformatted) {
            recomputeNewlineBreaks();
        }
        else {
            recomputeBreaks();
        }
        doc.version++;
    }

    public String getData() {
        return new String(chars);
    }

    public Node getLastChild() {
        return null;
    }

    public Node getFirstChild() {
        return null;
    }

    public Node removeChild(Node arg) {
        return null;
    }

    public Node appendChild(Node arg) {
        return null;
    }

    public String getNodeValue() {
        return new String(chars);
    }

    public String getNodeName() {
        return "#text";
    }

    public short getNodeType() {
        return TEXT_NODE;
    }

    /** Only white space (characters up to ' '). */
    boolean isWhitespace() {
        // Empty text also counts as white space, since the loop never runs.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > ' ') {
                return false;
            }
        }
        return true;
    }

    public boolean isElementContentWhitespace() {
        return false;
    }

    public String getWholeText() {
        return getData();
    }

    public Text replaceWholeText(String content) {
        setData(content);
        return this;
    }

    boolean isSingleSpace() {
        return chars.length == 1 && chars[0] == ' ';
    }

    public int getNameId() {
        return 92;
    }

    private final void recomputeBreaks() {
        // breakCount counts candidate breaks, not stored ones. In character mode every space and
        // newline counts, but a run of spaces fills only one entry, so trailing slots can stay 0.
        // For "a  b\nc": count 3, offsets {3, -5, 0}.
        breakCount = 0;
        // Created in both modes because the second pass calls setText on it unconditionally; it is
        // only advanced in word mode.
        BreakIterator wordBreaker = BreakIterator.getWordInstance(Locale.getDefault());
        if (wordBased) {

            wordBreaker.setText(new String(chars));
            wordBreaker.first();
            while (wordBreaker.next() != BreakIterator.DONE) {
                breakCount++;
            }
            // Drops one boundary from the count. For "a b" the boundaries after 0 are 1, 2 and 3,
            // which gives a count of 2.
            if (breakCount > 0)
                breakCount = breakCount - 1;
        }
        else {
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == ' ')
                    breakCount++;
                else if (chars[i] == '\n')
                    breakCount++;
            }
        }

        breakOffsets = new int[breakCount];

        // Iterate over the text again, use a negative
        // number to note explicit newline.
        int breakIdx = 0;
        int offset = 0; // segment start;
        // Re-seeds the iterator so the second pass walks the boundaries from the start again.
        wordBreaker.setText(new String(chars));
        while (offset < chars.length) {
            if (wordBased) {
                int n;
                if ((n = wordBreaker.next()) == BreakIterator.DONE) {
                    break;
                }
                offset = n;
            }
            else {
                // Character mode scans forward from the current position to the next space or
                // newline.
                while (offset < chars.length && chars[offset] != ' ' && chars[offset] != '\n') {
                    offset++;
                }
            }

            if (offset >= chars.length) {
                break; // beyond end of string
            }

            if (chars[offset] == '\n') {
                offset++;
                // Following spaces are not consumed here, so spaces that start the next line
                // produce their own positive entry on the next pass.
                breakOffsets[breakIdx++] = -offset;
                continue;
            }
            // so that's a word break
            // Offsets point to the first non-space after the break.

            while (offset < chars.length && chars[offset] == ' ') {
                offset++;
            }

            breakOffsets[breakIdx++] = offset;
        }
    }

    // used for preformatted text
    private final void recomputeNewlineBreaks() {
        breakCount = 0;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                breakCount++;
            }
        }
        breakOffsets = new int[breakCount];
        int breakIdx = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                // A newline at index i is stored as -(i+1), the same encoding that recomputeBreaks
                // uses; spaces never break preformatted text. For "ab\ncd" the only entry is -3.
                breakOffsets[breakIdx++] = -i - 1;
            }
        }
    }



    DTextNode(DDocument doc, char[] initialChars, int start, int length, boolean preformatted) {
        super(doc);
        this.preformatted = preformatted;
        chars = new char[length];
        // The slice is copied, so later changes to initialChars do not reach this node. Unlike
        // setData, construction does not bump the document version.
        System.arraycopy(initialChars, start, chars, 0, length);
        // This must be assigned before the break computation below, which reads it.
        this.wordBased = doc.isMultiByte();
        if (preformatted) {
            recomputeNewlineBreaks();
        }
        else {
            recomputeBreaks();
        }
    }

    boolean isWordBased() {
        return wordBased;
    }
}
