/*
 * Paints an image for an ObjectBox, scaled to a requested size when one is set, and observes its
 * loading as an AWT ImageObserver. Size and load progress reported to imageUpdate trigger reflow
 * and repaint of the box and a load event on its node. While a replacement image loads, draw
 * paints the previously shown one beneath it. A missing or failed image yields a small placeholder
 * with a red cross.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

class ImagePainter implements ImageObserver, ObjectPainter {

	final static int DEFAULT_WIDTH = 10;

	final static int DEFAULT_HEIGHT = 10;

    private int requestedHeight;
    
    private int requestedWidth;

	private boolean loaded;

	private boolean failed;

	/**
	 * -1 means the natural size is not yet known; getWidth and getHeight keep asking the image
	 * until it reports one.
	 */
	private int imageHeight, imageWidth = -1;

	/**
	 * Last image known to be drawable; differs from image while one given to setImage is still
	 * loading.
	 */
	private Image shownImage;

	private Image image;

	private ObjectBox box;

	public boolean imageUpdate(Image par_image, int flags, int x, int y, int width, int height) {
            try {
		Box b = box;
		if ((par_image != image) || (b == null)) {
		    // Updates for another image, or with no box attached, are not acted on; the return
		    // keeps them coming until the image is complete or failed.
		    return (flags & (ALLBITS | ERROR | ABORT)) == 0;
                }
		if ((flags & (ERROR | ABORT)) != 0) {
		    failed = true;
		    return false;
		}
		// When dimensions arrive before a natural size was cached and before loading ends, the box
		// is invalidated and reflowed so layout uses the real size.
		if (((flags & (WIDTH | HEIGHT)) != 0) && ((imageWidth < 0) || (imageHeight < 0)) 
                     && !loaded) {
			b.invalidate();
			b.reqReflow();
		}
		// On full load a load event is dispatched on the node, and false stops further updates.
		if ((flags & ALLBITS) != 0) {
			DNode node = b.getNode();
			if (node != null) {		
				DOMEvent ev = new DOMEvent(DOMEvent.LOAD, node);
				node.doc.dispatchEvent(ev);
			}
			loaded = true;
		    b.reqRepaint();
		    shownImage = image;
		    return false;
		}
		// A finished animation frame marks the image loaded and repaints only in progressive mode.
		if ((flags & FRAMEBITS) != 0) {
		    loaded = true;
		    shownImage = image;
		    if (b.cssLayout.progressive) {
		      b.reqRepaint();
                    }
		}
		return true;
            } catch (Exception e) {
		System.out.println("problem with ImageObserver");
		return false;
            }
	}

    public void draw(Graphics g) {
		if ((image == null) || failed) {
		    g.setColor(Color.white);
		    g.fillRect(0, 0, DEFAULT_WIDTH - 1, DEFAULT_HEIGHT - 1);
		    // A sunken gray frame of the requested size is added only when both requested sides
		    // are positive.
		    if ((requestedWidth > 0) && (requestedHeight > 0)) {
		        g.setColor(Color.gray);
		        g.draw3DRect(0, 0, requestedWidth-1, requestedHeight-1, false);
		    }
			g.setColor(Color.red);
			g.drawLine(2, 2, DEFAULT_WIDTH - 3, DEFAULT_HEIGHT - 3);
			g.drawLine(2, DEFAULT_HEIGHT - 3, DEFAULT_WIDTH - 3, 2);
		} else {
			if ((shownImage != null) && (shownImage != image)) {
				if ((requestedWidth >= 0 ) && (requestedHeight >= 0)
				      && ((requestedWidth != imageWidth) || (requestedHeight != imageHeight))) {
				    g.drawImage(shownImage, 0, 0, requestedWidth, requestedHeight, null);
                } else {
				    g.drawImage(shownImage, 0, 0, null);
                }
			}
			// Scales only when a requested size is set and differs from the natural one; passing
			// this as observer routes further progress to imageUpdate.
			if ((requestedWidth >= 0) && (requestedHeight >= 0)
			      && ((requestedWidth != imageWidth) || (requestedHeight != imageHeight))) {
				g.drawImage(image, 0, 0, requestedWidth, requestedHeight, this);
            } else {
				g.drawImage(image, 0, 0, this);
            }
		}
	}


	public void setForeground(Color c){}

	public void setBackground(Color c){}


	public int getHeight() {
		// With no image the requested height stands in, or 10 when none was requested;
		// Image.getHeight gives -1 while unknown, so the cache stays -1 and is asked again.
		if (image == null) {
			return (requestedHeight < 0) ? DEFAULT_HEIGHT : requestedHeight;
		}
		if (imageHeight < 0) {
			imageHeight = image.getHeight(this);
		}
		return imageHeight;
    }

    public int getWidth() {
		if (image == null) {
			return (requestedWidth < 0) ? DEFAULT_WIDTH : requestedWidth;
		}
		if (imageWidth < 0) {
			imageWidth = image.getWidth(this);
		}
		return imageWidth;
    }

    public void setSize(int w, int h) {
	  	requestedWidth = w;
	  	requestedHeight = h;
  	}


    public ObjectBox getBox() {
		return box;
    }

    public void setBox(ObjectBox b) {
		box = b;
    }


    public void dispose() {}


    void setImage(Image newImage) {
		image = newImage;
		// The size and state of the image before it no longer hold.
		imageHeight = imageWidth = -1;
		failed = loaded = false;
		// prepareImage returns true only when the image is already fully available; otherwise the
		// previous shownImage stays visible until imageUpdate replaces it.
		if (Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this)) {
			shownImage = newImage;
        }
		if (box != null) {
			box.reqRepaint();
        }
    }

	/**
	 * Natural and requested sizes start at -1, meaning unknown and unset.
	 */
	ImagePainter(Image image) {
		imageHeight = -1;
		failed = false;
		loaded = false;
        requestedWidth = -1;
        requestedHeight = -1;
		this.image = image;
	}

}
// vim: set ts=4:
