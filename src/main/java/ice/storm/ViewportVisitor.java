package ice.storm;

/**
 * Visits the viewports of a tree, parent before children (see Viewport.iterate).
 */
public interface ViewportVisitor
{
  /**
   * Called once for each viewport that Viewport.iterate reaches.
   */
  void visit(Viewport viewport);
}
