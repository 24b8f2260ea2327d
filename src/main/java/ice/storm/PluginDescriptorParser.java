/*
 * Reads a plugin descriptor line by line and turns its sections into extension-to-type mappings
 * and PilotInfo or ScripterInfo records. A header line ending in ":" picks the section: "pilot"
 * and "scripter" select states 1 and 2, and any other word names a content type and selects state
 * 0. Key=value lines fill local fields, and each such line that does not end in a backslash tries
 * to commit those fields for the current state and then clears them. The caller passes the
 * extension table to fill and reads pilotInfos and scripterInfos afterwards.
 */
package ice.storm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A Pilot/Scripter plugin descriptor parser.
 *
 * A descriptor says what classes in the corresponding plugin jar
 * file constitute the pilot or scripter, as well as what document
 * types or aliases it handles, and maps file extensions to content
 * types.
 *
 */
class PluginDescriptorParser {

    /**
     * Records are appended in descriptor order and never cleared, so repeated parseConfig calls on
     * one parser accumulate.
     */
    Vector pilotInfos = new Vector();
    Vector scripterInfos = new Vector();

    /**
     * Splits on whitespace, because comma lists were already rewritten to spaces;
     * "text/html,text/plain" thus yields two tokens, and null yields an empty array.
     */
    private String[] splitTokens(String s) {
        if (s == null)
            return new String[0];
        StringTokenizer tok = new StringTokenizer(s);
        String out[] = new String[tok.countTokens()];
        int i = 0;
        while (tok.hasMoreTokens()) {
            out[i++] = tok.nextToken();
        }
        return out;
    }

