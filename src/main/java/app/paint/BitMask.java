/*
 * Keeps one byte of flag bits per pixel of a width×height area, stored row-major at index x +
 * y*width, where bit 0x01 marks a selected pixel and a Rectangle tracks the selection's extent.
 * The apply methods set or clear bit 0x01 over a rectangle, polygon or point, and they grow the
 * bounds only when setting. Bit 0x04 serves as a saved copy: syncBit2WithBit0 stores the selection
 * there, and recalculateBounds rebuilds bit 0x01 and tight bounds from it. translate instead
 * rebuilds bit 0x01 from bit 0x02, shifted by an offset.
 */
package app.paint;

import java.awt.Polygon;
import java.awt.Rectangle;

public class BitMask {
    int width;
    int height;
    /**
     * The apply methods only grow it, so after pixels are cleared it can be larger than the
     * selection until a recalculate method runs.
     */
    Rectangle bounds;
    int value;
    /**
     * Changed only by allocate, the recalculate methods and translate, which can only clear it;
     * clearSelection and the apply methods leave it as it is.
     */
    boolean hasBounds;
    boolean enabled;
    byte[] bits;
    
    public BitMask(int width, int height) {
        allocate(width, height);
    }
    protected void finalize() {
        bits = null;
    }
    /**
     * Replaces the array, so every flag and the bounds are reset; value returns to 0 and the mask
     * is enabled again.
     */
    public void allocate(int width, int height) {
        this.width = width;
        this.height = height;
        this.value = 0;
        this.enabled = true;
        this.bounds = new Rectangle();
        this.hasBounds = false;
        bits = new byte[this.width*this.height];
        int x, y;
        for(x = 0; x < this.width; x++)
            for(y = 0; y < this.height; y++)
                bits[x+y*this.width] = 0;
        clearSelection();
    }
    public void disable() { this.enabled = false; }
    public void enable() { this.enabled = true; }
    public void setValue(int v) { this.value = v; }
    public int getValue() { return this.value; }
    public void clearSelection() {
        int x, y;
        for(x = 0; x < width; x++)
            for(y = 0; y < height; y++)
                bits[x+y*width] = (byte)( bits[x+y*width] & 0xFE );
        bounds.setBounds(0, 0, 0, 0);
    }
    // copies the selection bit (0x01) into bit 0x04
    public void syncBit2WithBit0() {
        for(int x = 0; x < width; x++)
            for(int y = 0; y < height; y++)
                if((byte)((bits[x+(width*y)]) & (0x01)) == 1)
                    bits[x+(width*y)] = (byte)((bits[x+(width*y)]) | (0x04));
                else
                    bits[x+(width*y)] = (byte)((bits[x+(width*y)]) & (0xFB));
    }
    /**
     * Rebuilds the selection from bit 0x04 and fits the bounds to it. After syncBit2WithBit0 this
     * keeps the selection and only shrinks the bounds: selected pixels (2,5) and (4,3) give x 2, y
     * 3, width 3, height 3.
     */
    public void recalculateBounds() {
        boolean isFirst = true;
        int minx = 0;
        int miny = 0;
        int maxx = 0;
        int maxy = 0;
        for(int x = 0; x < width; x++) {
            for(int y = 0; y < height; y++) {
                if(((bits[x+(y*width)] & 0x04) >> 2) == 0x01) {
                    if(isFirst == true) {
                        minx = x;
                        maxx = x;
                        miny = y;
                        maxy = y;
                    } else {
                        if(x < minx)
                            minx = x;
                        else if(x > maxx)
                            maxx = x;
                        if(y < miny)
                            miny = y;
                        else if(y > maxy)
                            maxy = y;
                    }
                    isFirst = false;
                    bits[x+(y*width)] = (byte)(bits[x+(y*width)] | 0x01);
                } else
                   bits[x+(y*width)] = (byte)(bits[x+(y*width)] & 0xFE); 
            }
        }
        // When no pixel is found, hasBounds turns false and bounds keeps its old value.
        if(isFirst == true) {
            // XXX nothing set give up
            this.hasBounds = false;
        } else {
            this.hasBounds = true;
            bounds.setBounds(new Rectangle(minx, miny, maxx-minx+1, maxy-miny+1));
        }
    }
    /**
     * Inverts the selection, reading bit 0x01 rather than bit 0x04: unselected pixels become
     * selected, selected ones are cleared, and the bounds fit the new selection.
     */
    public void recalculateInvertedBounds() {
        boolean isFirst = true;
        int minx = 0;
        int miny = 0;
        int maxx = 0;
        int maxy = 0;
        for(int x = 0; x < width; x++) {
            for(int y = 0; y < height; y++) {
                if((byte)(bits[x+(y*width)] & 0x01) == 0) {
                    if(isFirst == true) {
                        minx = x;
                        maxx = x;
                        miny = y;
                        maxy = y;
                    } else {
                        if(x < minx)
                            minx = x;
                        else if(x > maxx)
                            maxx = x;
                        if(y < miny)
                            miny = y;
                        else if(y > maxy)
                            maxy = y;
                    }
                    isFirst = false;
                    bits[x+(y*width)] = (byte)(bits[x+(y*width)] | 0x01);
                } else
                   bits[x+(y*width)] = (byte)(bits[x+(y*width)] & 0xFE); 
            }
        }
        if(isFirst == true) {
            // XXX nothing set give up
            this.hasBounds = false;
        } else {
            this.hasBounds = true;
            bounds.setBounds(new Rectangle(minx, miny, maxx-minx+1, maxy-miny+1));
        }
    }
    /**
     * opt 0 sets bit 0x01 and any other opt clears it, over the rectangle including its far edges.
     * For example, r at (2,3) with width 4 and height 1 covers x 2..6 and y 3..4. Nothing is
     * clipped, so those pixels must lie inside the mask.
     */
    public void applyRectangle(Rectangle r, int opt) {
        Rectangle covered = new Rectangle(r.x, r.y, r.width+1, r.height+1);
        for(int y = covered.y; y < covered.y+covered.height; y++) {
            for(int x = covered.x; x < covered.x+covered.width; x++) {
                if(opt == 0)
                    bits[x+(y*width)] = (byte)(bits[x+(y*width)] | 0x01);
                else
                    bits[x+(y*width)] = (byte)(bits[x+(y*width)] & 0xFE);
            }
        }
        // An empty bounds is replaced rather than unioned, so the union does not stretch to the
        // origin.
        if(opt == 0) {
            if(bounds.isEmpty() == true)
                bounds.setBounds(covered);
            else
                bounds.add(covered);
        }
    }
    /**
     * Calls Polygon.contains for every pixel of the mask, so the cost is width×height whatever the
     * polygon's size. The bounds take the polygon's whole bounding box, even past the mask's edge.
     */
    public void applyPolygon(Polygon p, int opt) {
        int i, j;
        for(i = 0; i < width; i++) {
            for(j = 0; j < height; j++) {
                if(p.contains(i, j) == true) {
                    if(opt == 0)
                        bits[i+(j*width)] = (byte)(bits[i+(j*width)] | 0x01);
                    else
                        bits[i+(j*width)] = (byte)(bits[i+(j*width)] & 0xFE);
                }
            }
        }
        if(opt == 0) {
            if(bounds.isEmpty() == true)
                bounds.setBounds(p.getBounds());
            else
                bounds.add(p.getBounds());
        }
    }
    public void applyPoint(int x, int y, int opt) {
        if(opt == 0)
            bits[x+(y*width)] = (byte)(bits[x+(y*width)] | 0x01);
        else
            bits[x+(y*width)] = (byte)(bits[x+(y*width)] & 0xFE);
        if(opt == 0) {
            if(bounds.isEmpty() == true)
                bounds.setBounds(x, y, 1, 1);
            else
                bounds.add(x, y);
        }
    }
    /**
     * Bit 0x01 at (i, j) is taken from bit 0x02 at (i-dx, j-dy), so the layer held in bit 0x02
     * appears shifted. With dx 3, pixel 5 copies pixel 2 and pixels 0..2 are cleared.
     */
    public void translate(int dx, int dy) {
        int i, j;
        boolean nothingSet = true;
        for(i = 0; i < width; i++) {
            for(j = 0; j < height; j++) {
                if((dx <= i) && (width+dx > i) &&
                (dy <= j) && (height+dy > j)) {
                    if(((bits[(i-dx)+(j-dy)*width] & 0x02) >> 1) == 0x01)
                        bits[i+(j*width)] = (byte)(bits[i+(j*width)] | 0x01);
                    else
                        bits[i+(j*width)] = (byte)(bits[i+(j*width)] & 0xFE);
                    if((byte)(bits[i+(j*width)] & 0x01) == 1)
                        nothingSet = false;
                } else
                    bits[i+(j*width)] = (byte)(bits[i+(j*width)] & 0xFE);
            }
        }
        // Only the bounds origin moves, clamped to 0..width and 0..height; its size is kept.
        bounds.x += dx;
        if(bounds.x < 0)
            bounds.x = 0;
        else if(bounds.x > width)
            bounds.x = width;
        bounds.y += dy;
        if(bounds.y < 0)
            bounds.y = 0;
        else if(bounds.y > height)
            bounds.y = height;
        if(nothingSet == true)
            this.hasBounds = false;
    }
    /**
     * Coordinates outside the mask read as unselected instead of indexing past the array.
     */
    public boolean isSet(int x, int y) {
        if((x >= 0) && (x < this.width) &&
        (y >= 0) && (y < this.height))
            return ((byte)(bits[x+y*width] & 0x01) == 1);
        return false;
    }
    /**
     * Returns the mask's own Rectangle, so a caller that changes it changes the mask's bounds.
     */
    public Rectangle getBounds() { return bounds; } 
}
