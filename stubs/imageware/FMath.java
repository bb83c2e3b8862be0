/*
 * Working replacement of the outside library "imageware" (class FMath), written from its callers
 * in this project.
 */
package imageware;

public class FMath {

	/** Nearest integer, halves rounded up: -0.5 gives 0, 2.5 gives 3. */
	public static int round(double value) {
		return (int)Math.floor(value + 0.5);
	}

}
