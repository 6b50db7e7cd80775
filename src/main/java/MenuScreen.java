import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game menu with title screen, side selection, help text, high scores, and settings.
 */
public class MenuScreen {
	/** Parent canvas */
	public BattleCanvas owner;
	/** Font used for menu text */
	public Font font;

	// --- Private Fields ---
	private int width;
	private int height;
	private byte maxIndex;
	private int targetRed;
	private int targetGreen;
	private int targetBlue;
	private int baseY;
	private static byte imageAnchor = Graphics.TOP | Graphics.LEFT;
	private static byte textAnchor = Graphics.TOP | Graphics.HCENTER;
	private boolean showQuitDialog; // show confirmation dialog on quit (UI)
	private byte fontHeight;
	private byte pageCount;
	private byte currentPage;
	private byte textOffsetY;
	private int scrollRange;
	private byte linesPerPage;
	private byte fadeDirection; // fade-in (-1) or fade-out (1) for menu
	private byte animStep; // animation frames for menu slide/flash
	private byte slideDirection = -1; // direction of menu slide (-1: left, 1: right)
	private int fadeRed = 0;
	private int fadeGreen = 0;
	private int fadeBlue = 0;
	private byte arrowOffset; // offset for arrow indicator stepping

	/** Index of the currently highlighted menu entry */
	public byte selectedIndex;
	private byte margin;
	public int lineCount = 0;
	public boolean dirty;

	/** Indicates if currently in a sub-menu view */
	public boolean inSubView;

	private byte pressTicks; // ticks counted while a sub-menu page is shown

	// Side selection (Red=0, Blue=1)
	private boolean blueSelected;
	public static int selectedSide = 0;
	public boolean confirmed;

	private boolean soundEnabled;

	private String[] creditLines = new String[] {
			"",
			"关于：",
			"",
			"示例工作室",
			"客服电话:",
			"000- 00000000",
			"客服邮箱：",
			"service@",
			"mail.studio.example",
			"" };

	public String[] storyLines = new String[] { "进攻，战争伊始", "战斗，花园里的血光1", "战斗，花园里的血光2",
			"突破，神殿前的攻防战", "激战，被鲜血玷污的神殿", "阻击，神殿遭遇战", "抵抗，神殿里的反击",
			"前进，冲向神殿中心", "决战，天使的悲歌" };

	private String[] infoLines = new String[] { "大战无情爆发，战争", "小蚂蚁闯情关", "1.0" };

	/** Help text content lines */
	public String[] helpText = new String[] {
			"游戏介绍：",
			"2058年，第3次世界", "大战无情爆发，战争", "的硝烟燃遍整个世界",
			"。伴随着战争的不断", "升级，将人类基因与", "机甲装备结合而成的",
			"新型战斗单位孕育而", "生。历史的年轮仍在", "转动，新的世纪已经",
			"到来，去结束这无尽", "而漫长的战争，去把", "明日那和平的晨曦撒",
			"向世界吧！", "",
			"游戏规则：",
			"进入战区前你必须从", "征募菜单中征集部队", "。在游戏中用方向键",
			"移动光标：当光标选", "中地面时，按左软键", "进入选择：保存游戏",
			"、读取游戏、撤退或", "回主菜单；当保存进", "度时，会覆盖以前所",
			"保存的进度；当光标", "选中部队时，按左软", "键进入当前部队的控",
			"制菜单，如果选择'移", "动'，把光标移到你的", "目标方块，然后再次",
			"按左软键或中间键将", "部队移到那个方块；", "如果选择'攻击'，把",
			"光标移到敌方部队位", "置然后按左软键或中", "间键攻击它。控制部",
			"队休息可以让部队回", "复一定的生命值。",
			"",
			"游戏操作：",
			"键2，8，4，6或", "方向键：", "控制光标",
			"上下左右移动", "左软键：选择菜单", "右软键：取消/返回",
			"键5(确定键)：", "确认所选择的选项", "", "", "", "", "", "", "", "", "", "",
			"路西法：", "敬爱睿智的全能", "之父啊！原来任何", "光辉的背后都有他",
			"无法净化的黑暗呀", "！若这里还能称为", "天堂，希望您能安", "息！而我，就让我",
			"来背负这让人唾弃", "的堕落十字架，成", "为您那心中无法抹", "去的黑暗，永远不",
			"会有人会怀疑您的", "光辉。敬爱的父啊", "，安息吧...", "耶和华：",
			"路西法啊，做为天", "界公认最接近我的", "人，为什么在这荣", "耀的光环之下还要",
			"背叛我呢？再圣洁", "耀眼的光辉总会有", "它无法照耀的黑暗", "啊！现在，我仍然",
			"是世人眼中那光辉", "仁慈的上帝，而你", "正好用来背负这堕", "落之名，用你鲜血",
			"和死亡来保守这个", "秘密吧..."

	};
	// width of the first info line, used to left-align help text
	private int textWidth;

