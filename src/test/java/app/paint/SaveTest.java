/*
 * Exercises saving against a local HTTP server that is started fresh for each test. The server
 * queues each body posted to /save, answers every post to /broken with 500, and serves a seeded
 * noise PNG at /noise.png as a picture that compresses poorly. Each test builds a Host with its
 * parameters, starts an answers() thread that presses dialog buttons as the dialogs appear,
 * triggers the save, then waits for both the posted body and the thread. A posted body is read as
 * a decimal picture length, a newline, the picture bytes and then the recording.
 */
package app.paint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SaveTest {
    HttpServer server;
    /**
     * The handler thread fills this queue and the test thread drains it with poll(), so bodies
     * cross threads here. With capacity 4, add() throws IllegalStateException once four bodies
     * wait unpolled.
     */
    BlockingQueue<byte[]> received = new ArrayBlockingQueue<>(4);
    URL base;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below, so runs
        // never clash on a fixed port. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/save", exchange -> {
            received.add(exchange.getRequestBody().readAllBytes());
            // The length 2 matches the two bytes of "ok" written next, and sendResponseHeaders
            // must come before any body byte.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            // The upload is still drained, so the whole request is consumed before the 500 status
            // with no body (-1) is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/noise.png", exchange -> {
            // The image is 300 by 300 pixels of random RGB from seed 1, so it is the same on every
            // run. As a PNG it stays near its raw 270,000 bytes, far past the 30 KB that the JPEG
            // test allows.
            BufferedImage noise = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            Random random = new Random(1);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    noise.setRGB(x, y, random.nextInt());
                }
            }
            // A length of 0 selects chunked transfer, because the PNG's size is unknown until
            // ImageIO has finished writing it.
            exchange.sendResponseHeaders(200, 0);
            ImageIO.write(noise, "png", exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Presses the button of each dialog in turn, as titled; "quality:N" picks the JPEG quality
     * first.
     */
    static Thread answers(String... steps) {
        Thread thread = new Thread(() -> {
            try {
                // Steps are read in pairs, a title and then a button. For example,
                // ("save","OK","save finished","OK") waits for "save", presses OK, then waits for
                // "save finished" and presses OK.
                for (int i = 0; i < steps.length; i += 2) {
                    Dialog dialog = Host.waitFor(steps[i]);
                    String button = steps[i + 1];
                    if (button.startsWith("quality:")) {
                        Choice quality = findChoice(dialog);
                        // substring(8) drops the "quality:" prefix, so "quality:95" selects the
                        // item "95". The button to press then becomes OK.
                        quality.select(button.substring(8));
                        button = "OK";
                    }
                    java.awt.Button b = Host.find(dialog, button);
                    // The ActionEvent goes straight to the button, so its listeners run without a
                    // real mouse click.
                    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
                    // This polls every 10 ms until the answered dialog is gone. Otherwise the next
                    // step could match the same dialog again when both share a title, as the
                    // repeated "save" steps do.
                    while (dialog.isShowing()) {
                        Thread.sleep(10);
                    }
                }
            } catch (InterruptedException e) {
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Searches depth first for the first Choice among the children and their descendants, and
     * returns null if there is none. A sub-container that holds one is searched twice: once to
     * test and once to return.
     */
    static Choice findChoice(java.awt.Container container) {
        for (java.awt.Component c : container.getComponents()) {
            if (c instanceof Choice) {
                return (Choice) c;
            }
            if (c instanceof java.awt.Container && findChoice((java.awt.Container) c) != null) {
                return findChoice((java.awt.Container) c);
            }
        }
        return null;
    }

    static void clickSave(Host host) {
        DrawingTest.clickCell(host, 67, ToolBox.SAVE);
    }

    @Test
    void thePictureAndTheRecordingReachTheServer() throws Exception {
        // Host parameters follow the base URL as name/value pairs. Here save_url "save" names the
        // /save context served above.
        Host host = new Host(base, "save_url", "save");
        ToolsTest.red(host);
        host.keys(KeyEvent.VK_G);
        // The dragged box from (10,10) to (60,40) covers (30,30), which is checked red below,
        // while (100,100) stays white.
        host.drag(0, 10, 10, 60, 40);
        // The thread starts before the click, so it is already waiting when the first dialog
        // appears.
        Thread dialogs = answers("save", "OK", "save finished", "OK");
        clickSave(host);
        byte[] body = received.poll(10, TimeUnit.SECONDS);
        dialogs.join();
        int line = indexOf(body, (byte) '\n');
        int length = Integer.parseInt(new String(body, 0, line, "US-ASCII"));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(body, line + 1, length));
        assertEquals(0xFFFF0000, picture.getRGB(30, 30));
        assertEquals(0xFFFFFFFF, picture.getRGB(100, 100));
        byte[] recording = Arrays.copyOfRange(body, line + 1 + length, body.length);
        // The recording must be exactly the first writePos + 2 bytes of the engine's buffer; a
        // writePos of 100, for example, gives 102 bytes.
        assertArrayEquals(Arrays.copyOf(host.canvas.engine.buffer, host.canvas.engine.writePos + 2), recording);
        host.close();
    }

    @Test
    void pastMaxSizeAJpegIsChosenUntilItFits() throws Exception {
        Host host = new Host(base, "save_url", "save", "max_size", "30", "picture_url", "noise.png");
        // After the first OK the "save" dialog comes back. Preview opens a "Preview" dialog, which
        // is closed with Cancel. Quality 95 leads to the dialog titled by messages.strings[43].
        // Only quality 5 leads to "save finished".
        Thread dialogs = answers("save", "OK", "save", "Preview", "Preview", "Cancel", "save", "quality:95", host.canvas.messages.strings[43], "OK", "save", "quality:5", "save finished", "OK");
        clickSave(host);
        byte[] body = received.poll(10, TimeUnit.SECONDS);
        dialogs.join();
        int line = indexOf(body, (byte) '\n');
        int length = Integer.parseInt(new String(body, 0, line, "US-ASCII"));
        // 30 * 1024 = 30720 bytes is the max_size of 30 read as kilobytes.
        assertTrue(length <= 30 * 1024);
        // body[line + 1] is the picture's first byte. A second byte of 0xD8 is the JPEG
        // start-of-image marker, so a JPEG was sent rather than the PNG.
        assertEquals(0xD8, body[line + 2] & 0xFF);
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(body, line + 1, length));
        // The JPEG keeps the noise picture's width of 300; only the encoding changed.
        assertEquals(300, picture.getWidth());
        host.close();
    }

    @Test
    void aFailedSendShowsTheError() throws Exception {
        Host host = new Host(base, "save_url", "broken");
        Thread dialogs = answers("save", "OK", "save error;", "OK");
        clickSave(host);
        // The join has a 10-second limit, so a missing error dialog fails the assertion below
        // instead of hanging the test.
        dialogs.join(10000);
        assertTrue(!dialogs.isAlive());
        host.close();
    }

    @Test
    void closingThePopupFrameAsksAndCancelKeepsDrawing() throws Exception {
        Host host = new Host("popup", "1");
        Thread dialogs = answers("exit", "Cancel");
        // The close goes through the event dispatch thread, as a real window close would. The
        // thread started above answers the "exit" dialog it raises with Cancel.
        EventQueue.invokeAndWait(() -> host.applet.popupFrame.dispatchEvent(new WindowEvent(host.applet.popupFrame, WindowEvent.WINDOW_CLOSING)));
        dialogs.join();
        assertTrue(host.applet.popupFrame.isShowing());
        assertNotNull(host.canvas.getGraphics());
        host.close();
    }

    @Test
    void aPromptClosedByItsFrameIsNoOkAndTheSaveOptionsNeedNoLabel() throws Exception {
        Host host = new Host();
        DialogManager d = host.canvas.dialogs;
        Point loc = host.canvas.getScreenLocation();
        Thread dialogs = answers("save", "OK");
        // Pressing OK makes showPrompt return true.
        assertTrue(d.showPrompt(loc, host.canvas.getSize(), null));
        dialogs.join();
        dialogs = new Thread(() -> {
            try {
                Dialog dialog = Host.waitFor("save");
                // Closing the dialog by its window frame instead of a button must count as no OK,
                // so showPrompt returns false.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            } catch (InterruptedException e) {
            }
        });
        dialogs.start();
        assertFalse(d.showPrompt(loc, host.canvas.getSize(), null));
        dialogs.join();
        dialogs = answers("save", "Cancel");
        // Even with a null label a "save" dialog still appears, and Cancel makes showSaveOptions
        // return false.
        assertFalse(d.showSaveOptions(loc, host.canvas.getSize(), 100, null, false));
        dialogs.join();
        host.close();
    }

    /**
     * Returns the index of the first byte equal to value, or -1 when there is none. The scan
     * starts at index 0, so in a save body it finds the newline that ends the length header.
     */
    static int indexOf(byte[] b, byte value) {
        for (int i = 0; i < b.length; i++) {
            if (b[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
