/*
 * Drives one shared popup layer painted over the app canvas. Each show call clears the command
 * menu, resets the previous popup and stores the new image or text. It then wraps the text into a
 * sized box and picks soft keys for the mode. startTimer then runs a thread that counts 300 ms
 * ticks and sends okCommand to the listener when the duration runs out. paint draws either a
 * centered splash image or a bordered text box with optional icon, animation strip and scrollbar,
 * plus soft-key labels. handleKey turns keys into listener commands or scrolling, and stop resets
 * everything, shows again a form the popup covered and requests a repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Full-screen splash image and modal text popups with soft-key commands and a timeout. */
public final class Splash implements Runnable {
   private static Splash instance = null;
   private static AppContext context;
   private Thread thread;
   /**
    * Static so isActive can be read without the instance; set by startTimer and cleared by reset
    * and stop.
    */
   private static boolean active = false;
   private Vector lines = new Vector();
   public Object data;
   /**
    * Id of the current popup, checked by canShow and App.handleCommand; reset sets it back to 0.
    */
   public int state = 0;
   /**
    * duration is in milliseconds and ticks is duration / 300, the number of 300 ms sleeps run
    * waits; elapsed counts the sleeps done. For example 4000 ms gives 13 ticks, about 3.9 s.
    */
   private long duration = 0L;
   private long elapsed = 0L;
   private long ticks = 0L;
   private Image splashImage;
   private String text;
   /**
    * When true, paint draws the canvas underneath (only when redraw is set) instead of filling
    * with colors[0]; it follows paused.
    */
   private boolean ready = false;
   private MenuCommand softKeyLeft;
   private MenuCommand softKeyRight;
   /**
    * Width given to text wrapping: boxW minus 20, and also minus scrollbarWidth when the box
    * scrolls.
    */
   private int boxWidth;
   private int textY;
   private int boxX;
   private int boxY;
   private int boxW;
   private int boxH;
   private Font font;
   /**
    * Eight entries from loadColors. Entry 0 fills behind the popup and 1 is set before the splash
    * image; 2 and 3 are the panel colors, with 3 also the border. Entry 4 is the text, 5 the top
    * bar fill, 6 the top bar text and 7 the box shadow.
    */
   private int[] colors;
   /**
    * Popup style. setButtons gives mode 0 a lone OK key, mode 1 yes/cancel defaults, modes 3 and 4
    * no keys, and leaves other modes' keys unchanged. paint uses the splash layout in mode 2 and
    * hides soft keys in mode 3; mode 4 draws the animation strip.
    */
   public int mode;
   public boolean scrollable;
   /**
    * Index of the first wrapped line drawn; layoutText resets it to 0.
    */
   private int scrollOffset;
   /**
    * Font height plus a 3 px gap, set by layoutText and used for scrolling and the scrollbar.
    */
   private int lineHeight;
   private int visibleLines;
   /**
    * Static; the constructor overwrites it with resource 229.
    */
   private static int scrollbarWidth = 1;
   private int totalHeight;
   private int scrollPos;
   private int trackHeight;
   /**
    * Per-mille ratio of track height to total text height, used to size and place the scrollbar
    * thumb.
    */
   private int thumbScale;
   private int thumbHeight;
   private int thumbTop;
   private int lineCount;
   private Image icon;
   private String iconText;
   private int bottomMargin;
   public ItemListener listener;
   private BorderPanel background;
   private int topMargin;
   /**
    * Lower bound for boxH in layoutText: a percentage (resource 256) of the screen height.
    */
   private int maxHeight;
   /**
    * Horizontal strip of square frames, loaded by showAnimatedText only for mode 4.
    */
   private Image animFrames;
   private int frame;
   /**
    * When set, the next paint recomputes the box geometry and rewraps the text.
    */
   public boolean needsLayout;
   public Image topImage;
   public String topText;
   public int topHeight;
   /**
    * Remembered by setPaused, so stop can restore ready and the input lock to it.
    */
   private boolean paused;
   /**
    * When set, reset stops the sound through the shared AppContext and clears the flag.
    */
   public boolean musicActive;
   public boolean redraw;

