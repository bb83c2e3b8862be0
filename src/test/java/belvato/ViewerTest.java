/*
 * Checks how a six-section viewer of a 64 by 64, 4-slice, 6-frame cell turns mouse presses and
 * toolbar actions into cursor moves, nodes, modes and sources. Presses are dispatched as synthetic
 * events on the event thread. Node menu items are picked from whichever popup the menu selection
 * manager holds. paintAll paints each section in every view and mode, and the other tests reuse
 * it.
 */
package belvato;

import static belvato.Fixture.field;
import static belvato.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ViewerTest {

	private Handler3D handler;
	private ViewerFrame3D viewer;
	private SectionPanel[] panels;

	@Before
	public void open() throws Exception {
		Fixture.startImageJ();
		ImagePlus imp = Fixture.cell("cell", 8, 4, 6);
		handler = new Handler3D(imp, 4, 6);
		viewer = Fixture.viewer(imp, handler);
		panels = field(viewer, "panels");
	}

	@After
	public void close() throws Exception {
		Fixture.closeAll();
	}

	private void press(SectionPanel panel, int x, int y, int modifiers) throws Exception {
		onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, y, 1, false)));
	}

	/** Control-clicks (x, y) of a section and picks item i of the node menu. */
	private void pickNodeItem(SectionPanel panel, int x, int y, int i) throws Exception {
		// The control-press opens the node popup; the first element of the selected path is that
		// popup. Item 0 adds a node and item 1 removes one.
		press(panel, x, y, InputEvent.CTRL_MASK);
		JPopupMenu popup = (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
		onEdt(((JMenuItem)popup.getComponent(i))::doClick);
	}

	@Test
	public void clicksMoveTheCursorAndControlClicksAddAndRemoveNodes() throws Exception {
		// The cursor starts at the volume centre: 64/2 = 32 and 4/2 = 2.
		assertEquals(32, viewer.xpos);
		assertEquals(2, viewer.zpos);
		press(panels[0], 40, 20, 0);
		assertEquals(40, viewer.xpos);
		assertEquals(20, viewer.ypos);
		// the time sections are as wide as the XY section: 64/6 pixels a frame
		press(panels[3], 50, 10, 0);
		// x = 50 falls in frame 50 / (64/6) = 4.7, so frame 4; the press's y of 10 becomes xpos.
		assertEquals(4, viewer.tpos);
		assertEquals(10, viewer.xpos);

		pickNodeItem(panels[0], 24, 38, 0);
		PointTrack3D node = handler.nodes.elementAt(0);
		assertEquals(24, node.x, 0);
		assertEquals(38, node.y, 0);
		// The node takes the frame chosen by the earlier time-section press.
		assertEquals(4, node.t);
		pickNodeItem(panels[0], 10, 10, 1);
		assertTrue(handler.nodes.isEmpty());

		// in the aligned source, nodes are drawn shifted by n/2 - nucleus[t], and kept unshifted
		handler.pixAligned = handler.pixSource;
		handler.nucleus[4] = new double[] {30, 35, 1.5, 10, 10, 2};
		viewer.activateView(SectionPanel.VIEW_ALIGNED);
		pickNodeItem(panels[0], 24, 38, 0);
		node = handler.nodes.elementAt(0);
		assertEquals(22, node.x, 1e-6);
		assertEquals(41, node.y, 1e-6);
		assertEquals(1.5, node.z, 1e-6);
		// a click in a section of the source is kept as it is, whatever the other toolbar shows
		ViewToolbar[] toolbars = field(viewer, "toolbars");
		JComboBox<?> source = field(toolbars[1], "cmbSource");
		onEdt(() -> source.setSelectedIndex(SectionPanel.VIEW_SOURCE));
		// The XY section still shows the aligned view, but this press is in a section now showing
		// the source, so nothing is subtracted: y = 24 gives x, and y keeps 38.
		pickNodeItem(panels[3], 50, 24, 0);
		node = handler.nodes.lastElement();
		assertEquals(24, node.x, 0);
		assertEquals(38, node.y, 0);
	}

	@Test
	public void toolbarsSetModeAndSourceOfTheirSections() throws Exception {
		ViewToolbar[] toolbars = field(viewer, "toolbars");
		ToolBarButton[] buttons = field(toolbars[0], "button");
		// Each pair is the button to click and the mode expected next. Clicking button 1 twice
		// checks that a repeated click keeps the mode and does not toggle it off.
		int[][] clicks = {{1, 1}, {1, 1}, {2, 2}, {0, 0}};
		for (int[] click : clicks) {
			onEdt(buttons[click[0]]::doClick);
			for (int i=0; i<3; i++) assertEquals(click[1], panels[i].getMode());
			assertEquals(0, panels[3].getMode());
		}
		JComboBox<?> source = field(toolbars[1], "cmbSource");
		onEdt(() -> source.setSelectedIndex(SectionPanel.VIEW_RESCALED));
		for (int i=3; i<6; i++) assertEquals(SectionPanel.VIEW_RESCALED, panels[i].getView());
		// The viewer's own view still follows the first toolbar's sections, not the second's.
		assertEquals(SectionPanel.VIEW_SOURCE, viewer.getView());
		viewer.activateView(SectionPanel.VIEW_FILTERED);
		for (SectionPanel panel : panels) assertEquals(SectionPanel.VIEW_FILTERED, panel.getView());
		paintAll(panels);
	}

	/** Paints every section in every mode and source, as the viewer may show them. */
	static void paintAll(SectionPanel[] panels) throws Exception {
		for (int view=0; view<4; view++)
			for (int mode=0; mode<3; mode++)
				for (SectionPanel panel : panels) {
					// Copies of the loop counters for the lambda. The panels are left in the last
					// view and mode painted.
					int v = view, m = mode;
					onEdt(() -> {
						panel.setView(v);
						panel.setMode(m);
						// The off-screen image has the panel's current size, so painting runs
						// without showing anything on screen.
						BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
						panel.paint(image.getGraphics());
					});
				}
	}

}
