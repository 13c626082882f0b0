/*
 * Runs an OekakiApplet in a Frame behind a stub whose parameters are built-in defaults overridden
 * by the caller's name, value pairs, then drives its PaintApplet with synthetic mouse and key
 * events sent through the event thread. Tests act with drag, click and key, read results back with
 * pixel, pixels, ops and param, which look at the selected layer and the recorder's byte buffer,
 * and call close at the end. Modal dialogs are answered from helper threads made by answer,
 * because the input call that opens one stays blocked until the dialog closes.
 */
package app.paint;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts OekakiApplet as the host does (a Frame, an AppletStub with the start page's parameters
 * and an AppletContext, init, start) and works the PaintApplet with mouse and key events.
 */
class Host {
    // Every PaintCanvas shares one static component, which the finalizer of any of them clears;
    // the hosts are kept so that none is collected while the tests run.
    static final List<Host> STARTED = new ArrayList<>();
    /**
     * X and Y are added to picture pixels to make canvas event coordinates: drag uses them and
     * click does not, so drag(0, 10, 10, ...) presses at 140, 65.
     */
    static final int X = 130;
    static final int Y = 55;
    final Frame frame = new Frame("host");
    final OekakiApplet applet = new OekakiApplet();
    final PaintApplet canvas;

    Host(String... params) throws Exception {
        // Without a base, the document and code base are a file URL; params still come as name,
        // value pairs.
        this(new URL("file:/nonexistent/"), params);
    }

    Host(URL base, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        // The defaults go in before the caller's pairs, so a pair with the same name replaces
        // them.
        map.put("allbrushes", "5");
        map.put("popup", "0");
        // The bound i + 1 < length drops an unpaired trailing name: ("a", "1", "b") sets only a.
        for (int i = 0; i + 1 < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        frame.setLayout(new BorderLayout());
        frame.add(applet);
        frame.setSize(677, 550);
        // addNotify makes the frame and the applet displayable, with their peers created, before
        // init and start run.
        frame.addNotify();
        // Every call on this context returns null or does nothing; none of AppletContext's methods
        // returns a primitive, so the proxy never fails on unboxing.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class}, (p, m, a) -> null);
        applet.setStub(new AppletStub() {
            // The applet always sees itself as active.
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return base;
            }

            public URL getCodeBase() {
                return base;
            }

            // A name with neither a default nor a caller pair gives null.
            public String getParameter(String name) {
                return map.get(name);
            }

            public AppletContext getAppletContext() {
                return context;
            }

            // Resize requests are ignored, so the frame stays 677 by 550.
            public void appletResize(int width, int height) {
            }
        });
        // init runs before start, and canvas is read only after both, once the applet has set its
        // field.
        applet.init();
        applet.start();
        frame.setVisible(true);
        canvas = applet.canvas;
        STARTED.add(this);
    }

    void close() {
        // popupFrame can be null, so only one that was made is disposed.
        if (applet.popupFrame != null) {
            applet.popupFrame.dispose();
        }
        canvas.board.getBitmap().disable();
        canvas.board.updateAutoThread();
        frame.dispose();
    }

    /**
     * Input goes through the event thread, as the host's does.
     */
    void dispatch(java.awt.AWTEvent event) {
        try {
            // invokeAndWait returns only after the canvas has handled the event, so a check on the
            // next line sees its effect; a failure inside the handler arrives wrapped and is
            // rethrown as an AssertionError. It must not be called from the event thread itself,
            // where invokeAndWait throws.
            EventQueue.invokeAndWait(() -> canvas.dispatchEvent(event));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void mouse(int id, int x, int y, int modifiers, int button, int clicks) {
        // The event time is the current clock, and popupTrigger is always false.
        dispatch(new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, x, y, clicks, false, button));
    }

    /**
     * Presses at the first point, drags through the others and releases at the last, with the
     * modifiers held; points are picture pixels.
     */
    void drag(int modifiers, int... points) {
        // The press carries button 1 and BUTTON1_DOWN_MASK, drags carry the mask with button 0 and
        // no clicks, and the release drops the mask; a single x, y pair gives a press and a
        // release at one spot with no drag.
        mouse(MouseEvent.MOUSE_PRESSED, X + points[0], Y + points[1], modifiers | InputEvent.BUTTON1_DOWN_MASK, 1, 1);
        for (int i = 2; i < points.length; i += 2) {
            mouse(MouseEvent.MOUSE_DRAGGED, X + points[i], Y + points[i + 1], modifiers | InputEvent.BUTTON1_DOWN_MASK, 0, 0);
        }
        // The release lands on the last pair: drag(0, 10, 10, 100, 10) presses at 140, 65, drags
        // to 230, 65 and releases there.
        mouse(MouseEvent.MOUSE_RELEASED, X + points[points.length - 2], Y + points[points.length - 1], modifiers, 1, 1);
    }

    /**
     * A click at a screen point of the applet.
     */
    void click(int x, int y, int modifiers) {
        // Coordinates are used as given, with no drag between press and release.
        mouse(MouseEvent.MOUSE_PRESSED, x, y, modifiers | InputEvent.BUTTON1_DOWN_MASK, 1, 1);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, modifiers, 1, 1);
    }

