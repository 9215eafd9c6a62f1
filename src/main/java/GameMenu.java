/*
 * Builds up to fourteen numbered menu screens, caches them in the static menus array, and turns
 * their selections into changes to the shared Game state. The constructor fills a titled,
 * scrolling list for one menu id, and each entry's eventArg carries the command code. onEvent and
 * handleKeyEvent receive those codes, usually close the current menu, act, and then reopen a menu
 * through openMenu, runMenu or recreate. The crossword list menus are sorted through the static
 * sortKeys array. navigateTo runs a page session, stores any downloaded crossword and skin
 * records, and hands over to openCrossword; deleteCrossword removes those records and rebuilds
 * both lists.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A slot panel whose content slot holds the framed, scrolling list and whose footer slot holds the
 * two soft-key buttons made by buildFooter.
 */
public final class GameMenu extends SlotPanel {
   /**
    * Only slot 3 is filled: the label that shows the hint count next to the hint entry of menu 4,
    * updated after a hint is spent.
    */
   private TextFieldItem[] valueLabels = new TextFieldItem[6];
   private ChoiceItem[] choiceItems = new ChoiceItem[6];
   /**
    * Maps a choice slot to its command id; onEvent and handleKeyEvent scan it from the top down to
    * turn a command back into its slot index.
    */
   private int[] choiceIds = new int[6];
   /**
    * The lower bound of each choice slot; onEvent wraps back to it when a step would pass
    * maxValues.
    */
   private int[] minValues = new int[6];
   private int[] maxValues = new int[6];
   private int[] steps = new int[6];
   /**
    * The toggle arrays are allocated by initToggles with eight slots and are indexed by toggle
    * number, which is the entry's eventArg minus 512.
    */
   private int[] toggleIds;
   private int[] toggleTypes;
   private int[] togglePositions;
   private int[] toggleStates;
   /**
    * Holds the cycling texts of a multi-state toggle; a null slot marks a plain on/off toggle.
    */
   private char[][][] toggleTexts;
   /**
    * The next free toggle slot, which also fixes the eventArg (512 + toggleCount) of the next
    * toggle entry.
    */
   private int toggleCount;
   /**
    * A one-column grid: the title goes in the fixed row 0 and the scroll pane holding the list
    * goes below it.
    */
   private GridPanel frame;
   private ListLayout list;
   private int menuId;
   /**
    * Set by prepareMenu: true when menu 9 (the delete view) is shown and false for menu 2. It
    * decides which list the item menus 5 to 8 return to, and whether deleteCrossword reopens menu
    * 2.
    */
   private static boolean inDeleteView = true;
   /**
    * The Game.hasHints() result seen when menu 4 was last rebuilt by prepareMenu; a change forces
    * another rebuild.
    */
   private static boolean lastHintState;
   /**
    * Cache indexed by menu id. A null slot is built on demand by showMenu or runMenuAt, and
    * destroyMenu or applyValue clear slots so they are rebuilt.
    */
   public static GameMenu[] menus = new GameMenu[14];
   /**
    * 0, 1 or 2, chosen by commands 43, 44 and 45. Modes 1 and 2 sort by crossword value field 1 or
    * 2, and mode 0 sorts by list index only.
    */
   private static int sortMode = 1;
   private static boolean sortAscending = true;
   /**
    * Shared between rebuildList and quickSort, which sorts it in place.
    */
   private static int[] sortKeys;
   public static Image[] images = new Image[20];
   /**
    * The hint entry of menu 4. Handlers that reopen menu 4 reset its disabled flag from
    * Game.hasHints().
    */
   public static ChoiceItem hintItem = null;

