package belvato;

import ij.IJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Node menu of a control-click: the first item adds the clicked position as a node, each other
 * item removes that node.
 */
public class SpotTrackerPopup extends JPopupMenu implements ActionListener {

	private Handler3D handler;
	private ViewerFrame3D viewer;
	private Vector<PointTrack3D> items;

	public SpotTrackerPopup(Handler3D handler, ViewerFrame3D viewer, Vector<PointTrack3D> items) {
		this.handler = handler;
		this.viewer = viewer;
		this.items = items;
		for (int i=0; i<items.size(); i++) {
			PointTrack3D p = items.elementAt(i);
			JMenuItem item = new JMenuItem((i == 0 ? "Add node" : "Remove node") + " t=" + p.t
				+ " x=" + IJ.d2s(p.x, 1) + " y=" + IJ.d2s(p.y, 1) + " z=" + IJ.d2s(p.z, 1));
			// The index comes back as the command. Index 0 is always the add item.
			item.setActionCommand("" + i);
			item.addActionListener(this);
			add(item);
		}
	}

	/**
	 * Nodes are kept in source coordinates: a position clicked in a section is shifted back by
	 * n/2 - centre, the shift that section draws with (none outside the aligned and filtered views).
	 */
	public void actionPerformed(ActionEvent e) {
		int i = Integer.parseInt(e.getActionCommand());
		PointTrack3D p = items.elementAt(i);
		if (i > 0) {
			// PointTrack3D does not override equals, so this removes only that same node object.
			handler.nodes.remove(p);
		}
		else {
			// The menu must have been opened from a SectionPanel, or the cast fails.
			SectionPanel panel = (SectionPanel)getInvoker();
			// With nx 64 and centre 40 the shift is -8, so a click at x 30 is stored as x 38. The
			// point is changed in place and then kept as the node.
			p.x -= handler.nx/2. - panel.centre(p.t, 0);
			p.y -= handler.ny/2. - panel.centre(p.t, 1);
			p.z -= handler.nz/2. - panel.centre(p.t, 2);
			handler.nodes.addElement(p);
		}
		viewer.updateSection();
	}

} //class SpotTrackerPopup
