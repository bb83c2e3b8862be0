package belvato;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.StackStatistics;

import java.util.Vector;

/**
 * Holds the data of one nz x nt sequence, all indexed [x][y][z][t], and the results of the
 * alignment and of the tracking.
 */
public class Handler3D {

	public int nx;
	public int ny;
	public int nz;
	public int nt;

	public byte[][][][] pixSource;
	public byte[][][][] pixRescaled;
	public byte[][][][] pixAligned;
	public byte[][][][] pixFiltered;

	public PointTrack3D startSource;
	public PointTrack3D startRescaled;
	public PointTrack3D startAligned;
	public PointTrack3D startFiltered;

	/** Nodes set by the user, in source coordinates. */
	public Vector<PointTrack3D> nodes = new Vector<PointTrack3D>(1,1);

	/** Per frame: centre x, y, z, then half-axes x, y, z, in voxels; zero until an alignment. */
	public double[][] nucleus;

	/** Spot per frame, in source coordinates, and its value 0..100; null until a tracking. */
	public float[] xspot;
	public float[] yspot;
	public float[] zspot;
	public float[] vspot;

	/** Bounds searched per frame by the tracking; null until a tracking. */
	public int[] X1Enveloppe;
	public int[] X2Enveloppe;
	public int[] Y1Enveloppe;
	public int[] Y2Enveloppe;
	public int[] Z1Enveloppe;
	public int[] Z2Enveloppe;

	public double resolutionX = 1;
	public double resolutionY = 1;
	public double resolutionZ = 1;
	public double resolutionT = 1;

	/********************************************************************************
	 * Handler3D() : slice t*nz+z+1 of the stack is plane z of frame t
	 ********************************************************************************/
	public Handler3D(ImagePlus imp, int nz, int nt) {

		this.nx = imp.getWidth();
		this.ny = imp.getHeight();
		this.nz = nz;
		this.nt = nt;
		nucleus = new double[nt][6];

		// Other grey types are scaled to bytes over the range of the whole stack.
		ImageStack stack = imp.getStack();
		// An 8-bit stack is copied as it is. Other types share one min and max over the whole
		// stack, so frames keep their brightness relative to each other.
		StackStatistics range = (imp.getType() == ImagePlus.GRAY8) ? null : new StackStatistics(imp);
		pixSource = new byte[nx][ny][nz][nt];
		pixRescaled = new byte[nx][ny][nz][nt];
		for (int t=0; t<nt; t++) {
			for (int z=0; z<nz; z++) {
				// Stack slices count from 1: frame 2, plane 1 with nz 4 is slice 10.
				ImageProcessor ip = stack.getProcessor(t*nz+z+1);
				if (range != null) {
					ip.setMinAndMax(range.min, range.max);
					// convertToByte(true) scales from the min and max set just above to 0..255.
					ip = ip.convertToByte(true);
				}
				// Processor pixels run row by row, so (x, y) sits at x+y*nx.
				byte[] pixels = (byte[])ip.getPixels();
				for (int x=0; x<nx; x++)
					for (int y=0; y<ny; y++)
						pixSource[x][y][z][t] = pixels[x+y*nx];
			}
			// Called only once every plane of frame t is in pixSource.
			rescale(t);
		}

		// At construction the nucleus is all zeros, so both searches cover the whole of frame 0.
		startSource = findBestStartingPointInNucleus(pixSource);
		startRescaled = findBestStartingPointInNucleus(pixRescaled);

	} //Handler3D()

	/********************************************************************************
	 * rescale() : stretches frame t of the source linearly to 0..255
	 ********************************************************************************/
	private void rescale(int t) {

		int min = 255;
		int max = 0;
		for (int x=0; x<nx; x++)
			for (int y=0; y<ny; y++)
				for (int z=0; z<nz; z++) {
					// & 255 reads the signed byte as 0..255.
					int v = pixSource[x][y][z][t] & 255;
					min = Math.min(min, v);
					max = Math.max(max, v);
				}
		// A uniform frame gets scale 0 and turns all black instead of dividing by zero. With min
		// 40 and max 120 the scale is 255/80: 40 becomes 0, 80 becomes 128 (127.5 rounded) and 120
		// becomes 255.
		double scale = (max > min) ? 255.0/(max-min) : 0;
		for (int x=0; x<nx; x++)
			for (int y=0; y<ny; y++)
				for (int z=0; z<nz; z++)
					pixRescaled[x][y][z][t] = (byte)Math.round(((pixSource[x][y][z][t] & 255)-min)*scale);

	} //rescale()

	/********************************************************************************
	 * findBestStartingPointInNucleus() : the brightest voxel of frame 0; once a nucleus is
	 * fitted, only the voxels inside it, centred on the volume centre as in the aligned stack
	 ********************************************************************************/
	public PointTrack3D findBestStartingPointInNucleus(byte[][][][] pix) {

		double[] fit = nucleus[0];
		boolean fitted = isNucleusFitted(0);
		// A value of -1 is beaten by any voxel, even a black one. The volume centre is kept only
		// when the fit excludes every voxel.
		PointTrack3D best = new PointTrack3D(nx/2, ny/2, nz/2, 0, -1);
		for (int x=0; x<nx; x++)
			for (int y=0; y<ny; y++)
				for (int z=0; z<nz; z++) {
					// A sum of shares above 1 lies outside the ellipsoid. A zero half-axis drops
					// out, so a flat fit tests x and y only.
					if (fitted && share(x-nx/2, fit[3]) + share(y-ny/2, fit[4]) + share(z-nz/2, fit[5]) > 1) continue;
					// Only frame 0 is searched.
					int v = pix[x][y][z][0] & 255;
					if (v > best.value) best = new PointTrack3D(x, y, z, 0, v);
				}
		return best;

	} //findBestStartingPointInNucleus()

	/** Whether an alignment fitted the nucleus of frame t: one of its half-axes is not zero. */
	public boolean isNucleusFitted(int t) {
		return nucleus[t][3] != 0 || nucleus[t][4] != 0 || nucleus[t][5] != 0;
	}

	/** (d/radius)^2, the share of one axis in the ellipsoid equation; an axis of radius 0 is flat. */
	private static double share(double d, double radius) {
		return (radius == 0) ? 0 : (d*d)/(radius*radius);
	}

} //class Handler3D