   /**
    * Adds the entries for one menu id, then wraps the list in a scroll pane inside the padded
    * frame and adds the footer. By default the footer pairs text 59 with command -2, which
    * activates the focused entry, and text 51 with command -1, which closes the menu.
    */
   private GameMenu(int menuId) {
      super(false, false, false);
      this.menuId = menuId;
      // The padding is a sixth of the frame image in each dimension, converted through scale.
      int paddingX = scale(GameResources.frameImage.getWidth() / 6);
      int paddingY = scale(GameResources.frameImage.getHeight() / 6);
      this.frame = new GridPanel(1, 2);
      this.list = new ListLayout();
      // Command -2 makes onEvent activate the focused entry as action 4, and -3 makes it open the
      // focused entry's item menu as action 8.
      int leftText = 59;
      int leftCommand = -2;
      int rightText = 51;
      int rightCommand = -1;
      switch(menuId) {
      case 0:
         this.addTitle(57);
         // Entry 20 exists only while a crossword is current, and then it is the list's first
         // child. openCrossword rebuilds menu 0 when the first crossword opens, and the delete
         // paths remove list child 0 when the current crossword goes.
         if(Game.currentName.length() != 0) {
            this.addItem(20);
         }

         this.addItem(38);
         this.addImageEntry(15, Game.getText(15), new Image[]{images[13]}, false);
         this.addItem(47);
         this.addItem(39);
         this.addItem(23);
         this.addItem(11);
         this.addItem(33);
         // The right button becomes text 61 with command 33, which asks prompt 84 before quitting.
         rightText = 61;
         rightCommand = 33;
         break;
      case 1:
         // initToggles must run before any addToggle so the toggle arrays exist.
         this.initToggles(8);
         this.addTitle(39);
         // The level choice uses choice slot 1 and ranges from 0 to levelCount - 1, so it is only
         // shown when more than one level exists.
         if(Game.levelCount > 1) {
            this.addChoice(113, 1, 0, Game.levelCount - 1, 1);
         }

         this.addToggle(46);
         this.addItem(40);
         // An entry with command -1 takes the same path in onEvent as the close button.
         this.addItemWithText(-1, 13);
         break;
      case 2:
      case 9:
         // Menu 2 is the crossword list and menu 9 the delete view; both are filled from the
         // crossword names by rebuildList.
         this.addTitle(this.menuId == 2?38:21);
         this.rebuildList();
         // In the lists the left button sends -3, which opens the item menu for the focused
         // crossword.
         leftText = 60;
         leftCommand = -3;
         break;
      case 3: {
         this.addTitle(17);
         // The cursor position, direction and view are saved so the walk below can move the cursor
         // freely and they can be restored afterwards.
         int startIndex = Game.cursorIndex;
         int startDirection = Game.direction;
         // Cell indexes are x + y * gridWidth; the start of the current word picks which clue
         // entry gets focus.
         int currentStart = Game.wordStartX + Game.wordStartY * Game.gridWidth;
         int savedViewX = Game.viewX;
         int savedViewY = Game.viewY;
         // The cursor moves on from cell 0 going across; where it lands marks the first clue, and
         // the walk stops when it comes back there.
         Game.moveCursor(0, 0, 1, false, false, true, true);
         int firstIndex = Game.cursorIndex;
         int firstDirection = Game.direction;
         int clueCount = 0;

         // walk through every clue, across first, until the first one comes round again
         do {
            Game.clearBuffer();
            Game.updateClue();
            char[] label = Game.direction == 0 ? Game.acrossLabel : Game.downLabel;
            Game.buffer.append(label);
            Game.buffer.append(':');
            Game.buffer.append(' ');
            Game.buffer.append(Game.clueText);
            // The entry's command packs the clue as cell * 10 + direction, which the menu 3 case
            // of onEvent unpacks with / 10 and % 10. For example, cell 37 down gives 371.
            this.addItemWithText(Game.cursorIndex * 10 + Game.direction, -2);
            // Focus goes to the entry of the word the player was on.
            if(Game.cursorIndex == currentStart && Game.direction == startDirection) {
               this.list.focusChild = this.list.getChild(this.list.childCount() - 1);
            }

            // Moving one cell past the end of the word in its own direction reaches the next clue.
            int step = Game.direction == 0?1:Game.gridWidth;
            int column = Game.cursorIndex % Game.gridWidth;
            int row = Game.cursorIndex / Game.gridWidth;
            Game.moveCursor(Game.wordEndX + Game.gridWidth * Game.wordEndY + step, Game.direction, 1, false, false, true, true);
            int newColumn = Game.cursorIndex % Game.gridWidth;
            int newRow = Game.cursorIndex / Game.gridWidth;
            // If an across move landed on a lower row, or a down move landed on a lower column,
            // the search has wrapped. The cursor then restarts from cell 0 in the other direction,
            // which switches from the across clues to the down clues and back.
            if(Game.direction == 0 && newRow < row || Game.direction == 1 && newColumn < column) {
               Game.moveCursor(0, 1 - Game.direction, 1, false, false, true, true);
            }

            clueCount++;
         } while(Game.cursorIndex != firstIndex || Game.direction != firstDirection);

         // The navigator buffer must hold at least one slot per clue entry plus 15, so it is
         // enlarged when smaller.
         if(Navigator.capacity < clueCount + 15) {
            GameResources.setBufferCapacity(clueCount + 15);
         }

         // The cursor and view are put back where the player left them.
         Game.moveCursor(startIndex, startDirection, 1, false, false, true, true);
         Game.viewX = savedViewX;
         Game.viewY = savedViewY;
         this.addItemWithText(-1, 13);
         leftText = 55;
         // Message 137 is shown with the loading screen's suppressed flag set.
         LoadingScreen.suppressed = true;
         LoadingScreen.show(137, -1, true);
         break;
      }
      case 4:
         this.addTitle(57);
         this.addItem(20);
         // Choice slot 3 holds the hint count. Unlike the entries made by addChoice it has no
         // range or bar, and onEvent handles its command 36 directly.
         this.valueLabels[3] = new TextFieldItem(String.valueOf(currentValue(36)).toCharArray());
         this.choiceIds[3] = 36;
         this.list.addChild(new ChoiceItem(null, new TextFieldItem(Game.getText(36), 1), this.valueLabels[3], null, 10, 0, 36));
         hintItem = (ChoiceItem)this.list.getChild(this.list.childCount() - 1);
         if(!Game.hasHints()) {
            hintItem.disabled = true;
         }

         this.addItem(12);
         this.addItem(48);
         // Entries 22 and 16 appear only while unsolved, and entry 34 only while no rating has
         // been given. Menu 4 is rebuilt by recreate when these states change.
         if(!Game.solved) {
            this.addItem(22);
         }

         if(Game.rating == 0) {
            this.addItem(34);
         }

         this.addItem(17);
         if(!Game.solved) {
            this.addItem(16);
         }

         this.addItem(39);
         this.addItem(14);
         rightText = 52;
         rightCommand = 14;
         break;
      case 5:
      case 6:
      case 7:
      case 8:
         this.addTitle(60);
         // Menus 5 to 8 are the item menus. From menu 2, action 8 opens menu 6 for a crossword in
         // state 3 and menu 8 otherwise. From menu 9 it opens menu 5, and it opens menu 7 when no
         // crossword entry was focused. Entry 42 appears only in menu 8 when that record exists.
         if(this.menuId == 6 || this.menuId == 8) {
            this.addItem(41);
            if(this.menuId == 8 && Game.recordExists("RE|SOLVE")) {
               this.addImageEntry(42, Game.getText(42), new Image[]{images[13]}, false);
            }
         }

         if(this.menuId != 7) {
            this.addItem(21);
         }

         this.addItem(43);
         this.addItem(44);
         this.addItem(45);
         this.addItemWithText(-1, 13);
         break;
      case 10:
         this.addTitle(35);
         this.addItem(35);
         this.list.focusChild.takesFocus = false;
         this.list.focusChild.takesPointer = false;
         // Each build of the rating menu starts the rating at 5 with an empty comment; case 34
         // rebuilds it before each use.
         Game.rating = 5;
         Game.ratingComment = "";
         Image[] starImages = new Image[10];

         // Ten half-star slots: the first five use images 14 and 15 alternately and the last five
         // images 16 and 17. This matches a starting rating of 5, where the slots below the rating
         // use 14 or 15.
         for(int star = 0; star < starImages.length; ++star) {
            if(star < starImages.length / 2) {
               starImages[star] = images[star % 2 == 0?14:15];
            } else {
               starImages[star] = images[star % 2 == 0?16:17];
            }
         }

         Widget2 stars;
         (stars = new ImageStrip("".toCharArray(), 10, starImages, false, 1, 10, 0)).eventArg = 35;
         stars.takesPointer = true;
         stars.takesFocus = true;
         this.list.addChild(stars);
         this.addItem(18);
         this.addItem(37);
         this.addItemWithText(-1, 13);
         break;
      case 11:
         this.initToggles(8);
         this.addTitle(40);
         // Choice slot 0 selects an index into Game.cellSizes.
         this.addChoice(122, 0, 0, Game.cellSizes.length - 1, 1);
         this.addToggle(118);
         this.addToggle(119);
         this.addToggle(117);
         this.addToggle(116);
         this.addToggle(120);
         this.addItem(112);
         // Entry 112 is turned into a label that neither focus nor pointer can reach.
         Widget2 last = this.list.getChild(this.list.childCount() - 1);
         last.takesFocus = false;
         last.takesPointer = false;
         char[][] modeTexts = new char[][]{Game.getText(109), Game.getText(110), Game.getText(111)};
         // (false, false) -> 0, (true, true) -> 1, (true, false) -> 2
         int mode = (Game.moveAfterInput?4:2) + (Game.skipFilledCells?-3:-2);
         // The mode entry is the only toggle with a text array. Its toggleTexts slot must be
         // filled before addToggleEntry raises toggleCount, so it lines up with the entry's 512 +
         // index event argument.
         this.toggleTexts[this.toggleCount] = modeTexts;
         // Style 2 gives this toggle image 4. onEvent cycles it through its text array, not by
         // flipping an image.
         this.addToggleEntry(1024, -1, modeTexts[mode], mode, 2);
         this.addItemWithText(-1, 13);
         break;
      case 12:
         this.addTitle(23);
         this.addItem(24);
         this.addItem(32);
         this.addItem(31);
         this.addItem(29);
         this.addItem(26);
         this.addItem(27);
         this.addItem(28);
         this.addItemWithText(-1, 13);
         break;
      case 13:
         this.addTitle(32);
         Widget2 note;
         (note = new WrappedTextBox(Game.getText(97), 1)).takesPointer = true;
         note.takesFocus = true;
         note.setIntProp(WidgetPainter.focusedColorKey, -1);
         this.list.addChild(note);
         (note = new WrappedTextBox(Game.getText(98), 1)).takesPointer = true;
         note.takesFocus = true;
         note.setIntProp(WidgetPainter.focusedColorKey, -1);
         this.list.addChild(note);
         this.addImageEntry(30, Game.getText(30), new Image[]{images[13]}, false);
         (note = new WrappedTextBox(Game.getText(99), 1)).takesPointer = true;
         note.takesFocus = true;
         note.setIntProp(WidgetPainter.focusedColorKey, -1);
         this.list.addChild(note);
         this.addImageEntry(25, Game.getText(25), new Image[]{images[13]}, false);
         (note = new WrappedTextBox(Game.getText(100), 1)).takesPointer = true;
         note.takesFocus = true;
         note.setIntProp(WidgetPainter.focusedColorKey, -1);
         this.list.addChild(note);
         this.addItemWithText(-1, 13);
         break;
      default:
         break;
      }

      // The frame and list don't take the pointer themselves; their entries do.
      this.frame.takesPointer = false;
      this.list.takesPointer = false;
      ScrollPane scrollPane = new ScrollPane(this.list, false, true, 10);
      this.frame.appendCell(scrollPane);
      this.setContentSlot(new PaddedContainer(this.frame, paddingX, paddingY).setFrameImage(GameResources.frameImage), 15);
      this.setFooterSlot(buildFooter(leftText, rightText, leftCommand, rightCommand), false);
   }

