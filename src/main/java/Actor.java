import javax.microedition.lcdui.Graphics;

/**
 * One fighter of the arena: the hero (team 0), a soldier (1) or a thug (2). id is its index in
 * GameCanvas.actors, info the stage data's start x, start y and boss flag, angle its facing in
 * degrees (a multiple of 10), health its starting health and speed the pixels of one step.
 * onKey moves it one step a frame.
 */
public final class Actor {

	int id;
	byte team;
	Point position;
	int angle;
	int health;
	int speed;
	int ammo = 30;
	// steps spent down, counted once health has reached 0
	int score = 0;
	// steps left stunned after a hit; hitActor keeps it within 0..maxPower
	int power = 0;
	int maxPower = 6;
	byte boss;
	// steps left before the next shot or blow
	int cooldown = 0;

	public Actor(int id, byte team, int info[], int angle, byte health, byte speed) {
		this.id = id;
		this.team = team;
		position = new Point(info[0], info[1]);
		boss = (byte) info[2];
		this.angle = angle;
		this.health = health;
		this.speed = speed;
	}

	/**
	 * The hero gets the held key, the others -10000. A down actor only counts its steps and a
	 * stunned one waits. The camera follows the hero.
	 */
	final void onKey(int key) {
		if (health <= 0) {
			score++;
			return;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		if (power > 0) {
			power--;
		} else if (team == 0) {
			switch (key) {
				case -3:
					angle = (angle + 350) % 360;
					break;
				case -4:
					angle = (angle + 10) % 360;
					break;
				case -1:
					walk(speed);
					break;
				case -2:
					walk(-speed);
					break;
				case -5:
					if (ammo > 0 && cooldown == 0) {
						shoot();
						cooldown = 3;
					}
					break;
				default:
					break;
			}
		} else {
			chase();
		}
		if (team == 0) {
			GameCanvas.lastCamera.setFrom(GameCanvas.camera);
			GameCanvas.camera.setFrom(position);
		}
	}

	/**
	 * With the hero within 120 px, faces him and closes in: a soldier to 60 px, shooting from
	 * under 100 px, a thug until next to him, then hitting him.
	 */
	final void chase() {
		Actor hero = GameCanvas.hero;
		int d = position.distanceTo(hero.position.x, hero.position.y);
		if (hero.health <= 0 || d > 120) {
			return;
		}
		face(hero.position);
		if (team == 1) {
			if (d > 60) {
				walk(speed);
			}
			if (d < 100 && ammo > 0 && cooldown == 0) {
				shoot();
				cooldown = 15;
			}
			return;
		}
		if (d > 16) {
			walk(speed);
			return;
		}
		if (cooldown == 0) {
			GameCanvas.hitAny(id, ahead(10), 12, 3, -1);
			cooldown = 8;
		}
	}

	/**
	 * Faces the table angle that points closest to p.
	 */
	final void face(Point p) {
		int dx = p.x - position.x;
		int dy = p.y - position.y;
		int best = Integer.MIN_VALUE;
		for (int a = 0; a < 360; a += 10) {
			int dot = GameCanvas.cosAt(a).scale(dx) + GameCanvas.sinAt(a).scale(dy);
			if (dot > best) {
				best = dot;
				angle = a;
			}
		}
	}

	/**
	 * The point d px ahead along the facing (behind for a negative d).
	 */
	final Point ahead(int d) {
		return new Point(position.x + GameCanvas.cosAt(angle).scale(d), position.y
				+ GameCanvas.sinAt(angle).scale(d));
	}

	/**
	 * Moves amount px along the facing (back for a negative amount), never onto a building or
	 * off the map.
	 */
	final void walk(int amount) {
		Point p = ahead(amount);
		if (GameCanvas.level.walkable(p.x, p.y)) {
			position.setFrom(p);
		}
	}

	/**
	 * A straight shot along the facing, in 8 px steps up to 160 px or the first building. It
	 * hits the first living actor on its line for 1 health and stuns it 3 steps.
	 */
	final void shoot() {
		ammo--;
		for (int d = 8; d <= 160; d += 8) {
			Point p = ahead(d);
			if (!GameCanvas.level.walkable(p.x, p.y) || GameCanvas.hitAny(id, p, 10, 3, -1)) {
				return;
			}
		}
	}

	/**
	 * Frames 0 to 7 face east, south-east and on round the clock; frame 8 is down. The hero is
	 * drawn from sheet 7 in mission 1 and sheet 6 otherwise, the others from sheet 5.
	 */
	final void draw(Graphics g) {
		Point s = GameCanvas.toScreen(position);
		int spr = 5;
		if (team == 0) {
			spr = GameCanvas.mission == 1 ? 7 : 6;
		}
		GameCanvas.drawSprite(g, spr, s.x, s.y, health > 0 ? angle / 45 : 8);
	}

	final void release() {
		position = null;
	}
}
