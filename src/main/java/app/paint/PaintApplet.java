/*
 * Routes mouse and key input by what a press hit, and pressArea carries that choice into the drags
 * and the release that follow. Each picture edit first writes its operation, in picture pixels, to
 * the ScriptRecorder, then draws on the board at screen points. It then ends in finishEdit, which
 * recomposites, pushes history and redraws. Shared points such as dragOrigin, currentPoint,
 * prevPoint and lastImageX/Y link a press to its drags and release, so calls must come in that
 * order. Replay and saving run on their own threads.
 */
package app.paint;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The applet's drawing component. It lays out the panels, turns mouse and keys into operations on
 * the PaintCanvas, and records each operation through the ScriptRecorder. Replay calls the same
 * handlers with screen points (image point plus drawRect) at zoom 1, so each handler records what
 * it draws and a replay records the same bytes again. The boolean flags of the shape handlers are
 * DialogManager.optionLabels: the modifier keys that were down.
 */
public class PaintApplet extends Canvas implements MouseListener, MouseMotionListener, KeyListener {
    /**
     * The panel colours: FACE, HIGHLIGHT and SHADOW are handed to every panel, and BACKGROUND
     * fills the gaps between panels and around a picture smaller than VIEW.
     */
    static final Color FACE = new Color(224, 224, 236);
    static final Color HIGHLIGHT = Color.white;
    static final Color SHADOW = new Color(136, 136, 160);
    static final Color BACKGROUND = new Color(200, 200, 216);
    /**
     * Where the picture is shown; its scroll bars sit 5 px right of and below it.
     */
    static final Rectangle VIEW = new Rectangle(130, 55, 320, 470);
    /**
     * Red, green and blue in bits 16-23, 8-15 and 0-7, with no alpha mask. drawPicture wraps the
     * composite's int pixels with it, so their top byte has no effect on screen.
     */
    static final DirectColorModel COLOR_MODEL = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
    // Pauses between animation steps, by speed 1..4, in ms.
    static final int[] PAUSES = {0, 400, 150, 50, 10};
    static final int[] TOOL_KEYS = {KeyEvent.VK_F, KeyEvent.VK_S, KeyEvent.VK_C, KeyEvent.VK_D, KeyEvent.VK_G, KeyEvent.VK_H, KeyEvent.VK_J, KeyEvent.VK_K, KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_CLOSE_BRACKET, KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH, KeyEvent.VK_V, KeyEvent.VK_T, KeyEvent.VK_M, KeyEvent.VK_L, KeyEvent.VK_W, KeyEvent.VK_I};
    /**
     * Key i selects pen i, P for pen 0 through R for pen 10, matching the eleven BrushBox cells
     * and the eleven penUses counters.
     */
    static final int[] PEN_KEYS = {KeyEvent.VK_P, KeyEvent.VK_B, KeyEvent.VK_A, KeyEvent.VK_E, KeyEvent.VK_N, KeyEvent.VK_O, KeyEvent.VK_X, KeyEvent.VK_Y, KeyEvent.VK_Z, KeyEvent.VK_U, KeyEvent.VK_R};
    // What the last press landed on, so its drags and release go to the same place.
    static final int NONE = 0, PICTURE = 1, PICKER = 2, DIAL = 3, LAYERS = 4, OPACITY = 5, VSCROLL = 6, HSCROLL = 7, PAN = 8;

    public ScriptRecorder engine;
    public PaintCanvas board;
    public DialogManager dialogs;
    public StringTable messages;
    public int toolCount = 15;
    public int maskLevel = 5;
    /**
     * The screen place and size of the whole picture, pixel 0,0 at x, y.
     */
    public Rectangle drawRect = new Rectangle();
    /**
     * The part of the picture in view, in picture pixels.
     */
    public Rectangle viewRect = new Rectangle();
    /**
     * 5000 plus the code LayerStack.handleClick returned. It is set just before each handleCommand
     * call, which reads it instead of taking an argument.
     */
    public int command;
    /**
     * Handed by drawTextAt to the board's text drawing; finalize disposes it when it is set.
     */
    public Graphics cachedGraphics;
    public int animeSimple;
    public ColorPicker colorPicker;
    public ToolBox toolBox;
    public BrushBox brushBox;
    public AnimationBar animationBar;
    SplashBanner banner;
    ClickablePanel grip;
    ScrollBars scrollBars;
    OekakiApplet applet;

    /**
     * 0 for the default strings and 1 after the Japanese ones are loaded; it is the row index into
     * DialogManager's name tables.
     */
    int language;
    int pictureWidth;
    int pictureHeight;
    String saveUrl;
    String pictureUrl;
    String recordUrl;
    /**
     * Save limit in kilobytes, from max_size. At 0, when the parameter is absent, the PNG is
     * always sent whatever its size.
     */
    int maxSize;
    /**
     * Pixels decoded from picture_url, kept after the first load so that a later loadPicture needs
     * no second fetch; baseWidth is their row length.
     */
    int[] basePicture;
    int baseWidth;
    /**
     * While set, the tool and pen boxes are neither painted nor hit-tested; the other panels still
     * are.
     */
    boolean compact;
    /**
     * True while a replay thread runs. Presses then reach only the stop button, keys are ignored
     * and paint draws just the bar and the picture.
     */
    boolean replaying;
    /**
     * Held space turns the next press on the picture into panning; see pressPicture.
     */
    boolean spaceDown;
    /**
     * When false, screen() returns null, so the handlers draw only into the layers. setDragStart
     * and moveTo set it from their show argument.
     */
    boolean showing = true;
    /**
     * The replay thread waits on this monitor between steps; stopPlaying notifies it to cut a wait
     * short.
     */
    final Object pause = new Object();

    /**
     * Screen point where a shape, marquee, lasso or bezier drag began. After a copy box is picked
     * it holds that box's second corner.
     */
    Point dragOrigin = new Point();
    Point currentPoint = new Point();
    /**
     * Screen point where a move or copy drag began; the drag's offset is always measured from it,
     * not from the last event.
     */
    Point prevPoint = new Point();
    /**
     * Where the last XOR lasso segment ended, so the next one joins it.
     */
    Point lastPoint = new Point();
    /**
     * Last raw mouse position, unsnapped; scroll and pan drags use the change since the previous
     * event.
     */
    Point pointer = new Point();
    /**
     * First corner of the box a copy picks. It is kept while recorderState is 2, so the second
     * drag can record both corners.
     */
    Point copyEnd = new Point();
    /**
     * End point and first control point of the bezier, set by its first and second release and
     * read by the third.
     */
    Point bezierEnd = new Point();
    Point bezierFirst = new Point();
    /**
     * Picture pixel the recorded pointer has reached. stepToward records moves relative to it, so
     * startStroke or startLasso must set it first.
     */
    int lastImageX;
    int lastImageY;
    int pressArea;
    /**
     * What the colour picker or dial returned for the press; mouseDragged uses it to decide
     * whether a drag changes them.
     */
    int pressCode;
    /**
     * Modifiers as they were at the press. The marquee and lasso finish with these, so add or
     * subtract stays as begun even if the keys change during the drag.
     */
    boolean pressShift;
    boolean pressAlt;

    /**
     * Counters for the statistics dialog, along with maxLayers, penUses, toolUses and startTime.
     */
    int undos;
    int redos;
    int clears;
    /**
     * Most layers ever present; drawLayers raises it, and it never falls.
     */
    int maxLayers = 1;
    /**
     * Indexed by pen number; toolUses is indexed by tool number. The dropper returns before any
     * count, so its index is never used.
     */
    int[] penUses = new int[11];
    int[] toolUses = new int[17];
    /**
     * Set when setup finishes; the statistics dialog shows the minutes and seconds since then.
     */
    long startTime;

    /**
     * Must run once before any event: it reads the applet parameters, creates every collaborator
     * the handlers use and lays the panels out at fixed screen positions. Only at the end does it
     * add the listeners, so no event meets a half-built component.
     */
    public void setup(Image icons, int w, int h, OekakiApplet applet) {
        this.applet = applet;
        this.pictureWidth = w;
        this.pictureHeight = h;
        this.messages = new StringTable();
        // Only "ja" switches the language; any other or missing value keeps the default strings
        // and language 0.
        if ("ja".equals(applet.getParameter("language"))) {
            this.messages.loadJapanese();
            this.language = 1;
        }
        this.saveUrl = applet.getParameter("save_url");
        this.pictureUrl = applet.getParameter("picture_url");
        this.recordUrl = applet.getParameter("record_url");
        if (applet.getParameter("max_size") != null) {
            this.maxSize = Integer.parseInt(applet.getParameter("max_size"));
        }
        this.dialogs = new DialogManager(this.messages);
        // The quality list of the save options; 0 is left out.
        boolean[] qualities = new boolean[20];
        for (int i = 1; i < 20; i++) {
            qualities[i] = true;
        }
        this.dialogs.initControls(applet, qualities, 85);
        this.board = new PaintCanvas(w, h, VIEW.x, VIEW.y, applet, this, 50, 45, 0, FACE, HIGHLIGHT, SHADOW, BACKGROUND, 200, icons, true, true, true, true, true, 20, this.maskLevel, this.messages, "");
        this.engine = new ScriptRecorder(this);
        this.colorPicker = new ColorPicker(applet, 210, 190, BACKGROUND, FACE, HIGHLIGHT, SHADOW, true, true);
        this.colorPicker.setMessages(this.messages);
        String[] tools = new String[19];
        // The 18 command names from index 5 on become the tool labels; the ToolBox.SAVE slot then
        // takes the save label.
        System.arraycopy(DialogManager.commandNames[this.language], 5, tools, 0, 18);
        tools[ToolBox.SAVE] = this.messages.strings[0];
        this.toolBox = new ToolBox(applet, tools, 2, 60, 18, FACE, HIGHLIGHT, SHADOW);
        this.brushBox = new BrushBox(applet, DialogManager.toolNames[this.language], 2, 60, 18, FACE, HIGHLIGHT, SHADOW);
        this.animationBar = new AnimationBar(applet, 120, 54, FACE, HIGHLIGHT, SHADOW);
        this.banner = new SplashBanner(applet, 468, 50, FACE, HIGHLIGHT, SHADOW, BACKGROUND);
        this.grip = new ClickablePanel(applet, 120, 10, FACE, HIGHLIGHT, SHADOW);
        this.scrollBars = new ScrollBars(FACE, HIGHLIGHT, SHADOW);
        this.board.getToolSettings().initBuffer(applet);

        this.banner.setPosition(0, 0);
        this.board.getMaskTool().layout(473, 0);
        this.grip.setBounds(0, 55);
        this.toolBox.layout(0, 67);
        this.brushBox.layout(0, 252);
        this.animationBar.layout(0, 365);
        this.colorPicker.layout(467, 55);
        this.colorPicker.renderBackBuffer();
        this.board.getAngleDial().layout(467, 250);
        this.banner.paintBanner();
        this.grip.paint();
        this.animationBar.render();
        // The selection mask starts switched off, so no marching ants show before a selection is
        // made.
        this.board.getBitmap().disable();
        // The view starts at the picture's top-left and covers all of it; setZoom then trims it to
        // what VIEW can show at that zoom.
        this.viewRect.setBounds(0, 0, w, h);
        setZoom(1);
        // The picture from picture_url goes onto whichever layer is selected at this point, before
        // any tool or pen is chosen.
        loadPicture();
        // Tool 0 and pen 0 are selected before drawToolbars, so the picker, dial and boxes are
        // first drawn from them.
        this.toolBox.setTool(0);
        this.brushBox.setBrush(0);
        drawToolbars();
        this.startTime = System.currentTimeMillis();
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
    }

