/*
 * Shows a row of color slots plus a toggle area, each slot having a color and a checked flag.
 * layout must run before hitTest or paint, because it creates bounds, toggleArea and every slot
 * rectangle. hitTest changes the selection, checked and toggle state as side effects of a click,
 * and setSlotColor fills and checks the selected slot. paint draws into the panel's own image, so
 * every rectangle is shifted by the bounds origin.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

public class ColorSlotPanel extends OffscreenCanvas
{

  int selectedSlot;
  int slotCount;
  /**
   * Tracks how many slotChecked entries are true; hitTest and setSlotColor update it whenever a
   * flag changes.
   */
  int checkedCount;
  boolean[] slotChecked;
  ColorSwatch[] slotColors;
  Rectangle[] slotRects;
  int slotWidth;
  Rectangle toggleArea;
  int toggleState;

  public ColorSlotPanel(Component parent, int w, int h, int slotWidth, int slotCount, Color lightColor, Color darkColor, Color borderColor)
  {
    this.width = w;
    this.height = h;
    this.slotWidth = slotWidth;
    this.slotCount = slotCount;
    this.toggleState = 0;
    this.checkedCount = 0;
    this.slotRects = new Rectangle[slotCount];
    this.slotColors = new ColorSwatch[slotCount];
    for (int i = 0; i < slotCount; i++)
    {
      this.slotColors[i] = new ColorSwatch(0, 0, 0, 255);
    }
    this.slotChecked = new boolean[slotCount];
    // Here columnCount holds the gap between slots and cellHeight the left inset that centers the
    // row. For width 200, 5 slots and slotWidth 20: the gap is 40 - 20 = 20 and the inset is (200
    // - 100 - 80) / 2 = 10.
    this.columnCount = (width / slotCount) - slotWidth;
    this.cellHeight = (width - (slotWidth * slotCount) - (columnCount * (slotCount - 1))) / 2;
    // rowCount is the gap kept below the slot row; a height of 80 leaves 10 pixels.
    this.rowCount = height / 8;
    image = parent.createImage(width, height);
    graphics = image.getGraphics();
    this.lightColor = lightColor;
    this.darkColor = darkColor;
    this.borderColor = borderColor;
    selectedSlot = -1;
    for (int i = 0; i < slotCount; i++)
    {
      slotChecked[i] = false;
    }
  }

  /**
   * Returns -1 outside the panel, 100 for the toggle area (flipping toggleState on each click),
   * the slot index for a slot, and 1000 for anywhere else inside.
   */
  public int hitTest(Point p)
  {
    int hit = -1;
    if (bounds.contains(p))
    {
      hit = 1000;
      if (toggleArea.contains(p))
      {
        toggleState = 1-toggleState;
        hit = 100;
      }
      else
      {
        for (int i = 0; i < slotCount; i++)
        {
          if (slotRects[i].contains(p))
          {
            hit = i;
            // A first click selects a slot and a click on another slot moves the selection;
            // neither changes checked flags.
            if (selectedSlot == -1)
            {
              selectedSlot = i;
            }
            else
            {
              // a second click on the selected slot toggles its checked state
              if (selectedSlot == i)
              {
                selectedSlot = -1;
                if (slotChecked[i])
                {
                  slotChecked[i] = false;
                  checkedCount--;
                }
                else
                {
                  slotChecked[i] = true;
                  checkedCount++;
                }
              }
              else
              {
                selectedSlot = i;
              }
            }
          }
        }
      }
    }
    return hit;
  }

  public void setSlotColor(int r, int g, int b)
  {
    if (selectedSlot != -1)
    {
      slotColors[selectedSlot] = new ColorSwatch(r, g, b, 255);
      // The count only rises when the slot was unchecked, so recoloring a checked slot keeps
      // checkedCount equal to the number of checked slots.
      if (!slotChecked[selectedSlot])
      {
        checkedCount++;
      }
      slotChecked[selectedSlot] = true;
    }
  }

  public int getSlotRgb(int index)
  {
    int rgb = 0;
    if (index >= 0 && index < slotCount)
    {
      // Alpha is dropped, and an out-of-range index gives 0.
      rgb = slotColors[index].getArgb() & 0xffffff;
    }
    return rgb;
  }

  public int getToggleState()
  {
    return toggleState;
  }

  public int getCheckedCount()
  {
    return checkedCount;
  }

  public boolean isSlotChecked(int index)
  {
    boolean checked = false;
    if (index >= 0 && index < slotCount)
    {
      checked = slotChecked[index];
    }
    return checked;
  }

  public int getSlotCount()
  {
    return slotCount;
  }

  public void setSelectedSlot(int i)
  {
    selectedSlot = i;
  }

  public int getSelectedSlot()
  {
    return selectedSlot;
  }

  public void layout(int x, int y)
  {
    bounds = new Rectangle(x, y, width, height);
    // The toggle area spans the middle third of the width, starting height/16 below the top and
    // height/4 tall.
    toggleArea = new Rectangle(x+width/3, y+(height/16), width/3, height/4);
    for (int i = 0; i < slotCount; i++)
    {
      // For x 0, width 200, 5 slots of width 20 and height 80, slot i sits at x 10 + 40i and y 80
      // - 20 - 10 = 50.
      slotRects[i] = new Rectangle(x+cellHeight+(slotWidth+columnCount)*i, y+height-slotWidth-rowCount, slotWidth, slotWidth);
    }
  }

  public void paint()
  {
    drawBevel(bounds, 0, null);
    drawBevel(toggleArea, 0, null);

    Font f = new Font("Dialog", Font.PLAIN, 12);
    graphics.setFont(f);
    graphics.setColor(Color.black);
    // The message at index 40 is the panel title; the toggle label switches between indexes 41 and
    // 42 with toggleState.
    graphics.drawString(messages.strings[40], 10, 14);
    String s = messages.strings[41];
    if (toggleState == 1)
    {
      s = messages.strings[42];
    }
    graphics.drawString(s, toggleArea.x - bounds.x + 5, toggleArea.y - bounds.y + toggleArea.height - 3);

    for (int i = 0; i < slotCount; i++)
    {
      // The selected slot gets bevel style 1 and the others style 0.
      if (selectedSlot == i)
      {
        drawBevel(slotRects[i], 1, null);
      }
      else
      {
        drawBevel(slotRects[i], 0, null);
      }
      if (slotChecked[i])
      {
        graphics.setColor(slotColors[i].getColor());
        graphics.fillRect(slotRects[i].x - bounds.x + 1, slotRects[i].y - bounds.y + 1, slotRects[i].width - 2, slotRects[i].height - 2);
      }
      else
      {
        // an unchecked slot is drawn crossed out
        graphics.setColor(Color.black);
        graphics.drawLine(slotRects[i].x - bounds.x + 1, slotRects[i].y - bounds.y + 1, slotRects[i].x - bounds.x + slotRects[i].width - 1, slotRects[i].y - bounds.y + slotRects[i].height - 1);
        graphics.drawLine(slotRects[i].x - bounds.x + slotRects[i].width - 1, slotRects[i].y - bounds.y + (1), slotRects[i].x - bounds.x + (1), slotRects[i].y - bounds.y + slotRects[i].height - 1);
      }
    }
  }

}