   /**
    * Receives entry and footer activations. Footer commands -2 and -3 are first rewritten into an
    * activation (action 4) or item-menu request (action 8) of the focused widget. In the delete
    * view an activation closes the menu and becomes command 21 on the chosen crossword.
    */
   public final void onEvent(Object source, int action, int command) {
      if(command == -2) {
         source = Navigator.focusedWidget;
         action = 4;
         command = Navigator.focusedWidget.eventArg;
      } else if(command == -3) {
         source = Navigator.focusedWidget;
         action = 8;
         command = Navigator.focusedWidget.eventArg;
      } else if(this.menuId == 9 && (action == 4 || action == 3)) {
         closeMenu(9);
         if(command != -1) {
            // The crossword index is kept in this menu's eventArg, which case 21 reads.
            this.eventArg = ((Widget2)source).eventArg;
            command = 21;
         }
      }

      dispatch:
      switch(action) {
      // Action 1 dismisses the loading screen.
      case 1:
         LoadingScreen.hide();
         break;
      // Action 2 shows an information message for some commands outside the list menus and then
      // returns without acting. Command 15 shows its message only before the first download.
      case 2: {
         int info = -1;
         if(this.menuId != 2 && this.menuId != 9) {
            switch(command) {
            case 15:
               if(!PageScreen.hasDownloaded) {
                  info = 131;
               }
               break;
            case 16:
               info = 140;
               break;
            case 17:
               info = 136;
               break;
            case 34:
               info = 139;
               break;
            case 36:
               info = 145;
               break;
            default:
               break;
            }
         }

         if(info != -1) {
            LoadingScreen.show(info, -1, true);
         }
         return;
      }
      case 3:
      case 4:
         switch(this.menuId) {
         // Menu 2 stores its result in menus[0].eventArg, which case 38 reads to decide whether to
         // reopen menu 0. -4 is the home page entry, -1 a plain close, and any other value is a
         // crossword index.
         case 2:
            closeMenu(2);
            menus[0].eventArg = command;
            if(command != -1) {
               if(command == -4) {
                  this.openHomePage();
                  return;
               }

               // The current crossword is saved before another one is loaded in its place.
               Game.saveCurrent();
               openCrossword((String)Game.crosswordNames.elementAt(command));
               Game.notifyChange(0);
               return;
            }
            break;
         case 3:
            // The clue menu is destroyed and not just closed, so it is rebuilt with fresh clues
            // each time.
            destroyMenu(3);
            if(command >= 0) {
               Game.moveCursor(command / 10, command % 10, 0, false, false, true, true);
               return;
            }

            // Closing the clue list without a choice returns to menu 4, with the hint entry
            // re-enabled or disabled.
            openMenu(4);
            hintItem.disabled = !Game.hasHints();
            return;
         default:
            switch(command) {
            case -1:
               // After a close, menu 1 saves settings and the item menus return to the list they
               // were opened from.
               closeMenu(this.menuId);
               switch(this.menuId) {
               case 1:
                  Game.saveSettings();
                  return;
               case 5:
               case 6:
               case 7:
               case 8:
                  openMenu(inDeleteView?9:2);
                  return;
               case 10:
                  // If prompt 8 is declined the rating is dropped to 0 and message 147 is shown.
                  // Otherwise menu 4 is rebuilt, so entry 34 drops out now that the rating is
                  // nonzero, and the game is saved.
                  if(!PromptScreen.showPrompt(8)) {
                     Game.rating = 0;
                     LoadingScreen.suppressed = true;
                     LoadingScreen.show(147, -1, true);
                     return;
                  }

                  recreate(4);
                  Game.saveGame(true);
                  break;
               default:
                  break;
               }
               break dispatch;
            case 11: {
               closeMenu(0);
               Game.clearBuffer();
               Game.appendText(68, false);
               String about;
               if((about = Game.readString("BR|ABOUT")) != null) {
                  // The about text is assembled in Game.buffer with backslash characters between
                  // its parts.
                  Game.buffer.append('\\');
                  Game.appendChars(about.toCharArray(), false);
               }

               Game.buffer.append('\\');
               Game.appendText(69, false);
               Game.appendField(0, Game.midlet.getAppProperty("MIDlet-Version").toCharArray());
               Game.buffer.append('\\');
               Game.buffer.append('\\');
               // The code shown is the upper-case hexadecimal String.hashCode of the portId
               // application property, or of "NO_DATA" when the property is missing or empty.
               String portId = Game.midlet.getAppProperty("portId");
               String portCode;
               if(portId != null && !portId.equals("")) {
                  portCode = Integer.toHexString(portId.hashCode()).toUpperCase();
               } else {
                  portCode = Integer.toHexString("NO_DATA".hashCode()).toUpperCase();
               }

               Game.buffer.append(portCode);
               new MessagePanel(-2, false).showModal();
               openMenu(0);
               break dispatch;
            }
            case 12:
               closeMenu(4);
               Game.showHelp(0);
               break dispatch;
            case 14:
               closeMenu(this.menuId);
               // Only when solved, still pending upload, registered and confirmed is the name
               // moved to the end of pendingUploads and the upload page opened. If that session
               // produced a download, navigateTo has already opened it, so the state change below
               // is skipped.
               if(Game.solved && Game.pendingUploads.contains(Game.currentName) && Game.recordExists("RE|REG") && PromptScreen.showPrompt(148)) {
                  Game.pendingUploads.removeElement(Game.currentName);
                  Game.pendingUploads.addElement(Game.currentName);
                  this.navigateTo("p=uploadStatus");
                  if(Game.downloadedName != null) {
                     break dispatch;
                  }
               }

               Game.notifyChange(1);
               Game.changeState(6, true);
               break dispatch;
            case 15:
               closeMenu(this.menuId);
               this.openHomePage();
               break dispatch;
            case 16:
               closeMenu(4);
               if(PromptScreen.showPrompt(70)) {
                  Game.notifyChange(10);
                  Game.resetGrid(false);
                  Game.saveGame(true);
                  break dispatch;
               }

               openMenu(4);
               hintItem.disabled = !Game.hasHints();
               break dispatch;
            case 17:
               closeMenu(4);
               startCluesMenu(3);
               break dispatch;
            case 18: {
               closeMenu(10);
               TextScreen textScreen = new TextScreen(19, Game.ratingComment.toCharArray(), false);
               // The comment text is limited to 100 characters.
               textScreen.view.maxLength = 100;
               textScreen.showModal();
               Game.ratingComment = String.valueOf(TextScreen.selectedText);
               openMenu(10);
               break dispatch;
            }
            case 20:
               closeMenu(this.menuId);
               // Entry 20 resumes play only from state 6; in any other state it just closes the
               // menu.
               if(Game.state == 6) {
                  Game.notifyChange(0);
                  Game.changeState(5, true);
                  break dispatch;
               }
               return;
            case 21:
               closeMenu(this.menuId);
               // After prompt 73 the crossword at the index stored in this.eventArg is deleted.
               // Declining reopens the same menu.
               if(PromptScreen.showPrompt(73)) {
                  deleteCrossword(this.eventArg, false);
                  break dispatch;
               }

               openMenu(this.menuId);
               break dispatch;
            case 22: {
               closeMenu(4);
               // Menu 4 is rebuilt when the check marks the crossword solved, so the entries for
               // unsolved crosswords go away. Otherwise it is reopened as it was.
               boolean checked = Game.checkSolution(false);
               if(Game.solved) {
                  recreate(4);
               } else {
                  openMenu(4);
                  hintItem.disabled = !Game.hasHints();
               }

               if(checked) {
                  Game.changeState(6, true);
                  break dispatch;
               }
               return;
            }
            case 23:
               closeMenu(0);
               runMenu(12);
               openMenu(0);
               break dispatch;
            case 24:
               closeMenu(12);
               new MessagePanel(78, 24, null, false, null).showModal();
               openMenu(12);
               break dispatch;
            case 25:
               closeMenu(this.menuId);
               this.navigateTo("p=forums");
               break dispatch;
            case 26:
               closeMenu(12);
               new MessagePanel(79, 26, null, false, null).showModal();
               openMenu(12);
               break dispatch;
            case 27:
               closeMenu(12);
               new MessagePanel(80, 27, null, false, null).showModal();
               openMenu(12);
               break dispatch;
            case 28: {
               closeMenu(12);
               Image[] creditImages = new Image[]{images[9], images[10], images[12], Game.imageGrid[0][0], Game.imageGrid[0][1], Game.imageGrid[0][2], Game.imageGrid[0][3], Game.imageGrid[1][0], Game.imageGrid[1][1], Game.imageGrid[1][2], images[13], Game.loadImage("/credits.png", -1, -1, -1)};
               new MessagePanel(81, 28, creditImages, false, null).showModal();
               openMenu(12);
               break dispatch;
            }
            case 29:
               closeMenu(12);
               new MessagePanel(82, 29, null, false, null).showModal();
               openMenu(12);
               break dispatch;
            case 30:
               closeMenu(this.menuId);
               this.navigateTo("p=support");
               break dispatch;
            case 31:
               closeMenu(12);
               new MessagePanel(83, 31, null, false, null).showModal();
               openMenu(12);
               break dispatch;
            case 32:
               closeMenu(12);
               runMenu(13);
               openMenu(12);
               break dispatch;
            case 33:
               closeMenu(this.menuId);
               if(PromptScreen.showPrompt(84)) {
                  Game.quit();
                  break dispatch;
               }

               openMenu(this.menuId);
               break dispatch;
            case 34:
               closeMenu(4);
               // The rating menu is rebuilt and run. A rating still at 0 afterwards means none was
               // given, so menu 4 comes back.
               rebuildAndRun(10);
               if(Game.rating == 0) {
                  openMenu(4);
                  hintItem.disabled = !Game.hasHints();
                  break dispatch;
               }
               return;
            case 35: {
               ImageStrip starStrip = (ImageStrip)source;
               // A tap steps the rating up by one half-star. From 10 it first dims all ten slots
               // and wraps to 0. For example, rating 4 lights slot 4 and becomes 5, and rating 10
               // resets, lights slot 0 and becomes 1.
               if(Game.rating == 10) {
                  Game.rating = 0;

                  for(int star = 0; star < 10; ++star) {
                     starStrip.setImage(star, images[star % 2 == 0?16:17]);
                  }
               }

               starStrip.setImage(Game.rating, images[Game.rating % 2 == 0?14:15]);
               Game.rating++;
               break dispatch;
            }
            case 36:
               closeMenu(4);
               if(PromptScreen.showPrompt(88)) {
                  // A hint fills the current word from the solution. If no cell of the word is
                  // empty (low 16 bits zero), prompt 89 must also be accepted.
                  boolean hasEmptyCell = false;
                  // The word runs from its start cell to its end cell inclusive, stepping 1 across
                  // or gridWidth down.
                  int step = Game.direction == 0?1:Game.gridWidth;
                  int cell = Game.wordStartX + Game.gridWidth * Game.wordStartY;
                  int wordEnd = Game.wordEndX + Game.gridWidth * Game.wordEndY;

                  for(; cell <= wordEnd; cell += step) {
                     if((Game.cells[cell] & 0xffff) == 0) {
                        hasEmptyCell = true;
                        break;
                     }
                  }

                  if(!hasEmptyCell && !PromptScreen.showPrompt(89)) {
                     break dispatch;
                  }

                  Game.notifyChange(8);

                  // Only cells that differ from the solution are counted in revealedCount. A hint
                  // is spent even when none differ.
                  for(cell = Game.wordStartX + Game.gridWidth * Game.wordStartY; cell <= wordEnd; cell += step) {
                     if(Game.cells[cell] != Game.solution[cell]) {
                        ++Game.revealedCount;
                        Game.cells[cell] = Game.solution[cell];
                     }
                  }

                  --Game.hints;
                  ++Game.hintsUsed;
                  Game.dirty = true;
                  Game.updateClue();
                  // The hint count label in menu 4 is updated in place; the menu is not reopened
                  // after a reveal.
                  this.valueLabels[3].setProp(WidgetPainter.textKey, String.valueOf(Game.hints).toCharArray());
                  break dispatch;
               }

               openMenu(4);
               hintItem.disabled = !Game.hasHints();
               break dispatch;
            case 37:
               closeMenu(10);
               Game.saveGame(true);
               recreate(4);
               break dispatch;
            case 38:
               closeMenu(this.menuId);
               // Menu 2 runs modally and leaves its result in this menu's eventArg. -1 means it
               // closed without a choice, so the main menu reopens.
               runMenu(2);
               if(this.eventArg == -1) {
                  openMenu(0);
                  break dispatch;
               }
               return;
            case 39:
               closeMenu(this.menuId);
               runMenu(1);
               openMenu(this.menuId);
               break dispatch;
            case 40:
               closeMenu(1);
               runMenu(11);
               openMenu(1);
               break dispatch;
            case 41:
               closeMenu(this.menuId);
               Game.saveCurrent();
               openCrossword((String)Game.crosswordNames.elementAt(this.eventArg));
               Game.notifyChange(0);
               break dispatch;
            case 42:
               closeMenu(8);
               if(PromptScreen.showPrompt(95)) {
                  // Prompt 72 is asked only until PageScreen.initialized is first set; declining
                  // it returns to menu 8.
                  if(!PageScreen.initialized && !PromptScreen.showPrompt(72)) {
                     openMenu(8);
                     break dispatch;
                  }

                  PageScreen.initialized = true;
                  // The crossword's state field 0 is set to 2 for the upload, and the old value is
                  // kept to restore if the upload fails.
                  int previousState = Game.getValue(this.eventArg, 0);
                  String name;
                  boolean isCurrent = (name = (String)Game.crosswordNames.elementAt(this.eventArg)).equals(Game.currentName);
                  Game.setValue(this.eventArg, 0, 2);
                  if(isCurrent) {
                     Game.saveGame(true);
                  } else if(!Game.pendingUploads.contains(name)) {
                     Game.pendingUploads.addElement(name);
                     Game.saveUploads();
                  }

                  MessagePopup.setVisible(true);
                  // On success the crossword is deleted with its data, and if it was current the
                  // main menu loses its first entry. On failure the old state is written back and
                  // saved.
                  if(PageScreen.uploadPending(0, 100)) {
                     if(isCurrent) {
                        Game.currentName = "";
                        Game.saveSettings();
                        menus[0].list.removeChild(menus[0].list.getChild(0));
                     }

                     deleteCrossword(this.eventArg, true);
                     if(menus[2] != null) {
                        menus[2].rebuildList();
                     }
                  } else {
                     Game.setValue(this.eventArg, 0, previousState);
                     Game.saveGame(true);
                     Game.saveStates();
                  }

                  MessagePopup.setVisible(false);
                  openMenu(2);
                  break dispatch;
               }

               openMenu(8);
               break dispatch;
            case 43:
            case 44:
            case 45: {
               closeMenu(this.menuId);
               Game.notifyChange(11);
               int mode;
               switch(command) {
               case 44:
                  mode = 1;
                  break;
               case 45:
                  mode = 2;
                  break;
               default:
                  mode = 0;
                  break;
               }

               // choosing the current order again reverses it
               if(mode == sortMode) {
                  sortAscending = !sortAscending;
               }

               sortMode = mode;
               // The list the item menu came from, delete view or normal list, is re-sorted and
               // pushed with focus on its first entry.
               menus[inDeleteView?9:2].rebuildList();
               pushMenu(inDeleteView?9:2);
               break dispatch;
            }
            case 47: {
               closeMenu(0);
               PageScreen.loadTrafficStats();
               Game.clearBuffer();
               Game.appendText(10, false);
               Game.appendNumber(PageScreen.thisMonthBytes / 1024, true);
               Game.buffer.append(".");
               // The remainder in tenths of 1024 gives one decimal digit of kB, from 0 to 9.
               // For example, 1536 bytes show as 1.5 kB.
               Game.appendNumber(PageScreen.thisMonthBytes % 1024 * 10 / 1024, false);
               Game.buffer.append(" kB\\");
               Game.appendText(9, false);
               Game.appendNumber(PageScreen.lastMonthBytes / 1024, true);
               Game.buffer.append(".");
               Game.appendNumber(PageScreen.lastMonthBytes % 1024 * 10 / 1024, false);
               Game.buffer.append(" kB");
               // The link button 53 is offered only when some traffic was recorded; accepting it
               // opens the statistics page.
               int linkText = -1;
               if(PageScreen.thisMonthBytes + PageScreen.lastMonthBytes > 0) {
                  linkText = 53;
               }

               if(PromptScreen.showDialog(-2, linkText, 51) && linkText != -1) {
                  this.navigateTo("p=ds");
                  break dispatch;
               }

               openMenu(0);
               break dispatch;
            }
            case 48:
               closeMenu(4);
               Game.viewSolution(Game.solved);
               break dispatch;
            // Commands 113 and 122 leave the inner switch and fall through to the choice stepping
            // below. For 122 the game screen is refreshed first, and action 3 returns without a
            // step.
            case 113:
               break;
            case 122:
               if(action != 3) {
                  Game.gameScreen.refresh();
                  break;
               }
               return;
            case 99999:
               // Command 99999 shuts the game down and sets the quitting flag.
               Game.shutdown();
               Game.quitting = true;
               return;
            default:
               // toggle entries carry ids from 512 upwards
               if(Game.inRange(command, 512, 767)) {
                  int toggle = command - 512;
                  if(this.toggleTexts[toggle] != null) {
                     // The text toggle cycles through its texts: from state 2 with three texts, (2
                     // + 1) % 3 gives 0. States 0, 1 and 2 set the input flags to (false, false),
                     // (true, true) and (true, false), the same mapping the constructor reads
                     // back.
                     this.toggleStates[toggle] = (this.toggleStates[toggle] + 1) % this.toggleTexts[toggle].length;
                     ((ImageStrip)source).setText(this.toggleTexts[toggle][this.toggleStates[toggle]]);
                     switch(this.toggleStates[toggle]) {
                     case 0:
                        Game.moveAfterInput = false;
                        Game.skipFilledCells = false;
                        return;
                     case 1:
                        Game.moveAfterInput = true;
                        Game.skipFilledCells = true;
                        return;
                     case 2:
                        Game.moveAfterInput = true;
                        Game.skipFilledCells = false;
                        break;
                     default:
                        break;
                     }
                     break dispatch;
                  }

                  // An on/off toggle flips between 0 and 1 and between images 0 and 1. The Game
                  // flag is flipped too, but only for ids below 1024.
                  if(this.toggleTypes[toggle] == -1) {
                     this.toggleStates[toggle] = 1 - this.toggleStates[toggle];
                     ((ImageStrip)source).setImage(0, images[this.toggleStates[toggle] > 0?1:0]);
                     if(this.toggleIds[toggle] < 1024) {
                        setFlag(this.toggleIds[toggle], !getFlag(this.toggleIds[toggle]));
                     }
                     return;
                  }
               }
               return;
            }

            // A tap advances the choice by its step and wraps past the maximum to the minimum. For
            // example, the level choice with maximum 2 goes from 2 to 3, which exceeds it, so it
            // returns to 0.
            if(action != 3) {
               int index;
               for(index = this.choiceIds.length - 1; index >= 0 && this.choiceIds[index] != command; --index) {
                  ;
               }

               int value;
               if((value = currentValue(command) + this.steps[index]) > this.maxValues[index]) {
                  value = this.minValues[index];
               }

               this.applyValue(command, value);
               this.updateBar(index, value);
               break;
            }
            return;
         }
         break;
      case 8:
         closeMenu(this.menuId);
         if(command != -1 && command != -4) {
            int itemCommand = ((Widget2)source).eventArg;
            // Opens the item menu for the crossword whose index is the source entry's eventArg,
            // with that index as the menu's eventArg for the commands that act on it.
            runMenuAt(this.menuId == 2?(Game.getValue(itemCommand, 0) == 3?6:8):5, itemCommand, true);
            return;
         }

         // Close (-1) and home page (-4) entries have no crossword, so menu 7 opens instead.
         runMenu(7);
         return;
      default:
         break;
      }
   }

