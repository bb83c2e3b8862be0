/*
 * Working replacement of the outside library "imageware" (class ImageWare), written from its
 * callers in this project: a float volume held as an ImageJ stack, one slice per z.
 */
package imageware;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.GaussianBlur3D;
import ij.process.FloatProcessor;

public class ImageWare {

	private ImageStack stack;

	ImageWare(int nx, int ny, int nz) {
		stack = ImageStack.create(nx, ny, nz, 32);
	}

	private ImageWare(ImageStack stack) {
		this.stack = stack;
	}

	public int getWidth() {
		return stack.getWidth();
	}

	public int getHeight() {
		return stack.getHeight();
	}

	public int getSizeZ() {
		return stack.getSize();
	}

	public ImageWare duplicate() {
		return new ImageWare(stack.duplicate());
	}

	/** Gaussian blur with the given standard deviations, in pixels, done by ImageJ. */
	public void smoothGaussian(double sigmaX, double sigmaY, double sigmaZ) {
		GaussianBlur3D.blur(new ImagePlus("", stack), sigmaX, sigmaY, sigmaZ);
	}

	/** Values below the threshold become 0, the others are kept. */
	public void thresholdHard(double threshold) {
		for (int z=1; z<=getSizeZ(); z++) {
			float[] pixels = (float[])stack.getPixels(z);
			for (int i=0; i<pixels.length; i++)
				if (pixels[i] < threshold) pixels[i] = 0;
		}
	}

	/** Reads the XY block whose corner is (x, y) in plane z into out[i][j]. */
	public void getXY(int x, int y, int z, float[][] out) {
		FloatProcessor plane = (FloatProcessor)stack.getProcessor(z+1);
		for (int i=0; i<out.length; i++)
			for (int j=0; j<out[i].length; j++)
				out[i][j] = plane.getf(x+i, y+j);
	}

	public void putPixel(int x, int y, int z, double value) {
		stack.setVoxel(x, y, z, value);
	}

	/** Writes row along x, starting at (x, y, z). */
	public void putX(int x, int y, int z, double[] row) {
		for (int i=0; i<row.length; i++)
			putPixel(x+i, y, z, row[i]);
	}

	/** Writes col along y, starting at (x, y, z). */
	public void putY(int x, int y, int z, double[] col) {
		for (int j=0; j<col.length; j++)
			putPixel(x, y+j, z, col[j]);
	}

	/**
	 * Reads the block whose corner is (x, y, z) into out[i][j][k]; a coordinate outside the volume
	 * is taken at the nearest border.
	 */
	public void getBoundedXYZ(int x, int y, int z, byte[][][] out) {
		for (int i=0; i<out.length; i++)
			for (int j=0; j<out[i].length; j++)
				for (int k=0; k<out[i][j].length; k++)
					out[i][j][k] = (byte)FMath.round(stack.getVoxel(bound(x+i, getWidth()), bound(y+j, getHeight()), bound(z+k, getSizeZ())));
	}

	private static int bound(int index, int size) {
		return Math.max(0, Math.min(size-1, index));
	}

}
