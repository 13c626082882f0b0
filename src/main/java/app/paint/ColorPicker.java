/*
 * Holds a current color, stored as red, green, blue and alpha and as hue, saturation and value
 * percentages in colorValues, together with per-mode tool options, and draws them as a clickable
 * panel on an offscreen image. The expected order is: construct, then layout to place the hit
 * rectangles, then renderBackBuffer to paint the static gradients and ramps into backBuffer, then
 * handleClick and paintBuffered as input arrives. handleClick picks a control by point and by
 * mode. The methods it calls write one side of the color and recompute the other, so a change on
 * either side carries over. paintBuffered restores the static back buffer, draws the mode labels
 * and the live markers and numbers on top, then hands off to the inherited paint.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Extends OffscreenCanvas and uses its bounds, width, height, image, graphics, color and messages
 * fields and its drawBevel, drawArrow and paint methods. All hit rectangles are in the same
 * coordinates as the points given to handleClick. Drawing subtracts bounds.x and bounds.y, because
 * the images start at the panel's top-left corner.
 */
public class ColorPicker extends OffscreenCanvas {

  /**
   * A 100 by 100 square at the top right. x gives hue and y gives saturation, each 0 to 100.
   */
  Rectangle hueArea;
  /**
   * Rows 0 to 3 are red, green, blue and alpha, and row 4 is value. In each row, column 0 is the
   * track, 1 steps by +10, 2 by -10, 3 by +1 and 4 by -1.
   */
  Rectangle[][] sliders;
  /**
   * Rebuilt by renderBackBuffer as a frame one pixel larger than hueArea on every side.
   */
  Rectangle swatchArea;
  /**
   * Filled with the current RGB by paintControls. Alpha is not shown there.
   */
  Rectangle colorSwatch;
  /**
   * Vertical bar 25 pixels high that sets density. The top gives 100 and the bottom edge gives 0.
   */
  Rectangle densityBar;
  /**
   * Button that cycles the paint mode in modes 6 to 8.
   */
  Rectangle modeArea;
  /**
   * Shared button area. It cycles the paint mode in mode 0, switches the erase mode in mode 3 and
   * switches the curve type in mode 5.
   */
  Rectangle optionArea;
  /**
   * Vertical track for scaleX in mode 4. scaleYSlider works the same way, and angleSlider is a
   * horizontal track.
   */
  Rectangle scaleXSlider;
  Rectangle scaleYSlider;
  Rectangle angleSlider;
  Rectangle bodyArea;
  Rectangle footerArea;
  /**
   * leftToggle switches allLayers, water, airWater or antiAlias in modes 1, 6, 7 and 8.
   * rightToggle switches increment in mode 6 only.
   */
  Rectangle leftToggle;
  Rectangle rightToggle;

  /**
   * Each flag is flipped by a click on a toggle, and which flag depends on the current mode (see
   * handleClick).
   */
  boolean allLayers;
  boolean water;
  boolean airWater;
  boolean increment;
  boolean antiAlias;

  /**
   * Holds the static background that paintBuffered copies over image before each redraw, so old
   * markers and labels are wiped.
   */
  Image backBuffer;
  Graphics backGraphics;
  // red, green, blue, alpha, then hue, saturation and value in percent
  int[] colorValues;

  /**
   * Ranges from 0 to 100 in steps of 4 when set by dragDensity.
   */
  int density;

  /**
   * When false, the alpha row is skipped in hit testing and in drawing.
   */
  boolean showAlpha;
  /**
   * When false, modes 0 and 6 to 8 neither draw nor accept the paint-mode button.
   */
  boolean modeEnabled;
  /**
   * paintMode wraps through 0 to 7. eraseMode and curveType flip between 0 and 1.
   */
  int paintMode;
  int eraseMode;
  int curveType;

  /**
   * Track positions 0 to 255, in steps of 5. angle runs 0 to 180, and paintControls shows it
   * shifted by -90. scaleX and scaleY run 1 to 20 and are shown divided by 10.
   */
  int firstSliderPos;
  int secondSliderPos;
  int angle;
  int scaleX;
  int scaleY;

  Rectangle firstSlider;
  Rectangle secondSlider;

  /**
   * Chooses which option controls are drawn and clickable, from 0 to 8. Any other value leaves
   * only the color controls active.
   */
  int mode;
  Color background;
  // Bezier drags done so far, 0..2.
  int curveStage;

  /**
   * Both images are made with component.createImage, which returns null while the component is not
   * displayable. The component must therefore be displayable here, or getGraphics fails.
   */
  public ColorPicker(
    Component component,
    int width,
    int height,
    Color background,
    Color lightColor,
    Color darkColor,
    Color borderColor,
    boolean showAlpha,
    boolean modeEnabled
  ) {

    // An empty bounds makes handleClick return -1 until layout replaces it, so the null rectangles
    // behind it are not reached before then.
    this.bounds = new Rectangle();
    this.hueArea = new Rectangle();
    this.colorSwatch = new Rectangle();
    this.densityBar = new Rectangle();
    this.modeArea = new Rectangle();
    this.firstSlider = new Rectangle();
    this.bodyArea = new Rectangle();
    this.footerArea = new Rectangle();
    // Starts in mode 8 with opaque black; of the five flags, only increment starts true.
    this.mode = 8;
    this.firstSliderPos = 0;
    this.secondSliderPos = 0;
    this.allLayers = false;
    this.water = false;
    this.airWater = false;
    this.increment = true;
    this.antiAlias = false;
    this.angle = 90;
    this.scaleX = 10;
    this.scaleY = 10;
    this.eraseMode = 0;
    // Entries stay null until layout fills all 25.
    this.sliders = new Rectangle[5][5];
    this.colorValues = new int[7];
    this.showAlpha = showAlpha;
    this.modeEnabled = modeEnabled;
    this.lightColor = lightColor;
    this.darkColor = darkColor;
    this.borderColor = borderColor;
    this.background = background;
    this.density = 100;
    this.colorValues[0] = 0;
    this.colorValues[1] = 0;
    this.colorValues[2] = 0;
    this.colorValues[3] = 255;
    this.colorValues[4] = 0;
    this.colorValues[5] = 0;
    this.colorValues[6] = 100;
    this.curveType = 1;
    this.width = width;
    this.height = height;
    this.paintMode = 0;
    swatchArea = new Rectangle();
    // image is what the inherited paint shows. backBuffer keeps the static parts, and both are the
    // same size.
    image = component.createImage(this.width, this.height);
    graphics = image.getGraphics();
    backBuffer = component.createImage(this.width, this.height);
    backGraphics = backBuffer.getGraphics();
  }

