/*
 * Keeps an ordered list of MenuItems and shows them as a scrolling window: topIndex is the first
 * shown row, visibleCount is how many rows fit, and selectedIndex with selected marks the focused
 * item. layout must run once items are added. After that, moveSelection, handleKey and
 * handlePointer move focus and refresh the soft-key labels. paint draws the labels and rows and
 * stores each row's screen bounds in its item, and handlePointer and checkHit test those bounds,
 * so pointer input only matches after a paint. Activated items go to the listener's bindMenu, and
 * a kind 3 target swaps in the Menu held in its data.
 */
import java.util.Vector;

public final class Menu {
   public GameScreen listener;
   public MenuItem selectItem;
   public MenuItem backItem;
   private String leftLabel;
   private String rightLabel;
   public int anchor = 17;
   public int x = 0;
   public int y = 0;
   Vector items;
   public boolean showTop;
   public boolean showBottom;
   public boolean visible;
   public MenuItem selected;
   public int selectedIndex;
   protected int topIndex;
   protected int visibleCount;
   public int width;
   public int height;
   public int maxHeight;
   public int flags;
   public int titleIndex = -1;
   String[] titleStrings;
   public int offset;
   public boolean sliding;
   private static int defaultValue;
   private static int labelFont;

   /**
    * selectedIndex, visibleCount and maxHeight start at -1. A maxHeight that is not positive
    * leaves height as the layout limit.
    */
   public Menu(int width, int height) {
      this.selectedIndex = -1;
      this.visibleCount = -1;
      this.maxHeight = -1;
      this.titleStrings = GameScreen.strings;
      this.offset = 0;
      this.sliding = false;
      this.items = new Vector();
      this.visible = true;
      this.width = width;
      this.height = height;
   }

   public final MenuItem add(MenuItem item) {
      // index records the list position. For choice items the same field is the current choice, so
      // adding one sets its choice to that position.
      item.index = (short)this.items.size();
      this.items.addElement(item);
      return item;
   }

   public final void addText(String text) {
      int i;
      if(text.length() == 0) {
         MenuItem blank;
         (blank = new MenuItem(1, " ")).color = 0;
         blank.yOffset = 3;
         this.items.addElement(blank);
      } else {
         int newline;
         if((newline = text.indexOf("\n")) < 0) {
            newline = text.length();
         }

         // Text is wrapped to 240 pixels minus two character widths. Each line becomes a kind 1
         // row with color 0 and a gap of 3 after it. These rows are appended directly, not through
         // add, so their index stays 0.
         String[] lines = TextResource.wrapText(text, 240 - (GameCanvas.charWidth << 1), PurchaseScreen.font, '\n');

         for(i = 0; i < lines.length; ++i) {
            String line = lines[i];
            MenuItem item;
            (item = new MenuItem(1, line)).color = 0;
            item.yOffset = 3;
            this.items.addElement(item);
            lines[i] = null;
         }

      }
   }

   public final void layout() {
      this.topIndex = 0;
      this.selectedIndex = -1;
      int count = this.items.size();

      for(int i = 0; i < count; ++i) {
         MenuItem item;
         if((item = (MenuItem)this.items.elementAt(i)).kind == 0) {
            item.color = item.normalColor;
         }
      }

      this.computeVisibleCount();
      int last = Math.min(this.visibleCount, this.items.size());

      // Scans from row 0 for the first focusable row among the visible ones. With visibleCount 4
      // and rows 0 and 1 being kind 1 text, the scan stops at 2.
      while(++this.selectedIndex < last && !((MenuItem)this.items.elementAt(this.selectedIndex)).isFocusable()) {
      }

      // If no visible row is focusable, selectedIndex ends at last and is pulled back to the last
      // visible row. With an empty list this gives -1, and selected keeps its previous value.
      if(this.selectedIndex == last) {
         this.selectedIndex = last - 1;
      }

      if(this.selectedIndex >= 0) {
         this.selected = (MenuItem)this.items.elementAt(this.selectedIndex);
      }

      this.updateLabels();
   }

   private void computeVisibleCount() {
      int available = this.height;
      if(this.maxHeight > 0) {
         available = this.maxHeight;
      }

      int used = 0;
      int count = this.items.size();
      int end = this.topIndex;
      if(!this.items.isEmpty()) {
         // Each row costs its height plus lineHeight - 10, and its yOffset gap counts only toward
         // the rows after it. With height 100, lineHeight 20, item height 10 and yOffset 3, the
         // rows end at 20, 43, 66 and 89. A fifth row would reach 112, so visibleCount is 4.
         while(end < count) {
            MenuItem item = (MenuItem)this.items.elementAt(end);
            int next = used + (item.getHeight() + (GameCanvas.lineHeight - 10));
            used = next;
            if(next > available) {
               break;
            }

            ++end;
            used += item.yOffset;
         }
      }

      this.visibleCount = end - this.topIndex;
   }

