/*
 * Renders and drives a brush-tip control panel in an offscreen image: a 40-pixel dial previewing
 * the tip as a filled ellipse of xValue by yValue pixels turned by angle, plus, minus and reset
 * buttons, an angle slider and an info strip. layout must run before hitTest or draw, because it
 * is the only place sliderBounds and infoBounds are created. hitTest sends a press to the region
 * under it, which changes the size or angle, redraws and returns a code the caller acts on.
 * restoreState loads the same three values from a BrushTip, and the owner supplies tool settings,
 * ellipse points and message text.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

public class AngleDial extends OffscreenCanvas
{
  Rectangle dialBounds;
  Rectangle plusButton;
  Rectangle minusButton;
  Rectangle resetButton;
  Rectangle sliderBounds;
  Rectangle infoBounds;
  /**
   * xValue and yValue are the tip's width and height in pixels; hitTest and updateFromPoint keep
   * them within 1..40.
   */
  int xValue;
  int yValue;
  int angle;
  int padding;
  int headerHeight;
  PaintCanvas owner;
  /**
   * Cached trigonometry of angle; setAngle is the only writer, so these always match angle.
   */
  double sinAngle;
  double cosAngle;

  public AngleDial(Component component, int width, int height, int padding, Color lightColor, Color darkColor, Color borderColor, PaintCanvas owner)
  {
    this.bounds = new Rectangle();
    this.dialBounds = new Rectangle();
    this.plusButton = new Rectangle();
    this.minusButton = new Rectangle();
    this.resetButton = new Rectangle();
    this.xValue = 1;
    this.yValue = 1;
    // width holds the panel width and height the full height; the image is created at that
    // size.
    this.width = width;
    this.padding = padding;
    this.headerHeight = 20;
    // The image is padding pixels taller than the height passed in; layout takes that padding and
    // the header back off to get the inner height.
    this.height = (height + this.padding);
    this.image = component.createImage(this.width, this.height);
    this.graphics = this.image.getGraphics();
    this.lightColor = lightColor;
    this.darkColor = darkColor;
    this.borderColor = borderColor;
    this.owner = owner;
    // Besides the angle, this sets sinAngle 0 and cosAngle 1, so draw has valid trigonometry
    // before any other call.
    setAngle(0);
  }

  protected void finalize()
  {
    this.owner = null;
  }

  /**
   * Return codes are 0 dial, 2 plus or minus, 1 reset, 3 slider, 4 info and -1 for outside the
   * panel or in none of the regions. Regions are tested in that order, so a point in overlapping
   * rectangles goes to the first; only the info strip returns without redrawing.
   */
  public int hitTest(Point point, boolean fast) {
    if (this.bounds.contains(point)) {
      if (this.dialBounds.contains(point)) {
        updateFromPoint(point, 0);
        draw();
        return 0;
      }if (this.plusButton.contains(point)) {
        if (fast) {
          // A fast step is 5, but from the minimum of 1 it is 4, so sizes go 1, 5, 10 and stay on
          // multiples of 5.
          if (this.xValue == 1)
            this.xValue += 4;
          else {
            this.xValue += 5;
          }
          if (this.yValue == 1)
            this.yValue += 4;
          else
            this.yValue += 5;
        }
        else {
          this.xValue += 1;
          this.yValue += 1;
        }
        // Clamp after stepping: 38 plus a fast step is 43, which becomes 40.
        if (this.xValue > 40) {
          this.xValue = 40;
        }
        if (this.yValue > 40) {
          this.yValue = 40;
        }
        draw();
        return 2;
      }if (this.minusButton.contains(point)) {
        if (fast) {
          // A fast step down from 5 reaches 0, which the clamp below turns into 1.
          this.xValue -= 5;
          this.yValue -= 5;
        }
        else {
          this.xValue -= 1;
          this.yValue -= 1;
        }
        if (this.xValue < 1) {
          this.xValue = 1;
        }
        if (this.yValue < 1) {
          this.yValue = 1;
        }
        draw();
        return 2;
      }if (this.resetButton.contains(point)) {
        this.xValue = 1;
        this.yValue = 1;
        draw();
        return 1;
      }if (this.sliderBounds.contains(point)) {
        setAngleFromSlider(point);
        return 3;
      }if (this.infoBounds.contains(point)) {
        return 4;
      }
    }
    return -1;
  }

  public void updateFromPoint(Point point, int mode) {
    // dx and dy are the press offset from the dial centre; the dial is 40 wide, so the centre is
    // 20 pixels in.
    double dx = point.x - this.dialBounds.x - this.dialBounds.width / 2;
    double dy = point.y - this.dialBounds.y - this.dialBounds.height / 2;
    // rotate the offset from the dial centre into the brush's axes
    double brushX = dx * this.cosAngle + dy * this.sinAngle;
    double brushY = -dx * this.sinAngle + dy * this.cosAngle;
    // Mode 1 copies the width into the height for a round tip; hitTest passes 0.
    if (mode == 1) {
      brushY = brushX;
    }
    // The rotated offset is a half-size, so it is truncated and doubled: 7.6 or -7.6 gives 14, and
    // anything within one pixel of the centre gives 1. An offset of 20, the dial's edge, gives 40.
    if (brushX < -1)
      this.xValue = (-(int)brushX * 2);
    else if (brushX > 1)
      this.xValue = (2 * (int)brushX);
    else {
      this.xValue = 1;
    }
    if (brushY < -1)
      this.yValue = (-(int)brushY * 2);
    else if (brushY > 1)
      this.yValue = (2 * (int)brushY);
    else {
      this.yValue = 1;
    }
    if (this.xValue > 40)
      this.xValue = 40;
    if (this.yValue > 40)
      this.yValue = 40;
  }

  public void setAngleFromSlider(Point point) {
    // Java's % can be negative when the press is left of the slider, hence the correction. The
    // offset then runs -19..20 once -20 becomes 20, so angles run -85..90. Example: 30 pixels in
    // gives 30, then 10, then 45 degrees.
    int offset = (point.x - this.sliderBounds.x) % 40;
    if (offset < 0) {
      offset += 40;
    }
    offset -= 20;
    if (offset == -20) {
      offset = 20;
    }
    setAngle(offset * 9 / 2);
    draw();
  }

  public void setAngle(int angle) {
    // the angle is kept in steps of 5 degrees
    this.angle = (angle / 5 * 5);
    // Integer division truncates toward zero, so 47 becomes 45 and -47 becomes -45; the sine and
    // cosine are of that rounded angle.
    this.sinAngle = Math.sin(Math.PI * this.angle / 180.0D);
    this.cosAngle = Math.cos(Math.PI * this.angle / 180.0D);
  }

  public int getXValue() {
    return this.xValue;
  }

  public int getYValue() {
    return this.yValue;
  }

  public int getAngle() {
    return this.angle;
  }

  public void restoreState(BrushTip tip) {
    // Reads the entries at the tip's current index. No clamping to 1..40 happens here; setAngle
    // still rounds the angle.
    this.xValue = tip.widths[tip.getCurrent()];
    this.yValue = tip.heights[tip.getCurrent()];
    setAngle(tip.angles[tip.getCurrent()]);
  }

  public void layout(int x, int y) {
    // innerHeight is the height after the padding and the 20-pixel top band.
    int innerHeight = this.height - this.padding - this.headerHeight;
    this.bounds = new Rectangle(x, y, this.width, innerHeight + this.padding + this.headerHeight);
    // Rectangles are in panel coordinates offset by x and y; draw subtracts bounds.x and bounds.y
    // to place them in the image. The dial sits 5 pixels in, just below the header band.
    this.dialBounds = new Rectangle(5 + x, y + this.headerHeight + innerHeight / 12 - 2, 40, 40);
    // The three buttons share a column two thirds of the way across, with plus at the top, minus
    // near two thirds of the inner height and reset between them.
    this.plusButton = new Rectangle(5 + x + 2 * this.width / 3 + 2, y + this.headerHeight + innerHeight / 12, 9, 10);
    this.minusButton = new Rectangle(5 + x + 2 * this.width / 3 + 2, y + this.headerHeight + innerHeight / 12 + 2 * innerHeight / 3 - 10, 9, 10);
    this.resetButton = new Rectangle(5 + x + 2 * this.width / 3 + 2, y + this.headerHeight + innerHeight / 12 + innerHeight / 3 - 5, 9, 10);
    this.sliderBounds = new Rectangle(5 + x, y + this.headerHeight + innerHeight / 12 + 2 * innerHeight / 3 + 17, 2 * this.width / 3, 10);
    // Unlike the others, this rectangle leaves out headerHeight, so it sits up in the top band.
    this.infoBounds = new Rectangle(5 + x, y + innerHeight / 12, 5 * this.width / 6, 14);
  }

  public void draw()
  {
    // The dial square is cleared to white on each redraw. It then shows either the tip preview or,
    // when the tool has a mask, the mask's source image.
    this.graphics.setColor(Color.white);
    this.graphics.fillRect(this.dialBounds.x - this.bounds.x, this.dialBounds.y - this.bounds.y, this.dialBounds.width, this.dialBounds.height);

    if (!this.owner.getToolSettings().hasMask) {
      this.graphics.setColor(Color.gray);
      // Two grey guide lines cross the dial centre, one along the angle and one perpendicular to
      // it, each reaching width pixels either way.
      this.graphics.drawLine(this.dialBounds.x + this.dialBounds.width / 2 - (int)(this.width * this.cosAngle) - this.bounds.x, this.dialBounds.y + this.dialBounds.height / 2 - (int)(this.width * this.sinAngle) - this.bounds.y, this.dialBounds.x + this.dialBounds.width / 2 + (int)(this.width * this.cosAngle) - this.bounds.x, this.dialBounds.y + this.dialBounds.height / 2 + (int)(this.width * this.sinAngle) - this.bounds.y);

      this.graphics.drawLine(this.dialBounds.x + this.dialBounds.width / 2 + (int)(this.width * this.sinAngle) - this.bounds.x, this.dialBounds.y + this.dialBounds.height / 2 - (int)(this.width * this.cosAngle) - this.bounds.y, this.dialBounds.x + this.dialBounds.width / 2 - (int)(this.width * this.sinAngle) - this.bounds.x, this.dialBounds.y + this.dialBounds.height / 2 + (int)(this.width * this.cosAngle) - this.bounds.y);

      this.graphics.setColor(Color.black);
      // With no rotation the tip is drawn directly: a rectangle when both sizes are at most 2, an
      // oval otherwise.
      if (this.angle == 0)
      {
        if ((this.xValue <= 2) && (this.yValue <= 2)) {
          this.graphics.fillRect(this.dialBounds.x + this.dialBounds.width / 2 - this.xValue / 2 - this.bounds.x, this.dialBounds.y + this.dialBounds.height / 2 - this.yValue / 2 - this.bounds.y, this.xValue, this.yValue);
        }
        else {
          this.graphics.fillOval(this.dialBounds.x + this.dialBounds.width / 2 - this.xValue / 2 - this.bounds.x, this.dialBounds.y + this.dialBounds.height / 2 - this.yValue / 2 - this.bounds.y, this.xValue, this.yValue);
        }
      }
      else
      {
        int[] xPoints = new int[91];
        int[] yPoints = new int[91];
        int segments;
        // Small tips use 8 polygon segments and others 90. The arrays hold 91 points, so
        // makeEllipsePoints must return at least segments + 1.
        if ((this.xValue < 5) || (this.yValue < 5))
          segments = 8;
        else {
          segments = 90;
        }
        // Half sizes are the ellipse radii; a size of 1 would give radius 0, so it is raised to 1.
        int halfX = this.xValue / 2;
        int halfY = this.yValue / 2;
        if (this.xValue == 1)
          halfX = 1;
        if (this.yValue == 1) {
          halfY = 1;
        }
        Point[] ellipse = this.owner.makeEllipsePoints(halfX, halfY, this.angle, segments);
        // The ellipse points are relative to the centre, so each is shifted to the dial centre in
        // image coordinates.
        for (int k = 0; k < segments + 1; k++) {
          xPoints[k] = (ellipse[k].x + this.dialBounds.x + this.dialBounds.width / 2 - this.bounds.x);
          yPoints[k] = (ellipse[k].y + this.dialBounds.y + this.dialBounds.height / 2 - this.bounds.y);
        }
        this.graphics.fillPolygon(xPoints, yPoints, segments + 1);
      }
    }
    else {
      this.graphics.drawImage(this.owner.getToolSettings().source, this.dialBounds.x - this.bounds.x, this.dialBounds.y - this.bounds.y, null);
    }

    this.graphics.drawRect(this.dialBounds.x - this.bounds.x, this.dialBounds.y - this.bounds.y, this.dialBounds.width, this.dialBounds.height);

    this.graphics.setColor(this.lightColor);
    // Filling the four strips around the dial with lightColor after the preview cuts the guide
    // lines and any large tip back to the dial square.
    this.graphics.fillRect(0, 0, this.bounds.width, this.dialBounds.y - this.bounds.y);
    this.graphics.fillRect(0, this.dialBounds.y + this.dialBounds.height - this.bounds.y, this.bounds.width, this.bounds.height);
    this.graphics.fillRect(0, this.dialBounds.y - this.bounds.y, this.dialBounds.x - this.bounds.x, this.dialBounds.height);
    this.graphics.fillRect(this.dialBounds.x - this.bounds.x + this.dialBounds.width, this.dialBounds.y - this.bounds.y, this.bounds.width, this.dialBounds.height);

    drawArrow(this.plusButton, 0, this.graphics);
    drawArrow(this.minusButton, 1, this.graphics);

    this.graphics.setColor(Color.black);
    this.graphics.fillRect(this.resetButton.x - this.bounds.x, this.resetButton.y - this.bounds.y, this.resetButton.width, this.resetButton.height);

    drawBevel(this.bounds, 10, null);

    Font font = new Font("Dialog", Font.PLAIN, 12);
    this.graphics.setFont(font);
    // In XOR mode the readout stays visible over both the white dial and the lightColor ground;
    // setPaintMode below restores normal drawing.
    this.graphics.setXORMode(Color.white);
    this.graphics.setColor(Color.black);
    String xText;
    // Sizes under 10 get two leading spaces so the width:height:angle text keeps about the same
    // width; sizes 5 and 12 at 45 degrees read "  5:12:45".
    if (this.xValue < 10)
      xText = "  " + this.xValue;
    else
      xText = String.valueOf(this.xValue);
    String yText;
    if (this.yValue < 10)
      yText = "  " + this.yValue;
    else
      yText = String.valueOf(this.yValue);
    this.graphics.drawString(xText + ":" + yText + ":" + this.angle, this.dialBounds.x + this.dialBounds.width / 2 - 24 - this.bounds.x, this.dialBounds.y + this.dialBounds.height + 12 - this.bounds.y);

    this.graphics.setPaintMode();

    drawBevel(this.sliderBounds, 1, this.graphics);
    this.graphics.setColor(Color.black);
    // The slider track is filled black inside its 1-pixel bevel, and the white line below marks
    // the angle on it.
    this.graphics.fillRect(this.sliderBounds.x - this.bounds.x + 1, this.sliderBounds.y - this.bounds.y + 1, this.sliderBounds.width - 2, this.sliderBounds.height - 2);

    this.graphics.setColor(Color.white);
    // The marker sits angle * 2 / 9 pixels from the slider centre, the inverse of the
    // offset * 9 / 2 mapping; 45 degrees is 10 pixels right.
    this.graphics.drawLine(this.sliderBounds.x - this.bounds.x + this.sliderBounds.width / 2 + this.angle * 2 / 9, this.sliderBounds.y - this.bounds.y, this.sliderBounds.x - this.bounds.x + this.sliderBounds.width / 2 + this.angle * 2 / 9, this.sliderBounds.y - this.bounds.y + this.sliderBounds.height);

    drawBevel(this.infoBounds, 10, this.graphics);
    Font smallFont = new Font("Dialog", Font.PLAIN, 10);
    this.graphics.setFont(smallFont);
    this.graphics.setColor(Color.black);
    // The caption is entry 50 of the owner's message table, drawn 4 pixels above the strip's
    // bottom edge.
    this.graphics.drawString(this.owner.messages.strings[50], this.infoBounds.x + 2 - this.bounds.x, this.infoBounds.y + this.infoBounds.height - 4 - this.bounds.y);
  }
}
