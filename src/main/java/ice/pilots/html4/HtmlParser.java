package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.apache.commons.text.translate.EntityArrays;

/**
 * Tokenizes HTML and drives a DocumentSink. Each tag's attributes come before its startElement;
 * text comes in whitespace and non-whitespace runs with character references decoded; comments
 * and declarations come as empty tags named "!...", processing instructions as "?name" with their
 * pseudo-attributes; the content of script and style comes as raw text.
 */
final class HtmlParser {

  /** Charset names used in pages that Java knows under another name; keys are lower-case. */
  static Hashtable encodingAliases = new Hashtable();

  /** The named character references of HTML 4: name to Character. */
  private static Hashtable entities = new Hashtable();

  static {
    String[] aliases = {
      "x-gbk", "GBK", "cn-gb", "GB2312", "x-x-big5", "Big5", "x-euc", "EUC-JP",
      "ks_c_5601", "EUC-KR", "x-mac-roman", "x-MacRoman", "macintosh", "x-MacRoman",
      "iso-8859-8-i", "ISO-8859-8", "iso-8859-8-e", "ISO-8859-8", "visual", "ISO-8859-8",
      "logical", "ISO-8859-8", "x-cp1250", "windows-1250", "x-cp1251", "windows-1251",
      "x-unicode20utf8", "UTF-8", "ucs-2", "UTF-16"
    };
    for (int i = 0; i < aliases.length; i += 2) {
      encodingAliases.put(aliases[i], aliases[i + 1]);
    }
    addEntities(EntityArrays.BASIC_UNESCAPE);
    addEntities(EntityArrays.ISO8859_1_UNESCAPE);
    addEntities(EntityArrays.HTML40_EXTENDED_UNESCAPE);
  }

