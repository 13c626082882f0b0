/*
 * Drives the drawing tools through a Host using key shortcuts, clicks on picker options and drags
 * on the canvas. The tests then check pixels, the selection mask, picker state and the recorded
 * operation codes. click takes applet coordinates, so canvas points add Host.X and Host.Y and
 * picker options add PX and PY, while pixel reads canvas coordinates. Most tests end with
 * replaysTheSame, so every tool must record enough to redraw its result exactly.
 */
package app.paint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

class ToolsTest {
    /**
     * These are opaque ARGB values as pixel returns them. A transparent pixel equals neither, as
     * the 0xFFFFFF check in the bucket test shows.
     */
    static final int BLACK = 0xFF000000;
    static final int RED = 0xFFFF0000;
    // The colour picker's top-left corner.
    static final int PX = 467;
    static final int PY = 55;

    static void replaysTheSame(Host host) {
        int[] drawn = host.pixels();
        // The mask bits are cloned so the snapshot survives if replay writes into the same array.
        byte[] mask = host.canvas.board.getBitmap().bits.clone();
        host.replay();
        assertArrayEquals(drawn, host.pixels());
        assertArrayEquals(mask, host.canvas.board.getBitmap().bits);
    }

    static void red(Host host) {
        color(host, 255, 0, 0);
    }

    /**
     * Sets the pen's colour, and the picker's with it.
     */
    static void color(Host host, int r, int g, int b) {
        // An alpha of 255 makes the colour opaque, and drawToolbars redraws so the picker shows
        // the new colour as well.
        host.canvas.board.getToolSettings().setColor(r, g, b, 255);
        host.canvas.drawToolbars();
    }

    @Test
    void bezierTakesThreeDragsAndSplineTheClickedPoints() throws Exception {
        Host host = new Host();
        host.keys(KeyEvent.VK_J);
        // J selects the tool whose picker mode is 5. The option clicked next sets curveType 0, and
        // clicking the same spot again below leads to the spline.
        assertEquals(5, host.canvas.colorPicker.mode);
        host.click(PX + 110, PY + 172, 0);
        assertEquals(0, host.canvas.colorPicker.curveType);
        // Three drags make one curve. The first sets the ends at (10,200) and (160,200), and
        // nothing is inked until the third drag, so (160,200) is not black yet.
        host.drag(0, 10, 200, 160, 200);
        host.drag(0, 10, 200, 60, 260);
        assertNotEquals(BLACK, host.pixel(160, 200));
        host.drag(0, 10, 200, 110, 260);
        assertEquals(BLACK, host.pixel(10, 200));
        assertEquals(BLACK, host.pixel(160, 200));
        // (85,245) lies on the curve that bends toward the dragged control points, while (85,200)
        // on the straight chord stays unpainted.
        assertEquals(BLACK, host.pixel(85, 245));
        assertNotEquals(BLACK, host.pixel(85, 200));
        assertTrue(host.ops().contains((int) ScriptRecorder.OP_BEZIER));
        host.click(PX + 110, PY + 172, 0);
        // The three clicked points are only drawn once Enter is pressed, so (60,140) is not black
        // until then.
        host.click(Host.X + 10, Host.Y + 100, 0);
        host.click(Host.X + 60, Host.Y + 140, 0);
        host.click(Host.X + 110, Host.Y + 100, 0);
        assertNotEquals(BLACK, host.pixel(60, 140));
        host.keys(KeyEvent.VK_ENTER);
        assertEquals(BLACK, host.pixel(60, 140));
        assertEquals(BLACK, host.pixel(110, 100));
        assertTrue(host.ops().contains((int) ScriptRecorder.OP_SPLINE));
        replaysTheSame(host);
        host.close();
    }

