package ice.pilots.html4;

/**
 * Follows the paint offset: every Graphics.translate of the box painters is mirrored here, so
 * the offset of the box being painted is known in document coordinates.
 */
class OutlinePainterBase {
    int offsetX;
    int offsetY;

    /**
     * Painters call this with the negated values after painting a child, so the offset returns to
     * the parent's.
     */
    void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    /** Outlines drawn outside a box grow its repaint area by this much. */
    int getMaxStrokewidth() {
        // Zero here because this base records no outlines.
        return 0;
    }

    void reset() {
        offsetX = 0;
        offsetY = 0;
    }
}
