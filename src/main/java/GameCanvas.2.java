import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   private static GameCanvas instance;
   private static long currentTime;
   static Gauge progressGauge;
   private static boolean altKeyCodeMap = true;
   /** Scratch bounds (left, top, right, bottom) of the sprite being drawn. */
   private static int[] spriteBounds = new int[5];
   /** Scratch bounds (left, top, right, bottom) of the current clip. */
   private static int[] clipBounds = new int[5];
   static int counter;
   private static Image[] _spriteSheets;
   /** Start offset of each sprite's command list in _actorData. */
   private static short[] _spriteStarts;
   /** Sprite command stream. */
   private static short[] _actorData;
   /** Sprite bounds, four values (x, y, width, height) per sprite. */
   private static short[] _spriteData;
   private static Image[] _fontSheets;
   private static int[] _fontHeights;
   private static short[][][] _charWidths;
   /** Horizontal offset of each glyph inside its font sheet. */
   private static short[][][] _charOffsets;
   private static int[] _charMargins;
   private static int currentFontIndex;
   static short[] animationIds;
   static short[][][] animationFrames;
   private static boolean _soundEnabled;
   private static String[] _sfxFiles;
   private static String[] _sfxTypes;
   private static Player[] _players;
   /** The first requested sound is only prepared, later ones are started. */
   private static boolean _soundPrimed;
   private static int[] _playerDuration;
   private static boolean[] _usingTempPlayer;
   static Thread soundThread;
   static Object soundLock;
   static int pendingSound;
   private static String[] playerNames;
   private static int[] records;
   private static String[] lastNames;
   private static int[] lastRecords;
   private static int[] levelTimeBonus;
   static int[] stateFlags;
   static int levelIndex;
   static int levelWidth;
   static int levelHeight;
   static int[][] actorParams;
   static Actor[] actors;
   static int[][][] actorAnimations;
   static Actor currentPlayer;
   static int[][] mapLayer;
   static int[][] mapFlags;
   static int actorCount;
   static boolean paused;

   private static boolean drawSprite(Graphics g, int spriteID, int x, int y, int flags) {
      final int[] box = spriteBounds;
      final int[] clip = clipBounds;
      int index = spriteID << 2;
      int spriteX = _spriteData[index++];
      int spriteY = _spriteData[index++];
      short spriteW = _spriteData[index++];
      short spriteH = _spriteData[index];

      // Mirroring reflects the bounds about the anchor: offset 2 and width 10 cover pixels 2..11
      // and become -11..-2.
      if (0 != (flags & 1))
         spriteX = -(spriteX + spriteW - 1);
      if (0 != (flags & 2))
         spriteY = -(spriteY + spriteH - 1);
      spriteX = spriteX + x;
      spriteY = spriteY + y;

      box[0] = spriteX;
      box[1] = spriteY;
      box[2] = spriteX + spriteW;
      box[3] = spriteY + spriteH;

      clip[0] = g.getClipX();
      clip[1] = g.getClipY();
      clip[2] = clip[0] + g.getClipWidth();
      clip[3] = clip[1] + g.getClipHeight();

      // A sprite whose bounds miss the clip on either axis draws nothing, yet still returns true.
      if ((Math.max(box[0], clip[0]) < Math.min(box[2], clip[2]))
            && (Math.max(box[1], clip[1]) < Math.min(box[3], clip[3]))) {
         int j = 0;
         int i = 0;

         short pos = _spriteStarts[spriteID];
         final short end = _spriteStarts[spriteID + 1];
         // Every command must consume exactly its operands so pos lands on the next sprite's
         // start; unknown opcodes consume none, so only the listed opcodes may appear.
         while (pos != end) {
            final short cmd = _actorData[pos++];
            // Low byte is the opcode, high byte is the sprite sheet index for command 0.
            switch (cmd & 0xFF) {
               case 0: { // draw image
                  final Image img = _spriteSheets[cmd >> 8];
                  if (null == img)
                     return false;
                  final short srcX = _actorData[pos++];
                  final short srcY = _actorData[pos++];
                  // mirror X gives TRANS_MIRROR (2), mirror Y gives TRANS_MIRROR_ROT180 (1)
                  int transform = (((0 != (flags & 1)) ? 2 : 0) ^ ((0 != (flags & 2)) ? 1 : 0));
                  // The region size is always the sprite's whole bounds, not a per-command size.
                  g.drawRegion(img, srcX, srcY, box[2] - box[0],
                        box[3] - box[1], transform, box[0], box[1], Graphics.TOP | Graphics.LEFT);
                  break;
               }

               case 1: // toggle mirror X (left-right mirroring)
                  flags ^= 1;
                  break;

               case 2: // toggle mirror Y (up-down mirroring)
                  flags ^= 2;
                  break;

               case 3: // translate
                  // Translate replaces the previous offset instead of adding to it, and the offset
                  // is mirrored with the current flags.
                  j = (0 != (flags & 1) ? -_actorData[pos++] : _actorData[pos++]);
                  i = (0 != (flags & 2) ? -_actorData[pos++] : _actorData[pos++]);
                  break;

               case 4: // draw nested sprite unless hidden
                  // The hide bit set by command 5 only affects nested sprites; the operand is
                  // still consumed when hidden so the stream stays aligned.
                  if (0 == (flags & 4)) {
                     if (!drawSprite(g, _actorData[pos++], x + j, y + i, flags))
                        return false;
                  } else
                     pos++;
                  break;

               // Visible only while (currentTime / period) % count equals the phase; e.g. phase 1,
               // period 200, count 3 at time 450 gives 2 % 3 = 2, so nested sprites are hidden.
               // Period and count must be nonzero or the division throws ArithmeticException.
               case 5: { // show or hide by time
                  final long value1 = _actorData[pos++];
                  final long value2 = currentTime / _actorData[pos++];
                  final long temp = value2 % _actorData[pos++];
                  if (value1 == temp) {
                     flags &= (~4);
                  } else
                     flags |= 4;
                  break;
               }

               case 6: // set RGB
                  // The high short supplies the top 16 bits and the low short is masked to avoid
                  // sign extension; 0x0012 and 0x3456 give 0x123456.
                  g.setColor(_actorData[pos++] << 16
                        | _actorData[pos++] & 0xFFFF);
                  break;

               case 10: { // draw line
                  final int x3 = x + j;
                  final int y3 = y + i;
                  final int x4 = (0 == (flags & 1)) ? _actorData[pos++]
                        : -_actorData[pos++];
                  final int y4 = (0 == (flags & 2)) ? _actorData[pos++]
                        : -_actorData[pos++];
                  g.drawLine(x3, y3, x3 + x4, y3 + y4);
                  break;
               }

               case 11:
               case 12:
               case 13:
               case 14: {
                  final short w2 = _actorData[pos++];
                  final short h2 = _actorData[pos++];
                  // When mirrored, the shape is shifted by its own size so it grows left or up
                  // from the anchor.
                  final int x2 = x + j + ((0 == (flags & 1)) ? 0 : -w2);
                  final int y2 = y + i + ((0 == (flags & 2)) ? 0 : -h2);
                  switch (cmd & 0xFF) {
                     case 11:
                        g.fillRect(x2, y2, w2, h2);
                        break;
                     case 12:
                        g.drawRect(x2, y2, w2, h2);
                        break;
                     case 13:
                        g.fillArc(x2, y2, w2, h2, 0, 360);
                        break;
                     case 14:
                        g.drawArc(x2, y2, w2, h2, 0, 360);
                        break;
                  }

                  break;
               }
            }

         }

      }
      return true;
   }

   private static int keyToAction(int keyCode) {
      // actions: 0 up, 1 right, 2 down, 3 left, 4 fire
      if (altKeyCodeMap) {
         switch (keyCode) {
            case Canvas.KEY_NUM4:
               return 3;

            case Canvas.KEY_NUM6:
               return 1;

            case Canvas.KEY_NUM2:
               return 0;

            case Canvas.KEY_NUM8:
               return 2;

            case Canvas.KEY_NUM5:
               return 4;
         }
      }

      switch (keyCode) {
         case -10:
            return -1;
         case -8:
            return 9;
         case -7:
            return 8;
         case -6:
            return 7;

         case Canvas.KEY_POUND:
            return 6;
         case Canvas.KEY_STAR:
            return 5;

         case Canvas.KEY_NUM0:
         case Canvas.KEY_NUM1:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM3:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM5:
         case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM7:
         case Canvas.KEY_NUM8:
         case Canvas.KEY_NUM9:
            // Digits map to 11 to 20 in order.
            return 11 + (keyCode - Canvas.KEY_NUM0);

         default:
            try {
               // getGameAction throws IllegalArgumentException for invalid key codes, which falls
               // through to -1.
               switch (instance.getGameAction(
                     keyCode)) {
                  case Canvas.UP:
                     return 0;
                  case Canvas.LEFT:
                     return 3;
                  case Canvas.RIGHT:
                     return 1;
                  case Canvas.DOWN:
                     return 2;
                  case Canvas.FIRE:
                     return 4;
               }
            } catch (IllegalArgumentException e) {
            }

      }

      new StringBuffer().append(
            "Unknown key: ").append(
            keyCode).toString();
      return -1;
   }

   private static void loadFonts(DataInputStream in) {
      try {
         currentFontIndex = 0;
         final int imageCount = (in.readShort());
         final Image[] imgSheets = new Image[imageCount];
         final String[] imageFilenames = new String[imageCount];
         final short[][][] fontWidths = new short[imageCount][][];
         final short[][][] fontOffsets = new short[imageCount][][];
         final int[] fontMargins = new int[imageCount];
         for (int i = 0; i < imageCount; ++i) {
            imageFilenames[i] = new StringBuffer(in.readUTF()).append(
                  '.').append("png").toString();
            imgSheets[i] = Image
                  .createImage(imageFilenames[i]);
            final int fontCount = (in.readShort());
            fontWidths[i] = new short[fontCount][];
            fontOffsets[i] = new short[fontCount][];
            fontMargins[i] = 0;
            for (int j = 0; j < fontCount; ++j) {
               in.readInt();
               fontWidths[i][j] = new short[256];
               fontOffsets[i][j] = new short[256];
               fontMargins[i] = (in.readShort());
               for (int c = 0; c < 256; ++c) {
                  fontOffsets[i][j][c] = (in.readShort());
                  fontWidths[i][j][c] = (in.readShort());
                  // Widths are stored without the margin; measureText adds one margin per string,
                  // so widths 6 and 6 with margin 1 measure 13.
                  fontWidths[i][j][c] -= fontMargins[i];
               }
            }
         }
         final int glyphCount = (in.readShort());
         _fontSheets = new Image[glyphCount];
         _fontHeights = new int[glyphCount];
         _charWidths = new short[glyphCount][][];
         _charOffsets = new short[glyphCount][][];
         _charMargins = new int[glyphCount];
         for (int i = 0; i < glyphCount; ++i) {
            final int texIdx = (in.readInt());
            final int paletteRow = (in.readInt());
            // A palette row of -1 reuses the sheet image; the height always comes from the
            // unpaletted sheet.
            if (paletteRow == -1)
               _fontSheets[i] = imgSheets[texIdx];
            else
               _fontSheets[i] = createPaletteImage(
                     imageFilenames[texIdx], paletteRow);
            _fontHeights[i] = imgSheets[texIdx].getHeight();
            // Glyph entries share the width and offset arrays of their sheet by reference.
            _charWidths[i] = fontWidths[texIdx];
            _charOffsets[i] = fontOffsets[texIdx];
            _charMargins[i] = fontMargins[texIdx];
         }
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   private static int measureText(int fontIndex, String text) {
      final char[] chars = text.toCharArray();
      final int l = chars.length;
      int w = 0;
      final short[] cw = _charWidths[fontIndex][currentFontIndex];
      for (int i = 0; i < l; ++i)
         w += cw[(int) (chars[i]) & 0xFF];

      return w + _charMargins[fontIndex];
   }

   private static Vector wrapText(String text, int fontIndex,
      int maxWidth) {
      final short[] widths = _charWidths[fontIndex][currentFontIndex];
      int lastSpacePos = 0;
      int charPos = 0;
      int lineStart = 0;
      int lineWidth = 0;
      final int textLen = text.length();
      final Vector result = new Vector();
      // Runs one step past the end with an implied newline so the final line is always emitted;
      // empty text yields one empty line.
      while (charPos <= textLen) {
         char c = '\n';
         boolean lineBreak = false;
         if (charPos < textLen) {
            c = text.charAt(charPos);
         }
         if (c == ' ') {
            lastSpacePos = charPos;
         }
         if (c == '\n') {
            lineBreak = true;
         } else {
            lineWidth += widths[(int) (c) & 0xFF];
            if (lineWidth > maxWidth) {
               lineBreak = true;
            }
         }
         if (lineBreak) {
            // With no space since the line start, the line breaks at the current character,
            // splitting an overlong word.
            if ((lastSpacePos == lineStart) || (c == '\n')) {
               lastSpacePos = charPos;
            }
            if (lastSpacePos != lineStart) {
               charPos = lastSpacePos;
            }
            // A newline or space at the break is consumed; any other character starts the next
            // line.
            if ((c == '\n') || (c == ' ')) {
               ++charPos;
            }
            result.addElement(text.substring(lineStart, lastSpacePos).trim());
            lineStart = charPos;
            lastSpacePos = charPos;
            lineWidth = 0;
         } else {
            ++charPos;
         }
      }
      return result;
   }

   private static void drawText(Graphics g, String text, int fontIndex, int x, int y, int anchor) {
      final int textWidth = measureText(fontIndex, text);
      final int fontHeight = _fontHeights[fontIndex];
      if ((anchor & Graphics.HCENTER) != 0)
         x -= textWidth / 2;
      if ((anchor & Graphics.RIGHT) != 0)
         x -= textWidth;
      if ((anchor & Graphics.VCENTER) != 0)
         y -= fontHeight / 2;
      if ((anchor & Graphics.BOTTOM) != 0)
         y -= fontHeight;
      final int cx = g.getClipX();
      final int cy = g.getClipY();
      final int cw = g.getClipWidth();
      final int ch = g.getClipHeight();
      final int startX = Math.max(cx, x);
      final int startY = Math.max(cy, y);
      final int visibleW = Math.min(cx + cw, x + textWidth) - startX;
      final int visibleH = Math.min(cy + ch, y + fontHeight) - startY;
      final char[] cc = text.toCharArray();
      final int textLen = text.length();
      final int offsetY = startY - y;
      final int offsetX = startX - x;
      int xx = startX;

      // rows of the glyph sheet that fall inside the clip
      final int bottom = Math.min(_fontHeights[fontIndex], offsetY + visibleH);
      final int top = Math.max(0, offsetY);
      final int hh = bottom - top;
      // Text lying entirely above or below the clip draws nothing.
      if (hh > 0) {
         final Image img = _fontSheets[fontIndex];
         final short[] symbWidths = _charWidths[fontIndex][currentFontIndex];
         final short[] symbDX = _charOffsets[fontIndex][currentFontIndex];
         final int symbSpacing = _charMargins[fontIndex];
         if (null != img) {
            int penX = 0;
            for (int i = 0; i < textLen; ++i) {
               final int code = (int) (cc[i]) & 0xFF;
               final short dxx = symbDX[code];
               final short width = symbWidths[code];
               final int left = Math.max(penX, offsetX);
               final int w2 = Math.min(penX + width, offsetX + visibleW) - left;
               if (w2 > 0) {
                  final int d2 = dxx + (left - penX);
                  // Each glyph is clipped to its visible columns plus the margin and the whole
                  // sheet is drawn shifted so only that glyph shows.
                  g.setClip(xx, startY, w2 + symbSpacing, hh);
                  g.drawImage(img, xx - d2, startY - top, Graphics.TOP | Graphics.LEFT);
                  // The pen advances by the visible width only, so glyphs cut by the clip stay
                  // adjacent.
                  xx += w2;
               }
               penX += symbWidths[code];
            }
         }
      }

      // The caller's clip is restored because the glyph loop replaced it.
      g.setClip(cx, cy, cw, ch);
   }

   private static void drawTextLines(Graphics g, Vector text, int fontIndex,
      int x, int y, int unused) {
      // Always uses font 1; fontIndex is overwritten and the last parameter is ignored.
      final int height = _fontHeights[1];
      // Centres the block vertically on y: height 10, three lines, y 100 gives centres 90, 100 and
      // 110.
      fontIndex = y - height * text.size() / 2;
      final int fontIndex2 = fontIndex + height / 2;
      for (int i = 0; i < text.size(); ++i)
         drawText(g, (String) text.elementAt(i),
               1, x, fontIndex2 + i * height, Graphics.HCENTER | Graphics.VCENTER);

   }

   /**
    * Format: count, then per animation an id, a frame count and one short array per frame.
    */
   private static void loadAnimations(DataInputStream in) throws IOException {
      final int count = (in.readShort());
      animationIds = new short[count];
      animationFrames = new short[count][][];
      for (int i = 0; i < count; ++i) {
         animationIds[i] = (in.readShort());
         animationFrames[i] = new short[(in
               .readShort())][];
         for (int j = 0; j < animationFrames[i].length; ++j)
            animationFrames[i][j] = readShortArray(in);

      }

      new StringBuffer().append(
            "Animations loaded: ").append(
            count).toString();
   }

   private static void releaseMusic() {
      try {
         try {
            // A null player throws here and the outer catch skips recreating it.
            if (_players[0]
                  .getState() == Player.STARTED)
               _players[0].stop();
         } catch (MediaException e1) {
         }

         _players[0].getState();

         if (_players[0] != null) {
            _players[0].close();
            _players[0] = null;
            _players[0] = null;
         }

         // Recreating yields a fresh prefetched player in the same slot.
         createPlayer(0);
      } catch (Exception e) {
      }

      try {
         try {
            if (_players[5]
                  .getState() == Player.STARTED)
               _players[5].stop();
         } catch (MediaException e) {
         }

         _players[5].getState();
         _players[5].close();
         _players[5] = null;
         createPlayer(5);

      } catch (Exception e) {
      }

   }

   private static void loadSounds(DataInputStream in) {
      try {
         final int count = (in.readShort());
         _sfxFiles = new String[count];
         _sfxTypes = new String[count];
         _players = new Player[count];
         _playerDuration = new int[count];
         _usingTempPlayer = new boolean[count];

         for (int i = 0; i < _players.length; ++i) {
            new StringBuffer().append(
                  "Loading sound: ").append(i).toString();
            _sfxFiles[i] = in.readUTF();
            _sfxTypes[i] = in.readUTF();
            _playerDuration[i] = (in.readInt());
            _usingTempPlayer[i] = in.readBoolean();
            // Temporary players are created on demand and released when they finish.
            if (!_usingTempPlayer[i])
               createPlayer(i);
         }
      } catch (Exception e) {
      }
      // Needs soundLock assigned beforehand; with true, no player is stopped.
      stopAllPlayers(true);

      soundThread = new Thread(new SoundLoader());
      soundThread.start();
   }

   private static boolean createPlayer(int idx) {

      // An existing player is reused as is.
      if (null != _players[idx])
         return true;

      // An empty file or type leaves the slot empty and reports failure.
      if (_sfxFiles[idx].length() == 0 || _sfxTypes[idx].length() == 0)
         return false;

      try {
         final Player p = Manager.createPlayer(
               instance.getClass().getResourceAsStream(
                     new StringBuffer().append('/').append(
                           _sfxFiles[idx]).toString()),
               _sfxTypes[idx]);
         p.addPlayerListener(instance);
         p.realize();
         p.prefetch();

         final VolumeControl vol = (VolumeControl) p
               .getControl(
                     "javax.microedition.media.control.VolumeControl");
         if (null != vol)
            vol.setLevel(100);

         // Stored only after realize and prefetch succeed; any exception leaves the slot null.
         _players[idx] = p;

         // True once the player is at least realized.
         return p.getState() >= Player.REALIZED;
      } catch (Exception e) {
      }
      return false;
   }

   private static void releasePlayer(int idx) {
      if (null == _players[idx])
         return;

      try {
         _players[idx].close();
      } catch (Exception e) {
      }

      _players[idx] = null;
      new StringBuffer().append(
            "Sound_Release: ").append(idx).toString();
   }

   private static void stopAllPlayers(boolean keepPlaying) {
      synchronized (soundLock) {
         try {
            for (int i = 0; i < _players.length; ++i) {
               final Player p = _players[i];
               if (null != p) {
                  if (!keepPlaying) {
                     p.stop();
                     p.getState();
                  }
               }
            }
         } catch (Exception e) {
         }
      }
   }

   static void requestSound(int soundID) {
      // Only one request may be pending; later ones are dropped until the sound thread clears it.
      if (pendingSound != -1)
         return;
      synchronized (soundLock) {
         pendingSound = soundID;
         soundLock.notify();
      }
      createPlayer(soundID);
   }

   static void playSound(int soundID) {
      // Only sounds 0, 2, 3 and 5 are ever played.
      if (soundID != 5
            && soundID != 3
            && soundID != 2
            && soundID != 0)
         return;
      if (!_soundEnabled)
         return;
      if (soundID < 0 || soundID >= _players.length)
         return;
      // A new sound interrupts the playing one only if its duration is longer; the highest playing
      // index is compared.
      if (-1 != findPlayingIndex())
         if ((_playerDuration[soundID]) <= (_playerDuration[findPlayingIndex()]))
            return;

      try {
         int started = 0;
         for (int i = 0; i < _players.length; ++i) {
            if (null == _players[i])
               continue;
            // Releases players beyond the hundredth loaded one, never the requested sound.
            if (++started >= 100 && i != soundID) {
               releasePlayer(i);
            }
         }
         if (!createPlayer(soundID))
            return;

         Player pp = _players[soundID];
         for (int i = 0; i < _players.length; ++i) {
            final Player p = _players[i];
            if (null != p && p != pp) {
               if (p.getState() == Player.STARTED) {
                  p.stop();
               }
               p.getState();
            }
         }
         pp.setLoopCount(1);
         pp.setMediaTime(0L);
         // The first call only rewinds the player without starting it.
         if (_soundPrimed)
            pp.start();
         _soundPrimed = true;
      } catch (Throwable e) {
      }
   }

   private static void resetSounds() {
      synchronized (soundLock) {
         pendingSound = -1;
         try {
            for (int i = 0; i < _players.length; ++i) {
               final Player p = _players[i];
               if (null != p) {
                  if (p.getState() == Player.STARTED) {
                     p.stop();
                  }
                  p.getState();
               }
            }
         } catch (MediaException e) {
         }
      }
   }

   private static int findPlayingIndex() {
      // Scans from the end, so the highest playing index wins.
      for (int lastIdx = _players.length - 1; lastIdx >= 0; --lastIdx) {
         final Player p = _players[lastIdx];
         if (null == p)
            continue;
         if (p.getState() == Player.STARTED)
            return lastIdx;
      }
      return -1;
   }

   private static boolean isMusicPlaying(int idx) {
      // Always checks player 0, whatever idx is.
      final Player p = _players[0];
      if (null == p)
         return false;
      if (p.getState() == Player.STARTED) {
         return true;
      }
      return false;
   }

   public final void playerUpdate(Player p, String str, Object obj) {
      // Event names are compared by reference, so only the PlayerListener constants match.
      if (PlayerListener.END_OF_MEDIA == str)
         try {
            p.stop();
         } catch (MediaException e) {
         }
      if (PlayerListener.END_OF_MEDIA == str
            || PlayerListener.STOPPED == str) {
         for (int i = 0; i < _usingTempPlayer.length; ++i) {
            // Temporary players are closed after ending or stopping, so the next request builds a
            // new one.
            if (_usingTempPlayer[i] && _players[i] == p) {
               releasePlayer(i);
               break;
            }
         }
      }
   }

   private static void resetStateFlags() {
      for (int i = 0; i < stateFlags.length; ++i) {
         stateFlags[i] = 0;
      }
      // Slots 2 and 4 start from object counts; every other slot starts at zero.
      stateFlags[2] = countObjectsOfType(33);
      stateFlags[4] = countObjectsOfType(34);
   }

   private static int sumTimeBonuses() {
      int n = 0;
      for (int i = 0; i < levelTimeBonus.length; ++i) {
         n += levelTimeBonus[i];
      }
      return n;
   }

   private static int lastRecord(boolean lastRecord) {
      if (lastRecord)
         return lastRecords[lastRecords.length - 1];
      return records[records.length - 1];
   }

   private static void insertRecord(String name, int score, boolean lastRecord) {
      final String[] fields = (lastRecord) ? lastNames : playerNames;
      final int[] values = (lastRecord) ? lastRecords : records;
      for (int i = 0; i < values.length; ++i) {
         // Strict comparison places a tied score below existing ones: inserting 30 into 50, 30, 10
         // gives 50, 30, 30. A score beating none is discarded and the lowest entry drops off.
         if (score > values[i]) {
            for (int j = values.length - 1; j > i; --j) {
               values[j] = values[j - 1];
               fields[j] = fields[j - 1];
            }
            values[i] = score;
            fields[i] = name;
            return;
         }
      }

   }

   private static boolean isMenuKey(int key_code) {
      // These are action codes from keyToAction: 3 is left, 7 comes from key code -6, 11 is digit
      // 0 and 15 is digit 4.
      switch (key_code) {
         case 3:
            return true;
         case 7:
            return true;
         case 11:
            return true;
         case 15:
            return true;
      }
      return false;
   }
}