	public MenuScreen(BattleCanvas owner, int itemCount, int red, int green, int blue, int baseY, boolean includeReturn) {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.fontHeight = (byte) font.getHeight();
		this.textWidth = font.stringWidth(infoLines[0]);
		this.owner = owner;
		// handleKey's skip rules assume this index layout: 0 start, 1 load, 2 help, 3 scores, 4
		// settings, 5 main menu, 6 quit.
		this.maxIndex = (byte) (itemCount - 1);
		this.targetRed = red;
		this.targetGreen = green;
		this.targetBlue = blue;
		this.baseY = baseY;
		this.width = BattleCanvas.screenWidth;
		this.height = BattleCanvas.screenHeight;
		this.fadeDirection = -1;
		this.currentPage = 1;
		this.showQuitDialog = true;
		this.dirty = true;
		// Vertical shift that centres a 17-px arrow frame on a text line. It is negative when the
		// font is shorter than 17 px, e.g. fontHeight 13 gives -2.
		this.textOffsetY = (byte) ((fontHeight - 17) / 2);
		pressTicks = 0;
		this.inSubView = false;
		// Layout offsets and paging setup
		this.margin = 8;
		// Height left for help rows after the margins, two font lines and 20 px. paging in
		// handleSelect divides it by the row height.
		this.scrollRange = height - 2 * margin - fontHeight * 2 - 20;
	}

	/**
	 * Render the menu screen (main menu or sub-menu depending on state).
	 *
	 * @param g Graphics context for drawing
	 */
	public void paint(Graphics g) {
		// Draw sub-level menu page if in submenu
		if (this.inSubView == true) {
			// Rises by 3 per painted frame and caps at 15, which it reaches after 5 frames.
			// handleSelect resets it to 0.
			pressTicks += 3;
			if (pressTicks > 15)
				pressTicks = 15;
			paintPage(g);
		}
		// Draw main menu options
		else {
			this.paintMainMenu(g);
		}
	}

