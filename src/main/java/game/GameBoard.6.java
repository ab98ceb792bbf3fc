package game;

import javax.microedition.lcdui.Graphics;

public class GameBoard {

	private static final int STATE_MENU = 0;
	private static final int STATE_DECK = 1;
	private static final int STATE_ASSIGN = 2;

	private static final int SCROLL_SPEED = 3;

	private static final int DECK_VISIBLE = 5;

	private static final int DECK_CURSOR_STEP = 20;

	private static final int CARD_WIDTH = 15;
	private static final int CARD_HEIGHT = 23;

	protected GameCanvas game;
	protected byte[] data;
	public short[] anchor2;
	int focusIndex2 = -1;
	public int[][] deck;
	public int bonus;
	public int[][] slots;
	short[][] shapes;
	public int[][] assignedSlots;
	public boolean animating;
	public final byte mode;
	protected int[] gold;
	short[][] altIcons;
	short[][] framesB;
	static String[] hintLines = null;
	public String message;
	public byte phase;
	short[] anchor;
	short[] cardPos;
	short[] gridOrigin;
	short[] areaRect;
	int cursorIndex;
	int state;
	boolean useAlt;
	public boolean[] unlocked;
	public static int[][] levelStats;
	public static int[] assigned = { -1, -1, -1, -1 };
	String title;
	static boolean enabled = true;
	int cellWidth2;
	int cellHeight2;
	// height used to scale the cooldown shade over the assigned slot icons
	int slotBarHeight;
	int colWidth;
	int animTick;
	int animW;
	int animH;
	int animX;
	int animY;
	int[] scrollOffsets;
	String[] lines;
	int left;
	int top;
	int width;
	int height;
	int style;
	boolean animateOpen;
	int layout;
	boolean hideFrame;
	int focusableElement;
	int down;
	int alignment;
	boolean dirty;
	public boolean scrolling;
	int scrollY;
	public final int boxWidth;
	int scrollX;
	int textWidth;
	boolean invalid;
	short[][] animFrames;
	int frame;
	int[] colors;
	int animTick2;
	int[] textColors;
	int highlight;
	int current;
	int delay;

	public void paintCards(final Graphics g) {
		game.drawIcon(g, game.headerIcons, GameCanvas.screenWidth >> 1,
				GameCanvas.screenHeight >> 1, 10, -1);
		game.drawIcon(g, game.iconSet, GameCanvas.screenWidth >> 1,
				GameCanvas.screenHeight >> 1, 5, -1);

		paintScroll(g, areaRect[0], areaRect[1], areaRect[2], areaRect[3]);

		for (int i = 0; i < DECK_VISIBLE; i++) {
			// index counts from the scroll position current, so framesB and altIcons must hold at
			// least current + DECK_VISIBLE entries; colors and the null test use the on-screen
			// position i instead.
			final int index = i + current;

			// Clip box for the i-th visible card, one card wide and high, stepping
			// DECK_CURSOR_STEP pixels to the right per card.
			final short[] bounds = { (short) (areaRect[4] + i * DECK_CURSOR_STEP),
					areaRect[5], (short) (areaRect[4] + i * DECK_CURSOR_STEP + CARD_WIDTH),
					(short) (areaRect[5] + CARD_HEIGHT) };

			if (!useAlt) {
				if (framesB[i] != null) {
					game.drawImage(g, framesB[index],
							areaRect[4] + i * DECK_CURSOR_STEP + 12,
							areaRect[5] + 25, colors[i] / 2, -1,
							bounds, false, false, true);
				}
			} else if (altIcons[i] != null) {
				game.drawImage(g, altIcons[index],
						areaRect[4] + i * DECK_CURSOR_STEP + 5,
						areaRect[5] + 30, colors[i] / 2,
						-1, bounds, false, false, true);
			}

			// when the list is scrolled the cursor stays on the last visible card
			if (current != 0) {
				if (i == DECK_VISIBLE - 1) {
					game.drawIconClipped(g, game.iconSet,
							areaRect[4] + i * DECK_CURSOR_STEP + 7,
							areaRect[5] + 11, 9, 0,
							anchor2);
				}
			} else {
				if (highlight == i) {
					game.drawIconClipped(g, game.iconSet,
							areaRect[4] + i * DECK_CURSOR_STEP + 7,
							areaRect[5] + 11, 9, 0,
							anchor2);
				}
			}
		}

		// The large preview always shows the highlighted entry, using the same image set chosen by
		// useAlt as the row above.
		if (!useAlt) {
			game.drawImage(g, framesB[highlight], areaRect[6],
					areaRect[7], frame / 2, -1, anchor2,
					false, false, true);
		} else {
			game.drawImage(g, altIcons[highlight], areaRect[6],
					areaRect[7], frame / 2, -1, anchor2,
					false, false, true);
		}
		// Hint lines are static, so they are shared by every board and drawn one line height
		// apart.
		if (hintLines != null) {
			for (int i = 0; i < hintLines.length; i++) {
				game.drawText(g, hintLines[i],
						areaRect[8], areaRect[9] + i * game.lineHeight,
						0, 0, 0, 0);
			}
		}
	}

