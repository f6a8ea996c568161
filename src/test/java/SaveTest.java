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
		Phone.key(-5);
		Phone.await("screen", 3);
		int pages = Phone.lines().size() - 1;
		for (int i = 0; i < pages; i++) {
			Phone.key(-5);
		}
		Phone.await("screen", 4);
		Phone.key(-5);
		Phone.await("screen", 9);
		Phone.await("stageTick", 10);
		assertEquals(1, Phone.num("mission"));
		assertEquals("CROSS THE CITY", Phone.get("hint"));
		// the phone is switched off and on: the record store is all that stays
		Phone.toMenu(false, dir);
		assertEquals(0, Phone.num("savedLevel"));
		Phone.key(-5);
		Phone.await("screen", 2);
		assertEquals(1, Phone.num("cursor"));
		Phone.key(-5);
		Phone.await("screen", 9);
		Phone.await("stageTick", 10);
		assertEquals(1, Phone.num("mission"));
		assertEquals(1, Phone.num("mode"));
	}
}
