/*
 * Works the panels around the picture through a fresh Host in each test: the colour picker and its
 * footer options, the brush dial and its customizing dialog, the mask colour slots, the layer rows
 * and bar, the undo, redo, zoom and scroll keys with the compact toolbox, and the banner's
 * dialogs. Each step is a click at an offset from ToolsTest's PX and PY, or from a rectangle a
 * panel exposes, followed by a check on tool state, pixels, recorded parameters or a replay.
 * Dialog answers are started before the click that opens the dialog and joined after it, since
 * that click blocks until the modal dialog closes.
 */
package app.paint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PanelsTest {
    /**
     * Taken from ToolsTest so that both address the panels from one origin.
     */
    static final int PX = ToolsTest.PX;
    static final int PY = ToolsTest.PY;

    static void tick(Container container, String label) {
        // Every checkbox with this label, at any depth, gets the event, not just the first. Only
        // its item listeners see the change, because dispatching an ItemEvent does not call
        // setState.
        for (Component c : container.getComponents()) {
            if (c instanceof Checkbox && ((Checkbox) c).getLabel().equals(label)) {
                c.dispatchEvent(new ItemEvent((Checkbox) c, ItemEvent.ITEM_STATE_CHANGED, c, ItemEvent.SELECTED));
            } else if (c instanceof Container) {
                tick((Container) c, label);
            }
        }
    }

    static List<String> labels(Container container) {
        // Collects label texts depth first, in component order.
        List<String> texts = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (c instanceof Label) {
                texts.add(((Label) c).getText());
            } else if (c instanceof Container) {
                texts.addAll(labels((Container) c));
            }
        }
        return texts;
    }

    @Test
    void thePickersValuesAndFooterOptionsBecomeThePens() throws Exception {
        Host host = new Host();
        BrushTip tip = host.canvas.board.getToolSettings();
        // Each click is checked at once, so a layout change fails at the first click that misses.
        host.click(PX + 8 + 52, PY + 20, 0);
        assertEquals(255, tip.color.getRed());
        host.click(PX + 8 + 27, PY + 14 + 90 + 5, 0);
        assertEquals(130, tip.alphas[0]);
        host.click(PX + 65 + 5, PY + 126 + 13, 0);
        assertEquals(48, tip.density);
        // This one click changes colorAt(4) to 50 and the pen's red to 128, so both are checked.
        host.click(PX + 210 - 110 + 50, PY + 6 + 50, 0);
        assertEquals(50, host.canvas.colorPicker.colorAt(4));
        assertEquals(128, tip.color.getRed());
        // The footer spot PX + 20, PY + 180 sets a different option in each picker mode:
        // anti-alias here, water and increment together with the click at PX + 105 after VK_B, and
        // airWater after VK_A.
        host.click(PX + 20, PY + 180, 0);
        assertEquals(1, tip.getAntiAlias());
        host.click(PX + 100, PY + 165, 0);
        assertEquals(1, tip.getPaintMode());
        // VK_B puts the picker in mode 6, VK_E in mode 3 and the closing bracket in mode 4.
        host.keys(KeyEvent.VK_B);
        assertEquals(6, host.canvas.colorPicker.mode);
        host.click(PX + 20, PY + 180, 0);
        host.click(PX + 105, PY + 180, 0);
        assertEquals(1, tip.getWater());
        assertEquals(0, tip.getIncrement());
        host.keys(KeyEvent.VK_E);
        assertEquals(3, host.canvas.colorPicker.mode);
        host.click(PX + 110, PY + 172, 0);
        assertEquals(1, tip.getEraseMode());
        host.keys(KeyEvent.VK_A);
        host.click(PX + 20, PY + 180, 0);
        assertEquals(1, tip.getAirWater());
        // The stroke records the pen. param reads the last bytes written for each parameter op,
        // and they must match the values set above, such as 128 for the colour byte at offset 1
        // and 48 for density.
        host.drag(0, 10, 10, 100, 10);
        assertEquals(128, host.param(ScriptRecorder.OP_PARAM_COLOR, 1));
        assertEquals(48, host.param(ScriptRecorder.OP_PARAM_DENSE, 0));
        assertEquals(1, host.param(ScriptRecorder.OP_PARAM_MODE, 0));
        assertEquals(1, host.param(ScriptRecorder.OP_PARAM_WATER, 0));
        assertEquals(0, host.param(ScriptRecorder.OP_PARAM_INCREMENT, 0));
        assertEquals(1, host.param(ScriptRecorder.OP_PARAM_ANTI, 0));
        assertEquals(1, host.param(ScriptRecorder.OP_PARAM_EMODE, 0));
        assertEquals(1, host.param(ScriptRecorder.OP_PARAM_AIRWATER, 0));
        // With the rotate tool's footer shown, the colour tracks still take clicks.
        host.keys(KeyEvent.VK_CLOSE_BRACKET);
        assertEquals(4, host.canvas.colorPicker.mode);
        // In mode 4 this click lands on the track for colorAt(0), which takes 130.
        host.click(PX + 8 + 27, PY + 20, 0);
        assertEquals(130, host.canvas.colorPicker.colorAt(0));
        host.close();
    }

    @Test
    void theBrushDialTakesSizeAndAngleAndCustomBrushes() throws Exception {
        Host host = new Host();
        BrushTip tip = host.canvas.board.getToolSettings();
        AngleDial dial = host.canvas.board.getAngleDial();
        host.keys(KeyEvent.VK_B);
        // Plus takes the width to 13, and minus with shift held sets the height to 8; reset then
        // returns the width to 1, and a click into the dial sets it to 10.
        host.click(dial.plusButton.x + 4, dial.plusButton.y + 4, 0);
        assertEquals(13, tip.getWidth());
        host.click(dial.minusButton.x + 4, dial.minusButton.y + 4, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(8, tip.getHeight());
        // A click 30 pixels into the slider sets the angle to 45.
        host.click(dial.sliderBounds.x + 30, dial.sliderBounds.y + 5, 0);
        assertEquals(45, tip.getAngle());
        host.click(dial.resetButton.x + 4, dial.resetButton.y + 4, 0);
        assertEquals(1, tip.getWidth());
        host.click(dial.dialBounds.x + 20 + 8, dial.dialBounds.y + 20, 0);
        assertEquals(10, tip.getWidth());
        // The answer thread starts first because the click on infoBounds opens the modal
        // customizing dialog and does not return until it closes. Ticking No.2 and setting the
        // spacing field to 3 before OK gives a masked tip from brushImages[2] with interval 3.
        Thread answer = Host.answer("Brushes Customizing", "OK", dialog -> {
            tick(dialog, "No.2");
            host.canvas.dialogs.spacingField.setText("3");
        });
        host.click(dial.infoBounds.x + 5, dial.infoBounds.y + 5, 0);
        answer.join();
        assertTrue(tip.hasMask);
        assertSame(host.applet.brushImages[2], tip.source);
        assertEquals(3, tip.getInterval());
        host.keys(KeyEvent.VK_P, KeyEvent.VK_G);
        // A pen change renders the pen's own round tip, as the dial shows it.
        assertFalse(tip.hasMask);
        host.drag(0, 5, 5, 20, 30);
        // The second dialog is closed with the button labelled messages.strings[51]; afterwards
        // the tip covers 10, 10 fully and 30, 10 not at all.
        Host.answer("Brushes Customizing", host.canvas.messages.strings[51]);
        host.click(dial.infoBounds.x + 5, dial.infoBounds.y + 5, 0);
        assertEquals(255, tip.getCoverage(10, 10));
        assertEquals(0, tip.getCoverage(30, 10));
        host.close();
    }

    @Test
    void checkedMaskSlotColoursAreKeptFromPaintingOrAloneTakeIt() throws Exception {
        Host host = new Host();
        ColorSlotPanel slots = host.canvas.board.getMaskTool();
        // After an area is painted and slot 0 selected, a right press on the picture at 10, 10
        // checks the slot with the colour under it, stored without alpha as 0xFF0000.
        ToolsTest.red(host);
        host.keys(KeyEvent.VK_G);
        host.drag(0, 0, 0, 50, 50);
        host.click(slots.slotRects[0].x + 5, slots.slotRects[0].y + 5, 0);
        assertEquals(0, slots.getSelectedSlot());
        // This goes through mouse, not click, so only a press with button 3 and its mask is sent,
        // with no release.
        host.mouse(MouseEvent.MOUSE_PRESSED, Host.X + 10, Host.Y + 10, InputEvent.BUTTON3_DOWN_MASK, 3, 1);
        assertTrue(slots.isSlotChecked(0));
        assertEquals(0xFF0000, slots.getSlotRgb(0));
        ToolsTest.color(host, 0, 0, 0);
        // With toggle state 0 the checked colour is kept from paint: the black stroke leaves 30,
        // 30 red and paints 70, 70.
        host.drag(0, 25, 25, 100, 100);
        assertEquals(ToolsTest.RED, host.pixel(30, 30));
        assertEquals(ToolsTest.BLACK, host.pixel(70, 70));
        // Toggle state 1 reverses this: the green stroke reaches only the red at 30, 30, and 70,
        // 70 stays black.
        host.click(slots.toggleArea.x + 5, slots.toggleArea.y + 5, 0);
        assertEquals(1, slots.getToggleState());
        ToolsTest.color(host, 0, 255, 0);
        host.drag(0, 0, 0, 100, 100);
        assertEquals(0xFF00FF00, host.pixel(30, 30));
        assertEquals(ToolsTest.BLACK, host.pixel(70, 70));
        // The mask setting must be recorded, and a replay must give the same picture.
        assertTrue(host.ops().contains((int) ScriptRecorder.OP_PARAM_MASK));
        ToolsTest.replaysTheSame(host);
        host.close();
    }

    @Test
    void layersAreInsertedSelectedHiddenBlendedMovedJoinedCopiedAndDeleted() throws Exception {
        Host host = new Host();
        LayerStack layers = host.canvas.board.getLayers();
        ColorPanel bar = layers.toolbar;
        ToolsTest.red(host);
        host.keys(KeyEvent.VK_G);
        host.drag(0, 0, 0, 50, 50);
        // The row at index 0 is read again after the insert rather than reused.
        ToolPanel row = (ToolPanel) layers.layers.elementAt(0);
        host.click(row.insertRect.x + 5, row.insertRect.y + 5, 0);
        assertEquals(2, layers.layerCount);
        row = (ToolPanel) layers.layers.elementAt(0);
        // A click in the row's body selects layer 0, whose blue then shows in the composite at 30,
        // 30.
        host.click(row.bounds.x + 45, row.bounds.y + 30, 0);
        assertEquals(0, layers.selected);
        ToolsTest.color(host, 0, 0, 255);
        host.drag(0, 25, 25, 75, 75);
        assertEquals(0xFF0000FF, layers.getComposite().getPixel(30, 30));
        // The eye hides layer 0, so the red below shows; the second click shows it again. The
        // anime rect likewise turns guided off and then back on.
        host.click(row.eyeRect.x + 5, row.eyeRect.y + 5, 0);
        assertEquals(ToolsTest.RED, layers.getComposite().getPixel(30, 30));
        host.click(row.eyeRect.x + 5, row.eyeRect.y + 5, 0);
        host.click(row.animeRect.x + 5, row.animeRect.y + 12, 0);
        assertFalse(row.guided);
        host.click(row.animeRect.x + 5, row.animeRect.y + 12, 0);
        // A click 40 pixels into modeRect sets blend mode 1; the check rect opens the Mode dialog,
        // where ADD gives mode 6.
        host.click(row.modeRect.x + 40, row.modeRect.y + 5, 0);
        assertEquals(1, row.getBlendMode());
        Thread answer = Host.answer("Mode", "OK", dialog -> tick(dialog, "ADD"));
        host.click(row.checkRect.x + 3, row.checkRect.y + 3, 0);
        answer.join();
        assertEquals(6, row.getBlendMode());
        // ADD sums the channels: red 0xFF0000 plus blue 0x0000FF gives 0xFF00FF at full alpha.
        assertEquals(0xFFFF00FF, layers.getComposite().getPixel(30, 30));
        host.click(row.toggleRect.x + 5, row.toggleRect.y + 5, 0);
        assertEquals(1, layers.selectedToggleState());
        // Dragging 15 pixels down the bar's gradient, from y + 10 to y + 25, sets the row's
        // opacity to 0.5. Raw mouse calls are used because drag would add X and Y.
        host.mouse(MouseEvent.MOUSE_PRESSED, bar.gradientRect.x + 5, bar.gradientRect.y + 10, InputEvent.BUTTON1_DOWN_MASK, 1, 1);
        host.mouse(MouseEvent.MOUSE_DRAGGED, bar.gradientRect.x + 5, bar.gradientRect.y + 25, InputEvent.BUTTON1_DOWN_MASK, 0, 0);
        host.mouse(MouseEvent.MOUSE_RELEASED, bar.gradientRect.x + 5, bar.gradientRect.y + 25, 0, 1, 1);
        assertEquals(0.5f, row.opacity, 0.001);
        // secondButton moves the selected row to index 1, and the same row object is found there.
        host.click(bar.secondButton.x + 5, bar.secondButton.y + 5, 0);
        assertEquals(1, layers.selected);
        assertSame(row, layers.layers.elementAt(1));
        // Undone and redone, the move leaves the moved layer selected in its new place.
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        assertSame(row, layers.layers.elementAt(0));
        host.key(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
        assertEquals(1, layers.selected);
        assertSame(row, layers.layers.elementAt(1));
        // firstButton selects layer 0 again.
        host.click(bar.firstButton.x + 5, bar.firstButton.y + 5, 0);
        assertEquals(0, layers.selected);
        // Each click on secondLabelRect adds a layer and each click on firstLabelRect removes one:
        // 2 becomes 3, then 2, then 5 after three more clicks, so four deletes of the top row
        // leave 1.
        host.click(bar.secondLabelRect.x + 5, bar.secondLabelRect.y + 5, 0);
        assertEquals(3, layers.layerCount);
        host.click(bar.firstLabelRect.x + 5, bar.firstLabelRect.y + 5, 0);
        assertEquals(2, layers.layerCount);
        for (int i = 0; i < 3; i++) {
            host.click(bar.secondLabelRect.x + 5, bar.secondLabelRect.y + 5, 0);
        }
        assertFalse(layers.allVisible);
        // The handles scroll the row list down by one and back.
        host.click(layers.bottomHandle.x + 5, layers.bottomHandle.y + 5, 0);
        assertEquals(1, layers.scrollOffset);
        host.click(layers.topHandle.x + 5, layers.topHandle.y + 5, 0);
        assertEquals(0, layers.scrollOffset);
        for (int i = 0; i < 4; i++) {
            ToolPanel top = (ToolPanel) layers.layers.elementAt(0);
            host.click(top.deleteRect.x + 5, top.deleteRect.y + 5, 0);
        }
        assertEquals(1, layers.layerCount);
        // An insert on a row after the selected one keeps the selection on its layer.
        row = (ToolPanel) layers.layers.elementAt(0);
        // An insert on the single row, then a select of row 0, then an insert on row 1, which
        // comes after the selected one.
        host.click(row.insertRect.x + 5, row.insertRect.y + 5, 0);
        row = (ToolPanel) layers.layers.elementAt(0);
        host.click(row.bounds.x + 45, row.bounds.y + 30, 0);
        ToolPanel next = (ToolPanel) layers.layers.elementAt(1);
        host.click(next.insertRect.x + 5, next.insertRect.y + 5, 0);
        assertEquals(3, layers.layerCount);
        assertSame(row, layers.layers.elementAt(layers.selected));
        // Every opcode from OP_LAYER_SELECT to OP_LAYER_COPY must appear, so this loop relies on
        // them being consecutive byte values.
        List<Integer> ops = host.ops();
        for (byte op = ScriptRecorder.OP_LAYER_SELECT; op <= ScriptRecorder.OP_LAYER_COPY; op++) {
            assertTrue(ops.contains((int) op), "op " + op);
        }
        // The composite is copied before the replay and compared with the one read again through
        // getLayers after it.
        int[] composite = layers.getComposite().pixels.clone();
        host.replay();
        assertArrayEquals(composite, host.canvas.board.getLayers().getComposite().pixels);
        host.close();
    }

    @Test
    void undoRedoZoomScrollAndTheCompactToolbox() throws Exception {
        Host host = new Host();
        host.drag(0, 10, 10, 100, 10);
        host.drag(0, 10, 20, 100, 20);
        // opCount counts recorded operations: two lines, one fewer after an undo, and the same
        // count again after both redos.
        int ops = host.canvas.engine.opCount;
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        // An undone or unpainted pixel of the selected layer reads 0xFFFFFF, with no alpha bits,
        // while painted ones compare equal to ToolsTest.BLACK.
        assertEquals(0xFFFFFF, host.pixel(50, 20));
        assertEquals(ToolsTest.BLACK, host.pixel(50, 10));
        assertEquals(ops - 1, host.canvas.engine.opCount);
        // Ctrl+U undoes as Ctrl+Z does and takes back the first line; Ctrl+Y and Ctrl+R each redo
        // one.
        host.key(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK);
        assertEquals(0xFFFFFF, host.pixel(50, 10));
        host.key(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
        host.key(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK);
        assertEquals(ToolsTest.BLACK, host.pixel(50, 20));
        assertEquals(ops, host.canvas.engine.opCount);
        // Ctrl+L sets zoom 2, and Ctrl+S and Ctrl+A leave it there; the key 4 gives zoom 4, at
        // which the view is 80 picture pixels wide.
        host.key(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK);
        assertEquals(2, host.canvas.board.zoom);
        host.key(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
        host.key(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        assertEquals(2, host.canvas.board.zoom);
        host.keys(KeyEvent.VK_4);
        assertEquals(4, host.canvas.board.zoom);
        assertEquals(80, host.canvas.viewRect.width);
        ScrollBars bars = host.canvas.scrollBars;
        // The thumb is pressed and dragged 80 pixels with no release, which must move the view
        // right.
        host.mouse(MouseEvent.MOUSE_PRESSED, bars.horizontalThumb.x + 2, bars.horizontalThumb.y + 2, InputEvent.BUTTON1_DOWN_MASK, 1, 1);
        host.mouse(MouseEvent.MOUSE_DRAGGED, bars.horizontalThumb.x + 82, bars.horizontalThumb.y + 2, InputEvent.BUTTON1_DOWN_MASK, 0, 0);
        assertTrue(host.canvas.viewRect.x > 0);
        // Space is sent straight to the canvas on this thread and is never released, so the drag
        // that follows pans: 20 screen pixels at zoom 4 move the view back by 5 picture pixels.
        host.canvas.dispatchEvent(new KeyEvent(host.canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
        int x = host.canvas.viewRect.x;
        host.drag(0, 40, 40, 60, 40);
        assertEquals(x - 5, host.canvas.viewRect.x);
        // Ctrl+0 sets zoom 0 and Ctrl+X turns on the compact toolbox, where a click at 90, 76
        // selects tool 0 and a click at 10, 60 turns compact off again.
        host.key(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK);
        assertEquals(0, host.canvas.board.zoom);
        host.key(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
        assertTrue(host.canvas.compact);
        host.click(90, 67 + 9, 0);
        assertEquals(0, host.canvas.toolBox.selected);
        host.click(10, 60, 0);
        assertFalse(host.canvas.compact);
        host.close();
    }

    @Test
    void theBannerShowsTheShortcutsAndTheStatisticsOfTheWork() throws Exception {
        // The Japanese messages are used, and the About dialog's labels are checked against them.
        Host host = new Host("language", "ja");
        // A press on the picture below the HELP figure draws.
        assertEquals(-1, host.canvas.banner.hitTest(new Point(Host.X + 290, Host.Y + 2)));
        host.drag(0, 280, 2, 299, 2);
        assertEquals(ToolsTest.BLACK, host.pixel(290, 2));
        // The stroke is undone, so the statistics count one stroke and one undo.
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        // No button is pressed in the help dialog; the helper disposes it, which lets the banner
        // click return.
        Thread help = new Thread(() -> {
            try {
                Host.waitFor("Short cut keys").dispose();
            } catch (InterruptedException e) {
            }
        });
        help.start();
        host.click(430, 30, 0);
        help.join();
        // The About dialog's labels are gathered before it is disposed; each item shows as
        // name:count, so undo, free curve and pencil each read 1.
        List<String> shown = new ArrayList<>();
        Thread about = new Thread(() -> {
            try {
                Dialog dialog = Host.waitFor("About this work...");
                shown.addAll(labels(dialog));
                dialog.dispose();
            } catch (InterruptedException e) {
            }
        });
        about.start();
        host.click(100, 20, 0);
        about.join();
        assertTrue(shown.contains("アンドゥ:1"), shown.toString());
        assertTrue(shown.contains("自由曲線:1"), shown.toString());
        assertTrue(shown.contains("鉛筆:1"), shown.toString());
        host.close();
    }
}
