public final class TextEditor extends WrappedTextBox {

	private ScrollPane host;

	/** Key code of the previous key event */
	private static int lastKey;

	/** Timestamp in ms of the previous multitap key event */
	private static long lastKeyTime;

	private static boolean longPress;

	/** Flag if touch is being dragged */
	private boolean dragging;
	
	/** Four character sets, each holding the characters of every key */
	private static char[][][] charSets;
	
	/** Key codes, indexed like the character sets */
	private static int[] keyCodes;

	/** Current character index */
	private static int charIndex;
	
	/** Editor maximum size in characters */
	public int maxLength = Integer.MAX_VALUE;

	/** Character index of the caret (character left of the caret) */
	private int caretPos;

	/** Upper case input */
	private boolean upperCase;

	/** Line index of the caret */
	private int caretRow;

	/** Caret anchor horizontal offset on touch location */
	private int anchorPos;
	
	/** Set while moving between lines, keeping the anchor column */
	private boolean scrolled = false;

	/** Horizontal caret offset in pixels */
	private int caretX;

	/** Vertical caret offset relative to the text box top */
	private int caretY;

	/** Font height, used as caret height */
	private int glyphHeight;
	
	/** Caret mode; when false the character popup of the current key is shown */
	private boolean editing;
	
	/** Character popup is shown */
	private boolean popupShown;
	
	/** Start of the current caret blink period */
	private long blinkStart;
	
	/** flag if cursor is currently shown */
	private boolean cursorVisible = false;
	
	/** Horizontal line height */
	private int lineHeight;

	private boolean wrapped = false;
	
	/** Characters of the current key */ 
	private char[] currentChars;
	
	/** Character popup position and width */
	private static int popupX, popupY, popupWidth;
	
	/** Flag if element is to be input masked. */
	private boolean masked = false;
	
	/** Clear text of a masked input */
	private char[] maskBuffer;

	/** Last mode value shown in the toolbar indicator */
	private static int mode = -1;

	private TextEditor(TreeNode parent, int flags, char[] text, int font, boolean masked) {
		super(parent, -1, text, 5);
		// -9999 matches no key code in the sets, so the first key press always starts a new
		// character instead of cycling.
		lastKey = -9999;
		lastKeyTime = 0;
		// The caret starts after the last character, so typing appends to the given text.
		caretPos = text.length;
		upperCase = false;
		
		this.masked = masked;
		
		// For masked input the widget text holds only asterisks and maskBuffer keeps the clear
		// text at the same indices, so both must change in step.
		if (this.masked) {
			// Hide all characters by making all characters an asterik "*"
			this.maskBuffer = text;
			char[] clearText = new char[maskBuffer.length];
			for (int i=clearText.length-1; i>=0; i--) {
				clearText[i] = '*';
			}
			replaceText(clearText, 0);
		}
		
		// The caret must be laid out before setEditing, which reads caretX and caretY.
		layoutCaret(true);

		setEditing(true);
		WidgetPainter.restoreCachedValues(this, WidgetPainter.popupFillKey);
		WidgetPainter.restoreCachedValues(this, WidgetPainter.popupBorderKey);
		WidgetPainter.restoreCachedValues(this, WidgetPainter.popupTextKey);
		WidgetPainter.restoreCachedValues(this, WidgetPainter.shadowKey);
		longPress = false;
		takesPointer = true;
		takesFocus = true;
		
		// Register a repeat timer and start it
		RepeatTimer rpt = new RepeatTimer(this, 1, -1);
		rpt.start();
	}

