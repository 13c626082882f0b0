/*
 * Keeps an ordered stack of paint layers, where index i of `buffers` holds a layer's pixels and
 * index i of `layers` holds the ToolPanel row that controls it, plus a ColorPanel toolbar above
 * the rows. A composite image is rebuilt from the active layers pixel by pixel, through
 * refreshAll, refreshVisible or refreshRegion. The stack operations (add, insert, remove, move,
 * merge) update both vectors together with layerCount and selected. layoutRows creates topHandle
 * and bottomHandle, so it must run before paint or handleClick reads them. handleClick turns a
 * click into a numeric code, and applyEdit replays an UndoRecord forward or back using the same
 * stack operations.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

public class LayerStack {
    /**
     * Text table handed to the toolbar and to every ToolPanel created here.
     */
    StringTable messages;
    /**
     * Layer count that the stack operations keep in step with layers.size(); blendPixel and
     * colorAt loop over it.
     */
    int layerCount;
    /**
     * Index of the current layer in both vectors, read by selectedBuffer, dragHandle and
     * paintToolbar.
     */
    int selected;
    /**
     * One ToolPanel per layer, kept index-aligned with buffers.
     */
    Vector layers;
    Vector buffers;
    /**
     * Toolbar whose hitTest codes 0 to 4 are dispatched in handleClick.
     */
    ColorPanel toolbar;
    Component parent;
    /**
     * The toolbar and both scroll handles are twice this width.
     */
    int cellSize;
    /**
     * Vertical step between rows: topOffset plus padding, so topOffset 12 gives 32.
     */
    int rowHeight;
    /**
     * Offset from originY down to the first row. It starts equal to rowHeight.
     */
    int contentTop;
    int originX;
    int originY;
    int style;
    Color lightColor;
    Color darkColor;
    Color accentColor;
    /**
     * Fills the strip below the last row on the first paint after a removal or merge.
     */
    Color flushColor;
    Image iconSheet;
    /**
     * Set by removeLayer and mergeDown and cleared by paint once the freed row has been filled.
     */
    boolean dirty;
    boolean busy;
    boolean hasModeRow;
    boolean allowGuide;
    /**
     * Kept below layerCount by removeLayer and set to the merged index by applyEdit type 6.
     */
    int cursor;
    int width;
    int height;
    int padding;
    /**
     * refreshVisible and refreshRegion recompute only the pixels where this map's alpha is
     * nonzero.
     */
    AlphaMap alphaMap;
    Rectangle topHandle;
    Rectangle bottomHandle;
    /**
     * First row index shown while rows are scrolled. lastVisible is the last one shown.
     */
    int scrollOffset;
    int lastVisible;
    /**
     * True when every row fits, in which case the scroll handles are neither drawn nor clickable.
     */
    boolean allVisible;
    /**
     * Set when a handle is clicked and cleared by scrollUp or scrollDown. paint draws a set handle
     * with frame state 1.
     */
    boolean topHovered;
    boolean bottomHovered;
    /**
     * In the constructor and in reset this is one pixel row taller than the layers.
     */
    ImageBuffer composite;

    /**
     * Starts with a single layer of width by height and its panel, then builds the toolbar with
     * double-width cells at contentTop.
     */
    public LayerStack(Component parent, int width, int height, int cellSize, int topOffset, int style,
                      Color lightColor, Color darkColor, Color accentColor, Color flushColor,
                      Image iconSheet, boolean hasModeRow, boolean allowGuide, StringTable messages) {
        this.messages = messages;
        this.hasModeRow = hasModeRow;
        this.allowGuide = allowGuide;
        this.padding = 20;
        this.cellSize = cellSize;
        this.rowHeight = topOffset + this.padding;
        this.contentTop = this.rowHeight;
        this.style = style;
        this.lightColor = lightColor;
        this.darkColor = darkColor;
        this.accentColor = accentColor;
        this.flushColor = flushColor;
        this.iconSheet = iconSheet;
        this.width = width;
        this.height = height;
        this.parent = parent;
        this.cursor = 0;
        this.dirty = false;
        this.topHovered = false;
        this.bottomHovered = false;
        this.busy = false;
        this.scrollOffset = 0;
        this.lastVisible = 0;
        this.allVisible = true;

        // Filled before any layer is blended, so the composite has defined pixels before the first
        // refresh.
        this.composite = new ImageBuffer(this.width, this.height + 1);
        this.composite.fill();
        this.layerCount = 1;
        this.selected = 0;

        this.layers = new Vector();
        this.buffers = new Vector();

        ImageBuffer layer = new ImageBuffer(this.width, this.height);
        ToolPanel panel = new ToolPanel(this.parent, this.cellSize, this.rowHeight,
                this.style, this.lightColor, this.darkColor, this.accentColor,
                this.iconSheet, layer, this.hasModeRow, this.allowGuide, messages);
        this.layers.addElement(panel);
        this.buffers.addElement(layer);

        this.toolbar = new ColorPanel(this.parent, this.cellSize * 2, this.contentTop,
                this.style, this.lightColor, this.darkColor, this.accentColor, this.iconSheet);
        this.toolbar.setMessages(messages);
    }

    /**
     * Brings the stack back to one layer, rebuilds the composite, resets that layer's panel and
     * whitens its pixels.
     */
    public void reset() {
        int i = this.layerCount;
        if (i > 1) {
            // Always removes index 0 and stops at one layer. With 3 layers, two passes remove
            // indices 0 and then 0 again, so the former index 2 is kept.
            for (int j = 0; j < i; j++) {
                if (this.layerCount > 1) {
                    this.removeLayer(0);
                }
            }
        }
        this.composite = new ImageBuffer(this.width, this.height + 1);
        this.composite.fill();
        this.layerCount = 1;
        this.selected = 0;
        ((ToolPanel)this.layers.elementAt(0)).reset();
        this.fillWhite();
    }

    /**
     * Resizes every layer buffer and allocates a new composite at exactly the new size. Row
     * positions are untouched.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.composite = new ImageBuffer(this.width, this.height);
        this.composite.fill();
        for (int i = 0; i < this.buffers.size(); i++) {
            ((ImageBuffer)this.buffers.elementAt(i)).resize(width, height);
        }
    }

    /**
     * Releases the icon sheet, the toolbar, the alpha map and each panel's sheet, then empties
     * both vectors. Methods that index layers cannot run after this.
     */
    public void finalize() {
        this.iconSheet.flush();
        this.parent = null;
        this.toolbar.finalize();
        this.alphaMap.finalize();
        this.alphaMap = null;
        for (int i = 0; i < this.layers.size(); i++) {
            ((ToolPanel)this.layers.elementAt(i)).releaseSheet();
        }
        this.layers.removeAllElements();
        this.buffers.removeAllElements();
    }

    public ImageBuffer getComposite() {
        return this.composite;
    }

    /**
     * Recomputes every composite pixel, which costs width times height times the number of active
     * layers.
     */
    public void refreshAll() {
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int blended = this.blendPixel(x, y);
                this.composite.setPixelArgb(x, y, blended);
            }
        }
    }

    /**
     * Like refreshAll, but skips pixels whose alphaMap alpha is 0 and leaves their old composite
     * value.
     */
    public void refreshVisible() {
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                if (this.alphaMap.alphaAt(x, y) > 0) {
                    int blended = this.blendPixel(x, y);
                    this.composite.setPixelArgb(x, y, blended);
                }
            }
        }
    }

    /**
     * Half-open region: x runs over [left, right) and y over [top, bottom). Returns the composite
     * so callers can draw it at once.
     */
    public ImageBuffer refreshRegion(int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (this.alphaMap.alphaAt(x, y) != 0) {
                    int blended = this.blendPixel(x, y);
                    this.composite.setPixelArgb(x, y, blended);
                }
            }
        }
        return this.composite;
    }

    /**
     * Folds the active layers at (x, y) from the highest index down to 0 into one ARGB value,
     * using each panel's blend mode. It starts from 0xFFFFFF, which has a zero alpha byte. If no
     * alpha builds up, for example when every layer is inactive, it returns 0xFFFFFF.
     */
    public int colorAt(int x, int y) {
        ColorSwatch swatch = new ColorSwatch(255, 255, 255, 0);
        int result = 0xFFFFFF;
        for (int i = this.layerCount - 1; i >= 0; i--) {
            ToolPanel panel = (ToolPanel)this.layers.elementAt(i);
            if (panel.isActive()) {
                ImageBuffer buf = (ImageBuffer)this.buffers.elementAt(i);
                int pixel = buf.getPixel(x, y);
                // Unpacks the ARGB pixel into the red, green, blue, alpha order that setArgb
                // takes.
                swatch.setArgb(pixel >> 16 & 0xFF, pixel >> 8 & 0xFF, pixel & 0xFF, pixel >> 24 & 0xFF);
                result = swatch.blend(result, 0, panel.getBlendMode());
            }
        }
        if ((result >> 24 & 0xFF) == 0) {
            result = 0xFFFFFF;
        }
        return result;
    }

    public int selectedToggleState() {
        return ((ToolPanel)this.layers.elementAt(this.selected)).getState();
    }

    // Composites the active layers at (x, y) into an opaque ARGB pixel.
    public int blendPixel(int x, int y) {
        // The blend starts from white channels with no coverage, and layers are applied from the
        // highest index down to 0.
        int red = 255;
        int green = 255;
        int blue = 255;
        int accAlpha = 0;
        for (int layerIndex = this.layerCount - 1; layerIndex >= 0; layerIndex--) {
            ToolPanel panel = (ToolPanel)this.layers.elementAt(layerIndex);
            if (panel.isActive()) {
                ImageBuffer layer = (ImageBuffer)this.buffers.elementAt(layerIndex);
                // Coverage is combined on a 0 to 65025 scale as 255*(a*opacity + acc) -
                // acc*a*opacity. For acc 0, alpha 255 and opacity 1.0 this is 65025. The float
                // result is truncated to int.
                int newAlpha = (int)(255.0f * ((float)(layer.getPixel(x, y) >> 24 & 0xFF) * panel.opacity + accAlpha)
                        - (float)accAlpha * (float)(layer.getPixel(x, y) >> 24 & 0xFF) * panel.opacity);
                // When the layer and everything below it are fully transparent, newAlpha is 0.
                // Forcing 1 avoids a division by zero in the channel lines.
                if (newAlpha == 0) {
                    newAlpha = 1;
                }
                // Each channel is blended by the panel's mode, then divided by the 65025-scale
                // coverage and masked to a byte.
                red = ColorSwatch.blendMode(layer.getPixel(x, y) >> 16 & 0xFF, red,
                        layer.getPixel(x, y) >> 24 & 0xFF, accAlpha,
                        panel.opacity, panel.getBlendMode(), 1) * 255 / newAlpha & 0xFF;
                green = ColorSwatch.blendMode(layer.getPixel(x, y) >> 8 & 0xFF, green,
                        layer.getPixel(x, y) >> 24 & 0xFF, accAlpha,
                        panel.opacity, panel.getBlendMode(), 1) * 255 / newAlpha & 0xFF;
                blue = ColorSwatch.blendMode(layer.getPixel(x, y) & 0xFF, blue,
                        layer.getPixel(x, y) >> 24 & 0xFF, accAlpha,
                        panel.opacity, panel.getBlendMode(), 1) * 255 / newAlpha & 0xFF;
                // Brings coverage back to 0..255: 65025/255 = 255. A layer with alpha 0 over
                // accAlpha 255 gives 255*255 = 65025, so accAlpha stays 255.
                accAlpha = newAlpha / 255;
            }
        }
        // Each final channel is combined with 255 through blendMode, weighted by accAlpha, then
        // divided by 255. The alpha byte is forced to 0xFF, so the composite is always opaque.
        return 0xFF000000 | ColorSwatch.blendMode(red, 255, accAlpha, 255, 1.0f, 0, 1) / 255 << 16
                | ColorSwatch.blendMode(green, 255, accAlpha, 255, 1.0f, 0, 1) / 255 << 8
                | ColorSwatch.blendMode(blue, 255, accAlpha, 255, 1.0f, 0, 1) / 255;
    }

    /**
     * Positions the toolbar and the rows and sets the scroll window. It must run again after
     * scrolling or after the layer count changes. Example: panelHeight 400, originY 0, contentTop
     * 32, padding 20 and rowHeight 32 fit (400-32-40)/32 = 10 rows.
     */
    public void layoutRows(int originX, int originY, int panelHeight) {
        this.originX = originX;
        this.originY = originY;
        this.toolbar.setPosition(originX, originY);
        int visibleRows = (panelHeight - originY - this.contentTop - this.padding * 2) / this.rowHeight;
        if (visibleRows < this.layers.size()) {
            this.allVisible = false;
            // Clamps the window to the end of the list. With 12 layers, 10 fitting rows and
            // scrollOffset 5, 5+10 > 12, so lastVisible becomes 11 and scrollOffset becomes 2.
            if (this.scrollOffset + (panelHeight - originY - this.contentTop - this.padding * 2) / this.rowHeight > this.layers.size()) {
                this.lastVisible = this.layers.size() - 1;
                this.scrollOffset = this.lastVisible - (panelHeight - originY - this.contentTop - this.padding * 2) / this.rowHeight + 1;
            } else {
                this.lastVisible = this.scrollOffset + (panelHeight - originY - this.contentTop - this.padding * 2) / this.rowHeight - 1;
            }
        } else {
            this.allVisible = true;
            this.scrollOffset = 0;
            this.lastVisible = this.layers.size() - 1;
        }
        // The top handle sits right at contentTop. The bottom handle follows the visible rows plus
        // one padding for the top handle.
        this.topHandle = new Rectangle(originX, originY + this.contentTop, this.cellSize * 2, this.padding);
        this.bottomHandle = new Rectangle(originX,
                (this.lastVisible - this.scrollOffset + 1) * this.rowHeight + originY + this.contentTop + this.padding,
                this.cellSize * 2, this.padding);
        if (this.allVisible) {
            for (int i = 0; i < this.layers.size(); i++) {
                ToolPanel panel = (ToolPanel)this.layers.elementAt(i);
                // When every row fits, rows start at contentTop with no room left for a top
                // handle.
                panel.setBounds(originX, originY + this.contentTop + i * this.rowHeight);
            }
        } else {
            for (int i = 0; i < this.layers.size(); i++) {
                ToolPanel panel = (ToolPanel)this.layers.elementAt(i);
                if (i >= this.scrollOffset && i <= this.lastVisible) {
                    // Scrolled rows are pushed down by padding to clear the top handle and are
                    // placed relative to scrollOffset.
                    panel.setBounds(originX, this.padding + originY + this.contentTop + (i - this.scrollOffset) * this.rowHeight);
                } else {
                    panel.setBounds(originX, -1);
                }
            }
        }
    }

    public ImageBuffer selectedBuffer() {
        return (ImageBuffer)this.buffers.elementAt(this.selected);
    }

    /**
     * Writes 0xFFFFFF (white with a zero alpha byte) into the selected layer and then refreshes
     * the whole composite.
     */
    public void fillWhite() {
        ImageBuffer layer = this.selectedBuffer();
        int w = this.width;
        int total = w * this.height;
        for (int x = 0; x < w; x++) {
            layer.pixels[x] = 0xFFFFFF;
        }
        // Fills only the first row pixel by pixel, then copies it into each later row. For a 4x3
        // layer the copies land at offsets 4 and 8.
        for (int y = w; y < total; y += w) {
            System.arraycopy(layer.pixels, 0, layer.pixels, y, w);
        }
        this.refreshAll();
    }

    /**
     * Redraws each row with render state 1 for the selected layer and 0 for the others, then
     * redraws the toolbar.
     */
    public void refreshSelection() {
        for (int i = 0; i < this.layers.size(); i++) {
            ToolPanel panel = (ToolPanel)this.layers.elementAt(i);
            if (i == this.selected) {
                panel.render(1);
            } else {
                panel.render(0);
            }
        }
        this.toolbar.render();
    }

    /**
     * Returns -2 for the toolbar, the index of the first row hit, or -1 for nothing. The toolbar
     * is tested first, so it wins where they overlap.
     */
    public int hitTest(Point point) {
        int result = -1;
        if (this.toolbar.hitTest(point) != -1) {
            result = -2;
        } else {
            int i = 0;
            while (i < this.layers.size() && result == -1) {
                if (((ToolPanel)this.layers.elementAt(i)).hitTest(point) != -1) {
                    result = i;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Sets the selected layer's opacity from the point's offset inside the toolbar's gradientRect.
     * For gradientRect.y 100 and point.y 130 the offset is 30. Points outside its vertical span
     * are ignored.
     */
    public void dragHandle(Point point) {
        if (point.y >= this.toolbar.gradientRect.y
                && point.y <= this.toolbar.gradientRect.y + this.toolbar.gradientRect.height) {
            int offset = point.y - this.toolbar.gradientRect.y;
            ToolPanel panel = (ToolPanel)this.layers.elementAt(this.selected);
            panel.setOpacity(offset);
        }
    }

    /**
     * Puts a new buffer built from the selected layer right after it and selects it. With selected
     * 2, the new layer goes to index 3 and selected becomes 3.
     */
    public void addLayer() {
        this.layerCount++;
        this.selected++;
        ImageBuffer sourceBuffer = (ImageBuffer)this.buffers.elementAt(this.selected - 1);
        ImageBuffer layer = new ImageBuffer(sourceBuffer);
        ToolPanel panel = new ToolPanel(this.parent, this.cellSize, this.rowHeight,
                this.style, this.lightColor, this.darkColor, this.accentColor,
                this.iconSheet, layer, this.hasModeRow, this.allowGuide, this.messages);
        this.layers.insertElementAt(panel, this.selected);
        this.buffers.insertElementAt(layer, this.selected);
    }

    /**
     * Combines the selected layer with the one at selected+1 into a single new layer at the
     * selected index, using the lower panel's blend mode. It needs selected+1 < layerCount.
     */
    public void mergeDown() {
        ToolPanel lowerPanel = (ToolPanel)this.layers.elementAt(this.selected);
        ImageBuffer lowerBuffer = (ImageBuffer)this.buffers.elementAt(this.selected);
        ToolPanel upperPanel = (ToolPanel)this.layers.elementAt(this.selected + 1);
        ImageBuffer upperBuffer = (ImageBuffer)this.buffers.elementAt(this.selected + 1);
        ImageBuffer merged = new ImageBuffer(this.width, this.height);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int colorA = lowerBuffer.getPixel(x, y);
                int colorB = upperBuffer.getPixel(x, y);
                // Each panel's opacity is folded into its alpha here, which is why blendMode gets
                // 1.0f below.
                int alphaA = (int)((colorA >> 24 & 0xFF) * lowerPanel.opacity);
                int alphaB = (int)((colorB >> 24 & 0xFF) * upperPanel.opacity);
                // Same 0 to 65025 coverage scale as blendPixel. For alphaA 255 and alphaB 0 the
                // result is 65025, which is stored as alpha 255.
                int blendedAlpha = 255 * (alphaA + alphaB) - alphaA * alphaB;
                // When both pixels are fully transparent, the upper pixel is copied as is, which
                // also avoids dividing by zero.
                if (blendedAlpha == 0) {
                    merged.setPixelArgb(x, y, colorB);
                } else {
                    int newColor = 0;
                    int shift = 16;
                    // Shifts 16, 8 and 0 cover red, green and blue. Alpha is added separately
                    // below.
                    while (shift >= 0) {
                        int channelA = colorA >> shift & 0xFF;
                        int channelB = colorB >> shift & 0xFF;
                        int blended = ColorSwatch.blendMode(channelA, channelB, alphaA, alphaB, 1.0f, lowerPanel.getBlendMode(), 1) * 255 / blendedAlpha & 0xFF;
                        newColor |= blended << shift;
                        shift -= 8;
                    }
                    merged.setPixelArgb(x, y, (blendedAlpha / 255 << 24) | newColor);
                }
            }
        }
        // The merged layer gets a fresh panel, so opacity, blend mode and the other per-row
        // settings of both source panels are not carried over.
        ToolPanel newPanel = new ToolPanel(this.parent, this.cellSize, this.rowHeight,
                this.style, this.lightColor, this.darkColor, this.accentColor,
                this.iconSheet, merged, this.hasModeRow, this.allowGuide, this.messages);
        // The second removal at the same index takes the upper layer, because it has moved down
        // into that slot.
        this.layers.removeElementAt(this.selected);
        this.layers.removeElementAt(this.selected);
        this.buffers.removeElementAt(this.selected);
        this.buffers.removeElementAt(this.selected);
        this.layers.insertElementAt(newPanel, this.selected);
        this.buffers.insertElementAt(merged, this.selected);
        this.dirty = true;
        this.layerCount--;
    }

    /**
     * Handles a click and returns a code. Toolbar buttons give 10 (opacity drag), 11 or 12 (move
     * buttons, only when the move is possible, otherwise 999), 13, or 14 (a layer was already
     * added). The handles give 800 and 801. For row i the codes are 100+i (remove, given only when
     * more than one layer exists, otherwise 1), 200+i (a layer was already inserted), 300+i, 400+i
     * (select), 500+i, 520+i, 600+i and 700+i. Codes 11, 12, 13, 100+i and 500+i change nothing
     * here.
     */
    public int handleClick(Point point, boolean rightClick) {
        int result = -1;
        int toolbarButton;
        if ((toolbarButton = this.toolbar.hitTest(point)) != -1) {
            result = 999;
            if (toolbarButton == 0) {
                this.dragHandle(point);
                result = 10;
            } else if (toolbarButton == 1 || toolbarButton == 2) {
                // Button 1 needs a layer before the selected one and button 2 a layer after it.
                // With selected 0, button 1 keeps 999.
                if (this.selected > 0 && toolbarButton == 1
                        || this.selected + 1 < this.layerCount && toolbarButton == 2) {
                    result = 10 + toolbarButton;
                }
            } else if (toolbarButton == 3) {
                result = 13;
            } else if (toolbarButton == 4) {
                this.addLayer();
                result = 14;
            }
        } else if (!this.allVisible && this.topHandle.contains(point)) {
            result = 800;
            this.topHovered = true;
        } else if (!this.allVisible && this.bottomHandle.contains(point)) {
            result = 801;
            this.bottomHovered = true;
        } else {
            int i = 0;
            // The loop stops at the first row that sets a code. A row button not listed below
            // leaves -1, so the search goes on to later rows.
            while (i < this.layers.size() && result == -1) {
                ToolPanel panel = (ToolPanel)this.layers.elementAt(i);
                int panelButton;
                if ((panelButton = panel.hitTest(point)) != -1) {
                    if (panelButton == 0) {
                        result = 300 + i;
                        panel.toggleActive();
                    } else if (panelButton == 6) {
                        result = 700 + i;
                        panel.toggleGuided();
                    } else if (panelButton == 1) {
                        result = 1;
                        if (this.layerCount > 1) {
                            result = 100 + i;
                        }
                    } else if (panelButton == 2) {
                        result = 200 + i;
                        this.insertLayer(i);
                    } else if (panelButton == 3) {
                        result = 400 + i;
                        this.selected = i;
                    } else if (panelButton == 4) {
                        result = 500 + i;
                    } else if (panelButton == 7) {
                        panel.cycleBlendMode(rightClick);
                        result = 520 + i;
                    } else if (panelButton == 5) {
                        panel.toggleState();
                        result = 600 + i;
                    }
                }
                i++;
            }
        }
        return result;
    }

    // direction 1 moves the layer to the previous index, 2 to the next one.
    public void moveLayer(int direction, int index) {
        // The offset 3 - 2*direction is 1 for direction 1 and -1 for direction 2. Index 3 with
        // direction 2 is reinserted at 4, and selected becomes 4. The target index must exist.
        this.selected = index;
        ToolPanel panel = (ToolPanel)this.layers.elementAt(this.selected);
        ImageBuffer buffer = (ImageBuffer)this.buffers.elementAt(this.selected);
        this.layers.removeElementAt(this.selected);
        this.buffers.removeElementAt(this.selected);
        this.layers.insertElementAt(panel, this.selected - (3 - 2 * direction));
        this.buffers.insertElementAt(buffer, this.selected - (3 - 2 * direction));
        this.selected -= 3 - 2 * direction;
    }

    /**
     * Removes index from both vectors. selected moves down when the removed index was before it,
     * or when it now points past the end. Example: 3 layers with selected 2, removing 2 leaves
     * selected 1. cursor is clamped the same way.
     */
    public void removeLayer(int index) {
        this.layers.removeElementAt(index);
        this.buffers.removeElementAt(index);
        this.layerCount--;
        if (index < this.selected || this.selected + 1 > this.layerCount) {
            this.selected--;
        }
        if (this.cursor + 1 > this.layerCount) {
            this.cursor--;
        }
        this.dirty = true;
    }

    public void insertLayer(int index) {
        this.layerCount++;
        // selected is raised when index is at or before it, which keeps the same layer selected.
        if (index <= this.selected) {
            this.selected++;
        }
        // The new layer gets a new buffer and a fresh panel. Unlike addLayer, the selection does
        // not move to it.
        ImageBuffer layer = new ImageBuffer(this.width, this.height);
        ToolPanel panel = new ToolPanel(this.parent, this.cellSize, this.rowHeight,
                this.style, this.lightColor, this.darkColor, this.accentColor,
                this.iconSheet, layer, this.hasModeRow, this.allowGuide, this.messages);
        this.layers.insertElementAt(panel, index);
        this.buffers.insertElementAt(layer, index);
    }

    /**
     * Draws a one-pixel bevel inside bounds. States 0 and 10 draw the top and left edges in
     * darkColor and the bottom and right edges in borderColor. States 1 and 11 swap these colors.
     * Any other state keeps the current color. States below 10 also fill the inside, with
     * lightColor for 0 and borderColor otherwise, while 10 and above draw only the outline.
     */
    public void drawFrame(Rectangle bounds, int state, Graphics graphics) {
        int inset = 1;
        if (state != 0 && state != 10) {
            if (state == 1 || state == 11) {
                graphics.setColor(this.toolbar.borderColor);
            }
        } else {
            graphics.setColor(this.toolbar.darkColor);
        }
        // top edge
        graphics.drawLine(bounds.x, bounds.y, bounds.x + bounds.width - inset, bounds.y);
        // left edge
        graphics.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height - inset);

        if (state != 0 && state != 10) {
            if (state == 1 || state == 11) {
                graphics.setColor(this.toolbar.darkColor);
            }
        } else {
            graphics.setColor(this.toolbar.borderColor);
        }
        // bottom edge
        graphics.drawLine(bounds.x, bounds.y + bounds.height - inset, bounds.x + bounds.width - inset, bounds.y + bounds.height - inset);
        // right edge
        graphics.drawLine(bounds.x + bounds.width - inset, bounds.y + bounds.height - inset,
                bounds.x + bounds.width - inset, bounds.y);

        if (state < 10) {
            if (state == 0) {
                graphics.setColor(this.toolbar.lightColor);
            } else {
                graphics.setColor(this.toolbar.borderColor);
            }
            graphics.fillRect(bounds.x + inset, bounds.y + inset, bounds.width - 2 * inset, bounds.height - 2 * inset);
        }
    }

    /**
     * All three points start at the top-left corner. Direction 0 points up, 1 points down, 2
     * points right and 3 points left. Any other value leaves a degenerate triangle at the corner.
     * The triangle is filled black.
     */
    public void drawTriangle(Rectangle bounds, int direction, Graphics graphics) {
        int[] xPoints = new int[3];
        int[] yPoints = new int[3];
        int triWidth = bounds.width;
        int triHeight = bounds.height;
        xPoints[0] = bounds.x;
        yPoints[0] = bounds.y;
        xPoints[1] = bounds.x;
        yPoints[1] = bounds.y;
        xPoints[2] = bounds.x;
        yPoints[2] = bounds.y;
        switch (direction) {
            case 0:
                yPoints[0] += triHeight;
                xPoints[1] += triWidth;
                yPoints[1] += triHeight;
                xPoints[2] += triWidth / 2;
                break;
            case 1:
                xPoints[1] += triWidth;
                xPoints[2] += triWidth / 2;
                yPoints[2] += triHeight;
                break;
            case 2:
                yPoints[1] += triHeight;
                xPoints[2] += triWidth;
                yPoints[2] += triHeight / 2;
                break;
            case 3:
                xPoints[0] += triWidth;
                xPoints[1] += triWidth;
                yPoints[1] += triHeight;
                yPoints[2] += triHeight / 2;
                break;
        }
        graphics.setColor(Color.black);
        graphics.fillPolygon(xPoints, yPoints, 3);
    }

    /**
     * Moves the window up one row if it is scrolled and not at the top. Row positions change only
     * when layoutRows runs again.
     */
    public void scrollUp() {
        this.topHovered = false;
        if (!this.allVisible && this.scrollOffset > 0) {
            this.scrollOffset--;
            this.lastVisible--;
        }
    }

    /**
     * Moves the window down one row while rows lie below lastVisible. As with scrollUp, layoutRows
     * must run again to reposition rows.
     */
    public void scrollDown() {
        this.bottomHovered = false;
        if (!this.allVisible && this.lastVisible < this.layers.size() - 1) {
            this.scrollOffset++;
            this.lastVisible++;
        }
    }

    /**
     * Draws the handles with arrow triangles, then the visible rows, then the toolbar. After a
     * removal it also fills one row below the list once.
     */
    public void paint(Graphics graphics) {
        if (!this.allVisible) {
            this.drawFrame(this.topHandle, this.topHovered ? 1 : 0, graphics);
            this.drawFrame(this.bottomHandle, this.bottomHovered ? 1 : 0, graphics);
            // The arrow takes the middle third of the handle's width and spans 1/8 to 7/8 of its
            // height. A 40x20 handle gives a 13x15 triangle at offset (13, 2).
            this.drawTriangle(new Rectangle(
                    this.topHandle.x + this.topHandle.width / 3,
                    this.topHandle.y + this.topHandle.height / 8,
                    this.topHandle.width / 3,
                    this.topHandle.height * 3 / 4), 0, graphics);
            this.drawTriangle(new Rectangle(
                    this.bottomHandle.x + this.bottomHandle.width / 3,
                    this.bottomHandle.y + this.bottomHandle.height / 8,
                    this.bottomHandle.width / 3,
                    this.bottomHandle.height * 3 / 4), 1, graphics);
        }
        for (int i = 0; i < this.layers.size(); i++) {
            ToolPanel panel = (ToolPanel)this.layers.elementAt(i);
            if (panel.visible) {
                panel.paint(graphics);
            }
        }
        this.paintToolbar(graphics);
        if (this.dirty) {
            graphics.setColor(this.flushColor);
            // The strip is placed from layers.size() with no scroll offset, which is just past the
            // last row when all rows fit.
            graphics.fillRect(this.originX, this.originY + this.contentTop + this.layers.size() * this.rowHeight,
                    this.cellSize * 2, this.rowHeight);
            this.dirty = false;
        }
    }

    /**
     * The level marker reflects the selected layer's opacity, so it follows the selection.
     */
    public void paintToolbar(Graphics graphics) {
        this.toolbar.paint(graphics);
        ToolPanel panel = (ToolPanel)this.layers.elementAt(this.selected);
        this.toolbar.drawLevel(panel.opacity, graphics);
    }

    /**
     * Rebuilds the row's preview from the layer's current pixels before drawing it.
     */
    public void paintLayer(Graphics graphics, int index) {
        ImageBuffer layerBuffer = (ImageBuffer)this.buffers.elementAt(index);
        ToolPanel panel = (ToolPanel)this.layers.elementAt(index);
        panel.buildPreview(layerBuffer, this.parent);
        panel.paintPreview(graphics);
    }

    public void applyEdit(UndoRecord record, int undoOffset) {
        if (record != null) {
            Rectangle bounds = record.bounds;
            // The record's type says what changed and its layer field which layer.
            // undoOffset 0 applies the forward state (upperMask or the forward action); any other
            // value applies the reverse.
            int type = record.type;
            // Type 0 is a pixel patch. The masks are row-major with a stride of bounds.width. For
            // bounds (10,20,4,3), pixel (12,21) is at mask index 2 + 1*4 = 6. Each changed pixel
            // is re-blended into the composite at once.
            if (type == 0) {
                ImageBuffer layer = (ImageBuffer)this.buffers.elementAt(record.layer);
                for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
                    for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
                        if (undoOffset == 0) {
                            layer.setPixelArgb(x, y, record.upperMask[x - bounds.x + (y - bounds.y) * bounds.width]);
                        } else {
                            layer.setPixelArgb(x, y, record.lowerMask[x - bounds.x + (y - bounds.y) * bounds.width]);
                        }
                        this.composite.setPixelArgb(x, y, this.blendPixel(x, y));
                    }
                }
            } else if (type == 1) {
                // Type 1 removes the layer going forward and calls insertLayer at the same index
                // going back. Type 3 below is its mirror.
                if (undoOffset == 0) {
                    this.removeLayer(record.layer);
                } else {
                    this.insertLayer(record.layer);
                }
                this.refreshAll();
            } else if (type == 2) {
                if (undoOffset == 0) {
                    // The layer is rebuilt from upperMask at record.layer, and layerCount and
                    // selected are raised by hand because insertLayer is not used.
                    this.layerCount++;
                    this.selected++;
                    ImageBuffer layer = new ImageBuffer(this.width, this.height, record.upperMask);
                    ToolPanel panel = new ToolPanel(this.parent, this.cellSize, this.rowHeight,
                            this.style, this.lightColor, this.darkColor, this.accentColor,
                            this.iconSheet, layer, this.hasModeRow, this.allowGuide, this.messages);
                    this.layers.insertElementAt(panel, record.layer);
                    this.buffers.insertElementAt(layer, record.layer);
                } else {
                    this.removeLayer(record.layer);
                }
                this.refreshAll();
            } else if (type == 3) {
                if (undoOffset == 0) {
                    this.removeLayer(record.layer);
                } else {
                    this.layerCount++;
                    this.selected++;
                    ImageBuffer layer = new ImageBuffer(this.width, this.height, record.upperMask);
                    ToolPanel panel = new ToolPanel(this.parent, this.cellSize, this.rowHeight,
                            this.style, this.lightColor, this.darkColor, this.accentColor,
                            this.iconSheet, layer, this.hasModeRow, this.allowGuide, this.messages);
                    this.layers.insertElementAt(panel, record.layer);
                    this.buffers.insertElementAt(layer, record.layer);
                }
                this.refreshAll();
            } else if (type == 4 || type == 5) {
                // Type 4 becomes direction 1 (toward the previous index) and type 5 direction 2:
                // the move back of the layer now at height. Redo moves it again from its old
                // index, the other way, so it ends selected as after the first move.
                int step = record.type - 3;
                if (undoOffset == 0) {
                    this.moveLayer(step, record.layer);
                } else {
                    // Example: type 5 at layer 3 moves 3 to 4 going forward, and going back it
                    // calls moveLayer(1, 4), which moves 4 back to 3. Type 4 at layer 3 moves 3 to
                    // 2, and going back calls moveLayer(2, 2).
                    this.moveLayer(3 - step, record.layer + 2 * step - 3);
                }
                this.refreshAll();
            } else if (type == 6) {
                if (undoOffset == 0) {
                    // Undoes a merge. lowerMask is inserted first and upperMask then goes in at
                    // the same index, so upperMask ends at record.layer and lowerMask at
                    // record.layer+1. The merged layer is pushed to record.layer+2 and removed.
                    ImageBuffer layerB = new ImageBuffer(this.width, this.height, record.lowerMask);
                    ToolPanel panelB = new ToolPanel(this.parent, this.cellSize, this.rowHeight,
                            this.style, this.lightColor, this.darkColor, this.accentColor,
                            this.iconSheet, layerB, this.hasModeRow, this.allowGuide, this.messages);
                    this.layers.insertElementAt(panelB, record.layer);
                    this.buffers.insertElementAt(layerB, record.layer);

                    ImageBuffer layerA = new ImageBuffer(this.width, this.height, record.upperMask);
                    ToolPanel panelA = new ToolPanel(this.parent, this.cellSize, this.rowHeight,
                            this.style, this.lightColor, this.darkColor, this.accentColor,
                            this.iconSheet, layerA, this.hasModeRow, this.allowGuide, this.messages);
                    this.layers.insertElementAt(panelA, record.layer);
                    this.buffers.insertElementAt(layerA, record.layer);

                    // Raised twice for the two insertions, because removeLayer then lowers it once
                    // for the merged layer.
                    this.layerCount++;
                    this.layerCount++;
                    this.removeLayer(record.layer + 2);
                } else {
                    // Going back, the split pair is merged again by selecting record.layer, whose
                    // partner is record.layer+1.
                    this.selected = record.layer;
                    this.cursor = this.selected;
                    this.mergeDown();
                }
                this.refreshAll();
            }
        }
    }
}
