/*
 * Loads an icon sheet and up to 40 brush images, builds the PaintApplet canvas, and places it
 * either inside the page or in a separate popup frame. The frame found or made for the canvas
 * becomes the owner of every dialog that setupDialogs creates, so that step comes last in init.
 * start refreshes the canvas's cached Graphics and asks it to restore. stop and the popup's close
 * handler both end the whole JVM. paint keeps the canvas sized to its container.
 */
package app.paint;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

public class OekakiApplet extends Applet {
    public PaintApplet canvas;
    protected int defaultWidth;
    protected int defaultHeight;
    PopupFrame popupFrame;
    Frame parent;

    Image iconImage;
    /**
     * One slot per brush, up to 41. Each pixel array holds 1600 ints, a 40×40 image, and only
     * indices below brushCount are filled.
     */
    Image[] brushImages;
    int[][] brushPixels;
    /**
     * Comes from the "allbrushes" parameter and drops to 0 if any brush image fails to load.
     */
    int brushCount;
    /**
     * True unless the "popup" parameter is exactly "0"; it decides between the in-page and popup
     * layouts.
     */
    boolean popup;
    String codeBaseText;

    public OekakiApplet() {
        canvas = null;
        defaultWidth = 300;
        defaultHeight = 300;
        popupFrame = null;
        parent = null;
    }