    public Point getScreenLocation() {
        // getLocationOnScreen throws while the component is not showing. Dialogs are then placed
        // relative to 0,0 instead.
        return isShowing() ? getLocationOnScreen() : new Point(0, 0);
    }

    /**
     * Drops the cached graphics, then releases the board, recorder and dialogs; replaying is
     * cleared first, so paint no longer takes the replay path.
     */
    public void finalize() {
        this.replaying = false;
        if (this.cachedGraphics != null) {
            this.cachedGraphics.dispose();
        }
        this.board.finalize();
        this.engine.finalize();
        this.dialogs.finalize();
    }

    // --- view ---

    /**
     * Fits the view to the zoom and scroll position and places the scroll bars. Level 1 follows a
     * reset of the board: its new selection mask starts switched off.
     */
    public void updateView(int level) {
        if (level == 1) {
            this.board.getBitmap().disable();
            this.board.updateAutoThread();
        }
        int zoom = this.board.zoom;
        // At zoom n the view holds VIEW.width/n picture pixels, and at zoom 0 twice VIEW.width.
        // With 320 and zoom 2 that is 160 columns, or the picture width if it is smaller.
        this.viewRect.width = Math.min(zoom == 0 ? VIEW.width * 2 : VIEW.width / zoom, this.pictureWidth);
        this.viewRect.height = Math.min(zoom == 0 ? VIEW.height * 2 : VIEW.height / zoom, this.pictureHeight);
        // The scroll position is clamped so the view never runs past the picture. For a picture
        // 400 wide and a view 160 wide, x stays within 0..240.
        this.viewRect.x = Math.max(0, Math.min(this.viewRect.x, this.pictureWidth - this.viewRect.width));
        this.viewRect.y = Math.max(0, Math.min(this.viewRect.y, this.pictureHeight - this.viewRect.height));
        this.board.setZoomAndViewport(zoom, this.viewRect);
        this.board.setOriginRect(new Rectangle(VIEW.x, VIEW.y, this.pictureWidth, this.pictureHeight));
        // drawRect comes from the board's mapping of pixel 0,0 and of the picture size, so it
        // follows the zoom and viewport that were just set.
        this.drawRect.setBounds(this.board.toScreenX(0), this.board.toScreenY(0), this.board.toScreenSize(this.pictureWidth), this.board.toScreenSize(this.pictureHeight));
        this.scrollBars.layout(VIEW, this.viewRect, this.pictureWidth, this.pictureHeight, 10);
        // Everything is repainted, because zoom or scroll changes the picture area and the scroll
        // bars.
        repaint();
    }

    /**
     * 0 shows half size; n shows n screen pixels per picture pixel.
     */
    public void setZoom(int zoom) {
        // Clamped to 0..9, the range the digit keys give; zoomBy past either end stays at that
        // end.
        this.board.zoom = Math.max(0, Math.min(zoom, 9));
        updateView(0);
    }

    /**
     * Screen x to picture x, by the board's current zoom and viewport.
     */
    public int toImageX(int x) {
        return this.board.toCanvasX(x);
    }

    public int toImageY(int y) {
        return this.board.toCanvasY(y);
    }

    /**
     * The screen point of the picture pixel under p, where a replay of p lands.
     */
    Point snap(Point p) {
        // Rounding through the picture pixel makes live drawing use exactly the screen point that
        // the recorded pixel maps back to. This keeps what is drawn and what is replayed the same
        // at any zoom.
        return new Point(this.board.toScreenX(toImageX(p.x)), this.board.toScreenY(toImageY(p.y)));
    }

