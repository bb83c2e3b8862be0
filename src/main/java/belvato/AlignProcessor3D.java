/*
 * Aligns each time point of a 4D byte volume so that a fitted nucleus sits at the volume centre,
 * and writes the result into the handler's pixAligned. center makes two passes over the frames.
 * The first pass thresholds a copy of each frame, smoothed if asked, and passes it to FitEllipse.
 * The second pass shifts the unsmoothed input by the fitted centres after a three-point median
 * over time. The constructor starts the progress bar with 2*nt steps, one for each frame in each
 * pass, which center uses up and then finishes.
 */
package belvato;

import imageware.Builder;
import imageware.FMath;
import imageware.ImageWare;

public class AlignProcessor3D {

	private CProgressBar progress;
	private int nx;
	private int ny;
	private int nz;
	private int nt;
	private boolean smooth;
	private boolean isolatedPoints;

	private Handler3D handler;

	/********************************************************************************
	 * AlignProcessor3D()
	 ********************************************************************************/
	public AlignProcessor3D(CProgressBar progress, Handler3D handler, boolean smooth, boolean isolatedPoints) {

		this.progress = progress;
		this.handler = handler;
		this.smooth = smooth;
		this.isolatedPoints = isolatedPoints;

		nx = handler.nx;
		ny = handler.ny;
		nz = handler.nz;
		nt = handler.nt;

		progress.start("",2*nt);
	}

	/********************************************************************************
	 * center()
	 ********************************************************************************/
	public void center(byte[][][][] input, double sigmaXY, double sigmaZ, boolean displayOutline, double zoom, int threshold) {

		int i, j, k, t, o;
		double a, b, c;
		int xShift, yShift, zShift;
		double nx2 = nx/2.0;
		double ny2 = ny/2.0;
		double nz2 = nz/2.0;
		ImageWare out = null;
		byte[][][] block = new byte[nx][ny][nz];
		ImageWare imBlock = null;
		// This array is given to FitEllipse and read back after the first pass; only rows 0 to
		// nt-1 of its six columns are ever read.
		double[][] nucleus = new double[nt+1][6];

		FitEllipse fe = new FitEllipse(handler, zoom, nucleus);

		for (t=0; t<nt; t++) {

			progress.increment("Center:"+t);

			// Convert to ImageWare
			for (i=0; i<nx; i++) {
				for (j=0; j<ny; j++) {
					for (k=0; k<nz; k++) {
						// Frame t is copied out of the 4D array, which is indexed x, y, z, t.
						block[i][j][k] = input[i][j][k][t];
					}
				}
			}
			imBlock = Builder.create(block);

			// Smooth the source image
			if (smooth) {
				// Both branches threshold the frame and may remove isolated points; only this
				// Gaussian smoothing differs between them.
				imBlock.smoothGaussian(sigmaXY, sigmaXY, sigmaZ);
				imBlock.thresholdHard(threshold);
				// Remove isolated points
				if (isolatedPoints) {
					out = removeIsolatedPoints(imBlock, threshold);
				}
				else {
					out = imBlock.duplicate();
				}
			}
			else {
				imBlock.thresholdHard(threshold);
				if (isolatedPoints) {
					out = removeIsolatedPoints(imBlock, threshold);
				}
				else {
					out = imBlock.duplicate();
				}
			}

			// Fit of the ellipsoid
			fe.run(out, t);
		}

		// Ellipse
		for (o=0; o<6; o++) {
			// For each of the six columns, an interior frame takes the median of frames t-1, t and
			// t+1, so 5, 9, 6 gives 6; the first and last frames are copied unchanged, and with
			// nt=1 only frame 0 is copied.
			handler.nucleus[0][o] = nucleus[0][o];
			for (t=1; t<nt-1; t++) {
				handler.nucleus[t][o] = nucleus[t][o];
				a = nucleus[t-1][o];
				b = nucleus[t  ][o];
				c = nucleus[t+1][o];
				// With distinct values, the comparisons below end up storing whichever of a, b, c
				// lies between the other two; when none does, as with three equal values, b stays.
				if (a<b) {
					if (b<c) {
						handler.nucleus[t][o] = b;
					}
				} else {
					if (a<c) {
						handler.nucleus[t][o] = a;
					}
				}
				if (a<c) {
					if (c<b) {
						handler.nucleus[t][o] = c;
					}
				} else {
					if (a<b) {
						handler.nucleus[t][o] = a;
					}
				}
				if (b<c) {
					if (c<a) {
						handler.nucleus[t][o] = c;
					}
				} else {
					if (b<a) {
						handler.nucleus[t][o] = b;
					}
				}
			}
			handler.nucleus[nt-1][o] = nucleus[nt-1][o];
		}

		for (t=0; t<nt; t++) {

			progress.increment("Align:"+t);

			// Convert to ImageWare
			for (i=0; i<nx; i++) {
				// The second pass reads the original input again, so smoothing and thresholding
				// change only the fitted centres, never the aligned voxels.
				for (j=0; j<ny; j++) {
					for (k=0; k<nz; k++) {
						block[i][j][k] = input[i][j][k][t];
					}
				}
			}
			imBlock = Builder.create(block);

			// Get the translate
			xShift = FMath.round(handler.nucleus[t][0]-nx2);
			// Columns 0 to 2 hold the fitted centre, and its offset from the volume centre is the
			// shift: with nx=64 and a centre x of 40.4, the offset is 40.4-32=8.4 before
			// FMath.round.
			yShift = FMath.round(handler.nucleus[t][1]-ny2);
			zShift = FMath.round(handler.nucleus[t][2]-nz2);

			// Translate
			block = new byte[nx][ny][nz];
			// A new array receives the shifted volume for each frame, read by getBoundedXYZ as an
			// nx-by-ny-by-nz block whose corner lies at the shift.
			imBlock.getBoundedXYZ(xShift, yShift, zShift, block);

			for (i=0; i<nx; i++) {
				for (j=0; j<ny; j++) {
					for (k=0; k<nz; k++) {
						// Every voxel of every frame of pixAligned is overwritten here.
						handler.pixAligned[i][j][k][t] = block[i][j][k];
					}
				}
			}
		}

		progress.finish();

	} //center()