    @Test
    void bucketFillsTheRegionWithinColorRangeOfTheLayerOrOfAllLayers() throws Exception {
        Host host = new Host();
        host.keys(KeyEvent.VK_C);
        // The C drag outlines the box from (10,10) to (100,100). (10,50) on the edge stays black,
        // the bucket fills the inside red, and (150,150) outside is left alone.
        host.drag(0, 10, 10, 100, 100);
        host.keys(KeyEvent.VK_K);
        assertEquals(1, host.canvas.colorPicker.mode);
        red(host);
        host.click(Host.X + 50, Host.Y + 50, 0);
        assertEquals(RED, host.pixel(50, 50));
        assertEquals(BLACK, host.pixel(10, 50));
        assertNotEquals(RED, host.pixel(150, 150));
        // A new layer above, selected: ALL LAYERS fills only the inside of the drawing below.
        ToolPanel row = (ToolPanel) host.canvas.board.getLayers().layers.elementAt(0);
        // insertRect adds a layer, so the list is read again. Clicking inside row 0's bounds then
        // selects the new layer.
        host.click(row.insertRect.x + 5, row.insertRect.y + 5, 0);
        row = (ToolPanel) host.canvas.board.getLayers().layers.elementAt(0);
        host.click(row.bounds.x + 45, row.bounds.y + 30, 0);
        assertEquals(0, host.canvas.board.getLayers().selected);
        // This picker spot toggles ALL LAYERS, and it is clicked again below to turn the option
        // off.
        host.click(PX + 20, PY + 180, 0);
        assertTrue(host.canvas.colorPicker.getAllLayers());
        color(host, 0, 0, 255);
        host.click(Host.X + 50, Host.Y + 50, 0);
        assertEquals(0xFF0000FF, host.pixel(50, 50));
        // Outside the outline the new layer keeps transparent white (alpha 0), so the fill stopped
        // at the outline that is drawn on the layer below.
        assertEquals(0xFFFFFF, host.pixel(150, 150));
        // The layer below, without ALL LAYERS and with COLOR RANGE 255: all of it.
        row = (ToolPanel) host.canvas.board.getLayers().layers.elementAt(1);
        host.click(row.bounds.x + 45, row.bounds.y + 30, 0);
        host.click(PX + 20, PY + 180, 0);
        // This spot sets the first slider to 255, which makes the fill cover the whole layer,
        // outline included.
        host.click(PX + 182, PY + 165, 0);
        assertEquals(255, host.canvas.colorPicker.firstSliderPos);
        host.click(Host.X + 150, Host.Y + 150, 0);
        assertEquals(0xFF0000FF, host.pixel(10, 50));
        assertEquals(0xFF0000FF, host.pixel(150, 150));
        assertTrue(host.ops().contains((int) ScriptRecorder.OP_BUCKET));
        assertTrue(host.ops().contains((int) ScriptRecorder.OP_PASTE));
        replaysTheSame(host);
        host.close();
        // A grid of one-pixel walls leaves more spans pending than the picture is wide.
        Host grid = new Host();
        ImageBuffer layer = grid.canvas.board.getLayers().selectedBuffer();
        for (int i = 0; i < 300 * 300; i++) {
            // Because 300 is even, i % 2 is x and i / 300 is y, so walls sit at odd x on odd y.
            // For example, i = 301 is (1,1) and is a wall, while the start (150,150) is not.
            if (i % 2 == 1 && i / 300 % 2 == 1) {
                layer.setPixelArgb(i % 300, i / 300, BLACK);
            }
        }
        grid.keys(KeyEvent.VK_K);
        red(grid);
        grid.click(Host.X + 150, Host.Y + 150, 0);
        for (int i = 0; i < 300 * 300; i++) {
            // Every pixel that is not a wall must be red, so the fill has to reach all of them
            // despite the many pending spans.
            assertEquals(i % 2 == 1 && i / 300 % 2 == 1 ? BLACK : RED, grid.pixel(i % 300, i / 300), "pixel " + i);
        }
        grid.close();
    }

    @Test
    void textIsTypedInTheDialogAndDrawnWhereClicked() throws Exception {
        Host host = new Host();
        int[] blank = host.pixels();
        host.keys(KeyEvent.VK_T);
        // The callback puts "Hi" and size 30 into the dialog before OK is pressed.
        Thread answer = Host.answer("text input", "OK", dialog -> {
            host.canvas.dialogs.textField.setText("Hi");
            host.canvas.dialogs.sizeField.setText("30");
        });
        host.click(Host.X + 20, Host.Y + 20, 0);
        answer.join();
        int inked = 0;
        // This counts the black pixels in the 40-by-40 square from (20,20). More than 20 shows the
        // text was drawn where the click was.
        for (int y = 20; y < 60; y++) {
            for (int x = 20; x < 60; x++) {
                inked += host.pixel(x, y) == BLACK ? 1 : 0;
            }
        }
        assertTrue(inked > 20);
        assertTrue(host.ops().contains((int) ScriptRecorder.OP_TEXT));
        // An empty text draws nothing and records nothing.
        host.canvas.dialogs.textField.setText("");
        int ops = host.ops().size();
        // This answer thread is not joined; the only check is that the op count stays the same.
        Host.answer("text input", "OK");
        host.click(Host.X + 120, Host.Y + 120, 0);
        assertEquals(ops, host.ops().size());
        replaysTheSame(host);
        // The replayed text is one history record, as the drawn one.
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        assertArrayEquals(blank, host.pixels());
        host.close();
    }

