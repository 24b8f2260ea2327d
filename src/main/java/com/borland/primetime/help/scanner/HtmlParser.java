/*
 * Builds the help databases from the HTML files of a book: a URL list, a table of contents, an
 * index and a full-text search store. parse walks the book's file list, picks each file's charset,
 * opens a reader and runs the Western or the Japanese scan loop, chosen by the locale's language.
 * The scan loop and every reader method share one character of lookahead in currentChar: each
 * helper reads from reader and leaves currentChar on the character that stopped it, and the caller
 * goes on from there. Tags go to handleHtmlTag, which dispatches to the anchor, heading,
 * index-comment and title readers, and text goes to a tokenizer when the book is searchable. The
 * constructor runs initBuffers, initLocale and initDatabases before any parse, and saveData writes
 * the four stores.
 */
package com.borland.primetime.help.scanner;

import com.borland.primetime.help.helpdb.DbIndex;
import com.borland.primetime.help.helpdb.DbSearch;
import com.borland.primetime.help.helpdb.DbToc;
import com.borland.primetime.help.helpdb.DbUrlList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Enumeration;
import java.util.Locale;


/**
 * One instance serves every book: fileCount, lastHeadingLevel and the databases carry over between
 * parse calls, so file numbers stay unique across all books parsed by it.
 */
public class HtmlParser {

    private final static String CHARSET_ATTR = "CHARSET";
    private final static String CONTENT_ATTR = "CONTENT";
    private final static String CONTENT_TYPE_ATTR = "CONTENT-TYPE";
    private final static String HTTP_EQUIV_ATTR = "HTTP-EQUIV";
    private final static String META_TAG = "<META";
    private final static String TEXT_HTML_TYPE = "text/html";

    private static final int STATE_DONE = 4;
    private static final int STATE_ENTITY = 3;
    private static final int STATE_TEXT = 2;
    private static final int STATE_TAG = 1;
    private static final int STATE_IDLE = 0;

