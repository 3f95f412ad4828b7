import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	public static final Font smallFont;

	public static byte[] itemTable;

	public static byte[] armorData;

	public static byte[] monsterTable;

	public static byte[] commandData;

	public static Random random = new Random();

	public static Image[] borderImages;

	public static Image[] borderImagesDark;

	public static Image[] borderImagesLight;

	public Vector actors = new Vector(20);

	public Vector party = new Vector(3);

	public int[] collected = new int[50];

	public int[] attributes = new int[29];

	public int[] orderCounters;

	public boolean playerTurn;

	public int[] buffValues;

	public String[] buffNames;

	public int[][] mapData;

	public Image backdrop;

	public static PackedResources pakArchive = new PackedResources("/ma.pak");

	public boolean[] flags = {false, false, false};

	public String appId = "YOUR_APP_ID";

	public String productCode = "YOUR_PRODUCT_CODE";

	public SmsSender smsSender;

	public Tileset tileset;

	public byte[] mapBytes;
	public int mapColumns;
	public int mapRows;
	public int tileWidth;
	public int tileHeight;
	// read offset into mapBytes
	public int agility;

	public int cameraY;

	public int cameraX2;

	public int gold;

	public int dropCount;

	public String dialogText;

	public int loadCounter;

	public Sprite heroSprite;

	public int state;

	public String battleText;

	public String currentMap;

	public String nextMap;

	public boolean cutscene;

	public static int[] itemCounts;

	public static String decodeChars(byte[] input, int offset, int length) {
		// At most one char comes from each input byte, so out never exceeds length and the doubled
		// buffer leaves room for the offset of 1 used at the end.
		char[] output = new char[2 * length];

		int in = 0;

		int out = 0;
		while (in < length) {
			try {
				char c_for_decode;
				// A lead byte 1110xxxx starts a three-byte char keeping its low 4 bits, and
				// 110xxxxx starts a two-byte char keeping 5 bits. Each continuation byte adds 6
				// bits, and bytes below 128 map straight through. Example: C3 A9 gives (3 << 6) +
				// 0x29 = 0xE9.
				if ((input[in + offset] & 128) != 0) {
					if ((input[in + offset] & 32) != 0) {
						c_for_decode = (char) ((((char) ((input[in + offset] & 15) << 12)) + ((char) ((input[in + offset + 1] & 63) << 6))) + (input[in + 2 + offset] & 63));
						in += 3;
					} else {
						c_for_decode = (char) ((char) ((input[in + offset] & 31) << 6) + (input[in + offset + 1] & 63));
						in += 2;
					}
				} else {
					c_for_decode = (char) input[in + offset];
					++in;
				}

				output[out++] = c_for_decode;
			} catch (Exception ex) {

			}
		}

		// the first decoded character is skipped
		return new String(output, 1, out);
	}

	public static int getStatValue(int index, int value) {
		// Rows are ten big-endian 16-bit values after a two-byte header. The high byte keeps its
		// sign, so results range -32768..32767. Example: index 1, value 3 reads bytes 28 and 29.
		return ((255 & armorData[index * 10 * 2 + value * 2 + 2 + 1])) | (armorData[index * 10 * 2 + value * 2 + 2] << 8);
	}

	public static int getItemValue(int index, int value) {

		// Same layout with eight values per row.
		return ((255 & itemTable[index * 8 * 2 + 2 * value + 2 + 1])) | (itemTable[index * 8 * 2 + 2 * value + 2] << 8);
	}

	public static int getMonsterValue(int index, int value) {

		// Same layout with twenty-three values per row.
		return ((255 & monsterTable[index * 23 * 2 + 2 * value + 2 + 1])) | (monsterTable[index * 23 * 2 + 2 * value + 2] << 8);
	}

	public static int getSkillValue(int value, int index) {

		// Six values per row; here the first argument picks the row and the second the column.
		return ((255 & commandData[value * 6 * 2 + 2 * index + 2 + 1])) | (commandData[value * 6 * 2 + 2 * index + 2] << 8);
	}

	/**
	 * Fields end with '|' and alternate key, value, so field n goes to slot n / 2. Text after the
	 * last '|' is dropped, and the arrays must hold every pair since count is not checked.
	 */
	private void parsePipeList(String name, int count, String[] keys, String[] values) {

		String entry = null;

		if (pakArchive != null) {
			entry = pakArchive.getStringByName(name);
		}

		int keyOrValue = 0;
		int fieldStart = 0;

		for (int i = 0; i < entry.length(); i++) {

			if (entry.charAt(i) == '|') {

				if (keyOrValue % 2 == 0) {
					keys[keyOrValue / 2] = new String(entry.substring(fieldStart, i));
				} else {
					values[keyOrValue / 2] = new String(entry.substring(fieldStart, i));
				}
				keyOrValue++;

				fieldStart = i + 1;
			}
		}
	}

	public void loadMap(String mapFile, String spriteSet) {

		agility = 0;
		loadCounter = 0;

		mapBytes = pakArchive.getEntryBytes(mapFile);
		// The header is four signed bytes, so sizes above 127 read as negative.
		mapColumns = readByte();
		mapRows = readByte();
		tileWidth = readByte();
		tileHeight = readByte();
		// skip the two-byte-per-cell tile layers
		agility += mapColumns * mapRows * 2;
		int entryCount = readByte();
		buffValues = new int[entryCount];
		buffNames = new String[entryCount];

		// Each entry is a big-endian code, a length byte and that many name bytes.
		for (int i = 0; i < entryCount; ++i) {
			int byteHigh = readByte();
			int byteLow = readByte();
			buffValues[i] = (byteHigh << 8) | (byteLow & 255);
			int nameLength = readByte();
			String event = new String(mapBytes, agility, nameLength);
			agility += nameLength;
			buffNames[i] = event;
			event = null;
			System.gc();
		}

		Image image = loadImage(new StringBuffer().append("/map").append(spriteSet).toString());
		heroSprite = new Sprite(image, tileWidth, tileHeight);
	}

	public int getTileAbs(int tileX, int tileY, int layer) {

		// Cells hold two interleaved layer bytes after the 4-byte header. Example: 20 columns,
		// tile (3,2), layer 1 reads byte 4 + 2*43 + 1 = 91.
		return Math.abs(mapBytes[4 + 2 * (tileY * mapColumns + tileX) + layer]);
	}

	public int getTileRaw(int tileX, int tileY, int layer) {
		// Keeps the sign that getTileAbs strips.
		return mapBytes[(tileY * this.mapColumns + tileX) * 2 + layer + 4];
	}

	public int indexOfTileCode(int pixelX, int pixelY) {
		// Row-major cell index. With 16x16 tiles and 20 columns, pixel (40,35) is cell 2 + 2*20 =
		// 42. The method returns the entry position whose code equals it, or -1.
		int i = pixelX / this.tileWidth + pixelY / this.tileHeight * this.mapColumns;

		for (int j = 0; j < this.buffValues.length; ++j) {
			if (i == this.buffValues[j]) {
				return j;
			}
		}

		return -1;
	}

	public int readByte() {
		// The byte is returned sign-extended.
		byte result = mapBytes[agility];
		agility += 1;
		return result;
	}

	public boolean hasSave() {
		boolean flag = false;

		try {
			// Opening with create set makes an empty store if none exists. Any failure reports no
			// save.
			RecordStore rms = RecordStore.openRecordStore("S1", true);

			if (rms.getNumRecords() > 0) {
				flag = true;
			} else {
				flag = false;
			}

			rms.closeRecordStore();

		} catch (Exception e) {
		}

		return flag;
	}

	public void saveGame() {
		try {
			RecordStore rms = RecordStore.openRecordStore("S1", true);
			rms.closeRecordStore();

			// Deleting the store makes the new record take id 1, which loadGame reads with
			// getRecord(1). The store is opened and closed first because deleteRecordStore throws
			// when the store does not exist or is still open.
			RecordStore.deleteRecordStore("S1");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Fields are written in a fixed order that loadGame reads back one for one. Adding,
			// removing or reordering a field must be mirrored there, and resizing collected,
			// attributes, itemCounts or the Actor arrays changes the record layout.
			Actor leader = (Actor) actors.elementAt(0);
			dos.writeInt(leader.mapX);
			dos.writeInt(leader.mapY);
			dos.writeInt(cameraY);
			dos.writeInt(cameraX2);

			for (int i = 0; i < collected.length; ++i) {
				dos.writeInt(collected[i]);
			}
			for (int i = 0; i < attributes.length; ++i) {
				dos.writeInt(attributes[i]);
			}

			// Each string is stored as an int length followed by two-byte chars.
			dos.writeInt(battleText.length());

			for (int i = 0; i < battleText.length(); ++i) {
				dos.writeChar(battleText.charAt(i));
			}

			dos.writeInt(currentMap.length());

			for (int i = 0; i < currentMap.length(); ++i) {
				dos.writeChar(currentMap.charAt(i));
			}

			dos.writeInt(dialogText.length());

			for (int i = 0; i < dialogText.length(); ++i) {
				dos.writeChar(dialogText.charAt(i));
			}

			dos.writeInt(gold);

			for (int i = 0; i < itemCounts.length; ++i) {
				dos.writeInt(itemCounts[i]);
			}

			int size = party.size();

			dos.writeInt(size);
			for (int i = 0; i < size; i++) {
				Actor actor = (Actor) party.elementAt(i);
				dos.writeInt(actor.id);
				dos.writeInt(actor.level);
				dos.writeInt(actor.exp);
				dos.writeInt(actor.hp);
				dos.writeInt(actor.maxHp);
				dos.writeInt(actor.mp);
				dos.writeInt(actor.maxMp);
				dos.writeInt(actor.attack);
				dos.writeInt(actor.defense);
				dos.writeInt(actor.magic);
				dos.writeInt(actor.magicDefense);
				dos.writeInt(actor.speed);
				dos.writeInt(actor.luck);
				dos.writeInt(actor.hitRate);
				dos.writeInt(actor.evasion);
				dos.writeInt(actor.critical);
				dos.writeInt(actor.weaponId);
				dos.writeInt(actor.armorId);

				for (int j = 0; j < actor.equipment.length; ++j) {
					dos.writeInt(actor.equipment[j]);
				}
				for (int j = 0; j < actor.skills.length; ++j) {
					dos.writeInt(actor.skills[j]);
				}
			}
			rms = RecordStore.openRecordStore("S1", true);
			byte[] bytes = baos.toByteArray();

			rms.addRecord(bytes, 0, bytes.length);
			rms.closeRecordStore();
			baos.close();
			dos.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void loadGame() {
		try {
			RecordStore rms = RecordStore.openRecordStore("S1", true);
			if (rms.getNumRecords() > 0) {
				byte[] rmd = rms.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(rmd);
				DataInputStream dis = new DataInputStream(bais);
				dropCount = 0;
				mapData = new int[10][2];
				actors.removeAllElements();
				actors.addElement(new Actor(0, 0));
				party.removeAllElements();
				Actor leader = (Actor) actors.elementAt(0);
				leader.mapX = dis.readInt();
				leader.mapY = dis.readInt();
				cameraY = dis.readInt();
				cameraX2 = dis.readInt();
				for (int i = 0; i < collected.length; ++i) {
					collected[i] = dis.readInt();
				}
				for (int i = 0; i < attributes.length; ++i) {
					attributes[i] = dis.readInt();
				}
				int length = dis.readInt();
				String temp = ""; for (int i = 0; i < length; ++i) {
					temp = new StringBuffer().append(temp).append(dis.readChar()).toString();
				}
				battleText = temp;
				// The first saved string is also the archive path, so the archive is reopened
				// before the map script is read from it.
				pakArchive = new PackedResources(temp);
				length = dis.readInt();
				temp = "";
				for (int i = 0; i < length; ++i) {
					temp = new StringBuffer().append(temp).append(dis.readChar()).toString();
				}
				currentMap = temp;
				nextMap = temp;
				length = dis.readInt();
				dialogText = "";
				for (int i = 0; i < length; ++i) {
					dialogText = new StringBuffer().append(dialogText).append(dis.readChar()).toString();
				}
				gold = dis.readInt();
				for (int i = 0; i < itemCounts.length; ++i) {
					itemCounts[i] = dis.readInt();
				}

				int partyLength = dis.readInt();
				for (int i = 0; i < partyLength; i++) {
					int ID = dis.readInt();
					// The second Actor argument is the slot index, 0 for the first member read.
					party.addElement(new Actor(ID, party.size()));
					Actor actor = (Actor) party.elementAt(i);
					actor.level = dis.readInt();
					actor.exp = dis.readInt();
					actor.hp = dis.readInt();
					actor.maxHp = dis.readInt();
					actor.mp = dis.readInt();
					actor.maxMp = dis.readInt();
					actor.attack = dis.readInt();
					actor.defense = dis.readInt();
					actor.magic = dis.readInt();
					actor.magicDefense = dis.readInt();
					actor.speed = dis.readInt();
					actor.luck = dis.readInt();
					actor.hitRate = dis.readInt();
					actor.evasion = dis.readInt();
					actor.critical = dis.readInt();
					actor.weaponId = dis.readInt();
					actor.armorId = dis.readInt();

					for (int j = 0; j < actor.equipment.length; ++j) {
						actor.equipment[j] = dis.readInt();
					}
					for (int j = 0; j < actor.skills.length; ++j) {
						actor.skills[j] = dis.readInt();
					}
				}
				loadScript(bytesToString(pakArchive.getEntryBytes(currentMap)));

				cutscene = true;
				// Both names are set again after loadScript so they end as the saved map name.
				currentMap = temp;
				nextMap = temp;
				state = 1;
				dis.close();
				rmd = null;
				bais = null;
				rms.closeRecordStore();
				rms = null;
				System.gc();
			} else {
				rms.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// draws `chance` distinct numbers in 1..100 and reports whether one more roll hits any of them
	public boolean rollChance(int chance) {
		// chance must lie in 0..100. The result is true with probability chance/100, so 30 gives
		// 30%.
		int[] chance_array = new int[chance];
		int percent = 0;
		int chance_percent = 0;
		int extent = 0;

		while (extent < chance) {
			while (true) {
				// Draws repeat until one differs from all earlier entries. With chance above 100
				// no new value exists and this never ends.
				chance_array[extent] = Math.abs(random.nextInt()) % 100 + 1;

				for (int i = 0; i < extent; i++) {
					// percent counts earlier entries that differ, so it equals extent only when
					// the new draw is unique.
					if (chance_array[extent] != chance_array[i]) {
						percent++;
					}
				}

				if (percent == extent) {
					percent = 0;
					extent++;
					break;
				}
				percent = 0;
			}
		}

		int result = Math.abs(random.nextInt()) % 100 + 1;
		for (int i = 0; i < chance; i++) {
			if (result == chance_array[i]) {
				return true;
			}
		}
		return false;
	}

	public static void drawFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, int type) {
		int i = 0;
		int j = 0;

		switch (type) {
			case 0:
				// Pieces are 12 pixels. Interior and edges start 4 pixels in, and the clip cuts
				// whatever overhangs the frame. Slots 0-3 are corners, 4-7 the top, bottom, left
				// and right edges, and 8 the fill. Corners are drawn last to cover edge ends.
				// Types other than 0 and 1 draw nothing.
				g.setClip(x, y, frameWidth, frameHeight);
				i = frameWidth / 12;
				j = frameHeight / 12;

				int k;
				for (k = 0; k < j; ++k) {
					for (int l = 0; l < i; ++l) {
						g.drawImage(borderImagesDark[8], x + l * 12 + 4, y + k * 12 + 4, 0);
					}
				}

				for (k = 0; k < i; ++k) {
					g.drawImage(borderImagesDark[4], x + 4 + k * 12, y, 0);
					g.drawImage(borderImagesDark[5], x + 4 + k * 12, y + frameHeight - 12, 0);
				}

				for (k = 0; k < j; ++k) {
					g.drawImage(borderImagesDark[6], x, y + 4 + k * 12, 0);
					g.drawImage(borderImagesDark[7], x + frameWidth - 12, y + 4 + k * 12, 0);
				}

				g.drawImage(borderImagesDark[0], x, y, 0);
				g.drawImage(borderImagesDark[3], x + frameWidth - 12, y + frameHeight - 12, 0);
				g.drawImage(borderImagesDark[2], x, y + frameHeight - 12, 0);
				g.drawImage(borderImagesDark[1], x + frameWidth - 12, y, 0);
				// This sets a full 240x320 clip, not the caller's previous clip.
				g.setClip(0, 0, 240, 320);
				break;

			case 1:
				g.setClip(x, y, frameWidth, frameHeight);
				i = frameWidth / 12;
				j = frameHeight / 12;

				for (k = 0; k < j; ++k) {
					for (int l = 0; l < i; ++l) {
						g.drawImage(borderImagesLight[8], x + l * 12 + 4, y + k * 12 + 4, 0);
					}
				}

				for (k = 0; k < i; ++k) {
					g.drawImage(borderImagesLight[4], x + 4 + k * 12, y, 0);
					g.drawImage(borderImagesLight[5], x + 4 + k * 12, y + frameHeight - 12, 0);
				}

				for (k = 0; k < j; ++k) {
					g.drawImage(borderImagesLight[6], x, y + 4 + k * 12, 0);
					g.drawImage(borderImagesLight[7], x + frameWidth - 12, y + 4 + k * 12, 0);
				}

				g.drawImage(borderImagesLight[0], x, y, 0);
				g.drawImage(borderImagesLight[3], x + frameWidth - 12, y + frameHeight - 12, 0);
				g.drawImage(borderImagesLight[2], x, y + frameHeight - 12, 0);
				g.drawImage(borderImagesLight[1], x + frameWidth - 12, y, 0);
				g.setClip(0, 0, 240, 320);
				break;

			default:
			break;
		}
	}

	public static void drawBorder(Graphics g, int xPosition, int yPosition, int width, int height) {
		g.setClip(xPosition, yPosition, width, height);
		// Same scheme as drawFrame with 32-pixel pieces.
		int columns = width / 32;
		int rows = height / 32;

		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				g.drawImage(borderImages[6], xPosition + column * 32 + 4, yPosition + row * 32 + 4, 0);
			}
		}

		for (int column = 0; column < columns; column++) {
			g.drawImage(borderImages[3], (xPosition + 4) + column * 32, yPosition, 0);

			g.drawImage(borderImages[4], xPosition + 4 + column * 32, yPosition + height - 32, 0);
		}

		for (int row = 0; row < rows; row++) {
			g.drawImage(borderImages[6], xPosition, (yPosition + 4) + row * 32, 0);

			g.drawImage(borderImages[5], (xPosition + width) - 32, (yPosition + 4) + row * 32, 0);
		}

		g.drawImage(borderImages[3], xPosition, yPosition, 0);

		g.drawImage(borderImages[2], (xPosition + width) - 32, (yPosition + height) - 32, 0);

		g.drawImage(borderImages[1], xPosition, (yPosition + height) - 32, 0);

		g.drawImage(borderImages[0], (xPosition + width) - 32, yPosition, 0);

		g.setClip(0, 0, 240, 320);
	}

	public static Image[] splitImage(Image sourceImage, int cellWidth, int cellHeight) {

		// Cells are cut row-major, and partial cells at the right and bottom are dropped. A 96x64
		// image with 32x32 cells yields 6 cells, with column 2, row 1 at index 5.
		int extent = sourceImage.getWidth() / cellWidth;
		int extent_2 = sourceImage.getHeight() / cellHeight;

		Image[] cellImages = new Image[extent * extent_2];

		for (int extent_3 = 0; extent_3 < extent_2; extent_3++) {

			for (int size = 0; size < extent; size++) {

				cellImages[extent_3 * extent + size] = Image.createImage(cellWidth, cellHeight);
				cellImages[extent_3 * extent + size].getGraphics().drawImage(sourceImage,
						-size * cellWidth, -extent_3 * cellHeight, 0);

			}

		}

		return cellImages;
	}

	public static void drawOutlinedString(Graphics g, String text, int x, int y, int mainColor, int bgColor, int anchor) {
		// Background copies at four one-pixel offsets form the outline. The main color must be
		// drawn last to sit on top.
		g.setColor(bgColor);
		g.drawString(text, x - 1, y, anchor); // ouest
		g.drawString(text, x, y - 1, anchor); // nord
		g.drawString(text, x + 1, y, anchor); // est
		g.drawString(text, x, y + 1, anchor); // sud
		g.setColor(mainColor);
		g.drawString(text, x, y, anchor); // centre
	}

	// splits text into lines no wider than limit; mode 1 counts every character as 20 pixels wide
	public static String[] wrapText(String text, int limit, int lineCount) {
		int num = 0;
		int limit_ = 0;
		int counter = 0;
		int A0_HEIGHT = 0;

		Vector lines = new Vector(90);

		for (int l = 0; l < text.length(); l++) {
			if (lineCount == 1) {
				counter += 20;
			} else {
				counter += smallFont.charWidth(text.charAt(l));
			}

			// The overflowing character starts the next line; a newline belongs to neither line.
			if (counter > limit || text.charAt(l) == '\n') {
				limit_ = l;
				lines.addElement(new String(text.substring(num, limit_)));

				num = l;

				if (text.charAt(l) == '\n') {
					++num;
				}

				++A0_HEIGHT;

				if (text.charAt(l) == '\n') {
					counter = 0;
				} else {
					counter = smallFont.charWidth(text.charAt(l));
				}
			}
		}

		// The tail after the last break becomes the final line. Text without breaks comes back as
		// one line, empty text as an empty array, and a trailing newline as an empty last line.
		if (limit_ < text.length()) {

			if (text.charAt(limit_) == '\n') {
				++limit_;
			}

			lines.addElement(new String(text.substring(limit_, text.length())));
		}

		String[] answ = new String[lines.size()];

		for (int i = 0; i < lines.size(); i++) {
			answ[i] = (String) lines.elementAt(i);
		}

		return answ;
	}

   static {
		// wrapText uses this font for per-character widths.
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
}
