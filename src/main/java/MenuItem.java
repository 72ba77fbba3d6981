/**
 * A single menu row. Its kind picks how it paints and measures itself, and its dataType says what
 * data holds. Kinds 0 and 3 show text, label, sprite, nested-item or choice content; kind 1 shows
 * text; kind 4 a sprite; kind 6 a PieceSprite; kind 9 a row of child items; kind 10 a horizontal
 * line. index is both the position set by Menu.add and the current choice of choice items. left,
 * top, width and height are the screen bounds that Menu.paint writes for pointer tests.
 */
public final class MenuItem {
   /**
    * labels shares GameScreen.strings, and labelIndex, headerIndex and label-index choices all
    * index into it.
    */
   String[] labels = GameScreen.strings;
   short left;
   short top;
   short width;
   short height;
   final byte kind;
   private boolean enabled = true;
   byte id;
   short index;
   public short yOffset = 1;
   short xOffset = 0;
   short headerIndex;
   Object data;
   int labelIndex;
   /**
    * color is passed where BitmapFont takes its font argument, so it selects the font used to draw
    * and measure text. Menu copies normalColor and focusColor into it.
    */
   byte color;
   byte normalColor;
   byte focusColor;
   byte fontId = 3;
   // 1 nested item, 2 sprite, 3 label index, 4 text, 5 item choices, 6 label index choices, 7 text choices
   byte dataType;

   public MenuItem(int kind, int labelIndex) {
      this.kind = (byte)kind;
      this.labelIndex = labelIndex;
      this.dataType = 3;
      this.headerIndex = -1;
      this.initColor(kind);
   }

   public MenuItem(int kind, String text) {
      this.kind = (byte)kind;
      this.data = text;
      this.dataType = 4;
      this.headerIndex = -1;
      this.initColor(kind);
   }

   public MenuItem(int kind, Sprite2 sprite) {
      this.kind = (byte)kind;
      this.data = sprite;
      this.dataType = 2;
      this.headerIndex = -1;
      this.initColor(kind);
   }

   /**
    * The kind argument is ignored: label-index choice items are always kind 0.
    */
   public MenuItem(int kind, int[] labelIndexes) {
      this.kind = 0;
      this.data = labelIndexes;
      this.dataType = 6;
      this.headerIndex = -1;
      this.initColor(0);
   }

   /**
    * Kinds 0 and 3 start with color 3; every other kind starts with 0.
    */
   private void initColor(int kind) {
      switch(kind) {
      case 0:
      case 3:
         this.color = 3;
         return;
      case 1:
         this.color = 0;
         return;
      case 6:
         this.color = 0;
         return;
      default:
         this.color = 0;
      }
   }

   /**
    * A non-negative headerIndex adds a header line from labels, drawn in fontId, and shifts the
    * content down by that font's advance. The closing translate undoes the shift except for kind 0
    * items holding a nested item or item choices.
    */
   public final void paint(Painter painter, int anchor) {
      int headerHeight = 0;
      int lineX;
      if(this.headerIndex != -1) {
         byte font;
         headerHeight = BitmapFont.getLineHeight(font = this.fontId);
         BitmapFont.drawString(font, this.labels[this.headerIndex], this.xOffset, this.yOffset, anchor);
         painter.translate(0, headerHeight);
      }

      switch(this.kind) {
      case 0:
      case 3:
         if(this.dataType == 4) {
            BitmapFont.drawString(this.color, (String)this.data, this.xOffset, this.yOffset, anchor);
         } else if(this.dataType == 3) {
            BitmapFont.drawString(this.color, this.labels[this.labelIndex], this.xOffset, this.yOffset, anchor);
         } else if(this.dataType == 1) {
            ((MenuItem)this.data).paint(painter, anchor);
         } else if(this.dataType == 2) {
            painter.drawImage((Sprite2)this.data, this.xOffset, this.yOffset, anchor);
         } else if(this.dataType == 7) {
            String[] texts = (String[])this.data;
            BitmapFont.drawString(this.color, texts[this.index], this.xOffset, this.yOffset, anchor);
         } else if(this.dataType == 5) {
            MenuItem[] choices = (MenuItem[])this.data;
            choices[this.index].paint(painter, anchor);
         } else if(this.dataType == 6) {
            int[] labelIndexes = (int[])this.data;
            BitmapFont.drawString(this.color, this.labels[labelIndexes[this.index]], this.xOffset, this.yOffset, anchor);
         }
         break;
      case 1:
         String text;
         if(this.dataType == 4) {
            text = (String)this.data;
         } else {
            text = this.labels[this.labelIndex];
         }

         BitmapFont.drawString(this.color, text, this.xOffset, this.yOffset, anchor);
         break;
      case 4:
         if(this.dataType == 2) {
            painter.drawImage((Sprite2)this.data, this.xOffset, this.yOffset, anchor);
         }
         break;
      case 6:
         // The painter's translation is removed so the piece is drawn at absolute coordinates,
         // with its baseline on the row's origin. The translation is restored afterwards.
         PieceSprite piece = (PieceSprite)this.data;
         int originX = painter.graphics.getTranslateX();
         int originY = painter.graphics.getTranslateY();
         painter.translate(-originX, -originY);
         piece.drawAt(originX + this.xOffset, originY + this.yOffset - piece.getBaseline());
         painter.translate(originX, originY);
         break;
      case 9:
         MenuItem[] parts = (MenuItem[])this.data;
         // Parts are drawn left to right, each shifted by the widths before it, and the final
         // translate returns to startX.
         int startX = painter.graphics.getTranslateX();

         for(int i = 0; i < parts.length; ++i) {
            MenuItem part;
            (part = parts[i]).paint(painter, anchor);
            painter.translate(part.getWidth(), 0);
         }

         painter.translate(startX - painter.graphics.getTranslateX(), 0);
         break;
      case 10:
         // data holds the line length at index 0 and its colour at index 1. Anchor bit 8 ends the
         // line at the origin and bit 1 centres it, so length 40 with anchor 17 runs from -20 to
         // 20.
         int[] line = (int[])this.data;
         painter.setColor(line[1]);
         lineX = 0;
         int lineLength = line[0];
         if((anchor & 8) != 0) {
            lineX = 0 - lineLength;
         } else if((anchor & 1) != 0) {
            lineX = 0 - (lineLength >> 1);
         }

         painter.drawLine(lineX, 0, lineX + lineLength, 0);
         break;
      default:
         break;
      }

      if(this.kind != 0 || this.dataType != 1 && this.dataType != 5) {
         painter.translate(0, -headerHeight);
      }

   }

