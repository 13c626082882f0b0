/*
 * Checks the applet's start. The laid-out panels must all fit in 677 by 550 without overlapping. A
 * brush image missing from the jar must be read from the Host's base URL, while one found nowhere
 * stays blank. With popup 1 and language ja, the canvas must open inside the popup frame with
 * Japanese tool labels.
 */
package app.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void everyPanelIsInsideTheAppletAndNoneOverlapsAnother() throws Exception {
        Host host = new Host();
        PaintApplet c = host.canvas;
        LayerStack layers = c.board.getLayers();
        ScrollBars bars = c.scrollBars;
        List<Rectangle> panels = new ArrayList<>();
        // The banner's width comes from its image rather than from bounds.width, so only the drawn
        // part is tested.
        panels.add(new Rectangle(c.banner.bounds.x, c.banner.bounds.y, c.banner.image.getWidth(null), c.banner.bounds.height));
        panels.add(c.grip.bounds);
        panels.add(c.toolBox.bounds);
        panels.add(c.brushBox.bounds);
        panels.add(c.animationBar.bounds);
        panels.add(PaintApplet.VIEW);
        panels.add(bars.verticalTrack);
        panels.add(bars.horizontalTrack);
        panels.add(c.colorPicker.bounds);
        panels.add(c.board.getAngleDial().bounds);
        panels.add(c.board.getMaskTool().bounds);
        Rectangle row = ((ToolPanel) layers.layers.elementAt(0)).bounds;
        // The layer panel counts as its toolbar joined with the first row at twice that row's
        // width.
        panels.add(layers.toolbar.bounds.union(new Rectangle(row.x, row.y, 2 * row.width, row.height)));
        for (int i = 0; i < panels.size(); i++) {
            // Each panel must lie wholly inside the applet area and intersect no other. Each pair
            // is compared once (j > i), so 12 panels give 66 checks.
            assertTrue(new Rectangle(0, 0, 677, 550).contains(panels.get(i)), "panel " + i + " " + panels.get(i));
            for (int j = i + 1; j < panels.size(); j++) {
                assertFalse(panels.get(i).intersects(panels.get(j)), "panels " + i + " and " + j);
            }
        }
        assertTrue(c.isShowing());
        host.close();
    }

    @Test
    void aBrushNotInTheJarIsTakenFromTheBrushPathAndOneNowhereIsLeftBlank() throws Exception {
        Path dir = Files.createTempDirectory("brushes");
        BufferedImage brush = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        brush.setRGB(0, 0, 0xFF112233);
        // Only brush5.png is written, into a temporary folder that serves as the Host's base URL.
        ImageIO.write(brush, "png", dir.resolve("brush5.png").toFile());
        Host host = new Host(dir.toUri().toURL(), "allbrushes", "7");
        // Brush 5 has the file's first pixel. Brush 6 has no file anywhere, so its first pixel is
        // 0, yet the canvas still shows.
        assertEquals(0xFF112233, host.applet.brushPixels[5][0]);
        assertEquals(0, host.applet.brushPixels[6][0]);
        assertTrue(host.canvas.isShowing());
        host.close();
    }

    @Test
    void withoutPopupZeroTheCanvasOpensInThePopupFrame() throws Exception {
        Host host = new Host("popup", "1", "language", "ja");
        assertTrue(host.applet.popupFrame.isShowing());
        assertSame(host.applet.popupFrame, host.canvas.getParent());
        assertEquals("セーブ", host.canvas.toolBox.labels[ToolBox.SAVE]);
        host.close();
    }
}
