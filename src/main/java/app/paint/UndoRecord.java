/*
 * Snapshots a rectangle from one or two sources so that an edit can be undone. The first
 * constructor copies whole pixels through getPixel. The second reduces bytes to 0/1 entries. Both
 * store w*h entries, row-major with stride w, and keep the rectangle in bounds.
 */
package app.paint;

import java.awt.Rectangle;

/**
 * One entry of the undo history: type says what it undoes and layer on which layer. Holds
 * per-pixel copies of the rectangle (x, y, w, h) from an upper and a lower source. A mask stays
 * null when its source is null.
 */
public class UndoRecord
{

  int type;
  int layer;
  Rectangle bounds;
  int[] upperMask;
  int[] lowerMask;
  // A move or copy of the selection: the selection's record (type 10) that goes with this edit.
  UndoRecord selection;

  public UndoRecord(int type, int layer, int x, int y, int w, int h, ImageBuffer upperBuffer, ImageBuffer lowerBuffer)
  {
    this.type = type;
    this.layer = layer;
    this.bounds = new Rectangle(x, y, w, h);
    if (upperBuffer != null)
    {
      // Masks are row-major with stride w. For w = 4, source pixel (x+1, y+2) lands at index 1 +
      // 2*4 = 9.
      this.upperMask = new int[w*h];
    }
    if (lowerBuffer != null)
    {
      this.lowerMask = new int[w*h];
    }
    // The loops walk column by column but index by row, so the order of visits does not change the
    // layout. A w or h of 0 leaves empty arrays.
    for (int i = 0; i < w; i++)
    {
      for (int k = 0; k < h; k++)
      {
        if (upperBuffer != null)
        {
          this.upperMask[i+k*w] = upperBuffer.getPixel(x+i, y+k);
        }
        if (lowerBuffer != null)
        {
          this.lowerMask[i+k*w] = lowerBuffer.getPixel(x+i, y+k);
        }
      }
    }
  }

  /**
   * Source rows are mx bytes apart, while the masks use stride w. Each mask entry is only ever 0
   * or 1.
   */
  public UndoRecord(int type, int layer, int stride, int rows, int x, int y, int w, int h, byte[] upperBuffer, byte[] lowerBuffer)
  {
    this.type = type;
    this.layer = layer;
    this.bounds = new Rectangle(x, y, w, h);
    if (upperBuffer != null)
    {
      this.upperMask = new int[w*h];
    }
    if (lowerBuffer != null)
    {
      this.lowerMask = new int[w*h];
    }
    for (int i = 0; i < w; i++)
    {
      for (int k = 0; k < h; k++)
      {
        // bit 1 of each source byte feeds the upper mask, bit 0 the lower mask
        if (upperBuffer != null)
        {
          // Here the source index ignores x and y, so each byte array is read from its own start.
          // With stride 10, i = 1 and k = 2, source byte 21 fills mask entry 9. A byte of 3 gives
          // 1 in both masks; a byte of 2 gives 1 only in the upper mask.
          this.upperMask[i+k*w] = ((upperBuffer[i+k*stride] & 2) >> 1) == 1 ? 1 : 0;
        }
        if (lowerBuffer != null)
        {
          this.lowerMask[i+k*w] = (lowerBuffer[i+k*stride] & 1) == 1 ? 1 : 0;
        }
      }
    }
  }

}
