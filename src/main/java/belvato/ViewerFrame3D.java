package belvato;

import ij.ImagePlus;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The viewer: the spatial sections XY, ZY, XZ and the time sections TX, TY, TZ at the cursor
 * position, each group under its own toolbar, with the Align and Track buttons.
 */
public class ViewerFrame3D extends JFrame implements ActionListener {

	/** The cursor: volume centre, frame 0 at start. */
	public int xpos;
	public int ypos;
	public int zpos;
	public int tpos = 0;

	private Handler3D handler;
	private SectionPanel[] panels = new SectionPanel[6];
	private ViewToolbar[] toolbars = new ViewToolbar[2];
	private CProgressBar progress = new CProgressBar();
	private JButton bnAlign = new JButton("Align");
	private JButton bnTrack = new JButton("Track");
	private TrackDialog trackDialog = null;

	public ViewerFrame3D(ImagePlus imp, Handler3D handler) {
		this(imp, handler, 1);
	}

	/********************************************************************************
	 * ViewerFrame3D() : sections along z are drawn with the voxel aspect resolutionZ/resolutionX,
	 * and the time sections as wide as the XY section
	 ********************************************************************************/
	public ViewerFrame3D(ImagePlus imp, Handler3D handler, double zoom) {

		super(imp.getTitle());
		this.handler = handler;
		xpos = handler.nx/2;
		ypos = handler.ny/2;
		zpos = handler.nz/2;

		// Resolution Z of 50 over X of 10 at zoom 1 draws each plane 5 pixels thick.
		double zoomZ = zoom*handler.resolutionZ/handler.resolutionX;
		// The nt frames span as many pixels as the XY width: nx 64, nt 8 and zoom 3 give 24 pixels
		// per frame.
		double zoomT = zoom*handler.nx/handler.nt;
		// Every section starts on the source stack.
		int view = SectionPanel.VIEW_SOURCE;
		panels[0] = new SectionPanel(handler, this, zoom, zoom, SectionPanel.SECTION_XY, view);
		panels[1] = new SectionPanel(handler, this, zoomZ, zoom, SectionPanel.SECTION_ZY, view);
		panels[2] = new SectionPanel(handler, this, zoom, zoomZ, SectionPanel.SECTION_XZ, view);
		panels[3] = new SectionPanel(handler, this, zoomT, zoom, SectionPanel.SECTION_TX, view);
		panels[4] = new SectionPanel(handler, this, zoomT, zoom, SectionPanel.SECTION_TY, view);
		panels[5] = new SectionPanel(handler, this, zoomT, zoomZ, SectionPanel.SECTION_TZ, view);
		toolbars[0] = new ViewToolbar(panels[0], panels[1], panels[2]);
		toolbars[1] = new ViewToolbar(panels[3], panels[4], panels[5]);

		// XY with ZY on its right and XZ below it
		JPanel pnSpace = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		pnSpace.add(panels[0], c);
		pnSpace.add(panels[1], c);
		// gridx stays RELATIVE, so XZ lands in the first column under XY.
		c.gridy = 1;
		pnSpace.add(panels[2], c);

		JPanel pnTime = new JPanel();
		pnTime.setLayout(new BoxLayout(pnTime, BoxLayout.Y_AXIS));
		for (int i=3; i<6; i++) {
			// Left alignment with no horizontal gap keeps the three time sections flush at the
			// left edge.
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 1));
			row.add(panels[i]);
			pnTime.add(row);
		}

		JPanel pnViews = new JPanel();
		pnViews.setLayout(new BoxLayout(pnViews, BoxLayout.Y_AXIS));
		pnViews.add(toolbars[0]);
		pnViews.add(pnSpace);
		pnViews.add(toolbars[1]);
		pnViews.add(pnTime);

		JPanel pnButtons = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel();
		buttons.add(bnAlign);
		buttons.add(bnTrack);
		pnButtons.add(buttons, BorderLayout.EAST);
		pnButtons.add(progress, BorderLayout.CENTER);
		bnAlign.addActionListener(this);
		bnTrack.addActionListener(this);

		getContentPane().add(pnViews, BorderLayout.CENTER);
		getContentPane().add(pnButtons, BorderLayout.SOUTH);
		// Closing the viewer disposes only this window.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setVisible(true);

	} //ViewerFrame3D()

	/** Shows source view (SectionPanel.VIEW_...) on every toolbar and its sections. */
	public void activateView(int view) {
		for (ViewToolbar toolbar : toolbars) toolbar.setView(view);
	}

	public int getView() {
		return panels[0].getView();
	}

	public void setDecision(int decision) {
		for (SectionPanel panel : panels) panel.setDecision(decision);
	}

	/** Redraws every section and the node table of an open tracking dialog. */
	public void updateSection() {
		for (SectionPanel panel : panels) panel.repaint();
		// A dialog that was closed is no longer displayable and is skipped.
		if (trackDialog != null && trackDialog.isDisplayable()) trackDialog.setNodeTable();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == bnAlign) {
			new Align3D(handler, this, progress, true);
		}
		else if (e.getSource() == bnTrack) {
			// Each click replaces the kept dialog reference. The dialog opens against the right
			// edge of the viewer.
			trackDialog = new TrackDialog(handler, this, progress, new Point(getX()+getWidth(), getY()));
		}
	}

} //class ViewerFrame3D