   /**
    * Makes the named crossword current, loading it only when the name changes, and rebuilds the
    * list and game menus. The loading popup advances in three equal steps from its current
    * progress toward 100. For example, 50 gives a step of 12, then 62, 74 and 86, then 100.
    */
   public static final boolean openCrossword(String name) {
      String previousName = Game.currentName;
      Game.getValue(Game.crosswordNames.indexOf(name), 0);
      MessagePopup.setVisible(true);
      int progress = MessagePopup.getProgress();
      int step = (100 - progress) / 4;
      Game.currentName = name;
      Game.saveSettings();
      // When no crossword was current, the main menu is rebuilt so it gains entry 20.
      if(previousName.length() == 0) {
         recreate(0);
      }

      MessagePopup.setProgress(progress += step);
      // A crossword without a CD record yet counts as new; help page 1 is shown for it once it
      // opens unsolved.
      boolean isNew = !Game.recordExists("CD|" + Game.currentName);
      if(!previousName.equals(Game.currentName)) {
         Game.loadCrossword(Game.currentName);
         Game.loadSkin(Game.cellSize);
         Game.deleteRecord("CF|" + name);
         Game.initGrid();
      }

      MessagePopup.setProgress(progress += step);
      Game.solved = false;
      int index;
      // State 0 becomes 1 and is saved. State 3 marks the crossword solved and restores its solved
      // grid.
      switch(Game.getValue(index = Game.crosswordNames.indexOf(name), 0)) {
      case 0:
         Game.setValue(index, 0, 1);
         Game.saveStates();
         break;
      case 3:
         Game.solved = true;
         Game.restoreSolved(true);
         break;
      default:
         break;
      }

      MessagePopup.setProgress(progress += step);
      recreate(2);
      recreate(4);
      MessagePopup.setProgress(100);
      MessagePopup.setVisible(false);
      Game.changeState(5, true);
      // For a solved crossword the settings are saved with an empty current name, then the name is
      // restored in memory. The grid is also made read-only.
      if(Game.solved) {
         String currentName = Game.currentName;
         Game.currentName = "";
         Game.saveSettings();
         Game.currentName = currentName;
         Game.editable = false;
         Game.redrawGrid();
      } else if(isNew) {
         Game.showHelp(1);
      }

      Game.refreshView();
      return true;
   }

