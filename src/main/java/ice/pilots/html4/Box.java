package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/** The Box is the basic unit of the layout. Boxes form a tree
  * linked through parentBox and next.
  */

abstract class Box implements ImageObserver {
    /** Position relative to the parent box. */
    int offsetX;
    int offsetY;

    int width;
    int height;
    /** The width the content takes without line breaks. */
    int maxWidth;

    /** The width of the content set on one unbroken line, as measure() finds it. */
    int inlineWidth;

    int breakCount;

    /** The narrowest width the content fits; 0 marks the box as invalid. */
    int minWidth;

    byte flags = 0;

    /** Position changes (x, y) made since the last layout, applied when painting. */
    int shiftX;
    int shiftY;

    Style style;
    protected Box next;
    protected Box parentBox;
    protected CSSLayout cssLayout;



    static final int STYLE_NONE = 0;
    static final int STYLE_SOLID = 1;
    static final int STYLE_DOUBLE = 2;

    OutlinePainterBase outlinePainter;

    private final Color darkenColor( Color color ) {
	Color newcolor = null;

	if ( color.equals( Color.black ) ) 
	    newcolor = Color.gray;
	else if ( color.equals( Color.white ) )
	    newcolor = Color.gray;
	else
	    newcolor = color.darker();
	return newcolor;
    } 
    /**
     * Pure black and pure white cannot be brightened by scaling, so both become light gray.
     */
    private final Color brightenColor( Color color ) {
	Color newcolor = null;
	int r = color.getRed();
	int g = color.getGreen();
	int b = color.getBlue();
	if ( r == 0 && g == 0 && b == 0 ) return Color.lightGray;
	if ( r == 255 && g == 255 && b == 255 ) return Color.lightGray;
 
        // Multiplies each channel by 1.5 via shifts, e.g. 100 becomes (200+100)>>1 = 150, then
        // clamps at 255.
        r = (( r<<1 ) + r) >> 1;
        g = (( g<<1 ) + g) >> 1;
        b = (( b<<1 ) + b) >> 1;

        if ( r > 255 ) r = 255;
        if ( g > 255 ) g = 255;
        if ( b > 255 ) b = 255;
      
	// scaling left the color unchanged, lift the zero channels
	if ( r == color.getRed() && g == color.getGreen() 
	     && b == color.getBlue() ) {
	    // Only zero channels are lifted; a blue of 0 beside full red and green goes to 255.
	    if ( b == 0 ) {
		b += 128;
		if ( r == 255 && g == 255 ) b += 127;
	    }
	    if ( r == 0 ) r += 128;
	    if ( g == 0 ) g += 128;
	}
	newcolor = new Color( r, g, b );
	return newcolor;
    } 

