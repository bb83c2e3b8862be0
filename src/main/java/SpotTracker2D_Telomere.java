/*
 * ImageJ plugin entry point that checks the current image and opens a 2D tracking viewer on it.
 * run shows an error and returns when no image is open, when the image is not 8-, 16- or 32-bit
 * greyscale, or when it has only one slice. Otherwise it picks a display zoom from the image size,
 * builds a Handler for the image and passes both to a ViewerFrame.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.PlugIn;

import spottracker2d.Handler;
import spottracker2d.ViewerFrame;

/***********************************************************************************
 * Main class: Telomere SpotTracker
 ***********************************************************************************/
public class SpotTracker2D_Telomere implements PlugIn {

	/********************************************************************************
	 * Constructors
	 ********************************************************************************/

	/********************************************************************************
	 * Default constructor
	 ********************************************************************************/
	public SpotTracker2D_Telomere() {
	}

	/********************************************************************************
	 * PlugIn method : run()
	 ********************************************************************************/
	public void run(String args) {

		if (IJ.versionLessThan("1.21a")) {
			return;
		}

		// Mini tests
		ImagePlus imp = WindowManager.getCurrentImage();

		if (imp == null) {
			IJ.error("No image sequence open.");
			return;
		}

		if ((imp.getType() != ImagePlus.GRAY8) 
		&&  (imp.getType() != ImagePlus.GRAY16)
		&&  (imp.getType() != ImagePlus.GRAY32)) {
			IJ.error("Only process the 8-bits or 16-bits 32-bits image");
			return;
		}

		if (imp.getStackSize() <= 1) {
			IJ.error("Only process the stack of image");
			return;
		}

		int nx = imp.getWidth();
		int ny = imp.getHeight();
		double zoom = 1;

		// Adapt zoom
		{
			// Smaller images get a larger zoom. A 100x20 image gives nx+ny=120, so zoom 4; 64x64
			// gives 128, so zoom 3; from a sum of 500 up the zoom stays 1.
			if (nx + ny < 125) {
				zoom = 4;
			}
			else if (nx + ny < 250) {
				zoom = 3;
			}
			else if (nx + ny < 500) {
				zoom = 2;
			}
		}

		// Treatment Manager
		Handler handler = new Handler(imp, 1);

		// Viewer
		new ViewerFrame(imp, handler, zoom);

	} //run()

} //class SpotTracker2D_Telomere