	void paintLevels(final Graphics g) {
		if (animFrames != null) {
			game.drawIcon(g, game.iconSet, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, 0, -1);

			for (int i = 0; i < animFrames.length; i++) {
				final short[] bounds = { (short) (anchor[0] + i * colWidth), anchor[1],
						(short) (anchor[0] + i * colWidth + cellWidth2),
						(short) (anchor[1] + cellHeight2) };

				if (animFrames[i] != null) {
					game.drawImage(g, animFrames[i],
							anchor[0] + i * colWidth + cellWidth2 / 2, 40, colors[i] / 2, -1,
							bounds, false, false, true);
					game.fillRect(
							g,
							new short[] {
									(short) (anchor[0] + i * colWidth),
									(short) (anchor[1] + cellHeight2 - 8),
									(short) (anchor[0] + i * colWidth + cellWidth2),
									(short) (anchor[1] + cellHeight2) }, deck[i][2], 1, 70);
				}
				// Cooldown shade for slot i uses timer i + 23; when unlocked[7] is set the
				// duration is fixed at 1 second instead of deck[i][1] seconds, and the same
				// divisor must be used in the fraction below.
				if (animating && Clock.elapsed(i + 23) < (unlocked[7] ? 1 : deck[i][1]) * 1000) {
					final int x = anchor[0] + i * colWidth;
					final short top = anchor[1];
					g.setClip(x, top, cellWidth2, cellHeight2);
					// The shade's top edge moves down as time passes, so the covered height
					// shrinks from the full cell to zero; for example, with cellHeight2 = 40 and
					// 500 of 1000 ms elapsed, y = top + 20.
					final int y = top + (int) (cellHeight2 * Clock.elapsed(i + 23)
							/ ((unlocked[7] ? 1 : deck[i][1]) * 1000));
					final int shadeColor = 1712194619;
					paintTile(g, shadeColor, x, y, cellWidth2, cellHeight2 - (y - top));
				}
			}

			game.fillRect(g, new short[] { anchor[4], anchor[5], anchor[6], anchor[7] }, gold[2], 1,
					0);
			game.fillRect(g, new short[] { anchor[8], anchor[9], anchor[10], anchor[11] }, gold[0],
					1, 10);

			for (int i = 0; i < assigned.length; i++) {
				if (assigned[i] != -1) {
					// Assigned slot i reads its position from anchor pairs 12..19, so anchor must
					// hold at least 20 entries; assigned values are offset by 4 when indexing
					// levelStats and the timers.
					game.drawIcon(g, game.iconSet, anchor[(i + 6) * 2],
							anchor[(i + 6) * 2 + 1], 13, levelStats[assigned[i] - 4][6] + 8);

					final int x = anchor[(i + 6) * 2] - 10;
					final int y = anchor[(i + 6) * 2 + 1] - 10;

					g.setClip(x, y, 20, 20);

					// Slot cooldown uses timer assigned[i] - 4 and levelStats[...][4] seconds; the
					// shade starts at the icon's top and slides down over the 20-pixel box as time
					// elapses.
					final int imageOffset = y + (int) (slotBarHeight * Clock.elapsed(assigned[i] - 4)
							/ (levelStats[assigned[i] - 4][4] * 1000));

					final int fullColor = -15858433;
					paintTile(g, fullColor, x, imageOffset, 20, 20 - (imageOffset - y));
				}
			}
		}
	}

	public void setContent(final String[] lines, final int left, final int top, final int width,
			final int height, final int style, final boolean animateOpen, final int layout,
			final boolean hideFrame, final int focusableElement, final int down,
			final int alignment) {
		this.dirty = false;
		this.lines = lines;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.style = style;
		this.animateOpen = animateOpen;
		this.layout = layout;
		this.hideFrame = hideFrame;
		this.focusableElement = focusableElement;
		this.down = down;
		this.alignment = alignment;

		game.dialogVisible = false;

		animY = 0;
		animX = 0;
		animH = 0;
		animTick = 0;
		animW = 0;

		scrolling = false;
		scrollY = 0;
	}