   private void openHomePage() {
      this.navigateTo("");
   }

   /**
    * Runs a page session; the download outputs are cleared first so only this session's results
    * are acted on. When a crossword was downloaded, its records are written with progress from 10
    * to 50 before it is opened. Any write failure removes all its records and opens the delete
    * view.
    */
   private void navigateTo(String page) {
      PageScreen.busy = true;
      Game.downloadedName = null;
      PageScreen.crosswordData = null;
      PageScreen.crosswordInfo = null;
      PageScreen.skinData = null;
      PageScreen.start(page, true);
      PageScreen.busy = false;
      if(Game.downloadedName != null) {
         Game.saveCurrent();
         MessagePopup.setVisible(true);
         int failed = 0;
         if(!PageScreen.hasDownloaded) {
            PageScreen.hasDownloaded = true;
            Game.saveSettings();
            MessagePopup.setProgress(10);
         }

         if(PageScreen.crosswordData != null) {
            // a dummy record checks that there is room before the real data is written
            if((failed = !Game.writeRecord("CF|DUMMY", new byte[1024])?1:0) == 0) {
               failed = !Game.writeRecord("CW|" + PageScreen.crosswordName, PageScreen.crosswordData)?1:0;
            }

            MessagePopup.setProgress(20);
         }

         // The dummy record is removed whether or not the real write happened.
         Game.deleteRecord("CF|DUMMY");
         // A two-byte info array is treated as no data and not written.
         if(failed == 0 && PageScreen.crosswordInfo != null && PageScreen.crosswordInfo.length != 2) {
            failed = !Game.writeRecord("CD|" + PageScreen.crosswordName, PageScreen.crosswordInfo)?1:0;
            MessagePopup.setProgress(30);
         }

         if(failed == 0 && !Game.crosswordNames.contains(PageScreen.crosswordName)) {
            if(!Game.recordExists("CD|" + PageScreen.crosswordName)) {
               Game.prepareFile(PageScreen.crosswordName, true);
               // The empty grid record is 128 bytes plus (gridWidth - 2) * (gridHeight - 2), using
               // the sizes set after prepareFile. For example, 17 by 17 gives 128 + 225 = 353
               // bytes.
               byte[] emptyGrid = new byte[128 + (Game.gridWidth - 2) * (Game.gridHeight - 2)];
               failed |= !Game.writeRecord("CF|" + PageScreen.crosswordName, emptyGrid)?1:0;
               MessagePopup.setProgress(40);
            }

            if(failed == 0) {
               // The name and its state start at the same index in the two parallel vectors, and
               // both are saved.
               Game.crosswordNames.addElement(PageScreen.crosswordName);
               Game.crosswordStates.addElement(new Integer(0));
               Game.saveNames();
               Game.registerName(PageScreen.crosswordName);
            }
         }

         if(failed == 0) {
            int index;
            // A downloaded crossword left in state 2 is set back to 1.
            if(Game.getValue(index = Game.crosswordNames.indexOf(PageScreen.crosswordName), 0) == 2) {
               Game.setValue(index, 0, 1);
            }

            Game.saveStates();
            // The skin data holds, for each cell size in order, a short length followed by that
            // many bytes, stored under a key of skin name and cell size. A read error stops
            // storing silently, and the theme references are still counted.
            if(PageScreen.skinData != null && PageScreen.skinData.length != 2) {
               try {
                  DataInputStream stream = new DataInputStream(new ByteArrayInputStream(PageScreen.skinData));

                  for(int skin = 0; skin < Game.cellSizes.length; ++skin) {
                     String key = "CS|" + PageScreen.skinName + "|" + Game.cellSizes[skin];
                     byte[] data = new byte[stream.readShort()];
                     stream.readFully(data);
                     Game.writeRecord(key, data);
                  }

                  stream.close();
               } catch (Exception e) {
               }

               Game.changeThemeRefs(PageScreen.skinName, 1);
            }

            MessagePopup.setProgress(50);
            openCrossword(Game.downloadedName);
            Game.notifyChange(0);
            return;
         }

         PageScreen.crosswordData = null;
         PageScreen.crosswordInfo = null;
         PageScreen.skinData = null;
         Game.deleteRecord("CW|" + PageScreen.crosswordName);
         Game.deleteRecord("CD|" + PageScreen.crosswordName);
         Game.deleteRecord("CF|" + PageScreen.crosswordName);
         Game.downloadedName = null;
         new MessagePanel(102, true).showModal();
         // only a full store fails here: the delete view makes room
         runMenu(9);
         showMenu(this.menuId, false);
      } else {
         showMenu(this.menuId, false);
      }
   }

