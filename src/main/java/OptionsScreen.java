/*
 * Runs the menu side of a game that has two play modes and a combined mode. It builds every
 * ItemList menu and routes each activation through itemActivated, then picks the play scene in
 * createScene. Per-slot progress is kept in six static four-entry int arrays indexed by levelMode,
 * which the shown code sets only to 0, 1 or 3. After a round, refreshItems folds the results into
 * those arrays, saves them through writeProgress and builds the result screens. createRootScreen
 * must run first, because it creates every list and item that the other methods compare against or
 * show.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsScreen extends Screen {

	private static final int[] fallbackIds;
	/**
	 * Volume labels indexed by the level from SoundPlayer.getVolumeLevel. Entry 0 is filled by
	 * readTexts, and the other entries show one pair of slashes per level.
	 */
	private String[] slashLabels;
	private static final int[] altIds;
	private final int levelCount = 3;
	private MenuItem moleGameItem;
	private MenuItem craneGameItem;
	private MenuItem bothGamesItem;
	private MenuItem resetItem;
	private MenuItem aboutItem;
	private MenuItem helpItem;
	private MenuItem chartItem;
	private MenuItem retryItem;
	private MenuItem mainMenuItem;
	private MenuItem backItem;
	private MenuItem backToGameItem;
	private ItemList levelList;
	private MenuItem levelPick;
	private MenuItem bonusPick;
	private MenuItem sortPick;
	private MenuItem roundPick;
	private ItemList slotList;
	private MenuItem newGameItem;
	private MenuItem startNewItem;
	private MenuItem continueItem;
	private MenuItem progressItem;
	private MenuItem backToSlotsItem;
	private MenuItem slotsItem;
	private MenuItem leaveGameItem;
	private MenuItem quitItem;
	private MenuItem confirmLeaveItem;
	private MenuItem confirmResetItem;
	private MenuItem confirmItem;
	private MenuItem soundOptions;
	private MenuItem optionsBackItem;
	private MenuItem volumeItem;
	private MenuItem langChoice;
	private MenuItem bgChoice;
	private MenuItem languageChoice;
	private MenuItem messagesChoice;
	private ItemList statsList;
	private ItemList detailList;
	private ItemList chartList;
	private MenuItem rankItem;
	private ItemList urlList;
	private MenuItem introItem;
	/**
	 * Set when a volume, language or message choice changes while the sound form is open.
	 * optionsBackItem saves settings only when this is true.
	 */
	private boolean changingOption;
	/**
	 * Becomes true the first time a slot finishes all its levels while Screen.bonusUrl is set. It
	 * is persisted by writeProgress, and refreshItems uses it to tell a first completion from
	 * later ones.
	 */
	private boolean bonusAwarded;
	public static String[] mainTexts;
	public static String[] levelLabels;
	public static String[] choiceTexts;
	public static String[] helpTexts;
	public static String[] dialogTexts;
	/**
	 * Selects the slot in the slot arrays and the game: 0 and 1 each map to one scene, and 3
	 * alternates between them.
	 */
	public static int levelMode;
	/**
	 * Kind of the round being played: 1 from levelPick, 2 from bonusPick (random level), 3 from a
	 * slot's continue, and 4 from roundPick (starting at level 0). Only state 3 updates slot
	 * progress.
	 */
	public static int screenState;
	/**
	 * Volume restored when the sound prompt is answered yes. It is read from the options data and
	 * raised to at least 1 before use.
	 */
	private int savedVolume;
	public static int slotTimes[] = new int[4];
	public static int slotCounts[] = new int[4];
	public static int slotDone[] = new int[4];
	public static int slotScores[] = new int[4];
	/**
	 * Packed per-slot counters, one byte per BallBoard.pendingLevel value 0, 1 and 2. refreshItems
	 * adds 1 << (8 * level), so a 256th increment of one counter carries into the next byte.
	 */
	public static int slotColors[] = new int[4];
	/**
	 * Packed per-slot rating bytes: last level in bits 0–7, block average in bits 8–15, block sum
	 * in bits 16–23 and running total in bits 24–31. The layout is maintained by updateEnergy and
	 * read by refreshScreen.
	 */
	public static int slotBonuses[] = new int[4];
	private Image boardImage;
	private Sprite titleSprite;
	private Sprite cursorSprite;
	private Sprite scrollSprite;
	/**
	 * Text indent used for every list made by createForm. initLayout computes it, so it must run
	 * before the first createForm.
	 */
	private int boardX;
	private int titleOffset;
	private String linkUrl;
	public static boolean keepOpen = false;
	private boolean savedMessages;
	/**
	 * Image set currently retained by setMode. It starts at 0, the default int.
	 */
	private int currentMode;

	public OptionsScreen() {
		this.savedVolume = 1;
		// Flag 32 holds the message-display choice, so messages start on. Sound stays off until
		// the sound prompt is answered.
		GMIDlet.setFlag(32, 1);
		SoundPlayer.enabled = false;
		// Volume labels by level; entry 0 is replaced with a loaded text in readTexts.
		this.slashLabels = new String[] { null, "//", "////", "//////" };
	}

	/**
	 * Resets slots 0, 1 and 3 before loadProgress. If the stored progress is missing its tag,
	 * readProgress returns early and these slots stay zeroed. setMode(1, true) moves from the
	 * initial mode 0, so images 0 and 38 are retained and the sprite images refreshed.
	 */
	private void initLayout() {
		GMIDlet.images[7] = GMIDlet.images[6];
		GMIDlet.images[8] = GMIDlet.images[6];
		this.resetSlot(0);
		this.resetSlot(1);
		this.resetSlot(3);
		this.loadProgress();
		this.setMode(1, true);
		this.boardImage = GMIDlet.images[0];
		this.titleSprite = BallBoard.createSprite(0);
		this.titleSprite.setActive(true);
		this.titleSprite.playing = true;
		this.titleSprite.startScript(0, false);
		// Half the title sprite's height. For example, bounds from 10 to 30 give 20, halved to 10.
		this.titleOffset = this.titleSprite.getBoundsBottom() - this.titleSprite.getBoundsTop();
		this.titleOffset /= 2;
		this.cursorSprite = BallBoard.createSprite(1);
		this.applyBackground(0);
		final int width = this.boardImage.getWidth();
		// Centres the board image and adds twice the title half-height. With screen 176, board 120
		// and titleOffset 10, this gives 20 + 28 = 48.
		this.boardX = this.titleOffset * 2 + (Screen.screenWidth - width) / 2;
		BallBoard.loadAssets();
		BallBoard.onCommand(0);
	}

	private void applyBackground(final int value) {
	}

	/**
	 * Returns the number of levels in a mode. Mode 3 takes the largest of the three BallBoard id
	 * tables, and any other value, such as 2, gives 0.
	 */
	public static int slotCount(final int mode) {
		int result = 0;
		switch (mode) {
		case 0:
			result = BallBoard.ballTypes.length;
			break;
		case 1:
			result = BallBoard.shooterIds.length;
			break;
		case 3:
			result = Math.max(BallBoard.ballTypes.length,
					Math.max(BallBoard.shooterIds.length,
							BallBoard.stageIds.length));
			break;
		}
		return result;
	}

	/**
	 * Handles each item activation. The language list (flag 0x1000) and the sound prompt (flag
	 * 0x2000) are recognised by list flags and use item.flags as the chosen value. Every other
	 * item is matched by identity against the fields built in createRootScreen.
	 */
	public void itemActivated(MenuItem item, final ItemList list) {
		keepOpen = false;
		if (item == null) {
			return;
		}
		if ((list.flags & 0x1000) != 0x0) {
			// On the language list, item.flags holds the language index. Texts and font are
			// reloaded before the main form is rebuilt, so the labels use the new language.
			Screen.langIndex = item.flags;
			this.saveSettings();
			this.loadTexts();
			this.loadFont();
			this.show(this.createMainForm());
		} else if ((list.flags & 0x2000) != 0x0) {
			if (item.flags > 0) {
				// A yes answer never selects silence. A stored volume of 0 becomes 1.
				this.savedVolume = Math.max(1, this.savedVolume);
				this.applySoundOption(this.savedVolume);
			} else {
				this.applySoundOption(0);
			}
		} else if (item == this.rankItem) {
			this.show(this.detailList);
		} else if (item == this.retryItem) {
			Screen.paused = false;
			// A retry of a roundPick round starts again from level 0, while the other states
			// replay the current level.
			if (screenState == 4) {
				BallBoard.currentLevel = 0;
			}
			this.startGame();
		} else {
			if (item == this.levelPick) {
				screenState = 1;
				// Resumes at the number of levels the slot has reached, capped at the last index.
				// With slotCounts 7 and 5 levels, min(7, 4) gives level 4.
				BallBoard.currentLevel = Math.min(
						OptionsScreen.slotCounts[OptionsScreen.levelMode],
						slotCount(OptionsScreen.levelMode) - 1);
				BallBoard.effectCount = OptionsScreen.slotTimes[OptionsScreen.levelMode];
				this.startGame();
			}
			// These three checks are not chained with else. After startGame the later comparisons
			// still run, but none of them matches these items.
			if (item == this.bonusPick) {
				screenState = 2;
				// Picks a level between 0 and the number already reached in this slot, but never
				// beyond the last level index of this mode.
				BallBoard.currentLevel = MathUtil
						.random(0, Math.min(OptionsScreen.slotCounts[OptionsScreen.levelMode],
								slotCount(OptionsScreen.levelMode) - 1));
				BallBoard.effectCount = OptionsScreen.slotTimes[OptionsScreen.levelMode];
				this.startGame();
			}
			if (item == this.roundPick) {
				screenState = 4;
				BallBoard.currentLevel = 0;
				BallBoard.effectCount = OptionsScreen.slotTimes[OptionsScreen.levelMode];
				this.startGame();
			}
			if (item == this.sortPick) {
				screenState = 3;
				this.fillMenuItems();
				this.show(this.slotList);
			} else if (item == this.progressItem) {
				this.buildDetailList();
				this.statsList.leftCommand = null;
				this.statsList.rightCommand = this.backToSlotsItem;
				this.show(this.statsList);
			} else {
				// without saved progress "new game" needs no confirmation
				if (item == this.newGameItem
						&& OptionsScreen.slotDone[OptionsScreen.levelMode] == 0) {
					item = this.startNewItem;
				}
				// Starting over wipes the slot. Modes 0 and 1 first show the mode's intro text,
				// levelLabels[2 * mode] (for example, index 2 for mode 1), with continue as the
				// only command. Mode 3 goes straight on to continue.
				if (item == this.startNewItem) {
					this.resetSlot(OptionsScreen.levelMode);
					this.fillMenuItems();
					if (OptionsScreen.levelMode != 3) {
						final String text = OptionsScreen.levelLabels[0 + 2
								* OptionsScreen.levelMode];
						this.show(this.createButton(this.continueItem, null,
								text));
						return;
					}
					item = this.continueItem;
				}
				if (item == this.continueItem) {
					screenState = 3;
					BallBoard.effectCount = OptionsScreen.slotTimes[OptionsScreen.levelMode];
					// Continue plays the level whose index equals the number of levels already
					// completed in the slot.
					BallBoard.currentLevel = OptionsScreen.slotCounts[OptionsScreen.levelMode];
					this.startGame();
				} else if (item == this.newGameItem) {
					this.show(this.createButton(this.startNewItem, this.slotList,
							Screen.texts[42]));
				} else if (item == this.moleGameItem) {
					OptionsScreen.levelMode = 0;
					this.show(this.levelList);
				} else if (item == this.craneGameItem) {
					OptionsScreen.levelMode = 1;
					this.show(this.levelList);
				} else if (item == this.bothGamesItem) {
					OptionsScreen.levelMode = 3;
					this.fillMenuItems();
					this.show(this.slotList);
				} else if (item == this.introItem) {
					this.show(this.createLevelForm());
				} else if (list == this.urlList && item == this.urlList.leftCommand) {
					SoundPlayer.stopCurrent();
					try {
						GMIDlet.midlet.platformRequest(this.linkUrl);
					} catch (Exception ex) {
					}
					GMIDlet.midlet.destroyApp(true);
				} else if (item == this.chartItem) {
					this.drawBoard();
					this.show(this.chartList);
				} else if (item == this.quitItem) {
					this.restartGame();
				} else if (item == this.helpItem) {
					OptionsScreen.keepOpen = true;
					// Help and About return to the in-game menu when opened from it, and to the
					// main form otherwise.
					this.show(this.createInfoScreen(null,
							(list != super.gameMenu) ? this.backItem
									: this.backToGameItem));
				} else if (item == this.aboutItem) {
					this.show(this.createTextScreen(null,
							(list != super.gameMenu) ? this.backItem
									: this.backToGameItem));
				} else if (item == this.resetItem) {
					this.show(this.createButton(this.confirmResetItem, super.mainMenu,
							Screen.texts[33]));
				} else if (item == this.confirmResetItem) {
					this.clearProgress();
				} else if (item == this.leaveGameItem) {
					this.show(this.createButton(this.confirmLeaveItem,
							super.gameMenu, Screen.texts[11]));
				} else if (item == this.confirmLeaveItem) {
					Screen.paused = false;
					// Pending value 3 makes refreshItems skip the results and show the main menu.
					GameTimer.pending = 3;
					this.refreshItems();
				} else if (item == this.soundOptions) {
					this.changingOption = false;
					this.show(this.createSoundForm());
				} else if (item == this.volumeItem) {
					this.changingOption = true;
					this.applySoundOption(this.volumeItem.getIndex());
				} else if (item == this.langChoice) {
					this.changingOption = true;
					this.applyLanguage(this.langChoice.getIndex());
				} else if (item == this.bgChoice) {
					GMIDlet.setFlag(4, this.bgChoice.getIndex());
				} else if (item == this.languageChoice) {
					this.changingOption = true;
					// Logs "illegal numbersLang" depending on whether more than one language
					// exists, before the choice is applied.
					DebugLog.logMessage(Screen.langCount > 1,
							"illegal numbersLang");
					Screen.langIndex = (byte) this.languageChoice.getIndex();
					this.loadTexts();
					this.loadFont();
				} else if (item == this.messagesChoice) {
					this.changingOption = true;
					GMIDlet.setFlag(32, this.messagesChoice.getIndex());
					final boolean messages = GMIDlet.getFlag(32) == 1;
					// Turning messages on from off clears the stored times of all four slots and
					// the current effect count.
					if (!BallBoard.messagesEnabled && messages) {
						for (int i = 0; i < 4; ++i) {
							OptionsScreen.slotTimes[i] = 0;
						}
						BallBoard.effectCount = 0;
					}
					BallBoard.messagesEnabled = messages;
					BallBoard.resetMessages();
				} else if (item == this.optionsBackItem) {
					if (this.changingOption) {
						this.saveSettings();
					}
					// Dropping the back item makes createSoundForm build a fresh one next time,
					// with the right target for inside or outside a scene.
					this.optionsBackItem = null;
					if (this.languageChoice != null) {
						this.languageChoice.y = 0;
					}
				}
			}
		}
	}

	/**
	 * On lists with flag 0x200, the newly selected item shifts 4 px left and the previous one
	 * shifts back. On levelList, the message for the selected choice is queued after clearing the
	 * old ones.
	 */
	public void selectionChanged(final ItemList list, final MenuItem prev, final MenuItem last) {
		if ((list.flags & 0x200) != 0x0) {
			if (prev != null) {
				prev.x += 4;
			}
			if (last != null) {
				last.x -= 4;
			}
		}
		if (list == this.levelList) {
			BallBoard.resetMessages();
			if (last == this.levelPick) {
				BallBoard.queueMessage(OptionsScreen.mainTexts[41]);
			} else if (last == this.bonusPick) {
				BallBoard.queueMessage(OptionsScreen.mainTexts[19]);
			} else if (last == this.roundPick) {
				BallBoard.queueMessage(OptionsScreen.mainTexts[18]);
			} else if (last == this.sortPick) {
				BallBoard.queueMessage(OptionsScreen.mainTexts[20]);
			}
		}
	}

	/**
	 * Draws arrow tiles from image 1, using half its width for both tile width and tile height.
	 * topBar draws at screenHeight - 2 - tile, and bottomBar one tile plus 2 px above that. For
	 * height 208 and tile 16, these are y 190 and 172. Left and right tiles are centred vertically
	 * at the screen edges.
	 */
	public static void drawBorders(final ItemList list, final boolean topBar, final boolean bottomBar, final boolean leftBar,
			final boolean rightBar) {
		if (!topBar && !bottomBar && !leftBar && !rightBar) {
			return;
		}
		final int tileWidth = GMIDlet.getImageWidth(1) >> 1;
		final int tileHeight = GMIDlet.getImageWidth(1) >> 1;
		final int centerX = (Screen.screenWidth - tileWidth) / 2;
		int y = Screen.screenHeight - 2 - tileHeight;
		if (topBar) {
			GMIDlet.drawTile(1, centerX, y, 1, 2, 0, 1);
		}
		y -= 2 + tileHeight;
		if (bottomBar) {
			GMIDlet.drawTile(1, centerX, y, 1, 2, 0, 0);
		}
		int x = 0;
		final int centerY = (Screen.screenHeight - tileHeight) / 2;
		if (leftBar) {
			GMIDlet.drawTile(1, x, centerY, 2, 1, 0, 0);
		}
		x = Screen.screenWidth - tileWidth;
		if (rightBar) {
			GMIDlet.drawTile(1, x, centerY, 2, 1, 1, 0);
		}
	}

	/**
	 * Stores the choice in flag 64, and choosing the current value again does nothing. Event 0
	 * plays only when sound is on and no scene is running.
	 */
	private void applyLanguage(final int value) {
		if (value == GMIDlet.getFlag(64)) {
			return;
		}
		GMIDlet.setFlag(64, value);
		SoundPlayer.eventOffset = ((value == 0) ? 0 : 0);
		if (SoundPlayer.enabled && Screen.scene == null) {
			SoundPlayer.playEvent(0);
		}
	}

	private void applySoundOption(final int value) {
		final boolean wasEnabled = SoundPlayer.enabled;
		SoundPlayer.setOption(value);
		// Plays event 0 only when this change turns sound from off to on outside a scene. Changing
		// between two non-zero levels stays silent.
		if (!wasEnabled && SoundPlayer.enabled && Screen.scene == null) {
			SoundPlayer.playEvent(0);
		}
	}

	private void resetSlot(final int slot) {
		OptionsScreen.slotTimes[slot] = 0;
		OptionsScreen.slotCounts[slot] = 0;
		OptionsScreen.slotDone[slot] = 0;
		OptionsScreen.slotScores[slot] = 0;
		OptionsScreen.slotColors[slot] = 0;
		OptionsScreen.slotBonuses[slot] = 0;
	}

	/**
	 * Rebuilds the slot menu. Continue is listed only when the slot has started and is not
	 * finished; for example, count 5 with 5 levels hides it. New game and progress are always
	 * listed.
	 */
	private void fillMenuItems() {
		this.slotList.items.removeAllElements();
		final int done = OptionsScreen.slotDone[OptionsScreen.levelMode];
		final int max = slotCount(OptionsScreen.levelMode);
		if (done != 0 && OptionsScreen.slotCounts[OptionsScreen.levelMode] < max) {
			this.slotList.add(this.continueItem);
		}
		this.slotList.add(this.newGameItem);
		this.slotList.add(this.progressItem);
		this.slotList.updateSelection();
	}

	public ItemList createMainForm() {
		return this.createMenu(super.mainMenu, 2);
	}

	/**
	 * Start-up ends on the sound prompt; its yes or no leads to the main menu.
	 */
	public ItemList getRootScreen() {
		return this.createMainForm();
	}

	/**
	 * Resets all four slots, including 2, then saves at once so the wipe persists.
	 */
	private void clearProgress() {
		for (int i = 0; i < 4; ++i) {
			this.resetSlot(i);
		}
		this.saveProgress();
		this.show(super.mainMenu);
	}

	/**
	 * Calls initLayout, then creates every menu and item that the other methods use. Flags 0x4201
	 * on the main form include 0x200 (selection shift), 0x1 (board header) and 0x4000. The game
	 * menu reuses the sound, about and help items, so their handlers pick the back target by
	 * comparing the source list with gameMenu.
	 */
	public ItemList createRootScreen() {
		this.initLayout();
		final ItemList form = this.createForm();
		form.flags |= 0x4201;
		this.moleGameItem = createItem(0, 0);
		this.craneGameItem = createItem(1, 0);
		this.bothGamesItem = createItem(3, 0);
		this.soundOptions = createItem(18, 1);
		this.chartItem = createItem(32, 1);
		this.aboutItem = createItem(2, 1);
		this.helpItem = createItem(3, 1);
		this.resetItem = createItem(1, 2);
		this.moleGameItem.labels = OptionsScreen.mainTexts;
		this.craneGameItem.labels = OptionsScreen.mainTexts;
		this.bothGamesItem.labels = OptionsScreen.mainTexts;
		this.volumeItem = new MenuItem(0, -1, this.slashLabels);
		this.volumeItem.labelIndex = 21;
		if (Screen.langCount > 1) {
			// The language choice exists only with more than one language. createSoundForm adds it
			// under the same condition, so it is never used while null.
			final int[] values = new int[Screen.langCount];
			for (int i = 0; i < Screen.langCount; ++i) {
				values[i] = 0;
			}
			this.languageChoice = new MenuItem(0, values, null);
			this.languageChoice.labelIndex = 19;
		}
		this.quitItem = new MenuItem(0, 14);
		this.leaveGameItem = new MenuItem(0, 4);
		this.confirmLeaveItem = new MenuItem(0, 9, form);
		this.confirmResetItem = new MenuItem(0, 9, form);
		this.confirmItem = new MenuItem(0, 9, form);
		this.mainMenuItem = new MenuItem(3, 17, form);
		this.backItem = new MenuItem(3, 5, form);
		this.retryItem = new MenuItem(0, 37);
		form.add(this.moleGameItem);
		form.add(this.craneGameItem);
		form.add(this.bothGamesItem);
		form.add(this.chartItem);
		form.add(this.soundOptions);
		form.add(this.aboutItem);
		form.add(this.helpItem);
		form.add(this.resetItem);
		form.textWidth = 10;
		form.updateSelection();
		super.gameMenu = this.createForm();
		super.gameMenu.flags |= 0x201;
		super.gameMenu.add(this.quitItem);
		super.gameMenu.add(this.retryItem);
		super.gameMenu.add(this.soundOptions);
		super.gameMenu.add(this.aboutItem);
		super.gameMenu.add(this.leaveGameItem);
		super.gameMenu.updateSelection();
		// Created after gameMenu is built, because it targets that list.
		this.backToGameItem = new MenuItem(3, 5, super.gameMenu);
		this.levelPick = createItem(26, 1);
		this.bonusPick = createItem(29, 1);
		this.sortPick = createItem(30, 1);
		this.roundPick = createItem(27, 1);
		// The level menu lists the bonus, slot and round choices. Its back command returns to the
		// main form.
		this.levelList = this.createForm();
		this.levelList.flags |= 0x4200;
		this.levelList.flags |= 0x1;
		this.levelList.rightCommand = new MenuItem(3, 5, form);
		this.levelList.add(this.bonusPick);
		this.levelList.add(this.sortPick);
		this.levelList.add(this.roundPick);
		this.levelList.textWidth -= 16;
		this.levelList.updateSelection();
		// Result list for a round. Its flags are assigned rather than OR-ed, so it gets none of
		// createForm's defaults.
		this.statsList = new ItemList(
				Screen.screenWidth, Screen.screenHeight, -1,
				-1);
		this.statsList.textWidth = 0;
		this.statsList.scrollY = 4;
		this.statsList.flags = 16;
		this.statsList.alignment = 17;
		this.statsList.listener = this;
		this.rankItem = createItem(31, 1);
		(this.detailList = new ItemList(Screen.screenWidth, Screen.screenHeight,
				-1, -1)).textWidth = 0;
		this.detailList.scrollY = 16;
		this.detailList.flags = 16;
		this.detailList.alignment = 17;
		this.detailList.listener = this;
		this.detailList.width -= 10;
		this.chartList = new ItemList(
				Screen.screenWidth, Screen.screenHeight, -1,
				-1);
		this.chartList.flags |= 0x4010;
		this.chartList.textWidth = 0;
		this.chartList.scrollY = 4;
		this.chartList.alignment = 17;
		this.chartList.listener = this;
		this.chartList.rightCommand = this.backItem;
		this.slotList = this.createForm();
		this.slotList.flags |= 0x4000;
		this.slotList.flags |= 0x1;
		this.slotList.rightCommand = (this.mainMenuItem);
		this.slotList.listener = (this);
		this.continueItem = createItem(31, 1);
		this.newGameItem = createItem(28, 1);
		this.startNewItem = createItem(9, 1);
		this.progressItem = createItem(32, 1);
		this.backToSlotsItem = new MenuItem(3, 5, this.slotList);
		this.slotsItem = new MenuItem(3, 31, this.slotList);
		this.introItem = createItem(31, 1);
		return form;
	}

	/**
	 * Common base for menu lists. It uses boardX as indent and flag 32, which is 0x20, so
	 * drawScreen draws the title sprite beside the selected item.
	 */
	private ItemList createForm() {
		final ItemList list = new ItemList(Screen.screenWidth,
				Screen.screenHeight, -1, -1);
		list.textWidth = this.boardX;
		list.alignment = 20;
		list.flags = 32;
		list.listener = this;
		return list;
	}

	/**
	 * Every item made here gets initialAnchor 1 and defaultAnchor 0. The anchor argument has no
	 * effect.
	 */
	private static MenuItem createItem(final int labelIndex, final int anchor) {
		final int offset = 0;
		final MenuItem item = new MenuItem(0, labelIndex);
		item.initialAnchor = (byte) (1 + offset);
		item.defaultAnchor = (byte) (0 + offset);
		return item;
	}

	private MenuItem createEmpty(final int labelIndex, final int anchor) {
		return null;
	}

	/**
	 * Builds a confirmation screen. prev is the left command, and a back item to parent becomes
	 * the right command only when a parent is given. With a null parent, the left command is the
	 * only way on.
	 */
	private ItemList createButton(final MenuItem prev, final ItemList parent,
			final String text) {
		MenuItem last = null;
		if (parent != null) {
			last = new MenuItem(3, 10, parent);
		}
		final ItemList list = this.createTextForm(text, prev, last);
		list.flags |= 0x1;
		return list;
	}

	private ItemList createTextForm(final String text, final MenuItem previous,
			final MenuItem last) {
		final ItemList list = new ItemList(
				Screen.screenWidth, Screen.screenHeight, -1,
				-1);
		// The text area is half the screen width less 2 px, centred with alignment 17.
		list.textWidth = Screen.screenWidth >> 1;
		list.alignment = 17;
		list.textWidth -= 2;
		list.width -= 6;
		list.addItem(2, text, 2);
		list.leftCommand = previous;
		list.rightCommand = last;
		list.updateSelection();
		list.listener = this;
		return list;
	}

	private ItemList createSoundForm() {
		final ItemList list = this.createForm();
		list.flags |= 0x1;
		this.volumeItem.setIndex(SoundPlayer.getVolumeLevel());
		list.add(this.volumeItem);
		// Language switching is offered only from the main menu, not while a scene is running.
		// Back leads to the menu the form was opened from.
		if (Screen.scene == null && Screen.langCount > 1) {
			this.languageChoice.setIndex(Screen.langIndex);
			list.add(this.languageChoice);
			list.flags |= 0x40;
		}
		if (Screen.scene == null) {
			this.optionsBackItem = new MenuItem(3, 5, super.mainMenu);
		} else {
			this.optionsBackItem = new MenuItem(3, 5, super.gameMenu);
		}
		list.textWidth -= 16;
		list.rightCommand = (this.optionsBackItem);
		list.listener = (this);
		list.updateSelection();
		return list;
	}

	private ItemList createLevelForm() {
		return this.createTextForm(
				OptionsScreen.levelLabels[1 + 2 * OptionsScreen.levelMode], null,
				this.mainMenuItem);
	}

	public void readOptions(final DataInputStream dis) throws Exception {
		// The byte read here is the one writeOptions writes after the base state; order must match.
		super.readOptions(dis);
		this.savedVolume = dis.readByte();
		SoundPlayer.eventOffset = ((GMIDlet.getFlag(64) == 0) ? 0 : 0);
	}

	public void writeOptions(final DataOutputStream dos) throws Exception {
		super.writeOptions(dos);
		// The value written here is the one readOptions loads into savedVolume.
		dos.writeByte(SoundPlayer.getVolumeLevel());
	}

	public void readProgress(final DataInputStream dis) throws Exception {
		// Data not starting with 14 is ignored whole, leaving the slot arrays as they were;
		// writeProgress writes the same tag first.
		if (dis.readUnsignedByte() != 14) {
			return;
		}
		// The completion bonus flag only survives loading when Screen.bonusUrl is set.
		this.bonusAwarded = (dis.readBoolean() && Screen.bonusUrl != null);
		for (int i = 0; i < 4; ++i) {
			OptionsScreen.slotTimes[i] = dis.readInt();
			// Counts are stored as an unsigned short, so values from 0 to 65535 round-trip;
			// writeProgress must keep the same field order.
			OptionsScreen.slotCounts[i] = dis.readUnsignedShort();
			OptionsScreen.slotDone[i] = dis.readInt();
			OptionsScreen.slotScores[i] = dis.readInt();
			OptionsScreen.slotColors[i] = dis.readInt();
			OptionsScreen.slotBonuses[i] = dis.readInt();
		}
	}

	/**
	 * Layout: tag byte 14, the bonus flag, then for each of the four slots an int, a short and
	 * four ints, 90 bytes in all. writeShort keeps the low 16 bits, so a count above 65535 reads
	 * back reduced modulo 65536.
	 */
	public void writeProgress(final DataOutputStream dos) throws Exception {
		dos.writeByte(14);
		dos.writeBoolean(this.bonusAwarded);
		for (int i = 0; i < 4; ++i) {
			dos.writeInt(OptionsScreen.slotTimes[i]);
			dos.writeShort(OptionsScreen.slotCounts[i]);
			dos.writeInt(OptionsScreen.slotDone[i]);
			dos.writeInt(OptionsScreen.slotScores[i]);
			dos.writeInt(OptionsScreen.slotColors[i]);
			dos.writeInt(OptionsScreen.slotBonuses[i]);
		}
	}

	/**
	 * The five string groups are read in a fixed order, which must match the text resource.
	 * urlList is dropped so that any later link screen is rebuilt with the new language.
	 */
	public void readTexts(final DataInputStream dis) throws Exception {
		super.readTexts(dis);
		OptionsScreen.levelLabels = Screen.readStrings(OptionsScreen.levelLabels, dis);
		OptionsScreen.mainTexts = Screen.readStrings(OptionsScreen.mainTexts, dis);
		OptionsScreen.choiceTexts = Screen.readStrings(OptionsScreen.choiceTexts, dis);
		OptionsScreen.helpTexts = Screen.readStrings(OptionsScreen.helpTexts, dis);
		OptionsScreen.dialogTexts = Screen.readStrings(OptionsScreen.dialogTexts, dis);
		this.urlList = null;
		this.slashLabels[0] = Screen.texts[8];
		if (this.slashLabels.length == 2) {
			this.slashLabels[1] = Screen.texts[7];
		}
	}

	public void readExtra(final DataInputStream dis) throws Exception {
		BallBoard.loadLevelData(dis);
	}

	public void onQuit() {
	}

	public void onScreenShown(final ItemList current) {
		super.onScreenShown(current);
		if (current == this.levelList || current == this.slotList) {
			// Message display is forced on while the level or slot lists are visible; onScreenHidden
			// restores the saved setting.
			this.savedMessages = BallBoard.messagesEnabled;
			BallBoard.messagesEnabled = true;
			BallBoard.resetMessages();
			// Places messages above the bottom bar. Height 208 and line height 12 give 208 - 22 -
			// 12 = 174.
			BallBoard.messageTop = Screen.screenHeight - 2 - 20;
			BallBoard.messageTop -= BitmapFont.getLineHeight(0);
			if (current == this.levelList && this.levelList.selectedItem != null) {
				// Passing the same item as both previous and last queues its message, and on a
				// 0x200 list the +4 and -4 shifts cancel.
				this.selectionChanged(this.levelList, this.levelList.selectedItem,
						this.levelList.selectedItem);
			}
			if (current == this.slotList && OptionsScreen.levelMode == 3) {
				BallBoard.queueMessage(OptionsScreen.mainTexts[41]);
			}
		}
	}

	public void onScreenHidden(final ItemList current) {
		super.onScreenHidden(current);
		if (current == this.levelList || current == this.slotList) {
			// Restores the message setting saved when the level or slot list was shown.
			BallBoard.messagesEnabled = this.savedMessages;
			BallBoard.resetMessages();
		}
		if (current == this.detailList) {
		}
	}

	/**
	 * Returns the top padding for the list's content. The menu screen gets 0 and flag 0x8 gets 4.
	 * Flag 0x1 adds the board height to 3, and the board is drawn centred except on the level and
	 * slot lists, where only the space is kept.
	 */
	public int drawBackground(final ItemList list, final boolean side) {
		if (list == super.menuScreen) {
			return 0;
		}
		BallBoard.drawBackground();
		final int flags = list.flags;
		if ((flags & 0x8) != 0x0) {
			return 4;
		}
		int padding = 3;
		if ((flags & 0x1) != 0x0) {
			final int offset = this.boardImage.getWidth();
			padding = padding + 0 + this.boardImage.getHeight();
			final Graphics g = GMIDlet.graphics;
			g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			if (list != this.levelList && list != this.slotList) {
				g.drawImage(this.boardImage, (Screen.screenWidth - offset) / 2, 0, 0);
			}
		}
		return padding;
	}

	public void drawScreen(final ItemList list) {
		if (list == null) {
			return;
		}
		if (list == super.menuScreen) {
			this.drawTitle();
			return;
		}
		super.drawScreen(list);
		// For createForm lists, advances and draws the title sprite at half the selected item's
		// widthHint, centred on the item's height.
		if ((list.flags & 0x20) != 0x0 && list.selectedItem != null) {
			final MenuItem item = list.selectedItem;
			final int x = item.widthHint;
			final int y = item.heightHint - 1;
			final int w = item.spacingX;
			final int h = item.spacingY;
			this.titleSprite.update();
			this.titleSprite.draw(x / 2, y + h / 2);
		}
		if (list == this.levelList || list == this.slotList) {
			BallBoard.drawMessages();
		}
		if (list == this.statsList && this.scrollSprite != null) {
			this.scrollSprite.update();
			return;
		}
	}

	/**
	 * Fills the screen white and draws texts[16] at x 64, 68 px above the last line's height from
	 * the bottom.
	 */
	private void drawTitle() {
		final Graphics g = GMIDlet.graphics;
		g.setColor(16777215);
		g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		final String label = Screen.texts[16];
		final int font = 2;
		final int padding = 0;
		BitmapFont.drawText(font, label,
				padding + 64, Screen.screenHeight - BitmapFont.getLineHeight(font) - 8 - 60,
				17);
	}

	/**
	 * Rows for the round just played: the 1-based level, BallBoard.pendingStage, one row per
	 * recorded effect up to stageCursor, and the slot score in state 3.
	 */
	private void buildStatsList() {
		this.statsList.items.removeAllElements();
		this.addRow(this.statsList, Screen.texts[39],
				Integer.toString(BallBoard.currentLevel + 1), 4);
		this.addRow(this.statsList, Screen.texts[36],
				Integer.toString(BallBoard.pendingStage), 4);
		final int cursor = BallBoard.stageCursor;
		final int[] effectX = BallBoard.effectX;
		final int[] effectY = BallBoard.effectY;
		final String[] effectTexts = BallBoard.effectTexts;
		for (int i = 0; i < cursor; ++i) {
			final int value = effectY[i];
			String text = null;
			// Effect kind 0 is shown as a number and kind 1 as a formatted time. Any other kind
			// takes the createEmpty branch, and entries without a label are left out.
			switch (effectX[i]) {
			case 0:
				text = Integer.toString(value);
				break;
			case 1:
				text = MathUtil.formatTime(value);
				break;
			}
			if (text == null) {
				this.statsList.add(this.createEmpty(0, 1));
			} else if (effectTexts[i] != null) {
				this.addRow(this.statsList, effectTexts[i], text, 4);
			}
		}
		if (OptionsScreen.screenState == 3) {
			this.addRow(this.statsList, Screen.texts[41],
					Integer.toString(OptionsScreen.slotScores[OptionsScreen.levelMode]), 4);
		}
		this.statsList.updateSelection();
	}

	/**
	 * Clears detailList and rebuilds it only when forced or when pending is 1 and pendingLevel is
	 * not 3. The result tells refreshItems whether to link the rating screen.
	 */
	private boolean refreshStats(final boolean force) {
		this.detailList.items.removeAllElements();
		if (!force && (GameTimer.pending != 1 || BallBoard.pendingLevel == 3)) {
			return false;
		}
		this.refreshScreen(this.detailList);
		return true;
	}

	/**
	 * Per-slot summary: level count, score, and the three packed pendingLevel counters taken from
	 * the low bytes of slotColors. Labels run in reverse order, from 11 down to 9.
	 */
	private void buildDetailList() {
		this.statsList.items.removeAllElements();
		this.addLabel(this.statsList, Screen.texts[32]);
		this.addRow(this.statsList, Screen.texts[39],
				Integer.toString(OptionsScreen.slotCounts[OptionsScreen.levelMode]), 4);
		this.addRow(this.statsList, Screen.texts[41],
				Integer.toString(OptionsScreen.slotScores[OptionsScreen.levelMode]), 4);
		final int value = OptionsScreen.slotColors[OptionsScreen.levelMode];
		final int b0 = value >> 0 & 0xFF;
		final int b2 = value >> 8 & 0xFF;
		final int b3 = value >> 16 & 0xFF;
		this.addRow(this.statsList, OptionsScreen.levelLabels[11], Integer.toString(b0), 4);
		this.addRow(this.statsList, OptionsScreen.levelLabels[10], Integer.toString(b2), 4);
		this.addRow(this.statsList, OptionsScreen.levelLabels[9], Integer.toString(b3), 4);
		this.statsList.updateSelection();
	}

	/**
	 * Shows a rating text. Outside slot play, the rating is BallBoard.pendingLevel. In slot play
	 * it is the last level byte, the block average after each fifth level, or (total + 2) / 5 once
	 * all levels are done; for example, a total of 8 gives 2. The value is clamped to 0..2 and
	 * mapped to levelLabels 8, 7 and 6.
	 */
	private void refreshScreen(final ItemList list) {
		final Vector items = list.items;
		items.removeAllElements();
		int average = BallBoard.pendingLevel;
		int stage = 0;
		if (OptionsScreen.screenState == 3) {
			// packed bytes: last level, block average, block sum, running total
			final int value = OptionsScreen.slotBonuses[OptionsScreen.levelMode];
			final int b0 = value & 0xFF;
			final int b2 = value >> 8 & 0xFF;
			final int b3 = value >> 16 & 0xFF;
			final int b4 = value >> 24 & 0xFF;
			final int count = OptionsScreen.slotCounts[OptionsScreen.levelMode];
			average = b0;
			stage = 0;
			if (count >= slotCount(OptionsScreen.levelMode)) {
				average = (b4 + 2) / 5;
				stage = 2;
			} else if (count > 0 && count % 5 == 0) {
				average = b2;
				stage = 1;
			}
		}
		final int level = MathUtil.clamp(average, 0, 2);
		final int n = items.size();
		final int alignment = 2;
		// Stage 2 means the slot is complete. It shows the mode's closing text instead of a
		// rating, with mainTexts[7] for the combined mode.
		if (stage != 2) {
			int n2 = 0;
			switch (level) {
			case 0: {
				list.addItem(2, OptionsScreen.levelLabels[8
						+ n2], alignment);
				break;
			}
			case 1: {
				list.addItem(2, OptionsScreen.levelLabels[7
						+ n2], alignment);
				break;
			}
			case 2: {
				list.addItem(2, OptionsScreen.levelLabels[6
						+ n2], alignment);
				break;
			}
			}
			// Pushes the first wrapped line down two text lines; it only applies when addItem
			// actually added rows after index n.
			if (n < items.size()) {
				((MenuItem) items.elementAt(n)).y = (short) (2 * BitmapFont
						.getLineHeight(alignment));
			}
		} else if (OptionsScreen.levelMode != 3) {
			list.addItem(2, OptionsScreen.levelLabels[1
					+ 2 * OptionsScreen.levelMode], alignment);
		} else {
			list.addItem(2, OptionsScreen.mainTexts[7], alignment);
		}
		final int size2 = items.size();
		// Centres every row added above horizontally with alignment 2.
		for (int i = n; i < size2; ++i) {
			final MenuItem item = (MenuItem) items.elementAt(i);
			item.x = (short) (Screen.screenWidth >> 1);
			item.anchor = (byte) alignment;
		}
		list.textWidth = -3;
		list.updateSelection();
	}

	private MenuItem addLabel(final ItemList list, final String text) {
		final MenuItem row = new MenuItem(1, null, text);
		row.anchor = 0;
		row.x = (short) (list.width / 2);
		row.y = 0;
		list.add(row);
		return row;
	}

	/**
	 * Adds a label and value row of kind 7 spanning the screen less both paddings. Padding 4 on a
	 * 176 px screen gives a width of 168.
	 */
	private MenuItem addRow(final ItemList list, final String labelText, final String valueText,
			final int padding) {
		int max = 0;
		final int w = Screen.screenWidth - 2 * padding;
		final int x = padding;
		final int y = 2;
		final MenuItem row = new MenuItem(7, labelText, valueText, w);
		row.anchor = (byte) max;
		row.x = (short) x;
		row.y = (short) y;
		list.add(row);
		return row;
	}

	/**
	 * Builds the play scene and switches the retained image set to match it. In mode 3, even level
	 * indices use mode 0 and odd ones mode 1, and the level is clamped to that mode's last index.
	 * For example, level 7 with 5 entries becomes mode 1, level 4. Modes other than 0, 1 and 3
	 * return null.
	 */
	public BallBoard createScene() {
		BallBoard.messagesEnabled = (GMIDlet.getFlag(32) == 1);
		BallBoard playScreen = null;
		int mode = OptionsScreen.levelMode;
		if (mode == 3) {
			mode = BallBoard.currentLevel % 2;
			final int slotCount = slotCount(mode) - 1;
			BallBoard.currentLevel = Math.min(BallBoard.currentLevel, slotCount);
		}
		switch (mode) {
		case 0: {
			playScreen = new WhackAMoleScreen();
			this.setMode(2, true);
			break;
		}
		case 1: {
			playScreen = new GamePlayScreen();
			this.setMode(3, true);
			break;
		}
		}
		return playScreen;
	}

	/**
	 * Runs after a round or a confirmed leave. The effect count is stored in the slot unless the
	 * round came from levelPick.
	 */
	public void refreshItems() {
		if (OptionsScreen.screenState != 1) {
			OptionsScreen.slotTimes[OptionsScreen.levelMode] = BallBoard.effectCount;
		}
		boolean flush = false;
		boolean finished = false;
		boolean firstCompletion = false;
		if (OptionsScreen.screenState == 3) {
			boolean refresh = false;
			// In slot play with pending 1, one more level counts as completed. The score and the
			// pendingLevel byte in slotColors are updated, and the packed rating advances.
			if (GameTimer.pending == 1) {
				flush = true;
				OptionsScreen.slotCounts[OptionsScreen.levelMode]++;
				OptionsScreen.slotScores[OptionsScreen.levelMode] += BallBoard.pendingStage;
				OptionsScreen.slotColors[OptionsScreen.levelMode] += 1 << 8 * BallBoard.pendingLevel;
				this.updateEnergy();
				finished = (OptionsScreen.slotCounts[OptionsScreen.levelMode] >= slotCount(OptionsScreen.levelMode));
				if (finished && Screen.bonusUrl != null) {
					refresh = true;
					// Only the first completion with a bonus link set is flagged. Later
					// completions see bonusAwarded already true.
					firstCompletion = !this.bonusAwarded;
					this.bonusAwarded = true;
				}
			}
			if (GameTimer.pending != 2 && GameTimer.pending == 3) {
			}
			// The first round in a slot marks it as started and forces a save and a menu refresh,
			// so continue appears in the slot list.
			if (OptionsScreen.slotDone[OptionsScreen.levelMode] == 0) {
				flush = true;
				OptionsScreen.slotDone[OptionsScreen.levelMode] = 1;
				refresh = true;
			}
			if (finished || refresh) {
				this.fillMenuItems();
			}
		}
		super.refreshItems();
		if (flush) {
			// Saves after the base class has processed the round, and only when slot data changed.
			this.saveProgress();
		}
		if (GameTimer.pending == 3) {
			this.show(super.mainMenu);
			return;
		}
		this.buildStatsList();
		this.statsList.leftCommand = (this.retryItem);
		this.statsList.rightCommand = (this.mainMenuItem);
		// After a completed slot level, the left command continues while levels remain. A first
		// completion keeps retry and removes the right command, and later completions offer the
		// slot list.
		if (OptionsScreen.screenState == 3 && GameTimer.pending == 1) {
			if (!finished) {
				this.statsList.leftCommand = (this.continueItem);
				this.statsList.rightCommand = (this.mainMenuItem);
			} else if (firstCompletion) {
				this.statsList.rightCommand = (null);
			} else {
				this.statsList.leftCommand = (this.slotsItem);
				this.statsList.rightCommand = (null);
			}
		}
		// When a rating screen was built, it takes over the result commands and the result list
		// offers only rankItem to reach it.
		if (this.refreshStats(finished)) {
			this.detailList.rightCommand = (this.statsList.rightCommand);
			this.detailList.leftCommand = (this.statsList.leftCommand);
			this.statsList.rightCommand = (null);
			this.statsList.leftCommand = (this.rankItem);
		}
		this.show(this.statsList);
		if (firstCompletion && Screen.bonusUrl != null) {
			this.buildChartRows();
		}
	}

	private void buildChartRows() {
		final Vector items = super.mainMenu.items;
		for (int size = items.size(), i = 0; i < size; ++i) {
			final MenuItem item = (MenuItem) items.elementAt(i);
		}
		super.mainMenu.updateSelection();
	}

	/**
	 * Advances the packed rating, where count already includes this level. Each level adds
	 * pendingLevel to the block sum. On every fifth level, the old block average goes into the
	 * total, the rounded average of the sum becomes the new block average, and the sum resets. For
	 * example, levels 2, 2, 1, 2, 2 sum to 9, and (9 + 2) / 5 gives 2.
	 */
	private void updateEnergy() {
		final int count = OptionsScreen.slotCounts[OptionsScreen.levelMode];
		// packed bytes: last level, block average, block sum, running total
		final int value = OptionsScreen.slotBonuses[OptionsScreen.levelMode];
		final int lastLevel = value & 0xFF;
		int blockAverage = value >> 8 & 0xFF;
		final int blockSum = value >> 16 & 0xFF;
		int total = value >> 24 & 0xFF;
		final int level = BallBoard.pendingLevel;
		int sum = blockSum + level;
		if (count > 0 && count % 5 == 0) {
			total += blockAverage;
			blockAverage = (sum + 2) / 5;
			sum = 0;
		}
		OptionsScreen.slotBonuses[OptionsScreen.levelMode] = (level | blockAverage << 8 | sum << 16 | total << 24);
	}

	/**
	 * Builds three chart pages, one each for slots 0, 1 and 3, by pointing chartList.items at each
	 * group in turn so that addLabel and addRow fill that page. The list then shows the first page
	 * and wraps between pages.
	 */
	private void drawBoard() {
		Vector[] groups = this.chartList.itemGroups;
		if (groups == null) {
			groups = new Vector[3];
			this.chartList.itemGroups = groups;
			for (int i = 0; i < groups.length; ++i) {
				groups[i] = new Vector();
			}
		} else {
			for (int i = 0; i < groups.length; ++i) {
				groups[i].removeAllElements();
			}
		}
		final int half = this.chartList.width / 2;
		int itemCursor = 0;
		for (int level = 0; level < 4; ++level) {
			// slot 2 is not used
			if (level == 2) {
				++level;
			}
			this.chartList.items = groups[itemCursor++];
			final int value = OptionsScreen.slotColors[level];
			final int b0 = value >> 0 & 0xFF;
			final int b2 = value >> 8 & 0xFF;
			final int b3 = value >> 16 & 0xFF;
			final MenuItem left = this.addLabel(this.chartList, OptionsScreen.mainTexts[0 + level]);
			final MenuItem right = this.addLabel(this.chartList, Screen.texts[30]);
			left.x = (short) half;
			right.x = (short) half;
			this.addRow(this.chartList, Screen.texts[39],
					Integer.toString(OptionsScreen.slotCounts[level]), 8).y += 0;
			this.addRow(this.chartList, OptionsScreen.levelLabels[11], Integer.toString(b0), 8);
			this.addRow(this.chartList, OptionsScreen.levelLabels[10], Integer.toString(b2), 8);
			this.addRow(this.chartList, OptionsScreen.levelLabels[9], Integer.toString(b3), 8);
		}
		this.chartList.lastIndex = 0;
		this.chartList.scrollable = false;
		this.chartList.wrapAround = true;
		this.chartList.items = groups[0];
	}

	/**
	 * Releases the images of the previous mode and retains those of the new one. Asking for the
	 * current mode does nothing. Leaving mode 0 retains images 0 and 38, mode 1 has no image list,
	 * and forceRefresh reloads the sprite images afterwards.
	 */
	private void setMode(final int mode, final boolean forceRefresh) {
		final int prev = this.currentMode;
		if (mode == prev) {
			return;
		}
		this.currentMode = mode;
		switch (prev) {
		case 0: {
			Sprite.retainImage(0);
			Sprite.retainImage(38);
			break;
		}
		case 2: {
			Sprite.releaseImage(2);
			Sprite.releaseImage(3);
			Sprite.releaseImage(4);
			Sprite.releaseImage(6);
			Sprite.releaseImage(10);
			Sprite.releaseImage(33);
			Sprite.releaseImage(13);
			break;
		}
		case 3: {
			Sprite.releaseImage(2);
			Sprite.releaseImage(11);
			Sprite.releaseImage(36);
			Sprite.releaseImage(34);
			Sprite.releaseImage(12);
			Sprite.releaseImage(13);
			Sprite.releaseImage(14);
			Sprite.releaseImage(15);
			Sprite.releaseImage(16);
			Sprite.releaseImage(17);
			Sprite.releaseImage(35);
			Sprite.releaseImage(41);
			break;
		}
		}
		switch (mode) {
		case 2: {
			Sprite.retainImage(2);
			Sprite.retainImage(3);
			Sprite.retainImage(4);
			Sprite.retainImage(6);
			Sprite.retainImage(10);
			Sprite.retainImage(33);
			Sprite.retainImage(13);
			break;
		}
		case 3: {
			Sprite.retainImage(2);
			Sprite.retainImage(11);
			Sprite.retainImage(36);
			Sprite.retainImage(34);
			Sprite.retainImage(12);
			Sprite.retainImage(13);
			Sprite.retainImage(14);
			Sprite.retainImage(15);
			Sprite.retainImage(16);
			Sprite.retainImage(17);
			Sprite.retainImage(35);
			Sprite.retainImage(41);
			break;
		}
		}
		if (forceRefresh) {
			Sprite.refreshImages();
		}
	}

	static {
		fallbackIds = new int[] { 8, 7 };
		altIds = new int[] { 16, 17 };
	}
}