    /**
     * Hides and disposes the popup, runs pending finalization and then exits the JVM, so nothing
     * after stop runs in this process. Exceptions are only printed.
     */
    public void stop() {
        try {
            if (popup && popupFrame != null) {
                popupFrame.hide();
                popupFrame.dispose();
            }
            Runtime rt = Runtime.getRuntime();
            if (rt != null) {
                rt.runFinalization();
            }
            System.gc();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        try {
            // Calls the canvas's finalize directly to release its resources; if canvas is null,
            // the exception is caught and printed.
            canvas.finalize();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        codeBaseText = getCodeBase().toString();
        try {
            // First tries to read the bundled icon through its URL content as an ImageProducer. A
            // missing resource or content of another type throws, which falls through to copying
            // the raw bytes, and then to a path under the code base.
            URL url = getClass().getResource("image/icons.gif");
            iconImage = Toolkit.getDefaultToolkit().createImage((ImageProducer) url.getContent());
        } catch (Exception e) {
            try {
                InputStream input = getClass().getResourceAsStream("image/icons.gif");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int buf;
                // Copies one byte at a time until read returns -1 at end of stream.
                while ((buf = input.read()) >= 0) {
                    output.write(buf);
                }
                input.close();
                iconImage = getToolkit().createImage(output.toByteArray());
            } catch (Exception e2) {
                iconImage = getImage(getCodeBase(), "oekaki/image/icons.gif");
            }
        }
        showStatus("image loading..");
        // Blocks until the icon sheet has finished loading; an interrupt just ends the wait, and
        // init goes on.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(this.iconImage, 0);
        try {
            tracker.waitForAll();
        } catch (InterruptedException e3) {
        }
        this.brushCount = 0;
        String allBrushes = getParameter("allbrushes");
        if (allBrushes != null) {
            // A value that is not a number throws NumberFormatException, which escapes init.
            this.brushCount = Integer.parseInt(allBrushes);
        }
        String dir = "";
        String brushPath = getParameter("brushpath");
        if (brushPath != null) {
            dir = brushPath;
        }
        this.brushImages = new Image[41];
        this.brushPixels = new int[41][1600];
        // Brushes load only for a count of 1 to 40. A larger count is kept as is, but no images
        // are built and the slots stay null.
        if (this.brushCount > 0 && this.brushCount < 41) {
            PngDecoder decoder = new PngDecoder();
            for (int i = 0; i < this.brushCount; i++) {
                showStatus("brush image" + i + " loading..");
                InputStream resourceAsStream;
                try {
                    // A brush that is not bundled gives null, which sends it to the brush path.
                    resourceAsStream = Objects.requireNonNull(getClass().getResourceAsStream("image/brush" + i + ".png"));
                } catch (Exception e4) {
                    try {
                        // The brush path is prefixed with no separator added, so it needs its own
                        // trailing slash: "b/" gives "b/brush0.png" resolved against the page's
                        // document base.
                        resourceAsStream = new URL(getDocumentBase(), dir + "brush" + i + ".png").openConnection().getInputStream();
                    } catch (IOException e5) {
                        // Last resort: the same relative name looked up as a class resource, which
                        // can yield null.
                        resourceAsStream = getClass().getResourceAsStream(dir + "brush" + i + ".png");
                    }
                }
                try (InputStream brushStream = resourceAsStream) {
                    // On an IOException, or with no brush found at all, the slot keeps its
                    // preallocated pixel array, so the image below is still built; the stream is
                    // closed either way.
                    if (brushStream != null) {
                        this.brushPixels[i] = decoder.decode(brushStream);
                    }
                } catch (IOException e6) {
                }
                // MemoryImageSource with no color model uses the default ARGB model, so an
                // undecoded slot of zeros becomes a fully transparent 40×40 image.
                this.brushImages[i] = createImage(new MemoryImageSource(40, 40, this.brushPixels[i], 0, 40));
                MediaTracker brushTracker = new MediaTracker(this);
                brushTracker.addImage(this.brushImages[i], 0);
                try {
                    // Waits at most 10 seconds per brush.
                    brushTracker.waitForAll(10000);
                } catch (InterruptedException e7) {
                }
                if ((brushTracker.statusAll(false) & MediaTracker.ABORTED) != 0 || (brushTracker.statusAll(false) & MediaTracker.LOADING) != 0 || (brushTracker.statusAll(false) & MediaTracker.ERRORED) != 0) {
                    // Setting brushCount to 0 also stops the loop, because the next test i <
                    // brushCount fails. Brushes already built stay in their slots.
                    this.brushCount = 0;
                }
            }
        }
        showStatus("canvas initiated");
        this.canvas = new PaintApplet();
        this.canvas.setup(this.iconImage, this.defaultWidth, this.defaultHeight, this);
        // Defaults used when no size parameters are given. "pwidth" and "pheight" are read after
        // "width" and "height", so they win when both are present.
        int width = 677;
        int height = 550;
        String widthParam = getParameter("width");
        if (widthParam != null) {
            width = Integer.parseInt(widthParam);
        }
        String heightParam = getParameter("height");
        if (heightParam != null) {
            height = Integer.parseInt(heightParam);
        }
        String pwidthParam = getParameter("pwidth");
        if (pwidthParam != null) {
            width = Integer.parseInt(pwidthParam);
        }
        String pheightParam = getParameter("pheight");
        if (pheightParam != null) {
            height = Integer.parseInt(pheightParam);
        }
        showStatus("popup setting");
        this.popup = true;
        String popupParam = getParameter("popup");
        if (popupParam != null && popupParam.equals("0")) {
            this.popup = false;
        }
        showStatus("init is ended");
        this.parent = null;
        if (!this.popup) {
            // Look for an enclosing frame to own the dialogs
            Container container = this;
            // Walks up at most 10 containers looking for a Frame to own the dialogs. If none is
            // found, a new, never-shown Frame is used.
            for (int depth = 0; depth < 10 && (container = container.getParent()) != null; depth++) {
                if (container instanceof Frame) {
                    this.parent = (Frame) container;
                    break;
                }
            }
            if (this.parent == null) {
                this.parent = new Frame();
            }
            boolean layout = false;
            String layoutParam = getParameter("layout");
            if (layoutParam != null && layoutParam.equals("1")) {
                layout = true;
            }
            // With "layout" set to "1", the canvas is added under whatever layout manager the
            // applet already has; otherwise a BorderLayout is set first.
            if (layout) {
                this.canvas.setSize(width, height);
                this.canvas.setBounds(0, 0, width, height);
                add(this.canvas);
            } else {
                setLayout(new BorderLayout(0, 0));
                this.canvas.setSize(width, height);
                this.canvas.setBounds(0, 0, width, height);
                // The vertical offset is 1 or -1 depending on the canvas's engine mode and
                // animeSimple value.
                if (this.canvas.engine.mode == 2) {
                    if (this.canvas.animeSimple == 1) {
                        this.canvas.setLocation(0, 1);
                    } else {
                        this.canvas.setLocation(0, -1);
                    }
                } else {
                    this.canvas.setLocation(0, 1);
                }
                add(this.canvas);
                this.canvas.repaint();
            }
        } else {
            this.popupFrame = new PopupFrame(this, "Oekaki BBS");
            // The vertical gap of 30 px separates BorderLayout regions; the canvas goes in CENTER.
            this.popupFrame.setLayout(new BorderLayout(0, 30));
            this.popupFrame.setSize(width, height);
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            // Centers the frame on the screen: a 1280×1024 screen with a 677×550 frame gives (301,
            // 237).
            this.popupFrame.setLocation((size.width - width) / 2, (size.height - height) / 2);
            this.canvas.setSize(width, height);
            this.parent = this.popupFrame;
            this.popupFrame.add(this.canvas, BorderLayout.CENTER);
            this.popupFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    try {
                        // Closes only when the canvas's exit dialog returns true, then shuts down
                        // the same way stop does.
                        if (OekakiApplet.this.canvas.dialogs.showExit(OekakiApplet.this.canvas.getScreenLocation(), OekakiApplet.this.canvas.getSize())) {
                            OekakiApplet.this.popupFrame.hide();
                            OekakiApplet.this.popupFrame.dispose();
                            Runtime rt = Runtime.getRuntime();
                            if (rt != null) {
                                rt.runFinalization();
                            }
                            System.gc();
                            System.exit(0);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            });
            this.popupFrame.setResizable(true);
            // pack resizes the frame to its components' preferred sizes, which can replace the
            // size set above.
            this.popupFrame.pack();
            this.popupFrame.show();
        }
        showStatus("init is finished");
        // Must run after parent is set in both branches. savingDialog and restoringDialog are
        // non-modal so they don't block input; the rest are modal.
        setupDialogs(this.parent);
    }

    /**
     * Disposes the previous cached Graphics before taking a new one, so a restart does not keep
     * two. Any Throwable is swallowed, including the one from a null canvas.
     */
    public void start() {
        showStatus("start is executed now");
        try {
            if (this.canvas.cachedGraphics != null) {
                this.canvas.cachedGraphics.dispose();
            }
            this.canvas.cachedGraphics = this.canvas.getGraphics();
            this.canvas.askRestore();
        } catch (Throwable th) {
        }
    }

    @Override
    public void paint(Graphics g) {
        Dimension size;
        if (this.popup) {
            size = this.popupFrame.getSize();
        } else {
            size = getSize();
        }
        this.canvas.setSize(size.width, size.height);
        this.canvas.repaint();
    }

    /**
     * Creates twelve dialogs owned by the given frame, with titles taken from the canvas's message
     * table. buildDialog fills seven of them with a message and a kind number; the other five get
     * only a title and modality here.
     */
    public void setupDialogs(Frame parent) {
        this.canvas.dialogs.promptDialog = new Dialog(parent, this.canvas.messages.strings[0], true);
        this.canvas.dialogs.saveDialog = new Dialog(parent, this.canvas.messages.strings[0], true);
        this.canvas.dialogs.saveErrorDialog = new Dialog(parent, this.canvas.messages.strings[1], true);
        this.canvas.dialogs.savingDialog = new Dialog(parent, this.canvas.messages.strings[2], false);
        this.canvas.dialogs.restoringDialog = new Dialog(parent, this.canvas.messages.strings[48], false);
        this.canvas.dialogs.savedDialog = new Dialog(parent, this.canvas.messages.strings[3], true);
        this.canvas.dialogs.exitDialog = new Dialog(parent, this.canvas.messages.strings[4], true);
        this.canvas.dialogs.textDialog = new Dialog(parent, this.canvas.messages.strings[5], true);
        this.canvas.dialogs.previewDialog = new Dialog(parent, this.canvas.messages.strings[44], true);
        this.canvas.dialogs.brushDialog = new Dialog(parent, this.canvas.messages.strings[46], true);
        this.canvas.dialogs.typeDialog = new Dialog(parent, this.canvas.messages.strings[56], true);
        this.canvas.dialogs.tooLargeDialog = new Dialog(parent, this.canvas.messages.strings[43], true);
        this.canvas.dialogs.buildDialog(this.canvas.dialogs.saveErrorDialog, this.canvas.messages.strings[6], 1, null);
        this.canvas.dialogs.buildDialog(this.canvas.dialogs.savingDialog, this.canvas.messages.strings[7], 3, null);
        this.canvas.dialogs.buildDialog(this.canvas.dialogs.restoringDialog, this.canvas.messages.strings[49], 3, null);
        this.canvas.dialogs.buildDialog(this.canvas.dialogs.savedDialog, this.canvas.messages.strings[8], 1, null);
        this.canvas.dialogs.buildDialog(this.canvas.dialogs.exitDialog, this.canvas.messages.strings[9], 0, null);
        this.canvas.dialogs.buildDialog(this.canvas.dialogs.textDialog, this.canvas.messages.strings[10], 2, null);
        this.canvas.dialogs.buildDialog(this.canvas.dialogs.tooLargeDialog, this.canvas.messages.strings[43], 1, null);
    }

    /**
     * Top-level window used in popup mode; it keeps a reference back to the applet to reach the
     * canvas.
     */
    static class PopupFrame extends Frame {
        private final OekakiApplet applet;

        public PopupFrame(OekakiApplet applet, String title) {
            super(title);
            this.applet = applet;
        }

        @Override
        public void paint(Graphics g) {
            Dimension size;
            // A PopupFrame is created only on the popup path, so this branch reads the frame's own
            // size.
            if (applet.popup) {
                size = applet.popupFrame.getSize();
            } else {
                size = getSize();
            }
            applet.canvas.setSize(size.width, size.height);
            applet.canvas.repaint();
        }

        @Override
        public Insets getInsets() {
            // Reserves a 10 px band at the top of the frame.
            return new Insets(10, 0, 0, 0);
        }
    }
}
