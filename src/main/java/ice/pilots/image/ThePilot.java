/*
 * Loads an image from a content loader and paints it stretched to a view size, scaled by a zoom
 * factor or at its natural size. For PNG content it first tries a PNG decoder class found by
 * reflection; if that is skipped or fails, it reads the whole stream into a byte array and lets
 * the AWT toolkit decode it. Decoding is asynchronous: imageUpdate records the width and height as
 * they arrive and asks the pilot context to refresh. Zoom is a fixed-point factor in which 256
 * means 1:1, and paint, getWidth and getHeight all use it. Both clear and dispose flush the image.
 */
package ice.pilots.image;

import ice.storm.ContentLoader;
import ice.storm.LPilot;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ThePilot extends LPilot implements ImageObserver{

    private URL baseLocation;
    private int imageHeight;
    private int imageWidth;
    private int viewHeight;
    private int viewWidth;
    private Image image = null;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Returns null when the decoder class is missing or its construction throws, since every
     * exception is swallowed; parse then uses the toolkit decoder.
     */
    ImageProducer createProducer(ContentLoader c) {
        ImageProducer producer=null;
        try {
            producer = (ImageProducer)Class.forName("com.sixlegs.image.png.PngImage")
                .getConstructor(new Class[] { InputStream.class })
                .newInstance(new Object[]{ c.getInputStream()});
        } catch (Exception e) {}
        return producer;
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height){
        if((infoflags & WIDTH) != 0)
            imageWidth = width;
        if((infoflags & HEIGHT) != 0)
            imageHeight = height;
        // A size change or a finished frame repaints.
        if((infoflags & (WIDTH|HEIGHT|FRAMEBITS|ALLBITS)) != 0)
            getPilotContext().refresh();
        // Returning false stops further updates, so updates end once
        // the image fails or is complete.
        return (infoflags & (ERROR|ABORT|ALLBITS)) == 0;
    }

    /**
     * A view size set through setSize takes priority and stretches the whole image into it; the
     * constructor's -1 values mean no view size, so zoom decides.
     */
    public void paint(Graphics g) {
        if(image != null) {
            if( viewWidth >= 0 && viewHeight >= 0 )
                g.drawImage(image,
                            0, 0, viewWidth, viewHeight,
                            0, 0, imageWidth, imageHeight, this);
            else if(zoom != 256) {
                // Zoom is in 1/256 steps: a 100x50 image at zoom 512 draws as 200x100, and at zoom
                // 128 as 50x25.
                int x = imageWidth * zoom >> 8;
                int y = imageHeight * zoom >> 8;
                g.drawImage(image,
                            0, 0, x, y,
                            0, 0, imageWidth, imageHeight, this);
            } else g.drawImage(image, 0, 0, imageWidth, imageHeight, this);
        }
    }

    /**
     * Stores the zoom and repaints; getWidth and getHeight then report the scaled size.
     */
    public void setZoom(int zoom ) {
        this.zoom = zoom;
        getPilotContext().refresh();
    }

    public URL getBaseLocation(){
        return baseLocation;
    }

    @Override
    public void setSize(int width, int height) {
        // A non-negative size given here overrides zoom in paint.
        viewWidth=width;
        viewHeight=height;
    }

    @Override
    public int getHeight() {
        // Scaled by zoom/256, so with the defaults this reports 20 until the toolkit supplies the
        // real size.
        return imageHeight*zoom >>8;
    }

    @Override
    public int getWidth() {
        return imageWidth*zoom >>8;
    }

    @Override
    public void dispose() {
        // image is null when nothing was parsed or clear already dropped it.
        if (image != null) {
            image.flush();
        }
    }

    @Override
    public void parse(ContentLoader loader) throws IOException{
        baseLocation = loader.getURL();
        firePropertyChange("location", null, loader.getLocation());
        firePropertyChange("title", null, loader.getLocation());

        // Only PNG content tries the reflective decoder; a null producer leaves image unset, so
        // the generic path below runs.
        if("image/png".equalsIgnoreCase(loader.getContentType())) {
            ImageProducer producer = createProducer(loader);
            if(producer!= null) image = Toolkit.getDefaultToolkit().createImage(producer);
        }
        // This path decodes only while image is null, so a non-PNG parse relies on clear having
        // dropped any earlier image.
        if(image == null) {
            InputStream is = loader.getInputStream();
            // A failed load leaves the stream null and its error in the loader, which is thrown.
            if (is == null) throw loadError(loader);
            // data grows as the stream is read, and dataOffset counts the bytes stored in it so
            // far.
            byte data[] = new byte[BUFFER_SIZE];
            byte ibuf[] = new byte[BUFFER_SIZE];
            boolean eof = false;
            int read=0;
            int dataIndex=0;
            int dataOffset=0;
            while(!eof) {
                read = is.read(ibuf);
                if( read == -1 ) {
                    eof = true;
                    break;
                }
                // With a full buffer the array grows to twice its size, or enough for this chunk;
                // e.g. with 8192 bytes, 8000 stored and 500 read, data becomes 16384 bytes and the
                // chunk lands at 8000.
                if(data.length-dataOffset > read) {
                    System.arraycopy(ibuf,0,data,dataOffset,read);
                    dataOffset += read;
                } else {
                    byte _data[] = data;
                    data = new byte[Math.max(_data.length*2, _data.length+read)];
                    System.arraycopy(_data,0,data,0,dataOffset);
                    System.arraycopy(ibuf,0,data,dataOffset,read);
                    dataOffset+=read;
                }
            }
            // Trims the array to the exact length so the toolkit decodes only the bytes that were
            // read.
            ibuf=new byte[dataOffset];
            System.arraycopy(data,0,ibuf,0,dataOffset);
            image = Toolkit.getDefaultToolkit().createImage(ibuf);
        } // if image was not set

        // Starts decoding with this pilot as observer, so imageUpdate receives the size and frames
        // later.
        Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this);
        // Sizes not yet known come back as -1, which leaves the previous or default values in
        // place.
        int h=image.getWidth(this);
        int v=image.getHeight(this);
        if(h>0) imageWidth=h;
        if(v>0) imageHeight=v;
    }

    @Override
    public void clear(String info) {
        // Setting image to null lets the next non-PNG parse decode fresh content.
        if(image!= null) {
            image.flush();
            image=null;
        }
    }

    @Override
    public Component createComponent() {
        return new ImageCanvas(this);
    }

    public ThePilot() {
        // A view size of -1 makes paint use zoom; 20x20 is reported until the toolkit gives the
        // real size; zoom 256 is 1:1.
        viewHeight = viewWidth = -1;
        imageWidth = imageHeight = 20;
        zoom = 256;
        baseLocation = null;
    }
}