   private void moveSelection(boolean up) {
      if(!this.items.isEmpty()) {
         if(up) {
            // Moving up may go one row above the window, or to row 0 when flag 32 is set. The loop
            // stops at the first focusable item, or at that limit even if the item there is not
            // focusable.
            int first = Math.max(0, this.topIndex - 1);
            if((this.flags & 32) != 0) {
               first = 0;
            }

            while(this.selectedIndex > first) {
               --this.selectedIndex;
               MenuItem item;
               if((item = (MenuItem)this.items.elementAt(this.selectedIndex)).isFocusable()) {
                  break;
               }
            }

            if(this.selectedIndex < this.topIndex) {
               this.topIndex = this.selectedIndex;
            }
         } else {
            // Moving down may go one row past the bottom of the window, or to the last item when
            // flag 32 is set. With topIndex 2 and visibleCount 3, bottom is 4 and the limit is 5.
            int bottom = this.topIndex + this.visibleCount - 1;
            int last = Math.min(this.items.size() - 1, bottom + 1);
            if((this.flags & 32) != 0) {
               last = this.items.size() - 1;
            }

            while(this.selectedIndex < last) {
               ++this.selectedIndex;
               MenuItem item;
               if((item = (MenuItem)this.items.elementAt(this.selectedIndex)).isFocusable()) {
                  break;
               }
            }

            // The window then scrolls one row at a time, recomputing visibleCount for each new
            // top, until the selection sits on or above the bottom row.
            while(this.selectedIndex > bottom) {
               ++this.topIndex;
               this.computeVisibleCount();
               bottom = this.topIndex + this.visibleCount - 1;
            }
         }

         this.selected = (MenuItem)this.items.elementAt(this.selectedIndex);
         this.updateLabels();
      }
   }

   /**
    * The left label comes from selectItem when it is kind 4 or 1. Otherwise a kind 0 selection gives
    * string 20 for plain content and string 13 for sprites, choices or items with a header. Flag
    * 8192 skips this and leaves only the labelFor fallback. The right label always comes from
    * backItem.
    */
   public final void updateLabels() {
      this.leftLabel = null;
      this.rightLabel = null;
      if(this.selected != null && (this.flags & 8192) == 0) {
         if(this.selectItem != null && this.selectItem.kind == 4) {
            this.leftLabel = GameScreen.strings[20];
         } else if(this.selectItem != null && this.selectItem.kind == 1) {
            this.leftLabel = (String)this.selectItem.data;
         } else if(this.selected.kind == 0) {
            if(this.selected.dataType != 4 && this.selected.dataType != 1 && this.selected.dataType != 3 || this.selected.headerIndex != -1) {
               this.leftLabel = GameScreen.strings[13];
            } else {
               this.leftLabel = GameScreen.strings[20];
            }
         }
      }

      if(this.leftLabel == null) {
         this.leftLabel = labelFor(this.selectItem);
      }

      if(this.rightLabel == null) {
         this.rightLabel = labelFor(this.backItem);
      }

   }

   /**
    * Kind 0 text items give their data, and kind 0 label items and every kind 3 item give
    * strings[labelIndex]. Anything else, including a null item, gives null.
    */
   private static String labelFor(MenuItem item) {
      if(item != null) {
         if(item.kind == 0) {
            if(item.dataType == 4) {
               return (String)item.data;
            }

            if(item.dataType == 3) {
               return GameScreen.strings[item.labelIndex];
            }
         } else if(item.kind == 3) {
            return GameScreen.strings[item.labelIndex];
         }
      }

      return null;
   }

