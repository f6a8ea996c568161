/*
 * Plays mission 1 from end to end on the emulated phone and checks the arena's rules one by one:
 * walking, shooting, and how a stage is won or lost. The full-play test drives keys through Phone
 * and reads GameCanvas by reflection. The rule tests rerun themselves inside the MIDlet's class
 * loader through Phone.outside and set GameCanvas statics by hand. In those tests, street builds
 * the trig tables, the camera and a one-row map, and play puts a lone hero into stage 0 and enters
 * play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ArenaTest {

	static int at(Object point, String axis) throws Exception {
		return (Integer) Phone.get(point, axis);
	}

	/** From the briefing: the fly-by, skipped with fire, then a shot and a walk to the goal. */
	static void playStage() throws Exception {
		Phone.key(-5);
		// Screen 10 is the fly-by, so the camera has to move within 400 ms for the assertion below
		// to pass.
		Phone.await("screen", 10);
		Object camera = Phone.get("camera");
		int x = at(camera, "x");
		int y = at(camera, "y");
		Thread.sleep(400);
		assertTrue(x != at(camera, "x") || y != at(camera, "y"));
		Phone.key(-5);
		Phone.await("screen", 11);
		Object hero = Phone.get("hero");
		// Fire held for 150 ms must get at least one shot off, since ammo starts at 30.
		Phone.press(-5);
		Thread.sleep(150);
		Phone.release(-5);
		assertTrue((Integer) Phone.get(hero, "ammo") < 30);
		// Holding up walks the hero along his facing until the result screen comes up; the goal
		// counts within 20 px, hence a squared distance under 400.
		Phone.holdUntil(-1, "screen", 12);
		Object goal = Phone.get("enemyPos");
		Object position = Phone.get(hero, "position");
		int dx = at(position, "x") - at(goal, "x");
		int dy = at(position, "y") - at(goal, "y");
		assertTrue(dx * dx + dy * dy < 400);
		assertTrue((Integer) Phone.get(hero, "health") > 0);
	}

	@Test
	public void missionOneCrossesTheCityInTwoStages() throws Exception {
		Phone.toMenu(false, null);
		Phone.newGame();
		assertEquals(1, Phone.num("mode"));
		playStage();
		Phone.key(-5);
		Phone.await("stageIndex", 1);
		Phone.await("stageTick", 10);
		playStage();
		Phone.key(-5);
		Phone.await("screen", 13);
		// progress[0] marks mission 1 done, and the next fire opens the loading screen for mission
		// 2.
		assertEquals(1, ((byte[]) Phone.get("progress"))[0]);
		Phone.key(-5);
		Phone.await("screen", 9);
		assertEquals(2, Phone.num("mission"));
	}

	static Actor actor(int id, int team, int x, int y, int health) {
		// Boss flag 0, facing 0 degrees, 7 px a step.
		return new Actor(id, (byte) team, new int[] {x, y, 0}, 0, (byte) health, (byte) 7);
	}

	static Level street(int tiles) {
		// 36 entries, one for every 10 degrees, matching the multiples of 10 that cosAt and sinAt
		// are read at.
		GameCanvas.cosTable = new Offset[36];
		GameCanvas.sinTable = new Offset[36];
		GameCanvas.loadTrig(0, "/cos.txt");
		GameCanvas.loadTrig(1, "/sin.txt");
		GameCanvas.camera = new Point();
		GameCanvas.lastCamera = new Point();
		// Blocking 1 makes tile 0 street, so a fresh all-zero row is open street, 16 px a tile.
		Level level = new Level(8, 1);
		level.width = tiles;
		level.height = 1;
		level.tiles = new byte[tiles];
		GameCanvas.level = level;
		return level;
	}

	@Test
	public void walkingStopsAtBuildingsAndTheMapEdge() throws Throwable {
		if (Phone.outside(this, "walkingStopsAtBuildingsAndTheMapEdge")) {
			return;
		}
		// Tiles 0 and 1 are street, so x from 0 to 31 is walkable.
		street(3).tiles[2] = 1;
		Actor hero = actor(0, 0, 8, 8, 8);
		GameCanvas.hero = hero;
		for (int i = 0; i < 4; i++) {
			// x goes 8, 15, 22, 29; the fourth step would land on 36, inside the building tile,
			// and is refused.
			hero.onKey(-1);
		}
		assertEquals(29, hero.position.x);
		for (int i = 0; i < 18; i++) {
			// Each left turn adds 350 mod 360, which takes 10 degrees off; 18 turns give 180.
			hero.onKey(-3);
		}
		assertEquals(180, hero.angle);
		for (int i = 0; i < 5; i++) {
			hero.onKey(-1);
		}
		// x goes 29, 22, 15, 8, 1; the fifth step would land on -6, off the map.
		assertEquals(1, hero.position.x);
		// Backing up at 180 degrees adds 7 to x, and each onKey also moves the camera onto the
		// hero.
		hero.onKey(-2);
		assertEquals(8, hero.position.x);
		assertEquals(8, hero.position.y);
		assertEquals(8, GameCanvas.camera.x);
	}

	@Test
	public void shotHitsTheFirstLivingActorOnItsLine() throws Throwable {
		if (Phone.outside(this, "shotHitsTheFirstLivingActorOnItsLine")) {
			return;
		}
		Level level = street(10);
		Actor hero = actor(0, 0, 8, 8, 8);
		// These actors sit on the shot's line at 40, 72 and 104; the one at 40 is down, so the
		// shot passes it and first takes the hit.
		Actor down = actor(1, 1, 40, 8, 0);
		Actor first = actor(2, 1, 72, 8, 9);
		Actor second = actor(3, 2, 104, 8, 9);
		GameCanvas.hero = hero;
		GameCanvas.actors = new Actor[] {hero, down, first, second};
		hero.onKey(-5);
		assertEquals(29, hero.ammo);
		assertEquals(8, first.health);
		assertEquals(3, first.power);
		assertEquals(9, second.health);
		// the key stays held: the next shot waits a few steps
		hero.onKey(-5);
		// Cooldown 3 drops to 2 and then 1 on these two presses, so neither fires.
		hero.onKey(-5);
		assertEquals(29, hero.ammo);
		// a building stops the shot
		level.tiles[3] = 1;
		// Cooldown reaches 0 on this press, so it fires; tile 3 covers x 48 to 63 and stops the
		// shot at its 48 px step, short of first at 72.
		hero.onKey(-5);
		assertEquals(28, hero.ammo);
		assertEquals(8, first.health);
	}

	static Actor play(Level level) {
		Actor hero = new Actor(0, (byte) 0, level.stages[0].heroInfo, 0, (byte) 8, (byte) 7);
		GameCanvas.hero = hero;
		GameCanvas.actors = new Actor[] {hero};
		GameCanvas.camera = new Point(hero.position);
		GameCanvas.lastCamera = new Point(hero.position);
		GameCanvas.elapsed = 0;
		GameCanvas.setState((byte) 11);
		return hero;
	}

	@Test
	public void stageIsWonAtTheGoalAndLostOnTimeOrAfterAFall() throws Throwable {
		if (Phone.outside(this, "stageIsWonAtTheGoalAndLostOnTimeOrAfterAFall")) {
			return;
		}
		Level level = street(1);
		// street(1) still provides the trig tables and camera; its one-tile map is replaced here
		// by the city map.
		level.loadMap("/level_city.bin");
		level.loadMission("/mission1.bin");
		GameCanvas.frameImage = Image.createImage(176, 220);
		GameCanvas.frameGraphics = GameCanvas.frameImage.getGraphics();
		GameCanvas.backImage = Image.createImage(176, 220);
		GameCanvas.backGraphics = GameCanvas.backImage.getGraphics();
		GameCanvas.mode = 1;
		GameCanvas.stageIndex = 0;
		GameCanvas.key = -10000;
		GameCanvas.timeLimit = 90;
		GameCanvas.enemyPos = level.stages[0].target;
		// down for 20 steps
		play(level).health = 0;
		// A down hero counts its steps: 19 updates keep play on, and the 20th brings result screen
		// 12.
		for (int i = 0; i < 19; i++) {
			GameCanvas.updateScreen(GameCanvas.frameGraphics, false);
		}
		assertEquals(11, GameCanvas.screen);
		GameCanvas.updateScreen(GameCanvas.frameGraphics, false);
		assertEquals(12, GameCanvas.screen);
		Phone.confirm(GameCanvas.frameGraphics);
		assertEquals(9, GameCanvas.screen);
		// A loss goes back to the loading screen for the same stage, with the actors released.
		assertEquals(7, GameCanvas.stageTick);
		assertEquals(0, GameCanvas.stageIndex);
		assertNull(GameCanvas.actors);
		// out of time
		play(level);
		// An elapsed time equal to timeLimit still plays; only going past it runs out the time.
		GameCanvas.elapsed = 90;
		GameCanvas.updateScreen(GameCanvas.frameGraphics, false);
		assertEquals(11, GameCanvas.screen);
		GameCanvas.elapsed = 91;
		GameCanvas.updateScreen(GameCanvas.frameGraphics, false);
		assertEquals(12, GameCanvas.screen);
		Phone.confirm(GameCanvas.frameGraphics);
		assertEquals(0, GameCanvas.stageIndex);
		// within 20 px of the goal
		play(level).position.setXY(GameCanvas.enemyPos.x - 20, GameCanvas.enemyPos.y);
		// Exactly 20 px away is not yet the goal; one pixel closer, at 19, is.
		GameCanvas.updateScreen(GameCanvas.frameGraphics, false);
		assertEquals(11, GameCanvas.screen);
		GameCanvas.hero.position.x++;
		GameCanvas.updateScreen(GameCanvas.frameGraphics, false);
		assertEquals(12, GameCanvas.screen);
		Phone.confirm(GameCanvas.frameGraphics);
		assertEquals(9, GameCanvas.screen);
		// A win moves on to stage 1.
		assertEquals(1, GameCanvas.stageIndex);
	}
}
