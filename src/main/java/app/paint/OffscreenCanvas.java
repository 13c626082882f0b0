/*
 * Wraps an offscreen Image and its Graphics and draws bevel frames and filled arrow triangles into
 * it. Rectangles are given in the same space as bounds and moved into image space by subtracting
 * bounds' origin. paint then copies the image to the screen at bounds. bounds, image and graphics
 * must be non-null before any of these methods run.
 */
package app.paint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class OffscreenCanvas {
    Rectangle bounds;
    Image image;
    Graphics graphics;
    Color lightColor;
    Color darkColor;
    Color borderColor;
    int width;
    int height;
    int cellHeight;
    int rowCount;
    int columnCount;
    int style;
    StringTable messages;

    /**
     * Disposes the offscreen Graphics and flushes the image. Drawing with a null graphics argument
     * fails after this.
     */
    protected void finalize() {
        this.graphics.dispose();
        this.image.flush();
    }

    public void paint(Graphics graphics) {
        graphics.drawImage(this.image, this.bounds.x, this.bounds.y, null);
    }

    /**
     * Replaces the text table and does no redraw.
     */
    public void setMessages(StringTable messages) {
        this.messages = messages;
    }

    /**
     * A null graphics argument falls back to the offscreen Graphics. With bounds at (100,50), a
     * rect at (110,60,20,10) is drawn from (10,10) to (29,19) in the image.
     */
    public void drawBevel(Rectangle rect, int direction, Graphics graphics) {
        if (graphics == null) {
            graphics = this.graphics;
        }
        // Directions 0 and 10 draw the top and left edges in darkColor and the bottom and right
        // edges in borderColor. 1 and 11 swap them, and other values keep the current color.
        if (direction == 0 || direction == 10) {
            graphics.setColor(this.darkColor);
        } else if (direction == 1 || direction == 11) {
            graphics.setColor(this.borderColor);
        }
        // top edge
        graphics.drawLine(rect.x - this.bounds.x, rect.y - this.bounds.y,
                rect.x - this.bounds.x + rect.width - 1, rect.y - this.bounds.y);
        // left edge
        graphics.drawLine(rect.x - this.bounds.x, rect.y - this.bounds.y,
                rect.x - this.bounds.x, rect.y - this.bounds.y + rect.height - 1);

        if (direction == 0 || direction == 10) {
            graphics.setColor(this.borderColor);
        } else if (direction == 1 || direction == 11) {
            graphics.setColor(this.darkColor);
        }
        // bottom edge
        graphics.drawLine(rect.x - this.bounds.x, rect.y - this.bounds.y + rect.height - 1,
                rect.x - this.bounds.x + rect.width - 1, rect.y - this.bounds.y + rect.height - 1);
        // right edge
        graphics.drawLine(rect.x - this.bounds.x + rect.width - 1, rect.y - this.bounds.y + rect.height - 1,
                rect.x - this.bounds.x + rect.width - 1, rect.y - this.bounds.y);

        // Only directions below 10 fill the inside, with lightColor for 0 and borderColor
        // otherwise.
        if (direction < 10) {
            if (direction == 0) {
                graphics.setColor(this.lightColor);
            } else {
                graphics.setColor(this.borderColor);
            }
            graphics.fillRect(rect.x - this.bounds.x + 1, rect.y - this.bounds.y + 1,
                    rect.width - 2, rect.height - 2);
        }
    }

    /**
     * Uses the same point layout as LayerStack.drawTriangle, in image space: 0 points up, 1 down,
     * 2 right and 3 left. Other values collapse all three points onto the corner.
     */
    public void drawArrow(Rectangle rect, int direction, Graphics graphics) {
        if (graphics == null) {
            graphics = this.graphics;
        }
        int[] xPoints = new int[3];
        int[] yPoints = new int[3];
        xPoints[0] = rect.x - this.bounds.x;
        yPoints[0] = rect.y - this.bounds.y;
        xPoints[1] = rect.x - this.bounds.x;
        yPoints[1] = rect.y - this.bounds.y;
        xPoints[2] = rect.x - this.bounds.x;
        yPoints[2] = rect.y - this.bounds.y;
        switch (direction) {
            case 0:
                yPoints[0] += rect.height;
                xPoints[1] += rect.width;
                yPoints[1] += rect.height;
                xPoints[2] += rect.width / 2;
                break;
            case 1:
                xPoints[1] += rect.width;
                xPoints[2] += rect.width / 2;
                yPoints[2] += rect.height;
                break;
            case 2:
                yPoints[1] += rect.height;
                xPoints[2] += rect.width;
                yPoints[2] += rect.height / 2;
                break;
            case 3:
                xPoints[0] += rect.width;
                xPoints[1] += rect.width;
                yPoints[1] += rect.height;
                yPoints[2] += rect.height / 2;
                break;
        }
        graphics.setColor(Color.black);
        graphics.fillPolygon(xPoints, yPoints, 3);
    }
}
