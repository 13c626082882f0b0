/*
 * Checks playback of the recorded script: the animation bar's play and stop, replay after undo and
 * redo, new strokes after undoing past a mask-mode change, a recording loaded from record_url, and
 * a base picture from picture_url, both served by an HttpServer on a free local port. Results are
 * compared as pixels, as opCount, and as the recorder's buffer copied up to writePos + 2, which
 * takes in the two bytes of the end pair past writePos.
 */
package app.paint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PlaybackTest {
    /**
     * A fixed mix of tools and a colour change, shared by two tests so that both record the same
     * script.
     */
    static void draw(Host host) {
        host.keys(KeyEvent.VK_B);
        host.drag(0, 10, 10, 80, 40, 150, 20);
        ToolsTest.red(host);
        host.keys(KeyEvent.VK_C);
        host.drag(0, 20, 60, 120, 140);
        host.keys(KeyEvent.VK_K);
        host.click(Host.X + 70, Host.Y + 100, 0);
        host.keys(KeyEvent.VK_A, KeyEvent.VK_F);
        host.drag(0, 200, 200, 250, 260, 280, 200);
    }

    static void waitWhileReplaying(Host host) throws InterruptedException {
        // Polls up to 400 times at 25 ms, ten seconds in all, then fails if playback is still
        // running.
        for (int i = 0; i < 400 && host.canvas.replaying; i++) {
            Thread.sleep(25);
        }
        assertFalse(host.canvas.replaying);
    }

    @Test
    void theAnimationBarPlaysTheDrawingAtItsSpeedAndStopPlaysTheRestAtOnce() throws Exception {
        Host host = new Host();
        draw(host);
        int[] drawn = host.pixels();
        byte[] recording = Arrays.copyOf(host.canvas.engine.buffer, host.canvas.engine.writePos + 2);
        AnimationBar bar = host.canvas.animationBar;
        // The first speed cell gives speed 1, and 300 ms after play the playback must still be
        // under way.
        host.click(bar.speedCells[0].x + 5, bar.speedCells[0].y + 5, 0);
        host.click(bar.playButton.x + 5, bar.playButton.y + 5, 0);
        Thread.sleep(300);
        assertTrue(host.canvas.replaying);
        assertEquals(1, bar.getAnimationSpeed());
        long stopped = System.currentTimeMillis();
        // Stop must play the rest at once: playback ends within a second, and the picture equals
        // the drawing.
        host.click(bar.stopButton.x + 5, bar.stopButton.y + 5, 0);
        waitWhileReplaying(host);
        assertTrue(System.currentTimeMillis() - stopped < 1000);
        assertArrayEquals(drawn, host.pixels());
        // The recording stays as it was, end pair included, so a redo after it is kept.
        assertArrayEquals(recording, Arrays.copyOf(host.canvas.engine.buffer, host.canvas.engine.writePos + 2));
        assertTrue(bar.status.length() > 0);
        // After an undo and a redo, a full replay must still match.
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        host.key(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
        host.replay();
        assertArrayEquals(drawn, host.pixels());
        int ops = host.canvas.engine.opCount;
        host.keys(KeyEvent.VK_B);
        host.drag(0, 10, 280, 100, 280);
        // The OR sets the alpha bits, so the comparison holds whatever alpha the layer stores; the
        // pen change and the line add one to opCount.
        assertEquals(ToolsTest.RED, host.pixel(50, 280) | 0xFF000000);
        assertEquals(ops + 1, host.canvas.engine.opCount);
        // Undone, the line leaves the pen change before it just before the end pair.
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        // Replay runs on its own thread with a five-second join, so a playback that never ends
        // fails the test instead of hanging it.
        Thread play = new Thread(host::replay);
        play.start();
        play.join(5000);
        assertFalse(play.isAlive());
        assertArrayEquals(drawn, host.pixels());
        assertEquals(ops, host.canvas.engine.opCount);
        host.close();
    }

    @Test
    void aMaskModeUndoneWithTheStepsAfterItIsRecordedAgainAndRedoStopsAtTheEnd() throws Exception {
        Host host = new Host();
        ColorSlotPanel slots = host.canvas.board.getMaskTool();
        host.drag(0, 10, 10, 100, 10);
        // toggleArea sets mask toggle state 1 before the long stroke.
        host.click(slots.toggleArea.x + 5, slots.toggleArea.y + 5, 0);
        int[] points = new int[120];
        // This gives 60 points, with x from 10 to 246 in steps of 4 and y at 20 or 22, since i is
        // even and i % 4 is 0 or 2.
        for (int i = 0; i < points.length; i += 2) {
            points[i] = 10 + 2 * i;
            points[i + 1] = 20 + i % 4;
        }
        host.drag(0, points);
        // After two undos and a new stroke, the replay must still end in toggle state 1, so the
        // mask mode in force has to be written again with that stroke.
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        host.drag(0, 10, 30, 100, 30);
        // Nothing is left to redo: the undone bytes past the end pair stay out of the recording.
        int end = host.canvas.engine.writePos;
        // tryForward must leave writePos where it was.
        host.canvas.engine.tryForward();
        assertEquals(end, host.canvas.engine.writePos);
        host.replay();
        assertEquals(1, slots.getToggleState());
        host.close();
    }

    @Test
    void aRecordingGivenByRecordUrlIsRestoredOnOkAndDrawingGoesOn() throws Exception {
        Host first = new Host();
        draw(first);
        byte[] recording = Arrays.copyOf(first.canvas.engine.buffer, first.canvas.engine.writePos + 2);
        // Port 0 lets the system pick a free port, and the URL is built from the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/drawing.bin", exchange -> {
            exchange.sendResponseHeaders(200, recording.length);
            exchange.getResponseBody().write(recording);
            exchange.close();
        });
        server.start();
        Host second = new Host(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), "record_url", "drawing.bin");
        boolean[] shown = new boolean[1];
        // The listener is added after the Host is built, and shown is set when the restoring
        // dialog opens.
        second.canvas.dialogs.restoringDialog.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent e) {
                shown[0] = true;
            }
        });
        // OK is pressed and the thread joined. The sleep gives playback time to start, since
        // waitWhileReplaying returns as soon as replaying is false.
        Host.answer("Restore your drawing?", "OK").join();
        Thread.sleep(200);
        waitWhileReplaying(second);
        assertTrue(shown[0]);
        // The restored drawing must match the first host's pixels and, byte for byte, its
        // recording including the end pair; a further stroke adds one op.
        assertArrayEquals(first.pixels(), second.pixels());
        assertArrayEquals(recording, Arrays.copyOf(second.canvas.engine.buffer, second.canvas.engine.writePos + 2));
        int ops = second.canvas.engine.opCount;
        second.drag(0, 10, 280, 100, 280);
        assertEquals(ops + 1, second.canvas.engine.opCount);
        server.stop(0);
        first.close();
        second.close();
    }

    @Test
    void pictureUrlIsTheBottomLayerAtTheStartAndAtEveryReplay() throws Exception {
        // A 300 by 300 picture of one colour with no alpha bits is served as a PNG, and the bottom
        // layer reads it back as 0xFF3366CC, with alpha added.
        int[] picture = new int[300 * 300];
        Arrays.fill(picture, 0x3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        new PngEncoder(300, 300).write(picture, new DataOutputStream(png));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/base.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        Host host = new Host(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), "picture_url", "base.png");
        assertEquals(0xFF3366CC, host.pixel(150, 150));
        host.drag(0, 10, 10, 100, 10);
        int[] drawn = host.pixels();
        // After a stroke and a replay the picture is unchanged, and the base colour is still at
        // 150, 150.
        host.replay();
        assertArrayEquals(drawn, host.pixels());
        assertEquals(0xFF3366CC, host.pixel(150, 150));
        server.stop(0);
        host.close();
    }
}
