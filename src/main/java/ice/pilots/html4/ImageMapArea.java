/*
 * Holds an image-map area's shape string and a two-element point array.
 */
package ice.pilots.html4;

import java.awt.Point;

class ImageMapArea {
	String shape;
	Point[] coords;
	
	public ImageMapArea ( OutlinePainter.Polygons polygons, String shape) {
		this.shape = shape;
		coords = new Point[2];
	}

}
