/*
 * Creates and tracks the painters for embedded elements and loads their images. Images come from
 * the shared ImageCache, are kept per resolved URL in loadedImages, and each one still loading is
 * counted, with the count sent out as an "outstandingImages" property change. Painters are stored
 * per element in painters; swapPainterMaps moves them to stalePainters, createPainter takes an
 * element's painter back from there, and dispose2 disposes whatever is left. createPainter needs
 * stalePainters to be set, so swapPainterMaps must run before it and again after each dispose2.
 * handleEvent reacts to "attrModified" events on elements that got a listener.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.Viewport;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class EmbeddedObjectManager implements ImageObserver, EventListener {

  DDocument document;
  ComponentFactory factory;
  /**
   * Image per resolved URL, so each URL is fetched from the cache only once until
   * releaseResources.
   */
  Hashtable loadedImages = new Hashtable();
  Hashtable painters = new Hashtable();
  /**
   * Painters from the previous pass; null until swapPainterMaps and again after dispose2.
   */
  Hashtable stalePainters;
  /**
   * Static, so generated ids never repeat across instances.
   */
  static private int embedCounter = 0;
  ThePilot pilot ;
  /**
   * Goes up when a new image is not ready yet and down when its image update ends.
   */
  private int pendingImages = 0;

  
  // Image loader support ///////////////////////////////////////////////
  //
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
    // Any of these flags ends the update, so it counts as done; returning false stops further
    // calls for that image. Only images first prepared with this observer in loadImage are counted
    // up.
    if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS
                      | ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
      pendingImages--;
      fireOutstandingImages() ;
      return false ;
    }
    else {
      return true ;
    }

  }
  

  // Generates ids for embedded objects
  static private String nextEmbedId() {
    // The counter goes up after the id is built, so the first id is "embed0".
    String s = "embed" + embedCounter;
    embedCounter++;
    return s;
  }

  
  public void handleEvent(Event evt) {

    EventTarget target = evt.getTarget();

    // Only elements that have a painter are handled; an image painter keeps its old image when the
    // new one cannot be loaded.
    ObjectPainter painter = (ObjectPainter)painters.get(target);
    if (painter == null) {
      return;
    }

    if (painter instanceof ImagePainter) {
      DElement elem = (DElement)target;
      ImagePainter imgPainter = (ImagePainter) painter;
      Image img = loadImage(elem.getAttributeValue(102));
      if (img != null) {
        imgPainter.setImage(img);
      }
    }
    else if (target instanceof DIFrameElement) {
      renderEmbedContent((DElement)target, painter);
    }

  }


  /**
   * Returns null when the URL does not resolve, the guessed type is disabled or a stop is
   * requested. The type goes by the ending alone: "logo.GIF" gives image/gif, while "pic.png"
   * falls back to image/jpeg.
   */
  Image loadImage(String src) {
    URL url = document.resolveURL(src);
    if (url == null) {
      return null;
    }

    String mime = "image/jpeg";
    if (src.toLowerCase().endsWith("gif")) {
      mime = "image/gif";
    }
    
    if (!pilot.getPilotContext().isMimeTypeEnabled (mime)) {
        return null;
    }
    
    if (pilot.getPilotContext().isStopRequested()) {
        return null;
     }
     
    // On first use the image is fetched and prepared with this manager as observer. If it is not
    // ready yet, pendingImages is increased. Later uses prepare it with no observer, so it is not
    // counted twice.
    Image img = (Image)loadedImages.get(url);
    if (img == null) {
      img = ImageCache.getInstance().getImage(url);
      loadedImages.put(url, img);
      if (!Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this)) {
        pendingImages++ ;
        fireOutstandingImages() ;
      }
    }
    else {
      Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);
    }
    
    return img;
  }

  /**
   * On entry box.style.image holds the source string; afterwards it holds the image or null.
   */
  void assignImage(Box box) {
    Image img = this.loadImage((String)box.style.image);
    box.style.image = img;
    if (img != null) {
      // When prepareImage reports the image already complete, the box is told directly with
      // ALLBITS, since no later update would reach it.
      if (Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, box)) {
        box.imageUpdate(img, ImageObserver.ALLBITS, 0, 0, -1, -1);
      }
    }
  }



  /**
   * Acts only when the painter is a Viewport. It copies three attribute values, the pilot's
   * encoding and the element itself into the viewport's properties. With a resolved URL it renders
   * that content under the viewport's id; without one it clears the viewport, using attribute 111
   * or "text/html".
   */
  private void renderEmbedContent(DElement elem, ObjectPainter pntr) {

    URL url = null;
      
    String src = elem.getAttributeValue(102);
    if (src != null && src.length() > 0) {
      url = elem.doc.resolveURL(src);
    }

    if (pntr != null && pntr instanceof Viewport) {
      Viewport viewport = (Viewport)pntr;

      String str = elem.getAttributeValue(97);
      if (str != null) {
        viewport.setProperty("scrolling", str);
      }
      
      str = elem.getAttributeValue(58);
      if (str != null) {
        viewport.setProperty("marginwidth", str);
      }
      
      str = elem.getAttributeValue(57);
      if (str != null) {
        viewport.setProperty("marginheight", str);
      }

      str = pilot.getEncoding();
      if (str != null) {
        viewport.setProperty("encoding", str);
      }
      
      viewport.setProperty("_element", elem);
      
      if (url != null) {
        ContentLoader cl = new ContentLoader(url, elem.getAttributeValue(111));
        pilot.getPilotContext().renderContent(cl, viewport.getId(), false);
      } 
      else {
        str = elem.getAttributeValue(111);
        if (str == null) {
          str = "text/html";
        }
        pilot.getPilotContext().clearContent(str, viewport.getId());
      }

    }
  }
  
  

  // Creates the painter for an element, reusing a stale one if present.
  ObjectPainter createPainter(DElement elem) {

    // A stale painter for the same element moves back to the active map, so dispose2 will not
    // dispose it.
    ObjectPainter ptr = (ObjectPainter)stalePainters.get(elem);
    if (ptr != null) {
      stalePainters.remove(elem); 
      painters.put(elem, ptr);
      return ptr;
    }

    if (elem.isFormControl()) {

      // A form control with nameId 47 and type "image" is drawn as an image and reloads on
      // attribute changes; other controls come from the factory and are recorded only when it
      // returns one.
      if (elem.nameId == 47 &&
          "image".equalsIgnoreCase(elem.getAttribute("type"))) {
        Image img = loadImage(elem.getAttributeValue(102));
        ptr = new ImagePainter(img);
        painters.put(elem, ptr);
        elem.addEventListener("attrModified", this, false);
      }
      else {
        ptr = factory.createFormControl(elem);
        if (ptr != null) {
          painters.put(elem, ptr);
        }
      }
      
    }
    else if (elem.nameId == 46) {

      Image img = loadImage(elem.getAttributeValue(102));
      ptr = new ImagePainter(img);
      painters.put(elem, ptr);
      elem.addEventListener("attrModified", this, false);
      
    }
    else if (elem.nameId == 45) {

      // The element's own id is used when present; otherwise one is generated.
      String id = elem.getId();
      if (id == null) {
        id = nextEmbedId();
      }

      ptr = factory.createEmbeddedObject(elem, pilot, id);
      if (ptr != null) {
        painters.put(elem, ptr);
      }
            
      renderEmbedContent(elem, ptr);

      elem.addEventListener("attrModified", this, false);

    }
    else if (elem.nameId == 60 || elem.nameId == 5) {

      if (elem instanceof DAppletElement) {
        DAppletElement applet = (DAppletElement)elem;
        // Returns null without recording anything, so a later call can try again once the applet
        // is initialized.
        if (!applet.isInitialized()) {
          return null; // not ready to render
        }
      }

      String source = null;
      String mime = null;

      if (elem.nameId == 5) {
        source = elem.getAttributeValue(24);
        if (source != null) {
          // Slashes become dots, so "pkg/Main" turns into "pkg.Main".
          source = source.replace('/', '.');
        }
        mime = "application/java";
      }
      else {
        source = elem.getAttributeValue(33);
        mime = elem.getAttributeValue(111);
        String classid = elem.getAttributeValue(22);
        String codetype = elem.getAttributeValue(26);
        if (classid != null) {
          // A "clsid:" prefix is stripped before comparing. One fixed class id hands off to the
          // element's single "embed" child, or yields null when there is not exactly one. A
          // "java:" prefix supplies the source. A codetype of "application/java" makes the class
          // id itself the source.
          if (classid.startsWith("clsid:")) {
            classid = classid.substring(6);
          }
          if (classid.equals("D27CDB6E-AE6D-11cf-96B8-444553540000")) {
            NodeList embeds = elem.getElementsByTagName("embed");
            if (embeds.getLength() == 1) {
              DElement child = (DElement) embeds.item(0);
              return createPainter(child);
            }
            return null;
          }
          else if (classid.startsWith("java:")) {
            source = classid.substring(5);
            mime = "application/java";
          }
          else if (codetype != null && codetype.equals("application/java")) {
            source = classid;
            mime = codetype;
          }
        }
      }
      
      
      // An unresolvable source ends here with no painter.
      URL burl = elem.doc.resolveURL(source);
      if (burl == null) {
        return null;
      }

      // An image type gets an ImagePainter only when loadImage succeeds; otherwise ptr stays null
      // and null is returned.
      if (mime != null && mime.startsWith("image/")) {
        Image img = loadImage(source);
        if (img != null) {
          ptr = new ImagePainter(img);
          painters.put(elem, ptr);
          elem.addEventListener("attrModified", this, false);
        }
      }
      else {
        try {
          ContentLoader cl = new ContentLoader(burl, mime);
          
          Hashtable params = elem.getParams();
          
          DNode child = elem.firstChild();
          // Each child with nameId 65 that has both attributes adds a pair with its name
          // lowercased, so a later duplicate name replaces an earlier one.
          while(child != null) {
            if (child.getNameId() == 65) {
              DElement param = (DElement)child;
              String pname = param.getAttributeValue(63);
              String pvalue = param.getAttributeValue(114);
              if (pname != null && pvalue != null) {
                params.put(pname.toLowerCase(), pvalue);
              }
            }
            child = child.next;
          }
          
          
          URL docBase = elem.doc.baseURL;
          if (docBase != null) {
            params.put("docbase", docBase.toExternalForm());
          }
          
          
          cl.setParams(params);
          
          // This branch always generates a new id, even if the element has its own.
          String id = nextEmbedId();
          ptr = factory.createEmbeddedObject(elem, pilot, id);
          if (ptr != null) {
            // Viewport settings here come from the collected params rather than from attributes.
            if (ptr instanceof Viewport) {
              Viewport viewport = (Viewport)ptr;
              
              String str = (String)params.get("scrolling");
              if (str != null) {
                viewport.setProperty("scrolling", str);
              }
              
              str = (String)params.get("marginwidth");
              if (str != null) {
                viewport.setProperty("marginwidth", str);
              }
              
              str = (String)params.get("marginheight");
              if (str != null) {
                viewport.setProperty("marginheight", str);
              }
              
              str = pilot.getEncoding();
              if (str != null) {
                viewport.setProperty("encoding", str);
              }
              
              str = (String)params.get("name");
              if (str != null) {
                viewport.setProperty("name", str);
              }
              viewport.setProperty("_element", elem);
            }
            
            // The painter is recorded and its content rendered only when the factory returned one.
            painters.put(elem, ptr);
            pilot.getPilotContext().renderContent(cl, id, false);
          }
        }
        catch (Exception ex) {
          // Any failure while building the loader or the painter is printed and yields null.
          ex.printStackTrace();
          return null;
        }
        
      }
    }
    
    return ptr;
    
  }


  /**
   * Disposes the painters that no createPainter call took back since the last swap.
   */
  void dispose2() {
    Enumeration en = stalePainters.elements();
    while(en.hasMoreElements()) {
      ObjectPainter ptr = (ObjectPainter)en.nextElement();
      ptr.dispose();
    }
    stalePainters = null;
  }


  void swapPainterMaps() {
    // The old map becomes the reuse pool, and painters starts empty for the next pass.
    stalePainters = painters;
    painters = new Hashtable();
    
    
  }
  
  void fireOutstandingImages()
  {
    // The count is sent as a string with null as the old value.
    pilot.getPilotContext().firePropertyChange("outstandingImages", null,  "" + pendingImages);
  }


  // Releases all loaded images and disposes the active painters.
  void releaseResources() {
    // Hands each image back to the cache and disposes only the active painters; stale ones are
    // left to dispose2.
    Enumeration en = loadedImages.elements();
    while(en.hasMoreElements()) {
      Image img = (Image) en.nextElement();
      ImageCache.getInstance().release(img);
    }
    loadedImages.clear();
    
    en = painters.elements();
    while(en.hasMoreElements()) {
      ObjectPainter ptr = (ObjectPainter)en.nextElement();
      ptr.dispose();
    }
    painters.clear();
    ImageCache.getInstance().flushImages(false);
    
    
  }


  
  /**
   * Runs releaseResources when the manager is finalized.
   */
  public void finalize() {
    this.releaseResources();
  }
  
  
  
  EmbeddedObjectManager(DDocument doc, ComponentFactory fact, ThePilot _pilot) {
    document = doc;
    factory = fact;
    pilot = _pilot;
  }
  
  
}