	/**
	 * Load char sets with local encoding support
	 * @param charSet character set data
	 */
	public static void loadCharSets(String charSet, int charCodes) {

		// Convert local language to Unicode bytes
		byte[] utf8 = Game.toUtf8(charSet, -1);
		// A UTF-8 byte order mark (EF BB BF) at the start of the data is skipped by starting both
		// passes at byte 3.
		int crAndLf = 0;
		if (utf8.length >= 3 && utf8[0] == (byte) 0xEF && utf8[1] == (byte) 0xBB
				&& utf8[2] == (byte) 0xBF) {
			crAndLf = 1;
		}
		int setIndex = 0;
		int i = 0;
		if (crAndLf != 0) {
			i = 3;
		}

		// Count the lines
		int numChars = 0;
		while (i < utf8.length) {
			numChars++;
			byte ch;
			while (i < utf8.length && ((ch = utf8[i++]) != '\n' && ch != '\r'))
				;
			while (i < utf8.length && ((ch = utf8[i++]) == '\n' || ch == '\r'))
				;
		}

		// Create array instances
		charSets = new char[4][numChars][];
		keyCodes = new int[numChars];

		// Copy data
		int numKeys = 0;
		i = 0;
		if (crAndLf != 0) {
			i = 3;
		}
		// A single line may hold at most 100 characters; a longer line overflows charData.
		char[] charData = new char[100];
		while (i < utf8.length) {
			int keyCode = 0, asciiVal, charLen = 0;
			byte ch;
			int neg = 0;
			// Each line starts with a decimal key code, optionally negative, ending at a comma,
			// then a set letter and another comma.
			while ((ch = utf8[i++]) != ',') {
				if (ch == '-')
					neg = 1;
				else
					keyCode = keyCode * 10 + (ch - '0');
			}
			if (neg != 0)
				keyCode = -keyCode;
			// p and P select the lower and upper case sets, h and H the lower and upper case sets
			// used while longPress is set; any other letter reuses the previous set.
			switch (utf8[i++]) {
			case 'P':
				setIndex = 1;
				break;
			case 'h':
				setIndex = 2;
				break;
			case 'H':
				setIndex = 3;
				break;
			case 'p':
				setIndex = 0;
				break;
			}
			i++; // comma
			int kc;
			// Lines for the same key code in different sets share one index, so all four sets are
			// indexed like keyCodes.
			for (kc = 0; kc < numKeys && keyCodes[kc] != keyCode; kc++)
				;
			keyCodes[kc] = keyCode;
			if (kc == numKeys) {
				numKeys++;
			}
			while (i < utf8.length && ((ch = utf8[i++]) != '\n' && ch != '\r')) {
				if (ch == ',')
					continue;
				// A backslash followed by decimal digits gives one character by its numeric value,
				// e.g. \65 gives 'A'.
				if (ch == '\\') {
					asciiVal = 0;
					while (i < utf8.length && (ch = utf8[i]) >= '0' && ch <= '9') {
						asciiVal = asciiVal * 10 + (ch - '0');
						i++;
					}
					charData[charLen++] = (char) asciiVal;
				} else {
					// A negative byte is taken as the lead of a two-byte UTF-8 sequence; its low 5
					// bits and the next byte's low 6 bits form the character, so only characters
					// below 0x800 are decoded.
					charData[charLen++] = (char) (ch < 0 ? ((ch + 256) << 6 & 0x07C0)
							| ((utf8[i++] + 256) & 0x003F) : ch);
				}
			}
			charSets[setIndex][kc] = new char[charLen];
			System.arraycopy(charData, 0, charSets[setIndex][kc], 0, charLen);
			while (i < utf8.length && ((ch = utf8[i]) == '\n' || ch == '\r')) {
				i++;
			}		
		}
	}

	public static char[][][] getCharSets() {
		return charSets;
	}

	public static int[] getKeyCodes() {
		return keyCodes;
	}

	public static void setCharSets(char[][][] charSets, int[] keyCodes) {
		TextEditor.charSets = charSets;
		TextEditor.keyCodes = keyCodes;
	}

	public static PaddedContainer create(char[] text, boolean masked, int flags) {
		TextEditor editor = new TextEditor(WidgetPainter.editorKey, -1, text, 5, masked);
		ScrollPane sp = new ScrollPane(editor, false, true);
		editor.host = sp;
		return new PaddedContainer(sp, 40);
	}

