/*
 * Holds one queued applet request: a type code plus, depending on the constructor, a URL with
 * target or a size, with next linking requests.
 */
package ice.pilots.applet;

import java.awt.Dimension;
import java.net.URL;

class AppletCommand{
    String target;
    URL url;
    Dimension size;
    int type;

    AppletCommand next;

    AppletCommand(int type, URL url, String target) {
	this.type = type;
	this.url = url;
	this.target = target;
    }
    AppletCommand(int type, Dimension size) {
	this.type = type;
	this.size = size;
    }
    AppletCommand(int type) {
	this.type = type;
    }
}
