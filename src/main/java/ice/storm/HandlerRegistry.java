/*
 * Keeps handler configuration: an extension-to-content-type map, an ordered pilot list whose last
 * entry acts as fallback, and scripters indexed by alias. loadConfig parses a descriptor once per
 * source URL, adds its pilots in front of the fallback and its scripters to the index. Lookups
 * resolve a loader's content type, taking the header or guessing from the location's extension,
 * and match it against each enabled pilot's type patterns.
 */
package ice.storm;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class specializes in performing content handler lookups and related
 * tasks. It also maintains configuration data.
 */
class HandlerRegistry {

    /**
     * Looked up with the extension including its dot, for example ".htm".
     */
    Hashtable mimeTypes; // extension -> content type
    private Hashtable scripterIndex; // alias -> ScripterInfo
    private Vector scripters; // ScripterInfo
    private Vector pilots; // PilotInfo
    /**
     * Records each source URL given to loadConfig, so loading the same URL again is skipped.
     */
    Hashtable loadedUrls = new Hashtable(); // URL -> String

    private void insertPilots(Vector newPilots) {
        // the positions of the elements follow the order of the elements
        // in the vector
        // the position of the last ("fallback") pilot is preserved
        // at the end of the list after this

        Object lastPilot = null;
        // With pilots [A, F] and new pilots [B, C], the result is [A, B, C, F], so F stays last.
        int size = pilots.size();

        if (size > 0) {
            // get last one
            lastPilot = pilots.elementAt(size - 1);
            pilots.removeElementAt(size - 1);
        }

        for (int i = 0; i < newPilots.size(); i++) {
            pilots.addElement(newPilots.elementAt(i));
        }

        if (lastPilot != null) {
            // put the last one at the end again
            pilots.addElement(lastPilot);
        }
    }

    private void registerScripters(Vector scripters) {
        for (int i = 0; i < scripters.size(); i++) {
            addScripter((ScripterInfo)scripters.elementAt(i));
        }
    }

    void loadConfig(InputStream stream, URL source) {
        try {
            // Check if already loaded
            if (source != null) {
                Object loaded = loadedUrls.get(source);
                if (loaded != null) {
                    return;
                }
                // The URL is marked before parsing, so a source whose parse throws is not retried.
                loadedUrls.put(source, "loaded");
            }
            PluginDescriptorParser pdp = new PluginDescriptorParser();
            pdp.parseConfig(stream, source, mimeTypes);
            insertPilots(pdp.pilotInfos);
            registerScripters(pdp.scripterInfos);
        }
        catch (Exception ex) {
            // we ignore the exception
        }
    }