	public final boolean handleKeyEvent(int keyCode, int commandId,
			int keyState) {
		// Events with bit 1 of keyState set are not handled here.
		if ((keyState & 1) != 0)
			return false;
		if (commandId == 10)
			return false;
		// This key code is handled as the case toggle command.
		if (keyCode == 8215)
			commandId = 13;
		// Bit 2 of keyState marks a repeated key. It becomes a press in the h/H set once, after
		// 500 ms since the last clock reset, and only if that set has characters for the key.
		if ((keyState & 2) != 0) {
			int kc;
			for (kc = 0; kc < keyCodes.length
					&& keyCodes[kc] != Game.currentKey; kc++)
				;
			if (kc < keyCodes.length) {
				if (charSets[upperCase ? 3 : 2] != null
						&& charSets[upperCase ? 3 : 2][kc] != null
						&& System.currentTimeMillis() - Game.keyPressMillis > 500
						&& !longPress) {
					longPress = true;
					// Resetting lastKey makes the converted press replace the character left of
					// the caret rather than cycle it.
					lastKey = -9999;
					Game.keyPressMillis = System.currentTimeMillis();
					keyState &= ~2;
				}
			} else
				keyState &= ~2;
		}

		if ((keyState & 2) == 0) {
			char[] text = (char[]) getProp(WidgetPainter.textKey);
			int keyIndex;
			for (keyIndex = 0; keyIndex < keyCodes.length
					&& keyCodes[keyIndex] != keyCode; keyIndex++)
				;
			if (keyIndex < keyCodes.length
					&& charSets[upperCase ? 1 : 0] != null
					&& charSets[upperCase ? 1 : 0][keyIndex] != null
					&& charSets[upperCase ? 1 : 0][keyIndex].length > 0) {
				// A press of the same key within 1000 ms cycles the last character even when the
				// text is at maxLength; a new character is only added below maxLength.
				if ((keyCode == lastKey
						&& Game.keyPressMillis - lastKeyTime <= 1000)
						|| text.length < maxLength) {

					// editing this character for a key
					int charSet = upperCase ? 1 : 0;
					if (longPress)
						charSet += 2;
					
					if (keyCode == lastKey
							&& Game.keyPressMillis - lastKeyTime <= 1000) {					

						// Cycling wraps around, e.g. with three characters the index runs 0, 1, 2,
						// 0.
						charIndex = (charIndex + 1) % currentChars.length;
						text[caretPos - 1] = currentChars[charIndex];
						if (masked) maskBuffer[caretPos-1] = currentChars[charIndex];
						
					} else {
						
						// Entering new character at the caret
						
						// fill all characters with asterik before entering new character
						if (masked) fillMask(text);
						
						charIndex = 0;
						String s = String.valueOf(text);
						currentChars = charSets[charSet][keyIndex];
						// In the repeat mode the character left of the caret is replaced; at caret
						// 0 the index is -1 and the exception is ignored.
						if (longPress) {
							try {
								text[caretPos - 1] = currentChars[charIndex];
								if (masked) maskBuffer[caretPos-1] = currentChars[charIndex];
							} catch (Exception ce) {
							}
						} else {
							// New characters are inserted at the caret, and maskBuffer gets the
							// same insertion so the indices stay aligned.
							text = (s.substring(0, caretPos)
									+ currentChars[charIndex] + s
									.substring(caretPos)).toCharArray();
							if (masked) {
								s = String.valueOf(maskBuffer);
								maskBuffer = (s.substring(0, caretPos)
										+ currentChars[charIndex] + 
										s.substring(caretPos)).toCharArray();
							}
							caretPos++;
						}						
						longPress = false;
					}
					
					// The widget text is set before the caret is laid out, because layoutCaret
					// reads the line metrics from it.
					replaceText(text, caretPos-1);
					
					placeCaretForward(true);
					
				} else {
					// The ignored key must not cycle the next press, so lastKey is set to a value
					// matching no key.
					keyCode = -9999;
				}
				lastKeyTime = Game.keyPressMillis;
				repaintPopup();
				
				// An ignored key or a key with a single character keeps the caret; otherwise the
				// character popup shows the choices.
				setEditing(keyCode == -9999 || currentChars.length == 1);
				scrolled = false;
				
			} else {
				// Commands
				switch (commandId) {
				case 1: // up
					if (editing) {
						if (!scrolled) {
							anchorPos = caretX;
							scrolled = true;
						}
						int[] metrics = (int[]) getProp(WidgetPainter.metricsKey);
						// Up and down wrap between the first and last line; metrics[0] holds the
						// line count.
						if (caretRow == 0) {
							caretRow = metrics[0] - 1;
						} else {
							caretRow--;
						}
						placeCaretBackward(false);
					} else {
						setEditing(true);
						scrolled = false;
					}
					break;
				case 2: // right
					if (editing) {
						// Right at the end wraps to position 0, and left at 0 wraps to the end.
						if (caretPos != text.length) {
							caretPos++;
						} else
							caretPos = 0;

						placeCaretForward(true);
					} else
						setEditing(true);
					scrolled = false;
					break;
				case 3: // down
					if (editing) {
						if (!scrolled) {
							anchorPos = caretX;
							scrolled = true;
						}
						int[] metrics = (int[]) getProp(WidgetPainter.metricsKey);
						if (caretRow == metrics[0] - 1) {
							caretRow = 0;
						} else {
							caretRow++;
						}
						placeCaretForward(false);
					} else {
						setEditing(true);
						scrolled = false;
					}
					break;
				case 4: // left
					if (editing) {
						if (caretPos != 0) {
							caretPos--;
						} else
							caretPos = text.length;

						placeCaretBackward(true);
					} else
						setEditing(true);
					scrolled = false;
					break;
				case 11:
				case 14: // delete the character left of the caret
					if (caretPos > 0) {
						
						String s = String.valueOf(text);
						text = (s.substring(0, caretPos - 1) + s
								.substring(caretPos)).toCharArray();
						
						if (masked) {
							// remove character from mask
							s = String.valueOf(maskBuffer);
							maskBuffer = (s.substring(0, caretPos - 1) + s
									.substring(caretPos)).toCharArray();
						}
						
						caretPos--;
						replaceText(text, caretPos);
						setEditing(true);
						placeCaretBackward(true);
					}
					break;
				case 13: // toggle case
					upperCase = !upperCase;
					setMode(-1);
					setEditing(true);
					break;
				default:
					scrolled = false;
				}
			}
			lastKey = keyCode;
		}
		return true;
	}

