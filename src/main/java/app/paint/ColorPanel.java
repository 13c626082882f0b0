/*
 * Draws a small control panel into its own offscreen image: a 50-row grey ramp, two arrow buttons
 * and two captioned boxes, all placed by setPosition relative to a screen origin. render paints
 * into the panel's image, using coordinates made local by subtracting bounds. drawLevel instead
 * draws straight onto a caller's Graphics in screen coordinates to mark a level on the ramp.
 * hitTest maps a screen point to one of these areas by index.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class ColorPanel extends OffscreenCanvas {
    Image sourceImage;
    Rectangle gradientRect;
    Rectangle firstButton;
    Rectangle secondButton;
    Rectangle firstLabelRect;
    Rectangle secondLabelRect;
    int slots;

    /**
     * The area rectangles start empty and get real sizes only in setPosition. AWT's createImage
     * returns null for a component that is not yet displayable, so the component must be showing
     * before this runs.
     */
    public ColorPanel(Component component, int width, int height, int style, Color bg, Color fore, Color border, Image sourceImage) {
        this.width = width;
        this.height = height;
        this.style = style;
        this.sourceImage = sourceImage;
        gradientRect = new Rectangle();
        firstButton = new Rectangle();
        secondButton = new Rectangle();
        firstLabelRect = new Rectangle();
        secondLabelRect = new Rectangle();
        image = component.createImage(this.width, this.height);
        graphics = image.getGraphics();
        lightColor = bg;
        darkColor = fore;
        borderColor = border;
    }

    @Override
    public void finalize() {
        graphics.dispose();
        image.flush();
        sourceImage.flush();
    }

    // Returns the index of the area under the point, 5 for the panel background, -1 outside
    public int hitTest(Point p) {
        // Areas are tested in order and the first match wins, so any overlap goes to the lower
        // index.
        if (!bounds.contains(p)) {
            return -1;
        }
        if (gradientRect.contains(p)) {
            return 0;
        }
        if (firstButton.contains(p)) {
            return 1;
        }
        if (secondButton.contains(p)) {
            return 2;
        }
        if (firstLabelRect.contains(p)) {
            return 3;
        }
        if (secondLabelRect.contains(p)) {
            return 4;
        }
        return 5;
    }

    /**
     * Each area is placed from x and y and scaled by width; with width 160 the gradient starts
     * 10 px in and is 20 wide, the buttons start at 40, and the labels at 80 with width 68. This
     * must run before hitTest and render use the areas.
     */
    public void setPosition(int x, int y) {
        bounds = new Rectangle(x, y, width, height);
        gradientRect = new Rectangle(x + (width / 16), y + 2, width / 8, 50);
        firstButton = new Rectangle(x + (width / 4), y + 5, 15, 10);
        secondButton = new Rectangle(x + (width / 4), y + 5 + 15 + 5, 15, 10);
        // The two caption boxes sit height/8+10 and height/2+5 below y; with height 80 that is 20
        // and 45.
        firstLabelRect = new Rectangle(x + (width / 2), y + (height / 8) + 10, (width * 3) / 7, 15);
        secondLabelRect = new Rectangle(x + (width / 2), y + ((height * 2) / 4) + 5, (width * 3) / 7, 15);
    }

    public void render() {
        drawBevel(bounds, 0, null);
        drawBevel(gradientRect, 11, null);
        drawArrow(firstButton, 0, null);
        drawArrow(secondButton, 1, null);
        drawBevel(firstLabelRect, 0, null);
        drawBevel(secondLabelRect, 0, null);
        graphics.setFont(new Font("Dialog", Font.BOLD, 10));
        graphics.setColor(Color.black);
        graphics.drawString(messages.strings[38], (firstLabelRect.x - bounds.x) + 2, (firstLabelRect.y - bounds.y) + firstLabelRect.height - 3);
        graphics.drawString(messages.strings[39], (secondLabelRect.x - bounds.x) + 2, (secondLabelRect.y - bounds.y) + secondLabelRect.height - 3);
        // Row i gets grey 5.1*i, truncated, so row 0 is black and row 49 is 249. The ramp runs
        // from dark at the top to near white at the bottom, one pixel inside its frame.
        for (int i = 0; i < 50; i++) {
            graphics.setColor(new Color((int) (5.1 * i), (int) (5.1 * i), (int) (5.1 * i)));
            graphics.drawLine((gradientRect.x - bounds.x) + 1, ((gradientRect.y - bounds.y) + i) + 1, ((gradientRect.x - bounds.x) + gradientRect.width) - 2, ((gradientRect.y - bounds.y) + i) + 1);
        }
    }

    public void drawLevel(float level, Graphics graphics) {
        graphics.setColor(Color.white);
        // The level maps upward from the ramp's bottom edge. Level 0.5 with the ramp at y 2 draws
        // at 2+50-25 = 27, and the percent text sits 12 px below the ramp.
        graphics.drawLine(gradientRect.x, (gradientRect.y + 50) - ((int) (50 * level)), gradientRect.x + gradientRect.width, (gradientRect.y + 50) - ((int) (50 * level)));
        graphics.setFont(new Font("Dialog", Font.BOLD, 9));
        graphics.setColor(Color.black);
        graphics.drawString((int) (level * 100) + "%", gradientRect.x, (gradientRect.y + 50) + 12);
    }
}
