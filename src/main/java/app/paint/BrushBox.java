/*
 * A ToolBox whose cells are pens; setBrush only forwards to setTool, so pen cells are highlighted
 * and hit-tested exactly as tool cells are.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;

/**
 * The pen box: cells 0..10 are the pens of DialogManager.toolNames[n] (Pencil .. Blur), the
 * BrushTip entry each one selects.
 */
public class BrushBox extends ToolBox {

    public BrushBox(Component component, String[] labels, int columns, int w, int h, Color lightColor, Color darkColor, Color borderColor) {
        super(component, labels, columns, w, h, lightColor, darkColor, borderColor);
    }

    public void setBrush(int i) {
        setTool(i);
    }
}