   public final void handleKey(int key) {
      // Key 13 is handled as key 15, so it also falls back to backItem.
      if(key == 13) {
         key = 15;
      }

      MenuItem target = null;
      int activate;
      // Keys 18 and 9 move focus down and keys 17 and 3 move it up. Any other key may activate the
      // focused item.
      if(key == 18 || key == 9) {
         this.moveSelection(false);
      } else if(key != 17 && key != 3) {
         // Only a focused kind 0 item is activated, by key 16, by key 6, or by key 14 when flag
         // 8192 is clear. A focused kind 3 item is never the target itself, so those keys reach
         // selectItem instead.
         if(this.selected != null && this.selected.kind == 0 && (activate = ((key == 16?1:0) | (key == 6?1:0)) | (key == 14 && (this.flags & 8192) == 0?1:0)) != 0) {
            target = this.selected;
            // An activation key on a choice item (dataType 5, 6 or 7) advances its index by one
            // and wraps at the end: with three choices, index 2 becomes 0. The item is still
            // passed to bindMenu.
            if(this.selected.kind == 0 && (this.selected.dataType == 6 || this.selected.dataType == 7 || this.selected.dataType == 5)) {
               int length = this.selected.dataType == 6?((int[])this.selected.data).length:((Object[])this.selected.data).length;
               if(key == 19) {
                  --this.selected.index;
                  if(this.selected.index < 0) {
                     this.selected.index = (short)(length - 1);
                  }
               } else {
                  ++this.selected.index;
                  if(this.selected.index == length) {
                     this.selected.index = 0;
                  }
               }
            } else if(key == 19 || key == 20) {
               target = null;
            }
         }
      } else {
         this.moveSelection(true);
      }

      // When no item was activated, the activate keys fall back to selectItem and key 15 to
      // backItem.
      if(target == null && (key == 14 || key == 16 || key == 6) && this.selectItem != null) {
         target = this.selectItem;
      }

      if(target == null && key == 15 && this.backItem != null) {
         target = this.backItem;
      }

      if(target != null) {
         // bindMenu runs before a kind 3 target clears GameScreen.exitRequested and replaces the
         // widget with its nested Menu.
         if(this.listener != null) {
            this.listener.bindMenu(target, this);
         }

         if(target.kind == 3) {
            GameScreen.exitRequested = false;
            GameScreen.instance.setWidget((Menu)target.data);
         }
      }

   }

   public final void handlePointer(int pointerX, int pointerY) {
      // Rows are tested from topIndex to the end of the list, using the bounds stored by the last
      // paint. The first test is a box three character widths wide and one line tall from the
      // row's corner; the second is the row's full width and height. The first row that matches
      // gets focus and new labels, but nothing is activated.
      for(int i = this.topIndex; i < this.items.size(); ++i) {
         MenuItem item;
         if((item = (MenuItem)this.items.elementAt(i)).left <= pointerX && item.top <= pointerY && pointerX <= item.left + GameCanvas.charWidth * 3 && pointerY <= item.top + GameCanvas.lineHeight) {
            this.selectedIndex = i;
            this.selected = item;
            this.updateLabels();
            if(this.listener != null) {
               return;
            }
            break;
         } else if(item.left <= pointerX && item.top <= pointerY && item.width >= pointerX - item.left && item.height >= pointerY - item.top) {
            this.selectedIndex = i;
            this.selected = item;
            this.updateLabels();
            if(this.listener != null) {
               return;
            }
            break;
         }
      }
   }

   public final void checkHit(int pointerX, int pointerY) {
      MenuItem hit = null;

      // Uses the row bounds stored by paint and does not move focus. A hit with a listener present
      // stores 16, a key handleKey takes as an activation, in GameScreen.pendingKey.
      for(int i = this.topIndex; i < this.items.size(); ++i) {
         MenuItem item;
         if((item = (MenuItem)this.items.elementAt(i)).left <= pointerX && item.top <= pointerY && item.width >= pointerX - item.left && item.height >= pointerY - item.top) {
            hit = item;
            break;
         }
      }

      if(hit != null && this.listener != null) {
         GameScreen.pendingKey = 16;
      }

   }

   public final void paint(Painter painter) {
      if(this.visible && (this.leftLabel != null || this.rightLabel != null)) {
         // Subtracting the current translation puts both soft-key labels one pixel inside the left
         // and right screen edges, just below screenHeight, whatever origin the painter has.
         int leftX = -painter.graphics.getTranslateX() + 1;
         int rightX = -painter.graphics.getTranslateX() + GameScreen.screenWidth - 1;
         if(this.leftLabel != null) {
            BitmapFont.drawString(labelFont, this.leftLabel, leftX, GameScreen.screenHeight + 1, 36);
         }

         if(this.rightLabel != null) {
            BitmapFont.drawString(labelFont, this.rightLabel, rightX, GameScreen.screenHeight + 1, 40);
         }
      }

      boolean moreBelow = this.topIndex + this.visibleCount < this.items.size();
      boolean moreAbove = this.topIndex > 0;
      GameScreen.instance.drawArrows(moreBelow, moreAbove, this.showTop, this.showBottom);
      painter.translate(this.x, this.y);
      int remaining = this.visibleCount;
      // When sliding, rows from offset on are never drawn. Either way, drawing stops after
      // visibleCount rows.
      int end = this.sliding?this.offset:this.items.size();

      for(int i = this.topIndex; i < end; ++i) {
         MenuItem item = (MenuItem)this.items.elementAt(i);
         // Only kind 0 and kind 9 rows are recoloured. Flag 2 forces color 0; otherwise the
         // focused row takes focusColor and the other rows take normalColor.
         if(item.kind == 0 || item.kind == 9) {
            if(i == this.selectedIndex) {
               if((this.flags & 2) != 0) {
                  item.color = 0;
               } else {
                  item.color = item.focusColor;
               }
            } else if((this.flags & 2) != 0) {
               item.color = 0;
            } else {
               item.color = item.normalColor;
            }
         }

         painter.setClip(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY(), GameScreen.screenWidth, GameScreen.screenHeight - GameCanvas.lineHeight);
         int itemWidth = item.getWidth();
         int itemHeight = item.getHeight();
         // The stored bounds start at the row's origin plus xOffset and 10 above its yOffset, then
         // shift by anchor: bit 1 centres them, bit 8 right-aligns them and bit 32 lifts them by
         // the height. With the default anchor 17, a row 40 wide at x 120 gets left 100.
         item.left = (short)(painter.graphics.getTranslateX() + item.xOffset);
         item.top = (short)(painter.graphics.getTranslateY() + item.yOffset - 10);
         item.width = (short)itemWidth;
         item.height = (short)itemHeight;
         int horizontal = this.anchor & 13;
         int vertical = this.anchor & 50;
         switch(horizontal) {
         case 1:
            item.left -= item.width / 2;
            break;
         case 8:
            item.left -= item.width;
            break;
         default:
            break;
         }

         switch(vertical) {
         case 32:
            item.top -= item.height;
            break;
         default:
            break;
         }

         if(this.listener != null) {
            this.listener.paintItem(this, item, this.anchor);
         } else {
            item.paint(painter, this.anchor);
         }

         painter.translate(0, item.yOffset + GameCanvas.lineHeight);
         // Rows advance by their yOffset plus one line height. If visibleCount is 0, or still -1
         // before layout, remaining never reaches 0 and every row up to end is drawn.
         if(--remaining == 0) {
            break;
         }
      }

   }