	public final boolean onKeyRelease(int keyCode, int commandId, int keyState) {
		// Reset character sequencing
		if (currentChars != null && currentChars.length == 1) {
			lastKey = -9999;
		}
		return false;
	}

	/**
	 * The view scrolls up so the caret line stays visible after it moved to an earlier line.
	 */
	private void placeCaretBackward(boolean toCaret) {
		int topOffset = caretY;
		layoutCaret(toCaret);
		if (caretY > topOffset) {
			host.scrollTo(host.content.getLeft(), host.viewHeight
					- caretY - lineHeight, true);
		} else if (caretY < -getTop()) {
			host.scrollByDirection(-1);
		}
	}

	/**
	 * The view scrolls down so the caret line stays visible after it moved to a later line.
	 */
	private void placeCaretForward(boolean toCaret) {
		int topOffset = caretY;
		layoutCaret(toCaret);
		if (caretY < topOffset) {
			host.scrollTo(host.content.getLeft(), caretY, true);
		} else if (caretY + lineHeight > host.viewHeight - getTop()) {
			host.scrollByDirection(1);
		}
	}

	/**
	 * Pointer pressed on touch event.
	 */
	public final boolean onPointerPressed(int x, int y, boolean result) {
		dragging = false;
		return false;
	}

	/**
	 * Pointer being dragged.
	 */
	public final boolean onPointerDragged(int x, int y, int offsetX,
			int offsetY, boolean inside) {
		dragging = true;
		return false;
	}

	/**
	 * Pointer released event.
	 */
	public final boolean onPointerReleased(int x, int y, int offsetX,
			int offsetY, boolean inside) {
		if (!dragging) {
			// Edit at the new location
			anchorPos = x - absBounds[0];
			caretRow = Game.min((y - absBounds[1]) / lineHeight,
					((int[]) getProp(WidgetPainter.metricsKey))[0] - 1);
			layoutCaret(false);
		}
		return false;
	}

	/**
	 * Called periodically: closes the character popup 1000 ms after the last key and blinks the
	 * caret, visible in the first 500 ms of each second.
	 */
	public final void onTimer() {

		// Leave the character popup after a second and blink the caret
		if (!editing && System.currentTimeMillis() - lastKeyTime > 1000) {
			setEditing(true);
		}
		if (editing) {
			long duration = System.currentTimeMillis() - blinkStart;
			if (duration > 1000) {
				// The period start advances by whole seconds so the blink phase does not drift.
				blinkStart += 1000;
				duration %= 1000;
			}
			boolean showCursor = cursorVisible;
			cursorVisible = duration < 500;
			if (showCursor != cursorVisible) {
				repaintCursor();
			}
		}
	}

