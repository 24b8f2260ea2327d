/*
 * Handles content of an unsupported type. parse keeps the loader and publishes the location, the
 * title and a hint naming the type, and paint draws a grey panel showing the content type that
 * clear stored. saveContent, called from the canvas, asks for a file name in a save dialog that
 * proposes the URL's last path segment, then copies the loader's stream to that file. Once a save
 * has succeeded, later calls do nothing.
 */
package ice.pilots.notsupported;

import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.LPilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
   Pilot for please-save ;-)
*/
public class ThePilot extends LPilot{

    private boolean saved;
    private ContentLoader contentLoader;
    private String contentType;
    private URL baseLocation;
    private int bufferSize;
    private int height;
    private int width = 300;

    /**
     * Returns the directory joined with the file name, or null when the dialog is cancelled; show
     * blocks until the modal dialog closes.
     */
    private String chooseSaveFile(Viewport viewport, String name) {
        FileDialog d=new FileDialog(new Frame(),
                                    "Select file to Save:",
                                    FileDialog.SAVE);
        if(name != null )
            d.setFile(name);
        d.show();
        if(d.getFile() == null)
            return null;
        else
            return new String(d.getDirectory() + d.getFile());
    }


    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The canvas calls this from paint with its own size.
     */
    public void setSize(int h, int v) {
        width=h;
        height=v;
    }

    void saveContent() throws IOException{
        // Only one save per pilot: saved is set after a successful copy.
        if(saved) return;
        String fileName=null;
        String file;
        if(baseLocation!=null)fileName=baseLocation.getFile();
        // The proposed name is the text after the last slash, e.g. "/docs/a.bin" gives "a.bin";
        // without a slash no name is proposed.
        if(fileName!=null) {
            int i=fileName.lastIndexOf('/');
            if(i>=0) fileName=fileName.substring(i+1);
            else fileName=null;
        }
        file=chooseSaveFile(getPilotContext().findViewportByName(getPilotContext().getViewportId()),
                            fileName);
        if(file==null) return;

        // Missing parent directories are created so the output stream can open the file.
        File f = new File(file);
        if(f.getParent() != null) {
            File d = new File( f.getParent() );
            if( !d.exists() )
                d.mkdirs();
        }
            
        if( f != null ) {
            FileOutputStream fos = new FileOutputStream( f);
            BufferedOutputStream bos =new BufferedOutputStream(fos );
            // Needs parse to have run first, since the content comes from the stored loader.
            BufferedInputStream bis = new BufferedInputStream(contentLoader.getInputStream());
            byte data[] = new byte[bufferSize];
            // count starts at 1 only to enter the loop; a read of -1 or 0 ends it.
            int count=1;
            while(count > 0) {
                count=bis.read(data,0,bufferSize);
                if(count > 0) 
                    bos.write(data,0,count);
            }
            bos.flush();
            bos.close();
            fos.flush();
            fos.close();
            bis.close();
            saved=true;
        }
    }

    public Component createComponent() {
        return new PageCanvas(this);
    }

    public void paint(Graphics g) {
        g.setColor(Color.lightGray);
        g.fillRect(0,0,width,height);
        g.setColor(Color.black);
        g.drawString("No pilot found for ",10,20);
        if(contentType!= null && contentType != "")
            g.drawString(contentType,10,40);
        g.setColor(Color.black);
        g.drawRect(0,0,width-1,height-1);
    }

    public void parse(ContentLoader loader) throws IOException {
        contentLoader = loader;
        baseLocation = loader.getURL();
        firePropertyChange("location", null, loader.getLocation());
        firePropertyChange("title", null, loader.getLocation());
        // The hint states the type is unsupported, and the refresh then repaints the page.
        Hint hint = new Hint(this, loader);
        hint.setCustomDescription("The content of type \""+
                                  loader.getContentType()+
                                  "\" is not supported");
        firePropertyChange("hint", null, hint);
        getPilotContext().refresh();
    }

    /**
     * Clear only keeps the new content type for paint; content and saved state stay.
     */
    public void clear(String newContentType) {
        contentType = newContentType;
    }

    public ThePilot() {
        height=300;
        // The copy buffer holds 16384 bytes.
        bufferSize = 8192*2;
        saved=false;
    }
}
