package spottracker2d;

import ij.ImagePlus;
import ij.ImageStack;

import belvato.Handler3D;

/**
 * A 2D sequence is the 3D case with nz slices per frame (one for a plain time-lapse).
 */
public class Handler extends Handler3D {

	public Handler(ImagePlus imp, int nz) {
		// Integer division: 10 slices with nz 3 give 3 frames, and the last slice is never read.
		super(imp, nz, imp.getStackSize()/nz);
	}

	/** One of the handler's stacks as an 8-bit image, slice t*nz+z+1 holding plane z of frame t. */
	public ImagePlus createImage(String title, byte[][][][] pix) {
		ImageStack stack = new ImageStack(nx, ny);
		for (int t=0; t<nt; t++) {
			for (int z=0; z<nz; z++) {
				// Each slice gets its own array, because the stack keeps the array it is handed.
				byte[] pixels = new byte[nx*ny];
				for (int x=0; x<nx; x++)
					for (int y=0; y<ny; y++)
						pixels[x+y*nx] = pix[x][y][z][t];
				stack.addSlice("", pixels);
			}
		}
		return new ImagePlus(title, stack);
	}

} //class Handler
