/*
 * Draws a grid of cells into its own offscreen image and maps clicks to cells. The constructor
 * sizes the image for every row. layout then places the grid at a screen position and gives each
 * cell a screen rectangle, which hitTest searches and render draws. layout must run before hitTest
 * or render, because until then every cell is null and bounds is empty. setTool changes the
 * pressed cell and redraws the image at once.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A grid of labelled cells, filled row by row, of which one is selected and drawn pressed. As the
 * tool box its cells are 0..17 (DialogManager.commandNames[n][5..22], Freehand .. Dropper) and the
 * save cell, SAVE. There is no art for the cells, so each shows its name.
 */
public class ToolBox extends OffscreenCanvas {
    /**
     * Index of the save cell, the nineteenth label.
     */
    static final int SAVE = 18;
    String[] labels;
    Rectangle[] cells;
    /**
     * Index of the pressed cell. A value that matches no cell leaves every cell raised.
     */
    int selected;
    int cellWidth;

    /**
     * cellWidth and cellHeight are one cell's width and height; the image holds columnCount of them
     * side by side.
     */
    public ToolBox(Component component, String[] labels, int columns, int w, int h, Color lightColor, Color darkColor, Color borderColor) {
        this.labels = labels;
        this.columnCount = columns;
        // Rows round up: 19 labels in 2 columns give 10 rows, and the last row holds one cell.
        this.rowCount = (labels.length + columns - 1) / columns;
        this.cellWidth = w;
        this.cellHeight = h;
        this.bounds = new Rectangle();
        this.cells = new Rectangle[labels.length];
        this.image = component.createImage(w * columns, h * this.rowCount);
        this.graphics = this.image.getGraphics();
        this.lightColor = lightColor;
        this.darkColor = darkColor;
        this.borderColor = borderColor;
    }

    public void layout(int x, int y) {
        this.bounds = new Rectangle(x, y, this.cellWidth * this.columnCount, this.cellHeight * this.rowCount);
        for (int i = 0; i < this.labels.length; i++) {
            // With 2 columns of 60 x 18, cell 5 sits at (x + 60, y + 36).
            this.cells[i] = new Rectangle(x + i % this.columnCount * this.cellWidth, y + i / this.columnCount * this.cellHeight, this.cellWidth, this.cellHeight);
        }
    }

    /**
     * Returns the cell under the point, or -1.
     */
    public int hitTest(Point point) {
        // Cells never overlap, so the first hit is the only one.
        for (int i = 0; i < this.cells.length; i++) {
            if (this.cells[i].contains(point)) {
                return i;
            }
        }
        return -1;
    }

    public void setTool(int i) {
        this.selected = i;
        render();
    }

    public void render() {
        this.graphics.setColor(this.borderColor);
        // The fill uses the size of bounds, so the grid is cleared to the border colour before the
        // cells are drawn over it.
        this.graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
        this.graphics.setFont(new Font("Dialog", Font.PLAIN, 10));
        for (int i = 0; i < this.cells.length; i++) {
            drawBevel(this.cells[i], i == this.selected ? 1 : 0, null);
            this.graphics.setColor(Color.black);
            // Cells are in screen coordinates but the image starts at 0, so bounds.x and bounds.y
            // are subtracted. The label sits 4 pixels in from the left, with its baseline 5 pixels
            // above the cell bottom.
            this.graphics.drawString(this.labels[i], this.cells[i].x - this.bounds.x + 4, this.cells[i].y - this.bounds.y + this.cellHeight - 5);
        }
    }
}