  /**
   * index follows the colorValues layout, 0 to 6. Anything else throws
   * ArrayIndexOutOfBoundsException.
   */
  public int colorAt(int index) {
    return this.colorValues[index];
  }

  /**
   * Releases both graphics contexts and flushes both images when the picker is collected.
   */
  protected void finalize() {
    graphics.dispose();
    image.flush();
    backGraphics.dispose();
    backBuffer.flush();
  }

  /**
   * Returns which control took the click: -1 for none or outside bounds, 0 for a step arrow, 1 for
   * the hue/saturation area, 2 to 6 for a track (row index + 2), 7 for the density bar, 8 for
   * paint mode or erase mode, 9 for either mode slider, 10 to 12 for X, Y and angle, 13
   * for curve type, and 14 to 18 for the flag toggles. layout must run first, since most rectangles
   * tested here are null until then.
   */
  public int handleClick(Point p, boolean backwards) {
    int hit = -1;
    // The first matching branch wins. The mode tests keep overlapping rectangles apart, for
    // example optionArea and secondSlider share pixels but are tested only in modes 0, 3 or 5 and
    // in mode 2.
    if (bounds.contains(p)) {
      if (hueArea.contains(p)) {
        pickHueSaturation(p);
        hit = 1;
      } else if (densityBar.contains(p)) {
        dragDensity(p);
        hit = 7;
      } else if (mode == 0 && modeEnabled && optionArea.contains(p)) {
        cyclePaintMode(backwards);
        hit = 8;
      } else if ((mode == 6 || mode == 7 || mode == 8) && modeEnabled && modeArea.
        contains(p)) {
        cyclePaintMode(backwards);
        hit = 8;
      } else if (mode == 1 && firstSlider.contains(p)) {
        dragFirstSlider(p, mode);
        hit = 9;
      } else if (mode == 1 && leftToggle.contains(p)) {
        toggleAllLayers();
        hit = 14;
      } else if (mode == 6 && leftToggle.contains(p)) {
        toggleWater();
        hit = 15;
      } else if (mode == 7 && leftToggle.contains(p)) {
        toggleAirWater();
        hit = 16;
      } else if (mode == 8 && leftToggle.contains(p)) {
        toggleAntiAlias();
        hit = 18;
      } else if (mode == 6 && rightToggle.contains(p)) {
        toggleIncrement();
        hit = 17;
      } else if (mode == 2 && secondSlider.contains(p)) {
        dragSecondSlider(p, mode);
        hit = 9;
      } else if (mode == 3 && optionArea.contains(p)) {
        toggleEraseMode();
        hit = 8;
      } else if (mode == 5 && optionArea.contains(p)) {
        toggleCurveType();
        hit = 13;
      } else if (mode == 4 && (scaleXSlider.contains(p) || scaleYSlider.contains(p) || angleSlider.contains(p))) {
        if (scaleXSlider.contains(p)) {
          dragScaleX(p);
          hit = 10;
        } else if (scaleYSlider.contains(p)) {
          dragScaleY(p);
          hit = 11;
        } else if (angleSlider.contains(p)) {
          dragAngle(p);
          hit = 12;
        }
      } else {
        // Fallback over the five color rows. The hit == -1 condition stops the loop at the first
        // row that takes the point.
        for (int i = 0; hit == -1 && i < 5; i++) {
          if (i == 3 && !showAlpha) {
          } else if (sliders[i][0].contains(p)) {
            // Rows 0 to 3 set a channel from x. Row 4 sets value, with source -1 telling pickValue
            // to read the point.
            if (i < 4) {
              pickSlider(p, i);
            } else {
              pickValue(p, 0, -1);
            }
            hit = i + 2;
          } else if ((sliders[i][1].contains(p)) ||
            (sliders[i][2].contains(p)) ||
            (sliders[i][3].contains(p)) ||
            (sliders[i][4].contains(p))) {
            // Row 4 edits colorValues[6], capped at 100. Alpha cannot step below 1, while the
            // other rows stop at 0.
            int index = i;
            int max = 255;
            int min = 0;
            if (i == 4) {
              index = 6;
              max = 100;
            } else if (i == 3) {
              min = 1;
            }
            // The guards keep results within min to max. For example, red at 246 fails 246 < 246
            // and does not move, while 245 steps to 255. Alpha at 10 fails 10 > 10 and will not
            // step down by 10.
            if (sliders[i][1].contains(p) && colorValues[index] < (max - 9)) {
              colorValues[index] += 10;
            } else if (sliders[i][2].contains(p) &&
              colorValues[index] > (9 + min)) {
              colorValues[index] -= 10;
            } else if (sliders[i][3].contains(p) &&
              colorValues[index] < max) {
              colorValues[index]++;
            } else if (sliders[i][4].contains(p) &&
              colorValues[index] > min) {
              colorValues[index]--;
            }
            // setColor with index i writes the already changed value back and recomputes HSV from
            // RGB. pickValue with source 0 keeps hue and saturation and rebuilds RGB.
            if (i < 4) {
              setColor(colorValues[index], 0, 0, 0, i);
            } else {
              pickValue(null, colorValues[6], 0);
            }
            // Any arrow click returns 0, even when a limit blocked the step.
            hit = 0;
          }
        }
      }
    }
    return hit;
  }

