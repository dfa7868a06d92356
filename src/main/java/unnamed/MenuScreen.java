/*
 * Runs a 208-pixel-wide menu system for both the title screen (modeFlag 0) and the in-game pause
 * menu (modeFlag 1): it loads the sprites, builds the menu tables, reads one key per frame and
 * paints the current sub-screen. Menus live in two flat tables: menuRows holds one int[5] per menu
 * and itemRows one int[6] per entry, and each menu owns a contiguous slice of entries that setMenu
 * copies into visibleEntries and labels for paintList. screenState picks what update and paint do:
 * the list, a text popup, a confirm dialog, mode detail, ranking, name entry, the intro animation
 * or storage work. Soft-key commands do not run on the key press: handleKey records a held key,
 * checkKeyHold runs handleCommand 300 ms later, and a select starts a cursor slide that calls
 * activateEntry when it ends. loadStep must be stepped until it returns false before paint or
 * update, because initScreen reads the frame and cursor sprites it loads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	// Display State
	public int screenState = 0;

	/**
	 * Set together by the delete-data confirmation (storageTask 1, then back to the list with 0)
	 * just before it enters state 9.
	 */
	private int screenAfterStorage, storageTask;
	
	/**
	 * Display strings for visibleEntries, index for index. buildLabels rebuilds them on every
	 * setMenu, so an option row's "name: value" text shows the entry's current [4].
	 */
	public String[] labels = null;
	
	/**
	 * Follow-up for the confirm dialog (states 2 and 7), which handleCommand 120 and 121 switch
	 * on. It is set from an entry's [5] by activateEntry, to 0 by command 50 and to 1 by
	 * setScreen(7).
	 */
	private int nextAction = -1;
	
	/**
	 * Soft key waiting to fire: 1 for left, 2 for right, -1 for none. While it is set, handleKey
	 * ignores every key and paintSoftKeys draws that key highlighted.
	 */
	private int heldKey = -1;
	/**
	 * Time from Util.currentTime when heldKey was set; checkKeyHold measures the 300 ms wait from
	 * it.
	 */
	private long keyPressTime = 0;
	
	/**
	 * One int[5] per menu, built from menuRowList by buildMenuRows; the layout is given at addRow.
	 * The row arrays are the same objects as in the Vector, so counts raised through findRow show
	 * up in both.
	 */
	public int[][] menuRows = null;
	/**
	 * Builder list filled by addRow while buildMenu runs; buildMenu sets it to null when it
	 * finishes.
	 */
	public Vector menuRowList = new Vector();
	
	/**
	 * One int[6] per entry in insertion order, so each menu's entries form the slice from row[2]
	 * up to but not including row[2] + row[3].
	 */
	public int[][] itemRows = null;
	public Vector itemList = new Vector();

	/**
	 * Index in itemList of the last entry added, -1 before the first; addRow uses itemCount + 1 as
	 * the new row's first index.
	 */
	public int itemCount = -1;
	
	/**
	 * Slice of itemRows for the current menu. The inner arrays are the same objects as in
	 * itemRows, so changing [4] here also changes the stored entry.
	 */
	private int[][] visibleEntries = null;
	
	/**
	 * Row id of the current menu, matched against menuRows[][0]; it is not an index into menuRows.
	 */
	public int menuId = 0;
	
	/**
	 * Index into visibleEntries of the highlighted entry; moveSelection writes it back into the
	 * row's [4].
	 */
	public int selectedIndex = 0;
	
	/**
	 * Index of the first entry drawn, chosen so that once the list scrolls the selected entry sits
	 * on the last visible line.
	 */
	private int firstVisible = 0;
	
	/**
	 * Number of entries that fit between the scroll frames, capped at the entry count by
	 * layoutList.
	 */
	private int visibleCount = 0;
	
	/**
	 * Until initScreen has built the menu, paintList draws nothing.
	 */
	private boolean layoutReady = false;
	
	/**
	 * Half of the unused vertical space; paintList adds it to startY so the list is centered.
	 */
	private int topOffset = 0;
	
	/**
	 * True while name entry shows the mode-unlocked message instead of the input form; it also
	 * lets key 21 fire the left soft key.
	 */
	private boolean showingMessage = false;
	
	/**
	 * Static guard that stores a high score only once per name entry, even if command 51 runs
	 * twice; this class sets it but never clears it.
	 */
	public static boolean nameSaved = false;
	

	// Layout Geometry
	private int bannerId;           // bg banner
	/**
	 * cursorSpriteId is the cursor animation that moves during a slide, and cursorOverlayId is the
	 * animated right end of the selection bar.
	 */
	private int cursorSpriteId, cursorOverlayId;  // cursor animations

	private int leftHighlightId, rightHighlightId; // soft key highlight animations

	/**
	 * Action ids of the two soft keys, -1 for none. Each id is also the string id of the key's
	 * label and the command passed to handleCommand.
	 */
	public int softLeftAction = -1, softRightAction = -1;

	/**
	 * menuX is the horizontal center used for list text; menuTop and menuBottom bound the list
	 * vertically and are narrowed for menu 6.
	 */
	private int menuX = 0, menuTop = 0, menuBottom = 0, menuRight = 0;

	/**
	 * Vertical pixels between list lines and around the scroll frame sprites.
	 */
	private int itemGap = 0;

	// frame chrome dimensions
	private int leftCapWidth, rightCapWidth, tileWidth, frameHeight, frameWidth;
	
	/**
	 * Distance the selection cursor has moved during a slide; it returns to 0 when the slide ends.
	 */
	private int slideOffset = 0;
	
	/**
	 * Left margin of the selection bar; the bar mirrors it on the right and ends at 208 -
	 * leftPadding. initScreen sets it to 14.
	 */
	private int leftPadding=32;
	
	// scroll
	private int highlightY = 0;
	/**
	 * True from command 49 until updateSlide finishes. Meanwhile handleKey and startKeyHold ignore
	 * keys.
	 */
	private boolean sliding = false;

	/**
	 * paintList wraps option-row labels in these two characters.
	 */
	private char openQuote = '\u00ab';
	private char closeQuote = '\u00bb';

	/**
	 * Pixels added to slideOffset on each update; updateScrollStep sets it from the frame time.
	 */
	public int scrollStep = 1;
	
	/**
	 * 0 for the title menu and 1 for the in-game menu. It decides which tables buildMenu creates,
	 * the popup top (20 or 0) and height (140 or 145), and whether paint draws the background.
	 */
	public int modeFlag = 0;
	
	/**
	 * Popup shown by the text, detail, confirm and name-entry screens; setScreen(0) drops it.
	 */
	public Popup popup = null;

	/**
	 * Single-string content for buildInfo; when it is non-null it becomes the popup.
	 */
	public String infoText = null;
	
	/**
	 * Mode snapshot from Clock.getMode; it decides which statistics buildInfo(8) lists.
	 */
	private int playedMode;

	/**
	 * Mode whose records the ranking and records screens show. activateEntry takes it from an
	 * entry's [5] in menus 4 and 5.
	 */
	private int selectedSlot;

	/**
	 * score and slotIndex describe the finished game for name entry. Command 51 stores them and
	 * checks slotIndex + 1 for an unlock.
	 */
	public int score;

	public int slotIndex;

	/**
	 * Level shown on the name-entry screen.
	 */
	public int levelReached;
	
	// Sprite Arrays & Animation

	public static Sprite[] firstModeIcons = null;  // mode 0 icons (unlocked/locked)
	public static Sprite[] secondModeIcons = null; // mode 1 icons (unlocked/locked)
	public static Sprite[] thirdModeIcons = null;  // mode 2 icons (unlocked/locked)
	public static Sprite[] panelSprites = null;     // menu background and soft key panels
	public static Sprite[] cursorSprites = null;    // Selected menu cursor
	public static Sprite[] frameSprites = null;     // Scroll frame borders
	/**
	 * Like the cursor and frame sprites, these are static and loaded only on the first load, and
	 * releaseSprites leaves them in place for later screens.
	 */
	public static Sprite[] cellSprites = null;
	public static Sprite[] bannerSprites = null;
    public static Sprite[] tileSprites = null;
    public static Sprite[] chromeSprites = null;
    /**
     * Next loadStep stage. It starts at 0 and stops advancing at 5.
     */
    public int stateStep;
    /**
     * Mode index, 0 to 2, shown on the detail screen. handleScroll cycles it, and command 49
     * starts that mode if it is unlocked.
     */
    public int subIndex = 0;
    /**
     * Intro player; it is null when the intro content is not available.
     */
    private Animation animator;
    /**
     * Copied from the animator in loadStep. When false, the intro entry is left out of the main
     * menu and state 6 does not pause the music.
     */
    private boolean introAvailable=true;
    /**
     * Value names indexed by an option entry's [4]; buildMenu fills them from the string table.
     */
    private String[] styleNames = null;
    private String[] smoothingNames = null;
    private String[] soundModeNames = null;
    /**
     * List bounds used for menu 6, two font heights inside the normal ones, which leaves room for
     * the heading paint draws above the list.
     */
    public int narrowTop=0;
    public int narrowBottom=0;
    /**
     * Heights of fonts 1 and 3, measured by measureLines for the name-entry layout.
     */
    private int lineHeight=0, charHeight=0;
    private int lineGap=2;
    /**
     * Top margin of the name-entry text, set by measureLines.
     */
    private int firstLineY=0;
    
    /**
     * Multi-line popup content for buildInfo, used instead of infoText.
     */
    public Vector lines = null;
    /**
     * Direction and pixel offset of the marquee that moves an over-wide selected label back and
     * forth. Only setMenu resets the offset.
     */
    public boolean scrollForward=true;
    public int scrollPos=0;
    /**
     * Width of the window a selected label is clipped to; wider labels scroll as a marquee.
     */
    public int clipWidth=110;
    public int maxTextWidth=160;
    /**
     * How far the marquee runs past each end: minScrollSteps when the overflow is below it,
     * otherwise maxScrollSteps.
     */
    public int minScrollSteps=8, maxScrollSteps=3;
    /**
     * Stays true until the options row is opened or a rotation is chosen. It changes the rotation
     * menu's right soft key and where a rotation choice returns to.
     */
    public boolean firstStart=true;

    //input fields
    
    public boolean inputFull=false;
    /**
     * Characters each digit key cycles through, with the row index equal to the digit. resetInput
     * builds it and clearInput drops it.
     */
    private char[][] keyMap = null;
    /**
     * inputText holds the committed characters; displayText adds the character that repeated taps
     * are still cycling.
     */
    public String inputText=null;
    public String displayText=null;
    /**
     * Times of the last two digit presses, compared with multiTapTimeout.
     */
    public long lastKeyTime=0;
    public long prevKeyTime=0;
    /**
     * Digits of the last two presses; pressing the same digit again in time cycles the character.
     */
    public int currentKey=0;
    public int previousKey=0;
    public int keyCount=0;
    /**
     * Position in keyMap[currentKey] of the character being cycled.
     */
    public int charIndex=0;
    public int keyIndex=0;
    /**
     * -1 after a backspace, so the next new key does not commit the removed candidate again; 0
     * otherwise.
     */
    public int pendingState=0;
    public int maxInputLength=0;
    /**
     * Milliseconds within which a repeat press of the same digit cycles the character instead of
     * starting a new one; it is also the period of the cursor blink.
     */
    public int multiTapTimeout=700;
	
	/**
	 * Runs one loading stage per call so loading can be spread over frames; the caller repeats
	 * until it returns false, which only stage 5 does. Stage 2 has no work and only advances.
	 * Stages 0 and 1 work only while AppContext.firstLoad is set, so later loads reuse the static
	 * sprites from the first load. Stage 3 reloads panelSprites every time, recolored when mode is
	 * not 0 and variant is neither 0 nor 2. Stage 4 loads the mode icons and builds the title menu
	 * for mode 0, or builds the in-game menu otherwise.
	 */
	public final boolean loadStep(int mode, int variant) {
		switch(stateStep){
		case 0:
			if(AppContext.firstLoad){
				animator = new Animation(AppContext.midlet, AppContext.instance.getScreenConfig());
                introAvailable = animator.available;
                // Dropping an unavailable animator lets later code test it against null.
                if(introAvailable == false) animator = null;
				byte[] palette = ScreenRenderer.loadPalette(16388);
                tileSprites = ScreenRenderer.loadSprites(16384);
                // chromeSprites and bannerSprites reuse the same sheets as tileSprites and
                // cellSprites, drawn with another palette.
                chromeSprites = ScreenRenderer.loadRecoloredSprites(16384, palette);
                cellSprites = ScreenRenderer.loadSprites(16385);
                byte[] bannerPalette = ScreenRenderer.loadPalette(16389);
                bannerSprites = ScreenRenderer.loadRecoloredSprites(16385, bannerPalette);
			}
			break;
		case 1:
			if(AppContext.firstLoad){
				cursorSprites = ScreenRenderer.loadSprites(18434);
				((ScreenRenderer)AppContext.instance).loadAnimation(18432);
				((ScreenRenderer)AppContext.instance).setAnimationLoop(18432, true);
				frameSprites = ScreenRenderer.loadSprites(18433);
				// Clearing the flag at the end of stage 1 makes stages 0 and 1 skip their work on
				// every later load.
				AppContext.firstLoad=false;
			}
			break;
		case 3:
			if(variant == 0 || variant == 2 || mode==0){
				panelSprites = ScreenRenderer.loadSprites(17409);
			} else {
				byte[] palette = ScreenRenderer.loadPalette(17412);
        		panelSprites = ScreenRenderer.loadRecoloredSprites(17409, palette);
			}
			break;
		case 4:
			if(mode == 0){
				firstModeIcons = ScreenRenderer.loadSprites(4096);
                secondModeIcons = ScreenRenderer.loadSprites(4097);
                thirdModeIcons = ScreenRenderer.loadSprites(4098);
				// initScreen reads frameSprites and cursorSprites from stage 1, so it must not run
				// before this stage.
				initScreen(0);
			} else {
				initScreen(1);
			}
			break;
		case 5:
			return false;
		}
		// Every stage except 5 advances, including stage 2, which has no case.
		stateStep++;
		return true;
	}
	
	/**
	 * Always drops panelSprites, and also drops the mode icons when stage is 0; the sprites loaded
	 * on the first load stay.
	 */
	public static void releaseSprites(int stage){
		if(stage == 0){
			firstModeIcons=null;
			secondModeIcons=null;
			thirdModeIcons=null;
		}
		panelSprites=null;
	}
	
	/**
	 * Call this before showing the in-game statistics so buildInfo(8) lists the fields for the
	 * mode that was played.
	 */
	public final void updateMode() {
		playedMode = Clock.getMode();
	}


	/**
	 * Stores the context in the static AppContext.instance, which every method here reads; the
	 * object keeps no reference of its own.
	 */
	public MenuScreen(AppContext context) {
		AppContext.instance = context;
	}

	private void setBounds(int x, int top, int right, int bottom){
		menuX = x;
		menuTop=top;
		menuRight=right;
		menuBottom=bottom;
	}
	
	/**
	 * Sets up the list for mode 0 or 1. It takes animation ids and starts the cursor, banner and
	 * soft-key highlight animations, reads the frame and cursor sprite sizes, then builds the menu
	 * tables and opens row 0. The sizes must be read before setMenu, because layoutList uses
	 * frameHeight, and the narrow bounds are taken from the final bounds with font 3.
	 */
	public final void initScreen(int mode) {
		modeFlag=mode;
		cursorSpriteId = Util.newAnimationId();
		cursorOverlayId = Util.newAnimationId();
		Util.newAnimationId();
		Util.newAnimationId();
		Util.newAnimationId();
		((ScreenRenderer)AppContext.instance).startAnimation(cursorSpriteId, 18432, 0);
		leftPadding=14;
		// The list is centered at x 107. The title menu spans 20 to 140 and the in-game menu 0 to
		// 145, which matches the popup offsets and heights used elsewhere.
		setBounds(107, mode==0?20:0, 200, mode==0?140:145);
		itemGap = 2;
		bannerId = Util.newAnimationId();
		leftHighlightId = Util.newAnimationId();
		rightHighlightId = Util.newAnimationId();
		((ScreenRenderer)AppContext.instance).startAnimation(bannerId, 17408, 0);
		((ScreenRenderer)AppContext.instance).startAnimation(leftHighlightId, 17408, 1);
		((ScreenRenderer)AppContext.instance).startAnimation(rightHighlightId, 17408, 2);
		AppContext.setFont(AppContext.instance, 3);
		// As paintList draws them, cursor sprite 0 is the left cap, 3 the right cap and 4 the
		// repeated middle tile; frame sprite 0 is drawn above the list and 1 below it.
		frameHeight = frameSprites[0].height;
		frameWidth = frameSprites[0].width;

		leftCapWidth = cursorSprites[0].width;
		rightCapWidth = cursorSprites[3].width;
		tileWidth = cursorSprites[4].width;

		// Fresh ids are taken for both cursor animations here. refreshCursor starts the slide
		// animation on the new cursorSpriteId, and the overlay animation starts on the new
		// cursorOverlayId.
		cursorSpriteId = Util.newAnimationId();
		cursorOverlayId = Util.newAnimationId();
		refreshCursor();
		((ScreenRenderer)AppContext.instance).startAnimation(cursorOverlayId, 18432, 1);
		buildMenu();
		setMenu(0);
		layoutReady = true;
		// Measured with font 3, the same font handleCommand 48 uses when it widens the bounds back
		// by two font heights when leaving menu 6.
		narrowTop = menuTop + (((ScreenRenderer) AppContext.instance).getFontHeight()<<1);
		narrowBottom = menuBottom - (((ScreenRenderer) AppContext.instance).getFontHeight()<<1);

	}

	/**
	 * Slower frames get bigger steps so the slide takes a similar time. For example, a frameTime
	 * of 40 ms gives 5 pixels per update and 120 ms gives 10.
	 */
	private void updateScrollStep() {
		if (AppContext.frameTime <= 23) {
			scrollStep = 3;
		} else if (AppContext.frameTime <= 50) {
			scrollStep = 5;
		} else if (AppContext.frameTime <= 100) {
			scrollStep = 8;
		} else {
			scrollStep = 10;
		}
	}

	/**
	 * slideOffset grows by scrollStep until slideOffset + leftPadding reaches 208 - leftPadding -
	 * rightCapWidth, which with leftPadding 14 means slideOffset 180 - rightCapWidth. Then the
	 * slide stops, the offset goes back to 0 and the selected entry is activated. The slide
	 * animation restarts whenever updateAnimation reports that it has finished.
	 */
	private void updateSlide() {
		if (!sliding) return;
		if (slideOffset + leftPadding < 208 - leftPadding-rightCapWidth) {
			slideOffset += scrollStep;
			if (!((ScreenRenderer)AppContext.instance).updateAnimation(cursorSpriteId, 30)) {
				refreshCursor();
			}
		} else {
			sliding = false;
            slideOffset = 0;
            //slide finished: activate the selected entry
            activateEntry(visibleEntries[selectedIndex]);
		}
	}

	/**
	 * Restarts the slide cursor's animation on cursorSpriteId; layoutList and updateSlide call it
	 * for that.
	 */
	public final void refreshCursor() {
		((ScreenRenderer)AppContext.instance).startAnimation(cursorSpriteId, 18432, 0);
	}

	/**
	 * Only records the key and the time; checkKeyHold runs the command later.
	 */
	private void startKeyHold(int key) {
		if (key == -1) return;
        if (sliding) return;
        heldKey = key;
        keyPressTime = Util.currentTime();
	}

	/**
	 * Fires once the key has waited more than 300 ms: key 1 runs the left action and any other key
	 * the right action. heldKey is cleared only after handleCommand returns, so the highlight
	 * stays up while the command runs.
	 */
	private void checkKeyHold() {
	    if (heldKey == -1) return;
	    if (Util.currentTime() - keyPressTime > 300L) {
	        if (heldKey == 1) {
	            handleCommand(softLeftAction);
	        } else {
	            handleCommand(softRightAction);
	        }
	        heldKey = -1;
	    }
	}

	private void setSoftKeys(int left, int right) {
	    softLeftAction = left;
	    softRightAction = right;
	}

	/**
	 * Labels are looked up by action id and drawn at x 55 and 154, y 183. The held key also gets
	 * its highlight animation and font 0 instead of 1. Font 3 is restored at the end because the
	 * list and the popups draw with it.
	 */
	private void paintSoftKeys(Graphics graphics) {
	    if (softLeftAction != -1) {
	        String label = ((ScreenRenderer)AppContext.instance).getString(softLeftAction);
	        if (heldKey == 1) {
	            ((ScreenRenderer)AppContext.instance).drawAnimation(graphics, panelSprites, leftHighlightId, 0, 0, 0);
	            AppContext.setFont(AppContext.instance, 0);
	        } else {
	            AppContext.setFont(AppContext.instance, 1);
	        }
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, label, 55, 183, 0x11);
	    }
	    if (softRightAction != -1) {
	        String label = ((ScreenRenderer)AppContext.instance).getString(softRightAction);
	        if (heldKey == 2) {
	            ((ScreenRenderer)AppContext.instance).drawAnimation(graphics, panelSprites, rightHighlightId, 0, 0, 0);
	            AppContext.setFont(AppContext.instance, 0);
	        } else {
	            AppContext.setFont(AppContext.instance, 1);
	        }
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, label, 154, 183, 0x11);
	    }
	    AppContext.setFont(AppContext.instance, 3);
	}

	/**
	 * Splits the spare height of 145 pixels into three equal margins: 145 minus four lineHeights,
	 * three charHeights and four gaps, divided by 3. For example, lineHeight 12 and charHeight 14
	 * give (145 - (48 + 42 + 8)) / 3 = 15.
	 */
	private void measureLines() {
	    AppContext.setFont(AppContext.instance, 1);
	    lineHeight = ((ScreenRenderer)AppContext.instance).getFontHeight();
	    AppContext.setFont(AppContext.instance, 3);
	    charHeight = ((ScreenRenderer)AppContext.instance).getFontHeight();
	    lineGap = 2;
	    firstLineY = (145 - (lineHeight * 4 + charHeight * 3 + lineGap * 4)) / 3;
	}

	/**
	 * Draws either the unlock-message popup or seven lines at x 104, each lineHeight + lineGap
	 * below the last: label 62, the level, label 63, the score, labels 64 and 65, then the name.
	 * The name is placed at 104 minus half the width of displayText alone, so the blinking '_'
	 * from getDisplayText is added on the right without moving the text.
	 */
	private void paintNameEntry(Graphics graphics) {
	    if (showingMessage) {
	        graphics.setClip(0, 0, 500, 500);
	        graphics.setColor(0xff0000);
	        AppContext.setFont(AppContext.instance, 3);
	        if (popup != null) {
	            popup.paint(graphics, 104 - (popup.width >> 1), 0);
	        }
	    } else {
	        int y = firstLineY + lineGap * 4;
	        AppContext.setFont(AppContext.instance, 1);
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, ((ScreenRenderer)AppContext.instance).getString(62), 104, y, 0x11);
	        y += lineHeight + lineGap;
	        AppContext.setFont(AppContext.instance, 2);
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, new StringBuffer().append(levelReached).toString(), 104, y, 0x11);
	        y += lineHeight + lineGap;
	        AppContext.setFont(AppContext.instance, 1);
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, ((ScreenRenderer)AppContext.instance).getString(63), 104, y, 0x11);
	        y += lineHeight + lineGap;
	        AppContext.setFont(AppContext.instance, 2);
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, Util.formatNumber(score), 104, y, 0x11);
	        y += lineHeight + lineGap;
	        AppContext.setFont(AppContext.instance, 1);
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, ((ScreenRenderer)AppContext.instance).getString(64), 104, y, 0x11);
	        y += lineHeight + lineGap;
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, ((ScreenRenderer)AppContext.instance).getString(65), 104, y, 0x11);
	        y += lineHeight + lineGap;
	        AppContext.setFont(AppContext.instance, 2);
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, getDisplayText(), 104 - (((ScreenRenderer)AppContext.instance).stringWidth(displayText) >> 1), y, 0x14);
	    }
	}

	/**
	 * Formats as minutes:seconds with seconds padded to two digits. For example, 125000 ms gives
	 * "02:05". Minutes from 10 up are printed unpadded.
	 */
	private static String formatTime(long ms) {
	    // Seconds come from the remainder and are truncated, so 59999 ms gives "00:59".
	    long min = ms / 60000L;
	    long sec = (ms - min * 60000L) / 1000L;
	    if (min >= 10L) {
	        if (sec >= 10L) return new StringBuffer().append(min).append(":").append(sec).toString();
	        return new StringBuffer().append(min).append(":0").append(sec).toString();
	    }
	    if (sec >= 10L) return new StringBuffer().append("0").append(min).append(":").append(sec).toString();
	    return new StringBuffer().append("0").append(min).append(":0").append(sec).toString();
	}

	/**
	 * Centers seven rows of font-0 height in the 140 pixels below y 20: a header row, a blank row
	 * and five ranks. Names start after the width of "   _" so they line up past the rank numbers,
	 * and scores are drawn at x 188. A name of "UNKNOWN" marks an empty slot and is shown as
	 * dashes with "0,000".
	 */
	private void paintRanking(Graphics graphics) {
	    AppContext.setFont(AppContext.instance, 0);
	    int y = 20 + ((140 - (7 * ((ScreenRenderer)AppContext.instance).getFontHeight())) >> 1);
	    int xOffset = ((ScreenRenderer)AppContext.instance).stringWidth("   _");
	    AppContext.setFont(AppContext.instance, 1);
	    ((ScreenRenderer)AppContext.instance).drawString(graphics, ((ScreenRenderer)AppContext.instance).getString(108), 20, y + ((ScreenRenderer)AppContext.instance).getFontHeight() * 0, 0x14);
	    AppContext.setFont(AppContext.instance, 0);
	    ((ScreenRenderer)AppContext.instance).drawString(graphics, ((ScreenRenderer)AppContext.instance).getString(55), 188, y + ((ScreenRenderer)AppContext.instance).getFontHeight() * 0, 0x18);
	    for (int i = 0; i < 5; i++) {
	        AppContext.setFont(AppContext.instance, 0);
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, new StringBuffer().append(String.valueOf(i + 1)).append(".").toString(), 20, y + ((ScreenRenderer)AppContext.instance).getFontHeight() * (i + 2), 0x14);
	        AppContext.setFont(AppContext.instance, 1);
	        String rankName = AppContext.instance.getRankName(i, selectedSlot);
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, rankName.equals("UNKNOWN") ? "-----" : rankName, 20 + xOffset, y + ((ScreenRenderer)AppContext.instance).getFontHeight() * (i + 2), 0x14);
	        AppContext.setFont(AppContext.instance, 0);
	        ((ScreenRenderer)AppContext.instance).drawString(graphics, rankName.equals("UNKNOWN") ? "0,000" : AppContext.instance.getRankScore(i, selectedSlot), 188, y + ((ScreenRenderer)AppContext.instance).getFontHeight() * (i + 2), 0x18);
	    }
	}

	/**
	 * Splits a line wider than 166 pixels once, at the first space at or after its middle, and the
	 * second part keeps that space. For example, "AB CD EF GH" (11 characters) is searched from
	 * index 5 and gives "AB CD" and " EF GH". A wide line with no space after its middle is kept
	 * whole. With yellow set, each added line gets the "<Y>" prefix.
	 */
	private static void wrapText(String line, Vector lines, boolean yellow) {
	    int spaceIdx = line.indexOf(' ', line.length() >> 1);
	    if (((ScreenRenderer)AppContext.instance).stringWidth(line) > 166 && spaceIdx != -1) {
	        lines.addElement(new StringBuffer().append(yellow ? "<Y>" : "").append(line.substring(0, spaceIdx)).toString());
	        lines.addElement(new StringBuffer().append(yellow ? "<Y>" : "").append(line.substring(spaceIdx, line.length())).toString());
	    } else {
	        lines.addElement(new StringBuffer().append(yellow ? "<Y>" : "").append(line).toString());
	    }
	}

	/**
	 * Draws the banner animation from panelSprites; paint skips this in the in-game menu.
	 */
	private void paintBackground(Graphics graphics) {
	    ((ScreenRenderer)AppContext.instance).drawAnimation(graphics, panelSprites, bannerId, 0, 0, 0);
	}

	/**
	 * Advances the right-end cursor animation on every update. Its result is not used, unlike the
	 * slide cursor in updateSlide, which restarts when it finishes.
	 */
	private void pumpCursor() {
		((ScreenRenderer)AppContext.instance).updateAnimation(cursorOverlayId, 30);
	}

	/**
	 * Steps an option entry's value [4] within 0 to [5]-1 and wraps at both ends: direction 1 goes
	 * down and 2 goes up. For example, with two values, stepping 0 down gives 1. Because
	 * visibleEntries shares its arrays with itemRows, the new value is stored in the menu table,
	 * and activateEntry then relabels the list and applies the setting.
	 */
	private void changeValue(byte direction) {
        switch (direction) {
            case 1:
                if (visibleEntries[selectedIndex][4] == 0) {
                    visibleEntries[selectedIndex][4] = visibleEntries[selectedIndex][5] - 1;
                } else {
                    visibleEntries[selectedIndex][4]--;
                }
                break;
            case 2:
                if (visibleEntries[selectedIndex][4] == visibleEntries[selectedIndex][5] - 1) {
                    visibleEntries[selectedIndex][4] = 0;
                } else {
                    visibleEntries[selectedIndex][4]++;
                }
                break;
        }
        activateEntry(visibleEntries[selectedIndex]);
    }

    /**
     * Direction 3 moves up and 4 moves down, wrapping at both ends. firstVisible is then set so
     * the selection is the last visible line, clamped at 0: with 4 visible lines, selecting index
     * 5 shows entries 2 to 5, and selecting index 1 shows from 0. The index is saved in the row's
     * [4] so setMenu can restore it.
     */
    private void moveSelection(byte direction) {
        switch (direction) {
            case 3:
                if (selectedIndex == 0) {
                    selectedIndex = visibleEntries.length - 1;
                } else {
                    selectedIndex--;
                }
                break;
            case 4:
                if (selectedIndex == visibleEntries.length - 1) {
                    selectedIndex = 0;
                } else {
                    selectedIndex++;
                }
                break;
        }
        firstVisible = selectedIndex - visibleCount + 1;
        if (firstVisible < 0) firstVisible = 0;
        int[] menuRow = findRow(menuId, false);
        menuRow[4] = selectedIndex;
    }

	/**
	 * Any index other than 0 or 1 maps to the third set.
	 */
	private static Sprite[] getModeIcons(int index) {
        if (index == 0) return firstModeIcons;
        if (index == 1) return secondModeIcons;
        return thirdModeIcons;
    }

    /**
     * Builds the detail popup for a mode index. A locked mode gets no left soft key, so it cannot
     * be started from here. The width leaves room for the icon and margins beside the popup.
     * String 56 is split at its first space into two lines, followed by the best name (dashes for
     * "UNKNOWN"), string 55 and the best score.
     */
    private void showItemDetail(int index) {
        if (AppContext.instance.locked[index]) {
            setSoftKeys(-1, 48);
        } else {
            setSoftKeys(49, 48);
        }
        int popupWidth = 208 - getModeIcons(index)[0].width - 10 - 24;
        Vector infoLines = new Vector();
        int spaceIndex;
        if ((spaceIndex = ((ScreenRenderer)AppContext.instance).getString(56).indexOf(" ")) == -1) {
            infoLines.addElement(((ScreenRenderer)AppContext.instance).getString(56));
        } else {
            infoLines.addElement(((ScreenRenderer)AppContext.instance).getString(56).substring(0, spaceIndex));
            infoLines.addElement(((ScreenRenderer)AppContext.instance).getString(56).substring(spaceIndex, ((ScreenRenderer)AppContext.instance).getString(56).length()));
        }
        infoLines.addElement(AppContext.instance.getBestName(0, index).equals("UNKNOWN") ? "------" : AppContext.instance.getBestName(0, index));
        infoLines.addElement(((ScreenRenderer)AppContext.instance).getString(55));
        infoLines.addElement(Util.formatNumber(AppContext.instance.getBestScore(0, index)));
        popup = new Popup(AppContext.instance, infoLines, popupWidth, 140, 0, 0, 0);
    }

	/**
	 * `140 - h >> 1` parses as (140 - h) >> 1, because subtraction binds tighter than a shift. For
	 * example, a 60-pixel icon gives freeSpace 40: the icon top is at 60, and the title is
	 * centered vertically between 20 and 60. Title 71 loses its last 4 characters and gets "..."
	 * when wider than 166. The icon, in its locked form when the mode is locked, sits right of the
	 * « drawn at x 15; the » is at the right edge, and the popup starts right of the icon.
	 */
	private void paintDetail(Graphics graphics, int index) {
		AppContext.setFont(AppContext.instance, 3);
		int arrowWidth = ((ScreenRenderer)AppContext.instance).charWidth('\u00AB');
		int freeSpace = 140 - getModeIcons(index)[0].height >> 1;
		int titleY = (freeSpace - ((ScreenRenderer)AppContext.instance).getFontHeight() >> 1) + 20;
		int iconY = freeSpace + 20;
		String title = "";
		switch (index) {
			case 0:
				title = ((ScreenRenderer)AppContext.instance).getString(66);
				break;
			case 1:
				title =((ScreenRenderer)AppContext.instance).getString(67);
				break;
			case 2:
				if (((ScreenRenderer)AppContext.instance).stringWidth(((ScreenRenderer)AppContext.instance).getString(71)) > 166) {
					title = new StringBuffer().append( ((ScreenRenderer)AppContext.instance).getString(71).substring(0, ((ScreenRenderer)AppContext.instance).getString(71).length() - 4))
							.append("...").toString ();
				} else {
					title = ((ScreenRenderer)AppContext.instance).getString(71);
				}
				break;
		}
		((ScreenRenderer)AppContext.instance).drawString(graphics, title, (208 - ((ScreenRenderer)AppContext.instance).stringWidth (title)) / 2, titleY, 0);
	    int iconX = 12 + 3 + arrowWidth + 3;
		getModeIcons(index)[AppContext.instance.locked[index] ? 1 : 0].draw(graphics, iconX, iconY, 0);
		int textX = iconX + (getModeIcons(index)[0].width + 3);
		int arrowY = iconY + (getModeIcons(index)[0].height - ((ScreenRenderer)AppContext.instance).getFontHeight() >> 1);
		((ScreenRenderer)AppContext.instance).drawChar(graphics, '\u00AB', 12 + 3, arrowY, 0);
		((ScreenRenderer)AppContext.instance).drawChar(graphics, '\u00BB', 196 - arrowWidth, arrowY, 0);
		popup.paint(graphics, textX, 20);
	}

    /**
     * Row i of keyMap lists the characters digit key i cycles through. Rows 2 to 9 end with the
     * digit itself, row 1 holds punctuation and row 0 holds only '0'.
     */
    private void resetInput(int maxLength) {
        maxInputLength = maxLength;
        inputText = "";
        displayText = "";
        lastKeyTime = 0L;
        currentKey = 0;
        keyCount = 0;
        charIndex = 0;
        pendingState = 0;
        inputFull = false;
        keyMap = new char[][]{
            {'0'},
            {'.', ',', '1', '-', '?', '!', '@', '_', ':', ';', ']', '[', '^', '"', '*', '%', '(', ')', '&', '|', '\'', '=', '+', '<', '>', '{', '}', '~', '/', '#', '$', '\\'},
            {'A', 'B', 'C', '2'},
            {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}
        };
    }

    // multi-tap text entry; key codes 16..25 are the digit keys 0..9
    private void handleKeypadInput(int key) {
        // Once the name is full, digit keys are ignored until backspace clears inputFull.
        if (inputFull) return;
        switch (key) {
            case 16: keyIndex = 0; break;
            case 17: keyIndex = 1; break;
            case 18: keyIndex = 2; break;
            case 19: keyIndex = 3; break;
            case 20: keyIndex = 4; break;
            case 21: keyIndex = 5; break;
            case 22: keyIndex = 6; break;
            case 23: keyIndex = 7; break;
            case 24: keyIndex = 8; break;
            case 25: keyIndex = 9; break;
            default: return;
        }
        prevKeyTime = lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        previousKey = currentKey;
        currentKey = keyIndex;
        // Pressing the same digit again within multiTapTimeout cycles the candidate character,
        // which is shown after the committed text; two quick taps of key 2 show "A" and then "B".
        if (lastKeyTime - prevKeyTime <= multiTapTimeout && previousKey == currentKey) {
            if (charIndex == keyMap[currentKey].length - 1) {
                charIndex = 0;
            } else {
                charIndex++;
            }
            displayText = new StringBuffer().append(inputText).append(keyMap[currentKey][charIndex]).toString();
        } else {
            // Otherwise the previous key's candidate is committed, unless nothing is shown yet or
            // backspace has just removed it (pendingState -1). For example, with "B" pending, key
            // 3 commits "B" and shows "BD".
            if (displayText.length() > 0 && pendingState != -1) {
                inputText = new StringBuffer().append(inputText).append(keyMap[previousKey][charIndex]).toString();
            }
            // With a limit of 5, the sixth new key commits the fifth character and marks the input
            // full instead of adding a sixth.
            if (inputText.length() > maxInputLength - 1) {
                inputFull = true;
                return;
            }
            charIndex = 0;
            displayText = new StringBuffer().append(displayText).append(keyMap[currentKey][charIndex]).toString();
            keyCount++;
            pendingState = 0;
        }
    }

    /**
     * Adds a blinking '_' once no key has been pressed for multiTapTimeout and the text is shorter
     * than 5 characters. The '_' is shown in the second half of each 700 ms period, when millis %
     * 700 is above 350.
     */
    private String getDisplayText() {
        if (System.currentTimeMillis() - lastKeyTime > multiTapTimeout && displayText.length() < 5) {
            if (System.currentTimeMillis() % multiTapTimeout > multiTapTimeout >> 1) {
                return new StringBuffer().append(displayText).append('_').toString();
            } else {
                return displayText;
            }
        } else {
            return displayText;
        }
    }

	/**
	 * Removes the last shown character, which is the pending candidate when there is one, and
	 * makes the result the committed text: inputText "B" with displayText "BD" both become "B".
	 * pendingState -1 keeps the next new key from committing the removed candidate, and clearing
	 * inputFull lets typing resume.
	 */
	private void backspace() {
	    inputFull = false;
	    pendingState = -1;
	    if (displayText.length() > 0) {
	        displayText = inputText = displayText.substring(0, displayText.length() - 1);
	    }
	}

    /**
     * After this, name entry needs resetInput again, because handleKeypadInput reads keyMap.
     */
    private void clearInput() {
        keyMap = null;
        inputText = null;
        displayText = null;
    }

    /**
     * Row layout: [0] id, [1] menu the back key returns to, [2] index of the row's first entry, [3]
     * entry count, [4] saved selection. Entries of a row must be added right after its addRow.
     * loadEntries takes a contiguous slice starting at [2].
     */
    private void addRow(int rowId, int action){
    	int[] row = new int[5];
    	row[0]=rowId;
    	row[1]=action;
    	// itemCount + 1 is the index the next addEntry call will take.
    	row[2]=itemCount+1; //first item
    	row[4]=0; //selected entry
    	row[3]=0;//number of items
    	menuRowList.addElement(row);
    }
    
    /**
     * Copies the row references rather than the arrays. addEntry calls this before each lookup so
     * that rows added since the last call are found.
     */
    private void buildMenuRows() {
		int size = menuRowList.size();
		menuRows = new int[size][5];
		for (int idx = 0; idx < size; ++idx) menuRows[idx] = (int[]) menuRowList.elementAt(idx);
	}
    
    private void buildItemRows() {
		int size = itemList.size();
		itemRows = new int[size][6];
		for (int idx = 0; idx < size; ++idx) itemRows[idx] = (int[]) itemList.elementAt(idx);
	}

	/**
	 * Returns the first row whose id matches, or null. With rebuild set, the table is first
	 * refreshed from menuRowList, which only works while buildMenu runs, since the list is set to
	 * null afterwards.
	 */
	private int[] findRow(int rowId, boolean rebuild) {
		if (rebuild) buildMenuRows();
		for (int idx= 0; idx < menuRows.length; idx++) {
			if (menuRows[idx][0] == rowId) return menuRows[idx];
		}
		return null;
	}

	/**
	 * Entries added this way get 0 as their extra value.
	 */
	private void addEntry(int entryId, int parentId, int type, int textId, int value) {
		addEntry(entryId, parentId, type, textId, value, 0);
	}

	/**
	 * Raises the parent row's count through the shared array, so each entry must be added right
	 * after its row's earlier entries.
	 */
	private void addEntry(int entryId, int parentId, int type, int textId, int value, int extra) {
		int[] entry = new int[6];
		entry[0] = entryId;
		entry[1] = parentId;
		entry[2] = type;
		entry[3] = textId;
		entry[4] = value;
		entry[5] = extra;
		findRow (parentId, true)[3]++;
		itemCount++;
		itemList.addElement(entry);
	}

	/**
	 * Takes row[3] entries starting at row[2]. For example, the title options row starts at index
	 * 7, or at 6 without the intro entry. The newly allocated inner arrays are replaced by
	 * references into itemRows.
	 */
	private void loadEntries(int menu) {
		int[] row = findRow(menu, false);
		int[][] entries = new int[row[3]][6];
		for (int idx = row[2]; idx < row[2] + row[3]; idx++) {
			entries[idx - row[2]] = itemRows[idx];
		}
		visibleEntries = entries;
	}
	
	// switches to the given menu and restores its selection
    public final void setMenu(int menu) {
		// The marquee offset restarts on every menu change, including reopening the same menu.
		scrollPos = 0;
		AppContext.setFont(AppContext.instance, 3);
		// Menu 6 moves the list inside narrowTop and narrowBottom; handleCommand 48 widens it
		// again when leaving.
		if(menu==6){
			setBounds(menuX, narrowTop, menuRight, narrowBottom);
		}
		// Opening the options row ends firstStart, so from then on the rotation menu offers back
		// instead of exit.
		if(menu==1){
			firstStart=false;
		}
		menuId = menu;
		// The order matters: buildLabels needs visibleEntries, layoutList needs labels, and the
		// window start needs visibleCount.
		loadEntries(menu);
		labels = buildLabels();
		layoutList();
		selectedIndex = findRow(menuId, false)[4];
		firstVisible = selectedIndex - visibleCount + 1;
		firstVisible = firstVisible < 0 ? 0 : firstVisible;
		applySoftKeys();
	}
	
    /**
     * In every menu listed here the left key is 49, select. The right key is 50, the exit prompt,
     * on the title main menu and on the rotation menu at first start; it is absent on the in-game
     * main menu once the game is over, and 48, back, elsewhere.
     */
    private void applySoftKeys() {
		switch (menuId) {
			case 0: //main menu
				if(modeFlag==0){
					setSoftKeys(49, 50);
				} else {
					if(AppContext.instance.game.isOver){
						setSoftKeys(49, -1);
					} else {
						setSoftKeys(49, 48);
					}
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				setSoftKeys(49, 48);
				break;
			case 6:
				if(firstStart){
					setSoftKeys(49, 50);
				} else {
					setSoftKeys(49, 48);
				}
				break;
			
		}
	}
	
	/**
	 * visibleCount is (menuBottom - 2 * (frameHeight + itemGap)) / (fontHeight + itemGap), capped
	 * at the number of labels, and topOffset is half the height left over. For example, menuBottom
	 * 140, frameHeight 10, itemGap 2 and font height 14 give 116 / 16 = 7 lines and (116 - 98 -
	 * 12) >> 1 = 3. The shifts apply after the additions and subtractions, which bind tighter.
	 */
	private void layoutList() {
		AppContext.setFont(AppContext.instance, 3);
		topOffset = 0;
		if (topOffset == 0) {
			visibleCount = (menuBottom - (frameHeight + itemGap << 1)) / (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap);
			if (visibleCount > labels.length) visibleCount = labels.length;
			topOffset = menuBottom - (frameHeight + itemGap << 1) - visibleCount * ((ScreenRenderer)AppContext.instance).getFontHeight() - (visibleCount - 1) * itemGap >> 1;
		}
		refreshCursor();
	}

	/**
	 * Option entries (type 3) read "name: value", with the value from getEntryText for the entry
	 * id and its current [4]; every other entry shows only its text id.
	 */
	private String[] buildLabels() {
		String[] texts = new String[visibleEntries.length];
		for (int idx = 0; idx < visibleEntries.length; idx++) {
			if (visibleEntries[idx][2] == 3) {
				texts[idx] = new StringBuffer().append(getText(visibleEntries[idx][3]))
						.append(": ").append(getEntryText(visibleEntries[idx][0], visibleEntries[idx][4])).toString();
			} else {
				texts[idx] = getText(visibleEntries[idx][3]);
			}
		}
		return texts;
	}
	
	/**
	 * Searches only that row's slice, so entries with the same id in other rows are untouched;
	 * when nothing matches, nothing changes.
	 */
	private void setEntryValue(int rowId, int entryId, int value) {
		int[] row = findRow(rowId, false);
		for (int idx = row[2]; idx < row[2] + row[3]; idx++) {
			if (itemRows[idx][0] == entryId) {itemRows[idx][4] = value;return;}
		}
	}

	/**
	 * Entry id 5 uses styleNames, 9 uses smoothingNames and 6 uses soundModeNames. With a single
	 * name, that name is shown for every value. Other ids give null.
	 */
	private String getEntryText (int entryId, int value) {
		switch (entryId) {
			case 5:return styleNames[value];
			case 6:
				if (soundModeNames.length == 1) return soundModeNames[0];
				else return soundModeNames[value];
			case 9:return smoothingNames[value];
		}
		return null;
	}

	/**
	 * Rebuilds every menu table from scratch, so each saved selection returns to 0 and option
	 * values are read again from AppContext. The addEntry arguments are id, parent row, type, text
	 * id, value and extra. The type decides what value and extra mean in activateEntry: a menu to
	 * open, a screen to show, an info page, an option's current index and count, or a confirm text
	 * and its follow-up. Row ids are not contiguous, and each row stores its back target in [1].
	 */
	private void buildMenu(){
		styleNames = new String[2];
		styleNames[0] = ((ScreenRenderer)AppContext.instance).getString(17);
		styleNames[1] = ((ScreenRenderer)AppContext.instance).getString(16);
		smoothingNames = new String[2];
		smoothingNames[0] = ((ScreenRenderer)AppContext.instance).getString(17);
		smoothingNames[1] = ((ScreenRenderer)AppContext.instance).getString(16);
		soundModeNames = new String[1];
		soundModeNames[0] = ((ScreenRenderer)AppContext.instance).getString(125);
		itemCount = -1;
		visibleEntries = null;
		menuRows = null;
        itemRows = null;
        menuRowList = new Vector();
        itemList = new Vector();

		if(modeFlag==0) {
			// main menu
			addRow(0, -1);
			addEntry(0 , 0, 1, 7, 3);
			if(introAvailable){
				// This entry is listed only when the intro animation is available; its value 6
				// opens screen 6.
				addEntry(26, 0, 1, 117, 6);
			}
			addEntry(15, 0, 0, 8, 3);
			addEntry(7, 0, 0, 9, 1);
			addEntry(1, 0, 0, 10, 2);
			addEntry(2, 0, 2, 11, 0);
			addEntry(3, 0, 5, 12, 109, 0);
			
			addRow(1, 0);
			addEntry(5, 1, 3, 122, AppContext.instance.style, styleNames.length);
			addEntry(9, 1, 3, 15, AppContext.instance.smoothing ? 1 : 0, smoothingNames.length);
			addEntry(4, 1, 0, 13, 6);
			addEntry(8, 1, 5, 115, 113, 2);
			
			// rotation choices
			addRow(6, 1);
			// Each rotation choice keeps the value later passed to setRotation in [4].
			addEntry(170, 6, 1, 1, 0x3400);
			addEntry(180, 6, 1, 2, 0x3401);
			addEntry(190, 6, 1, 3, 0x3403);
			addEntry(200, 6, 1, 4, 0x3402);
			addEntry(210, 6, 1, 5, 0x3404);
			
			addRow(3, 0);
			addEntry(16, 3, 0, 19, 4);
			addEntry(17, 3, 0, 20, 5);
			
			// Rows 4 and 5 list the same three modes with the same entry ids, and [5] is the mode
			// slot. Row 4 opens the ranking screen and row 5 opens the records page.
			addRow(4, 3);
			addEntry(11, 4, 1, 66, 4,0);
			addEntry(12, 4, 1, 67, 4,1);
			addEntry(13, 4, 1, 71, 4,2);
			addRow(5, 3);
			addEntry(11, 5, 2, 66, 5,0);
			addEntry(12, 5, 2, 67, 5,1);
			addEntry(13, 5, 2, 71, 5,2);
			
			addRow(2, 0);
			addEntry(18, 2, 2, 25, 1);
			addEntry(19, 2, 2, 26, 2);
			addEntry(20, 2, 2, 27, 3);
			addEntry(21, 2, 2, 28, 4);
			
		} else {
			// in-game menu
			addRow(0, -1);
			// Resume is listed only while a game exists and is not over.
			if(AppContext.instance.game!=null && !AppContext.instance.game.isOver){
				addEntry(22, 0, 1, 21, -1);
			}
			addEntry(23, 0, 2, 22, 8);
			addEntry(24, 0, 5, 23, 112, 3);
			addEntry(5, 0, 3, 122, AppContext.instance.style, styleNames.length);
			addEntry(9, 0, 3, 15, AppContext.instance.smoothing ? 1 : 0, smoothingNames.length);
			addEntry(25, 0, 5, 24, 114, 4);
		}

		// After the arrays are built the builder lists are dropped, so addRow and addEntry cannot
		// be used until the next buildMenu.
		menuRows = null;
        itemRows = null;
        buildMenuRows();
        buildItemRows();
        menuRowList=null;
        itemList=null;
		screenState=0;

	}
	
	private static String getText(int id) {
		return ((ScreenRenderer)AppContext.instance).getString(id);
	}
	
	/**
	 * In the list, key groups move the selection up or down, step option entries down (2/20) or up
	 * (5/22), and start the left or right soft-key hold. On every other screen only the soft-key
	 * holds are accepted. All keys are ignored during a slide or while a soft key is waiting.
	 */
	private void handleKey(int key) {
	    if (sliding) return;
	    if (heldKey != -1) return;
	    if (screenState == 0) {
	        switch (key) {
	            case 1:
	            case 18:
	            case 30:
	                moveSelection((byte) 3);
	                return;
	            case 2:
	            case 20:
	                if (visibleEntries[selectedIndex][2] == 3) {
	                    changeValue((byte) 1);
	                    return;
	                }
	                break;
	            case 5:
	            case 22:
	                if (visibleEntries[selectedIndex][2] == 3) {
	                    changeValue((byte) 2);
	                    return;
	                }
	                break;
	            case 6:
	            case 24:
	            case 31:
	                moveSelection((byte) 4);
	                return;
	            case 8:
	            case 21:
	            case 27:
	            case 34:
	                // An option entry steps its value up and still starts the left hold, but
	                // command 49 ignores option entries, so that hold only shows the highlight.
	                if (visibleEntries[selectedIndex][2] == 3) {
	                    changeValue((byte) 2);
	                    startKeyHold(1);
	                }
	                if (visibleEntries[selectedIndex][2] != 3) {
	                    startKeyHold(1);
	                    return;
	                }
	                break;
	            case 15:
	            case 29:
	                startKeyHold(2);
	                return;
	        }
	    } else {
	        switch (key) {
	            case 8:
	            case 21:
	            case 27:
	                startKeyHold(1);
	                return;
	            case 15:
	            case 29:
	                startKeyHold(2);
	                break;
	        }
	    }
	}

	/**
	 * Back opens the menu stored for the current row. The top row has -1, so back does nothing
	 * there.
	 */
	private void openBackMenu() {
		int action;
		if ((action = findRow(menuId, false)[1]) != -1) setMenu(action);
	}

	/**
	 * Fills either infoText or lines for the page id and wraps it in popup, 140 high in the title
	 * menu and 145 in game. An id with no case leaves both null, so popup keeps its previous
	 * content. Page 0 builds an about text, page 4 a fixed list of labels and point values, page 5
	 * the records of selectedSlot and page 8 the running game's statistics.
	 */
	private void buildInfo(int which) {
		infoText = null;
		lines = null;
		switch(which){
			case 0: {
				String description;
				// MIDlet-Description and MIDlet-Version come from the application descriptor; when
				// missing, they fall back to string 116 and "1.0.0".
				if ((description = AppContext.midlet.getAppProperty("MIDlet-Description")) == null) {
					description = ((ScreenRenderer)AppContext.instance).getString(116);
				}
				String version;
				if ((version = AppContext.midlet.getAppProperty("MIDlet-Version")) == null) {
					version = "1.0.0";
				}
				infoText = new StringBuffer("\"").append(description).append("\"").append("$").append(version)
						.append("$$").append(((ScreenRenderer)AppContext.instance).getString(35)).toString();
				// Only page 0 sets soft keys here; the other pages get the same pair from the
				// setScreen(1) that activateEntry calls after this.
				refreshCursor();
				setSoftKeys(-1, 48);
				break;
			}
			case 1:
				infoText = ((ScreenRenderer)AppContext.instance).getString(29);
				infoText = new StringBuffer().append(infoText).append(((ScreenRenderer)AppContext.instance).getString(30)).toString();
				infoText = new StringBuffer().append(infoText).append(((ScreenRenderer)AppContext.instance).getString(31)).toString();
				break;
			case 2:
				infoText = ((ScreenRenderer)AppContext.instance).getString(32);
				break;
			case 3:
				infoText = ((ScreenRenderer)AppContext.instance).getString(34);
				break;
			case 4:
				lines = new Vector();
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(28));
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(96));
				lines.addElement("42,500");
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(85));
				lines.addElement("85,500");
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(95));
				lines.addElement("34,500");
				lines.addElement("");
				lines.addElement(new StringBuffer().append(((ScreenRenderer)AppContext.instance).getString(76)).append(" ")
						.append(((ScreenRenderer)AppContext.instance).getString(77)).toString());
				lines.addElement("372,000");
				lines.addElement("");
				lines.addElement(new StringBuffer().append(((ScreenRenderer)AppContext.instance).getString(74)).append(" ")
						.append(((ScreenRenderer)AppContext.instance).getString(77)).toString());
				lines.addElement("755,500");
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(78));
				lines.addElement(new StringBuffer("25,550  ").append(((ScreenRenderer)AppContext.instance).getString(79)).toString());
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(82));
				lines.addElement("62,550 ");
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(73));
				lines.addElement("25,250 ");
				lines.addElement("");
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(27));
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(97));
				lines.addElement("1,000 ");
				lines.addElement("");
				lines.addElement(new StringBuffer().append(((ScreenRenderer)AppContext.instance).getString(99)).append(" ")
						.append(((ScreenRenderer)AppContext.instance).getString(97)).toString());
				lines.addElement("5,000 ");
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(73));
				lines.addElement("20,000 ");
				lines.addElement("");
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(71));
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(97));
				lines.addElement("10,000 ");
				lines.addElement("");
				lines.addElement(new StringBuffer().append(((ScreenRenderer)AppContext.instance).getString(106)).append(" ")
						.append(((ScreenRenderer)AppContext.instance).getString(94)).toString());
				wrapText(((ScreenRenderer)AppContext.instance).getString(100), lines, false);
				lines.addElement("");
				lines.addElement(new StringBuffer("2 ").append(((ScreenRenderer)AppContext.instance).getString(94)).append(" ")
						.append(((ScreenRenderer)AppContext.instance).getString(84)).toString());
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(101));
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(102));
				lines.addElement("");
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(98));
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(83));
				lines.addElement(new StringBuffer(" PAC-MAN + ").append(((ScreenRenderer)AppContext.instance).getString(69)).append(": ").toString());
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(107));
				lines.addElement("");
				lines.addElement(new StringBuffer().append(((ScreenRenderer)AppContext.instance).getString(75)).append(" ")
						.append(((ScreenRenderer)AppContext.instance).getString(77)).toString());
				lines.addElement("150,000 ");
				lines.addElement("");
				wrapText(((ScreenRenderer)AppContext.instance).getString(81), lines, false);
				lines.addElement("120,000 ");
				lines.addElement("");
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(80));
				lines.addElement("200,000 ");
				lines.addElement("");
				wrapText(new StringBuffer("4 ").append(((ScreenRenderer)AppContext.instance).getString(103)).append(" ")
						.append(((ScreenRenderer)AppContext.instance).getString(84)).toString(), lines, false);
				wrapText(((ScreenRenderer)AppContext.instance).getString(105), lines, false);
				lines.addElement("");
				lines.addElement(new StringBuffer().append(((ScreenRenderer)AppContext.instance).getString(94)).append(" ")
						.append(((ScreenRenderer)AppContext.instance).getString(84)).toString());
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(101));
				lines.addElement(((ScreenRenderer)AppContext.instance).getString(102));
				lines.addElement("");
				break;
			case 5: {
				// records of the selected mode
				lines = new Vector();
				String title = "";
				switch (selectedSlot) {
					case 0:
						title = ((ScreenRenderer)AppContext.instance).getString(66);
						break;
					case 1:
						title = ((ScreenRenderer)AppContext.instance).getString(67);
						break;
					case 2:
						title = ((ScreenRenderer)AppContext.instance).getString(71);
						break;
				}
				lines.addElement(title);
				lines.addElement("");
				lines.addElement(new StringBuffer("<Y>").append(((ScreenRenderer)AppContext.instance).getString(38)).toString());
				lines.addElement(formatTime(AppContext.instance.getTotalTime(selectedSlot)));
				lines.addElement("");
				wrapText(((ScreenRenderer)AppContext.instance).getString(40), lines, true);
				lines.addElement(formatTime(AppContext.instance.getLongestTime(selectedSlot)));
				lines.addElement("");
				wrapText(((ScreenRenderer)AppContext.instance).getString(41), lines, true);
				lines.addElement(Util.formatNumber(AppContext.instance.getTotalScore(selectedSlot)));
				lines.addElement("");
				// Slot 2 replaces the fastest time and the average score with the best level and
				// the best level time, and a stored 0 is shown as dashes.
				if (selectedSlot != 2) {
					wrapText(((ScreenRenderer)AppContext.instance).getString(42), lines, true);
					lines.addElement(formatTime(AppContext.instance.getFastestTime(selectedSlot)));
					lines.addElement("");
				}
				lines.addElement(new StringBuffer("<Y>").append(((ScreenRenderer)AppContext.instance).getString(45)).toString());
				lines.addElement(String.valueOf(AppContext.instance.getGamesPlayed(selectedSlot)));
				lines.addElement("");
				if (selectedSlot != 2) {
					wrapText(((ScreenRenderer)AppContext.instance).getString(44), lines, true);
					lines.addElement(Util.formatNumber(AppContext.instance.getAverageScore(selectedSlot)));
					lines.addElement("");
				}
				if (selectedSlot == 2) {
					wrapText(((ScreenRenderer)AppContext.instance).getString(46), lines, true);
					int best;
					if ((best = AppContext.instance.getBestLevel(selectedSlot)) != 0) {
						lines.addElement(String.valueOf(best));
					} else {
						lines.addElement("----");
					}
					lines.addElement("");
					wrapText(((ScreenRenderer)AppContext.instance).getString(47), lines, true);
					long bestTime;
					if ((bestTime = AppContext.instance.getBestLevelTime(selectedSlot)) == 0L) {
						lines.addElement("----");
					} else {
						lines.addElement(formatTime(bestTime));
					}
					lines.addElement("");
				}
				break;
			}
			case 8:
				// statistics of the running game
				lines = new Vector();
				lines.addElement(new StringBuffer("<Y>").append(((ScreenRenderer)AppContext.instance).getString(36)).toString());
				lines.addElement(Util.formatNumber(AppContext.instance.game.score));
				lines.addElement("");
				lines.addElement(new StringBuffer("<Y>").append(((ScreenRenderer)AppContext.instance).getString(37)).toString());
				lines.addElement(formatTime(AppContext.instance.game.totalTime));
				lines.addElement("");
				wrapText(((ScreenRenderer)AppContext.instance).getString(39), lines, true);
				lines.addElement(formatTime(AppContext.instance.game.longestTime));
				lines.addElement("");
				wrapText(((ScreenRenderer)AppContext.instance).getString(41), lines, true);
				lines.addElement(Util.formatNumber(AppContext.instance.game.totalScore));
				lines.addElement("");
				// playedMode comes from updateMode, not from the game object.
				if (playedMode != 2) {
					wrapText(((ScreenRenderer)AppContext.instance).getString(42), lines, true);
					lines.addElement(formatTime(AppContext.instance.game.fastestTime));
					lines.addElement("");
				}
				lines.addElement(new StringBuffer("<Y>").append(((ScreenRenderer)AppContext.instance).getString(43)).toString());
				lines.addElement(String.valueOf(AppContext.instance.game.gamesPlayed));
				lines.addElement("");
				if (playedMode != 2) {
					wrapText(((ScreenRenderer)AppContext.instance).getString(44), lines, true);
					lines.addElement(Util.formatNumber(AppContext.instance.game.averageScore));
					lines.addElement("");
				}
				if (playedMode == 2) {
					wrapText(((ScreenRenderer)AppContext.instance).getString(46), lines, true);
					int best;
					// Without a stored best, the current level is shown, and likewise the current
					// level time when there is no best time.
					if ((best = AppContext.instance.game.bestLevel) == 0) {
						lines.addElement(String.valueOf(AppContext.instance.game.level));
					} else {
						lines.addElement(String.valueOf(best));
					}
					lines.addElement("");
					wrapText(((ScreenRenderer)AppContext.instance).getString(47), lines, true);
					long bestTime;
					if ((bestTime = AppContext.instance.game.bestLevelTime) == 0L) {
						lines.addElement(formatTime(AppContext.instance.game.levelTime));
						lines.addElement("");
						break;
					}
					lines.addElement(formatTime(bestTime));
					lines.addElement("");
				}
				break;
		}
		if(infoText!=null){
			if(modeFlag == 0){
				popup = new Popup(AppContext.instance, infoText, 200, 140, 1, 10, 2, 0);
			} else {
				popup = new Popup(AppContext.instance, infoText, 200, 145, 1, 10, 2, 0);
			}
		}
		if(lines!=null){
			if(modeFlag == 0){
				popup = new Popup(AppContext.instance, lines, 200, 140,  1,2,0);
			} else {
				popup = new Popup(AppContext.instance, lines, 200, 145,  1,2, 0);
			}
		}
	}
	
	/**
	 * Shows one string-table text as a popup with the same size as buildInfo's; the confirm and
	 * message screens use it.
	 */
	private void showText(int textId){
		if(modeFlag==0){
			popup = new Popup(AppContext.instance, getText(textId), 200, 140, 1, 10, 2, 1);
		} else {
			popup = new Popup(AppContext.instance, getText(textId), 200, 145, 1, 10, 2, 1);
		}
	}

	// entry layout: [0] id, [1] parent row, [2] type, [3] text id, [4] value, [5] extra
	private void activateEntry(int[] entry) {
		// Type 0 opens the menu in [4]. Type 1 runs an action by entry id, which for most ids
		// means setScreen([4]). Type 2 shows info page [4]. Type 3 applies an option value that
		// changeValue has already stepped. Type 5 shows confirm text [4] with follow-up [5].
		switch (entry[2]) {
			case 0:setMenu(entry[4]);break;
			case 1:
				// In menu 4, [5] is the mode slot whose ranking screen 4 shows.
				if(menuId==4){
					selectedSlot = entry[5];
				}
				int action = entry[0];
				switch(action){
				case 0:setScreen(entry[4]);break;
				case 22:AppContext.instance.game.resume();break;
				// A rotation choice applies the new rotation and then reruns initScreen(0), which
				// rebuilds every table for the new screen and resets all saved selections. At
				// first start it saves the settings and lands on the main menu; later it returns
				// to the options row.
				case 170:
				case 180:
				case 190:
				case 200:
				case 210:
					AppContext.instance.rotationPending = false;
					((ScreenRenderer)AppContext.instance).setRotation(entry[4]);
					AppContext.instance.rotation=entry[4];
					if(animator!=null && animator.available){
						animator.setScreenConfig(AppContext.instance.getScreenConfig());
					}
					initScreen(0);
					if(firstStart==false)setMenu(1);
					else {
						AppContext.instance.saveSettings();
						setMenu(0);
					}
					firstStart=false;
					setScreen(0);
					AppContext.instance.refreshScreen();
					break;
				default:setScreen(entry[4]);break;
				}
				break;
			case 2:
				if(menuId==5){
					selectedSlot = entry[5];
				}
				buildInfo(entry[4]);
				setScreen(1);
				break;
			case 3:
				// Relabels the current menu first so the new value shows, and the selection
				// survives because setMenu restores it from the row. In game (modeFlag 1) style
				// and sound mode are only stored in fields; in the title menu they go through the
				// setters.
				setMenu(menuId);
				switch (entry[0]) {
					case 5:
						if(modeFlag==1){
							AppContext.instance.style=(byte)entry[4];
						} else {
							AppContext.instance.setStyle(entry[4]);
						}
						break;
					case 6:
						if(modeFlag==1){
							AppContext.instance.soundMode=(byte)entry[4];
							return;
						} else {
							AppContext.instance.setSoundMode(entry[4]);
							return;
						}
					case 9:
						// Smoothing is stored in AppContext and passed to the renderer right away.
						if(entry[4]==1){
							AppContext.instance.smoothing = true;
							((ScreenRenderer)AppContext.instance).setSmoothing(true);
						} else {
							AppContext.instance.smoothing = false;
							((ScreenRenderer)AppContext.instance).setSmoothing(false);
						}
						break;
				}
				break;
			case 5:
				// The confirm dialog's follow-up comes from [5]; handleCommand 120 and 121 act on
				// it.
				nextAction = entry[5];
				showText(entry[4]);
				setScreen(2);
				break;
		}
	}
	
	/**
	 * Paints the background banner except in game, then the current sub-screen, then the soft keys
	 * after resetting the clip. State 10 paints the detail once, asks AppContext to start the game
	 * and skips the soft keys; the intro state 6 skips them too.
	 */
	public final void paint(Graphics graphics) {
		if(modeFlag !=1){
			paintBackground(graphics);
		}
		switch(screenState){
		case 0:
			// Menu 6 gets a heading drawn one font height above the narrowed list top.
			if(menuId == 6){
				AppContext.setFont(AppContext.instance, 3);
				((ScreenRenderer)AppContext.instance).drawString
				(graphics, ((ScreenRenderer)AppContext.instance).getString(110), menuX, menuTop - ((ScreenRenderer)AppContext.instance).getFontHeight(), 0x11);
			}
			paintList(graphics);
			break;
		case 1:paintPopup(graphics);break;
		case 2:paintOverlay(graphics);break;
		case 3:paintDetail(graphics, subIndex);break;
		case 4:paintRanking(graphics);break;
		case 5:paintNameEntry(graphics);break;
		case 6:animator.paint(graphics);break;
		case 7:paintOverlay(graphics);break;
		case 10:paintDetail(graphics, subIndex);
			AppContext.instance.requestState(AppContext.START_GAME);
			return;
		}
		
		if(screenState!=6){
			graphics.setClip(0, 0, 208, 208);
			paintSoftKeys(graphics);
		}

	}
	
	/**
	 * Draws visibleCount rows from firstVisible, each fontHeight + itemGap below the last,
	 * starting at startY. Scroll markers appear above and below the list only when some entries
	 * are hidden. The selected row uses font 2 and a bar made of the left cap at leftPadding, the
	 * animated right cap and middle tiles that fill both sides up to half the text width from
	 * menuX. Unselected rows are centered on menuX.
	 */
	private void paintList(Graphics graphics){
		if (!layoutReady) return;
		int tileX = 0;
		graphics.setClip(0, 0, 208, 208);
		int startY = menuTop + frameHeight + (itemGap << 1) + topOffset;
		if (visibleCount < labels.length) {
			frameSprites[0].draw(graphics, menuX - (frameWidth >> 1), startY - frameHeight - itemGap, 0);
			frameSprites[1].draw(graphics, menuX - (frameWidth >> 1), startY + visibleCount * (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap), 0);
		}
		int halfText = 0;
		String text = null;
		for (int idx = firstVisible; idx < visibleCount + firstVisible; idx++) {
			AppContext.setFont(AppContext.instance, 3);
			graphics.setClip(0, 0, 208, 208);
			text = null;
			if (visibleEntries[idx][2] == 3) {
				text = new StringBuffer().append(openQuote).append(" ")
					.append(labels[idx]).append(" ").append(closeQuote).toString();
			} else {
				text = labels[idx];
			}
			// halfText is half the text width, capped at clipWidth / 2 when the text is wider than
			// the clip; that cap is what selects the marquee branch below.
			halfText = ((ScreenRenderer)AppContext.instance).stringWidth(text) >> 1;
			int overflow = ((ScreenRenderer)AppContext.instance).stringWidth(text) - clipWidth;
			if (overflow > 0) halfText = clipWidth >> 1;
			if (selectedIndex == idx) {
				AppContext.setFont(AppContext.instance, 2);
				graphics.setClip(0, 0, 208, 208);
				highlightY = startY + (idx - firstVisible)
					* (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap) + ((ScreenRenderer)AppContext.instance).getLineOffset();
				// During a slide, the moving cursor is drawn at leftPadding + slideOffset and
				// everything left of its cap is clipped away, hiding the bar and text behind it as
				// it moves.
				if (sliding) {
					((ScreenRenderer)AppContext.instance).drawAnimation(graphics, cursorSprites, cursorSpriteId, leftPadding + slideOffset, highlightY, 0);
					graphics.setClip(leftPadding + leftCapWidth + slideOffset, startY + (idx - firstVisible)
							* (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap) - 1, 208, ((ScreenRenderer)AppContext.instance).getFontHeight() + 1);
				}
				cursorSprites[0].draw(graphics, leftPadding, highlightY, 0);
				((ScreenRenderer)AppContext.instance).drawAnimation(graphics, cursorSprites, cursorOverlayId, 208
					- leftPadding - rightCapWidth + 1, highlightY, 0);
				for (tileX = leftPadding + leftCapWidth; tileX < menuX - halfText
						- tileWidth; tileX += tileWidth) {
					cursorSprites[4].draw(graphics, tileX, highlightY, 0);
				}

				for (tileX = menuX + halfText; tileX < 208 - leftPadding
						- rightCapWidth; tileX += tileWidth) {
					cursorSprites[4].draw(graphics, tileX, highlightY, 0);
				}
				// Text exactly 110 or 111 pixels wide also lands here, with an overflow of 0 or 1.
				if (halfText == clipWidth>>1) {
					// text wider than the clip scrolls back and forth
					if (scrollForward) {
						// The marquee moves one pixel per paint and turns at -overflow - pad and
						// at pad + 1, where pad is minScrollSteps for an overflow under 8 and
						// maxScrollSteps otherwise. For example, an overflow of 20 turns at -23
						// and at 4.
						if (scrollPos <= -overflow
								- (overflow < minScrollSteps ? minScrollSteps : maxScrollSteps)) {
							scrollForward = false;
						} else {
							scrollPos--;
						}
					} else {
						if (scrollPos > (overflow < minScrollSteps ? minScrollSteps : maxScrollSteps)) {
							scrollForward = true;
						} else {
							scrollPos++;
						}
					}
					if (sliding) {
						// While sliding, the text clip starts at the cursor or at 104 - halfText,
						// whichever is further right, and its width keeps the right edge at 159,
						// which is 104 + 55.
						if (leftPadding + slideOffset + leftCapWidth < 104 - halfText) {
							graphics.setClip(104 - halfText, startY + (idx - firstVisible)
									* (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap), clipWidth, ((ScreenRenderer)AppContext.instance).getFontHeight());
						} else {
							graphics.setClip(leftPadding + slideOffset + leftCapWidth, startY + (idx - firstVisible)
									* (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap), 208 - leftPadding - slideOffset - leftCapWidth - (208 - clipWidth >> 1), ((ScreenRenderer)AppContext.instance).getFontHeight());
						}
					} else {
						// Otherwise the clip is clipWidth wide and centered on menuX, and the text
						// starts at menuX - halfText shifted by scrollPos.
						graphics.setClip(menuX
								- (clipWidth >> 1), startY + (idx - firstVisible) * (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap), clipWidth, ((ScreenRenderer)AppContext.instance).getFontHeight());
					}
					((ScreenRenderer)AppContext.instance).drawString(graphics, text, menuX + scrollPos - halfText, startY + (idx - firstVisible)
									* (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap), 0x14);
				} else {
					((ScreenRenderer)AppContext.instance).drawString(graphics, text, menuX, startY
									+ (idx - firstVisible) * (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap), 0x11);
				}
			} else {
				if (((ScreenRenderer)AppContext.instance).stringWidth(text) > maxTextWidth) {
					((ScreenRenderer)AppContext.instance).drawString(graphics, new StringBuffer().append(text.substring(0, 14))
									.append("...").toString(), menuX, startY
									+ (idx - firstVisible) * (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap), 0x11);
				} else {
					((ScreenRenderer)AppContext.instance).drawString(graphics, text, menuX, startY
									+ (idx - firstVisible) * (((ScreenRenderer)AppContext.instance).getFontHeight() + itemGap), 0x11);
				}
			}
		}
	}
	
	/**
	 * Centers the popup on x 104, at y 20 in the title menu and y 0 in game. paintOverlay does the
	 * same without setting font 3 first.
	 */
	private void paintPopup(Graphics graphics){
		if(popup!=null){
			AppContext.setFont(AppContext.instance, 3);
			popup.paint(graphics, 104-(popup.width>>1), modeFlag==0 ? 20:0);
		} 
	}
	
	private void paintOverlay(Graphics graphics) {
		if (popup != null) {
			popup.paint(graphics, 104-(popup.width>>1), modeFlag==0 ? 20:0);
		}
	}
	
	/**
	 * Switches the sub-screen and prepares it. State 0 drops the popup and reloads the current
	 * menu; 1 and 4 offer only back; 2 offers the confirm pair 121 and 120; 3 builds the detail
	 * popup; 5 starts a name of up to 5 characters; 6 pauses the music for the intro when
	 * soundMode is 0; 7 shows text 111 as a confirm with follow-up 1; 8 resets subIndex. State 9
	 * needs no setup here, because update does its work.
	 */
	public final void setScreen(int state) {
		screenState = state;
		switch(screenState){
			case 0:
				popup=null;
				setMenu(menuId);
				break;
			case 1:
			case 4:
				setSoftKeys(-1, 48);
				break;
			case 2:
				setSoftKeys(121, 120);
				break;
			case 3:
				showItemDetail(subIndex);
				break;
			case 5:
				setSoftKeys(51, 52);
				resetInput(5);
				measureLines();
				break;
			case 6:
				if(introAvailable){
					if(AppContext.instance.soundMode==0){
						AppContext.instance.pauseMusic();
					}
					AppContext.setFont(AppContext.instance, 1);
					return;
				}
				break;
			case 7:
				showText(111);
				nextAction=1;
				setSoftKeys(121, 120);
				break;
			case 8:
				subIndex=0;
				break;
		}
	}
	
	/**
	 * On the detail screen, keys 5/22 and 2/20 cycle subIndex through the three modes with
	 * wrap-around and rebuild the popup. update then passes the same key to handleKey for the soft
	 * keys.
	 */
	private void handleScroll(int key) {
		if (key == 5 || key == 22) {
			if (subIndex == 2) {
				subIndex = 0;
			} else {
				subIndex++;
			}
			showItemDetail(subIndex);
		} else if (key == 2 || key == 20) {
			if (subIndex == 0) {
				subIndex = 2;
			} else {
				subIndex--;
			}
			showItemDetail(subIndex);
		}
	}
	
	/**
	 * Reads one key per frame and hands it to the handler for screenState. Afterwards, every state
	 * except the intro updates the slide speed, fires a waiting soft key, advances the right cap
	 * animation and moves the slide, in that order, so a command 49 fired by checkKeyHold starts
	 * its slide in the same update.
	 */
	public final void update() {
		int key = AppContext.instance.getKey();
		switch(screenState){
			case 0:
				handleKey(key);
				break;
			case 1:
				// The text popup gets the key first, and then handleKey checks it for soft keys.
				if (popup != null) {
					popup.handleKey(key);
				}
				handleKey(key);
				break;
			case 2:
				handleKey(key);
				break;
			case 3:
				handleScroll(key);
				handleKey(key);
				break;
			case 4:
				handleKey(key);
				break;
			case 5:
				// Digit keys type into the name, while other codes start the soft-key holds. Code
				// 21 is digit 5 here, so it confirms only while the unlock message is shown.
				handleKeypadInput(key);
				if (popup != null) {
					popup.handleKey(key);
				}
				switch (key) {
					case 4:
					case 29:
						startKeyHold(2);
						break;
					case 8:
					case 27:
					case 34:
						startKeyHold(1);
						break;
					case 21:
						if (showingMessage){
							startKeyHold(1);
						}
						break;
				}		
				break;
			case 6:
				// animator.update returns true when the intro has ended; the list then comes back,
				// and the music resumes if state 6 paused it.
				if(!animator.update(AppContext.elapsedTime)){
					animator.handleKey(key);
				} else {
		            setScreen(0);
		            if(AppContext.instance.soundMode==0){
		            	AppContext.instance.resumeMusic();
		            }
	            }
				break;
			case 7:
				handleKey(key);
				break;
			case 9:
		        // State 9 runs the storage work chosen by storageTask once, then moves straight to
		        // screenAfterStorage.
		        switch (storageTask) {
					case 0:
						int tier = Clock.getMode();
						AppContext.instance.saveRecords(tier);
						break;
					case 1:
						ScreenRenderer.deleteStore(AppContext.storeId);
						ScreenRenderer.deleteStore(20);
						AppContext.instance.resetData();
						break;
					case 2:
						AppContext.instance.saveSettings();
						break;
		        }
		        setScreen(screenAfterStorage);
				break;
		}
		if (screenState != 6) {
			updateScrollStep();
			checkKeyHold();
			pumpCursor();
			updateSlide();
		}
	}
	
	/**
	 * Runs a soft-key action; -1 marks an empty key and does nothing.
	 */
	private void handleCommand(int action) {
		if (action == -1) return;
		switch (action) {
		// 48 is back. In the list it undoes menu 6's narrowing, saves settings when leaving
		// options, resumes a running game from the in-game main menu, or opens the row's back
		// menu. On any other screen it returns to the list.
		case 48:
			if(screenState==0){
				if(menuId==6){
					menuTop-=((ScreenRenderer)AppContext.instance).getFontHeight()<<1;
					menuBottom+=((ScreenRenderer)AppContext.instance).getFontHeight()<<1;
				}
				if(menuId==1){
					AppContext.instance.saveSettings();
				}
				if(modeFlag==1 && menuId==0){
					if(!AppContext.instance.game.isOver){
						AppContext.instance.game.resume();
						return;
					}
				}
				openBackMenu();
			} else {
				setScreen(0);
				applySoftKeys();
			}break;
		case 49:
			switch(screenState){
			case 0:
				// Starts the cursor slide, and updateSlide calls activateEntry when it ends.
				// Option entries are skipped, because their keys already applied the value.
				if(visibleEntries[selectedIndex][2] != 3){
					sliding = true;
				}
				break;
			case 3:
				// On the detail screen, select starts the shown mode only if it is unlocked.
				if(!AppContext.instance.locked[subIndex]){
					AppContext.instance.requestState(AppContext.START_GAME);
				}
				break;
			}
			break;
		case 50:
	        nextAction=0;
	        showText(109);
			setScreen(2);
			break;
		case 51:
			// An empty name is not accepted.
			if(displayText.length() < 1){
				break;
			}
			boolean done = true;
            // nameSaved keeps a second 51, pressed on the unlock message, from storing the score
            // again.
            if (!nameSaved) {
            	nameSaved = true;
                AppContext.instance.addHighScore(displayText ,score, slotIndex);
                int tier = Clock.getMode();
                AppContext.instance.saveRecords(tier);
            }

            // a high enough score unlocks the next mode
            if (slotIndex != 2 && AppContext.instance.locked[slotIndex + 1] && AppContext.instance.unlockable[slotIndex + 1] && score > AppContext.instance.unlockScore[slotIndex + 1]) {
                // The score must be strictly above the threshold, so with a threshold of 50000 a
                // score of exactly 50000 unlocks nothing; slot 2 has no next mode.
                AppContext.instance.locked[slotIndex + 1] = false;
                done = false;
            }

            // When a mode has been unlocked, the message is shown with only the 51 key. Pressing
            // it again finds the next mode already unlocked, so done stays true and the list
            // returns.
            if (done) {
                setScreen(0);
                showingMessage=false;
                clearInput();
                return;
            }
            popup=new Popup(AppContext.instance, ((ScreenRenderer)AppContext.instance).getString(92), 200, 145, 1, 10, 2, 1);
            showingMessage=true;
            setSoftKeys(51, -1);
            AppContext.instance.saveSettings();
            break;
		case 52:
			//delete char
			backspace();
			break;
			
		// 120 is the confirm dialog's right key. Follow-up 1 resets the style to 0 and sets entry
		// 5 in row 1 to match; the other follow-ups just return to the list.
		case 120:
			switch(nextAction){
			case 0:
				setScreen(0);
				break;
			case 1:
				setScreen(0);
				setScreen(0);
				AppContext.instance.setStyle(0);
				setEntryValue(1,5,0);
				break;
			case 2:
				setScreen(0);
				break;
			case 3:
				setScreen(0);
				break;
			case 4:
				setScreen(0);
				break;
			}
			break;
		// 121 is the confirm dialog's left key. Follow-up 0 saves settings when rotation is above
		// -1 and then exits; 1 keeps a non-zero style or sets style 1 and resumes music; 2
		// schedules data deletion through state 9; 3 restarts the game; 4 stops it and leaves to
		// the menu.
		case 121:
			switch(nextAction){
			case 0:
				if(AppContext.instance.rotation>-1)AppContext.instance.saveSettings();
				AppContext.instance.setState(AppContext.EXIT);
				break;
			case 1:
				setScreen(0);
				if(AppContext.instance.style==0){
					setEntryValue(1,5,1);
					AppContext.instance.setStyle(1);
				} else {
					setEntryValue(1,5,AppContext.instance.style);
				}
				AppContext.instance.resumeMusic();
				break;
			case 2:
				screenAfterStorage=0;
				storageTask=1;
				setScreen(9);
				break;
			case 3:
				AppContext.instance.game.restart();
				break;
			case 4:
				AppContext.instance.game.stop();
				AppContext.instance.game.exitToMenu();
				break;
			}
			break;
					
		}
	}
}