	/**
	 * Handle navigation key presses in menus (cursor movement, left/right for settings, etc.).
	 *
	 * @param key the game action: Canvas.UP, LEFT, RIGHT or DOWN
	 */
	public void handleKey(int key) {
		// Handle main menu navigation if not in a submenu
		if (inSubView == false) {
			switch (key) {
			case Canvas.UP:
			case Canvas.LEFT: { // Up or Left pressed
				selectedIndex--;
				// Skip certain indices in main menu when paused/unpaused
				if (selectedIndex == 3 && maxIndex == 6) {
					selectedIndex = 2;
				} else if (!BattleCanvas.paused && (selectedIndex == 1 || selectedIndex == 5)) {
					if (selectedIndex == 1) {
						// index 1 stays selectable
					} else if (selectedIndex == 5) {
						selectedIndex = 4;
					}
				} else if (BattleCanvas.paused && selectedIndex == 0) {
					selectedIndex = maxIndex;
				} else if (selectedIndex < 0) {
					selectedIndex = maxIndex;
				}
				// Set slide animation direction
				slideDirection = -1;
				animStep = 0;
				if (showQuitDialog == false) {
					showQuitDialog = true;
				}
				break;
			}
			case Canvas.RIGHT:
			case Canvas.DOWN: { // Down or Right pressed
				selectedIndex++;
				if (selectedIndex > maxIndex) {
					selectedIndex = 0;
				}
				// Skip certain indices in main menu when paused/unpaused
				if (BattleCanvas.paused && selectedIndex == 0) {
					selectedIndex = 1;
				} else if (!BattleCanvas.paused && (selectedIndex == 1 || selectedIndex == 5)) {
					if (selectedIndex == 1) {
						// index 1 stays selectable
					} else if (selectedIndex == 5) {
						selectedIndex = 6;
					}
				} else if (selectedIndex == 3 && maxIndex == 6) {
					selectedIndex = 4;
				}
				// Set slide animation direction
				animStep = 0;
				slideDirection = 1;
				if (showQuitDialog == false) {
					showQuitDialog = true;
				}
				break;
			}
			default:
				break;
			}
			// If sound setting is selected, sync current state to temporary 'soundEnabled' variable
			if (selectedIndex == 4) {
				soundEnabled = BattleCanvas.musicEnabled;
			}
		}
		// Handle navigation in sub-menu (sound submenu vs. side selection)
		else {
			if (selectedIndex == 4) {
				// Sound settings submenu: toggle On/Off
				switch (key) {
				case Canvas.UP:
				case Canvas.LEFT:
				case Canvas.RIGHT:
				case Canvas.DOWN:
					soundEnabled = !soundEnabled;
				default:
					break;
				}
			} else if (selectedIndex == 0) {
				// Side selection submenu: left/right toggles Red/Blue choice
				switch (key) {
				case Canvas.UP:
				case Canvas.LEFT:
				case Canvas.RIGHT:
				case Canvas.DOWN:
					blueSelected = !blueSelected;
					break;
				}
			}
		}
	}

	/**
	 * Handle the confirm/back key presses (Select button).
	 */
	public void handleSelect(int key) {
		pressTicks = 0;
		switch (selectedIndex) {
		case 0: {
			if (inSubView == false && confirmed == false) {
				// Key -7 acts as back/cancel throughout handleSelect. Every case checks it before
				// doing anything.
				if (key != -7) {
					inSubView = true;
				}
			} else if (confirmed == false) {
				if (key != -7) {
					if (Master.level != 0) {
						Master.level = 0;
					}
					// selectedSide is written by paintSideSelect, so the faction taken here is the
					// side drawn on the last paint.
					BattleCanvas.faction = MenuScreen.selectedSide;
					Master.gameScreen.startTransition();
					// Once confirmed is true both branches of this case are skipped, so a second
					// press cannot start the game again.
					confirmed = true;
					inSubView = false;
				} else {
					inSubView = false;
					confirmed = false;
				}
			}
			break;
		}
		case 1: {
			// Loading does nothing unless saveValid is set. After entering the game the menu
			// resets to the first entry.
			if (key != -7 && Master.saveValid == true) {
				Master.loadGame();
				Master.loadPending = true;
				Master.gameScreen.startTransition();
				inSubView = false;
				selectedIndex = 0;
			}
			break;
		}
		case 2: {
			if (inSubView == false) {
				if (key != -7) {
					inSubView = true;
					// Requires scrollRange to hold at least one row of fontHeight + 2; otherwise
					// linesPerPage is 0 and the division below throws. Example: height 208,
					// fontHeight 16 gives scrollRange 140 and 140 / 18 = 7 rows, so 58 rows make 8
					// full pages plus a remainder of 2, which gives 9 pages.
					linesPerPage = (byte) (scrollRange / (fontHeight + 2));
					// 58 rows are the first 49 helpText entries followed by 9 creditLines entries;
					// paintHelp depends on this split.
					lineCount = 58;
					pageCount = (byte) (lineCount / linesPerPage);
					// Check if the last page is not full and adjust pageCount
					if ((lineCount - pageCount * linesPerPage) % linesPerPage != 0) {
						pageCount++;
					}
					currentPage = 1;
				}
			} else if (key == -7) {
				inSubView = false;
			} else if (pageCount > 1) {
				turnPage(key);
			}
			break;
		}
		case 3: {
			if (inSubView == false) {
				if (key != -7) {
					inSubView = true;
					// Screens narrower than 130 px split the high-score view into two pages.
					if (width < 130)
						pageCount = 2;
					else
						pageCount = 1;
					currentPage = 1;
				}
			} else if (key == -7) {
				inSubView = false;
			} else if (pageCount > 1 && inSubView == true) {
				turnPage(key);
			}
			break;
		}
		case 4: {
			if (inSubView == false) {
				if (key != -7) {
					inSubView = true;
				}
			} else if (key != -6 && BattleCanvas.gameAction != Canvas.FIRE) {
				if (key == -7) {
					inSubView = false;
					soundEnabled = BattleCanvas.musicEnabled;
				}
			} else {
				if (soundEnabled) {
					BattleCanvas.musicEnabled = true;
				} else {
					BattleCanvas.musicEnabled = false;
				}
				inSubView = false;
			}
			break;
		}
		case 5: {
			if (key != -7) {
				BattleCanvas.paused = false;
				selectedIndex = 0;
			}
			break;
		}
		case 6: {
			if (inSubView == false) {
				if (key != -7) {
					inSubView = true;
				}
			} else if (key != -6 && BattleCanvas.gameAction != Canvas.FIRE) {
				if (key == -7) {
					inSubView = false;
				}
			} else {
				// This clears the flag that paintPage reads, so the next paint of this page calls
				// owner.exitApp().
				showQuitDialog = false;
			}
			break;
		}
		default:
			break;
		}

	}