    /** Parse a plugin descriptor. */
    void parseConfig(InputStream is, URL base, Hashtable table)
        throws IOException
    {
        // 0 means a content-type section (also the state before any header), 1 a pilot section and
        // 2 a scripter section.
        int state = 0;

        String name = null, version = null, author = null, description = null;
        String pilot_type = null, exts = null, className = null, urls = null;
        String aliases = null;

        BufferedReader br;
        try {
            // ISO-8859-1 maps each byte to one char; if it is reported unsupported, the platform
            // default charset is used instead.
            br = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            br = new BufferedReader(new InputStreamReader(is));
        }

        String line = br.readLine();

        while (line != null) {

            // Only a '#' in the first column marks a comment, since this test runs before the line
            // is trimmed.
            if (!line.startsWith("#")) {
                boolean eol = false;

                // A trailing backslash continues the record: the backslash is dropped, or
                // everything from the first ';' on, and the line is parsed without committing, so
                // a pilot or scripter record must put its keys on backslash-joined lines that end
                // with one plain line.
                if (!line.endsWith("\\")) {
                    eol = true;
                } else {
                    int pos = line.indexOf(";");
                    if (pos<0) {
                        line = line.substring(0, line.length()-1);
                    } else {
                        line = line.substring(0,pos);
                    }
                }
                line = line.trim();
                // Header lines change the state but never commit or clear the collected fields.
                if (line.endsWith(":")) {
                    String s = line.substring(0, line.length() - 1);
                    if (s.equals("pilot")) {
                        state = 1;
                    } else if (s.equals("scripter")) {
                        state = 2;
                    } else {
                        // For example, "text/html:" followed by "file_extensions = html,htm" maps
                        // both "html" and "htm" to "text/html".
                        pilot_type = s;

                        // default state on a new file type definition
                        state = 0;
                    }
                } else {
                    int pos = line.indexOf('=');
                    if (pos >= 0) {
                        String value = (line.substring(pos + 1)).trim();
                        // Keys are matched by prefix of the trimmed line and most are accepted
                        // only in certain states; description is taken in any state, and lines
                        // without '=' are ignored.
                        if (line.startsWith("file_extensions") && state == 0) {
                            exts = value.replace(',', ' ');
                        } else if (line.startsWith("description")) {
                            description = value;
                        } else if (line.startsWith("name") && state > 0) {
                            name = value;
                        } else if (line.startsWith("version") && state > 0) {
                            version = value;
                        } else if (line.startsWith("author") && state > 0) {
                            author = value;
                        } else if (line.startsWith("classname") && state > 0) {
                            className = value;
                        } else if (line.startsWith("urls") && state > 0) {
                            urls = value.replace(',', ' ');
                        } else if (line.startsWith("content_types") &&
                                   state == 1) {
                            pilot_type = value.replace(',', ' ');
                        } else if (line.startsWith("aliases") &&
                                   state == 2) {
                            aliases = value.replace(',', ' ');
                        }

                        // A commit is tried after every complete key=value line, so if name and
                        // classname sit on separate plain lines the first attempt finds classname
                        // null, clears name, and no record is made.
                        if (eol == true) {
                            if (state == 0 && pilot_type != null &&
                                exts != null) {
                                String toks[] = splitTokens(exts);
                                for (int i = 0; i < toks.length; i++) {
                                    table.put(toks[i], pilot_type);
                                }
                            } else if (state == 1 && name != null &&
                                       className != null &&
                                       pilot_type != null) {
                                // Optional fields get defaults here: version "0", author and
                                // description empty.
                                if (version == null) {
                                    version = "0";
                                }

                                if (author == null) {
                                    author = "";
                                }

                                if (description == null) {
                                    description = "";
                                }
                                PilotInfo pilotInfo = new PilotInfo();
                                pilotInfo.name = name;
                                pilotInfo.version = version;
                                pilotInfo.author = author;
                                pilotInfo.description = description;
                                pilotInfo.className = className;
                                pilotInfo.supportedContentTypes = splitTokens(pilot_type);

                                String toks[] = splitTokens(urls);
                                Vector v = new Vector();
                                for (int i = 0; i < toks.length; i++) {
                                    try {
                                        URL u = null;
                                        // Relative entries resolve against base when one is given;
                                        // a malformed URL is skipped silently, so codeBaseURLs can
                                        // be shorter than the urls list.
                                        if (base != null) {
                                            u = new URL(base, toks[i]);
                                        } else {
                                            u = new URL(toks[i]);
                                        }
                                        v.addElement(u);
                                    } catch (Exception e) {}
                                }

                                pilotInfo.codeBaseURLs = new URL[v.size()];
                                v.copyInto(pilotInfo.codeBaseURLs);
                                pilotInfos.addElement(pilotInfo);
                            } else if (state == 2 && name != null &&
                                       className != null &&
                                       aliases != null) {

                                if (version == null) {
                                    version = "0";
                                }

                                if (author == null) {
                                    author = "";
                                }

                                if (description == null) {
                                    description = "";
                                }
                                // A scripter record needs aliases instead of content types, and
                                // aliases are read only from state 2 lines.
                                ScripterInfo scripterInfo = new ScripterInfo();
                                scripterInfo.name = name;
                                scripterInfo.version = version;
                                scripterInfo.author = author;
                                scripterInfo.description = description;
                                scripterInfo.className = className;
                                scripterInfo.aliases = splitTokens(aliases);

                                String toks[] = splitTokens(urls);
                                Vector v = new Vector();
                                for (int i = 0; i < toks.length; i++) {
                                    try {
                                        URL u = null;
                                        if (base != null) {
                                            u = new URL(base, toks[i]);
                                        } else {
                                            u = new URL(toks[i]);
                                        }
                                        v.addElement(u);
                                    } catch (Exception e) {}
                                }

                                scripterInfo.codeBaseURLs = new URL[v.size()];
                                v.copyInto(scripterInfo.codeBaseURLs);
                                scripterInfos.addElement(scripterInfo);
                            }

                            // reset tmp variables
                            name = null;
                            version = null;
                            author = null;
                            description = null;
                            pilot_type = null;
                            exts = null;
                            className = null;
                            urls = null;
                        }
                    }
                }
            }
            line = br.readLine();
        }
        // Closing the reader also closes the caller's stream.
        br.close();
    }

    PluginDescriptorParser() {
    }

}
