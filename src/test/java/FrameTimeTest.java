import static org.junit.Assert.assertTrue;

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
}