	public void paintPage(Graphics g) {
		g.setFont(font);
		// Draw sub-menu content based on the selected main menu option
		switch (selectedIndex) {
		case 0: {
			paintSideSelect(g);
			break;
		}
		case 2: {
			paintHelp(g);
			break;
		}
		case 4: {
			paintSoundSettings(g);
			break;
		}
		case 6: {
			if (showQuitDialog) {
				paintQuitConfirm(g);
			} else {
				owner.exitApp();
			}
			break;
		}
		default:
			break;
		}
	}

	public void turnPage(int key) {
		byte currentPage = this.currentPage;
		if (key == -6 || BattleCanvas.gameAction == Canvas.FIRE) {
			// Wraps from the last page back to page 1. Only -6 or FIRE turns the page.
			if (currentPage == pageCount) {
				currentPage = 0;
			}
			this.currentPage = (byte) (currentPage + 1);
		}
	}

	/** Fill the screen black and set the accent colour used in sub-menus */
	public void paintBackground(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		g.setColor(255, 196, 18);
		g.setStrokeStyle(Graphics.SOLID);

	}

	/** Draw main menu options and title with animation handling */
	public void paintMainMenu(Graphics g) {
		// Animate arrow indicator position
		arrowOffset++;
		// The arrows step 0 to 10 px outward and then jump back, so they pulse once every 11
		// frames.
		if (arrowOffset > 10) {
			arrowOffset = 0;
		}
		// Fade effect for menu text if active
		if (animStep == 0) {
			// With fadeDirection -1 the colour starts 140 below the target and is clamped at 0.
			// Example: a target of 255 starts at 115 and rises by 10 a frame back to 255 after 14
			// frames.
			fadeRed = targetRed + (fadeDirection * 14) * 10;
			if (fadeRed > 255) {
				if (fadeDirection > 0) {
					fadeRed = 255;
				}
			}
			if (fadeRed < 0) {
				if (fadeDirection < 0) {
					fadeRed = 0;
				}
			}
			fadeGreen = targetGreen + (fadeDirection * 14) * 10;
			if (fadeGreen > 255) {
				if (fadeDirection > 0) {
					fadeGreen = 255;
				}
			}
			if (fadeGreen < 0) {
				if (fadeDirection < 0) {
					fadeGreen = 0;
				}
			}
			fadeBlue = targetBlue + (fadeDirection * 14) * 10;
			if (fadeBlue > 255) {
				if (fadeDirection > 0) {
					fadeBlue = 255;
				}
			}
			if (fadeBlue < 0) {
				if (fadeDirection < 0) {
					fadeBlue = 0;
				}
			}
		}
		// Draw the title image (menu background)
		g.drawImage(BattleCanvas.titleImage, 0, 0, imageAnchor);
		g.setColor(255, 234, 0);
		g.setFont(font);
		// Draw a textual "Select" indicator in the corner
		g.setClip(8, BattleCanvas.screenHeight - fontHeight, font.stringWidth("选择"), fontHeight);
		g.drawString("选择", 8, BattleCanvas.screenHeight - fontHeight, imageAnchor);
		// Draw a moving arrow on each side of the selected menu item
		int textX = (width - font.stringWidth("开始游戏")) / 2 - 5;
		int arrowWidth = 9; // width of the arrow frame
		int arrowHeight = 17; // height of the arrow frame
		g.setClip(textX - arrowWidth - arrowOffset, baseY + textOffsetY, arrowWidth, arrowHeight);
		g.drawImage(BattleCanvas.arrowImage, textX - arrowWidth - arrowOffset, baseY + textOffsetY, imageAnchor);
		g.setClip(width - textX + arrowOffset, baseY + textOffsetY, arrowWidth, arrowHeight);
		// The image is drawn one arrowWidth left of the clip, so the right arrow shows the 9x17
		// cell that starts 9 px into the arrow image. The left arrow shows the cell at 0.
		g.drawImage(BattleCanvas.arrowImage, width - textX - arrowWidth + arrowOffset, baseY + textOffsetY, imageAnchor);
		// Draw the current main menu option text
		g.setColor(fadeRed, fadeGreen, fadeBlue);
		// The clip limits the sliding label to the column between the arrows, so off-centre frames
		// are cut at its edges.
		g.setClip(textX, baseY, width - 2 * textX, fontHeight);
		switch (selectedIndex) {
		case 0: {
			// The slide offset is 225 / (animStep + 1)^2 pixels: 225, 56, 25, 14 and so on, down
			// to 0 at animStep 15, so the label settles at the centre once animStep stops growing.
			g.drawString("开始游戏", width / 2 + (slideDirection * (225 / ((animStep + 1) * (animStep + 1)))), baseY, textAnchor);
			break;
		}
		case 1: {
			if (!Master.saveValid) {
				g.setColor(100, 100, 100);
			}
			g.drawString("读取进度", width / 2 + (slideDirection * (225 / ((animStep + 1) * (animStep + 1)))), baseY, textAnchor);
			break;
		}
		case 2: {
			g.drawString("游戏帮助", width / 2 + (slideDirection * (225 / ((animStep + 1) * (animStep + 1)))), baseY, textAnchor);
			break;
		}
		case 3: {
			g.drawString("高分记录", width / 2 + (slideDirection * (225 / ((animStep + 1) * (animStep + 1)))), baseY, textAnchor);
			break;
		}
		case 4: {
			g.drawString("游戏设置", width / 2 + (slideDirection * (225 / ((animStep + 1) * (animStep + 1)))), baseY, textAnchor);
			break;
		}
		case 5: {
			g.drawString("回主菜单", width / 2 + (slideDirection * (225 / ((animStep + 1) * (animStep + 1)))), baseY, textAnchor);
			break;
		}
		case 6: {
			g.drawString("退出游戏", width / 2 + (slideDirection * (225 / ((animStep + 1) * (animStep + 1)))), baseY, textAnchor);
			break;
		}
		default:
			break;
		}
		// Update menu text fade transition if still animating
		if (animStep < 15) {
			animStep++;
			fadeRed -= (fadeDirection * 10);
			fadeGreen -= (fadeDirection * 10);
			fadeBlue -= (fadeDirection * 10);
			// Ensure colors don't overshoot target
			if (fadeRed < targetRed && fadeDirection > 0) {
				fadeRed = targetRed;
			}
			if (fadeRed > targetRed && fadeDirection < 0) {
				fadeRed = targetRed;
			}
			if (fadeGreen < targetGreen && fadeDirection > 0) {
				fadeGreen = targetGreen;
			}
			if (fadeGreen > targetGreen && fadeDirection < 0) {
				fadeGreen = targetGreen;
			}
			if (fadeBlue < targetBlue && fadeDirection > 0) {
				fadeBlue = targetBlue;
			}
			if (fadeBlue > targetBlue && fadeDirection < 0) {
				fadeBlue = targetBlue;
			}
		}
	}

