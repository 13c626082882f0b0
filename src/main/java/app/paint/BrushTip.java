/*
 * Holds brush settings and a brush-tip mask. It keeps up to 15 tip slots of width, height, angle
 * and alpha, and current picks the active slot. render draws an ellipse into an offscreen image,
 * grabs its pixels, and builds coverage, gaussian softness and banded edge arrays, which the get
 * methods read in row-major order. initBuffer must run before render, because render draws through
 * graphics. setSource loads a 40x40 mask from pixels instead, and flatMode makes the mask
 * accessors report a single-pixel tip.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.PixelGrabber;

public class BrushTip
{

  int paintMode;
  int fillFlag;
  int eraseMode;
  int index;
  int tileSize;
  int gap;
  boolean flatMode;
  PaintCanvas shapeSource;
  int angleIndex;
  int frameIndex;
  int stepSize;
  int[] historyX;
  int[] historyY;
  int tipCount;
  int originX;
  int originY;
  int mode;
  int[] coverage;
  int[] softness;
  int[] edgeValues;
  /**
   * Same size as the mask; render and setSource reset every entry to 0, and setMark and getMark
   * index it by x + y*maskWidth.
   */
  int[] marks;
  int[] widths;
  int[] heights;
  int[] angles;
  int[] alphas;
  int maskWidth;
  int maskHeight;
  /**
   * Index into widths, heights, angles and alphas; slot 0 starts as a 1x1 tip and slots 1 to 14
   * start as 12x12.
   */
  int current;
  int savedCurrent;
  int increment;
  int airWater;
  int antiAlias;
  int water;
  int density;
  int brushWidth;
  int brushHeight;
  ColorSwatch color;
  Image buffer;
  Graphics graphics;
  boolean dirty;
  Image source;
  boolean locked = false;
  boolean hasMask;
  boolean ready;
  // Stamp every interval-th step of a line; -1 leaves it to the tip size.
  int interval;
  // The stroke's previous point in screen coordinates, for the soft pencil's curve.
  int startX;
  int startY;

  public BrushTip(PaintCanvas parent)
  {
    flatMode = false;
    dirty = true;
    shapeSource = parent;
    water = 0;
    antiAlias = 0;
    airWater = 0;
    increment = 1;
    originX = 0;
    originY = 0;
    angleIndex = 0;
    frameIndex = 0;
    index = -1;
    angles = new int[15];
    alphas = new int[15];
    density = 100;
    current = 0;
    color = new ColorSwatch(0, 0, 0, 255);
    widths = new int[15];
    heights = new int[15];
    widths[0] = 1;
    heights[0] = 1;
    angles[0] = 0;
    alphas[0] = 255;
    hasMask = false;
    for (int i = 1; i < 15; i++)
    {
      widths[i] = 12;
      heights[i] = 12;
      angles[i] = 0;
      alphas[i] = 255;
    }
    maskWidth = 1;
    maskHeight = 1;
    mode = 0;
    historyX = new int[4];
    historyY = new int[4];
    paintMode = 0;
    fillFlag = 0;
    interval = -1;
  }

  public void enableFlat()
  {
    flatMode = true;
  }

  public void disableFlat()
  {
    flatMode = false;
  }

  public void setPaintMode(int mode)
  {
    paintMode = mode;
  }

  public void setEraseMode(int mode)
  {
    eraseMode = mode;
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex(int i)
  {
    index = i;
  }

  public void setFillFlag(int flag)
  {
    fillFlag = flag;
  }

  public int getFillFlag()
  {
    return fillFlag;
  }

  public int getPaintMode()
  {
    return paintMode;
  }

  public int getEraseMode()
  {
    return eraseMode;
  }

  @Override
  protected void finalize()
  {
    buffer.flush();
    graphics.dispose();
    shapeSource = null;
  }

  public int getWidth()
  {
    return widths[current];
  }

  public int getHeight()
  {
    return heights[current];
  }

  public int getMaskWidth()
  {
    if (flatMode)
    {
      return 1;
    }
    return maskWidth;
  }

  public int getAngle()
  {
    return angles[current];
  }

  public int getAlpha()
  {
    return alphas[current];
  }

  public int getAntiAlias()
  {
    if (flatMode)
    {
      return 0;
    }
    return antiAlias;
  }

  public int getWater()
  {
    return water;
  }

  public int getAirWater()
  {
    return airWater;
  }

  public int getIncrement()
  {
    return increment;
  }

  public int getMaskHeight()
  {
    if (flatMode)
    {
      return 1;
    }
    return maskHeight;
  }

  public void setCurrent(int c)
  {
    current = c;
  }

  /**
   * Only one level is kept, so a second save overwrites the first.
   */
  public void saveCurrent()
  {
    savedCurrent = current;
  }

  public void restoreCurrent()
  {
    current = savedCurrent;
  }

  public void clearMask()
  {
    hasMask = false;
  }

  public int getCurrent()
  {
    return current;
  }

  /**
   * render draws the mask into the top-left maskWidth x maskHeight region of this 100x100 image
   * and grabs its pixels from there.
   */
  public void initBuffer(Component c)
  {
    buffer = c.createImage(100, 100);
    graphics = buffer.getGraphics();
    render(widths[current], heights[current], 0);
  }

  /**
   * The pixels array is read with a row stride of 40, so it needs at least 1600 entries. The AND
   * of red, green and blue is 255 only for pure white, which gives coverage 0 there and 255
   * elsewhere, while softness and edge values are 255 minus that AND.
   */
  public void setSource(int[] pixels, Image imageSource)
  {
    hasMask = true;
    maskWidth = 40;
    maskHeight = 40;
    coverage = new int[maskWidth * maskHeight];
    marks = new int[maskWidth * maskHeight];
    softness = new int[maskWidth * maskHeight];
    edgeValues = new int[maskWidth * maskHeight];
    for (int i = 0; i < maskWidth; i++)
    {
      for (int j = 0; j < maskHeight; j++)
      {
        marks[i+j*maskWidth] = 0;
        coverage[i+j*maskWidth] = ((((pixels[i+40*j]>>16)&255)&((pixels[i+40*j]>>8)&255)&(pixels[i+40*j]&255)) == 255) ? 0 : 255;
        softness[i+j*maskWidth] = 255-(((pixels[i+40*j]>>16)&255)&((pixels[i+40*j]>>8)&255)&(pixels[i+40*j]&255));
        edgeValues[i+j*maskWidth] = 255-(((pixels[i+40*j]>>16)&255)&((pixels[i+40*j]>>8)&255)&(pixels[i+40*j]&255));
      }
    }
    source = imageSource;
  }

  public void render(int w, int h, int angle)
  {
    angles[current] = angle;
    double width = w;
    double height = h;
    widths[current] = w;
    heights[current] = h;
    double ar = angle/180.0;
    double c = Math.cos(ar*Math.PI);
    double s = Math.sin(ar*Math.PI);
    if (angle == 0)
    {
      maskWidth = w;
      maskHeight = h;
    }
    else
    {
      // bounding box of the rotated ellipse
      maskWidth = (int)Math.sqrt(width*width+(height*height-width*width)*s*s);
      maskHeight = (int)Math.sqrt(width*width+(height*height-width*width)*c*c);
    }
    coverage = new int[maskWidth*maskHeight];
    marks = new int[maskWidth*maskHeight];
    softness = new int[maskWidth*maskHeight];
    edgeValues = new int[maskWidth*maskHeight];

    graphics.setColor(Color.black);
    graphics.fillRect(0, 0, maskWidth, maskHeight);
    graphics.setColor(Color.white);
    if (angle == 0)
    {
      // At 2x2 or smaller, every mask pixel is filled white, so coverage is full.
      if (maskWidth > 2 || maskHeight > 2)
      {
        graphics.fillOval(0, 0, maskWidth, maskHeight);
      }
      else
      {
        graphics.fillRect(0, 0, maskWidth, maskHeight);
      }
    }
    else
    {
      int[] xPoints;
      int[] yPoints;
      // 91 entries hold the pointCount + 1 points returned for either count, 8 or 90.
      xPoints = new int[91];
      yPoints = new int[91];
      int pointCount;
      if (w < 5 || h < 5)
      {
        pointCount = 8;
      }
      else
      {
        pointCount = 90;
      }
      int x = w/2;
      int y = h/2;
      // w/2 would be 0 for a dimension of 1, so the radius is raised to 1.
      if (w == 1) x = 1;
      if (h == 1) y = 1;
      Point[] p = shapeSource.makeEllipsePoints(x, y, angle, pointCount);
      for (int j = 0; j < pointCount+1; j++)
      {
        // Points come back around the origin and are shifted to the mask center.
        xPoints[j] = p[j].x+maskWidth/2;
        yPoints[j] = p[j].y+maskHeight/2;
      }
      graphics.fillPolygon(xPoints, yPoints, pointCount+1);
    }

    PixelGrabber pg = new PixelGrabber(buffer, 0, 0, maskWidth, maskHeight, coverage, 0, maskWidth);
    try
    {
      pg.grabPixels();
    }
    catch (InterruptedException e)
    {
    }

    double a = width/2;
    double b = height/2;
    for (int i = 0; i < maskWidth*maskHeight; i++)
    {
      // The mask is only black or white, so the blue byte above 128 marks a white (inside) pixel.
      coverage[i] = (coverage[i]&255) > 128 ? 255 : 0;
    }

    for (int i = 0; i < maskWidth; i++)
    {
      for (int j = 0; j < maskHeight; j++)
      {
        marks[i+j*maskWidth] = 0;
        // (x, y) is the pixel center relative to the mask center; (x1, y1) rotates it into the
        // ellipse's own axes.
        double x = i-maskWidth/2+0.5;
        double y = j-maskHeight/2+0.5;
        double x1 = x*c+y*s;
        double y1 = -x*s+y*c;

        // gaussian falloff along the rotated axes
        double g = maskWidth < 4 ? 255.0*Math.exp(-(y1*y1)/(height*height/15)) : maskHeight < 4 ? 255.0*Math.exp(-(x1*x1)/(width*width/15)) : 255.0*Math.exp(-(x1*x1)/(width*width/15))*Math.exp(-(y1*y1)/(height*height/15));
        if (maskWidth < 4 && maskHeight < 4)
        {
          if (maskWidth == 1 && maskHeight == 1)
          {
            softness[i+j*maskWidth] = 255;
          }
          else
          {
            softness[i+j*maskWidth] = 255;
            // In masks up to 3x3 (but not 1x1), pixels whose truncated rotated coordinate is ±1 on
            // either axis drop to 127.
            softness[i+j*maskWidth] -= ((int)x1 == 1 || (int)y1 == 1 || (int)x1 == -1 || (int)y1 == -1) ? 128 : 0;
          }
        }
        else
        {
          softness[i+j*maskWidth] = (int)g;
        }

        // normalized distances to a series of shrinking ellipses
        double c1 = a > 2 ? (x1*x1)/((a-2.3)*(a-2.3)) : a > 1 ? (x1*x1)/((a-1)*(a-1)) : (x1*x1)/(a*a);
        double c2 = a > 2 ? (x1*x1)/((a-2)*(a-2)) : a > 1 ? (x1*x1)/((a-0.85)*(a-0.85)) : (x1*x1)/(a*a);
        double c3 = a > 2 ? (x1*x1)/((a-1.7)*(a-1.7)) : a > 1 ? (x1*x1)/((a-0.7)*(a-0.7)) : (x1*x1)/(a*a);
        double c4 = a > 2 ? (x1*x1)/((a-1.4)*(a-1.4)) : a > 1 ? (x1*x1)/((a-0.55)*(a-0.55)) : (x1*x1)/(a*a);
        double c5 = a > 2 ? (x1*x1)/((a-1.1)*(a-1.1)) : a > 1 ? (x1*x1)/((a-0.4)*(a-0.4)) : (x1*x1)/(a*a);
        double c6 = a > 2 ? (x1*x1)/((a-0.8)*(a-0.8)) : a > 1 ? (x1*x1)/((a-0.25)*(a-0.25)) : (x1*x1)/(a*a);
        double c7 = a > 2 ? (x1*x1)/((a-0.0)*(a-0.0)) : a > 1 ? (x1*x1)/((a-0.1)*(a-0.1)) : (x1*x1)/(a*a);

        c1 += b > 2 ? (y1*y1)/((b-2.3)*(b-2.3)) : b > 1 ? (y1*y1)/((b-1)*(b-1)) : (y1*y1)/(b*b);
        c2 += b > 2 ? (y1*y1)/((b-2)*(b-2)) : b > 1 ? (y1*y1)/((b-0.85)*(b-0.85)) : (y1*y1)/(b*b);
        c3 += b > 2 ? (y1*y1)/((b-1.7)*(b-1.7)) : b > 1 ? (y1*y1)/((b-0.7)*(b-0.7)) : (y1*y1)/(b*b);
        c4 += b > 2 ? (y1*y1)/((b-1.4)*(b-1.4)) : b > 1 ? (y1*y1)/((b-0.55)*(b-0.55)) : (y1*y1)/(b*b);
        c5 += b > 2 ? (y1*y1)/((b-1.1)*(b-1.1)) : b > 1 ? (y1*y1)/((b-0.4)*(b-0.4)) : (y1*y1)/(b*b);
        c6 += b > 2 ? (y1*y1)/((b-0.8)*(b-0.8)) : b > 1 ? (y1*y1)/((b-0.25)*(b-0.25)) : (y1*y1)/(b*b);
        c7 += b > 2 ? (y1*y1)/((b-0.0)*(b-0.0)) : b > 1 ? (y1*y1)/((b-0.1)*(b-0.1)) : (y1*y1)/(b*b);

        // This ellipse is one pixel larger than the tip on each axis and marks the outer limit of
        // the 0 band.
        double c8 = (x1*x1)/((a+1)*(a+1))+(y1*y1)/((b+1)*(b+1));
        if (maskWidth == 1 && maskHeight == 1)
        {
          edgeValues[i+j*maskWidth] = 255;
        }
        else
        {
          // Edge values climb from 0 at the outline to 255 in the core. For example, with a = 10,
          // y1 = 0 and x1 = 8.5: c3 = 72.25/68.89 > 1 and c4 = 72.25/73.96 < 1, so the value is
          // 186.
          if (c7 > 1 && c8 < 1)
          {
            edgeValues[i+j*maskWidth] = 0;
          }
          else if (c6 > 1 && c7 < 1)
          {
            edgeValues[i+j*maskWidth] = 36;
          }
          else if (c5 > 1 && c6 < 1)
          {
            edgeValues[i+j*maskWidth] = 114;
          }
          else if (c4 > 1 && c5 < 1)
          {
            edgeValues[i+j*maskWidth] = 150;
          }
          else if (c3 > 1 && c4 < 1)
          {
            edgeValues[i+j*maskWidth] = 186;
          }
          else if (c2 > 1 && c3 < 1)
          {
            edgeValues[i+j*maskWidth] = 222;
          }
          else if (c2 < 1)
          {
            edgeValues[i+j*maskWidth] = 255;
          }
          else
          {
            edgeValues[i+j*maskWidth] = 0;
          }
        }
      }
    }
  }

  public void setColor(int r, int g, int b, int a)
  {
    alphas[current] = a;
    color = new ColorSwatch(r, g, b, a);
  }

  /**
   * Reapplies the active slot's alpha to the swatch, for example after setCurrent switches slots.
   */
  public void applyAlpha()
  {
    color.setAlpha(alphas[current]);
  }

  public int getInterval()
  {
    return interval;
  }

  /**
   * 0 would stop drawBrushLine from dividing, so it is taken as 1, every step.
   */
  public void setInterval(int v)
  {
    interval = (v == 0) ? 1 : v;
  }

  public void setDensity(int v)
  {
    density = v;
  }

  public void setAntiAlias(int v)
  {
    antiAlias = v;
  }

  public void setWater(int v)
  {
    water = v;
  }

  public void setAirWater(int v)
  {
    airWater = v;
  }

  public void setIncrement(int v)
  {
    increment = v;
  }

  public void setColorRgb(int r, int g, int b)
  {
    color.setRgb(r, g, b);
  }

  /**
   * In flat mode only (0, 0) is inside, matching the 1x1 size reported by getMaskWidth and
   * getMaskHeight. Coordinates at or past the mask size return 0.
   */
  public int getCoverage(int x, int y)
  {
    if (flatMode)
    {
      return (x < 1 && y < 1) ? 255 : 0;
    }
    return (x < maskWidth && y < maskHeight) ? coverage[x + y*maskWidth] : 0;
  }

  public int getSoftness(int x, int y)
  {
    if (flatMode)
    {
      return (x < 1 && y < 1) ? 255 : 0;
    }
    return (x < maskWidth && y < maskHeight) ? softness[x + y*maskWidth] : 0;
  }

  public int getEdgeValue(int x, int y)
  {
    if (flatMode)
    {
      return (x < 1 && y < 1) ? 255 : 0;
    }
    return (x < maskWidth && y < maskHeight) ? edgeValues[x + y*maskWidth] : 0;
  }

  public void setMark(int x, int y, int value)
  {
    marks[x+y*maskWidth] = value;
  }

  public int getMark(int x, int y)
  {
    return marks[x+y*maskWidth];
  }

}