	public void paintText(final Graphics g) {
		// Until the open animation finishes, only the growing box is drawn; the text layouts below
		// skip or limit their drawing while game.dialogVisible is false.
		if (animateOpen && !game.dialogVisible) {
			// the frame grows by a third every other tick until it reaches its full size
			if (animTick % 2 == 0) {
				animW += width / 3;
				animH += height / 3;

				// Keep the growing box centred in the final rectangle; with width 90, the first
				// step gives animW 30 and animX left + 30.
				animX = left + (width - animW) / 2;
				animY = top + (height - animH) / 2;
				// Integer division by three can leave animW short of width, so this clamp snaps to
				// the exact final rectangle and marks the dialog visible.
				if (animW >= width) {
					animW = width;
					animH = height;
					animX = left;
					animY = top;

					game.dialogVisible = true;
					animTick = 0;
				}
			}

			animTick++;

			game.drawBox(g, 2, animX, animY, animW, animH, 14332777, 0, 0, 0);
			g.setClip(left, top + 2, width, height - 4);
		}

		if ((!animateOpen || game.dialogVisible) && !hideFrame) {
			game.drawIconClipped(g, game.iconSet, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, 14, -1, anchor2);
		}

		int startX = 0;
		if (alignment == 0) {
			startX = left;
		}

		switch (layout) {
		case 0:
			if (animateOpen && !game.dialogVisible) {
				break;
			}
			// Text that fits never scrolls; longer text moves up 2 pixels per frame until its last
			// line is shown, then back down to the top, repeating.
			if (lines.length * game.lineHeight > height - 4) {
				if (scrolling) {
					scrollY -= 2;
					if (scrollY < -(lines.length * game.lineHeight - height)) {
						scrolling = false;
					}
				} else {
					scrollY += 2;
					if (scrollY >= 0) {
						scrolling = true;
					}
				}
			}
			g.setClip(left, top + 2, width, height - 4);
			for (int i = 0; i < lines.length; i++) {
				if (alignment == 1) {
					// Centred alignment recomputes startX per line from the full screen width, not
					// from left and width.
					startX = GameCanvas.screenWidth - game.textWidth(lines[i], true) >> 1;
				}
				game.drawText(g, lines[i], startX + 3, top + i * game.lineHeight
						+ 3 + scrollY, 0, textColors[0], 0, 0);
			}
			break;
		case 1:
			g.setClip(left + 2, top + 2, width - 4, height - 4);
			if (!animateOpen || game.dialogVisible) {
				// This layout always reads exactly two lines, so lines must hold at least two
				// entries and scrollOffsets at least two.
				for (int i = 0; i < 2; i++) {
					final int s = game.textWidth(lines[i], true);
					if (s > width) {
						// A line wider than the box enters from the right edge and scrolls left by
						// SCROLL_SPEED until fully past the left edge, then restarts.
						if (scrollOffsets[i] > -(width + s)) {
							scrollOffsets[i] -= SCROLL_SPEED;
						} else {
							scrollOffsets[i] = 0;
						}
						game.drawText(g, lines[i], startX + width + scrollOffsets[i], top
								+ 3 + scrollY + i * game.lineHeight, 0, textColors[0],
								0, 0);
					} else {
						game.drawText(g, lines[i], GameCanvas.screenWidth
								- game.textWidth(lines[i], true) >> 1, top + 3
								+ scrollY + i * game.lineHeight, 0, textColors[0], 0, 0);

					}
				}
			}

			// Button labels come from entries 4 and 5 of the split string table 5, which must
			// therefore split into at least six parts.
			final String[] buttons = game.splitLines(GameCanvas.strings[5]);

			game.drawButton(left, top + height, g, buttons[4], false, 14546333);
			game.drawButton(left + width - 2, top + height, g, buttons[5], true, 14546333);
			break;
		case 2:
			if (animateOpen && !game.dialogVisible) {
				break;
			}
			g.setClip(left, top + 2, width, height - 4);
			for (int i = 0; i < lines.length; i++) {
				if (alignment == 1) {
					startX = GameCanvas.screenWidth - game.textWidth(lines[i], true) >> 1;
				}
				// In this layout scrollY counts whole lines, not pixels.
				game.drawText(g, lines[i], startX + 3, top + i * game.lineHeight
						+ 3 + scrollY * game.lineHeight, 0, textColors[0], 0, 0);
			}
			break;
		default:
			break;
		}

		// Reset the clip so later drawing on this Graphics is not cut to the dialog box.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	void paintState(final Graphics g) {
		switch (state) {

		case STATE_MENU:
			if (phase == 2) {
				if (playAnimation(g, game.label2, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 2, true, 0)) {
					state = STATE_DECK;
				}
				break;
			}

			if (playAnimation(g, game.optionsB, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, 2, true, 0)) {
				state = STATE_DECK;
			}
			break;

		case STATE_DECK: {
			final int columns = 5;
			int cursorX = 0;
			int cursorY = 0;
			if (phase == 1) {

				game.drawIconClipped(g, game.iconSet, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 2, -1, anchor2);

				for (int i = 0; i < slots.length; i++) {
					// Grid of five columns, cells 23 pixels apart across and 32 down; index 7
					// lands in row 1, column 2.
					final int x = gridOrigin[0] + i % columns * 23;
					final int y = gridOrigin[1] + i / columns * 32;

					if (i == cursorIndex) {
						cursorX = x + 7;
						cursorY = y + 11;
					}

					// Empty slots (first field 0) draw nothing; a second field other than -1 draws
					// the shade over the card.
					if (slots[i][0] != 0) {
						final short[] bounds = { (short) x, (short) y, (short) (x + CARD_WIDTH),
								(short) (y + CARD_HEIGHT) };
						if (shapes[i] != null) {
							game.drawImage(g, shapes[i], x + 10, y + 30, 0,
									-1, bounds, false, false, true);
						}
						if (slots[i][1] != -1) {
							final int fullColor = 1712194619;
							paintTile(g, fullColor, x, y, CARD_WIDTH, CARD_HEIGHT);
						}
					}
				}
				game.drawIconClipped(g, game.iconSet, cursorX, cursorY, 9,
						0, anchor2);
			} else if (phase == 2) {

				game.drawIconClipped(g, game.iconSet, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 2, -1, anchor2);
				game.drawIconClipped(g, game.iconSet, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 3, -1, anchor2);

				for (int i = 0; i < assigned.length; i++) {
					if (assigned[i] != -1) {
						game.drawIcon(g, game.iconSet, cardPos[i * 2] + 7,
								cardPos[i * 2 + 1] + 11, 13,
								levelStats[assigned[i] - 4][6]);
					}
				}

				for (int i = 0; i < slots.length; i++) {
					final int x = gridOrigin[0] + i % columns * 23;
					final int y = gridOrigin[1] + i / columns * 32;
					if (i == cursorIndex) {
						cursorX = x + 7;
						cursorY = y + 11;
					}
					// Only the first bonus grid cells show an assigned item, so assignedSlots must
					// hold at least bonus rows.
					if (i < bonus) {
						game.drawIcon(g, game.iconSet, x + 7, y + 11, 13,
								levelStats[assignedSlots[i][0] - 4][6]);

						if (assignedSlots[i][1] != -1) {
							final int fullColor = 1712194619;
							paintTile(g, fullColor, x, y, CARD_WIDTH, CARD_HEIGHT);
						}
					}
				}

				game.drawIconClipped(g, game.iconSet, cursorX, cursorY, 9, 0,
						anchor2);
			}

			// blinking prompt: visible for 40 of every 50 frames
			if (game.frameCounter % 50 < 40) {
				game.drawFrame(g, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight - 40,
						game.stringAt(6, 4), 2, 17,
						3, 5685475, 0);
			}

			paintLabel(g, 0, GameCanvas.screenHeight - (game.lineHeight + 4), GameCanvas.screenWidth,
					game.lineHeight + 4);
			scrollText(GameCanvas.screenWidth, 0);
			// Each frame on this screen resets the page size to the five columns and clears the
			// save selection.
			game.pageSize = 5;
			game.selectedSave = -1;
			break;
		}

		case STATE_ASSIGN:

			if (phase == 1) {
				if (playAnimation(g, game.slotCloseAnim, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 2, true, 0)) {
					// Closing with bonus remaining returns to the menu in phase 2 so the bonus
					// grid opens next; otherwise the board is left with state -1.
					if (bonus > 0) {
						phase = 2;
						state = STATE_MENU;
						break;
					}
					state = -1;
					phase = 0;
				}
				break;
			}

			if (playAnimation(g, game.assignCloseAnim, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, 2, true, 0)) {
				state = -1;
				phase = 0;
			}
			break;

		default:
			break;
		}
	}

	public void scrollText(final int x2, final int x) {
		scrollX -= 2;
		// Once the text has scrolled fully past x it wraps back to start at x2.
		if (scrollX + textWidth < x) {
			scrollX = x2;
		}
	}

	public void paintLabel(final Graphics g, final int x, final int y2, final int x2, final int y) {
		// Clip to the label strip so the scrolling message is not drawn outside it, then restore
		// the full-screen clip.
		g.setClip(x, y2, x2, y);
		game.drawScrollingText(g, 0, -1, message, scrollX, y2, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

}
