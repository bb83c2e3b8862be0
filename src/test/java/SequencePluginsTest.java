/*
 * Drives three 2D plugins end to end on synthetic sequences of NT frames with one z slice.
 * SpotTracker2D_Telomere is checked through the viewer's Align and Track buttons, against the
 * nucleus centre and spot that Fixture reports per frame. AlignNucleus_ and RescaleSlice_ are
 * checked through the images they open, which are looked up by title. Each plugin must log an
 * error when no image is open.
 */
import static belvato.Fixture.click;
import static belvato.Fixture.field;
import static belvato.Fixture.waitFor;
import static belvato.Fixture.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ImageStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import belvato.Align3D;
import belvato.Fixture;
import belvato.Handler3D;
import belvato.SectionPanel;
import belvato.TrackDialog;
import spottracker2d.AlignNucleusFrame;
import spottracker2d.ViewerFrame;

/** SpotTracker2D Telomere, AlignNucleus and RescaleSlice, on 2D sequences. */
public class SequencePluginsTest {

	private static final int NT = 8;

	@Before
	public void start() {
		Fixture.startImageJ();
	}

	@After
	public void close() throws Exception {
		Fixture.closeAll();
		// Plugin images are found by title, so every window is closed to keep one test's image out
		// of the next.
		WindowManager.closeAllWindows();
	}

	@Test
	public void spotTrackerAlignsAndTracksA16BitSequence() throws Exception {
		Fixture.run(Fixture.cell("cell", 16, 1, NT), () -> new SpotTracker2D_Telomere().run(""));
		ViewerFrame viewer = window(ViewerFrame.class);
		Handler3D handler = field(viewer, "handler");
		assertEquals(1, handler.nz);
		assertEquals(NT, handler.nt);
		// 64+64 pixels are shown at a zoom of 3
		assertEquals(64*3, ((SectionPanel[])field(viewer, "panels"))[0].getWidth());

		click(viewer, "Align");
		click(window(Align3D.class), "Align");
		// Both conditions are awaited, so the nucleus fit is read only after the viewer has
		// switched to the aligned view.
		waitFor(() -> handler.startAligned != null && viewer.getView() == SectionPanel.VIEW_ALIGNED);
		for (int t=0; t<NT; t++) {
			assertEquals(Fixture.nucleus(t, 1)[0], handler.nucleus[t][0], 0.6);
			// a flat nucleus: half-axes of the ellipse, not of an ellipsoid
			assertEquals(18, handler.nucleus[t][3], 1);
			// The z half-axis is exactly zero, not merely small, because there is a single slice.
			assertEquals(0, handler.nucleus[t][5], 0);
		}

		click(viewer, "Track");
		click(window(TrackDialog.class), "Track");
		waitFor(() -> handler.xspot != null);
		for (int t=0; t<NT; t++) {
			// A tolerance of 1.5 voxels allows for the sub-voxel centroid and the pull of the move
			// and centre costs.
			assertEquals(Fixture.spot(t, 1)[0], handler.xspot[t], 1.5);
			assertEquals(Fixture.spot(t, 1)[1], handler.yspot[t], 1.5);
		}
	}

	@Test
	public void alignNucleusOpensACopyInWhichTheNucleusStaysPut() throws Exception {
		Fixture.run(Fixture.cell("cell", 8, 1, NT), () -> new AlignNucleus_().run(""));
		click(window(AlignNucleusFrame.class), "Align");
		waitFor(() -> WindowManager.getImage("cell-aligned") != null);
		ImagePlus aligned = WindowManager.getImage("cell-aligned");
		assertEquals(ImagePlus.GRAY8, aligned.getType());
		assertEquals(NT, aligned.getStackSize());
		for (int t=1; t<=NT; t++) {
			aligned.setSlice(t);
			// LIMIT restricts the centroid to pixels from 40 to 255, the threshold
			// AlignNucleusFrame starts with.
			aligned.getProcessor().setThreshold(40, 255, ij.process.ImageProcessor.NO_LUT_UPDATE);
			ImageStatistics s = ImageStatistics.getStatistics(aligned.getProcessor(), ImageStatistics.CENTROID | ImageStatistics.LIMIT, null);
			// 32 is half the 64-pixel width, the volume centre to which each frame's nucleus is
			// moved.
			assertEquals(32, s.xCentroid, 1);
			assertEquals(32, s.yCentroid, 1);
		}
	}

	@Test
	public void rescaleSliceStretchesEverySliceTo0To255() throws Exception {
		ImagePlus imp = Fixture.cell("cell", 16, 1, NT);
		// Halving frame 2 checks that each frame is stretched on its own in Handler3D.rescale, not
		// with a range shared by the sequence.
		imp.getStack().getProcessor(3).multiply(0.5);
		Fixture.run(imp, () -> new RescaleSlice_().run(""));
		waitFor(() -> WindowManager.getImage("cell-rescaled") != null);
		ImagePlus rescaled = WindowManager.getImage("cell-rescaled");
		for (int t=1; t<=NT; t++) {
			ImageStatistics s = rescaled.getStack().getProcessor(t).getStats();
			// Each frame's own minimum maps to 0 and its maximum to (max-min)*255/(max-min) = 255.
			assertEquals(0, s.min, 0);
			assertEquals(255, s.max, 0);
		}
	}

	@Test
	public void withNoImageEachSaysSo() throws Exception {
		// Both plugins are run with no image, and each must log the same message.
		for (Runnable plugin : new Runnable[] {() -> new AlignNucleus_().run(""), () -> new RescaleSlice_().run("")}) {
			IJ.log("\\Clear");
			IJ.redirectErrorMessages(true);
			Fixture.run(null, plugin);
			assertTrue(IJ.getLog().contains("No image sequence open."));
		}
	}

}