   public static String[] wrapText(String text, int maxWidth, int font) {
      String line;
      // '|' is turned into a space first. Text starting with "service" or "010-" comes back as
      // that single line with no wrapping.
      if(!(line = text.replace('|', ' ')).startsWith("service") && !line.startsWith("010-")) {
         int length = line.length();
         int chunk = BitmapFont.lineChars;
         // narrowNextWrap shortens the chunk by two for this call only and is cleared here.
         if(LayoutFlags.narrowNextWrap) {
            chunk -= 2;
            LayoutFlags.narrowNextWrap = false;
         }

         int breaks = length / chunk;

         try {
            StringBuffer buffer = new StringBuffer(line);

            // Each insert shifts the later text, so only the first chunk keeps full length: with
            // 25 characters and chunk 10, breaks fall after characters 10 and 19. If an insert
            // throws, line keeps no inserted breaks.
            for(int i = 0; i < breaks; ++i) {
               buffer.insert(chunk * (i + 1), '|');
            }

            line = buffer.toString();
         } catch (Exception e) {
            System.out.println("error");
         }

         String wrapped = line.replace('|', '\n');
         Vector lines = new Vector();

         int start;
         int newline;
         for(start = 0; (newline = wrapped.indexOf("\n", start)) != -1; start = newline + 1) {
            wrapLine(lines, wrapped.substring(start, newline), maxWidth, font);
         }

         wrapLine(lines, wrapped.substring(start), maxWidth, font);
         String[] result = new String[lines.size()];
         lines.copyInto(result);
         return result;
      }

      String[] result;
      (result = new String[1])[0] = line;
      return result;
   }

   /**
    * Grows the segment a word at a time. When it reaches maxWidth, lastBreak backs off until the
    * segment fits, and the line is cut there; a space at the cut is dropped, any other character
    * starts the next line.
    */
   private static void wrapLine(Vector lines, String text, int maxWidth, int font) {
      if(BitmapFont.stringWidth(font, text) > maxWidth) {
         int start = 0;
         int end = 1;
         int lastBreak = 1;

         while(start < end) {
            // Take "aa bb cc" where only "aa bb" fits. end steps to 2, 5 and 8. At 8 the segment
            // is too wide, and lastBreak 5 is a space, so "aa bb" is emitted and "cc" becomes the
            // last line. A single word wider than maxWidth is split a character at a time. A
            // segment exactly maxWidth wide is also cut.
            if(BitmapFont.stringWidth(font, text.substring(start, end)) >= maxWidth) {
               for(; BitmapFont.stringWidth(font, text.substring(start, lastBreak)) >= maxWidth; --lastBreak) {
               }

               if(text.charAt(lastBreak) == ' ') {
                  lines.addElement(text.substring(start, lastBreak));
               } else {
                  lines.addElement(text.substring(start, lastBreak--));
               }

               start = lastBreak + 1;
            } else if(end == text.length()) {
               lines.addElement(text.substring(start, end));
               return;
            }

            lastBreak = end;
            if((end = text.indexOf(32, end + 1)) == -1) {
               end = text.length();
            }
         }

      } else {
         lines.addElement(text);
      }
   }

   static {
      defaultValue = 0;
      // labelFont is the font id paint uses for both soft-key labels.
      labelFont = 1;
   }
}