    /** Border styles 154 and 155 are shaded; without an own color they
      * take the nearest background color of this box or its parents. */
    protected void paintBorders( Graphics g, 
				 Rectangle clip,
				 int x, int y, 
				 int width, 
				 int height,
				 boolean top, 
				 boolean bottom, 
				 boolean left, 
				 boolean right ) {
	int j;
	Color color = null;

	if ( top ) {
	    // The top border is borderTopWidth pixels thick and drawn only when it meets the clip
	    // rectangle.
	    if ( y + style.borderTopWidth > clip.y 
		 && y < clip.y + clip.height ) {
		color = style.topColor;
		if ( color == null 
		     && (style.borderTopStyle==154
			 || style.borderTopStyle==155)){
		    Box b = this;
		    while( b != null && color == null ) {
			color = b.style.backgroundColor;
			b = b.parentBox;
		    }
		}
		if ( color == null ) color = style.foreColor;
		// The resolved color is cached in the style, so the parent walk runs only once.
		style.topColor = color;
		// A color identical to Style.BLACK_COLOR suppresses this border entirely.
		if ( color != Style.BLACK_COLOR ) {
		    // Style 154 darkens the top and left sides and brightens bottom and right; 155 does
		    // the reverse, giving a raised or sunken look.
		    if ( style.borderTopStyle == 154 )
			color = darkenColor( color );			
		    else if ( style.borderTopStyle == 155 )
			color = brightenColor( color );			
		    g.setColor( color );
		    for ( j = 0; j < style.borderTopWidth; j++ )
			g.drawLine( x, y + j, x + width - 1, y + j );
		}
	    }
	}

	if ( bottom ) { 
	    // The bottom border is borderBottomWidth pixels thick, counted upward from y + height.
	    if ( y + height > clip.y 
		 && y + height - style.borderBottomWidth < clip.y + clip.height ) {
		color = style.bottomColor;
		if ( color == null 
		     && (style.borderBottomStyle==154
			 || style.borderBottomStyle==155)){
		    Box b = this;
		    while( b != null && color == null ) {
			color = b.style.backgroundColor;
			b = b.parentBox;
		    }
		}
		if ( color == null ) color = style.foreColor;
		style.bottomColor = color;
		if ( color != Style.BLACK_COLOR ) {
		    if ( style.borderBottomStyle == 154 )
			color = brightenColor( color );			
		    else if ( style.borderBottomStyle == 155 )
			color = darkenColor( color );			
		    g.setColor( color );
		    for ( j = style.borderBottomWidth; j > 0; j-- )
			g.drawLine( x, y + height - j,
				    x + width - 1, 
				    y + height - j );
		}
	    }
	} 


	if ( left ) {
	    color = style.leftColor;
	    if ( color == null 
		 && (style.borderLeftStyle==154
		     || style.borderLeftStyle==155)){
		Box b = this;
		while( b != null && color == null ) {
		    color = b.style.backgroundColor;
		    b = b.parentBox;
		}
	    }
	    if ( color == null ) color = style.foreColor;
	    style.leftColor = color;
	    if ( color != Style.BLACK_COLOR ) {
		if ( style.borderLeftStyle == 154 )
		    color = darkenColor( color );			
		else if ( style.borderLeftStyle == 155 )
		    color = brightenColor( color );			
		g.setColor( color );

		// the line ends slant (16.16 fixed point) to meet the top and bottom borders
		int thickness = style.borderLeftWidth;
		int ybeg = y;
		int yend = y + height;
		// The clip is widened by the border width so the slanted ends still meet correctly at the
		// clip edges.
		if ( ybeg < clip.y - thickness )
		    ybeg = clip.y - thickness;
		if ( yend > clip.y + clip.height + thickness )
		    yend = clip.y + clip.height + thickness;
		int yadj = 0;
		int yadj1 = 0;
		int yfix = 0;
		int yfix1 = 0;
		// Per column step in 16.16 fixed point, e.g. top 2 and width 4 gives 0.5 pixel per column.
		if ( top ) yfix = ( style.borderTopWidth<<16 )/ thickness;
		if ( bottom ) yfix1 = ( style.borderBottomWidth<<16 )/ thickness;

		for ( j = 0; j < thickness; j++ ) {
		    g.drawLine( x + j, ybeg + ( yadj>>16 ),
				x + j, yend - ( yadj1 >>16 ) - 1);
		    yadj += yfix;
		    yadj1 += yfix1;
		}
	    }
	}

	if ( right ) {
	    color = style.rightColor;
	    if ( color == null 
		 && (style.borderRightStyle==154
		     || style.borderRightStyle==155)){
		Box b = this;
		while( b != null && color == null ) {
		    color = b.style.backgroundColor;
		    b = b.parentBox;
		}
	    }
	    if ( color == null ) color = style.foreColor;
	    style.rightColor = color;
	    if ( color != Style.BLACK_COLOR ) {
		if ( style.borderRightStyle == 154 )
		    color = brightenColor( color );			
		else if ( style.borderRightStyle == 155 )
		    color = darkenColor( color );			
		g.setColor( color );
		// The right border is drawn from x + width inward, mirroring the left border.
		int thickness = style.borderRightWidth;
		int ybeg = y;
		int yend = y + height;
		if ( ybeg < clip.y - thickness )
		    ybeg = clip.y - thickness;
		if ( yend > clip.y + clip.height + thickness )
		    yend = clip.y + clip.height + thickness;
		int yadj = 0;
		int yadj1 = 0;
		int yfix = 0;
		int yfix1 = 0;
		if ( top ) yfix = ( style.borderTopWidth<<16 )/ thickness;
		if ( bottom ) yfix1 = ( style.borderBottomWidth<<16 )/ thickness;
		for ( j = 0; j < thickness; j++ ) {
		    g.drawLine( x + width - j - 1, ybeg + ( yadj>>16 ),
				x + width - j - 1, 
				yend - ( yadj1 >>16 ) - 1);
		    yadj += yfix;
		    yadj1 += yfix1;
		}
	    }
	}
    }

