import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas
		implements Runnable, PlayerListener {

	private int frameCounter = 0;

	private static MIDlet midlet;

	private static GameCanvas instance;

	private static long currentTime;

	static Gauge progressGauge;

	private static boolean loading = false;

	private static boolean resumeReady;

	private static boolean altKeyMap = true;

	static int counter;

	private static boolean trialMode = false;

	private static long deadline = 0L;

	private static String moreGamesLabel = "MORE GAMES";

	private static String[] localeCodes = { "en-GB", "fr-FR", "it-IT", "de-DE", "es-ES" };

	private static int localeIndex = 0;

	private static String[] texts;

	private static int textCursor;

	private static Object[] cachedObjects;

	static short[][][] spriteFrames;

	static Thread gameThread;

	static Object lock;

	static int pendingSound;

	private static String[] defaultNames;

	private static int[] defaultScores;

	private static String[] altRecordNames;

	private static int[] altRecordScores;

	private static int[] bestScores;

	static int[] stateFlags;

	private static int stage;

	static int screenState;

	private static int lastSelected;

	private static boolean forceRefresh;

	private static int[] frameSequence;

	private static int[] leftSoftKeys;

	private static int[] altItems;

	private static int[] demoItems;

	private static int[] activeItems;

	private static int navIndex;

	private static int firstVisible;

	private static int lastVisible;

	private static String titleText;

	private static int demoBlinkTick;

	private static int statusLevel;

	private static boolean hideLabels;

	private static String messageText;

	private static Vector itemVector;

	private static int[] itemListNormal;

	private static int[] itemListAlt;

	private static int[] downKeys;

	private static boolean controlsLocked;

	private static StringBuffer inputBuffer;

	private static int lastInputKey;

	private static long lastInputTime;

	private static int maxInputLength;

	private static char lastChar;

	private static int cursorX;

	private static int actionCode;

	private static int cancelCode;

	static int gameLevel;

	static int gameScore;

	static int lives;

	static int ammo;

	static Actor[] actors;

	static Actor player;

	static int[][] collisionMap;

	static int[][] tileFlags;

	static int gameMode;

	static int[] buffer;

	static boolean paused;

	static boolean fading;

	static int ammo2;

	static int cameraScreenY;

	static int bonusScore;

	private static int loadProgress;

	private static boolean musicOn;

	private static int blinkTimer;

	private static boolean checkpointSaved;

	private static boolean doubleJump;

	private static boolean isFinal;

	private static boolean altSelected;

	private static int countdown;

	private static Actor[] bonusActors;

	private static int[] itemCopy;

	private static boolean flashing;

	private static String[] menuLabels;

	private static String[] menuHelp;

	private static int lineHeight;

	private static boolean atEnd;

	private static int currentScore;

	private static String[] languageNames;

	private static int labelIndex;

	private static int exitCode;

	/**
	 * Once the game has ended, only text scrolling and 4, 7 or 9 are handled, and no per-screen
	 * handling runs.
	 */
	private static void handleKey3(int keyCode) {
		if (isEnded()) {
			if (!scrollText(keyCode, false) && (7 == keyCode || 4 == keyCode || 9 == keyCode)) {
				if (loadProgress >= 1000) {
					musicOn = true;
				}
				clearKeys();
			}
			return;
		}

		switch (screenState) {
		case 3:
			if (keyCode == 9) {
				shutdown();
			}
			break;

		case 5:
			if (!scrollText(keyCode, false)
					&& (keyCode == 8 || keyCode == 9)) {
				if (controlsLocked) {
					setScreen(17, true, false);
					controlsLocked = false;
				} else {
					setScreen(4, true, false);
				}
			}
			break;

		case 7:
			int command = -1;
			switch (keyCode) {
			case 7:
			case 4:
				// Confirm first commits any pending character, and submits only when the buffer is
				// not empty.
				appendPendingChar();
				if (!isInputEmpty()) {
					command = 5;
				}
				break;

			case 9:
			case 8:
				// Back cancels a pending character first. Only after that does it delete committed
				// characters, and an empty buffer is left alone.
				if ('\0' != lastChar) {
					lastChar = '\0';
				} else if (inputBuffer.length() > 0) {
					inputBuffer.deleteCharAt(inputBuffer.length() - 1);
				}
				break;

			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				// each number key cycles through its own set of characters
				int soundIndex = (keyCode - 11) + 66;
				String chars = texts[soundIndex];
				// Pressing the same key again while a character is pending cycles through its set.
				// A pending character that is not in the set restarts at index 0.
				if (keyCode == lastInputKey && '\0' != lastChar
						&& 1 < chars.length()) {
					int idx = chars.indexOf(lastChar);
					lastChar = chars
							.charAt(-1 == idx ? 0 : (idx + 1) % chars.length());
				} else {
					// Any other key commits the pending character. A new one starts only while the
					// buffer is under maxInputLength.
					appendPendingChar();
					if (inputBuffer.length() < maxInputLength) {
						lastChar = chars.charAt(0);
					}
				}
				lastInputKey = keyCode;
				lastInputTime = currentTime;
				break;

			default:
				break;
			}
			switch (command) {
			case 5:
				// The score stored is stateFlags[0] on the final path and sumTimeBonuses()
				// otherwise.
				insertRecord(new String(inputBuffer), isFinal ? stateFlags[0] : sumTimeBonuses(), isFinal);
				setScreen(14, true, false);
				if (isFinal) {
					toggleView();
				}

				break;

			default:
				break;
			}
			break;

		case 8:
			switch (keyCode) {
			case 7:
			case 4:
				handleAction(actionCode);
				break;

			case 8:
				handleAction(cancelCode);
				break;

			case 9:
				handleAction(10);
				break;

			default:
				break;
			}
			break;

		case 11:
			// Input is ignored until the countdown has run out.
			if (countdown <= 0) {
				if (atEnd) {
					switch (keyCode) {
					case 8:
					case 9:
						setScreen(15, true, false);
						break;

					case 4:
					case 7:
						if (doubleJump && isMenuKey(--stage)) {
							stage = (stage - 1);
						}
						setScreen(9, true, false);
						break;
					}
				} else {
					switch (keyCode) {
					case 4:
					case 7:
						if (altSelected) {
							setScreen(7, true, false);
						} else if (isFinal) {
							setScreen(12, true, true);
						} else if (doubleJump && blinkTimer >= 15) {
							setScreen(4, true, false);
						} else {
							setScreen(9, true, false);
						}
						break;

					case 9:
					case 8:
						if (!doubleJump && !altSelected) {
							setScreen(4, true, false);
						}
						break;
					}
				}
			}
			break;

		case 9:
			handleKey(keyCode);
			break;

		case 10:
			if (keyCode == 7 || keyCode == 4) {
				setScreen(4, true, false);
			}
			break;

		case 14:
			switch (keyCode) {
			default:
				break;

			case 8:
			case 9:
				setScreen(4, true, false);
				break;

			case 4:
			case 7:
				toggleView();
				break;
			}
			break;

		case 17:
			switch (moveSelection(keyCode)) {
			case 33:
				setScreen(4, true, false);
				break;

			case 25:
				titleText = texts[25];
				messageText = texts[47];
				setScreen(5, true, false);
				controlsLocked = true;
				break;

			case 30:
				titleText = moreGamesLabel;
				messageText = texts[64];
				setScreen(5, true, false);
				controlsLocked = true;
				break;

			case 31:
				titleText = texts[31];
				messageText = texts[61];
				setScreen(5, true, false);
				controlsLocked = true;
				break;

			case 32:
				titleText = texts[32];
				messageText = texts[60];
				setScreen(5, true, false);
				controlsLocked = true;
				break;

			default:
				break;
			}
			break;

		case 6:
			handleCommand2(keyCode);
			break;

		case 4:
			switch (moveSelection(keyCode)) {
			case 45:
				setScreen(14, true, false);
				break;

			case 42:
				setScreen(13, true, false);
				break;

			case 38:
				setScreen(17, true, false);
				break;

			case 39:
				titleText = texts[39];
				messageText = texts[48];
				setScreen(5, true, false);
				break;

			case 29:
				titleText = texts[29];
				cursorX = 50;
				actionCode = 8;
				cancelCode = 9;
				setScreen(8, true, false);
				break;

			case 30:
				titleText = moreGamesLabel;
				messageText = texts[65];
				cursorX = 65;
				actionCode = 8;
				cancelCode = 9;
				setScreen(8, true, false);
				break;

			case 24:
				titleText = texts[24];
				messageText = texts[59];
				cursorX = 59;
				actionCode = 12;
				cancelCode = 10;
				setScreen(8, true, false);
				break;

			case 27:
				setScreen(6, true, false);
				break;

			default:
				break;
			}
			break;

		case 13:
			switch (moveSelection(keyCode)) {
			case 43:
				setScreen(12, true, true);
				break;

			case 41:
				// At stage 0 play starts at once, without a confirmation screen.
				if (stage == 0) {
					reset();
					setScreen(9, true, true);
				} else {
					titleText = texts[41];
					cursorX = 53;
					actionCode = 8;
					cancelCode = 9;
					setScreen(8, true, false);
				}
				break;

			case 46:
				setScreen(15, true, false);
				break;

			case 40:
				if (isMenuKey(stage)) {
					stage = (stage - 1);
				}
				setScreen(9, true, false);
				break;

			case 33:
				setScreen(4, true, false);
				break;

			default:
				break;
			}
			break;

		case 12:
			handleKey(keyCode);
			break;

		case 16:
			switch (keyCode) {
			case 8:
			case 9:
				setScreen(15, true, false);
				break;

			case 4:
			case 7:
				setScreen(9, true, false);
				break;
			}
			break;

		case 15:
			handleMenuKey(keyCode);
			break;

		case 18:
			int n_lang = -1;
			// 2 and 0 move through the languages with wraparound. localeIndex becomes -1 unless 4
			// or 7 confirms, so nothing loads until then.
			if (keyCode == 2) {
				labelIndex++;
				labelIndex = floorMod(labelIndex, languageNames.length);
			} else if (keyCode == 0) {
				labelIndex--;
				labelIndex = floorMod(labelIndex, languageNames.length);
			} else if (keyCode == 4 || keyCode == 7) {
				n_lang = labelIndex;
			} else {
				labelIndex = floorMod(labelIndex, languageNames.length);
			}
			localeIndex = n_lang;

			if (localeIndex >= 0) {
				try {
					// The resource name is built from the first two letters of the language name,
					// uppercased.
					DataInputStream dataInputStream = new DataInputStream(instance.getClass()
							.getResourceAsStream("/Strings_"
									+ languageNames[localeIndex].substring(0, 2).toUpperCase() + ".bin"));

					loading = true;
					// File layout: a short count, then each string as a short byte length followed
					// by ISO-8859-1 bytes.
					String[] strings = new String[dataInputStream.readShort()];
					for (int i = 0; i < strings.length; i++) {
						byte[] bytes = new byte[dataInputStream.readShort()];
						dataInputStream.readFully(bytes);
						strings[i] = new String(bytes, "ISO-8859-1");
					}
					texts = strings;
					textCursor = 0;
					dataInputStream.close();

					// A negative exitCode means not checked yet, so the property is read only
					// once. The comparison ignores case.
					if (exitCode < 0) {
						exitCode = 0;
						String sign = ((MIDlet) Hellboy.instance).getAppProperty("HO-Demo");
						if (null != sign && sign.toLowerCase().compareTo("WDR2G87T3E".toLowerCase()) == 0) {
							exitCode = 1;
						}
					}
					// Trial mode applies unless exitCode is 1.
					trialMode = (exitCode != 1);
					String version = midlet.getAppProperty("MIDlet-Version");
					if (null == version)
						version = "1.0";

					// replace the "%1" placeholder of the about text with the version
					cachedObjects[0] = version;
					String aboutText = new String(texts[48]);
					if (null != cachedObjects) {
						String placeholder = "%" + 1;
						// Only the first "%1" is replaced.
						int idx = aboutText.indexOf(placeholder);
						if (idx >= 0) {
							String rest = aboutText.substring(idx + placeholder.length());
							String value = null == cachedObjects[0] ? "null" : cachedObjects[0].toString();
							aboutText = aboutText.substring(0, idx) + value + rest;
						}
					}
					texts[48] = aboutText;

					moreGamesLabel = getLabelProperty(localeCodes[localeIndex]);

					// Both record tables start with the same five names from texts[85..89]. Their
					// scores are in descending order.
					defaultNames = new String[5];
					altRecordNames = new String[5];
					for (int i = 0; i < 5; i++) {
						defaultNames[i] = texts[i + 85];
						altRecordNames[i] = texts[i + 85];
					}
					defaultScores = new int[] {
							10000, 9000, 8000, 6000, 4000 };
					altRecordScores = new int[] {
							5000, 4000, 3000, 2000, 1000 };

					bestScores = new int[16];
					stateFlags = new int[5];
					reset();
					initDefaults();

					loading = false;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The confirmation screen is entered whether or not loading succeeded.
				titleText = null;
				cursorX = 56;
				actionCode = 8;
				cancelCode = 9;
				setScreen(8, true, false);
			}
			break;
		}
	}

	/**
	 * Only records the target unless updateScreen is true. Otherwise it tears down the current
	 * screen, sets up the new one, and switches screenState last, so the new screen becomes live
	 * only after its setup has run.
	 */
	private static void setScreen(int newScreen, boolean updateScreen, boolean redraw) {
		lastSelected = newScreen;
		forceRefresh = redraw;
		if (!updateScreen)
			return;

		int currentScreen = screenState;

		// screenState stays 0 during the switch. handleKey3 has no case 0, so keys that arrive in
		// the meantime do nothing.
		screenState = 0;

		if (forceRefresh) {
			repaintNow();
		}

		switch (currentScreen) {
		case 3:
			clearImageCache();
			releaseImage(14);
			releaseImage(17);
			break;

		case 16:
			menuLabels = null;
			menuHelp = null;
			lineHeight = 0;
			break;

		case 11:
			menuLabels = null;
			menuHelp = null;
			lineHeight = 0;
			if (atEnd && doubleJump && currentScore > bestScores[blinkTimer]) {
				bestScores[stage] = currentScore;
			}
			break;

		case 7:
			inputBuffer = null;
			// Restores the key map that text entry turned off.
			altKeyMap = true;
			break;

		case 12:
			clearSelection();
			bonusActors = null;
			break;

		case 9:
			clearSelection();
			break;

		case 5:
			clearText();
			break;

		case 4:
			setItems(null);
			break;

		case 13:
			setItems(null);
			break;

		case 6:
			setItems(null);
			break;

		case 14:
			menuLabels = null;
			menuHelp = null;
			break;

		case 17:
			setItems(null);
			break;

		case 8:
			clearText();
			break;

		case 15:
			itemVector = null;
			messageText = null;
			break;

		default:
			break;
		}

		// Key state is cleared between leaving the old screen and entering the new one.
		clearKeys();

		switch (newScreen) {
		case 3:
			retainImage(14);
			retainImage(17);
			loadRetainedImages();
			restoreDefaultImages();
			for (int i = 0; i < frameSequence.length; i++) {
				if (frameSequence[i] != -1) {
					cachePaletteImage(17, frameSequence[i]);
				}
			}
			break;

		case 9:
			resetDemo();
			break;

		case 5:
			layoutText();
			break;

		case 10:
			requestSound(3);
			break;

		case 4:
			checkpointSaved = false;
			if (!isMusicPlaying(0)) {
				requestSound(0);
			}

			// One of three main menus is chosen from trialMode and buy availability.
			if (trialMode && isBuyAvailable(true)) {
				setItems(demoItems);
			} else if (isBuyAvailable(true)) {
				setItems(altItems);
			} else {
				setItems(leftSoftKeys);
			}
			break;

		case 13:
			int[] items = itemCopy;
			// itemCopy itself is untouched, since removeValue returns a new array.
			if (stage == 0 || stage == 16) {
				items = removeValue(items, 40);
			}
			if (stage == 0) {
				items = removeValue(items, 46);
			}
			setItems(items);
			titleText = texts[42];
			break;

		case 6:
			resetMenu();
			break;

		case 15:
			buildLevelList();
			break;

		case 14:
			flashing = false;
			refreshView();
			break;

		case 12:
			initSurvival();
			break;

		case 16:
			titleText = texts[46];
			menuLabels = new String[2];
			menuHelp = new String[2];
			menuLabels[0] = texts[83];
			menuHelp[0] = new StringBuffer().append("").append(bestScores[stage]).toString();
			menuLabels[1] = texts[84];
			menuHelp[1] = new StringBuffer().append("").append(sumTimeBonuses()).toString();
			lineHeight = 20;
			break;

		case 17:
			if (trialMode && isBuyAvailable(true)) {
				setItems(downKeys);
			} else if (isBuyAvailable(true)) {
				setItems(itemListAlt);
			} else {
				setItems(itemListNormal);
			}
			activeItems = refreshToggles(activeItems);
			titleText = texts[38];
			break;

		case 7:
			(inputBuffer = new StringBuffer()).append(texts[92]);
			lastChar = '\0';
			maxInputLength = 8;
			altKeyMap = false;
			break;

		case 8:
			showCurrentText();
			break;

		case 11:
			prepareMenu();
			break;
		}

		// Restamped so timing on the new screen, such as multi-tap input, counts from entry.
		currentTime = System.currentTimeMillis();
		screenState = lastSelected;
	}

	/**
	 * Resets the selection and window. lastVisible 0 makes moveSelection ignore keys until the
	 * list is drawn.
	 */
	private static void setItems(int[] items) {
		activeItems = items;
		navIndex = 0;
		lastVisible = firstVisible = 0;
	}

	/**
	 * Shows at most 4 rows. With 4 items the frame is 22*4+22+14 = 124 high, listY =
	 * 32+(141-124)/2 = 40 and listTop = 69.
	 */
	private static void drawPopupList(Graphics g, int x, int y, int w, int h, String title) {
		if (null == activeItems) {
			return;
		}
		int totalItems = Math.min(4, activeItems.length);

		int totalHeight = 22 * totalItems + 22 + 2 * 7;
		int listY = 32 + (208 - 67 - totalHeight) / 2;
		int listTop = listY + 22 + 7;

		drawFrame(g, 16, listY, 144, totalHeight);

		// This window is what moveSelection scrolls against.
		lastVisible = Math.min(firstVisible + totalItems, activeItems.length);

		// When items overflow, the title moves up 7 to leave room for the scroll arrows.
		if (activeItems.length > totalItems) {
			drawText(g, title, 1, 88, listTop - 7 - 11, 3);

			g.setColor(16776960);

			g.drawLine(176 / 2 - 4, listTop - 1, 176 / 2, listTop - 1 - 4);
			g.drawLine(176 / 2 + 4, listTop - 1, 176 / 2, listTop - 1 - 4);

			g.drawLine(176 / 2 - 4, listTop + totalItems * 22, 176 / 2, listTop + totalItems * 22 + 4);
			g.drawLine(176 / 2 + 4, listTop + totalItems * 22, 176 / 2, listTop + totalItems * 22 + 4);
		} else {
			drawText(g, title, 1, 88, listTop - 11, 3);
		}

		for (int i = firstVisible; i < lastVisible; i++) {
			String label = texts[activeItems[i]];
			int itemY = listTop + (i - firstVisible) * 22;

			boolean isSelected = (navIndex == i);
			int font = isSelected ? 1 : 2;

			int barHeight = 22;
			int barX = 23;
			int barWidth = 130;
			// unselected items are drawn narrower
			if (!isSelected) {
				barX += 5;
				barWidth -= 10;
			}

			drawHorizontalBar(g, barX, itemY, barWidth, barHeight);

			drawText(g, label, font, barX + barWidth / 2, itemY + 3, 17);
		}
	}

	/**
	 * Unlike drawPopupList, this expects activeItems to be non-null.
	 */
	private static void drawMenuList(Graphics g) {
		lastVisible = activeItems.length;
		lastVisible = Math.min(firstVisible + 4, activeItems.length);

		if (activeItems.length > 4) {
			g.setColor(16776960);

			g.drawLine(44 + 7, 104 - 13, 44 + 11, 104 - 17);
			g.drawLine(52 + 7, 104 - 13, 44 + 11, 104 - 17);

			g.drawLine(51, 180, 55, 184);
			g.drawLine(59, 180, 55, 184);
		}

		if (activeItems == demoItems || (trialMode && activeItems == leftSoftKeys)) {
			// Visible for 8 of every 16 frames.
			if ((demoBlinkTick++ & 0xF) < 8) {
				drawText(g, "Demo", 3, 2 + 2, 8, 6);
			}
		}

		int yOff = 0;
		for (int j = firstVisible; j < lastVisible; j++) {
			int xOff = (j == navIndex) ? 8 : 0;
			// Rows start at y 92, 22 apart. The selected row's bar is 8 wider and its text is
			// shifted 8 right.
			int itemY = yOff * 22 + 2 * 46;

			drawHorizontalBar(g, 0 - 8, itemY, 126 + xOff, 22);

			// Items 24 and 30 show moreGamesLabel instead of their text entry.
			if (activeItems[j] != 30 && activeItems[j] != 24) {
				drawText(g, texts[activeItems[j]], (j == navIndex) ? 3 : 2, 0 + 4 + xOff, itemY + 12,
						6);
			} else {
				drawText(g, moreGamesLabel, (j == navIndex) ? 3 : 2, 0 + 4 + xOff, itemY + 12,
						6);
			}
			yOff++;
		}
	}

	/**
	 * A 14-pixel strip at the bottom of the 176x208 screen. The left label is anchored at x 1 and
	 * the right at x 175, and a null label is skipped.
	 */
	private static void drawSoftKeys(Graphics g, String leftKey, String rightKey) {
		g.setColor(3352860);
		g.fillRect(0, 208 - 14, 176, 14);

		g.setColor(8488839);
		g.drawLine(0, 208 - 14, 176, 208 - 14);

		if (null != leftKey)
			drawText(g, leftKey, 0, 0 + 1, 208 - 14 + 9, 6);
		if (null != rightKey) {
			drawText(g, rightKey, 0, 176 - 1, 208 - 14 + 9, 10);
		}
	}

	/**
	 * Returns the chosen item id on 4 or 7, 33 on 8 or 9, and -1 otherwise. It also returns -1
	 * while lastVisible is 0, which is the case after setItems until a draw sets the visible
	 * window.
	 */
	private static int moveSelection(int keyCode) {
		if (null == activeItems)
			return -1;
		if (0 == activeItems.length)
			return -1;
		if (0 == lastVisible)
			return -1;

		if (keyCode == 2) {
			navIndex++;
		} else if (keyCode == 0) {
			navIndex--;
		} else {
			if (keyCode == 4 || keyCode == 7) {
				return activeItems[navIndex];
			}
			if (keyCode == 8 || keyCode == 9) {
				return 33;
			}
		}

		// Wraps both ways. With 6 items, moving down from index 5 gives 6, which wraps to 0.
		navIndex = floorMod(navIndex, activeItems.length);

		if (navIndex < firstVisible)
			firstVisible = navIndex;
		// Scrolls so the selection becomes the last visible row. With a 4-row window at 0..3,
		// moving to index 4 sets firstVisible to 1.
		if (navIndex >= lastVisible) {
			firstVisible = navIndex - (lastVisible - firstVisible - 1);
		}

		return -1;
	}

	/**
	 * Two passes, one to count and one to copy. Every occurrence of val is dropped, order is kept,
	 * and a new array is returned even when nothing matches, so the input array is never changed.
	 */
	private static int[] removeValue(int[] arr, int val) {
		int n = 0;
		for (int i = 0; i < arr.length; i++) {
			if (val != arr[i])
				n++;
		}
		int[] subset = new int[n];
		int j = 0;
		for (int k = 0; k < arr.length; k++) {
			if (val != arr[k])
				subset[j++] = arr[k];
		}
		return subset;
	}

	private static void drawBackground(Graphics g) {
		g.setColor(4589575);
		g.fillRect(0, 0, 176, 208);

		if (isBaseImageLoaded(0)) {
			drawAt(g, 425, (176 / 2), (208 / 2));
		}
	}

	/**
	 * A title at least 143 wide is split at a space. The two halves alternate every 512 ms,
	 * because millis & 1023 is below 512 for half of each 1024 ms cycle.
	 */
	private static void drawTitle(Graphics g) {
		hideLabels = true;
		drawHorizontalBar(g, 8, 4, 159, 22);
		hideLabels = false;

		if (measureText(2, titleText) >= 143) {
			String segment = "";
			int spacePos = titleText.indexOf(" ");
			int savePos;
			// find the last space before which the title still fits
			do {
				savePos = spacePos;
				if ((spacePos = titleText.indexOf(" ", spacePos + 1)) != -1) {
					segment = titleText.substring(0, spacePos);
				}
			} while (measureText(2, segment) <= 143 && spacePos != -1);

			String segment1 = titleText.substring(0, savePos);
			// The second half keeps its leading space.
			String segment2 = titleText.substring(savePos);

			int flashingPeriod = 512;
			if ((System.currentTimeMillis() & ((flashingPeriod * 2) - 1)) < flashingPeriod) {
				drawText(g, segment1, 2, 87, 12 + 4, (1 | 2));
			} else {
				drawText(g, segment2, 2, 87, 12 + 4, (1 | 2));
			}
			statusLevel++;
		} else {
			drawText(g, titleText, 2, 87, 12 + 4, (1 | 2));
		}
	}

}
