package spottracker2d;

import ij.ImagePlus;

import belvato.ViewerFrame3D;

/**
 * The 3D viewer on a sequence of one z slice, at the given display zoom.
 */
public class ViewerFrame extends ViewerFrame3D {

	public ViewerFrame(ImagePlus imp, Handler handler, double zoom) {
		// Adds nothing; SequencePluginsTest finds the 2D viewer by this class.
		super(imp, handler, zoom);
	}

} //class ViewerFrame