   public final void init() {
      this.setLeft(0);
      // The menu is docked to the bottom edge: its top is the screen height minus its own height.
      this.setTop(Game.screenHeight - this.computeHeight(-1));
   }

   public final int computeWidth(int height) {
      return Game.screenWidth;
   }

   public final int computeHeight(int width) {
      // The height is capped at three quarters of the screen; for example, a 320-pixel screen
      // allows at most 240.
      return Game.min(Game.screenHeight * 3 >> 2, super.computeHeight(width));
   }

   /**
    * Applies a choice value. A level change switches level, re-places the cursor after clearing
    * its previous position, and drops every cached menu except 1 and 4 so they are rebuilt on next
    * use. A cell-size index selects that size's skin.
    */
   private void applyValue(int id, int value) {
      switch(id) {
      case 113:
         if(Game.level != value) {
            Game.level = value;
            Game.setLevelIndex(value);
            Game.applyLevel();
            if(Game.solution != null) {
               Game.prevCursorIndex = -1;
               // Clearing the previous cursor position makes moveCursor treat the unchanged
               // position as new.
               Game.prevDirection = -1;
               Game.moveCursor(Game.cursorIndex, Game.direction, 0, false, false, true, true);
            }

            this.layoutChildren(true);

            for(int menu = 0; menu < menus.length; ++menu) {
               if(menu != 1 && menu != 4) {
                  menus[menu] = null;
               }
            }

            if(menus[4] != null) {
               menus[4].layoutChildren(true);
            }
         }
         break;
      case 122:
         Game.setSkin(Game.cellSizes[value]);
         this.refresh();
         return;
      default:
         break;
      }
   }

   /**
    * Gives the current value of a choice id. For 122 it is the index of the current cell size in
    * cellSizes, or 0 when the size isn't listed.
    */
   private static short currentValue(int id) {
      switch(id) {
      case 36:
         return (short)Game.hints;
      case 113:
         return (short)Game.level;
      case 122:
         for(int skin = 0; skin < Game.cellSizes.length; ++skin) {
            if(Game.cellSizes[skin] == Game.cellSize) {
               return (short)skin;
            }
         }
         return 0;
      default:
         return 0;
      }
   }

   /**
    * Sets the Game flag for a toggle id and reports change 9, which is reported even for ids it
    * doesn't know.
    */
   private static void setFlag(int id, boolean value) {
      switch(id) {
      case 46:
         Game.checkWhenFull = value;
         break;
      case 116:
         Game.showClueBar = value;
         break;
      case 117:
         Game.highlightWord = value;
         break;
      case 118:
         Game.showClueNumbers = value;
         break;
      case 119:
         Game.markWrongLetters = value;
         break;
      case 120:
         Game.clueBarOnTop = value;
         break;
      default:
         break;
      }

      Game.notifyChange(9);
   }

   /**
    * Reads the Game flag for a toggle id; unknown ids read as false.
    */
   private static boolean getFlag(int id) {
      switch(id) {
      case 46:
         return Game.checkWhenFull;
      case 116:
         return Game.showClueBar;
      case 117:
         return Game.highlightWord;
      case 118:
         return Game.showClueNumbers;
      case 119:
         return Game.markWrongLetters;
      case 120:
         return Game.clueBarOnTop;
      default:
         return false;
      }
   }

   /**
    * Builds a five-cell footer row: left button, filler, fixed gap, filler, right button. Columns
    * 0, 2 and 4 are fixed so the fillers take up the slack. A text id of -1 leaves that button's
    * cell empty, and left texts 53, 67 and 50 get the images[13] icon.
    */
   public static Widget2 buildFooter(int leftText, int rightText, int leftCommand, int rightCommand) {
      int paddingX = scale(images[6].getWidth() / 3);
      int paddingY = scale(images[6].getHeight() / 3);
      GridPanel row = new GridPanel(5, 1);
      Widget2 leftButton = null;
      Image icon = leftText != 53 && leftText != 67 && leftText != 50?null:images[13];
      if(leftText != -1) {
         (leftButton = new KeyedSprite(-1, Game.getText(leftText), 9, icon, paddingX, paddingY, -9999, 10, 0, leftCommand)).setProp(WidgetPainter.frameKey, images[6]);
         leftButton.setIntProp(WidgetPainter.colorKey, -1);
      }

      Widget2 rightButton = null;
      if(rightText != -1) {
         (rightButton = new KeyedSprite(-1, Game.getText(rightText), 10, null, paddingX, paddingY, -9999, 11, rightText == 51?14:0, rightCommand)).setProp(WidgetPainter.frameKey, images[7]);
         rightButton.setIntProp(WidgetPainter.colorKey, -1);
      }

      row.appendCells5(leftButton, LayoutConstraints.createFill(1), LayoutConstraints.createFixedWidth(1), LayoutConstraints.createFill(1), rightButton);
      row.setColumnFixed(0, true);
      row.setColumnFixed(2, true);
      row.setColumnFixed(4, true);
      return row;
   }

