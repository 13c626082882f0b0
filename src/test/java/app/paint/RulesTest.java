/*
 * Checks small rules, each on a fresh Host or on direct calls: long strokes, hidden layers and
 * mask slots through a replay, tip coverage and size, selection bounds, a box moved to the corner,
 * ants drawn into a buffer, the hue grid, erase-mode recording after resetLoad, and the PNG
 * decoder on hand-built files. The PNG helpers write a file of one row and two pixels with a
 * chosen colour type and depth, so each decoder branch can be fed raw row bytes.
 */
package app.paint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

/**
 * Rules that replay, the brush tip, selections, the picker, the mask slots and the PNG decoder
 * rest on.
 */
class RulesTest {
    @Test
    void aStrokeOf128PointsReplaysToTheSameEndPoint() throws Exception {
        Host host = new Host();
        // 129 points from x 10 to 138 at y 50 make a stroke of 128 steps; the last pixel, 138, 50,
        // must be painted and the replay must be identical.
        int[] points = new int[2 * 129];
        for (int i = 0; i <= 128; i++) {
            points[2 * i] = 10 + i;
            points[2 * i + 1] = 50;
        }
        host.drag(0, points);
        assertEquals(ToolsTest.BLACK, host.pixel(138, 50));
        int[] drawn = host.pixels();
        host.replay();
        assertArrayEquals(drawn, host.pixels());
        host.close();
    }

    @Test
    void aHiddenLayerStaysHiddenInTheReplay() throws Exception {
        Host host = new Host();
        ToolPanel row = (ToolPanel) host.canvas.board.getLayers().layers.elementAt(0);
        host.drag(0, 10, 10, 100, 10);
        // The eye click hides layer 0; after the replay the row is inactive again, and the
        // composite at 50, 10 is opaque white despite the line.
        host.click(row.eyeRect.x + 5, row.eyeRect.y + 5, 0);
        assertFalse(row.active);
        host.replay();
        assertFalse(((ToolPanel) host.canvas.board.getLayers().layers.elementAt(0)).active);
        assertEquals(0xFFFFFFFF, host.canvas.board.getLayers().getComposite().getPixel(50, 10));
        host.close();
    }

    @Test
    void aTipOneWideAndTwoHighCoversBothPixels() throws Exception {
        Host host = new Host();
        BrushTip tip = host.canvas.board.getToolSettings();
        // render takes width, height and angle, so a 1 by 2 tip must fully cover its second row at
        // 0, 1.
        tip.render(1, 2, 0);
        assertEquals(255, tip.getCoverage(0, 1));
        host.close();
    }

    @Test
    void aSelectionMovedPastTheTopKeepsItsBoundsOnThePicture() throws Exception {
        Host host = new Host();
        host.keys(KeyEvent.VK_M);
        // A selection from 10, 5 to 30, 15 moved up by 10 would start at y -5, but its bounds stop
        // at 0.
        host.drag(0, 10, 5, 30, 15);
        host.keys(KeyEvent.VK_V);
        host.drag(0, 20, 10, 20, 0);
        assertEquals(0, host.canvas.board.getBitmap().getBounds().y);
        host.close();
    }

    @Test
    void aBoxDraggedToThePicturesCornerFlipsUpToTheEdge() throws Exception {
        Host host = new Host();
        ToolsTest.red(host);
        host.keys(KeyEvent.VK_G);
        // The red box covers 280, 290 to 299, 299; the drag after VK_PERIOD, from 250, 250 past
        // the last pixel to 300, 300, must leave red at 285, 255 and white at 285, 295.
        host.drag(0, 280, 290, 299, 299);
        host.keys(KeyEvent.VK_PERIOD);
        host.drag(0, 250, 250, 300, 300);
        assertEquals(ToolsTest.RED, host.pixel(285, 255));
        assertEquals(0xFFFFFF, host.pixel(285, 295));
        host.close();
    }

    @Test
    void marchingAntsDrawnIntoABufferNeedNoRunningThread() throws Exception {
        Host host = new Host();
        PaintCanvas board = host.canvas.board;
        // A rectangle selection is applied and enabled, then the ants are painted with a null
        // Graphics into an ImageBuffer, and its corner at 10, 10 must come out opaque white.
        board.getBitmap().applyRectangle(new Rectangle(10, 10, 20, 20), 0);
        board.getBitmap().enable();
        ImageBuffer buffer = new ImageBuffer(300, 300);
        board.paintMarchingAnts(null, buffer, new Rectangle(0, 0, 300, 300), 2, 1, 0, 0);
        assertEquals(0xFFFFFFFF, buffer.getPixel(10, 10));
        host.close();
    }

    @Test
    void aSoftCircleFillKeepsTheTipsSize() throws Exception {
        Host host = new Host();
        BrushTip tip = host.canvas.board.getToolSettings();
        // The tip is set to 10 by 4 at 45 degrees with anti-alias and the toolbars are redrawn;
        // the drag after VK_H must leave it 10 by 4.
        tip.render(10, 4, 45);
        tip.setAntiAlias(1);
        host.canvas.drawToolbars();
        host.keys(KeyEvent.VK_H);
        host.drag(0, 50, 50, 100, 90);
        assertEquals(10, tip.getWidth());
        assertEquals(4, tip.getHeight());
        host.close();
    }

