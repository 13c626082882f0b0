/*
 * Collects clicked control points and turns them into a sampled Catmull-Rom curve. Callers add
 * points with add and then call build, which rebuilds curvePoints from scratch; add alone leaves
 * the curve unchanged. build maps each point to canvas coordinates through the board, samples
 * every segment there, and maps each sample back to the screen, so the sample count and the
 * rounding both follow picture pixels, not the zoom. clearPoints empties both polygons before the
 * next spline.
 */
package app.paint;

import java.awt.Polygon;

/**
 * The points clicked for a spline and the curve through them, both in screen coordinates. build
 * joins every control point, first to last, with a Catmull-Rom curve sampled every few picture
 * pixels, so a spline drawn at any zoom replays the same at zoom 1.
 */
public class PathBuilder {
    Polygon controlPoints;
    Polygon curvePoints;

    public PathBuilder() {
        this.controlPoints = new Polygon();
        this.curvePoints = new Polygon();
    }

    public void clearPoints() {
        this.controlPoints.reset();
        this.curvePoints.reset();
    }

    public void add(int x, int y) {
        this.controlPoints.addPoint(x, y);
    }

    public void build(PaintCanvas board) {
        this.curvePoints.reset();
        int n = this.controlPoints.npoints;
        int[] xs = new int[n];
        int[] ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = board.toCanvasX(this.controlPoints.xpoints[i]);
            ys[i] = board.toCanvasY(this.controlPoints.ypoints[i]);
        }
        // The first point is added on its own because every segment's samples start at s = 1. With
        // one point the curve is just that point; with none it stays empty.
        if (n > 0) {
            this.curvePoints.addPoint(board.toScreenX(xs[0]), board.toScreenY(ys[0]));
        }
        for (int i = 0; i + 1 < n; i++) {
            // The end points stand in for the missing neighbours, so two points give a straight
            // line.
            int i0 = Math.max(i - 1, 0);
            int i3 = Math.min(i + 2, n - 1);
            // One sample about every 3 pixels of the chord.
            int steps = Math.max(1, (int) (Math.hypot(xs[i + 1] - xs[i], ys[i + 1] - ys[i]) / 3));
            // t runs from 1/steps up to exactly 1, so each segment ends on its end control point
            // and the next segment does not repeat it. A chord from (0, 0) to (30, 40) is 50 long
            // and gets 16 samples; any chord shorter than 6 still gets 1.
            for (int s = 1; s <= steps; s++) {
                double t = (double) s / steps;
                this.curvePoints.addPoint(board.toScreenX(spline(xs[i0], xs[i], xs[i + 1], xs[i3], t)), board.toScreenY(spline(ys[i0], ys[i], ys[i + 1], ys[i3], t)));
            }
        }
    }

    /**
     * Evaluates the Catmull-Rom polynomial between p1 at t = 0 and p2 at t = 1, rounded to the
     * nearest int. For p0 = p1 = 0, p2 = p3 = 10 and t = 0.5 the bracket is 5 + 7.5 - 2.5 = 10,
     * which gives 5.
     */
    private static int spline(int p0, int p1, int p2, int p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return (int) Math.round(0.5 * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2 + (3 * p1 - p0 - 3 * p2 + p3) * t3));
    }
}
