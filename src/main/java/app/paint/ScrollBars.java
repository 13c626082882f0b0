/*
 * Computes and draws a vertical and a horizontal scrollbar for a viewport that shows part of a
 * larger content area, and turns thumb drags back into viewport offsets. layout sets every track
 * and thumb from the frame, viewport and content sizes, and the drawing, hit tests and moves all
 * read that state, so layout has to run first. The move methods shift a thumb, clamp it to its
 * track and write the matching offset back into the caller's viewport.
 */
package app.paint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class ScrollBars extends OffscreenCanvas {
    Rectangle verticalTrack;
    Rectangle horizontalTrack;
    Rectangle verticalThumb;
    Rectangle horizontalThumb;
    boolean verticalVisible;
    boolean horizontalVisible;

    /**
     * The three colors are rebuilt from their RGB values, so later changes to the caller's Color
     * objects do not reach the bars.
     */
    public ScrollBars(Color light, Color dark, Color border) {
        verticalTrack = new Rectangle();
        horizontalTrack = new Rectangle();
        verticalThumb = new Rectangle();
        horizontalThumb = new Rectangle();
        lightColor = new Color(light.getRGB());
        darkColor = new Color(dark.getRGB());
        borderColor = new Color(border.getRGB());
        bounds = new Rectangle(0, 0, 0, 0);
        setVerticalVisible(true);
        setHorizontalVisible(true);
    }

    public void setVerticalVisible(boolean visible) {
        verticalVisible = visible;
    }

    public void setHorizontalVisible(boolean visible) {
        horizontalVisible = visible;
    }

    /**
     * Tracks sit 5 px to the right of and below the frame. Each thumb's length is the track length
     * times viewport over content, at least 10. With a 400 track, a 200 viewport and 800 content,
     * the thumb is 100, and viewport.y 300 puts it (400-100)*300/600 = 150 down the track. A
     * content size of 0 makes the division throw.
     */
    public void layout(Rectangle frame, Rectangle viewport, int contentWidth, int contentHeight, int scrollbarThickness) {
        verticalTrack.height = frame.height;
        verticalTrack.width = scrollbarThickness;
        horizontalTrack.width = frame.width;
        horizontalTrack.height = scrollbarThickness;
        verticalThumb.width = scrollbarThickness - 1;
        verticalThumb.height = verticalTrack.height * viewport.height / contentHeight < 10 ? 10 : verticalTrack.height * viewport.height / contentHeight;
        horizontalThumb.height = scrollbarThickness - 1;
        horizontalThumb.width = horizontalTrack.width * viewport.width / contentWidth < 10 ? 10 : horizontalTrack.width * viewport.width / contentWidth;
        verticalTrack.x = frame.x + frame.width + 5;
        verticalTrack.y = frame.y;
        horizontalTrack.x = frame.x;
        horizontalTrack.y = frame.y + frame.height + 5;
        verticalThumb.x = verticalTrack.x + 1;
        // When the content equals the viewport, the thumb is pinned to the track start, which
        // avoids a zero divisor.
        verticalThumb.y = contentHeight == viewport.height ? verticalTrack.y : verticalTrack.y + (verticalTrack.height - verticalThumb.height) * viewport.y / (contentHeight - viewport.height);
        horizontalThumb.x = contentWidth == viewport.width ? horizontalTrack.x : horizontalTrack.x + (horizontalTrack.width - horizontalThumb.width) * viewport.x / (contentWidth - viewport.width);
        horizontalThumb.y = horizontalTrack.y + 1;
    }

    /**
     * Draws each visible track, fills the track parts before and after the thumb with the border
     * color, then draws the thumb on top, all on the caller's Graphics.
     */
    public void drawBars(Graphics g) {
        if (verticalVisible) {
            drawBevel(verticalTrack, 11, g);
            g.setColor(borderColor);
            g.fillRect(verticalTrack.x, verticalTrack.y, verticalTrack.width, verticalThumb.y - verticalTrack.y);
            g.fillRect(verticalTrack.x, verticalThumb.y + verticalThumb.height, verticalTrack.width, (verticalTrack.y + verticalTrack.height) - verticalThumb.y - verticalThumb.height);
            drawBevel(verticalThumb, 0, g);
        }
        if (horizontalVisible) {
            drawBevel(horizontalTrack, 11, g);
            g.setColor(borderColor);
            g.fillRect(horizontalTrack.x, horizontalTrack.y, horizontalThumb.x - horizontalTrack.x, horizontalTrack.height);
            g.fillRect(horizontalThumb.x + horizontalThumb.width, horizontalTrack.y, (horizontalTrack.x + horizontalTrack.width) - horizontalThumb.x - horizontalThumb.width, horizontalTrack.height);
            drawBevel(horizontalThumb, 0, g);
        }
    }

    public boolean isOverVerticalThumb(Point point) {
        // True for any point inside the visible track, not just the thumb.
        return verticalVisible && verticalTrack.contains(point);
    }

    public boolean isOverHorizontalThumb(Point point) {
        return horizontalVisible && horizontalTrack.contains(point);
    }

    /**
     * Moves the thumb by dy, clamps it inside the track and maps its position back to viewport.y,
     * reversing layout's mapping. The thumb at 150 in the example above gives 150*600/300 = 300.
     * The same viewport object is changed and returned.
     */
    public Rectangle moveVerticalThumb(int dy, Rectangle viewport, int contentHeight) {
        verticalThumb.y += dy;
        if (verticalThumb.y < verticalTrack.y) {
            verticalThumb.y = verticalTrack.y;
        } else if (verticalThumb.y > verticalTrack.y + verticalTrack.height - verticalThumb.height) {
            verticalThumb.y = (verticalTrack.y + verticalTrack.height) - verticalThumb.height;
        }
        // When the thumb fills the whole track, the offset is 0, which avoids a zero divisor.
        viewport.y = verticalTrack.height == verticalThumb.height ? 0 : ((verticalThumb.y - verticalTrack.y) * (contentHeight - viewport.height)) / (verticalTrack.height - verticalThumb.height);
        return viewport;
    }

    public Rectangle moveHorizontalThumb(int dx, Rectangle viewport, int contentWidth) {
        horizontalThumb.x += dx;
        if (horizontalThumb.x < horizontalTrack.x) {
            horizontalThumb.x = horizontalTrack.x;
        } else if (horizontalThumb.x > horizontalTrack.x + horizontalTrack.width - horizontalThumb.width) {
            horizontalThumb.x = (horizontalTrack.x + horizontalTrack.width) - horizontalThumb.width;
        }
        // Same mapping as the vertical case, applied to x and width.
        viewport.x = horizontalTrack.width == horizontalThumb.width ? 0 : ((horizontalThumb.x - horizontalTrack.x) * (contentWidth - viewport.width)) / (horizontalTrack.width - horizontalThumb.width);
        return viewport;
    }
}