    @Test
    void dropperTakesTheColourByRightClickCtrlClickAndTheDropperTool() throws Exception {
        Host host = new Host();
        red(host);
        host.keys(KeyEvent.VK_G);
        host.drag(0, 10, 10, 50, 50);
        color(host, 0, 0, 0);
        // A button-3 press with click count 1 on the red square picks red into the pen. The
        // picker's colorAt(0) then reads 255.
        host.mouse(MouseEvent.MOUSE_PRESSED, Host.X + 20, Host.Y + 20, InputEvent.BUTTON3_DOWN_MASK, 3, 1);
        assertEquals(RED, host.canvas.board.getToolSettings().color.getArgb());
        assertEquals(255, host.canvas.colorPicker.colorAt(0));
        // Ctrl with a button-1 press on (100,100), which is still white, picks white.
        host.mouse(MouseEvent.MOUSE_PRESSED, Host.X + 100, Host.Y + 100, InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 1, 1);
        assertEquals(0xFFFFFFFF, host.canvas.board.getToolSettings().color.getArgb());
        host.keys(KeyEvent.VK_I);
        host.click(Host.X + 30, Host.Y + 30, 0);
        assertEquals(RED, host.canvas.board.getToolSettings().color.getArgb());
        assertEquals(0, host.canvas.colorPicker.colorAt(1));
        host.close();
    }

