/*
 * Shows plain text in a toolkit-specific component that init loads by class name, and init must
 * run before the other methods use that component. parse reads the whole stream line by line into
 * one string, ending each line with a newline, and clear empties it. Font size follows zoom in
 * 1/256 steps with a floor of 4 points. The default font is shared by all instances and is
 * 12-point Monospaced unless set.
 */
package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.PilotContext;

import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import ice.util.ClassAliases;

public class ThePilot extends Pilot {

    private URL baseLocation;
    private static Font defaultFont;
    private VisualComponent textComponent;

    public URL getBaseLocation() {
        return baseLocation;
    }

    public void setFont(Font f) {
        // E.g. a 12-point font at zoom 128 gives 6 points, and at zoom 64 gives 3, which is raised
        // to 4.
        int s = (f.getSize()*zoom)>>8;
        if( s< 4) s = 4;
        Font ff = new Font(f.getName(), f.getStyle(), s);
        if(!ff.equals(textComponent.getTheFont())) textComponent.setTheFont(ff);
    }

    public void setZoom(int z) {
	// Only a changed zoom rescales, and the font is replaced only when its size differs.
	if (z != zoom) {
	    zoom= z;
	    Font f = getDefaultFont();
	    if(f!=null) {
		int s = f.getSize();
		// The page's own font is scaled, as in setFont; 4 points stays the floor.
		int s1 = (s*zoom) >> 8;
		if( s1 < 4) {
		    s1=4;
		}
		if(s1 != textComponent.getTheFont().getSize()) {
		    f= new Font(f.getName(),f.getStyle(), s1);
		    textComponent.setTheFont(f);
		}
	    }
	}
    }

    public void parse(ContentLoader loader) throws IOException{
        baseLocation = loader.getURL();
        firePropertyChange("location", null, loader.getLocation());
        firePropertyChange("title", null, loader.getLocation());
        String s = "";
        StringBuffer sb = new StringBuffer(s);
        InputStream is = loader.getInputStream();
        // A failed load leaves the stream null and its error in the loader, which is thrown.
        if (is == null) throw loadError(loader);
        // Line terminators become '\n', and a last line without one still gets one; bytes are
        // decoded with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        s=br.readLine();
        while( s!= null) {
            sb.append(s);
            sb.append('\n');

            s = br.readLine();
        }
        br.close();
        textComponent.setTheText(sb.toString());
    }

    public void clear(String info) {
        textComponent.setTheText("");
    }

    public Component createComponent() {
        return (Component)textComponent;
    }


    public void init( PilotContext p, String toolkitName) {
        this.context = p;
        // The text component class is chosen by the toolkit, as
        // ice.pilots.text.<toolkitName>.TextArea.
        String className = "ice.pilots.text."+toolkitName+"."+"TextArea";
        try{
            // Any exception is swallowed, which leaves textComponent null.
            textComponent = (VisualComponent)
                (ice.util.ClassAliases.forName(className)).newInstance();
            textComponent.setTheFont(ThePilot.getDefaultFont());
        } catch( Exception e){
        }
    }
    public static void setDefaultFont(Font font ) {
        ThePilot.defaultFont = font;
    }

    public static Font getDefaultFont() {
        Font f = ThePilot.defaultFont;
        // Created on first use and kept for all later calls.
        if( f== null )
            ThePilot.defaultFont = f = new Font("Monospaced", Font.PLAIN, 12);
        return f;
    }

    public ThePilot() {
        textComponent = null;
        zoom=256;
        baseLocation = null;
    }
}