  /** The keys are written "&name;". */
  private static void addEntities(Map map) {
    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      String key = e.getKey().toString();
      entities.put(key.substring(1, key.length() - 1),
                   Character.valueOf(e.getValue().toString().charAt(0)));
    }
  }

  private DocumentSink sink;
  private PageContext input;
  private ThePilot sourceOwner;
  private boolean stopped;
  /** Chars taken from the input since the start, for progress reports. */
  private int consumed;
  /** Chars read ahead and given back, last in first out. */
  private int[] back = new int[4];
  private int backCount;
  /** The text run being collected; textSpace tells whether it is whitespace. */
  private char[] text = new char[1024];
  private int textLen;
  private boolean textSpace;
  /** Name and attribute text of the tag being read. */
  private char[] tag = new char[256];
  private int tagLen;
  /** Per attribute: name offset, name length, value offset, value length (all in tag). */
  private int[] attrs = new int[64];
  private int attrCount;
  private StringBuilder ref = new StringBuilder();

  void setLexCallback(DocumentSink sink) {
    this.sink = sink;
  }

  /** An unknown encoding falls back to the platform's. */
  void setInputStream(InputStream in, String encoding) {
    try {
      input = new PageContext(in, encoding);
    } catch (UnsupportedEncodingException e) {
      try {
        input = new PageContext(in, null);
      } catch (UnsupportedEncodingException never) {
      }
    }
  }

  void setReader(Reader reader) {
    input = new PageContext(reader);
  }

  /** The source of the page parsed next goes to pilot.lastParsedSource. */
  void saveLastParsedSource(ThePilot pilot) {
    sourceOwner = pilot;
  }

  /** Runs to the end of the input or until the sink asks to stop. */
  void parse() throws IOException {
    if (sourceOwner != null) {
      sourceOwner.lastParsedSource.setLength(0);
      input.sourceCopy = sourceOwner.lastParsedSource;
    }
    sink.startDocument(input);
    int c;
    while (!stopped && (c = next()) >= 0) {
      if (c == '<') {
        markup();
      } else if (c == '&') {
        addText(reference(false));
      } else {
        addText(c);
      }
    }
    flushText();
    sink.endDocument();
  }

  private int next() throws IOException {
    if (backCount > 0) {
      return back[--backCount];
    }
    int c = input.read();
    if (c >= 0 && (++consumed & 4095) == 0) {
      sink.progress(input.getBytesRead());
      stopped = sink.isStopRequested();
    }
    return c;
  }

  private void pushBack(int c) {
    if (backCount == back.length) {
      int[] b = new int[backCount * 2];
      System.arraycopy(back, 0, b, 0, backCount);
      back = b;
    }
    back[backCount++] = c;
  }

  private void addText(int c) {
    boolean space = c <= ' ';
    if (textLen > 0 && space != textSpace) {
      flushText();
    }
    textSpace = space;
    if (textLen == text.length) {
      char[] t = new char[textLen * 2];
      System.arraycopy(text, 0, t, 0, textLen);
      text = t;
    }
    text[textLen++] = (char) c;
  }

  private void addText(String s) {
    for (int i = 0; i < s.length(); i++) {
      addText(s.charAt(i));
    }
  }

  private void flushText() {
    if (textLen > 0) {
      if (textSpace) {
        sink.ignorableWhitespace(text, 0, textLen);
      } else {
        sink.characters(text, 0, textLen);
      }
      textLen = 0;
    }
  }

  private void addTag(int c) {
    if (tagLen == tag.length) {
      char[] t = new char[tagLen * 2];
      System.arraycopy(tag, 0, t, 0, tagLen);
      tag = t;
    }
    tag[tagLen++] = (char) c;
  }

  private static boolean isNameStart(int c) {
    return c >= 0 && Character.isLetter((char) c);
  }

  /** After '<'. */
  private void markup() throws IOException {
    int c = next();
    if (isNameStart(c)) {
      flushText();
      startTag(c);
    } else if (c == '/') {
      int d = next();
      if (isNameStart(d)) {
        flushText();
        endTag(d);
      } else {
        addText('<');
        addText('/');
        pushBack(d);
      }
    } else if (c == '!') {
      flushText();
      declaration();
    } else if (c == '?') {
      flushText();
      tagLen = 0;
      attrCount = 0;
      addTag('?');
      c = readName(next(), true);
      int nameLen = tagLen;
      if (attributes(c, true) >= 0) {
        report(nameLen, true);
      }
    } else {
      addText('<');
      pushBack(c);
    }
  }

  /** Adds name chars from c on to the tag; returns the char after them. */
  private int readName(int c, boolean pi) throws IOException {
    while (c > ' ' && c != '>' && c != '/' && !(pi && c == '?')) {
      addTag(c);
      c = next();
    }
    return c;
  }

  private void startTag(int first) throws IOException {
    tagLen = 0;
    attrCount = 0;
    int c = readName(first, false);
    int nameLen = tagLen;
    c = attributes(c, false);
    if (c < 0) {
      return;  // cut off by the end of the input
    }
    report(nameLen, c == '/');
    if (input.restarted) {
      // decoding starts again from the first byte; the sink has reset itself
      input.restarted = false;
      backCount = 0;
      textLen = 0;
      consumed = 0;
    } else if (input.rawTextTag != 0) {
      rawText(input.rawTextTag == 70 ? "script" : "style");
    }
  }

  /**
   * Reads attributes up to the end of the tag, c being the char after the name. Returns '>',
   * '/' for an empty tag ("/>", or "?>" ending a processing instruction), or -1 at the end of
   * the input.
   */
  private int attributes(int c, boolean pi) throws IOException {
    for (;;) {
      while (c >= 0 && c <= ' ') {
        c = next();
      }
      if (c < 0 || c == '>') {
        return c;
      }
      if (c == '/' || (pi && c == '?')) {
        c = next();
        if (c == '>') {
          return '/';
        }
        continue;
      }
      int nameOff = tagLen;
      do {
        addTag(c);
        c = next();
      } while (c > ' ' && c != '>' && c != '=' && c != '/' && !(pi && c == '?'));
      int nameLen = tagLen - nameOff;
      while (c >= 0 && c <= ' ') {
        c = next();
      }
      int valOff = nameOff;
      int valLen = nameLen;  // a minimised attribute: the value is the name
      if (c == '=') {
        c = next();
        while (c >= 0 && c <= ' ') {
          c = next();
        }
        valOff = tagLen;
        int quote = (c == '"' || c == '\'') ? c : 0;
        if (quote != 0) {
          c = next();
        }
        while (c >= 0 && (quote != 0 ? c != quote : c > ' ' && c != '>')) {
          if (c == '&') {
            String s = reference(true);
            for (int i = 0; i < s.length(); i++) {
              addTag(s.charAt(i));
            }
          } else {
            addTag(c);
          }
          c = next();
        }
        if (quote != 0 && c == quote) {
          c = next();
        }
        valLen = tagLen - valOff;
      }
      if (attrCount * 4 == attrs.length) {
        int[] a = new int[attrs.length * 2];
        System.arraycopy(attrs, 0, a, 0, attrs.length);
        attrs = a;
      }
      int at = attrCount++ * 4;
      attrs[at] = nameOff;
      attrs[at + 1] = nameLen;
      attrs[at + 2] = valOff;
      attrs[at + 3] = valLen;
    }
  }

  /** Length of "prefix:" in the name, 0 if it has none. */
  private int prefixLength(int off, int len) {
    for (int i = off; i < off + len; i++) {
      if (tag[i] == ':') {
        return i - off + 1;
      }
    }
    return 0;
  }

  /** Sends the attributes, then the tag whose name is the first nameLen chars of tag. */
  private void report(int nameLen, boolean empty) {
    for (int i = 0; i < attrCount * 4; i += 4) {
      sink.elementAttribute(tag, attrs[i], attrs[i + 1], prefixLength(attrs[i], attrs[i + 1]),
                            attrs[i + 2], attrs[i + 3]);
    }
    sink.startElement(tag, 0, nameLen, tag[0] == '?' ? 0 : prefixLength(0, nameLen), empty);
  }

  private void endTag(int first) throws IOException {
    tagLen = 0;
    int c = readName(first, false);
    while (c >= 0 && c != '>') {
      c = next();
    }
    if (c >= 0) {
      sink.endElement(tag, 0, tagLen, prefixLength(0, tagLen));
    }
  }

  /** After "<!": a comment, or a declaration up to '>'. */
  private void declaration() throws IOException {
    tagLen = 0;
    addTag('!');
    int c = next();
    if (c == '-') {
      c = next();
      if (c == '-') {
        int dashes = 0;
        StringBuilder body = new StringBuilder();
        while ((c = next()) >= 0 && !(c == '>' && dashes >= 2)) {
          dashes = c == '-' ? dashes + 1 : 0;
          body.append((char) c);
        }
        // With no "-->" after it, a comment ends at its first '>', as the help pages'
        // <!--BNDX="..."> index comments are written; what follows is read again.
        int end = body.indexOf(">");
        if (c < 0 && end >= 0) {
          for (int i = body.length() - 1; i > end; i--) {
            pushBack(body.charAt(i));
          }
        }
        addTag('-');
        addTag('-');
        sink.startElement(tag, 0, tagLen, 0, true);
        return;
      }
      addTag('-');
    }
    c = readName(c, false);
    int nameLen = tagLen;
    while (c >= 0 && c != '>') {
      c = next();
    }
    sink.startElement(tag, 0, nameLen, 0, true);
  }

  /** The content of script or style, up to its end tag, as one run of characters. */
  private void rawText(String name) throws IOException {
    input.rawTextTag = 0;
    int c;
    while ((c = next()) >= 0) {
      if (c == '<') {
        c = next();
        if (c == '/') {
          tagLen = 0;
          c = next();
          while (tagLen < name.length() && c >= 0
                 && Character.toLowerCase((char) c) == name.charAt(tagLen)) {
            addTag(c);
            c = next();
          }
          if (tagLen == name.length() && (c <= ' ' || c == '>' || c == '/')) {
            addRaw();
            while (c >= 0 && c != '>') {
              c = next();
            }
            sink.endElement(tag, 0, tagLen, 0);
            return;
          }
          addRawChar('<');
          addRawChar('/');
          for (int i = 0; i < tagLen; i++) {
            addRawChar(tag[i]);
          }
        } else {
          addRawChar('<');
        }
        pushBack(c);
      } else {
        addRawChar(c);
      }
    }
    addRaw();
  }

  private void addRawChar(int c) {
    textSpace = false;  // whitespace included: the run goes out as characters
    if (textLen == text.length) {
      char[] t = new char[textLen * 2];
      System.arraycopy(text, 0, t, 0, textLen);
      text = t;
    }
    text[textLen++] = (char) c;
  }

  private void addRaw() {
    if (textLen > 0) {
      sink.characters(text, 0, textLen);
      textLen = 0;
    }
  }

  /**
   * After '&': the decoded character reference, or the source text when it is none. A named one
   * without ';' is decoded in text, not in attribute values ("?a=1&copy=2").
   */
  private String reference(boolean inAttribute) throws IOException {
    ref.setLength(0);
    ref.append('&');
    int c = next();
    if (c == '#') {
      ref.append('#');
      c = next();
      int radix = 10;
      if (c == 'x' || c == 'X') {
        radix = 16;
        ref.append((char) c);
        c = next();
      }
      int code = 0;
      int digits = 0;
      for (; c >= 0 && Character.digit(c, radix) >= 0; c = next(), digits++) {
        ref.append((char) c);
        if (code <= Character.MAX_CODE_POINT) {
          code = code * radix + Character.digit(c, radix);
        }
      }
      if (c != ';' || digits == 0) {
        pushBack(c);
      }
      if (digits == 0) {
        return ref.toString();
      }
      if (code == 0 || code > Character.MAX_CODE_POINT
          || (code >= Character.MIN_SURROGATE && code <= Character.MAX_SURROGATE)) {
        code = 0xFFFD;
      }
      return new String(Character.toChars(code));
    }
    while (c >= 0 && Character.isLetterOrDigit((char) c) && ref.length() < 10) {
      ref.append((char) c);
      c = next();
    }
    Character ch = (Character) entities.get(ref.substring(1));
    if (ch != null && (c == ';' || !inAttribute)) {
      if (c != ';') {
        pushBack(c);
      }
      return ch.toString();
    }
    pushBack(c);
    return ref.toString();
  }
}
