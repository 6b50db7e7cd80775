/*
 * Shows a fixed-size vertical list menu in which each item holds a label, an optional sub-menu and
 * an action code. Items are added in order with addItem. renderItems then sets the size, enables
 * every item, resets the cursor and draws the background into an off-screen buffer. paint draws
 * nothing until that has happened. The select methods move the cursor over enabled items with
 * wrap-around, and enter returns the sub-menu or runs the item's action through the game screen
 * and Master.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Simple uniform list menu with optional sub-menus and per-item actions
public class Menu {
    
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public String[] labels;
    public Menu[] subMenus;
    public boolean[] enabled;
    public byte[] actions;
	public Menu parent = null;
    public int size;
    public int cursor = 0;
	public int width = 0;
    public int height = 0;
    public int lineHeight = 0;
	public int padding = 3;
	public int clearColor = 0xBB000000;
	public int baseColor = 0x77000000;
	public int highlightAlpha = 0xCC;
	public int fillAlpha = 0x22;
	public int strokeAlpha = 0x22;
	private ImageBuffer buffer = null;
	public boolean highlightOff = false; 
	public boolean ready = false;
	
    /**
     * All arrays are sized to length, and addItem writes at cursor, so more than length additions
     * before a reset throw ArrayIndexOutOfBoundsException.
     */
    public Menu(int length) {
        size = length;
        labels = new String[size];
        enabled = new boolean[size];
        subMenus = new Menu[size];
        actions = new byte[size];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
	// releases items, sub-menus, parent and buffer
	public void clear() {
		for (int i = 0; i < size; i++) {
			labels[i] = null;
			subMenus[i] = null;
		}
		parent = null;
		buffer = null;
	}
	
    /**
     * cursor is the write index here, so items must be added before renderItems, which sets cursor
     * back to 0.
     */
    public void addItem(String text, Menu menu, byte action) {
        labels[cursor] = text;
        actions[cursor] = action;
		subMenus[cursor] = menu;
		if (subMenus[cursor] != null) 
			subMenus[cursor].parent = this;
        cursor++;
    }
	
    /**
     * renderItems sets cursor to 0 and enables every item, so the selection is saved and put back,
     * but callers must disable items again afterwards.
     */
    public void refresh() {
		int old = cursor;
		renderItems(width);
		cursor = old;
	}
	
    public void renderItems(int maxWidth) {
		ready = false;
		width = 0;
		buffer = null;
        // Every pass sets the same maxWidth, so an empty menu keeps width 0; with maxWidth 100 and
        // padding 3 the final width is 106.
        for (int i = 0; i < size; ++i) {
            enabled[i] = true;
            width = maxWidth;
        }
        
		width += 2 * padding;
        lineHeight = BattleCanvas.lineHeight;
        // Each row takes lineHeight plus padding above and below, for example lineHeight 12,
        // padding 3 and 4 items give (12+6)*4+1 = 73.
        height = (lineHeight + 2 * padding) * size + 1;
        cursor = 0;
		
		buffer = new ImageBuffer(1, width, height);
		Graphics g = buffer.backImages[0].getGraphics();
		// fill with black first
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
        for (int i = 0; i < size; ++i) {
			// draw border
			g.setColor(0, 0, 0);
			g.drawRect(0, 0, width - 1, lineHeight + padding * 2);
			g.translate(padding, padding);
			g.setFont(font);
			BattleCanvas.drawLightText(g, labels[i]);
			// Together with the earlier translate this returns x to 0 and moves y down by
			// lineHeight + 2*padding, one row.
			g.translate(-padding, lineHeight + padding);
        }
		
		buffer.swapBuffers();
		ready = true;
    }
    
    public void reset() {
        cursor = 0;
        
        // Skips disabled items from the top but stops at the last index even if that one is
        // disabled.
        while (!enabled[cursor] && cursor < size - 1) {
            ++cursor;
        }
    }

    public void selectPrevious() {
        // count caps the search at size steps, so with every item disabled the cursor ends back
        // where it started.
        int count = 0;
        do {
            ++count;
            --cursor;
            
            if (cursor < 0) {
                cursor = size - 1;
            }
        } while(!enabled[cursor] && count < size);
    }
    
    public void selectNext() {
        int count = 0;
        do {
            ++count;
            ++cursor;
             
             if (cursor >= size) {
                 cursor = 0;
             }
        } while (!enabled[cursor] && count < size);
    }
    
    /**
     * Returns the menu that should become current: the sub-menu if one exists, otherwise this menu
     * after its action has run.
     */
    public Menu enter() {
        if (subMenus[cursor] != null) {
            return subMenus[cursor];
        } else {
            executeAction();
        }
        return this;
    }
    
	// simple drawing routine
    public void paint(Graphics g) {
		if (!ready)
			return;
		if (buffer == null)
			return;
		
		BattleCanvas.pushTranslate(g);
		g.setClip(0, 0, width, height);
		
		buffer.draw(g, 0, 0, 0);
		
        // white outline in this screen state
        if (BattleCanvas.screenState == 1) {
			g.setClip(-1, -1, width + 2, height + 2);
			g.setColor(255, 255, 255);
			g.drawRect(-1, -1, width + 1, height + 1);
			g.setClip(0, 0, width, height);
        }
		
        // translate and render items
        for (int i = 0; i < size; ++i) {
			// The rows advance by the same step as in renderItems, so the labels line up with the
			// buffered row frames.
			g.translate(padding, padding);
			g.setFont(font);
			if (!enabled[i]) {
				BattleCanvas.drawGrayText(g, labels[i]);
			} else {
				BattleCanvas.drawLightText(g, labels[i]);
			}
			
			// also draw highlight
			if (!highlightOff && cursor == i) {
				g.setColor(255, 0, 0);
				// The fill starts back at the row's corner and covers the row, so the label is
				// drawn again on top of it.
				g.fillRect(-padding, -padding, width, lineHeight + padding * 3 - 1);
				BattleCanvas.drawLightText(g, labels[cursor]);
			}
			
            g.translate(-padding, (lineHeight + padding));
        }
		
		// restore the original translation
		BattleCanvas.popTranslate(g);
    }
    
    private void executeAction() {
        switch (actions[cursor]) {
            case 1:
                Master.gameScreen.startMove();
                break;
            case 2:
                Master.gameScreen.selectEnemy();
                break;
            case 3:
                Master.gameScreen.rest();
                break;
            case 4:
                Master.gameScreen.restAll();
                break;
            case 5:
                Master.gameScreen.finishUnit();
                break;
            case 6:
                Master.gameScreen.openStatus();
                break;
            case 7:
                // The level is set to 0 before the transition starts.
                if (Master.level != 0) {
                    Master.level = 0;
                }
                BattleCanvas.faction = MenuScreen.selectedSide;
                Master.gameScreen.startTransition();
                break;
            case 8:
                Master.gameScreen.saveGame();
                break;
            case 9:
				Master.loadGame();
				Master.loadPending = true;
				Master.gameScreen.startTransition();
                break;
            case 10:
                Master.instance.destroyApp(true);
                break;
            case 11:
                Master.gameScreen.retreat();
				break;
			case 12:
				Master.gameScreen.backScreen();
				break;
			case 13:
				Master.vibrationOn = !Master.vibrationOn;
				Master.gameScreen.optionsMenu.labels[3] = "#VIBRA:#" + (Master.vibrationOn ? "开启" : "关闭");
				Master.gameScreen.optionsMenu.refresh();
				// refresh enabled every item, so item 1 is enabled again only if a valid save
				// exists.
				Master.gameScreen.optionsMenu.enabled[1] = Master.saveValid;
				break;
            case 100:
                Master.gameScreen.openHelp();
				break;
            default:
                break;
        }
    }
}
