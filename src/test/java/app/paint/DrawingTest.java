/*
 * Drives the paint program through a Host with simulated clicks, drags and keys. Each test then
 * checks the 300-pixel-wide picture, the recorded script ops, or that replaying the script redraws
 * the same pixels. Tools are picked either by key or by clicking cells of the tool box laid out at
 * y 67 and of the pen box at y 252, two 60 x 18 cells to a row. Each test builds its own Host and
 * closes it at the end.
 */
package app.paint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

class DrawingTest {
    /**
     * Opaque black as an ARGB int, the form in which the pixel values are compared.
     */
    static final int BLACK = 0xFF000000;

    /**
     * The middle of cell i of a box laid out from y, two cells of 60 x 18 a row.
     */
    static void clickCell(Host host, int top, int i) {
        // For cell 5 of the box at 67 this clicks (90, 112); the last argument is the modifier
        // mask, as in drag.
        host.click(i % 2 * 60 + 30, top + i / 2 * 18 + 9, 0);
    }

    @Test
    void freehandDrawsWithEachPenPickedInThePenBoxAndReplaysTheSame() throws Exception {
        Host host = new Host();
        clickCell(host, 67, 4);
        host.drag(0, 0, 0, 150, 299);
        // Cell 0 is Freehand, the first tool of the box.
        clickCell(host, 67, 0);
        assertEquals(0, host.canvas.toolBox.selected);
        for (int pen = 0; pen < 11; pen++) {
            clickCell(host, 252, pen);
            assertEquals(pen, host.canvas.board.getToolSettings().getCurrent());
            int[] before = host.pixels();
            // Strokes are 25 rows apart, and each may change only rows within 8 of its own y, so
            // no pen's mark reaches another pen's stroke. Pen 10 draws at y 262.
            int y = 12 + 25 * pen;
            host.drag(0, 100, y, 130, y + 3, 170, y, 200, y + 2);
            int changed = 0;
            // pixels is row-major with width 300, so index i is pixel (i % 300, i / 300).
            for (int i = 0; i < before.length; i++) {
                if (before[i] != host.pixel(i % 300, i / 300)) {
                    changed++;
                    assertTrue(Math.abs(i / 300 - y) <= 8, "pen " + pen + " changed row " + i / 300);
                }
            }
            assertTrue(changed > 0, "pen " + pen);
        }
        List<Integer> ops = host.ops();
        // Each of the 11 strokes records exactly one OP_FREEHAND and one OP_PARAM_TYPE.
        assertEquals(11, Collections.frequency(ops, (int) ScriptRecorder.OP_FREEHAND));
        assertEquals(11, Collections.frequency(ops, (int) ScriptRecorder.OP_PARAM_TYPE));
        int[] drawn = host.pixels();
        host.replay();
        assertArrayEquals(drawn, host.pixels());
        host.close();
    }

    @Test
    void shapesTakeTheirShiftAndAltOptionsAndReplayTheSame() throws Exception {
        Host host = new Host();
        host.keys(KeyEvent.VK_S);
        host.drag(InputEvent.SHIFT_DOWN_MASK, 10, 10, 100, 30);
        assertEquals(BLACK, host.pixel(100, 10));
        assertNotEquals(BLACK, host.pixel(100, 30));
        host.keys(KeyEvent.VK_C);
        host.drag(InputEvent.SHIFT_DOWN_MASK, 10, 50, 60, 70);
        assertEquals(BLACK, host.pixel(10, 100));
        assertEquals(BLACK, host.pixel(60, 75));
        assertNotEquals(BLACK, host.pixel(35, 75));
        host.keys(KeyEvent.VK_D);
        host.drag(InputEvent.ALT_DOWN_MASK, 150, 150, 170, 160);
        // Alt makes the shape reach as far left of the start as the drag went right: (130, 150) is
        // black while the start point stays clear.
        assertEquals(BLACK, host.pixel(130, 150));
        assertNotEquals(BLACK, host.pixel(150, 150));
        host.keys(KeyEvent.VK_G);
        host.drag(0, 200, 10, 220, 30);
        assertEquals(BLACK, host.pixel(210, 20));
        host.keys(KeyEvent.VK_H);
        host.drag(InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK, 250, 250, 260, 255);
        assertEquals(BLACK, host.pixel(250, 250));
        assertEquals(BLACK, host.pixel(250, 242));
        assertNotEquals(BLACK, host.pixel(250, 238));
        List<Integer> ops = host.ops();
        // The five shape ops appear once each, in the order the keys picked the tools.
        assertEquals(List.of(2, 3, 4, 5, 6), ops.stream().filter(o -> o >= 2 && o <= 6).toList());
        byte[] b = host.canvas.engine.buffer;
        int line = indexOf(b, ScriptRecorder.OP_LINE);
        // The op byte follows a -128 marker and is followed by four two-byte coordinates, (10, 10)
        // to (100, 10). This is the shift drag, with its end moved onto the start row.
        assertArrayEquals(new byte[] {0, 10, 0, 10, 0, 100, 0, 10}, java.util.Arrays.copyOfRange(b, line + 1, line + 9));
        int[] drawn = host.pixels();
        host.replay();
        assertArrayEquals(drawn, host.pixels());
        host.close();
    }