   /**
    * Clears the list and refills it with one entry per crossword in sort order. Menu 2 also gets
    * the home page entry (-4) at the top, and again at the bottom when any crossword exists. row
    * tracks the list child index of each crossword, so it starts at 1 when the top entry exists.
    */
   private void rebuildList() {
      while(this.list.childCount() > 0) {
         this.list.removeChild(this.list.getChild(this.list.childCount() - 1));
      }

      int row = 0;
      if(this.menuId == 2) {
         this.addImageEntry(-4, Game.getText(15), new Image[]{images[13]}, false);
         row = 1;
      }

      sortKeys = new int[Game.crosswordNames.size()];
      int sortField = -1;
      switch(sortMode) {
      case 1:
         sortField = 1;
         break;
      case 2:
         sortField = 2;
         break;
      default:
         break;
      }

      // the low byte keeps the crossword index, the sort value goes above it
      for(int key = 0; key < sortKeys.length; ++key) {
         sortKeys[key] = key;
         if(sortField != -1) {
            // For example, index 3 with sort value 7 packs to 7 << 8 | 3 = 1795. Because the index
            // is recovered with & 255, the packing holds for indices 0 to 255. In mode 0 the keys
            // are plain indices, so the ascending order is list order.
            sortKeys[key] |= Game.getValue(key, sortField) << 8;
         }
      }

      if(sortKeys.length > 1) {
         quickSort(0, sortKeys.length - 1);
         if(!sortAscending) {
            // Descending order reverses the sorted keys by swapping mirror pairs down to the
            // middle.
            for(int key = sortKeys.length / 2 - 1; key >= 0; --key) {
               int swap = sortKeys[key];
               sortKeys[key] = sortKeys[sortKeys.length - 1 - key];
               sortKeys[sortKeys.length - 1 - key] = swap;
            }
         }
      }

      for(int key = 0; key < sortKeys.length; ++key) {
         int index = sortKeys[key] & 255;
         String name = (String)Game.crosswordNames.elementAt(index);
         Image firstImage;
         if((firstImage = Game.getImage(0, Game.getValue(index, 1))) == null) {
            firstImage = images[2];
         }

         Image secondImage;
         if((secondImage = Game.getImage(1, Game.getValue(index, 2))) == null) {
            secondImage = images[2];
         }

         // Each entry shows a status image chosen by state field 0, plus two images from fields 1
         // and 2 that fall back to images[2]. In the delete view the current crossword's entry is
         // made inactive, so it cannot be chosen there.
         this.addImageEntry(index, name.toCharArray(), new Image[]{images[9 + Game.getValue(index, 0)], firstImage, secondImage}, this.menuId == 2?false:name.equals(Game.currentName));
         if(name.equals(Game.currentName)) {
            this.list.getChild(row).setIntProp(WidgetPainter.colorKey, -1);
         }

         ++row;
      }

      if(this.menuId == 2 && sortKeys.length > 0) {
         this.addImageEntry(-4, Game.getText(15), new Image[]{images[13]}, false);
      }

      this.addItemWithText(-1, 13);
   }

   private void addTitle(int textId) {
      Widget2 title;
      (title = new TextFieldItem(-1, Game.getText(textId), 0, 0, 0)).disabled = true;
      title.setIntProp(WidgetPainter.disabledColorKey, -1);
      this.frame.addChild(title);
      this.frame.setRowFixed(0, true);
   }

   private void addItem(int id) {
      this.addEntry(id, Game.getText(id), false);
   }

   private void addItemWithText(int id, int textId) {
      this.addEntry(id, Game.getText(textId), false);
   }

   private void addEntry(int id, char[] text, boolean inactive) {
      this.addImageEntry(id, text, null, false);
   }

   /**
    * Creates a text entry when there are no images and an image strip otherwise. An inactive entry
    * is disabled; any other entry takes focus and the pointer.
    */
   private void addImageEntry(int id, char[] text, Image[] entryImages, boolean inactive) {
      Widget2 entry;
      if(entryImages == null) {
         entry = new TextFieldItem(-1, text, 1, 10, 0);
      } else {
         entry = new ImageStrip(text, 10, entryImages, true, 1, 10, 0);
      }

      entry.eventArg = id;
      if(inactive) {
         entry.disabled = true;
      } else {
         entry.takesPointer = true;
         entry.takesFocus = true;
      }

      this.list.addChild(entry);
   }

   /**
    * Records the slot's range, maximum and command id, adds the labelled choice entry and draws
    * its bar for the current value.
    */
   private void addChoice(int id, int index, int min, int max, int step) {
      this.steps[index] = 1;
      short value = currentValue(id);
      this.minValues[index] = 0;
      this.maxValues[index] = max;
      this.choiceIds[index] = id;
      this.list.addChild(this.choiceItems[index] = new ChoiceItem(null, new TextFieldItem(Game.getText(id), 1), null, null, 10, 0, id));
      this.updateBar(index, value);
   }

   /**
    * The bar's fill is value * 10 / (max - min) units wide, with a 2-unit lead and 12 - width
    * after it, 14 in all. For example, value 1 of 0 to 2 gives 5, so the cells are 2, 5 and 7. A
    * zero width is drawn 1 unit wide in opaque black.
    */
   private void updateBar(int index, int value) {
      int color = -1;
      GridPanel bar = new GridPanel(3, 1, 0, scale(3));
      int width;
      if((width = value * 10 / (this.maxValues[index] - this.minValues[index])) == 0) {
         width = 1;
         color = -16777216;
      }

      Widget2 fill = new LayoutConstraints(WidgetPainter.scrollBarKey, width, 4, -1, -1);
      if(color == -1) {
         fill.setFocusedBorderColor(-1);
      }

      bar.appendCells3(LayoutConstraints.createFixedWidth(2), fill, LayoutConstraints.createFixedWidth(12 - width));
      bar.setBorderColor(-1);
      bar.setBackgroundColor(-1);
      this.choiceItems[index].setRightChild(bar);
   }

   /**
    * Allocates eight slots for every toggle array and resets the count; a menu adds at most that
    * many toggles.
    */
   private void initToggles(int count) {
      this.toggleIds = new int[8];
      this.toggleTypes = new int[8];
      this.togglePositions = new int[8];
      this.toggleStates = new int[8];
      this.toggleTexts = new char[8][][];
      this.toggleCount = 0;
   }

   private void addToggle(int id) {
      char[] text = Game.getText(id);
      boolean enabled = getFlag(id);
      this.addToggleEntry(id, -1, text, enabled?1:0, 0);
   }

   /**
    * Styles 0 and 1 pick image 0/1 or 2/3 by state, and style 2 always uses image 4.
    * togglePositions records the entry's list index. Each entry gets type -1, which is the type
    * onEvent flips as an on/off toggle.
    */
   private void addToggleEntry(int id, int type, char[] text, int state, int style) {
      int imageIndex = 0;
      switch(style) {
      case 0:
         imageIndex = state > 0?1:0;
         break;
      case 1:
         imageIndex = state > 0?3:2;
         break;
      case 2:
         imageIndex = 4;
         break;
      default:
         break;
      }

      Widget2 entry;
      (entry = new ImageStrip(text, 10, new Image[]{images[imageIndex]}, true, 1, 10, 0)).eventArg = 512 + this.toggleCount;
      entry.takesPointer = true;
      entry.takesFocus = true;
      this.togglePositions[this.toggleCount] = this.list.childCount();
      this.list.addChild(entry);
      this.toggleIds[this.toggleCount] = id;
      this.toggleTypes[this.toggleCount] = -1;
      this.toggleStates[this.toggleCount] = state;
      ++this.toggleCount;
   }

