package belvato;

import imageware.ImageWare;

/**
 * Fits an ellipsoid to the voxels above zero of a thresholded block: its centre is their centroid
 * and its half-axes come from their spread: along each axis, a solid ellipsoid of half-axis a has
 * variance a*a/5, a solid ellipse (a flat nucleus, as in a 2D sequence) a*a/4.
 */
public class FitEllipse {

	private Handler3D handler;
	private double[][] nucleus;

	/********************************************************************************
	 * FitEllipse() : results go to nucleus[t] = {cx, cy, cz, rx, ry, rz}; the zoom has no use
	 * in the fit
	 ********************************************************************************/
	public FitEllipse(Handler3D handler, double zoom, double[][] nucleus) {
		this.handler = handler;
		this.nucleus = nucleus;
	}

	/********************************************************************************
	 * run() : a frame with no voxel left gets the volume centre and zero half-axes, so that the
	 * alignment does not shift it
	 ********************************************************************************/
	public void run(ImageWare block, int t) {

		int nx = block.getWidth();
		int ny = block.getHeight();
		int nz = block.getSizeZ();
		float[][] slice = new float[nx][ny];
		double n = 0;
		double[] sum = new double[3];
		double[] sum2 = new double[3];
		for (int z=0; z<nz; z++) {
			block.getXY(0, 0, z, slice);
			for (int x=0; x<nx; x++)
				for (int y=0; y<ny; y++) {
					// Only voxels strictly above zero belong to the nucleus, so the block must
					// come thresholded.
					if (slice[x][y] <= 0) continue;
					double[] p = {x, y, z};
					n++;
					for (int a=0; a<3; a++) {
						sum[a] += p[a];
						sum2[a] += p[a]*p[a];
					}
				}
		}
		if (n == 0) {
			// Without this the division by n below would give NaN centres.
			nucleus[t] = new double[] {handler.nx/2.0, handler.ny/2.0, handler.nz/2.0, 0, 0, 0};
			return;
		}
		double[] variance = new double[3];
		int dimensions = 0;
		for (int a=0; a<3; a++) {
			// Writes into the existing row, which must hold six entries; only the empty case above
			// replaces it.
			nucleus[t][a] = sum[a]/n;
			// Rounding can push sum2/n - mean^2 slightly below zero, and sqrt would then return
			// NaN.
			variance[a] = Math.max(0, sum2[a]/n - nucleus[t][a]*nucleus[t][a]);
			// A single voxel has no spread on any axis, so all half-axes stay zero and
			// isNucleusFitted reports the frame as not fitted.
			if (variance[a] > 0) dimensions++;
		}
		for (int a=0; a<3; a++) {
			// With two spread axes (flat) the half-axis is sqrt(4*variance), with three
			// sqrt(5*variance): a variance of 81 in a flat frame gives 18.
			nucleus[t][3+a] = Math.sqrt((dimensions+2)*variance[a]);
		}

	} //run()

} //class FitEllipse