    /**
     * Entity names for codes 192 to 255, in order: index i maps to 192 + i. Matching is
     * case-sensitive, so "Agrave" gives 192 and "agrave" gives 224.
     */
    public static String[] ISOLatin1Sequences = {"Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "MULTIPLY_SIGN", "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml", "DIVISION_SIGN", "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml"};
    /**
     * Must equal the length of ISOLatin1Sequences (64), because it bounds the lookup loop in
     * readSpecialChar.
     */
    static int ISO_LATIN1_COUNT = 64;
    /**
     * Codes returned for the names in SPECIAL_CHAR_NAMES, paired by index; readJapaneseToken's
     * switch lists the same seven values as token breaks.
     */
    static int[] SPECIAL_CHAR_CODES = {38, 60, 62, 34, 160, 169, 174};
    static String[] SPECIAL_CHAR_NAMES = {"amp", "lt", "gt", "quot", "nbsp", "copy", "reg"};
    /**
     * Must match the length of both special-character arrays.
     */
    static int SPECIAL_CHAR_COUNT = 7;
    private String booksBaseName;
    private String docRoot;
    /**
     * Number of the file being parsed. It starts at -1 and goes up before each file, so the first
     * file is 0; every database entry uses it as its file reference.
     */
    int fileCount;
    private String language;
    /**
     * Null for English; otherwise the same collator is handed to the index and search databases.
     */
    RuleBasedCollator collator;
    Locale locale;
    /**
     * Reset for each file and used only in log messages; it counts the newlines consumed by the
     * scan loops and by the title, heading and index readers.
     */
    private int lineNumber;
    private boolean hiddenTopic;
    /**
     * False for files listed with a leading '*' and for books not added to the TOC; it decides
     * whether headings become TOC entries.
     */
    private boolean topicHeadings;
    private boolean inSearch;
    private boolean inIndex;
    private boolean inToc;
    private String entityName;
    private int entityLength;
    private char[] entityBuffer;
    /**
     * Length of the last NAME anchor read. It is reset for each file, so every heading and index
     * entry refers to the most recent anchor above it in the same file.
     */
    private int anchorLength;
    private char[] anchorBuffer;
    private int spareCount;
    private char[] spareBuffer;
    private int indexBufPos;
    private char[] indexBuffer;
    private String pageTitle;
    private int titleBufPos;
    private char[] titleBuffer;
    /**
     * TOC level of the last accepted heading; it starts at 1, the level of book titles, and is not
     * reset between files.
     */
    private int lastHeadingLevel;
    private int headingLevel;
    private int topicPos;
    private char[] topicBuffer;
    private int tokenPos;
    private char[] tokenBuffer;
    /**
     * Capacity of each per-entry char buffer allocated in initBuffers.
     */
    static int BUFFER_SIZE = 1024;
    private int lastEntityChar;
    /**
     * One-character lookahead shared by all readers; -1 means end of input.
     */
    private int currentChar;
    private BufferedReader reader;
    private DbSearch searchDb;
    private DbIndex indexDb;
    private DbToc tocDb;
    private DbUrlList urlListDb;
    private String currentFileName;
    private HelpScanner scanner;

    /**
     * Advances to '>' or '<' without consuming it, so a following '<' can still be handled as a
     * new tag by the scan loop. If currentChar already holds one of them, nothing is read. Returns
     * true at end of input or on a read error, and callers treat that as end of file.
     */
    private boolean skipToTagEnd() {
        try {
            while (currentChar != '>' && currentChar != '<' && currentChar != -1)
                currentChar = reader.read();
        }
        catch (IOException ioe) {
            System.out.println("IO Exception in skipHtmlTag: " + currentFileName);
            return true;
        }
        return currentChar == -1;
    }

    /**
     * Copies the raw name of an unrecognized entity, without the '&' or its terminator, into the
     * buffer starting at bufferEnd. The tokenizers and the title, heading and index readers all
     * use it, whatever the parameter name says.
     */
    private void appendEntity(char[] westernBuffer, int bufferEnd) {
        for (int i = 0; i < entityLength; i++) {
            westernBuffer[bufferEnd + i] = entityBuffer[i];
        }
    }

    /**
     * Called with currentChar on '&'. It reads the name up to ';', '&', a space or end of input,
     * and leaves currentChar on that terminator. Returns the character code, or 0 when the entity
     * is unknown or empty, when a numeric entity does not parse, or when the code is undefined;
     * the name stays in entityBuffer for appendEntity. Example: "&eacute;" matches no special
     * name, matches Latin-1 index 41 and returns 192 + 41 = 233.
     */
    private int readSpecialChar() {
        boolean isNumeric = false;
        try {
            entityLength = 0;
            currentChar = reader.read();
            // "&#" starts a numeric entity, e.g. "&#233;" parses the digits "233" and returns 233
            // if that code point is defined.
            if (currentChar == '#') {
                isNumeric = true;
                currentChar = reader.read();
            }
            while (currentChar != ';' && currentChar != '&' && currentChar != ' ' && currentChar != -1) {
                entityBuffer[entityLength++] = (char) currentChar;
                currentChar = reader.read();
            }
            entityName = new String(entityBuffer, 0, entityLength);
            if (isNumeric) {
                try {
                    int code = Integer.parseInt(entityName);
                    if (Character.isDefined((char) code))
                        return code;
                    else
                        return 0;
                }
                catch (NumberFormatException nfe) {
                    return 0;
                }
            }
            else {
                for (int i = 0; i < SPECIAL_CHAR_COUNT; i++) {
                    // Special names are compared ignoring case, so "&AMP;" returns the same code
                    // as "&amp;".
                    if (entityName.toLowerCase().equals(SPECIAL_CHAR_NAMES[i])) {
                        return SPECIAL_CHAR_CODES[i];
                    }
                }
                for (int i = 0; i < ISO_LATIN1_COUNT; i++) {
                    if (entityName.equals(ISOLatin1Sequences[i])) {
                        return 192 + i;
                    }
                }
                // An unknown one-letter name is not logged, but it still returns 0.
                if (entityLength > 1)
                    System.out.println("  Not a special character: " + entityName + " (line:" + lineNumber + ")");
                return 0;
            }
        }
        catch (IOException ioe) {
            System.out.println("IO Exception in getSpecialChar(): " + currentFileName);
            return 0;
        }
    }

    private String getPageTitle() {
        return pageTitle;
    }

    /**
     * True only when the previous character is hiragana and the current one belongs to another
     * script, for example hiragana followed by katakana; readJapaneseToken then closes the token
     * at that point.
     */
    private boolean isScriptBoundary(int latestChar) {
        return (charScript(latestChar) == 1 && charScript(currentChar) != charScript(latestChar));
    }

    // 0: ASCII, 1: hiragana, 2: katakana, 3: half-width katakana, 4: anything else
    private int charScript(int c) {
        // The range bounds are exclusive, so 0x3040 itself falls into class 4.
        if (c < 0x0080)
            return 0;
        if (c > 0x3040 && c < 0x3094)
            return 1;
        if (c > 0x30A0 && c < 0x30F7)
            return 2;
        if (c > 0xFF64 && c < 0xFFA0)
            return 3;
        return 4;

    }

    // Sound marks, iteration marks and the prolonged sound mark extend the current word
    private boolean isWordContinuation(int latestChar) {
        if (charScript(currentChar) == 1)
            return true;

        switch (currentChar) {
            case 0x309B:
            case 0x309C:
            case 0x309E:
            case 0x30FC:
                // These four marks continue a run only right after a hiragana character.
                if (charScript(latestChar) == 1)
                    return true;
                else
                    return false;

            case 0x309D:
                return true;

        }
        return false;
    }

    /**
     * Collects one search token starting at currentChar and hands it to searchDb. Hiragana and the
     * continuation marks are read past without being stored, so a token holds only the other
     * letters seen before the run ends. Returns true at end of input or on an I/O error, and false
     * when a non-letter or a special entity stopped it. Example: kanji, then hiragana, then a
     * katakana letter: the kanji are stored, the hiragana are skipped, and at the katakana the
     * kanji token is sent and a new token begins by recursion.
     */
    private boolean readJapaneseToken() {
        int latestChar = 0;

        tokenPos = 0;
        try {
            while (true)
            {


                if (isWordContinuation(latestChar)) {
                    latestChar = currentChar;
                    currentChar = reader.read();
                }
                else {
                    if (currentChar == -1)
                        return true;

                    // A quote ends the token just as '<' does, and the text after it up to the
                    // next '>' or '<' is not tokenized.
                    if (currentChar == '<' || currentChar == '\"') {

                        searchDb.set(tokenBuffer, tokenPos, fileCount);
                        return skipToTagEnd();
                    }

                    if (currentChar == '&') {
                        lastEntityChar = readSpecialChar();
                        switch (lastEntityChar) {
                            // For an unknown entity the name is written after the token; a ';' or
                            // space terminator left in currentChar then ends the token on the next
                            // pass.
                            case 0:
                                appendEntity(tokenBuffer, tokenPos);
                                break;

                            case 38:
                            case 60:
                            case 62:
                            case 34:
                            case 160:
                            case 169:
                            case 174:
                                searchDb.set(tokenBuffer, tokenPos, fileCount);
                                return false;

                            default:
                                if (Character.isLetter((char) lastEntityChar)) {
                                    tokenBuffer[tokenPos++] = (char) lastEntityChar;
                                    latestChar = currentChar;
                                    currentChar = reader.read();
                                }
                                else {
                                    // A non-letter code replaces currentChar, so the next pass
                                    // treats it as text and ends the token.
                                    currentChar = (char) lastEntityChar;
                                }
                        }

                    }
                    else {
                        if (Character.isLetter((char) currentChar) == false) {
                            searchDb.set(tokenBuffer, tokenPos, fileCount);
                            return false;
                        }
                        else {
                            if (isScriptBoundary(latestChar) == true) {
                                searchDb.set(tokenBuffer, tokenPos, fileCount);
                                // The recursive call resets tokenPos and latestChar and carries on
                                // from the current letter.
                                return this.readJapaneseToken();
                            }

                            tokenBuffer[tokenPos++] = (char) currentChar;
                            latestChar = currentChar;
                            currentChar = reader.read();
                        }
                    }
                }

            }
        }

        catch (IOException ioe) {
            System.out.println("IO Exception in setToken(): " + currentFileName + " - line: " + lineNumber);
            return true;
        }
    }

    /**
     * Western tokenizer: a token is a run of letters, and any non-letter ends it. The return value
     * has the same meaning as in readJapaneseToken.
     */
    private boolean readWesternToken() {
        tokenPos = 0;
        try {
            while (true) {
                if (currentChar == -1)
                    return true;
                if (currentChar == '<' || currentChar == '\"') {
                    searchDb.set(tokenBuffer, tokenPos, fileCount);
                    return skipToTagEnd();
                }
                if (currentChar == '&') {
                    lastEntityChar = readSpecialChar();
                    switch (lastEntityChar) {
                        // For an unknown entity the name is appended and the loop goes on at the
                        // terminator. That terminator ends the token unless it is '&' or end of
                        // input.
                        case 0:
                            appendEntity(tokenBuffer, tokenPos);
                            continue;
                        default:
                            // Example: "caf&eacute;" stores c, a and f, then code 233, which is a
                            // letter, and reading resumes after the ';'.
                            if (Character.isLetter((char) lastEntityChar)) {
                                tokenBuffer[tokenPos++] = (char) lastEntityChar;
                                currentChar = reader.read();
                                continue;
                            }
                            else {
                                searchDb.set(tokenBuffer, tokenPos, fileCount);
                                return false;
                            }
                    }
                }

                if (Character.isLetter((char) currentChar) == false) {
                    searchDb.set(tokenBuffer, tokenPos, fileCount);
                    return false;
                }

                tokenBuffer[tokenPos++] = (char) currentChar;
                currentChar = reader.read();
            }

        }

        catch (IOException ioe) {
            System.out.println("IO Exception in setToken(): " + currentFileName + " - line: " + lineNumber);
            return true;
        }
    }

    /**
     * The title runs until '<' or end of file.
     * Newlines, CR and tabs are dropped rather than turned into spaces.
     */
    private void readTitle() {
        titleBufPos = 0;
        try {
            // Stops on '<', which stays in currentChar. handleHtmlTag's skipToTagEnd then returns
            // at once, and the scan loop reads the closing tag as a new tag.
            while (currentChar != '<' && currentChar != -1) {
                switch (currentChar) {
                    case '\n':
                        // '\n' is counted and then falls through, so it is dropped along with CR
                        // and tab.
                        lineNumber++;
                    case '\r':
                    case '\t':
                        break;
                    case '&':
                        lastEntityChar = readSpecialChar();
                        if (lastEntityChar != 0)
                            titleBuffer[titleBufPos++] = (char) lastEntityChar;
                        else
                            appendEntity(titleBuffer, titleBufPos);
                        break;
                    default:
                        titleBuffer[titleBufPos++] = (char) currentChar;
                        break;
                }
                currentChar = reader.read();
            }
            pageTitle = new String(titleBuffer, 0, titleBufPos);

        }
        catch (IOException ioe) {
            System.out.println("IO Exception in setTitle(): " + currentFileName + " - line: " + lineNumber);
        }
    }

    /**
     * Runs only when the book goes into the index. It reads the comment's value as entries
     * separated by ';', ending at '"', '>' or end of input, and makes one indexDb record per
     * entry. Each record is tied to the last heading text, the last anchor and the current file.
     * Example: "Files:opening;Saving" gives "Files:opening" with separator 5, then recurses to
     * read "Saving" with separator -1.
     */
    private void readIndexEntries() {
        int separatorPos;
        try {
            if (inIndex) {
                separatorPos = -1;
                indexBufPos = 0;
                while (currentChar != ';' && currentChar != '"' && currentChar != '>' && currentChar != -1) {
                    switch (currentChar) {
                        case '\n':
                            lineNumber++;
                        case '\r':
                        case '\t':
                            break;
                        case '&':
                            lastEntityChar = readSpecialChar();
                            if (lastEntityChar != 0)
                                indexBuffer[indexBufPos++] = (char) lastEntityChar;
                            else
                                appendEntity(indexBuffer, indexBufPos);
                            break;
                        // Falls through, so the ':' itself is stored after its position is noted.
                        case ':':
                            separatorPos = indexBufPos;
                        default:
                            indexBuffer[indexBufPos++] = (char) currentChar;
                    }
                    currentChar = reader.read();
                }

                indexDb.set(indexBuffer, indexBufPos, separatorPos, topicBuffer, topicPos, anchorBuffer, anchorLength, fileCount);
                // Each ';' is consumed, and the next entry is read by recursion, which resets the
                // buffer and the separator.
                if (currentChar == ';') {
                    currentChar = reader.read();
                    readIndexEntries();
                }
            }
        }

        catch (IOException ioe) {
            System.out.println("IO Exception in setIndex(): " + currentFileName);
        }
        catch (ArrayIndexOutOfBoundsException aoobe) {
            System.out.println("**ArrayIndexOutOfBoundsException in setIndex(): " + currentFileName);
            System.out.println("**indexBufPos =  " + indexBufPos);
        }
    }

    /**
     * Called by readHeading on '<'. It returns true for a closing H1 to H6 tag, which ends the
     * heading. For an opening tag that starts exactly "a name=\"" (letters in either case, one
     * space) it records the anchor and returns false, so the heading text continues. Any other tag
     * is skipped to '>' or '<' and ends the heading only at end of input.
     */
    private boolean checkTag() {
        try {
            currentChar = reader.read();
            if (currentChar == '/') {
                currentChar = reader.read();
                if (currentChar == 'H' || currentChar == 'h') {
                    currentChar = reader.read();
                    // Only the digits 1 to 6 count; "</HR>" drops to the skip at the end.
                    if (currentChar > '0' && currentChar < '7') {
                        skipToTagEnd();
                        return true;
                    }
                }
            }
            else {
                if (currentChar == 'A' || currentChar == 'a') {
                    currentChar = reader.read();
                    if (currentChar == ' ') {
                        currentChar = reader.read();
                        if (currentChar == 'N' || currentChar == 'n') {
                            currentChar = reader.read();
                            if (currentChar == 'A' || currentChar == 'a') {
                                currentChar = reader.read();
                                if (currentChar == 'M' || currentChar == 'm') {
                                    currentChar = reader.read();
                                    if (currentChar == 'E' || currentChar == 'e') {
                                        currentChar = reader.read();
                                        if (currentChar == '=') {
                                            currentChar = reader.read();
                                            if (currentChar == '"') {
                                                currentChar = reader.read();
                                                readAnchor();

                                                skipToTagEnd();
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (IOException ioe) {
            System.out.println("IO Exception in checkTag: " + currentFileName);
        }

        skipToTagEnd();
        return currentChar == -1;
    }

    /**
     * Collects a heading's text from currentChar until its closing tag or end of input, leaving
     * out nested tags other than NAME anchors, then adds it to the TOC when this file gives
     * headings. headingLevel arrives as the tag digit and is raised by one because the book title
     * sits at level 1, so H1 becomes level 2. A heading may be at most one level deeper than the
     * last accepted one: after H1 (level 2), an H3 gives level 4 > 3 and is logged instead of
     * added.
     */
    private void readHeading() {
        boolean tagFound = false;
        boolean ignoreTopic = false;

        // Two slots are kept in reserve, and the check runs before each character is stored.
        int maxSize = topicBuffer.length - 2;

        topicPos = 0;

        try {
            while (tagFound == false && currentChar != -1) {

                // An overlong heading is dropped: the buffer is reset, and since continue skips
                // the read, the same character is handled again, so reading still runs on to the
                // closing tag.
                if (topicPos > maxSize) {
                    ignoreTopic = true;
                    topicPos = 0;
                    System.out.println("Skipping topic in: " + currentFileName + " (>" + maxSize + ")");
                    continue;
                }

                switch (currentChar) {
                    case '\n':
                        lineNumber++;
                    case '\r':
                    case '\t':
                        break;
                    case '&':
                        lastEntityChar = readSpecialChar();
                        if (lastEntityChar != 0)
                            topicBuffer[topicPos++] = (char) lastEntityChar;
                        else
                            appendEntity(topicBuffer, topicPos);
                        break;
                    case '<':
                        tagFound = checkTag();
                        break;
                    default:
                        topicBuffer[topicPos++] = (char) currentChar;
                        break;
                }
                // After a closing tag, currentChar is left at its '>' for handleHtmlTag's
                // skipToTagEnd.
                if (tagFound == false)
                    currentChar = reader.read();
            }

            if (ignoreTopic == false && topicHeadings == true) {
                headingLevel++;
                if (headingLevel <= lastHeadingLevel + 1) {
                    tocDb.set(topicBuffer, topicPos, anchorBuffer, anchorLength, headingLevel, fileCount);
                    lastHeadingLevel = headingLevel;
                }
                else {
                    System.out.println("Header tag H" + (headingLevel - 1) + " in file: " + currentFileName + " at line: " + lineNumber + " is out of sequence.");
                }
            }
        }

        catch (IOException ioe) {
            System.out.println("IO Exception in setTopic(): " + currentFileName);
        }
    }

    /**
     * Copies the anchor name from currentChar up to the closing quote, '<' or end of input, and
     * leaves currentChar on the character that stopped it. The name stays in anchorBuffer for the
     * following headings and index entries until the next anchor or file.
     */
    private void readAnchor() {

        try {
            anchorLength = 0;
            while (currentChar != '"' && currentChar != '<' && currentChar != -1) {
                anchorBuffer[anchorLength++] = (char) currentChar;
                currentChar = reader.read();
            }
        }

        catch (IOException ioe) {
            System.out.println("IO Exception in setAnchor(): " + currentFileName + " - line: " + lineNumber);
        }

    }

    /**
     * Called with currentChar on the character after '<'. It tests the tag, in order, as an
     * anchor, an H1 to H6 opener, an index comment, a cross-reference comment (which gets no
     * handling beyond the skip) and a TITLE opener, then skips to '>' or '<'. Returns true when
     * end of input was reached.
     */
    private boolean handleHtmlTag() {
        try {
            // matchesText keeps what it consumed on a mismatch, so each later test starts where
            // the previous one stopped. "<H2>" fails this first test on 'H' without consuming it,
            // matches "H", and leaves '2'.
            if (this.matchesText("A NAME=\"")) {
                readAnchor();
            }
            else {
                if (this.matchesText("H")) {
                    // A non-digit or a digit outside 1 to 6, as in "<HR>", leaves the tag to the
                    // final skip.
                    if (currentChar > '0' && currentChar < '7') {
                        headingLevel = currentChar - '0';
                        currentChar = reader.read();
                        if (this.matchesText(">")) {
                            readHeading();
                        }
                    }
                }
                else {
                    if (this.matchesText("!--BNDX=\"")) {
                        readIndexEntries();
                    }
                    else {
                        if (this.matchesText("!--BXREF=\"")) {
                        }
                        else {
                            if (this.matchesText("TITLE>")) {
                                readTitle();
                            }
                        }
                    }
                }
            }

            return skipToTagEnd();

        }
        catch (IOException ioe) {
            System.out.println("IO Exception in handleHtmlTag(): " + currentFileName);
            return true;
        }
    }

    /**
     * Compares upper-cased characters from currentChar against the trimmed, upper-cased text,
     * reading one character per match. Returns true only when every character matched, with
     * currentChar just past the text. On a mismatch or read error the index is pushed to twice the
     * size to stop the loop, and the characters already matched stay consumed.
     */
    private boolean matchesText(String text) {

        boolean bRetVal = false;
        int size = text.trim().length();
        int i = 0;

        char[] matchChars = new char[1];

        String matchString = text.trim().toUpperCase();

        while (i < size) {
            matchChars[0] = (char) currentChar;
            if (new String(matchChars).toUpperCase().charAt(0) == matchString.charAt(i)) {
                i++;
                try {
                    currentChar = reader.read();
                }
                catch (IOException ex) {
                    i = size * 2;
                }
            }
            else {
                i = size * 2;
            }
        }
        if (i == size)
            bRetVal = true;

        return bRetVal;
    }

    /**
     * Unlike the Western variant, tokens go through readJapaneseToken, which also splits on Japanese
     * script boundaries.
     */
    private void parseJapaneseFile() {
        boolean eof = false;

        lineNumber = 0;
        try {
            // Each pass reads one character. Whitespace is dropped and newlines counted, '<' goes
            // to handleHtmlTag, and other text is tokenized only for searchable books. The
            // tokenizer's return value is ignored: after end of input the next read returns -1
            // again and sets eof. The character that ended a token is dropped by the next read
            // unless it is '<'.
            while (eof == false) {
                currentChar = reader.read();
                switch (currentChar) {
                    case '\n':
                        lineNumber++;
                    case '\r':
                    case '\t':
                        break;
                    case -1:
                        eof = true;
                        break;
                    case '<':
                        currentChar = reader.read();
                        eof = handleHtmlTag();
                        break;

                    default:
                        if (inSearch)
                            readJapaneseToken();
                        break;
                }
                // A tag that ended a token or heading is left in currentChar: read it as a tag.
                while (eof == false && currentChar == '<') {
                    currentChar = reader.read();
                    eof = handleHtmlTag();
                }
            }
        }
        catch (IOException ioe) {
            System.out.println("IO Exception parsing file: " + currentFileName);
        }
    }

    /**
     * Western counterpart of parseJapaneseFile; the two differ only in that text goes to
     * readWesternToken.
     */
    private void parseWesternFile() {
        boolean eof = false;

        lineNumber = 0;
        try {
            while (eof == false) {
                currentChar = reader.read();
                switch (currentChar) {
                    case '\n':
                        lineNumber++;
                    case '\r':
                    case '\t':
                        break;
                    case -1:
                        eof = true;
                        break;
                    case '<':
                        currentChar = reader.read();
                        eof = handleHtmlTag();
                        break;

                    default:
                        if (inSearch)
                            readWesternToken();
                        break;
                }
                // A tag that ended a token or heading is left in currentChar: read it as a tag.
                while (eof == false && currentChar == '<') {
                    currentChar = reader.read();
                    eof = handleHtmlTag();
                }
            }
        }
        catch (IOException ioe) {
            System.out.println("IO Exception parsing file: " + currentFileName);
        }
    }

    /**
     * Adds the book title as a level-1 TOC entry with no anchor, tied to fileCount + 1, the number
     * the book's next successfully opened file gets. With fileCount at -1 before the first book,
     * it points at file 0.
     */
    private void addTitleToToc(String title) {
        tocDb.set(title.toCharArray(), title.length(), null, 0, 1, fileCount + 1);
    }

    /**
     * Given a Content-Type value, returns the trimmed text after the '=' that follows "charset"
     * (in any case), or null. Example: "text/html; charset=UTF-8" gives "UTF-8".
     */
    private static String extractCharset(String attributes)
    {
        String upperAttributes = attributes.toUpperCase();
        int index = upperAttributes.indexOf(CHARSET_ATTR);
        if (index > 0) {
            index = attributes.indexOf('=', index + CHARSET_ATTR.length());
            if (index > 0)
                return attributes.substring(index + 1).trim();
        }
        return null;
    }

    /**
     * Scans the whole text for META tags in any case, and returns the quoted CONTENT value of the
     * first tag whose CONTENT-TYPE appears after HTTP-EQUIV, or null. Example: <meta
     * http-equiv="Content-Type" content="text/html; charset=UTF-8"> yields "text/html;
     * charset=UTF-8". The first CONTENT found is the one inside CONTENT-TYPE, but the next '='
     * still belongs to the content attribute.
     */
    private static String findMetaCharset (String tag)
    {
        String upperTag = tag.toUpperCase();
        int offset = 0;
        while ((offset = upperTag.indexOf(META_TAG, offset)) >= 0) {
            int tagEnd = upperTag.indexOf('>', offset);
            // offset moves past "<META" on every pass, so each tag is examined once and the loop
            // ends.
            offset += META_TAG.length();
            if (tagEnd > offset) {
                int start;
                String attributes = tag.substring(offset, tagEnd + 1);
                String upperAttributes = attributes.toUpperCase();
                int keyPos = upperAttributes.indexOf(HTTP_EQUIV_ATTR);
                int valPos = upperAttributes.indexOf(CONTENT_TYPE_ATTR);
                if (valPos > keyPos) {
                    keyPos = upperAttributes.indexOf(CONTENT_ATTR);
                    if (keyPos > 0) {
                        start = upperAttributes.indexOf('=', keyPos);
                        if (start > 0)
                        {
                            start = attributes.indexOf('\"', start + 1);
                            int end = attributes.indexOf('\"', start + 1);
                            if (end > start)
                                return attributes.substring(start+1,end);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses every file of one book into the databases chosen by its TOC, index and search flags.
     * A name that starts with '*' and ends in ".html" is parsed without TOC headings, and a
     * leading '~' sets hiddenTopic. Both marks are removed before the book path is prefixed and
     * backslashes become '/'. An I/O error skips only that file, while any other exception ends
     * the whole book after a stack trace.
     */
    public void parse(BookEntry book) {
        String curFile = "";

        try {
            inToc = book.addToToc();
            inIndex = book.addToIndex();
            inSearch = book.addToSearch();
            if (inToc)
                addTitleToToc(book.getBookTitle());

            Enumeration fileList = book.getBookFileList().elements();
            while (fileList.hasMoreElements()) {

                curFile = (String) fileList.nextElement();
                topicHeadings = inToc;

                // The '*' test comes first, so "*~a.html" loses both marks.
                if (curFile.startsWith("*") && curFile.endsWith(".html")) {
                    curFile = curFile.substring(1);
                    topicHeadings = false;
                }
                hiddenTopic = false;
                if (curFile.startsWith("~")) {
                    curFile = curFile.substring(1);
                    hiddenTopic = true;
                }
                curFile = book.getBookPath() + curFile;
                currentFileName = curFile.replace('\\', '/');
                try {
                    boolean useBuffer = false;
                    String charset = book.getEncoding();
                    byte[] bytes = null;
                    // Without a book encoding, the file is read whole to find a META charset, and
                    // the file.encoding property is the fallback. The bytes are then reused
                    // instead of reopening the file.
                    if (charset == null) {
                        File checkfile = new File(docRoot, currentFileName);
                        FileInputStream temp = null;
                        int count = (int) Math.min(checkfile.length(), Integer.MAX_VALUE);
                        bytes = new byte[count];
                        temp = new FileInputStream(checkfile);
                        temp.read(bytes, 0 ,count);
                        // True whenever the file's length fits in the array, which holds up to
                        // Integer.MAX_VALUE bytes.
                        useBuffer = checkfile.length() <= bytes.length;
                        charset = findMetaCharset(new String(bytes));
                        if (charset != null)
                            charset = extractCharset(charset);
                        if (charset == null) {
                            charset = System.getProperty("file.encoding");
                        }
                        temp.close();
                    }
                    if (!useBuffer)
                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(docRoot, currentFileName)), charset));
                    else
                        reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), charset));

                    System.out.println("Parsing file: " + currentFileName);
                    // Incremented only once the reader is open, so a file that fails to open takes
                    // no number.
                    fileCount++;
                    // an anchor name and a title belong to their own page
                    anchorLength = 0;
                    pageTitle = "";
                    // Japanese books use the script-aware tokenizer; every other language uses the
                    // Western one.
                    if (language.equals("ja")) {
                        parseJapaneseFile();
                    }
                    else {
                        parseWesternFile();
                    }
                    reader.close();
                    // Records the title of this file, empty if it has no TITLE.
                    urlListDb.set(fileCount, currentFileName, book.getJarFileName(), getPageTitle());
                }
                catch (IOException ioe) {
                    System.out.println("IO Exception in opening file: " + currentFileName);
                }
            }
        }
        catch (Exception ex) {
            System.out.println("Exception while parsing book: " + book.getBookTitle());
            System.out.println(ex.toString());
            ex.printStackTrace();
        }

    }

    /**
     * fileCount starts at -1, so after three files it is 2 and the report shows 3; the other lines
     * read each database's counter field with the offsets shown.
     */
    public void stats() {
        System.out.println("-------------------------------------");
        System.out.println("Files parsed: " + (fileCount + 1));
        System.out.println("TOC entries: " + (tocDb.counter - 1));
        System.out.println("Index entries: " + (indexDb.counter + 1));
        System.out.println("Tokens (full text search): " + (searchDb.counter + 1));
    }

    public void saveData() {
        urlListDb.save();
        tocDb.save();
        indexDb.save();
        searchDb.save();
    }

    /**
     * Needs locale, collator, docRoot and booksBaseName, so it runs after initBuffers and
     * initLocale. Each store is built, then created under docRoot with the base name of the books
     * file.
     */
    private void initDatabases() {

        urlListDb = new DbUrlList(locale);

        tocDb = new DbToc();

        indexDb = new DbIndex(collator);

        searchDb = new DbSearch(collator, locale);

        urlListDb.create(docRoot, booksBaseName);
        tocDb.create(docRoot, booksBaseName);
        indexDb.create(docRoot, booksBaseName);
        searchDb.create(docRoot, booksBaseName);
    }

    private void initLocale() {
        locale = scanner.getLocale();
        language = locale.getLanguage();
        // English gets no collator; other languages use the locale's collator, cast to
        // RuleBasedCollator.
        collator = (language.equals("en")) ? null : (RuleBasedCollator) Collator.getInstance(locale);
        if (collator != null) {
            collator.setStrength(Collator.TERTIARY);
            // Both branches use tertiary strength; Japanese uses full decomposition and the rest
            // use canonical decomposition.
            if (language.equals("ja")) {
                collator.setDecomposition(Collator.FULL_DECOMPOSITION);
            }
            else {
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            }
        }
    }

    private void initBuffers() {
        int dot;

        docRoot = scanner.getDocRoot();
        booksBaseName = scanner.getBooksFileName();
        // Drops the extension after the last dot: "books.xml" becomes "books", and a name without
        // a dot is kept whole.
        dot = booksBaseName.lastIndexOf('.');
        if (dot != -1)
            booksBaseName = booksBaseName.substring(0, dot);

        tokenBuffer = new char[BUFFER_SIZE];
        titleBuffer = new char[BUFFER_SIZE];
        anchorBuffer = new char[BUFFER_SIZE];
        topicBuffer = new char[BUFFER_SIZE];
        indexBuffer = new char[BUFFER_SIZE];
        spareBuffer = new char[BUFFER_SIZE];
        entityBuffer = new char[BUFFER_SIZE];

        fileCount = -1;
        pageTitle = "";
        // Matches the level that addTitleToToc gives book titles, so the first H1 (level 2) is
        // accepted.
        lastHeadingLevel = 1;
    }

    /**
     * The order matters: initBuffers takes docRoot and the base name from the scanner, initLocale
     * sets locale and collator, and initDatabases uses all of them.
     */
    public HtmlParser(HelpScanner scn) {
        scanner = scn;

        initBuffers();
        initLocale();
        initDatabases();
    }

}