   /**
    * Any existing menu for the id is detached before a fresh one replaces it in the cache.
    */
   public static void recreate(int id) {
      destroyMenu(id);
      menus[id] = new GameMenu(id);
   }

   private static void pushMenu(int id) {
      showMenu(id, true);
   }

   private static void openMenu(int id) {
      showMenu(id, false);
   }

   /**
    * prepareMenu runs first because it may rebuild menu 4 or switch the delete-view flag. With
    * push set, focus moves to the child picked by pickChildNear before the screen is shown.
    */
   private static void showMenu(int id, boolean push) {
      prepareMenu(id);
      if(menus[id] == null) {
         recreate(id);
      }

      menus[id].refresh();
      if(push) {
         Navigator.setFocus(Navigator.pickChildNear(menus[id], null, false, 1));
      }

      Navigator.showScreen(menus[id], true);
   }

   public static void runMenu(int id) {
      runMenuAt(id, -9999, true);
   }

   private static void startCluesMenu(int id) {
      // The id argument is not used: this runs menu 3 and leaves focus where the clue menu's
      // constructor put it.
      runMenuAt(3, -9999, false);
   }

   /**
    * Like showMenu, but the selection is stored in the menu's eventArg and the menu is shown
    * modally. Callers such as case 23 reopen their own menu right after this call returns.
    */
   private static void runMenuAt(int id, int selection, boolean push) {
      prepareMenu(id);
      if(menus[id] == null) {
         recreate(id);
      }

      menus[id].setEventArg(selection).refresh();
      if(push) {
         Navigator.setFocus(Navigator.pickChildNear(menus[id], null, false, 1));
      }

      menus[id].showModal();
   }

   private static void prepareMenu(int id) {
      switch(id) {
      case 2:
         inDeleteView = false;
         return;
      case 4:
         // Menu 4 is rebuilt only when it is missing or when hint availability has changed since
         // its last build.
         if(menus[id] != null && lastHintState == Game.hasHints()) {
            break;
         }

         recreate(id);
         lastHintState = Game.hasHints();
         return;
      case 9:
         inDeleteView = true;
         break;
      default:
         break;
      }
   }

   /**
    * menus[id] must exist here; it is refreshed, then taken off the navigator.
    */
   private static void closeMenu(int id) {
      menus[id].refresh();
      Navigator.removeScreen(menus[id]);
   }

   public static void rebuildAndRun(int id) {
      recreate(id);
      runMenu(id);
   }

   public static void destroyMenu(int id) {
      if(menus[id] != null) {
         menus[id].detach();
      }

      menus[id] = null;
   }

   /**
    * Key events flagged with bit 1 are passed on. When action 1 or 3 leaves focus where it was,
    * focus wraps around the menu through pickChildNear. Actions 4 and 2 step the focused star
    * strip or choice down or up.
    */
   public final boolean handleKeyEvent(int keyCode, int action, int flags) {
      if((flags & 1) != 0) {
         return false;
      } else {
         Widget2 previous = this.focusChild;
         boolean handled = super.handleKeyEvent(keyCode, action, flags);
         if(action != 1 && action != 3 || previous != this.focusChild) {
            if(action == 4 || action == 2) {
               int command;
               switch(command = this.focusChild.eventArg) {
               case 35:
                  ImageStrip starStrip = (ImageStrip)this.focusChild;
                  if(action == 4) {
                     // Key steps clamp instead of wrapping: the rating stays between 1 and 10. For
                     // example, rating 5 lowered becomes 4, and slot 4 gets the dim image.
                     if(Game.rating > 1) {
                        --Game.rating;
                        starStrip.setImage(Game.rating, images[Game.rating % 2 == 0?16:17]);
                     }
                     return handled;
                  }

                  if(Game.rating < 10) {
                     starStrip.setImage(Game.rating, images[Game.rating % 2 == 0?14:15]);
                     ++Game.rating;
                  }
                  return handled;
               case 113:
                  break;
               case 122:
                  Game.gameScreen.refresh();
                  break;
               default:
                  return handled;
               }

               int index;
               for(index = this.choiceIds.length - 1; index >= 0 && this.choiceIds[index] != command; --index) {
                  ;
               }

               // Choice values step within their slot's range, so they clamp at minValues and
               // maxValues, unlike the wrap in onEvent.
               int value = currentValue(command);
               if(action == 4) {
                  if(value > this.minValues[index]) {
                     value -= this.steps[index];
                  }
               } else if(value < this.maxValues[index]) {
                  value += this.steps[index];
               }

               this.applyValue(command, value);
               this.updateBar(index, value);
            }

            return handled;
         }

         Navigator.setFocus(Navigator.pickChildNear(this, null, false, action == 1?-1:1));
         return true;
      }
   }

   /**
    * Converts a size by the factor 1000 / min(scaleWidth, scaleHeight); for example, 30 with a
    * minimum of 500 gives 60.
    */
   public static int scale(int size) {
      return size * 1000 / (Game.scaleWidth <= Game.scaleHeight?Game.scaleWidth:Game.scaleHeight);
   }

   /**
    * Sorts sortKeys[low..high] inclusive in place around the middle element. The two cursors swap
    * out-of-place pairs until they cross, then each side that still has two or more elements is
    * sorted recursively.
    */
   private static void quickSort(int low, int high) {
      int left = low;
      int right = high;
      // The addition binds tighter than the shift, so this is (low + high) / 2.
      int pivot = sortKeys[low + high >> 1];

      do {
         while(sortKeys[left] < pivot) {
            ++left;
         }

         while(pivot < sortKeys[right]) {
            --right;
         }

         if(left <= right) {
            int swap = sortKeys[left];
            sortKeys[left] = sortKeys[right];
            sortKeys[right] = swap;
            ++left;
            --right;
         }
      } while(left <= right);

      if(low < right) {
         quickSort(low, right);
      }

      if(left < high) {
         quickSort(left, high);
      }

   }

   /**
    * Removes a crossword's records and its entry in the two parallel name and state vectors, then
    * rebuilds both list menus. The CD record survives while the name is still waiting for upload,
    * unless removeData is set. Without removeData, in the normal list view, a deleted current
    * crossword is unset and menu 2 is shown again.
    */
   private static void deleteCrossword(int index, boolean removeData) {
      Game.notifyChange(10);
      String name = (String)Game.crosswordNames.elementAt(index);
      // The CW record is read only for names absent from recordIndex. Its header is skipped up to
      // the theme name, so that theme's reference count can be lowered before the record is
      // deleted.
      if(!Game.recordIndex.containsKey(name)) {
         byte[] data = Game.readRecord("CW|" + name);
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

         try {
            stream.readUTF();
            stream.readInt();
            stream.readByte();
            String theme = stream.readUTF();
            stream.close();
            if(theme.length() > 0) {
               Game.changeThemeRefs(theme, -1);
            }
         } catch (Exception e) {
         }

         Game.deleteRecord("CW|" + name);
      }

      if(removeData || !Game.pendingUploads.contains(name)) {
         Game.deleteRecord("CD|" + name);
      }

      Game.deleteRecord("CF|" + name);
      // The name and state are removed at the same index so the two vectors stay parallel.
      Game.crosswordNames.removeElementAt(index);
      Game.saveNames();
      Game.crosswordStates.removeElementAt(index);
      Game.saveStates();
      Game.saveSettings();
      if(menus[2] != null) {
         menus[2].rebuildList();
      }

      if(menus[9] != null) {
         menus[9].rebuildList();
      }

      if(!removeData) {
         Game.updateList();
         if(!inDeleteView) {
            if(name.equals(Game.currentName)) {
               Game.currentName = "";
               Game.solution = null;
               menus[0].list.removeChild(menus[0].list.getChild(0));
            }

            showMenu(2, false);
         }
      }
   }
}
