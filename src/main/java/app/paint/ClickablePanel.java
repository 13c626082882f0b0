/*
 * Draws a single clickable area into its own offscreen image. setBounds places it using the size
 * given to the constructor, hitTest returns 0 inside and -1 outside, and the active flag starts
 * false.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

public class ClickablePanel extends OffscreenCanvas
{
  boolean active;

  public ClickablePanel(Component parent, int w, int h, Color lightColor, Color darkColor, Color borderColor)
  {
    width = w;
    height = h;
    // The bounds stay an empty rectangle until setBounds runs, so hitTest returns -1 before then.
    bounds = new Rectangle();
    image = parent.createImage(width, height);
    graphics = image.getGraphics();
    this.lightColor = lightColor;
    this.darkColor = darkColor;
    this.borderColor = borderColor;
    deactivate();
  }

  public void setBounds(int x, int y)
  {
    this.bounds = new Rectangle(x, y, width, height);
  }

  public boolean isActive()
  {
    return active;
  }
  
  public void activate()
  {
    active = true;
  }
  
  public void deactivate()
  {
    active = false;
  }

  public int hitTest(Point p)
  {
    if (bounds.contains(p))
    {
      return 0;
    }
    return -1;
  }

  public void paint()
  {
    drawBevel(bounds, 0, null);
    graphics.setColor(borderColor);
    // The bar is drawn in image coordinates, inset 4 pixels from each side.
    graphics.fillRect(4, 5, bounds.width-8, 2);
  }

}