    /**
     * True only if some enabled non-fallback entry names the pilot's exact class and has a pattern
     * matching the type. A forced type replaces the loader's type and has its parameters cut here.
     */
    boolean supportsContent(Pilot pilot, ContentLoader loader, String forcedContentType) {
        String cname = pilot.getClass().getName();
        String contentType;
        if (forcedContentType != null) {
            contentType = forcedContentType;
        }
        else {
            contentType = resolveContentType(loader);
        }
        int pcpos = contentType.indexOf(';');
        if (pcpos > 0) {
            // Cut parameters away
            contentType = contentType.substring(0, pcpos);
        }
        int fallback = pilots.size() - 1;
        for (int i = 0; i != fallback; i++) { // skip the fallback pilot info
            PilotInfo pi = (PilotInfo)pilots.elementAt(i);
            if (pi.enabled  &&  cname.equals(pi.className)) {
                String[] types = pi.supportedContentTypes;
                for (int j = 0, len = types.length; j != len; j++) {
                    if (matchesPattern(types[j], contentType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean matchesPattern(String pattern, String contentType) {
       int bi = pattern.indexOf('*');
       if (bi < 0) {
            return pattern.equals(contentType);
       }
       bi = pattern.indexOf('/');
       if (bi < 0) {
            return pattern.length() == 1; // "*" is a valid value
       }
       else {
           String type = pattern.substring(0, bi);
           String subtype = pattern.substring(bi+1);
           if ((type.equals("*")  ||  contentType.startsWith(type))
              &&  (subtype.equals("*")  ||  contentType.endsWith(subtype))) {
               return true;
           }
       }
       return false;
    }

    private void collectMatchingPilots(Vector matches, String contentType) {
        int pcpos = contentType.indexOf(';');
        if (pcpos > 0) {
            // Cut parameters away
            contentType = contentType.substring(0, pcpos);
        }
        // Unlike supportsContent, this includes the fallback pilot. A pilot is added once for
        // every pattern that matches, so it can appear more than once.
        for (int i = 0; i < pilots.size(); i++) {
            PilotInfo pi = (PilotInfo)pilots.elementAt(i);
            if (!pi.enabled) {
                continue;
            }
            String[] types = pi.supportedContentTypes;
            for (int j = 0; j < types.length; j++) {
                if (matchesPattern(types[j], contentType)) {
                    matches.addElement(pi);
                }
            }
        }
    }

    /**
     * Returns extension from either path pathname or URL filename.
     * For "http://some.server/some dir/xyz.htm#anchor?param=1" would
     * return ".htm".
     */
    private String getExtension(String path) {
        if (path != null) {
            int startPos = path.lastIndexOf('/');
            if (startPos >= 0) {
                // Now we have filename with possible parameters and path info.
                int p1 = path.indexOf('#', startPos+1);
                int p2 = path.indexOf('?', startPos+1);
                int endPos;
                if (p1 >= 0  &&  p2 >= 0) {
                    // When both '#' and '?' occur, the earlier one ends the file name.
                    endPos = (p1 >= 0  &&  p1 <= p2)? p1 : p2;
                }
                else if (p1 >= 0) {
                    endPos = p1;
                }
                else if (p2 >= 0) {
                    endPos = p2;
                }
                else {
                    endPos = path.length();
                }
                // Now with end position of the "real" filename the extension
                // embedded can be located and returned.
                int extPos = path.lastIndexOf('.', endPos-1);
                // A dot in a directory name or at the end of the name, as in "/a.b/file" or
                // "/a/file.", yields null.
                if (extPos > startPos  &&  extPos != (endPos-1)) {
                    return path.substring(extPos, endPos);
                }
            }
        }
        return null;
    }

    private String guessContentType(String locationUrl) {
        // Used whenever the extension is missing or not registered.
        String contentType = "content/unknown";
        String ext = getExtension(locationUrl);
        if (ext != null) {
            String registeredMimeType = (String)mimeTypes.get(ext);
            if (registeredMimeType != null) {
                contentType = registeredMimeType;
            }
        }
        return contentType;
    }

    /**
     * A null type, or one containing "unknown", is replaced by a guess from the location and
     * written back to the loader. A type with parameters is only cut and trimmed, even if it
     * contains "unknown".
     */
    private String resolveContentType(ContentLoader loader) {
        String contentType = loader.getContentType();
        String knownType = null;
        if (contentType == null) {
            knownType = guessContentType(loader.getLocation());
        }
        else {
            int cp = contentType.indexOf(';');
            if (cp >= 0) {
                // Cut parameters away
                contentType = contentType.substring(0, cp).trim();
            }
            else
            if (contentType.indexOf("unknown") >= 0) {
                knownType = guessContentType(loader.getLocation());
            }
        }
        if (knownType != null) {
            contentType = knownType;
            loader.setContentType(knownType);
        }
        return contentType;
    }

    PilotInfo[] getPilots(ContentLoader loader) {
        Vector matches = new Vector();
        collectMatchingPilots(matches, resolveContentType(loader));
        PilotInfo[] result = new PilotInfo[matches.size()];
        matches.copyInto(result);
        return result;
    }

    PilotInfo[] getPilotsFor(String contentType) {
        Vector matches = new Vector();
        collectMatchingPilots(matches, contentType);
        PilotInfo[] result = new PilotInfo[matches.size()];
        matches.copyInto(result);
        return result;
    }

    ScripterInfo getScripter(String name) {
        // Only the lookup key is lowercased; addScripter stores aliases as given, so only
        // lowercase aliases are found. A disabled scripter is reported as null.
        ScripterInfo si = (ScripterInfo)scripterIndex.get(name.toLowerCase());
        if (si != null  &&  !si.enabled) {
            si = null;
        }
        return si;
    }

    Enumeration getScripters() {
        return scripters.elements();
    }

    Enumeration getPilotInfos() {
        return pilots.elements();
    }

    /**
     * Aliases leave the index only if the scripter was in the list. Removing an alias also removes
     * a later scripter indexed under that same alias.
     */
    void removeScripter(ScripterInfo scripter) {
        if (scripters.removeElement(scripter)) {
            for (int i = 0; i < scripter.aliases.length; i++) {
                scripterIndex.remove(scripter.aliases[i]);
            }
        }
    }

    /**
     * Scripters without aliases are ignored. An alias already in the index now points to the newly
     * added scripter.
     */
    void addScripter(ScripterInfo scripter) {
        if (scripter.aliases != null  &&  scripter.aliases.length > 0) {
            // A scripter must have at least one alias
            scripters.addElement(scripter);
            for (int i = 0; i < scripter.aliases.length; i++) {
                scripterIndex.put(scripter.aliases[i], scripter);
            }
        }
    }

    void removePilot(PilotInfo pi) {
        pilots.removeElement(pi);
    }

    /**
     * Appends after the current fallback, so the added pilot becomes the last entry that
     * supportsContent skips.
     */
    void addPilot(PilotInfo pi) {
        pilots.addElement(pi);
    }

    HandlerRegistry() {
        pilots = new Vector();
        scripters = new Vector();
        scripterIndex = new Hashtable();
        mimeTypes = new Hashtable();
    }

}