    void key(int code, int modifiers) {
        // Only pressed and released are sent, with no KEY_TYPED, and the key char is undefined.
        dispatch(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
        dispatch(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code, 0);
        }
    }

    int pixel(int x, int y) {
        // Reads the selected layer's buffer, not the composite, so other layers and visibility
        // don't show here.
        return canvas.board.getLayers().selectedBuffer().getPixel(x, y);
    }

    int[] pixels() {
        // The result is a copy, so later drawing leaves the snapshot unchanged.
        return canvas.board.getLayers().selectedBuffer().pixels.clone();
    }

    /**
     * The opcodes recorded so far, in order.
     */
    List<Integer> ops() {
        List<Integer> ops = new ArrayList<>();
        byte[] b = canvas.engine.buffer;
        // The scan stops before writePos, so bytes past it, such as the end pair, are never read.
        // A -128 followed by a nonzero byte is a marker whose next byte is the opcode, and -128
        // followed by 0 is passed over. Both branches skip the following byte, so that byte never
        // starts a marker itself: [-128, 5, 7, -128, 0, -128, 9] with writePos 7 gives [5, 9].
        for (int i = 0; i + 1 < canvas.engine.writePos; i++) {
            if (b[i] == -128 && b[i + 1] != 0) {
                ops.add((int) b[i + 1]);
                i++;
            } else if (b[i] == -128) {
                i++;
            }
        }
        return ops;
    }

    /**
     * The unsigned byte at offset after the last marker of op.
     */
    int param(byte op, int offset) {
        byte[] b = canvas.engine.buffer;
        int value = -1;
        // Unlike ops, every position is tried and the last match wins. The parameter bytes start
        // two after the marker, so offset 1 reads b[i + 3] as a value from 0 to 255; with no
        // marker the result is -1.
        for (int i = 0; i + 1 < canvas.engine.writePos; i++) {
            if (b[i] == -128 && b[i + 1] == op) {
                value = b[i + 2 + offset] & 0xFF;
            }
        }
        return value;
    }

    /**
     * Plays the recording back from the start, as the animation bar does at full speed.
     */
    void replay() {
        canvas.replay();
    }

    /**
     * Presses the button of the next dialog with this title when it shows, from another thread,
     * since a modal dialog holds the thread that opens it.
     */
    static Thread answer(String title, String button) {
        // Presses the button without filling anything in.
        return answer(title, button, dialog -> { });
    }

    /**
     * As answer, after first has filled in the dialog.
     */
    static Thread answer(String title, String button, java.util.function.Consumer<Dialog> first) {
        Thread thread = new Thread(() -> {
            try {
                // The waiting, the filling in and the ActionEvent all run on this thread, and the
                // event goes straight to the button rather than through the queue. An interrupt
                // ends the thread quietly; join it to know the button was pressed.
                Dialog dialog = waitFor(title);
                first.accept(dialog);
                Button b = find(dialog, button);
                b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
            } catch (InterruptedException e) {
            }
        });
        thread.start();
        return thread;
    }

    static Dialog waitFor(String title) throws InterruptedException {
        // Polls 200 times, every 50 ms, for about ten seconds in all, for the first showing Dialog
        // whose title matches exactly.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    return (Dialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    static Button find(Container container, String label) {
        // The search is depth first in component order; the first button with that label wins, and
        // null means there is none.
        for (Component c : container.getComponents()) {
            if (c instanceof Button && label.equals(((Button) c).getLabel())) {
                return (Button) c;
            }
            if (c instanceof Container) {
                Button b = find((Container) c, label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
