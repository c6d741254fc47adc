/*
 * A keypad text-entry form item. It keeps its value in a StringBuffer with a cursor, and turns key
 * codes into characters by multi-tap cycling or a modifier-key lookup table. It paints a label, an
 * input-mode indicator, a bordered box, the text and a blinking cursor. A newly typed character
 * stays pending under the cursor until another key, a timeout in tick, or a hide event commits it
 * by moving the cursor right. For password items (type 3), a static shadow buffer holds what is
 * painted, and a static mask state decides whether it shows the real characters or asterisks. Mode
 * 4 hands editing to a native TextBox, whose commands write the value back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class InputField extends BaseItem implements CommandListener {
   // 1 = plain, 2 = masked, 3 = fully masked (password fields only)
   private static int maskState = 1;
   /**
    * Time of the last password edit. updateMode masks the shadow buffer once more than 3000 ms
    * have passed since it.
    */
   private long lastKeyTime = 0L;
   /**
    * Copy of BaseItem.toggleFlag. nextMode flips that flag, and when updateMode sees the two
    * differ it shows the password plainly again and restarts the timer.
    */
   private boolean lastToggle = false;
   public boolean allowT9 = true;
   /**
    * Set by nextMode when a modifier is held in mode 0 or 1. It inverts the case of typed
    * characters and makes paint show the Fn indicator.
    */
   private boolean fnMode = false;
   /**
    * Set after insertChar has consumed a modifier, so that the nextMode call that follows returns
    * early instead of advancing the mode.
    */
   private boolean modifierHandled = false;
   /**
    * Static shadow of text for type 3 items. Edits keep it the same length as text, and paint
    * draws it in place of text.
    */
   private static StringBuffer maskedText = new StringBuffer("");
   /**
    * Index into text, from 0 to text.length(). While pendingChar is set it sits on the character
    * just typed, not after it.
    */
   public int cursor = 0;
   private boolean fullWidth = false;
   private boolean highlighted = false;
   /**
    * When above zero, layout uses this as the item height instead of the computed one.
    */
   private int fixedHeight = 0;
   public boolean cursorVisible = true;
   private StringBuffer text;
   public Font valueFont = Resources.defaultFont;
   private boolean inlineLabel = false;
   /** No box background behind the text (AppContext2 and ContactListScreen set it). */
   public boolean hideFill = false;
   public boolean hasTrailingItem;
   private int rightInset = 0;
   public BaseItem trailingItem;
   /**
    * Between beginInput and endInput, key codes are taken as characters directly, without
    * multi-tap lookup.
    */
   private boolean directInput = false;
   /**
    * Static blink counter advanced by tick; all fields share it.
    */
   public static int blinkTicks = 0;
   /**
    * -1 means no length limit.
    */
   public int maxLength = -1;
   public boolean pendingChar = false;
   /**
    * Indexed by modeIdx. Index 2 falls back to 0 after the first character (resetMode), 3 takes
    * key codes as digits, and 4 opens a TextBox. The last entry is in the cycle only when allowT9
    * is set.
    */
   private static final String[] MODE_NAMES = {"abc", "ABC", "Abc", "123", "T9"};
   private static Image fnIndicator;
   public static boolean altMode = false;
   /**
    * Set by insertChar from the modifier bits. While set, nextMode keeps fnMode on and resetAll
    * has work to do.
    */
   public static boolean fnLocked = false;
   public int modeIdx = 0;
   private App manager;
   private AppContext screenManager;
   private TextBox textBox;
   private ItemListener commandHandler;
   /**
    * While true, commandAction pops the TextBox screen. When false, one commandAction skips the
    * pop and sets it back to true.
    */
   private boolean commandPending = true;
   /**
    * First key code of the current multi-tap run; -1 means none. updateMode resets it when a
    * pending character is committed.
    */
   private int lastKey = -1;
   public boolean drawBorder = true;
   /** The label is never wrapped over several lines (the search field). */
   public boolean singleLine = false;

   /**
    * Clears the global show-password flag and restarts the 3000 ms timer, so the password stays
    * readable for another interval.
    */
   public final void unlockMasked() {
      if(BaseCanvas.showPassword) {
         BaseCanvas.showPassword = false;
         this.lastKeyTime = System.currentTimeMillis();
      }

   }

   public static void clearCaseFlag() {
      altMode = false;
   }

   private void updateShiftFlag() {
      // The shared label flag is on for the modes 1, 2 and 3 and off for 0 and 4.
      BaseItem.labelVisible = this.modeIdx == 1 || this.modeIdx == 2 || this.modeIdx == 3;
   }

   public InputField(String label, int flag) {
      this(label, flag, Resources.defaultFont);
   }

   private InputField(String label, int flag, Font valueFont) {
      this(label, flag, valueFont, Resources.defaultFont);
   }

   /**
    * Flags 12 and 16 give a non-wrapping, non-focusable item, and 17 a wrapping, non-focusable
    * one; any other flag is focusable. An empty label becomes null so that layout reserves no
    * label height.
    */
   public InputField(String label, int flag, Font valueFont, Font labelFont) {
      super(flag);
      this.text = new StringBuffer("");
      this.valueFont = valueFont;
      if(label != null && label.length() == 0) {
         label = null;
      }

      switch (flag) {
         case 12:
         case 16:
            super.wrapsText = false;
            super.focusable = false;
            this.text = new StringBuffer("");
            break;
         case 17:
            super.wrapsText = true;
            super.focusable = false;
            this.text = new StringBuffer("");
            break;
         default:
            super.focusable = true;
      }
      super.selectable = super.focusable;

      if(labelFont != null) {
         super.labelFont = labelFont;
      }

      // The indicator image is static and is reloaded by every construction. paint falls back to
      // the text "Fn" when it is null.
      fnIndicator = App.resources.getImage("/function_mode_indicator");
      super.label = label;
      this.layout();
      this.lastToggle = BaseItem.toggleFlag;
      // Flag 1 starts the field in the numeric mode.
      if(flag == 1) {
         this.modeIdx = 3;
      }

   }

   public final void clearText() {
      // appendText clears the buffer before appending, so an empty string empties the field.
      this.appendText("");
      this.pendingChar = false;
   }

   /**
    * The forms' setText on a field sets its value (the saved user ID, status line, ...), where
    * BaseItem.setText sets an item's caption; a null value empties the field.
    */
   public void setText(String value) {
      this.appendText(value == null ? "" : value);
      this.invalidate();
   }

   /**
    * Replaces the whole value rather than adding to it: clearBuffer runs first. For a password,
    * the shadow buffer gets the real text while show-password is on (and the state isn't 3).
    * Otherwise it gets one asterisk per character and the state becomes 3. An empty value leaves
    * the state at 1. The cursor ends after the last character.
    */
   public final void appendText(String source) {
      this.clearBuffer();
      if(source != null) {
         this.text.append(source);
      }

      if(super.type == 3) {
         if(source.length() > 0) {
            if(BaseCanvas.showPassword && maskState != 3) {
               BaseCanvas.showPassword = false;
               maskState = 1;
               maskedText.append(this.text);
               this.lastKeyTime = System.currentTimeMillis();
            } else {
               maskState = 3;

               for (int i = 0; i < source.length(); ++i) {
                  maskedText.append('*');
               }
            }
         } else {
            maskState = 1;
         }
      }

      this.cursor = this.text.length();
   }

   public final void setCursor(int position) {
      // Only the upper bound is clamped; a negative position is stored as given.
      if(position > this.text.length()) {
         position = this.text.length();
      }

      this.cursor = position;
   }

   /**
    * Computes the label height (textHeight) and total height. With no icon, a single-line label
    * font of height 12 and a value font of 14 give textHeight 12 and itemHeight 12+14+4+2 = 32. An
    * inline label keeps only the value-font height plus 6.
    */
   public final void layout() {
      super.multiline = (super.wrapsText || super.wrapText) && !this.singleLine;
      int iconHeight = super.icon != null?super.icon.getHeight() + 2:0;
      int modeWidth = super.labelFont.stringWidth(MODE_NAMES[this.modeIdx]);
      if(super.multiline) {
         // Wrap width leaves room for the mode name, so the indicator painted on the right never
         // overlaps the label. Each wrapped line adds 3 px of spacing.
         super.lines = Utils.wrapText(super.label != null?super.label:"", super.labelFont, BaseCanvas.width - 3 - modeWidth - BaseCanvas.margin);
         super.textHeight = super.label != null?(super.labelFont.getHeight() + 3) * super.lines.size():0;
      } else {
         super.textHeight = super.label != null?super.labelFont.getHeight():0;
      }

      if(iconHeight > super.textHeight) {
         super.textHeight = iconHeight;
      }

      if(super.type == 12) {
         super.itemHeight = super.textHeight;
      } else if(this.inlineLabel) {
         super.itemHeight = this.valueFont.getHeight() + 4;
         if(super.icon != null && super.itemHeight <= super.textHeight + 2) {
            super.itemHeight = super.textHeight + 2;
         }
      } else {
         super.itemHeight = super.textHeight + this.valueFont.getHeight() + 4;
      }

      super.itemHeight += 2;
      if(this.fixedHeight > 0) {
         super.itemHeight = this.fixedHeight;
         // Centres the label in the fixed height. For example, label font 12 and fixedHeight 40
         // give 12 + (40-12)/2 = 26.
         super.textHeight = super.labelFont.getHeight() + (this.fixedHeight - super.labelFont.getHeight()) / 2;
      }

      super.needsLayout = true;
      if(this.fullWidth) {
         super.itemWidth = BaseCanvas.width - this.rightInset;
      } else {
         super.itemWidth = BaseCanvas.width - this.rightInset - BaseCanvas.margin;
      }

      // BaseItem and ItemMenuScreen read the same measures under their own names.
      super.height = super.itemHeight;
      super.width = super.itemWidth;
      super.rowHeight = super.textHeight;
      super.items = super.lines;
      super.text = super.label;
   }

   /**
    * Returns true when the key changed the value or opened the editor. It returns false when the
    * key was refused because the field is full or the key is unmapped.
    */
   public final boolean keyPressed(int keyCode) {
      if(super.type == 3) {
         // Any key reveals a masked password. From state 2 the real characters return. From state
         // 3 the whole value is cleared, so typing starts a new password.
         switch (maskState) {
            case 2:
               this.syncMaskedToText();
               maskState = 1;
               break;
            case 3:
               this.clearBuffer();
               maskState = 1;
         }

         this.lastKeyTime = System.currentTimeMillis();
      }

      if(super.canvas != null) {
         super.canvas.paintPending = true;
      }

      // In mode 4 the key is not inserted. It only opens the TextBox, unless that box is already
      // the navigator's current target.
      if(super.type != 3 && this.modeIdx == 4) {
         if(App.getInstance().navigator.currentTarget != this.textBox) {
            this.openEditor(super.label);
         }

         return true;
      }

      char keyChar;
      if(!Dispatcher.hasModifiers()) {
         // Keypad without modifiers: outside the numeric type and mode 3, Utils.nextKeyChar picks
         // the multi-tap character. A different key ends overwrite, so its character is inserted
         // instead of replacing the last one. A full field still allows cycling the last
         // character.
         if(super.type != 1 && this.modeIdx != 3) {
            if(!this.directInput) {
               if(Utils.isDifferentKey(keyCode)) {
                  BaseItem.overwriteMode = false;
               }

               if(!BaseItem.overwriteMode && this.text.length() == this.maxLength) {
                  return false;
               }

               keyChar = Utils.nextKeyChar(keyCode, this);
            } else {
               keyChar = (char) keyCode;
            }
         } else {
            BaseItem.overwriteMode = false;
            keyChar = (char) keyCode;
         }
      } else {
         // With a modifier keyboard, key code 10 is refused. In numeric input, the key is searched
         // in keyChars in either case and replaced by the keyMapping entry at that index; a key
         // not found there is refused.
         if(keyCode == 10) {
            return false;
         }

         if((this.modeIdx == 3 || super.type == 1) && !BaseCanvas.isControlKey(keyCode)) {
            int index = -1;

            for (int k = 0; k < BaseCanvas.keyChars.length; ++k) {
               if(Character.toUpperCase((char) BaseCanvas.keyChars[k]) == keyCode || BaseCanvas.keyChars[k] == keyCode) {
                  index = k;
                  break;
               }
            }

            if(index == -1) {
               return false;
            }

            keyChar = BaseCanvas.keyMapping[index];
         } else {
            keyChar = (char) keyCode;
         }
      }

      if(this.lastKey < 0) {
         this.lastKey = keyCode;
      }

      char outChar;
      // Modes 0, 3 and 4 give lower case, or upper with fnMode and a modifier; modes 1 and 2 give
      // upper case, inverted by fnMode. In mode 2 on a keypad the first key gives 'A'. A different
      // key then resets modeIdx to 0, but that press is still upper-cased at 300, and only later
      // presses are lower case.
      if(this.modeIdx != 2 && this.modeIdx != 1) {
         outChar = this.fnMode && Dispatcher.hasModifiers()?Character.toUpperCase(keyChar):Character.toLowerCase(keyChar);
      } else {
         outChar = this.fnMode?Character.toLowerCase(keyChar):Character.toUpperCase(keyChar);
         if(this.lastKey != keyCode) {
            this.lastKey = keyCode;
            this.resetMode();
            if(this.modeIdx != 1) {
               outChar = this.fnMode?Character.toUpperCase(outChar):Character.toLowerCase(outChar);
               if(!Dispatcher.hasModifiers()) {
                  outChar = Character.toUpperCase(outChar);
               }
            }
         }
      }

      // Rejects a new character once the field is full, including when the length is already past
      // maxLength, which can happen after text set through appendText.
      if(this.maxLength != -1 && this.text.length() >= this.maxLength && !BaseItem.overwriteMode) {
         return false;
      } else {
         // Overwrite replaces the character under the cursor (the next multi-tap candidate),
         // unless the text is already longer than maxLength. Insert first commits a pending
         // character by stepping right, then inserts and leaves the cursor on the new one.
         if(BaseItem.overwriteMode) {
            if(!this.isOverflow()) {
               this.insertChar(outChar);
            }
         } else {
            if(this.pendingChar) {
               this.moveCursorRight();
            }

            this.insertChar(outChar);
            this.pendingChar = true;
         }

         // On a keypad the next press may cycle this character. With modifiers every key inserts a
         // new character.
         BaseItem.overwriteMode = !Dispatcher.hasModifiers();
         if(super.onChange != null) {
            super.onChange.onChange(this, 7);
         }

         super.canvas.repaintRequested = true;
         return true;
      }
   }

   public final void commitPending() {
      if(this.pendingChar) {
         this.pendingChar = false;
         this.moveCursorRight();
      }

   }

   /**
    * Draws, in order: the highlight band, the clipped label, the mode indicator, the box border
    * and inner fill, the text and cursor, then any trailing item. Colours are indices into the
    * canvas palette.
    */
   public final void paint(Graphics g, int x, int y) {
      int[] colors = super.canvas.getColors();
      if(this.highlighted) {
         g.setColor(colors[20]);
         g.fillRect(x, y - 5, super.itemWidth, super.itemHeight + 10);
      }

      g.setClip(x, y, super.itemWidth, super.itemHeight);
      int boxWidth = super.itemWidth - 6;
      if(this.inlineLabel) {
         if(super.label != null) {
            // An inline label takes its text width plus 12 px from the box, and the box is placed
            // at the right of the item.
            boxWidth = super.itemWidth - super.labelFont.stringWidth(super.label) - 12;
         } else if(super.icon != null) {
            boxWidth = super.itemWidth - super.icon.getWidth() - 12;
         }
      }

      x += 3;
      // Password items paint the shadow buffer, which is asterisks whenever the mask state is 2 or
      // 3.
      String shown = (super.type == 3?maskedText:this.text).toString();
      if(this.text.length() == 0) {
         shown = "";
      }

      if(super.type == 17) {
         int boxX = x + 3;
         int boxY = y - 3;
         int boxW = super.itemWidth - (x + 3) * 2;
         int boxH = this.getContentHeight() + 6;
         if(super.focused) {
            g.setColor(colors[20]);
            g.fillRect(boxX, boxY, boxW, boxH + 2);
         } else if(!this.drawBorder) {
            g.setColor(colors[7]);
            g.fillRect(boxX, boxY, boxW, boxH + 2);
         }

         if(!this.drawBorder) {
            g.setColor(colors[11]);
            g.drawRect(boxX, y, boxW, boxH - 1);
         }
      }

      if(this.inlineLabel) {
         if(super.label != null) {
            this.paintLabel(this.fixedHeight <= 0?y + super.textHeight - 2:y + super.textHeight, x, g, super.label, super.labelFont, colors[6]);
         } else if(super.icon != null) {
            this.paintLabel(y + 2, x, g, super.label, super.labelFont, colors[6]);
         }

         if(super.label != null || super.icon != null) {
            x = super.itemWidth - boxWidth - 3;
         }
      } else {
         this.paintLabel(super.multiline && super.type == 12?y + super.textHeight - 2:y + super.textHeight, x + 3, g, super.label, super.labelFont, colors[6]);
         // The indicator shows only on a focused item other than type 17, over a filled background
         // unless the canvas is transparent. It shows "Fn" (or its image) in fnMode or while
         // altMode or alphaToggle is set, and the current mode name otherwise. Anchor 40 is
         // RIGHT|BOTTOM and 24 RIGHT|TOP.
         if(super.focused && super.type != 17) {
            if(!super.canvas.transparent) {
               int indicatorWidth;
               if(this.fnMode) {
                  indicatorWidth = fnIndicator != null?fnIndicator.getWidth():super.labelFont.stringWidth("Fn");
               } else {
                  indicatorWidth = super.labelFont.stringWidth(MODE_NAMES[this.modeIdx]);
               }

               int indicatorX = super.itemWidth - 6 - indicatorWidth;
               g.setColor(colors[0]);
               g.fillRect(indicatorX, y - 3, indicatorWidth + 6, super.labelFont.getHeight() + 6);
               g.setColor(colors[6]);
            }

            g.setColor(colors[21]);
            if(this.fnMode) {
               if(fnIndicator != null) {
                  g.drawImage(fnIndicator, super.itemWidth - 3, y + (super.textHeight - fnIndicator.getHeight()) / 2, 24);
               } else {
                  g.drawString("Fn", super.itemWidth - 3, y + super.textHeight, 40);
               }
            } else if(!altMode && !BaseCanvas.alphaToggle) {
               g.drawString(MODE_NAMES[this.modeIdx], super.itemWidth - 3, y + super.textHeight, 40);
            } else {
               g.drawString("Fn", super.itemWidth - 3, y + super.textHeight, 40);
            }
         }

         if(super.label != null) {
            y += super.textHeight;
         }
      }

      if(super.type != 12 && super.type != 17) {
         // A focused box gets a 2 px border in the focus colour, others 1 px. The inner rectangle
         // is then filled over it, leaving only the border visible.
         int border = 1;
         if(super.focused) {
            g.setColor(colors[20]);
            border = 2;
         } else if(super.type == 16) {
            g.setColor(colors[15]);
         } else {
            g.setColor(colors[7]);
         }

         if(this.inlineLabel) {
            if(!this.hideFill) {
               g.fillRect(x, y, boxWidth, super.itemHeight);
            }
         } else if(!this.hideFill) {
            g.fillRect(x, y, boxWidth, super.itemHeight - super.textHeight);
         }

         if(super.focused) {
            if(!this.hideFill) {
               g.setColor(colors[10]);
            } else {
               g.setColor(colors[19]);
            }
         } else {
            g.setColor(colors[5]);
         }

         g.fillRect(x + border, y + border, boxWidth - 2 * border, this.inlineLabel?super.itemHeight - 2 * border:super.itemHeight - 2 * border - super.textHeight);
         g.setClip(x + border, y + border, boxWidth - 2 * border, this.inlineLabel?super.itemHeight - 2 * border:super.itemHeight - 2 * border - super.textHeight);
         int textX = x + border;
         g.setFont(this.valueFont);
         String measured;
         // Measures the text left of the cursor. In overwrite it also includes the character under
         // the cursor, since that is the one being cycled. With "hello" and cursor 2, insert mode
         // measures "he" and overwrite measures "hel".
         if(BaseItem.overwriteMode) {
            if(this.cursor + 1 == this.text.length()) {
               measured = shown;
            } else if(this.cursor < this.text.length()) {
               measured = shown.substring(0, this.cursor + 1);
            } else {
               measured = shown;
            }
         } else {
            measured = this.cursor < this.text.length()?shown.substring(0, this.cursor):shown;
         }

         int textWidth = this.valueFont.stringWidth(measured);
         boolean hasText = false;
         if(textWidth > 0) {
            hasText = true;
         }

         // When the measured part would not fit, the string is cut at the cursor and drawn
         // right-aligned at the box edge. The cursor end stays visible and the left part falls
         // outside the clip.
         if(textWidth >= boxWidth - 6) {
            if(this.cursor < this.text.length()) {
               shown = shown.substring(0, BaseItem.overwriteMode?this.cursor + 1:this.cursor);
            }

            // A fully masked password gets a filled band behind the asterisks in colors[15] and no
            // cursor.
            if(super.type == 3 && maskState == 3) {
               g.setColor(colors[15]);
               g.fillRect(textX + 1, y + 2, textWidth, this.valueFont.getHeight() - 2);
               g.setColor(colors[16]);
               g.drawString(shown, textX + boxWidth - 3, y + 2, 24);
            } else {
               if(super.focused && !BaseItem.overwriteMode) {
                  this.drawCursor(g, textX + boxWidth - 6, y, hasText);
               }

               if(super.type == 16) {
                  g.setColor(colors[15]);
               } else {
                  g.setColor(colors[4]);
               }

               ++textX;
               if(this.inlineLabel) {
                  g.drawString(shown, textX + boxWidth - 6, y + super.textHeight, 40);
               } else {
                  g.drawString(shown, textX + boxWidth - 6, y + 2, 24);
               }
            }
         } else {
            // The cursor sits one pixel past the measured width, so it follows the last character
            // before the cursor.
            int cursorX = textX + textWidth + 1;
            if(super.type == 3 && maskState == 3) {
               g.setColor(colors[15]);
               g.fillRect(textX + 1, y + 2, textWidth, this.valueFont.getHeight() - 2);
               g.setColor(colors[16]);
               g.drawString(shown, textX + 1, y + 2, 20);
            } else {
               if(super.focused && !BaseItem.overwriteMode) {
                  this.drawCursor(g, cursorX, y, hasText);
               }

               ++textX;
               if(super.type == 16) {
                  g.setColor(colors[15]);
               } else {
                  g.setColor(colors[4]);
               }

               if(this.inlineLabel) {
                  g.drawString(shown, textX, y + super.textHeight, 36);
               } else {
                  g.drawString(shown, textX, y + 2, 20);
               }
            }
         }

         if(this.hasTrailingItem) {
            this.trailingItem.paint(g, textX + boxWidth, y);
         }
      }

   }

   /**
    * Draws a 1 px wide bar of the value font's height. It is shifted left 2 px next to text and
    * right 1 px away from position 0. Nothing is drawn during the hidden phase of the blink.
    */
   private void drawCursor(Graphics g, int x, int y, boolean isText) {
      if(this.cursorVisible) {
         if(isText) {
            x -= 2;
         }

         if(this.cursor != 0) {
            ++x;
         }

         int height = this.valueFont.getHeight();
         g.setColor(super.canvas.getColors()[11]);
         g.fillRect(x, y + 1, 1, height);
      }

   }

   public final void deleteChar() {
      if(super.type == 3) {
         switch (maskState) {
            case 2:
               this.syncMaskedToText();
               maskState = 1;
               break;
            // With a fully masked password, one delete clears the whole value and reports the
            // change.
            case 3:
               this.clearBuffer();
               if(super.onChange != null) {
                  super.onChange.onChange(this, 7);
               }

               return;
         }

         this.lastKeyTime = System.currentTimeMillis();
      }

      // Without a pending character, the cursor steps left first, so the character before it is
      // deleted. From "abc" with cursor 3 this gives "ab" with cursor 2. At cursor 0,
      // moveCursorLeft wraps to the end and nothing is deleted. With a pending character, the
      // character under the cursor is removed instead.
      if(!this.pendingChar) {
         this.moveCursorLeft();
      }

      this.pendingChar = false;
      if(this.text.length() > 0 && this.cursor < this.text.length()) {
         this.text.deleteCharAt(this.cursor);
         if(super.canvas != null) {
            super.canvas.paintPending = true;
         }

         if(super.type == 3) {
            // Removes the same index from the shadow buffer, keeping both buffers the same length.
            maskedText.deleteCharAt(this.cursor);
         }
      }

      Utils.resetKeyState();
      if(super.onChange != null) {
         super.onChange.onChange(this, 7);
      }

   }

   /**
    * Moves the cursor left, except during overwrite, where the cursor already sits on the pending
    * character. Returns false on every path. A fully masked password ignores the key.
    */
   public final boolean handleClear() {
      if(super.type == 3) {
         switch (maskState) {
            case 2:
               this.syncMaskedToText();
               maskState = 1;
               break;
            case 3:
               return false;
         }

         this.lastKeyTime = System.currentTimeMillis();
      }

      if(!BaseItem.overwriteMode) {
         this.moveCursorLeft();
      }

      this.pendingChar = false;
      BaseItem.overwriteMode = false;
      Utils.resetKeyStateAndSource();
      return false;
   }

   /**
    * Clears any pending state and moves the cursor right, wrapping from the end to 0. Returns
    * false on every path.
    */
   public final boolean handleBack() {
      if(super.type == 3) {
         switch (maskState) {
            case 2:
               this.syncMaskedToText();
               maskState = 1;
               break;
            case 3:
               return false;
         }

         this.lastKeyTime = System.currentTimeMillis();
      }

      BaseItem.overwriteMode = false;
      this.pendingChar = false;
      this.moveCursorRight();
      Utils.resetKeyStateAndSource();
      return false;
   }

   /** Leaving the field (BaseItem.blur) masks a still readable password, as onHide does. */
   public final void onFocusLost() {
      this.onHide();
   }

   /**
    * Masks a readable password (state 1 becomes 2) and commits a pending character, so the next
    * key inserts after it.
    */
   public final void onHide() {
      if(super.type == 3 && maskState == 1) {
         maskText();
         maskState = 2;
      }

      if(this.pendingChar) {
         this.pendingChar = false;
         BaseItem.overwriteMode = false;
         this.moveCursorRight();
      }

   }

   public final void setLabelMode(boolean inline) {
      this.inlineLabel = inline;
      this.layout();
   }

   public final void setFlag(boolean focusable) {
      // Types 16 and 17 stay non-focusable regardless of the argument.
      if(super.type != 16 && super.type != 17) {
         super.focusable = focusable;
         super.selectable = focusable;
      }

   }

   public final String getText() {
      return this.text.length() == 0?"":this.text.toString();
   }

   /**
    * Switching to mode 1 selects numeric input, and coming from type 2 it also empties the value.
    * The type changes without a new layout.
    */
   public final void setMode(int mode) {
      if(mode == 1 && super.type == 2) {
         this.clearBuffer();
      }

      if(mode == 1) {
         this.modeIdx = 3;
      }

      super.type = mode;
   }

   public final void applyInputType(int mode) {
      if(mode == 1) {
         this.modeIdx = 3;
      }

   }

   public final boolean isOverflow() {
      // True only when a positive maxLength exists and the text is already longer than it. Text
      // set through appendText can get there.
      return this.text != null && this.maxLength > 0?(this.text.length() > this.maxLength?true:false):false;
   }

   /**
    * Stepping right from the end wraps the cursor to 0.
    */
   private void moveCursorRight() {
      if(this.cursor < this.text.length()) {
         ++this.cursor;
      } else if(this.cursor == this.text.length()) {
         this.cursor = 0;
      }

   }

   /**
    * Stepping left from 0 wraps the cursor to the end.
    */
   private void moveCursorLeft() {
      if(this.cursor > 0) {
         --this.cursor;
      } else if(this.cursor == 0) {
         this.cursor = this.text.length();
      }

   }

   /**
    * A fully masked password gets the inserted string as its whole new value, shown plainly, and
    * an empty string changes nothing. Otherwise the value is rebuilt and re-set. Inserting "cd"
    * into "abef" at 2 gives "abcdef" with cursor 4; a negative position inserts at the front, and
    * one past the end appends.
    */
   private void insertAt(String value, int position) {
      if(super.type == 3 && maskState == 3) {
         if(BaseCanvas.showPassword) {
            BaseCanvas.showPassword = false;
         }

         if(!Utils.isEmpty(value)) {
            this.clearBuffer();
            this.text.append(value);
            maskedText.append(value);
            maskState = 1;
            this.cursor = value.length();
         }

      } else {
         StringBuffer buffer = new StringBuffer(this.text.toString());
         int newCursor;
         if(position < 0) {
            buffer.insert(0, value);
            newCursor = value.length();
         } else if(position >= buffer.length()) {
            buffer.append(value);
            newCursor = buffer.length();
         } else {
            buffer.insert(position, value);
            newCursor = position + value.length();
         }

         this.appendText(buffer.toString());
         this.setCursor(newCursor);
      }
   }

   public final void insertText(String value) {
      this.insertAt(value, this.cursor);
   }

   /**
    * In overwrite, inserting then deleting at cursor+1 replaces the character at the cursor. With
    * modifiers, a held Fn or Alt is used up after one character: fnMode stays only when the parsed
    * modifier has all bits of 0x500 or of 0x600 set, and altMode only with all bits of 0x3000. Any
    * exception ends the method.
    */
   private void insertChar(char ch) {
      try {
         if(BaseItem.overwriteMode) {
            this.text.insert(this.cursor, ch);
            this.text.deleteCharAt(this.cursor + 1);
            if(super.type == 3) {
               maskedText.insert(this.cursor, ch);
               maskedText.deleteCharAt(this.cursor + 1);
            }
         } else {
            this.text.insert(this.cursor, ch);
            if(super.type == 3) {
               maskedText.insert(this.cursor, ch);
            }
         }

         String modifiers;
         if(Dispatcher.hasModifiers()) {
            if(this.fnMode) {
               if((modifiers = Dispatcher.getKeyModifier()) != null) {
                  int value;
                  boolean locked;
                  if(((value = Integer.parseInt(modifiers)) & 0x500) != 1280 && (value & 0x600) != 1536) {
                     this.fnMode = false;
                     locked = false;
                  } else {
                     locked = true;
                  }

                  fnLocked = locked;
               }

               this.modifierHandled = true;
               this.nextMode();
            }

            if(altMode) {
               if((modifiers = Dispatcher.getKeyModifier()) != null) {
                  boolean locked;
                  if((Integer.parseInt(modifiers) & 0x3000) != 12288) {
                     altMode = false;
                     locked = false;
                  } else {
                     locked = true;
                  }

                  fnLocked = locked;
               }

               this.modifierHandled = true;
               this.nextMode();
            }

         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Called once per frame. With modifiers the pending state is settled every frame. Without them,
    * that happens only once 1600 ms have passed since the last key, which is the multi-tap
    * timeout. The cursor is visible for ticks 0 to 9 and hidden for ticks 10 to 14.
    */
   public final void tick() {
      if(Dispatcher.hasModifiers()) {
         this.updateMode();
      }

      if(!Dispatcher.hasModifiers() && System.currentTimeMillis() - Utils.getLastKeyTime() >= 1600L) {
         this.updateMode();
      }

      ++blinkTicks;
      if(blinkTicks == 10) {
         this.cursorVisible = false;
         super.canvas.repaintRequested = true;
      } else if(blinkTicks == 15) {
         this.updateShiftFlag();
         this.cursorVisible = true;
         super.canvas.repaintRequested = true;
         blinkTicks = 0;
      }

   }

   /**
    * For a password not fully masked, a mode switch shows it plainly and restarts the timer.
    * Otherwise it is plain within 3000 ms of the last key and masked after. A timed-out
    * ItemMenuScreen forces state 3. The pending character is then committed, mode 2 falls back to
    * 0 and the multi-tap run ends.
    */
   private void updateMode() {
      if(super.type == 3 && maskState != 3) {
         if(this.lastToggle != BaseItem.toggleFlag) {
            this.lastToggle = BaseItem.toggleFlag;
            maskState = 1;
            this.lastKeyTime = System.currentTimeMillis();
         } else {
            maskState = System.currentTimeMillis() - this.lastKeyTime > 3000L?2:1;
         }

         if(maskState == 1) {
            this.syncMaskedToText();
         } else {
            maskText();
         }

         if(ItemMenuScreen.timedOut && maskState != 3) {
            maskState = 3;
         }

         super.canvas.repaintRequested = true;
      }

      if(this.pendingChar) {
         this.moveCursorRight();
         this.pendingChar = false;
         BaseItem.overwriteMode = false;
         this.resetMode();
         super.canvas.repaintRequested = true;
         this.lastKey = -1;
      }

      if(maskedText.length() <= 0) {
         maskState = 1;
      }

   }

   /**
    * Copies text into the shadow buffer position by position, keeping the shadow's length. It
    * relies on text being at least as long as the shadow.
    */
   private void syncMaskedToText() {
      int length;
      if((length = maskedText.length()) > 0) {
         for (int i = 0; i < length; ++i) {
            maskedText.deleteCharAt(i);
            maskedText.insert(i, this.text.charAt(i));
         }
      }
   }

   /**
    * Replaces every shadow character with '*' and keeps the length.
    */
   private static void maskText() {
      int length;
      if((length = maskedText.length()) > 0) {
         for (int i = 0; i < length; ++i) {
            maskedText.deleteCharAt(i);
            maskedText.insert(i, '*');
         }
      }
   }

   public final void onShow() {
      if(super.type == 3) {
         maskText();
         if(maskState != 3 && !BaseCanvas.showPassword) {
            maskState = 2;
            // Backdating by 3000 ms makes the next updateMode find the timer already expired, so
            // the password stays masked when shown.
            this.lastKeyTime -= 3000L;
         }
      }

      super.onShow();
   }

   /**
    * The shadow buffer is emptied only for type 3 and only when text has content. The pending flag
    * is always cleared.
    */
   private void clearBuffer() {
      if(this.text.length() > 0) {
         this.text.delete(0, this.text.length());
         if(super.type == 3) {
            maskedText.delete(0, maskedText.length());
         }

         this.cursor = 0;
      }

      this.pendingChar = false;
   }

   /**
    * Outside show-password mode, turns a password fully masked; the next key or delete then starts
    * it over.
    */
   public final void lockMasked() {
      if(super.type == 3 && !BaseCanvas.showPassword) {
         maskText();
         maskState = 3;
      }

   }

   /**
    * Cycles modeIdx over 5 modes when allowT9 is set, otherwise 4; passwords skip mode 4 back to
    * 0. With modifiers held, the first call in mode 0 or 1 enters fnMode without advancing. A call
    * after insertChar used a modifier only rearms, possibly setting altMode. An unlocked fnMode
    * ends and the mode advances.
    */
   public final void nextMode() {
      if(super.type == 2 || super.type == 3) {
         int modeCount = this.allowT9?MODE_NAMES.length:MODE_NAMES.length - 1;
         if(Dispatcher.hasModifiers()) {
            if(!this.fnMode && !this.modifierHandled && (this.modeIdx == 0 || this.modeIdx == 1)) {
               if(altMode) {
                  return;
               }

               this.fnMode = true;
               this.updateShiftFlag();
               return;
            }

            if(!this.fnMode && this.modifierHandled) {
               this.modifierHandled = false;
               String modifiers;
               if(!altMode && (modifiers = Dispatcher.getKeyModifier()) != null && (Integer.parseInt(modifiers) & 0x3000) == 12288) {
                  altMode = true;
               }

               return;
            }

            if(this.fnMode) {
               if(fnLocked) {
                  return;
               }

               this.fnMode = false;
            }

            if(!altMode && this.modifierHandled) {
               this.modifierHandled = false;
               return;
            }
         }

         this.modeIdx = (this.modeIdx + 1) % modeCount;
         Dispatcher.hasModifiers();
         // The flip tells updateMode to show the password plainly after a mode change.
         BaseItem.toggleFlag = !BaseItem.toggleFlag;
         if(super.type == 3 && this.modeIdx == 4) {
            this.modeIdx = 0;
         }
      }

      this.updateShiftFlag();
   }

   private void resetMode() {
      // The one-capital mode drops to lower case once a character is done.
      if(this.modeIdx == 2) {
         this.modeIdx = 0;
      }

      this.updateShiftFlag();
   }

   public final String currentModeName() {
      return MODE_NAMES[this.modeIdx];
   }

   /**
    * The first call switches to direct input and feeds the key through keyPressed. Further calls
    * are ignored until endInput.
    */
   public final void beginInput(int keyCode) {
      if(!this.directInput) {
         this.directInput = true;
         this.keyPressed(keyCode);
      }

   }

   public final void endInput() {
      this.directInput = false;
   }

   /**
    * Seeds the TextBox with the current value and shows it through the navigator; commandAction
    * brings the result back.
    */
   private void openEditor(String title) {
      this.manager = App.getInstance();
      this.screenManager = this.manager.navigator;
      this.prepareEditor(title);
      this.textBox.setString(this.getText());
      this.screenManager.show(this.textBox);
   }

   private void prepareEditor(String title) {
      if(this.textBox == null) {
         // Created once with room for 256 characters; constraint 0 is TextField.ANY. maxLength,
         // when positive, lowers the cap. The OK command is added only when no handler is set,
         // because a handler receives every command itself.
         this.textBox = new TextBox("", "", 256, 0);
         this.textBox.setCommandListener(this);
         if(this.maxLength > 0) {
            this.textBox.setMaxSize(this.maxLength);
         }

         if(this.commandHandler == null) {
            this.textBox.addCommand(Resources.okCommand);
         }
      }

      this.textBox.setTitle(title);
   }

   /**
    * Without a handler, OK copies the box's string into the field and other commands discard it.
    * Either way the screen is popped while commandPending holds.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(this.commandHandler == null) {
         if(command == Resources.okCommand) {
            this.appendText(this.textBox.getString());
         }
      } else {
         this.commandHandler.onCommand(command, displayable);
      }

      if(this.commandPending) {
         this.screenManager.popScreen();
      } else {
         this.commandPending = true;
      }

   }

   /**
    * Inserts like a typed key but skips the length check, and leaves the character pending.
    */
   public final void appendChar(char ch) {
      BaseItem.overwriteMode = false;
      if(this.pendingChar) {
         this.moveCursorRight();
      }

      this.insertChar(ch);
      this.pendingChar = true;
   }

   public final void resetCase() {
      this.fnMode = false;
   }

   /**
    * Outside fnMode, each call moves one step through a cycle of three. From neither flag it sets
    * altMode. From altMode it clears altMode and sets alphaToggle. From alphaToggle it clears
    * both.
    */
   public final void toggleCase() {
      if(!this.fnMode) {
         if(BaseCanvas.alphaToggle) {
            altMode = false;
            BaseCanvas.alphaToggle = false;
         } else {
            boolean toggle;
            if(!altMode) {
               toggle = false;
               altMode = true;
            } else {
               toggle = true;
               altMode = false;
            }

            BaseCanvas.alphaToggle = toggle;
         }
      }
   }

   public final void resetAll() {
      // Acts only while the modifier state is locked, and then clears every modifier flag.
      if(fnLocked) {
         altMode = false;
         this.fnMode = false;
         fnLocked = false;
         this.modifierHandled = false;
         BaseCanvas.alphaToggle = false;
      }

   }

   public static void setState(int state) {
      // Changes the shared state only while ItemMenuScreen has timed out and the password is not
      // already fully masked.
      if(ItemMenuScreen.timedOut && maskState != 3) {
         maskState = state;
      }

   }

   public final void setIndent(int height) {
      this.fixedHeight = height;
      this.layout();
   }

   public final void invalidate() {
      layout();
   }

   // The ItemMenuScreen events under InputField's own names.

   public final void press() {
      this.handleClear();
   }

   public final void release() {
      this.handleBack();
   }

   /** The symbol picker opens over the field: a pending character is committed first. */
   public final void open() {
      this.onHide();
   }

   public final void nextFrame() {
      this.tick();
   }

   public final boolean handleKey(int keyCode) {
      return this.keyPressed(keyCode);
   }

   /** = setFlag(focusable) (ContactListScreen's name). */
   public final void setFocused(boolean focusable) {
      setFlag(focusable);
   }

   /** = setIndent(height) (ContactListScreen's name). */
   public final void setHeight(int height) {
      setIndent(height);
   }

   // Other names the controller (AppContext2) uses for the members above.

   /** Puts the cursor at position (setCursor). */
   public final void setSelection(int position) {
      this.setCursor(position);
   }

   /** Same as getText. */
   public final String getString() {
      return this.getText();
   }

   /** Same as clearText. */
   public final void clear() {
      this.clearText();
   }

   /**
    * A hidden field leaves its form (and cannot be selected); shown again it can be selected, and
    * the form it is added to next shows it.
    */
   public final void setVisible(boolean visible) {
      super.selectable = visible;
      super.enabled = visible;
      if(!visible && super.parent != null) {
         super.parent.removeItem(this);
      }
   }
}