    /** Repeats a small image into a larger one so that fewer draws
      * are needed; returns null when no tiling is needed. */
    private final Image tileImage( Image im ) {
	int w = im.getWidth( null );
	int h = im.getHeight( null );
	if ( w > 0 && h > 0 ) {
	    // Images at least 32 pixels in both directions are drawn as they are.
	    if ( w >= 32 && h >= 32 ) return null;
	    int wx = 1;
	    int hx = 1;
	    // Repeats up to a size of at least 64 pixels, e.g. w = 10 gives 1 + 63/10 = 7 copies, 70
	    // pixels; directions that do not repeat keep one copy.
	    if ( w < 64 && (style.imageFlags&1)==0 ) wx = 1 + 63/w;
	    if ( h < 64 && (style.imageFlags&2)==0 ) hx = 1 + 63/h;
	    Image im2 = cssLayout.view.createImage( wx*w, hx*h );
	    Graphics g = im2.getGraphics();
	    for( int i = 0; i < hx; i++ )
		for( int j = 0; j < wx; j++ )
		    g.drawImage( im, j*w, i*h, null );
	    g.dispose();
	    return im2;
	}
	return null;
    }
 
    public boolean imageUpdate( Image img, int infoflags, 
		 int x, int y, 
		 int width, int height ) {
	Style s = style;
	CSSLayout cls = cssLayout;
	// On an error, an abort or a different image, the background image is dropped and the box
	// repainted.
	if ( (infoflags&(ERROR|ABORT)) == 0 
	     && s.image == img ) {
	    if ( (infoflags&ALLBITS) != 0 ) {
		if ( cls != null && cls.view != null && s != null ) {
		    Image im = tileImage( img );
		    if ( im != null ) {
			// Flag 8 marks the stored image as already tiled.
			s.imageFlags |= 8;
			s.image = im;
		    }
		}
		reqRepaint();  
		return false;
	    }
	    if ( (infoflags&FRAMEBITS) != 0 ) {
		Image im = null;
		if ( cls != null && cls.view != null && s != null ) {
		    im = tileImage( img );
		    if ( im != null ) {
			s.imageFlags |= 8;
			s.image = im;
		    }
		}
		reqRepaint();  
		// Returning false stops further frame updates; animation continues only for untiled images
		// when animation is on, and stops once the box has left its layout.
		if ( im != null || cls == null || !cls.animateImages )
		    return false;
	    }
	    return true;
	}
	if ( s != null ) {
	    s.image = null;
	    reqRepaint();  
	}
	return false;
    }

