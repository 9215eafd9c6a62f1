/*
 * Draws widgets on a MIDP Graphics surface from style properties looked up by TreeNode keys, and
 * keeps a static cache of per-class style values. The static fields build two families of keys:
 * widget-class keys hung under rootKey, and property keys read through getChildAt(status), so each
 * widget state can carry its own value. storeInteger fills cacheTable, and restoreCachedValues
 * copies the nearest cached value along a widget's store chain into the widget. paintWidget
 * dispatches on the widget's type and, for most types, draws background, then type-specific
 * content, then border, so the outline lands on top. The static animation factories drive the
 * topKey and textScrollKey properties that the painters later read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WidgetPainter {
  /**
   * Root of the widget-class keys; the class keys below are created as its children (buttonKey
   * under labelKey), giving restoreCachedValues a parent chain to walk.
   */
  public static final TreeNode rootKey = new TreeNode();

  public static final TreeNode spacerKey = new TreeNode(rootKey);

  public static final TreeNode scrollBarKey = new TreeNode(rootKey);

  public static final TreeNode scrollPaneKey = new TreeNode(rootKey);

  // Keys without a field are still created, so that every later key gets the same number from the
  // hash counter.
  static {
    new TreeNode(rootKey);
    new TreeNode(rootKey);
  }

  public static final TreeNode tabPanelKey = new TreeNode(rootKey);

  static {
    new TreeNode(rootKey);
  }

  public static final TreeNode labelKey = new TreeNode(rootKey);

  /**
   * Created under labelKey rather than rootKey, so a widget whose store is buttonKey falls back to
   * values cached for labelKey when buttonKey has none.
   */
  public static final TreeNode buttonKey = new TreeNode(labelKey);

  static {
    new TreeNode(labelKey);
  }

  public static final TreeNode choiceItemKey = new TreeNode(rootKey);

  // The style class of screens (SlotPanel, PageScreen).
  public static final TreeNode panelKey = new TreeNode(rootKey);

  public static final TreeNode listKey = new TreeNode(rootKey);

  public static final TreeNode textBoxKey = new TreeNode(rootKey);

  public static final TreeNode editorKey = new TreeNode(rootKey);

  public static final TreeNode gridKey = new TreeNode(rootKey);

  public static final TreeNode popupKey = new TreeNode(rootKey);

  /**
   * From here on the keys name properties rather than widget classes; those built with no parent
   * are looked up directly or through their own indexed children.
   */
  public static final TreeNode leftKey = new TreeNode();

  public static final TreeNode topKey = new TreeNode();

  public static final TreeNode widthKey = new TreeNode();

  public static final TreeNode heightKey = new TreeNode();

  public static final TreeNode fillKey = new TreeNode();

  /**
   * Built as child 0 of fillKey, so it is the key paintBackground reaches with
   * fillKey.getChildAt(0).
   */
  public static final TreeNode disabledFillKey = new TreeNode(fillKey, 0);

  public static final TreeNode focusedFillKey = new TreeNode(fillKey, 1);

  static {
    new TreeNode(fillKey, 2);
  }

  public static final TreeNode gradientKey = new TreeNode();

  static {
    new TreeNode(gradientKey, 0);
    new TreeNode(gradientKey, 1);
    new TreeNode(gradientKey, 2);
  }

  public static final TreeNode tileKey = new TreeNode();

  static {
    new TreeNode(tileKey, 0);
    new TreeNode(tileKey, 1);
    new TreeNode(tileKey, 2);
  }

  public static final TreeNode frameKey = new TreeNode();

  static {
    new TreeNode(frameKey, 0);
  }

  /**
   * Child 1 of frameKey; indices 0 and 2 are created in the surrounding static blocks without
   * fields.
   */
  public static final TreeNode focusedFrameKey = new TreeNode(frameKey, 1);

  static {
    new TreeNode(frameKey, 2);
  }

  public static final TreeNode centerKey = new TreeNode();

  static {
    new TreeNode(centerKey, 0);
    new TreeNode(centerKey, 1);
    new TreeNode(centerKey, 2);
  }

  public static final TreeNode outlineKey = new TreeNode();

  static {
    new TreeNode(outlineKey, 0);
  }

  public static final TreeNode focusedOutlineKey = new TreeNode(outlineKey, 1);

  static {
    new TreeNode(outlineKey, 2);
  }

  public static final TreeNode textKey = new TreeNode();

  public static final TreeNode metricsKey = new TreeNode();

  public static final TreeNode fontKey = new TreeNode();

  public static final TreeNode alignKey = new TreeNode();

  public static final TreeNode colorKey = new TreeNode();

  /**
   * The three children of colorKey are built at indices 0, 1 and 2, matching the status values
   * paintWidget passes to getChildAt.
   */
  public static final TreeNode disabledColorKey = new TreeNode(colorKey, 0);

  public static final TreeNode focusedColorKey = new TreeNode(colorKey, 1);

  public static final TreeNode selectedColorKey = new TreeNode(colorKey, 2);

  public static final TreeNode barFillKey = new TreeNode();

  public static final TreeNode imageKey = new TreeNode();

  static {
    new TreeNode(imageKey, 0);
    new TreeNode(imageKey, 1);
    new TreeNode(imageKey, 2);
  }

  public static final TreeNode hBarImageKey = new TreeNode();

  static {
    new TreeNode(hBarImageKey, 0);
    new TreeNode(hBarImageKey, 1);
    new TreeNode(hBarImageKey, 2);
  }

  public static final TreeNode vBarImageKey = new TreeNode();

  static {
    new TreeNode(vBarImageKey, 0);
    new TreeNode(vBarImageKey, 1);
    new TreeNode(vBarImageKey, 2);
  }

  public static final TreeNode overlayKey = new TreeNode();

  static {
    new TreeNode(overlayKey, 0);
    new TreeNode(overlayKey, 1);
    new TreeNode(overlayKey, 2);
  }

  private static TreeNode stateKeyHolder = new TreeNode();

  static {
    new TreeNode(stateKeyHolder, 0);
    new TreeNode(stateKeyHolder, 1);
    new TreeNode(stateKeyHolder, 2);
  }

  public static final TreeNode popupFillKey = new TreeNode();

  public static final TreeNode popupBorderKey = new TreeNode();

  public static final TreeNode popupTextKey = new TreeNode();

  public static final TreeNode caretKey = new TreeNode();

  public static final TreeNode shadowKey = new TreeNode();

  public static final TreeNode cursorKey = new TreeNode();

  /**
   * Holds the horizontal text offset that createTextScrollAnimation animates and that paintWidget
   * subtracts from or adds to the text position when text is wider than its box.
   */
  private static TreeNode textScrollKey = new TreeNode();

  /**
   * Two-level cache: the outer table maps a widget-class key to an inner table, and the inner
   * table maps a property key to its stored value.
   */
  private static Object[] cacheTable = TreeNode.createTable();

  /**
   * Returns the single painter kept in Navigator; callers share it instead of creating their own.
   */
  public static WidgetPainter getInstance() {
    return Navigator.painter;
  }

  /**
   * Records value under stateKey (a property key) inside the inner table for key (a class key),
   * creating that inner table on first use, so later restoreCachedValues calls for widgets of that
   * class find it.
   */
  public static void storeInteger(TreeNode key, TreeNode stateKey, int value) {
    Integer integer = new Integer(value);
    TreeNode childKey = stateKey;
    TreeNode store = key;
    Object[] table;
    if ((table = (Object[]) TreeNode.lookup(cacheTable, store)) == null) {
      table = TreeNode.createTable();
      TreeNode.store(cacheTable, store, table);
    }
    TreeNode.store(table, childKey, integer);
  }

  /**
   * Walks from widget.store up through getParent and applies the first cached value found for key,
   * so the nearest class wins: a button with a buttonKey entry never sees the labelKey entry. It
   * then recurses into every child of key, so passing colorKey also restores its per-status
   * children.
   */
  public static void restoreCachedValues(Widget2 widget, TreeNode key) {
    for (TreeNode current = widget.store; current != null; current = current.getParent()) {
      Object[] value;
      Object value2;
      if ((value = (Object[]) TreeNode.lookup(cacheTable, current)) != null && (value2 = TreeNode.lookup(value, key)) != null) {
        widget.setPropInternal(key, value2, false, false);
        // Stops at the nearest match; without the break, more distant classes would overwrite the
        // nearer value.
        break;
      }
    }
    for (TreeNode child = key.getFirstChild(); child != null; child = child.getNextSibling()) {
      restoreCachedValues(widget, child);
    }
  }

  public void paintWidget(Graphics graphics, Widget2 widget) {
    // Saves the clip before any pushClip/popClip pairs below, so nested clipping starts from a
    // known state.
    Navigator.saveClip();
    int status = widget.getStatus();
    // Text fields and image strips go to the final else branch; every other recognised type is
    // handled by the chain of instanceof tests below, and unmatched types draw nothing.
    if (!(widget instanceof TextFieldItem) && !(widget instanceof ImageStrip)) {
      if (widget instanceof WrappedTextBox) {
        paintBackground(graphics, widget, status);
        char[] text;
        int[] metrics;
        int color;
        // A colour counts as present only when its top byte is non-zero; a value with a zero top
        // byte means no text is drawn at all.
        if (((color = widget.getIntProp(colorKey.getChildAt(status))) & 0xFF000000) != 0) {
          if ((text = (char[]) widget.getProp(textKey.getChildAt(status))) != null) {
            metrics = (int[]) widget.getProp(metricsKey.getChildAt(status));
            int alignment;
            int anchor = 0;
            // The low two bits of the alignment choose the anchor passed to drawTextLayout: 1
            // gives 0, 2 gives 2, anything else gives 1.
            switch ((alignment = widget.getIntProp(alignKey.getChildAt(status))) & 0x3) {
            case 1:
              anchor = 0;
              break;
            case 2:
              anchor = 2;
              break;
            default:
              anchor = 1;
              break;
            }
            int y;
            int[] absBounds = widget.absBounds;
            // Bits 0xC place the block vertically: 4 keeps the top edge, 8 pushes it to the
            // bottom, anything else centres it. For example, height 40 with metrics[7] of 16
            // centres at top + 12.
            switch (alignment & 0xC) {
            case 4:
              y = absBounds[1];
              break;
            case 8:
              y = absBounds[1] + (widget.getHeight2() - metrics[7]);
              break;
            default:
              y = absBounds[1] + (widget.getHeight2() - metrics[7]) / 2;
              break;
            }
            Game.setFontColor(metrics[13], color);
            Game.drawTextLayout(absBounds[0], y, 16711935, anchor | 0, text, metrics);
          }
        }
        if (widget instanceof TextEditor) {
          TextEditor editor = (TextEditor) widget;
          int status2 = status;
          TextEditor editor2 = editor;
          Graphics graphics2 = graphics;
          int cursorHeight;
          // A caret height of zero or less draws no caret.
          if ((cursorHeight = editor2.getCaretHeight()) > 0) {
            int color2;
            if (((color2 = editor2.getIntProp(cursorKey.getChildAt(status2))) & 0xFF000000) != 0) {
              int[] absBounds = editor2.absBounds;
              graphics2.setColor(0xFF000000 | color2);
              int x = absBounds[0] + editor2.getCaretX();
              int y = absBounds[1] + editor2.getCaretY();
              // The caret is a one-pixel vertical line; y + cursorHeight - 1 makes its length
              // exactly cursorHeight pixels.
              graphics2.drawLine(x, y, x, y + cursorHeight - 1);
            }
          }
          TextEditor editor3 = (TextEditor) widget;
          int status3 = status;
          TextEditor editor4 = editor3;
          Graphics graphics3 = graphics;
          int popupWidth = editor4.getPopupWidth();
          int popupHeight = editor4.getPopupHeight();
          // The popup is painted only when both sides are positive, and its fill, border and text
          // each depend on their own colour property, so any of them can be switched off alone.
          if (popupWidth > 0 && popupHeight > 0) {
            int y;
            int x;
            int[] absBounds;
            x = (absBounds = editor4.absBounds)[0] + TextEditor.getPopupX();
            y = absBounds[1] + TextEditor.getPopupY();
            int color2;
            if (((color2 = editor4.getIntProp(popupFillKey.getChildAt(status3))) & 0xFF000000) != 0) {
              graphics3.setColor(0xFF000000 | color2);
              graphics3.fillRect(x, y, popupWidth, popupHeight);
            }
            int fontIndex = editor4.getIntProp(fontKey.getChildAt(status3));
            int padding = Game.charPadding[fontIndex];
            char[] chars = editor4.getPopupChars();
            if (((color2 = editor4.getIntProp(popupBorderKey.getChildAt(status3))) & 0xFF000000) != 0) {
              graphics3.setColor(0xFF000000 | color2);
              graphics3.drawRect(x, y, popupWidth - 1, popupHeight - 1);
              int charIndex;
              int fillWidth;
              // The current character's cell is filled in the border colour before the text is
              // drawn, so the text lands on the highlight. With padding 2, 6-pixel characters and
              // index 1, the cell starts at x + 6 + 2 and is 8 wide.
              fillWidth = Game.charWidth(fontIndex, chars[charIndex = TextEditor.getCharIndex()], true) + padding;
              graphics3.fillRect(x + Game.charsWidth(fontIndex, chars, 0, charIndex) + padding, y, fillWidth, popupHeight);
            }
            if (((color2 = editor4.getIntProp(popupTextKey.getChildAt(status3))) & 0xFF000000) != 0) {
              Game.setFontColor(fontIndex, color2);
              Game.drawChars(fontIndex, chars, 0, chars.length, x + padding, y);
            }
          }
        }
        // The border is drawn after the text and popup so the outline stays on top.
        paintBorder(graphics, widget, status);
      } else if (widget instanceof WidgetGroup) {
        paintBackground(graphics, widget, status);
        if (widget instanceof ToolbarLayout) {
          int status4 = status;
          Widget2 w2 = widget;
          Graphics graphics4 = graphics;
          Image image;
          if ((image = (Image) w2.getProp(hBarImageKey.getChildAt(status4))) != null) {
            int[] absBounds2 = w2.absBounds;
            // The horizontal bar image spans the full widget width and is centred vertically;
            // drawHorizontalTiles keeps its end caps fixed and tiles the middle.
            drawHorizontalTiles(graphics4, image, absBounds2[0], absBounds2[1] + (absBounds2[3] - image.getHeight()) / 2, absBounds2[2]);
          }
        }
        if (widget instanceof ScrollableRow) {
          int status5 = status;
          Widget2 w3 = widget;
          Graphics graphics5 = graphics;
          Image image2;
          if ((image2 = (Image) w3.getProp(overlayKey.getChildAt(status5))) != null) {
            int[] absBounds3 = w3.absBounds;
            // The overlay is tiled across the full width but only one image height tall, centred
            // vertically in the widget.
            Game.tileImage(graphics5, image2, absBounds3[0], absBounds3[1] + (absBounds3[3] - image2.getHeight()) / 2, absBounds3[2], image2.getHeight());
          }
        }
        paintBorder(graphics, widget, status);
      } else if (widget instanceof LayoutConstraints) {
        paintBackground(graphics, widget, status);
      } else if (widget instanceof ScrollIndicator) {
        // A scroll indicator with nothing to show is painted in status 0 style instead of its real
        // status.
        if (((ScrollIndicator) widget).getIndicatorSize() == 0) {
          status = 0;
        }
        paintBackground(graphics, widget, status);
        paintBar(graphics, (ScrollIndicator) widget, status);
      } else if (widget instanceof IconButton) {
        paintBackground(graphics, widget, status);
        paintContent(graphics, (IconButton) widget, status);
        paintBorder(graphics, widget, status);
      } else if (widget instanceof DualImageItem) {
        paintBackground(graphics, widget, status);
        paintBorder(graphics, widget, status);
      }
    } else {
      // A text item inside a ChoiceItem takes its parent's status, so the text changes look
      // together with the choice.
      if (widget.parent instanceof ChoiceItem) {
        status = widget.parent.getStatus();
      }
      paintBackground(graphics, widget, status);
      TextFieldItem item = (TextFieldItem) widget;
      int status7 = status;
      TextFieldItem item2 = item;
      Graphics graphics6 = graphics;
      Image image3;
      if ((image3 = (Image) item2.getProp(imageKey.getChildAt(status7))) != null) {
        int x;
        int y;
        int width;
        int height;
        int[] absBounds4 = item2.absBounds;
        x = absBounds4[0];
        y = absBounds4[1];
        width = absBounds4[2];
        height = absBounds4[3];
        int hPadding2 = item2.getHPadding();
        int vPadding2 = item2.getVPadding();
        boolean shifted2;
        // Positive padding shrinks the content box on both sides and clips to it; the matching
        // popClip below runs only when this push happened.
        if ((shifted2 = (hPadding2 > 0 || vPadding2 > 0)) != false) {
          x = x + hPadding2;
          y = y + vPadding2;
          width = width - hPadding2 * 2;
          height = height - vPadding2 * 2;
          Navigator.pushClip(graphics6, x, y, width, height);
        }
        // Anchor 20 is TOP|LEFT, so the centring offsets are computed here rather than left to the
        // anchor.
        graphics6.drawImage(image3, x + (width - image3.getWidth()) / 2, y + (height - image3.getHeight()) / 2, 20);
        if (shifted2) {
          Navigator.popClip(graphics6);
        }
      }
      TextFieldItem item3 = (TextFieldItem) widget;
      int status8 = status;
      TextFieldItem item4 = item3;
      Graphics graphics7 = graphics;
      TextFieldItem el = (TextFieldItem) item4;
      ImageStrip list = null;
      // An ImageStrip is treated as a text item that also draws a row of icons beside the text.
      if (item4 instanceof ImageStrip) {
        list = (ImageStrip) item4;
      }
      char[] text2;
      int color3;
      if ((text2 = (char[]) el.getProp(textKey.getChildAt(status8))) != null) {
        int x2;
        int y2;
        int width2;
        int height2;
        int[] absBounds5;
        int font2;
        int alignment2;
        int textWidth;
        int charHeight;
        if (((color3 = el.getIntProp(colorKey.getChildAt(status8))) & 0xFF000000) != 0) {
          absBounds5 = el.absBounds;
          font2 = el.getIntProp(fontKey.getChildAt(status8));
          alignment2 = el.getIntProp(alignKey.getChildAt(status8));
          textWidth = Game.charsWidth(font2, text2, 0, text2.length);
          charHeight = Game.fontHeight(font2) + Game.lineSpacing(font2);
          x2 = absBounds5[0];
          y2 = absBounds5[1];
          width2 = absBounds5[2];
          height2 = absBounds5[3];
          boolean shifted3;
          int paddingLeft = el.getHPadding();
          int paddingTop = el.getVPadding();
          if ((shifted3 = (paddingLeft > 0 || paddingTop > 0)) != false) {
            x2 = x2 + paddingLeft;
            y2 = y2 + paddingTop;
            width2 = width2 - paddingLeft * 2;
            height2 = height2 - paddingTop * 2;
            Navigator.pushClip(graphics7, x2, y2, width2, height2);
          }
          if (list != null) {
            // The gap is reserved for the icons: either the text keeps the left part and icons
            // start after it plus the scaled spacing, or the text moves right by the gap and icons
            // start at the left edge.
            width2 -= el.gap;
            int iconX = x2;
            if (list.imagesAtEnd) {
              iconX += width2 + Widget2.scaleUnits(list.spacing, 1);
            } else {
              x2 += el.gap;
            }
            for (int i = 0; i < list.images.length; ++i) {
              if (list.images[i] != null) {
                // Subtraction binds tighter than the shift, so this is (height2 - image height) /
                // 2, centring each icon vertically.
                graphics7.drawImage(list.images[i], iconX, y2 + (height2 - list.images[i].getHeight() >> 1), 20);
                // Only non-null icons advance iconX, so missing entries leave no hole in the row.
                iconX += list.images[i].getWidth();
              }
            }
            // The padding clip is replaced by a clip for the text area alone, so the text cannot
            // run over the icons; shifted3 is forced true so this new clip is popped after the
            // text.
            if (shifted3) {
              Navigator.popClip(graphics7);
            }
            shifted3 = true;
            Navigator.pushClip(graphics7, x2, y2, width2, height2);
          }
          int textX = x2;
          int textY = y2;
          // Text that fits is aligned by the low two bits: 1 keeps it left, 2 right, anything else
          // centres it.
          if (textWidth <= width2) {
            switch (alignment2 & 0x3) {
            case 1:
              break;
            case 2:
              textX += width2 - textWidth;
              break;
            default:
              textX += (width2 - textWidth) / 2;
              break;
            }
          } else {
            // Text wider than the box is shifted by the animated scroll offset.
            int delta = el.getIntProp(textScrollKey.getChildAt(status8));
            // Right-aligned overflow starts flush right and moves right by delta; other alignments
            // start at the left edge and move left. With box 50 and text 80, right-aligned text
            // starts at x2 - 30 and reaches x2 when delta is 30.
            switch (alignment2 & 0x3) {
            case 2:
              textX += width2 - textWidth;
              textX += delta;
              break;
            default:
              textX -= delta;
              break;
            }
          }
          switch (alignment2 & 0xC) {
          case 4:
            break;
          case 8:
            textY += height2 - charHeight;
            break;
          default:
            // Adding 1 rounds the centring offset up: height 21 with line height 14 gives 4 rather
            // than 3.
            textY += (height2 - charHeight + 1) / 2;
            break;
          }
          Game.setFontColor(font2, color3);
          Game.drawChars(font2, text2, 0, text2.length, textX, textY);
          if (shifted3) {
            Navigator.popClip(graphics7);
          }
        }
      }
      paintBorder(graphics, widget, status);
    } 
  }

  // Draws an image split into three columns: fixed caps at both ends and a tiled middle.
  private static void drawHorizontalTiles(Graphics graphics, Image image, int x, int y, int width) {
    int capWidth;
    int centerWidth;
    capWidth = image.getWidth() / 3;
    centerWidth = image.getWidth() - capWidth * 2;
    int h = image.getHeight();
    int bufferEndX2;
    if ((bufferEndX2 = x + capWidth) > x + width / 2) {
      bufferEndX2 = x + width / 2;
    }
    int bufferStartX2;
    if ((bufferStartX2 = x + width - capWidth) < bufferEndX2) {
      bufferStartX2 = bufferEndX2;
    }
    Navigator.pushClip(graphics, x, y, bufferEndX2 - x, h);
    // The clip limits this full-image draw to its left cap.
    graphics.drawImage(image, x, y, 20);
    Navigator.popClip(graphics);
    Navigator.pushClip(graphics, bufferStartX2, y, x + width - bufferStartX2, h);
    // The image is placed so its right edge meets the target's right edge, and the clip keeps only
    // its right cap.
    graphics.drawImage(image, x + width - image.getWidth(), y, 20);
    Navigator.popClip(graphics);
    for (int xi = bufferEndX2; xi < bufferStartX2; xi += centerWidth) {
      int chunkWidth;
      if ((chunkWidth = centerWidth) + xi > bufferStartX2)
        chunkWidth = bufferStartX2 - xi; 
      Navigator.pushClip(graphics, xi, y, chunkWidth, h);
      // Shifting the image left by capWidth lines its middle column up with xi; the last chunk is
      // cut short so it stops at the right cap.
      graphics.drawImage(image, xi - capWidth, y, 20);
      Navigator.popClip(graphics);
    } 
  }

  /**
   * Only the first available background is drawn, in the order frame, tile, gradient, plain fill;
   * the centre image is drawn over whichever one was used, even when none was.
   */
  private void paintBackground(Graphics graphics, Widget2 widget, int status) {
    Image centerImage;
    int bgColor;
    int[] nineTiles;
    boolean painted = false;
    int[] absBounds = widget.absBounds;
    int x = absBounds[0];
    int y = absBounds[1];
    int width = absBounds[2];
    int height = absBounds[3];
    Image frame2;
    if ((frame2 = (Image) widget.getProp(frameKey.getChildAt(status))) != null) {
      int x2 = x;
      int y2 = y;
      int w2 = width;
      int h2 = height;
      int x3 = x2;
      int y3 = y2;
      int w3 = w2;
      int h3 = h2;
      Image image = frame2;
      Graphics graphics2 = graphics;
      // Nine-slice frame: corners, then tiled edges, then the tiled centre.
      int capWidth;
      int centerWidth;
      int capHeight;
      int middleHeightA;
      int middleHeightB;
      // Works like drawHorizontalTiles in both directions: each cap is a third of the image side,
      // and caps are clamped to half the box so small boxes show shrunken corners and no middle.
      capWidth = image.getWidth() / 3;
      centerWidth = image.getWidth() - capWidth * 2;
      capHeight = image.getHeight() / 3;
      middleHeightA = image.getHeight() - capHeight * 2;
      int leftWidth;
      if ((leftWidth = x3 + capWidth) > x3 + w3 / 2) {
        leftWidth = x3 + w3 / 2;
      }
      int rightWidth;
      if ((rightWidth = x3 + w3 - capWidth) < leftWidth) {
        rightWidth = leftWidth;
      }
      int topHeight;
      if ((topHeight = y3 + capHeight) > y3 + h3 / 2) {
        topHeight = y3 + h3 / 2;
      }
      int bottomHeight;
      if ((bottomHeight = y3 + h3 - capHeight) < topHeight) {
        bottomHeight = topHeight;
      }
      // The four corners come first, each clipped from a full-image draw placed against its own
      // corner of the box.
      Navigator.pushClip(graphics2, x3, y3, leftWidth - x3, topHeight - y3);
      graphics2.drawImage(image, x3, y3, 20);
      Navigator.popClip(graphics2);
      Navigator.pushClip(graphics2, rightWidth, y3, x3 + w3 - rightWidth, topHeight - y3);
      graphics2.drawImage(image, x3 + w3 - image.getWidth(), y3, 20);
      Navigator.popClip(graphics2);
      Navigator.pushClip(graphics2, x3, bottomHeight, leftWidth - x3, y3 + h3 - bottomHeight);
      graphics2.drawImage(image, x3, y3 + h3 - image.getHeight(), 20);
      Navigator.popClip(graphics2);
      Navigator.pushClip(graphics2, rightWidth, bottomHeight, x3 + w3 - rightWidth, y3 + h3 - bottomHeight);
      graphics2.drawImage(image, x3 + w3 - image.getWidth(), y3 + h3 - image.getHeight(), 20);
      Navigator.popClip(graphics2);
      middleHeightB = middleHeightA;
      // Top and bottom edges are tiled from the image's middle column, shifted by capWidth so that
      // column lines up with each chunk.
      for (int xi = leftWidth; xi < rightWidth; xi += centerWidth) {
        int chunkWidth;
        if ((chunkWidth = centerWidth) + xi > rightWidth)
          chunkWidth = rightWidth - xi; 
        Navigator.pushClip(graphics2, xi, y3, chunkWidth, topHeight - y3);
        graphics2.drawImage(image, xi - capWidth, y3, 20);
        Navigator.popClip(graphics2);
        Navigator.pushClip(graphics2, xi, bottomHeight, chunkWidth, y3 + h3 - bottomHeight);
        graphics2.drawImage(image, xi - capWidth, y3 + h3 - image.getHeight(), 20);
        Navigator.popClip(graphics2);
      } 
      // Left and right edges are tiled from the image's middle row, shifted by capHeight in the
      // same way.
      for (int yi = topHeight; yi < bottomHeight; yi += middleHeightB) {
        int chunkHeight;
        if ((chunkHeight = middleHeightB) + yi > bottomHeight)
          chunkHeight = bottomHeight - yi; 
        Navigator.pushClip(graphics2, x3, yi, leftWidth - x3, chunkHeight);
        graphics2.drawImage(image, x3, yi - capHeight, 20);
        Navigator.popClip(graphics2);
        Navigator.pushClip(graphics2, rightWidth, yi, x3 + w3 - rightWidth, chunkHeight);
        graphics2.drawImage(image, x3 + w3 - image.getWidth(), yi - capHeight, 20);
        Navigator.popClip(graphics2);
      } 
      // The centre is tiled in both directions; partial chunks at the right and bottom are clipped
      // so the edges are not overdrawn.
      for (int xi = leftWidth; xi < rightWidth; xi += centerWidth) {
        int chunkWidth;
        if ((chunkWidth = centerWidth) + xi > rightWidth)
          chunkWidth = rightWidth - xi; 
        for (int yi = topHeight; yi < bottomHeight; yi += middleHeightB) {
          int chunkHeight;
          if ((chunkHeight = middleHeightB) + yi > bottomHeight)
            chunkHeight = bottomHeight - yi; 
          Navigator.pushClip(graphics2, xi, yi, chunkWidth, chunkHeight);
          graphics2.drawImage(image, xi - capWidth, yi - capHeight, 20);
          Navigator.popClip(graphics2);
        } 
      } 
      painted = true;
    } 
    if (!painted && (centerImage = (Image) widget.getProp(tileKey.getChildAt(status))) != null) {
      Game.tileImage(graphics, centerImage, x, y, width, height);
      painted = true;
    } 
    if (!painted && (nineTiles = (int[]) widget.getProp(gradientKey.getChildAt(status))) != null) {
      // Only the first two entries of the gradient array are passed on.
      Game.fillGradient(graphics, x, y, width, height, nineTiles[0], nineTiles[1], 4, true);
      painted = true;
    } 
    // A plain fill is used only when no earlier source was found and the colour's top byte is
    // non-zero.
    if (!painted && ((bgColor = widget.getIntProp(fillKey.getChildAt(status))) & 0xFF000000) != 0) {
      graphics.setColor(0xFF000000 | bgColor);
      graphics.fillRect(x, y, width, height);
    } 
    Image image2;
    if ((image2 = (Image) widget.getProp(centerKey.getChildAt(status))) != null) {
      graphics.drawImage(image2, x + (width - image2.getWidth()) / 2, y + (height - image2.getHeight()) / 2, 20);
    }
  }

  private static void paintBorder(Graphics graphics, Widget2 widget, int status) {
    int color2;
    if (((color2 = widget.getIntProp(outlineKey.getChildAt(status))) & 0xFF000000) == 0)
      return; 
    int[] absBounds;
    absBounds = widget.absBounds;
    graphics.setColor(0xFF000000 | color2);
    // Width and height are reduced by one because drawRect covers one pixel more than its size,
    // which keeps the outline inside the widget bounds.
    graphics.drawRect(absBounds[0], absBounds[1], absBounds[2] - 1, absBounds[3] - 1);
  }

  private void paintBar(Graphics graphics, ScrollIndicator bar, int status) {
    int[] absBounds = bar.absBounds;
    Widget2 w = bar;
    boolean atTop;
    // Only a bar whose parent is a ScrollPane is drawn. A horizontal bar places its thumb along x;
    // otherwise the vertical test below places it along y.
    if ((atTop = (bar.parent != null && w.parent instanceof ScrollPane && ((ScrollPane)w.parent).isHorizontalScrollBar(w))) != false) {
      int size;
      if ((size = bar.getIndicatorSize()) > 0) {
        int offset = bar.getIndicatorOffset();
        int color = bar.getIntProp(barFillKey.getChildAt(status));
        if ((color & 0xFF000000) != 0) {
          graphics.setColor(0xFF000000 | color);
          // The thumb is size pixels long starting offset pixels from the bar's origin and fills
          // the bar's full thickness.
          graphics.fillRect(absBounds[0] + offset, absBounds[1], size, absBounds[3]);
        } 
        Image image;
        if ((image = (Image)bar.getProp(hBarImageKey.getChildAt(status))) != null)
          drawHorizontalTiles(graphics, image, absBounds[0] + offset, absBounds[1] + (absBounds[3] - image.getHeight()) / 2, size); 
      }
      return;
    } 
    boolean atBottom;
    int size;
    if ((atBottom = (bar.parent != null && w.parent instanceof ScrollPane && ((ScrollPane)w.parent).isVerticalScrollBar(w))) != false && (size = bar.getIndicatorSize()) > 0) {
      int offset = bar.getIndicatorOffset();
      int color = bar.getIntProp(barFillKey.getChildAt(status));
      if ((color & 0xFF000000) != 0) {
        graphics.setColor(0xFF000000 | color);
        graphics.fillRect(absBounds[0], absBounds[1] + offset, absBounds[2], size);
      } 
      Image image;
      if ((image = (Image)bar.getProp(vBarImageKey.getChildAt(status))) != null) {
        int x = absBounds[0] + (absBounds[2] - image.getWidth()) / 2;
        int y = absBounds[1] + offset;
        int h = size;
        Graphics graphics2 = graphics;
        Image image2 = image;
        // Three-slice image stretched vertically: fixed caps and a tiled middle.
        int capWidth;
        // The vertical slices use the full image width; only the height is split into two caps of
        // one third and a middle of the remainder.
        int centerHeight;
        int capHeight = 0;
        int bufferEndX2;
        capWidth = image2.getWidth();
        capHeight = image2.getHeight() / 3;
        centerHeight = image2.getHeight() - capHeight * 2;
        int dstY5;
        // Each cap is clamped to half the thumb length; the bottom cap starts at least where the
        // top cap ends, so a short thumb shows no middle.
        if ((dstY5 = y + capHeight) > y + h / 2)
          dstY5 = y + h / 2; 
        if ((bufferEndX2 = y + h - capHeight) < dstY5)
          bufferEndX2 = dstY5; 
        Navigator.pushClip(graphics2, x, y, capWidth, dstY5 - y);
        graphics2.drawImage(image2, x, y, 20);
        Navigator.popClip(graphics2);
        Navigator.pushClip(graphics2, x, bufferEndX2, capWidth, y + h - bufferEndX2);
        graphics2.drawImage(image2, x, y + h - image2.getHeight(), 20);
        Navigator.popClip(graphics2);
        for (int i = dstY5; i < bufferEndX2; i += centerHeight) {
          int j;
          if ((j = centerHeight) + i > bufferEndX2)
            j = bufferEndX2 - i; 
          Navigator.pushClip(graphics2, x, i, capWidth, j);
          // Shifting by capHeight lines the image's middle row up with i; the last chunk is cut
          // short at the bottom cap.
          graphics2.drawImage(image2, x, i - capHeight, 20);
          Navigator.popClip(graphics2);
        } 
      } 
    } 
  }

  /**
   * Stacks the image above one line of text and centres the pair as a block. For height 60, a
   * 20-pixel image and a 12-pixel line, the block starts 14 down, and the text starts at 34.
   */
  private static void paintContent(Graphics graphics, IconButton icon, int status) {
    Image image;
    image = (Image)icon.getProp(imageKey.getChildAt(status));
    char[] text = (char[])icon.getProp(textKey.getChildAt(status));
    if (image == null && text == null)
      return; 
    int[] absBounds;
    absBounds = icon.absBounds;
    // With no text the font stays -1 and the line height is 0, so the image alone is centred.
    int fontIndex2 = (text != null) ? icon.getIntProp(fontKey.getChildAt(status)) : -1;
    int h = (text != null) ? (Game.fontHeight(fontIndex2) + Game.lineSpacing(fontIndex2)) : 0;
    int y = absBounds[1] + (absBounds[3] - ((image != null) ? image.getHeight() : 0) - h) / 2;
    if (image != null) {
      graphics.drawImage(image, absBounds[0] + (absBounds[2] - image.getWidth()) / 2, y, 20);
      y += image.getHeight();
    } 
    int color = (text != null) ? icon.getIntProp(colorKey.getChildAt(status)) : 0;
    // Text is skipped when its colour has a zero top byte, but its height has already been
    // reserved in the layout.
    if (text != null && 
      (color & 0xFF000000) != 0) {
      Game.setFontColor(fontIndex2, color);
      Game.drawChars(fontIndex2, text, 0, text.length, absBounds[0] + (absBounds[2] - Game.charsWidth(fontIndex2, text, 0, text.length)) / 2, y);
    } 
  }

  public static void startAnimation(Widget animation) {
    animation.reset();
  }

  /**
   * Only Animation instances are affected: the current value and 0 are passed to restartFrom
   * before reset; any other widget is left as it is.
   */
  public static void rewindAnimation(Widget animation) {
    if (animation instanceof Animation) {
      Animation propAnimation;
      (propAnimation = (Animation)animation).restartFrom(propAnimation.getValue(), 0);
      propAnimation.reset();
    } 
  }

  /**
   * Animates textScrollKey from 0 to the overflow width. The sixth argument is range * 1000 / 30
   * rounded up: an overflow of 46 gives (46000 + 29) / 30 = 1534.
   */
  public static Widget createTextScrollAnimation(Widget2 widget, int textWidth, int boxWidth) {
    int range = textWidth - boxWidth;
    return new Animation(widget, null, textScrollKey, 0, range, 1000, (range * 1000 + 29) / 30, true, true);
  }

  /**
   * Animates topKey from the widget's current top to one full height lower, and passes the
   * widget's eventArg on to the animation.
   */
  public static Widget createSlideAnimation(Widget2 widget) {
    Animation propAnimation;
    (propAnimation = new Animation(widget, null, topKey, widget.getTop(), widget.getTop() + widget.getHeight2(), 2000, 1000, false, false)).withEventArg(widget.eventArg);
    return propAnimation;
  }
}