  /**
   * x sets hue and y sets saturation. Each runs 0 to 100, because the area is
   * 100 by 100 and both edges are accepted. The current value entry is kept, and RGB is rebuilt
   * from the three.
   */
  public void pickHueSaturation(Point p) {
    // Both edges are inclusive. A point outside leaves every value unchanged.
    if ((p.x - hueArea.x) >= 0 &&
      (p.x - hueArea.x) <= hueArea.width &&
      (p.y - hueArea.y) >= 0 &&
      (p.y - hueArea.y) <= hueArea.height) {
      colorValues[4] = p.x - hueArea.x;
      colorValues[5] = p.y - hueArea.y;
      // Each call builds the same color from hue, saturation and value, and takes one channel.
      // Alpha is untouched. For example, offset (50, 100) at value 100 gives hue 0.5 and
      // saturation 1.0, which is RGB 0, 255, 255.
      colorValues[0] = Color.getHSBColor(
        (float) colorValues[4] / 100,
        (float) colorValues[5] / 100,
        (float) colorValues[6] / 100
      ).getRed();
      colorValues[1] = Color.getHSBColor(
        (float) colorValues[4] / 100,
        (float) colorValues[5] / 100,
        (float) colorValues[6] / 100
      ).getGreen();
      colorValues[2] = Color.getHSBColor(
        (float) colorValues[4] / 100,
        (float) colorValues[5] / 100,
        (float) colorValues[6] / 100
      ).getBlue();
    }
  }

  /**
   * Maps x inside the 52-pixel fill to 0 to 255 by (dx - 1) * 5. For example, dx 27 gives 130. The
   * alpha row needs dx of at least 2, so alpha cannot be set to 0 here. HSV is then recomputed
   * from RGB and truncated to whole percents.
   */
  public void pickSlider(Point p, int row) {
    float[] f = new float[3];
    int min = 1;
    if (row == 3) {
      min = 2;
    }
    if (p.x - sliders[row][0].x >= min &&
      p.x - sliders[row][0].x <= sliders[row][0].width - 2) {
      colorValues[row] = (p.x - sliders[row][0].x - 1) * 5;
      Color.RGBtoHSB(
        colorValues[0],
        colorValues[1],
        colorValues[2],
        f
      );
      colorValues[4] = (int) (f[0] * 100);
      colorValues[5] = (int) (f[1] * 100);
      colorValues[6] = (int) (f[2] * 100);
    }
  }

  /**
   * The mode argument, not the rectangle, chooses the target: mode 1 writes firstSliderPos and any
   * other mode writes secondSliderPos. handleClick passes mode 1. The range is 0 to 255 for dx 1
   * to 52.
   */
  public void dragFirstSlider(Point p, int mode) {
    if (p.x - firstSlider.x >= 1 &&
      p.x - firstSlider.x <= firstSlider.width - 2) {
      if (mode == 1) {
        firstSliderPos = (p.x - firstSlider.x - 1) * 5;
      } else {
        secondSliderPos = (p.x - firstSlider.x - 1) * 5;
      }
    }
  }

  /**
   * Same mapping as dragFirstSlider, measured against secondSlider. handleClick passes mode 2, so
   * it writes secondSliderPos.
   */
  public void dragSecondSlider(Point p, int mode) {
    if (p.x - secondSlider.x >= 1 &&
      p.x - secondSlider.x <= secondSlider.width - 2) {
      if (mode == 1) {
        firstSliderPos = (p.x - secondSlider.x - 1) * 5;
      } else {
        secondSliderPos = (p.x - secondSlider.x - 1) * 5;
      }
    }
  }

  /**
   * dx from 1 to 37 gives 0 to 180. dx 19 gives 90, which paintControls shows as 0.
   */
  public void dragAngle(Point p) {
    if (p.x - angleSlider.x >= 1 &&
      p.x - angleSlider.x <= angleSlider.width - 2) {
      angle = (p.x - angleSlider.x - 1) * 5;
    }
  }

