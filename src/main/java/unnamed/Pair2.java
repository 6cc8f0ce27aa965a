/*
 * Holds two ints that are scaled and normalized in place through MathUtil. normalize returns the
 * length it divided by; when that length is zero it sets the pair to (MathUtil.one, 0) and returns
 * 0.
 */
package unnamed;

public final class Pair2 {

	public int first;
	public int second;

	public Pair2() {
	};

	public Pair2(int first, int second) {
		this.first = first;
		this.second = second;
	};

	public final void scale(int s) {
		this.first = MathUtil.mul(this.first, s);
		this.second = MathUtil.mul(this.second, s);
	};

	private int norm() {
		return MathUtil.sqrt(MathUtil.mul(first, first)
				+ MathUtil.mul(second, second));
	};

	public final int normalize() {
		int n = norm();
		if (n == 0) {
			this.first = MathUtil.one;
			this.second = 0;
		} else {
			this.first = MathUtil.div(this.first, n);
			this.second = MathUtil.div(this.second, n);
		}
		return n;
	};

	public final String toString() {
		return "[" + MathUtil.toText(first) + ", " + MathUtil.toText(second) + "]";

	};

}
