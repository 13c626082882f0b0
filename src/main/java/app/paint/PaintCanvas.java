/*
 * Edits one layered raster image. It maps screen points to canvas pixels through zoom, viewport
 * and origin, stamps brush tips into the selected layer, flood-fills, and draws lines, ellipses,
 * rectangles, curves and text. It also moves, flips, rotates and pastes a rectangular selection.
 * Line, shape, curve and text drawing all end in drawBrushLine or drawBrushDab, which read the
 * shared fields toolSettings, renderMode, graphics and previewEnabled, so callers set these, or
 * save and restore tool fields, around nested calls. With renderMode 0 pixels are written and the
 * touched box is recomposited and blitted; other modes only draw previews on the given Graphics.
 * Each edit widens the invalidLeft..invalidBottom box, which flushInvalidRegion records in the
 * undo history before syncBuffers copies the layer into alphaMap, while a BitMask holds the
 * free-form selection that RefreshThread outlines with moving dashes.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

public class PaintCanvas {
    /**
     * One 24-bit RGB model with no alpha mask, so blitted MemoryImageSource images ignore each
     * pixel's alpha byte. It is static and is replaced by every constructor, so all instances
     * share the most recent one.
     */
    private static DirectColorModel colorModel = null;

    /**
     * Box, in canvas units, of the tip top-left corners that drawBrushLine has stamped since the
     * last blit. All four at zero means the box is empty. paintRegion adds the tip size to the
     * maximum corners, and drawBrushLine sets all four back to zero after each blit.
     */
    private int dirtyMinX = 0;
    private int dirtyMinY = 0;
    private int dirtyMaxX = 0;
    private int dirtyMaxY = 0;
    /**
     * Passed on to LayerStack and to the ColorSlotPanel mask tool.
     */
    StringTable messages;
    /**
     * At 1 or more, paintMarchingAnts draws nothing, the animation thread skips repaints and
     * drawBrushDab shows no preview.
     */
    int lockCount;
    /**
     * Preview target for the current drawBrushLine, drawEllipse or drawText call. Each sets it at
     * the start and nulls it at the end, and drawBrushDab draws previews through it in between, so
     * drawBrushDab must not be called with previewEnabled set and a non-zero renderMode outside
     * such a call.
     */
    Graphics graphics;
    int width;
    int height;
    /**
     * Screen pixels per canvas pixel. 0 is a special half scale where one screen pixel covers two
     * canvas pixels; toCanvasX, toScreenX, scaleCoord and toScreenSize all branch on it.
     */
    int zoom;
    /**
     * 0 writes into the selected layer. 1 and 2 only preview on graphics: drawBrushDab places the
     * preview dot relative to the viewport in mode 1 and through toScreenX/toScreenY in mode 2.
     * paintMarchingAnts sets it to 1 on each call.
     */
    int renderMode;
    /**
     * Its x and y are the canvas pixel shown at the origin point, and its size bounds what gets
     * blitted. It stays null until setZoomAndViewport runs, and every coordinate conversion reads
     * it.
     */
    Rectangle viewport;    // 表示領域
    /**
     * Its x and y are the screen point where the viewport's corner is drawn. Its width and height
     * are used only to clamp setInvalidPoint.
     */
    Rectangle origin;    // 左上原点
    /**
     * Gates three things: drawBrushDab's on-screen preview, the blit at the end of a committed
     * drawBrushLine, and starting the RefreshThread in updateAutoThread.
     */
    boolean previewEnabled;
    /**
     * State of the nextRandom generator; resetSeed puts it back to 13 so the spray pattern
     * repeats.
     */
    int seed;
    /**
     * Pixels copied from the selected layer by setSelectionBounds, row-major with a stride of
     * selection.width + 1. applySelection reads it with that stride, and pasteSelection reads it
     * with the canvas width as stride.
     */
    int[] pixelBuffer;
    boolean busyFlag = false;
    Rectangle selection;    // 選択範囲
    Rectangle selectionBackup;    // 選択範囲のバックアップ
    /**
     * Selection corner in screen-size units. moveSelectionBy moves it and derives selection.x and
     * selection.y from it with scaleCoord.
     */
    Point selectionOffset;
    /**
     * Screen offset built up by moveCursorBy; scaleCoord turns it into the canvas offset for the
     * mask. It is null until initCursor runs.
     */
    Point cursorPosition;
    /**
     * Used for createImage and getFontMetrics. It is static, so the last constructed canvas sets
     * it for every instance, and finalize clears it.
     */
    static Component canvasComponent = null;
    /**
     * Source of the Graphics used by repaint and redrawAtCursor.
     */
    Component component = null;
    protected LayerStack layers;
    UndoHistory history;
    AngleDial angleDial;
    BrushTip toolSettings;    // ブラシ設定
    ColorSlotPanel maskTool;
    PathBuilder pathBuilder;
    /**
     * drawBrushLine sets it to 0 and then to 1 before stamping in mode 0, and drawBrushDab sets it
     * to 1 in mode 0. drawBrushDab takes its direct solid-fill path only while it is 0.
     */
    int drawnFlag;
    /**
     * Canvas box changed by the current operation, with left and top inclusive and right and
     * bottom exclusive. Drawing code widens it, a few methods reset it, and flushInvalidRegion
     * clamps it to the canvas and records it for undo.
     */
    int invalidLeft;
    int invalidTop;
    int invalidRight;
    int invalidBottom;
    /**
     * When true, maskTool exists and isPixelPaintable tests pixels against its checked colour
     * slots; when false, maskTool stays null.
     */
    boolean maskEnabled;
    boolean showSelection;
    boolean antialias;
    boolean layerModeRow;
    boolean layerGuide;
    /**
     * True when the java.version property starts with "1.1". drawEllipse and paintRegion then draw
     * through an intermediate image instead of drawing the memory image directly.
     */
    boolean legacyJava;
    static final int DEFAULT_SIZE = 13;
    /**
     * Free-form selection mask. In bits, bit 0 marks the current selection and bit 1 the copy
     * saved by refreshBitmapFlags.
     */
    BitMask bitmap;
    /**
     * Canvas-space points gathered by addPoint and read back per axis by getPointValues.
     */
    Vector<Point> pointList;
    Rectangle dirtyRect;
    Rectangle tempRect;
    /**
     * Running outline thread, or null. RefreshThread loops only while this field points to itself,
     * so setting it to null is what stops the thread.
     */
    RefreshThread autoThread = null;
    /**
     * Counts Bresenham steps across all drawBrushLine calls. A dab is stamped only when it is a
     * multiple of the spacing, so the spacing carries over from one segment of a stroke to the
     * next instead of restarting.
     */
    int strokeCounter;
    /**
     * ScriptRecorder's state, 0 idle, 1 drawing, 2 copying, 3 moving; set by its setMode methods.
     */
    int recorderState;

    // 選択範囲の境界線を白黒の点線で描く
    public synchronized void paintMarchingAnts(Graphics graphics, ImageBuffer buffer, Rectangle clip, int mode, int scale,
                                         int offsetX, int offsetY) {
        // Shifts the mask bounds by the offset so that x and y are canvas positions, while the
        // bitmap is read at the unshifted position. Each edge pixel's colour comes from (x + y +
        // ticks) % 6: three diagonals white, then three black. As ticks grows the dashes move; for
        // example x + y = 7 is white at ticks 0 (7 % 6 = 1) and black at ticks 2 (9 % 6 = 3).
        Rectangle area = new Rectangle(bitmap.getBounds());
        area.x += offsetX;
        area.y += offsetY;
        // renderMode becomes 1 on every call, even when nothing is drawn. Drawing code that needs
        // mode 0 sets it again itself, and holds the lock while it draws, so the marching ants
        // cannot change it under a stroke.
        renderMode = 1;
        // Returns only after renderMode has already been set, so a call that draws nothing still
        // leaves mode 1.
        if (!bitmap.enabled || lockCount >= 1) {
            return;
        }
        // clip is in canvas units; when it misses the shifted mask bounds there is nothing to
        // draw.
        Rectangle visible = area.intersection(clip);
        if (visible.isEmpty()) {
            return;
        }
        for (int x = visible.x; x < visible.x + visible.width; ++x) {
            for (int y = visible.y; y < visible.y + visible.height; ++y) {
                if (!bitmap.isSet(x - offsetX, y - offsetY)) continue;
                int left = x - 1 - offsetX;
                int top = y - 1 - offsetY;
                int right = x + 1 - offsetX;
                int bottom = y + 1 - offsetY;
                // A set pixel is skipped when its shifted position lies on the canvas's outer row
                // or column, or when all eight neighbours are set. Only inner pixels on the mask's
                // edge get a dash.
                if (x == 0 || x == width - 1 || y == 0 || y == height - 1 || bitmap.isSet(left, top) && bitmap.isSet(x - offsetX, top) && bitmap.isSet(right, top) && bitmap.isSet(left, y - offsetY) && bitmap.isSet(right, y - offsetY) && bitmap.isSet(left, bottom) && bitmap.isSet(x - offsetX, bottom) && bitmap.isSet(right, bottom)) continue;
                // Mode 0 draws on screen at the current zoom through the toScreen conversions.
                if (mode == 0) {
                    graphics.setColor((autoThread != null ? x + y + autoThread.ticks : x + y) % 6 < 3 ? Color.white : Color.black);
                    graphics.fillRect(toScreenX(x), toScreenY(y), toScreenSize(1), toScreenSize(1));
                    continue;
                }
                // Mode 1 draws into a surface whose corner is clip's corner, scale screen pixels
                // per canvas pixel.
                if (mode == 1) {
                    graphics.setColor((autoThread != null ? x + y + autoThread.ticks : x + y) % 6 < 3 ? Color.white : Color.black);
                    graphics.fillRect((x - clip.x) * scale, (y - clip.y) * scale, scale, scale);
                    continue;
                }
                // Any other mode writes the dashes into buffer instead of drawing them;
                // paintRegion uses this with mode 2 on the composite before blitting it.
                if ((autoThread != null ? x + y + autoThread.ticks : x + y) % 6 < 3) {
                    // -1 is 0xFFFFFFFF, opaque white.
                    buffer.setPixelArgb(x, y, -1);
                    continue;
                }
                buffer.setPixelArgb(x, y, 0xFF000000);
            }
        }
    }

    /**
     * Takes mode 2's dashes back out of the composite by recomputing each edge pixel from the
     * blended layers. It has no offset argument, so it matches only dashes drawn at offset 0, as
     * paintRegion draws them.
     */
    public synchronized void eraseMarchingAnts(Graphics graphics, Rectangle clip, int mode, int scale) {
        if (!bitmap.enabled) {
            return;
        }
        // Uses the same edge test as paintMarchingAnts and rewrites each edge pixel of the
        // composite from the blended layers. The two tests must stay in step.
        Rectangle area = new Rectangle(bitmap.getBounds());
        // Set to 1 here too, as paintMarchingAnts does.
        renderMode = 1;

        Rectangle visible = area.intersection(clip);
        if (visible.isEmpty()) {
            return;
        }
        for (int x = visible.x; x < visible.x + visible.width; ++x) {
            for (int y = visible.y; y < visible.y + visible.height; ++y) {
                if (!bitmap.isSet(x, y)) continue;
                int left = x - 1;
                int top = y - 1;
                int right = x + 1;
                int bottom = y + 1;
                if (x == 0 || x == width - 1 || y == 0 || y == height - 1 || bitmap.isSet(left, top) && bitmap.isSet(x, top) && bitmap.isSet(right, top) && bitmap.isSet(left, y) && bitmap.isSet(right, y) && bitmap.isSet(left, bottom) && bitmap.isSet(x, bottom) && bitmap.isSet(right, bottom)) continue;
                layers.composite.setPixelArgb(x, y, layers.blendPixel(x, y));
            }
        }
    }


    /**
     * Draws the dashes straight on the component at offset 0 over the whole viewport.
     * Component.getGraphics returns null when the component is not displayable, and then nothing
     * is drawn.
     */
    public synchronized void repaint() {
        Graphics g = component.getGraphics();
        if (g != null) {
            paintMarchingAnts(g, null, viewport, 0, 1, 0, 0);
            g.dispose();
        }
    }

    /**
     * Calls bitmap.disable only while the outline thread runs; commit calls bitmap.enable under
     * the same test, so the two calls pair up.
     */
    public void flushEngine() {
        if (autoThread != null) {
            bitmap.disable();
        }
    }

    public void commit() {
        if (autoThread != null) {
            bitmap.enable();
        }
    }

    /**
     * Stops or starts the outline thread to match bitmap.enabled, then marks the whole canvas
     * invalid so the next flush covers it.
     */
    public void updateAutoThread() {
        if (!bitmap.enabled) {
            if (autoThread != null) {
                // The field is cleared before the interrupt, so that when the interrupt cuts the
                // 800 ms sleep short, the thread's loop test already fails and run returns.
                Thread thread = autoThread;
                autoThread = null;
                thread.interrupt();
            }
        } else if (autoThread == null && previewEnabled) {
            autoThread = new RefreshThread(this);
            autoThread.setPriority(Thread.MIN_PRIORITY);
            autoThread.start();
        }
        invalidLeft = 0;
        invalidTop = 0;
        invalidRight = width;
        invalidBottom = height;
    }

    /**
     * Zoom and viewport are not set here, and toCanvasX and the other conversions read viewport,
     * so setZoomAndViewport must be called before any drawing. component becomes the shared static
     * used for images and fonts and is also handed to the layer stack, dial and mask panel;
     * component2 is the one repaint draws on. maskTool is created only when maskEnabled is true.
     */
    public PaintCanvas(int width, int height, int originX, int originY, Component component, Component component2,
                       int layerCellSize, int layerTopOffset, int iconStyle, Color lightColor, Color darkColor, Color borderColor,
                       Color backgroundColor, int panelSize, Image iconSheet, boolean maskEnabled, boolean showSelection,
                       boolean antialias, boolean layerModeRow, boolean layerGuide, int historySize,
                       int slotCount, StringTable messages, String name) {
        this.dirtyMinX = 0;
        this.dirtyMinY = 0;
        this.dirtyMaxX = 0;
        this.dirtyMaxY = 0;
        this.strokeCounter = 0;
        this.messages = messages;
        this.width = width;
        this.height = height;
        this.maskEnabled = maskEnabled;
        this.showSelection = showSelection;
        this.antialias = antialias;
        this.layerModeRow = layerModeRow;
        this.layerGuide = layerGuide;
        this.renderMode = 0;
        // Starts the spray sequence at 13, the same value resetSeed uses.
        this.resetSeed();
        this.dirtyRect = new Rectangle();
        this.tempRect = new Rectangle();
        this.origin = new Rectangle();
        this.origin.x = originX;
        this.origin.y = originY;
        PaintCanvas.canvasComponent = component;
        this.component = component2;
        this.toolSettings = new BrushTip(this);
        this.pathBuilder = new PathBuilder();
        // Chooses the drawing path that goes through an intermediate image on that runtime.
        this.legacyJava = System.getProperty("java.version").startsWith("1.1");
        colorModel = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
        this.pointList = new Vector<>();
        this.layers = new LayerStack(component, width, height, layerCellSize, layerTopOffset, iconStyle, lightColor, darkColor, borderColor, backgroundColor, iconSheet, this.layerModeRow, this.layerGuide, this.messages);
        this.history = new UndoHistory(historySize);
        // The dial's first size argument is three tenths of panelSize; for example 200 gives 60.
        this.angleDial = new AngleDial(component, 3 * panelSize / 10, 75, 15, lightColor, darkColor, borderColor, this);
        this.bitmap = new BitMask(width, height);
        // The layer stack receives its alphaMap only after it is built, sized to the same width
        // and height.
        this.layers.alphaMap = new AlphaMap(width, this.height);
        if (this.maskEnabled) {
            this.maskTool = new ColorSlotPanel(component, panelSize, 50, 25, slotCount, lightColor, darkColor, borderColor);
            this.maskTool.setMessages(this.messages);
        }
    }

    public void resetDrawnFlag() {
        this.drawnFlag = 0;
    }

    /**
     * From 13 the first nextRandom value is (109 × 13 + 1021) % 32768 = 2438, scaled to 2438 × 500
     * / 32768, which truncates to 37.
     */
    public void resetSeed() {
        this.seed = 13;
    }

    /**
     * Replaces alphaMap and the selection mask with new objects of the current size; any existing
     * selection mask is dropped.
     */
    public void resetMasks() {
        this.layers.alphaMap = new AlphaMap(this.width, this.height);
        this.bitmap = new BitMask(this.width, this.height);
    }

    /**
     * Only the size fields, alphaMap, layers and bitmap follow the new size. viewport, selection
     * and pixelBuffer keep their old values.
     */
    public void resize(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
        this.layers.alphaMap.resize(newWidth, newHeight);
        this.layers.resize(newWidth, newHeight);
        this.bitmap.allocate(newWidth, newHeight);
    }

    public void clearPoints() {
        this.pointList.removeAllElements();
    }

    public void addPoint(Point point) {
        // Converts the caller's Point in place and keeps that same object in the list, so the
        // caller must not reuse it afterwards.
        point.x = this.toCanvasX(point.x);
        point.y = this.toCanvasY(point.y);
        this.pointList.addElement(point);
    }

    public int[] getPointValues(int axis) {
        // axis 0 returns the x values, any other axis the y values.
        int[] values = new int[this.pointList.size()];
        for (int i = 0; i < this.pointList.size(); ++i) {
            if (axis == 0) {
                values[i] = this.pointList.elementAt(i).x;
                continue;
            }
            values[i] = this.pointList.elementAt(i).y;
        }
        return values;
    }

    public int getPointCount() {
        return this.pointList.size();
    }

    protected void finalize() {
        // Teardown order matters: the mask is disabled before updateAutoThread so that call sees
        // bitmap.enabled false and stops the outline thread. That must happen while bitmap and the
        // size fields still exist. The shared static component is cleared as well, which also
        // affects any other instance.
        if (this.graphics != null) {
            this.graphics.dispose();
        }
        this.bitmap.enabled = false;
        this.bitmap.disable();
        this.updateAutoThread();
        this.autoThread = null;
        canvasComponent = null;
        this.component = null;
        this.pixelBuffer = null;
        this.layers.finalize();
        this.history.finalize();
        this.angleDial.finalize();
        if (this.maskTool != null) {
            this.maskTool.finalize();
        }
        this.bitmap.finalize();
        this.layers = null;
        this.history = null;
        this.angleDial = null;
        this.maskTool = null;
        this.bitmap = null;
    }

    public LayerStack getLayers() {
        return this.layers;
    }

    public UndoHistory getHistory() {
        return this.history;
    }

    public ColorSlotPanel getMaskTool() {
        return this.maskTool;
    }

    public AngleDial getAngleDial() {
        return this.angleDial;
    }

    public BitMask getBitmap() {
        return this.bitmap;
    }

    public void setOriginRect(Rectangle rectangle) {
        // Keeps a copy, so later changes to the caller's Rectangle do not move the canvas.
        this.origin = new Rectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    public void setZoomAndViewport(int zoom, Rectangle rectangle) {
        // Stores a copy of the viewport. This must run before any coordinate conversion, since
        // those read viewport.
        this.zoom = zoom;
        this.viewport = new Rectangle(rectangle);
    }

    public BrushTip getToolSettings() {
        return this.toolSettings;
    }

    public ImageBuffer getLayer() {
        return this.layers.selectedBuffer();
    }

    // --- ペイント処理 ---

    public void onPaint(Graphics graphics) {
    }

    public void onPostPaint(Graphics graphics) {
    }


    // 楕円描画（fill == 1 で塗りつぶし）
    synchronized void drawEllipse(int x1, int y1, int x2, int y2, int mode, int fill, Graphics graphics) {
        // Corners arrive in screen units and are converted here. mode 0 paints into the layer and
        // then copies the touched box to graphics; other modes only preview. A soft round brush
        // (tool 0, antiAlias 1) is drawn with sub-pixel anti-aliased dots, and every other tool with
        // whole-pixel dabs.
        this.renderMode = mode;
        // Corners are converted from screen to canvas units first; everything below works in
        // canvas pixels.
        int startX = this.toCanvasX(x1);
        int startY = this.toCanvasY(y1);
        int endX = this.toCanvasX(x2);
        int endY = this.toCanvasY(y2);
        int savedWidth = this.toolSettings.getWidth();
        int savedHeight = this.toolSettings.getHeight();
        int savedShape = this.toolSettings.getAngle();
        // For a filled ellipse with the soft round brush in commit mode, the tip is rendered
        // temporarily at 3 × 3 with angle 0 so the outline dots are small. The saved width, height
        // and angle are put back at the end.
        if (fill == 1 && this.toolSettings.getCurrent() == 0 && this.toolSettings.getAntiAlias() == 1 && this.renderMode == 0) {
            this.toolSettings.render(3, 3, 0);
        }
        // Size of the soft dots: the tip's larger side, or the smaller side when the larger is 10
        // or less. For example a 12 × 8 tip gives 12 and an 8 × 6 tip gives 6.
        int dotSize = Math.max(this.toolSettings.getMaskWidth(), this.toolSettings.getMaskHeight());
        if (dotSize <= 10) {
            dotSize = Math.min(this.toolSettings.getMaskWidth(), this.toolSettings.getMaskHeight());
        }
        int minX;
        int maxX;
        if (startX < endX) {
            minX = startX;
            maxX = endX;
        } else {
            minX = endX;
            maxX = startX;
        }
        int minY;
        int maxY;
        if (startY < endY) {
            minY = startY;
            maxY = endY;
        } else {
            minY = endY;
            maxY = startY;
        }
        // Bounding box of the ellipse widened by half the tip plus 2 pixels on each side, clamped
        // to the canvas, then merged into the invalid box.
        int left = minX - this.toolSettings.getMaskWidth() / 2 - 2;
        int top = minY - this.toolSettings.getMaskHeight() / 2 - 2;
        int right = maxX + this.toolSettings.getMaskWidth() / 2 + 2;
        int bottom = maxY + this.toolSettings.getMaskHeight() / 2 + 2;
        if (left < 0) {
            left = 0;
        } else if (left > this.width) {
            left = this.width;
        }
        if (right > this.width) {
            right = this.width;
        } else if (right < 0) {
            right = 0;
        }
        if (top < 0) {
            top = 0;
        } else if (top > this.height) {
            top = this.height;
        }
        if (bottom > this.height) {
            bottom = this.height;
        } else if (bottom < 0) {
            bottom = 0;
        }
        if (this.invalidLeft > left) {
            this.invalidLeft = left;
        }
        if (this.invalidTop > top) {
            this.invalidTop = top;
        }
        if (this.invalidRight < right) {
            this.invalidRight = right;
        }
        if (this.invalidBottom < bottom) {
            this.invalidBottom = bottom;
        }
        // A radius stays 1 when a corner equals the centre, which keeps the divisions by radius
        // below away from zero. For example startX 10 and endX 11 give centre 21 / 2 = 10, so
        // radiusX stays 1.
        int radiusX = 1;
        int radiusY = 1;
        int centerX = (startX + endX) / 2;
        int centerY = (startY + endY) / 2;
        if (startX > centerX) {
            radiusX = startX - centerX;
        } else if (startX < centerX) {
            radiusX = centerX - startX;
        }
        if (startY > centerY) {
            radiusY = startY - centerY;
        } else if (startY < centerY) {
            radiusY = centerY - startY;
        }
        this.graphics = graphics;
        // The passes run from fill up to fill + 1, exclusive. fill 0 draws only the outline pass,
        // and fill 1 draws only the fill pass, except for the soft round brush in commit mode,
        // which starts at 0 and draws both.
        int pass = fill;
        if (fill == 1 && this.toolSettings.getCurrent() == 0 && this.toolSettings.getAntiAlias() == 1 && this.renderMode == 0) {
            pass = 0;
        }
        int lastPass = fill + 1;
        for (; pass < lastPass; pass++) {
            // Midpoint circle on the larger radius: outer starts at that radius and inner counts
            // up from 0 while outer ≥ inner. The smaller axis is scaled by radiusY / radiusX in
            // long arithmetic to avoid int overflow. Each step stamps up to eight mirrored points,
            // one per octant.
            if (radiusX > radiusY) {
                int error = radiusX;
                int outer = radiusX;
                for (int inner = 0; outer >= inner; inner++) {
                    int outerY = (int) ((long) outer * radiusY / radiusX);
                    int innerY = (int) ((long) inner * radiusY / radiusX);
                    if (pass == 0) {
                        // At inner 0 this group and the next hit the same four points, so in
                        // commit mode this group is skipped and those pixels are stamped once.
                        if (inner != 0 || mode != 0) {
                            if (this.toolSettings.getCurrent() == 0 && this.toolSettings.getAntiAlias() == 1 && this.renderMode == 0) {
                                // Soft dots use the exact float position on the curve, radiusX ×
                                // √(1 − inner² / radiusX²), instead of the integer outer; for
                                // example radiusX 10 and inner 6 give 8.0. Half the tip is
                                // subtracted because the soft-dot path adds it back when stamping.
                                float offset = (float) radiusX * (float) Math.sqrt(1.0 - (double) (inner * inner) / (radiusX * radiusX));
                                this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 + offset, centerY - this.toolSettings.getMaskHeight() / 2 + (long) inner * radiusY / radiusX, dotSize);
                                this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 - offset, centerY - this.toolSettings.getMaskHeight() / 2 - (long) inner * radiusY / radiusX, dotSize);
                                if (outer != inner) {
                                    this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 - inner, centerY - this.toolSettings.getMaskHeight() / 2 + offset * radiusY / radiusX, dotSize);
                                    this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 - inner, centerY - this.toolSettings.getMaskHeight() / 2 - offset * radiusY / radiusX, dotSize);
                                }
                            } else {
                                this.drawBrushDab(centerX + outer, centerY + innerY);
                                this.drawBrushDab(centerX - outer, centerY - innerY);
                                this.drawBrushDab(centerX - inner, centerY + outerY);
                                this.drawBrushDab(centerX - inner, centerY - outerY);
                            }
                        }
                        if (this.toolSettings.getCurrent() == 0 && this.toolSettings.getAntiAlias() == 1 && this.renderMode == 0) {
                            float offset = (float) radiusX * (float) Math.sqrt(1.0 - (double) (inner * inner) / (radiusX * radiusX));
                            this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 + offset, centerY - this.toolSettings.getMaskHeight() / 2 - (long) inner * radiusY / radiusX, dotSize);
                            this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 - offset, centerY - this.toolSettings.getMaskHeight() / 2 + (long) inner * radiusY / radiusX, dotSize);
                            if (outer != inner) {
                                this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 + inner, centerY - this.toolSettings.getMaskHeight() / 2 + offset * radiusY / radiusX, dotSize);
                                this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 + inner, centerY - this.toolSettings.getMaskHeight() / 2 - offset * radiusY / radiusX, dotSize);
                            }
                        } else {
                            this.drawBrushDab(centerX + outer, centerY - innerY);
                            this.drawBrushDab(centerX - outer, centerY + innerY);
                            this.drawBrushDab(centerX + inner, centerY + outerY);
                            this.drawBrushDab(centerX + inner, centerY - outerY);
                        }
                    }
                    // The fill pass draws four horizontal spans between mirrored points with a
                    // flat tip and previews off, so the rows between the curves fill in.
                    if (pass == 1) {
                        this.setPreviewEnabled(false);
                        int tool = this.toolSettings.getCurrent();
                        // Tools 1 and 2 fill as tool 0; tools 3, 4 and 5 fill with fillFlag 1.
                        // Both settings are restored after the four lines.
                        if (tool != 1 && tool != 2) {
                            if (tool == 3 || tool == 4 || tool == 5) {
                                this.toolSettings.setFillFlag(1);
                            }
                        } else {
                            this.toolSettings.setCurrent(0);
                        }
                        this.toolSettings.enableFlat();
                        this.drawBrushLine(centerX - outer, centerY + innerY, centerX + outer, centerY + innerY, mode, 0, -1, graphics);
                        this.drawBrushLine(centerX - outer, centerY - innerY, centerX + outer, centerY - innerY, mode, 0, -1, graphics);
                        this.drawBrushLine(centerX - inner, centerY + outerY, centerX + inner, centerY + outerY, mode, 0, -1, graphics);
                        this.drawBrushLine(centerX - inner, centerY - outerY, centerX + inner, centerY - outerY, mode, 0, -1, graphics);
                        this.toolSettings.disableFlat();
                        this.toolSettings.setCurrent(tool);
                        this.toolSettings.setFillFlag(0);
                    }
                    // Midpoint error update: subtract 2·inner − 1, and when it goes negative add
                    // 2·(outer − 1) and step outer inward. With radius 3 the error runs 3, 4, 3,
                    // 0, then −5 + 4 = −1 with outer dropping to 2, which ends the loop.
                    error -= (inner << 1) - 1;
                    if (error < 0) {
                        error += (outer - 1) << 1;
                        outer--;
                    }
                }
            } else {
                // Same walk with the axes swapped for an ellipse at least as tall as it is wide; x
                // values are scaled by radiusX / radiusY.
                int error = radiusY;
                int outer = radiusY;
                for (int inner = 0; outer >= inner; inner++) {
                    int outerX = (int) ((long) outer * radiusX / radiusY);
                    int innerX = (int) ((long) inner * radiusX / radiusY);
                    if (pass == 0) {
                        if (inner != 0 || mode != 0) {
                            if (this.toolSettings.getCurrent() == 0 && this.toolSettings.getAntiAlias() == 1 && this.renderMode == 0) {
                                float offset = (float) radiusY * (float) Math.sqrt(1.0 - (double) (inner * inner) / (radiusY * radiusY));
                                this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 - offset * radiusX / radiusY, centerY - this.toolSettings.getMaskHeight() / 2 + inner, dotSize);
                                this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 + offset * radiusX / radiusY, centerY - this.toolSettings.getMaskHeight() / 2 - inner, dotSize);
                                if (outer != inner) {
                                    this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 - (long) inner * radiusX / radiusY, centerY - this.toolSettings.getMaskHeight() / 2 + offset, dotSize);
                                    this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 - (long) inner * radiusX / radiusY, centerY - this.toolSettings.getMaskHeight() / 2 - offset, dotSize);
                                }
                            } else {
                                this.drawBrushDab(centerX - outerX, centerY + inner);
                                this.drawBrushDab(centerX + outerX, centerY - inner);
                                this.drawBrushDab(centerX - innerX, centerY + outer);
                                this.drawBrushDab(centerX - innerX, centerY - outer);
                            }
                        }
                        if (this.toolSettings.getCurrent() == 0 && this.toolSettings.getAntiAlias() == 1 && this.renderMode == 0) {
                            float offset = (float) radiusY * (float) Math.sqrt(1.0 - (double) (inner * inner) / (radiusY * radiusY));
                            this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 - offset * radiusX / radiusY, centerY - this.toolSettings.getMaskHeight() / 2 - inner, dotSize);
                            this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 + offset * radiusX / radiusY, centerY - this.toolSettings.getMaskHeight() / 2 + inner, dotSize);
                            if (outer != inner) {
                                this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 + (long) inner * radiusX / radiusY, centerY - this.toolSettings.getMaskHeight() / 2 + offset, dotSize);
                                this.drawSoftDot(centerX - this.toolSettings.getMaskWidth() / 2 + (long) inner * radiusX / radiusY, centerY - this.toolSettings.getMaskHeight() / 2 - offset, dotSize);
                            }
                        } else {
                            this.drawBrushDab(centerX + innerX, centerY + outer);
                            this.drawBrushDab(centerX + innerX, centerY - outer);
                            this.drawBrushDab(centerX - outerX, centerY - inner);
                            this.drawBrushDab(centerX + outerX, centerY + inner);
                        }
                    }
                    if (pass == 1) {
                        this.setPreviewEnabled(false);
                        int tool = this.toolSettings.getCurrent();
                        // Same tool swap as the wider case: tools 1 and 2 fill as tool 0 and tools
                        // 3 to 5 with fillFlag 1, and both are restored after the four spans.
                        if (tool != 1 && tool != 2) {
                            if (tool == 3 || tool == 4 || tool == 5) {
                                this.toolSettings.setFillFlag(1);
                            }
                        } else {
                            this.toolSettings.setCurrent(0);
                        }
                        this.toolSettings.enableFlat();
                        this.drawBrushLine(centerX - outerX, centerY + inner, centerX + outerX, centerY + inner, mode, 0, -1, graphics);
                        this.drawBrushLine(centerX - outerX, centerY - inner, centerX + outerX, centerY - inner, mode, 0, -1, graphics);
                        this.drawBrushLine(centerX - innerX, centerY + outer, centerX + innerX, centerY + outer, mode, 0, -1, graphics);
                        this.drawBrushLine(centerX - innerX, centerY - outer, centerX + innerX, centerY - outer, mode, 0, -1, graphics);
                        this.toolSettings.disableFlat();
                        this.toolSettings.setCurrent(tool);
                        this.toolSettings.setFillFlag(0);
                    }
                    error -= (inner << 1) - 1;
                    if (error < 0) {
                        error += (outer - 1) << 1;
                        outer--;
                    }
                }
            }
        }
        // Commit mode recomposites the padded box, clips it to the viewport, and blits it scaled
        // by the zoom. The MemoryImageSource starts at offset left + top × width with the canvas
        // width as scan stride, so it reads straight out of the composite's pixel array.
        if (this.renderMode == 0) {
            ImageBuffer imageBuffer = this.layers.refreshRegion(left, top, right, bottom);
            if (left < this.viewport.x) {
                left = this.viewport.x;
            } else if (left > this.viewport.x + this.viewport.width) {
                left = this.viewport.x + this.viewport.width;
            }
            if (right > this.viewport.x + this.viewport.width) {
                right = this.viewport.x + this.viewport.width;
            } else if (right < this.viewport.x) {
                right = this.viewport.x;
            }
            if (top < this.viewport.y) {
                top = this.viewport.y;
            } else if (top > this.viewport.y + this.viewport.height) {
                top = this.viewport.y + this.viewport.height;
            }
            if (bottom > this.viewport.y + this.viewport.height) {
                bottom = this.viewport.y + this.viewport.height;
            } else if (bottom < this.viewport.y) {
                bottom = this.viewport.y;
            }
            if (right > left && bottom > top) {
                Image image = PaintCanvas.canvasComponent.createImage(new MemoryImageSource(right - left, bottom - top, colorModel, imageBuffer.pixels, left + top * this.width, this.width));
                // The intermediate image is made on every path, though only the legacy path draws
                // it; both images are flushed below.
                Image offscreen = PaintCanvas.canvasComponent.createImage(right - left, bottom - top);
                Graphics offscreenGraphics = offscreen.getGraphics();
                offscreenGraphics.drawImage(image, 0, 0, null);
                if (graphics != null) {
                    // That runtime draws through the intermediate image; others draw the memory
                    // image directly.
                    if (this.legacyJava) {
                        graphics.drawImage(offscreen, this.toScreenX(left), this.toScreenY(top), this.toScreenSize(right - left), this.toScreenSize(bottom - top), null);
                    } else {
                        graphics.drawImage(image, this.toScreenX(left), this.toScreenY(top), this.toScreenSize(right - left), this.toScreenSize(bottom - top), null);
                    }
                }
                offscreen.flush();
                offscreenGraphics.dispose();
                image.flush();
            }
        }
        // Cleared so that later dabs outside this call draw no preview through a stale Graphics.
        this.graphics = null;
        // Puts back the tip saved at the start. The condition repeats the earlier one, so the tip
        // is restored only when it was replaced.
        if (fill == 1 && this.toolSettings.getCurrent() == 0 && this.toolSettings.getAntiAlias() == 1 && this.renderMode == 0) {
            this.toolSettings.render(savedWidth, savedHeight, savedShape);
        }
    }

    /**
     * Takes screen-unit corners. With state 0 it draws four outline sides through drawLineWithTool
     * starting from the tool origin; with any other state it fills the box with flat vertical
     * lines. Both paths change tip fields, so width, height, anti-alias, index and origin are
     * saved first and restored on return.
     */
    public void drawRectEdges(int x1, int y1, int x2, int y2, int mode, int state, Graphics g) {
        int savedWidth = this.getToolSettings().brushWidth;
        int savedHeight = this.getToolSettings().brushHeight;
        int savedAntiAlias = this.getToolSettings().antiAlias;
        int savedIndex = this.getToolSettings().index;
        int savedFromX = this.getToolSettings().originX;
        int savedFromY = this.getToolSettings().originY;
        // Filling treats the corners as screen units in either order.
        if (state != 0) {
            int startX = Math.min(x1, x2);
            int endX = Math.max(x1, x2);
            int startY = Math.min(y1, y2);
            int endY = Math.max(y1, y2);
            int tool = this.toolSettings.getCurrent();
            // Filling treats tool 1 as tool 0 and uses fillFlag 1 for tools 2, 4 and 5.
            if (tool == 1) this.toolSettings.setCurrent(0);
            else if (tool == 2 || tool == 4 || tool == 5) this.toolSettings.setFillFlag(1);
            this.toolSettings.enableFlat();
            // At zoom 0 each screen column covers two canvas columns, so two lines are drawn per
            // step, at canvas x and x + 1. At other zooms the loop steps zoom screen pixels at a
            // time, one canvas column per step.
            if (this.zoom == 0) {
                for (int x = startX; x < endX; ++x) {
                    // Previews are enabled only for the last column, so drawBrushLine keeps
                    // growing its dirty box across the columns and blits the whole box once.
                    this.setPreviewEnabled(x + 1 >= endX);
                    this.drawBrushLine(this.toCanvasX(x) - this.toolSettings.getMaskWidth() / 2, this.toCanvasY(startY) - this.toolSettings.getMaskHeight() / 2, this.toCanvasX(x) - this.toolSettings.getMaskWidth() / 2, this.toCanvasY(endY) - this.toolSettings.getMaskHeight() / 2, mode, 0, 0, g);
                    this.drawBrushLine(this.toCanvasX(x) + 1 - this.toolSettings.getMaskWidth() / 2, this.toCanvasY(startY) - this.toolSettings.getMaskHeight() / 2, this.toCanvasX(x) + 1 - this.toolSettings.getMaskWidth() / 2, this.toCanvasY(endY) - this.toolSettings.getMaskHeight() / 2, mode, 0, 0, g);
                }
            } else {
                for (int x = startX; x <= endX; x += this.zoom) {
                    this.setPreviewEnabled(x + this.zoom > endX);
                    this.getToolSettings().originX = x;
                    this.getToolSettings().originY = startY;
                    this.drawLineAt(x, endY, mode, 0, g);
                }
            }
            this.toolSettings.disableFlat();
            this.toolSettings.setCurrent(tool);
            this.toolSettings.setFillFlag(0);
        } else {
            // Each side stops one zoom step short of the corner where the next side starts: left
            // side down, right side up, bottom side right, top side left. This stamps each corner
            // once. When the two y values lie within one zoom step, a single horizontal line
            // replaces the left and right sides.
            this.getToolSettings().originX = x1;
            this.getToolSettings().originY = y1;
            if (y1 < y2 - this.zoom) {
                this.drawLineWithTool(x1, y2 - this.zoom, mode, 0, -1, g);
                this.getToolSettings().originX = x2;
                this.getToolSettings().originY = y2;
                this.drawLineWithTool(x2, y1 + this.zoom, mode, 0, -1, g);
            } else if (y1 - this.zoom > y2) {
                this.drawLineWithTool(x1, y2 + this.zoom, mode, 0, -1, g);
                this.getToolSettings().originX = x2;
                this.getToolSettings().originY = y2;
                this.drawLineWithTool(x2, y1 - this.zoom, mode, 0, -1, g);
            } else {
                this.drawLineWithTool(x2, y1, mode, 0, -1, g);
            }
            this.getToolSettings().originX = x1;
            this.getToolSettings().originY = y2;
            if (x1 < x2 - this.zoom) {
                this.drawLineWithTool(x2 - this.zoom, y2, mode, 0, -1, g);
                this.getToolSettings().originX = x2;
                this.getToolSettings().originY = y1;
                this.drawLineWithTool(x1 + this.zoom, y1, mode, 0, -1, g);
            } else if (x1 - this.zoom > x2) {
                this.drawLineWithTool(x2 + this.zoom, y2, mode, 0, -1, g);
                this.getToolSettings().originX = x2;
                this.getToolSettings().originY = y1;
                this.drawLineWithTool(x1 - this.zoom, y1, mode, 0, -1, g);
            } else {
                this.getToolSettings().originX = x1;
                this.getToolSettings().originY = y1;
                this.drawLineWithTool(x1, y2, mode, 0, -1, g);
            }
        }
        this.getToolSettings().brushWidth = savedWidth;
        this.getToolSettings().brushHeight = savedHeight;
        this.getToolSettings().antiAlias = savedAntiAlias;
        this.getToolSettings().index = savedIndex;
        this.getToolSettings().originX = savedFromX;
        this.getToolSettings().originY = savedFromY;
    }

    // 色の比較（tolerance は許容範囲）
    public boolean colorsSimilar(boolean useAlt, int color, int altColor, int target, int mask, int tolerance) {
        boolean similar = true;
        if (useAlt) {
            color = altColor;
        }
        for (int channel = 0; channel < 3; ++channel) {
            int value = color >> channel * 8 & 255;
            int targetValue = target >> channel * 8 & 255;
            if (value - targetValue > tolerance || value - targetValue < -tolerance) {
                similar = false;
            }
        }
        if ((mask >> 24 & 255) == 255) {
            int alpha = color >> 24 & 255;
            int targetAlpha = target >> 24 & 255;
            if (alpha - targetAlpha > tolerance || alpha - targetAlpha < -tolerance) {
                similar = false;
            }
        }
        return similar;
    }

    // 塗りつぶし（スキャンライン方式、fillStyle == 1 は選択範囲の作成）
    public void fillRegion(int x, int y, int newColor, boolean useLayer, int fillStyle, int tolerance, int seedColor, boolean useBitmap) {
        int minX = 0;
        int minY = 0;
        int maxX = this.width - 1;
        int maxY = this.height - 1;
        // Pending spans live in four parallel arrays used as a ring of one entry per canvas pixel,
        // since narrow spans can pend many to a row. readIndex and writeIndex wrap to 0 at
        // queueSize, and the fill ends when they meet.
        int queueSize = this.width * this.height;
        boolean[] checkedFlag = new boolean[this.width * this.height];
        int[] stackXStart = new int[queueSize];
        int[] stackXEnd = new int[queueSize];
        int[] stackY = new int[queueSize];
        int[] stackParentY = new int[queueSize];
        for (int i = 0; i < this.width * this.height; ++i) {
            checkedFlag[i] = false;
        }
        int targetColor;
        if (useBitmap) {
            targetColor = this.layers.composite.getPixel(x, y);
        } else {
            targetColor = this.layers.selectedBuffer().getPixel(x, y);
        }
        // The eraser fill computes its colour once: the target's alpha minus the brush alpha, at
        // least 1, keeping the target's RGB. For example target alpha 200 and brush alpha 50 give
        // alpha 150; a negative result gives transparent white 0x00FFFFFF.
        if (this.toolSettings.getCurrent() == 3) {
            int alpha = newColor >> 24 & 255;
            if (alpha < 1) {
                alpha = 1;
            }
            int remaining = (targetColor >> 24 & 255) - alpha;
            if (remaining < 0) {
                newColor = 0xFFFFFF;
            } else {
                newColor = remaining << 24 | targetColor & 0xFFFFFF;
            }
        } else if (this.toolSettings.getCurrent() == 4) {
            // Tools 4 and 5 apply adjustHsb to the target colour several times: the brush alpha /
            // 20 times, at least 3. Alpha 255 gives 12 steps; alpha 40 gives 2, raised to 3.
            int steps = (newColor >> 24 & 255) / 20;
            if (steps < 3) {
                steps = 3;
            }
            int color = targetColor;
            for (int i = 0; i < steps; ++i) {
                newColor = this.toolSettings.color.adjustHsb(color, 0);
                color = newColor;
            }
        } else if (this.toolSettings.getCurrent() == 5) {
            int steps = (newColor >> 24 & 255) / 20;
            if (steps < 3) {
                steps = 3;
            }
            int color = targetColor;
            for (int i = 0; i < steps; ++i) {
                newColor = this.toolSettings.color.adjustHsb(color, 1);
                color = newColor;
            }
        }
        int readIndex = 0;
        int writeIndex = 1;
        stackXStart[readIndex] = x;
        stackXEnd[readIndex] = x;
        stackY[readIndex] = y;
        stackParentY[readIndex] = y;
        // With useLayer, full ARGB values are compared. Otherwise only RGB is compared: alpha is
        // dropped from the target, colorsSimilar then skips alpha because the mask's alpha byte is
        // 0, and the new colour is forced opaque.
        int mask = -1;
        if (!useLayer) {
            mask = 0xFFFFFF;
            targetColor &= mask;
            newColor = 0xFF000000 | newColor & mask;
        }
        // The invalid box is reset to the seed pixel and grows span by span.
        this.invalidLeft = x;
        this.invalidTop = y;
        this.invalidRight = x;
        this.invalidBottom = y;
        // Painting needs the seed pixel to be paintable and, in toggle state 1, non-transparent.
        // Selecting with fillStyle 1 always proceeds, and any other fillStyle returns at once.
        if (!(fillStyle == 0 && this.isPixelPaintable(x, y, targetColor) && this.isOpaque(targetColor) || fillStyle == 1)) {
            return;
        }
        scan:
        do {
            int x1 = stackXStart[readIndex];
            int x2 = stackXEnd[readIndex];
            int currentY = stackY[readIndex];
            int targetY = stackY[readIndex];
            int parentY = stackParentY[readIndex];
            int prevX = x1 - 1;
            int nextX = x2 + 1;
            if (++readIndex == queueSize) {
                readIndex = 0;
            }
            // The same span can be queued more than once; it is skipped once its first pixel has
            // been checked.
            if (checkedFlag[x1 + currentY * this.width]) {
                continue;
            }
            // Widens the span right, then left, one pixel at a time until colorsSimilar fails or
            // the canvas edge is reached, then steps back onto the last matching pixel.
            while (x2 < maxX) {
                ++x2;
                if (!this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(x2, currentY) & mask, this.layers.composite.getPixel(x2, currentY) & mask, targetColor, mask, tolerance)) {
                    --x2;
                    break;
                }
            }
            while (x1 > minX) {
                --x1;
                if (!this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(x1, currentY) & mask, this.layers.composite.getPixel(x1, currentY) & mask, targetColor, mask, tolerance)) {
                    ++x1;
                    break;
                }
            }
            if (this.invalidLeft > x1) {
                this.invalidLeft = x1;
            }
            if (this.invalidTop > currentY) {
                this.invalidTop = currentY;
            }
            // Right and bottom are exclusive, and they grow only while they stay within the canvas
            // size.
            if (this.invalidRight < x2 + 1 && x2 + 1 <= this.width) {
                this.invalidRight = x2 + 1;
            }
            if (this.invalidBottom < currentY + 1 && currentY + 1 <= this.height) {
                this.invalidBottom = currentY + 1;
            }
            for (int xx = x1; xx <= x2; ++xx) {
                checkedFlag[xx + currentY * this.width] = true;
                int skipNoise = 0;
                // Tools 6 to 8 leave a dither pattern: tool 6 paints only where x is even and y
                // odd, tool 7 only where x + y is odd, and tool 8 skips pixels where both are
                // even.
                if (this.toolSettings.getCurrent() == 6) {
                    if (xx % 2 != 0 || currentY % 2 != 1) {
                        skipNoise = 1;
                    }
                } else if (this.toolSettings.getCurrent() == 7) {
                    if ((xx + currentY) % 2 != 1) {
                        skipNoise = 1;
                    }
                } else if (this.toolSettings.getCurrent() == 8 && xx % 2 == 0 && currentY % 2 == 0) {
                    skipNoise = 1;
                }
                if (fillStyle == 0 && skipNoise == 0) {
                    // density 100 paints every pixel. Otherwise a pixel is painted when nextRandom
                    // (0..499) is at most density³ / 2000. For density 50 that is 62, about 63 in 500
                    // pixels; for density 10 it is 0, about 1 in 500.
                    if ((!this.bitmap.enabled || this.bitmap.isSet(xx, currentY)) && (this.toolSettings.density == 100 || this.nextRandom() <= this.toolSettings.density * this.toolSettings.density * this.toolSettings.density / 2000)) {
                        this.layers.selectedBuffer().setPixelArgb(xx, currentY, newColor);
                        this.layers.alphaMap.update(xx, currentY);
                    }
                } else if (fillStyle == 1) {
                    this.bitmap.applyPoint(xx, currentY, 0);
                }
            }
            // Row above. When it is the row this span was queued from, only the parts outside the
            // parent span, x1..prevX and nextX..x2, are scanned, because the parent covered the
            // rest.
            if (--currentY >= minY) {
                if (currentY == parentY) {
                    int xx = x1;
                    while (xx <= prevX) {
                        // Each run scan skips non-matching pixels, stops when it reaches the end
                        // without a match, then takes a run of matching or already-checked pixels
                        // and queues it with this row as its parent.
                        while (xx < prevX && !checkedFlag[xx + currentY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, currentY) & mask, this.layers.composite.getPixel(xx, currentY) & mask, targetColor, mask, tolerance)) {
                            ++xx;
                        }
                        if (!checkedFlag[xx + currentY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, currentY) & mask, this.layers.composite.getPixel(xx, currentY) & mask, targetColor, mask, tolerance)) break;
                        stackXStart[writeIndex] = xx;
                        while (xx <= prevX && (checkedFlag[xx + currentY * this.width] || this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, currentY) & mask, this.layers.composite.getPixel(xx, currentY) & mask, targetColor, mask, tolerance))) {
                            ++xx;
                        }
                        stackXEnd[writeIndex] = xx - 1;
                        stackY[writeIndex] = currentY;
                        stackParentY[writeIndex] = currentY + 1;
                        if (++writeIndex == queueSize) {
                            writeIndex = 0;
                        }
                    }
                    xx = nextX;
                    while (xx <= x2) {
                        while (xx < x2 && !checkedFlag[xx + currentY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, currentY) & mask, this.layers.composite.getPixel(xx, currentY) & mask, targetColor, mask, tolerance)) {
                            ++xx;
                        }
                        if (!checkedFlag[xx + currentY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, currentY) & mask, this.layers.composite.getPixel(xx, currentY) & mask, targetColor, mask, tolerance)) break;
                        stackXStart[writeIndex] = xx;
                        while (xx <= x2 && (checkedFlag[xx + currentY * this.width] || this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, currentY) & mask, this.layers.composite.getPixel(xx, currentY) & mask, targetColor, mask, tolerance))) {
                            ++xx;
                        }
                        stackXEnd[writeIndex] = xx - 1;
                        stackY[writeIndex] = currentY;
                        stackParentY[writeIndex] = currentY + 1;
                        if (++writeIndex == queueSize) {
                            writeIndex = 0;
                        }
                    }
                } else {
                    int xx = x1;
                    while (xx <= x2) {
                        while (xx < x2 && !checkedFlag[xx + currentY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, currentY) & mask, this.layers.composite.getPixel(xx, currentY) & mask, targetColor, mask, tolerance)) {
                            ++xx;
                        }
                        if (!checkedFlag[xx + currentY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, currentY) & mask, this.layers.composite.getPixel(xx, currentY) & mask, targetColor, mask, tolerance)) break;
                        stackXStart[writeIndex] = xx;
                        while (xx <= x2 && (checkedFlag[xx + currentY * this.width] || this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, currentY) & mask, this.layers.composite.getPixel(xx, currentY) & mask, targetColor, mask, tolerance))) {
                            ++xx;
                        }
                        stackXEnd[writeIndex] = xx - 1;
                        stackY[writeIndex] = currentY;
                        stackParentY[writeIndex] = currentY + 1;
                        if (++writeIndex == queueSize) {
                            writeIndex = 0;
                        }
                    }
                }
            }
            // Row below, handled like the row above with the parent set one row up.
            if (++targetY <= maxY) {
                if (targetY == parentY) {
                    int xx = x1;
                    while (xx <= prevX) {
                        while (xx < prevX && !checkedFlag[xx + targetY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, targetY) & mask, this.layers.composite.getPixel(xx, targetY) & mask, targetColor, mask, tolerance)) {
                            ++xx;
                        }
                        if (!checkedFlag[xx + targetY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, targetY) & mask, this.layers.composite.getPixel(xx, targetY) & mask, targetColor, mask, tolerance)) break;
                        stackXStart[writeIndex] = xx;
                        while (xx <= prevX && (checkedFlag[xx + targetY * this.width] || this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, targetY) & mask, this.layers.composite.getPixel(xx, targetY) & mask, targetColor, mask, tolerance))) {
                            ++xx;
                        }
                        stackXEnd[writeIndex] = xx - 1;
                        stackY[writeIndex] = targetY;
                        stackParentY[writeIndex] = targetY - 1;
                        if (++writeIndex == queueSize) {
                            writeIndex = 0;
                        }
                    }
                    xx = nextX;
                    while (xx <= x2) {
                        while (xx < x2 && !checkedFlag[xx + targetY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, targetY) & mask, this.layers.composite.getPixel(xx, targetY) & mask, targetColor, mask, tolerance)) {
                            ++xx;
                        }
                        // When no match is found here, the rest of this span is done and the next
                        // queued span starts.
                        if (!checkedFlag[xx + targetY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, targetY) & mask, this.layers.composite.getPixel(xx, targetY) & mask, targetColor, mask, tolerance)) continue scan;
                        stackXStart[writeIndex] = xx;
                        while (xx <= x2 && (checkedFlag[xx + targetY * this.width] || this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, targetY) & mask, this.layers.composite.getPixel(xx, targetY) & mask, targetColor, mask, tolerance))) {
                            ++xx;
                        }
                        stackXEnd[writeIndex] = xx - 1;
                        stackY[writeIndex] = targetY;
                        stackParentY[writeIndex] = targetY - 1;
                        if (++writeIndex == queueSize) {
                            writeIndex = 0;
                        }
                    }
                    continue scan;
                }
                // A row below that is not the parent row is scanned across the whole widened span.
                int xx = x1;
                while (xx <= x2) {
                    while (xx < x2 && !checkedFlag[xx + targetY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, targetY) & mask, this.layers.composite.getPixel(xx, targetY) & mask, targetColor, mask, tolerance)) {
                        ++xx;
                    }
                    if (!checkedFlag[xx + targetY * this.width] && !this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, targetY) & mask, this.layers.composite.getPixel(xx, targetY) & mask, targetColor, mask, tolerance)) break;
                    stackXStart[writeIndex] = xx;
                    while (xx <= x2 && (checkedFlag[xx + targetY * this.width] || this.colorsSimilar(useBitmap, this.layers.selectedBuffer().getPixel(xx, targetY) & mask, this.layers.composite.getPixel(xx, targetY) & mask, targetColor, mask, tolerance))) {
                        ++xx;
                    }
                    stackXEnd[writeIndex] = xx - 1;
                    stackY[writeIndex] = targetY;
                    stackParentY[writeIndex] = targetY - 1;
                    if (++writeIndex == queueSize) {
                        writeIndex = 0;
                    }
                }
            }
        } while (readIndex != writeIndex);
    }

    /**
     * Plain setter; see the field for what previews gate.
     */
    public void setPreviewEnabled(boolean bl) {
        this.previewEnabled = bl;
    }

    // ブラシを一回押し当てる
    public void drawBrushDab(int centerX, int centerY) {
        // Default result, transparent white. For tool 0 the last computed blend is kept here
        // between pixels.
        int pixel = 0xFFFFFF;
        int width = this.toolSettings.getMaskWidth();
        int height = this.toolSettings.getMaskHeight();
        // Tool 0 reuses the previous blend while the alphaMap source pixel is unchanged; first
        // forces the first blend.
        int previousSource = -1;
        boolean first = true;

        if (this.renderMode == 0) {
            int x = centerX - width / 2;
            int y = centerY - height / 2;
            if (this.layers.layerCount == 1 && this.zoom == 1 && this.toolSettings.getCurrent() == 0 && (this.toolSettings.color.getAlpha() == 255 || !this.antialias) && this.toolSettings.density == 100 && this.bitmap.getBounds().isEmpty() && (!this.maskEnabled || this.maskTool.getCheckedCount() == 0)) {
                if (this.toolSettings.getPaintMode() == 0 && this.toolSettings.getAngle() == 0 && this.layers.selectedToggleState() == 0 && this.drawnFlag == 0 && this.viewport.x <= x && x + width < this.viewport.x + this.viewport.width && this.viewport.y <= y && y + height < this.viewport.y + this.viewport.height) {
                    this.drawnFlag = 1;
                } else {
                    this.drawnFlag = 1;
                }
            } else {
                this.drawnFlag = 1;
            }
            // Direct path: writes the solid brush colour to every covered pixel with no blending,
            // after an optional unscaled preview shape at the origin-relative screen position.
            if (this.drawnFlag == 0) {
                int color = this.toolSettings.color.getArgb();
                if (this.previewEnabled) {
                    this.graphics.setColor(this.toolSettings.color.getColor());
                    if (width <= 2 && height <= 2) {
                        this.graphics.fillRect(this.origin.x + x - this.viewport.x, this.origin.y + y - this.viewport.y, width, height);
                    } else {
                        this.graphics.fillOval(this.origin.x + x - this.viewport.x, this.origin.y + y - this.viewport.y, width, height);
                    }
                }
                for (int i = 0; i < width; ++i) {
                    for (int j = 0; j < height; ++j) {
                        if (this.toolSettings.getCoverage(i, j) != 255 || x + i < 0 || x + i >= this.width || y + j < 0 || y + j >= this.height) continue;
                        this.layers.selectedBuffer().setPixelArgb(x + i, y + j, color);
                        this.layers.alphaMap.update(x + i, y + j);
                    }
                }
            } else {
                // The brush colour's alpha; 0 makes the tool act as an eraser.
                int alpha = this.toolSettings.color.getArgb() >> 24 & 255;
                for (int i = 0; i < width; ++i) {
                    for (int j = 0; j < height; ++j) {
                        // A tip pixel is used only where the mask is fully set and the pixel is on
                        // the canvas. When density is below 100, it must also pass the same spray
                        // test as fillRegion.
                        if (this.toolSettings.getCoverage(i, j) != 255 || x + i < 0 || x + i >= this.width || y + j < 0 || y + j >= this.height || this.toolSettings.density != 100 && this.nextRandom() > this.toolSettings.density * this.toolSettings.density * this.toolSettings.density / 2000) continue;
                        // The mask-colour and opacity tests use the alphaMap pixel, not the live
                        // layer pixel.
                        boolean paintable = this.isPixelPaintable(x + i, y + j, this.layers.alphaMap.getPixel(x + i, y + j));
                        boolean opaque = this.isOpaque(this.layers.alphaMap.getPixel(x + i, y + j));
                        if (!paintable || !opaque) continue;
                        boolean paint = true;
                        // Tool 0 blends over the alphaMap pixel instead of the live layer pixel,
                        // so overlapping dabs read the same source.
                        if (this.toolSettings.getCurrent() == 0 && alpha != 0) {
                            int source = this.layers.alphaMap.getPixel(x + i, y + j);
                            if (previousSource != source || first) {
                                pixel = this.toolSettings.color.blend(source, 0, this.toolSettings.getPaintMode());
                                first = false;
                            }
                            previousSource = source;
                        } else if (this.toolSettings.getCurrent() == 3 || alpha == 0) {
                            // 消しゴム
                            if (this.toolSettings.color.alpha == 255) {
                                pixel = 0xFFFFFF;
                            } else if (this.toolSettings.getFillFlag() == 0) {
                                // fillFlag 0 (freehand, not a fill) scales the erase amount by
                                // the tip's edge value or softness over 256, with a minimum of 1.
                                // For example, opacity 128 at edge value 256 takes 128 from a
                                // layer alpha of 200, leaving 72.
                                int amount = this.toolSettings.getEraseMode() == 0 ? this.toolSettings.color.alpha * this.toolSettings.getEdgeValue(i, j) / 256 : this.toolSettings.color.alpha * this.toolSettings.getSoftness(i, j) / 256;
                                if (amount < 1) {
                                    amount = 1;
                                }
                                int remaining = (this.layers.selectedBuffer().getPixel(x + i, y + j) >> 24 & 255) - amount;
                                pixel = remaining < 0 ? 0xFFFFFF : remaining << 24 | this.layers.selectedBuffer().getPixel(x + i, y + j) & 0xFFFFFF;
                            } else {
                                // The fills' fillFlag 1 subtracts the full opacity from the
                                // alphaMap pixel's alpha and takes RGB from alphaMap too, not from
                                // the live layer.
                                int amount = this.toolSettings.color.alpha;
                                if (amount < 1) {
                                    amount = 1;
                                }
                                int remaining = (this.layers.alphaMap.getPixel(x + i, y + j) >> 24 & 255) - amount;
                                pixel = remaining < 0 ? 0xFFFFFF : remaining << 24 | this.layers.alphaMap.getPixel(x + i, y + j) & 0xFFFFFF;
                            }
                        } else if (this.toolSettings.getCurrent() == 2) {
                            int source = this.layers.selectedBuffer().getPixel(x + i, y + j);
                            int savedOpacity = this.toolSettings.color.getAlpha();
                            // Opacity is scaled by softness / 256 for this pixel only and floored
                            // at 1; for example, 200 at softness 128 gives 100. The shared
                            // colour opacity is put back at the end of the branch.
                            this.toolSettings.color.alpha = savedOpacity * this.toolSettings.getSoftness(i, j) >>> 8;
                            if (this.toolSettings.color.alpha < 1) {
                                this.toolSettings.color.alpha = 1;
                            }
                            // airWater 0 uses blend; any other value uses blendSoft.
                            if (this.toolSettings.getAirWater() == 0) {
                                pixel = this.toolSettings.color.blend(source, 1, this.toolSettings.getPaintMode());
                            } else {
                                pixel = this.toolSettings.color.blendSoft(source, 1, this.toolSettings.getPaintMode());
                            }
                            this.toolSettings.color.alpha = savedOpacity;
                        } else if (this.toolSettings.getCurrent() == 1) {
                            // increment 1 blends onto the live layer pixel with edge-scaled
                            // opacity. The other path blends from the alphaMap pixel with a
                            // running maximum opacity.
                            if (this.toolSettings.getIncrement() == 1) {
                                int source = this.layers.selectedBuffer().getPixel(x + i, y + j);
                                int savedOpacity = this.toolSettings.color.getAlpha();
                                this.toolSettings.color.alpha = savedOpacity * this.toolSettings.getEdgeValue(i, j) >>> 8;
                                if (this.toolSettings.color.alpha < 1) {
                                    this.toolSettings.color.alpha = 1;
                                }
                                if (this.toolSettings.getWater() == 0) {
                                    pixel = this.toolSettings.color.blend(source, 1, this.toolSettings.getPaintMode());
                                } else {
                                    pixel = this.toolSettings.color.blendSoft(source, 1, this.toolSettings.getPaintMode());
                                }
                                this.toolSettings.color.alpha = savedOpacity;
                            } else {
                                // Running maximum: the opacity is the larger of the edge-scaled
                                // opacity and the strength already stored for the pixel, clamped
                                // to 1..255 and stored back. Blending always starts from the
                                // alphaMap pixel. For example opacity 200 at edge 128 gives 100,
                                // but a stored strength of 150 makes 150 the value used and kept.
                                int source = this.layers.alphaMap.getPixel(x + i, y + j);
                                int savedOpacity = this.toolSettings.color.getAlpha();
                                this.toolSettings.color.alpha = savedOpacity * this.toolSettings.getEdgeValue(i, j) >>> 8;
                                if (this.layers.alphaMap.getStrength(x + i, y + j) > this.toolSettings.color.alpha) {
                                    this.toolSettings.color.alpha = this.layers.alphaMap.getStrength(x + i, y + j);
                                }
                                if (this.toolSettings.color.alpha < 1) {
                                    this.toolSettings.color.alpha = 1;
                                } else if (this.toolSettings.color.alpha > 255) {
                                    this.toolSettings.color.alpha = 255;
                                }
                                if (this.toolSettings.getWater() == 0) {
                                    pixel = this.toolSettings.color.blend(source, 1, this.toolSettings.getPaintMode());
                                } else {
                                    pixel = this.toolSettings.color.blendSoft(source, 1, this.toolSettings.getPaintMode());
                                }
                                this.layers.alphaMap.setStrength(x + i, y + j, (byte) this.toolSettings.color.alpha);
                                this.toolSettings.color.alpha = savedOpacity;
                                // With selectedToggleState() 1, the layer's existing alpha is kept and
                                // only RGB changes.
                                if (this.layers.selectedToggleState() == 1) {
                                    pixel = this.layers.selectedBuffer().getPixel(x + i, y + j) & 0xFF000000 | pixel & 0xFFFFFF;
                                }
                                this.layers.selectedBuffer().setPixelArgb(x + i, y + j, pixel);
                                // The pixel is already written, so the common write and the
                                // alphaMap update below are skipped.
                                paint = false;
                            }
                        } else if (this.toolSettings.getCurrent() == 6) {
                            // Tools 6 to 8 blend over the alphaMap pixel and use the same dither
                            // patterns as fillRegion.
                            pixel = this.toolSettings.color.blend(this.layers.alphaMap.getPixel(x + i, y + j), 0, this.toolSettings.getPaintMode());
                            if ((x + i) % 2 != 0 || (y + j) % 2 != 1) {
                                paint = false;
                            }
                        } else if (this.toolSettings.getCurrent() == 7) {
                            pixel = this.toolSettings.color.blend(this.layers.alphaMap.getPixel(x + i, y + j), 0, this.toolSettings.getPaintMode());
                            if ((x + i + (y + j)) % 2 != 1) {
                                paint = false;
                            }
                        } else if (this.toolSettings.getCurrent() == 8) {
                            pixel = this.toolSettings.color.blend(this.layers.alphaMap.getPixel(x + i, y + j), 0, this.toolSettings.getPaintMode());
                            if ((x + i) % 2 == 0 && (y + j) % 2 == 0) {
                                paint = false;
                            }
                        } else if (this.toolSettings.getCurrent() == 9) {
                            // Tool 9 writes the stored mark for this tip pixel, then replaces the
                            // mark with a blur of the pixel just written and its neighbours.
                            // pickColor fills the marks first, and each dab leaves new marks for
                            // the next one.
                            pixel = this.toolSettings.getMark(i, j);
                            this.layers.selectedBuffer().setPixelArgb(x + i, y + j, pixel);
                            this.toolSettings.setMark(i, j, this.blurPixel(x + i, y + j, this.toolSettings.color.getAlpha(), this.layers.selectedBuffer()));
                        } else if (this.toolSettings.getCurrent() == 4) {
                            if (this.toolSettings.getFillFlag() == 0) {
                                // With fillFlag 0 the pixel changes only while its stored strength
                                // is below 1 + alpha / 10; for example alpha 100 allows strengths
                                // up to 10. With fillFlag 1 it needs strength 0 and applies the
                                // same repeated steps as fillRegion.
                                if (this.layers.alphaMap.getStrength(x + i, y + j) < 1 + this.toolSettings.color.getAlpha() / 10) {
                                    pixel = this.toolSettings.color.adjustHsb(this.layers.selectedBuffer().getPixel(x + i, y + j), 0);
                                } else {
                                    paint = false;
                                }
                            } else if (this.layers.alphaMap.getStrength(x + i, y + j) < 1) {
                                int steps = this.toolSettings.color.getAlpha() / 20;
                                if (steps < 3) {
                                    steps = 3;
                                }
                                int source = this.layers.selectedBuffer().getPixel(x + i, y + j);
                                for (int step = 0; step < steps; ++step) {
                                    pixel = this.toolSettings.color.adjustHsb(source, 0);
                                    source = pixel;
                                }
                            } else {
                                paint = false;
                            }
                        } else if (this.toolSettings.getCurrent() == 5) {
                            if (this.toolSettings.getFillFlag() == 0) {
                                if (this.layers.alphaMap.getStrength(x + i, y + j) < 1 + this.toolSettings.color.getAlpha() / 10) {
                                    pixel = this.toolSettings.color.adjustHsb(this.layers.selectedBuffer().getPixel(x + i, y + j), 1);
                                } else {
                                    paint = false;
                                }
                            } else if (this.layers.alphaMap.getStrength(x + i, y + j) < 1) {
                                int steps = this.toolSettings.color.getAlpha() / 20;
                                if (steps < 3) {
                                    steps = 3;
                                }
                                int source = this.layers.selectedBuffer().getPixel(x + i, y + j);
                                for (int step = 0; step < steps; ++step) {
                                    pixel = this.toolSettings.color.adjustHsb(source, 1);
                                    source = pixel;
                                }
                            } else {
                                paint = false;
                            }
                        } else if (this.toolSettings.getCurrent() == 10) {
                            // Tool 10 blurs only pixels whose stored strength is below 5.
                            if (this.layers.alphaMap.getStrength(x + i, y + j) < 5) {
                                pixel = this.blurPixel(x + i, y + j, this.toolSettings.color.getAlpha(), this.layers.selectedBuffer());
                            } else {
                                paint = false;
                            }
                        }
                        if (paint) {
                            // Keeps the layer's alpha byte when selectedToggleState() is 1, except for
                            // tool 3 and for a brush alpha of 0.
                            if (this.layers.selectedToggleState() == 1 && this.toolSettings.getCurrent() != 3 && alpha != 0) {
                                pixel = this.layers.selectedBuffer().getPixel(x + i, y + j) & 0xFF000000 | pixel & 0xFFFFFF;
                            }
                            this.layers.selectedBuffer().setPixelArgb(x + i, y + j, pixel);
                            this.layers.alphaMap.update(x + i, y + j);
                        }
                    }
                }
            }
        } else if (this.previewEnabled && this.viewport.x <= centerX && centerX < this.viewport.x + this.viewport.width && this.viewport.y <= centerY && centerY < this.viewport.y + this.viewport.height && this.lockCount < 1) {
            // At non-zero zooms the marker is drawn in XOR mode against white, so drawing it a
            // second time restores the screen; paint mode is set back afterwards.
            if (this.zoom != 0) {
                this.graphics.setXORMode(Color.white);
            }
            this.graphics.setColor(Color.black);
            if (this.renderMode == 2) {
                this.graphics.fillRect(this.toScreenX(centerX), this.toScreenY(centerY), this.toScreenSize(1), this.toScreenSize(1));
            } else {
                this.graphics.fillRect(this.toScreenSize(centerX - this.viewport.x), this.toScreenSize(centerY - this.viewport.y), this.toScreenSize(1), this.toScreenSize(1));
            }
            if (this.zoom != 0) {
                this.graphics.setPaintMode();
            }
        }
    }

    public boolean isOpaque(int pixel) {
        // With selectedToggleState() 1, a pixel with alpha 0 counts as not opaque; otherwise every pixel
        // does.
        if (this.layers.selectedToggleState() == 1) {
            if ((pixel >> 24 & 255) == 0) {
                return false;
            }
            return true;
        }
        return true;
    }

    // 選択範囲とマスク色から描画可能か判定する
    public boolean isPixelPaintable(int x, int y, int color) {
        // Outside an enabled selection mask nothing can be painted, whatever the colour slots say.
        if (this.bitmap.enabled && !this.bitmap.isSet(x, y)) {
            return false;
        }
        boolean paintable;
        // Toggle state 0 treats the checked slots as excluded colours: a match makes the pixel
        // unpaintable. Any other toggle state treats them as the only allowed colours. Only RGB is
        // compared.
        if (this.maskEnabled && this.maskTool.getCheckedCount() != 0) {
            boolean matchResult;
            boolean searching;
            if (this.maskTool.getToggleState() == 0) {
                paintable = true;
                matchResult = false;
                searching = true;
            } else {
                paintable = false;
                matchResult = true;
                searching = false;
            }
            int counted = 0;
            // The loop stops at the first match, since paintable then differs from searching, or
            // once every checked slot has been seen.
            for (int i = 0; paintable == searching && counted < this.maskTool.getCheckedCount() && i < this.maskTool.getSlotCount(); ++i) {
                if (this.maskTool.isSlotChecked(i) && this.maskTool.getSlotRgb(i) == (color & 0xFFFFFF)) {
                    paintable = matchResult;
                }
                if (this.maskTool.isSlotChecked(i)) {
                    ++counted;
                }
            }
        } else {
            paintable = true;
        }
        return paintable;
    }

    // 選択範囲関連
    public Rectangle getSelection() {
        return this.selection;
    }

    public Rectangle getSelectionBackup() {
        return this.selectionBackup;
    }

    /**
     * Both values are in screen-size units; for example at zoom 2 an offset of 40 puts selection.x
     * at canvas 20, and at zoom 0 it puts it at 80.
     */
    public void moveSelectionBy(int dx, int dy) {
        this.selectionOffset.x += dx;
        this.selectionOffset.y += dy;
        this.selection.x = this.scaleCoord(this.selectionOffset.x);
        this.selection.y = this.scaleCoord(this.selectionOffset.y);
    }

    public void moveCursorBy(int dx, int dy) {
        // Needs initCursor to have run, since cursorPosition starts null.
        this.cursorPosition.x += dx;
        this.cursorPosition.y += dy;
    }

    public void redrawAtCursor() {
        Graphics graphics = this.component.getGraphics();
        // Draws the dashes with the mask shifted by the cursor offset in canvas units, to preview
        // a move.
        this.paintMarchingAnts(graphics, null, this.viewport, 0, 1, this.scaleCoord(this.cursorPosition.x), this.scaleCoord(this.cursorPosition.y));
        graphics.dispose();
    }

    public void moveMaskToCursor() {
        // Commits the previewed move by shifting the mask itself.
        this.bitmap.translate(this.scaleCoord(this.cursorPosition.x), this.scaleCoord(this.cursorPosition.y));
    }

    public void pasteSelection(int blendMode) {
        // Visits every canvas pixel. Where the mask, shifted by the cursor offset, is set, it
        // copies the pixel from pixelBuffer at the unshifted position, indexed with the canvas
        // width as stride. alphaMap is updated for every pixel, changed or not.
        int offsetX = this.scaleCoord(this.cursorPosition.x);
        int offsetY = this.scaleCoord(this.cursorPosition.y);
        this.invalidLeft = 0;
        this.invalidTop = 0;
        this.invalidRight = this.width;
        this.invalidBottom = this.height;
        for (int x = 0; x < this.width; ++x) {
            for (int y = 0; y < this.height; ++y) {
                if (offsetX <= x && this.width + offsetX > x && offsetY <= y && this.height + offsetY > y && this.bitmap.isSet(x - offsetX, y - offsetY)) {
                    if (blendMode == 0) {
                        this.layers.selectedBuffer().setPixelArgb(x, y, this.pixelBuffer[x - offsetX + (y - offsetY) * this.width]);
                    } else {
                        // アルファ合成
                        int result = 0;
                        int dstAlpha = this.layers.selectedBuffer().getPixel(x, y) >> 24 & 255;
                        int srcAlpha = this.pixelBuffer[x - offsetX + (y - offsetY) * this.width] >> 24 & 255;
                        int outAlpha = 255 * (srcAlpha + dstAlpha) - srcAlpha * dstAlpha;
                        if (outAlpha != 0) {
                            for (int shift = 16; shift >= 0; shift -= 8) {
                                int src = this.pixelBuffer[x - offsetX + (y - offsetY) * this.width] >> shift & 255;
                                int dst = this.layers.selectedBuffer().getPixel(x, y) >> shift & 255;
                                result |= (255 * (dst * dstAlpha + src * srcAlpha) - dstAlpha * srcAlpha * dst) / outAlpha << shift;
                            }
                            int blended = outAlpha / 255 << 24 | result;
                            this.layers.selectedBuffer().setPixelArgb(x, y, blended);
                        } else {
                            this.layers.selectedBuffer().setPixelArgb(x, y, this.layers.selectedBuffer().getPixel(x, y));
                        }
                    }
                }
                this.layers.alphaMap.update(x, y);
            }
        }
    }

    public void initCursor() {
        // Must run before moveCursorBy, redrawAtCursor, moveMaskToCursor or pasteSelection.
        this.cursorPosition = new Point(0, 0);
    }

    public void setSelectionRect(int x1, int y1, int x2, int y2) {
        int minX;
        int maxX;
        if (x1 < x2) {
            minX = x1;
            maxX = x2;
        } else {
            minX = x2;
            maxX = x1;
        }
        int minY;
        int maxY;
        if (y1 < y2) {
            minY = y1;
            maxY = y2;
        } else {
            minY = y2;
            maxY = y1;
        }
        // Screen corners are sorted, converted to canvas units and clamped to 0..size − 1, so the
        // bounds are inclusive pixel positions.
        int left = this.toCanvasX(minX);
        int top = this.toCanvasY(minY);
        int right = this.toCanvasX(maxX);
        int bottom = this.toCanvasY(maxY);
        if (left < 0) {
            left = 0;
        } else if (left >= this.width) {
            left = this.width - 1;
        }
        if (right >= this.width) {
            right = this.width - 1;
        } else if (right < 0) {
            right = 0;
        }
        if (top < 0) {
            top = 0;
        } else if (top >= this.height) {
            top = this.height - 1;
        }
        if (bottom >= this.height) {
            bottom = this.height - 1;
        } else if (bottom < 0) {
            bottom = 0;
        }
        this.setSelectionBounds(left, top, right, bottom);
    }

    public void setSelectionBounds(int left, int top, int right, int bottom) {
        // Corners are inclusive: (10,20)-(13,22) covers 4 columns and 3 rows. The buffer uses
        // stride right - left + 1 and is allocated with a spare row and column.
        this.selection = new Rectangle(left, top, right - left, bottom - top);
        this.selectionBackup = new Rectangle(left, top, right - left, bottom - top);
        // Kept in screen-size units so that moveSelectionBy can turn it back into canvas units
        // with scaleCoord.
        this.selectionOffset = new Point(this.toScreenSize(left), this.toScreenSize(top));
        // Indexed with stride right − left + 1; the buffer is one row and one column larger than
        // the region it holds.
        this.pixelBuffer = new int[(right - left + 2) * (bottom - top + 2)];
        for (int j = top; j <= bottom; ++j) {
            for (int i = left; i <= right; ++i) {
                this.pixelBuffer[i - left + (j - top) * (1 + right - left)] = this.layers.selectedBuffer().getPixel(i, j);
            }
        }
    }

    // 選択範囲の貼り付け・反転・回転（mode 3 は選択範囲以外を消去）
    public void applySelection(int mode, int blend, int scaleX, int scaleY, int angle) {
        this.invalidLeft = this.selection.x;
        this.invalidTop = this.selection.y;
        // selection.width and height are one less than the column and row counts, so 1 is added to
        // make the right and bottom edges exclusive.
        this.invalidRight = this.selection.x + this.selection.width + 1;
        this.invalidBottom = this.selection.y + this.selection.height + 1;
        if (mode != 3) {
            if (this.invalidLeft < 0) {
                this.invalidLeft = 0;
            } else if (this.invalidLeft >= this.width) {
                this.invalidLeft = this.width;
            }
            if (this.invalidRight >= this.width) {
                this.invalidRight = this.width;
            } else if (this.invalidRight < 0) {
                this.invalidRight = 0;
            }
            if (this.invalidTop < 0) {
                this.invalidTop = 0;
            } else if (this.invalidTop >= this.height) {
                this.invalidTop = this.height;
            }
            if (this.invalidBottom >= this.height) {
                this.invalidBottom = this.height;
            } else if (this.invalidBottom < 0) {
                this.invalidBottom = 0;
            }
        } else {
            this.invalidLeft = 0;
            this.invalidTop = 0;
            this.invalidRight = this.width;
            this.invalidBottom = this.height;
        }
        if (mode == 3) {
            for (int x = 0; x < this.width; ++x) {
                for (int y = 0; y < this.height; ++y) {
                    // Mode 3 copies the selection, read with stride width + 1, and sets every
                    // other pixel to transparent white.
                    if (x >= this.selection.x && x <= this.selection.x + this.selection.width && y >= this.selection.y && y <= this.selection.y + this.selection.height) {
                        this.layers.selectedBuffer().setPixelArgb(x, y, this.pixelBuffer[x - this.selection.x + (y - this.selection.y) * (this.selection.width + 1)]);
                    } else {
                        this.layers.selectedBuffer().setPixelArgb(x, y, 0xFFFFFF);
                    }
                    this.layers.alphaMap.update(x, y);
                }
            }
        } else {
            for (int y = 0; y <= this.selection.height; ++y) {
                for (int x = 0; x <= this.selection.width; ++x) {
                    // Pixels that fall off the canvas are skipped, which clips a selection moved
                    // partly outside.
                    if (this.selection.x + x < 0 || this.selection.x + x >= this.width || this.selection.y + y < 0 || this.selection.y + y >= this.height) continue;
                    this.layers.alphaMap.update(this.selection.x + x, this.selection.y + y);
                    switch (mode) {
                        case 0: {
                            if (this.selection.x + x < 0 || this.selection.x + x >= this.width || this.selection.y + y < 0 || this.selection.y + y >= this.height) break;
                            if (blend == 0) {
                                this.layers.selectedBuffer().setPixelArgb(this.selection.x + x, this.selection.y + y, this.pixelBuffer[x + y * (this.selection.width + 1)]);
                                break;
                            }
                            // アルファ合成
                            int result = 0;
                            int dstAlpha = this.layers.selectedBuffer().getPixel(this.selection.x + x, this.selection.y + y) >> 24 & 255;
                            int srcAlpha = this.pixelBuffer[x + y * (this.selection.width + 1)] >> 24 & 255;
                            int outAlpha = 255 * (srcAlpha + dstAlpha) - srcAlpha * dstAlpha;
                            if (outAlpha != 0) {
                                for (int shift = 16; shift >= 0; shift -= 8) {
                                    int src = this.pixelBuffer[x + y * (this.selection.width + 1)] >> shift & 255;
                                    int dst = this.layers.selectedBuffer().getPixel(this.selection.x + x, this.selection.y + y) >> shift & 255;
                                    result |= (255 * (dst * dstAlpha + src * srcAlpha) - dstAlpha * srcAlpha * dst) / outAlpha << shift;
                                }
                                int blended = outAlpha / 255 << 24 | result;
                                this.layers.selectedBuffer().setPixelArgb(this.selection.x + x, this.selection.y + y, blended);
                                break;
                            }
                            this.layers.selectedBuffer().setPixelArgb(this.selection.x + x, this.selection.y + y, this.layers.selectedBuffer().getPixel(this.selection.x + x, this.selection.y + y));
                            break;
                        }
                        case 1: {
                            // Flips write only where no mask is enabled, or where the outline
                            // thread runs and the mask is set at that pixel.
                            if (this.selection.x + x >= 0 && this.selection.x + x < this.width && this.selection.y + y >= 0 && this.selection.y + y < this.height && (!this.bitmap.enabled || this.autoThread != null && this.bitmap.enabled && this.bitmap.isSet(this.selection.x + x, this.selection.y + y))) {
                                // Reads the mirrored row; for example with height 3 (four rows)
                                // row 0 takes row 3.
                                this.layers.selectedBuffer().setPixelArgb(this.selection.x + x, this.selection.y + y, this.pixelBuffer[x + (this.selection.height - y) * (this.selection.width + 1)]);
                            }
                            break;
                        }
                        case 2: {
                            if (this.selection.x + x >= 0 && this.selection.x + x < this.width && this.selection.y + y >= 0 && this.selection.y + y < this.height && (!this.bitmap.enabled || this.autoThread != null && this.bitmap.enabled && this.bitmap.isSet(this.selection.x + x, this.selection.y + y))) {
                                // Reads the mirrored column within the same row.
                                this.layers.selectedBuffer().setPixelArgb(this.selection.x + x, this.selection.y + y, this.pixelBuffer[this.selection.width - x + y * (this.selection.width + 1)]);
                            }
                            break;
                        }
                        case 4: {
                            // Inverse mapping: each destination pixel is measured from the
                            // selection centre, divided by the scale (scaleX 20 means twice the
                            // size), and rotated by 90 − angle degrees to find its source. The
                            // source is sampled by truncation, and sources outside the buffer give
                            // transparent white. For example angle 90 at scale 10 gives sin 0 and
                            // cos 1, an identity copy.
                            double zoomX = (double) scaleX / 10;
                            double zoomY = (double) scaleY / 10;
                            double degrees = -angle + 90;
                            double sin = Math.sin(Math.PI * degrees / 180);
                            double cos = Math.cos(Math.PI * degrees / 180);
                            double posX = x;
                            double posY = y;
                            double selWidth = this.selection.width;
                            double selHeight = this.selection.height;
                            double relX = (posX - selWidth / 2) / zoomX;
                            double relY = (posY - selHeight / 2) / zoomY;
                            if (this.selection.x + x >= 0 && this.selection.x + x < this.width && this.selection.y + y >= 0 && this.selection.y + y < this.height && (!this.bitmap.enabled || this.autoThread != null && this.bitmap.enabled && this.bitmap.isSet(this.selection.x + x, this.selection.y + y))) {
                                int srcX = (int) (cos * relX - sin * relY + selWidth / 2);
                                int srcY = (int) (sin * relX + cos * relY + selHeight / 2);
                                if (srcX >= 0 && srcX <= this.selection.width && srcY >= 0 && srcY <= this.selection.height) {
                                    if (this.bitmap.enabled && (this.autoThread == null || !this.bitmap.enabled || !this.bitmap.isSet(this.selection.x + srcX, this.selection.y + srcY))) {
                                        this.layers.selectedBuffer().setPixelArgb(this.selection.x + x, this.selection.y + y, 0xFFFFFF);
                                        break;
                                    }
                                    this.layers.selectedBuffer().setPixelArgb(this.selection.x + x, this.selection.y + y, this.pixelBuffer[srcX + srcY * (this.selection.width + 1)]);
                                    break;
                                }
                                this.layers.selectedBuffer().setPixelArgb(this.selection.x + x, this.selection.y + y, 0xFFFFFF);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public void setInvalidPoint(Point point) {
        // Starts a new invalid box at one point, clamped by the origin rectangle's width and
        // height; drawing later widens it.
        this.invalidLeft = this.toCanvasX(point.x);
        this.invalidTop = this.toCanvasY(point.y);
        if (this.invalidLeft < 0) {
            this.invalidLeft = 0;
        } else if (this.invalidLeft > this.origin.width) {
            this.invalidLeft = this.origin.width;
        }
        if (this.invalidTop < 0) {
            this.invalidTop = 0;
        } else if (this.invalidTop > this.origin.height) {
            this.invalidTop = this.origin.height;
        }
        this.invalidRight = this.invalidLeft;
        this.invalidBottom = this.invalidTop;
    }

    public void flushInvalidRegion() {
        // Clamps the box to the canvas, then pushes undo record type 0 for it with alphaMap and
        // the current layer. The push must come before syncBuffers, which overwrites alphaMap with
        // the layer.
        if (this.invalidLeft < 0) {
            this.invalidLeft = 0;
        } else if (this.invalidLeft > this.width) {
            this.invalidLeft = this.width;
        }
        if (this.invalidRight > this.width) {
            this.invalidRight = this.width;
        } else if (this.invalidRight < 0) {
            this.invalidRight = 0;
        }
        if (this.invalidTop < 0) {
            this.invalidTop = 0;
        } else if (this.invalidTop > this.height) {
            this.invalidTop = this.height;
        }
        if (this.invalidBottom > this.height) {
            this.invalidBottom = this.height;
        } else if (this.invalidBottom < 0) {
            this.invalidBottom = 0;
        }
        this.history.push(new UndoRecord(0, this.layers.selected, this.invalidLeft, this.invalidTop, this.invalidRight - this.invalidLeft, this.invalidBottom - this.invalidTop, this.layers.alphaMap, this.layers.selectedBuffer()));
        this.syncBuffers();
    }

    public boolean intersectsViewport() {
        // Rectangle.intersects is false when a width or height is zero or less, so an empty box
        // never counts.
        if (new Rectangle(this.invalidLeft, this.invalidTop, this.invalidRight - this.invalidLeft, this.invalidBottom - this.invalidTop).intersects(new Rectangle(this.viewport))) {
            return true;
        }
        return false;
    }

    public void syncBuffers() {
        // Copies the whole layer into alphaMap, then clears every stroke strength. Only the first
        // row is zeroed directly; it is then copied over each later row. Both arrays must be width
        // × height long.
        System.arraycopy(this.layers.selectedBuffer().pixels, 0, this.layers.alphaMap.pixels, 0, this.layers.selectedBuffer().pixels.length);
        for (int i = 0; i < this.width; ++i) {
            this.layers.alphaMap.strengths[i] = 0;
        }
        for (int i = this.width; i < this.height * this.width; i += this.width) {
            System.arraycopy(this.layers.alphaMap.strengths, 0, this.layers.alphaMap.strengths, i, this.width);
        }
    }

    public void pushMaskHistory() {
        // Records the mask bits as undo type 10, then refreshBitmapFlags saves bit 0 into bit 1.
        this.history.push(new UndoRecord(10, this.layers.selected, this.width, this.height, 0, 0, this.width, this.height, this.bitmap.bits, this.bitmap.bits));
        this.refreshBitmapFlags();
    }

    public void refreshBitmapFlags() {
        // Bit 1 is set exactly where bit 0 is set, and other bits are kept. For example 0b0101
        // becomes 0b0111 and 0b0110 becomes 0b0100.
        for (int x = 0; x < this.width; ++x) {
            for (int y = 0; y < this.height; ++y) {
                if ((byte) (this.bitmap.bits[x + y * this.width] & 1) == 1) {
                    this.bitmap.bits[x + y * this.width] = (byte) (this.bitmap.bits[x + y * this.width] | 2);
                } else {
                    this.bitmap.bits[x + y * this.width] = (byte) (this.bitmap.bits[x + y * this.width] & 253);
                }
            }
        }
    }

    /**
     * Rebuilds the mask's bounds from every pixel with bit 0 or bit 1 set, passing each to
     * applyPoint with 0. pointState stays 1 until the first such pixel. With none found the mask
     * is disabled; otherwise the inclusive bounds get +1 sizes. For example pixels at (3, 5) and
     * (7, 9) give (3, 5, 5, 5).
     */
    public void updateBitmapBounds(int mode) {
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        int pointState = 1;
        for (int i = 0; i < this.width; ++i) {
            for (int j = 0; j < this.height; ++j) {
                // With mode 1, pixels with bit 0 set go to applyPoint with 1 and are left out of
                // the bounds.
                if (mode == 1 && (byte) (this.bitmap.bits[i + this.width * j] & 1) == 1) {
                    this.bitmap.applyPoint(i, j, 1);
                    continue;
                }
                if ((byte) (this.bitmap.bits[i + this.width * j] & 1) != 1 && (byte) (this.bitmap.bits[i + this.width * j] & 2) >> 1 != 1) continue;
                this.bitmap.applyPoint(i, j, 0);
                if (pointState == 1) {
                    minX = maxX = i;
                    minY = maxY = j;
                } else {
                    if (i < minX) {
                        minX = i;
                    } else if (i > maxX) {
                        maxX = i;
                    }
                    if (j < minY) {
                        minY = j;
                    } else if (j > maxY) {
                        maxY = j;
                    }
                }
                pointState = 0;
            }
        }
        if (pointState != 0) {
            this.bitmap.enabled = false;
        } else {
            this.bitmap.enabled = true;
            this.bitmap.bounds.setBounds(new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1));
        }
    }

    public void restoreSelection(UndoRecord record, int direction) {
        // A null record is ignored, and only type 10 records, those from pushMaskHistory, change
        // the mask.
        if (record == null) {
            return;
        }
        if (record.type == 10) {
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            int pointState = 1;
            // Bounds are gathered as in updateBitmapBounds; the mask is disabled when no pixel is
            // selected.
            for (int i = 0; i < this.width; ++i) {
                for (int j = 0; j < this.height; ++j) {
                    // direction 0 restores bit 0 from upperMask, any other from lowerMask. Only
                    // entries equal to 1 count as selected, and bit 1 is left as it is.
                    if (direction == 0) {
                        if (record.upperMask[i + j * this.width] == 1) {
                            if (pointState == 1) {
                                minX = maxX = i;
                                minY = maxY = j;
                            } else {
                                if (i < minX) {
                                    minX = i;
                                } else if (i > maxX) {
                                    maxX = i;
                                }
                                if (j < minY) {
                                    minY = j;
                                } else if (j > maxY) {
                                    maxY = j;
                                }
                            }
                            pointState = 0;
                            this.bitmap.bits[i + j * this.width] = (byte) (this.bitmap.bits[i + j * this.width] | 1);
                            continue;
                        }
                        this.bitmap.bits[i + j * this.width] = (byte) (this.bitmap.bits[i + j * this.width] & 254);
                        continue;
                    }
                    if (record.lowerMask[i + j * this.width] == 1) {
                        if (pointState == 1) {
                            minX = maxX = i;
                            minY = maxY = j;
                        } else {
                            if (i < minX) {
                                minX = i;
                            } else if (i > maxX) {
                                maxX = i;
                            }
                            if (j < minY) {
                                minY = j;
                            } else if (j > maxY) {
                                maxY = j;
                            }
                        }
                        pointState = 0;
                        this.bitmap.bits[i + j * this.width] = (byte) (this.bitmap.bits[i + j * this.width] | 1);
                        continue;
                    }
                    this.bitmap.bits[i + j * this.width] = (byte) (this.bitmap.bits[i + j * this.width] & 254);
                }
            }
            if (pointState != 0) {
                this.bitmap.enabled = false;
            } else {
                this.bitmap.enabled = true;
                this.bitmap.bounds.setBounds(new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1));
            }
        }
    }

    public long factorial(int n) {
        // Zero and negative n both give 1. The long result is exact up to n = 20; drawBezier needs
        // at most 3.
        long result = 1L;
        if (n == 0) {
            return result;
        }
        for (int i = 1; i <= n; ++i) {
            result *= (long) i;
        }
        return result;
    }

    // ベジェ曲線関連
    public void drawPolygon(int mode, Graphics g) {
        // Needs at least two control points. Consecutive curve points are joined with spacing 1
        // and a nonzero skipFirst, which leaves out each segment's end at the previous point
        // because the segment before already stamped it.
        if (this.pathBuilder.controlPoints.npoints >= 2) {
            this.pathBuilder.build(this);
            for (int i = 0; i < this.pathBuilder.curvePoints.npoints - 1; ++i) {
                this.toolSettings.originX = this.pathBuilder.curvePoints.xpoints[i];
                this.toolSettings.originY = this.pathBuilder.curvePoints.ypoints[i];
                this.drawLineWithTool(this.pathBuilder.curvePoints.xpoints[i + 1], this.pathBuilder.curvePoints.ypoints[i + 1], mode, 1, 1, g);
            }
            // Preview modes also mark each control point with an X: two diagonals spanning 3
            // canvas pixels each way, given in screen units.
            if (mode != 0) {
                for (int i = 0; i < this.pathBuilder.controlPoints.npoints; ++i) {
                    this.toolSettings.originX = this.pathBuilder.controlPoints.xpoints[i] - this.toScreenSize(3);
                    this.toolSettings.originY = this.pathBuilder.controlPoints.ypoints[i] - this.toScreenSize(3);
                    this.drawLineAt(this.pathBuilder.controlPoints.xpoints[i] + this.toScreenSize(3), this.pathBuilder.controlPoints.ypoints[i] + this.toScreenSize(3), mode, 0, g);
                    this.toolSettings.originX = this.pathBuilder.controlPoints.xpoints[i] + this.toScreenSize(3);
                    this.toolSettings.originY = this.pathBuilder.controlPoints.ypoints[i] - this.toScreenSize(3);
                    this.drawLineAt(this.pathBuilder.controlPoints.xpoints[i] - this.toScreenSize(3), this.pathBuilder.controlPoints.ypoints[i] + this.toScreenSize(3), mode, 0, g);
                }
            }
        }
    }

    /**
     * pointCount may be at most 4, the size of the point arrays. The curve has degree pointCount −
     * 1, and each sample is the sum of the points weighted by C(degree, k)·tᵏ·(1 − t)^(degree −
     * k). At t = 0.5 a cubic's weights are 1/8, 3/8, 3/8 and 1/8.
     */
    public void drawBezier(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int pointCount, int mode, Graphics g) {
        double[] xArray = new double[4];
        double[] yArray = new double[4];
        xArray[0] = x0;
        yArray[0] = y0;
        xArray[1] = x1;
        yArray[1] = y1;
        xArray[2] = x2;
        yArray[2] = y2;
        xArray[3] = x3;
        yArray[3] = y3;
        int degree = pointCount - 1;
        double[] weights = new double[pointCount];
        double xPrevious = xArray[0];
        double yPrevious = yArray[0];
        // Sampling starts at t = 0.01, because the previous sample begins at the first point. The
        // steps are counted, so the last sample is t = 1, the end point.
        for (int step = 1; step <= 100; ++step) {
            double t = step / 100.0;
            double x;
            double y;
            // バーンスタイン基底関数
            for (int k = 0; k < pointCount; ++k) {
                double weight = (double) this.factorial(degree) / (this.factorial(degree - k) * this.factorial(k));
                for (int i = 1; i <= k; ++i) {
                    weight *= t;
                }
                for (int i = 1; i <= degree - k; ++i) {
                    weight *= 1 - t;
                }
                weights[k] = weight;
            }
            x = 0.0;
            y = 0.0;
            for (int k = 0; k < pointCount; ++k) {
                x += xArray[k] * weights[k];
                y += yArray[k] * weights[k];
            }
            this.toolSettings.originX = (int) xPrevious;
            this.toolSettings.originY = (int) yPrevious;
            this.drawLineAt((int) x, (int) y, mode, 0, g);
            // In mode 1 a zero-length line is also drawn at each sample, which stamps a preview
            // dot there.
            if (mode == 1) {
                this.toolSettings.originX = (int) x;
                this.toolSettings.originY = (int) y;
                this.drawLineAt((int) x, (int) y, mode, 0, g);
            }
            xPrevious = x;
            yPrevious = y;
        }
    }

    // 線形合同法による乱数（0〜499）
    public int nextRandom() {
        // The seed stays within 0..32767, and scaling by 500 / 32768 maps it into 0..499.
        this.seed = (109 * this.seed + 1021) % 32768;
        return (int) ((float) this.seed * 500 / 32768);
    }

    // ぼかし
    public int blurPixel(int x, int y, int strength, ImageBuffer layer) {
        int sumAlpha = 0;
        int[] alphaWeights = new int[9];
        int[] surroundingPixels = new int[9];
        int[] bluredPixel = new int[9];
        for (int dy = 0; dy < 3; ++dy) {
            for (int dx = 0; dx < 3; ++dx) {
                if (x + dx - 1 < 0 || x + dx - 1 > this.width - 1 || y + dy - 1 < 0 || y + dy - 1 > this.height - 1) {
                    surroundingPixels[dy * 3 + dx] = layer.getPixel(x, y);
                } else {
                    surroundingPixels[dy * 3 + dx] = layer.getPixel(x + dx - 1, y + dy - 1);
                }
                if (this.isPixelPaintable(x + dx - 1, y + dy - 1, surroundingPixels[dy * 3 + dx])) continue;
                surroundingPixels[dy * 3 + dx] = 0xFFFFFF;
            }
        }
        sumAlpha += alphaWeights[4] = (surroundingPixels[4] >> 24 & 255) * (2295 - 8 * strength);
        for (int i = 0; i < 9; ++i) {
            if (i == 4) continue;
            sumAlpha += alphaWeights[i] = (surroundingPixels[i] >> 24 & 255) * strength;
        }
        int result;
        // When every alpha weight is zero, the pixel is returned as it is.
        if (sumAlpha != 0) {
            result = sumAlpha / 2295 << 24;
            for (int i = 0; i < 3; ++i) {
                int channelSum = 0;
                for (int j = 0; j < 9; ++j) {
                    bluredPixel[j] = (surroundingPixels[j] >> 8 * i & 255) * alphaWeights[j] * 9;
                    channelSum += bluredPixel[j];
                }
                result |= channelSum / (9 * sumAlpha) << 8 * i;
            }
        } else {
            result = layer.getPixel(x, y);
        }
        return result;
    }

    // ブラシ形状内の色を取り込む
    public void pickColor(Point point) {
        int width = this.toolSettings.getMaskWidth();
        int height = this.toolSettings.getMaskHeight();
        int canvasX = this.toCanvasX(point.x);
        int canvasY = this.toCanvasY(point.y);
        int x = canvasX - width / 2;
        int y = canvasY - height / 2;
        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                if (this.toolSettings.getCoverage(i, j) != 255 || this.viewport.x > x + i || x + i >= this.viewport.x + this.viewport.width || this.viewport.y > y + j || y + j >= this.viewport.y + this.viewport.height) continue;
                this.toolSettings.setMark(i, j, this.layers.selectedBuffer().getPixel(x + i, y + j));
            }
        }
    }

    // テキスト描画（direction == 1 で縦書き）
    public synchronized void drawText(String text, int fontSize, int fontStyleID, String fontName, int direction, Point point, Graphics g) {
        this.graphics = g;
        int fontStyle = 0;
        if (fontStyleID == 0) fontStyle = Font.PLAIN;
        else if (fontStyleID == 1) fontStyle = Font.BOLD;
        else if (fontStyleID == 2) fontStyle = Font.ITALIC;
        // Uses fontName only when each character encodes to one byte in the platform default
        // charset; otherwise the logical Dialog font is used.
        Font font = text.length() == text.getBytes().length ? new Font(fontName, fontStyle, fontSize) : new Font("Dialog", fontStyle, fontSize);
        FontMetrics fontMetrics = canvasComponent.getFontMetrics(font);
        int width = fontMetrics.stringWidth(text);
        int height = fontMetrics.getHeight();
        // Italic text is widened by 1.3 so slanted glyphs are not cut off.
        if (fontStyleID == 2) {
            width = (int) (1.3 * width);
        }
        // Vertical text is one column wide and one line high per character. The column is 5/4 of
        // the average character width; for example 4 characters with a string width of 80 give 80
        // × 5 / 16 = 25.
        if (direction == 1) {
            width = width * 5 / (text.length() * 4);
            height = fontMetrics.getHeight() * text.length();
        }
        int[] pixelData = new int[width * height];
        Image image = PaintCanvas.canvasComponent.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setFont(font);
        graphics.setColor(Color.black);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.white);
        if (direction == 1) {
            for (int j = 0; j < text.length(); ++j) {
                String character = String.valueOf(text.charAt(j));
                // The first two listed characters sit right of centre and are raised by 3/5 of the
                // ascent. The eight in the next test sit near the left edge, raised by 1/6. The
                // rest are centred, each character one ascent below the last.
                if (character.equals("\u3001") || character.equals("\u3002")) {
                    graphics.drawString(character, width * 4 / 7, fontMetrics.getAscent() + j * fontMetrics.getAscent() - fontMetrics.getAscent() * 3 / 5);
                } else if (character.equals("\u3083") || character.equals("\u3063") || character.equals("\u3085") || character.equals("\u3087") || character.equals("\u30e3") || character.equals("\u30c3") || character.equals("\u30e5") || character.equals("\u30e7")) {
                    graphics.drawString(character, width / 6, fontMetrics.getAscent() + j * fontMetrics.getAscent() - fontMetrics.getAscent() / 6);
                } else {
                    graphics.drawString(character, (width - fontMetrics.charWidth(text.charAt(j))) / 2, fontMetrics.getAscent() + j * fontMetrics.getAscent());
                }
            }
        } else {
            graphics.drawString(text, 0, fontMetrics.getAscent());
        }
        this.renderMode = 0;
        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, width, height, pixelData, 0, width);
        try {
            // An interrupted grab is ignored, and the text is stamped from whatever pixelData
            // holds.
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
        }
        for (int x2 = 0; x2 < width; ++x2) {
            for (int y2 = 0; y2 < height; ++y2) {
                if ((pixelData[x2 + y2 * width] & 255) <= 128 || this.toCanvasX(point.x) + x2 < 0 || this.toCanvasX(point.x) + x2 >= this.width || this.toCanvasY(point.y) + y2 < 0 || this.toCanvasY(point.y) + y2 >= this.height) continue;
                this.drawBrushDab(this.toCanvasX(point.x) + x2, this.toCanvasY(point.y) + y2);
                this.layers.alphaMap.update(this.toCanvasX(point.x) + x2, this.toCanvasY(point.y) + y2);
            }
        }
        int maskWidth = this.toolSettings.getMaskWidth();
        int maskHeight = this.toolSettings.getMaskHeight();
        this.invalidLeft = this.toCanvasX(point.x) - 3 - maskWidth / 2;
        this.invalidTop = this.toCanvasY(point.y) - 3 - maskHeight / 2;
        this.invalidRight = this.toCanvasX(point.x) + width + 3 + maskWidth / 2;
        this.invalidBottom = this.toCanvasY(point.y) + height + 3 + maskHeight / 2;
        if (this.invalidLeft < 0) {
            this.invalidLeft = 0;
        } else if (this.invalidLeft >= this.width) {
            this.invalidLeft = this.width;
        }
        if (this.invalidRight >= this.width) {
            this.invalidRight = this.width;
        } else if (this.invalidRight < 0) {
            this.invalidRight = 0;
        }
        if (this.invalidTop < 0) {
            this.invalidTop = 0;
        } else if (this.invalidTop >= this.height) {
            this.invalidTop = this.height;
        }
        if (this.invalidBottom >= this.height) {
            this.invalidBottom = this.height;
        } else if (this.invalidBottom < 0) {
            this.invalidBottom = 0;
        }
        graphics.dispose();
        image.flush();
        this.graphics = null;
    }

    // 楕円の輪郭点
    public Point[] makeEllipsePoints(int radiusX, int radiusY, int angle, int segments) {
        Point[] pointArray = new Point[91];
        if (angle == 180) angle = 0;
        int half = segments / 2;
        double rotation = Math.PI * angle / 180;
        // Radii below 4 are raised by 1.
        if (radiusX < 4) ++radiusX;
        if (radiusY < 4) ++radiusY;
        double scaledRadiusX = radiusX * 100;
        double scaledRadiusY = radiusY * 100;
        double[] pointX = new double[91];
        double[] pointY = new double[91];
        for (int i = 0; i < half + 1; ++i) {
            double theta = Math.PI * i / half;
            double px = scaledRadiusX * Math.cos(theta);
            double py = scaledRadiusY * Math.sin(theta);
            pointX[i] = 0.01 * (px * Math.cos(rotation) - py * Math.sin(rotation));
            pointY[i] = 0.01 * (px * Math.sin(rotation) + py * Math.cos(rotation));
            pointArray[i] = new Point();
            pointArray[i + half] = new Point();
            pointArray[i].x = (int) pointX[i];
            pointArray[i].y = (int) pointY[i];
            pointArray[i + half].x = -((int) pointX[i]);
            pointArray[i + half].y = -((int) pointY[i]);
        }
        return pointArray;
    }

    // 描画済み領域を画面へ転送する
    private void paintRegion(Graphics g) {
        // The dirty box holds tip top-left corners, so the tip size is added to the right and
        // bottom. The box is clipped to the viewport. Mode 2 dashes are written into the composite
        // before the blit and erased from it afterwards, so the outline does not stay in the
        // composite.
        int stride = this.width;
        ImageBuffer imageBuffer = this.layers.refreshRegion(this.dirtyMinX, this.dirtyMinY, this.dirtyMaxX + this.toolSettings.getMaskWidth(), this.dirtyMaxY + this.toolSettings.getMaskHeight());
        int left = this.dirtyMinX >= this.viewport.x ? this.dirtyMinX : this.viewport.x;
        int top = this.dirtyMinY >= this.viewport.y ? this.dirtyMinY : this.viewport.y;
        int right = this.dirtyMaxX + this.toolSettings.getMaskWidth();
        int regionWidth = right <= this.viewport.x + this.viewport.width ? right - left : this.viewport.x + this.viewport.width - left;
        int bottom = this.dirtyMaxY + this.toolSettings.getMaskHeight();
        int regionHeight = bottom < this.viewport.y + this.viewport.height ? bottom - top : this.viewport.y + this.viewport.height - top;
        if (!this.bitmap.getBounds().isEmpty()) {
            this.paintMarchingAnts(null, imageBuffer, new Rectangle(left, top, regionWidth, regionHeight), 2, this.zoom, 0, 0);
        }
        // Reads straight from the composite array: offset top × width + left, scan stride width.
        Image image = PaintCanvas.canvasComponent.createImage(new MemoryImageSource(regionWidth, regionHeight, colorModel, imageBuffer.pixels, stride * top + left, stride));
        if (g != null) {
            if (this.legacyJava) {
                Image offscreen = PaintCanvas.canvasComponent.createImage(this.toScreenSize(regionWidth), this.toScreenSize(regionHeight));
                Graphics graphics = offscreen.getGraphics();
                graphics.drawImage(image, 0, 0, null);
                graphics.drawImage(image, 0, 0, this.toScreenSize(regionWidth), this.toScreenSize(regionHeight), 0, 0, regionWidth, regionHeight, null);
                g.drawImage(offscreen, this.toScreenX(left), this.toScreenY(top), this.toScreenSize(regionWidth), this.toScreenSize(regionHeight), null);
                graphics.dispose();
                offscreen.flush();
                System.gc();
            } else {
                g.drawImage(image, this.toScreenX(left), this.toScreenY(top), this.toScreenSize(regionWidth), this.toScreenSize(regionHeight), null);
            }
        }
        this.eraseMarchingAnts(null, new Rectangle(left, top, regionWidth, regionHeight), 2, this.zoom);
        image.flush();
    }

    // 線を引く
    public void drawLineAt(int x, int y, int mode, int skipFirst, Graphics graphics) {
        // Interval 0 uses the tool's own spacing setting.
        this.drawLineWithTool(x, y, mode, skipFirst, 0, graphics);
    }

    public void drawLineWithTool(int x, int y, int mode, int skipFirst, int minimumInterval, Graphics graphics) {
        // The new point becomes the line's start and originX/originY its end. Both are converted to
        // canvas units and moved from centre to dab top-left; drawBrushLine adds half the tip back
        // when stamping.
        this.drawBrushLine(this.toCanvasX(x) - this.toolSettings.getMaskWidth() / 2, this.toCanvasY(y) - this.toolSettings.getMaskHeight() / 2, this.toCanvasX(this.toolSettings.originX) - this.toolSettings.getMaskWidth() / 2, this.toCanvasY(this.toolSettings.originY) - this.toolSettings.getMaskHeight() / 2, mode, skipFirst, minimumInterval, graphics);
    }

    // ブラシで線を引く（ブレゼンハム）
    public synchronized void drawBrushLine(int x0, int y0, int x1, int y1, int mode, int skipFirst, int minimumInterval, Graphics graphics) {
        this.renderMode = mode;
        this.drawnFlag = 0;
        this.graphics = graphics;
        // The smudge tool walks from the origin point toward the new point instead of the other
        // way.
        if (this.toolSettings.getCurrent() == 9) {
            int exchange = x0;
            int otherExchange = y0;
            x0 = x1;
            y0 = y1;
            x1 = exchange;
            y1 = otherExchange;
        }

        int deltaX = x1 - x0;
        int deltaY = y1 - y0;
        int absX = deltaX >= 0 ? x1 - x0 : x0 - x1;
        int absY = deltaY >= 0 ? y1 - y0 : y0 - y1;
        int multiple = 1;
        if (this.renderMode == 0) {
            // An all-zero box counts as empty and starts at this point; otherwise it takes in both
            // ends.
            if (this.dirtyMinX == 0 && this.dirtyMinY == 0 && this.dirtyMaxX == 0 && this.dirtyMaxY == 0) {
                this.dirtyMinX = x0;
                this.dirtyMinY = y0;
                this.dirtyMaxX = this.dirtyMinX;
                this.dirtyMaxY = this.dirtyMinY;
            } else {
                this.dirtyMinX = this.dirtyMinX < x0 ? this.dirtyMinX : x0;
                this.dirtyMinX = this.dirtyMinX < x1 ? this.dirtyMinX : x1;
                this.dirtyMinY = this.dirtyMinY < y0 ? this.dirtyMinY : y0;
                this.dirtyMinY = this.dirtyMinY < y1 ? this.dirtyMinY : y1;
                this.dirtyMaxX = this.dirtyMaxX > x0 ? this.dirtyMaxX : x0;
                this.dirtyMaxX = this.dirtyMaxX > x1 ? this.dirtyMaxX : x1;
                this.dirtyMaxY = this.dirtyMaxY > y0 ? this.dirtyMaxY : y0;
                this.dirtyMaxY = this.dirtyMaxY > y1 ? this.dirtyMaxY : y1;
            }
            // Spacing: a positive minimumInterval is used as it is; tool 9 always uses 1; −1 from
            // the caller or the tool gives the tip's smaller side divided by 8, at least 1 (a 24 ×
            // 16 tip gives 2); otherwise the tool's interval applies.
            if (minimumInterval <= 0) {
                if (this.toolSettings.getCurrent() == 9) {
                    multiple = 1;
                } else if (minimumInterval == -1 || this.toolSettings.getInterval() == -1) {
                    multiple = Math.max(Math.min(this.toolSettings.getMaskWidth(), this.toolSettings.getMaskHeight()) >> 3, 1);
                } else {
                    multiple = this.toolSettings.getInterval();
                }
            } else {
                multiple = minimumInterval;
            }

            this.dirtyMinX = this.dirtyMinX <= x1 ? this.dirtyMinX : x1;
            this.dirtyMinY = this.dirtyMinY <= y1 ? this.dirtyMinY : y1;
            this.dirtyMaxX = this.dirtyMaxX >= x1 ? this.dirtyMaxX : x1;
            this.dirtyMaxY = this.dirtyMaxY >= y1 ? this.dirtyMaxY : y1;

            this.drawnFlag = 1;
            // The soft round brush draws a quadratic curve through drawCurveSegment, with the
            // tool's start point as the control point. The box takes in that point and is padded
            // by 3 when it will be blitted.
            if (this.toolSettings.getCurrent() == 0 && this.toolSettings.getAntiAlias() == 1) {
                int cursorX = this.toCanvasX(this.toolSettings.startX) - this.toolSettings.getMaskWidth() / 2;
                int cursorY = this.toCanvasY(this.toolSettings.startY) - this.toolSettings.getMaskHeight() / 2;
                this.dirtyMinX = this.dirtyMinX <= cursorX ? this.dirtyMinX : cursorX;
                this.dirtyMinY = this.dirtyMinY <= cursorY ? this.dirtyMinY : cursorY;
                this.dirtyMaxX = this.dirtyMaxX >= cursorX ? this.dirtyMaxX : cursorX;
                this.dirtyMaxY = this.dirtyMaxY >= cursorY ? this.dirtyMaxY : cursorY;
                if (this.renderMode == 0 && this.drawnFlag == 1 && this.previewEnabled) {
                    this.dirtyMinX -= 3;
                    this.dirtyMaxX += 3;
                    this.dirtyMinY -= 3;
                    this.dirtyMaxY += 3;
                }
                this.drawCurveSegment(x0, y0, cursorX, cursorY, x1, y1, skipFirst);
            } else if (absX >= absY) {
                // Steps one pixel along x each time, with error starting at −absX and gaining
                // 2·absY. When it reaches 0 or more, y steps and the error drops by 2·absX. From
                // (0, 0) to (4, 2) this visits (0,0), (1,1), (2,1), (3,2), (4,2).
                int stepX = deltaX >= 0 ? -1 : 1;
                int stepY = deltaY >= 0 ? -1 : 1;
                int error = -absX;
                int px = x0;
                int py = y0;
                for (int count = absX; count >= (skipFirst == 0 ? 0 : 1); --count) {
                    if (this.strokeCounter % multiple == 0) {
                        this.drawBrushDab(this.toolSettings.getMaskWidth() / 2 + px, this.toolSettings.getMaskHeight() / 2 + py);
                    }
                    px -= stepX;
                    error += 2 * absY;
                    if (error >= 0) {
                        error -= 2 * absX;
                        py -= stepY;
                    }
                    ++this.strokeCounter;
                }
            } else {
                int stepY = deltaY >= 0 ? -1 : 1;
                int stepX = deltaX >= 0 ? -1 : 1;
                int error = -absY;
                int px = x0;
                int py = y0;
                for (int count = absY; count >= (skipFirst == 0 ? 0 : 1); --count) {
                    if (this.strokeCounter % multiple == 0) {
                        this.drawBrushDab(this.toolSettings.getMaskWidth() / 2 + px, this.toolSettings.getMaskHeight() / 2 + py);
                    }
                    py -= stepY;
                    error += 2 * absX;
                    if (error >= 0) {
                        error -= 2 * absY;
                        px -= stepX;
                    }
                    ++this.strokeCounter;
                }
            }
            // Clamped so that a corner plus the tip size stays on the canvas, since the box holds
            // tip corners.
            if (this.dirtyMinX < 0) {
                this.dirtyMinX = 0;
            } else if (this.dirtyMinX + this.toolSettings.getMaskWidth() > this.width) {
                this.dirtyMinX = this.width - this.toolSettings.getMaskWidth();
            }
            if (this.dirtyMaxX + this.toolSettings.getMaskWidth() > this.width) {
                this.dirtyMaxX = this.width - this.toolSettings.getMaskWidth();
            } else if (this.dirtyMaxX < 0) {
                this.dirtyMaxX = 0;
            }
            if (this.dirtyMinY < 0) {
                this.dirtyMinY = 0;
            } else if (this.dirtyMinY + this.toolSettings.getMaskHeight() > this.height) {
                this.dirtyMinY = this.height - this.toolSettings.getMaskHeight();
            }
            if (this.dirtyMaxY + this.toolSettings.getMaskHeight() > this.height) {
                this.dirtyMaxY = this.height - this.toolSettings.getMaskHeight();
            } else if (this.dirtyMaxY < 0) {
                this.dirtyMaxY = 0;
            }
            if (this.invalidLeft > this.dirtyMinX) {
                this.invalidLeft = this.dirtyMinX;
            }
            if (this.invalidTop > this.dirtyMinY) {
                this.invalidTop = this.dirtyMinY;
            }
            if (this.invalidRight < this.dirtyMaxX + this.toolSettings.getMaskWidth()) {
                this.invalidRight = this.dirtyMaxX + this.toolSettings.getMaskWidth();
            }
            if (this.invalidBottom < this.dirtyMaxY + this.toolSettings.getMaskHeight()) {
                this.invalidBottom = this.dirtyMaxY + this.toolSettings.getMaskHeight();
            }
            // Without previews the box is kept and keeps growing across calls, so a later call
            // with previews on blits everything at once.
            if (this.renderMode == 0 && this.drawnFlag == 1 && this.previewEnabled) {
                this.paintRegion(this.graphics);
                this.dirtyMinX = 0;
                this.dirtyMinY = 0;
                this.dirtyMaxX = 0;
                this.dirtyMaxY = 0;
            }
        } else if (absX >= absY) {
            int stepX = deltaX >= 0 ? -1 : 1;
            int stepY = deltaY >= 0 ? -1 : 1;
            int error = -absX;
            int px = x0;
            int py = y0;
            for (int count = absX; count >= (skipFirst == 0 ? 0 : 1); --count) {
                if (this.strokeCounter % multiple == 0) {
                    this.drawBrushDab(this.toolSettings.getMaskWidth() / 2 + px, this.toolSettings.getMaskHeight() / 2 + py);
                }
                px -= stepX;
                error += 2 * absY;
                if (error >= 0) {
                    error -= 2 * absX;
                    py -= stepY;
                }
                ++this.strokeCounter;
            }
        } else {
            int stepY = deltaY >= 0 ? -1 : 1;
            int stepX = deltaX >= 0 ? -1 : 1;
            int error = -absY;
            int px = x0;
            int py = y0;
            for (int count = absY; count >= (skipFirst == 0 ? 0 : 1); --count) {
                if (this.strokeCounter % multiple == 0) {
                    this.drawBrushDab(this.toolSettings.getMaskWidth() / 2 + px, this.toolSettings.getMaskHeight() / 2 + py);
                }
                py -= stepY;
                error += 2 * absX;
                if (error >= 0) {
                    error -= 2 * absY;
                    px -= stepX;
                }
                ++this.strokeCounter;
            }
        }
        this.graphics = null;
    }

    // アンチエイリアス付きの点
    public void drawSoftDot(float cx, float cy, int size) {
        int x = (int) cx;
        int y = (int) cy;
        float offset = 0.5f;
        if (size <= 10) {
            if (size % 2 == 1) {
                offset = 0.0f;
            }
            for (float wx = (int) (cx - (float) size / 2) - offset; wx <= (int) (cx + 1 + (float) size / 2) - offset; wx += 1.0f) {
                for (float wy = (int) (cy - (float) size / 2) - offset; wy <= (int) (cy + 1 + (float) size / 2) - offset; wy += 1.0f) {
                    float deltaX = cx - wx;
                    float deltaY = cy - wy;
                    float distX = deltaX < 0 ? -deltaX : deltaX;
                    float distY = deltaY < 0 ? -deltaY : deltaY;
                    if (distX + distY < 1.0 * size + 1.0 && distX < size * 0.5 + 0.5 && distY < size * 0.5 + 0.5) {
                        this.drawSoftPixel((int) (wx + 0.5) + (int) (0.5 + size / 2), (int) (wy + 0.5) + (int) (0.5 + size / 2), (distX + distY - 0.55 * (size - 1)) / 1.2, true);
                    }
                }
            }
        } else {
            this.drawSoftPixel(x, y, 0.0, false);
        }
    }

    // 始点・制御点・終点による二次曲線（dirty のときは直線）
    public void drawCurveSegment(int x0, int y0, int cx, int cy, int x1, int y1, int skipFirst) {
        float length = (float) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
        float fcx = cx;
        float fcy = cy;
        float bx = 2 * (fcx - x1);
        float by = 2 * (fcy - y1);
        float ax = (float) x1 + x0 - 2 * fcx;
        float ay = (float) y1 + y0 - 2 * fcy;
        int maskSize = Math.max(this.toolSettings.getMaskWidth(), this.toolSettings.getMaskHeight());
        if (maskSize <= 10) {
            maskSize = Math.min(this.toolSettings.getMaskWidth(), this.toolSettings.getMaskHeight());
        }
        // A dot is drawn every step samples: a quarter of the tip's smaller side, at least 1,
        // doubled when above 1. A 16 × 16 tip gives spacing 4 and step 8, a dot every two pixels
        // of chord. The counter restarts on every call.
        int spacing = Math.max(Math.min(this.toolSettings.getMaskWidth(), this.toolSettings.getMaskHeight()) >> 2, 1);
        int step = spacing > 1 ? spacing * 2 : spacing;
        int counter = 0;
        for (float t = length; t >= 0; t = (float) (t - 0.25)) {
            float tNormalized;
            if (length != 0) {
                tNormalized = t / length;
            } else {
                tNormalized = 0.0f;
            }
            float dotCx;
            float dotCy;
            if (this.toolSettings.dirty) {
                dotCx = x1 + tNormalized * (x0 - x1);
                dotCy = y1 + tNormalized * (y0 - y1);
            } else {
                dotCx = x1 + tNormalized * (bx + tNormalized * ax);
                dotCy = y1 + tNormalized * (by + tNormalized * ay);
            }
            if (counter % step == 0) {
                this.drawSoftDot(dotCx, dotCy, maskSize);
            }
            ++counter;
        }
    }

    public void drawSoftPixel(int x, int y, double alpha, boolean preview) {
        // Draws one dab with tool 1 at water 0 and increment 0, which is drawBrushDab's
        // running-maximum path. The opacity is scaled by 1 - alpha, where a negative alpha counts
        // as 0 and alpha 1 or more draws nothing.
        int savedOpacity = this.toolSettings.color.getAlpha();
        // It sets tool 0 afterwards; the drawing paths in this class call it only while tool 0 is
        // current.
        this.toolSettings.setCurrent(1);
        int savedIncrement = this.toolSettings.getIncrement();
        int savedWater = this.toolSettings.getWater();
        // Previews use a flat tip for the dab.
        if (preview) {
            this.toolSettings.enableFlat();
        }
        this.toolSettings.setWater(0);
        this.toolSettings.setIncrement(0);
        if (alpha < 0)
            alpha = 0.0D;
        // For example opacity 200 with alpha 0.25 draws at 150; the saved opacity is restored
        // after the dab.
        if (1.0D - alpha > 0) {
            this.toolSettings.color.setAlpha((int) (savedOpacity * (1.0D - alpha)));
            this.drawBrushDab(this.toolSettings.getMaskWidth() / 2 + x, this.toolSettings.getMaskHeight() / 2 + y);
        }
        this.toolSettings.color.setAlpha(savedOpacity);
        this.toolSettings.setCurrent(0);
        if (preview)
            this.toolSettings.disableFlat();
        this.toolSettings.setIncrement(savedIncrement);
        this.toolSettings.setWater(savedWater);
    }

    public int scaleCoord(int n) {
        // Turns a screen length into canvas units: doubled at zoom 0, otherwise divided and
        // truncated, so zoom 3 makes 10 into 3.
        if (this.zoom == 0) {
            return n * 2;
        }
        return n / this.zoom;
    }

    public int toScreenSize(int n) {
        // Turns a canvas length into screen units: halved at zoom 0 but never below 1, so single
        // pixels stay visible.
        if (this.zoom == 0) {
            if (n < 2) {
                return 1;
            }
            return n / 2;
        }
        return n * this.zoom;
    }

    public int toCanvasX(int n) {
        // For example with zoom 4, origin.x 100 and viewport.x 50, screen 140 maps to 40 / 4 + 50
        // = 60, and toScreenX(60) gives 140 again. Division truncates toward zero, so at zoom 4
        // screen 98 also maps to 50.
        if (this.zoom == 0) {
            return (n - this.origin.x) * 2 + this.viewport.x;
        }
        return (n - this.origin.x) / this.zoom + this.viewport.x;
    }

    public int toCanvasY(int n) {
        if (this.zoom == 0) {
            return (n - this.origin.y) * 2 + this.viewport.y;
        }
        return (n - this.origin.y) / this.zoom + this.viewport.y;
    }

    public int toScreenX(int n) {
        // Inverse of toCanvasX; for example at zoom 0 with origin.x 100 and viewport.x 50, canvas
        // 70 maps to 20 / 2 + 100 = 110.
        if (this.zoom == 0) {
            return (n - this.viewport.x) / 2 + this.origin.x;
        }
        return (n - this.viewport.x) * this.zoom + this.origin.x;
    }

    public int toScreenY(int n) {
        if (this.zoom == 0) {
            return (n - this.viewport.y) / 2 + this.origin.y;
        }
        return (n - this.viewport.y) * this.zoom + this.origin.y;
    }

    // 選択範囲の点線を定期的に描き直すスレッド
    static class RefreshThread extends Thread {
        /**
         * Added to x + y when choosing dash colours, so each tick moves the dashes by one
         * diagonal. It wraps to 0 after 10000.
         */
        int ticks;
        private final PaintCanvas owner;

        public void run() {
            // Loops while the owner's field still points to this thread. An interrupt only ends
            // the 800 ms sleep early. Ticks are skipped while the mask has no bounds or drawing
            // holds the lock. repaint is synchronized on the owner, so a redraw never runs inside
            // another synchronized drawing call.
            while (this.owner.autoThread == Thread.currentThread()) {
                try {
                    Thread.sleep(800L);
                } catch (InterruptedException interruptedException) {
                }
                if (!this.owner.bitmap.hasBounds || this.owner.lockCount >= 1) continue;
                ++this.ticks;
                if (this.ticks > 10000) {
                    this.ticks = 0;
                }
                this.owner.repaint();
            }
        }

        RefreshThread(PaintCanvas paintCanvas) {
            this.owner = paintCanvas;
            this.ticks = 0;
        }
    }
}