  /**
   * Stores the values as given, without the range limits the drag methods keep.
   */
  public void setScalesAndAngle(int scaleX, int scaleY, int angle) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.angle = angle;
  }

  /**
   * The y axis is inverted. The top row, dy 0, gives 20 and the bottom row, dy 19, gives 1. The
   * bottom edge is excluded, so the value never reaches 0.
   */
  public void dragScaleX(Point p) {
    if (p.y - scaleXSlider.y >= 0 &&
      p.y - scaleXSlider.y < scaleXSlider.height) {
      scaleX = scaleXSlider.height - p.y + scaleXSlider.y;
    }
  }

  public void dragScaleY(Point p) {
    if (p.y - scaleYSlider.y >= 0 &&
      p.y - scaleYSlider.y < scaleYSlider.height) {
      scaleY = scaleYSlider.height - p.y + scaleYSlider.y;
    }
  }

  /**
   * The bottom edge is included. dy 0 gives 100, dy 5 gives (25 - 5) * 4 = 80, and dy 25 gives 0.
   */
  public void dragDensity(Point p) {
    if (p.y - densityBar.y >= 0 &&
      p.y - densityBar.y <= densityBar.height) {
      density = (densityBar.height - p.y + densityBar.y) * 4;
    }
  }

  /**
   * With source -1, x is read from the value track: dx 1 to 51 maps by (dx - 1) * 2 to 0 to 100.
   * Any other source takes value as given, so p may then be null. Either way, RGB is rebuilt from
   * hue, saturation and the new value, even when the point fell outside the track.
   */
  public void pickValue(Point p, int value, int source) {
    if (source == -1) {
      if (p.x - sliders[4][0].x >= 1 &&
        p.x - sliders[4][0].x <= sliders[4][0].width - 3) {
        colorValues[6] = (p.x - sliders[4][0].x - 1) * 2;
      }
    } else {
      colorValues[6] = value;
    }
    colorValues[0] = Color.getHSBColor(
      (float) colorValues[4] / 100,
      (float) colorValues[5] / 100,
      (float) colorValues[6] / 100
    ).getRed();
    colorValues[1] = Color.getHSBColor(
      (float) colorValues[4] / 100,
      (float) colorValues[5] / 100,
      (float) colorValues[6] / 100
    ).getGreen();
    colorValues[2] = Color.getHSBColor(
      (float) colorValues[4] / 100,
      (float) colorValues[5] / 100,
      (float) colorValues[6] / 100
    ).getBlue();
  }

  /**
   * index -1 sets alpha and all three channels. Otherwise only colorValues[index] changes and red,
   * green and blue are ignored. An index from 4 to 6 is overwritten by the HSV recompute that
   * follows.
   */
  public void setColor(int value, int red, int green, int blue, int index) {
    if (index == -1) {
      colorValues[3] = value;
      colorValues[0] = red;
      colorValues[1] = green;
      colorValues[2] = blue;
    } else {
      colorValues[index] = value;
    }
    float[] f = new float[3];
    Color.RGBtoHSB(colorValues[0], colorValues[1], colorValues[2], f);
    colorValues[4] = (int) (f[0] * 100);
    colorValues[5] = (int) (f[1] * 100);
    colorValues[6] = (int) (f[2] * 100);
  }

  /**
   * Same as setColor with a full RGB update, but alpha is left alone. Values are not clamped, and
   * one outside 0 to 255 makes paintControls throw when it builds the swatch color.
   */
  public void setRgb(int red, int green, int blue) {
    colorValues[0] = red;
    colorValues[1] = green;
    colorValues[2] = blue;
    float[] f = new float[3];
    Color.RGBtoHSB(
      colorValues[0],
      colorValues[1],
      colorValues[2],
      f
    );
    colorValues[4] = (int) (f[0] * 100);
    colorValues[5] = (int) (f[1] * 100);
    colorValues[6] = (int) (f[2] * 100);
  }

  /**
   * Copies only the alpha entry that b reports as current. RGB and HSV are not recomputed.
   */
  public void setValueFromPalette(BrushTip b) {
    colorValues[3] = b.alphas[b.getCurrent()];
  }

  public void toggleAllLayers() {
    if (allLayers) {
      allLayers = false;
    } else {
      allLayers = true;
    }
  }

  public void setAllLayers(boolean b) {
    allLayers = b;
  }

  public void toggleWater() {
    if (water) {
      water = false;
    } else {
      water = true;
    }
  }

  public void toggleAirWater() {
    if (airWater) {
      airWater = false;
    } else {
      airWater = true;
    }
  }

  public void toggleIncrement() {
    if (increment) {
      increment = false;
    } else {
      increment = true;
    }
  }

  public void toggleAntiAlias() {
    if (antiAlias) {
      antiAlias = false;
    } else {
      antiAlias = true;
    }
  }

  /**
   * Wraps within 0..7 in both directions, matching the eight paint mode labels in paintLabels.
   */
  public void cyclePaintMode(boolean backwards) {
    if (backwards) {
      paintMode--;
      if (paintMode < 0) {
        paintMode = 7;
      }
    } else {
      paintMode++;
      if (paintMode > 7) {
        paintMode = 0;
      }
    }
  }

  public void toggleEraseMode() {
    // 1 - x swaps 0 and 1. The field starts at 0, so it stays within those two values.
    // toggleCurveType works the same way from a start of 1.
    eraseMode = 1 - eraseMode;
  }

  public void toggleCurveType() {
    curveType = 1 - curveType;
  }

  public boolean getAllLayers() {
    return allLayers;
  }

  public boolean getWater() {
    return water;
  }

  public boolean getAirWater() {
    return airWater;
  }

  public boolean getIncrement() {
    return increment;
  }

  public boolean getAntiAlias() {
    return antiAlias;
  }

  public int getPaintMode() {
    return paintMode;
  }

  public int getEraseMode() {
    return eraseMode;
  }

  /**
   * No range check. See the mode field for what values outside 0 to 8 do.
   */
  public void setMode(int i) {
    mode = i;
  }

  /**
   * Passes g to the inherited paint without redrawing image, so it shows whatever was last drawn
   * there.
   */
  public void paintUnbuffered(Graphics g, boolean skip) {
    if (!skip) {
      paint(g);
    }
  }

  /**
   * Order matters. Copying backBuffer first wipes the previous labels and markers. The labels then
   * go under the live controls, and only after that is the finished image painted to g.
   */
  public void paintBuffered(Graphics g, boolean skip) {
    if (!skip) {
      graphics.drawImage(backBuffer, 0, 0, null);
      paintLabels(graphics);
      paintControls(graphics);
      paint(g);
    }
  }

  public void paintControls(Graphics g) {
    g.setFont(new Font("Dialog", Font.PLAIN, 12));
    g.setColor(Color.black);
    // One letter per row, with R, G, B, A and V drawn over tracks 0 to 4. The alpha letter and
    // number are skipped when alpha is hidden.
    String s = "RGBAV";
    for (int i = 0; i < 5; i++) {
      if (i != 3 || showAlpha) {
        if (i == 0) {
          g.setColor(Color.red);
        } else if (i == 1) {
          g.setColor(Color.green);
        } else if (i == 2) {
          g.setColor(Color.blue);
        } else {
          g.setColor(Color.black);
        }
        g.drawString(
          String.valueOf(s.charAt(i)),
          sliders[i][0].x - bounds.x,
          sliders[i][0].y - bounds.y - 2
        );
        g.setColor(Color.black);
        int j;
        // The value row shows colorValues[6] rather than colorValues[4], which holds hue.
        if (i == 4) {
          j = 6;
        } else {
          j = i;
        }
        g.drawString(
          String.valueOf(colorValues[j]),
          sliders[i][0].x + 20 - bounds.x,
          sliders[i][0].y - bounds.y - 2
        );
      }
    }
    // Density, hue and saturation numbers sit 30 pixels below the value track's top.
    g.drawString(
      "D " + density,
      sliders[4][0].x - 15 - bounds.x,
      sliders[4][0].y - bounds.y + 30
    );
    g.drawString(
      "H " + colorValues[4],
      sliders[4][0].x + 20 - bounds.x,
      sliders[4][0].y - bounds.y + 30
    );
    g.drawString(
      "S " + colorValues[5],
      sliders[4][0].x + 55 - bounds.x,
      sliders[4][0].y - bounds.y + 30
    );
    if (mode > 0) {
      if (mode == 1) {
        g.setColor(Color.white);
        // The marker x is the inverse of the drag mapping, 1 + pos / 5. For example, 130 draws 27
        // pixels into the track. The number beside it is drawn at fixed image coordinates.
        g.drawLine(
          firstSlider.x - bounds.x + 1 + firstSliderPos / 5,
          firstSlider.y - bounds.y,
          firstSlider.x + 1 - bounds.x + firstSliderPos / 5,
          firstSlider.y - bounds.y + firstSlider.height
        );
        g.setColor(Color.black);
        g.drawString(String.valueOf(firstSliderPos), 100, 168);
      } else if (mode == 2) {
        g.setColor(Color.white);
        g.drawLine(
          secondSlider.x - bounds.x + 1 + secondSliderPos / 5,
          secondSlider.y - bounds.y,
          secondSlider.x + 1 - bounds.x + secondSliderPos / 5,
          secondSlider.y - bounds.y + secondSlider.height
        );
        g.setColor(Color.black);
        g.drawString(String.valueOf(secondSliderPos), 100, 178);
      } else if (mode == 4) {
        g.setColor(Color.white);
        g.drawLine(
          angleSlider.x - bounds.x + 1 + angle / 5,
          angleSlider.y - bounds.y,
          angleSlider.x + 1 - bounds.x + angle / 5,
          angleSlider.y - bounds.y + angleSlider.height
        );
        // Horizontal markers sit scale pixels above the track bottom, so scaleX 10 is halfway up
        // the 20-pixel track.
        g.drawLine(
          scaleXSlider.x - bounds.x,
          scaleXSlider.y - bounds.y + scaleXSlider.height - scaleX,
          scaleXSlider.x - bounds.x + scaleXSlider.width,
          scaleXSlider.y - bounds.y + scaleXSlider.height - scaleX
        );
        g.drawLine(
          scaleYSlider.x - bounds.x,
          scaleYSlider.y - bounds.y + scaleYSlider.height - scaleY,
          scaleYSlider.x - bounds.x + scaleYSlider.width,
          scaleYSlider.y - bounds.y + scaleYSlider.height - scaleY
        );
        g.setColor(Color.black);
        // The angle is shown as -90 to 90, and the scales as 0.1 to 2.0.
        g.drawString(String.valueOf(angle - 90), 73, 177);
        g.drawString(
          String.valueOf((double) scaleX / 10),
          125,
          177
        );
        g.drawString(
          String.valueOf((double) scaleY / 10),
          175,
          177
        );
      }
    }
    g.setColor(Color.black);
    // A crosshair with 5-pixel arms drawn at the hue and saturation position.
    g.drawLine(
      hueArea.x - bounds.x + colorValues[4] - 5,
      hueArea.y - bounds.y + colorValues[5],
      hueArea.x - bounds.x + colorValues[4] + 5,
      hueArea.y - bounds.y + colorValues[5]
    );
    g.drawLine(
      hueArea.x - bounds.x + colorValues[4],
      hueArea.y - bounds.y + colorValues[5] - 5,
      hueArea.x - bounds.x + colorValues[4],
      hueArea.y - bounds.y + colorValues[5] + 5
    );
    g.setColor(Color.white);
    // Channel markers sit at 1 + value / 5. The value marker uses / 2 because its range is 0 to
    // 100.
    for (int i = 0; i < 4; i++) {
      if (i != 3 || showAlpha) {
        g.drawLine(
          sliders[i][0].x - bounds.x + 1 + colorValues[i] / 5,
          sliders[i][0].y - bounds.y,
          sliders[i][0].x + 1 - bounds.x + colorValues[i] / 5,
          sliders[i][0].y - bounds.y + sliders[i][0].height
        );
      }
    }
    g.drawLine(
      sliders[4][0].x - bounds.x + 1 + colorValues[6] / 2,
      sliders[4][0].y - bounds.y,
      sliders[4][0].x + 1 - bounds.x + colorValues[6] / 2,
      sliders[4][0].y - bounds.y + sliders[4][0].height
    );
    // density / 4 reverses dragDensity, so 100 draws at the top of the 25-pixel bar.
    g.drawLine(
      densityBar.x - bounds.x,
      densityBar.y - bounds.y + densityBar.height - density / 4,
      densityBar.x - bounds.x + densityBar.width,
      densityBar.y - bounds.y + densityBar.height - density / 4
    );
    // Drawn opaque from RGB alone. A channel outside 0 to 255 makes this Color constructor throw
    // IllegalArgumentException.
    g.setColor(new Color(colorValues[0], colorValues[1], colorValues[2]));
    g.fillRect(
      colorSwatch.x - bounds.x + 1,
      colorSwatch.y - bounds.y + 1,
      colorSwatch.width - 2,
      colorSwatch.height - 2
    );
  }

  /**
   * Must run before clicks or painting, because it creates every hit rectangle. width and
   * height hold the width and height given to the constructor, so bounds matches the size of
   * both images.
   */
  public void layout(int x, int y) {
    this.bounds = new Rectangle(x, y, this.width, this.height);
    // The body stops 34 pixels above the bottom, and the 33-pixel footer starts 33 pixels above
    // it, leaving a one-pixel gap.
    this.bodyArea = new Rectangle(
      x,
      y,
      this.width,
      this.height - 34
    );
    this.footerArea = new Rectangle(
      x,
      y + this.height - 33,
      this.width,
      33
    );
    // Sits 10 pixels in from the right edge. Its 100 by 100 size matches the 0 to 100 hue and
    // saturation range.
    this.hueArea = new Rectangle(
      x + bounds.width - 110,
      y + 6,
      100,
      100
    );
    this.colorSwatch = new Rectangle(x + 10, y + 126, 50, 25);
    this.densityBar = new Rectangle(x + 65, y + 126, 17, 25);
    // Several option rectangles overlap. Only the ones belonging to the current mode are drawn or
    // hit-tested.
    this.modeArea = new Rectangle(x + 95, y + 159, 80, 13);
    this.firstSlider = new Rectangle(x + 130, y + 159, 54, 13);
    this.leftToggle = new Rectangle(x + 10, y + 174, 30, 13);
    this.rightToggle = new Rectangle(x + 95, y + 174, 30, 13);
    this.optionArea = new Rectangle(x + 95, y + 166, 80, 15);
    this.secondSlider = new Rectangle(x + 130, y + 166, 54, 15);
    this.scaleXSlider = new Rectangle(x + 95, y + 163, 17, 20);
    this.scaleYSlider = new Rectangle(x + 145, y + 163, 17, 20);
    this.angleSlider = new Rectangle(x + 5, y + 167, 39, 13);
    // The four channel rows sit 30 pixels apart. Each track is 54 wide with a 52-pixel fill. The
    // step arrows stand in two columns to its right, with the +10 and +1 arrows on top and the -10
    // and -1 arrows below.
    for (int i = 0; i < 4; i++) {
      this.sliders[i][0] = new Rectangle(
        x + 8,
        y + 14 + 30 * i,
        54,
        17
      );
      this.sliders[i][1] = new Rectangle(
        x + 63,
        y + 9 + 30 * i,
        10,
        10
      );
      this.sliders[i][2] = new Rectangle(
        x + 63,
        y + 24 + 30 * i,
        10,
        10
      );
      this.sliders[i][3] = new Rectangle(
        x + 75,
        y + 9 + 30 * i,
        10,
        10
      );
      this.sliders[i][4] = new Rectangle(
        x + 75,
        y + 24 + 30 * i,
        10,
        10
      );
    }
    // The value row sits under the hue area, which ends 106 pixels down, with its arrows 55 and 67
    // pixels to the right of its track.
    this.sliders[4][0] = new Rectangle(
      x + bounds.width - 100,
      y + 120,
      54,
      17
    );
    this.sliders[4][1] = new Rectangle(
      x + bounds.width - 100 + 55,
      y + 115,
      10,
      10
    );
    this.sliders[4][2] = new Rectangle(
      x + bounds.width - 100 + 55,
      y + 130,
      10,
      10
    );
    this.sliders[4][3] = new Rectangle(
      x + bounds.width - 100 + 67,
      y + 115,
      10,
      10
    );
    this.sliders[4][4] = new Rectangle(
      x + bounds.width - 100 + 67,
      y + 130,
      10,
      10
    );
  }

  /**
   * Draws the mode-specific option labels and controls into g. The text comes from fixed indices
   * in messages.strings, and several baselines use fixed image coordinates.
   */
  public void paintLabels(Graphics g) {
    if ((mode == 0 || mode == 6 || mode == 7 ||
      mode == 8) && modeEnabled) {
      // Modes 6 to 8 use modeArea with a 10-point font. Mode 0 uses optionArea with a 12-point
      // font.
      if (mode == 6 || mode == 7 || mode == 8) {
        drawBevel(modeArea, 0, g);
      } else {
        drawBevel(optionArea, 0, g);
      }
      Font f;
      if (mode == 6 || mode == 7 || mode == 8) {
        f = new Font("Dialog", Font.PLAIN, 10);
      } else {
        f = new Font("Dialog", Font.PLAIN, 12);
      }
      g.setFont(f);
      g.setColor(Color.black);
      if (mode == 6 || mode == 7 || mode == 8) {
        g.drawString(messages.strings[18], 10, 168);
      } else {
        g.drawString(messages.strings[18], 10, 178);
      }
      // paintMode 0 uses string 11, modes 1 to 3 use strings 12 to 14, and modes 4 to 7 use
      // strings 52 to 55.
      String s = messages.strings[11];
      if (paintMode == 1) {
        s = messages.strings[12];
      } else if (paintMode == 2) {
        s = messages.strings[13];
      } else if (paintMode == 3) {
        s = messages.strings[14];
      } else if (paintMode == 4) {
        s = messages.strings[52];
      } else if (paintMode == 5) {
        s = messages.strings[53];
      } else if (paintMode == 6) {
        s = messages.strings[54];
      } else if (paintMode == 7) {
        s = messages.strings[55];
      }
      if (mode == 6) {
        g.drawString(
          s,
          modeArea.x - bounds.x + 5,
          modeArea.y - bounds.y + modeArea.height - 3
        );
        drawBevel(leftToggle, 10, g);
        g.setColor(Color.black);
        // A true flag draws string 17 and a false one draws string 16. The same pairing is used
        // for every toggle below.
        if (water) {
          g.drawString(
            messages.strings[17],
            leftToggle.x - bounds.x + 3,
            183
          );
        } else {
          g.drawString(
            messages.strings[16],
            leftToggle.x - bounds.x + 3,
            183
          );
        }
        g.drawString(
          messages.strings[58],
          leftToggle.x - bounds.x + leftToggle.width + 3,
          183
        );
        drawBevel(rightToggle, 10, g);
        g.setColor(Color.black);
        if (increment) {
          g.drawString(
            messages.strings[17],
            rightToggle.x - bounds.x + 3,
            183
          );
        } else {
          g.drawString(
            messages.strings[16],
            rightToggle.x - bounds.x + 3,
            183
          );
        }
        g.drawString(
          messages.strings[59],
          rightToggle.x - bounds.x + rightToggle.width + 3,
          183
        );
      } else if (mode == 7) {
        g.drawString(
          s,
          modeArea.x - bounds.x + 5,
          modeArea.y - bounds.y + modeArea.height - 3
        );
        drawBevel(leftToggle, 10, g);
        g.setColor(Color.black);
        if (airWater) {
          g.drawString(
            messages.strings[17],
            leftToggle.x - bounds.x + 3,
            183
          );
        } else {
          g.drawString(
            messages.strings[16],
            leftToggle.x - bounds.x + 3,
            183
          );
        }
        g.drawString(
          messages.strings[58],
          leftToggle.x - bounds.x + leftToggle.width + 3,
          183
        );
      } else if (mode == 8) {
        g.drawString(
          s,
          modeArea.x - bounds.x + 5,
          modeArea.y - bounds.y + modeArea.height - 3
        );
        drawBevel(leftToggle, 10, g);
        g.setColor(Color.black);
        if (antiAlias) {
          g.drawString(
            messages.strings[17],
            leftToggle.x - bounds.x + 3,
            183
          );
        } else {
          g.drawString(
            messages.strings[16],
            leftToggle.x - bounds.x + 3,
            183
          );
        }
        g.drawString(
          messages.strings[61],
          leftToggle.x - bounds.x + leftToggle.width + 3,
          183
        );
      } else {
        g.drawString(
          s,
          optionArea.x - bounds.x + 5,
          optionArea.y - bounds.y + optionArea.height - 3
        );
      }
    } else if (mode == 1) {
      drawBevel(firstSlider, 11, g);
      g.setFont(new Font("Dialog", Font.PLAIN, 10));
      g.setColor(Color.black);
      g.drawString(messages.strings[19], 10, 168);
      g.setColor(Color.black);
      // The track is filled black, and the white marker from paintControls lands on this fill.
      g.fillRect(
        firstSlider.x - bounds.x + 1,
        firstSlider.y - bounds.y + 1,
        firstSlider.width - 2,
        firstSlider.height - 2
      );
      drawBevel(leftToggle, 10, g);
      g.setColor(Color.black);
      if (allLayers) {
        g.drawString(
          messages.strings[17],
          leftToggle.x - bounds.x + 3,
          183
        );
      } else {
        g.drawString(
          messages.strings[16],
          leftToggle.x - bounds.x + 3,
          183
        );
      }
      g.drawString(
        messages.strings[57],
        leftToggle.x - bounds.x + leftToggle.width + 3,
        183
      );
    } else if (mode == 2) {
      drawBevel(secondSlider, 11, g);
      g.setFont(new Font("Dialog", Font.PLAIN, 12));
      g.setColor(Color.black);
      g.drawString(messages.strings[19], 10, 178);
      g.setColor(Color.black);
      g.fillRect(
        secondSlider.x - bounds.x + 1,
        secondSlider.y - bounds.y + 1,
        secondSlider.width - 2,
        secondSlider.height - 2
      );
    } else if (mode == 3) {
      drawBevel(optionArea, 0, g);
      g.setFont(new Font("Dialog", Font.PLAIN, 12));
      g.setColor(Color.black);
      g.drawString(messages.strings[20], 10, 178);
      String t = messages.strings[21];
      if (eraseMode == 1) {
        t = messages.strings[22];
      }
      g.drawString(
        t,
        optionArea.x - bounds.x + 5,
        optionArea.y - bounds.y + optionArea.height - 3
      );
    } else if (mode == 4) {
      // The three mode-4 tracks get bevels and black fills. paintControls later draws their white
      // markers and numbers.
      drawBevel(scaleXSlider, 11, g);
      drawBevel(scaleYSlider, 11, g);
      drawBevel(angleSlider, 11, g);
      g.setColor(Color.black);
      g.fillRect(
        scaleXSlider.x - bounds.x + 1,
        scaleXSlider.y - bounds.y + 1,
        scaleXSlider.width - 2,
        scaleXSlider.height - 2
      );
      g.fillRect(
        scaleYSlider.x - bounds.x + 1,
        scaleYSlider.y - bounds.y + 1,
        scaleYSlider.width - 2,
        scaleYSlider.height - 2
      );
      g.fillRect(
        angleSlider.x - bounds.x + 1,
        angleSlider.y - bounds.y + 1,
        angleSlider.width - 2,
        angleSlider.height - 2
      );
      g.setFont(new Font("Dialog", Font.PLAIN, 12));
      g.setColor(Color.black);
      g.drawString(messages.strings[23], 45, 177);
      g.drawString(messages.strings[24], scaleXSlider.x - bounds.x + 18, 177);
      g.drawString(messages.strings[25], scaleYSlider.x - bounds.x + 18, 177);
    } else if (mode == 5) {
      drawBevel(optionArea, 0, g);
      g.setFont(new Font("Dialog", Font.PLAIN, 12));
      g.setColor(Color.black);
      g.drawString(messages.strings[26], 10, 178);
      String t = messages.strings[27];
      // curveType 1 selects string 28 and any other value selects string 27.
      if (curveType == 1) {
        t = messages.strings[28];
      }
      g.drawString(
        t,
        optionArea.x - bounds.x + 10,
        optionArea.y - bounds.y + optionArea.height - 3
      );
    }
  }

  /**
   * Needs layout to have run, because it reads bounds, hueArea and every slider rectangle. It
   * draws only what does not change with the color.
   */
  public void renderBackBuffer() {
    backGraphics.setColor(background);
    backGraphics.fillRect(0, 0, bounds.width, bounds.height);
    drawBevel(bodyArea, 0, backGraphics);
    drawBevel(footerArea, 0, backGraphics);
    // Frames the hue area one pixel out on every side. The bevel is drawn after the gradient so it
    // stays visible around it.
    swatchArea = new Rectangle(hueArea.x - 1, hueArea.y - 1, 102, 102);
    drawBevel(colorSwatch, 11, backGraphics);
    drawBevel(densityBar, 11, backGraphics);
    // Draws 101 by 101 single pixels, with hue by column and saturation by row, both at full
    // brightness. This covers offsets 0 to 100, matching the inclusive range of pickHueSaturation.
    for (int i = 0; i <= 100; i++) {
      for (int j = 100; j >= 0; j--) {
        backGraphics.setColor(
          new Color(
            Color.HSBtoRGB(
              (float) i / 100,
              (float) j / 100,
              1.0f
            )
          )
        );
        backGraphics.drawLine(
          hueArea.x - bounds.x + i,
          hueArea.y - bounds.y + j,
          hueArea.x - bounds.x + i,
          hueArea.y - bounds.y + j
        );
      }
    }
    drawBevel(swatchArea, 11, backGraphics);
    for (int i = 0; i < 5; i++) {
      if (i != 3 || showAlpha) {
        drawBevel(sliders[i][0], 11, backGraphics);
        drawArrow(sliders[i][1], 0, backGraphics);
        drawArrow(sliders[i][2], 1, backGraphics);
        drawArrow(sliders[i][3], 0, backGraphics);
        drawArrow(sliders[i][4], 1, backGraphics);
      }
    }
    // i from 0 to 51 gives 52 columns, filling the 52-pixel track interior, and 5 * i runs from 0
    // to 255. Red, green and blue ramps always draw. Alpha draws only when shown, and value uses
    // the same gray ramp.
    for (int i = 0; i <= 51; i++) {
      for (int j = 0; j < 3; j++) {
        if (j == 0) {
          backGraphics.setColor(new Color(5 * i, 0, 0));
        } else if (j == 1) {
          backGraphics.setColor(new Color(0, 5 * i, 0));
        } else {
          backGraphics.setColor(new Color(0, 0, 5 * i));
        }
        backGraphics.drawLine(
          sliders[j][0].x - bounds.x + i + 1,
          sliders[j][0].y - bounds.y + 1,
          sliders[j][0].x - bounds.x + i + 1,
          sliders[j][0].y - bounds.y + sliders[j][0].height - 2
        );
      }
      if (showAlpha) {
        backGraphics.setColor(
          new Color(
            5 * i,
            5 * i,
            5 * i
          )
        );
        backGraphics.drawLine(
          sliders[3][0].x - bounds.x + i + 1,
          sliders[3][0].y - bounds.y + 1,
          sliders[3][0].x - bounds.x + i + 1,
          sliders[3][0].y - bounds.y +
            sliders[3][0].height - 2
        );
      }
      backGraphics.setColor(
        new Color(5 * i, 5 * i, 5 * i)
      );
      backGraphics.drawLine(
        sliders[4][0].x - bounds.x + i + 1,
        sliders[4][0].y - bounds.y + 1,
        sliders[4][0].x - bounds.x + i + 1,
        sliders[4][0].y - bounds.y +
          sliders[4][0].height - 2
      );
    }
    // 23 rows fill the bar's inner height, 25 minus 2, as a gray ramp from 0 to 220.
    for (int i = 0; i <= 22; i++) {
      backGraphics.setColor(new Color(10 * i, 10 * i, 10 * i));
      backGraphics.drawLine(
        densityBar.x - bounds.x + 1,
        densityBar.y - bounds.y + 1 + i,
        densityBar.x - bounds.x +
          densityBar.width - 2,
        densityBar.y - bounds.y + 1 + i
      );
    }
    // Copies the result into image straight away, so the static panel appears even before
    // paintBuffered runs.
    this.graphics.drawImage(this.backBuffer, 0, 0, null);
  }
}
