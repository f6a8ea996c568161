/*
 * Boots the game in the headless emulator and walks its menus by key presses: the splash and sound
 * question, the main menu's wrapping cursor, mission replay, help, credits, sound options and
 * quitting. Each test starts from a fresh boot through Phone and reads GameCanvas fields by
 * reflection. It waits with await or settled because the game's thread may act on a key only after
 * Phone.key has returned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {

	@Test
	public void startShowsSplashSoundQuestionAndAWrappingMenu() throws Exception {
		Phone.boot(null);
		Phone.key(-5);
		Phone.await("stageTick", 10);
		assertEquals("ENABLE SOUND?", Phone.lines().elementAt(0));
		assertEquals("LOCKED", Phone.get("prompt"));
		Phone.key(-5);
		Phone.await("screen", 1);
		assertEquals(6, Phone.lines().size());
		// From the first item, left wraps to the last of the six; then right twice goes 5, 0, 1.
		Phone.key(-3);
		assertEquals(5, Phone.num("cursor"));
		Phone.key(-4);
		Phone.key(-4);
		assertEquals(1, Phone.num("cursor"));
		// idle frames hide the panel; a key brings it back without moving the cursor
		Phone.await("stageTick", 80);
		// Once stageTick reaches 80 the panel is hidden; this key brings it back with stageTick
		// below 80 and leaves the cursor on 1.
		Phone.key(-4);
		assertTrue(Phone.num("stageTick") < 80);
		assertEquals(1, Phone.num("cursor"));
	}

	@Test
	public void soundOnStartsAPlayerForEachSong() throws Exception {
		Phone.toMenu(true, null);
		assertTrue(((boolean[]) Phone.get("options"))[0]);
		// music is set once the player has started
		assertEquals(0, (int) Phone.settled(() -> Phone.num("music"), 0));
		assertEquals(Player.STARTED, ((Player) Phone.get("player")).getState());
		// Moving the cursor switches music to 1.
		Phone.key(-4);
		assertEquals(1, (int) Phone.settled(() -> Phone.num("music"), 1));
	}

	@Test
	public void missionsReplayOnlyCompletedOnes() throws Exception {
		Phone.toMenu(false, null);
		Phone.key(-4);
		Phone.key(-5);
		Phone.await("screen", 5);
		Phone.key(-5);
		// With no mission completed, fire stays on the mission list.
		assertEquals(5, Phone.num("screen"));
		((byte[]) Phone.get("progress"))[0] = 1;
		Phone.key(-5);
		Phone.await("screen", 4);
		assertEquals(1, Phone.num("mission"));
		assertEquals(0, Phone.num("choice"));
		Phone.key(-5);
		Phone.await("screen", 9);
	}

	@Test
	public void helpCreditsAndSoundOptions() throws Exception {
		Phone.toMenu(false, null);
		Phone.key(-4);
		Phone.key(-4);
		Phone.key(-5);
		Phone.await("screen", 6);
		Phone.turnPages();
		Phone.await("screen", 1);
		// The key counts assume the cursor is back on the first item: 4 rights reach credits here,
		// and 3 rights reach options below.
		for (int i = 0; i < 4; i++) {
			Phone.key(-4);
		}
		Phone.key(-5);
		Phone.await("screen", 7);
		Phone.turnPages();
		Phone.await("screen", 1);
		for (int i = 0; i < 3; i++) {
			Phone.key(-4);
		}
		Phone.key(-5);
		Phone.await("screen", 8);
		Phone.key(-5);
		// Fire turns sound on, and the next fire turns it off again.
		assertTrue(Phone.settled(() -> ((boolean[]) Phone.get("options"))[0], true));
		Phone.key(-5);
		assertTrue(!Phone.settled(() -> ((boolean[]) Phone.get("options"))[0], false));
		Phone.key(-2);
		Phone.key(-5);
		Phone.await("screen", 1);
	}

	@Test
	public void quitAsksThenEndsTheMidlet() throws Exception {
		Phone.toMenu(false, null);
		Phone.key(-3);
		Phone.key(-5);
		Phone.await("screen", 16);
		Phone.key(-4);
		Phone.key(-5);
		Phone.await("screen", 1);
		Phone.key(-7);
		Phone.await("screen", 16);
		// -7 opens the quit question as well, and the MIDlet still has its context.
		assertNotNull(MIDletBridge.getMIDletContext(Phone.midlet));
		Phone.key(-3);
		Phone.key(-5);
		Phone.await("screen", -1);
		// Waits up to 2 s, 100 times 20 ms, for the emulator to drop the MIDlet's context.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Phone.midlet) != null; i++) {
			Thread.sleep(20);
		}
		assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
	}
}
