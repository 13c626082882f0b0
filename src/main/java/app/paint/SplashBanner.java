/*
 * Paints a banner into an offscreen image 468 pixels wide: a bevelled 400-pixel panel holding
 * either built-in title text or a supplied image, with a drawn help figure and HELP label to its
 * right. setPosition places the panel, paintBanner redraws everything and resets the help button's
 * hit area, and hitTest tells a press on that button from one elsewhere in the panel. showImage
 * makes later paintBanner calls draw bannerImage in place of the text.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class SplashBanner extends OffscreenCanvas
{
  Rectangle helpButton;
  Image bannerImage;
  Image backImage;
  boolean hasImage;
  Color background;

  public SplashBanner(Component component, int width, int height, Color lightColor, Color darkColor, Color borderColor, Color background)
  {
    // The panel is 400 wide whatever width is passed, and the image is 468, leaving room for the
    // help figure drawn from x 404.
    this.width = 400;
    this.height = height;
    this.bounds = new Rectangle();
    // An empty rectangle contains no point, so hitTest reports no help press until paintBanner has
    // run.
    this.helpButton = new Rectangle();
    this.image = component.createImage(468, this.height);
    this.graphics = this.image.getGraphics();
    this.background = background;
    this.lightColor = lightColor;
    this.darkColor = darkColor;
    this.borderColor = borderColor;
    this.hasImage = false;
  }

  /**
   * After this, paintBanner draws bannerImage instead of the built-in text.
   */
  public void showImage() {
    this.hasImage = true;
  }

  public void setPosition(int x, int y) {
    // paintBanner also takes its background and text-area height from these bounds.
    this.bounds = new Rectangle(x, y, this.width, this.height);
  }

  /**
   * Returns 1 for the help button, 0 elsewhere in the panel and -1 outside. Help is tested first,
   * so a press on it is never reported as 0.
   */
  public int hitTest(Point point) {
    if (this.helpButton.contains(point)) {
      return 1;
    }
    if (this.bounds.contains(point)) {
      return 0;
    }
    return -1;
  }

  public void paintBanner() {
    this.graphics.setColor(this.background);
    this.graphics.fillRect(0, 0, 468, this.bounds.height);
    drawBevel(this.bounds, 0, null);
    if (!this.hasImage) {
      this.graphics.setColor(Color.white);
      this.graphics.fillRect(7, 7, this.bounds.width - 14, this.bounds.height - 13);
      this.graphics.fillRect(7, this.bounds.height / 2, this.bounds.width - 14, this.bounds.height / 2 - 7);

      // Text is drawn at fixed pixel positions that suit the default banner size.
      Font titleFont = new Font("Dialog", Font.BOLD, 25);
      this.graphics.setFont(titleFont);
      this.graphics.setColor(new Color(50, 70, 160));
      this.graphics.drawString("paintboard.example", 190, 30);

      Font noticeFont = new Font("Dialog", Font.BOLD, 11);
      this.graphics.setFont(noticeFont);
      this.graphics.setColor(Color.black);

      this.graphics.drawString("(c)paintboard.example with Alex Sample, All rights reserved.", 90, 41);

      Font infoFont = new Font("Dialog", Font.BOLD, 10);
      this.graphics.setFont(infoFont);
      this.graphics.setColor(Color.black);
      this.graphics.drawString("CG, Art, Manga, Anime and more...", 20, 17);
      this.graphics.drawString("http://www.paintboard.example/", 20, 29);
      this.graphics.drawString("Ver.2.802", 20, 41);
    }
    else {
      // The supplied image is drawn at the image origin at its own size, over the bevelled
      // background.
      this.graphics.drawImage(this.bannerImage, 0, 0, null);
    }
    int[] xPoints = new int[3];
    int[] yPoints = new int[3];
    int helpX = 404;
    // The help button's hit area is reset on every paint to the part of the figure's 60 by 50 box
    // that the banner shows (y 10..50), so a press on the picture below it is not taken for help.
    this.helpButton = new Rectangle(helpX, 10, 60, this.height - 10);

    // help button: black outline first, then the pink fill on top
    this.graphics.setColor(Color.black);

    // Body oval, tail loop and tail line in black, each one pixel larger than its pink copy below
    // so that a black rim shows.
    this.graphics.fillOval(helpX + 5, 14, 52, 32);
    this.graphics.drawOval(helpX + 51, 17, 6, 6);
    this.graphics.drawLine(helpX + 48, 20, helpX + 59, 18);

    // Head circle, then the two triangles at its top corners.
    this.graphics.fillOval(helpX - 1, 9, 23, 23);

    xPoints[0] = (helpX - 1);
    yPoints[0] = 9;
    xPoints[1] = helpX;
    yPoints[1] = 16;
    xPoints[2] = (helpX + 7);
    yPoints[2] = 14;
    this.graphics.fillPolygon(xPoints, yPoints, 3);

    xPoints[0] = (helpX + 21);
    yPoints[0] = 9;
    xPoints[1] = (helpX + 20);
    yPoints[1] = 16;
    xPoints[2] = (helpX + 13);
    yPoints[2] = 14;
    this.graphics.fillPolygon(xPoints, yPoints, 3);

    // Two triangles below the body, mirrored about its middle.
    xPoints[0] = (helpX + 7);
    yPoints[0] = 45;
    xPoints[1] = (helpX + 9);
    yPoints[1] = 36;
    xPoints[2] = (helpX + 22);
    yPoints[2] = 36;
    this.graphics.fillPolygon(xPoints, yPoints, 3);

    xPoints[0] = (helpX + 55);
    yPoints[0] = 45;
    xPoints[1] = (helpX + 53);
    yPoints[1] = 36;
    xPoints[2] = (helpX + 40);
    yPoints[2] = 36;
    this.graphics.fillPolygon(xPoints, yPoints, 3);

    // The same shapes again in pink, one pixel inside the black ones.
    this.graphics.setColor(new Color(255, 204, 204));

    this.graphics.fillOval(helpX + 6, 15, 50, 30);
    this.graphics.drawOval(helpX + 52, 18, 4, 4);
    this.graphics.drawLine(helpX + 49, 21, helpX + 57, 16);

    this.graphics.fillOval(helpX, 10, 21, 21);

    xPoints[0] = helpX;
    yPoints[0] = 10;
    xPoints[1] = (helpX + 1);
    yPoints[1] = 15;
    xPoints[2] = (helpX + 6);
    yPoints[2] = 13;
    this.graphics.fillPolygon(xPoints, yPoints, 3);

    xPoints[0] = (helpX + 20);
    yPoints[0] = 10;
    xPoints[1] = (helpX + 19);
    yPoints[1] = 15;
    xPoints[2] = (helpX + 14);
    yPoints[2] = 13;
    this.graphics.fillPolygon(xPoints, yPoints, 3);

    xPoints[0] = (helpX + 8);
    yPoints[0] = 44;
    xPoints[1] = (helpX + 10);
    yPoints[1] = 37;
    xPoints[2] = (helpX + 20);
    yPoints[2] = 37;
    this.graphics.fillPolygon(xPoints, yPoints, 3);

    xPoints[0] = (helpX + 54);
    yPoints[0] = 44;
    xPoints[1] = (helpX + 52);
    yPoints[1] = 37;
    xPoints[2] = (helpX + 42);
    yPoints[2] = 37;
    this.graphics.fillPolygon(xPoints, yPoints, 3);

    // A darker pink oval on the head; the black dots below sit inside it and above it.
    this.graphics.setColor(new Color(255, 160, 160));

    this.graphics.fillOval(helpX + 4, 18, 13, 11);

    this.graphics.setColor(Color.black);

    this.graphics.fillOval(helpX + 7, 22, 3, 3);
    this.graphics.fillOval(helpX + 11, 22, 3, 3);
    this.graphics.fillOval(helpX + 5, 16, 2, 2);
    this.graphics.fillOval(helpX + 14, 16, 2, 2);
    Font helpFont = new Font("Dialog", Font.BOLD, 13);
    this.graphics.setFont(helpFont);
    this.graphics.setColor(Color.black);
    // The label starts at helpX + 16 and is drawn over the body.
    this.graphics.drawString("HELP", helpX + 16, 35);
  }
}
