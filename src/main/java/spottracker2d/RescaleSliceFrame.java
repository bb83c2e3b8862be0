package spottracker2d;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import javax.swing.JFrame;

import belvato.CProgressBar;

/**
 * Opens a copy of the current sequence in which every slice is stretched to 0..255, then closes.
 */
public class RescaleSliceFrame extends JFrame implements Runnable {

	private CProgressBar progress = new CProgressBar();
	private ImagePlus imp;

	public RescaleSliceFrame() {

		super("Rescale Slice");
		imp = WindowManager.getCurrentImage();
		if (imp == null) {
			IJ.error("No image sequence open.");
			// The frame stays built but is never shown.
			return;
		}
		getContentPane().add(progress);
		pack();
		setVisible(true);
		// Works off the event thread so the progress bar can paint.
		new Thread(this).start();

	} //RescaleSliceFrame()

	public void run() {

		progress.start("Rescale " + imp.getTitle(), 1);
		// With nz 1 each slice is its own frame, so each one is stretched on its own range.
		Handler handler = new Handler(imp, 1);
		handler.createImage(imp.getTitle() + "-rescaled", handler.pixRescaled).show();
		progress.finish();
		dispose();

	} //run()

} //class RescaleSliceFrame
