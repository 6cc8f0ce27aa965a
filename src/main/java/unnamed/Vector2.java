/*
 * Holds a pair of values in FixedPoint arithmetic that can be scaled by a factor or divided by
 * their length, which sumOfSquares computes as the FixedPoint square root of the summed squares.
 */
package unnamed;

public final class Vector2 {
	public int first;
	public int second;
	
	public Vector2() {
	}
	
	public Vector2(int first, int second) {
		this.first = first;
		this.second = second;
	}
	
	public final void multiplyBy(int factor) {
		this.first = FixedPoint.mul(this.first, factor);
		this.second = FixedPoint.mul(this.second, factor);
	}
	
	private int sumOfSquares() {
		return FixedPoint.sqrt(FixedPoint.mul(this.first, this.first) + FixedPoint.mul(this.second, this.second));
	}
	
	/**
	 * Returns the length it divided by. At length 0 the components are reset instead, so no
	 * division by zero occurs.
	 */
	public final int reduce() {
		int length;
		if((length = this.sumOfSquares()) == 0) {
			this.first = FixedPoint.ZERO;
			this.second = 0;
			return length;
		} else {
			this.first = FixedPoint.div(this.first, length);
			this.second = FixedPoint.div(this.second, length);
			return length;
		}
	}
	
	public final String toString() {
		return new StringBuffer().append("[").append(FixedPoint.log(this.first)).append(", ").append(FixedPoint.log(this.second)).append("]").toString();
	}
}