   private Splash() {
      this.softKeyLeft = Resources.yesCommand;
      this.softKeyRight = Resources.cancelCommand;
      this.boxWidth = 0;
      this.textY = 0;
      this.boxX = 0;
      this.boxY = 0;
      this.boxW = 0;
      this.boxH = 0;
      this.font = Resources.font;
      this.mode = 0;
      this.scrollable = false;
      this.scrollOffset = 0;
      this.lineHeight = 0;
      this.visibleLines = 0;
      this.totalHeight = 0;
      this.scrollPos = 0;
      this.trackHeight = 0;
      this.thumbScale = 0;
      this.thumbHeight = 0;
      this.thumbTop = 0;
      this.lineCount = 0;
      this.bottomMargin = 0;
      this.topMargin = 0;
      this.maxHeight = 0;
      this.frame = 0;
      this.needsLayout = false;
      this.topHeight = 0;
      this.computeLayout();
      this.resetColors();
      this.background = new BorderPanel(16777215, 13421772, 0, false, false);
      // Must follow the BorderPanel creation, because loadColors pushes colors[2] and colors[3]
      // into it.
      this.loadColors();
      scrollbarWidth = App.resources.getInt(229, 10);
      this.maxHeight = App.resources.getInt(256, 10);
      // Percentage to pixels, e.g. a value of 40 on a 320 px screen gives 320 * 40 / 100 = 128.
      this.maxHeight = BaseCanvas.screenHeight * this.maxHeight / 100;
   }

   private void loadColors() {
      this.colors = new int[]{App.resources.getColor("CPTB"), App.resources.getColor("CPIB"), App.resources.getColor(83), App.resources.getColor(84), App.resources.getColor("CPF"), 0, 16777215, App.resources.getColor("CPB")};
      this.background.setColors(this.colors[2], this.colors[3]);
   }

   /**
    * The box is 80% of the screen width, centered and then shifted 3 px left, and wrapping leaves
    * 10 px on each side. For example, at width 240: boxW 192, boxX (240 - 192) / 2 - 3 = 21,
    * boxWidth 172.
    */
   private void computeLayout() {
      this.boxW = BaseCanvas.screenWidth * 8 / 10;
      this.boxX = (BaseCanvas.screenWidth - this.boxW) / 2 - 3;
      this.boxWidth = this.boxW - 20;
   }

   public static Splash getInstance() {
      if (instance == null) {
         instance = new Splash();
         // context is captured only on first creation, and reset later uses it to stop sound.
         context = AppContext.getInstance();
      }

      return instance;
   }

   public final void showImage(Image img, long duration, int stateId) {
      if (this.canShow()) {
         this.show(img, (String)null, duration, stateId, 3, (Object)null, (Image)null, (String)null);
         this.startTimer();
      }
   }

   public final void showImageText(Image img, String text, long duration, int stateId, int mode) {
      if (this.canShow()) {
         this.show(img, text, duration, stateId, mode, (Object)null, (Image)null, (String)null);
         this.startTimer();
      }
   }

   public final void showText(String text, long duration, int stateId) {
      if (this.canShow()) {
         this.show((Image)null, text, duration, stateId, 0, (Object)null, (Image)null, (String)null);
         this.startTimer();
      }
   }

   public final void showAnimatedText(String text, long duration, int stateId, int mode) {
      if (this.canShow()) {
         if (mode == 4) {
            this.animFrames = App.resources.getImage("/popanim", false);
         }

         this.show((Image)null, text, duration, stateId, mode, (Object)null, (Image)null, (String)null);
         this.startTimer();
      }
   }

   public final void showTextWithData(String text, long duration, int stateId, int mode, Object data) {
      if (this.canShow()) {
         this.show((Image)null, text, duration, stateId, mode, data, (Image)null, (String)null);
         this.startTimer();
      }
   }

   /**
    * Refuses a new popup only while an active popup has state 1007; the show call is then dropped
    * silently.
    */
   private boolean canShow() {
      return !active || this.state != 1007;
   }

   /**
    * reset runs first so the old popup's fields are cleared before the new ones are stored. icon
    * and duration are stored before wrapping, because layoutText sizes the box by the icon height
    * and may lengthen a 4000 ms duration.
    */
   private void show(Image image, String text, long duration, int stateId, int mode, Object data, Image icon, String iconText) {
      CommandMenu.getInstance().clear();
      this.reset();
      this.icon = icon;
      this.iconText = iconText;
      this.splashImage = image;
      this.data = data;
      this.state = stateId;
      this.mode = mode;
      this.duration = duration;
      this.text = text;
      if (text != null) {
         this.lines = this.parseText(text);
         // totalHeight feeds the scrollbar thumb scale.
         this.totalHeight = this.lines.size() * this.lineHeight;
      }

      this.setButtons(mode);
   }

