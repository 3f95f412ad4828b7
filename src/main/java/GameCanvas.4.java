import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Three flags, all cleared at start.
	 */
	public boolean[] flags = new boolean[] { false, false, false };
	/**
	 * purchaseIndex must stay within these five entries, since the purchase screen indexes this
	 * array and its descriptions with it.
	 */
	public String[] purchaseOptions = { "\u53cc\u500d\u7ecf\u9a8c",
			"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u836f\u54c1",
			"5\u5206\u949f\u4e0d\u9047\u654c",
			"\u8d2d\u4e70\u4e94\u5f8b\u51dd\u6676" };
	public int monsterCounter1;
	public int hintScroll;
	public int cameraX;
	public int cameraY;
	public int purchaseIndex;
	public int expMultiplier = 1;
	public boolean running = true;
	public String appId = "0000000000";
	public String assetId = "XX0000";
	public SmsSender sender;
	public boolean countdownActive;
	public long secondsLeft;
	public long minutesLeft;
	public long elapsedMinutes;
	public static Random random = new Random();
	public static final Font smallFont = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public int state;
	public String[] textLines;
	public int textScroll;
	public int gold;
	/**
	 * One progress value per stage. The map screen reads it with bannerType as the index.
	 */
	public int[] stageProgress = new int[29];
	public boolean flag;
	public int fadeWidth;
	public Image bannerImage;
	public int animFrame;
	public SubScreen subScreen;
	public int battleSpeed;
	public int[] dialogType;
	public Image[] bgImages;
	public int bannerType;
	public Image image;
	public int delay;
	public Image logoImage;
	public Image buttonImage;
	public String dialogLines[];
	public String bannerText = "";
	public int cursorX;
	public int actionCount;
	public Image cursorImage;
	public Image footerImage;
	public MenuPanel choiceMenu;
	public String[] dialogWrapped;
	public int hintIndex;
	public int index;
	public MenuPanel itemMenu;
	public int effectType;
	public Image[] animFrames;
	public int[] animTick;
	public Image gameOverImage;
	public MenuPanel actionMenu;
	public Actor enemies[];
	public boolean allTargets;
	public boolean attackingEnemy;
	public int abilityLevel;
	public int targetIndex;
	public int animTimer;
	public Image battleBackground;
	public Image frameImage;
	/**
	 * One value per party slot, read as a percentage when the third bar is drawn.
	 */
	public int costs[] = new int[3];
	/**
	 * Enemy slot x positions. Together with colorG these place the three enemies and their
	 * effects.
	 */
	public static final int colorR[] = { 48, 24, 102 };
	public static final int colorG[] = { 73, 126, 85 };
	/**
	 * colorB and colorHighlight are the x and y of the three party slots during battle.
	 */
	public static final int colorB[] = { 123, 66, 170 };
	public static final int colorHighlight[] = { 219, 234, 178 };
	public BattleEngine battleEngine;
	public int mode;
	/**
	 * Initial capacity only. The loading bar divides by its current size.
	 */
	public Vector messages = new Vector(90);
	public int progress;
	public static String[] heroNames;
	public static String[] itemNames2;
	/**
	 * Up to three members. Battle, status and menu layouts all assume a slot index below 3.
	 */
	public Vector party = new Vector(3);
	public int buyMode;
	public Image uiImages[];
	public Image arrowImage;
	public int[][] particles;
	public Image[] dialogImages;
	public int x;
	public int step;
	public MenuPanel equipMenu;
	public MenuPanel currentMenu;
	public int selectedHero;
	public int skillTarget;
	public int expGain;
	public int titleAnimFrame;
	public int titleMenuIndex;
	public int revealWidth;
	public MenuPanel mainMenu;
	public static int[] itemCounts;
	public Image backBuffer;

	/**
	 * Paints one frame for the current state on a fixed 240x320 screen. Several branches also
	 * advance counters, finish animations and switch state, so how often this runs sets the speed
	 * of scrolling, fades and effects.
	 */
	protected void paint(Graphics g) {
		g.setFont(smallFont);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 320);
		switch (state) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 15:
		case 46:
		case 47:
		case 48:
		case 50:
		case 1000000:
		case 1000002:
		case 1000003:
			paintMap();
			// Anchor 0 is taken as top-left, so the buffer covers the screen from the origin.
			g.drawImage(backBuffer, 0, 0, 0);
			paintArrow(g);
			// The banner and hint are drawn after the back buffer so they stay on top of the map.
			drawOutlinedString(g, bannerText, 0, 0, 0xffff00, 0, 0);
			// The 15 strips are 16 pixels apart, since i << 4 is i*16. Each strip is fadeWidth
			// wide, so a fadeWidth of 8 blacks out half the screen and 16 covers all of it.
			if (fadeWidth != 0) {
				for (int i = 0; i < 15; i++) {
					g.setColor(0);
					g.fillRect(i << 4, 0, fadeWidth, 320);
				}
			}
			updateScreen();
			// During an odd elapsed minute hintScroll is reset and cameraX is bumped on every
			// paint. So the hint starts again from the right edge at each even minute, and it only
			// ever shows after at least one odd-minute paint.
			if (elapsedMinutes % 2 == 0) {
				if (cameraX > 0) {
					// the hint scrolls in from the right until it has fully passed
					int hintX;
					// The hint moves 3 pixels left per paint from x = 240 - hintScroll until its
					// right end has passed x 0. After that it is parked at x 240, just off screen.
					// A 300-pixel hint therefore stops after hintScroll passes 540, that is 180
					// paints.
					if (240 + smallFont
							.stringWidth("\u5c0f\u63d0\u793a\uff1a\u5728\u6e38\u620f\u4e2d\u6309#\u952e\u53ef\u4ee5\u76f4\u63a5\u5347\u7ea7!\u5728\u884c\u8d70\u4e2d\u6309\u53f3\u8f6f\u952e\u53ef\u4ee5\u5f00\u542f\u66f4\u591a\u7684\u8d2d\u4e70\u529f\u80fd\uff01 ") > hintScroll) {
						hintScroll += 3;
						hintX = 240 - hintScroll;
					} else {
						hintX = 240;
					}
					drawOutlinedString(g,
							"\u5c0f\u63d0\u793a\uff1a\u5728\u6e38\u620f\u4e2d\u6309#\u952e\u53ef\u4ee5\u76f4\u63a5\u5347\u7ea7!\u5728\u884c\u8d70\u4e2d\u6309\u53f3\u8f6f\u952e\u53ef\u4ee5\u5f00\u542f\u66f4\u591a\u7684\u8d2d\u4e70\u529f\u80fd\uff01 ",
							hintX, smallFont.getHeight() + 3, 0xff0000, 0, 0);
				}
			} else {
				hintScroll = 0;
				cameraX++;
			}
			int nPixels = 15;
			// The countdown box starts at x 159 (nPixels*10 + 9) and is 82 pixels wide. Minutes
			// are drawn at x 160 and seconds at x 200. Once minutesLeft drops below 0 the box is
			// no longer drawn and running is set to true again.
			if (countdownActive) {
				updateScreen();
				if (minutesLeft < 0) {
					countdownActive = false;
					running = true;
				} else {
					g.setColor(0xffffff);
					g.drawRect(nPixels * 10 + 9, 0, 80 + 2,
							smallFont.getHeight() + 1);
					g.setColor(71, 71, 71);
					g.fillRect(nPixels * 10 + 10, 0, 80, smallFont.getHeight());

					drawOutlinedString(g, new StringBuffer().append(minutesLeft)
							.append("分").toString(), nPixels * 10 + 10, 1, 0,
							0xffffff, 0);
					drawOutlinedString(g, new StringBuffer().append(secondsLeft)
							.append("秒").toString(), nPixels * 10 + 10 + 40, 1, 0,
							0xffffff, 0);
				}
			}
			switch (state) {
			case 2:
				if (footerImage != null)
					g.drawImage(footerImage, 0, 264 - footerImage.getHeight(),
							0);
				if (cursorImage != null) {
					// cursorImage is a strip of 16x16 frames. animFrame cycles 0..7, and animFrame
					// >> 1 shows four frames for two paints each.
					g.setClip(cursorX, actionCount, 16, 16);
					g.drawImage(cursorImage, cursorX - (animFrame >> 1) * 16,
							actionCount, 0);
					g.setClip(0, 0, 240, 320);
					animFrame++;
					if (animFrame > 7)
						animFrame = 0;
				}
				drawBorder(g, 0, 264, 240, 56);
				// The bottom box shows two wrapped lines starting at hintIndex. The second line is
				// skipped when hintIndex is the last entry.
				drawOutlinedString(g, dialogWrapped[hintIndex], 10, 264 + 10,
						0xffff00, 0, 0);
				if (hintIndex + 1 < dialogWrapped.length)
					drawOutlinedString(g, dialogWrapped[hintIndex + 1], 10,
							264 + 30, 0xffff00, 0, 0);
				break;
			case 3:
				// Shift binds more loosely than minus, so this is (320 - n*20) >> 1, which centres
				// n 20-pixel lines. For n = 3 the text starts at y 130 and the box at y 125 with
				// height 70. A single line uses a fixed box instead.
				if (dialogLines.length == 1)
					drawBorder(g, 10, 135, 220, 50);
				else
					drawBorder(g, 10, (320 - dialogLines.length * 20 >> 1) - 5,
							220, dialogLines.length * 20 + 10);
				for (int i = 0; i < dialogLines.length; i++)
					drawOutlinedString(g, dialogLines[i], 20,
							(320 - dialogLines.length * 20 >> 1) + i * 20 + 2,
							0xffff00, 0, 0);
				break;
			case 5:
				choiceMenu.paint(g);
				break;
			case 47:
				if (bannerImage != null) {
					drawBorder(g, 0, 0, 240, 320);
					// Here 240 - w >> 1 parses as (240 - w) >> 1, the left edge that centres an
					// image of width w. The same holds for every similar expression in this
					// method.
					g.drawImage(bannerImage, 240 - bannerImage.getWidth() >> 1,
							320 - bannerImage.getHeight() >> 1, 0);
				}
				break;
			case 1000000:
				drawText(g, taskText);
				break;
			case 1000002:
				drawText(g, storyTexts[cameraY]);
				break;
			case 1000003:
				drawText(g, deathText);
				break;
			default:
				break;
			}
			break;
		case 1:
			// messages must not be empty here or the division throws. The count is scaled to 8,
			// yet only six slots exist: with 90 messages and progress 45 the result is 4, and all
			// six slots show once progress reaches three quarters.
			int filled = progress * 8 / messages.size();
			if (buttonImage != null) {
				for (int i = 0; i < 6; i++) {
					g.setClip(30 + i * 30, 280, 30, 19);
					// buttonImage holds two 30-pixel frames. Slots at or beyond the filled count
					// show the second frame through the 30x19 clip, and the rest show the first.
					if (filled <= i)
						g.drawImage(buttonImage, 30 + i * 30 - 30, 280, 0);
					else
						g.drawImage(buttonImage, 30 + i * 30, 280, 0);
				}
			}
			break;
		case 6:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 33:
		case 34:
		case 40:
			g.drawImage(battleBackground, 0, 0, 0);
			// Enemies are drawn from the last index to the first, so a lower slot overlaps a
			// higher one. Dead enemies are skipped entirely.
			for (int i = enemies.length - 1; i >= 0; i--)
				if (!enemies[i].dead) {
					// In state 19 the enemy at index abilityLevel with status 1 gets an overlay.
					// It comes from 85-pixel frames of dialogImages[3], picked by animTimer >> 1
					// and raised by half the enemy's size.
					if (state == 19 && abilityLevel == i
							&& enemies[i].status == 1) {
						// colorR and colorG serve as the x and y of enemy slot i, while colorB and
						// colorHighlight are the x and y of party slot i. All four arrays have
						// three entries, so neither side may have more than three members.
						g.setClip(colorR[i] - 42, colorG[i]
								- (enemies[i].size >> 1) - 42, 85, 85);
						g.drawImage(dialogImages[3], colorR[i] - 42
								- (animTimer >> 1)
								* 85, colorG[i]
								- (enemies[i].size >> 1) - 42, 0);
						g.setClip(0, 0, 240, 320);
					}
					enemies[i].draw(g, colorR[i], colorG[i]);
				}
			drawFrame(g, 0, 280, 240, 40, 0);
			for (int i = 0; i < party.size(); i++) {
				((Actor) party.elementAt(i)).draw(g, colorB[i],
						colorHighlight[i]);

				g.setColor(255, 0, 0);
				// Bars are 38 pixels at full value. The multiply comes before the divide so small
				// fractions still show: hp 37 of 100 gives 38*37/100 = 14 pixels. A maxHp or
				// maxMind of 0 throws ArithmeticException.
				g.fillRoundRect(
						44 + i * 72,
						284, 38
								* ((Actor) party.elementAt(i)).hp
								/ ((Actor) party.elementAt(i)).maxHp, 6, 3, 3);
				g.setColor(0, 0, 255);
				g.fillRoundRect(
						44 + i * 72,
						284 + 10, 38
								* ((Actor) party.elementAt(i)).mind
								/ ((Actor) party.elementAt(i)).maxMind, 6, 3, 3);
				g.setColor((255), (255), (0));
				// costs[i] is read as a percentage: 50 gives 38*50/100 = 19 pixels, and values
				// above 100 run past the outline.
				g.fillRoundRect(44 + i * 72, 284 + 10 + 10, 38 * costs[i] / 100,
						6, 3, 3);
				g.setColor(0);
				g.drawRoundRect(44 + i * 72, 284, 38, 6, 3, 3);
				g.drawRoundRect(44 + i * 72, 284 + 10, 38, 6, 3, 3);
				g.drawRoundRect(44 + i * 72, 284 + 10 + 10, 38, 6, 3, 3);

				// dialogImages[0] and [1] hold one 32-pixel portrait per party slot side by side.
				// Subtracting i*32 lines up portrait i with the clip box, and [0] is used for a
				// dead member.
				g.setClip(12 + i * 72, 284, 32, 32);
				if (!((Actor) party.elementAt(i)).dead)
					g.drawImage(dialogImages[1], 12 + i * 72 - i * 32, 284, 0);
				else
					g.drawImage(dialogImages[0], 12 + i * 72 - i * 32, 284, 0);
				g.setClip(0, 0, 240, 320);
			}
			switch (state) {
			case 20:
				actionMenu.paint(g);
				g.drawImage(frameImage, colorB[abilityLevel] - 8,
						colorHighlight[abilityLevel] - 50 - 20
								+ (random.nextInt() % 3), 0);
				break;
			case 21:
				if (dialogLines.length == 1)
					drawBorder(g, 10, 135, 220, 50);
				else
					drawBorder(g, 10, (320 - dialogLines.length * 20 >> 1) - 5,
							220, dialogLines.length * 20 + 10);
				for (int i = 0; i < dialogLines.length; i++)
					drawOutlinedString(g, dialogLines[i], 20,
							(320 - dialogLines.length * 20 >> 1) + i * 20 + 2,
							0xffff00, 0, 0);
				break;
			case 22:
				if (allTargets) {
					// When attackingEnemy is true the markers go on party slots, otherwise on
					// enemy slots. Single-target markers use targetIndex, which must be a valid
					// slot on the side chosen.
					if (attackingEnemy) {
						for (int i = 0; i < party.size(); i++)
							g.drawImage(frameImage, colorB[i] - 8,
									colorHighlight[i] - 50 - 20
											+ (random.nextInt() % 3), 0);
					} else {
						for (int i = 0; i < enemies.length; i++)
							g.drawImage(frameImage, colorR[i] - 8, colorG[i]
									- enemies[i].size - 20
									+ (random.nextInt() % 3), 0);
					}
				} else {
					if (!attackingEnemy)
						g.drawImage(frameImage, colorR[targetIndex] - 8,
								colorG[targetIndex]
										- enemies[targetIndex].size - 20
										+ (random.nextInt() % 3), 0);
					else
						g.drawImage(frameImage, colorB[targetIndex] - 8,
								colorHighlight[targetIndex] - 50 - 20
										+ (random.nextInt() % 3), 0);
				}
				break;
			case 24:
				drawBattle(g);
				break;
			case 26:
				g.drawImage(gameOverImage, 240 - gameOverImage.getWidth() >> 1,
						320 - gameOverImage.getHeight() >> 1, 0);
				break;
			case 27:
				itemMenu.paint(g);
				for (int i = 0; i < itemMenu.count; i++) {
					// The item value 0..3 picks one 16-pixel icon from dialogImages[2]. The clip
					// box stays fixed while the sheet moves 16 pixels further left per value, and
					// any other value draws nothing. Item rows are 24 pixels apart.
					switch (getItemValue(
							indexOfNameSuffix(itemMenu.labels[i + itemMenu.scroll]),
							1)) {
					case 0:
						g.setClip(itemMenu.x + itemMenu.width - 28, itemMenu.y
								+ 4 + i * 24, 16, 16);
						g.drawImage(dialogImages[2], itemMenu.x + itemMenu.width
								- 28, itemMenu.y + 4 + i * 24, 0);
						break;
					case 1:
						g.setClip(itemMenu.x + itemMenu.width - 28, itemMenu.y
								+ 4 + i * 24, 16, 16);
						g.drawImage(dialogImages[2], itemMenu.x + itemMenu.width
								- 44, itemMenu.y + 4 + i * 24, 0);
						break;
					case 2:
						g.setClip(itemMenu.x + itemMenu.width - 28, itemMenu.y
								+ 4 + i * 24, 16, 16);
						g.drawImage(dialogImages[2], itemMenu.x + itemMenu.width
								- 60, itemMenu.y + 4 + i * 24, 0);
						break;
					case 3:
						g.setClip(itemMenu.x + itemMenu.width - 28, itemMenu.y
								+ 4 + i * 24, 16, 16);
						g.drawImage(dialogImages[2], itemMenu.x + itemMenu.width
								- 76, itemMenu.y + 4 + i * 24, 0);
						break;
					default:
						break;
					}
				}
				break;
			case 28:
				// Each effect clips to one frame-sized box and shifts a horizontal sprite sheet
				// left by frame width times (animTick[0] >> 1), so every frame shows for two
				// paints. The box sits centred on the slot's x with its bottom edge on the slot's
				// y.
				switch (effectType) {
				case 0:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 19, colorG[i] - 36, 38, 36);
						g.drawImage(animFrames[0], colorR[i] - 38
								* (animTick[0] >> 1) - 19, colorG[i] - 36, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					// The end count is twice the number of frames in the sheet, so 8 plays four
					// frames. Switching to 24 in the same paint means the nulled animTick and
					// animFrames are not read again until they are set up anew.
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						// Dropping the sheet and then hinting a collection frees the effect image
						// before the next one is loaded.
						System.gc();
						state = 24;
					}
					break;
				case 1:
					g.setClip(colorR[targetIndex] - 20, colorG[targetIndex] - 65,
							39, 65);
					g.drawImage(animFrames[0], colorR[targetIndex] - 39
							* (animTick[0] >> 1) - 20, colorG[targetIndex] - 65,
							0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 2:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 20, colorG[i] - 65, 39, 65);
						g.drawImage(animFrames[0], colorR[i] - 39
								* (animTick[0] >> 1) - 20, colorG[i] - 65, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 3:
					g.setClip(colorB[targetIndex] - 16, colorHighlight[targetIndex]
							- 65, 31, 65);
					g.drawImage(animFrames[0], colorB[targetIndex] - 31
							* (animTick[0] >> 1) - 16,
							colorHighlight[targetIndex] - 65, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 4:
					g.setClip(colorR[targetIndex] - 31, colorG[targetIndex] - 57,
							62, 57);
					g.drawImage(animFrames[0], colorR[targetIndex] - 62
							* (animTick[0] >> 1) - 31, colorG[targetIndex] - 57, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 5:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 31, colorG[i] - 57, 62, 57);
						g.drawImage(animFrames[0], colorR[i] - 62
								* (animTick[0] >> 1) - 31, colorG[i] - 57, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 6:
					g.setClip(colorB[targetIndex] - 19, colorHighlight[targetIndex]
							- 40, 37, 40);
					g.drawImage(animFrames[0], colorB[targetIndex] - 37
							* (animTick[0] >> 1) - 19,
							colorHighlight[targetIndex] - 40, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 7:
					g.setClip(colorB[targetIndex] - 22, colorHighlight[targetIndex]
							- 33, 44, 33);
					g.drawImage(animFrames[0], colorB[targetIndex] - 44
							* (animTick[0] >> 1) - 22,
							colorHighlight[targetIndex] - 33, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 8:
					g.setClip(colorR[targetIndex] - 16, colorG[targetIndex] - 81,
							32, 81);
					g.drawImage(animFrames[0], colorR[targetIndex] - 32
							* (animTick[0] >> 1) - 16, colorG[targetIndex] - 81, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 9:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 16, colorG[i] - 81, 32, 81);
						g.drawImage(animFrames[0], colorR[i] - 32
								* (animTick[0] >> 1) - 16, colorG[i] - 81, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 10:
					g.setClip(colorB[targetIndex] - 15, colorHighlight[targetIndex]
							- 22, 30, 22);
					g.drawImage(animFrames[0], colorB[targetIndex] - 30
							* (animTick[0] >> 1) - 15,
							colorHighlight[targetIndex] - 22, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 11:
					g.setClip(colorR[targetIndex] - 28, colorG[targetIndex] - 54,
							56, 54);
					g.drawImage(animFrames[0], colorR[targetIndex] - 56
							* (animTick[0] >> 1) - 28, colorG[targetIndex] - 54, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 12:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 28, colorG[i] - 54, 56, 54);
						g.drawImage(animFrames[0], colorR[i] - 56
								* (animTick[0] >> 1) - 28, colorG[i] - 54, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 13:
					g.setClip(colorB[targetIndex] - 23, colorHighlight[targetIndex]
							- 46, 46, 46);
					g.drawImage(animFrames[0], colorB[targetIndex] - 46
							* (animTick[0] >> 1) - 23,
							colorHighlight[targetIndex] - 46, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 14:
					g.setClip(colorR[targetIndex] - 18, colorG[targetIndex] - 63,
							35, 63);
					g.drawImage(animFrames[0], colorR[targetIndex] - 35
							* (animTick[0] >> 1) - 18, colorG[targetIndex] - 63, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 15:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 18, colorG[i] - 63, 35, 63);
						g.drawImage(animFrames[0], colorR[i] - 35
								* (animTick[0] >> 1) - 18, colorG[i] - 63, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 16:
					g.setClip(colorR[targetIndex] - 16, colorG[targetIndex] - 82,
							31, 82);
					g.drawImage(animFrames[0], colorR[targetIndex] - 31
							* (animTick[0] >> 1) - 16, colorG[targetIndex] - 82, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 17:
					g.setClip(colorR[targetIndex] - 8, colorG[targetIndex] - 75,
							15, 75);
					g.drawImage(animFrames[0], colorR[targetIndex] - 15
							* (animTick[0] >> 1) - 8, colorG[targetIndex] - 75, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 18:
					g.setClip(colorR[targetIndex] - 9, colorG[targetIndex] - 70,
							17, 70);
					g.drawImage(animFrames[0], colorR[targetIndex] - 17
							* (animTick[0] >> 1) - 9, colorG[targetIndex] - 70, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 19:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 16, colorG[i] - 82, 31, 82);
						g.drawImage(animFrames[0], colorR[i] - 31
								* (animTick[0] >> 1) - 16, colorG[i] - 82, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 20:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 8, colorG[i] - 75, 15, 75);
						g.drawImage(animFrames[0], colorR[i] - 15
								* (animTick[0] >> 1) - 8, colorG[i] - 75, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 21:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 9, colorG[i] - 70, 17, 70);
						g.drawImage(animFrames[0], colorR[i] - 17
								* (animTick[0] >> 1) - 9, colorG[i] - 70, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 22:
					g.setClip(colorR[targetIndex] - 21, colorG[targetIndex] - 49,
							42, 49);
					g.drawImage(animFrames[0], colorR[targetIndex] - 42
							* (animTick[0] >> 1) - 21, colorG[targetIndex] - 49,
							0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 23:
					g.setClip(colorR[targetIndex] - 23, colorG[targetIndex] - 51,
							45, 51);
					g.drawImage(animFrames[0], colorR[targetIndex] - 45
							* (animTick[0] >> 1) - 23, colorG[targetIndex] - 51,
							0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 12) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 24:
					g.setClip(colorR[targetIndex] - 16, colorG[targetIndex] - 65,
							31, 65);
					g.drawImage(animFrames[0], colorR[targetIndex] - 31
							* (animTick[0] >> 1) - 16, colorG[targetIndex] - 65,
							0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 25:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 21, colorG[i] - 49, 42, 49);
						g.drawImage(animFrames[0], colorR[i] - 42
								* (animTick[0] >> 1) - 21, colorG[i] - 49, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 26:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 23, colorG[i] - 51, 45, 51);
						g.drawImage(animFrames[0], colorR[i] - 45
								* (animTick[0] >> 1) - 23, colorG[i] - 51, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 12) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 27:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(colorR[i] - 16, colorG[i] - 65, 31, 65);
						g.drawImage(animFrames[0], colorR[i] - 31
								* (animTick[0] >> 1) - 16, colorG[i] - 65, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 28:
					g.setClip(colorB[targetIndex] - 26, colorHighlight[targetIndex]
							- 28, 52, 28);
					g.drawImage(animFrames[0], colorB[targetIndex] - 52
							* (animTick[0] >> 1) - 26,
							colorHighlight[targetIndex] - 28, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				default:
					break;
				}
				break;
			case 33:
				currentMenu.paint(g);
				// Each count is drawn as "x" plus the number, right after the item name's measured
				// width. The row under the cursor is yellow and the others blue, with rows 20
				// pixels apart.
				for (int i = 0; i < currentMenu.count; i++) {
					if (currentMenu.cursor == i)
						drawOutlinedString(g, new StringBuffer().append("x").append(
								itemCounts[currentMenu.ids[currentMenu.scroll
										+ i]]).toString(),
								currentMenu.x
										+ 6
										+ smallFont
												.stringWidth(itemNames2[currentMenu.ids[currentMenu.scroll
														+ i]]), currentMenu.y
										+ 4 + i * 20, 0xffff00, 0, 0);
					else
						drawOutlinedString(g, new StringBuffer().append("x").append(
								itemCounts[currentMenu.ids[currentMenu.scroll
										+ i]]).toString(),
								currentMenu.x
										+ 6
										+ smallFont
												.stringWidth(itemNames2[currentMenu.ids[currentMenu.scroll
														+ i]]), currentMenu.y
										+ 4 + i * 20, 0xff, 0, 0);
				}
				break;
			case 34:
				if (allTargets) {
					for (int i = 0; i < party.size(); i++)
						g.drawImage(frameImage, colorB[i] - 8,
								colorHighlight[i] - 50 - 20
										+ (random.nextInt() % 3), 0);
				} else
					g.drawImage(frameImage, colorB[targetIndex] - 8,
							colorHighlight[targetIndex] - 50 - 20
									+ (random.nextInt() % 3), 0);
				break;
			case 40:
				// This mirrors the effect table of state 28 with party and enemy slots swapped.
				// Any effect number that targets enemies in 28 targets party members here, and the
				// other way round.
				switch (effectType) {
				case 0:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 19, colorHighlight[i] - 36, 38, 36);
						g.drawImage(animFrames[0], colorB[i] - 38
								* (animTick[0] >> 1) - 19, colorHighlight[i] - 36,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 1:
					g.setClip(colorB[targetIndex] - 20, colorHighlight[targetIndex]
							- 65, 39, 65);
					g.drawImage(animFrames[0], colorB[targetIndex] - 39
							* (animTick[0] >> 1) - 20,
							colorHighlight[targetIndex] - 65, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 2:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 20, colorHighlight[i] - 65, 39, 65);
						g.drawImage(animFrames[0], colorB[i] - 39
								* (animTick[0] >> 1) - 20, colorHighlight[i] - 65,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 3:
					g.setClip(colorR[targetIndex] - 16, colorG[targetIndex] - 65,
							31, 65);
					g.drawImage(animFrames[0], colorR[targetIndex] - 31
							* (animTick[0] >> 1) - 16, colorG[targetIndex] - 65, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 4:
					g.setClip(colorB[targetIndex] - 31, colorHighlight[targetIndex]
							- 57, 62, 57);
					g.drawImage(animFrames[0], colorB[targetIndex] - 62
							* (animTick[0] >> 1) - 31,
							colorHighlight[targetIndex] - 57, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 5:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 31, colorHighlight[i] - 57, 62, 57);
						g.drawImage(animFrames[0], colorB[i] - 62
								* (animTick[0] >> 1) - 31, colorHighlight[i] - 57,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 6:
					g.setClip(colorR[targetIndex] - 19, colorG[targetIndex] - 40,
							37, 40);
					g.drawImage(animFrames[0], colorR[targetIndex] - 37
							* (animTick[0] >> 1) - 19, colorG[targetIndex] - 40, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 7:
					g.setClip(colorR[targetIndex] - 22, colorG[targetIndex] - 33,
							44, 33);
					g.drawImage(animFrames[0], colorR[targetIndex] - 44
							* (animTick[0] >> 1) - 22, colorG[targetIndex] - 33, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 8:
					g.setClip(colorB[targetIndex] - 16, colorHighlight[targetIndex]
							- 81, 32, 81);
					g.drawImage(animFrames[0], colorB[targetIndex] - 32
							* (animTick[0] >> 1) - 16,
							colorHighlight[targetIndex] - 81, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 9:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 16, colorHighlight[i] - 81, 32, 81);
						g.drawImage(animFrames[0], colorB[i] - 32
								* (animTick[0] >> 1) - 16, colorHighlight[i] - 81,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 10:
					g.setClip(colorR[targetIndex] - 15, colorG[targetIndex] - 22,
							30, 22);
					g.drawImage(animFrames[0], colorR[targetIndex] - 30
							* (animTick[0] >> 1) - 15, colorG[targetIndex] - 22, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 11:
					g.setClip(colorB[targetIndex] - 28, colorHighlight[targetIndex]
							- 54, 56, 54);
					g.drawImage(animFrames[0], colorB[targetIndex] - 56
							* (animTick[0] >> 1) - 28,
							colorHighlight[targetIndex] - 54, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 12:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 28, colorHighlight[i] - 54, 56, 54);
						g.drawImage(animFrames[0], colorB[i] - 56
								* (animTick[0] >> 1) - 28, colorHighlight[i] - 54,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 13:
					g.setClip(colorR[targetIndex] - 23, colorG[targetIndex] - 46,
							46, 46);
					g.drawImage(animFrames[0], colorR[targetIndex] - 46
							* (animTick[0] >> 1) - 23, colorG[targetIndex] - 46, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 14:
					g.setClip(colorB[targetIndex] - 18, colorHighlight[targetIndex]
							- 63, 35, 63);
					g.drawImage(animFrames[0], colorB[targetIndex] - 35
							* (animTick[0] >> 1) - 18,
							colorHighlight[targetIndex] - 63, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 15:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 18, colorHighlight[i] - 63, 35, 63);
						g.drawImage(animFrames[0], colorB[i] - 35
								* (animTick[0] >> 1) - 18, colorHighlight[i] - 63,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 16:
					g.setClip(colorB[targetIndex] - 16, colorHighlight[targetIndex]
							- 82, 31, 82);
					g.drawImage(animFrames[0], colorB[targetIndex] - 31
							* (animTick[0] >> 1) - 16,
							colorHighlight[targetIndex] - 82, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 17:
					g.setClip(colorB[targetIndex] - 8, colorHighlight[targetIndex]
							- 75, 15, 75);
					g.drawImage(animFrames[0], colorB[targetIndex] - 15
							* (animTick[0] >> 1) - 8,
							colorHighlight[targetIndex] - 75, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 18:
					g.setClip(colorB[targetIndex] - 9, colorHighlight[targetIndex]
							- 70, 17, 70);
					g.drawImage(animFrames[0], colorB[targetIndex] - 17
							* (animTick[0] >> 1) - 9,
							colorHighlight[targetIndex] - 70, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 19:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 16, colorHighlight[i] - 82, 31, 82);
						g.drawImage(animFrames[0], colorB[i] - 31
								* (animTick[0] >> 1) - 16, colorHighlight[i] - 82,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 20:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 8, colorHighlight[i] - 75, 15, 75);
						g.drawImage(animFrames[0], colorB[i] - 15
								* (animTick[0] >> 1) - 8, colorHighlight[i] - 75, 0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 21:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 9, colorHighlight[i] - 70, 17, 70);
						g.drawImage(animFrames[0], colorB[i] - 17
								* (animTick[0] >> 1) - 9, colorHighlight[i] - 70,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 22:
					g.setClip(colorB[targetIndex] - 21, colorHighlight[targetIndex]
							- 49, 42, 49);
					g.drawImage(animFrames[0], colorB[targetIndex] - 42
							* (animTick[0] >> 1) - 21,
							colorHighlight[targetIndex] - 49, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 23:
					g.setClip(colorB[targetIndex] - 23,
							colorHighlight[targetIndex] - 51, 45, 51);
					g.drawImage(animFrames[0], colorB[targetIndex] - 45
							* (animTick[0] >> 1) - 23,
							colorHighlight[targetIndex] - 51, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 12) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 24:
					g.setClip(colorB[targetIndex] - 16, colorHighlight[targetIndex]
							- 65, 31, 65);
					g.drawImage(animFrames[0], colorB[targetIndex] - 31
							* (animTick[0] >> 1) - 16,
							colorHighlight[targetIndex] - 65, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 25:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 21, colorHighlight[i] - 49, 42, 49);
						g.drawImage(animFrames[0], colorB[i] - 42
								* (animTick[0] >> 1) - 21, colorHighlight[i] - 49,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 26:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 23, colorHighlight[i] - 51, 45, 51);
						g.drawImage(animFrames[0], colorB[i] - 45
								* (animTick[0] >> 1) - 23, colorHighlight[i] - 51,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 12) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 27:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(colorB[i] - 16, colorHighlight[i] - 65, 31, 65);
						g.drawImage(animFrames[0], colorB[i] - 31
								* (animTick[0] >> 1) - 16, colorHighlight[i] - 65,
								0);
						g.setClip(0, 0, 240, 320);
					}
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 28:
					g.setClip(colorR[targetIndex] - 26, colorG[targetIndex] - 28,
							52, 28);
					g.drawImage(animFrames[0], colorR[targetIndex] - 52
							* (animTick[0] >> 1) - 26, colorG[targetIndex] - 28, 0);
					g.setClip(0, 0, 240, 320);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 8:
			// TOP | HCENTER centres the text on x 120.
			drawOutlinedString(g, "读取数据中", 120, 150, 0xffff00, 0,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 9:
		case 10: {
			// expGain is used here as a frame counter that wraps after 240. It scrolls uiImages[1]
			// left and uiImages[2] right in step with each other.
			expGain++;
			// revealWidth grows 4 pixels per paint up to 120, so the title is fully shown after 30
			// paints. The clip spans 120 +/- revealWidth.
			if (revealWidth < 120)
				revealWidth += 4;
			if (expGain > 240)
				expGain = 0;
			g.drawImage(uiImages[0], 0, 320 - uiImages[0].getHeight() >> 1, 0);
			g.drawImage(uiImages[1], -expGain, 0, 0);
			g.drawImage(uiImages[2], expGain - 240,
					320 - uiImages[2].getHeight(), 0);
			// the title is revealed from the centre outwards
			g.setClip(120 - revealWidth, 320 - uiImages[3].getHeight() >> 1,
					revealWidth * 2, uiImages[3].getHeight());
			g.drawImage(uiImages[3], 0, 320 - uiImages[3].getHeight() >> 1, 0);
			g.setClip(0, 0, 240, 320);
			if (revealWidth >= 120) {
				// For the first six paints after the reveal, uiImages[5], [6] and [7] each show
				// for two paints, chosen by titleAnimFrame >> 1. After that uiImages[7] stays
				// along with the menu.
				if (titleAnimFrame < 6) {
					g.drawImage(uiImages[5 + (titleAnimFrame >> 1)],
							240 - uiImages[5 + (titleAnimFrame >> 1)].getWidth() >> 1,
							235 - uiImages[5 + (titleAnimFrame >> 1)].getHeight(),
							0);
				} else {
					g.drawImage(uiImages[7], 240 - uiImages[7].getWidth() >> 1,
							235 - uiImages[7].getHeight(), 0);
					g.setClip(240 - uiImages[4].getWidth() >> 1, 220, 65, 15);
					// uiImages[4] is a column of 15-pixel rows. titleMenuIndex shifts it up so
					// that only the chosen row shows through the 65x15 clip.
					g.drawImage(uiImages[4], 240 - uiImages[4].getWidth() >> 1,
							220 - titleMenuIndex * 15, 0);
					g.setClip((240 - uiImages[4].getWidth() >> 1) - 16, 220, 16,
							16);
					g.drawImage(arrowImage,
							(240 - uiImages[4].getWidth() >> 1) - 16, 220, 0);
					g.setClip(240 + uiImages[4].getWidth() >> 1, 220, 16, 16);
					// Both arrows come from arrowImage. The left one shows its first 16 pixels,
					// while the right one is shifted 32 left and shows the 16 pixels starting at x
					// 32.
					g.drawImage(arrowImage,
							(240 + uiImages[4].getWidth() >> 1) - 32, 220, 0);
					g.setClip(0, 0, 240, 320);
				}
				titleAnimFrame++;
			}
			for (int i = 0; i < particles.length; i++) {
				// Each particle row holds x at [0], y at [1], an animation tick at [4] and a kind
				// at [6]. Kind 0 uses 21x18 frames of uiImages[8], kind 1 uses 14x12 frames of
				// uiImages[9], and other kinds draw nothing.
				switch (particles[i][6]) {
				case 0:
					g.setClip(particles[i][0], particles[i][1], 21, 18);
					g.drawImage(uiImages[8], particles[i][0]
							- (particles[i][4] >> 1) * 21, particles[i][1], 0);
					break;
				case 1:
					g.setClip(particles[i][0], particles[i][1], 14, 12);
					g.drawImage(uiImages[9], particles[i][0]
							- (particles[i][4] >> 1) * 14, particles[i][1], 0);
					break;
				default:
					break;
				}
			}
			g.setClip(0, 0, 240, 320);
			// In state 10 the text columns and the label are drawn on top of the title scene,
			// particles included.
			if (state == 10) {
				textScroll++;
				// vertical text columns scroll in from the left
				int firstLine = (textScroll - 220) / 20;
				// Below 240 the start is held at column 0, because the division would give 0 or
				// round a negative value toward zero.
				if (textScroll < 240)
					firstLine = 0;
				for (int line = firstLine; line < firstLine + 12; line++) {
					if (line < textLines.length) {
						for (int ch = 0; ch < textLines[line].length(); ch++) {
							drawOutlinedString(g, new StringBuffer().append("")
									.append(textLines[line].charAt(ch)).toString(),
									-line * 20 + textScroll, ch * 20 + 55,
									0xffff00, 0, 0);
						}
					}
				}
				// The label is right-aligned to the screen edge by subtracting its measured width.
				drawOutlinedString(g, "\u56de\u6eaf",
						240 - smallFont.stringWidth("\u56de\u6eaf"), 300,
						0xffff00, 0, 0);
			}
			break;
		}
		case 13:
			g.setColor(255, 255, 255);
			// This state clears to white instead of the black used for every other state.
			g.fillRect(0, 0, 240, 320);
			g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1,
					320 - logoImage.getHeight() >> 1, 0);
			// The logo is held for 40 paints. Then the image is dropped and state 49 follows.
			expGain++;
			if (expGain >= 40) {
				expGain = 0;
				logoImage = null;
				System.gc();
				state = 49;
			}
			break;
		case 14: {
			drawBorder(g, 56, 0, 184, 320);
			g.drawImage(uiImages[0], (240 - uiImages[0].getWidth() >> 1) + 28,
					320 - uiImages[0].getHeight() >> 1, 0);
			mainMenu.paint(g);
			// The party must not be empty here. Bars are 90 pixels at full value, and the rows for
			// the second and third members start 91 and 182 pixels lower.
			Actor hero = (Actor) party.elementAt(0);
			g.setColor(0xff0000);
			g.fillRoundRect(116, 54, hero.hp * 90 / hero.maxHp, 6, 3, 3);
			g.setColor(0xff);
			g.fillRoundRect(116, 66, hero.mind * 90 / hero.maxMind, 6, 3, 3);
			g.setColor(0xffbf01);
			g.fillRoundRect(116, 78, hero.exp * 90 / hero.maxExp, 6, 3, 3);
			g.setColor(0);
			g.drawRoundRect(116, 54, 90, 6, 3, 3);
			g.drawRoundRect(116, 66, 90, 6, 3, 3);
			g.drawRoundRect(116, 78, 90, 6, 3, 3);
			if (party.size() > 1) {
				Actor member = (Actor) party.elementAt(1);
				g.setColor(0xff0000);
				g.fillRoundRect(116, 145, member.hp * 90 / member.maxHp, 6, 3, 3);
				g.setColor(0xff);
				g.fillRoundRect(116, 157, member.mind * 90 / member.maxMind, 6,
						3, 3);
				g.setColor(0xffbf01);
				g.fillRoundRect(116, 169, member.exp * 90 / member.maxExp, 6, 3,
						3);
				g.setColor(0);
				g.drawRoundRect(116, 145, 90, 6, 3, 3);
				g.drawRoundRect(116, 157, 90, 6, 3, 3);
				g.drawRoundRect(116, 169, 90, 6, 3, 3);
			}
			if (party.size() > 2) {
				Actor member = (Actor) party.elementAt(2);
				g.setColor(0xff0000);
				g.fillRoundRect(116, 236, member.hp * 90 / member.maxHp, 6, 3, 3);
				g.setColor(0xff);
				g.fillRoundRect(116, 248, member.mind * 90 / member.maxMind, 6,
						3, 3);
				g.setColor(0xffbf01);
				g.fillRoundRect(116, 260, member.exp * 90 / member.maxExp, 6, 3,
						3);
				g.setColor(0);
				g.drawRoundRect(116, 236, 90, 6, 3, 3);
				g.drawRoundRect(116, 248, 90, 6, 3, 3);
				g.drawRoundRect(116, 260, 90, 6, 3, 3);
			}
			// Gold is right-aligned 6 pixels from the edge by subtracting its measured width.
			drawOutlinedString(g, new StringBuffer().append("").append(gold)
					.toString(), 240 - smallFont.stringWidth(new StringBuffer()
					.append("").append(gold).toString()) - 6, 296, 0xffff00, 0,
					0);
			break;
		}
		case 17:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			drawOutlinedString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f",
					240 - smallFont
							.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f") >> 1,
					150, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u5f00\u542f", 0, 300, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u5173\u95ed",
					240 - smallFont.stringWidth("\u5173\u95ed"), 300, 0xffff00,
					0, 0);
			break;
		case 18: {
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			if (expMultiplier > 1) {
				drawOutlinedString(g, new StringBuffer()
						.append("\u5f53\u524d\u7ecf\u9a8c\u500d\u6570:")
						.append(expMultiplier).toString(), 39, 10, 0xffff00, 0, 0);
			}
			for (int i = 0; i < party.size(); i++) {
				if (i == selectedHero) {
					g.setClip(39 + i * 65, 39, 32, 32);
					g.drawImage(dialogImages[1], 39 + i * 65 - i * 32, 39, 0);
					g.setClip(0, 0, 240, 320);
					// Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each name is centred under
					// its 32-pixel portrait at 55 + i*65.
					drawOutlinedString(g, heroNames[i], 55 + i * 65, 75,
							0xffff00, 0, 17);
				} else {
					g.setClip(39 + i * 65, 39, 32, 32);
					g.drawImage(dialogImages[0], 39 + i * 65 - i * 32, 39, 0);
					g.setClip(0, 0, 240, 320);
					drawOutlinedString(g, heroNames[i], 55 + i * 65, 75, 0xff,
							0, 17);
				}
			}
			drawFrame(g, 27, 96, 186, 208, 0);
			Actor hero = (Actor) party.elementAt(selectedHero);
			drawOutlinedString(g, new StringBuffer().append("\u7b49\u7ea7:")
					.append(hero.level).toString(), 39, 100, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u4f53\u529b:")
					.append(hero.hp).append("/").append(hero.maxHp).toString(),
					39, 120, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u7075\u667a:")
					.append(hero.mind).append("/").append(hero.maxMind)
					.toString(), 39, 140, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u5386\u7ec3:")
					.append(hero.exp).append("/").append(hero.maxExp)
					.toString(), 39, 160, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u8182\u529b:")
					.append(hero.strength).toString(), 39, 180, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u62ab\u7532:")
					.append(hero.armor).toString(), 39, 200, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u672f\u529b:")
					.append(hero.magic).toString(), 39, 220, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u672f\u5fa1:")
					.append(hero.magicDefense).toString(), 39, 240, 0xffff00, 0,
					0);
			drawOutlinedString(g, new StringBuffer().append("\u8fd0\u6570:")
					.append(hero.luck).toString(), 39, 260, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u8eab\u6cd5:")
					.append(hero.agility).toString(), 39, 280, 0xffff00, 0, 0);
			break;
		}
		case 29:
		case 30: {
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			if (state == 29) {
				for (int i = 0; i < party.size(); i++) {
					if (i == selectedHero) {
						g.setClip(39 + i * 65, 39, 32, 32);
						g.drawImage(dialogImages[1], 39 + i * 65 - i * 32, 39, 0);
					} else {
						g.setClip(39 + i * 65, 39, 32, 32);
						g.drawImage(dialogImages[0], 39 + i * 65 - i * 32, 39, 0);
					}
				}
				currentMenu.paint(g);
				// uiImages[1] is a strip of 16-pixel icons. Row i shows icon scroll + i so the
				// icons follow the menu's scrolling, with rows 32 pixels apart.
				for (int i = 0; i < 3; i++) {
					g.setClip(66, 94 + i * 32, 16, 16);
					g.drawImage(uiImages[1], 66 - (currentMenu.scroll + i) * 16,
							94 + i * 32, 0);
				}
				g.setClip(113, 181, 16, 16);
				// The clip at x 113 with the image at x 65 shows the 16 pixels that start at x 48
				// of dialogImages[2].
				g.drawImage(dialogImages[2], 65, 181, 0);
				g.setClip(0, 0, 240, 320);
				drawOutlinedString(g, "\u5378\u4e0b", 0, 300, 0xffff00, 0, 0);
				break;
			}
			drawFrame(g, 26, 38, 50, 30, 0);
			drawFrame(g, 164, 38, 50, 30, 0);
			drawOutlinedString(g, "\u540d\u79f0", 32, 42, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u6570\u91cf", 170, 42, 0xffff00, 0, 0);
			equipMenu.paint(g);
			drawFrame(g, 26, 180, 188, 110, 0);
			drawOutlinedString(g, "\u4eba\u7269\u5c5e\u6027:", 32, 184,
					0xffff00, 0, 0);
			Actor hero = (Actor) party.elementAt(selectedHero);
			drawOutlinedString(g, new StringBuffer().append("\u4f53\u9b44:")
					.append(hero.physique).toString(), 32, 204, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u7cbe\u9b44:")
					.append(hero.spirit).toString(), 32, 224, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u8eab\u6cd5:")
					.append(hero.agility).toString(), 32, 244, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u5409\u8fd0:")
					.append(hero.luck).toString(), 32, 264, 0xffff00, 0, 0);
			if (equipMenu.ids[0] != -1) {
				for (int i = 0; i < equipMenu.count && i <= equipMenu.ids.length; i++) {
					if (equipMenu.cursor == i) {
						drawOutlinedString(g, new StringBuffer().append("")
								.append(itemCounts[equipMenu.ids[equipMenu.scroll + i]])
								.toString(), 200 - smallFont
								.stringWidth(new StringBuffer().append("")
										.append(itemCounts[equipMenu.ids[equipMenu.scroll + i]])
										.toString()), equipMenu.y + 4 + i * 20,
								0xffff00, 0, 0);
					} else {
						drawOutlinedString(g, new StringBuffer().append("")
								.append(itemCounts[equipMenu.ids[equipMenu.scroll + i]])
								.toString(), 200 - smallFont
								.stringWidth(new StringBuffer().append("")
										.append(itemCounts[equipMenu.ids[equipMenu.scroll + i]])
										.toString()), equipMenu.y + 4 + i * 20,
								0xff, 0, 0);
					}
				}
				// stat change if the highlighted item replaced the equipped one
				int physiqueDelta;
				// An entry in currentMenu.ids is the equipped item id plus one, and 0 means
				// nothing is equipped. The delta is the highlighted item's stat minus the equipped
				// item's stat, or the highlighted stat alone when the slot is empty.
				if (currentMenu.ids[currentMenu.selectedIndex] != 0) {
					physiqueDelta = itemStat(equipMenu.ids[equipMenu.selectedIndex], 6)
							- itemStat(currentMenu.ids[currentMenu.selectedIndex] - 1, 6);
				} else {
					physiqueDelta = itemStat(equipMenu.ids[equipMenu.selectedIndex], 6);
				}
				// A gain of 5 against 3 shows "+2" in green and a negative delta shows in red. A
				// zero delta shows nothing. The text is placed right after the current stat by
				// measuring that label.
				if (physiqueDelta > 0) {
					drawOutlinedString(g, new StringBuffer().append("+")
							.append(physiqueDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u4f53\u9b44:")
									.append(hero.physique).toString()), 204,
							0x00ff00, 0, 0);
				} else if (physiqueDelta < 0) {
					drawOutlinedString(g, new StringBuffer().append("")
							.append(physiqueDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u4f53\u9b44:")
									.append(hero.physique).toString()), 204,
							0xff0000, 0, 0);
				}
				int spiritDelta;
				if (currentMenu.ids[currentMenu.selectedIndex] != 0) {
					spiritDelta = itemStat(equipMenu.ids[equipMenu.selectedIndex], 7)
							- itemStat(currentMenu.ids[currentMenu.selectedIndex] - 1, 7);
				} else {
					spiritDelta = itemStat(equipMenu.ids[equipMenu.selectedIndex], 7);
				}
				if (spiritDelta > 0) {
					drawOutlinedString(g, new StringBuffer().append("+")
							.append(spiritDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u7cbe\u9b44:")
									.append(hero.spirit).toString()), 224,
							0x00ff00, 0, 0);
				} else if (spiritDelta < 0) {
					drawOutlinedString(g, new StringBuffer().append("")
							.append(spiritDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u7cbe\u9b44:")
									.append(hero.spirit).toString()), 224,
							0xff0000, 0, 0);
				}
				int agilityDelta;
				if (currentMenu.ids[currentMenu.selectedIndex] != 0) {
					agilityDelta = itemStat(equipMenu.ids[equipMenu.selectedIndex], 8)
							- itemStat(currentMenu.ids[currentMenu.selectedIndex] - 1, 8);
				} else {
					agilityDelta = itemStat(equipMenu.ids[equipMenu.selectedIndex], 8);
				}
				if (agilityDelta > 0) {
					drawOutlinedString(g, new StringBuffer().append("+")
							.append(agilityDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u8eab\u6cd5:")
									.append(hero.agility).toString()), 244,
							0x00ff00, 0, 0);
				} else if (agilityDelta < 0) {
					drawOutlinedString(g, new StringBuffer().append("")
							.append(agilityDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u8eab\u6cd5:")
									.append(hero.agility).toString()), 244,
							0xff0000, 0, 0);
				}
				int luckDelta;
				if (currentMenu.ids[currentMenu.selectedIndex] != 0) {
					luckDelta = itemStat(equipMenu.ids[equipMenu.selectedIndex], 9)
							- itemStat(currentMenu.ids[currentMenu.selectedIndex] - 1, 9);
				} else {
					luckDelta = itemStat(equipMenu.ids[equipMenu.selectedIndex], 9);
				}
				if (luckDelta > 0) {
					drawOutlinedString(g, new StringBuffer().append("+")
							.append(luckDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u5409\u8fd0:")
									.append(hero.luck).toString()), 264,
							0x00ff00, 0, 0);
				} else if (luckDelta < 0) {
					drawOutlinedString(g, new StringBuffer().append("")
							.append(luckDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u5409\u8fd0:")
									.append(hero.luck).toString()), 264,
							0xff0000, 0, 0);
				}
			}
			break;
		}
		case 31:
		case 32:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			drawFrame(g, 26, 38, 50, 30, 0);
			drawFrame(g, 164, 38, 50, 30, 0);
			drawOutlinedString(g, "\u540d\u79f0", 32, 42, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u6570\u91cf", 170, 42, 0xffff00, 0, 0);
			currentMenu.paint(g);
			drawFrame(g, 26, 180, 188, 110, 0);
			drawOutlinedString(g, "\u7269\u54c1\u8bf4\u660e:", 32, 184,
					0xffff00, 0, 0);
			if (textLines != null) {
				for (int i = 0; i < textLines.length; i++)
					drawOutlinedString(g, textLines[i], 32, 204 + i * 20,
							0xffff00, 0, 0);
			}
			if (currentMenu.ids[0] != -1) {
				for (int i = 0; i < currentMenu.count && i <= currentMenu.ids.length; i++) {
					if (currentMenu.cursor == i) {
						drawOutlinedString(g, new StringBuffer().append("")
								.append(itemCounts[currentMenu.ids[currentMenu.scroll + i]])
								.toString(), 200 - smallFont
								.stringWidth(new StringBuffer().append("")
										.append(itemCounts[currentMenu.ids[currentMenu.scroll + i]])
										.toString()), currentMenu.y + 4 + i * 20,
								0xffff00, 0, 0);
					} else {
						drawOutlinedString(g, new StringBuffer().append("")
								.append(itemCounts[currentMenu.ids[currentMenu.scroll + i]])
								.toString(), 200 - smallFont
								.stringWidth(new StringBuffer().append("")
										.append(itemCounts[currentMenu.ids[currentMenu.scroll + i]])
										.toString()), currentMenu.y + 4 + i * 20,
								0xff, 0, 0);
					}
				}
				if (state == 32) {
					drawFrame(g, 26, 60, 188, 120, 0);
					for (int i = 0; i < party.size(); i++) {
						if (selectedHero != i) {
							// When the selected item's column 2 is 8 or 10, every member's row and
							// portrait is drawn highlighted. Otherwise only selectedHero is
							// highlighted. Bars here are 100 pixels at full value.
							if (itemStat(currentMenu.ids[currentMenu.selectedIndex], 2) != 8
									&& itemStat(currentMenu.ids[currentMenu.selectedIndex], 2) != 10) {
								drawFrame(g, 26, 60 + i * 40, 188, 40, 0);
								g.setClip(38, 64 + i * 40, 32, 32);
								g.drawImage(dialogImages[0], 38 - i * 32,
										64 + i * 40, 0);
								g.setClip(0, 0, 240, 320);
							} else {
								drawFrame(g, 26, 60 + i * 40, 188, 40, 1);
								g.setClip(38, 64 + i * 40, 32, 32);
								g.drawImage(dialogImages[1], 38 - i * 32,
										64 + i * 40, 0);
								g.setClip(0, 0, 240, 320);
							}
						} else {
							drawFrame(g, 26, 60 + i * 40, 188, 40, 1);
							g.setClip(38, 64 + i * 40, 32, 32);
							g.drawImage(dialogImages[1], 38 - i * 32, 64 + i * 40,
									0);
							g.setClip(0, 0, 240, 320);
						}
						Actor member = (Actor) party.elementAt(i);
						g.setColor(255, 0, 0);
						g.fillRoundRect(82, 69 + i * 40, member.hp * 100
								/ member.maxHp, 6, 3, 3);
						g.setColor(0, 0, 255);
						g.fillRoundRect(82, 85 + i * 40, member.mind * 100
								/ member.maxMind, 6, 3, 3);
						g.setColor(0);
						g.drawRoundRect(82, 69 + i * 40, 100, 6, 3, 3);
						g.drawRoundRect(82, 85 + i * 40, 100, 6, 3, 3);
					}
				}
			}
			break;
		case 36:
		case 55:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			for (int i = 0; i < party.size(); i++) {
				if (i == selectedHero) {
					g.setClip(39 + i * 65, 39, 32, 32);
					g.drawImage(dialogImages[1], 39 + i * 65 - i * 32, 39, 0);
				} else {
					g.setClip(39 + i * 65, 39, 32, 32);
					g.drawImage(dialogImages[0], 39 + i * 65 - i * 32, 39, 0);
				}
			}
			currentMenu.paint(g);
			drawFrame(g, 26, 200, 188, 90, 0);
			drawOutlinedString(g, "\u6280\u80fd\u8bf4\u660e:", 32, 204,
					0xffff00, 0, 0);
			for (int i = 0; i < textLines.length; i++)
				drawOutlinedString(g, textLines[i], 32, 224 + i * 20, 0xffff00,
						0, 0);
			if (state == 55) {
				drawFrame(g, 26, 70, 188, 120, 0);
				for (int i = 0; i < party.size(); i++) {
					// This uses the same rule as the item target list, with skillTarget as the
					// single highlighted member and rows starting 10 pixels lower.
					if (skillTarget != i) {
						if (itemStat(currentMenu.ids[currentMenu.selectedIndex], 2) != 8
								&& itemStat(currentMenu.ids[currentMenu.selectedIndex], 2) != 10) {
							drawFrame(g, 26, 70 + i * 40, 188, 40, 0);
							g.setClip(38, 74 + i * 40, 32, 32);
							g.drawImage(dialogImages[0], 38 - i * 32, 74 + i * 40,
									0);
							g.setClip(0, 0, 240, 320);
						} else {
							drawFrame(g, 26, 70 + i * 40, 188, 40, 1);
							g.setClip(38, 74 + i * 40, 32, 32);
							g.drawImage(dialogImages[1], 38 - i * 32, 74 + i * 40,
									0);
							g.setClip(0, 0, 240, 320);
						}
					} else {
						drawFrame(g, 26, 70 + i * 40, 188, 40, 1);
						g.setClip(38, 74 + i * 40, 32, 32);
						g.drawImage(dialogImages[1], 38 - i * 32, 74 + i * 40, 0);
						g.setClip(0, 0, 240, 320);
					}
					Actor member = (Actor) party.elementAt(i);
					g.setColor(255, 0, 0);
					g.fillRoundRect(82, 79 + i * 40, member.hp * 100
							/ member.maxHp, 6, 3, 3);
					g.setColor(0, 0, 255);
					g.fillRoundRect(82, 95 + i * 40, member.mind * 100
							/ member.maxMind, 6, 3, 3);
					g.setColor(0);
					g.drawRoundRect(82, 79 + i * 40, 100, 6, 3, 3);
					g.drawRoundRect(82, 95 + i * 40, 100, 6, 3, 3);
				}
			}
			break;
		case 39:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			drawFrame(g, 26, 38, 188, 30, 0);
			drawOutlinedString(g, "\u540d\u79f0", 32, 42, 0xffff00, 0, 0);
			// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so this label and the counts below it
			// end at x 208.
			drawOutlinedString(g, "\u62e5\u6709", 208, 42, 0xffff00, 0, 24);
			drawOutlinedString(g, "\u4ef7\u683c", 120, 44, 0xffff00, 0, 0);
			currentMenu.paint(g);
			drawFrame(g, 26, 180, 188, 110, 0);
			drawOutlinedString(g, "\u7269\u54c1\u8bf4\u660e:", 32, 184,
					0xffff00, 0, 0);
			if (textLines != null) {
				for (int i = 0; i < textLines.length; i++)
					drawOutlinedString(g, textLines[i], 32, 204 + i * 20,
							0xffff00, 0, 0);
			}
			if (currentMenu.ids[0] != -1) {
				for (int i = 0; i < currentMenu.count && i <= currentMenu.ids.length; i++) {
					// outside buy mode the price shown is half the item's value
					int price;
					// Outside buy mode the price is halved by shifting, which rounds down: 125
					// shows as 62.
					if (buyMode <= 0) {
						price = itemStat(currentMenu.ids[currentMenu.scroll + i], 1) >> 1;
					} else {
						price = itemStat(currentMenu.ids[currentMenu.scroll + i], 1);
					}
					if (currentMenu.cursor == i) {
						drawOutlinedString(g, new StringBuffer().append("")
								.append(itemCounts[currentMenu.ids[currentMenu.scroll + i]])
								.toString(), 208, currentMenu.y + 4 + i * 20,
								0xffff00, 0, 24);
						drawOutlinedString(g, new StringBuffer().append("")
								.append(price).toString(),
								120 + smallFont.stringWidth("\u4ef7\u683c"),
								currentMenu.y + 4 + i * 20, 0xffff00, 0, 24);
					} else {
						drawOutlinedString(g, new StringBuffer().append("")
								.append(itemCounts[currentMenu.ids[currentMenu.scroll + i]])
								.toString(), 208, currentMenu.y + 4 + i * 20,
								0xff, 0, 24);
						drawOutlinedString(g, new StringBuffer().append("")
								.append(price).toString(),
								120 + smallFont.stringWidth("\u4ef7\u683c"),
								currentMenu.y + 4 + i * 20, 0xff, 0, 24);
					}
				}
			}
			drawOutlinedString(g, new StringBuffer().append("").append(gold)
					.toString(), 5, 5, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u786e\u5b9a", 15, 292, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u8fd4\u56de",
					240 - smallFont.stringWidth("\u8fd4\u56de") - 10, 292,
					0xffff00, 0, 0);
			break;
		case 41:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(bgImages[2], 62, 20, 0);
			g.setColor(255, 255, 0);
			g.fillRect(65, 22, 100, 6);
			g.drawImage(bgImages[1], 37, 10, 0);
			g.drawImage(bgImages[0], 40, 144, 0);
			// The slot icon is hidden on every tenth paint, which makes it blink. Image index and
			// x both come from the slot number: slot s uses bgImages[s + 3] at 40 + s*32.
			if (expGain % 10 != 0) {
				g.drawImage(bgImages[dialogType[bannerType] + 3],
						40 + dialogType[bannerType] * 32, 144, 0);
			}
			break;
		case 42:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(bgImages[2], 62, 20, 0);
			if (expGain < 400) {
				g.setColor(255, 255, (0));
				// The bar shrinks from 100 pixels at expGain 0 to nothing at 400. At expGain 200
				// it is 50 pixels wide.
				g.fillRect(65, 22, (400 - expGain) / 4, 6);
			}
			g.drawImage(bgImages[1], 37, 10, 0);
			g.drawImage(bgImages[0], 40, 144, 0);
			// The icon shows for the paints where expGain is less than 5 past battleSpeed.
			// monsterCounter1 is an image index, and subtracting 3 recovers the slot position used
			// in state 41.
			if (expGain - battleSpeed < 5 && bannerType != 0) {
				g.drawImage(bgImages[monsterCounter1],
						40 + (monsterCounter1 - 3) * 32, 144, 0);
			}
			break;
		case 43:
			// 15 by 20 tiles of 16 pixels cover the whole 240x320 screen. The column of
			// bgImages[6] is centred on x 120 by anchor 17.
			for (int i = 0; i < 15; i++) {
				for (int j = 0; j < 20; j++)
					g.drawImage(bgImages[5], i * 16, j * 16, 0);
			}
			for (int i = 0; i < 20; i++)
				g.drawImage(bgImages[6], 120, i * 16, 17);
			g.drawImage(bgImages[7], 240 - bgImages[7].getWidth() >> 1,
					320 - bgImages[7].getHeight() >> 1, 0);
			// Pieces appear at progress values above 1, 3, 5, 7 and 9, one more for each two
			// steps. bannerType must index the 29 entries of stageProgress.
			if (stageProgress[bannerType] > 1) {
				g.drawImage(bgImages[0], (240 - bgImages[7].getWidth() >> 1) + 59,
						(320 - bgImages[7].getHeight() >> 1) + 3, 0);
			}
			if (stageProgress[bannerType] > 3) {
				g.drawImage(bgImages[1], (240 - bgImages[7].getWidth() >> 1) + 111,
						(320 - bgImages[7].getHeight() >> 1) + 41, 0);
			}
			if (stageProgress[bannerType] > 5) {
				g.drawImage(bgImages[2], (240 - bgImages[7].getWidth() >> 1) + 92,
						(320 - bgImages[7].getHeight() >> 1) + 103, 0);
			}
			if (stageProgress[bannerType] > 7) {
				g.drawImage(bgImages[3], (240 - bgImages[7].getWidth() >> 1) + 26,
						(320 - bgImages[7].getHeight() >> 1) + 103, 0);
			}
			if (stageProgress[bannerType] > 9) {
				g.drawImage(bgImages[4], (240 - bgImages[7].getWidth() >> 1) + 7,
						(320 - bgImages[7].getHeight() >> 1) + 41, 0);
			}
			break;
		case 44:
			subScreen.paint(g);
			break;
		case 49:
			drawOutlinedString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?",
					240 - smallFont
							.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50?") >> 1,
					150, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u5f00\u542f", 0, 300, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u5173\u95ed",
					240 - smallFont.stringWidth("\u5173\u95ed"), 300, 0xffff00,
					0, 0);
			break;
		case 51: {
			expGain++;
			if (expGain > 240)
				expGain = 0;
			g.drawImage(uiImages[0], 0, 320 - uiImages[0].getHeight() >> 1, 0);
			g.drawImage(uiImages[1], -expGain, 0, 0);
			g.drawImage(uiImages[2], expGain - 240,
					320 - uiImages[2].getHeight(), 0);
			for (int i = 0; i < particles.length; i++) {
				switch (particles[i][6]) {
				case 0:
					g.setClip(particles[i][0], particles[i][1], 21, 18);
					g.drawImage(uiImages[8], particles[i][0]
							- (particles[i][4] >> 1) * 21, particles[i][1], 0);
					break;
				case 1:
					g.setClip(particles[i][0], particles[i][1], 14, 12);
					g.drawImage(uiImages[9], particles[i][0]
							- (particles[i][4] >> 1) * 14, particles[i][1], 0);
					break;
				default:
					break;
				}
			}
			g.setClip(0, 0, 240, 320);
			textScroll++;
			int firstLine = (textScroll - 220) / 20;
			if (textScroll < 240)
				firstLine = 0;
			for (int line = firstLine; line < firstLine + 12; line++) {
				if (line < textLines.length) {
					for (int ch = 0; ch < textLines[line].length(); ch++) {
						drawOutlinedString(g, new StringBuffer().append("")
								.append(textLines[line].charAt(ch)).toString(),
								-line * 20 + textScroll, ch * 20 + 50, 0xffff00,
								0, 0);
					}
				}
			}
			break;
		}
		case 52:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			drawFrame(g, 10, 48, 100, 34, 0);
			drawFrame(g, 10, 70, 100, 200, 0);
			drawFrame(g, 130, 48, 100, 34, 0);
			drawFrame(g, 130, 70, 100, 200, 0);
			drawOutlinedString(g, "\u4e3b\u7ebf\u4efb\u52a1:", 16, 52,
					0xffff00, 0, 0);
			drawOutlinedString(g, "\u652f\u7ebf\u4efb\u52a1:", 136, 52,
					0xffff00, 0, 0);
			for (int i = 0; i < textLines.length; i++)
				drawOutlinedString(g, textLines[i], 20, 84 + i * 20, 0xffff00,
						0, 0);
			drawOutlinedString(g, "\u6ca1\u6709\u4efb\u52a1", 140, 84,
					0xffff00, 0, 0);
			break;
		case 53:
		case 54:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			for (int i = 0; i < 3; i++) {
				// selectedHero is 1-based in these states, and 0 highlights all three portraits.
				// The loop always draws three portraits whatever the party size.
				if (i != selectedHero - 1 && selectedHero != 0) {
					g.setClip(15 + i * 89, 14, 32, 32);
					g.drawImage(dialogImages[0], 15 + i * 89 - i * 32, 14, 0);
					g.setClip(0, 0, 240, 320);
				} else {
					g.setClip(15 + i * 89, 14, 32, 32);
					g.drawImage(dialogImages[1], 15 + i * 89 - i * 32, 14, 0);
					g.setClip(0, 0, 240, 320);
				}
			}
			currentMenu.paint(g);
			drawFrame(g, 122, 50, 103, 150, 0);
			for (int i = 0; i < textLines.length; i++)
				drawOutlinedString(g, textLines[i], 128, 60 + i * 20, 0xffff00,
						0, 0);
			drawFrame(g, 26, 210, 188, 90, 0);
			// Stat columns 6 to 9 are the ones compared against physique, spirit, agility and luck
			// on the equip screen.
			drawOutlinedString(g, new StringBuffer().append("\u4f53\u9b44:")
					.append(itemStat(equipmentItem(currentMenu.selectedIndex, 5), 6))
					.toString(), 32, 215, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u7cbe\u9b44:")
					.append(itemStat(equipmentItem(currentMenu.selectedIndex, 5), 7))
					.toString(), 32, 235, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u8eab\u6cd5:")
					.append(itemStat(equipmentItem(currentMenu.selectedIndex, 5), 8))
					.toString(), 32, 255, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u5409\u8fd0:")
					.append(itemStat(equipmentItem(currentMenu.selectedIndex, 5), 9))
					.toString(), 32, 275, 0xffff00, 0, 0);
			if (state == 54) {
				if (dialogLines.length == 1)
					drawBorder(g, 10, 135, 220, 50);
				else
					drawBorder(g, 10, (320 - dialogLines.length * 20 >> 1) - 5,
							220, dialogLines.length * 20 + 10);
				for (int i = 0; i < dialogLines.length; i++)
					drawOutlinedString(g, dialogLines[i], 20,
							(320 - dialogLines.length * 20 >> 1) + i * 20 + 2,
							0xffff00, 0, 0);
			}
			break;
		case 1000001:
			drawBorder(g, 0, 0, 240, 320);
			// The frame grows with the number of options. Rows are the font height plus 3 apart,
			// and the chosen row is drawn again in yellow over its blue copy.
			drawFrame(g, 26, 15, 188, 30 + purchaseOptions.length
					* smallFont.getHeight(), 0);
			for (int i = 0; i < purchaseOptions.length; i++)
				drawOutlinedString(g, purchaseOptions[i],
						240 - smallFont.stringWidth(purchaseOptions[i]) >> 1,
						26 + i * (smallFont.getHeight() + 3), 0xff, 0, 0);
			drawOutlinedString(g, purchaseOptions[purchaseIndex],
					240 - smallFont.stringWidth(purchaseOptions[purchaseIndex]) >> 1,
					26 + purchaseIndex * (smallFont.getHeight() + 3), 0xffff00,
					0, 0);
			drawFrame(g, 26, 130, 188, 175, 0);
			drawOutlinedString(g, "\u8bf4\u660e:", 37, 135, 0xffff00, 0, 0);
			// The description is wrapped again on every paint and stored in dialogLines. Any state
			// that later draws dialogLines will show this text until something else replaces it.
			dialogLines = wrapText(purchaseDescriptions[purchaseIndex], 175, 0);
			for (int i = 0; i < dialogLines.length; i++)
				drawOutlinedString(g, dialogLines[i], 39, 155 + i * 20,
						0xffff00, 0, 0);
			g.drawString("\u8d2d\u4e70", 20, 320 - smallFont.getHeight() - 5, 0);
			g.drawString("\u8fd4\u56de",
					240 - smallFont.stringWidth("\u8fd4\u56de") - 20,
					320 - smallFont.getHeight() - 5, 0);
			break;
		case 1000004: {
			drawBorder(g, 0, 0, 240, 320);
			drawFrame(g, 22, 76, 196, 40, 0);
			Actor[] heroes = new Actor[party.size()];
			for (int i = 0; i < party.size(); i++) {
				g.setClip(39 + i * 65, 19, 32, 32);
				g.drawImage(dialogImages[1], 39 + i * 65 - i * 32, 19, 0);
				g.setClip(0, 0, 240, 320);
				drawOutlinedString(g, heroNames[i], 55 + i * 65, 55, 0xff, 0, 17);
				heroes[i] = (Actor) party.elementAt(i);
				drawOutlinedString(g, new StringBuffer().append("\u7b49\u7ea7:")
						.append(heroes[i].level).toString(), 35 + i * 60, 90,
						0xffff00, 0, 0);
			}
			drawFrame(g, 21, 120, 198, 175, 0);
			drawOutlinedString(g, "\u8bf4\u660e:", 37, 125, 0xffff00, 0, 0);
			// Upgrade text is wrapped into the same shared dialogLines on every paint, 175 pixels
			// wide.
			dialogLines = wrapText(upgradeText, 175, 0);
			for (int i = 0; i < dialogLines.length; i++)
				drawOutlinedString(g, dialogLines[i], 39, 155 + i * 20 - 10,
						0xffff00, 0, 0);
			g.drawString("\u8d2d\u4e70", 20, 320 - smallFont.getHeight() - 5, 0);
			g.drawString("\u8fd4\u56de",
					240 - smallFont.stringWidth("\u8fd4\u56de") - 20,
					320 - smallFont.getHeight() - 5, 0);
			break;
		}
		default:
			break;
		}
	}

}
