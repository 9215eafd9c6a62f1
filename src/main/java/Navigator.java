/*
 * Keeps a bottom-to-top stack of Scene screens and drives them from static state. It paints the
 * stack from the lowest screen that is still visible, and drains key and pointer input from two
 * ring buffers during tick. Key input goes to the focused widget's chain and then to every widget
 * of the top screen. Each tick then advances timers and delivers queued events in order. It also
 * moves the focus, including picking a neighbour by direction, and offers small rectangle helpers.
 * The scratch arrays sized by capacity are shared by every call, so they are reallocated only
 * through setCapacity.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Navigator {
  /**
   * Sizes clipRects (four ints per rect), candidates and traverseStack. Assigning it directly
   * resizes nothing; setCapacity does.
   */
  public static int capacity = 96;
  /**
   * Ordered bottom to top; only the last element receives input.
   */
  static Vector screens = new Vector();
  /**
   * Timers advanced by tick from the last one added to the first.
   */
  private static Vector tickers = new Vector();
  /**
   * Flat triples: the source, a handler Scene or null, and a Long with the event id in the high 32
   * bits and the parameter in the low 32.
   */
  private static Vector eventQueue = new Vector();
  /**
   * While set, tick sets Game.modalDone once this screen is no longer in screens.
   */
  static Scene modalScreen = null;
  /**
   * showScreen moves this screen back above every newly shown screen.
   */
  static Scene pinnedScreen = null;
  static Widget modalTimer = null;
  public static Widget2 focusedWidget;
  public static WidgetPainter painter;
  /**
   * Regions recorded by saveClip while one screen paints, four ints each; paintScreens hands them
   * to the screens above.
   */
  private static int[] clipRects = new int[capacity << 2];
  public static int clipRectCount = 0;
  /**
   * Stack of clip rects, four ints per level, so it holds 24 levels.
   */
  private static int[] savedClip = new int[96];
  private static int savedClipCount = 0;
  private static Widget2[] candidates = new Widget2[capacity];
  private static int candidateCount = 0;
  /**
   * Five slots of keyCode, gameAction and flags. One slot always stays free to tell full from
   * empty, so at most four keys wait. ringHead and ringTail are int offsets in steps of three.
   */
  private static int[] keyRing = new int[15];
  private static int ringTail = 0;
  private static int ringHead = 0;
  /**
   * Restarts at 250 after each delivered press, so a held key repeats once 250 units of dt have
   * passed.
   */
  private static int repeatDelay = 0;
  /**
   * 0 when idle, 1 while the focus chain is dispatched, 2 while the whole top screen is
   * dispatched.
   */
  private static int traverseState = 0;
  private static Widget2[] traverseStack = new Widget2[capacity];
  private static int traverseCount = 0;
  /**
   * Widgets already called during the current key dispatch; the value is only a marker.
   */
  private static Hashtable visited = new Hashtable();
  private static Object visitedMark = new Object();
  /**
   * 32 slots of kind, x and y, where kind 0 is a press, 1 a drag and 2 a release; one slot stays
   * free.
   */
  private static int[] pointerQueue = new int[96];
  private static int pointerTail = 0;
  private static int pointerHead = 0;
  /**
   * Position of the last press, passed as the start point to drag and release handlers.
   */
  private static int lastX;
  private static int lastY;
  /**
   * Widgets that accepted the last press, deepest first, replayed in that order for drags and the
   * release.
   */
  private static Vector pointerTargets = new Vector();
  /**
   * Cleared by pause; the next tick stops draining input and discards what is queued.
   */
  private static boolean enabled = true;

  public static void paintScreens(Graphics g) {
    int i;
    // With an empty stack the index becomes 0, and the paint loop below then finds nothing to
    // paint.
    if ((i = screens.size() - 1) < 0) {
      i = 0;
    }

    // skip screens hidden beneath an opaque screen that covers the whole display
    for(Widget2 lk;i > 0 && (!(lk = (Scene)screens.elementAt(i)).opaque || lk.getLeft() > 0 || lk.getTop() > 0 || lk.getLeft() + lk.getWidth2() < Game.screenWidth || lk.getTop() + lk.getHeight2() < Game.screenHeight); --i) {
    }

    // Resetting clipRectCount after the push keeps only the regions this screen records through
    // saveClip. They are then popped four ints at a time, last first, and passed to refreshRegion
    // on every screen above it.
    for(int index = i; index < screens.size(); ++index) {
      pushClip(g, 0, 0, Game.screenWidth, Game.screenHeight);
      clipRectCount = 0;
      ((Scene)screens.elementAt(index)).paint(g);

      if (index < screens.size() - 1) {
        while(clipRectCount > 0) {
          for(int above = index + 1; above < screens.size(); ++above) {
            ((Scene)screens.elementAt(above)).refreshRegion(clipRects[clipRectCount - 4], clipRects[clipRectCount - 3], clipRects[clipRectCount - 2], clipRects[clipRectCount - 1]);
          }

          clipRectCount -= 4;
        }
      }

      // Balances the pushClip above, so each screen starts from the full-screen clip.
      popClip(g);
    }

  }

  /**
   * A nested clip is intersected with the current top. Whatever Game then reports in clipX to
   * clipH is pushed, so popClip can restore it.
   */
  public static void pushClip(Graphics g, int x, int y, int w, int h) {
    if (savedClipCount > 0) {
      int i = savedClipCount;
      Game.setClipRect(g, savedClip[i - 4], savedClip[i - 3], savedClip[i - 2], savedClip[i - 1]);
      Game.intersectClip(g, x, y, w, h);
    } else {
      Game.setClipRect(g, x, y, w, h);
    }

    savedClip[savedClipCount++] = Game.clipX;
    savedClip[savedClipCount++] = Game.clipY;
    savedClip[savedClipCount++] = Game.clipW;
    savedClip[savedClipCount++] = Game.clipH;
  }

  public static void popClip(Graphics g) {
    // Calls must pair with pushClip; with no level left the clip returns to the full screen.
    if ((savedClipCount -= 4) > 0) {
      int i = savedClipCount;
      Game.setClipRect(g, savedClip[i - 4], savedClip[i - 3], savedClip[i - 2], savedClip[i - 1]);
    } else {
      Game.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
    }

  }

  /**
   * Runs in this order: keys, pointers, discard if paused, timers, events, then the modal end
   * checks.
   */
  public static void tick(int dt) {
    if (repeatDelay > 0) {
      repeatDelay -= dt;
    }

    // A queued key starts with flags 3. The first tick delivers a non-repeated press, clears flag
    // 2 and, while flag 1 stays set, stops here, so later keys wait. With dt 50, the fifth tick
    // after that brings repeatDelay to 0 and delivers a repeated press. Once flag 1 is cleared,
    // the release is sent and the slot freed.
    while(ringHead != ringTail && enabled) {
      int keyCode = keyRing[ringHead];
      int gameAction = keyRing[ringHead + 1];
      // flag 2: press not yet delivered, flag 1: key still held
      if ((keyRing[ringHead + 2] & 2) != 0 || repeatDelay <= 0 && (keyRing[ringHead + 2] & 1) != 0) {
        dispatchKey(keyCode, gameAction, true, (keyRing[ringHead + 2] & 2) == 0);
        keyRing[ringHead + 2] &= -3;
        repeatDelay = 250;
      }

      // Also stops when a handler called pause during the dispatch above.
      if ((keyRing[ringHead + 2] & 1) != 0 || !enabled) {
        break;
      }

      dispatchKey(keyCode, gameAction, false, false);
      ringHead = (ringHead + 3) % 15;
    }

    while(pointerHead != pointerTail && enabled) {
      int x = pointerQueue[pointerHead + 1];
      int y = pointerQueue[pointerHead + 2];
      switch(pointerQueue[pointerHead]) {
        case 0: {
          lastX = x;
          lastY = y;
          // A new press forgets the previous targets even when no release came.
          pointerTargets.removeAllElements();
          if (!screens.isEmpty()) {
            Scene screen = (Scene)screens.lastElement();
            Widget2 target = screen;
            if (screen.acceptsInput && target.containsPoint(x, y)) {
              Widget2 child;
              // Descend to the deepest child under the point, then bubble back up through the
              // parents. Each accepting widget is told whether a deeper one already handled the
              // press, and the first one that can take the focus gets it.
              while(target instanceof WidgetGroup && (child = ((WidgetGroup)target).findChildAt(x, y)) != null) {
                target = child;
              }

              boolean handled = false;
              boolean focused = false;
              // Bubbles from the deepest widget toward the root. pointerTargets is filled in that
              // order, and the drag and release loops replay it the same way.
              for(; target != null; target = target.parent) {
                if (target.acceptsPointer()) {
                  pointerTargets.addElement(target);
                  handled |= target.onPointerPressed(x, y, handled);
                  if (!focused && target.isFocusable()) {
                    setFocus(target);
                    focused = true;
                  }
                }
              }
            }
          }
          break;
        }
        case 1: {
          boolean handled = false;

          for(int i = 0; i < pointerTargets.size(); ++i) {
            Widget2 target;
            // A target whose screen has stopped accepting input is skipped without being dropped.
            if ((target = (Widget2)pointerTargets.elementAt(i)).findScreen().acceptsInput) {
              handled |= target.onPointerDragged(x, y, lastX, lastY, handled);
            }
          }
          break;
        }
        case 2: {
          boolean handled = false;

          for(int i = 0; i < pointerTargets.size(); ++i) {
            Widget2 target;
            if ((target = (Widget2)pointerTargets.elementAt(i)).findScreen().acceptsInput) {
              handled |= target.onPointerReleased(x, y, lastX, lastY, handled);
            }
          }

          pointerTargets.removeAllElements();
          break;
        }
        default:
          break;
      }

      pointerHead = (pointerHead + 3) % 96;
    }

    // Pending input is discarded only after a pause, and input is re-enabled for the next tick.
    if (!enabled) {
      resetQueues();
    }

    // Going from the end lets a timer remove itself during advance without shifting timers not yet
    // advanced.
    for(int i = tickers.size() - 1; i >= 0; --i) {
      ((Widget)tickers.elementAt(i)).advance(dt);
    }

    processEvents();

    if (modalScreen != null && !screens.contains(modalScreen)) {
      Game.modalDone = true;
    }

    if (modalTimer != null && !modalTimer.isRunning()) {
      Game.modalDone = true;
    }

  }

  /**
   * Delivers the queued events; tick runs it after the timers, and Widget2 runs it right after
   * posting an event.
   */
  public static void processEvents() {
    // During a key dispatch the events wait for tick, which runs this right after the dispatch:
    // a handler that opens a modal screen would otherwise dispatch the next key into the shared
    // traverse stacks of the dispatch still running.
    if (traverseState != 0) {
      return;
    }
    // Events posted by a handler are appended to the end and delivered in this same loop.
    while(eventQueue.size() > 0) {
      Object source = eventQueue.elementAt(0);
      eventQueue.removeElementAt(0);
      EventListener handler = (Scene)eventQueue.elementAt(0);
      eventQueue.removeElementAt(0);
      long packed = (Long)eventQueue.elementAt(0);
      eventQueue.removeElementAt(0);
      int eventId = (int)(packed >>> 32);
      int param = (int)packed;
      // An event with no handler goes to the source's screen, or for a Widget to its owner's
      // screen. It is dropped when neither is found.
      if (handler == null) {
        if (source instanceof Widget2) {
          handler = ((Widget2)source).findScreen();
        } else if (source instanceof Widget && ((Widget)source).owner != null) {
          handler = ((Widget)source).owner.findScreen();
        }
      }

      if (handler != null) {
        handler.onEvent(source, eventId, param);
      }
    }
  }

  public static void addTimer(Widget t) {
    // Removing first keeps one entry per timer and moves it to the end, which tick advances first.
    tickers.removeElement(t);
    tickers.addElement(t);
  }

  public static boolean removeTimer(Widget t) {
    return tickers.removeElement(t);
  }

  public static boolean hasTimer(Widget t) {
    return tickers.contains(t);
  }

  /**
   * Returns the first timer whose serial matches, or null.
   */
  public static Widget findTimer(int id) {
    for(int i = 0; i < tickers.size(); ++i) {
      Widget t;
      if ((t = (Widget)tickers.elementAt(i)).serial == id) {
        return t;
      }
    }

    return null;
  }

  public static void cancelTimersFor(Widget2 target) {
    // Walks backwards, so a stop that removes a timer from tickers does not skip the next one.
    for(int i = tickers.size() - 1; i >= 0; --i) {
      Widget t = (Widget)tickers.elementAt(i);
      if (t.owner == target) {
        t.stop();
      }
    }

  }

  /**
   * The parameter is the target's eventArg. The handler is left null so processEvents resolves the
   * screen.
   */
  public static void postEvent(Object target, int eventId) {
    int param = 0;
    if (target != null) {
      if (target instanceof Widget2) {
        param = ((Widget2)target).eventArg;
      } else if (target instanceof Widget) {
        param = ((Widget)target).eventArg;
      }
    }

    enqueueEvent(target, null, eventId, param);
  }

  public static void enqueueEvent(Object target, Scene handler, int eventId, int param) {
    eventQueue.addElement(target);
    eventQueue.addElement(handler);
    // The mask stops a negative param from spreading into the id. For id 3 and param -1 the Long
    // is 0x00000003FFFFFFFF, which unpacks back to 3 and -1.
    eventQueue.addElement(new Long((long)eventId << 32 | (long)param & 4294967295L));
  }

  public static void setFocus(Widget2 t) {
    if (t != null) {
      // Climb to the nearest ancestor that can take the focus. If there is none, the focus stays as it is.
      while(t.parent != null && !t.isFocusable()) {
        t = t.parent;
      }
    }

    // Setting the current widget again calls neither focusLost nor focusGained. A null argument
    // clears the focus.
    if (focusedWidget == t) {
      return;
    } else if (t != null && !t.isFocusable()) {
      return;
    } else {
      if (focusedWidget != null) {
        Widget2 previous = focusedWidget;
        // Cleared before focusLost, so that handler already sees no focused widget.
        focusedWidget = null;
        previous.focusLost();
      }

      focusedWidget = t;
      if (t != null) {
        t.focusGained();
      }

    }
  }

  public static void queueKey(int keyCode, int gameAction) {
    // A full ring drops the new key.
    if ((ringTail + 3) % 15 == ringHead) {
      return;
    } else {
      // Earlier keys lose their held flag, so tick releases each of them before the new press. The
      // newest key's held flag is cleared only by a later queueKey or by clearKeyRepeatFlags.
      for(int i = ringHead; i != ringTail; i = (i + 3) % 15) {
        keyRing[i + 2] &= -2;
      }

      keyRing[ringTail] = keyCode;
      keyRing[ringTail + 1] = gameAction;
      // 3 sets both flags: press not yet delivered and key held.
      keyRing[ringTail + 2] = 3;
      ringTail = (ringTail + 3) % 15;
    }
  }

  public static void queuePointer(int kind, int x, int y) {
    // Same shape as queueKey: a full queue drops the new entry.
    if ((pointerTail + 3) % 96 == pointerHead) {
      return;
    } else {
      pointerQueue[pointerTail] = kind;
      pointerQueue[pointerTail + 1] = x;
      pointerQueue[pointerTail + 2] = y;
      pointerTail = (pointerTail + 3) % 96;
    }
  }

  /**
   * Lets tick send the release for every queued key.
   */
  public static void clearKeyRepeatFlags() {
    for(int i = ringHead; i != ringTail; i = (i + 3) % 15) {
      keyRing[i + 2] &= -2;
    }

  }

  /**
   * Calls each widget at most once per key. The focused widget goes first, then its ancestors,
   * then every other widget of the top screen. The handled result of the first phase is passed
   * into the second.
   */
  private static void dispatchKey(int keyCode, int gameAction, boolean pressed, boolean repeated) {
    Scene screen;
    if (screens.isEmpty() || !(screen = (Scene)screens.lastElement()).acceptsInput) {
      return;
    }

    traverseState = 1;

    // Collected from the focused widget to the root, then reversed, so popping from the top starts
    // with the focused widget.
    for(Widget2 target = focusedWidget; target != null; target = target.parent) {
      traverseStack[traverseCount++] = target;
    }

    for(int i = 0; i < traverseCount / 2; ++i) {
      Widget2 swap = traverseStack[i];
      traverseStack[i] = traverseStack[traverseCount - 1 - i];
      traverseStack[traverseCount - 1 - i] = swap;
    }

    boolean handled = false;
    handled |= dispatchToWidgets(keyCode, gameAction, pressed, repeated, handled);
    traverseState = 2;
    // flatten the top screen's widget tree, using the end of the stack as scratch space
    Widget2[] stack = traverseStack;
    int count = traverseCount;
    // Screen A with children x and y, where x has children p and q, is appended as A, y, x, q, p.
    // Popping then gives p, q, x, y, A: children before their container, in child order, the
    // screen last.
    int pos = stack.length - 1;
    stack[pos--] = screen;

    while(pos < stack.length - 1) {
      ++pos;
      Widget2 widget = stack[pos];
      stack[pos] = null;
      if (widget instanceof WidgetGroup) {
        WidgetGroup container = (WidgetGroup)widget;
        int n = container.childCount();

        for(int c = 0; c < n; ++c) {
          stack[pos--] = container.getChild(c);
        }
      }

      stack[count++] = widget;
    }

    traverseCount = count;
    dispatchToWidgets(keyCode, gameAction, pressed, repeated, handled);
    traverseState = 0;
    // Clearing visited lets the next key call every widget again.
    visited.clear();
  }

  private static boolean dispatchToWidgets(int keyCode, int gameAction, boolean pressed, boolean repeated, boolean handled) {
    int start = traverseCount;
    int lowest = traverseCount;

    while(traverseCount > 0) {
      Widget2 widget = traverseStack[--traverseCount];
      traverseStack[traverseCount] = null;
      // Bits: 1 already handled, 2 repeat, 4 the focused widget, 8 one of its ancestors, 16 the
      // whole-screen phase, 32 pushed by scheduleTraverse during this dispatch.
      int modifiers = 0;
      // Widgets from the original stack lower the minimum as they are popped. A widget pushed
      // later sits at or above it and gets 32.
      if (traverseCount < lowest) {
        lowest = traverseCount;
      } else {
        modifiers |= 32;
      }

      if (!visited.containsKey(widget)) {
        visited.put(widget, visitedMark);
        if (repeated) {
          modifiers |= 2;
        }

        if (handled) {
          modifiers |= 1;
        }

        if (traverseState == 2) {
          modifiers |= 16;
        } else if (start - lowest >= 2) {
          modifiers |= 8;
        } else {
          modifiers |= 4;
        }

        if (pressed) {
          handled |= widget.handleKeyEvent(keyCode, gameAction, modifiers);
        } else {
          handled |= widget.onKeyRelease(keyCode, gameAction, modifiers);
        }
      }
    }

    return handled;
  }

  public static boolean scheduleTraverse(Widget2 widget) {
    // Works only during a dispatch and for a widget not yet called; it is popped next.
    if (widget != null && traverseState != 0 && !visited.containsKey(widget)) {
      traverseStack[traverseCount++] = widget;
      return true;
    } else {
      return false;
    }
  }

  public static void pause() {
    // Has effect at the next tick, which discards queued input and enables input again.
    enabled = false;
  }

  private static void resetQueues() {
    // Dropped entries get no release, even a key still held.
    ringTail = ringHead;
    repeatDelay = 0;
    pointerTail = pointerHead;
    pointerTargets.removeAllElements();
    enabled = true;
  }

  public static Scene topScreen() {
    return screens.isEmpty() ? null : (Scene)screens.elementAt(screens.size() - 1);
  }

  public static void showScreen(Scene overlay, boolean isOpening) {
    // Removing first moves an already shown screen to the top instead of adding it twice.
    screens.removeElement(overlay);
    screens.addElement(overlay);
    if (pinnedScreen != null) {
      screens.removeElement(pinnedScreen);
      screens.addElement(pinnedScreen);
    }

    // A null focusChild clears the focus, so pickChild runs. A focusChild with no focusable
    // ancestor leaves the old focus in place, and pickChild is then skipped.
    setFocus(overlay.focusChild);
    if (focusedWidget == null) {
      setFocus(pickChild(overlay));
    }

    overlay.setSize(-1, -1);
    overlay.init();
    // Input queued for the previous top screen is discarded.
    resetQueues();
  }

  public static void runModal(Scene screen, Widget ticker) {
    Scene previousScreen = modalScreen;
    Widget previousTicker = modalTimer;
    // A screen wins over the ticker. Restoring the previous pair afterwards lets modal calls nest,
    // and tick ends the loop through Game.modalDone.
    if (screen != null) {
      modalScreen = screen;
      modalTimer = null;
    } else {
      modalScreen = null;
      modalTimer = ticker;
    }

    // Swaps the overlay in until its modal loop ends, then restores the previous state.
    Game.redrawScreen();
    modalScreen = previousScreen;
    modalTimer = previousTicker;
  }

  public static void removeScreen(Scene screen) {
    boolean wasPinned = false;
    // Unpinning happens even when the screen is not in the stack.
    if (pinnedScreen == screen) {
      pinnedScreen = null;
      wasPinned = true;
    }

    int index;
    if ((index = screens.indexOf(screen)) < 0) {
      return;
    } else {
      screens.removeElementAt(index);
      // Focus moves and a refresh happens only when the removed screen was the top one and another
      // remains.
      if (index == screens.size() && index > 0) {
        Scene top = (Scene)screens.lastElement();
        if (!wasPinned) {
          setFocus(top.focusChild);
          if (focusedWidget == null) {
            setFocus(pickChild(top));
          }
        }

        top.refresh();
      }

      // Removing the pinned screen keeps the focus and the queued input.
      if (!wasPinned) {
        resetQueues();
      }

    }
  }

  /**
   * Resizes and reinitialises every screen, bottom to top.
   */
  public static void refreshAll() {
    for(int i = 0; i < screens.size(); ++i) {
      Scene screen = (Scene)screens.elementAt(i);
      screen.setSize(-1, -1);
      screen.init();
    }

  }

  public static void updateVisibility() {
    // Goes from the top down and stops after the first opaque screen covering the display, like
    // the visibility test in paintScreens.
    for(int i = screens.size() - 1; i >= 0; --i) {
      Widget2 screen;
      (screen = (Scene)screens.elementAt(i)).refresh();
      if (screen.opaque && screen.getLeft() <= 0 && screen.getTop() <= 0 && screen.getLeft() + screen.getWidth2() >= Game.screenWidth && screen.getTop() + screen.getHeight2() >= Game.screenHeight) {
        return;
      }
    }

  }

  public static Widget2 pickChild(WidgetGroup parent) {
    // With no current widget and direction 1, the first focusable descendant after sorting is
    // picked.
    return pickChildInDirection(parent, null, false, 1, false, 0, 0, 0, 0);
  }

  public static Widget2 pickChildNear(WidgetGroup parent, Widget2 current, boolean horizontal, int direction) {
    return pickChildInDirection(parent, current, horizontal, direction, false, 0, 0, 0, 0);
  }

  /**
   * candidates works like traverseStack: walk stack at the tail, descendants that can take the focus
   * collected at the front in child order. Such containers are collected and also searched.
   */
  public static Widget2 pickChildInDirection(WidgetGroup parent, Widget2 current, boolean horizontal, int direction, boolean useRegion, int rx, int ry, int rw, int rh) {
    candidateCount = 0;
    candidates[candidates.length - 1] = parent;
    int pos = candidates.length - 2;

    // collect the descendants of parent that can take the focus at the front of the queue
    while(pos < candidates.length - 1) {
      // Children are pushed last to first, so they come off in child order. Containers are kept
      // even when they cannot take the focus, so that their children are searched.
      Widget2 widget = candidates[++pos];
      candidates[pos] = null;
      if (widget != parent && widget.isFocusable()) {
        candidates[candidateCount++] = widget;
      }

      if (widget instanceof WidgetGroup) {
        WidgetGroup container = (WidgetGroup)widget;

        for(int c = container.childCount() - 1; c >= 0; --c) {
          Widget2 child;
          if ((child = container.getChild(c)) instanceof WidgetGroup || child.isFocusable()) {
            candidates[pos--] = child;
          }
        }
      }
    }

    // absBounds is read as x, y, width and height. A horizontal move measures ties against the
    // current widget's vertical centre, and a vertical one against its horizontal centre. Without
    // a current widget the parent's top or left edge is used.
    int[] currentBounds = current != null ? current.absBounds : null;
    int center;
    if (horizontal) {
      center = current != null ? currentBounds[1] + currentBounds[3] / 2 : parent.absBounds[1];
    } else {
      center = current != null ? currentBounds[0] + currentBounds[2] / 2 : parent.absBounds[0];
    }

    // sort along the navigation axis, ties ordered by distance from the current centre
    int lastSwap;
    // Bubble sort where the last swap bounds the next pass. For two widgets at the same x with
    // centres 5 and 40 from the centre, a forward move orders them 5 then 40, and a backward move
    // 40 then 5.
    for(int end = candidateCount - 1; end > 0; end = lastSwap) {
      lastSwap = -1;

      for(int n = 0; n < end; ++n) {
        int[] a = candidates[n].absBounds;
        int[] b = candidates[n + 1].absBounds;
        if (horizontal ? a[0] > b[0] || a[0] == b[0] && (direction >= 0) == (Game.abs(a[1] + a[3] / 2 - center) > Game.abs(b[1] + b[3] / 2 - center))
            : a[1] > b[1] || a[1] == b[1] && (direction >= 0) == (Game.abs(a[0] + a[2] / 2 - center) > Game.abs(b[0] + b[2] / 2 - center))) {
          Widget2 swap = candidates[n];
          candidates[n] = candidates[n + 1];
          candidates[n + 1] = swap;
          lastSwap = n;
        }
      }
    }

    if (candidateCount > 0) {
      int anchor = -1;
      if (current != null) {
        for(int n = 0; n < candidateCount; ++n) {
          if (candidates[n] == current) {
            anchor = n;
            break;
          }
        }
      }

      // Without a current widget, the anchor is the end the step will start from.
      if (anchor == -1) {
        anchor = direction >= 0 ? 0 : candidateCount - 1;
      }

      // walk away from the anchor in both directions, dropping widgets not lined up on the axis
      for(int step = -1; step == -1 || step == 1; step += 2) {
        int[] prev = candidates[anchor].absBounds;

        for(int n = anchor + step; n >= 0 && n < candidateCount; n += step) {
          int[] next = candidates[n].absBounds;
          int gapX;
          // A widget at 0 with width 10 covers 0 to 9, so one starting at 20 has gapX 20 - 9 = 11,
          // one touching at 10 has 1, and overlapping ones 0.
          if (next[0] + next[2] <= prev[0]) {
            gapX = prev[0] - (next[0] + next[2] - 1);
          } else if (prev[0] + prev[2] <= next[0]) {
            gapX = next[0] - (prev[0] + prev[2] - 1);
          } else {
            gapX = 0;
          }

          int gapY;
          if (next[1] + next[3] <= prev[1]) {
            gapY = prev[1] - (next[1] + next[3] - 1);
          } else if (prev[1] + prev[3] <= next[1]) {
            gapY = next[1] - (prev[1] + prev[3] - 1);
          } else {
            gapY = 0;
          }

          if (horizontal == (gapX > 0 && gapY == 0)) {
            prev = next;
          } else {
            candidates[n] = null;
          }
        }
      }

      // Packs the kept widgets to the front in their sorted order.
      int kept = 0;

      for(int n = 0; n < candidateCount; ++n) {
        if (candidates[n] != null) {
          if (n > kept) {
            candidates[kept] = candidates[n];
            candidates[n] = null;
          }

          ++kept;
        }
      }

      candidateCount = kept;
    }

    int start = 0;
    int end = candidateCount;
    // Only the two ends are trimmed to the region; hidden widgets between visible ones stay.
    if (useRegion) {
      for(; start < end && !candidates[start].isVisibleBetween(rx, ry, rw, rh, parent); ++start) {
      }

      for(; start < end && !candidates[end - 1].isVisibleBetween(rx, ry, rw, rh, parent); --end) {
      }
    }

    // Without a current widget in range, the first step lands on the first or last candidate. A
    // step past either end gives null, with no wrap.
    int index = direction >= 0 ? start - 1 : end;
    if (current != null) {
      for(int n = start; n < end; ++n) {
        if (candidates[n] == current) {
          index = n;
          break;
        }
      }
    }

    int target = index + direction;
    Widget2 result = target >= start && target < end ? candidates[target] : null;

    // Clears the references so the shared array holds no widgets between calls.
    for(int n = 0; n < candidateCount; ++n) {
      candidates[n] = null;
    }

    candidateCount = 0;
    return result;
  }

  /**
   * Depth-first in child order. A container is still searched when it cannot pass the test itself,
   * and root stays the reference for the region test.
   */
  private static boolean searchFocusable(WidgetGroup root, WidgetGroup grp, boolean checkFilter, int x0, int y0, int x1, int y1) {
    int n = grp.childCount();

    for(int c = 0; c < n; ++c) {
      Widget2 child;
      if ((child = grp.getChild(c)).isFocusable() && (!checkFilter || child.isVisibleBetween(x0, y0, x1, y1, root))) {
        return true;
      }

      if (child instanceof WidgetGroup && searchFocusable(root, (WidgetGroup)child, checkFilter, x0, y0, x1, y1)) {
        return true;
      }
    }

    return false;
  }

  public static boolean hasFocusableChild(WidgetGroup parent, boolean checkFilter, int x0, int y0, int x1, int y1) {
    // Only descendants are tested, not parent itself.
    return searchFocusable(parent, parent, checkFilter, x0, y0, x1, y1);
  }

  /**
   * rect is x, y, width and height and is clipped in place. Clipping (0,0,100,50) to
   * (20,10,50,100) gives (20,10,50,40). Without overlap it becomes the empty marker.
   */
  public static void clipRectTo(int[] rect, int x, int y, int w, int h) {
    if (Game.rectsOverlap(x, y, w, h, rect[0], rect[1], rect[2], rect[3])) {
      if (x > rect[0]) {
        rect[2] -= x - rect[0];
        rect[0] = x;
      }

      if (x + w < rect[0] + rect[2]) {
        rect[2] -= rect[0] + rect[2] - x - w;
      }

      if (y > rect[1]) {
        rect[3] -= y - rect[1];
        rect[1] = y;
      }

      if (y + h < rect[1] + rect[3]) {
        rect[3] -= rect[1] + rect[3] - y - h;
      }

    } else {
      setEmptyRect(rect);
    }
  }

  public static void unionRect(int[] rect, int x, int y, int w, int h) {
    // A negative width or height, such as the empty marker's, counts as no area yet, so the box is
    // taken as is. Otherwise rect grows to the smallest box holding both.
    if (rect[2] >= 0 && rect[3] >= 0) {
      // (0,0,10,10) grown by (5,5,10,10) gives (0,0,15,15).
      int left = Game.min(x, rect[0]);
      int right = Game.max(x + w, rect[0] + rect[2]);
      int top = Game.min(y, rect[1]);
      int bottom = Game.max(y + h, rect[1] + rect[3]);
      rect[0] = left;
      rect[1] = top;
      rect[2] = right - left;
      rect[3] = bottom - top;
    } else {
      rect[0] = x;
      rect[1] = y;
      rect[2] = w;
      rect[3] = h;
    }
  }

  public static boolean isEmptyRect(int[] rect) {
    // Any width or height of zero or less counts as empty, whatever the position.
    return rect[2] > 0 && rect[3] > 0 ? false : true;
  }

  public static void setEmptyRect(int[] rect) {
    // The huge position and negative size are what unionRect and isEmptyRect see as empty.
    rect[1] = rect[0] = Integer.MAX_VALUE;
    rect[3] = rect[2] = Integer.MIN_VALUE;
  }

  public static void copyRect(int[] dst, int[] src) {
    for(int i = 0; i < 4; ++i) {
      dst[i] = src[i];
    }

  }

  public static boolean rectsEqual(int[] rectA, int[] rectB) {
    // Any two empty rects compare equal, whatever their coordinates.
    if (rectA[2] > 0 && rectA[3] > 0) {
      return rectA[0] == rectB[0] && rectA[1] == rectB[1] && rectA[2] == rectB[2] && rectA[3] == rectB[3];
    } else {
      return rectB[2] > 0 && rectB[3] > 0 ? false : true;
    }
  }

  public static void saveClip() {
    // Records the current top clip for paintScreens, only when it has area.
    if (savedClipCount > 0 && savedClip[savedClipCount - 2] > 0 && savedClip[savedClipCount - 1] > 0) {
      clipRects[clipRectCount++] = savedClip[savedClipCount - 4];
      clipRects[clipRectCount++] = savedClip[savedClipCount - 3];
      clipRects[clipRectCount++] = savedClip[savedClipCount - 2];
      clipRects[clipRectCount++] = savedClip[savedClipCount - 1];
    }
  }

  /**
   * The new arrays start empty, while clipRectCount, traverseCount and candidateCount keep their
   * values. savedClip and pointerQueue keep their fixed sizes.
   */
  public static final void setCapacity(int cap) {
    capacity = cap;
    clipRects = new int[cap << 2];
    candidates = new Widget2[cap];
    traverseStack = new Widget2[cap];
  }
}
