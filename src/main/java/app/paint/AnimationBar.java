/*
 * Draws the play, stop and speed panel into its own offscreen image and turns clicks on it into
 * codes. layout must run before hitTest or render, because both read the rectangles it creates.
 * hitTest changes the speed and redraws at once, while playing is set from outside.
 * getAnimationSpeed combines the two into the pace the replay loop waits by.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Play and stop for the recorded drawing, the speed 1 (slowest) to 5, and the step being played.
 * Only a playing animation goes at the chosen speed; stopping it, or a replay that is not an
 * animation, runs at 5, without pauses.
 */
public class AnimationBar extends OffscreenCanvas {
    Rectangle playButton;
    Rectangle stopButton;
    Rectangle[] speedCells;
    int speed;
    boolean playing;
    String status;

    /**
     * The image is w by h, taken from the component, and layout later places the bar on screen.
     * speedCells holds exactly five cells, matching the loops in layout, hitTest and render.
     */
    public AnimationBar(Component component, int w, int h, Color lightColor, Color darkColor, Color borderColor) {
        this.width = w;
        this.height = h;
        this.bounds = new Rectangle();
        this.speedCells = new Rectangle[5];
        this.speed = 3;
        this.status = "";
        this.image = component.createImage(w, h);
        this.graphics = this.image.getGraphics();
        this.lightColor = lightColor;
        this.darkColor = darkColor;
        this.borderColor = borderColor;
    }

    /**
     * The buttons share the top third, the five speed cells the middle one; the status line is
     * drawn below them.
     */
    public void layout(int x, int y) {
        int row = this.height / 3;
        this.bounds = new Rectangle(x, y, this.width, this.height);
        this.playButton = new Rectangle(x, y, this.width / 2, row);
        this.stopButton = new Rectangle(x + this.width / 2, y, this.width / 2, row);
        for (int i = 0; i < 5; i++) {
            // Multiplying before dividing keeps rounding from piling up across the cells. With
            // width 120 each cell is 24 wide, so cell 2 starts at x + 48.
            this.speedCells[i] = new Rectangle(x + i * this.width / 5, y + row, this.width / 5, row);
        }
    }

    /**
     * Returns 0 for play, 1 for stop, 10 + speed for a speed cell, which it also selects, and -1
     * elsewhere.
     */
    public int hitTest(Point point) {
        if (this.playButton.contains(point)) {
            return 0;
        }
        if (this.stopButton.contains(point)) {
            return 1;
        }
        for (int i = 0; i < 5; i++) {
            if (this.speedCells[i].contains(point)) {
                this.speed = i + 1;
                render();
                return 10 + this.speed;
            }
        }
        return -1;
    }

    public int getAnimationSpeed() {
        return this.playing ? this.speed : 5;
    }

    public void setStatus(String name, int count) {
        this.status = name + " " + count;
        render();
    }

    public void render() {
        drawBevel(this.bounds, 0, null);
        drawBevel(this.playButton, this.playing ? 1 : 0, null);
        drawBevel(this.stopButton, 0, null);
        int row = this.playButton.height;
        drawArrow(new Rectangle(this.playButton.x + this.width / 4 - row / 4, this.playButton.y + row / 4, row / 2, row / 2), 2, null);
        // The buttons hold screen positions but graphics draws into the bar's own image. So
        // bounds.x comes off the stop square's x, and its y starts from 0.
        this.graphics.fillRect(this.stopButton.x - this.bounds.x + this.width / 4 - row / 4, row / 4, row / 2, row / 2);
        this.graphics.setFont(new Font("Dialog", Font.PLAIN, 10));
        for (int i = 0; i < 5; i++) {
            drawBevel(this.speedCells[i], this.speed == i + 1 ? 1 : 0, null);
            this.graphics.setColor(Color.black);
            this.graphics.drawString(String.valueOf(i + 1), this.speedCells[i].x - this.bounds.x + this.speedCells[i].width / 2 - 3, this.speedCells[i].y - this.bounds.y + row - 5);
        }
        // The status sits on the third row's baseline: with height 54, row is 18 and the text
        // lands at y 49.
        this.graphics.drawString(this.status, 4, 3 * row - 5);
    }
}
