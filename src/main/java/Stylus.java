/*
 * Draws a movable on-screen key pad over a RemoteCanvas, turns stylus events into key, pointer and
 * menu actions on that canvas, and paints a cursor at the last touch point. updateLayout, which
 * paint calls while the pad is showing, rebuilds the pad when the canvas's cursor mode,
 * fitToScreen flag or the shift state changes. buildLayout turns static corner tables into the
 * shared hitRects array of x, y, width, height boxes for the current width and rotation. onPointer
 * hit-tests a press against hitRects, highlights the key through cacheKey or addKeyImage and acts
 * on the release. keyNames and keyImages hold those highlight overlays and also record which
 * modifier keys are latched; onPointer does nothing until a first updateLayout has built hitRects.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stylus {
   /**
    * Used only when the keyboard key is released, to open the text-entry screen.
    */
   private main mainApp;
   /**
    * Copy of baseImage with the menu or scroll key areas cut out according to the canvas flags;
    * null after a failed build, and paint then draws no pad.
    */
   private Image keyImage;
   /**
    * Second panel holding the keys at index 6 and up; it is drawn next to the base panel, and
    * hit-tested, only while shifted is set.
    */
   private Image toggleImage = null;
   private Image baseImage;
   private Image modifierImage;
   private Image cursorImage;
   private Image shiftImage;
   private Image shadowImage;
   /**
    * Menu hit boxes, in the order addRegion appended them; a box's index is added to the canvas
    * menuOffset. Stays null until resetRegions is called.
    */
   private Vector regions;
   /**
    * -1 means the pad has not been placed yet, and updateLayout then puts it in a screen corner.
    */
   private int padX = -1;
   private int padY;
   private int padHeight;
   private int padWidth;
   /**
    * displayWidth for which the images and hitRects were last chosen; -1 makes the first
    * buildLayout choose them.
    */
   private int lastLayout = -1;
   /**
    * Last zoomLevel seen by updateLayout; a change adds or removes the zoom key highlight, and -1
    * forces that refresh.
    */
   private int lastHandMode;
   /**
    * Last cursorMode seen by updateLayout; setting it to -1 makes the next updateLayout treat the
    * mode as changed and rebuild.
    */
   public int lastState = -1;
   /**
    * Copy of canvas.fitToScreen from the last updateLayout; while set, the hit test skips the
    * scroll keys 1 to 4, whose areas buildLayout cuts out under the same flag.
    */
   public boolean leftHanded;
   private RemoteCanvas canvas;
   private int lastTouchX;
   private int lastTouchY;
   public boolean pressed;
   /**
    * When set, a drag off the pad moves the cursor through handleDrag on release; when clear,
    * drags are sent through dispatchPointer as pointer events.
    */
   public boolean enabled;
   /**
    * While set, onPointer drops every event except the pass-through case, until an event 5 clears
    * it.
    */
   public boolean armed = true;
   /**
    * hitRects index of the key under the current touch; -1 means no key (or a pointer drag) and -2
    * means the touch landed on the pad background and drags the pad.
    */
   public short hitKey = -1;
   /**
    * Set by cacheKey when the pressed key already had an overlay, which is how a latched modifier
    * is recognised so that its release unlatches it.
    */
   public short pendingKey = -1;
   public long touchTime = 0L;
   /**
    * Set when a press lands outside the pad, so the rest of the touch drives the pointer instead
    * of a key.
    */
   public boolean dragging = false;
   /**
    * Chooses between action codes 1 and 2 and codes 3 and 4 in the dispatchPointer calls.
    */
   public boolean repeatable = true;
   public boolean shifted = false;
   /**
    * keyImages and keyNames are parallel: element i of keyNames is the decimal string of the key
    * index whose overlay is element i of keyImages, and every add or remove touches both.
    */
   private Vector keyImages;
   private Vector keyNames;
   /**
    * Key constants equal hitRects row indices: 0 to 5 come from the special table, 6 to 42 from
    * the key table, with F1 to F12 at 12 to 23.
    */
   private final byte keyMenu;
   public final byte keyScrollUp;
   private final byte keyScrollDown;
   private final byte keyScrollLeft;
   public final byte keyScrollRight;
   private final byte keyShiftToggle;
   private final byte keyEscape;
   private final byte keyBackspace;
   private final byte keyInsert;
   private final byte keyHome;
   private final byte keyPageUp;
   private final byte keyTab;
   private final byte keyF1;
   private final byte keyF12;
   private final byte keyEnter;
   private final byte keyDelete;
   private final byte keyEnd;
   private final byte keyPageDown;
   private final byte keyPointer;
   private final byte keyZoom;
   private final byte keyClick;
   private final byte keyApps;
   private final byte keyKeyboard;
   private final byte keyShift;
   private final byte keyRightClick;
   private final byte keyWindows;
   private final byte keySpace;
   private final byte keyAlt;
   private final byte keyCtrl;
   private final byte keyUp;
   private final byte keyLeft;
   private final byte keyDown;
   private final byte keyRight;
   /**
    * Shared by all instances; each row is {x, y, width, height} relative to the image that holds
    * the key, rebuilt by buildLayout when the display width changes.
    */
   private static short[][] hitRects = null;
   /**
    * Rows are inclusive corners {x1, y1, x2, y2} for the menu key, the four scroll keys and the
    * shift toggle, in key-constant order; used for widths of 240 and more.
    */
   private static final short[][] specialRectsA = new short[][]{{16, 16, 38, 38}, {16, 0, 38, 15}, {16, 39, 38, 54}, {0, 16, 15, 38}, {39, 16, 54, 38}, {1, 42, 14, 54}};
   private static final short[][] compactSpecialRects;
   private static final short[][] normalRects;
   private static final short[][] wideRects;
   private static final short[][] compactRects;
   /**
    * Numbers sent hex-encoded after "#vd" or "#vu" for the five modifier keys.
    */
   private final byte vkApps;
   private final byte vkShift;
   private final byte vkWindows;
   private final byte vkAlt;
   private final byte vkCtrl;
   /**
    * Set by the static block, so only the first constructor shifts the tables.
    */
   private static boolean offsetsApplied;
   /**
    * Shift state at the last rebuild; setting it to the opposite of shifted forces the next
    * updateLayout to rebuild.
    */
   public boolean lastShifted;
   /**
    * Previous event code; it starts at 5 so the first press is not preceded by a synthesized event
    * 5.
    */
   public int lastEvent;
   /**
    * Position of the latest event; paint draws the cursor image relative to it.
    */
   public int touchX;
   public int touchY;
   public long lastTapTime;
   /**
    * Between taps dragDx and dragDy hold the previous tap position; during the double-tap test
    * they hold its difference from the new tap.
    */
   public int dragDx;
   public int dragDy;
   /**
    * Time of the last event 3 seen by dispatchPointer while disabled; reset to 0 after a "C" is
    * sent.
    */
   private long clickStartTime;
   /**
    * anchorTime, anchorX and anchorY record the last point dispatchPointer sent to the canvas;
    * -1000 keeps the first event from matching it.
    */
   private long anchorTime;
   private int anchorX;
   private int anchorY;

   public Stylus(main mainApp, RemoteCanvas canvas) {
      this.anchorTime = 0L;
      this.anchorX = -1000;
      this.anchorY = -1000;
      this.keyMenu = 0;
      this.keyScrollUp = 1;
      this.keyScrollDown = 2;
      this.keyScrollLeft = 3;
      this.keyScrollRight = 4;
      this.keyShiftToggle = 5;
      this.keyEscape = 6;
      this.keyBackspace = 7;
      this.keyInsert = 8;
      this.keyHome = 9;
      this.keyPageUp = 10;
      this.keyTab = 11;
      this.keyF1 = 12;
      this.keyF12 = 23;
      this.keyEnter = 24;
      this.keyDelete = 25;
      this.keyEnd = 26;
      this.keyPageDown = 27;
      this.keyPointer = 28;
      this.keyZoom = 29;
      this.keyClick = 30;
      this.keyApps = 31;
      this.keyKeyboard = 32;
      this.keyShift = 33;
      this.keyRightClick = 34;
      this.keyWindows = 35;
      this.keySpace = 36;
      this.keyAlt = 37;
      this.keyCtrl = 38;
      this.keyUp = 39;
      this.keyLeft = 40;
      this.keyDown = 41;
      this.keyRight = 42;
      this.vkApps = 93;
      this.vkShift = 16;
      this.vkWindows = 92;
      this.vkAlt = 18;
      this.vkCtrl = 17;
      this.lastEvent = 5;
      this.lastTapTime = 0L;
      this.mainApp = mainApp;
      this.canvas = canvas;
      // Starts as the opposite of fitToScreen, so the first updateLayout sees a mismatch and
      // builds the pad.
      this.leftHanded = !canvas.fitToScreen;
      this.lastHandMode = canvas.zoomLevel;
      this.keyImages = new Vector();
      this.keyNames = new Vector();
      // the static key rectangles are shifted only once per class load
      if (offsetsApplied) {
         offsetsApplied = false;
         short[][][] rectGroups = new short[][][]{specialRectsA, normalRects, wideRects};

         byte group;
         byte row;
         byte col;
         for(group = 0; group < rectGroups.length; ++group) {
            for(row = 0; row < rectGroups[group].length; ++row) {
               for(col = 0; col < rectGroups[group][row].length; ++col) {
                  // Example: normalRects row 0, {1, 1, 20, 12}, becomes {4, 4, 23, 15}.
                  rectGroups[group][row][col] = (short)(rectGroups[group][row][col] + 3);
               }
            }
         }

         // The two compact tables get a smaller shift of 2 instead of 3.
         rectGroups = new short[][][]{compactSpecialRects, compactRects};

         for(group = 0; group < rectGroups.length; ++group) {
            for(row = 0; row < rectGroups[group].length; ++row) {
               for(col = 0; col < rectGroups[group][row].length; ++col) {
                  rectGroups[group][row][col] = (short)(rectGroups[group][row][col] + 2);
               }
            }
         }
      }

      this.enabled = true;
   }

   /**
    * Fills a rectangle of an ARGB pixel array, whose rows are stride pixels long, with 0x00FFFFFF;
    * its alpha byte is zero, so the area turns transparent once buildLayout makes the image with
    * processAlpha set. Example: x 19, y 19, width 23, height 23 clears rows 19 to 41, columns 19
    * to 41.
    */
   private void clearRect(int[] pixels, short stride, short x, short y, short width, short height) {
      short right = (short)(width + x);
      short bottom = (short)(height + y);

      for(short row = y; row < bottom; ++row) {
         for(short col = x; col < right; ++col) {
            pixels[row * stride + col] = 16777215;
         }
      }

   }

   /**
    * Chooses the images and corner tables for the display width, converts the corners into
    * hitRects for the current rotation, then rebuilds keyImage from baseImage with the hidden
    * areas cut out.
    */
   private void buildLayout() {
      try {
         // Tables and images are reselected only when displayWidth differs from lastLayout; at the
         // same width, a rotation change keeps the earlier hitRects.
         if (this.canvas.displayWidth != this.lastLayout) {
            short[][] keyRects = null;
            this.lastLayout = this.canvas.displayWidth;
            short[][] specialRects;
            // Widths below 240 use the compact tables, 240 to 319 the normal tables and 320 or
            // more the wide tables.
            if (this.canvas.displayWidth >= 240) {
               this.cursorImage = CommonUtils.getCachedImage(23, this.canvas.rotation);
               this.shiftImage = CommonUtils.getCachedImage(21, this.canvas.rotation);
               this.shadowImage = CommonUtils.getCachedImage(29, this.canvas.rotation);
               specialRects = specialRectsA;
               this.baseImage = CommonUtils.getCachedImage(19, this.canvas.rotation);
               this.modifierImage = CommonUtils.getCachedImage(28, this.canvas.rotation);
               // The toggle image and its key table are chosen together on every rebuild, so a
               // new width gets the table that fits it.
               if (this.canvas.displayWidth >= 320) {
                  keyRects = wideRects;
                  this.toggleImage = CommonUtils.getCachedImage(26, this.canvas.rotation);
               } else {
                  keyRects = normalRects;
                  this.toggleImage = CommonUtils.getCachedImage(25, this.canvas.rotation);
               }
            } else {
               this.shadowImage = CommonUtils.getCachedImage(30, this.canvas.rotation);
               this.shiftImage = CommonUtils.getCachedImage(20, this.canvas.rotation);
               this.cursorImage = CommonUtils.getCachedImage(22, this.canvas.rotation);
               specialRects = compactSpecialRects;
               keyRects = compactRects;
               this.baseImage = CommonUtils.getCachedImage(18, this.canvas.rotation);
               this.modifierImage = CommonUtils.getCachedImage(27, this.canvas.rotation);
               this.toggleImage = CommonUtils.getCachedImage(24, this.canvas.rotation);
            }

            // Six special rows plus 37 key rows give 43 rows, indices 0 to 42, one per key
            // constant.
            hitRects = new short[specialRects.length + keyRects.length][4];
            byte i;
            byte j;
            short saved;
            // Rotation 0 keeps the position and turns inclusive corners into sizes: {4, 4, 23, 15}
            // becomes x 4, y 4, width 20, height 12.
            if (this.canvas.rotation == 0) {
               for(i = 0; i < specialRects.length; ++i) {
                  hitRects[i][0] = specialRects[i][0];
                  hitRects[i][1] = specialRects[i][1];
                  hitRects[i][2] = (short)(specialRects[i][2] - specialRects[i][0] + 1);
                  hitRects[i][3] = (short)(specialRects[i][3] - specialRects[i][1] + 1);
               }

               for(i = 0; i < keyRects.length; ++i) {
                  hitRects[specialRects.length + i][0] = keyRects[i][0];
                  hitRects[specialRects.length + i][1] = keyRects[i][1];
                  hitRects[specialRects.length + i][2] = (short)(keyRects[i][2] - keyRects[i][0] + 1);
                  hitRects[specialRects.length + i][3] = (short)(keyRects[i][3] - keyRects[i][1] + 1);
               }
            }

            // Rotation 1 maps a point (x, y) to (W - 1 - y, x) with W the base image width.
            // Example with W 60: {19, 3, 41, 18} becomes corners (41, 19) to (56, 41), so width 16
            // and height 23, the old sizes swapped.
            if (this.canvas.rotation == 1) {
               for(i = 0; i < specialRects.length; ++i) {
                  for(j = 0; j < 4; ++j) {
                     hitRects[i][j] = specialRects[i][j];
                  }

                  saved = hitRects[i][0];
                  hitRects[i][0] = (short)(this.baseImage.getWidth() - hitRects[i][3] - 1);
                  hitRects[i][3] = hitRects[i][2];
                  hitRects[i][2] = (short)(this.baseImage.getWidth() - hitRects[i][1] - 1);
                  hitRects[i][1] = saved;
                  hitRects[i][2] = (short)(hitRects[i][2] - hitRects[i][0] + 1);
                  hitRects[i][3] = (short)(hitRects[i][3] - hitRects[i][1] + 1);
               }

               for(i = 0; i < keyRects.length; ++i) {
                  for(j = 0; j < 4; ++j) {
                     hitRects[specialRects.length + i][j] = keyRects[i][j];
                  }

                  j = (byte)(specialRects.length + i);
                  saved = hitRects[j][0];
                  hitRects[j][0] = (short)(this.baseImage.getWidth() - hitRects[j][3] - 1);
                  hitRects[j][3] = hitRects[j][2];
                  hitRects[j][2] = (short)(this.baseImage.getWidth() - hitRects[j][1] - 1);
                  hitRects[j][1] = saved;
                  hitRects[j][2] = (short)(hitRects[j][2] - hitRects[j][0] + 1);
                  hitRects[j][3] = (short)(hitRects[j][3] - hitRects[j][1] + 1);
               }
            }

            // Rotation 2 maps a point (x, y) to (y, H - 1 - x) with H the base image height.
            // Example with H 60: {19, 3, 41, 18} becomes corners (3, 18) to (18, 40), width 16 and
            // height 23.
            if (this.canvas.rotation == 2) {
               for(i = 0; i < specialRects.length; ++i) {
                  for(j = 0; j < 4; ++j) {
                     hitRects[i][j] = specialRects[i][j];
                  }

                  saved = hitRects[i][0];
                  hitRects[i][0] = hitRects[i][1];
                  hitRects[i][1] = (short)(this.baseImage.getHeight() - hitRects[i][2] - 1);
                  hitRects[i][2] = hitRects[i][3];
                  hitRects[i][3] = (short)(this.baseImage.getHeight() - saved - 1);
                  hitRects[i][2] = (short)(hitRects[i][2] - hitRects[i][0] + 1);
                  hitRects[i][3] = (short)(hitRects[i][3] - hitRects[i][1] + 1);
               }

               for(i = 0; i < keyRects.length; ++i) {
                  for(j = 0; j < 4; ++j) {
                     hitRects[specialRects.length + i][j] = keyRects[i][j];
                  }

                  j = (byte)(specialRects.length + i);
                  saved = hitRects[j][0];
                  hitRects[j][0] = hitRects[j][1];
                  // Key rows are mirrored against the toggle image's height, since those keys lie
                  // on that image.
                  hitRects[j][1] = (short)(this.toggleImage.getHeight() - hitRects[j][2] - 1);
                  hitRects[j][2] = hitRects[j][3];
                  hitRects[j][3] = (short)(this.toggleImage.getHeight() - saved - 1);
                  hitRects[j][2] = (short)(hitRects[j][2] - hitRects[j][0] + 1);
                  hitRects[j][3] = (short)(hitRects[j][3] - hitRects[j][1] + 1);
               }
            }
         }

         // This part runs on every call, not only on a width change, and starts each time from
         // fresh base pixels, so changes to hideBase and fitToScreen take effect and earlier
         // cut-outs do not build up.
         int[] pixels = new int[this.baseImage.getWidth() * this.baseImage.getHeight()];
         this.baseImage.getRGB(pixels, 0, this.baseImage.getWidth(), 0, 0, this.baseImage.getWidth(), this.baseImage.getHeight());
         // While hideBase is false the menu key area (row 0) is cut out, and onPointer then starts
         // its hit test at row 1, so the picture and the hit test agree.
         if (!this.canvas.hideBase) {
            this.clearRect(pixels, (short)(byte)this.baseImage.getWidth(), hitRects[0][0], hitRects[0][1], hitRects[0][2], hitRects[0][3]);
         }

         // fitToScreen cuts out the four scroll key areas; the hit test skips the same rows
         // through leftHanded.
         if (this.canvas.fitToScreen) {
            for(byte i = 1; i <= 4; ++i) {
               this.clearRect(pixels, (short)(byte)this.baseImage.getWidth(), hitRects[i][0], hitRects[i][1], hitRects[i][2], hitRects[i][3]);
            }
         }

         this.keyImage = Image.createRGBImage(pixels, this.baseImage.getWidth(), this.baseImage.getHeight(), true);
         // The shift toggle overlay follows shifted, so a rebuild keeps its highlight in step.
         if (this.shifted) {
            this.addKeyImage(this.keyShiftToggle, false);
         } else {
            this.removeKeyImage(this.keyShiftToggle);
         }

      } catch (Exception e) {
         // After a failure keyImage is null, so paint draws no pad and updateLayout's size reads
         // fail on the next call.
         CommonUtils.logException("Stylus error", this, e);
         this.keyImage = null;
      }
   }

   /**
    * Draws nothing of the pad while cursorMode is 3 or keyMenuOpen is set. The cursor below is
    * still drawn.
    */
   public void paint(Graphics graphics) {
      try {
         if (this.canvas.cursorMode != 3 && !this.canvas.keyMenuOpen) {
            // The layout is brought up to date before drawing, so images and hitRects match the
            // current mode, shift state and width.
            this.updateLayout();
            if (this.keyImage != null && this.canvas.rotation != -1) {
               short drawX = (short)this.padX;
               short drawY = (short)this.padY;
               // While shifted, the base panel sits after the toggle panel: to its right by the
               // toggle width in rotation 0, below it by the toggle height in rotation 1, and at
               // the pad origin in rotation 2, where the toggle goes below it.
               if (this.shifted) {
                  drawX += this.toggleImage.getWidth();
               }

               if (this.canvas.rotation == 1) {
                  drawX = (short)this.padX;
                  if (this.shifted) {
                     drawY += this.toggleImage.getHeight();
                  }
               }

               if (this.canvas.rotation == 2) {
                  drawX = (short)this.padX;
               }

               if (this.shifted) {
                  // The shadow is drawn first so the base panel covers it.
                  graphics.drawImage(this.shadowImage, drawX, drawY, 0);
               }

               graphics.drawImage(this.keyImage, drawX, drawY, 0);
               if (this.shifted) {
                  if (this.canvas.rotation == 0) {
                     graphics.drawImage(this.toggleImage, this.padX, this.padY, 0);
                  }

                  if (this.canvas.rotation == 1) {
                     graphics.drawImage(this.toggleImage, this.padX, this.padY, 0);
                  }

                  if (this.canvas.rotation == 2) {
                     graphics.drawImage(this.toggleImage, this.padX, this.padY + this.keyImage.getHeight(), 0);
                  }
               }

               // Overlays at index 6 and up lie on the toggle panel and are drawn only while
               // shifted, from the pad origin (or below the base panel in rotation 2); lower
               // indices are drawn from the base panel origin.
               for(short i = 0; i < this.keyImages.size(); ++i) {
                  int keyIndex = CommonUtils.parseIntSafe((String)this.keyNames.elementAt(i));
                  if (keyIndex >= 6) {
                     if (this.shifted) {
                        if (this.canvas.rotation == 2) {
                           graphics.drawImage((Image)this.keyImages.elementAt(i), this.padX + hitRects[keyIndex][0], this.padY + hitRects[keyIndex][1] + this.keyImage.getHeight(), 0);
                        } else {
                           graphics.drawImage((Image)this.keyImages.elementAt(i), this.padX + hitRects[keyIndex][0], this.padY + hitRects[keyIndex][1], 0);
                        }
                     }
                  } else if (this.canvas.rotation == 1) {
                     if (this.shifted) {
                        graphics.drawImage((Image)this.keyImages.elementAt(i), drawX + hitRects[keyIndex][0], this.toggleImage.getHeight() + this.padY + hitRects[keyIndex][1], 0);
                     } else {
                        graphics.drawImage((Image)this.keyImages.elementAt(i), drawX + hitRects[keyIndex][0], this.padY + hitRects[keyIndex][1], 0);
                     }
                  } else {
                     graphics.drawImage((Image)this.keyImages.elementAt(i), drawX + hitRects[keyIndex][0], this.padY + hitRects[keyIndex][1], 0);
                  }
               }
            }
         }

         // The cursor shows only while the pointer is enabled and cursorMode is not 0; each
         // rotation offsets the image differently from the touch point.
         if (this.canvas.cursorVisible && this.enabled && this.canvas.cursorMode != 0) {
            if (this.canvas.rotation == 0) {
               graphics.drawImage(this.cursorImage, this.touchX - 6, this.touchY, 0);
            }

            if (this.canvas.rotation == 1) {
               graphics.drawImage(this.cursorImage, this.touchX - 13, this.touchY - 6, 0);
            }

            if (this.canvas.rotation == 2) {
               graphics.drawImage(this.cursorImage, this.touchX, this.touchY - 6, 0);
            }
         }
      } catch (Exception e) {
         CommonUtils.logException("Stylus error2", this, e);
      }

   }

   /**
    * Highlights a pressed key. The shift toggle (while shifted), the pointer key and, in zoom mode
    * 1 or with panelEnabled, the zoom key get an inverted overlay from addKeyImage; any other key
    * gets an inverted copy of its area. Failures are swallowed and leave the key without a
    * highlight.
    */
   private void cacheKey(short key) {
      try {
         if (key == this.keyShiftToggle && this.shifted) {
            this.removeKeyImage(key);
            this.addKeyImage(key, true);
         } else if (key == this.keyPointer) {
            this.addKeyImage(key, true);
         } else if (key == this.keyZoom && (this.lastHandMode == 1 || this.canvas.panelEnabled)) {
            this.addKeyImage(key, true);
         } else {
            // Cleared first so that only a key that already had an overlay is marked as pending.
            this.pendingKey = -1;
            Image source = this.keyImage;
            // Keys 0 to 5 are cut from the base panel, the rest from the toggle panel, matching
            // the image each hitRects row is relative to.
            if (key >= 6) {
               source = this.toggleImage;
            }

            short i;
            for(i = 0; i < this.keyNames.size() && key != CommonUtils.parseIntSafe((String)this.keyNames.elementAt(i)); ++i) {
               ;
            }

            // No overlay yet: the key area is copied and its colour bits inverted while alpha is
            // kept; for example 0xFF102030 becomes 0xFFEFDFCF.
            if (i == this.keyNames.size()) {
               int[] pixels = new int[hitRects[key][2] * hitRects[key][3]];
               source.getRGB(pixels, 0, hitRects[key][2], hitRects[key][0], hitRects[key][1], hitRects[key][2], hitRects[key][3]);

               for(short j = 0; j < pixels.length; ++j) {
                  pixels[j] = ~pixels[j] & 16777215 | pixels[j] & -16777216;
               }

               Image image = Image.createRGBImage(pixels, hitRects[key][2], hitRects[key][3], true);
               if (image != null) {
                  this.keyImages.addElement(image);
                  this.keyNames.addElement(CommonUtils.intToString(key));
               }
            } else {
               // The key already had an overlay, so it is marked pending and its release takes the
               // unlatch path in onPointer.
               this.pendingKey = key;
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Builds and stores the overlay for the shift toggle, pointer or zoom key, replacing any
    * earlier one; other keys are left untouched. inverted selects the pressed look.
    */
   private void addKeyImage(short key, boolean inverted) {
      if (key == this.keyShiftToggle) {
         Image image = this.modifierImage;
         if (inverted) {
            // The pressed look inverts the colour bits of every pixel and keeps each pixel's
            // alpha.
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

            for(short i = 0; i < pixels.length; ++i) {
               pixels[i] = ~pixels[i] & 16777215 | pixels[i] & -16777216;
            }

            image = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
         }

         this.removeKeyImage(key);
         this.keyImages.addElement(image);
         this.keyNames.addElement(CommonUtils.intToString(key));
      }

      if (key == this.keyPointer) {
         Image image = null;
         this.removeKeyImage(key);
         int[] pixels = new int[hitRects[key][2] * hitRects[key][3]];
         // With the pointer disabled, the pressed look is the inverted toggle-panel area, and the
         // normal look is no overlay at all, so only the removal above takes effect.
         if (!this.enabled) {
            if (inverted) {
               this.toggleImage.getRGB(pixels, 0, hitRects[key][2], hitRects[key][0], hitRects[key][1], hitRects[key][2], hitRects[key][3]);

               for(short i = 0; i < pixels.length; ++i) {
                  pixels[i] = ~pixels[i] & 16777215 | pixels[i] & -16777216;
               }
            } else {
               pixels = null;
            }
         } else if (this.canvas.cursorMode == 2 || this.enabled) {
            // With the pointer enabled, the overlay is an opaque white box with the cursor icon
            // centred in it.
            for(short i = 0; i < pixels.length; ++i) {
               pixels[i] = -1;
            }

            int[] iconPixels = new int[this.cursorImage.getWidth() * this.cursorImage.getHeight()];
            this.cursorImage.getRGB(iconPixels, 0, this.cursorImage.getWidth(), 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight());
            // Example: a 20 by 12 box and a 12 by 6 icon give offsets 4 and 3. The icon must be no
            // larger than the box, or the row copy goes outside the arrays.
            short offsetX = (short)((hitRects[key][2] - this.cursorImage.getWidth()) / 2);
            short offsetY = (short)((hitRects[key][3] - this.cursorImage.getHeight()) / 2);

            for(short row = 0; row < this.cursorImage.getHeight(); ++row) {
               System.arraycopy(iconPixels, this.cursorImage.getWidth() * row, pixels, offsetX + hitRects[key][2] * (row + offsetY), this.cursorImage.getWidth());
            }

            if (inverted) {
               for(short i = 0; i < pixels.length; ++i) {
                  // XOR with -1 flips all 32 bits, alpha included, so alpha is forced back to
                  // opaque below.
                  pixels[i] ^= -1;
               }
            }

            for(short i = 0; i < pixels.length; ++i) {
               pixels[i] |= -16777216;
            }
         } else {
            for(short i = 0; i < pixels.length; ++i) {
               pixels[i] = inverted ? -16777216 : -1;
            }
         }

         if (pixels != null) {
            image = Image.createRGBImage(pixels, hitRects[key][2], hitRects[key][3], true);
         }

         if (image != null) {
            this.keyImages.addElement(image);
            this.keyNames.addElement(CommonUtils.intToString(key));
         }
      }

      if (key == this.keyZoom) {
         Image image = null;
         this.removeKeyImage(key);
         // The zoom overlay is built the same way, with the shift icon centred on white.
         int[] pixels = new int[hitRects[key][2] * hitRects[key][3]];

         for(short i = 0; i < pixels.length; ++i) {
            pixels[i] = -1;
         }

         int[] iconPixels = new int[this.shiftImage.getWidth() * this.shiftImage.getHeight()];
         this.shiftImage.getRGB(iconPixels, 0, this.shiftImage.getWidth(), 0, 0, this.shiftImage.getWidth(), this.shiftImage.getHeight());
         short offsetX = (short)((hitRects[key][2] - this.shiftImage.getWidth()) / 2);
         short offsetY = (short)((hitRects[key][3] - this.shiftImage.getHeight()) / 2);

         for(short row = 0; row < this.shiftImage.getHeight(); ++row) {
            System.arraycopy(iconPixels, this.shiftImage.getWidth() * row, pixels, offsetX + hitRects[key][2] * (row + offsetY), this.shiftImage.getWidth());
         }

         if (inverted) {
            for(short i = 0; i < pixels.length; ++i) {
               // Flips the colour bits and sets alpha opaque in one step.
               pixels[i] = ~pixels[i] | -16777216;
            }
         }

         if (pixels != null) {
            image = Image.createRGBImage(pixels, hitRects[key][2], hitRects[key][3], true);
         }

         if (image != null) {
            this.keyImages.addElement(image);
            this.keyNames.addElement(CommonUtils.intToString(key));
         }
      }

   }

   /**
    * Removes the first overlay for a key from both vectors at the same index, keeping them
    * aligned; nothing happens if the key has none. Failures are swallowed.
    */
   private void removeKeyImage(short key) {
      try {
         short i;
         for(i = 0; i < this.keyNames.size() && key != CommonUtils.parseIntSafe((String)this.keyNames.elementAt(i)); ++i) {
            ;
         }

         if (i < this.keyNames.size()) {
            this.keyNames.removeElementAt(i);
            this.keyImages.removeElementAt(i);
         }

      } catch (Exception e) {
      }
   }

   /**
    * Rebuilds and places the pad when fitToScreen, the shift state or cursorMode differs from what
    * was last seen, then refreshes the zoom and pointer overlays. The mismatch test has to run
    * before lastState is updated below, or a mode change would never trigger a rebuild.
    */
   public void updateLayout() {
      if (this.leftHanded != this.canvas.fitToScreen || this.shifted != this.lastShifted || this.canvas.cursorMode != this.lastState) {
         this.lastShifted = this.shifted;
         this.canvas.repaint();
         this.buildLayout();
         int oldPadX;
         // The first placement puts the pad in the bottom-right corner; rotation 1 moves it to x
         // 10, and the other rotations move it to y 10.
         if (this.padX == -1) {
            this.padX = this.canvas.remoteWidth - this.keyImage.getWidth();
            this.padY = this.canvas.remoteHeight - this.keyImage.getHeight();
            if (this.canvas.rotation != 0) {
               oldPadX = this.padX;
               if (this.canvas.rotation == 1) {
                  this.padX = 10;
               } else {
                  this.padY = 10;
               }
            }
         }

         // Pad size covers the toggle panel as well while shifted: beside the base panel in
         // rotation 0, above it in rotation 1.
         this.padHeight = this.keyImage.getHeight();
         this.padWidth = this.keyImage.getWidth();
         if (this.shifted) {
            if (this.canvas.rotation == 0) {
               this.padWidth += this.toggleImage.getWidth();
            }

            if (this.canvas.rotation == 1) {
               this.padHeight += this.toggleImage.getHeight();
            }
         }

         // Clamping to the remote area, for example: width 240, pad width 180 and padX 100 give
         // 280, so padX becomes 60. Left and top are clamped last, so a pad larger than the area
         // ends pinned at 0.
         if (this.padX + this.padWidth > this.canvas.remoteWidth) {
            this.padX = this.canvas.remoteWidth - this.padWidth;
         }

         if (this.padY + this.padHeight > this.canvas.remoteHeight) {
            this.padY = this.canvas.remoteHeight - this.padHeight;
         }

         if (this.padX < 0) {
            this.padX = 0;
         }

         if (this.padY < 0) {
            this.padY = 0;
         }
      }

      this.leftHanded = this.canvas.fitToScreen;
      if (this.lastHandMode != this.canvas.zoomLevel) {
         this.lastHandMode = this.canvas.zoomLevel;
         // Zoom mode 1 shows the zoom key overlay; any other mode removes it.
         if (this.lastHandMode == 1) {
            this.addKeyImage(this.keyZoom, false);
         } else {
            this.removeKeyImage(this.keyZoom);
         }
      }

      if (this.canvas.cursorMode != this.lastState) {
         this.lastState = this.canvas.cursorMode;
         // Entering cursor mode 2 always switches the pointer back on.
         if (this.lastState == 2) {
            this.enabled = true;
         }

         // The pointer overlay is redrawn in its normal look to match the new mode and enabled
         // state.
         this.addKeyImage(this.keyPointer, false);
         this.canvas.repaint();
      }

   }

   /**
    * Handles one stylus event. In order: the pass-through to the canvas, the armed state, event 6
    * repeats, cursor mode 3, the open key menu, keyboard mode, then the pad's own press, drag and
    * release handling. Event 3 starts a touch here and event 5 ends it. Synchronized, so the
    * nested call below and concurrent events see consistent touch state.
    */
   public synchronized void onPointer(int event, int x, int y) {
      try {
         // hitRects is built by the first layout; until then every event is ignored.
         if (hitRects == null) {
            return;
         }

         this.touchX = x;
         this.touchY = y;
         // A new press that follows no event 5 first completes the previous touch with a
         // synthesized event 5 at the same point.
         if (event == 3 && this.lastEvent != 5) {
            this.onPointer(5, x, y);
         }

         this.lastEvent = event;
         // In plain pointer mode, events 4 and 5 that belong to no key go straight to the canvas,
         // even while armed.
         if (!this.canvas.keyboardMode && this.canvas.cursorMode == 0 && event > 3 && event <= 5 && this.hitKey == -1) {
            this.canvas.pointerEvent(event, x, y);
         } else if (this.armed) {
            if (event == 5) {
               this.armed = false;
               this.canvas.repaint();
            }

         } else if (event == 6) {
            if (this.hitKey >= this.keyScrollUp && this.keyScrollRight >= this.hitKey) {
               this.canvas.handleDrag(this.hitKey, 0, 0);
            }

            this.touchTime = System.currentTimeMillis();
         } else {
            // In cursor mode 3 a release becomes the pound key and nothing else runs.
            if (this.canvas.cursorMode == 3 && event == 5 && !this.canvas.keyMenuOpen) {
               this.canvas.processKey(Canvas.KEY_POUND);
               return;
            } else if (this.canvas.keyMenuOpen) {
               if (event == 5) {
                  int swap;
                  // Screen coordinates are turned back to the unrotated menu frame: rotation 1
                  // maps (x, y) to (y, displayHeight - x), and rotation 2 maps it to (displayWidth
                  // - y, x).
                  if (this.canvas.rotation != 0) {
                     if (this.canvas.rotation == 1) {
                        swap = x;
                        x = y;
                        y = this.canvas.displayHeight - swap;
                     } else {
                        swap = x;
                        x = this.canvas.displayWidth - y;
                        y = swap;
                     }
                  }

                  for(int i = 0; i < this.regions.size(); ++i) {
                     HitRegion region = (HitRegion)this.regions.elementAt(i);
                     // Edges are excluded; a hit adds the region's index to menuOffset and selects
                     // with the 5 key.
                     if (region.x < x && x < region.x + region.width && region.y < y && y < region.y + region.height) {
                        this.canvas.menuOffset += i;
                        this.canvas.menuSelection = 0;
                        this.canvas.processKey(Canvas.KEY_NUM5);
                        return;
                     }
                  }

                  // A tap outside every region pages by screen half: the right half sends 6 and
                  // the left half 4, swapped in rotation 1.
                  if (x > this.canvas.displayWidth / 2) {
                     byte keyCode;
                     if (this.canvas.rotation != 1) {
                        keyCode = Canvas.KEY_NUM6;
                     } else {
                        keyCode = Canvas.KEY_NUM4;
                     }

                     this.canvas.processKey(keyCode);
                  } else {
                     byte keyCode;
                     if (this.canvas.rotation != 1) {
                        keyCode = Canvas.KEY_NUM4;
                     } else {
                        keyCode = Canvas.KEY_NUM6;
                     }

                     this.canvas.processKey(keyCode);
                  }

                  return;
               }

               return;
            }

            // In keyboard mode the touch is only recorded, and a release inside the canvas's hit
            // area sends the 6 key.
            if (this.canvas.keyboardMode) {
               this.lastTouchX = x;
               this.lastTouchY = y;
               if (event == 5 && this.canvas.hitTest(x, y)) {
                  this.canvas.processKey(Canvas.KEY_NUM6);
               }

               return;
            }

            // Any release hides the cursor; a pointer drag also sends its final event.
            if (event == 5) {
               this.canvas.cursorVisible = false;
               if (this.dragging) {
                  this.dispatchPointer(event, 0, x, y);
               }
            }

            // A press records its origin and finds the key under it; the origin is later used for
            // the 20-pixel tap test and for pad dragging.
            if (event == 3) {
               this.lastTouchX = x;
               this.lastTouchY = y;
               this.dragging = false;
               this.hitKey = 0;
               int localX = x - this.padX;
               int localY = y - this.padY;
               // Row 0 cannot be hit while hideBase is false, because buildLayout cut that area
               // out.
               if (!this.canvas.hideBase) {
                  this.hitKey = 1;
               }

               // Local coordinates start in the base panel's frame, which is shifted past the
               // toggle panel while shifted.
               if (this.shifted) {
                  if (this.canvas.rotation == 0) {
                     localX -= this.toggleImage.getWidth();
                  }

                  if (this.canvas.rotation == 1) {
                     localY -= this.toggleImage.getHeight();
                  }
               }

               // Advances until the point lies in a row, with x <= localX < x + width and the same
               // for y.
               while(this.hitKey < hitRects.length && (hitRects[this.hitKey][0] > localX || hitRects[this.hitKey][1] > localY || hitRects[this.hitKey][0] + hitRects[this.hitKey][2] <= localX || hitRects[this.hitKey][1] + hitRects[this.hitKey][3] <= localY)) {
                  ++this.hitKey;
                  // While leftHanded is set, rows 1 to 4 are skipped by jumping to the shift
                  // toggle.
                  if (this.leftHanded && this.hitKey == 1) {
                     this.hitKey = 5;
                  }

                  // At row 6 the search moves to the toggle panel: unshifted there are no more
                  // keys, otherwise the coordinates are moved into the toggle panel's frame, which
                  // lies below the base panel in rotation 2.
                  if (this.hitKey == 6) {
                     if (!this.shifted) {
                        this.hitKey = (short)hitRects.length;
                        break;
                     }

                     if (this.canvas.rotation == 0) {
                        localX += this.toggleImage.getWidth();
                     }

                     if (this.canvas.rotation == 1) {
                        localY += this.toggleImage.getHeight();
                     }

                     if (this.canvas.rotation == 2) {
                        localY -= this.baseImage.getHeight();
                     }
                  }
               }

               // No key was hit; the press is a pointer drag unless it lies on the base or toggle
               // panel, in which case hitKey -2 makes the touch move the pad.
               if (this.hitKey >= hitRects.length) {
                  this.hitKey = -1;
                  this.dragging = true;
                  localX = this.lastTouchX - this.padX;
                  localY = this.lastTouchY - this.padY;
                  if (this.shifted) {
                     if (this.canvas.rotation == 0) {
                        localX -= this.toggleImage.getWidth();
                     }

                     if (this.canvas.rotation == 1) {
                        localY -= this.toggleImage.getHeight();
                     }
                  }

                  if (localX >= 0 && localY >= 0 && localX < this.baseImage.getWidth() && localY < this.baseImage.getHeight()) {
                     this.dragging = false;
                     this.hitKey = -2;
                  } else if (this.shifted) {
                     if (this.canvas.rotation == 0) {
                        localX += this.toggleImage.getWidth();
                     }

                     if (this.canvas.rotation == 1) {
                        localY += this.toggleImage.getHeight();
                     }

                     if (this.canvas.rotation == 2) {
                        localY -= this.baseImage.getHeight();
                     }

                     if (localX >= 0 && localY >= 0 && localX < this.toggleImage.getWidth() && localY < this.toggleImage.getHeight()) {
                        this.dragging = false;
                        this.hitKey = -2;
                     }
                  }
               } else {
                  // A key was hit, so it gets its pressed highlight now; the action waits for the
                  // release.
                  this.cacheKey(this.hitKey);
               }

               this.touchTime = System.currentTimeMillis();
               // Starting a pointer drag either shows the cursor (pointer enabled) or sends the
               // press through dispatchPointer.
               if (this.dragging) {
                  if (this.enabled) {
                     this.canvas.cursorVisible = true;
                     this.canvas.repaint();
                     this.canvas.pointerEvent(-1, this.lastTouchX, this.lastTouchY);
                  } else {
                     this.dispatchPointer(event, this.repeatable ? 1 : 3, this.lastTouchX, this.lastTouchY);
                  }
               }

               return;
            }

            if (this.dragging) {
               if (this.enabled) {
                  if (event == 5) {
                     // With the pointer enabled, the whole drag is applied on release with the
                     // sign reversed: a press at (100, 100) and a release at (130, 90) call
                     // handleDrag(-1, -30, 10).
                     this.canvas.handleDrag(-1, -(x - this.lastTouchX), -(y - this.lastTouchY));
                     this.canvas.repaint();
                     this.lastTouchX = x;
                     this.lastTouchY = y;
                  }
               } else {
                  if (event == 5) {
                     // Double tap: a release within 750 ms of the previous one and less than 10
                     // pixels from it in each axis sends an extra pair of actions. Example: a
                     // previous tap at (50, 60) and this one at (55, 58) give differences -5 and
                     // 2, so the pair is sent.
                     if (System.currentTimeMillis() - this.lastTapTime < 750L) {
                        int tapSlop = 10;
                        this.dragDx -= x;
                        this.dragDy -= y;
                        if (this.dragDx < tapSlop && this.dragDx > -tapSlop && this.dragDy < tapSlop && this.dragDy > -tapSlop) {
                           this.dispatchPointer(event, this.repeatable ? 2 : 4, x, y);
                           this.dispatchPointer(event, this.repeatable ? 1 : 3, x, y);
                        }
                     }

                     // The tap position is stored before the regular release action is sent.
                     this.dragDx = x;
                     this.dragDy = y;
                     this.lastTapTime = System.currentTimeMillis();
                     this.dispatchPointer(event, this.repeatable ? 2 : 4, x, y);
                  }

                  if (event == 4) {
                     this.dispatchPointer(event, 0, x, y);
                  }
               }
            } else if (this.hitKey >= 0 || this.hitKey == -2) {
               // A release within 20 pixels of the press origin in both axes counts as a tap on
               // the key; other events inside that distance only repaint and keep the highlight.
               if (this.lastTouchX - x <= 20 && this.lastTouchY - y <= 20 && this.lastTouchX - x >= -20 && this.lastTouchY - y >= -20) {
                  if (event != 5) {
                     this.canvas.repaint();
                     return;
                  }

                  // Every tapped key drops its highlight; only a modifier that is being latched
                  // keeps its overlay.
                  if (this.hitKey == this.keyMenu) {
                     this.removeKeyImage(this.hitKey);
                     this.canvas.dismissMenu();
                  } else if (this.hitKey >= this.keyScrollUp && this.keyScrollRight >= this.hitKey) {
                     this.removeKeyImage(this.hitKey);
                     this.canvas.handleDrag(this.hitKey, 0, 0);
                  } else if (this.hitKey == this.keyShiftToggle) {
                     // Toggling shift moves the pad origin by the toggle panel's size, so the base
                     // panel stays where it is on screen; rotation 2 needs no move because the
                     // toggle panel sits below.
                     this.removeKeyImage(this.hitKey);
                     this.shifted = !this.shifted;
                     this.lastState = -1;
                     if (!this.shifted) {
                        if (this.canvas.rotation == 0) {
                           this.padX = this.padX + this.toggleImage.getWidth();
                        }

                        if (this.canvas.rotation == 1) {
                           this.padY = this.padY + this.toggleImage.getHeight();
                        }
                     } else {
                        if (this.canvas.rotation == 0) {
                           this.padX = this.padX - this.toggleImage.getWidth();
                        }

                        if (this.canvas.rotation == 1) {
                           this.padY = this.padY - this.toggleImage.getHeight();
                        }
                     }

                     // Turning shift off releases every latched modifier in one message.
                     if (!this.shifted) {
                        String released = this.collectModifierKeys();
                        if (released.length() > 0) {
                           this.canvas.sendInput(4, released);
                        }
                     }

                     // Rebuilt at once so the shift toggle overlay and keyImage match the new
                     // state before the next paint.
                     this.buildLayout();
                  } else if (this.hitKey == this.keyPointer) {
                     this.removeKeyImage(this.keyPointer);
                     this.lastState = -1;
                     // Flipping enabled switches the drag behaviour; lastState -1 makes the next
                     // updateLayout redraw the pointer overlay.
                     this.enabled = !this.enabled;
                     // Turning the pointer off while a cursor mode is active also presses the 1 key
                     // on the canvas.
                     if (!this.enabled && this.canvas.cursorMode != 0) {
                        this.canvas.pressKey(Canvas.KEY_NUM1);
                     }
                  } else if (this.hitKey == this.keyZoom) {
                     this.removeKeyImage(this.keyZoom);
                     // Presses the 8 or the 9 key depending on whether the view is larger than the
                     // scaled image in both directions.
                     if (this.canvas.viewWidth > this.canvas.scaledWidth && this.canvas.viewHeight > this.canvas.scaledHeight) {
                        this.canvas.pressKey(Canvas.KEY_NUM8);
                        if (this.canvas.panelEnabled && this.canvas.zoomLevel == 1) {
                           this.addKeyImage(this.hitKey, false);
                        }
                     } else {
                        this.canvas.pressKey(Canvas.KEY_NUM9);
                     }

                     this.lastState = -1;
                  } else if (this.hitKey == this.keyClick && this.canvas.cursorMode == 1) {
                     this.canvas.sendInput(0, "C");
                     this.removeKeyImage(this.keyClick);
                  } else if (this.hitKey == this.keyRightClick && this.canvas.cursorMode == 1) {
                     this.canvas.sendInput(0, "R");
                     this.removeKeyImage(this.keyRightClick);
                  } else if (this.hitKey != this.keyApps && this.hitKey != this.keyShift && this.hitKey != this.keyWindows && this.hitKey != this.keyAlt && this.hitKey != this.keyCtrl) {
                     String keyName = null;
                     if (this.hitKey == this.keyKeyboard) {
                        this.mainApp.pendingText = main.strings.getStringOrDefault(main.typeTextTitle);
                        this.mainApp.inputText = "";
                        this.mainApp.screenId = 11;
                        this.mainApp.showScreen(main.actionScreen);
                     } else if (this.hitKey >= this.keyF1 && this.keyF12 >= this.hitKey) {
                        keyName = CommonUtils.intToString(this.hitKey - this.keyF1 + 1);
                        if (keyName.length() == 1) {
                           keyName = "0" + keyName;
                        }

                        keyName = "F" + keyName;
                     } else {
                        switch(this.hitKey) {
                        case 6:
                           keyName = "Esc";
                           break;
                        case 7:
                           keyName = "vk08";
                           break;
                        case 8:
                           keyName = "Ins";
                           break;
                        case 9:
                           keyName = "Home";
                           break;
                        case 10:
                           keyName = "PgUp";
                           break;
                        case 11:
                           keyName = "Tab";
                           break;
                        case 24:
                           keyName = "Enter";
                           break;
                        case 25:
                           keyName = "Del";
                           break;
                        case 26:
                           keyName = "End";
                           break;
                        case 27:
                           keyName = "PgDn";
                           break;
                        case 36:
                           keyName = "Sp";
                           break;
                        case 39:
                           keyName = "Up";
                           break;
                        case 40:
                           keyName = "Left";
                           break;
                        case 41:
                           keyName = "Down";
                           break;
                        case 42:
                           keyName = "Right";
                        }
                     }

                     if (keyName != null) {
                        this.canvas.sendInput(4, "#" + keyName);
                     }

                     this.removeKeyImage(this.hitKey);
                  } else {
                     // Modifier keys latch: the first tap sends the "#vd" form with code 44 and
                     // keeps the highlight; a tap on a key whose highlight was already shown
                     // (pendingKey) removes it and sends the "#vu" form.
                     int virtualKey = 0;
                     switch(this.hitKey) {
                     case 31:
                        virtualKey = this.vkApps;
                        break;
                     case 33:
                        virtualKey = this.vkShift;
                        break;
                     case 35:
                        virtualKey = this.vkWindows;
                        break;
                     case 37:
                        virtualKey = this.vkAlt;
                        break;
                     case 38:
                        virtualKey = this.vkCtrl;
                     }

                     if (this.pendingKey == this.hitKey) {
                        this.removeKeyImage(this.hitKey);
                        this.canvas.sendInput(4, "#vu" + CommonUtils.toHex(virtualKey));
                     } else {
                        this.canvas.sendInput(44, "#vd" + CommonUtils.toHex(virtualKey));
                     }
                  }

                  // The touch is finished, so later events no longer refer to this key.
                  this.hitKey = -1;
               } else {
                  // Moved beyond 20 pixels: the pad follows the finger and keeps the finger's
                  // offset inside it. The origin is reset to this point, so the pad moves in jumps
                  // each time the finger gets more than 20 pixels away.
                  this.padX = x - (this.lastTouchX - this.padX);
                  this.padY = y - (this.lastTouchY - this.padY);
                  this.lastTouchY = y;
                  this.lastTouchX = x;
                  // Left and top are clamped first and right and bottom last, the reverse of
                  // updateLayout's order.
                  if (this.padX < 0) {
                     this.padX = 0;
                  }

                  if (this.padY < 0) {
                     this.padY = 0;
                  }

                  if (this.padX + this.padWidth > this.canvas.remoteWidth) {
                     this.padX = this.canvas.remoteWidth - this.padWidth;
                  }

                  if (this.padY + this.padHeight > this.canvas.remoteHeight) {
                     this.padY = this.canvas.remoteHeight - this.padHeight;
                  }

                  // A latched modifier keeps its overlay even when the pad is dragged from it.
                  if (this.pendingKey != this.hitKey) {
                     this.removeKeyImage(this.hitKey);
                  }

                  // hitKey -2 keeps the rest of the touch moving the pad; the three reset fields
                  // force the next updateLayout to rebuild, re-clamp and refresh the pointer and
                  // zoom overlays.
                  this.hitKey = -2;
                  this.lastState = -1;
                  this.lastHandMode = -1;
                  this.lastShifted = !this.shifted;
                  this.canvas.repaint();
               }

               this.canvas.repaint();
            }

         }
      } catch (Exception e) {
         CommonUtils.logException("Stylus error3", this, e);
      }

   }

   /**
    * Sends pointer events to the canvas only while the pointer is disabled. Event 4 passes
    * straight through; events 3 and 5 snap to the previous point when they come within a second
    * and within a twentieth of the display of it, and a release within a second of the press then
    * becomes a "C" click instead.
    */
   private void dispatchPointer(int event, int action, int x, int y) {
      if (!this.enabled) {
         if (event == 3) {
            this.clickStartTime = System.currentTimeMillis();
         }

         if (event == 4) {
            this.canvas.pointerEvent(action, x, y);
         } else {
            // Example: displayWidth 240 allows differences of less than 12 pixels in x.
            if (this.anchorTime + 1000L > System.currentTimeMillis() && this.anchorX - x < this.canvas.displayWidth / 20 && this.anchorY - y < this.canvas.displayHeight / 20 && this.anchorX - x > -this.canvas.displayWidth / 20 && this.anchorY - y > -this.canvas.displayHeight / 20) {
               if (event == 5 && System.currentTimeMillis() - this.clickStartTime < 1000L) {
                  this.canvas.sendInput(0, "C");
                  // Zeroing the start time stops a second click from being sent for the same
                  // press.
                  this.clickStartTime = 0L;
               } else {
                  this.canvas.pointerEvent(action, this.anchorX, this.anchorY);
               }
            } else {
               this.canvas.pointerEvent(action, x, y);
               // A point outside the window becomes the new anchor that later events snap to.
               this.anchorX = x;
               this.anchorY = y;
            }

            // Every non-move event restarts the one-second window.
            this.anchorTime = System.currentTimeMillis();
         }

      }
   }

   /**
    * Discards all menu regions; this has to run before addRegion and before a tap on the open key
    * menu, which reads regions.
    */
   public void resetRegions() {
      this.regions = new Vector();
   }

   /**
    * Appends a menu hit box; its position in the list is the menu offset a tap on it selects.
    */
   public void addRegion(int x, int y, int width, int height) {
      HitRegion region = new HitRegion(0, x, y, width, height, false);
      this.regions.addElement(region);
   }

   /**
    * Removes every latched modifier overlay and returns one "#vu" entry per modifier in list
    * order, or an empty string when none is latched. Example: Ctrl then Alt latched gives the Ctrl
    * entry followed by the Alt entry.
    */
   public String collectModifierKeys() {
      String result = "";

      for(short i = 0; i < this.keyNames.size(); ++i) {
         int virtualKey = 0;
         switch(CommonUtils.parseIntSafe((String)this.keyNames.elementAt(i))) {
         case 31:
            virtualKey = this.vkApps;
            break;
         case 33:
            virtualKey = this.vkShift;
            break;
         case 35:
            virtualKey = this.vkWindows;
            break;
         case 37:
            virtualKey = this.vkAlt;
            break;
         case 38:
            virtualKey = this.vkCtrl;
         }

         if (virtualKey != 0) {
            result = result + "#vu" + CommonUtils.toHex(virtualKey);
            this.keyNames.removeElementAt(i);
            this.keyImages.removeElementAt(i);
            this.canvas.repaint();
            // Stepping back one place revisits the index that now holds the next entry after the
            // removal.
            --i;
         }
      }

      return result;
   }

   static {
      // Corner tables in key-constant order: each special table has 6 rows, and the normal, wide
      // and compact key tables have 37 rows each, for key indices 6 to 42.
      compactSpecialRects = new short[][]{{11, 12, 21, 22}, {11, 2, 21, 11}, {11, 23, 21, 32}, {1, 12, 10, 22}, {22, 12, 31, 22}, {1, 25, 8, 33}};
      normalRects = new short[][]{{1, 1, 20, 12}, {104, 1, 132, 12}, {136, 1, 148, 12}, {150, 1, 162, 12}, {164, 1, 176, 12}, {1, 14, 20, 25}, {24, 1, 35, 12}, {37, 1, 48, 12}, {50, 1, 61, 12}, {63, 1, 74, 12}, {76, 1, 87, 12}, {89, 1, 100, 12}, {24, 14, 35, 25}, {37, 14, 48, 25}, {50, 14, 61, 25}, {63, 14, 74, 25}, {76, 14, 87, 25}, {89, 14, 100, 25}, {104, 14, 132, 25}, {136, 14, 148, 25}, {150, 14, 162, 25}, {164, 14, 176, 25}, {1, 29, 17, 53}, {21, 29, 37, 53}, {41, 29, 52, 40}, {56, 29, 76, 40}, {80, 29, 100, 40}, {104, 29, 132, 40}, {41, 42, 52, 53}, {56, 42, 76, 53}, {80, 42, 100, 53}, {104, 42, 117, 53}, {119, 42, 132, 53}, {150, 29, 162, 40}, {136, 42, 148, 53}, {150, 42, 162, 53}, {164, 42, 176, 53}};
      wideRects = new short[][]{{1, 1, 23, 12}, {151, 1, 189, 12}, {194, 1, 212, 12}, {214, 1, 232, 12}, {234, 1, 252, 12}, {1, 14, 23, 25}, {28, 1, 46, 12}, {48, 1, 66, 12}, {68, 1, 86, 12}, {88, 1, 106, 12}, {108, 1, 126, 12}, {128, 1, 146, 12}, {28, 14, 46, 25}, {48, 14, 66, 25}, {68, 14, 86, 25}, {88, 14, 106, 25}, {108, 14, 126, 25}, {128, 14, 146, 25}, {151, 14, 189, 25}, {194, 14, 212, 25}, {214, 14, 232, 25}, {234, 14, 252, 25}, {1, 29, 23, 53}, {28, 29, 50, 53}, {55, 29, 73, 40}, {78, 29, 109, 40}, {114, 29, 146, 40}, {151, 29, 189, 40}, {55, 42, 73, 53}, {78, 42, 109, 53}, {114, 42, 146, 53}, {151, 42, 169, 53}, {171, 42, 189, 53}, {214, 29, 232, 40}, {194, 42, 212, 53}, {214, 42, 232, 53}, {234, 42, 252, 53}};
      compactRects = new short[][]{{1, 1, 13, 7}, {86, 1, 98, 7}, {102, 1, 108, 7}, {110, 1, 116, 7}, {118, 1, 124, 7}, {1, 9, 13, 15}, {17, 1, 26, 7}, {28, 1, 34, 7}, {36, 1, 42, 7}, {44, 1, 50, 7}, {52, 1, 58, 7}, {60, 1, 66, 7}, {68, 1, 74, 7}, {76, 1, 82, 7}, {52, 9, 58, 15}, {60, 9, 66, 15}, {68, 9, 74, 15}, {76, 9, 82, 15}, {86, 9, 98, 15}, {102, 9, 108, 15}, {110, 9, 116, 15}, {118, 9, 124, 15}, {1, 19, 13, 33}, {15, 19, 27, 33}, {31, 19, 38, 25}, {42, 19, 68, 25}, {36, 9, 50, 15}, {72, 19, 98, 25}, {31, 27, 38, 33}, {42, 27, 68, 33}, {17, 9, 34, 15}, {72, 27, 84, 33}, {86, 27, 98, 33}, {110, 19, 116, 25}, {102, 27, 108, 33}, {110, 27, 116, 33}, {118, 27, 124, 33}};
      // Lets the first constructor apply the one-time offsets to these tables.
      offsetsApplied = true;
   }
}
