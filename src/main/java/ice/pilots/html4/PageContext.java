package ice.pilots.html4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The parser's input as the document sink sees it: the decoding of the page, raw-text modes for
 * script and style, text written by scripts, and a restart when a meta tag names another charset.
 */
final class PageContext {

  /**
   * Opens a decoding reader; the charset name may be one of HtmlParser.encodingAliases.
   */
  static Reader createReader(InputStream in, String charset)
      throws UnsupportedEncodingException {
    return new InputStreamReader(in, resolve(charset));
  }

  /** Java's name for a charset name used in pages. */
  private static String resolve(String charset) {
    // The lookup uses the trimmed lower-case name. An unknown name passes through trimmed, and the
    // reader then reports it as unsupported.
    String name = (String) HtmlParser.encodingAliases.get(charset.trim().toLowerCase());
    return name != null ? name : charset.trim();
  }

  /** Byte input as given, or null for char input. */
  private InputStream source;
  /** The bytes decoded so far, kept so that a charset switch can decode them again. */
  private ByteArrayOutputStream seen;
  private Reader reader;
  private String encoding;
  private char[] buf = new char[4096];
  private int pos, len;
  private int charsRead;
  /** Text written by scripts, innermost last. */
  private ArrayList inserted = new ArrayList();
  /** Tag id of the element whose content is raw text (70 script, 76 style), else 0. */
  int rawTextTag;
  /** Set when decoding restarted from the beginning; the parser clears it. */
  boolean restarted;
  /** Receives every char of the page source, or null. */
  StringBuffer sourceCopy;

  PageContext(InputStream in, String charset) throws UnsupportedEncodingException {
    source = in;
    encoding = charset;
    open(in);
  }

  PageContext(Reader r) {
    reader = r;
  }

  private void open(InputStream in) throws UnsupportedEncodingException {
    seen = new ByteArrayOutputStream();
    // Every byte the decoder pulls is copied into seen. The decoder may read ahead, so seen can
    // hold bytes whose chars are not returned yet.
    InputStream recorder = new FilterInputStream(in) {
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
          seen.write(b);
        }
        return b;
      }

      public int read(byte[] b, int off, int n) throws IOException {
        n = super.read(b, off, n);
        if (n > 0) {
          seen.write(b, off, n);
        }
        return n;
      }
    };
    // Without a charset the platform default decodes, matching the default charset switchEncoding
    // compares against.
    reader = encoding != null ? createReader(recorder, encoding)
                              : new InputStreamReader(recorder);
  }

  /** Next char of the input, text written by scripts first; -1 at the end. */
  int read() throws IOException {
    // The last text inserted is read first. An exhausted entry is removed, so the text written
    // before it resumes.
    for (int i = inserted.size() - 1; i >= 0; i--) {
      Written w = (Written) inserted.get(i);
      if (w.at < w.text.length) {
        return w.text[w.at++];
      }
      inserted.remove(i);
    }
    // charsRead counts chars decoded into buf, not chars returned.
    if (pos == len) {
      len = reader.read(buf, 0, buf.length);
      pos = 0;
      // len goes back to 0 so pos == len still holds and the next call reads again.
      if (len <= 0) {
        len = 0;
        return -1;
      }
      charsRead += len;
      if (sourceCopy != null) {
        sourceCopy.append(buf, 0, len);
      }
    }
    return buf[pos++];
  }

  /** Bytes (or, for char input, chars) taken from the input so far. */
  int getBytesRead() {
    // For byte input this counts bytes the decoder took, which may run ahead of the chars
    // returned.
    return seen != null ? seen.size() : charsRead;
  }

  String getEncoding() {
    return encoding;
  }

  void scriptStarted() {
    rawTextTag = 70;
  }

  void styleStarted() {
    rawTextTag = 76;
  }

  /** The text is read next, before the rest of the input. */
  void insertText(StringBuffer text) {
    Written w = new Written();
    w.text = new char[text.length()];
    text.getChars(0, w.text.length, w.text, 0);
    inserted.add(w);
  }

  private static final class Written {
    char[] text;
    int at;
  }

  /**
   * Decodes the page again from its first byte with the given charset. False when the input is
   * chars, the charset is unknown, or it decodes as the current one does.
   */
  boolean switchEncoding(String charset) {
    if (source == null) {
      return false;
    }
    Charset next, current;
    try {
      next = Charset.forName(resolve(charset));
      // A null encoding means the default charset, as open uses when none is given.
      current = encoding != null ? Charset.forName(resolve(encoding)) : Charset.defaultCharset();
    } catch (RuntimeException e) {
      return false;
    }
    // Charsets are compared rather than names, so two aliases of one charset do not restart the
    // parse.
    if (next.equals(current)) {
      return false;
    }
    // Replays the recorded bytes, then the rest of the source. open makes a new seen that records
    // the replay, so it again holds everything from the first byte.
    InputStream again = new SequenceInputStream(new ByteArrayInputStream(seen.toByteArray()),
                                                source);
    encoding = charset;
    try {
      open(again);
    } catch (UnsupportedEncodingException e) {
      return false;
    }
    // Parsing begins again from the start, so buffered chars, script-written text and raw-text
    // mode from the first pass are dropped.
    pos = len = charsRead = 0;
    inserted.clear();
    rawTextTag = 0;
    if (sourceCopy != null) {
      sourceCopy.setLength(0);
    }
    restarted = true;
    return true;
  }
}
