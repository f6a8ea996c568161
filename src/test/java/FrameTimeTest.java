import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class FrameTimeTest {

	/** The splash adds frameMillis up to 4000 ms: frame time must pass as fast as real time. */
	@Test
	public void splashHoldsForItsFourSecondsOfRealTime() throws Exception {
		Phone.boot(null);
		long t0 = System.currentTimeMillis();
		int s0 = Phone.num("stateTicks");
		Thread.sleep(2000);
		double ratio = (Phone.num("stateTicks") - s0) / (double) (System.currentTimeMillis() - t0);
		assertTrue("frame time runs " + ratio + " times real time", ratio > 0.8 && ratio < 1.25);
		assertTrue(Phone.num("screen") == 0 && Phone.num("stageTick") == 3);
	}

	/** A loop frame longer than 90 ms, here a pause menu drawn slowly, is followed by no sleep. */
	@Test
	public void aSlowFrameIsNotFollowedByASleep() throws Throwable {
		if (Phone.outside(this, "aSlowFrameIsNotFollowedByASleep")) {
			return;
		}
		GameCanvas.mode = 1;
		GameCanvas.screen = 14;
		GameCanvas.redraw = true;
		GameCanvas.frameGraphics = new Graphics() {
			public void fillRect(int x, int y, int width, int height) {
				GameCanvas.screen = -1;
				try {
					Thread.sleep(150);
				} catch (InterruptedException ex) {
				}
			}
		};
		long start = System.currentTimeMillis();
		GameCanvas.instance.run();
		long took = System.currentTimeMillis() - start;
		assertTrue("a 150 ms frame took " + took + " ms", took < 250 && GameCanvas.frameMillis < 250);
	}
}