   public final int getValue() {
      return this.index;
   }

   public final void setValue(int index) {
      this.index = (short)index;
   }

   public final boolean isFocusable() {
      // enabled is private and set only at its declaration, so kinds 0, 3 and 9 are focusable and
      // all others are not.
      if(this.enabled && (this.kind == 3 || this.kind == 0 || this.kind == 9)) {
         return true;
      } else {
         return false;
      }
   }

   public final int getHeight() {
      int total = 0;
      // A header adds its font's line height, but sprite items and kind 10 return without it.
      if(this.headerIndex != -1) {
         total = BitmapFont.getLineHeight(this.fontId);
      }

      switch(this.kind) {
      case 0:
      case 1:
      case 3:
         if(this.dataType == 1) {
            return total + ((MenuItem)this.data).getHeight();
         }
         if(this.dataType == 5) {
            return total + ((MenuItem[])this.data)[this.index].getHeight();
         }
         if(this.dataType == 2) {
            Sprite2 sprite = (Sprite2)this.data;
            return sprite.image.getHeight();
         }
         // Text rows measure one line of the color font, so a header 12 pixels tall over a
         // 10-pixel line gives 22.
         return total + BitmapFont.getLineHeight(this.color);
      case 4:
         if(this.dataType == 2) {
            Sprite2 sprite = (Sprite2)this.data;
            return sprite.image.getHeight();
         }
         break;
      case 6:
         break;
      case 9:
         // A kind 9 row is as tall as its tallest part, plus any header.
         int tallest = 0;
         MenuItem[] parts = (MenuItem[])this.data;

         for(int i = 0; i < parts.length; ++i) {
            int partHeight;
            if((partHeight = parts[i].getHeight()) > tallest) {
               tallest = partHeight;
            }
         }

         return total + tallest;
      case 10:
         return 1;
      default:
         return total;
      }

      // Kind 6 ends here, measured as the piece's extent below its baseline.
      PieceSprite piece;
      return total + ((piece = (PieceSprite)this.data).getExtent() - piece.getBaseline());
   }

   public final int getWidth() {
      int total = 0;
      switch(this.kind) {
      case 0:
      case 1:
      case 3:
         // Choice items measure only the current choice, so the width changes as the choice
         // cycles.
         if(this.dataType == 4) {
            total += BitmapFont.stringWidth(this.color, (String)this.data);
         } else if(this.dataType == 7) {
            String[] texts = (String[])this.data;
            total += BitmapFont.stringWidth(this.color, texts[this.index]);
         } else if(this.dataType == 1) {
            MenuItem inner = (MenuItem)this.data;
            total += inner.getWidth();
         } else if(this.dataType == 5) {
            MenuItem[] choices = (MenuItem[])this.data;
            total += choices[this.index].getWidth();
         } else if(this.dataType == 3) {
            total += BitmapFont.stringWidth(this.color, this.labels[this.labelIndex]);
         } else if(this.dataType == 2) {
            Sprite2 sprite = (Sprite2)this.data;
            total += sprite.image.getWidth();
         } else if(this.dataType == 6) {
            int[] labelIndexes = (int[])this.data;
            total += BitmapFont.stringWidth(this.color, this.labels[labelIndexes[this.index]]);
         }
         break;
      case 4:
         if(this.dataType == 2) {
            Sprite2 sprite = (Sprite2)this.data;
            total += sprite.image.getWidth();
         }
         break;
      case 9:
         MenuItem[] parts = (MenuItem[])this.data;

         for(int i = 0; i < parts.length; ++i) {
            total += parts[i].getWidth();
         }
         break;
      // Kind 10 reports its line length, and kind 6 falls to the default and reports 0.
      case 10:
         int[] line;
         total = (line = (int[])this.data)[0];
         break;
      default:
         break;
      }

      // A header widens the item to the header's width in font 2 when that is larger: content 30
      // wide under a header 45 wide gives 45.
      if(this.headerIndex != -1) {
         total = Math.max(total, BitmapFont.stringWidth(2, this.labels[this.headerIndex]));
      }

      return total;
   }
}
