import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void playWithoutSaveThenContinueAfterRestart() throws Exception {
		File dir = home.getRoot();
		Phone.toMenu(false, dir);
		Phone.newGame();
		assertEquals(1, Phone.num("mission"));
		assertEquals("CROSS THE CITY", Phone.get("hint"));
		// the phone is switched off and on: the record store is all that stays
		Phone.toMenu(false, dir);
		assertEquals(0, Phone.num("savedCharacter"));
		Phone.continueGame();
		assertEquals(1, Phone.num("mission"));
		assertEquals(1, Phone.num("mode"));
	}
}
