/**
 * A fixed-point number read from the trig tables: val is the whole part and dec the fraction in
 * 1/100000, both negative for a negative value. For example, -0.5 is (0, -50000).
 */
public final class Offset {

	int val;
	int dec;

	public Offset(int val, int dec) {
		this.val = val;
		this.dec = dec;
	}

	/**
	 * amount times this number, the fraction rounded towards zero. For example, 7 scaled by
	 * 0.98481 gives 6.
	 */
	final int scale(int amount) {
		return amount * val + amount * dec / 100000;
	}
}
