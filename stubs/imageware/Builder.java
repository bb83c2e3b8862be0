/*
 * Working replacement of the outside library "imageware" (class Builder), written from its callers
 * in this project.
 */
package imageware;

public class Builder {

	/** A volume holding a copy of the unsigned bytes of data[x][y][z]. */
	public static ImageWare create(byte[][][] data) {
		int nx = data.length;
		int ny = data[0].length;
		int nz = data[0][0].length;
		ImageWare image = new ImageWare(nx, ny, nz);
		for (int x=0; x<nx; x++)
			for (int y=0; y<ny; y++)
				for (int z=0; z<nz; z++)
					image.putPixel(x, y, z, data[x][y][z] & 255);
		return image;
	}

}