	/**
	 * With toCaret the line holding caretPos is found; otherwise caretPos is chosen on line caretRow
	 * nearest anchorPos.
	 */
	private void layoutCaret(boolean toCaret) {

		repaintCursor();

		char[] text = (char[]) getProp(WidgetPainter.textKey);
		int[] metrics = (int[]) getProp(WidgetPainter.metricsKey);
		int fontIndex = metrics[13];
		glyphHeight = Game.fontHeight(fontIndex);
		lineHeight = glyphHeight + metrics[15];
		// Empty layout: the caret is reset to the origin.
		if (metrics[0] == 0) {
			caretPos = 0;
			caretRow = 0;
			caretX = 0;
			caretY = 0;
			repaintCursor();
			return;
		}
		// Line entries start at 17 + metrics[3], each with the line start
		// in the upper 16 bits
		int j = 17 + metrics[3];

		if (toCaret) { // Find the line holding the caret
			caretRow = 0;

		} else { // Start at the selected line
			j += caretRow;
		}

		for (boolean found = false; !found; j++) {
			// Each line entry packs the start index in the upper 16 bits and the length in the
			// lower 15 bits.
			int newStartIndex = metrics[j] >>> 16;
			int newLastIndex = metrics[j] & 0xFFFF;
			if (newLastIndex >>> 15 == 1)
				newLastIndex &= 0x7FFF;
			// A space after the line end counts as part of the line, so the caret may sit after
			// it.
			if (text.length > newStartIndex + newLastIndex
					&& text[newStartIndex + newLastIndex] == ' ') {
				newLastIndex++;
			}
			int newCursorPos;
			if (toCaret) {
				if (newStartIndex + newLastIndex < caretPos) {
					caretRow++;
					continue;
				}
				// caret is on this line
				newCursorPos = Game.charsWidth(fontIndex, text,
						newStartIndex, caretPos - newStartIndex);
				if (newCursorPos < 0)
					newCursorPos = 0;
				caretX = newCursorPos;
			} else { // find the character boundary nearest to the anchor
				newCursorPos = -Game.charPadding[fontIndex];
				int oldOldCursorPos = newCursorPos, indexOff = 0;
				for (;;) {
					if (newLastIndex <= indexOff)
						break;
					newCursorPos += Game.charWidth(fontIndex,
							text[newStartIndex + indexOff], true);
					if (newCursorPos >= anchorPos)
						break;
					indexOff++;
					oldOldCursorPos = newCursorPos;
				}
				// Indices refer to the line start; the first character of a wrapped line puts the
				// caret after it.
				if (indexOff == 0 && newStartIndex != 0
						&& text[newStartIndex - 1] != '\r') {
					// Anchor on the first character of a wrapped line
					caretX = newCursorPos;
					caretPos = newStartIndex + indexOff + 1;
				} else if (oldOldCursorPos == newCursorPos) {
					// anchor beyond the last character of the line
					caretX = newCursorPos;
					caretPos = newStartIndex + indexOff;
				} else {
					// The caret goes to whichever edge of the character is nearer the anchor.
					if (newCursorPos - anchorPos < anchorPos
							- oldOldCursorPos) {
						// the anchor is nearer the right edge of the character
						caretX = newCursorPos;
						caretPos = newStartIndex + indexOff + 1;
					} else {
						caretX = oldOldCursorPos;
						caretPos = newStartIndex + indexOff;
					}
				}
				if (caretX < 0) {
					// Clamp to the line start
					caretX = 0;
					caretPos = newStartIndex;
				}
			}
			caretY = caretRow * lineHeight;
			found = true;
		}
		repaintCursor();
	}

	private void setEditing(boolean editing) {
		repaintCursor();
		this.editing = editing;
		if (editing) {
			blinkStart = System.currentTimeMillis();
		}
		
		// The popup is shown exactly while the caret mode is off.
		popupShown = !editing;
		if (popupShown) {
			int fontIndex = getIntProp(WidgetPainter.fontKey);
			int extraOnTheLeft = Game.charPadding[fontIndex];

			int maskedCharPosLeft = Game.charWidth(fontIndex,
					currentChars[charIndex], true)
					+ extraOnTheLeft;

			popupWidth = Game.charsWidth(fontIndex, currentChars, 0,
					currentChars.length) + (extraOnTheLeft << 1);
			popupX = caretX - maskedCharPosLeft + (extraOnTheLeft << 1);
			popupY = caretY - lineHeight;
			// With no room above the caret line the popup goes below it.
			if (popupY < 0) {
				popupY += lineHeight << 1;
			}
			// The popup is shifted left to stay inside the widget width.
			if (popupX + popupWidth > absBounds[2]) { // Too Right
				popupX = absBounds[2] - popupWidth;
			}
		}
		repaintPopup();
		
		// Leaving the popup hides the last typed character of a masked input again.
		if (editing && masked) {
			fillMask((char[])getProp(WidgetPainter.textKey));
		}
	}

	public final int getCaretX() {
		return caretX;
	}

	public final int getCaretY() {
		if (upperCase) {
			return caretY;
		} else {
			return caretY + (glyphHeight >> 1);
		}
	}

	public final int getCaretHeight() {
		if (!editing || !cursorVisible)
			return 0;
		if (upperCase) {
			return glyphHeight;
		} else {
			return glyphHeight + 1 >> 1;
		}
	}

