/*
 * Drives the tracking dialog the way a user does, on a synthetic 8-slice, 12-frame cell whose spot
 * position is known for every frame. Each test starts from a deleted settings file and a viewer
 * whose Track button has already opened the dialog. Runs are started by clicking and awaited
 * through handler and dialog fields, so the order is: clear the result, click, then wait.
 */
package belvato;

import static belvato.Fixture.click;
import static belvato.Fixture.field;
import static belvato.Fixture.onEdt;
import static belvato.Fixture.waitFor;
import static belvato.Fixture.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;

import javax.swing.JSlider;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TrackTest {

	private static final int NZ = 8;
	private static final int NT = 12;
	private Handler3D handler;
	private ViewerFrame3D viewer;
	private TrackDialog dialog;

	@Before
	public void open() throws Exception {
		Fixture.startImageJ();
		ImagePlus imp = Fixture.cell("cell", 8, NZ, NT);
		handler = new Handler3D(imp, NZ, NT);
		viewer = Fixture.viewer(imp, handler);
		click(viewer, "Track");
		dialog = window(TrackDialog.class);
	}

	@After
	public void close() throws Exception {
		Fixture.closeAll();
	}

	private void track() throws Exception {
		// Clearing xspot first means the wait below passes only once this run has written a new
		// path, not on an earlier one.
		handler.xspot = null;
		click(dialog, "Track");
		// A null threadProcess means the worker thread has finished, so the node table and the
		// other fields are complete.
		waitFor(() -> handler.xspot != null && field(dialog, "threadProcess") == null);
	}

	private void assertOnTheSpot(int t) {
		double[] spot = Fixture.spot(t, NZ);
		assertEquals("x" + t, spot[0], handler.xspot[t], 1.5);
		assertEquals("y" + t, spot[1], handler.yspot[t], 1.5);
		assertEquals("z" + t, spot[2], handler.zspot[t], 1.5);
	}

	@Test
	public void trackFollowsTheSpotInTheSourceAndTheAlignedView() throws Exception {
		track();
		for (int t=0; t<NT; t++) assertOnTheSpot(t);
		// spot(5) has x = 28.5 - 8 + 1.5 = 22, so X1Enveloppe[6] must be about 20.
		assertEquals(Math.round(Fixture.spot(5, NZ)[0]) - 2, handler.X1Enveloppe[6], 1);
		SectionPanel[] panels = field(viewer, "panels");
		ViewerTest.paintAll(panels);

		// Alignment is started directly here, without its dialog. The second run must still report
		// the spot in source coordinates.
		new Align3D(handler, viewer, new CProgressBar());
		waitFor(() -> viewer.getView() == SectionPanel.VIEW_ALIGNED);
		track();
		for (int t=0; t<NT; t++) assertOnTheSpot(t);
		ViewerTest.paintAll(panels);

		JSlider decision = field(dialog, "sliderDecision");
		onEdt(() -> decision.setValue(70));
		for (SectionPanel panel : panels) assertEquals(70, (int)field(panel, "decision"));
	}

	@Test
	public void nodesForceThePathAndAreListedByT() throws Exception {
		// Node t=8 is added before node t=2. The table is still expected in increasing t, with t
		// and x padded to three digits and empty rows after the last node.
		handler.nodes.add(new PointTrack3D(40, 25, 3, 8, 1));
		handler.nodes.add(new PointTrack3D(20, 37, 2, 2, 1));
		track();
		assertEquals(40, handler.xspot[8], 0);
		assertEquals(25, handler.yspot[8], 0);
		assertEquals(37, handler.yspot[2], 0);
		DefaultTableModel table = field(dialog, "nodeTable");
		assertEquals("002", table.getValueAt(0, 0));
		assertEquals("008", table.getValueAt(1, 0));
		assertEquals("040", table.getValueAt(1, 1));
		assertEquals("", table.getValueAt(2, 0));

		// the sliders come back the next time
		SliderPanel cone = field(dialog, "sliderConeX");
		onEdt(() -> cone.slider.setValue(5));
		// startImageJ deleted the settings file at the start, so a 5 after reopening can only have
		// been stored when the dialog closed.
		click(dialog, "Close");
		click(viewer, "Track");
		dialog = window(TrackDialog.class);
		assertEquals(5, ((SliderPanel)field(dialog, "sliderConeX")).getValue());
	}

	@Test
	public void trackOnAMissingSourceSaysSo() throws Exception {
		viewer.activateView(SectionPanel.VIEW_FILTERED);
		IJ.log("\\Clear");
		// Error messages go to the Log window instead of a modal dialog, so the wait below can
		// read them.
		IJ.redirectErrorMessages(true);
		click(dialog, "Track");
		waitFor(() -> IJ.getLog().contains("The filtered stack is not available."));
	}

}