    /** Image flags: 1 no horizontal repeat, 2 no vertical repeat,
      * 4 positioned by the scroll position, 8 image is pre-tiled. */
    protected void paintBackground( Graphics g,
				    Rectangle clip,
				    int x, int y, 
				    int width, 
				    int height,
				    int yOffset ) {
	Color color = style.backgroundColor; /* background color */
	Image img = null;
	
	if ( style.image != null && style.image instanceof Image )
	    img = (Image) style.image;
	// The root box takes over its first child's background image and color, clearing them on the
	// child so they are painted once; without any color it falls back to white.
	if ( parentBox == null ) {
	    Box b = getChildBox();
	    if ( color == null && img == null && b != null ) {
		Object o = b.style.image;
		if ( o instanceof Image ) {
		    img = (Image) o;
		    b.style.image = null;
		    style.imageFlags = b.style.imageFlags;
		    b.style.imageFlags = 0;
		    style.image = img;
		}
	    }
	    if ( color == null && b != null ) {
		color = b.style.backgroundColor;
		b.style.backgroundColor = null;
	    }
	    if ( color == null ) color = Color.white;
	    style.backgroundColor = color;
	}

	// background painting
	int wx = width;
	int hx = height;
	int xx = x;
	int yy = y;

	
	// Clips the painted area to the clip rectangle; the result may be empty or negative.
	if ( clip.x + clip.width < xx + wx )
	    wx = clip.x + clip.width - xx;
	if ( clip.y + clip.height < yy + hx )
	    hx = clip.y + clip.height - yy;
	if ( clip.x > xx ) {
	    wx -= clip.x - xx;
	    xx = clip.x;
	}
	if ( clip.y > yy ) {
	    hx -= clip.y - yy;
	    yy = clip.y;
	}

	if ( img != null ) {
	    int imgW, imgH, startX, startY;
	    imgW = img.getWidth( this );
	    imgH = img.getHeight( this );
	 
	    // Until the image size is known, only the background color is filled.
	    if ( imgW < 1 || imgH < 1 ) {
		if ( color != null ) {
		    g.setColor( color );
		    g.fillRect( xx, yy, wx, hx );
		}
		return;
	    }
	    // A non-repeating image does not cover the whole area, so the color is filled beneath it
	    // first.
	    if ( color != null 
		 && (style.imageFlags & (1|2)) != 0)  {
		g.setColor( color );
		g.fillRect( xx, yy, wx, hx );
	    }
	    // Small tiled images that were not pre-tiled are not drawn at all.
	    if ( (imgW >= 32 && imgH >= 32) || style.imageFlags != 0 ) {
		// Aligns the first tile to the grid of image-sized steps relative to the origin.
		startX = -xx%imgW + xx;
		startY = -yy%imgH + yy;
		// Flag 4 anchors the image to the scroll position instead of the box, so it stays fixed
		// while the view scrolls.
		if ( (style.imageFlags&4) != 0 ) {
		    Point p = new Point();
		    cssLayout.view.getScrollPosition( p );
		    Point p2 = new Point();
		    findAbsolutePosition( p2 );
		    if ( (style.imageFlags&1) != 0
			&& p2.x + xx - p.x >= imgW )
		    {
			return;
		    }
		    if ( (style.imageFlags&2) != 0
			 && p2.y + yy - p.y >= imgH )
		    {
			return;
		    }
		    p.x = -p.x;
		    p.y = -p.y - yOffset;
		    findAbsolutePosition( p );
		    startX = (-p.x - xx)%imgW + xx;
		    startY = (-p.y - yy)%imgH + yy;
		}
		else if ( (style.imageFlags&1) != 0 && xx >= imgW ) {
		    return;
		}
		else if ( (style.imageFlags&2) != 0 && yy >= imgH ) {
		    return;
		}

		// Graphics clipped to the visible part of the background
		Graphics g1 = g.create( xx, yy, wx, hx );
		for ( y = startY; y < yy + hx; y += imgH ) {
		    for ( x = startX; x < xx + wx; x += imgW ) {
			if ( color != null )
			    g1.drawImage( img, x - xx, y - yy, color, this );
			else
			    g1.drawImage( img, x - xx, y - yy, this );
			// Flags 1 and 2 limit drawing to a single column or row.
			if ( (style.imageFlags & 1) != 0 ) break;
		    }
		    if ( (style.imageFlags & 2) != 0 ) break;
		}
		g1.dispose();
	    }
	}
	else {
	    if ( color != null ) {
		g.setColor( color );
		g.fillRect( xx, yy, wx, hx );
	    }
	}
    }

    public String toString(){
	DNode n = getNode();
	String str = "NoNode";
	if ( n != null ) str = n.toString();
	return super.toString()+"["+str+"]" ; 
    }

