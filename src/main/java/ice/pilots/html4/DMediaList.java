package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.stylesheets.MediaList;

/**
 * Media list of a style sheet or an @import/@media rule: comma-separated medium names.
 */
public class DMediaList implements MediaList {
    private final Vector media = new Vector();

    DMediaList() {
    }

    public String getMediaText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < media.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(media.elementAt(i));
        }
        return sb.toString();
    }

    /** The media text as it appears in CSS source. */
    public String getCssText() {
        return getMediaText();
    }

    public void setMediaText(String text) {
        media.removeAllElements();
        if (text == null) {
            return;
        }
        int start = 0;
        while (start <= text.length()) {
            int comma = text.indexOf(',', start);
            if (comma < 0) {
                comma = text.length();
            }
            appendMedium(text.substring(start, comma));
            start = comma + 1;
        }
    }

    public int getLength() {
        return media.size();
    }

    public String item(int index) {
        return index >= 0 && index < media.size() ? (String) media.elementAt(index) : null;
    }

    public void deleteMedium(String oldMedium) {
        media.removeElement(oldMedium.trim().toLowerCase());
    }

    /** Media names are kept trimmed and in lower case; empty names and repeats are skipped. */
    public void appendMedium(String newMedium) {
        String medium = newMedium.trim().toLowerCase();
        if (medium.length() > 0 && !media.contains(medium)) {
            media.addElement(medium);
        }
    }
}
