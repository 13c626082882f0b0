package app.paint;

import java.util.Vector;

/**
 * Bounded list of BitMask2 entries with a cursor, count; entries at or after count can be stepped
 * forward to again.
 */
public class UndoHistory {
    int count;
    int iconBounds;
    Vector bounds;

    public UndoHistory(int icons) {
        iconBounds = icons;
        count = 0;
        bounds = new Vector();
    }

    public void clear() {
        count = 0;
        bounds = new Vector();
    }

    protected void finalize() {
        bounds.removeAllElements();
    }

    public void push(BitMask2 bm) {
        // Pushing drops every entry after the cursor. Past iconBounds the oldest entry goes and
        // the cursor stays: with iconBounds 3, a fourth push leaves 3 entries and count 3.
        bounds.setSize(count);
        bounds.addElement(bm);
        if (bounds.size() > iconBounds) {
            bounds.removeElementAt(0);
        } else {
            count++;
        }
    }

    // Direction 0 steps back, any other value steps forward
    public BitMask2 step(int d) {
        // Returns null at either end; stepping forward returns the entry the last step back
        // returned.
        if (d == 0) {
            if (count > 0) {
                count--;
                return (BitMask2) bounds.elementAt(count);
            }
            return null;
        } else if (count >= bounds.size()) {
            return null;
        } else {
            count++;
            return (BitMask2) bounds.elementAt(count - 1);
        }
    }
}
