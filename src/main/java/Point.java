/**
 * A position in whole pixels. step and directionOf number the sides differently, each as its
 * callers in GameCanvas do: step moves 1 up, 2 down, 3 right, 4 left (the camera fly-by), and
 * directionOf answers 1 above, 2 below, 3 left, 4 right (the arrow drawn at that screen edge).
 */
public final class Point {

	int x;
	int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point src) {
		x = src.x;
		y = src.y;
	}

	final void setFrom(Point src) {
		x = src.x;
		y = src.y;
	}

	final void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Whole-pixel distance, the integer square root rounded down. For example, (0, 0) to (3, 4)
	 * gives 5 and to (1, 1) gives 1.
	 */
	final int distanceTo(int x, int y) {
		int dx = this.x - x;
		int dy = this.y - y;
		int sq = dx * dx + dy * dy;
		int r = 0;
		int bit = 1 << 30;
		while (bit > sq) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (sq >= r + bit) {
				sq -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return r;
	}

	final void step(int direction, int amount) {
		switch (direction) {
			case 1:
				y -= amount;
				break;
			case 2:
				y += amount;
				break;
			case 3:
				x += amount;
				break;
			case 4:
				x -= amount;
				break;
			default:
				break;
		}
	}

	/**
	 * Where to lies from from, by the larger axis: 1 above, 2 below, 3 left, 4 right, 0 on the
	 * same point.
	 */
	static final int directionOf(Point from, Point to) {
		int dx = to.x - from.x;
		int dy = to.y - from.y;
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx < 0 ? 3 : 4;
		}
		if (dy == 0) {
			return 0;
		}
		return dy < 0 ? 1 : 2;
	}
}