    /* Requests a repaint of the area covered by this box. */
    void reqRepaint() {
	try {
	    Rectangle bounds = new Rectangle();
	    computeBounds( bounds );
	    // A zero width means bounds are unknown, so the whole view is repainted instead.
	    if (bounds.width != 0) {
		// The area is grown by the outline stroke width so outlines are repainted too.
		int maxStrokeWidth = outlinePainter.getMaxStrokewidth();
		cssLayout.view.reqRepaint(bounds.x-maxStrokeWidth,
				bounds.y-maxStrokeWidth,
				bounds.width+1+2*maxStrokeWidth,
				bounds.height+1+2*maxStrokeWidth);
	    } else {
		// no bounds: repaint everything
		cssLayout.view.reqRepaint();
	    }
	} catch (Exception e) {
	}
    }

    void reqReflow() {
	if ( cssLayout != null && cssLayout.view != null )
	    cssLayout.view.reqReflow();
    }

    /** Adds a child box; this base box accepts none. */
    Box addChild(Box child) {
	System.out.println("Cannot add a child "+child+" box to "+this);
	return this;
    }

    /** Draws the content. */
    void paint(Graphics g) {
    }

    /** Lays out the box. */
    void layout(int width, int height, LayoutContext lo) {
    }

    void computeWidths() {
    }

    void paintContent(Graphics g, int start, int length, int descent, int ascent ) {
    }

    int getExtent(int start, int length) {
	return 0;
    }

    int getBreaks(int[] breaks, int pos) {
	return 0;
    }

    int measure() { return 0;}

    DNode getNode() { return null; }

    /** The node that takes an event at (dx, dy) in this box. */
    DNode getNodeAt( int dx, int dy ) { return getNode(); }

    void computeBounds( Rectangle b )
    {
    }

    void findAbsolutePosition( Point p ) {
	p.x += offsetX;
	p.y += offsetY;
	if ( parentBox != null ) parentBox.findAbsolutePosition( p );
    }

    /** 
     * @param dx The X - coordinate
     * @param dy The Y - coordinate
     */
    void dispatchUiEvent( DOMUIEvent event, int dx, int dy, boolean atPoint  ) {
	// Focus and blur events are not dispatched from a box.
	if ( atPoint &&
	    event.typeId != DOMEvent.FOCUS &&
	    event.typeId != DOMEvent.BLUR
	)  {
	    event.target = getNodeAt( dx, dy );
	    if (  event.target != null ) {
		event.clientX = dx;
		event.clientY = dy;
		event.target.doc.dispatchDOMEvent( event );
	    }
	}
    }

    void propagateEvent( DOMUIEvent event,
		     int x, int y, int deltaX, int deltaY ) {
	dispatchUiEvent( event,
			 x + deltaX,
			 y + deltaY, true );
    }


    protected final void fireMouseOver( int dx, int dy, DOMUIEvent event ) {
	propagateEvent( new DOMUIEvent(DOMEvent.MOUSEOVER, null, event), dx, dy, 0, 0 );
    }

    protected final void fireMouseOut( int dx, int dy, DOMUIEvent event ) {
	propagateEvent( new DOMUIEvent( DOMEvent.MOUSEOUT, null, event ), dx, dy, 0, 0 );
    }
    
    /**
     * Sets minWidth to 0, the invalid mark, on this box and every ancestor, so the whole chain is
     * measured and laid out again.
     */
    void invalidate() {
	Box node = this;
	while ( node != null ) {
	    node.minWidth = 0;
	    node = node.parentBox;
	}
    }

    /** 0 for an inline box, 1 for a block (InlineBox, TableBox), 2 for a float. */
    int getBoxType() {
	return 0;
    }

    Box getChildBox() { return null; }
    final Box getParentBox() {return parentBox;}
    void setParentBox(Box parent) { parentBox = parent;}
    /**
     * Unlinks the box from its tree and layout.
     */
    void detach() {
	parentBox = null;
	cssLayout = null;
	next = null;
    }

    /**
     * The layout must not be null; its outline painter is read at once.
     */
    protected Box( CSSLayout cls )
    {
	cssLayout = cls;
	outlinePainter = cls.outlinePainter;
    }

    protected Box( Style s, CSSLayout cls )
    {
	style = s;
	cssLayout = cls;
	outlinePainter = cls.outlinePainter;
    }
}