    static int indexOf(byte[] b, byte op) {
        for (int i = 0; i + 1 < b.length; i++) {
            // The loop stops one byte short of the end so that b[i + 1] stays in bounds. The
            // result is the index of the op byte, or -1 when no marker-op pair exists.
            if (b[i] == -128 && b[i + 1] == op) {
                return i + 1;
            }
        }
        return -1;
    }

    @Test
    void freehandEraserTakesEraseModeAndDodgeItsOpacity() throws Exception {
        Host host = new Host();
        ToolsTest.color(host, 128, 128, 128);
        host.keys(KeyEvent.VK_G);
        // Covers the whole picture in the grey chosen above, so both erasing and dodging have
        // something to change.
        host.drag(0, 0, 0, 299, 299);
        host.keys(KeyEvent.VK_F, KeyEvent.VK_E);
        BrushTip tip = host.canvas.board.getToolSettings();
        int[][] rows = new int[4][];
        for (int i = 0; i < 4; i++) {
            // ERASE MODE 0 and 1 at opacity 130, then dodge at opacity 20 and 40.
            if (i == 1) {
                host.click(ToolsTest.PX + 110, ToolsTest.PY + 172, 0);
            } else if (i == 2) {
                host.keys(KeyEvent.VK_N);
            }
            tip.setColor(128, 128, 128, i < 2 ? 130 : 20 * (i - 1));
            host.canvas.drawToolbars();
            int y = 20 + 30 * i;
            host.drag(0, 20, y, 250, y);
            // Keeps only row y, the centre line of the stroke just drawn.
            rows[i] = Arrays.copyOfRange(host.pixels(), y * 300, y * 300 + 300);
        }
        // 0xFF808080 is the grey fill, so the erased row must differ from it at x 100.
        assertNotEquals(0xFF808080, rows[0][100]);
        assertFalse(Arrays.equals(rows[0], rows[1]));
        assertFalse(Arrays.equals(rows[2], rows[3]));
        host.close();
    }

    @Test
    void aStrokeDrawnWhileTheMarchingAntsRedrawLandsWholeInTheLayer() throws Exception {
        Host host = new Host();
        host.keys(KeyEvent.VK_M);
        host.drag(0, 5, 5, 295, 295);
        host.keys(KeyEvent.VK_F);
        host.canvas.board.getToolSettings().render(15, 15, 0);
        host.canvas.drawToolbars();
        // The AtomicBoolean makes the stop visible to the repaint thread. The join ensures that no
        // repaint is still running when the pixels are read.
        AtomicBoolean drawing = new AtomicBoolean(true);
        Thread ants = new Thread(() -> {
            while (drawing.get()) {
                host.canvas.board.repaint();
                Thread.yield();
            }
        });
        ants.start();
        for (int y = 10; y < 290; y += 20) {
            host.drag(0, 10, y, 290, y);
        }
        drawing.set(false);
        ants.join();
        for (int y = 10; y < 290; y += 20) {
            // x 289 lies just short of each stroke's end at 290, so black there means the repaints
            // did not cut the stroke short.
            assertEquals(BLACK, host.pixel(289, y), "row " + y);
        }
        host.close();
    }

    @Test
    void drawingAtAnotherZoomIsRecordedInPicturePixels() throws Exception {
        Host host = new Host();
        host.keys(KeyEvent.VK_3, KeyEvent.VK_B);
        host.drag(0, 10, 10, 40, 25, 70, 12);
        host.keys(KeyEvent.VK_S);
        host.drag(0, 10, 100, 90, 130);
        // The drag at zoom 3 lands on picture pixel (3, 33): 10 / 3 and 100 / 3 in integer
        // division.
        assertEquals(BLACK, host.pixel(10 / 3, 100 / 3));
        host.keys(KeyEvent.VK_2, KeyEvent.VK_J);
        host.click(ToolsTest.PX + 110, ToolsTest.PY + 172, 0);
        // Five control points in screen pixels at zoom 2, each offset by Host.X and Host.Y. Enter
        // then finishes the spline.
        int[] spline = {292, 317, 133, 252, 159, 60, 237, 431, 79, 391};
        for (int i = 0; i < spline.length; i += 2) {
            host.click(Host.X + spline[i], Host.Y + spline[i + 1], 0);
        }
        host.keys(KeyEvent.VK_ENTER);
        int[] drawn = host.pixels();
        host.replay();
        // Replay runs at zoom 1, so matching pixels show that the strokes and the spline were
        // recorded in picture pixels.
        assertEquals(1, host.canvas.board.zoom);
        assertArrayEquals(drawn, host.pixels());
        host.close();
    }
}