	/** Draw side selection screen (Red/Blue army choice) */
	public void paintSideSelect(Graphics g) {
		g.setClip(0, 0, width, height);
		g.drawImage(BattleCanvas.titleImage, 0, 0, imageAnchor);
		g.setColor(0, 0, 0);
		g.fillRect(0, height*2 / 3, width, height / 3);
		//set the color for red options
		if (!blueSelected) {
			g.setColor(255, 0, 0);
		} else {
			g.setColor(255, 255, 255);
		}
		// Draw the red side option
		g.drawString("红方机甲", width / 2, height / 2 + 20 + 25, textAnchor );
		//set the color for blue options
		if (blueSelected) {
			g.setColor(0, 0, 255);
		} else {
			g.setColor(255, 255, 255);
		}
		int gap = 5;
		// Draw the blue side option 
		g.drawString("蓝方机甲", width / 2, height / 2 + this.font.getHeight() + 30 + 25 - gap, textAnchor );
		g.setColor(255, 255, 255);
		// Painting this screen also records the choice in selectedSide: 0 for the red option, 1
		// for the blue one.
		if (!blueSelected) {
			if (MenuScreen.selectedSide != 0) {
				MenuScreen.selectedSide = 0;
			}
			int arrowWidth = 9;
			int arrowHeight = 17;
			g.setClip(width / 8 + width / 16, height / 2 + 20 + 25 + (fontHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
			g.drawImage(BattleCanvas.arrowImage, width / 8 + width/16, height / 2 + 20 + 25 + (fontHeight - arrowHeight) / 2, imageAnchor);

			g.setClip(width - width / 8 - width / 16 - arrowWidth, height / 2 + 20 + 25 + (fontHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
			// Drawing arrowWidth left of the clip selects the second sprite cell for the
			// right-hand arrow.
			g.drawImage(BattleCanvas.arrowImage, width - width / 8 - width / 16 - arrowWidth * 2, height / 2 + 20 + 25 + (fontHeight - arrowHeight) / 2, imageAnchor);
		} else {
			if (MenuScreen.selectedSide != 1) {
				MenuScreen.selectedSide = 1;
			}
			int arrowWidth = 9;
			int arrowHeight = 17;
			int arrowY = height / 2 + this.font.getHeight() + 30 + 25 - gap + (this.fontHeight - arrowHeight) / 2;
			g.setClip(width / 8 + width / 16, arrowY, arrowWidth, arrowHeight);
			g.drawImage(BattleCanvas.arrowImage, width / 8 + width / 16, arrowY, imageAnchor);

			g.setClip(width - width / 8 - width / 16 - arrowWidth, arrowY, arrowWidth, arrowHeight);
			g.drawImage(BattleCanvas.arrowImage, width - width / 8 - width / 16 - arrowWidth * 2, arrowY, imageAnchor);
		}
		g.setClip(0, 0, width, height);
		g.setColor(255, 234, 0);
		g.drawString("选择", 8, height - this.fontHeight, imageAnchor);
		g.drawString("返回", width - 8 - font.stringWidth("返回"), height - this.fontHeight, imageAnchor);
	}

	/** Draw quit confirmation dialog */
	public void paintQuitConfirm(Graphics g) {
		paintBackground(g);
		// Draw the question text
		g.setClip(0, 0, width, height);
		g.setColor(255, 0, 0);
		g.drawString("退出游戏?", width / 2, height / 2 - 10, textAnchor);
		// Draw "Yes"/"No" options with yellow text
		g.setColor(255, 234, 0);
		// height - (fontHeight - 15) - 15 equals height - fontHeight, so the label sits on the
		// bottom text line as on the other screens.
		g.drawString("是", 8, height - (this.fontHeight - 15) - 15, imageAnchor);
		g.drawString("否", width - 8 - font.stringWidth("否"), height - (this.fontHeight - 15) - 15, imageAnchor);
	}

	/** Draw the help info screen (story and instructions text) */
	public void paintHelp(Graphics g) {
		paintBackground(g);
		// Draw text lines for help content
		g.setClip(0, 0, width, height);
		g.setColor(210, 253, 255);
		// Centered text
		g.drawString("游戏帮助", width / 2, this.margin + 6, textAnchor);
		// Number of credit lines shown after the help text
		int infoLineCount = 9;
		// Rows past lineCount are not drawn, so the last page can be partly empty. Row y is 28 +
		// fontHeight + (fontHeight + 2) * row-on-page.
		for (int i = (this.currentPage - 1) * this.linesPerPage; i < this.currentPage * this.linesPerPage; i++) {
			// The first lineCount - 9 rows come from helpText. The rest index creditLines from 0,
			// so creditLines[9] is never shown.
			if (i < lineCount - infoLineCount) {
				// All lines start at the same x, taken from the width of infoLines[0], so the
				// column stays left-aligned rather than centred per line.
				g.drawString(this.helpText[i], (width - textWidth) / 2, 28 + fontHeight + (fontHeight + 2) * (i - (this.currentPage - 1) * this.linesPerPage), imageAnchor);
			} else if (i < lineCount) {
				g
						.drawString(this.creditLines[i - (lineCount - infoLineCount)],
								(width - textWidth) / 2,
								28 + fontHeight + (fontHeight + 2) * (i - (this.currentPage - 1) * this.linesPerPage),
								imageAnchor);
			}
		}
		g.setColor(255, 234, 0);
		// Draw page navigation prompts
		g.drawString("翻页", 8, height - (this.fontHeight - 15) - 15, imageAnchor);
		g.drawString("返回", width - 8 - font.stringWidth("返回"), height - (this.fontHeight - 15) - 15, imageAnchor);
	}

	/**
	 * Draws the sound settings menu, allowing the user to toggle sound on or off.
	 * This method renders the current sound preference and highlights the active setting
	 * with a visual indicator.
	 *
	 * @param g Graphics context for drawing operations
	 */
	private void paintSoundSettings(Graphics g) {
		// Paint the background for the settings screen
		paintBackground(g);

		// Reset clipping area to cover the entire screen
		g.setClip(0, 0, width, height);

		// Draw the title for the sound settings screen
		g.setColor(210, 253, 255);
		g.drawString("声音设置", (width - font.stringWidth("声音设置")) / 2, height / 2 - 40, imageAnchor);

		// Dimensions of the selection indicator
		final int indicatorWidth = 9;
		final int indicatorHeight = 17;

		// Draw the selection indicator based on current setting
		if (soundEnabled) {
			// Draw arrow next to "Open" option when sound is enabled
			g.setClip((width - 22) / 2 - 5, height / 2 - 20 + (fontHeight - indicatorHeight) / 2, 
					indicatorWidth, indicatorHeight);
			// As in the main menu, drawing arrowWidth left of the clip exposes the second 9x17
			// cell of the arrow image.
			g.drawImage(BattleCanvas.arrowImage, (width - 22) / 2 - 5 - indicatorWidth, 
					height / 2 - 20 + (fontHeight - indicatorHeight) / 2, imageAnchor);
		} else {
			// Draw arrow next to "Close" option when sound is disabled
			g.setClip((width - 22) / 2 - 5, height / 2 + (fontHeight - indicatorHeight) / 2, 
					indicatorWidth, indicatorHeight);
			g.drawImage(BattleCanvas.arrowImage, (width - 22) / 2 - 5 - indicatorWidth, 
					height / 2 + (fontHeight - indicatorHeight) / 2, imageAnchor);
		}

		// Reset clipping to cover the entire screen
		g.setClip(0, 0, width, height);

		// Draw the options text
		g.drawString("开启", width / 2, height / 2 - 20, imageAnchor);
		g.drawString("关闭", width / 2, height / 2, imageAnchor);

		// Draw navigation instructions at the bottom of the screen
		g.setColor(255, 234, 0);
		g.drawString("选择", 8, height - (this.fontHeight - 15) - 15, imageAnchor);
		g.drawString("返回", width - 8 - font.stringWidth("返回"), height - (this.fontHeight - 15) - 15, imageAnchor);
	}
}