    /**
     * Puts the picture from picture_url on the bottom layer; without it the layer stays white.
     */
    public void loadPicture() {
        if (this.pictureUrl == null) {
            return;
        }
        try {
            // The PNG is fetched and decoded only once; later calls copy the kept pixels again.
            if (this.basePicture == null) {
                PngDecoder decoder = new PngDecoder();
                InputStream input = new URL(this.applet.getDocumentBase(), this.pictureUrl).openStream();
                this.basePicture = decoder.decode(input);
                this.baseWidth = decoder.width;
                input.close();
            }
            ImageBuffer layer = this.board.getLayers().selectedBuffer();
            // Only the overlap is copied, with rows limited by both heights and columns by both
            // widths. A 500 x 400 source on a 400 x 300 picture gives its top-left 400 x 300.
            int rows = Math.min(this.pictureHeight, this.basePicture.length / this.baseWidth);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < Math.min(this.pictureWidth, this.baseWidth); x++) {
                    layer.setPixelArgb(x, y, this.basePicture[x + y * this.baseWidth]);
                }
            }
            // refreshAll recomposites the layers, then syncBuffers takes the loaded layer as the
            // state the next stroke starts from.
            this.board.getLayers().refreshAll();
            this.board.syncBuffers();
        } catch (IOException e) {
            // A failed fetch or decode is only printed, and the layer keeps whatever it already
            // held.
            e.printStackTrace();
        }
    }

    /**
     * Draws the picture in view at once; mode 1 first composites every layer again.
     */
    public void flushToScreen(int mode) {
        if (mode == 1) {
            this.board.getLayers().refreshAll();
        }
        Graphics g = getGraphics();
        if (g != null) {
            drawPicture(g);
            g.dispose();
        }
    }

    void drawPicture(Graphics g) {
        ImageBuffer composite = this.board.getLayers().getComposite();
        Rectangle v = this.board.viewport;
        // The image reads the composite array in place. Offset v.x + v.y*width and scan width
        // composite.width pick out the viewport's rows: viewport 10,20 on a 400 wide picture
        // starts at 8010.
        Image image = createImage(new MemoryImageSource(v.width, v.height, COLOR_MODEL, composite.pixels, v.x + v.y * composite.width, composite.width));
        int w = this.board.toScreenSize(v.width);
        int h = this.board.toScreenSize(v.height);
        // Drawn scaled to the viewport's screen size, which is half the pixel count at zoom 0.
        g.drawImage(image, VIEW.x, VIEW.y, w, h, null);
        image.flush();
        g.setColor(BACKGROUND);
        // The strips right of and below the picture, empty when it is smaller than VIEW, are
        // filled so that no earlier drawing stays there.
        g.fillRect(VIEW.x + w, VIEW.y, VIEW.width - w, VIEW.height);
        g.fillRect(VIEW.x, VIEW.y + h, VIEW.width, VIEW.height - h);
        if (this.board.getBitmap().enabled) {
            this.board.paintMarchingAnts(g, null, v, 0, 1, 0, 0);
        }
    }

    /**
     * Overridden so AWT does not clear the component before paint; paint covers all of it anyway,
     * and clearing first would flicker.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * While a replay runs only the animation bar and the picture are drawn; the replay changes
     * the rest as it goes and redraws it at the end.
     */
    public void paint(Graphics g) {
        // repaint can arrive before setup has built the board.
        if (this.board == null) {
            return;
        }
        if (!this.replaying) {
            Dimension size = getSize();
            g.setColor(BACKGROUND);
            g.fillRect(0, 0, size.width, size.height);
            this.banner.paint(g);
            this.board.getMaskTool().paint(g);
            this.grip.paint(g);
            if (!this.compact) {
                this.toolBox.paint(g);
                this.brushBox.paint(g);
            }
            this.colorPicker.paint(g);
            this.board.getAngleDial().paint(g);
            this.board.getLayers().paint(g);
            this.scrollBars.drawBars(g);
        }
        this.animationBar.paint(g);
        drawPicture(g);
    }

    /**
     * Brings every panel in line with the pen and redraws it.
     */
    public void drawToolbars() {
        BrushTip tip = this.board.getToolSettings();
        int[] values = this.colorPicker.colorValues;
        // The picker is told only about a changed colour, so an unchanged one leaves its controls
        // where they are.
        if (values[0] != tip.color.getRed() || values[1] != tip.color.getGreen() || values[2] != tip.color.getBlue() || values[3] != tip.color.getAlpha()) {
            this.colorPicker.setColor(tip.color.getAlpha(), tip.color.getRed(), tip.color.getGreen(), tip.color.getBlue(), -1);
        }
        this.colorPicker.density = tip.density;
        this.colorPicker.paintMode = tip.getPaintMode();
        this.colorPicker.water = tip.getWater() == 1;
        this.colorPicker.airWater = tip.getAirWater() == 1;
        this.colorPicker.increment = tip.getIncrement() == 1;
        this.colorPicker.antiAlias = tip.getAntiAlias() == 1;
        this.colorPicker.eraseMode = tip.getEraseMode();
        this.colorPicker.setMode(pickerMode());
        // The picker is redrawn in layers: its cached background first, then the labels, then the
        // controls over them.
        this.colorPicker.graphics.drawImage(this.colorPicker.backBuffer, 0, 0, null);
        this.colorPicker.paintLabels(this.colorPicker.graphics);
        this.colorPicker.paintControls(this.colorPicker.graphics);
        this.board.getAngleDial().restoreState(tip);
        this.board.getAngleDial().draw();
        this.board.getMaskTool().paint();
        this.toolBox.render();
        this.brushBox.render();
        drawLayers();
    }

    /**
     * The colour picker's footer for the tool, or for the pen of the tools that draw with it.
     */
    int pickerMode() {
        // The tool cases come first, so tool 7 always gives 1 whatever the pen. Other tools fall
        // through to the pen, where pens 0..3 give 8, 6, 7 and 3 and any other pen gives 0.
        switch (this.toolBox.selected) {
            case 6:
                return 5;
            case 7:
                return 1;
            case 9:
                return 4;
            case 16:
                return 2;
        }
        switch (this.board.getToolSettings().getCurrent()) {
            case 0:
                return 8;
            case 1:
                return 6;
            case 2:
                return 7;
            case 3:
                return 3;
        }
        return 0;
    }

    void drawLayers() {
        LayerStack layers = this.board.getLayers();
        // The rows are laid out again on every call, because the layer count may have changed
        // since the last one.
        layers.layoutRows(535, 250, 550);
        layers.toolbar.render();
        // Every preview thumbnail is rebuilt from its buffer, panel i from buffer i, so that the
        // previews show the latest edit.
        for (int i = 0; i < layers.layerCount; i++) {
            ((ToolPanel) layers.layers.elementAt(i)).buildPreview((ImageBuffer) layers.buffers.elementAt(i), this.applet);
        }
        layers.refreshSelection();
        this.maxLayers = Math.max(this.maxLayers, layers.layerCount);
        repaint();
    }

    // --- shared by the handlers ---

    Graphics screen() {
        // Returns null while showing is off. The handlers pass the result on to the board and to
        // release either way.
        return this.showing ? getGraphics() : null;
    }

    /**
     * Accepts the null that screen() gives while showing is off.
     */
    static void release(Graphics g) {
        if (g != null) {
            g.dispose();
        }
    }

    /**
     * Ends an operation that painted the selected layer: the touched pixels are composited, the
     * change goes into the history and the picture is shown.
     */
    void finishEdit() {
        // The whole picture is recomposited, not just the box the operation touched.
        this.board.getLayers().refreshRegion(0, 0, this.pictureWidth, this.pictureHeight);
        this.board.flushInvalidRegion();
        // Back to 0, after the 1 each drawing handler sets before it draws.
        this.board.lockCount = 0;
        if (this.showing) {
            flushToScreen(0);
        }
        drawLayers();
    }

    /**
     * Records the pointer's move to p in picture pixels, at most 127 a step; each call returns
     * the screen point of the next step, or null once p is reached.
     */
    Point stepToward(Point p) {
        int x = toImageX(p.x);
        int y = toImageY(p.y);
        // Same pixel as last recorded: nothing is written, and the caller's loop ends. So a
        // pointer move within one pixel records nothing.
        if (x == this.lastImageX && y == this.lastImageY) {
            return null;
        }
        // Each step is clamped to a signed byte. A jump of 300 pixels to the right is recorded as
        // 127, 127 and 46 over three calls, each one drawn to its own in-between point.
        int dx = Math.max(-128, Math.min(127, x - this.lastImageX));
        int dy = Math.max(-128, Math.min(127, y - this.lastImageY));
        this.lastImageX += dx;
        this.lastImageY += dy;
        this.engine.writePair((byte) dx, (byte) dy);
        return new Point(this.board.toScreenX(this.lastImageX), this.board.toScreenY(this.lastImageY));
    }

    /**
     * The corners of a box or oval dragged from dragOrigin to currentPoint: regular makes both
     * sides the longer one, fromCenter takes dragOrigin as the centre.
     */
    Point[] corners(boolean regular, boolean fromCenter) {
        int dx = this.currentPoint.x - this.dragOrigin.x;
        int dy = this.currentPoint.y - this.dragOrigin.y;
        if (regular) {
            // regular turns a drag of 30, -10 into 30, -30: the longer side, with each sign kept.
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            dx = dx < 0 ? -d : d;
            dy = dy < 0 ? -d : d;
        }
        // fromCenter mirrors the drag through dragOrigin. Origin 100,100 dragged to 130,110 gives
        // corners 70,90 and 130,110.
        Point first = fromCenter ? new Point(this.dragOrigin.x - dx, this.dragOrigin.y - dy) : new Point(this.dragOrigin);
        return new Point[] {first, new Point(this.dragOrigin.x + dx, this.dragOrigin.y + dy)};
    }

    // --- handlers, called by the mouse and by ScriptRecorder ---

    public void setDragStart(Point point, boolean show, boolean startBox) {
        this.currentPoint.setLocation(point);
        this.showing = show;
        this.board.setPreviewEnabled(show);
        if (startBox) {
            this.board.setInvalidPoint(point);
        }
    }

    /**
     * Puts the tip's origin and start at the press point, and lastPoint too, so that a lasso's
     * first segment starts there. It also empties the board's point list.
     */
    public void resetStroke(Point point) {
        BrushTip tip = this.board.getToolSettings();
        tip.originX = tip.startX = point.x;
        tip.originY = tip.startY = point.y;
        this.lastPoint.setLocation(point);
        // Dab spacing starts afresh with every stroke, so a replay stamps the same dabs.
        this.board.strokeCounter = 0;
        this.board.clearPoints();
    }

    public void setDragOrigin(int x, int y) {
        this.dragOrigin.setLocation(x, y);
    }

    public void setCurrentPoint(int x, int y) {
        this.currentPoint.setLocation(x, y);
    }

    /**
     * Like setDragStart without setInvalidPoint. Every drag and release step goes through it, so a
     * caller can turn screen drawing on or off per call.
     */
    public void moveTo(Point point, boolean show) {
        this.currentPoint.setLocation(point);
        this.showing = show;
        this.board.setPreviewEnabled(show);
    }

    public void startStroke(Point point) {
        // The first point is recorded in absolute picture pixels; moveStroke then records only the
        // differences from it.
        this.lastImageX = toImageX(point.x);
        this.lastImageY = toImageY(point.y);
        this.engine.setModeDraw();
        this.engine.beginStroke(this.lastImageX, this.lastImageY, 0, 0, 0);
        // Set to 1 while the stroke draws; finishEdit puts it back to 0.
        this.board.lockCount = 1;
        // With pen 9 the board picks the colour under the press before the first dab.
        if (this.board.getToolSettings().getCurrent() == 9) {
            this.board.pickColor(point);
        }
        Graphics g = screen();
        // The first dab goes at the press point with 0, 0, where moveStroke passes 0, 1 for the
        // continuing steps.
        this.board.drawLineAt(point.x, point.y, 0, 0, g);
        release(g);
    }

    /**
     * Each recorded step is drawn as its own segment: the start goes back to the old origin and
     * the origin moves to the step. A long move is thus drawn in the same pieces of at most 127
     * pixels that a replay reads.
     */
    public void moveStroke(Point point) {
        BrushTip tip = this.board.getToolSettings();
        Graphics g = screen();
        for (Point step; (step = stepToward(point)) != null; ) {
            tip.startX = tip.originX;
            tip.startY = tip.originY;
            this.board.drawLineAt(step.x, step.y, 0, 1, g);
            tip.originX = step.x;
            tip.originY = step.y;
        }
        release(g);
    }

    public void endStroke(Point point) {
        // The recorder closes the stroke with patchLength and goes idle before the edit is
        // committed. point is not used, because the last moveStroke has already reached it.
        this.engine.patchLength();
        this.engine.setModeIdle();
        finishEdit();
    }

    /**
     * Line; with45 keeps it to steps of 45 degrees.
     */
    public void drawLine(boolean with45) {
        Point a = this.dragOrigin;
        Point b = new Point(this.currentPoint);
        if (with45) {
            int dx = b.x - a.x;
            int dy = b.y - a.y;
            // Within a factor of two the line snaps level or upright, else to a diagonal. 50, 20
            // becomes 50, 0; 30, 20 becomes 30, 30; 10, 40 becomes 0, 40.
            if (Math.abs(dx) > 2 * Math.abs(dy)) {
                dy = 0;
            } else if (Math.abs(dy) > 2 * Math.abs(dx)) {
                dx = 0;
            } else {
                int d = Math.max(Math.abs(dx), Math.abs(dy));
                dx = dx < 0 ? -d : d;
                dy = dy < 0 ? -d : d;
            }
            b.setLocation(a.x + dx, a.y + dy);
        }
        // Recorded after the snapping, so a replay gets the constrained end and not the raw
        // pointer.
        this.engine.writeLine(toImageX(a.x), toImageY(a.y), toImageX(b.x), toImageY(b.y));
        BrushTip tip = this.board.getToolSettings();
        tip.originX = a.x;
        tip.originY = a.y;
        this.board.lockCount = 1;
        Graphics g = screen();
        // Draws from the tip's origin, set just above to the start, to the end point b.
        this.board.drawLineAt(b.x, b.y, 0, 0, g);
        release(g);
        finishEdit();
    }

    /**
     * Rectangle, or Box Fill when that is the tool.
     */
    public void drawRectangle(boolean regular, boolean fromCenter) {
        drawBox(regular, fromCenter, false);
    }

    /**
     * Circle, or Circle Fill when that is the tool.
     */
    public void drawCircle(boolean regular, boolean fromCenter) {
        drawBox(regular, fromCenter, true);
    }

    /**
     * Shared by rectangles and ovals. Tools 4 and 5 fill and the others outline. The corners go to
     * the recorder and the board in the order dragged, without sorting.
     */
    void drawBox(boolean regular, boolean fromCenter, boolean oval) {
        Point[] c = corners(regular, fromCenter);
        int x1 = toImageX(c[0].x);
        int y1 = toImageY(c[0].y);
        int x2 = toImageX(c[1].x);
        int y2 = toImageY(c[1].y);
        int fill = this.toolBox.selected == 4 || this.toolBox.selected == 5 ? 1 : 0;
        if (oval) {
            if (fill == 1) {
                this.engine.writeCircleFill(x1, y1, x2, y2);
            } else {
                this.engine.writeCircle(x1, y1, x2, y2);
            }
        } else if (fill == 1) {
            this.engine.writeBoxFill(x1, y1, x2, y2);
        } else {
            this.engine.writeRectangle(x1, y1, x2, y2);
        }
        this.board.lockCount = 1;
        Graphics g = screen();
        if (oval) {
            this.board.drawEllipse(c[0].x, c[0].y, c[1].x, c[1].y, 0, fill, g);
        } else {
            this.board.drawRectEdges(c[0].x, c[0].y, c[1].x, c[1].y, 0, fill, g);
        }
        release(g);
        finishEdit();
    }

    /**
     * Shows the outline of the line, box or oval being dragged.
     */
    void previewShape(boolean shift, boolean alt) {
        Graphics g = getGraphics();
        if (g == null) {
            return;
        }
        // The picture is redrawn first, which wipes the previous outline, so each call shows only
        // one outline.
        drawPicture(g);
        int tool = this.toolBox.selected;
        // Tool 1 previews a line and tools 3 and 5 an oval. Every other tool gets a XOR box, and
        // only tools 2 and 4 apply the modifiers to it.
        if (tool == 1) {
            BrushTip tip = this.board.getToolSettings();
            tip.originX = this.dragOrigin.x;
            tip.originY = this.dragOrigin.y;
            this.board.drawLineAt(this.currentPoint.x, this.currentPoint.y, 2, 0, g);
        } else if (tool == 3 || tool == 5) {
            Point[] c = corners(shift, alt);
            this.board.drawEllipse(c[0].x, c[0].y, c[1].x, c[1].y, 2, 0, g);
        } else {
            Point[] c = tool == 2 || tool == 4 ? corners(shift, alt) : corners(false, false);
            g.setXORMode(Color.white);
            g.drawRect(Math.min(c[0].x, c[1].x), Math.min(c[0].y, c[1].y), Math.abs(c[1].x - c[0].x), Math.abs(c[1].y - c[0].y));
            g.setPaintMode();
        }
        g.dispose();
    }

    // --- selections ---

    /**
     * Lasso press: the new area is drawn into the emptied selection bits, while bit 1 keeps the
     * old selection for adding or subtracting.
     */
    public void startLasso(Point point, boolean add, boolean subtract) {
        this.lastImageX = toImageX(point.x);
        this.lastImageY = toImageY(point.y);
        // Recorded as a stroke of kind 1 with the add and subtract flags; its points follow one by
        // one through stepToward.
        this.engine.beginStroke(this.lastImageX, this.lastImageY, 1, add ? 1 : 0, subtract ? 1 : 0);
        this.board.getBitmap().clearSelection();
        // The board's point list collects the outline, which finishLasso turns into a polygon.
        this.board.addPoint(new Point(point));
    }

    /**
     * The pointer moved while selecting: the lasso takes the point, the marquee shows its box.
     */
    public void dragSelect(Point point) {
        this.currentPoint.setLocation(point);
        Graphics g = screen();
        // Tool 15 is the lasso: each recorded step adds a point and a XOR segment from lastPoint.
        // The marquee records nothing while dragging and only shows its box.
        if (this.toolBox.selected == 15) {
            for (Point step; (step = stepToward(point)) != null; ) {
                this.board.addPoint(new Point(step));
                if (g != null) {
                    g.setXORMode(Color.white);
                    g.drawLine(this.lastPoint.x, this.lastPoint.y, step.x, step.y);
                    g.setPaintMode();
                }
                this.lastPoint.setLocation(step);
            }
        } else if (g != null) {
            previewShape(false, false);
        }
        release(g);
    }

    public void finishLasso(Point point, boolean add, boolean subtract) {
        this.engine.patchLength();
        // The board's collected points become a polygon, which is drawn into selection bit 0 and
        // then merged.
        Polygon area = new Polygon(this.board.getPointValues(0), this.board.getPointValues(1), this.board.getPointCount());
        this.board.getBitmap().applyPolygon(area, 0);
        finishSelection(add, subtract);
    }

    public void startMarquee(Point point, boolean add, boolean subtract) {
        // Only the start is kept; the box is recorded and applied when the button is released.
        this.dragOrigin.setLocation(point);
        this.board.getBitmap().clearSelection();
    }

    public void finishMarquee(Point point, boolean add, boolean subtract) {
        this.engine.writeMarquee(toImageX(this.dragOrigin.x), toImageY(this.dragOrigin.y), toImageX(point.x), toImageY(point.y), add ? 1 : 0, subtract ? 1 : 0);
        // The corners are sorted and clamped into the picture, so a drag past an edge stops at its
        // last pixel. From -20 to 500 on a 400 wide picture gives x 0..399.
        int x1 = clamp(Math.min(toImageX(this.dragOrigin.x), toImageX(point.x)), this.pictureWidth);
        int y1 = clamp(Math.min(toImageY(this.dragOrigin.y), toImageY(point.y)), this.pictureHeight);
        int x2 = clamp(Math.max(toImageX(this.dragOrigin.x), toImageX(point.x)), this.pictureWidth);
        int y2 = clamp(Math.max(toImageY(this.dragOrigin.y), toImageY(point.y)), this.pictureHeight);
        this.board.getBitmap().applyRectangle(new Rectangle(x1, y1, x2 - x1, y2 - y1), 0);
        finishSelection(add, subtract);
    }

    static int clamp(int v, int size) {
        return Math.max(0, Math.min(v, size - 1));
    }

    /**
     * Wand press: the region of colours within COLOR RANGE of the one under the point goes into
     * the emptied selection bits; finishWand then combines it with the old selection.
     */
    public void startWand(Point point, boolean subtract) {
        this.board.getBitmap().clearSelection();
        int x = toImageX(point.x);
        int y = toImageY(point.y);
        // A press outside the picture leaves the cleared bits empty, but finishWand still records
        // and merges.
        if (x >= 0 && x < this.pictureWidth && y >= 0 && y < this.pictureHeight) {
            this.board.fillRegion(x, y, 0, true, 1, this.colorPicker.secondSliderPos, 0, false);
        }
    }

    public void finishWand(Point point, boolean add, boolean subtract) {
        // Recorded after the fill, with the same range the fill used. pressPicture passes the
        // press point here again.
        this.engine.writeWand(toImageX(point.x), toImageY(point.y), this.colorPicker.secondSliderPos, add ? 1 : 0, subtract ? 1 : 0);
        finishSelection(add, subtract);
    }

    /**
     * The new area is in bit 0 and the old selection in bit 1; add or subtract merges them, else
     * the new area replaces the old one.
     */
    void finishSelection(boolean add, boolean subtract) {
        BitMask bitmap = this.board.getBitmap();
        if (add) {
            this.board.updateBitmapBounds(0);
        } else if (subtract) {
            this.board.updateBitmapBounds(1);
        } else {
            bitmap.enabled = false;
            // Without add or subtract, the selection is on only when some mask byte has bit 0 set;
            // the loop stops at the first one.
            for (int i = 0; i < bitmap.bits.length && !bitmap.enabled; i++) {
                bitmap.enabled = (bitmap.bits[i] & 1) == 1;
            }
        }
        selectionChanged();
    }

    /**
     * Puts the selection change into the history and starts or stops the marching ants, which
     * run only while preview is on.
     */
    void selectionChanged() {
        BitMask bitmap = this.board.getBitmap();
        bitmap.hasBounds = bitmap.enabled;
        this.board.pushMaskHistory();
        boolean preview = this.board.previewEnabled;
        // Preview is forced on just for updateAutoThread, so the ants thread follows the selection
        // alone; the previous preview state then returns.
        this.board.setPreviewEnabled(true);
        this.board.updateAutoThread();
        this.board.setPreviewEnabled(preview);
        if (this.showing) {
            flushToScreen(0);
        }
    }

    /**
     * Cancels the selection (Ctrl+D), keeping a copy in bit 2 for reselecting.
     */
    public void cancelSelection() {
        this.engine.writeSelectionCancel();
        BitMask bitmap = this.board.getBitmap();
        // Bit 0 is copied to bit 2 before clearSelection; the other order would keep an empty
        // selection.
        bitmap.syncBit2WithBit0();
        bitmap.clearSelection();
        bitmap.enabled = false;
        selectionChanged();
    }

    /**
     * Selects the cancelled selection again (Ctrl+F, Ctrl+Shift+D).
     */
    public void resumeSelection() {
        this.engine.writeSelectionResume();
        BitMask bitmap = this.board.getBitmap();
        bitmap.recalculateBounds();
        // The selection is on only when the recalculated bounds report something to select.
        bitmap.enabled = bitmap.hasBounds;
        selectionChanged();
    }

    /**
     * Inverts the selection (Ctrl+G, Ctrl+Shift+I).
     */
    public void reverseSelection() {
        this.engine.writeSelectionReverse();
        BitMask bitmap = this.board.getBitmap();
        bitmap.recalculateInvertedBounds();
        bitmap.enabled = bitmap.hasBounds;
        selectionChanged();
    }

    /**
     * Clears the selected layer, or the selection on it (DEL, BS).
     */
    public void clearLayer() {
        this.engine.writeClear();
        BitMask bitmap = this.board.getBitmap();
        ImageBuffer layer = this.board.getLayers().selectedBuffer();
        for (int y = 0; y < this.pictureHeight; y++) {
            for (int x = 0; x < this.pictureWidth; x++) {
                // With no selection every pixel is cleared. Each cleared pixel is also counted in
                // the stroke's counters.
                if (!bitmap.enabled || bitmap.isSet(x, y)) {
                    layer.setPixelArgb(x, y, 0xFFFFFF);
                    this.board.getLayers().alphaMap.update(x, y);
                }
            }
        }
        // The whole picture is marked changed before finishEdit flushes it.
        wholePictureChanged();
        finishEdit();
    }

    /**
     * Sets the board's changed box to the whole picture, replacing any smaller box begun by
     * setInvalidPoint.
     */
    void wholePictureChanged() {
        this.board.invalidLeft = 0;
        this.board.invalidTop = 0;
        this.board.invalidRight = this.pictureWidth;
        this.board.invalidBottom = this.pictureHeight;
    }

    // --- bucket, flips, rotate, move ---

    /**
     * Bucket fill with COLOR RANGE; ALL LAYERS takes the region from the composite.
     */
    public void fillBucket(Point point) {
        int x = toImageX(point.x);
        int y = toImageY(point.y);
        // The ALL LAYERS flag is written as a separate record just before the bucket.
        this.engine.writePasteFlag(this.colorPicker.getAllLayers() ? 1 : 0);
        this.engine.writeBucket(x, y, this.colorPicker.firstSliderPos);
        // A click outside the picture is still recorded, but fills nothing.
        if (x >= 0 && x < this.pictureWidth && y >= 0 && y < this.pictureHeight) {
            this.board.fillRegion(x, y, this.board.getToolSettings().color.getArgb(), true, 0, this.colorPicker.firstSliderPos, 0, this.colorPicker.getAllLayers());
        }
        finishEdit();
    }

    /**
     * Updown and Rightleft flip, and Rotate with ANG, X and Y, of the box dragged from dragOrigin
     * to currentPoint, or of the whole picture with all (Ctrl).
     */
    public void flipOrRotate(boolean shift, boolean all, boolean alt) {
        Point a = this.dragOrigin;
        Point b = this.currentPoint;
        int tool = this.toolBox.selected;
        ColorPicker picker = this.colorPicker;
        // Tool 10 flips up-down, 11 right-left and any other rotates; applySelection gets 1, 2 or
        // 4 for them.
        if (tool == 10) {
            this.engine.writeUpdown(toImageX(a.x), toImageY(a.y), toImageX(b.x), toImageY(b.y), all ? 1 : 0);
        } else if (tool == 11) {
            this.engine.writeRightleft(toImageX(a.x), toImageY(a.y), toImageX(b.x), toImageY(b.y), all ? 1 : 0);
        } else {
            this.engine.writeRotate(toImageX(a.x), toImageY(a.y), toImageX(b.x), toImageY(b.y), picker.scaleX, picker.scaleY, picker.angle, all ? 1 : 0);
        }
        if (all) {
            // With all, the box is inclusive: 0,0 to 399,299 for a 400 x 300 picture.
            this.board.setSelectionBounds(0, 0, this.pictureWidth - 1, this.pictureHeight - 1);
        } else {
            this.board.setSelectionRect(a.x, a.y, b.x, b.y);
        }
        this.board.applySelection(tool == 10 ? 1 : tool == 11 ? 2 : 4, 0, picker.scaleX, picker.scaleY, picker.angle);
        finishEdit();
    }

    /**
     * Move press: the layer is kept as it is, to be put back at the offset.
     */
    public void startMove(int x, int y) {
        this.prevPoint.setLocation(x, y);
        // The selection box covers the whole picture, so initCursor starts from all of it.
        this.board.setSelectionBounds(0, 0, this.pictureWidth - 1, this.pictureHeight - 1);
        this.board.initCursor();
        // The recorder stays in move mode until finishMove sets it idle.
        this.engine.setModeMove();
    }

    /**
     * The drag has ended; its outline goes from the screen.
     */
    public void finishDrag() {
        if (this.showing) {
            flushToScreen(0);
        }
    }

    /**
     * Takes the move's offset from prevPoint to currentPoint, upright only with vertical (Ctrl),
     * level only with horizontal (Alt), and shows where the selection goes.
     */
    public void dragMove(boolean vertical, boolean horizontal) {
        int dx = vertical ? 0 : this.currentPoint.x - this.prevPoint.x;
        int dy = horizontal ? 0 : this.currentPoint.y - this.prevPoint.y;
        // currentPoint takes the constrained position, so finishMove records the offset that was
        // shown, not the raw pointer.
        this.currentPoint.setLocation(this.prevPoint.x + dx, this.prevPoint.y + dy);
        // initCursor then moveCursorBy set the cursor to the offset from the start, rather than
        // adding to the last offset.
        this.board.initCursor();
        this.board.moveCursorBy(dx, dy);
        Graphics g = screen();
        if (g != null) {
            drawPicture(g);
            if (this.board.getBitmap().enabled) {
                this.board.paintMarchingAnts(g, null, this.board.viewport, 0, 1, this.board.scaleCoord(dx), this.board.scaleCoord(dy));
            } else {
                g.setXORMode(Color.white);
                // Without a selection, the whole picture's outline follows the drag.
                g.drawRect(this.drawRect.x + dx, this.drawRect.y + dy, this.drawRect.width, this.drawRect.height);
                g.setPaintMode();
            }
        }
        release(g);
    }

    /**
     * Moves the selection by the offset, or the whole layer when there was none.
     */
    public void finishMove(boolean whole) {
        this.engine.writeMove(toImageX(this.prevPoint.x), toImageY(this.prevPoint.y), toImageX(this.currentPoint.x), toImageY(this.currentPoint.y), whole ? 1 : 0);
        ImageBuffer layer = this.board.getLayers().selectedBuffer();
        AlphaMap alphaMap = this.board.getLayers().alphaMap;
        BitMask bitmap = this.board.getBitmap();
        // The cursor offset is in screen pixels; scaleCoord turns it into picture pixels, as
        // panning does.
        int dx = this.board.scaleCoord(this.board.cursorPosition.x);
        int dy = this.board.scaleCoord(this.board.cursorPosition.y);
        for (int y = 0; y < this.pictureHeight; y++) {
            for (int x = 0; x < this.pictureWidth; x++) {
                // A whole-layer move reads each source pixel from the board's pixelBuffer, so the
                // layer can be written in place. With dx 10, columns 0..9 get 0xFFFFFF and column
                // 10 takes the old column 0.
                if (whole) {
                    boolean inside = x - dx >= 0 && x - dx < this.pictureWidth && y - dy >= 0 && y - dy < this.pictureHeight;
                    layer.setPixelArgb(x, y, inside ? this.board.pixelBuffer[x - dx + (y - dy) * this.pictureWidth] : 0xFFFFFF);
                    alphaMap.update(x, y);
                } else if (bitmap.isSet(x, y)) {
                    layer.setPixelArgb(x, y, 0xFFFFFF);
                }
            }
        }
        UndoRecord moved = null;
        if (!whole) {
            this.board.pasteSelection(0);
            this.board.moveMaskToCursor();
            moved = selectionMoved();
        }
        wholePictureChanged();
        this.engine.setModeIdle();
        finishEdit();
        // The selection record is attached after finishEdit has pushed the edit's own record, so
        // undoing the move also puts the mask back.
        lastRecord().selection = moved;
    }

    /**
     * The selection before (bit 1) and after (bit 0) a move or copy, as a record for the edit's
     * history record, so that undo puts the selection back and redo moves it again; then bit 1
     * takes the moved selection.
     */
    UndoRecord selectionMoved() {
        // Type 10 marks a selection-only record; stepHistory restores such a record without
        // touching the layers.
        UndoRecord record = new UndoRecord(10, this.board.getLayers().selected, this.pictureWidth, this.pictureHeight, 0, 0, this.pictureWidth, this.pictureHeight, this.board.getBitmap().bits, this.board.getBitmap().bits);
        this.board.refreshBitmapFlags();
        return record;
    }

    /**
     * The newest history record, which is the edit's own right after finishEdit has pushed it.
     */
    UndoRecord lastRecord() {
        return (UndoRecord) this.board.getHistory().records.lastElement();
    }

    /**
     * Moves the selection, or the layer, by one picture pixel (cursor keys with Move).
     */
    void moveByKey(int dx, int dy) {
        // One picture pixel is zoom screen pixels; at zoom 0 one screen pixel is used.
        int step = Math.max(this.board.zoom, 1);
        Point a = new Point(this.drawRect.x, this.drawRect.y);
        // The key plays a whole mouse move from drawRect's corner, press, drag and release, so the
        // recording is the same as for a one-pixel drag.
        setDragStart(a, true, true);
        resetStroke(a);
        startMove(a.x, a.y);
        setCurrentPoint(a.x + dx * step, a.y + dy * step);
        finishDrag();
        dragMove(false, false);
        finishMove(!this.board.getBitmap().enabled);
    }

    // --- copy and bezier: three calls per drag, as readCopy and readBezier make them ---

    public void pressCopyOrCurve(Point point, boolean button, boolean shift, boolean ctrl, boolean alt, boolean show, boolean startBox) {
        setDragStart(point, show, startBox);
        if (this.toolBox.selected == 6) {
            if (this.colorPicker.curveStage == 0) {
                this.dragOrigin.setLocation(point);
            }
        } else {
            if (this.board.recorderState != 2) {
                this.copyEnd.setLocation(point);
            }
            this.prevPoint.setLocation(point);
            // With a selection the board's box becomes the whole picture, so the copy carries the
            // whole mask.
            if (this.board.getBitmap().hasBounds) {
                this.board.setSelectionBounds(0, 0, this.pictureWidth - 1, this.pictureHeight - 1);
            }
        }
    }

    /**
     * The pointer moved or was let go at point: the curve or the copy is shown there.
     */
    public void dragCopyOrCurve(Point point, boolean button, boolean shift, boolean ctrl, boolean alt, boolean show) {
        this.currentPoint.setLocation(point);
        Graphics g = show ? getGraphics() : null;
        if (g == null) {
            return;
        }
        drawPicture(g);
        int dx = point.x - this.prevPoint.x;
        int dy = point.y - this.prevPoint.y;
        if (this.toolBox.selected == 6) {
            Point a = this.dragOrigin;
            int stage = this.colorPicker.curveStage;
            // Stage 0 shows a straight line to the pointer. At stage 1 the pointer is the first
            // control point; at stage 2 it is the second, with the first taken from bezierFirst.
            Point end = stage == 0 ? point : this.bezierEnd;
            Point first = stage == 1 ? point : stage == 0 ? a : this.bezierFirst;
            Point second = stage == 2 ? point : stage == 0 ? end : first;
            this.board.drawBezier(a.x, a.y, first.x, first.y, second.x, second.y, end.x, end.y, 4, 2, g);
        } else if (this.board.getBitmap().hasBounds) {
            this.board.paintMarchingAnts(g, null, this.board.viewport, 0, 1, this.board.scaleCoord(dx), this.board.scaleCoord(dy));
        } else {
            g.setXORMode(Color.white);
            // With a box already picked, its outline follows the pointer by the drag offset;
            // otherwise the box being picked is drawn from copyEnd.
            if (this.board.recorderState == 2) {
                Rectangle r = this.board.getSelection();
                g.drawRect(this.board.toScreenX(r.x) + dx, this.board.toScreenY(r.y) + dy, this.board.toScreenSize(r.width), this.board.toScreenSize(r.height));
            } else {
                g.drawRect(Math.min(this.copyEnd.x, point.x), Math.min(this.copyEnd.y, point.y), Math.abs(point.x - this.copyEnd.x), Math.abs(point.y - this.copyEnd.y));
            }
            g.setPaintMode();
        }
        g.dispose();
    }

    /**
     * Bezier: the first release ends the line, the second and third place its two control points
     * and draw it. Copy (with alpha: Shift): with a selection, its pixels are copied by the drag;
     * else the first drag picks a box and the second places the copy.
     */
    public void releaseCopyOrCurve(Point point, boolean button, boolean alpha, boolean ctrl, boolean alt, boolean show) {
        if (this.toolBox.selected == 6) {
            ColorPicker picker = this.colorPicker;
            if (picker.curveStage == 0) {
                this.bezierEnd.setLocation(point);
                picker.curveStage = 1;
            } else if (picker.curveStage == 1) {
                this.bezierFirst.setLocation(point);
                picker.curveStage = 2;
            } else {
                picker.curveStage = 0;
                Point a = this.dragOrigin;
                // Recorded as start, end, first control point and second control point, while
                // drawBezier takes start, both control points and then the end.
                this.engine.writeBezier(toImageX(a.x), toImageY(a.y), toImageX(this.bezierEnd.x), toImageY(this.bezierEnd.y), toImageX(this.bezierFirst.x), toImageY(this.bezierFirst.y), toImageX(point.x), toImageY(point.y));
                this.board.setInvalidPoint(a);
                this.board.lockCount = 1;
                Graphics g = screen();
                this.board.drawBezier(a.x, a.y, this.bezierFirst.x, this.bezierFirst.y, point.x, point.y, this.bezierEnd.x, this.bezierEnd.y, 4, 0, g);
                release(g);
                finishEdit();
            }
            return;
        }
        int dx = point.x - this.prevPoint.x;
        int dy = point.y - this.prevPoint.y;
        if (this.board.getBitmap().hasBounds) {
            // With a selection the copy happens at once: the offset is recorded from prevPoint to
            // point, and the mask moves with the pasted pixels.
            this.engine.writeCopy(toImageX(this.prevPoint.x), toImageY(this.prevPoint.y), toImageX(point.x), toImageY(point.y), 0, 0, alpha ? 1 : 0);
            this.board.initCursor();
            this.board.moveCursorBy(dx, dy);
            this.board.pasteSelection(alpha ? 1 : 0);
            this.board.moveMaskToCursor();
            UndoRecord moved = selectionMoved();
            finishEdit();
            lastRecord().selection = moved;
        } else if (this.board.recorderState == 2) {
            // Second drag of a copy: both corners of the picked box and the offset, scaled to
            // picture pixels, are recorded.
            this.engine.writeCopy(toImageX(this.copyEnd.x), toImageY(this.copyEnd.y), toImageX(this.dragOrigin.x), toImageY(this.dragOrigin.y), this.board.scaleCoord(dx), this.board.scaleCoord(dy), alpha ? 1 : 0);
            this.engine.setModeIdle();
            this.board.moveSelectionBy(dx, dy);
            this.board.applySelection(0, alpha ? 1 : 0, 0, 0, 0);
            finishEdit();
        } else {
            // The box is kept: copyEnd holds its first corner and dragOrigin its second.
            this.board.setSelectionRect(this.copyEnd.x, this.copyEnd.y, point.x, point.y);
            this.dragOrigin.setLocation(point);
            // The recorder stays in copy mode until the second drag, or a change of tool, sets it
            // idle.
            this.engine.setModeCopy();
        }
    }

    /**
     * Draws the spline through the clicked points (double click or Enter).
     */
    public void drawSpline() {
        PathBuilder path = this.board.pathBuilder;
        int n = path.controlPoints.npoints;
        // Fewer than two points draws and records nothing, but the points are cleared either way.
        if (n >= 2) {
            int[] xs = new int[n];
            int[] ys = new int[n];
            for (int i = 0; i < n; i++) {
                xs[i] = toImageX(path.controlPoints.xpoints[i]);
                ys[i] = toImageY(path.controlPoints.ypoints[i]);
            }
            this.engine.writeSpline(xs, ys, n);
            this.board.setInvalidPoint(new Point(path.controlPoints.xpoints[0], path.controlPoints.ypoints[0]));
            this.board.lockCount = 1;
            Graphics g = screen();
            this.board.drawPolygon(0, g);
            release(g);
            finishEdit();
        }
        path.clearPoints();
    }

    // --- text and dropper ---

    /**
     * Asks for a text and draws it at the point; an empty text or a size outside 1..199 draws
     * nothing.
     */
    void drawTextAt(Point point) {
        DialogManager d = this.dialogs;
        // confirmed is reset before and after, as around every dialog here, so no answer carries
        // over into the next dialog.
        d.confirmed = false;
        boolean ok = d.showTextInput(getScreenLocation(), getSize());
        d.confirmed = false;
        String text = d.getInputText();
        int size = d.getSizeValue();
        if (!ok || text.length() == 0 || size < 1) {
            return;
        }
        String[] fonts = {"TimesRoman", "Helvetica", "Dialog", "Courier", "DialogInput", "Serif", "SansSerif", "Monospaced"};
        // The recorded font is its index in this list; a name that is not in it gives -1.
        int font = Arrays.asList(fonts).indexOf(d.getFontName());
        int style = d.fontStyleChoice.getSelectedIndex();
        int direction = d.getDirection().equals(this.messages.strings[32]) ? 1 : 0;
        this.showing = true;
        this.board.resetSeed();
        // Text draws through cachedGraphics, and the layers are then refreshed and flushed
        // directly, not through finishEdit.
        this.board.drawText(text, size, style, d.getFontName(), direction, point, this.cachedGraphics);
        this.engine.writeText(toImageX(point.x), toImageY(point.y), size, font, style, direction, text);
        this.board.getLayers().refreshVisible();
        this.board.flushInvalidRegion();
        flushToScreen(0);
        drawLayers();
    }

    /**
     * Takes the colour under the point into the pen and the picker, and into the selected mask
     * slot; withAlpha also takes the selected layer's alpha there.
     */
    void pickColor(Point point, boolean withAlpha) {
        int x = toImageX(point.x);
        int y = toImageY(point.y);
        if (x < 0 || x >= this.pictureWidth || y < 0 || y >= this.pictureHeight) {
            return;
        }
        int rgb = this.board.getLayers().colorAt(x, y);
        BrushTip tip = this.board.getToolSettings();
        // The alpha is the top byte of the selected layer's pixel; without withAlpha the pen keeps
        // its own alpha.
        int alpha = withAlpha ? this.board.getLayers().selectedBuffer().getPixel(x, y) >>> 24 : tip.color.getAlpha();
        // Red comes from bits 16-23, green from 8-15 and blue from 0-7 of the composited colour.
        tip.setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha);
        takeSlotColor();
        drawToolbars();
    }

    void takeSlotColor() {
        ColorSlotPanel slots = this.board.getMaskTool();
        // Only a selected slot, any index but -1, takes the pen's new RGB.
        if (slots.getSelectedSlot() != -1) {
            ColorSwatch c = this.board.getToolSettings().color;
            slots.setSlotColor(c.getRed(), c.getGreen(), c.getBlue());
        }
    }

    // --- panels ---

    void selectTool(int tool) {
        this.toolBox.setTool(tool);
        this.colorPicker.curveStage = 0;
        this.board.pathBuilder.clearPoints();
        if (this.board.recorderState == 2) {
            this.engine.setModeIdle();
        }
        drawToolbars();
    }

    /**
     * Switches the pen the way a recorded pen change does.
     */
    void selectPen(int pen) {
        BrushTip tip = this.board.getToolSettings();
        this.brushBox.setBrush(pen);
        tip.setCurrent(pen);
        this.board.getAngleDial().restoreState(tip);
        this.colorPicker.setValueFromPalette(tip);
        tip.applyAlpha();
        renderTip();
    }

    /**
     * The picker's values become the pen's: colour, D (density), PAINT MODE, WATER, INCREMENT,
     * ANTIALIASING and ERASE MODE.
     */
    void applyPicker() {
        BrushTip tip = this.board.getToolSettings();
        ColorPicker picker = this.colorPicker;
        int[] c = picker.colorValues;
        // Only a change in RGB counts as a new colour; a change in alpha alone leaves the slot as
        // it is.
        boolean newColor = c[0] != tip.color.getRed() || c[1] != tip.color.getGreen() || c[2] != tip.color.getBlue();
        tip.setColor(c[0], c[1], c[2], c[3]);
        tip.setDensity(picker.density);
        tip.setPaintMode(picker.getPaintMode());
        tip.setWater(picker.getWater() ? 1 : 0);
        tip.setAirWater(picker.getAirWater() ? 1 : 0);
        tip.setIncrement(picker.getIncrement() ? 1 : 0);
        tip.setAntiAlias(picker.getAntiAlias() ? 1 : 0);
        tip.setEraseMode(picker.getEraseMode());
        if (newColor) {
            takeSlotColor();
        }
        drawToolbars();
    }

    /**
     * The tip's mask is cleared and rebuilt from the dial's X, Y and angle, then every panel is
     * redrawn.
     */
    void renderTip() {
        AngleDial dial = this.board.getAngleDial();
        BrushTip tip = this.board.getToolSettings();
        tip.clearMask();
        tip.render(dial.getXValue(), dial.getYValue(), dial.getAngle());
        drawToolbars();
    }

    /**
     * CUSTOM: a brush image of the applet, or the picture's top-left 40 x 40, becomes the tip;
     * the spacing field sets the stamp interval.
     */
    void showBrushDialog() {
        DialogManager d = this.dialogs;
        BrushTip tip = this.board.getToolSettings();
        d.confirmed = false;
        d.newBrushPressed = false;
        d.showBrushes(getScreenLocation(), getSize(), this.messages.strings[46], this.applet.brushCount, this.applet.brushImages, tip.getInterval());
        if (d.newBrushPressed) {
            int[] pixels = new int[1600];
            ImageBuffer composite = this.board.getLayers().getComposite();
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 40; x++) {
                    // Inside the picture each pixel is made opaque by setting its top byte; past
                    // the edge of a picture smaller than 40 the value -1 is used.
                    pixels[x + y * 40] = x < this.pictureWidth && y < this.pictureHeight ? composite.getPixel(x, y) | 0xFF000000 : -1;
                }
            }
            tip.setSource(pixels, createImage(new MemoryImageSource(40, 40, pixels, 0, 40)));
        } else if (d.confirmed) {
            if (d.selectedIndex >= 0) {
                tip.setSource(this.applet.brushPixels[d.selectedIndex], this.applet.brushImages[d.selectedIndex]);
            }
            try {
                // A spacing that is not a number leaves the interval as it was.
                tip.setInterval(Integer.parseInt(d.spacingField.getText().trim()));
            } catch (NumberFormatException e) {
            }
        }
        d.confirmed = false;
        drawToolbars();
    }

    /**
     * Does what LayerStack.handleClick leaves to its caller for the code command - 5000, then
     * records it; replay sets the layer's state itself and calls this too.
     */
    public void handleCommand() {
        int code = this.command - 5000;
        LayerStack layers = this.board.getLayers();
        UndoHistory history = this.board.getHistory();
        int w = this.pictureWidth;
        int h = this.pictureHeight;
        // The last two digits give the layer for codes 100..799: command 5305 gives code 305 and
        // layer 5. panel is null when that index is past the layer count.
        int i = code % 100;
        ToolPanel panel = i < layers.layerCount ? (ToolPanel) layers.layers.elementAt(i) : null;
        if (code == 10) {
            ToolPanel selected = (ToolPanel) layers.layers.elementAt(layers.selected);
            // The selected layer's opacity is recorded times 50, rounded, so 0.5 goes out as 25.
            this.engine.writeLayerBarOp(0, Math.round(selected.opacity * 50));
        } else if (code == 11 || code == 12) {
            layers.moveLayer(code - 10, layers.selected);
            // The record holds the move back, from the layer's new index.
            history.push(new UndoRecord(code == 11 ? 5 : 4, layers.selected, 0, 0, 0, 0, (ImageBuffer) null, null));
            this.engine.writeLayerBarOp(code - 10, 0);
        } else if (code == 13) {
            // A merge happens only when a layer lies after the selected one; both buffers go into
            // the record before mergeDown changes them.
            if (layers.selected + 1 < layers.layerCount) {
                history.push(new UndoRecord(6, layers.selected, 0, 0, w, h, (ImageBuffer) layers.buffers.elementAt(layers.selected), (ImageBuffer) layers.buffers.elementAt(layers.selected + 1)));
                layers.mergeDown();
                this.engine.writeLayerBarOp(3, 0);
            }
        } else if (code == 14) {
            // Code 14 changes nothing here; it pushes the selected buffer into the history and
            // records the operation.
            history.push(new UndoRecord(3, layers.selected, 0, 0, w, h, layers.selectedBuffer(), null));
            this.engine.writeLayerBarOp(4, 0);
        } else if (code >= 100 && code < 200) {
            // The last remaining layer is never removed; the buffer goes into the record before
            // removal.
            if (layers.layerCount > 1) {
                history.push(new UndoRecord(2, i, 0, 0, w, h, (ImageBuffer) layers.buffers.elementAt(i), null));
                layers.removeLayer(i);
                this.engine.writeLayerOp(2, i, 0);
            }
        } else if (code >= 200 && code < 300) {
            history.push(new UndoRecord(1, i, 0, 0, 0, 0, (ImageBuffer) null, null));
            this.engine.writeLayerOp(1, i, 0);
        } else if (code >= 300 && code < 400) {
            this.engine.writeLayerOp(3, i, panel.active ? 1 : 0);
        } else if (code >= 400 && code < 500) {
            this.engine.writeLayerOp(0, i, 0);
        } else if (code >= 500 && code < 600) {
            // From 520 on, the layer is code - 520, so 523 is layer 3, and no dialog is shown.
            // Below 520 the blend dialog asks unless a replay runs.
            if (code >= 520) {
                i = code - 520;
                panel = (ToolPanel) layers.layers.elementAt(i);
            } else if (!this.replaying) {
                this.dialogs.confirmed = false;
                if (this.dialogs.showTypes(getScreenLocation(), getSize(), panel.getBlendMode())) {
                    panel.setBlendMode(this.dialogs.selectedType);
                }
                this.dialogs.confirmed = false;
            }
            this.engine.writeLayerOp(4, i, panel.getBlendMode());
        } else if (code >= 600 && code < 700) {
            this.engine.writeLayerOp(5, i, panel.toggleState);
        } else if (code >= 700 && code < 800) {
            // As the recorded anime step does, the layer shows while it is guided.
            panel.active = panel.guided;
            this.engine.writeLayerOp(6, i, panel.guided ? 1 : 0);
        } else if (code == 800) {
            layers.scrollUp();
        } else if (code == 801) {
            layers.scrollDown();
        }
        // Every command, the scroll codes included, ends by syncing the stroke copy, recompositing
        // and redrawing.
        this.board.syncBuffers();
        layers.refreshAll();
        flushToScreen(0);
        drawLayers();
    }

    /**
     * Undo (back) and redo of drawing: the history's record is applied and the recording moves
     * with it.
     */
    void stepHistory(boolean back) {
        // step(0) undoes and step(1) redoes; null means there is nothing further in that
        // direction.
        UndoRecord record = this.board.getHistory().step(back ? 0 : 1);
        if (record == null) {
            return;
        }
        if (record.type != 10) {
            this.board.getLayers().applyEdit(record, back ? 0 : 1);
        }
        // Type 10 carries only a selection; any other record may carry one in selection, attached
        // by finishMove or a copy.
        UndoRecord selection = record.type == 10 ? record : record.selection;
        if (selection != null) {
            this.board.restoreSelection(selection, back ? 0 : 1);
            this.board.refreshBitmapFlags();
            BitMask bitmap = this.board.getBitmap();
            bitmap.hasBounds = bitmap.enabled;
            // Preview is forced on so the ants start for the restored mask.
            this.board.setPreviewEnabled(true);
            this.board.updateAutoThread();
        }
        // The stroke copy is synced again, so the next stroke starts from the restored layer.
        this.board.syncBuffers();
        if (back) {
            // The recording undoes or redoes its own last operation as well, and the statistics
            // count it.
            this.engine.tryUndo();
            this.undos++;
        } else {
            this.engine.tryForward();
            this.redos++;
        }
        flushToScreen(0);
        drawLayers();
    }

    void toggleCompact() {
        this.compact = !this.compact;
        repaint();
    }

    // --- playing back ---

    /**
     * Plays the recording from the start; the animation bar sets the pace. Drawing goes on from
     * the end with the recording as it was.
     */
    void replay() {
        this.replaying = true;
        this.engine.setMode(1);
        this.engine.finishRecording();
        // playStep returns 0 while steps remain; after each step the bar shows the step's name and
        // count.
        while (this.engine.playStep() == 0) {
            this.animationBar.setStatus(this.engine.currentName, this.engine.stepCount);
            Graphics g = getGraphics();
            if (g != null) {
                this.animationBar.paint(g);
                g.dispose();
            }
            // The speed is read anew each step, so stopPlaying takes effect at once: playing goes
            // false, the speed becomes 5 and the loop stops waiting.
            int speed = this.animationBar.getAnimationSpeed();
            if (speed < 5) {
                synchronized (this.pause) {
                    try {
                        // A timed wait, so the notifyAll in stopPlaying can cut a pause short;
                        // speed 2 waits up to 150 ms.
                        this.pause.wait(PAUSES[speed]);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        this.engine.reload();
        this.engine.setMode(0);
        this.replaying = false;
        this.animationBar.playing = false;
        this.animationBar.render();
        // showing is turned back on, since the replayed handlers may have left it off.
        this.showing = true;
        flushToScreen(1);
        drawToolbars();
    }

    void play() {
        if (this.replaying) {
            return;
        }
        this.animationBar.playing = true;
        this.animationBar.render();
        // The replay gets its own thread, so the event thread stays free to handle the stop
        // button.
        new Thread(this::replay).start();
    }

    /**
     * Plays the rest at once.
     */
    void stopPlaying() {
        this.animationBar.playing = false;
        synchronized (this.pause) {
            this.pause.notifyAll();
        }
    }

    /**
     * With record_url, asks once whether to restore that drawing; OK plays it under the
     * "Restoring the image" dialog.
     */
    public void askRestore() {
        final String url = this.recordUrl;
        // The URL is cleared first, so any later call finds null and returns.
        this.recordUrl = null;
        if (url == null) {
            return;
        }
        // The modal dialog is built and shown on the event thread.
        EventQueue.invokeLater(() -> {
            Dialog ask = new Dialog(this.applet.parent, this.messages.strings[60], true);
            this.dialogs.buildDialog(ask, this.messages.strings[60], 0, null);
            Point loc = getScreenLocation();
            Dimension size = getSize();
            ask.setLocation(loc.x + (size.width - ask.getWidth()) / 2, loc.y + (size.height - ask.getHeight()) / 2);
            this.dialogs.confirmed = false;
            // show blocks until the modal dialog closes; confirmed is then read as the answer.
            ask.show();
            boolean ok = this.dialogs.confirmed;
            this.dialogs.confirmed = false;
            if (ok) {
                restore(url);
            }
        });
    }

    /**
     * Reads the whole recording from url, then replays it on a new thread behind the Restoring
     * dialog, which is disposed when the replay ends. A failed read is only printed.
     */
    void restore(String url) {
        byte[] data;
        try {
            InputStream input = new URL(this.applet.getDocumentBase(), url).openStream();
            data = input.readAllBytes();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        this.engine.load(data);
        this.dialogs.showRestoring(getScreenLocation(), getSize());
        // replaying is set before the thread starts, so input is shut out at once.
        this.replaying = true;
        new Thread(() -> {
            replay();
            this.dialogs.restoringDialog.dispose();
        }).start();
    }

    // --- saving ---

    /**
     * Asks, then sends the picture, as PNG or, past max_size, as JPEG, with the recording to
     * save_url.
     */
    void save() {
        DialogManager d = this.dialogs;
        Point loc = getScreenLocation();
        Dimension size = getSize();
        d.confirmed = false;
        boolean ok = d.showPrompt(loc, size, null);
        d.confirmed = false;
        if (!ok) {
            return;
        }
        // The composite is copied to exactly width*height pixels, one picture's worth, for both
        // encoders.
        int[] pixels = Arrays.copyOf(this.board.getLayers().getComposite().pixels, this.pictureWidth * this.pictureHeight);
        byte[] picture = encodePng(pixels);
        // max_size is in KB: with 100, a PNG over 102400 bytes goes to the JPEG dialog, which is
        // given its size in whole KB, rounded down.
        if (this.maxSize > 0 && picture.length > this.maxSize * 1024) {
            picture = chooseJpeg(pixels, picture.length / 1024, loc, size);
            if (picture == null) {
                return;
            }
        }
        final byte[] image = picture;
        final byte[] record = Arrays.copyOf(this.engine.buffer, this.engine.writePos + 2);
        d.showSaving(loc, size);
        // Sending runs off the event thread; the saving dialog is disposed before the result
        // dialog shows.
        new Thread(() -> {
            boolean sent = send(image, record);
            d.savingDialog.dispose();
            if (sent) {
                d.showSaved(loc, size);
            } else {
                d.showSaveError(loc, size);
            }
            d.confirmed = false;
        }).start();
    }

    /**
     * An encoding failure is printed, and whatever bytes were already written are returned.
     */
    byte[] encodePng(int[] pixels) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            new PngEncoder(this.pictureWidth, this.pictureHeight).write(pixels, new DataOutputStream(output));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.toByteArray();
    }

    /**
     * The save options until a JPEG within max_size is chosen; Preview shows the encoded picture
     * and "Too large" one past the limit. Returns null on Cancel.
     */
    byte[] chooseJpeg(int[] pixels, int kilobytes, Point loc, Dimension size) {
        DialogManager d = this.dialogs;
        String label = "JPEG (max " + this.maxSize + "KB)";
        while (true) {
            d.confirmed = false;
            d.previewPressed = false;
            boolean ok = d.showSaveOptions(loc, size, kilobytes, label, d.subsampled);
            d.confirmed = false;
            // Each round encodes at the chosen quality, 85 giving 0.85, whether or not the result
            // is then used.
            byte[] jpeg = encodeJpeg(pixels, Integer.parseInt(d.getQuality()) / 100f, d.subsampled);
            // Preview is checked first, so a preview round goes back to the options whatever ok
            // says.
            if (d.previewPressed) {
                Image image = Toolkit.getDefaultToolkit().createImage(jpeg);
                MediaTracker tracker = new MediaTracker(this);
                tracker.addImage(image, 0);
                try {
                    tracker.waitForAll();
                } catch (InterruptedException e) {
                }
                d.showPreview(loc, size, label, image, jpeg.length / 1024 + "KB", d.getQuality());
            } else if (!ok) {
                return null;
            } else if (jpeg.length > this.maxSize * 1024) {
                d.showTooLarge(loc, size);
            } else {
                return jpeg;
            }
            d.confirmed = false;
        }
    }

    /**
     * JPEG at quality 0..1; subsampled halves the colour resolution (4:2:0), else every pixel
     * keeps its own colour (4:4:4).
     */
    byte[] encodeJpeg(int[] pixels, float quality, boolean subsampled) {
        BufferedImage image = new BufferedImage(this.pictureWidth, this.pictureHeight, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, this.pictureWidth, this.pictureHeight, pixels, 0, this.pictureWidth);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // The first JPEG writer ImageIO offers is used.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
            String format = metadata.getNativeMetadataFormatName();
            Node tree = metadata.getAsTree(format);
            NodeList components = ((Element) tree).getElementsByTagName("componentSpec");
            // Only the first component, luminance in the default JPEG colour space, gets factor 2.
            // The colour components stay at 1, so with 2 they are sampled at half resolution both
            // ways.
            int factor = subsampled ? 2 : 1;
            for (int i = 0; i < components.getLength(); i++) {
                Element component = (Element) components.item(i);
                component.setAttribute("HsamplingFactor", String.valueOf(i == 0 ? factor : 1));
                component.setAttribute("VsamplingFactor", String.valueOf(i == 0 ? factor : 1));
            }
            metadata.setFromTree(format, tree);
            // In memory: the sandbox denies the temporary file that ImageIO caches in.
            ImageOutputStream stream = new MemoryCacheImageOutputStream(output);
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, metadata), param);
            stream.close();
            writer.dispose();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.toByteArray();
    }

    /**
     * POSTs the body: the picture's length in decimal and a line feed, the picture, then the
     * recording. Only an answer of 200 counts as saved.
     */
    boolean send(byte[] picture, byte[] record) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.applet.getDocumentBase(), this.saveUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream output = connection.getOutputStream();
            // A 5120 byte picture starts the body with the five bytes of "5120" and a line feed.
            output.write((picture.length + "\n").getBytes("US-ASCII"));
            output.write(picture);
            output.write(record);
            output.close();
            return connection.getResponseCode() == 200;
        } catch (IOException | SecurityException e) {
            // SecurityException: the host refuses a save_url off the applet's own host.
            e.printStackTrace();
            return false;
        }
    }

    // --- input ---

    public void mousePressed(MouseEvent e) {
        // Focus is requested so that the key shortcuts reach this component.
        requestFocus();
        Point p = e.getPoint();
        // Button 3, or the meta flag AWT sets for it, counts as the right button.
        boolean right = e.getButton() == MouseEvent.BUTTON3 || e.isMetaDown();
        boolean shift = e.isShiftDown();
        boolean ctrl = e.isControlDown();
        boolean alt = e.isAltDown();
        // Reset first, so a press on nothing draggable leaves the following drags and release
        // inert.
        this.pressArea = NONE;
        if (this.replaying) {
            // During a replay only a hit on the stop button does anything.
            if (this.animationBar.hitTest(p) == 1) {
                stopPlaying();
            }
            return;
        }
        int code;
        Point loc = getScreenLocation();
        // The panels are tried in a fixed order and the first hit wins; the picture is tried last,
        // and only inside VIEW.
        if ((code = this.banner.hitTest(p)) != -1) {
            if (code == 1) {
                this.dialogs.showShortcuts(this.language, loc, getSize(), this.applet.parent);
            } else {
                long seconds = (System.currentTimeMillis() - this.startTime) / 1000;
                this.dialogs.showStatistics(this.language, loc, getSize(), this.applet.parent, this.engine.opCount, this.undos, this.redos, this.clears, this.maxLayers, this.penUses, this.toolUses, (int) (seconds / 60), (int) (seconds % 60));
            }
        } else if (this.grip.hitTest(p) != -1) {
            toggleCompact();
        } else if (!this.compact && (code = this.toolBox.hitTest(p)) != -1) {
            if (code == ToolBox.SAVE) {
                save();
            } else {
                selectTool(code);
            }
        } else if (!this.compact && (code = this.brushBox.hitTest(p)) != -1) {
            selectPen(code);
        } else if ((code = this.animationBar.hitTest(p)) != -1) {
            if (code == 0) {
                play();
            }
            repaint();
        } else if (this.colorPicker.bounds.contains(p)) {
            this.pressArea = PICKER;
            this.pressCode = this.colorPicker.handleClick(p, right);
            if (this.pressCode != -1) {
                applyPicker();
            }
        } else if ((code = this.board.getAngleDial().hitTest(p, shift)) != -1) {
            this.pressArea = DIAL;
            this.pressCode = code;
            if (code == 4) {
                showBrushDialog();
            } else {
                renderTip();
            }
        } else if (this.board.getMaskTool().hitTest(p) != -1) {
            drawToolbars();
        } else if ((code = this.board.getLayers().handleClick(p, right)) != -1) {
            // Code 10 is the opacity handle, which is recorded on release as command 5010. Code
            // 999 is passed over.
            if (code == 10) {
                this.pressArea = OPACITY;
                flushToScreen(1);
                drawLayers();
            } else if (code != 999) {
                this.command = 5000 + code;
                handleCommand();
            }
        } else if (this.scrollBars.isOverVerticalThumb(p)) {
            this.pressArea = VSCROLL;
        } else if (this.scrollBars.isOverHorizontalThumb(p)) {
            this.pressArea = HSCROLL;
        } else if (VIEW.contains(p)) {
            // Points on the picture are snapped before any handler sees them.
            pressPicture(snap(p), e.getClickCount(), right, shift, ctrl, alt);
        }
        this.pointer.setLocation(p);
    }

    /**
     * Starts the tool's action at the snapped point. One-click tools finish here with pressArea
     * NONE; the others leave PICTURE for the drag and release.
     */
    void pressPicture(Point q, int clicks, boolean right, boolean shift, boolean ctrl, boolean alt) {
        int tool = this.toolBox.selected;
        if (this.spaceDown) {
            this.pressArea = PAN;
            return;
        }
        // Ctrl picks a colour with the tools that give it no other meaning.
        if (right || ctrl && tool != 9 && tool != 10 && tool != 11 && tool != 12 && tool != 17) {
            pickColor(q, false);
            return;
        }
        this.pressArea = PICTURE;
        this.pressShift = shift;
        this.pressAlt = alt;
        switch (tool) {
            case 0:
                setDragStart(q, true, true);
                resetStroke(q);
                startStroke(q);
                this.toolUses[0]++;
                // Strokes are counted at the press, per tool and per pen.
                this.penUses[this.board.getToolSettings().getCurrent()]++;
                return;
            case 6:
                // With curveType 1 each click adds a spline point, and a double click draws the
                // spline.
                if (this.colorPicker.curveType == 1) {
                    this.pressArea = NONE;
                    if (clicks >= 2) {
                        drawSpline();
                        this.toolUses[6]++;
                    } else {
                        this.board.pathBuilder.add(q.x, q.y);
                        this.board.setPreviewEnabled(true);
                        Graphics g = getGraphics();
                        drawPicture(g);
                        this.board.drawPolygon(2, g);
                        g.dispose();
                    }
                    return;
                }
                pressCopyOrCurve(q, true, shift, ctrl, alt, true, true);
                return;
            case 7:
                setDragStart(q, true, true);
                fillBucket(q);
                this.toolUses[7]++;
                return;
            case 8:
                pressCopyOrCurve(q, true, shift, ctrl, alt, true, true);
                return;
            case 12:
                setDragStart(q, true, true);
                resetStroke(q);
                startMove(q.x, q.y);
                return;
            case 13:
                this.pressArea = NONE;
                drawTextAt(q);
                this.toolUses[13]++;
                return;
            case 16:
                this.pressArea = NONE;
                setDragStart(q, true, true);
                resetStroke(q);
                setDragOrigin(q.x, q.y);
                startWand(q, alt);
                // The wand finishes on the press itself, with shift as add and alt as subtract;
                // there is no drag.
                finishWand(q, shift, alt);
                this.toolUses[16]++;
                return;
            case 17:
                this.pressArea = NONE;
                pickColor(q, ctrl);
                return;
        }
        // Line, box, oval, flip and rotate tools only record their start here and do their work on
        // release.
        setDragStart(q, true, true);
        resetStroke(q);
        setDragOrigin(q.x, q.y);
        if (tool == 14) {
            startMarquee(q, shift, alt);
        } else if (tool == 15) {
            startLasso(q, shift, alt);
        }
    }

    public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        switch (this.pressArea) {
            case PICTURE:
                dragPicture(snap(p), e.isShiftDown(), e.isControlDown(), e.isAltDown());
                break;
            case PICKER:
                // Only the tracks and areas follow the drag; toggles take the press alone.
                if (this.pressCode >= 1 && this.pressCode <= 12 && this.pressCode != 8) {
                    this.colorPicker.handleClick(p, false);
                    applyPicker();
                }
                break;
            case DIAL:
                if (this.pressCode == 0) {
                    this.board.getAngleDial().updateFromPoint(p, e.isShiftDown() ? 1 : 0);
                    renderTip();
                } else if (this.pressCode == 3) {
                    this.board.getAngleDial().setAngleFromSlider(p);
                    renderTip();
                }
                break;
            case OPACITY:
                this.board.getLayers().dragHandle(p);
                flushToScreen(1);
                drawLayers();
                break;
            case VSCROLL:
                // The thumb moves by the pointer's change since the last event.
                this.scrollBars.moveVerticalThumb(p.y - this.pointer.y, this.viewRect, this.pictureHeight);
                updateView(0);
                break;
            case HSCROLL:
                this.scrollBars.moveHorizontalThumb(p.x - this.pointer.x, this.viewRect, this.pictureWidth);
                updateView(0);
                break;
            case PAN:
                // Panning moves the view against the pointer, converted to picture pixels.
                this.viewRect.x -= this.board.scaleCoord(p.x - this.pointer.x);
                this.viewRect.y -= this.board.scaleCoord(p.y - this.pointer.y);
                updateView(0);
                break;
        }
        // Updated after every drag, so each difference is measured from the previous event.
        this.pointer.setLocation(p);
    }

    /**
     * Routes a drag by tool: strokes and lassos record steps, copy and bezier show their preview,
     * and the shape tools redraw an outline.
     */
    void dragPicture(Point q, boolean shift, boolean ctrl, boolean alt) {
        switch (this.toolBox.selected) {
            case 0:
                moveTo(q, true);
                moveStroke(q);
                break;
            case 6:
            case 8:
                dragCopyOrCurve(q, true, shift, ctrl, alt, true);
                break;
            case 12:
                setCurrentPoint(q.x, q.y);
                dragMove(ctrl, alt);
                break;
            case 14:
            case 15:
                moveTo(q, true);
                dragSelect(q);
                break;
            default:
                moveTo(q, true);
                previewShape(shift, alt);
        }
    }

    public void mouseReleased(MouseEvent e) {
        int area = this.pressArea;
        // Cleared first, so a stray release afterwards does nothing.
        this.pressArea = NONE;
        if (area == OPACITY) {
            // Releasing the opacity handle records the final opacity as code 10.
            this.command = 5010;
            handleCommand();
        }
        if (area != PICTURE) {
            return;
        }
        Point q = snap(e.getPoint());
        boolean shift = e.isShiftDown();
        boolean ctrl = e.isControlDown();
        boolean alt = e.isAltDown();
        int tool = this.toolBox.selected;
        switch (tool) {
            case 0:
                moveTo(q, true);
                moveStroke(q);
                endStroke(q);
                return;
            case 1:
                moveTo(q, true);
                drawLine(shift);
                this.penUses[this.board.getToolSettings().getCurrent()]++;
                break;
            case 2:
            case 4:
                moveTo(q, true);
                drawRectangle(shift, alt);
                this.penUses[this.board.getToolSettings().getCurrent()]++;
                break;
            case 3:
            case 5:
                moveTo(q, true);
                drawCircle(shift, alt);
                this.penUses[this.board.getToolSettings().getCurrent()]++;
                break;
            case 6:
            case 8:
                dragCopyOrCurve(q, true, shift, ctrl, alt, true);
                // The release point is drawn and then handled. While a copy box is picked or a
                // bezier is unfinished, the tool is not yet counted.
                releaseCopyOrCurve(q, true, shift, ctrl, alt, true);
                if (this.board.recorderState == 2 || this.colorPicker.curveStage != 0) {
                    return;
                }
                break;
            case 9:
            case 10:
            case 11:
                moveTo(q, true);
                flipOrRotate(shift, ctrl, alt);
                break;
            case 12:
                setCurrentPoint(q.x, q.y);
                finishDrag();
                // finishDrag clears the outline, dragMove sets the final constrained offset and
                // finishMove applies it. With no selection the whole layer moves.
                dragMove(ctrl, alt);
                finishMove(!this.board.getBitmap().enabled);
                break;
            case 14:
                moveTo(q, true);
                dragSelect(q);
                // The modifiers from the press, not those at release, decide add or subtract.
                finishMarquee(q, this.pressShift, this.pressAlt);
                break;
            case 15:
                moveTo(q, true);
                dragSelect(q);
                finishLasso(q, this.pressShift, this.pressAlt);
                break;
        }
        // Reached only by tools that finished on release; a stroke returns earlier and was counted
        // at its press.
        this.toolUses[tool]++;
    }

    public void keyPressed(KeyEvent e) {
        if (this.replaying) {
            return;
        }
        int key = e.getKeyCode();
        if (key == KeyEvent.VK_SPACE) {
            this.spaceDown = true;
            return;
        }
        // Digits set the zoom directly, 0 for half size.
        if (key >= KeyEvent.VK_0 && key <= KeyEvent.VK_9) {
            setZoom(key - KeyEvent.VK_0);
            return;
        }
        // With Ctrl only the shortcuts below act, and any other key does nothing.
        if (e.isControlDown()) {
            switch (key) {
                case KeyEvent.VK_Z:
                case KeyEvent.VK_U:
                    stepHistory(true);
                    break;
                case KeyEvent.VK_Y:
                case KeyEvent.VK_R:
                    stepHistory(false);
                    break;
                case KeyEvent.VK_L:
                case KeyEvent.VK_A:
                    zoomBy(1);
                    break;
                case KeyEvent.VK_S:
                    zoomBy(-1);
                    break;
                case KeyEvent.VK_D:
                    if (e.isShiftDown()) {
                        resumeSelection();
                    } else {
                        cancelSelection();
                    }
                    break;
                case KeyEvent.VK_F:
                    resumeSelection();
                    break;
                case KeyEvent.VK_G:
                    reverseSelection();
                    break;
                case KeyEvent.VK_I:
                    if (e.isShiftDown()) {
                        reverseSelection();
                    }
                    break;
                case KeyEvent.VK_X:
                    toggleCompact();
                    break;
            }
            return;
        }
        switch (key) {
            case KeyEvent.VK_DELETE:
            case KeyEvent.VK_BACK_SPACE:
                this.showing = true;
                clearLayer();
                this.clears++;
                return;
            case KeyEvent.VK_ENTER:
                drawSpline();
                return;
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_DOWN:
                if (this.toolBox.selected == 12) {
                    // Arrow keys act only with tool 12; left and up give -1, right and down +1.
                    moveByKey(key == KeyEvent.VK_LEFT ? -1 : key == KeyEvent.VK_RIGHT ? 1 : 0, key == KeyEvent.VK_UP ? -1 : key == KeyEvent.VK_DOWN ? 1 : 0);
                }
                return;
        }
        // + and - are read from the key's character, so whichever key types them works.
        if (e.getKeyChar() == '+') {
            zoomBy(1);
        } else if (e.getKeyChar() == '-') {
            zoomBy(-1);
        }
        // The two key lists share no key, so a letter selects either a tool or a pen, never both.
        for (int i = 0; i < TOOL_KEYS.length; i++) {
            if (key == TOOL_KEYS[i]) {
                selectTool(i);
            }
        }
        for (int i = 0; i < PEN_KEYS.length; i++) {
            if (key == PEN_KEYS[i]) {
                selectPen(i);
            }
        }
    }

    /**
     * One step in or out; setZoom clamps at 0 and 9.
     */
    void zoomBy(int step) {
        int zoom = this.board.zoom;
        setZoom(step > 0 ? zoom + 1 : zoom - 1);
    }

    public void keyReleased(KeyEvent e) {
        // Releasing space affects only the next press; a pan already under way goes on until the
        // button is released.
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            this.spaceDown = false;
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }
}