	/*********************************************************************************
	 * removeIsolatedPoints()
	 *
	 * Scans each XY plane: a point above the threshold that has at least three
	 * of its four neighbours at or below the threshold is set to zero.
	 * The border rows and columns of each plane are cleared.
	 *********************************************************************************/
	private ImageWare removeIsolatedPoints(ImageWare in, int threshold) {
	
		int i, j, z, cpt;
		int nx = in.getWidth();
		int ny = in.getHeight();
		int nz = in.getSizeZ();
		float[][] slice = new float[nx][ny];
		// Tests read the unchanged input and removals go to the copy, so clearing one point never
		// changes the test for its neighbours.
		ImageWare out = in.duplicate();
		float fthreshold = threshold;

		cpt = 0;
		// Java fills these arrays with zeros, and they are written over the first and last row and
		// column of each plane.
		double[] row = new double[nx];
		double[] col = new double[ny];
		for(z=0; z<nz; z++) {
			in.getXY( 0, 0, z, slice);
			for(i=1; i<nx-1; i++) {
				for(j=1; j<ny-1; j++) {
	                if(slice[i][j] > fthreshold) {
	                    cpt = 0;
	                    if(slice[i  ][j-1]<=fthreshold) cpt++;
	                    if(slice[i+1][j  ]<=fthreshold) cpt++;
	                    if(slice[i-1][j  ]<=fthreshold) cpt++;
	                    if(slice[i  ][j+1]<=fthreshold) cpt++;
	                    // Example with threshold 40: a value of 50 whose neighbours are 10, 10, 10
	                    // and 60 has cpt 3 and is set to 0; with two neighbours above 40 it stays.
	                    if(cpt >= 3) {
	                        out.putPixel( i, j, z, 0);
	                    }
	                }
				}
	        }

			// Cleaning the border
			out.putX( 0, 0, z, row);
			out.putX( 0, ny-1, z, row);
			out.putY( 0, 0, z, col);
			out.putY( nx-1, 0, z, col);

		}

		return out;
		
	} //removeIsolatedPoints()

} //class AlignProcessor3D
