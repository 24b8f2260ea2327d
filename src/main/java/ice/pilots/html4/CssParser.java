package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

class CssParser
{
  private InputStream inputStream = null;
  private Reader reader = null;
  private char[] chars = null;
  private int position = 0;
  private int limit = 0;
  private char currentChar = '\u0000';
  private int braceDepth = 0;
  private LexCallback lexCallback = null;
  private boolean quoteStack[] = new boolean[32]; // skipQuoted()

  private final void readInput()
    throws IOException
  {
   int bytes = 0;
   position = 0;

   if (reader != null) {
      char[] buf = new char[2048];
      
      int nread = reader.read(buf, position, buf.length - position);

      while (nread > 0) {
        position += nread;
        if (position == buf.length) {
          // grow buffer
          char[] tmp = new char[buf.length * 2];
          System.arraycopy(buf, 0, tmp, 0, buf.length);
          buf = tmp;
        }
        nread = reader.read(buf, position, buf.length - position);
      }
      
      chars = new char[position];
      System.arraycopy(buf, 0, chars, 0, position);
      
      reader.close();
      reader = null;
    }
    else
    {
      byte[] buf = new byte[2048];
      
      int nread = inputStream.read(buf, position, buf.length - position);
      
      while (nread > 0) {
        position += nread;
        if (position == buf.length) {
          // grow buffer
          byte[] tmp = new byte[buf.length * 2];
          System.arraycopy(buf, 0, tmp, 0, buf.length);
          buf = tmp;
        }
        nread = inputStream.read(buf, position, buf.length - position);
      }
      
      inputStream.close();
      
      
      chars = new char[position];
      for (int i = 0; i < position; i++) {
        chars[i] = (char) buf[i];
      }
      
      inputStream = null;
      
    }
    
  }
  
  private final void skipQuoted() {
    char match = chars[position];
    int skip = 1;
    
    // prime the stack
    if (match == '\'') {
      quoteStack[0] = false;
    } else if (match == '"') {
      quoteStack[0] = true;
    } else {
      return;
    }
    position++;

    // the other quote is plain text inside a string; only the opening one closes it
    while (skip > 0 && position < limit) {
      match = chars[position++];
      if (match == '\'') {
        if (quoteStack[skip - 1] == false) {
          skip -= 1;
        }
      } else if (match == '"') {
        if (quoteStack[skip - 1] == true) {
          skip -= 1;
        }
      }
    }
  }

  private final boolean atCommentStart() {
    return currentChar == '/' && position + 1 < limit && chars[position + 1] == '*';
  }


  //
  // boolean return value: false means EOF or error, don't continue parsing.
  //
  private final boolean parseDeclaration()
  {
    skipWhitespace();

    // eat comment
    while (atCommentStart()) {
      // consume comment and resume
      skipComment();
      skipWhitespace();
    }

    if (position >= limit) {
      return false;
    }

    if (currentChar == '}') {
      return false;
    }

    if (currentChar == ';') {
      position += 1; // skip
      return true;
    }

    // property name
    int nameStart = position;
    while (position < limit) {
      currentChar = chars[position];
      if (currentChar == ' ' || currentChar == '\t' || currentChar == '\r' ||
          currentChar == '\n' || currentChar == '\r' || currentChar == '\f'||
          currentChar == '/' || currentChar == ':') {
        break;
      }
      position++;
    }

    if (position >= limit) {
      return false;
    }

    int nameLen = position - nameStart;


    boolean foldHit = false;
    while (position < limit) {
      currentChar = chars[position];
      if (currentChar == ':') {
        foldHit = true;
        position += 1;
      } else if (atCommentStart()) {
        // consume comment and resume
        skipComment();
      } else if (currentChar == ' ' || currentChar == '\t' ||
                 currentChar == '\n' || currentChar == '\r' ||
                 currentChar == '\f') {
        position += 1;
      } else {
        break;               // exit fold loop
      }
    }

    if (position >= limit) {
      return false;
    }

    if (foldHit == false) {
      // skip malformed declaration
      return false;
    }

    // property value
    int valueStart = position;
    while (position < limit) {
      currentChar = chars[position];
      if (currentChar == '}' || currentChar == ';') {
        break;
      }
      if (currentChar == '\'' || currentChar == '"') {
        // skip past them, but make sure balanced at the same time
        skipQuoted();
      } else {
        position += 1;
      }
    }
    if (position > limit) {
      return false;              // malformed!
    }


    int valueEnd = position;
    while (valueEnd > valueStart) {
      valueEnd -= 1;
      char c = chars[valueEnd];
      if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\f') {
        valueEnd += 1;
        break;
      }
    }

    if (valueEnd == valueStart) {
      return false;           // empty decl error?
    }

