/*
 * Tests the gunfight rounds two ways: by driving a running game through Phone key presses while
 * polling its fields, and by setting GameCanvas statics and calling Target and GameCanvas methods
 * with chosen times. The direct tests trace a gunman's numbered states and the round's screen
 * changes step by step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShootingTest {

	/**
	 * Casting to Number lets byte, short, int and long fields all be read the same way.
	 */
	static int at(Object o, String name) throws Exception {
		return ((Number) Phone.get(o, name)).intValue();
	}

	/** Continues a save at mission 3 and waits for the first round to start. */
	static void toRound() throws Exception {
		Phone.toMenu(false, null);
		Phone.continueAt(3);
		assertEquals(3, Phone.num("mode"));
		Phone.key(-5);
		Phone.await("screen", 10);
		Phone.await("screen", 11);
	}

	/** Taps a key, one aim step a tap, until the aim is within 4 px of to. */
	static void steer(Object aim, String axis, int to, int less, int more) throws Exception {
		// Stops within 4 px, since each tap moves the aim by a whole step; less is pressed while
		// the aim is past to, more while short of it.
		while (Math.abs(at(aim, axis) - to) > 4) {
			int code = at(aim, axis) > to ? less : more;
			int from = at(aim, axis);
			Phone.press(code);
			// Holding until the value changes and then releasing makes each press move the aim
			// once before the next decision.
			while (at(aim, axis) == from) {
				Thread.sleep(2);
			}
			Phone.release(code);
		}
	}

	@Test
	public void missionThreeGunmenComeOutOnTimeAndAreShot() throws Exception {
		toRound();
		Object target = ((Object[]) Phone.get("targets"))[0];
		assertEquals(0, at(target, "state"));
		// Polls every 20 ms until the first gunman reaches state 2, then aims 15 px into its box.
		while (at(target, "state") != 2) {
			Thread.sleep(20);
		}
		Object box = Phone.get(target, "p");
		Object aim = Phone.get("aimPos");
		steer(aim, "x", at(box, "x") + 15, -3, -4);
		steer(aim, "y", at(box, "y") + 15, -1, -2);
		// Fire is held until the score reaches 1; the gunman then sits in state 4 and the player
		// has lost no health.
		Phone.holdUntil(-5, "heroScore", 1);
		assertEquals(4, at(target, "state"));
		assertEquals(100, Phone.num("heroHp"));
	}

	@Test
	public void pauseMenuContinuesRestartsAndLeaves() throws Exception {
		toRound();
		// Keys -6, 49 and -7 each open pause screen 14; its first item resumes to 11, the second
		// restarts through screen 9, and other items lead to screens 6, 8 and 16 and back, until
		// the last choice quits to screen 1 in mode 0.
		Phone.holdUntil(-6, "screen", 14);
		Phone.key(-5);
		Phone.await("screen", 11);
		Phone.holdUntil(49, "screen", 14);
		Phone.key(-4);
		Phone.key(-5);
		Phone.await("screen", 9);
		Phone.await("stageTick", 10);
		Phone.key(-5);
		Phone.await("screen", 11);
		Phone.holdUntil(-7, "screen", 14);
		Phone.key(-4);
		Phone.key(-4);
		Phone.key(-5);
		Phone.await("screen", 6);
		Phone.turnPages();
		Phone.await("screen", 14);
		for (int i = 0; i < 3; i++) {
			Phone.key(-4);
		}
		Phone.key(-5);
		Phone.await("screen", 8);
		Phone.key(-2);
		Phone.key(-5);
		Phone.await("screen", 14);
		Phone.key(-3);
		Phone.key(-5);
		Phone.await("screen", 16);
		Phone.key(-4);
		Phone.key(-5);
		Phone.await("screen", 14);
		Phone.key(-3);
		Phone.key(-3);
		Phone.key(-5);
		Phone.await("screen", 1);
		assertEquals(0, Phone.num("mode"));
	}

	static Target target(int hp, long tCreation) {
		Target t = new Target(0);
		t.spawn(16, 30, 30, 2, new Point(50, 50), hp, tCreation);
		return t;
	}

	@Test
	public void onlyAGunmanOutOfCoverCanBeHit() throws Throwable {
		if (Phone.outside(this, "onlyAGunmanOutOfCoverCanBeHit")) {
			return;
		}
		Target t = target(4000, 1000);
		GameCanvas.targets = new Target[] {t};
		GameCanvas.enemyCount = 1;
		GameCanvas.heroScore = 0;
		GameCanvas.aimPos = new Point(60, 75);
		// A shot while the gunman is still in state 0 neither changes it nor scores.
		GameCanvas.handleAim(-5);
		assertEquals(0, t.state);
		// With tCreation 1000, steps of 1000 and then 250 ms bring the gunman to state 1, and of
		// the three points tried only y 75 hits.
		assertEquals(1, t.update(1000));
		assertEquals(1, t.update(250));
		// half out of the bottom of its box
		assertEquals(1, t.state);
		assertTrue(t.hitTest(new Point(60, 75)));
		assertFalse(t.hitTest(new Point(60, 60)));
		assertFalse(t.hitTest(new Point(60, 85)));
		GameCanvas.handleAim(-5);
		assertEquals(4, t.state);
		assertEquals(1, GameCanvas.heroScore);
		// A second shot at the same gunman does not score again.
		GameCanvas.handleAim(-5);
		assertEquals(1, GameCanvas.heroScore);
		// The hit state lasts 500 ms: after 400 ms update still returns 1, and the next 100 ms
		// makes it return 0.
		assertEquals(1, t.update(400));
		assertEquals(0, t.update(100));
	}

	@Test
	public void anUnhitGunmanShootsOnceWhenHisTimeIsUp() throws Throwable {
		if (Phone.outside(this, "anUnhitGunmanShootsOnceWhenHisTimeIsUp")) {
			return;
		}
		Target t = target(4000, 0);
		GameCanvas.heroHp = 100;
		GameCanvas.enemyPos = new Point(-1, -1);
		GameCanvas.hitPos = new Point(-1, -1);
		t.update(0);
		t.update(500);
		assertEquals(2, t.state);
		// Steps of 3999 and 1 ms add up to the 4000 passed as hp; only the step that reaches it
		// fires, taking 12 health and setting a shot timer of 20.
		t.update(3999);
		assertEquals(100, GameCanvas.heroHp);
		t.update(1);
		assertEquals(3, t.state);
		assertEquals(88, GameCanvas.heroHp);
		assertEquals(20, GameCanvas.shotTimer);
		assertTrue(GameCanvas.hitPos.x >= 0);
		assertEquals(1, t.update(700));
		assertEquals(0, t.update(100));
		// Once finished, the gunman returns 0 and does not fire again, even after 5000 ms more.
		assertEquals(0, t.update(5000));
		assertEquals(88, GameCanvas.heroHp);
	}

	@Test
	public void roundEndsWhenEveryGunmanIsDoneOrThePlayerIsDown() throws Throwable {
		if (Phone.outside(this, "roundEndsWhenEveryGunmanIsDoneOrThePlayerIsDown")) {
			return;
		}
		GameCanvas.mode = 3;
		GameCanvas.mission = 3;
		GameCanvas.stageIndex = 0;
		GameCanvas.key = -10000;
		GameCanvas.heroHp = 100;
		Target done = target(4000, 0);
		done.setState((byte) 5);
		Target hit = target(4000, 0);
		hit.setState((byte) 4);
		GameCanvas.targets = new Target[] {done, hit};
		GameCanvas.enemyCount = 2;
		GameCanvas.frameMillis = 100;
		GameCanvas.bgImage = 14;
		GameCanvas.ensureImage(14);
		GameCanvas.ensureImage(16);
		GameCanvas.aimPos = new Point(88, 110);
		GameCanvas.enemyPos = new Point(-1, -1);
		GameCanvas.hitPos = new Point(-1, -1);
		Graphics g = Image.createImage(176, 220).getGraphics();
		GameCanvas.setState((byte) 11);
		// the hit one shows its hit frame for 500 ms
		for (int i = 0; i < 4; i++) {
			GameCanvas.updateScreen(g, false);
			assertEquals(11, GameCanvas.screen);
		}
		// With frameMillis 100, four frames give 400 ms and the fifth reaches 500 ms, which ends
		// the round on screen 12.
		GameCanvas.updateScreen(g, false);
		assertEquals(12, GameCanvas.screen);
		// a shot player loses the round and plays it again
		hit.setState((byte) 2);
		GameCanvas.setState((byte) 11);
		GameCanvas.updateScreen(g, false);
		assertEquals(11, GameCanvas.screen);
		// A gunman in state 2 keeps the round going until heroHp drops to 0.
		GameCanvas.heroHp = 0;
		GameCanvas.updateScreen(g, false);
		assertEquals(12, GameCanvas.screen);
		// Confirming after the loss replays the same stage: screen 9, stageTick 7, stageIndex
		// still 0.
		Phone.confirm(g);
		assertEquals(9, GameCanvas.screen);
		assertEquals(7, GameCanvas.stageTick);
		assertEquals(0, GameCanvas.stageIndex);
	}
}