    @Test
    void theHueGridIsDrawnInsideThePickersImage() throws Exception {
        Host host = new Host();
        ColorPicker picker = host.canvas.colorPicker;
        int[] pixel = new int[1];
        // backBuffer starts at the picker's bounds, so hueArea is made relative to them; 50 rows
        // into the grid, the first column must be hue 0 at saturation 0.5 and full brightness.
        new PixelGrabber(picker.backBuffer, picker.hueArea.x - picker.bounds.x, picker.hueArea.y - picker.bounds.y + 50, 1, 1, pixel, 0, 1).grabPixels();
        assertEquals(java.awt.Color.HSBtoRGB(0, 0.5f, 1), pixel[0]);
        host.close();
    }

    @Test
    void aReplayStartsWithEveryMaskSlotEmpty() throws Exception {
        Host host = new Host();
        ColorSlotPanel slots = host.canvas.board.getMaskTool();
        // Three slots are given red; the replay must leave all five empty and unchecked, with none
        // counted and no slot selected.
        for (int i = 0; i < 3; i++) {
            slots.setSelectedSlot(i);
            slots.setSlotColor(255, 0, 0);
        }
        host.replay();
        for (int i = 0; i < 5; i++) {
            assertFalse(slots.isSlotChecked(i));
            assertEquals(0, slots.getSlotRgb(i));
        }
        assertEquals(0, slots.getCheckedCount());
        assertEquals(-1, slots.getSelectedSlot());
        host.close();
    }

    @Test
    void afterResetLoadTheEraseModeIsWrittenAgain() throws Exception {
        Host host = new Host();
        // resetLoad between the two strokes makes the second write the erase mode again, for two
        // OP_PARAM_EMODE ops in all.
        host.drag(0, 10, 10, 20, 10);
        host.canvas.engine.resetLoad();
        host.drag(0, 10, 20, 20, 20);
        assertEquals(2, Collections.frequency(host.ops(), (int) ScriptRecorder.OP_PARAM_EMODE));
        host.close();
    }

    /**
     * A PNG of one row of two pixels.
     */
    static byte[] png(int colorType, int depth, int... row) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The PNG signature comes first, then IHDR with width 2, height 1, the depth and colour
        // type, and zero compression, filter and interlace; the row bytes must already fit the
        // depth and type.
        data.writeLong(0x89504e470d0a1a0aL);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        new DataOutputStream(header).writeInt(2);
        new DataOutputStream(header).writeInt(1);
        header.write(new byte[] {(byte) depth, (byte) colorType, 0, 0, 0});
        chunk(data, "IHDR", header.toByteArray());
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
        // Each row starts with its filter type byte, 0 for none, ahead of the given bytes, and all
        // of it is deflated into one IDAT.
        deflate.write(0);
        for (int b : row) {
            deflate.write(b);
        }
        deflate.close();
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] body) throws Exception {
        // The CRC covers the type and the body but not the length, as PNG requires.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    static int[] decode(byte[] png) throws Exception {
        return new PngDecoder().decode(new ByteArrayInputStream(png));
    }

    @Test
    void pngDecoderGivesOneArgbPixelEachAtEveryDepth() throws Exception {
        // At depth 1, 0x40 holds the bits 0 and 1, black then white; at depth 2, 0xC0 holds 3 then
        // 0; at depth 4, 0x1F holds 1 and 15, scaled by 17 to 0x11 and 0xFF.
        assertArrayEquals(new int[] {0xFF000000, 0xFFFFFFFF}, decode(png(0, 1, 0x40)));
        assertArrayEquals(new int[] {0xFFFFFFFF, 0xFF000000}, decode(png(0, 2, 0xC0)));
        assertArrayEquals(new int[] {0xFF111111, 0xFFFFFFFF}, decode(png(0, 4, 0x1F)));
        // 16-bit samples keep only their high byte: 0x12 of 0x1234 for red and 0x56 of 0x5678 for
        // blue. Grey with alpha takes its second sample as alpha, so 0x20, 0x10 becomes
        // 0x10202020.
        assertArrayEquals(new int[] {0xFF120000, 0xFF000056}, decode(png(2, 16, 0x12, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 0x56, 0x78)));
        assertArrayEquals(new int[] {0xFF808080, 0x10202020}, decode(png(4, 8, 0x80, 0xFF, 0x20, 0x10)));
        assertArrayEquals(new int[] {0x40808080, 0xFF202020}, decode(png(4, 16, 0x80, 0, 0x40, 0, 0x20, 0, 0xFF, 0)));
        assertArrayEquals(new int[] {0xFF120000, 0x7F000056}, decode(png(6, 16, 0x12, 0, 0, 0, 0, 0, 0xFF, 0, 0, 0, 0, 0, 0x56, 0, 0x7F, 0)));
        // For 16-bit grey, only the count of two pixels is checked.
        assertTrue(decode(png(0, 16, 0x12, 0x34, 0x56, 0x78)).length == 2);
        // An interlaced picture comes out row by row, like a plain one.
        BufferedImage image = new BufferedImage(10, 7, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 70; i++) {
            // Each pixel gets its own value, i times 0x030507, so a pixel placed from the wrong
            // pass would show.
            image.setRGB(i % 10, i / 10, i * 0x030507);
        }
        ByteArrayOutputStream interlaced = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        ImageOutputStream output = ImageIO.createImageOutputStream(interlaced);
        writer.setOutput(output);
        writer.write(null, new IIOImage(image, null, null), param);
        output.close();
        assertEquals(1, interlaced.toByteArray()[28]);
        // getRGB gives opaque ARGB, the same form the decoder returns.
        assertArrayEquals(image.getRGB(0, 0, 10, 7, null, 0, 10), decode(interlaced.toByteArray()));
    }
}
