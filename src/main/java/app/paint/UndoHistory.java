package app.paint;

import java.util.Vector;

/**
 * Bounded list of UndoRecord entries with a cursor, count; entries at or after count can be stepped
 * forward to again.
 */
public class UndoHistory {
    int count;
    int capacity;
    Vector records;

    public UndoHistory(int capacity) {
        this.capacity = capacity;
        count = 0;
        records = new Vector();
    }

    public void clear() {
        count = 0;
        records = new Vector();
    }

    protected void finalize() {
        records.removeAllElements();
    }

    public void push(UndoRecord record) {
        // Pushing drops every entry after the cursor. Past capacity the oldest entry goes and
        // the cursor stays: with capacity 3, a fourth push leaves 3 entries and count 3.
        records.setSize(count);
        records.addElement(record);
        if (records.size() > capacity) {
            records.removeElementAt(0);
        } else {
            count++;
        }
    }

    // Direction 0 steps back, any other value steps forward
    public UndoRecord step(int direction) {
        // Returns null at either end; stepping forward returns the entry the last step back
        // returned.
        if (direction == 0) {
            if (count > 0) {
                count--;
                return (UndoRecord) records.elementAt(count);
            }
            return null;
        } else if (count >= records.size()) {
            return null;
        } else {
            count++;
            return (UndoRecord) records.elementAt(count - 1);
        }
    }
}
