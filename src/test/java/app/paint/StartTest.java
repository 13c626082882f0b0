package app.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void everyPanelIsInsideTheAppletAndNoneOverlapsAnother() throws Exception {
        Host host = new Host();
        PaintApplet c = host.canvas;
        LayerStack layers = c.board.getLayers();
        ScrollBars bars = c.scrollBars;
        List<Rectangle> panels = new ArrayList<>();
        panels.add(new Rectangle(c.banner.bounds.x, c.banner.bounds.y, c.banner.image.getWidth(null), c.banner.bounds.height));
        panels.add(c.grip.bounds);
        panels.add(c.toolBox.bounds);
        panels.add(c.brushBox.bounds);
        panels.add(c.animationBar.bounds);
        panels.add(PaintApplet.VIEW);
        panels.add(bars.verticalTrack);
        panels.add(bars.horizontalTrack);
        panels.add(c.toolPanel.bounds);
        panels.add(c.board.getToolbar().bounds);
        panels.add(c.board.getMaskTool().bounds);
        Rectangle row = ((ToolPanel) layers.layers.elementAt(0)).bounds;
        panels.add(layers.toolbar.bounds.union(new Rectangle(row.x, row.y, 2 * row.width, row.height)));
        for (int i = 0; i < panels.size(); i++) {
            assertTrue(new Rectangle(0, 0, 677, 550).contains(panels.get(i)), "panel " + i + " " + panels.get(i));
            for (int j = i + 1; j < panels.size(); j++) {
                assertFalse(panels.get(i).intersects(panels.get(j)), "panels " + i + " and " + j);
            }
        }
        assertTrue(c.isShowing());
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