   private void startTimer() {
      Object current;
      // When the display shows something other than a BaseCanvas or the Dispatcher, the canvas is
      // brought forward. overForm then lets stop show the covered target again, and input is
      // unlocked with ready cleared so paint fills the background.
      if ((current = AppContext.getInstance().currentTarget) != null && !(current instanceof BaseCanvas) && !(current instanceof Dispatcher) && AppContext.getInstance().display.getCurrent().isShown()) {
         AppContext.getInstance().show(AppContext.getInstance().canvas);
         this.overForm = true;
         this.ready = false;
         BaseCanvas.setInputLocked(false);
      }

      this.redraw = true;
      // A duration under 300 ms gives 0 ticks, yet run still sleeps once before firing.
      this.ticks = this.duration / 300L;
      this.elapsed = 0L;
      active = true;
      // reset clears thread, so each show starts a fresh thread here. An older thread sees it is
      // no longer this.thread and exits without firing.
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }

      Dispatcher.repaintInstance();
   }

   /**
    * Sleeps in 300 ms steps until the tick count is reached or this thread is no longer the stored
    * one. Only the stored thread fires okCommand, which also happens after an interrupt ends the
    * wait early.
    */
   public final void run() {
      try {
         do {
            ++this.elapsed;
            Thread.sleep(300L);
         } while(Thread.currentThread() == this.thread && this.elapsed < this.ticks);
      } catch (Exception e) {
      }

      if (Thread.currentThread() == this.thread) {
         this.listener.onCommand(Resources.okCommand, this);
      }

   }

   public static boolean isActive() {
      return active;
   }

   public final void handleKey(int keyCode) {
      int action = ((Canvas)AppContext.getInstance().canvas).getGameAction(keyCode);
      // A key goes on to soft-key and scroll handling only when it is not the right soft key and
      // its game action is none of UP, LEFT, RIGHT, DOWN or FIRE (1, 2, 5, 6, 8), or when the key
      // code is not positive. So scrolling and the right soft key are reached only for
      // non-positive key codes.
      if (action != 2 && action != 5 && action != 1 && action != 6 && action != 8 && !BaseCanvas.isRightSoft(keyCode) || keyCode <= 0) {
         if (BaseCanvas.isLeftSoft(keyCode)) {
            this.fireLeft();
         } else if (BaseCanvas.isRightSoft(keyCode)) {
            this.fireRight();
         } else if (BaseCanvas.isMenuKey(keyCode)) {
            // Menu key: modes 0 and 1 fire the left key, and every other mode fires the right key.
            if (this.mode != 0 && this.mode != 1) {
               if (this.mode != 1) {
                  this.fireRight();
               }
            } else {
               this.fireLeft();
            }
         } else {
            switch(action) {
            case 1:
               this.scrollUp();
               return;
            case 6:
               this.scrollDown();
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Clearing thread is what cancels a running timer (see run). Soft keys, mode, text and colors
    * are kept, and System.gc is requested once the images are dropped.
    */
   public final void reset() {
      if (this.musicActive) {
         this.musicActive = false;
         context.stopSound();
      }

      this.splashImage = null;
      this.thread = null;
      active = false;
      this.data = null;
      this.lines.removeAllElements();
      this.totalHeight = 0;
      this.state = 0;
      this.elapsed = 0L;
      this.ticks = 0L;
      this.icon = null;
      this.iconText = null;
      this.topImage = null;
      this.topText = null;
      System.gc();
   }

   public final void stop() {
      // ready and the input lock return to the setting last given to setPaused; fullRedraw makes
      // the command menu repaint completely.
      this.ready = this.paused;
      BaseCanvas.setInputLocked(this.paused);
      this.reset();
      active = false;
      CommandMenu.fullRedraw = true;
      // Brought over a form (startTimer): the form is shown again.
      if (this.overForm) {
         this.overForm = false;
         AppContext.getInstance().show(AppContext.getInstance().currentTarget);
      }
      Dispatcher.repaintInstance();
   }

   public final void resetColors() {
      this.softKeyLeft = Resources.yesCommand;
      this.softKeyRight = Resources.cancelCommand;
   }

   public final void paint(Graphics g, BaseCanvas c) {
      // Deferred relayout: geometry and wrapping are redone here at paint time.
      if (this.needsLayout) {
         this.needsLayout = false;
         this.computeLayout();
         if (this.text != null) {
            this.lines = this.parseText(this.text);
         }

         this.totalHeight = this.lines.size() * this.lineHeight;
      }

      // When ready, the canvas content and overlay are painted only once per redraw request;
      // otherwise everything below the top bar is filled with colors[0].
      if (this.ready) {
         if (this.redraw && c != null) {
            c.paintContent(g);
            c.paintOverlay(g);
         }

         this.redraw = false;
      } else {
         g.setColor(this.colors[0]);
         g.fillRect(0, this.topHeight, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      }

      this.paintTopBar(g);
      // The clip reaches 20 px below the screen while the popup body is drawn, and is restored
      // right after.
      g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight + 20);
      // A text box is drawn unless the mode is 2 or an image is set.
      if (this.mode != 2 && this.splashImage == null) {
         this.paintList(g);
      } else {
         this.paintSplash(g);
      }

      g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      if (this.mode != 2 && this.mode != 3) {
         if (c != null) {
            BaseCanvas.paintStatus(g);
         }
      }

      if (this.mode != 3) {
         if (this.softKeyLeft != null) {
            String softKeyLeftLabel = "";
            if (this.softKeyLeft != null) {
               softKeyLeftLabel = this.softKeyLeft.label;
            }

            // Anchor 1 is Graphics.HCENTER; in landscape the left key moves to the landscape slot
            // with anchor 8 (RIGHT).
            int anchor = 1;
            int x = BaseCanvas.leftSoftX;
            int y = BaseCanvas.leftSoftY;
            int w = BaseCanvas.leftSoftWidth;
            int h = BaseCanvas.leftSoftHeight;
            if (BaseCanvas.landscape) {
               anchor = 8;
               x = BaseCanvas.landscapeLeftX;
               y = BaseCanvas.landscapeLeftY;
               w = BaseCanvas.landscapeLeftWidth;
               h = BaseCanvas.landscapeLeftHeight;
            }

            BaseCanvas.drawSoftKey(g, x, y, w, h, softKeyLeftLabel, anchor);
         }

         if (this.softKeyRight != null) {
            String x = "";
            if (this.softKeyRight != null) {
               x = this.softKeyRight.label;
            }

            BaseCanvas.drawSoftKey(g, BaseCanvas.rightSoftX, BaseCanvas.rightSoftY, BaseCanvas.rightSoftWidth, BaseCanvas.rightSoftHeight, x, 8);
         }
      }

   }

   /**
    * In landscape, the image is created again from /splashscrn_landscape.png on every paint and
    * centered in the landscape width; a failure only prints the error. Without an image, the
    * bordered panel covers the whole screen.
    */
   private void paintSplash(Graphics g) {
      if (this.splashImage != null) {
         g.setColor(this.colors[1]);
         if (BaseCanvas.landscape) {
            try {
               g.setClip(0, 0, BaseCanvas.landscapeWidth, BaseCanvas.screenHeight + 20);
               g.drawImage(Image.createImage("/splashscrn_landscape.png"), BaseCanvas.landscapeWidth / 2, BaseCanvas.screenHeight / 2, 3);
            } catch (Exception e) {
               System.out.println(new StringBuffer().append("error while dispalying the landscape splash screen").append(e).toString());
            }
         } else {
            g.drawImage(this.splashImage, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, 3);
         }
      } else {
         this.background.draw(0, 0, Resources.getWidth(), Resources.getHeight(), g);
      }

   }

   private void paintList(Graphics g) {
      if (this.lines.size() > 0) {
         g.setColor(this.colors[7]);
         // Shadow in colors[7], offset 2 px down and right; the box drawn over it leaves only its
         // bottom and right edges showing.
         g.fillRect(this.boxX + 2, this.boxY + 2, this.boxW + 2, this.boxH + 2);
         g.setClip(this.boxX, this.boxY, this.boxW, this.boxH);
         g.setColor(this.colors[2]);
         this.background.draw(this.boxX, this.boxY, this.boxW, this.boxH, g);
         int y = this.textY;
         g.setColor(this.colors[4]);
         g.setFont(this.font);
         // Anchor 33 (HCENTER|BOTTOM) centers each line near the screen middle; with an icon it
         // becomes 36 (LEFT|BOTTOM) at the box's left edge.
         int anchor = 33;
         int textX = (BaseCanvas.screenWidth - 5) / 2;
         if (this.mode == 4) {
            // Mode 4 centers the first line and one frame vertically in the box: font height, a 3
            // px gap, then the frame, whose size is the strip height.
            int height = this.font.getHeight() + 3 + this.animFrames.getHeight();
            int top = this.boxY + (this.boxH - height) / 2;
            String string = null;
            if (this.lines != null && this.lines.size() > 0) {
               string = (String)this.lines.elementAt(0);
               g.drawString(string, (Resources.getWidth() - this.font.stringWidth(string)) / 2, top, 20);
            }

            // Without a caption the frame is centered alone; >> binds looser than -, so this is
            // (boxH - frameHeight) / 2.
            int animY = this.boxY + (this.boxH - this.animFrames.getHeight() >> 1);
            if (string != null && string.length() > 0) {
               animY = top + this.font.getHeight() + 3;
            }

            // the animation strip holds square frames side by side; show one at a time
            g.setClip(Resources.getWidth() - this.animFrames.getHeight() >> 1, animY, this.animFrames.getHeight(), this.animFrames.getHeight());
            g.drawImage(this.animFrames, (Resources.getWidth() - this.animFrames.getHeight() >> 1) - this.frame * this.animFrames.getHeight(), animY, 20);
            g.setClip(0, 0, Resources.getWidth(), Resources.getHeight());
            // Advances one frame per paint and wraps, e.g. a 96x24 strip has frames 0 to 3, and
            // after 3 the next paint shows 0.
            this.frame = ++this.frame > this.animFrames.getWidth() / this.animFrames.getHeight() - 1 ? 0 : this.frame;
         } else {
            if (this.icon != null) {
               anchor = 36;
               textX = this.boxX + 3;
               // The icon is drawn bottom-left at x 8, so y moves down by its height first.
               y += this.icon.getHeight();
               g.drawImage(this.icon, 8, y, 36);
               if (this.iconText != null) {
                  int textStartX = 11 + this.icon.getWidth();
                  String displayText = Utils.truncateWithEllipsis(this.iconText, this.font, this.boxW - textStartX);
                  g.drawString(displayText, textStartX, y, 36);
               }

               y += 3;
            }

            // Lines start one item height below y and step by itemHeight + 3; lines past the box
            // bottom are cut off by the box clip.
            int textY = y + BaseCanvas.itemHeight;

            for(int i = this.scrollOffset; i < this.lines.size(); ++i) {
               String lin = (String)this.lines.elementAt(i);
               g.drawString(lin, textX, textY, anchor);
               textY = textY + BaseCanvas.itemHeight + 3;
            }
         }

         g.setColor(this.colors[3]);
         g.drawRect(this.boxX, this.boxY, this.boxW - 1, this.boxH - 1);
         g.drawRect(this.boxX + 1, this.boxY + 1, this.boxW - 3, this.boxH - 3);
         if (this.scrollable) {
            this.paintScrollbar(g, this.lines.size());
         }
      }

   }

   private Vector parseText(String txt) {
      return this.layoutText(txt, false);
   }

   /**
    * Wraps the text to boxWidth, then sizes and places the box. If the box would not fit between
    * the top area and the soft keys, it recurses once with force true to wrap narrower for the
    * scrollbar and clamp the height.
    */
   private Vector layoutText(String txt, boolean force) {
      this.bottomMargin = BaseCanvas.softKeyHeight;
      this.scrollOffset = 0;
      this.scrollable = force;
      this.lineHeight = Resources.font.getHeight() + 3;
      if (this.scrollable) {
         this.boxWidth = this.boxW - 20;
         this.boxWidth -= scrollbarWidth;
      }

      Vector lines = Utils.wrapText(txt, this.font, this.boxWidth);
      this.lineCount = lines.size();
      int iconHeight = 0;
      if (this.icon != null) {
         iconHeight = this.icon.getHeight() + 3;
      }

      // Each line takes itemHeight + 3, plus the icon and three item heights of padding, e.g. 4
      // lines at itemHeight 20 with no icon: 80 + 12 + 0 + 60 = 152.
      this.boxH = this.lineCount * BaseCanvas.itemHeight + this.lineCount * 3 + iconHeight + BaseCanvas.itemHeight * 3;
      this.maxHeight = App.resources.getInt(256, 10);
      this.maxHeight = BaseCanvas.screenHeight * this.maxHeight / 100;
      if (this.boxH < this.maxHeight) {
         this.boxH = this.maxHeight;
      }

      int top = BaseCanvas.itemHeight;
      // The top bar height counts only when a top image exists and is taller than one item.
      if (this.topImage != null && this.topHeight > BaseCanvas.itemHeight) {
         top = this.topHeight;
      }

      top += this.topMargin;
      int budget = top + 6;
      // The recursion ends, since the second call runs with scrollable already true.
      if (this.boxH > BaseCanvas.screenHeight - this.bottomMargin - budget && !this.scrollable) {
         // too tall: lay out again with room for the scrollbar
         return this.layoutText(txt, true);
      } else if (this.boxH > BaseCanvas.screenHeight - this.bottomMargin - budget) {
         // Clamped height, e.g. screen 320, soft keys 30, budget 26, itemHeight 20: 320 - 30 - 26
         // - 20 + 6 = 250.
         this.boxH = BaseCanvas.screenHeight - this.bottomMargin - budget - BaseCanvas.itemHeight + 6;
         this.boxY = budget + iconHeight;
         this.visibleLines = (this.boxH - iconHeight - 12) / this.lineHeight;
         this.scrollable = true;
         // A popup of exactly 4000 ms is lengthened to 12000 ms (40 ticks) when it must scroll.
         if (this.duration == 4000L) {
            this.duration = 12000L;
            this.ticks = this.duration / 300L;
         }

         this.textY = this.boxY + BaseCanvas.itemHeight + 3;
         return lines;
      } else {
         // A box that fits sits 6 px above the soft keys; if its top would fall above y 20, it is
         // pinned at y 5.
         this.boxY = BaseCanvas.screenHeight - this.bottomMargin - this.boxH - 6;
         if (this.boxY < 20) {
            this.boxY = 5;
         }

         // Centers the block of lines in the box: box middle minus half of lineCount * (itemHeight
         // + 3), with integer division on each part.
         this.textY = this.boxY + this.boxH / 2 - this.lineCount * BaseCanvas.itemHeight / 2 - 3 * this.lineCount / 2;
         return lines;
      }
   }

   private void fireLeft() {
      this.fireLeftCommand();
   }

   private void fireRight() {
      this.fireRightCommand();
   }

   private void fireRightCommand() {
      if (this.softKeyRight != null && this.listener != null) {
         this.listener.onCommand(this.softKeyRight, this);
      }

   }

   private void fireLeftCommand() {
      if (this.softKeyLeft != null && this.listener != null) {
         this.listener.onCommand(this.softKeyLeft, this);
      }

   }

   private void scrollDown() {
      // Stops once offset + visibleLines exceeds the line count, e.g. 10 lines with 6 visible
      // allow offsets up to 5.
      if (this.scrollOffset + this.visibleLines <= this.lines.size() && this.scrollable) {
         ++this.scrollOffset;
      }

   }

   private void scrollUp() {
      if (this.scrollOffset > 0 && this.scrollable) {
         --this.scrollOffset;
      }

   }

   /**
    * Mode 1 fills in yes and cancel only where a key is null, returning early if the right key is
    * already set, so keys set earlier through setCommands survive. Modes other than 0, 1, 3 and 4
    * leave both keys unchanged.
    */
   private void setButtons(int mode) {
      if (mode == 0) {
         this.softKeyRight = null;
         this.softKeyLeft = Resources.okCommand;
      } else {
         MenuCommand cancel;
         if (mode == 1) {
            if (this.softKeyLeft == null) {
               this.softKeyLeft = Resources.yesCommand;
            }

            if (this.softKeyRight != null) {
               return;
            }

            cancel = Resources.cancelCommand;
         } else {
            if (mode != 3 && mode != 4) {
               return;
            }

            this.softKeyLeft = null;
            cancel = null;
         }

         this.softKeyRight = cancel;
      }

   }

   private void paintScrollbar(Graphics g, int totalLines) {
      if (totalLines > this.visibleLines) {
         // Thumb size and position scale by trackHeight * 1000 / totalHeight. For example, a 246
         // px track over 440 px of text gives scale 559 and a thumb of 137 px; offset 3 with
         // lineHeight 22 gives thumbTop 66 * 559 / 1000 = 36.
         int scrollX = this.boxX + (this.boxW - scrollbarWidth);
         int scrollY = this.boxY + 2;
         this.scrollPos = this.scrollOffset * this.lineHeight;
         this.trackHeight = this.boxH - 4;
         this.thumbScale = this.trackHeight * 1000 / this.totalHeight;
         this.thumbHeight = this.trackHeight * this.thumbScale / 1000;
         this.thumbTop = this.scrollPos * this.thumbScale / 1000;
         g.setClip(scrollX, scrollY, scrollbarWidth, this.trackHeight);
         g.setColor(App.resources.getColor("CST"));
         g.fillRect(scrollX + BaseCanvas.trackInset, scrollY, scrollbarWidth - 2 * BaseCanvas.trackInset, this.trackHeight);
         g.setColor(App.resources.getColor("CSC"));
         // The thumb is drawn over the track with its own inset, and CSB lines then edge both
         // sides of the bar.
         g.fillRect(scrollX + BaseCanvas.thumbInset, scrollY + this.thumbTop, scrollbarWidth - 2 * BaseCanvas.thumbInset, this.thumbHeight);
         g.setColor(App.resources.getColor("CSB"));
         g.drawLine(scrollX, scrollY, scrollX, scrollY + this.trackHeight);
         g.drawLine(scrollX + scrollbarWidth - 1, scrollY, scrollX + scrollbarWidth - 1, scrollY + this.trackHeight);
         g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      }

   }

   public final void clearCommands() {
      this.softKeyLeft = null;
      this.softKeyRight = null;
   }

   /**
    * Sets both soft keys; a later show call keeps them in mode 1 but replaces them in modes 0, 3
    * and 4.
    */
   public final void setCommands(MenuCommand left, MenuCommand right) {
      this.applyCommands(left, right);
   }

   private void applyCommands(MenuCommand left, MenuCommand right) {
      this.softKeyLeft = left;
      this.softKeyRight = right;
   }

   /**
    * Also sets ready, so paint draws the live canvas under the popup, and locks input while
    * paused.
    */
   public final void setPaused(boolean paused) {
      this.paused = paused;
      this.ready = paused;
      BaseCanvas.setInputLocked(paused);
   }

   /**
    * The top bar of topHeight is filled with colors[5] once, under the image or the text. The text
    * is centered with anchor 17 (HCENTER|TOP) at a y that centers the font in the bar.
    */
   private void paintTopBar(Graphics g) {
      if (this.topImage != null) {
         g.setColor(this.colors[5]);
         g.fillRect(0, 0, BaseCanvas.screenWidth, this.topHeight);
         g.drawImage(this.topImage, BaseCanvas.screenWidth / 2, 0, 17);
      }

      if (!Utils.isEmpty(this.topText)) {
         if (this.topImage == null) {
            g.setColor(this.colors[5]);
            g.fillRect(0, 0, BaseCanvas.screenWidth, this.topHeight);
         }

         g.setFont(Resources.font);
         g.setColor(this.colors[6]);
         int textY = (this.topHeight - Resources.font.getHeight()) / 2;
         g.drawString(this.topText, BaseCanvas.screenWidth / 2, textY, 17);
      }

   }

   // Other names the controller (AppContext2) uses for the members above.

   /** A text popup in the given mode (showAnimatedText). */
   public final void show(String text, long duration, int stateId, int mode) {
      this.showAnimatedText(text, duration, stateId, mode);
   }

   /** Same as showImageText. */
   public final void showImage(Image img, String text, long duration, int stateId, int mode) {
      this.showImageText(img, text, duration, stateId, mode);
   }

   /** showTextWithData without data. */
   public final void showTextWithData(String text, long duration, int stateId, int mode) {
      this.showTextWithData(text, duration, stateId, mode, (Object)null);
   }

   /** Closes the popup (stop). */
   public final void dismiss() {
      this.stop();
   }

   /** Same as show(text, duration, stateId, mode). */
   public final void showPrompt(String text, int duration, int stateId, int mode) {
      this.showAnimatedText(text, (long) duration, stateId, mode);
   }


   /** Startup is over: input is taken again (BaseCanvas.setReady). */
   public final void setReady(boolean ready) {
      BaseCanvas.setReady(ready);
   }

   /** Set by the controller while it builds a popup's list; it clears it when done. */
   public boolean busy;
   /** Set while the popup shows over a form: startTimer brought the canvas forward. */
   private boolean overForm;
}
