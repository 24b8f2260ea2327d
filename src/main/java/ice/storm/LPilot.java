package ice.storm;

import java.awt.Graphics;

/**
 * Some kind of interface for lightweight components
 */
public abstract class LPilot extends Pilot
{
  /**
   * Lightweight pilot that paints itself; the default setSize ignores the size.
   */
  public void setSize(int width, int height) { }

  public abstract int getHeight();
  public abstract int getWidth();
  public abstract void paint(Graphics g);
}
