/*
 * Gives the engine's plug-in registry a second set of method names: each method forwards its
 * arguments unchanged to the matching inherited HandlerRegistry method and returns that method's
 * result, with no logic of its own. All state therefore lives in HandlerRegistry, and lookups,
 * additions, removals and loading all work on that one registry.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * The plug-in registry under the names the factories use.
 */
class InfoCache extends HandlerRegistry {

    boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType) {
        return supportsContent(pilot, loader, contentType);
    }

    PilotInfo[] getPilotInfos(ContentLoader loader) {
        return getPilots(loader);
    }

    PilotInfo[] getPilotInfosByType(String contentType) {
        return getPilotsFor(contentType);
    }

    ScripterInfo getScripterInfo(String language) {
        return getScripter(language);
    }

    Enumeration getAllScripterInfos() {
        return getScripters();
    }

    Enumeration getAllPilotInfos() {
        return getPilotInfos();
    }

    void addPilotInfo(PilotInfo info) {
        addPilot(info);
    }

    void removePilotInfo(PilotInfo info) {
        removePilot(info);
    }

    void addScripterInfo(ScripterInfo info) {
        addScripter(info);
    }

    void removeScripterInfo(ScripterInfo info) {
        removeScripter(info);
    }

    /**
     * An IOException from the inherited loader propagates to the caller, and the source URL is
     * passed through with the stream.
     */
    void load(InputStream stream, URL source) throws IOException {
        loadConfig(stream, source);
    }
}
