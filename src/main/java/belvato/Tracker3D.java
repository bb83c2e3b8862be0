package belvato;

import java.util.Vector;

/**
 * Follows the spot from frame to frame: in each frame, the voxel within the cone aperture of the
 * previous position that is the brightest, once its distance to that position and to the nucleus
 * centre are charged; a node of a frame takes the place of the spot there.
 */
public class Tracker3D {

	private byte[][][][] pix;
	private Handler3D handler;
	private CProgressBar progress;
	private int[] size;

	/********************************************************************************
	 * Tracker3D() : pix is one of the handler's stacks
	 ********************************************************************************/
	public Tracker3D(byte[][][][] pix, Handler3D handler, CProgressBar progress) {
		this.pix = pix;
		this.handler = handler;
		this.progress = progress;
		size = new int[] {handler.nx, handler.ny, handler.nz};
	}

	/********************************************************************************
	 * run() : start is in the coordinates of pix; the nodes and the results are in source
	 * coordinates, so on the aligned and filtered stacks, where frame t is the source shifted by
	 * n/2 - nucleus[t] (as SectionPanel draws it), they are moved in and back. norm blends the
	 * scale 255 (0) with the frame's maximum (1); cMove and cCenter weigh the squared step over
	 * the squared aperture and the squared distance to the nucleus centre over the squared half
	 * size of the volume.
	 ********************************************************************************/
	public void run(PointTrack3D start, Vector<PointTrack3D> nodes, int deltaX, int deltaY, int deltaZ, float norm, float cMove, float cCenter, boolean subpixel) {

		int nt = handler.nt;
		// Compared by reference, so only the handler's own aligned or filtered array counts as
		// shifted.
		boolean aligned = (pix == handler.pixAligned || pix == handler.pixFiltered);
		int[] delta = {deltaX, deltaY, deltaZ};
		float[][] spot = new float[3][nt];
		float[] value = new float[nt];
		int[][] low = new int[3][nt];
		int[][] high = new int[3][nt];
		// The start is rounded and clamped into the volume.
		int[] position = {bound(start.x, 0), bound(start.y, 1), bound(start.z, 2)};

		progress.start("Tracking", nt);
		for (int t=0; t<nt; t++) {

			progress.increment("Track:"+t);
			double[] fit = handler.nucleus[t];
			boolean fitted = handler.isNucleusFitted(t);
			double[] shift = new double[3];
			double[] centre = new double[3];
			for (int a=0; a<3; a++) {
				// With nx 64 and nucleus x 40 the shift is -8. The source stack gets no shift.
				shift[a] = aligned ? size[a]/2.0 - fit[a] : 0;
				// In a shifted stack the nucleus sits at the volume centre. An unfitted source
				// frame is charged against the centre too.
				centre[a] = (fitted && !aligned) ? fit[a] : size[a]/2.0;
				// The window is built around the position from the previous frame and clamped to
				// the volume; these bounds are published as the envelope.
				low[a][t] = Math.max(0, position[a]-delta[a]);
				high[a][t] = Math.min(size[a]-1, position[a]+delta[a]);
			}
			// Never below 1, so a black frame with norm 1 does not divide by zero. With norm 0.5
			// and maximum 100 the denominator is 177.5.
			double denominator = Math.max(1, (1-norm)*255 + norm*maximum(t));

			PointTrack3D node = null;
			for (PointTrack3D item : nodes) {
				// If several nodes share a frame, the last one in the vector wins.
				if (item.t == t) node = item;
			}
			if (node != null) {
				// The node is moved into the coordinates of pix before it becomes the position.
				position = new int[] {bound(node.x+shift[0], 0), bound(node.y+shift[1], 1), bound(node.z+shift[2], 2)};
			}
			else if (t > 0) {
				int[] from = position;
				// Every score is above this, so the first voxel always wins at least once. Ties
				// keep the earliest voxel in x, then y, then z order.
				double best = -Double.MAX_VALUE;
				for (int x=low[0][t]; x<=high[0][t]; x++)
					for (int y=low[1][t]; y<=high[1][t]; y++)
						for (int z=low[2][t]; z<=high[2][t]; z++) {
							int[] q = {x, y, z};
							double score = (pix[x][y][z][t] & 255)/denominator;
							for (int a=0; a<3; a++) {
								// An axis with delta 0 scans a single plane, so it gets no move
								// charge and no division by zero.
								if (delta[a] > 0) score -= cMove*square((q[a]-from[a])/(double)delta[a]);
								score -= cCenter*square((q[a]-centre[a])/(size[a]/2.0));
							}
							if (score > best) {
								best = score;
								// q is a new array for each voxel, so position keeps the winner.
								position = q;
							}
						}
			}

			// For norm within 0..1 the denominator is at least the frame maximum, so the value
			// stays within 0..100.
			value[t] = (float)(100*(pix[position[0]][position[1]][position[2]][t] & 255)/denominator);
			double[] found = subpixel ? centroid(position, t) : new double[] {position[0], position[1], position[2]};
			for (int a=0; a<3; a++) {
				// Back to source coordinates by undoing the shift.
				spot[a][t] = (float)(found[a]-shift[a]);
			}
			if (node != null) {
				// A node is reported exactly as set, without rounding or centroid.
				spot[0][t] = node.x;
				spot[1][t] = node.y;
				spot[2][t] = node.z;
			}
		}

		// The results are published only after the last frame; until then readers see the earlier
		// values, or null.
		handler.vspot = value;
		handler.X1Enveloppe = low[0];
		handler.X2Enveloppe = high[0];
		handler.Y1Enveloppe = low[1];
		handler.Y2Enveloppe = high[1];
		handler.Z1Enveloppe = low[2];
		handler.Z2Enveloppe = high[2];
		handler.xspot = spot[0];
		handler.yspot = spot[1];
		handler.zspot = spot[2];
		progress.finish();

	} //run()

	/** Intensity centroid of the 3x3x3 neighbourhood of p in frame t; p itself where it is dark. */
	private double[] centroid(int[] p, int t) {
		double total = 0;
		double[] sum = new double[3];
		for (int x=Math.max(0, p[0]-1); x<=Math.min(size[0]-1, p[0]+1); x++)
			for (int y=Math.max(0, p[1]-1); y<=Math.min(size[1]-1, p[1]+1); y++)
				for (int z=Math.max(0, p[2]-1); z<=Math.min(size[2]-1, p[2]+1); z++) {
					int v = pix[x][y][z][t] & 255;
					total += v;
					sum[0] += v*x;
					sum[1] += v*y;
					sum[2] += v*z;
				}
		// A black neighbourhood would divide by zero.
		if (total == 0) return new double[] {p[0], p[1], p[2]};
		return new double[] {sum[0]/total, sum[1]/total, sum[2]/total};
	}

	private int maximum(int t) {
		int max = 0;
		for (int x=0; x<size[0]; x++)
			for (int y=0; y<size[1]; y++)
				for (int z=0; z<size[2]; z++)
					max = Math.max(max, pix[x][y][z][t] & 255);
		return max;
	}

	/** The nearest voxel index along axis a. */
	private int bound(double coordinate, int a) {
		// Rounded, then clamped: -0.4 gives 0, and 63.6 with size 64 gives 63.
		return Math.max(0, Math.min(size[a]-1, (int)Math.round(coordinate)));
	}

	private static double square(double d) {
		return d*d;
	}

} //class Tracker3D
