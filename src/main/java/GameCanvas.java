/*
 * Runs a menu-driven game on a Nokia full-screen canvas, from splash and menus through mission
 * loading into three kinds of play: a scrolling city stage, a one-on-one fight and a
 * target-shooting round. A thread loop in run times frames of about 90 ms, counts whole seconds
 * into elapsed and asks for repaints. updateScreen advances the current screen by one step each
 * time it runs; run calls it in arena mode and paint calls it in every other mode. Key presses go
 * into a small queue that pollKey reads, while screen 11 reads the held key directly. Texts come
 * from one indexed resource, images are loaded into a shared cache on demand, and progress, the
 * sound setting and the resume point are saved as numbered text records.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * One canvas runs the whole game as a static state machine. screen picks the menu, loading or play
 * screen, and mode picks which of drawArena (1), drawFight (2) or drawShooting (3) handles screens
 * 9 to 12. All state is static, so only one instance is expected; instance is kept so static code
 * can register it as the player listener.
 */
public final class GameCanvas extends FullCanvas implements Runnable,
		PlayerListener {

	/**
	 * Name of the record store that holds the save records.
	 */
	static final String STORE_ID = "MafiaE";
	static Mafia app;
	/**
	 * Set by the constructor; loadSong registers it as the listener of each new player.
	 */
	static GameCanvas instance;
	/**
	 * Current screen number. updateScreen switches on it, and -1 stops the loop in run.
	 */
	static byte screen;
	/**
	 * Screen that was active before the last setState, used by goBack.
	 */
	static byte prevScreen;
	/**
	 * 0 outside play. Loading step 4 of screen 9 sets 1, 2 or 3 from the mission, and it goes back
	 * to 0 when a mission ends or is abandoned.
	 */
	static byte mode;
	static Random random = null;
	static RecordStore store = null;
	static boolean options[];
	static byte progress[];
	static byte completedCount;
	/**
	 * Held key on screen 11, or the last value taken by pollKey; -10000 means no key.
	 */
	static int key;
	/**
	 * Queue of up to four key codes; keyCount is the index of the newest entry and -1 when the
	 * queue is empty.
	 */
	static int keyBuffer[];
	static int keyCount;
	static int textCount;
	/**
	 * Byte position of each text inside texts.bin, already shifted past the header.
	 */
	static int textOffsets[];
	/**
	 * Lines of the current screen's text; every setState drops them.
	 */
	static Vector lines;
	/**
	 * Lines of text 9, loaded once at the first mission load and kept for result banners, pause
	 * items, hints and the time label.
	 */
	static Vector hudTexts = null;
	/**
	 * Pixel width of each strip-4 glyph, indexed by glyphIndex.
	 */
	static byte widths4[] = {6, 5, 6, 5, 5, 4, 6, 5, 4, 5, 6, 4, 6, 5, 5, 7, 5,
		7, 5, 6, 6, 5, 6, 6, 6, 6, 6, 5, 5, 4, 4, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6,
		6, 6, 5, 5, 5, 5, 5, 6};
	/**
	 * Pixel width of each strip-3 glyph, indexed by glyphIndex; glyphOffset adds these up to find
	 * where a glyph starts in the strip.
	 */
	static byte widths3[] = {9, 8, 9, 9, 9, 8, 9, 10, 7, 8, 9, 8, 12, 10, 10,
		9, 8, 9, 9, 7, 9, 9, 9, 13, 10, 9, 7, 7, 7, 5, 5, 5, 5, 7, 8, 7, 8, 7,
		7, 8, 7, 7, 8, 5, 7, 7, 7, 5, 8};
	/**
	 * Image cache indexed by the number n in the resource name im<n>.png.
	 */
	static Image images[];
	/**
	 * World position shown at the centre of the screen; toScreen subtracts it.
	 */
	static Point camera;
	static Point lastCamera;
	/**
	 * Switches between 0 and 1 on each loop of run and is used to blink HUD parts.
	 */
	static byte frame = 0;
	/**
	 * run asks for a repaint on each loop while this is true.
	 */
	static boolean dirty = true;
	static Player player;
	/**
	 * Number of the loaded song, or -1 before any song is loaded.
	 */
	static byte music = -1;
	/**
	 * Set when a screen's look has changed. Each screen draws only while paint and redraw are both
	 * true, and then clears it.
	 */
	static boolean redraw = true;
	/**
	 * Steps since the last setState. updateScreen counts it up to 10, and screens use the low
	 * values as a script of loading steps.
	 */
	static int stageTick = 0;
	/**
	 * Highlighted entry or page of the current screen; setState resets it to 0.
	 */
	static byte cursor = 0;
	/**
	 * 1 when playing through the story and 0 when replaying a mission from screen 5. It decides
	 * whether a won mission leads to screen 13 or back to screen 5.
	 */
	static byte choice;
	/**
	 * Character to resume with, or -1 when there is no game to continue; saved in record 8.
	 */
	static byte savedCharacter;
	/**
	 * Mission that a continued game starts from; saved in record 9.
	 */
	static byte startMission;
	static byte chosenCharacter;
	/**
	 * Mission being played, 1 to 6; it chooses the mode and what each mode loads.
	 */
	static byte mission;
	static String hint = "";
	/**
	 * Counts down about once per second on screen 10 before a fight or shooting round starts.
	 */
	static byte countdown;
	/**
	 * Whole seconds spent on screen 11, counted in run.
	 */
	static int elapsed;
	/**
	 * 36 entries, one per 10 degrees, read from cos.txt and sin.txt.
	 */
	static Offset cosTable[];
	static Offset sinTable[];
	static String prompt;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Width of the black side borders that drawBorders paints; set by initLayout.
	 */
	static int offsetX;
	static int offsetY;
	/**
	 * Milliseconds gathered towards the next second. It is reset to 0 at each second, and the
	 * countdowns on screen 10 watch for that 0.
	 */
	static int timer = 0;
	static int timerTicks = 0;
	/**
	 * 1 while sound 9 or 10 is playing; playerUpdate clears it.
	 */
	static byte musicBusy = 0;
	/**
	 * Filled width of the loading bar. loadStep is added for each drawn step, and barWidth is the
	 * outline width, with -1 meaning not measured yet.
	 */
	static int loadProgress = 0;
	static int loadStep = -1;
	static int barWidth = -1;
	/**
	 * Off-screen buffer for arena mode: drawArena draws into it and paint copies it to the screen.
	 */
	static Graphics frameGraphics = null;
	static Image frameImage;
	/**
	 * Second screen-sized buffer, created together with frameGraphics.
	 */
	static Graphics backGraphics = null;
	static Image backImage;
	/**
	 * City map and mission data for arena mode.
	 */
	static Level level = null;
	/**
	 * Always actors[0] in arena mode.
	 */
	static Actor hero = null;
	static Actor actors[];
	static int timeLimit;
	static byte enemyCount;
	/**
	 * Top of the play area below the HUD; -1 until the first background of a fight or shooting
	 * mission measures it.
	 */
	static int hudHeight = -1;
	/**
	 * Image index of the fight or shooting background.
	 */
	static int bgImage;
	/**
	 * Length of the last loop of run, including its sleep; every state timer uses it as its time
	 * step.
	 */
	static long frameMillis;
	/**
	 * Current stage in arena mode, or current round in fight and shooting modes.
	 */
	static byte stageIndex;
	/**
	 * Winner of the last fight round: 0 for the hero, 1 for the foe, -1 before any round.
	 */
	static byte lastWinner;
	/**
	 * Rounds won by the hero in a fight; in shooting, the targets hit this round.
	 */
	static byte heroScore;
	static byte foeScore;
	/**
	 * Fight state of the hero; see stepHero.
	 */
	static byte heroState;
	/**
	 * Milliseconds spent in the current hero state; screen 0 also uses it as the splash timer.
	 */
	static int stateTicks;
	static byte heroHp;
	static byte heroMaxHp;
	/**
	 * Hero stamina in fights; in shooting it flags the muzzle flash for the next draw.
	 */
	static byte heroStamina;
	/**
	 * Damage of a punch that lands in fights; in shooting, the frames left to show the last enemy
	 * shot.
	 */
	static byte shotTimer;
	/**
	 * Image index of the foe sprite sheet in fights, and of the target sheet in shooting.
	 */
	static int foeImage;
	static byte foeState;
	static int foeTicks;
	static int foeAttackTicks;
	static int foeBlockTicks;
	static byte foeHp;
	static byte foeMaxHp;
	static byte foeDamage;
	/**
	 * Milliseconds the foe stays on one idle frame before switching to the other.
	 */
	static int foeIdleMillis;
	/**
	 * Idle time the foe waits before winding up.
	 */
	static int foeAttackDelay;
	static int foeWindUpMillis;
	static int foeStrikeMillis;
	static int foeHitMillis;
	static int foeBlockMillis;
	static int foeKnockoutMillis;
	static int foeDownMillis;
	/**
	 * Time after which an idle foe blocks a punch.
	 */
	static int foeBlockDelay;
	/**
	 * Asks drawFightHud to redraw the fight HUD; in arena mode, paint draws the HUD only while it
	 * is 1.
	 */
	public static byte hudDirty;
	/**
	 * Asks the shooting HUD to redraw; drawFightHud accepts it too.
	 */
	public static byte aimDirty;
	/**
	 * Targets of the current shooting round; enemyCount holds how many there are.
	 */
	static Target targets[];
	/**
	 * Target position in arena mode; in shooting, where the last enemy shot came from, reset to
	 * -1,-1 once drawn.
	 */
	static Point enemyPos;
	/**
	 * Centre of the crosshair in shooting.
	 */
	static Point aimPos;
	/**
	 * Where the impact of the last enemy shot is drawn while shotTimer counts down.
	 */
	static Point hitPos;

	/**
	 * Seeds random from the hash of the current time, so each start gives different random spawns.
	 */
	public GameCanvas(Mafia mafia) {
		try {
			Calendar calendar = Calendar.getInstance();
			random = new Random(calendar.getTime().hashCode());
			app = mafia;
			instance = this;
		} catch (Exception ex) {
		}
	}

	/**
	 * Fits a 176 by 208 play area in the middle of the screen and adds a 16-pixel margin. On a 240
	 * by 320 screen tx = 32 and ty = 56, which gives offsetX 48 and offsetY 72. A screen smaller
	 * than the area clamps both to 0, so the offsets stay 16.
	 */
	final void initLayout() {
		keyBuffer = new int[4];
		keyCount = -1;
		screenWidth = getWidth();
		screenHeight = getHeight();
		int tx = (screenWidth - 176) / 2;
		int ty = (screenHeight - 208) / 2;
		if (tx < 0) {
			tx = 0;
		}
		if (ty < 0) {
			ty = 0;
		}
		offsetX = 16 + tx;
		offsetY = 16 + ty;
	}

	@Override
	public final void run() {
		// Screen sizes must be known before the first update reads screenWidth or screenHeight.
		initLayout();
		// a screen of -1 ends the game loop
		while (screen != -1) {
			long start = System.currentTimeMillis();
			try {
				// In arena mode the update draws into the off-screen buffer from this thread. In
				// the other modes paint runs updateScreen itself, so the game advances once per
				// repaint.
				if (mode == 1) {
					updateScreen(frameGraphics, dirty);
				}
			} catch (Exception ex) {
			}
			if (dirty) {
				repaint();
			}
			if (++frame > 1) {
				frame = 0;
			}
			long now = System.currentTimeMillis();
			long wait = now - start;
			frameMillis = wait;
			// Targets about 90 ms per loop by sleeping for the rest. An update that took 30 ms
			// sleeps 60 ms, and one that took 90 ms or more does not sleep.
			if (wait < 90L) {
				wait = 90L - wait;
			} else {
				wait = 0L;
			}
			frameMillis += wait;
			try {
				if (wait > 0L) {
					Thread.sleep(wait);
				}
			} catch (Exception ex) {
			}
			// timer is set to 0 rather than reduced by 1000, so any time over a second is dropped.
			// elapsed grows only while screen 11 is shown.
			timer += frameMillis;
			if (timer < 1000) {
				timerTicks++;
			} else {
				timer = 0;
				timerTicks = 0;
				if (screen == 11) {
					elapsed++;
				}
			}
		}
		// Reached once screen 16 sets screen to -1.
		try {
			app.destroyApp(false);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shifting left and then unsigned right clears the sign bit, so the result runs from 0 to sup
	 * - 1; for example sup 4 gives 0, 1, 2 or 3. sup must be positive.
	 */
	static final int randomInt(int sup) {
		return ((random.nextInt() << 1) >>> 1) % sup;
	}

	/**
	 * Converts a world point to screen coordinates with the camera at the centre. With the camera
	 * at (100, 50) on a 176 by 208 screen, world (120, 40) maps to (108, 94). A new point is
	 * returned and src is left as it is.
	 */
	static final Point toScreen(Point src) {
		Point res = new Point(src);
		res.x -= camera.x;
		res.y -= camera.y;
		res.x += screenWidth >> 1;
		res.y += screenHeight >> 1;
		return res;
	}

	/**
	 * Sets the defaults first: sound off, every mission unplayed (-1), no saved character, start
	 * at mission 1. readStore then overwrites them in record order, and any failure keeps the
	 * remaining fields at their defaults. Exceptions are swallowed, so a missing store starts a
	 * fresh profile.
	 */
	static final void initGame() {
		try {
			options = new boolean[1];
			for (int i = 0; i < 1; i++) {
				options[i] = false;
			}
			completedCount = 0;
			progress = new byte[6];
			for (int i = 0; i < 6; i++) {
				progress[i] = -1;
			}
			savedCharacter = -1;
			startMission = 1;
			openStore();
			try {
				readStore();
			} catch (Exception ex) {
			}
			closeStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Opens the store, or creates it if needed; a failure leaves store as it was.
	 */
	static final void openStore() throws Exception {
		try {
			store = RecordStore.openRecordStore(STORE_ID, true);
		} catch (Exception ex) {
		}
	}

	static final void closeStore() throws Exception {
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Removes the whole store so that saveState stage 1 can rebuild it with ids starting at 1.
	 */
	static final void deleteStore() throws Exception {
		try {
			if (RecordStore.listRecordStores() != null) {
				RecordStore.deleteRecordStore(STORE_ID);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Record ids follow the order of addRecord calls on a freshly deleted store, starting at 1.
	 * Stage 1 writes id 1 (sound flag), stage 2 writes ids 2..7 (progress), and stage 3 writes id
	 * 8 (savedCharacter) and id 9 (startMission). readStore expects exactly this layout, so the
	 * stages must run as 1, 2, 3 in that order.
	 */
	static final void saveState(int stage) throws Exception {
		String num;
		byte[] sb;
		switch (stage) {
			case 0:
				return;
			case 1:
				deleteStore();
				openStore();
				for (int i = 0; i < 1; i++) {
					num = "" + (options[i] ? 1 : 0);
					sb = num.getBytes();
					// Values are saved as decimal text, so true becomes "1".
					store.addRecord(sb, 0, sb.length);
				}
				break;
			case 2:
				for (int i = 0; i < 6; i++) {
					num = "" + progress[i];
					sb = num.getBytes();
					store.addRecord(sb, 0, sb.length);
				}
				break;
			case 3:
				num = "" + savedCharacter;
				sb = num.getBytes();
				store.addRecord(sb, 0, sb.length);
				num = "" + startMission;
				sb = num.getBytes();
				store.addRecord(sb, 0, sb.length);
				// Stages 1 and 2 leave the store open; it is closed only after the last stage.
				closeStore();
				break;
			// Stage 4, which screens 9 and 15 also request, lands here and does nothing.
			default:
				break;
		}
	}

	/**
	 * Reads the fixed ids written by saveState: 1 sound flag, 2..7 progress, 8 savedCharacter, 9
	 * startMission. A missing record or non-numeric text throws. initGame swallows that, so the
	 * defaults it set just before stay in place for the remaining fields.
	 */
	static final void readStore() throws Exception {
		int numBytes;
		// One buffer serves every record, since each record holds a short number.
		byte[] record = new byte[400];
		String num;
		for (int i = 1; i <= 1; i++) {
			numBytes = store.getRecord(i, record, 0);
			num = new String(record, 0, numBytes);
			if (Integer.parseInt(num) == 1) {
				options[i - 1] = true;
			} else {
				options[i - 1] = false;
			}
		}
		for (int i = 2; i < 8; i++) {
			numBytes = store.getRecord(i, record, 0);
			num = new String(record, 0, numBytes);
			progress[i - 2] = (byte) Integer.parseInt(num);
			// completedCount gains one for each played mission found, on top of its current value.
			if (progress[i - 2] != -1) {
				completedCount++;
			}
		}
		numBytes = store.getRecord(8, record, 0);
		num = new String(record, 0, numBytes);
		savedCharacter = (byte) Integer.parseInt(num);
		numBytes = store.getRecord(9, record, 0);
		num = new String(record, 0, numBytes);
		startMission = (byte) Integer.parseInt(num);
	}

	/**
	 * Returns -10000 when the queue is empty; otherwise it hands back keyBuffer[0] and lowers
	 * keyCount by one.
	 */
	public static final int pollKey() {
		if (keyCount < 0) {
			return -10000;
		} else {
			key = keyBuffer[0];
			keyCount--;
			return key;
		}
	}

	/**
	 * Empties the held key and the queue. It is called before play starts and when pausing, so
	 * earlier presses do not carry over.
	 */
	public static final void clearKeys() {
		for (int i = 0; i < 4; i++) {
			keyBuffer[i] = -1;
		}
		key = -10000;
		keyCount = 0;
	}

	/**
	 * Each press is queued for pollKey. On screen 11 it is also held in key until released, so
	 * play code sees the key for as long as it is down.
	 */
	public final void keyPressed(int keyCode) {
		try {
			// digits 2, 4, 5, 6 and 8 act as the navigation and action keys
			switch (keyCode) {
				case 50:
					keyCode = -1;
					break;
				case 52:
					keyCode = -3;
					break;
				case 53:
					keyCode = -5;
					break;
				case 54:
					keyCode = -4;
					break;
				case 56:
					keyCode = -2;
					break;
				default:
					break;
			}
			// Presses after the fourth queued one are dropped.
			if (keyCount < 3) {
				keyBuffer[++keyCount] = keyCode;
			}
			if (screen == 11) {
				key = keyCode;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Only screen 11 uses the held key; releasing any key clears it to -10000.
	 */
	public final void keyReleased(int keyCode) {
		if (screen == 11) {
			key = -10000;
		}
	}

	// big-endian 32-bit integer
	static final int readInt(InputStream in) throws IOException {
		return (in.read() << 24) | (in.read() << 16) | (in.read() << 8)
				| in.read();
	}

	/**
	 * Reads the header of texts.bin: a count that must be 18, then one 4-byte offset per text.
	 * With 18 texts the header is 76 bytes, so a stored offset of 0 becomes 76.
	 */
	static final void loadTextIndex() throws Exception {
		InputStream in = "/texts.bin".getClass().getResourceAsStream(
				"/texts.bin");
		textCount = readInt(in);
		if (textCount != 18) {
			throw new IOException();
		}
		textOffsets = new int[textCount];
		for (int i = 0; i < textCount; i++) {
			// offsets are stored relative to the end of the header
			textOffsets[i] = readInt(in) + textCount * 4 + 4;
		}
		in.close();
	}

	/**
	 * Opens the resource again and skips to the start of text index; the text ends where text
	 * index + 1 begins. Callers pass a screen number, so screen n shows text n. loadTextIndex must
	 * have run first.
	 */
	static final String loadText(int index)
			throws Exception {
		InputStream in = "/texts.bin".getClass().getResourceAsStream(
				"/texts.bin");
		in.skip(textOffsets[index]);
		byte[] st = new byte[textOffsets[index + 1] - textOffsets[index]];
		in.read(st);
		in.close();
		// The bytes are decoded with the platform's default encoding.
		return new String(st);
	}

	/**
	 * Splits on '#', where every line ends with one, so "A#B#" gives [A, B]. Text after the last
	 * '#' has no end mark: indexOf returns -1, substring throws, and that piece is dropped.
	 */
	static final Vector splitLines(String m) {
		Vector lines = new Vector();
		try {
			while (!m.equals("")) {
				lines.addElement(m.substring(0, m.indexOf("#")));
				m = m.substring(m.indexOf("#") + "#".length(), m.length());
			}
		} catch (Exception ex) {
		}
		return lines;
	}

	/**
	 * Maps a character to its glyph cell. Letters map in alphabet order, with N-tilde taking cell
	 * 14: 'A' is 0, 'N' is 13, and 'O' is 79 - 65 = 14, moved up to 15. Punctuation and digits
	 * take cells 27 to 48. Texts must be upper case, because any other character falls to the
	 * default case and gives a cell past the width tables.
	 */
	static final int glyphIndex(char chr) {
		int f;
		switch (chr) {
			case ' ':
				f = 48;
				break;
			case '!':
				f = 47;
				break;
			case ',':
				f = 29;
				break;
			case '-':
				f = 43;
				break;
			case '.':
				f = 31;
				break;
			case '0':
				f = 42;
				break;
			case '1':
				f = 33;
				break;
			case '2':
				f = 34;
				break;
			case '3':
				f = 35;
				break;
			case '4':
				f = 36;
				break;
			case '5':
				f = 37;
				break;
			case '6':
				f = 38;
				break;
			case '7':
				f = 39;
				break;
			case '8':
				f = 40;
				break;
			case '9':
				f = 41;
				break;
			case ':':
				f = 32;
				break;
			case ';':
				f = 30;
				break;
			case '<':
				f = 27;
				break;
			case '>':
				f = 28;
				break;
			case '?':
				f = 45;
				break;
			case '\u00a1':
				f = 46;
				break;
			case '\u00bf':
				f = 44;
				break;
			case '\u00d1':
				f = 14;
				break;
			default:
				// letters follow the alphabet, with the N-tilde glyph after N
				f = chr - 65;
				if (f > 13) {
					f++;
				}
				break;
		}
		return f;
	}

	/**
	 * Any font other than 3 or 4 has width 0.
	 */
	static final int glyphWidth(char chr, int font) {
		switch (font) {
			case 3:
				return widths3[glyphIndex(chr)];
			case 4:
				return widths4[glyphIndex(chr)];
			default:
				return 0;
		}
	}

	/**
	 * X position of the glyph inside a font-3 strip, found by adding the widths of all earlier
	 * cells. For example, 'B' starts at widths3[0] = 9. For font 4 the result is passed along, but
	 * drawGlyph places glyphs from their index instead.
	 */
	static final int glyphOffset(char chr, int font) {
		int index = glyphIndex(chr);
		int offset = 0;
		switch (font) {
			case 3:
				for (int i = 0; i < index; i++) {
					offset += widths3[i];
				}
				break;
			case 4:
				for (int i = 0; i < index; i++) {
					offset += widths4[i];
				}
				break;
			default:
				break;
		}
		return offset;
	}

	/**
	 * Sum of the glyph widths; "AB" in strip 3 is 9 + 8 = 17.
	 */
	static final int textWidth(String text, int font) {
		int l = text.length();
		int f = 0;
		for (int i = 0; i < l; i++) {
			f += glyphWidth(text.charAt(i), font);
		}
		return f;
	}

	/**
	 * Font 0 maps to strip 3, while fonts 1 and 2 share strip 4. Anchor 0 puts the right end at x,
	 * anchor 1 centres the text on x, and any other value starts it at x. Centring "AB" (17 px) in
	 * font 0 at x = 88 starts it at 88 - 8 = 80.
	 */
	static final void drawText(Graphics g, String text, int x, int y, int font,
			int anchor) {
		int tx = 0;
		int fnt = 4;
		switch (font) {
			case 0:
				fnt = 3;
				break;
			case 1:
			case 2:
				fnt = 4;
				break;
			default:
				break;
		}
		int cx = textWidth(text, fnt);
		switch (anchor) {
			case 0:
				x -= cx;
				break;
			case 1:
				x -= cx >> 1;
				break;
			default:
				break;
		}
		int l = text.length();
		char chr;
		int f;
		for (int i = 0; i < l; i++) {
			chr = text.charAt(i);
			f = glyphWidth(chr, fnt);
			// Each glyph is clipped to its own cell and drawn with the strip shifted left by the
			// glyph's offset.
			drawGlyph(g, fnt, x + tx, y, glyphIndex(chr), f, glyphOffset(chr, fnt));
			tx += f;
		}
	}

	/**
	 * Breaks lines at spaces once the text grows wider than w - 10. lastLine holds the text up to
	 * the last space that still fit. Lines step down by gap + 3: 11 px for font 0 and 8 px for
	 * fonts 1 and 2. text must not be empty, since its first character is read before any check.
	 */
	static final void drawWrapped(Graphics g, String text, int x, int y, int w,
			int font, int anchor) {
		char chr;
		int charIndex = 0;
		String line = "";
		String lastLine = "";
		int fnt = 4;
		int gap = 8;
		switch (font) {
			case 0:
				fnt = 3;
				gap = 8;
				break;
			case 1:
			case 2:
				fnt = 4;
				gap = 5;
				break;
			default:
				break;
		}
		int lw = w - 10;
		// Every line is placed at the screen's horizontal centre.
		int center = screenWidth >> 1;
		while (true) {
			int lineWidth = textWidth(line, fnt);
			chr = text.charAt(charIndex++);
			// At the last character, the line plus that character is drawn, split at lastLine if
			// the line is already too wide.
			if (charIndex >= text.length()) {
				if (lineWidth > lw) {
					drawText(g, lastLine, center, y, font, anchor);
					drawText(g, line.substring(lastLine.length() + 1) + chr + " ", center,
							y + (gap + 3), font, anchor);
					return;
				}
				drawText(g, line + chr, center, y, font, anchor);
				return;
			}
			if (chr == ' ') {
				if (lineWidth > lw) {
					drawText(g, lastLine, center, y, font, anchor);
					y += gap + 3;
					// The words after lastLine start the next line, and lastLine is cleared so the
					// next space sets it again.
					line = line.substring(lastLine.length() + 1) + " ";
					lastLine = "";
					continue;
				}
				lastLine = line;
				line += " ";
				continue;
			}
			line += chr;
		}
	}

	/**
	 * Empties the cache; ensureImage loads each image later, when it is first needed.
	 */
	static final void loadImages() throws Exception {
		images = new Image[18];
		for (int i = 0; i < 18; i++) {
			images[i] = null;
		}
	}

	static final void loadImage(int index)
			throws Exception {
		images[index] = Image.createImage("/im" + index + ".png");
	}

	/**
	 * Loads an image only when its slot is empty. For backgrounds 9 and 10, hudHeight becomes the
	 * space above the bottom-aligned image, e.g. 208 - 150 = 58. For 14 and 15 it is the top of
	 * the centred image, e.g. 104 - 75 = 29, which is then raised to the minimum of 32. A value
	 * already set is kept until cleanupFight or cleanupShooting resets it to -1.
	 */
	static final void ensureImage(int index)
			throws Exception {
		if (images[index] == null) {
			switch (index) {
				case 9:
				case 10:
					loadImage(index);
					if (hudHeight == -1) {
						hudHeight = screenHeight - images[index].getHeight();
					}
					if (hudHeight < 32) {
						hudHeight = 32;
						return;
					}
					break;
				case 14:
				case 15:
					loadImage(index);
					if (hudHeight == -1) {
						hudHeight = screenHeight / 2 - images[index].getHeight() / 2;
					}
					if (hudHeight < 32) {
						hudHeight = 32;
						return;
					}
					break;
				default:
					loadImage(index);
					break;
			}
		}
	}

	/**
	 * Frees the slot and asks for garbage collection; the image is reloaded on the next
	 * ensureImage.
	 */
	static final void releaseImage(int index) {
		if (images[index] != null) {
			images[index] = null;
			System.gc();
		}
	}

	/**
	 * Draws one cell of sheet spr by clipping to the cell's rectangle on screen and shifting the
	 * whole sheet. Sheet 2 has 32-pixel cells, with frame >> 2 as the column and frame % 4 as the
	 * row, so frame 6 is column 1, row 2, drawn at (x - 32, y - 64). Sheets 5 to 8 use the same
	 * grid with 20 or 16-pixel cells, and sheets 11 to 13 are single rows of wider cells. The clip
	 * is reset to the full screen at the end.
	 */
	static final void drawSprite(Graphics g, int spr, int x, int y, int frame) {
		if (images[spr] == null) {
			return;
		}
		int clipY;
		int clipX;
		int clipHeight;
		int clipWidth;
		int sx;
		int sy;
		switch (spr) {
			// Sheets 0 and 1 are whole images, centred across the top.
			case 0:
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(images[spr], screenWidth / 2
						- images[spr].getWidth() / 2, 0, 0);
				break;
			case 1:
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(images[spr], screenWidth / 2
						- images[spr].getWidth() / 2, 0, 0);
				break;
			case 2:
				clipX = x;
				clipWidth = 32;
				clipY = y;
				clipHeight = 32;
				// Each clip is cut to the screen edges by hand before setClip.
				if (x < 0) {
					clipX = 0;
					clipWidth = 32 + x;
				}
				if (y < 0) {
					clipY = 0;
					clipHeight = 32 + y;
				}
				if (clipX + clipWidth > screenWidth) {
					clipWidth = screenWidth - clipX;
				}
				if (clipY + clipHeight > screenHeight) {
					clipHeight = screenHeight - clipY;
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.drawImage(images[spr], x - (frame >> 2) * 32,
						y - (frame % 4) * 32, 0);
				break;
			case 5:
			case 6:
			case 7:
				// Here x, y is the centre of a 20-pixel cell.
				sx = x - 10;
				sy = y - 10;
				clipX = sx;
				clipWidth = 20;
				clipY = sy;
				clipHeight = 20;
				if (sx < 0) {
					clipX = 0;
					clipWidth = 20 + sx;
				}
				if (sy < 0) {
					clipY = 0;
					clipHeight = 20 + sy;
				}
				if (clipX + clipWidth > screenWidth) {
					clipWidth = screenWidth - clipX;
				}
				if (clipY + clipHeight > screenHeight) {
					clipHeight = screenHeight - clipY;
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.drawImage(images[spr], sx - (frame >> 2) * 20,
						sy - (frame % 4) * 20, 0);
				break;
			case 8:
				clipX = x;
				clipWidth = 16;
				clipY = y;
				clipHeight = 16;
				if (x < 0) {
					clipX = 0;
					clipWidth = 16 + x;
				}
				if (y < 0) {
					clipY = 0;
					clipHeight = 16 + y;
				}
				if (clipX + clipWidth > screenWidth) {
					clipWidth = screenWidth - clipX;
				}
				if (clipY + clipHeight > screenHeight) {
					clipHeight = screenHeight - clipY;
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.drawImage(images[spr], x - (frame >> 2) * 16,
						y - (frame % 4) * 16, 0);
				break;
			case 9:
			case 10:
				// Backgrounds 9 and 10 are centred and aligned to the bottom, with a clip that
				// starts below the HUD.
				g.setClip(0, hudHeight, screenWidth, screenHeight);
				g.drawImage(images[spr], (screenWidth >> 1)
						- (images[spr].getWidth() >> 1),
						screenHeight - images[spr].getHeight(), 0);
				break;
			case 11:
				// Here x, y is the centre of a 30 by 60 cell, and frame picks the column.
				sx = x - 15;
				sy = y - 30;
				clipX = sx;
				clipWidth = 30;
				clipY = sy;
				clipHeight = 60;
				if (sx < 0) {
					clipX = 0;
					clipWidth = 30 + sx;
				}
				if (sy < 0) {
					clipY = 0;
					clipHeight = 60 + sy;
				}
				// A cell that reaches above hudHeight is cut at it, so fighters do not draw over
				// the HUD.
				if (clipY < hudHeight) {
					clipHeight -= hudHeight - clipY;
					clipY = hudHeight;
				}
				if (clipX + clipWidth > screenWidth) {
					clipWidth = screenWidth - clipX;
				}
				if (clipY + clipHeight > screenHeight) {
					clipHeight = screenHeight - clipY;
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.drawImage(images[spr], sx - frame * 30, sy, 0);
				break;
			case 12:
			case 13:
				sx = x - 20;
				sy = y - 40;
				clipX = sx;
				// For frame 6 the clip is 80 wide and shows cells 6 and 7 together.
				if (frame != 6) {
					clipWidth = 40;
				} else {
					clipWidth = 80;
				}
				clipY = sy;
				clipHeight = 80;
				if (sx < 0) {
					clipX = 0;
					clipWidth = 40 + sx;
				}
				if (sy < 0) {
					clipY = 0;
					clipHeight = 80 + sy;
				}
				if (clipY < hudHeight) {
					clipHeight -= hudHeight - clipY;
					clipY = hudHeight;
				}
				if (clipX + clipWidth > screenWidth) {
					clipWidth = screenWidth - clipX;
				}
				if (clipY + clipHeight > screenHeight) {
					clipHeight = screenHeight - clipY;
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.drawImage(images[spr], sx - frame * 40, sy, 0);
				break;
			case 14:
			case 15:
				g.setClip(0, hudHeight, screenWidth, screenHeight);
				g.drawImage(images[spr],
						(screenWidth >> 1) - (images[spr].getWidth() >> 1),
						(screenHeight >> 1) - (images[spr].getHeight() >> 1), 0);
				break;
			default:
				break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Works like drawSprite but also clips to the box from min to max. It handles sheet 16, which
	 * has 30 by 30 cells in one column, and sheet 17, which has 30 by 60 cells. pos is the
	 * top-left corner of the cell, and frame picks the row.
	 */
	static final void drawBounded(Graphics g, int spr, Point pos, Point min,
			Point max, int frame) {
		int clipY;
		int clipX;
		int clipHeight;
		int clipWidth;
		switch (spr) {
			case 16:
				clipX = pos.x;
				clipWidth = 30;
				clipY = pos.y;
				clipHeight = 30;
				if (clipX < min.x) {
					clipX = min.x;
					clipWidth = Math.abs(pos.x + 30 - min.x);
				}
				if (clipX + clipWidth > max.x) {
					clipWidth = Math.abs(pos.x - max.x);
				}
				if (clipY < min.y) {
					clipY = min.y;
					clipHeight = Math.abs(pos.y + 30 - min.y);
				}
				if (clipY + clipHeight > max.y) {
					clipHeight = Math.abs(pos.y - max.y);
				}
				if (clipX < 0) {
					clipX = 0;
				}
				if (clipY < hudHeight) {
					clipHeight -= hudHeight - clipY;
					clipY = hudHeight;
				}
				if (clipX + clipWidth > screenWidth) {
					clipWidth = screenWidth - clipX;
				}
				if (clipY + clipHeight > screenHeight) {
					clipHeight = screenHeight - clipY;
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.drawImage(images[spr], pos.x, pos.y - frame * 30, 0);
				break;
			case 17:
				clipX = pos.x;
				clipWidth = 30;
				clipY = pos.y;
				clipHeight = 60;
				if (clipX < min.x) {
					clipX = min.x;
					clipWidth = Math.abs(pos.x + 30 - min.x);
				}
				if (clipX + clipWidth > max.x) {
					clipWidth = Math.abs(pos.x - max.x);
				}
				if (clipY < min.y) {
					clipY = min.y;
					clipHeight = Math.abs(pos.y + 60 - min.y);
				}
				if (clipY + clipHeight > max.y) {
					clipHeight = Math.abs(pos.y - max.y);
				}
				if (clipX < 0) {
					clipX = 0;
				}
				if (clipY < hudHeight) {
					clipHeight -= hudHeight - clipY;
					clipY = hudHeight;
				}
				if (clipX + clipWidth > screenWidth) {
					clipWidth = screenWidth - clipX;
				}
				if (clipY + clipHeight > screenHeight) {
					clipHeight = screenHeight - clipY;
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.drawImage(images[spr], pos.x, pos.y - frame * 60, 0);
				break;
			default:
				break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws one glyph of font strip 3 or 4 with its top-left corner at x, y. cw is the glyph's
	 * width; strip 3 is positioned by its x offset of, while strip 4 is positioned from frame, the
	 * glyph index.
	 */
	static final void drawGlyph(Graphics g, int spr, int x, int y, int frame,
			int cw, int of) {
		int clipX;
		int clipWidth;
		int clipY;
		int clipHeight;
		switch (spr) {
			case 3:
				clipX = x;
				clipWidth = cw;
				clipY = y;
				clipHeight = 8;
				if (x < 0) {
					clipX = 0;
					clipWidth = cw + x;
				}
				if (y < 0) {
					clipY = 0;
					clipHeight = 8 + y;
				}
				if (clipX + clipWidth > screenWidth) {
					clipWidth = screenWidth - clipX;
				}
				if (clipY + clipHeight > screenHeight) {
					clipHeight = screenHeight - clipY;
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.drawImage(images[spr], x - of, y, 0);
				break;
			// Strip-4 cells are 6 by 5 pixels. Glyph 26 ('Z') sits in column 1, row 1, so the
			// strip is drawn at (x - 6, y - 5).
			case 4:
				clipX = x;
				clipWidth = cw;
				clipY = y;
				clipHeight = 5;
				if (x < 0) {
					clipX = 0;
					clipWidth = cw + x;
				}
				if (y < 0) {
					clipY = 0;
					clipHeight = 5 + y;
				}
				if (clipX + clipWidth > screenWidth) {
					clipWidth = screenWidth - clipX;
				}
				if (clipY + clipHeight > screenHeight) {
					clipHeight = screenHeight - clipY;
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				// glyphs are laid out in columns of 25
				g.drawImage(images[spr], x - (frame / 25) * 6,
						y - (frame % 25) * 5, 0);
				break;
			default:
				break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Screens 5 and 9 pass cursor or mission - 1, which gives icon numbers 0 to 5.
	 */
	static final void drawIcon(Graphics g, int x, int y, int icon) {
		int frame = -1;
		switch (icon) {
			case 0:
			case 3:
				frame = 3;
				break;
			case 1:
				frame = 1;
				break;
			case 2:
			case 5:
				frame = 15;
				break;
			case 4:
				frame = 2;
				break;
			default:
				break;
		}
		drawSprite(g, 2, x, y, frame);
	}

	/**
	 * Paints black margins offsetX wide on the left and right and offsetY high at the top and
	 * bottom, hiding anything drawn outside the centred play area.
	 */
	static final void drawBorders(Graphics g, int offsetX, int offsetY) {
		g.setColor(0);
		g.fillRect(0, 0, offsetX, screenHeight);
		g.fillRect(0, 0, screenWidth, offsetY);
		g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
		g.fillRect(0, screenHeight - offsetY, screenWidth, offsetY);
	}

	/**
	 * Outside arena mode the whole update and drawing runs here. In arena mode, the buffer that
	 * run drew is copied first and the HUD is then drawn over it straight to the screen, so the
	 * buffer holds only the scene.
	 */
	@Override
	public final void paint(Graphics g) {
		try {
			if (mode != 1) {
				updateScreen(g, dirty);
			} else {
				g.drawImage(frameImage, 0, 0, 0);
				switch (screen) {
					case 10:
					case 11:
						// hudDirty stays 0 from pressing action on the intro until the first pan
						// step sets it, so the HUD waits for the camera to start moving.
						if (hudDirty == 1) {
							for (int i = 0; i < actors.length; i++) {
								actors[i].draw(g);
							}
							drawBorders(g, offsetX, offsetY);
							g.setColor(0xffffff);
							// Health shows one block above 0, two above 4 and three above 7, so
							// health 5 shows two. Ammo shows one block above 0, two above 10 and
							// three above 20.
							if (hero.health > 0) {
								g.fillRect(2, 44, 8, 10);
							}
							if (hero.health > 4) {
								g.fillRect(2, 32, 8, 10);
							}
							if (hero.health > 7) {
								g.fillRect(2, 20, 8, 10);
							}
							drawText(g, "R", 2, 10, 2, -1);
							if (hero.ammo > 0) {
								g.fillRect(screenWidth - 10, 44, 8, 10);
							}
							if (hero.ammo > 10) {
								g.fillRect(screenWidth - 10, 32, 8, 10);
							}
							if (hero.ammo > 20) {
								g.fillRect(screenWidth - 10, 20, 8, 10);
							}
							drawText(g, "M", screenWidth - 10, 10, 2, -1);
							Point p;
							// The target ring is drawn only while its screen position lies inside
							// the screen. It pulses between 40 and 60 pixels across as frame
							// changes.
							if ((p = toScreen(enemyPos)).x < screenWidth && p.x > 0 && p.y < screenHeight
									&& p.y > 0) {
								g.setColor(0xff0000);
								if (frame == 0) {
									g.drawArc(p.x - 20, p.y - 20, 40, 40, 0, 360);
								} else {
									g.drawArc(p.x - 30, p.y - 30, 60, 60, 0, 360);
								}
							}
							// Screen 11 shows the seconds left of timeLimit; during the pan on
							// screen 10 a prompt is shown instead.
							if (screen == 11) {
								drawText(g, (timeLimit - elapsed) + "",
										screenWidth >> 1, 7, 2, 1);
								if (frame == 0) {
									// arrow pointing towards the target
									switch (Point.directionOf(hero.position, enemyPos)) {
										case 1:
											drawSprite(g, 2, (screenWidth >> 1) + 16, 4, 5);
											break;
										case 2:
											drawSprite(g, 2, (screenWidth >> 1) - 16,
													screenHeight - 32, 4);
											break;
										case 3:
											drawSprite(g, 2, 0, (screenHeight >> 1) - 16, 7);
											break;
										case 4:
											drawSprite(g, 2, screenWidth - 32,
													(screenHeight >> 1) - 16, 6);
											break;
										default:
											break;
									}
								}
							} else {
								drawPanel(g, "PRESS ACTION", screenWidth / 2 - 5,
										7 * (screenHeight / 10), 2, 1, false);
							}
						}
						break;
					case 12:
						for (int i = 0; i < actors.length; i++) {
							actors[i].draw(g);
						}
						drawBorders(g, offsetX, offsetY);
						// These are the same conditions drawArena uses to end play: hudTexts 2 for
						// the health or time case, and hudTexts 1 for getting within 20 of the
						// target.
						if (hero.health <= 0 && hero.score >= 20 || timeLimit < elapsed) {
							drawPanel(g, (String) hudTexts.elementAt(2), screenWidth / 2,
									screenHeight / 10, 0, 1, false);
						}
						if (enemyPos.distanceTo(hero.position.x, hero.position.y) < 20) {
							drawPanel(g, (String) hudTexts.elementAt(1), screenWidth / 2,
									screenHeight / 10, 0, 1, false);
						}
						g.setColor(0);
						g.fillRect(0, 7 * (screenHeight / 10) - 7, screenWidth, 30);
						drawSprite(g, 2, screenWidth / 2 - 16,
								7 * (screenHeight / 10) - 8, chosenCharacter);
						// The elapsed-time line is left out in the health and time cases.
						if (hero.health <= 0 && hero.score >= 20 || timeLimit < elapsed) {
							break;
						}
						g.setColor(0);
						g.fillRect(0, 9 * (screenHeight / 10) - 5, screenWidth, 15);
						if (frame == 0) {
							drawText(g, ((String) hudTexts.elementAt(11)) + " "
									+ elapsed + " S", screenWidth / 2,
									9 * (screenHeight / 10), 0, 1);
						}
						break;
					default:
						break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads s<index>.mid from the resources, prefetched so it can start quickly, set to play once,
	 * and reported to playerUpdate.
	 */
	static final void loadSong(int index)
			throws Exception {
		player = Manager.createPlayer("m".getClass().getResourceAsStream(
				"/s" + index + ".mid"), "audio/midi");
		player.setLoopCount(1);
		player.prefetch();
		player.addPlayerListener(instance);
	}

	/**
	 * Stops and closes whichever player is loaded, then drops it so a new one can be created.
	 */
	static final void stopSong(int index)
			throws Exception {
		if (player != null) {
			player.stop();
			player.close();
			player = null;
			System.gc();
		}
	}

	static final void playMusic(int sound, int loop) {
		try {
			// options[0] is the sound setting chosen on screen 0 and toggled on screen 8. While
			// musicBusy is set, every other sound is ignored.
			if (options[0] && musicBusy == 0) {
				// sounds 9 and 10 may not be interrupted until they finish
				if ((sound == 10) || (sound == 9)) {
					musicBusy = 1;
				}
				// Asking for the loaded song again stops it and starts it on the same player; a
				// different song replaces the player.
				if (music != sound) {
					stopSong(-1);
					loadSong(sound);
				} else {
					player.stop();
				}
				player.start();
				music = (byte) sound;
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public final void playerUpdate(Player player, String event, Object data) {
		// Once sound 9 or 10 stops or ends, other sounds may play again.
		if ((event == PlayerListener.STOPPED)
				|| (event == PlayerListener.END_OF_MEDIA)) {
			if ((music == 10) || (music == 9)) {
				musicBusy = 0;
			}
		}
	}

	/**
	 * Every screen change goes through here, so stageTick restarts its script at 0 and cursor and
	 * lines do not carry over between screens. Code that needs to skip ahead sets stageTick after
	 * calling this.
	 */
	static final void setState(byte state) {
		redraw = true;
		prevScreen = screen;
		screen = state;
		stageTick = 0;
		if (lines != null) {
			lines.removeAllElements();
			lines = null;
		}
		cursor = 0;
	}

	/**
	 * Goes back only one level: 1 then 8 then back returns to 1, and 14 then 6 or 8 then back
	 * returns to the pause menu.
	 */
	static final void goBack() {
		setState(prevScreen);
	}

	/**
	 * Makes the next drawLoading measure the bar again, starting from empty.
	 */
	static final void resetLoading() {
		loadProgress = 0;
		loadStep = -1;
		barWidth = -1;
	}

	/**
	 * Each call adds one step to the bar. On the first call after resetLoading, barWidth is
	 * screenWidth - 20 and the step is barWidth / loadTicks; on a 176-wide screen that is 156 / 8
	 * = 19, so the fill reaches 114 after six calls.
	 */
	static final void drawLoading(Graphics g, int loadTicks, int loadMod,
			boolean paint) {
		if ((barWidth == -1 && loadStep == -1) || barWidth < 0) {
			loadProgress = 0;
			barWidth = screenWidth - 20;
			loadStep = barWidth / loadTicks;
		}
		if (paint) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		String st = "LOADING";
		if (screen == 0 && stageTick == 1) {
			// the bitmap font is not loaded yet
			g.setColor(0xffffff);
			g.drawString(st, screenWidth / 2 - 20, screenHeight - 40, 20);
		} else {
			drawText(g, st, screenWidth / 2, screenHeight - 40, 0, 1);
		}
		g.setColor(0xff0000);
		g.drawRect(10, screenHeight - 20, screenWidth - 20, 10);
		loadProgress += loadStep;
		g.fillRect(12, screenHeight - 17, loadProgress - 3, 5);
	}

	/**
	 * Each id stands for a block of six progress entries, all of which must have been played. Ids
	 * are checked in order: a -1 unlocks at once, and an empty list also unlocks. With [0], all
	 * six missions need a progress value other than -1.
	 */
	static final boolean isUnlocked(Vector ids) {
		boolean missing;
		int id;
		int start;
		for (Enumeration e = ids.elements(); e.hasMoreElements();) {
			if ((id = ((Integer) e.nextElement()).intValue()) == -1) {
				return true;
			}
			start = id * 6;
			int end = (id + 1) * 6;
			missing = false;
			for (int i = start; i < end; i++) {
				if (progress[i] == -1) {
					missing = true;
				}
			}
			if (missing) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads 36 fixed-width text records of 15 bytes each: a sign character, two skipped bytes, one
	 * integer digit, three skipped bytes, five decimal digits and three skipped bytes. A '-' sign
	 * negates both parts. Table 0 fills cosTable and any other value fills sinTable. A read or
	 * parse failure stops the filling and leaves the later entries null.
	 */
	static final void loadTrig(int table, String resName) {
		InputStream in = null;
		try {
			in = resName.getClass().getResourceAsStream(resName);
			for (int i = 0; i < 36; i++) {
				String sign = "" + (char) in.read();
				in.read();
				in.read();
				int val = Integer.parseInt("" + (char) in.read());
				in.read();
				in.read();
				in.read();
				int dec = Integer.parseInt("" + (char) in.read()
						+ (char) in.read() + (char) in.read()
						+ (char) in.read() + (char) in.read());
				in.read();
				in.read();
				in.read();
				if (sign.equals("-")) {
					val = -val;
					dec = -dec;
				}
				if (table == 0) {
					cosTable[i] = new Offset(val, dec);
				} else {
					sinTable[i] = new Offset(val, dec);
				}
			}
		} catch (Exception ex) {
		}
		try {
			in.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Takes angles from 0 to 359 in steps of 10; 95 degrees uses entry 9, which is 90.
	 */
	static final Offset sinAt(int degrees) {
		return sinTable[degrees / 10];
	}

	static final Offset cosAt(int degrees) {
		return cosTable[degrees / 10];
	}

	/**
	 * Releases the resources of whichever mode is active; mode 0 has nothing to release.
	 */
	static final void cleanupMode() {
		switch (mode) {
			case 1:
				unloadLevel();
				return;
			case 2:
				cleanupFight();
				return;
			case 3:
				cleanupShooting();
				break;
			default:
				break;
		}
	}

	/**
	 * Draws a full-width band behind the message. withArrows adds sheet-2 frames 7 and 6 at the two
	 * ends.
	 */
	static final void drawPanel(Graphics g, String message, int x, int y, int font,
			int anchor, boolean withArrows) {
		// For fonts 1 and 2 the band sits one pixel higher than for font 0.
		switch (font) {
			case 0:
				g.setColor(0xC20AC9);
				g.fillRect(0, y - 6, screenWidth, 21);
				g.setColor(0xffffff);
				g.drawRect(0, y - 6, screenWidth - 1, 21);
				if (withArrows) {
					drawSprite(g, 2, 0, y - 10, 7);
					drawSprite(g, 2, screenWidth - 32, y - 10, 6);
				}
				break;
			case 1:
			case 2:
				g.setColor(0xC20AC9);
				g.fillRect(0, y - 7, screenWidth, 21);
				g.setColor(0xffffff);
				g.drawRect(0, y - 7, screenWidth - 1, 21);
				if (withArrows) {
					drawSprite(g, 2, 0, y - 10, 7);
					drawSprite(g, 2, screenWidth - 32, y - 10, 6);
				}
				break;
			default:
				break;
		}
		drawText(g, message, x, y, font, anchor);
	}

	/**
	 * Runs one step of the current screen. Its logic first reads keys and may move to another
	 * screen; then, if paint and redraw are both set, it draws. Most screens check stageTick == 1
	 * to load their text before they start reading keys.
	 */
	public static final void updateScreen(Graphics g, boolean paint)
			throws Exception {
		// stageTick stops at 10; screens 1 and 15 keep counting past it on their own.
		if (stageTick < 10) {
			stageTick++;
		}
		switch (screen) {
			case 0:
				// splash screens and sound prompt
				switch (stageTick) {
					case 1:
						redraw = true;
						break;
					case 2:
						redraw = true;
						loadImages();
						ensureImage(3);
						break;
					case 3:
						ensureImage(0);
						ensureImage(4);
						stateTicks = 0;
						redraw = true;
						break;
					case 4:
						stateTicks += frameMillis;
						// The splash holds by undoing the tick until 4 s have passed or action is
						// pressed. Setting 4 after the undo lets the next step reach 5.
						if (stateTicks < 4000) {
							stageTick--;
						}
						if (pollKey() == -5) {
							stageTick = 4;
						}
						redraw = true;
						break;
					case 5:
						releaseImage(0);
						ensureImage(1);
						ensureImage(2);
						loadTextIndex();
						lines = splitLines(loadText(screen));
						prompt = (String) lines.elementAt(1);
						lines.removeElementAt(0);
						lines.removeElementAt(0);
						redraw = true;
						break;
					case 6:
						initGame();
						redraw = true;
						break;
					case 7:
						// The second answer is highlighted first, so pressing action right away
						// leaves sound off.
						cursor = 1;
						redraw = true;
						break;
					default:
						switch (pollKey()) {
							case -5:
								if (cursor == 0) {
									options[0] = true;
								} else {
									options[0] = false;
								}
								setState((byte) 1);
								return;
							case -4:
								cursor = 1;
								redraw = true;
								break;
							case -3:
								cursor = 0;
								redraw = true;
								break;
							default:
								break;
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					switch (stageTick) {
						case 1:
						case 2:
							drawLoading(g, 4, 0, true);
							return;
						case 3:
						case 4:
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							drawSprite(g, 0, -1, -1, 0);
							return;
						case 5:
						case 6:
							drawSprite(g, 1, -1, -1, 0);
							return;
						default:
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
									screenHeight / 2 - 15, 2, 1, true);
							drawText(g, (String) lines.elementAt(1), screenWidth / 2 - 20,
									screenHeight / 2 + 20, cursor == 0 ? 0 : 2, -1);
							drawText(g, (String) lines.elementAt(2), screenWidth / 2 + 20,
									screenHeight / 2 + 20, cursor == 1 ? 0 : 2, -1);
							return;
					}
				}
				break;
			case 1:
				// main menu
				if (stageTick == 1) {
					if (lines == null) {
						playMusic(0, 1);
						ensureImage(1);
						lines = splitLines(loadText(screen));
						cursor = 0;
						redraw = true;
					}
				} else {
					// Idle counter: from step 80 on, the menu panel is hidden and only the picture
					// is drawn. At step 160 the song restarts, and any key brings the menu back at
					// step 10.
					if (stageTick >= 10) {
						stageTick++;
					}
					if (stageTick >= 80) {
						redraw = true;
						if (stageTick == 160) {
							playMusic(0, 1);
						}
						if (pollKey() != -10000) {
							stageTick = 10;
						}
					} else {
						switch (pollKey()) {
							case -7:
							case 51:
								setState((byte) 16);
								return;
							case -5:
								playMusic(2, 1);
								// Cursor 0 starts the story, going to screen 2 when there is a
								// game to continue. Cursor 1 opens mission replay, and cursors 2
								// to 5 go to screens 6, 8, 7 and 16.
								switch (cursor) {
									case 0:
										choice = 1;
										if (savedCharacter != -1) {
											setState((byte) 2);
											return;
										}
										setState((byte) 3);
										return;
									case 1:
										choice = 0;
										setState((byte) 5);
										return;
									case 2:
										setState((byte) 6);
										return;
									case 3:
										setState((byte) 8);
										return;
									case 4:
										setState((byte) 7);
										return;
									case 5:
										setState((byte) 16);
										return;
									default:
										break;
								}
								break;
							case -4:
								playMusic(1, 1);
								if (++cursor >= lines.size()) {
									cursor = 0;
								}
								redraw = true;
								break;
							case -3:
								playMusic(1, 1);
								if (--cursor < 0) {
									cursor = (byte) (lines.size() - 1);
								}
								redraw = true;
								break;
							default:
								break;
						}
					}
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawSprite(g, 1, -1, -1, 0);
					if (stageTick < 80) {
						drawPanel(g, (String) lines.elementAt(cursor), screenWidth / 2,
								7 * (screenHeight / 10) + 3, 0, 1, true);
						return;
					}
				}
				break;
			case 2:
				// Asks whether to continue the saved game, with cursor 1 highlighted first. Cursor
				// 0 discards the save and starts the story at screen 3; cursor 1 resumes with
				// savedCharacter at startMission, capped at 6.
				if (stageTick == 1) {
					if (lines == null) {
						lines = splitLines(loadText(screen));
						cursor = 1;
						redraw = true;
					}
				} else {
					switch (pollKey()) {
						case -7:
						case 51:
							goBack();
							return;
						case -5:
							playMusic(2, 1);
							if (cursor == 0) {
								completedCount = 0;
								savedCharacter = -1;
								startMission = 1;
								setState((byte) 3);
								return;
							}
							chosenCharacter = savedCharacter;
							if (startMission > 6) {
								startMission = 6;
							}
							mission = startMission;
							setState((byte) 9);
							return;
						case -4:
						case -2:
							playMusic(1, 1);
							cursor = 1;
							redraw = true;
							break;
						case -3:
						case -1:
							playMusic(1, 1);
							cursor = 0;
							redraw = true;
							break;
						default:
							break;
					}
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
							2 * (screenHeight / 10), 2, 1, true);
					drawText(g, (String) lines.elementAt(1), screenWidth / 2,
							5 * (screenHeight / 10), cursor == 0 ? 0 : 2, 1);
					drawText(g, (String) lines.elementAt(2), screenWidth / 2,
							7 * (screenHeight / 10), cursor == 1 ? 0 : 2, 1);
					return;
				}
				break;
			case 3:
				if (stageTick == 1) {
					lines = splitLines(loadText(screen));
					redraw = true;
				} else {
					switch (pollKey()) {
						case -7:
						case 51:
							setState((byte) 1);
							return;
						case -5:
							playMusic(2, 1);
							if (++cursor >= lines.size() - 1) {
								choice = 1;
								setState((byte) 4);
								return;
							}
							redraw = true;
							break;
						default:
							break;
					}
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
							screenHeight / 10, 0, 1, false);
					g.setColor(0xC20AC9);
					g.fillRect(2, 2 * (screenHeight / 10) + 4, screenWidth - 4,
							screenHeight - (2 * (screenHeight / 10) + 16));
					drawWrapped(g, (String) lines.elementAt(cursor + 1),
							20, 3 * (screenHeight / 10), screenWidth, 2, 1);
					return;
				}
				break;
			case 4:
				if (stageTick == 1) {
					lines = splitLines(loadText(screen));
					redraw = true;
				} else {
					switch (pollKey()) {
						case -7:
						case 51:
							goBack();
							return;
						case -5: {
							// Each line reads prereqs:role:field:description, where prereqs is a
							// comma-terminated id list checked with isUnlocked.
							String line = (String) lines.elementAt(cursor + 1);
							String prereqs = line.substring(0, line.indexOf(":"));
							Vector ids = new Vector();
							try {
								// The loop ends only when no ',' is left and substring throws.
								// The prerequisite field is therefore a comma-terminated list,
								// for example "-1," gives [-1].
								while (true) {
									ids.addElement(new Integer(Integer.parseInt(prereqs
											.substring(0, prereqs.indexOf(",")))));
									prereqs = prereqs.substring(prereqs.indexOf(",") + 1);
								}
							} catch (Exception ex) {
							}
							if (isUnlocked(ids)) {
								playMusic(2, 1);
								chosenCharacter = cursor;
								// From the story, the chosen character starts at mission 1 and
								// becomes the saved character. From a replay, the mission chosen
								// on screen 5 is kept.
								if (choice == 1) {
									savedCharacter = chosenCharacter;
									startMission = 1;
									mission = startMission;
								}
								setState((byte) 9);
								return;
							}
							break;
						}
						case -4:
							playMusic(1, 1);
							// The bound of 1 keeps cursor at 0 in both directions.
							if (++cursor >= 1) {
								cursor = 0;
							}
							redraw = true;
							break;
						case -3:
							playMusic(1, 1);
							if (--cursor < 0) {
								cursor = 0;
							}
							redraw = true;
							break;
						default:
							break;
					}
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(0xC20AC9);
					g.fillRect(2, 2 * (screenHeight / 10) + 4, screenWidth - 4,
							screenHeight - (2 * (screenHeight / 10) + 16));
					String line = (String) lines.elementAt(cursor + 1);
					String prereqs = line.substring(0, line.indexOf(":"));
					line = line.substring(line.indexOf(":") + 1);
					String role = line.substring(0, line.indexOf(":"));
					line = line.substring(line.indexOf(":") + 1);
					// The third field is read past and not kept.
					line.substring(0, line.indexOf(":"));
					String description = line.substring(line.indexOf(":") + 1);
					drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
							screenHeight / 10 + 3, 0, 1, false);
					drawText(g, role, 10, 3 * (screenHeight / 10), 0, -1);
					drawSprite(g, 2, screenWidth - 32 - 1, 3 * (screenHeight / 10), cursor);
					Vector ids = new Vector();
					try {
						while (true) {
							ids.addElement(new Integer(Integer.parseInt(prereqs
									.substring(0, prereqs.indexOf(",")))));
							prereqs = prereqs.substring(prereqs.indexOf(",") + 1);
						}
					} catch (Exception ex) {
					}
					if (isUnlocked(ids)) {
						drawWrapped(g, description, 20, 6 * (screenHeight / 10), screenWidth, 2, 1);
						return;
					}
					drawText(g, prompt, screenWidth / 2, 7 * (screenHeight / 10), 0, 1);
					return;
				}
				break;
			case 5:
				if (stageTick == 1) {
					lines = splitLines(loadText(screen));
					redraw = true;
				} else {
					switch (pollKey()) {
						case -7:
						case 51:
							setState((byte) 1);
							return;
						case -5:
							if (progress[cursor] != -1) {
								playMusic(2, 1);
								mission = (byte) (cursor + 1);
								choice = 0;
								setState((byte) 4);
								return;
							}
							break;
						case -4:
							playMusic(1, 1);
							if (++cursor >= 6) {
								cursor = 0;
							}
							redraw = true;
							break;
						case -3:
							playMusic(1, 1);
							if (--cursor < 0) {
								cursor = 5;
							}
							redraw = true;
							break;
						default:
							break;
					}
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(0xC20AC9);
					g.fillRect(2, 2 * (screenHeight / 10) + 4, screenWidth - 4,
							screenHeight - (2 * (screenHeight / 10) + 16));
					String line = (String) lines.elementAt(cursor + 3);
					String name = line.substring(0, line.indexOf(":"));
					line = line.substring(line.indexOf(":") + 1);
					String role = line.substring(0, line.indexOf(":"));
					String description = line.substring(line.indexOf(":") + 1);
					drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
							screenHeight / 10 + 3, 2, 1, true);
					drawText(g, name, 5, 3 * (screenHeight / 10), 0, -1);
					drawText(g, role, 5, 4 * (screenHeight / 10), 0, -1);
					drawIcon(g, screenWidth - 32 - 2, 3 * (screenHeight / 10), cursor);
					g.setColor(0);
					g.fillRect(0, 5 * (screenHeight / 10), screenWidth, screenHeight / 20);
					if (progress[cursor] == -1) {
						drawText(g, prompt, screenWidth / 2, 7 * (screenHeight / 10), 0, 1);
						return;
					}
					drawWrapped(g, description, 20, 6 * (screenHeight / 10), screenWidth, 2, 1);
					return;
				}
				break;
			case 6:
				// Pages like screen 3 but returns with goBack, so it works from both the main menu
				// and the pause menu.
				if (stageTick == 1) {
					lines = splitLines(loadText(screen));
					redraw = true;
				} else {
					switch (pollKey()) {
						case -7:
						case 51:
							goBack();
							return;
						case -5:
							playMusic(2, 1);
							if (++cursor >= lines.size() - 1) {
								goBack();
								return;
							}
							redraw = true;
							break;
						default:
							break;
					}
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
							screenHeight / 10, 0, 1, false);
					g.setColor(0xC20AC9);
					g.fillRect(2, 2 * (screenHeight / 10) + 4, screenWidth - 4,
							screenHeight - (2 * (screenHeight / 10) + 16));
					drawWrapped(g, (String) lines.elementAt(cursor + 1),
							20, 3 * (screenHeight / 10), screenWidth, 2, 1);
					return;
				}
				break;
			case 7:
				// Pages like screen 3 and returns to the main menu; screen 15 also leads here.
				if (stageTick == 1) {
					lines = splitLines(loadText(screen));
					redraw = true;
				} else {
					switch (pollKey()) {
						case -7:
						case 51:
							setState((byte) 1);
							return;
						case -5:
							playMusic(2, 1);
							if (++cursor >= lines.size() - 1) {
								setState((byte) 1);
								return;
							}
							redraw = true;
							break;
						default:
							break;
					}
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
							screenHeight / 10, 0, 1, false);
					g.setColor(0xC20AC9);
					g.fillRect(2, 2 * (screenHeight / 10) + 4, screenWidth - 4,
							screenHeight - (2 * (screenHeight / 10) + 16));
					drawWrapped(g, (String) lines.elementAt(cursor + 1),
							20, 3 * (screenHeight / 10), screenWidth, 2, 1);
					return;
				}
				break;
			case 8:
				// options: sound on/off and back
				if (stageTick == 1) {
					lines = splitLines(loadText(screen));
					redraw = true;
				} else {
					switch (pollKey()) {
						case -7:
						case 51:
							goBack();
							return;
						case -5:
							playMusic(2, 1);
							redraw = true;
							switch (cursor) {
								case 0:
									options[0] = !options[0];
									return;
								case 1:
									goBack();
									break;
								default:
									break;
							}
							return;
						case -4:
						case -2:
							playMusic(1, 1);
							if (++cursor > 1) {
								cursor = 0;
							}
							redraw = true;
							break;
						case -3:
						case -1:
							playMusic(1, 1);
							if (--cursor < 0) {
								cursor = 1;
							}
							redraw = true;
							break;
						default:
							break;
					}
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(0xC20AC9);
					g.fillRect(2, 2 * (screenHeight / 10) + 4, screenWidth - 4,
							screenHeight - (2 * (screenHeight / 10) + 16));
					drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
							screenHeight / 10, 0, 1, true);
					drawText(g, (String) lines.elementAt(3), 10, 3 * (screenHeight / 10),
							cursor == 0 ? 0 : 2, -1);
					drawText(g, (String) lines.elementAt(options[0] ? 1 : 2), screenWidth - 40,
							3 * (screenHeight / 10), cursor == 0 ? 0 : 2, -1);
					drawText(g, (String) lines.elementAt(4), 10, 8 * (screenHeight / 10),
							cursor == 1 ? 0 : 2, -1);
					return;
				}
				break;
			case 9:
				// mission loading; later steps are handled by the mode
				switch (stageTick) {
					case 1:
						resetLoading();
						redraw = true;
						break;
					case 2: {
						releaseImage(1);
						if (hudTexts == null) {
							hudTexts = splitLines(loadText(screen));
						}
						// cursor is 0 after setState, so element 10 holds every hint. Hints are
						// written "1:text:2:text:...", and the text for mission m lies between
						// "m:" and ":m+1:"; mission 6 therefore needs a ":7:" marker to end its
						// hint.
						String hints = (String) hudTexts.elementAt(cursor + 10);
						String prefix = mission + ":";
						hint = hints.substring(hints.indexOf(prefix) + prefix.length(),
								hints.indexOf(":" + (mission + 1) + ":"));
						break;
					}
					case 3:
						// Rewrites the whole store: stage 1 deletes it and writes the sound flag,
						// stage 2 writes progress, and stage 3 writes the resume point and closes
						// it.
						saveState(1);
						saveState(2);
						redraw = true;
						break;
					case 4:
						saveState(3);
						saveState(4);
						// The missions cycle through the three modes: 1 and 4 are arena, 2 and 5
						// are fight, 3 and 6 are shooting.
						switch (mission) {
							case 1:
							case 4:
								mode = 1;
								break;
							case 2:
							case 5:
								mode = 2;
								break;
							case 3:
							case 6:
								mode = 3;
								break;
							default:
								break;
						}
						redraw = true;
						break;
					default:
						// From step 5 on, the mode's own code continues the loading script and
						// then runs play on screens 10 to 12.
						switch (mode) {
							case 1:
								drawArena(g, paint);
								return;
							case 2:
								drawFight(g, paint);
								return;
							case 3:
								drawShooting(g, paint);
								break;
							default:
								break;
						}
						return;
				}
				if (paint && redraw) {
					redraw = false;
					drawLoading(g, 8, 0, true);
					if (stageTick > 1) {
						if (screenWidth > 120) {
							drawPanel(g, mission + ":" + hint, 5, 2 * (screenHeight / 10),
									2, -1, false);
							drawIcon(g, screenWidth - 32 - 1, 2 * (screenHeight / 10) - 10,
									mission - 1);
							return;
						}
						drawPanel(g, mission + ":" + hint, screenWidth / 2,
								5 * (screenHeight / 10), 2, 1, false);
						drawIcon(g, screenWidth / 2 - 16, screenHeight / 10, mission - 1);
						return;
					}
				}
				break;
			case 10:
			case 11:
			case 12:
				switch (mode) {
					case 1:
						drawArena(g, paint);
						break;
					case 2:
						drawFight(g, paint);
						break;
					case 3:
						drawShooting(g, paint);
						break;
					default:
						break;
				}
				return;
			case 13:
				// mission completed
				switch (stageTick) {
					case 1:
						redraw = true;
						break;
					case 2:
						lines = splitLines(loadText(screen));
						redraw = true;
						break;
					default:
						switch (pollKey()) {
							case -5:
								playMusic(2, 1);
								// The next mission becomes the resume point; it is written to the
								// store at the next loading or on screen 15.
								savedCharacter = chosenCharacter;
								mission++;
								startMission = mission;
								if (mission > 6) {
									setState((byte) 15);
									return;
								}
								setState((byte) 9);
								return;
							default:
								break;
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(0xC20AC9);
					g.fillRect(2, 2 * (screenHeight / 10) + 4, screenWidth - 4,
							screenHeight - (2 * (screenHeight / 10) + 16));
					if (stageTick > 1) {
						drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
								screenHeight / 10, 0, 1, false);
						drawText(g, ((String) lines.elementAt(1)) + " "
								+ ((String) lines.elementAt(2 + (mission - 1) / 2)), screenWidth / 2,
								6 * (screenHeight / 10), 2, 1);
						drawSprite(g, 2, screenWidth / 2 - 16, 4 * (screenHeight / 10),
								chosenCharacter);
						return;
					}
				}
				break;
			case 14:
				// pause menu
				switch (pollKey()) {
					case -5:
						playMusic(2, 1);
						// Cursor 0 resumes and marks the active mode's view for a full redraw.
						// Cursor 1 restarts the mission through loading, where the mode is chosen
						// again. Cursor 4 releases the mode's resources and returns to the menu.
						switch (cursor) {
							case 0:
								redraw = true;
								switch (mode) {
									case 1:
										level.dirty = 1;
										break;
									case 2:
										hudDirty = 1;
										break;
									case 3:
										aimDirty = 1;
										break;
									default:
										break;
								}
								setState((byte) 11);
								return;
							case 1:
								cleanupMode();
								setState((byte) 9);
								mode = 0;
								return;
							case 2:
								setState((byte) 6);
								return;
							case 3:
								setState((byte) 8);
								return;
							case 4:
								cleanupMode();
								setState((byte) 1);
								mode = 0;
								return;
							case 5:
								setState((byte) 16);
								return;
							default:
								break;
						}
						break;
					case -4:
						redraw = true;
						if (++cursor >= 6) {
							cursor = 0;
						}
						playMusic(1, 1);
						break;
					case -3:
						redraw = true;
						if (--cursor < 0) {
							cursor = 5;
						}
						playMusic(1, 1);
						break;
					default:
						break;
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// The pause items are hudTexts 4 to 9.
					drawPanel(g, (String) hudTexts.elementAt(cursor + 4),
							screenWidth / 2, 5 * (screenHeight / 10) + 3, 0, 1, true);
					return;
				}
				break;
			case 15:
				// game finished
				if (stageTick >= 10) {
					stageTick++;
				}
				// Steps 1 to 4 save the final state while the loading bar shows; after that,
				// action goes to screen 7.
				switch (stageTick) {
					case 1:
						lines = splitLines(loadText(screen));
						resetLoading();
						redraw = true;
						break;
					case 2:
						redraw = true;
						break;
					case 3:
						saveState(1);
						saveState(2);
						redraw = true;
						break;
					case 4:
						saveState(3);
						saveState(4);
						redraw = true;
						break;
					default:
						switch (pollKey()) {
							case -5:
								setState((byte) 7);
								return;
							default:
								break;
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					switch (stageTick) {
						case 1:
						case 2:
						case 3:
							drawLoading(g, 4, 0, true);
							return;
						default:
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
									screenHeight / 10, 0, 1, false);
							g.setColor(0xC20AC9);
							g.fillRect(2, 3 * (screenHeight / 10) + 4, screenWidth - 4,
									screenHeight - (3 * (screenHeight / 10) + 8));
							drawWrapped(g, (String) lines.elementAt(1), 20, 4 * (screenHeight / 10),
									screenWidth, 2, 1);
							break;
					}
				}
				break;
			case 16:
				// quit confirmation
				if (stageTick == 1) {
					lines = splitLines(loadText(screen));
					redraw = true;
				} else {
					switch (pollKey()) {
						case -7:
						case 51:
							goBack();
							return;
						case -5:
							playMusic(2, 1);
							// Setting screen to -1 ends the loop in run, which then destroys the
							// app.
							if (cursor == 0) {
								cleanupMode();
								mode = 0;
								screen = -1;
								return;
							}
							goBack();
							return;
						case -4:
							playMusic(1, 1);
							cursor = 1;
							redraw = true;
							break;
						case -3:
							playMusic(1, 1);
							cursor = 0;
							redraw = true;
							break;
						default:
							break;
					}
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawPanel(g, (String) lines.elementAt(0), screenWidth / 2,
							screenHeight / 2 - 20, 2, 1, true);
					drawText(g, (String) lines.elementAt(1), screenWidth / 2 - 20,
							screenHeight / 2 + 20, cursor == 0 ? 0 : 2, -1);
					drawText(g, (String) lines.elementAt(2), screenWidth / 2 + 20,
							screenHeight / 2 + 20, cursor == 1 ? 0 : 2, -1);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * When p is closer than radius, adds pts to power and hp to health. power is clamped to
	 * 0..maxPower, but health is not clamped. A boss at exactly 0 health plays sound 10; otherwise
	 * a hit on the hero's team plays sound 6. Returns whether it hit.
	 */
	static final boolean hitActor(Actor a, Point p, int radius, int pts, int hp) {
		if (a.position.distanceTo(p.x, p.y) < radius) {
			a.power += pts;
			a.health += hp;
			if (a.power < 0) {
				a.power = 0;
			}
			if (a.power > a.maxPower) {
				a.power = a.maxPower;
			}
			if (a.health == 0 && a.boss == 1) {
				playMusic(10, 1);
			} else if (hero.team == a.team) {
				playMusic(6, 1);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tries every living actor except index ignoreId and stops at the first hit, so one call
	 * affects at most one actor.
	 */
	static final boolean hitAny(int ignoreId, Point p, int radius, int pts,
			int hp) {
		Actor a;
		for (int i = 0; i < actors.length; i++) {
			if (ignoreId == i) {
				continue;
			}
			a = actors[i];
			if (a.health > 0) {
				if (hitActor(a, p, radius, pts, hp)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Errors from a release are ignored so the remaining actors are still cleared.
	 */
	static final void clearActors() {
		for (int i = 0; i < actors.length; i++) {
			try {
				actors[i].release();
				actors[i] = null;
			} catch (Exception ex) {
			}
		}
		actors = null;
		System.gc();
	}

	/**
	 * Drops everything arena mode loaded, so screen 9 can load again from scratch.
	 */
	static final void unloadLevel() {
		frameImage = null;
		frameGraphics = null;
		backImage = null;
		backGraphics = null;
		try {
			level.release();
		} catch (Exception ex) {
		}
		level = null;
		clearActors();
		releaseImage(5);
		releaseImage(6);
		releaseImage(7);
		releaseImage(8);
		cosTable = null;
		sinTable = null;
		stageIndex = 0;
		enemyPos = null;
		System.gc();
	}

	/**
	 * Arena mode for screens 9 to 12. Loading steps 5 to 8 build the buffers, sprites, trig
	 * tables, map and actors; screen 10 pans the camera along the stage's waypoints; screen 11
	 * plays; screen 12 shows the result and decides what comes next. In this mode g is
	 * frameGraphics, because run passes it in.
	 */
	static final void drawArena(Graphics g, boolean paint)
			throws Exception {
		switch (screen) {
			case 9:
				switch (stageTick) {
					case 5:
						frameImage = Image.createImage(screenWidth, screenHeight);
						frameGraphics = frameImage.getGraphics();
						backImage = Image.createImage(screenWidth, screenHeight);
						backGraphics = backImage.getGraphics();
						frameGraphics.setColor(0);
						frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
						redraw = true;
						break;
					case 6:
						ensureImage(5);
						// Mission 1 uses sheet 7 and mission 4 uses sheet 6.
						if (mission == 1) {
							ensureImage(7);
						} else {
							ensureImage(6);
						}
						ensureImage(8);
						cosTable = new Offset[36];
						sinTable = new Offset[36];
						loadTrig(0, "/cos.txt");
						loadTrig(1, "/sin.txt");
						redraw = true;
						break;
					case 7:
						level = new Level(8, 1);
						level.loadMap("/level_city.bin");
						level.loadMission("/mission" + mission + ".bin");
						stageIndex = 0;
						redraw = true;
						break;
					case 8: {
						// Slot 0 is the hero, followed by the soldiers with team 1 and then the
						// thugs with team 2; hitActor compares each team with the hero's.
						actors = new Actor[level.stages[stageIndex].soldiers.length
								+ level.stages[stageIndex].thugs.length + 1];
						int k = 0;
						// Heading and time limit depend on the mission and stage; 270 stays for
						// any other case.
						int heroAngle = 270;
						switch (mission) {
							case 1:
								switch (stageIndex) {
									case 0:
										heroAngle = 0;
										timeLimit = 90;
										break;
									default:
										heroAngle = 90;
										timeLimit = 120;
										break;
								}
								break;
							case 4:
								switch (stageIndex) {
									case 0:
										heroAngle = 180;
										timeLimit = 60;
										break;
									default:
										heroAngle = 90;
										timeLimit = 60;
										break;
								}
								break;
							default:
								break;
						}
						actors[0] = new Actor(0, (byte) 0, level.stages[stageIndex].heroInfo,
								heroAngle, (byte) 8, (byte) 7);
						k++;
						hero = actors[0];
						camera = new Point(hero.position);
						lastCamera = new Point(hero.position);
						for (int i = 0; i < level.stages[stageIndex].soldiers.length; i++) {
							actors[k] = new Actor(k, (byte) 1,
									level.stages[stageIndex].soldiers[i], 0, (byte) 9, (byte) 8);
							k++;
						}
						for (int i = 0; i < level.stages[stageIndex].thugs.length; i++) {
							actors[k] = new Actor(k, (byte) 2,
									level.stages[stageIndex].thugs[i], 0, (byte) 7, (byte) 5);
							k++;
						}
						enemyPos = level.stages[stageIndex].target;
						redraw = true;
						break;
					}
					case 9:
						redraw = true;
						break;
					default:
						// Play starts only after the loading script has run. Action starts the
						// camera pan, with enemyCount reused as the waypoint index.
						if (stageTick > 8) {
							switch (pollKey()) {
								case -5:
									level.dirty = 1;
									enemyCount = 0;
									hudDirty = 0;
									setState((byte) 10);
									return;
								default:
									break;
							}
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					if (stageTick < 9) {
						if (stageTick > 4) {
							drawLoading(g, 8, 0, true);
							if (screenWidth > 120) {
								drawPanel(g, mission + ":" + hint, 5,
										2 * (screenHeight / 10), 2, -1, false);
								drawIcon(g, screenWidth - 32 - 1, 2 * (screenHeight / 10) - 10,
										mission - 1);
								return;
							}
							drawPanel(g, mission + ":" + hint, screenWidth / 2,
									5 * (screenHeight / 10), 2, 1, false);
							drawIcon(g, screenWidth / 2 - 16, screenHeight / 10, mission - 1);
							return;
						}
						break;
					}
					level.dirty = 1;
					level.update();
					for (int i = 0; i < actors.length; i++) {
						actors[i].draw(g);
					}
					drawPanel(frameGraphics, "PRESS ACTION", screenWidth / 2 - 5,
							2 * (screenHeight / 10), 2, 1, false);
					g.setColor(0xC20AC9);
					g.fillRect(0, 6 * (screenHeight / 10) + 4, screenWidth, screenHeight);
					drawWrapped(g, level.stages[stageIndex].text, 20,
							7 * (screenHeight / 10), screenWidth, 2, 1);
					return;
				}
				break;
			case 10: {
				// camera flies along the waypoints before play starts
				int targetX = level.stages[stageIndex].waypoints[enemyCount].x;
				int targetY = level.stages[stageIndex].waypoints[enemyCount].y;
				int direction = -1;
				// Pans one axis at a time: the x checks come last, so an x difference sets the
				// direction over any y difference. Within 10 pixels on an axis, the camera snaps
				// to the target, so that axis stops and the other one takes over.
				if (camera.y < targetY) {
					direction = 2;
				}
				if (camera.y > targetY) {
					direction = 1;
				}
				if (camera.x > targetX) {
					direction = 4;
				}
				if (camera.x < targetX) {
					direction = 3;
				}
				lastCamera.setFrom(camera);
				camera.step(direction, 5);
				if (Math.abs(camera.y - targetY) < 10) {
					camera.y = targetY;
				}
				if (Math.abs(camera.x - targetX) < 10) {
					camera.x = targetX;
				}
				// Within 10 of the waypoint, the pan moves on to the next one.
				if (camera.distanceTo(targetX, targetY) < 10) {
					enemyCount++;
				}
				// Action skips the pan. Once it is skipped, or the last waypoint is passed, the
				// camera returns to the hero, the second counter restarts and play begins.
				if (pollKey() == -5 || enemyCount >= level.stages[stageIndex].waypoints.length) {
					camera.setFrom(hero.position);
					lastCamera.setFrom(hero.position);
					level.dirty = 1;
					clearKeys();
					elapsed = 0;
					setState((byte) 11);
					playMusic(5, 1);
				}
				// Keeps the index valid for the waypoint lookup in the next step.
				enemyCount %= level.stages[stageIndex].waypoints.length;
				level.update();
				hudDirty = 1;
				return;
			}
			case 11:
				// Holding -6, -7, 49 or 51 on screen 11 opens the pause menu.
				if (key != -6 && key != -7 && key != 49 && key != 51) {
					hero.onKey(key);
					// Only the hero gets the held key; the other actors get -10000.
					for (int i = 1; i < actors.length; i++) {
						actors[i].onKey(-10000);
					}
					// End checks run in order. The health-and-score case and going past timeLimit
					// (elapsed 91 for a limit of 90) end with sound 4; getting within 20 of the
					// target ends with sound 3.
					if (hero.health <= 0 && hero.score >= 20) {
						hero.power = 0;
						level.dirty = 1;
						setState((byte) 12);
						playMusic(4, 1);
						return;
					}
					if (timeLimit < elapsed) {
						hero.power = 0;
						level.dirty = 1;
						setState((byte) 12);
						playMusic(4, 1);
						return;
					}
					if (enemyPos.distanceTo(hero.position.x, hero.position.y) < 20) {
						hero.power = 0;
						level.dirty = 1;
						setState((byte) 12);
						playMusic(3, 1);
						return;
					}
					level.update();
					hudDirty = 1;
					return;
				}
				redraw = true;
				hudDirty = 0;
				setState((byte) 14);
				clearKeys();
				return;
			case 12:
				switch (stageTick) {
					case 1:
						redraw = true;
						break;
					default:
						if (pollKey() == -5) {
							playMusic(2, 1);
							// Success needs health, time and the target reached: the next stage
							// reloads from step 8, and after the last stage the mission is marked
							// as played. Any other result retries the same stage.
							if (hero.health > 0 && timeLimit >= elapsed) {
								if (enemyPos.distanceTo(hero.position.x, hero.position.y) < 20) {
									stageIndex++;
									if (stageIndex < level.stages.length) {
										clearActors();
										setState((byte) 9);
										// setState reset stageTick to 0. Setting it to 7 makes the
										// next step 8, which rebuilds the actors without reloading
										// images or the map, and the bar resumes at six of eight
										// steps.
										loadProgress = 6 * (barWidth / 8);
										stageTick = 7;
										return;
									}
									progress[mission - 1] = 1;
									if (choice == 0) {
										setState((byte) 5);
									} else {
										setState((byte) 13);
									}
									unloadLevel();
									mode = 0;
								}
								return;
							}
							clearActors();
							setState((byte) 9);
							loadProgress = 6 * (barWidth / 8);
							stageTick = 7;
							return;
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					level.dirty = 1;
					level.update();
				}
				break;
			default:
				break;
		}
	}

	static final void setHeroState(byte s) {
		stateTicks = 0;
		heroState = s;
	}

	/**
	 * Fight hero states: 0 and 1 idle, 2 wind-up, 3 punch, 5 and 6 left and right moves, 7 hit, 8
	 * out of stamina, 9 down, 10 finished. heroStamina recovers by 1 per frame up to 50.
	 */
	static final void stepHero() {
		stateTicks += frameMillis;
		if (heroStamina < 50) {
			heroStamina++;
		}
		switch (heroState) {
			case 0:
			case 1:
				if (heroStamina < 0) {
					setHeroState((byte) 8);
					return;
				}
				// A dodge costs 5 stamina and a punch costs 20, and each needs 200 ms in the idle
				// state first. Stamina may drop below 0; the next idle step then holds the hero in
				// state 8 until stamina passes 49, which takes 60 steps from -10.
				if (key == -3 && stateTicks > 200) {
					heroStamina -= 5;
					setHeroState((byte) 5);
					return;
				}
				if (key == -4 && stateTicks > 200) {
					heroStamina -= 5;
					setHeroState((byte) 6);
					return;
				}
				if ((key == -1 || key == -5) && stateTicks > 200) {
					heroStamina -= 20;
					setHeroState((byte) 2);
					return;
				}
				// Idle alternates between frames 0 and 1 every 500 ms without resetting
				// stateTicks, which also times the 200 ms before an action.
				if (stateTicks > 500) {
					heroState = (byte) (stateTicks / 500 % 2);
					return;
				}
				break;
			case 2:
				if (stateTicks > 200) {
					setHeroState((byte) 3);
					return;
				}
				break;
			case 3:
				if (stateTicks > 300) {
					setHeroState((byte) 0);
					return;
				}
				// The punch lands only if the foe is still idle. stepFoe runs after stepHero, and
				// when it sees state 3 it turns a wind-up, or an idle foe whose block is ready,
				// into state 4. A punch that lands deals shotTimer damage (5 after initDifficulty)
				// and sends the foe to state 7.
				if (foeState != 0 && foeState != 1) {
					break;
				}
				foeHp -= shotTimer;
				aimDirty = 1;
				playMusic(8, 1);
				setFoeState((byte) 7);
				return;
			case 5:
			case 6:
				if (stateTicks > 1500) {
					setHeroState((byte) 0);
					return;
				}
				break;
			case 7:
				// Being hit lasts 1000 ms, then the hero goes down at 0 health or back to idle.
				if (stateTicks > 1000 && heroHp <= 0) {
					setHeroState((byte) 9);
					return;
				}
				if (stateTicks > 1000 && heroHp > 0) {
					setHeroState((byte) 0);
					return;
				}
				break;
			case 8:
				if (heroStamina > 49) {
					setHeroState((byte) 0);
					return;
				}
				break;
			case 9:
				// State 10 ends the round in drawFight on screen 11.
				if (stateTicks > 1000) {
					setHeroState((byte) 10);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Leaving the strike state (3) restarts both foe timers from 0, so the next wind-up waits the
	 * full foeAttackDelay again.
	 */
	static final void setFoeState(byte s) {
		if (foeState == 3 && s != foeState) {
			foeAttackTicks = 0;
			foeBlockTicks = 0;
		}
		// A wind-up (2) that ends in anything but a strike, such as a block, sets foeAttackTicks
		// to foeAttackDelay - 200 so the foe winds up again about 200 ms later. It also sets
		// foeBlockTicks to foeBlockDelay, so the foe can block the next punch on its first idle
		// frame.
		if (foeState == 2 && s != 3) {
			foeAttackTicks = foeAttackDelay - 200;
			foeBlockTicks = foeBlockDelay;
		}
		foeTicks = 0;
		foeState = s;
	}

	/**
	 * Foe states: 0 and 1 idle, 2 wind-up, 3 strike, 4 block, 7 hit, 9 down, 10 finished. foeTicks
	 * times the current state, foeAttackTicks the next wind-up, and foeBlockTicks the next block.
	 */
	static final void stepFoe() {
		foeTicks += frameMillis;
		foeAttackTicks += frameMillis;
		foeBlockTicks += frameMillis;
		switch (foeState) {
			case 0:
			case 1:
				// foeAttackTicks keeps counting through idle, so a wind-up comes foeAttackDelay
				// after the last strike ended, e.g. 5000 ms at difficulty 0.
				if (foeAttackTicks > foeAttackDelay) {
					setFoeState((byte) 2);
					return;
				}
				// A punch against an idle foe is blocked once foeBlockDelay has passed since the
				// last block window was reset.
				if (heroState == 3 && foeBlockTicks > foeBlockDelay) {
					setFoeState((byte) 4);
					return;
				}
				// The idle frames alternate every foeIdleMillis.
				if (foeTicks > foeIdleMillis) {
					setFoeState((byte) ((foeState + 1) % 2));
					return;
				}
				break;
			case 2:
				if (heroState == 3) {
					setFoeState((byte) 4);
					return;
				}
				if (foeTicks > foeWindUpMillis) {
					setFoeState((byte) 3);
					return;
				}
				break;
			case 3:
				if (foeTicks > foeStrikeMillis) {
					setFoeState((byte) 0);
					return;
				}
				// The strike hurts the hero in states 0, 1, 2 and 8, so dodging (5, 6) or punching
				// (3) avoids it. The hurt hero moves to state 7, which this strike does not hit
				// again.
				if (heroState != 0 && heroState != 1 && heroState != 2 && heroState != 8) {
					break;
				}
				heroHp -= foeDamage;
				aimDirty = 1;
				playMusic(8, 1);
				setHeroState((byte) 7);
				return;
			case 4:
				if (foeTicks > foeBlockMillis) {
					setFoeState((byte) 0);
					return;
				}
				break;
			case 7:
				// A foe with no health left stays in the hit state for foeKnockoutMillis before
				// going down.
				if (foeTicks > foeKnockoutMillis && foeHp <= 0) {
					setFoeState((byte) 9);
					return;
				}
				if (foeTicks > foeHitMillis && foeHp > 0) {
					setFoeState((byte) 0);
					return;
				}
				break;
			case 9:
				if (foeTicks > foeDownMillis) {
					setFoeState((byte) 10);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Resets both fighters for a round and sets the foe's strength from 0 to 3; higher levels give
	 * more foe health and damage and shorter idle, wind-up and attack delays. foeBlockTicks starts
	 * at 10000, above every foeBlockDelay here, so an idle foe blocks punches from the start.
	 * setFoeState brings it back to 0 only when a strike ends.
	 */
	static final void initDifficulty(int difficulty) {
		heroState = 0;
		stateTicks = 0;
		heroHp = 50;
		heroStamina = 50;
		shotTimer = 5;
		foeBlockTicks = 10000;
		foeState = 0;
		foeTicks = 0;
		foeAttackTicks = 0;
		foeHitMillis = 500;
		foeBlockMillis = 500;
		foeStrikeMillis = 1000;
		foeKnockoutMillis = 1000;
		foeDownMillis = 1000;
		switch (difficulty) {
			case 0:
				foeHp = 50;
				foeDamage = 5;
				foeIdleMillis = 1000;
				foeAttackDelay = 5000;
				foeWindUpMillis = 1400;
				foeBlockDelay = 2500;
				break;
			case 1:
				foeHp = 70;
				foeDamage = 8;
				foeIdleMillis = 800;
				foeAttackDelay = 5000;
				foeWindUpMillis = 1000;
				foeBlockDelay = 2000;
				break;
			case 2:
				foeHp = 90;
				foeDamage = 12;
				foeIdleMillis = 600;
				foeAttackDelay = 4000;
				foeWindUpMillis = 800;
				foeBlockDelay = 1600;
				break;
			case 3:
				foeHp = 100;
				foeDamage = 16;
				foeIdleMillis = 500;
				foeAttackDelay = 3000;
				foeWindUpMillis = 400;
				foeBlockDelay = 2000;
				break;
			default:
				break;
		}
		// The maximum values are taken after the switch, so the health bars scale to the starting
		// health.
		heroMaxHp = heroHp;
		foeMaxHp = foeHp;
	}

	/**
	 * Frees the fight images and resets hudHeight so the next background measures it again.
	 */
	static final void cleanupFight() {
		releaseImage(bgImage);
		releaseImage(11);
		releaseImage(foeImage);
		hudHeight = -1;
	}

	/**
	 * Redraws the HUD strip only when asked: the portraits, then two health bars of screenWidth /
	 * 2 - 42 pixels. On a 176-wide screen a bar is 46 pixels, and a hero at 25 of 50 fills 25 * 46
	 * / 50 - 3 = 20. hudDirty is cleared even when nothing was drawn.
	 */
	static final void drawFightHud(Graphics g) {
		if (hudDirty == 1 || aimDirty == 1) {
			aimDirty = 0;
			int barLength = screenWidth / 2 - 2 - 36 - 4;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, hudHeight);
			drawSprite(g, 2, 2, (hudHeight >> 1) - 16, chosenCharacter);
			if (foeImage == 12) {
				drawSprite(g, 2, screenWidth / 2 + 2, (hudHeight >> 1) - 16, 1);
			} else {
				drawSprite(g, 2, screenWidth / 2 + 2, (hudHeight >> 1) - 16, 2);
			}
			g.setColor(0xff0000);
			g.drawRect(36, 2, barLength, hudHeight - 4);
			g.fillRect(38, 4, heroHp * barLength / heroMaxHp - 3, hudHeight - 7);
			g.setColor(0xff0000);
			g.drawRect(screenWidth / 2 + 36 + 2, 2, barLength, hudHeight - 4);
			g.fillRect(screenWidth / 2 + 36 + 4, 4, foeHp * barLength / foeMaxHp - 3, hudHeight - 7);
		}
		hudDirty = 0;
	}

	/**
	 * Draws the play area below the HUD: the background, the 90-second countdown on screen 11,
	 * then the foe and the hero according to their states. baseY lies half the background's height
	 * above the screen bottom, plus 20; with a 208-high screen and a 150-high background it is 208
	 * - 75 + 20 = 153.
	 */
	static final void drawFight(Graphics g) {
		drawFightHud(g);
		g.setColor(0);
		g.fillRect(0, hudHeight, screenWidth, screenHeight - hudHeight);
		drawSprite(g, bgImage, 0, 0, 0);
		if (screen == 11) {
			g.setColor(0);
			g.fillRect((screenWidth >> 1) - 10, hudHeight, 20, 10);
			drawText(g, (90 - elapsed) + "", screenWidth >> 1, hudHeight + 2, 2, 1);
		}
		int baseY = screenHeight - (images[bgImage].getHeight() >> 1) + 20;
		// Each state picks a column of the sheet and a height. The hero is drawn last, so it
		// appears in front.
		switch (foeState) {
			case 0:
				drawSprite(g, foeImage, screenWidth >> 1, baseY - 10, 0);
				break;
			case 1:
				drawSprite(g, foeImage, screenWidth >> 1, baseY - 10, 1);
				break;
			case 2:
				drawSprite(g, foeImage, screenWidth >> 1, baseY - 10, 2);
				break;
			case 3:
				drawSprite(g, foeImage, screenWidth >> 1, baseY - 5, 3);
				break;
			case 4:
				drawSprite(g, foeImage, screenWidth >> 1, baseY - 10, 5);
				break;
			case 7:
				drawSprite(g, foeImage, screenWidth >> 1, baseY - 15, 4);
				break;
			case 9:
			case 10:
				drawSprite(g, foeImage, screenWidth >> 1, baseY - 20, 6);
				break;
			default:
				break;
		}
		switch (heroState) {
			case 0:
				drawSprite(g, 11, screenWidth >> 1, baseY + 10, 0);
				return;
			case 1:
				drawSprite(g, 11, screenWidth >> 1, baseY + 10, 1);
				return;
			case 2:
				drawSprite(g, 11, screenWidth >> 1, baseY + 10, 0);
				return;
			case 3:
				drawSprite(g, 11, screenWidth >> 1, baseY, 5);
				return;
			case 5:
				drawSprite(g, 11, (screenWidth >> 1) - 10, baseY + 10, 2);
				return;
			case 6:
				drawSprite(g, 11, (screenWidth >> 1) + 10, baseY + 10, 3);
				return;
			case 7:
				drawSprite(g, 11, screenWidth >> 1, baseY + 20, 4);
				return;
			case 8:
				drawSprite(g, 11, screenWidth >> 1, baseY + 14, 6);
				return;
			case 9:
			case 10:
				drawSprite(g, 11, screenWidth >> 1, baseY + 16, 7);
				break;
			default:
				break;
		}
	}

	/**
	 * Fight mode for screens 9 to 12: a best of three rounds, where each round runs loading steps
	 * 5 to 9, then a countdown on screen 10, then play on screen 11.
	 */
	static final void drawFight(Graphics g, boolean paint)
			throws Exception {
		switch (screen) {
			case 9:
				switch (stageTick) {
					case 5:
						redraw = true;
						break;
					case 6:
						if (mission == 2) {
							bgImage = 9;
							foeImage = 12;
						} else {
							bgImage = 10;
							foeImage = 13;
						}
						ensureImage(bgImage);
						ensureImage(11);
						ensureImage(foeImage);
						stageIndex = 0;
						lastWinner = -1;
						heroScore = 0;
						foeScore = 0;
						hudDirty = 1;
						redraw = true;
						break;
					case 7:
						// The intro text is set up only for the first round; later rounds skip the
						// action prompt.
						if (stageIndex == 0) {
							lines = new Vector();
							if (mission == 2) {
								lines.addElement("ARE YOU READY FOR YOUR TRAINING? USE 6 AND 4 TO AVOID, USE 5 TO ATTACK");
							} else {
								lines.addElement("JHONNY IS PREPARING HIS FISTS TO MAKE YOU A NEW FACE, COULD YOU RESIST HIS ATTACKS?");
							}
						}
						redraw = true;
						break;
					case 8:
						// Mission 2 uses levels 0, 1 and 1 over its rounds, and mission 5 uses 2,
						// 3 and 3.
						switch (mission) {
							case 2:
								switch (stageIndex) {
									case 0:
										initDifficulty(0);
										break;
									case 1:
										initDifficulty(1);
										break;
									case 2:
										initDifficulty(1);
										break;
									default:
										break;
								}
								break;
							case 5:
								switch (stageIndex) {
									case 0:
										initDifficulty(2);
										break;
									case 1:
										initDifficulty(3);
										break;
									case 2:
										initDifficulty(3);
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
						redraw = true;
						break;
					case 9:
						redraw = true;
						break;
					default:
						if (stageIndex > 0) {
							clearKeys();
							elapsed = 0;
							setState((byte) 10);
							return;
						}
						if (stageTick > 8) {
							switch (pollKey()) {
								case -5:
									clearKeys();
									elapsed = 0;
									hudDirty = 1;
									setState((byte) 10);
									return;
								default:
									break;
							}
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					if (stageTick < 9) {
						drawLoading(g, 8, 0, true);
						if (screenWidth > 120) {
							drawPanel(g, mission + ":" + hint, 5, 2 * (screenHeight / 10),
									2, -1, false);
							drawIcon(g, screenWidth - 32 - 1, 2 * (screenHeight / 10) - 10,
									mission - 1);
							return;
						}
						drawPanel(g, mission + ":" + hint, screenWidth / 2,
								5 * (screenHeight / 10), 2, 1, false);
						drawIcon(g, screenWidth / 2 - 16, screenHeight / 10, mission - 1);
						return;
					}
					drawFight(g);
					if (stageIndex == 0) {
						drawPanel(g, "PRESS ACTION", screenWidth / 2 - 5,
								2 * (screenHeight / 10), 2, 1, false);
						g.setColor(0xC20AC9);
						g.fillRect(0, 6 * (screenHeight / 10) + 4, screenWidth, screenHeight);
						drawWrapped(g, (String) lines.elementAt(0), 20,
								7 * (screenHeight / 10), screenWidth, 2, 1);
						return;
					}
				}
				break;
			case 10:
				switch (stageTick) {
					case 1:
						lines = new Vector();
						lines.addElement("ROUND");
						lines.addElement("FIGHT");
						countdown = 5;
						redraw = true;
						break;
					default:
						// timer is 0 in the step after run completes a second, so the countdown
						// falls by about one per second. At 3 and 2 it shows "ROUND n", at 1 the
						// second line, and at 0 play starts.
						if (timer == 0) {
							countdown--;
							redraw = true;
						}
						if (countdown == 0) {
							hudDirty = 1;
							playMusic(7, 1);
							setState((byte) 11);
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					hudDirty = 1;
					drawFight(g);
					if (countdown > 1 && countdown < 4) {
						drawPanel(g, ((String) lines.elementAt(0)) + " "
								+ (stageIndex + 1), screenWidth / 2,
								3 * (screenHeight / 10), 0, 1, false);
					}
					if (countdown == 1) {
						drawPanel(g, (String) lines.elementAt(1), screenWidth / 2,
								3 * (screenHeight / 10), 0, 1, false);
						return;
					}
				}
				break;
			case 11:
				if (key != -6 && key != -7 && key != 49 && key != 51) {
					stepHero();
					stepFoe();
					// A round ends after 90 s, matching the timer drawFight shows. Relative health
					// is scaled by 1000 so the ratios compare as integers: 20 of 50 gives 400 and
					// 30 of 70 gives 428, so the foe wins, and a tie also goes to the foe.
					if (elapsed > 90) {
						// time is up: the fighter with more relative health wins
						if (heroHp * 1000 / heroMaxHp > foeHp * 1000 / foeMaxHp) {
							lastWinner = 0;
							heroScore++;
							if (heroScore == 2) {
								playMusic(3, 1);
							} else {
								playMusic(7, 1);
							}
						} else {
							lastWinner = 1;
							foeScore++;
							if (foeScore == 2) {
								playMusic(4, 1);
							} else {
								playMusic(7, 1);
							}
						}
						setState((byte) 12);
						return;
					}
					// While neither fighter has finished, the frame is drawn and play goes on.
					if (heroState != 10 && foeState != 10) {
						drawFight(g);
						return;
					}
					// The foe is checked first, so if both finish in the same step the hero wins
					// the round.
					if (foeState == 10) {
						lastWinner = 0;
						heroScore++;
						if (heroScore == 2) {
							playMusic(3, 1);
						} else {
							playMusic(7, 1);
						}
					} else {
						lastWinner = 1;
						foeScore++;
						if (foeScore == 2) {
							playMusic(4, 1);
						} else {
							playMusic(7, 1);
						}
					}
					setState((byte) 12);
					return;
				}
				redraw = true;
				setState((byte) 14);
				clearKeys();
				return;
			case 12:
				switch (stageTick) {
					case 1:
						redraw = true;
						break;
					default:
						if (pollKey() == -5) {
							playMusic(2, 1);
							// Best of three: two round wins (heroScore == 2) complete the mission.
							if (stageIndex > 0 && heroScore == 2) {
								progress[mission - 1] = 1;
								if (choice == 0) {
									setState((byte) 5);
								} else {
									setState((byte) 13);
								}
								cleanupFight();
								mode = 0;
								return;
							}
							stageIndex++;
							setState((byte) 9);
							// A foe match win (foeScore == 2) re-enters loading at stage 6, which
							// resets stageIndex and both scores, so the whole match
							// restarts. Otherwise stage 7 continues with the next round, and stage
							// 8 applies the difficulty for the new stageIndex.
							if (foeScore == 2) {
								stageTick = 5;
							} else {
								stageTick = 6;
							}
							loadProgress = stageTick * (barWidth / 8);
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					hudDirty = 1;
					drawFight(g);
					drawBorders(g, offsetX, offsetY);
					if (lastWinner == 1) {
						drawPanel(g, (String) hudTexts.elementAt(2), screenWidth / 2,
								screenHeight / 10, 0, 1, false);
					}
					if (lastWinner == 0) {
						drawPanel(g, (String) hudTexts.elementAt(1), screenWidth / 2,
								screenHeight / 10, 0, 1, false);
					}
					g.setColor(0);
					g.fillRect(0, 7 * (screenHeight / 10) - 7, screenWidth, 30);
					drawSprite(g, 2, screenWidth / 2 - 16, 7 * (screenHeight / 10) - 8,
							chosenCharacter);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces the targets for one round. Each target is created interval ms after the previous
	 * one: 6 targets at 9000 appear at 9000, 18000 and so on up to 54000. The hero starts each
	 * round at 100 hp.
	 */
	static final void initStage(int numTargets, int interval, int hp) {
		targets = null;
		System.gc();
		aimPos.setXY(screenWidth / 2, screenHeight / 2);
		heroHp = 100;
		heroMaxHp = heroHp;
		heroScore = 0;
		shotTimer = 0;
		int spriteHeight = 60;
		// Sheet 16 has 30-pixel cells; other sheets have 60-pixel cells.
		if (foeImage == 16) {
			spriteHeight = 30;
		}
		Point center = new Point(screenWidth / 2, screenHeight / 2);
		enemyCount = (byte) numTargets;
		targets = new Target[enemyCount];
		long tCreation = interval;
		for (int i = 0; i < enemyCount; i++) {
			targets[i] = new Target(i);
			// Each target gets a random spot around the screen centre, picked from four spots for
			// mission 3 and five for mission 6.
			switch (randomInt(mission == 3 ? 4 : 5)) {
				case 0: {
					Point p = new Point(center.x + (mission == 3 ? -56 : -24),
							center.y + (mission == 3 ? 14 : -15));
					targets[i].spawn(foeImage, 30, spriteHeight, mission == 3 ? 1 : 3, p, hp,
							tCreation);
					break;
				}
				case 1: {
					Point p = new Point(center.x + (mission == 3 ? 40 : 32),
							center.y + (mission == 3 ? 40 : -52));
					targets[i].spawn(foeImage, 30, spriteHeight, mission == 3 ? 4 : 1, p, hp,
							tCreation);
					break;
				}
				case 2: {
					Point p = new Point(center.x + (mission == 3 ? 40 : 54),
							center.y + (mission == 3 ? -24 : 25));
					targets[i].spawn(foeImage, 30, spriteHeight, 4, p, hp,
							tCreation);
					break;
				}
				case 3: {
					Point p = new Point(center.x + (mission == 3 ? -32 : 2),
							center.y + (mission == 3 ? -8 : 25));
					targets[i].spawn(foeImage, 30, spriteHeight, mission == 3 ? 2 : 1, p, hp,
							tCreation);
					break;
				}
				default: {
					Point p = new Point(center.x + (mission == 3 ? -60 : -74),
							center.y + (mission == 3 ? -45 : -39));
					targets[i].spawn(foeImage, 30, spriteHeight, mission == 3 ? 1 : 3, p, hp,
							tCreation);
					break;
				}
			}
			// Each target's creation time is one interval later than the previous target's.
			tCreation += interval;
		}
	}

	/**
	 * Fires, or moves the crosshair by 8 pixels, for the held key on each step. A shot hits at
	 * most one target: the first one in state 1 to 3 under the crosshair goes to state 4 and adds
	 * a hit. Movement stops 16 pixels inside the background: on a 176-wide screen with a 160-wide
	 * background, x stops at 152, since 152 + 16 is not below 168.
	 */
	static final void handleAim(int key) {
		switch (key) {
			case -5:
				// In shooting, heroStamina marks the muzzle flash for the next draw, which then
				// clears it.
				heroStamina = 1;
				playMusic(9, 1);
				Target t;
				for (int i = 0; i < enemyCount; i++) {
					t = targets[i];
					byte st = t.state;
					if ((st == 1 || st == 2 || st == 3) && t.hitTest(aimPos)) {
						t.setState((byte) 4);
						heroScore++;
						aimDirty = 1;
						return;
					}
				}
				break;
			case -4:
				if (aimPos.x + 16 < (screenWidth >> 1)
						+ (images[bgImage].getWidth() >> 1)) {
					aimPos.x += 8;
					return;
				}
				break;
			case -3:
				if (aimPos.x - 16 > (screenWidth >> 1)
						- (images[bgImage].getWidth() >> 1)) {
					aimPos.x -= 8;
					return;
				}
				break;
			case -2:
				if (aimPos.y + 16 < (screenHeight >> 1)
						+ (images[bgImage].getHeight() >> 1)) {
					aimPos.y += 8;
					return;
				}
				break;
			case -1:
				if (aimPos.y - 16 > hudHeight) {
					aimPos.y -= 8;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Frees the shooting images and resets hudHeight so the next background measures it again.
	 */
	static final void cleanupShooting() {
		releaseImage(bgImage);
		releaseImage(foeImage);
		hudHeight = -1;
	}

	/**
	 * Applies an enemy shot for 12 damage, so a hero at 100 survives eight shots and falls at the
	 * ninth (100 - 108). enemyPos marks the shooter's flash for one draw, and hitPos keeps the
	 * impact for the 20 frames of shotTimer.
	 */
	static final void fire(int atX, int atY) {
		heroHp -= 12;
		aimDirty = 1;
		enemyPos.setXY(atX, atY);
		hitPos.setXY(atX, atY);
		shotTimer = 20;
		playMusic(9, 1);
	}

	/**
	 * Redraws the HUD when aimDirty is set: the portrait, a health bar of screenWidth - 58 pixels
	 * and the hit count aligned right. Font 0 draws with strip 3, so the count's width is measured
	 * with strip 3.
	 */
	static final void drawShootingHud(Graphics g) {
		if (aimDirty == 1) {
			aimDirty = 0;
			int barLength = screenWidth - 2 - 36 - 20;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, hudHeight);
			drawSprite(g, 2, 2, 2, chosenCharacter);
			g.setColor(0xff0000);
			g.drawRect(36, 2, barLength, hudHeight - 4);
			g.fillRect(38, 4, heroHp * barLength / heroMaxHp - 3, hudHeight - 7);
			String whole = "" + heroScore;
			drawText(g, whole, screenWidth - textWidth(whole, 3), 2, 0, -1);
		}
	}

	/**
	 * shotTimer at 20 means a shot was just fired: the flash is drawn at the shooter once and
	 * enemyPos is cleared. After that, the impact frame shows at hitPos until the timer reaches 0.
	 */
	static final void drawShooting(Graphics g) {
		drawShootingHud(g);
		g.setColor(0);
		g.fillRect(0, hudHeight, screenWidth, screenHeight - hudHeight);
		drawSprite(g, bgImage, 0, 0, 0);
		for (int i = 0; i < enemyCount; i++) {
			targets[i].draw(g);
		}
		if (enemyPos.x != -1 && shotTimer == 20) {
			drawSprite(g, 2, enemyPos.x - 16, enemyPos.y - 16, 12);
			enemyPos.setXY(-1, -1);
		} else if (shotTimer > 0) {
			drawSprite(g, 2, hitPos.x - 16, hitPos.y - 16, 14);
		}
		if (shotTimer > 0) {
			shotTimer--;
		}
		// The crosshair is drawn after the targets, with the player's muzzle flash on top of it.
		drawSprite(g, 2, aimPos.x - 16, aimPos.y - 16, 15);
		if (heroStamina > 0) {
			heroStamina = 0;
			drawSprite(g, 2, aimPos.x - 16, aimPos.y - 16, 12);
		}
	}

	/**
	 * Shooting mode for screens 9 to 12: three rounds of targets. A round ends when the targets'
	 * update results add up to 0 or when the hero's health runs out.
	 */
	static final void drawShooting(Graphics g, boolean paint)
			throws Exception {
		switch (screen) {
			case 9:
				switch (stageTick) {
					case 5:
						redraw = true;
						break;
					case 6:
						if (mission == 3) {
							bgImage = 14;
							foeImage = 16;
						} else {
							bgImage = 15;
							foeImage = 17;
						}
						ensureImage(bgImage);
						ensureImage(foeImage);
						stageIndex = 0;
						// initStage places aimPos at the screen centre.
						aimPos = new Point();
						enemyPos = new Point(-1, -1);
						hitPos = new Point(-1, -1);
						shotTimer = 0;
						redraw = true;
						break;
					case 7:
						if (stageIndex == 0) {
							lines = new Vector();
							if (mission == 3) {
								lines.addElement("PREPARE YOUR SHOOTING SKILLS! MOVE WITH 4,6,2,8 AND 5 TO SHOOT");
							} else {
								lines.addElement("JHONNY ARE CALLED ALL HIS PEOPLE TO CATCH YOU, PREPARE YOUR GUN IS TIME TO SHOOT!");
							}
						}
						redraw = true;
						aimDirty = 1;
						break;
					case 8:
						// Each later round spawns more targets at shorter intervals.
						if (mission == 3) {
							switch (stageIndex) {
								case 0:
									initStage(6, 9000, 8000);
									break;
								case 1:
									initStage(8, 5000, 6000);
									break;
								case 2:
									initStage(10, 3000, 4000);
									break;
								default:
									break;
							}
						} else {
							switch (stageIndex) {
								case 0:
									initStage(10, 7000, 8000);
									break;
								case 1:
									initStage(15, 3500, 5000);
									break;
								case 2:
									initStage(20, 3000, 5000);
									break;
								default:
									break;
							}
						}
						aimDirty = 1;
						redraw = true;
						break;
					case 9:
						aimDirty = 1;
						redraw = true;
						break;
					default:
						if (stageTick > 8) {
							// Only the first round waits for action; later rounds go straight to
							// the countdown.
							if (stageIndex == 0) {
								switch (pollKey()) {
									case -5:
										clearKeys();
										elapsed = 0;
										aimDirty = 1;
										setState((byte) 10);
										return;
									default:
										break;
								}
								break;
							}
							clearKeys();
							elapsed = 0;
							aimDirty = 1;
							setState((byte) 10);
							return;
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					if (stageTick < 9) {
						drawLoading(g, 8, 0, true);
						if (screenWidth > 120) {
							drawPanel(g, mission + ":" + hint, 5, 2 * (screenHeight / 10),
									2, -1, false);
							drawIcon(g, screenWidth - 32 - 1, 2 * (screenHeight / 10) - 10,
									mission - 1);
							return;
						}
						drawPanel(g, mission + ":" + hint, screenWidth / 2,
								5 * (screenHeight / 10), 2, 1, false);
						drawIcon(g, screenWidth / 2 - 16, screenHeight / 10, mission - 1);
						return;
					}
					drawShooting(g);
					if (stageIndex == 0) {
						drawPanel(g, "PRESS ACTION", screenWidth / 2 - 5,
								2 * (screenHeight / 10), 2, 1, false);
						g.setColor(0xC20AC9);
						g.fillRect(0, 6 * (screenHeight / 10) + 4, screenWidth, screenHeight);
						drawWrapped(g, (String) lines.elementAt(0), 20,
								7 * (screenHeight / 10), screenWidth, 2, 1);
						return;
					}
				}
				break;
			case 10:
				switch (stageTick) {
					case 1:
						lines = new Vector();
						lines.addElement("ROUND");
						lines.addElement("SHOOT");
						countdown = 5;
						redraw = true;
						break;
					default:
						if (timer == 0) {
							countdown--;
							redraw = true;
						}
						if (countdown == 0) {
							aimDirty = 1;
							playMusic(7, 1);
							setState((byte) 11);
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					aimDirty = 1;
					drawShooting(g);
					if (countdown > 1 && countdown < 4) {
						drawPanel(g, ((String) lines.elementAt(0)) + " "
								+ (stageIndex + 1), screenWidth / 2,
								3 * (screenHeight / 10), 0, 1, false);
					}
					if (countdown == 1) {
						drawPanel(g, (String) lines.elementAt(1), screenWidth / 2,
								3 * (screenHeight / 10), 0, 1, false);
						return;
					}
				}
				break;
			case 11:
				if (key != -6 && key != -7 && key != 49 && key != 51) {
					handleAim(key);
					int active = 0;
					for (int i = 0; i < enemyCount; i++) {
						// The round ends when the summed update results come to 0.
						active += targets[i].update(frameMillis);
					}
					if (active == 0) {
						setState((byte) 12);
						// stageIndex above 1 means the third round, which plays the final sound.
						if (stageIndex > 1) {
							playMusic(3, 1);
							return;
						}
						playMusic(7, 1);
						return;
					}
					if (heroHp <= 0) {
						setState((byte) 12);
						playMusic(4, 1);
						return;
					}
					drawShooting(g);
					return;
				}
				redraw = true;
				setState((byte) 14);
				clearKeys();
				return;
			case 12:
				switch (stageTick) {
					case 1:
						redraw = true;
						break;
					default:
						if (pollKey() == -5) {
							playMusic(2, 1);
							// Running out of health retries the same round, since step 7 then 8
							// rebuilds the targets. After the third round the mission is marked as
							// played; otherwise the next round starts the same way.
							if (heroHp <= 0) {
								setState((byte) 9);
								loadProgress = 6 * (barWidth / 8);
								stageTick = 7;
								return;
							}
							if (stageIndex > 1) {
								progress[mission - 1] = 1;
								if (choice == 0) {
									setState((byte) 5);
								} else {
									setState((byte) 13);
								}
								cleanupShooting();
								mode = 0;
								return;
							}
							stageIndex++;
							setState((byte) 9);
							loadProgress = 6 * (barWidth / 8);
							stageTick = 7;
						}
						break;
				}
				if (paint && redraw) {
					redraw = false;
					aimDirty = 1;
					drawShooting(g);
					drawBorders(g, offsetX, offsetY);
					if (heroHp <= 0) {
						drawPanel(g, (String) hudTexts.elementAt(2), screenWidth / 2,
								screenHeight / 10, 0, 1, false);
					} else {
						drawPanel(g, (String) hudTexts.elementAt(1), screenWidth / 2,
								screenHeight / 10, 0, 1, false);
					}
					g.setColor(0);
					g.fillRect(0, 9 * (screenHeight / 10) - 5, screenWidth, 15);
					// enemyCount is the number of targets spawned this round.
					drawText(g, heroScore + " HITS OF " + enemyCount, screenWidth / 2,
							9 * (screenHeight / 10), 0, 1);
					g.setColor(0);
					g.fillRect(0, 7 * (screenHeight / 10) - 7, screenWidth, 30);
					drawSprite(g, 2, screenWidth / 2 - 16, 7 * (screenHeight / 10) - 8,
							chosenCharacter);
				}
				break;
			default:
				break;
		}
	}
}
