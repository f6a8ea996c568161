import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The arena's city map and the stages of one mission. The map is drawn from sheet in 16x16
 * tiles. The second constructor argument is the first tile number that blocks walking: with 1,
 * tile 0 is street and every other tile a building that no actor walks onto.
 */
public final class Level {

	/**
	 * One stage of a mission. An actor's info is its start x, start y and boss flag (1 for a
	 * boss).
	 */
	static final class Stage {
		int heroInfo[];
		int soldiers[][];
		int thugs[][];
		Point target;
		Point waypoints[];
		String text;
	}

	int sheet;
	int blocking;
	int width;
	int height;
	byte tiles[];
	Stage stages[];
	// 1 asks update for a whole redraw of the map.
	byte dirty = 1;

	public Level(int sheet, int blocking) {
		this.sheet = sheet;
		this.blocking = blocking;
	}

	/**
	 * The map is its width and height in tiles, then one byte a tile, row by row.
	 */
	final void loadMap(String resName) throws Exception {
		DataInputStream in = new DataInputStream(resName.getClass().getResourceAsStream(
				resName));
		width = in.readInt();
		height = in.readInt();
		tiles = new byte[width * height];
		in.readFully(tiles);
		in.close();
	}

	/**
	 * A mission is its stage count, then for each stage the hero's info, the soldiers and the
	 * thugs (each a count and that many infos), the target, the waypoints (a count and that
	 * many points) and the briefing text. Numbers are big-endian ints, the text a UTF string.
	 */
	final void loadMission(String resName) throws Exception {
		DataInputStream in = new DataInputStream(resName.getClass().getResourceAsStream(
				resName));
		stages = new Stage[in.readInt()];
		for (int i = 0; i < stages.length; i++) {
			Stage s = new Stage();
			s.heroInfo = readInfo(in);
			s.soldiers = new int[in.readInt()][];
			for (int k = 0; k < s.soldiers.length; k++) {
				s.soldiers[k] = readInfo(in);
			}
			s.thugs = new int[in.readInt()][];
			for (int k = 0; k < s.thugs.length; k++) {
				s.thugs[k] = readInfo(in);
			}
			s.target = new Point(in.readInt(), in.readInt());
			s.waypoints = new Point[in.readInt()];
			for (int k = 0; k < s.waypoints.length; k++) {
				s.waypoints[k] = new Point(in.readInt(), in.readInt());
			}
			s.text = in.readUTF();
			stages[i] = s;
		}
		in.close();
	}

	static final int[] readInfo(DataInputStream in) throws Exception {
		int info[] = new int[3];
		for (int i = 0; i < 3; i++) {
			info[i] = in.readInt();
		}
		return info;
	}

	/**
	 * True where an actor may stand: on the map and on a tile below blocking.
	 */
	final boolean walkable(int x, int y) {
		if (x < 0 || y < 0 || x >= width << 4 || y >= height << 4) {
			return false;
		}
		return tiles[(y >> 4) * width + (x >> 4)] < blocking;
	}

	/**
	 * Draws the map around the camera into backImage when dirty or when the camera moved since
	 * the last frame, then copies it into the frame that paint shows. Off the map stays black.
	 */
	final void update() {
		Point camera = GameCanvas.camera;
		if (dirty != 0 || camera.x != GameCanvas.lastCamera.x
				|| camera.y != GameCanvas.lastCamera.y) {
			dirty = 0;
			Graphics g = GameCanvas.backGraphics;
			int left = camera.x - (GameCanvas.screenWidth >> 1);
			int top = camera.y - (GameCanvas.screenHeight >> 1);
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int ty = top >> 4; ty << 4 < top + GameCanvas.screenHeight; ty++) {
				for (int tx = left >> 4; tx << 4 < left + GameCanvas.screenWidth; tx++) {
					if (tx >= 0 && ty >= 0 && tx < width && ty < height) {
						GameCanvas.drawSprite(g, sheet, (tx << 4) - left, (ty << 4) - top,
								tiles[ty * width + tx]);
					}
				}
			}
		}
		GameCanvas.frameGraphics.drawImage(GameCanvas.backImage, 0, 0, 0);
	}

	final void release() {
		tiles = null;
		stages = null;
	}
}