	public static int getPopupX() {
		return popupX;
	}

	public static int getPopupY() {
		return popupY;
	}

	public final int getPopupWidth() {
		if (!popupShown)
			return 0;
		return popupWidth;
	}

	public final int getPopupHeight() {
		if (!popupShown)
			return 0;
		return lineHeight;
	}

	public final char[] getPopupChars() {
		return currentChars;
	}

	public static int getCharIndex() {
		return charIndex;
	}

	public final boolean setSize(int w, int h) {
		boolean resize;
		if (resize = super.setSize(w, h))
			refresh();
		return resize;
	}
	
	/**
	 * Returns the current text.
	 * @return the current text
	 */
	public final char[] getText() {
		
		if (masked) return maskBuffer;
		
		return (char[])getProp(WidgetPainter.textKey);
		
	}
	
	/**
	 * Fill the entire mask with asterik "*".
	 */	
	private void fillMask(char[] text) {
				
		if (masked) {
			for (int n = text.length-1; n>=0; n--) {
				text[n] = '*';
			}
			replaceText(text, 0);
		}		
	}
	
	/**
	 * Sets the text with the caret at position co and repaints the changed lines.
	 */
	private void replaceText(char[] newText, int co) {
		
		int[] oldMetrics = (int[]) getProp(WidgetPainter.metricsKey);
				
		// textDiffCount is the length change; a line whose start moved by exactly that amount is
		// only shifted and is not counted.
		int textDiffCount = newText.length - ((char[]) getProp(WidgetPainter.textKey)).length;
		setText (newText, co, false, true);
		
		int[] metrics = (int[]) getProp(WidgetPainter.metricsKey);
		int oldOi = 17 + oldMetrics[3];
		
		int changedLines = 0;
		int ti = 0; // first line to repaint
		for (; oldOi < oldMetrics.length && oldOi < metrics.length; oldOi++) {
			int newStartIndex = oldMetrics[oldOi] >>> 16;
			int oldStartIndex = metrics[oldOi] >>> 16;
			if (changedLines == 0) {
				if (newStartIndex == oldStartIndex) {
					ti++;
					continue;
				}
				ti--;
				changedLines = 1;
				if (newStartIndex == oldStartIndex - textDiffCount)
					continue;
			} else if (newStartIndex == oldStartIndex - textDiffCount) {
				// the remaining lines are only shifted
				oldOi = oldMetrics.length;
				continue;
			}
			changedLines++;
		}
		if (changedLines == 0) { // No differences were detected so refresh the current
						// line
			ti = caretRow;
			changedLines = 1;
		}
		// A changed line count also changes the size, so the host is laid out again.
		if (oldMetrics.length != metrics.length) {
			host.layoutChildren(false);
			changedLines++;
		}

		refreshRegion(absBounds[0], absBounds[1] + ti * lineHeight, getWidth2(),
				changedLines * lineHeight);
	}	

	private void repaintCursor() {
		refreshRegion(absBounds[0] + caretX, absBounds[1] + caretY, 1, glyphHeight);
	}
	
	private void repaintPopup() {	
		refreshRegion(absBounds[0] + popupX, absBounds[1] + popupY, popupWidth, lineHeight);
	}

	/**
	 * Sets the current persisted mode of SlotPanel or previously persisted mode
	 * with value -1.
	 * 
	 * @param modex the current mode of SlotPanel or -1 for the previously persisted mode
	 */
	public final void setMode(int modex) {
		// -1 reuses the stored mode, e.g. after a case toggle.
		if (modex == -1) {
			modex = mode;
		} else {
			mode = modex;
		}
		Widget2 w = this.parent;
		// The indicator lives in the toolbar of the nearest enclosing frame or dialog.
		while (w != null && !(w instanceof TextScreen) && !(w instanceof CharPickerScreen)) {
			w = w.parent;
		}
		SlotPanel tb;
		Widget2 z;
		if (w != null && (z = (tb = (SlotPanel) w).headSlot) != null && z instanceof ToolbarLayout) {
			w = new TextFieldItem((upperCase ? "  ABC" : "  abc").toCharArray());
			w.setIntProp(WidgetPainter.colorKey, modex);
			((ToolbarLayout) z).setLeftChild(w);
			w = new TextFieldItem((upperCase ? "ABC  " : "abc  ").toCharArray());
			w.setIntProp(WidgetPainter.colorKey, 0);
			w.takesPointer = false;
			w.takesFocus = false;
			((ToolbarLayout) z).setRightChild(w);
		}
	}
}