    int valueLen = valueEnd - valueStart;

    // strip surrounding ' or " when the value is one quoted string
    if ((chars[valueStart] == '\'' || chars[valueStart] == '"') && valueLen > 1
        && chars[valueEnd - 1] == chars[valueStart]
        && new String(chars, valueStart + 1, valueLen - 2).indexOf(chars[valueStart]) < 0) {
      lexCallback.declaration(chars, nameStart, nameLen, valueStart + 1, valueLen - 2);
    } else {
      lexCallback.declaration(chars, nameStart, nameLen, valueStart, valueLen);
    }

    if (currentChar == ';') { // continue
      position += 1;
      return true;
    }

    return false;
  }


  
  private final void parseSelector()
  {
   int startPos = position;
   int nsStartPos = 0;
   boolean stop = false;

    while (position < limit) {
      currentChar = chars[position];

      if (currentChar == ' ' ||
          currentChar == '\t' ||
          currentChar == '\r' ||
          currentChar == '\n' ||
          currentChar == '\f') {
        stop = true;  // " "
        break;
      }
      else if (currentChar == '+' || currentChar == '>') {
        stop = true;
        break;
      }
      else if (currentChar == ',') {
        stop = true;
        break;
      }
      else if (currentChar == '{') {
        stop = true;
        break;
      }
      else if (currentChar == '.' ||
               currentChar == '#' ||
               currentChar == '[' ||
               currentChar == ':') {
        // end of the type selector
        break;
      } else if (currentChar == '|') {
        // namespace separator
        nsStartPos = position - startPos + 1;
      }
      position++;
    }

    if (startPos < position) {
      lexCallback.typeSelector(chars, startPos, position - startPos, nsStartPos);
    }
    
    if (stop == true) {
      return;
    }
    
    while (position < limit) {
      if (atCommentStart()) {
        skipComment();            // consumes comment
      }
      if (currentChar == '{' || currentChar == ',') { // hit end - done
        return;
      }
      
      if (currentChar == '.') {
        // class selector
        position += 1;
        startPos = position;
        
        while (position < limit) {
          currentChar = chars[position];
          if (currentChar == ' ' || currentChar == '\t' ||
              currentChar == '\r' || currentChar == '\n' ||
              currentChar == '\f' || currentChar == '+' ||
              currentChar == '>' || currentChar == '.' || currentChar == '#' ||
              currentChar == '['  || 
              currentChar == '/' || currentChar == '{' || 
              currentChar == ',' || currentChar == ':') {
            break;
          }
          position += 1;
        }
        if (position > startPos) {
          lexCallback.classSelector(chars, startPos, position - startPos);
        }
      }
      else if (currentChar == '#') {
        // id selector
        position += 1; // skip '#'
        startPos = position;
        while (position < limit) {
          currentChar = chars[position];
          if (currentChar == ' ' || currentChar == '\t' ||
              currentChar == '\r' || currentChar == '\n' ||
              currentChar == '\f' || currentChar == '+' ||
              currentChar == '>' || currentChar == '.' || currentChar == '#' ||  
              currentChar == '[' || currentChar == '/' || 
              currentChar == '{' || currentChar == ',' || currentChar == ':') {
            break;
          }
          position += 1;
        }
        if (position > startPos) {
          lexCallback.idSelector(chars, startPos, position - startPos);
        }
      }
      else if (currentChar == ':') {
        // pseudo selector
        position += 1;
        startPos = position;
        while (position < limit) {
          currentChar = chars[position];
          if (currentChar == ' ' || currentChar == '\t' ||
              currentChar == '\r' || currentChar == '\n' ||
              currentChar == '\f' || currentChar == '+' ||
              currentChar == '>' || currentChar == '.' ||
              currentChar == '#' || currentChar == '['  || 
              currentChar == '/' || currentChar == '{' || 
              currentChar == ',' || currentChar == ':') {
            break;
          }
          position += 1;
        }
        
        if (position > startPos) {
          lexCallback.pseudoSelector(chars, startPos, position - startPos);
        }
      }
      else if (currentChar == '[') {
        // Attribute
        position += 1; // skip '['
        startPos = position;
        while (position < limit) {
          currentChar = chars[position];
          if (currentChar == ']' ) {
            break;
          }
          if (currentChar == '\'' || currentChar == '"') {
            // skip past them, but make sure balanced at the same time
            skipQuoted();
          } else
          {
            position += 1;
          }
        }
        if (position > startPos) {
          lexCallback.attributeSelector(chars, startPos, position - startPos)
            ;
        }
        
        position += 1; // skip ']'
        if (position < limit) {
          currentChar = chars[position];
        }
      }
      else {
        // hit a token we don't recognize
        return;
      }
    }
  }

  private final void parseSelectorGroup() {

    lexCallback.startSelector();
    
    while (position < (chars.length - 1)) {
      
      parseSelector();
      skipWhitespace();

      if (atCommentStart()) {
        // consume comment and resume
        skipComment();
      }

      if (currentChar == '{') {
        break;               // into declaration parse
      }

      if (currentChar == '+' || currentChar == '>') {
        lexCallback.selectorCombinator(currentChar);
        position += 1;
        skipWhitespace();

        if (atCommentStart()) {
          // consume comment and resume
          skipComment();
        }
      }
      else if (currentChar == ',') {
        
        lexCallback.endSelector();

        position += 1; // skip ','

        lexCallback.startSelector();

        skipWhitespace();

        if (atCommentStart()) {
          // consume comment and resume
          skipComment();
        }
      }
      else {
        lexCallback.selectorCombinator(' ');          // default descendent
      }
    }

    lexCallback.endSelector();
  }


  private final void parseAtRule()
  {
   int startPos = position;

    while (position < limit) {
      currentChar = chars[position];
      if (currentChar == ';' || currentChar == '{') {
        break;
      }
      if (currentChar == '\'' || currentChar == '"') {
        // skip past them, but make sure balanced at the same time
        skipQuoted();
      }
      else {
        position += 1;
      }
    }

    // text after the '@'
    lexCallback.atRule(chars, startPos + 1, position - startPos - 1);
    
    if (currentChar == '{') {
      if (position - startPos > 5 && new String(chars, startPos + 1, 5).equalsIgnoreCase("media")) {
        braceDepth += 1;
        lexCallback.startBlock();
      } else {
        // only @media holds rules; the blocks of the others (@page, @font-face) are skipped
        for (int depth = 0; position < limit; position++) {
          currentChar = chars[position];
          if (currentChar == '{') {
            depth++;
          } else if (currentChar == '}' && --depth == 0) {
            break;
          }
        }
      }
    }

    position += 1; // skip ';' or '{'
  }

  private final void skipWhitespace() {
    while (position < limit) {
      currentChar = chars[position];
      if (currentChar == ' ' || currentChar == '\t'
          || currentChar == '\n' || currentChar == '\r'
          || currentChar == '\f') {
        position += 1;
      }
      else {
        break;
      }
    }
  }
  
  private final void skipComment() {
    while (position < limit) {
      currentChar = chars[position];
      
      if (currentChar == '*' &&
          position + 1 < limit &&
          chars[position + 1] == '/') {
        position += 2;
        if (position < limit) {
          currentChar = chars[position];
        }
        break;
      }
      position += 1;
    }
  }


  public void parse()
    throws IOException
  {
   int prev = 0;

    readInput();
    if (chars == null) {
      return;
    }
    
    lexCallback.startStylesheet();

    braceDepth = 0;
    position = 0;
    limit = chars.length;

    while (position < limit) {
      currentChar = chars[position];

      if (currentChar == ' ' || currentChar == '\t' || currentChar == '\r' ||
          currentChar == '\n' || currentChar == '\f') {
        skipWhitespace();
      }
      else if (atCommentStart()) {
        // consume comment and resume
        skipComment();
      }
      else if (currentChar == '@') {
        parseAtRule();
      }
      else if (currentChar == '}') {
        if (braceDepth > 0) {
          braceDepth -= 1;
          lexCallback.endBlock();
        }
        position += 1;
      }
      else if (currentChar == '<' && position + 1 < limit && chars[position + 1] == '!') {
        position += 4; // "<!--" opening an HTML comment block
      }
      else if (currentChar == '-' && position + 1 < limit && chars[position + 1] == '-') {
        position += 3; // "-->" ending a (HTML comment) block
      }
      else {
        parseSelectorGroup();

        if (currentChar == '{') {
          lexCallback.startDeclBlock();
          position += 1; // skip {
          while (parseDeclaration() == true) {
            // continue...
          }
          lexCallback.endDeclBlock();
          position += 1; // skip }
        }
      }

      // no progress: skip the character
      if (prev == position) {
        position += 1;
      }
      prev = position;
    }
    lexCallback.endStylesheet();

  }


  // inline declaration parser, used for style attributes
  public void parseInlineDeclaration(String declarations) {
    this.chars = declarations.toCharArray();
    braceDepth = 0;
    position = 0;
    limit = chars.length;
    while(parseDeclaration() == true) {
      // iterate
      ;
    }
    chars = null; // save memory
  }


  
  void setReader(Reader r) {
    reader = r;
  }
  public void setLexCallback(LexCallback parser) {
    lexCallback = parser;
  }
}
