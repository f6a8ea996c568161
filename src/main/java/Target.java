import javax.microedition.lcdui.Graphics;

/**
 * A gunman of the shooting gallery. States: 0 waiting for tCreation ms into the round, 1 coming
 * out of his cover box from side dir (1 top, 2 bottom, 3 left, 4 right), 2 out, 3 shooting once
 * hp ms out and then going back in, 4 hit, 5 done. Only the part inside the box shows.
 */
public final class Target {

	// ms to come fully out of the box or to go back in
	static final int SLIDE = 500;
	// ms the shooting frame shows before going back in
	static final int FLASH = 300;

	byte state = 0;
	int sprite;
	int w;
	int h;
	int dir;
	Point p;
	Point max;
	Point pos = new Point();
	int hp;
	long tCreation;
	// ms into the round, and ms in the current state
	long clock = 0;
	long stateTime = 0;

	/**
	 * id is the target's index in the round; nothing reads it.
	 */
	public Target(int id) {
	}

	final void spawn(int sprite, int w, int h, int dir, Point p, int hp, long tCreation) {
		this.sprite = sprite;
		this.w = w;
		this.h = h;
		this.dir = dir;
		this.p = p;
		max = new Point(p.x + w, p.y + h);
		this.hp = hp;
		this.tCreation = tCreation;
		clock = 0;
		setState((byte) 0);
		place(0);
	}

	final void setState(byte s) {
		state = s;
		stateTime = 0;
	}

	/**
	 * Places the frame beside the box on side dir, moved into it by out / SLIDE of its size.
	 */
	final void place(long out) {
		int dx = 0;
		int dy = 0;
		switch (dir) {
			case 1:
				dy = -h;
				break;
			case 2:
				dy = h;
				break;
			case 3:
				dx = -w;
				break;
			case 4:
				dx = w;
				break;
			default:
				break;
		}
		pos.setXY(p.x + (int) (dx * (SLIDE - out) / SLIDE),
				p.y + (int) (dy * (SLIDE - out) / SLIDE));
	}

	/**
	 * Moves the target on by ms. Returns 1 while it still has to appear or is out, 0 once done.
	 */
	final int update(long ms) {
		clock += ms;
		stateTime += ms;
		switch (state) {
			case 0:
				if (clock >= tCreation) {
					setState((byte) 1);
				}
				return 1;
			case 1:
				place(Math.min(stateTime, SLIDE));
				if (stateTime >= SLIDE) {
					setState((byte) 2);
				}
				return 1;
			case 2:
				if (stateTime >= hp) {
					setState((byte) 3);
					// the shot lands somewhere in the middle of the screen
					GameCanvas.fire(GameCanvas.screenWidth / 4
							+ GameCanvas.randomInt(GameCanvas.screenWidth / 2),
							GameCanvas.screenHeight / 4
									+ GameCanvas.randomInt(GameCanvas.screenHeight / 2));
				}
				return 1;
			case 3:
				if (stateTime >= FLASH + SLIDE) {
					setState((byte) 5);
					return 0;
				}
				place(Math.min(FLASH + SLIDE - stateTime, SLIDE));
				return 1;
			case 4:
				if (stateTime >= SLIDE) {
					setState((byte) 5);
					return 0;
				}
				return 1;
			default:
				return 0;
		}
	}

	/**
	 * True when aim lies on the part of the frame that is inside the box.
	 */
	final boolean hitTest(Point aim) {
		return aim.x >= Math.max(pos.x, p.x) && aim.x < Math.min(pos.x, p.x) + w
				&& aim.y >= Math.max(pos.y, p.y) && aim.y < Math.min(pos.y, p.y) + h;
	}

	/**
	 * Frame 0 out, 1 shooting, 2 hit.
	 */
	final void draw(Graphics g) {
		if (state < 1 || state > 4) {
			return;
		}
		int f = 0;
		if (state == 4) {
			f = 2;
		} else if (state == 3 && stateTime < FLASH) {
			f = 1;
		}
		GameCanvas.drawBounded(g, sprite, pos, p, max, f);
	}
}
