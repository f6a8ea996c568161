/*
 * Checks game rules held in GameCanvas's static fields: records written by saveState and read back
 * by initGame, hash-separated texts and the glyphs they use, and character unlocks judged from
 * mission progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class RulesTest {

	/**
	 * Writes records 1 to 3 from a fixed state whose progress holds three 1 entries, so a later
	 * initGame is expected to report three completed missions.
	 */
	static void save(int startMission) throws Exception {
		GameCanvas.options = new boolean[] {true};
		GameCanvas.progress = new byte[] {1, 1, -1, 1, -1, -1};
		GameCanvas.savedCharacter = 0;
		GameCanvas.startMission = (byte) startMission;
		GameCanvas.saveState(1);
		GameCanvas.saveState(2);
		GameCanvas.saveState(3);
	}

	@Test
	public void storeIsReadBackInTheLayoutItIsWritten() throws Throwable {
		if (Phone.outside(this, "storeIsReadBackInTheLayoutItIsWritten")) {
			return;
		}
		// From an empty store, initGame falls back to defaults: the option off, no saved character
		// (-1) and mission 1.
		GameCanvas.deleteStore();
		GameCanvas.initGame();
		assertFalse(GameCanvas.options[0]);
		assertEquals(-1, GameCanvas.savedCharacter);
		assertEquals(1, GameCanvas.startMission);
		save(4);
		// saving again replaces the records instead of adding to them
		save(5);
		// The second save wins on reload: startMission comes back as 5, not 4.
		GameCanvas.initGame();
		assertTrue(GameCanvas.options[0]);
		assertEquals(3, GameCanvas.completedCount);
		assertEquals(-1, GameCanvas.progress[2]);
		assertEquals(1, GameCanvas.progress[3]);
		assertEquals(0, GameCanvas.savedCharacter);
		assertEquals(5, GameCanvas.startMission);
	}

	@Test
	public void textsSplitAtHashesAndHoldEveryScreensLines() throws Throwable {
		if (Phone.outside(this, "textsSplitAtHashesAndHoldEveryScreensLines")) {
			return;
		}
		// Text after the last hash is dropped: "A#B#" gives two lines, "A#B" only "A", and an
		// empty string none.
		assertEquals(2, GameCanvas.splitLines("A#B#").size());
		Vector lines = GameCanvas.splitLines("A#B");
		assertEquals(1, lines.size());
		assertEquals("A", lines.elementAt(0));
		assertEquals(0, GameCanvas.splitLines("").size());
		GameCanvas.loadTextIndex();
		// Expected line count for each text index; -1 skips the count check for that text, but its
		// characters are still checked.
		int[] sizes = {5, 6, 3, -1, 2, 9, -1, -1, 5, 12, 0, 0, 0, 5, 0, 2, 3};
		for (int i = 0; i < sizes.length; i++) {
			lines = GameCanvas.splitLines(GameCanvas.loadText(i));
			if (sizes[i] >= 0) {
				assertEquals("text " + i, sizes[i], lines.size());
			}
			for (int k = 0; k < lines.size(); k++) {
				String line = (String) lines.elementAt(k);
				for (int c = 0; c < line.length(); c++) {
					// Every character must map into glyph range 0 to 48, so a text with an
					// unmapped character fails here.
					int glyph = GameCanvas.glyphIndex(line.charAt(c));
					assertTrue(line, glyph >= 0 && glyph < 49);
				}
			}
		}
		// the hints name every mission, 1 to 6, ended by 7
		String hints = (String) GameCanvas.splitLines(GameCanvas.loadText(9)).elementAt(10);
		for (int m = 1; m <= 7; m++) {
			assertTrue(hints.indexOf(m + ":") >= 0);
		}
	}

	@Test
	public void characterUnlocksOnlyWithEveryMissionOfItsBlock() throws Throwable {
		if (Phone.outside(this, "characterUnlocksOnlyWithEveryMissionOfItsBlock")) {
			return;
		}
		// Progress entry 5 is -1, so the need {0} fails, putting -1 in front makes it pass, and
		// once entry 5 is 1 the plain {0} passes.
		GameCanvas.progress = new byte[] {1, 1, 1, 1, 1, -1};
		Vector need = new Vector();
		need.addElement(new Integer(0));
		assertFalse(GameCanvas.isUnlocked(need));
		need.insertElementAt(new Integer(-1), 0);
		assertTrue(GameCanvas.isUnlocked(need));
		need.removeElementAt(0);
		GameCanvas.progress[5] = 1;
		assertTrue(GameCanvas.isUnlocked(need));
	}
}