    @Test
    void selectionsAddSubtractCancelReselectInvertAndClear() throws Exception {
        Host host = new Host();
        BitMask mask = host.canvas.board.getBitmap();
        // With the starting tool, a drag along y = 30 from x 0 to 100 leaves the black row that
        // later checks read.
        host.drag(0, 0, 30, 100, 30);
        host.keys(KeyEvent.VK_M);
        host.drag(0, 10, 10, 50, 50);
        assertTrue(mask.isSet(30, 30));
        assertFalse(mask.isSet(70, 30));
        assertNotNull(host.canvas.board.autoThread);
        // Shift adds the box from (60,10) to (90,50), and Alt then subtracts (20,20) to (40,40).
        // That leaves a frame around a hole, so (15,15) is set and (30,30) is not.
        host.drag(InputEvent.SHIFT_DOWN_MASK, 60, 10, 90, 50);
        assertTrue(mask.isSet(30, 30) && mask.isSet(70, 30));
        host.drag(InputEvent.ALT_DOWN_MASK, 20, 20, 40, 40);
        assertFalse(mask.isSet(30, 30));
        assertTrue(mask.isSet(15, 15));
        // F dragged along y = 45 paints only inside the selection. x 15 and 30 lie in the first
        // box's frame at that height, while x 5 and 55 lie outside both boxes.
        host.keys(KeyEvent.VK_F);
        host.drag(0, 0, 45, 100, 45);
        assertEquals(BLACK, host.pixel(15, 45));
        assertEquals(BLACK, host.pixel(30, 45));
        assertNotEquals(BLACK, host.pixel(5, 45));
        assertNotEquals(BLACK, host.pixel(55, 45));
        // Ctrl+D disables the mask. Ctrl+F then brings back the last selection, and Ctrl+G inverts
        // it, which swaps which of (15,15) and (30,30) is set.
        host.key(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK);
        assertFalse(mask.enabled);
        host.key(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        assertTrue(mask.isSet(15, 15) && !mask.isSet(30, 30));
        host.key(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK);
        assertTrue(mask.isSet(30, 30) && !mask.isSet(15, 15));
        host.key(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        host.keys(KeyEvent.VK_DELETE);
        assertNotEquals(BLACK, host.pixel(15, 30));
        assertEquals(BLACK, host.pixel(5, 30));
        assertEquals(BLACK, host.pixel(30, 30));
        host.keys(KeyEvent.VK_L);
        // L takes the drag's points as a polygon. The square from (100,100) to (200,200) holds
        // (150,150) but not (50,150).
        host.drag(0, 100, 100, 200, 100, 200, 200, 100, 200);
        assertTrue(mask.isSet(150, 150));
        assertFalse(mask.isSet(50, 150));
        host.keys(KeyEvent.VK_W);
        // W at (5,30) selects only the connected black run. The frame erased x 10 to 19, so x 0 to
        // 9 are selected but not x 30, nor (5,31) off the line.
        host.click(Host.X + 5, Host.Y + 30, 0);
        assertTrue(mask.isSet(0, 30) && mask.isSet(9, 30));
        assertFalse(mask.isSet(30, 30) || mask.isSet(5, 31));
        replaysTheSame(host);
        host.close();
    }

    @Test
    void copyMoveFlipsAndRotateTakeTheSelectionOrTheBoxDragged() throws Exception {
        Host host = new Host();
        red(host);
        host.keys(KeyEvent.VK_G);
        host.drag(0, 10, 10, 30, 20);
        host.keys(KeyEvent.VK_OPEN_BRACKET);
        // The first drag picks the box from (5,5) to (35,25), and the second moves a copy 50 to
        // the right. So (60,15) turns red while the original at (20,15) remains.
        host.drag(0, 5, 5, 35, 25);
        host.drag(0, 100, 100, 150, 100);
        assertEquals(RED, host.pixel(60, 15));
        assertEquals(RED, host.pixel(20, 15));
        host.keys(KeyEvent.VK_M);
        host.drag(0, 0, 0, 40, 30);
        host.keys(KeyEvent.VK_V);
        // With Ctrl held, only the vertical part of this (60,100) drag applies. The red lands at
        // (20,115) and leaves (20,15).
        host.drag(InputEvent.CTRL_DOWN_MASK, 20, 15, 80, 115);
        assertEquals(RED, host.pixel(20, 115));
        assertNotEquals(RED, host.pixel(20, 15));
        // The right arrow nudges by one pixel, so the red box's right edge moves from x 30 to 31.
        host.keys(KeyEvent.VK_RIGHT);
        assertEquals(RED, host.pixel(31, 115));
        host.key(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK);
        host.keys(KeyEvent.VK_PERIOD);
        // The period key flips the dragged box from top to bottom. (20,110) loses its red while
        // (20,120) stays red.
        host.drag(0, 0, 100, 60, 140);
        assertEquals(RED, host.pixel(20, 120));
        assertNotEquals(RED, host.pixel(20, 110));
        host.keys(KeyEvent.VK_SLASH);
        // With Ctrl the flip mirrors the whole 300-pixel width rather than the small box. The
        // copy's red at x 60 lands at 299 − 60 = 239.
        host.drag(InputEvent.CTRL_DOWN_MASK, 0, 0, 10, 10);
        assertEquals(RED, host.pixel(299 - 60, 15));
        host.keys(KeyEvent.VK_CLOSE_BRACKET);
        assertEquals(4, host.canvas.colorPicker.mode);
        // The bracket key gives picker mode 4, and this option sets angle 0 before the box from
        // (220,0) to (260,40) is turned.
        host.click(PX + 6, PY + 170, 0);
        assertEquals(0, host.canvas.colorPicker.angle);
        host.drag(0, 220, 0, 260, 40);
        assertEquals(RED, host.pixel(235, 30));
        assertNotEquals(RED, host.pixel(225, 15));
        replaysTheSame(host);
        host.close();
    }

    @Test
    void undoOfAMoveOrCopyPutsTheSelectionBackAsThePlayBackDoes() throws Exception {
        Host host = new Host();
        BitMask mask = host.canvas.board.getBitmap();
        host.keys(KeyEvent.VK_G);
        host.drag(0, 10, 10, 60, 60);
        host.keys(KeyEvent.VK_M);
        host.drag(0, 0, 0, 40, 40);
        host.keys(KeyEvent.VK_V);
        // V moves the selection by 100 in each direction. Undo must bring the mask back along with
        // the pixels, and redo must move it again.
        host.drag(0, 20, 20, 120, 120);
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        assertTrue(mask.isSet(20, 20) && !mask.isSet(120, 120));
        host.key(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
        assertTrue(mask.isSet(120, 120) && !mask.isSet(20, 20));
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        host.keys(KeyEvent.VK_OPEN_BRACKET);
        // The copy goes 200 down, and undo must again return the mask to (20,20).
        host.drag(0, 20, 20, 20, 220);
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        assertTrue(mask.isSet(20, 20) && !mask.isSet(20, 220));
        host.keys(KeyEvent.VK_DELETE);
        replaysTheSame(host);
        host.close();
    }
}
