import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class FightTest {

	/**
	 * Waits for the foe's wind-up, steps aside just before its strike, then punches into the
	 * guard it leaves open after striking.
	 */
	static void landPunch() throws Exception {
		Phone.await("foeState", 2);
		// the side move lasts 1500 ms: start it about 400 ms before the strike to outlast it
		while (Phone.num("foeTicks") < Phone.num("foeWindUpMillis") - 400) {
			Thread.sleep(5);
		}
		Phone.holdUntil(-3, "heroState", 5);
		Phone.await("foeState", 3);
		Phone.await("foeState", 0);
		Phone.holdUntil(-5, "heroState", 2);
		Phone.await("foeState", 7);
	}

	/** A round up to its result: the first punch is blocked, a dodged strike, a knock-out. */
	static void winRound() throws Exception {
		Phone.await("screen", 11);
		Phone.holdUntil(-5, "heroState", 2);
		Phone.await("foeState", 4);
		assertEquals(Phone.num("foeMaxHp"), Phone.num("foeHp"));
		// one punch from the end of the round
		Phone.set("foeHp", (byte) 5);
		landPunch();
		assertEquals(0, Phone.num("foeHp"));
		assertEquals(50, Phone.num("heroHp"));
		Phone.await("screen", 12);
		assertEquals(0, Phone.num("lastWinner"));
	}

	@Test
	public void fistFightIsWonInTwoRounds() throws Exception {
		Phone.toMenu(false, null);
		Phone.continueAt(2);
		assertEquals(2, Phone.num("mode"));
		Phone.key(-5);
		Phone.await("screen", 10);
		winRound();
		Phone.key(-5);
		Phone.await("stageIndex", 1);
		winRound();
		assertEquals(70, Phone.num("foeMaxHp"));
		Phone.key(-5);
		Phone.await("screen", 13);
		assertEquals(1, ((byte[]) Phone.get("progress"))[1]);
		Phone.key(-5);
		Phone.await("screen", 9);
		assertEquals(3, Phone.num("mission"));
	}

	@Test
	public void lastMissionLeadsToTheEndingThenCredits() throws Exception {
		Phone.toMenu(false, null);
		Phone.set("mission", (byte) 6);
		Method setState = Phone.canvas.getClass().getDeclaredMethod("setState", byte.class);
		setState.setAccessible(true);
		setState.invoke(null, (byte) 13);
		assertEquals("CAPO", Phone.lines().elementAt(4));
		Phone.key(-5);
		Phone.await("screen", 15);
		assertEquals(7, Phone.num("startMission"));
		Phone.key(-5);
		Phone.await("screen", 7);
	}

	static void steps(int n) {
		for (int i = 0; i < n; i++) {
			GameCanvas.stepHero();
			GameCanvas.stepFoe();
		}
	}

	@Test
	public void punchIsBlockedUntilTheFoeHasStruck() throws Throwable {
		if (Phone.outside(this, "punchIsBlockedUntilTheFoeHasStruck")) {
			return;
		}
		GameCanvas.frameMillis = 100;
		GameCanvas.initDifficulty(0);
		GameCanvas.key = -5;
		steps(6);
		assertEquals(4, GameCanvas.foeState);
		assertEquals(50, GameCanvas.foeHp);
		GameCanvas.key = -10000;
		steps(10);
		// the foe strikes: a hero in idle takes its damage, once
		GameCanvas.setFoeState((byte) 3);
		steps(1);
		assertEquals(45, GameCanvas.heroHp);
		assertEquals(7, GameCanvas.heroState);
		steps(11);
		assertEquals(45, GameCanvas.heroHp);
		assertEquals(0, GameCanvas.foeState);
		assertEquals(0, GameCanvas.heroState);
		// right after a strike the guard is open
		GameCanvas.key = -5;
		steps(7);
		assertEquals(7, GameCanvas.foeState);
		assertEquals(45, GameCanvas.foeHp);
	}

	@Test
	public void sideMoveAvoidsTheStrikeAndTiredHeroWaits() throws Throwable {
		if (Phone.outside(this, "sideMoveAvoidsTheStrikeAndTiredHeroWaits")) {
			return;
		}
		GameCanvas.frameMillis = 100;
		GameCanvas.initDifficulty(1);
		GameCanvas.stateTicks = 300;
		GameCanvas.key = -4;
		steps(1);
		assertEquals(6, GameCanvas.heroState);
		GameCanvas.setFoeState((byte) 3);
		steps(10);
		assertEquals(50, GameCanvas.heroHp);
		// three punches in a row leave the hero out of stamina
		GameCanvas.initDifficulty(1);
		GameCanvas.foeBlockTicks = 0;
		GameCanvas.key = -5;
		for (int i = 0; i < 100 && GameCanvas.heroState != 8; i++) {
			steps(1);
		}
		assertEquals(8, GameCanvas.heroState);
		steps(5);
		assertEquals(8, GameCanvas.heroState);
	}

	static void decide(int heroHp, int foeHp) throws Exception {
		GameCanvas.initDifficulty(2);
		GameCanvas.heroHp = (byte) heroHp;
		GameCanvas.foeHp = (byte) foeHp;
		GameCanvas.elapsed = 91;
		GameCanvas.key = -10000;
		GameCanvas.setState((byte) 11);
		GameCanvas.updateScreen(null, false);
		assertEquals(12, GameCanvas.screen);
	}

	@Test
	public void roundsGoByRelativeHealthAtTimeAndTheMatchToTwoWins() throws Throwable {
		if (Phone.outside(this, "roundsGoByRelativeHealthAtTimeAndTheMatchToTwoWins")) {
			return;
		}
		GameCanvas.mode = 2;
		GameCanvas.mission = 5;
		GameCanvas.choice = 1;
		GameCanvas.frameMillis = 100;
		GameCanvas.progress = new byte[] {1, 1, 1, 1, -1, -1};
		GameCanvas.stageIndex = 0;
		GameCanvas.heroScore = 0;
		GameCanvas.foeScore = 0;
		// 20 of 50 is less than 40 of 90
		decide(20, 40);
		assertEquals(1, GameCanvas.foeScore);
		Phone.confirm(null);
		assertEquals(9, GameCanvas.screen);
		assertEquals(1, GameCanvas.stageIndex);
		// 30 of 50 is more than 40 of 90; a tie would go to the foe
		decide(30, 40);
		decide(45, 81);
		assertEquals(1, GameCanvas.heroScore);
		assertEquals(2, GameCanvas.foeScore);
		// the foe's second win starts the match again
		Phone.confirm(null);
		GameCanvas.updateScreen(null, false);
		assertEquals(0, GameCanvas.stageIndex);
		assertEquals(0, GameCanvas.foeScore);
		GameCanvas.stageIndex = 1;
		decide(30, 40);
		decide(30, 40);
		Phone.confirm(null);
		assertEquals(13, GameCanvas.screen);
		assertEquals(1, GameCanvas.progress[4]);
	}
}
