/*
 * Opens a frame that collects tracking parameters from sliders and a checkbox, lists the handler's
 * nodes in a fixed-size table, and runs a Tracker3D on a background thread when Track is pressed.
 * The controls are registered with a Settings object when the dialog is built and stored again on
 * Close and on Track. The decision slider pushes its value to the viewer as soon as it changes,
 * with no tracking run needed. run() picks the pixel stack that matches the viewer's current view,
 * passes it handler.nodes and the slider values, then redraws the section. setNodeTable sorts the
 * nodes by time and writes them into the table, and getNodeTable parses the table back into
 * handler.nodes.
 */
package belvato;

import additionaluserinterface.Settings;

import ij.IJ;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

public class TrackDialog extends JFrame implements ActionListener, ChangeListener, Runnable
{
	// handler and viewer of the 3D nodes
	private Settings settings = new Settings("SpotTracker2D", IJ.getDirectory("plugins") + "SpotTracker2D.txt");
	/**
	 * Non-null while a tracking run is active; startTracking checks it so a second Track click
	 * starts no second thread, and run() clears it when it ends.
	 */
	private Thread threadProcess = null;
	private Handler3D handler;
	private ViewerFrame3D viewer;
	private CProgressBar progress;
	/**
	 * Row count of the node table; setNodeTable and getNodeTable both walk exactly this many rows.
	 */
	private final int NBMAXNODES = 100;
	
	/**
	 * Builds and shows the dialog at once; handler.nx, ny and nz must already be set, because the
	 * cone sliders are sized from them.
	 */
	public TrackDialog(Handler3D handler, ViewerFrame3D viewer, CProgressBar progress, Point location) 
	{
		super("Tracking");
		this.handler = handler;
		this.viewer = viewer;
		this.progress = progress;
		doDialog(location);
	}

	// components of the dialog
	private GridBagLayout layout = new GridBagLayout();
	private GridBagConstraints constraint = new GridBagConstraints();
	private JButton bnTrack = new JButton("Track");
	private JButton bnClose = new JButton("Close");
	private JButton bnRemove = new JButton("Remove");
	private SliderPanel sliderConeX;
	private SliderPanel sliderConeY;
	private SliderPanel sliderConeZ;
	private SliderPanel sliderNormalize = new SliderPanel("Normalize factor", 0, 100, 80, false);
	private SliderPanel sliderMovement = new SliderPanel("Movement Constraint", 0, 100, 20, false);
	private SliderPanel sliderCenter = new SliderPanel("Center Constraint", 0, 100, 10, false);
	private JSlider sliderDecision;
	private JCheckBox chkRefinePosition = new JCheckBox("Subpixels positions");
	private JTable table;
	private DefaultTableModel nodeTable;

	private void doDialog(Point location)
	{
		// Each cone slider runs from 0 to half the dimension and starts at a twentieth of it,
		// using integer division; for example nx = 200 gives a range of 0..100 that starts at 10.
		sliderConeX = new SliderPanel("Cone Aperture X", 0, handler.nx/2, handler.nx/20, false);
		sliderConeY = new SliderPanel("Cone Aperture Y", 0, handler.ny/2, handler.ny/20, false);
		sliderConeZ = new SliderPanel("Cone Aperture Z", 0, handler.nz/2, handler.nz/20, false);
		
		JPanel pnTrack = new JPanel();
		pnTrack.setLayout(layout);
		// Rows 1 to 6 each hold a title, a slider and a value label in columns 0 to 2; the
		// checkbox on row 7 spans all three columns.
		addComponent(pnTrack, 1, 0, 1, 1, 5, sliderConeX.getTitle());
		addComponent(pnTrack, 1, 1, 1, 1, 5, sliderConeX.getSlider());
		addComponent(pnTrack, 1, 2, 1, 1, 5, sliderConeX.getLabel());
		addComponent(pnTrack, 2, 0, 1, 1, 5, sliderConeY.getTitle());
		addComponent(pnTrack, 2, 1, 1, 1, 5, sliderConeY.getSlider());
		addComponent(pnTrack, 2, 2, 1, 1, 5, sliderConeY.getLabel());
		addComponent(pnTrack, 3, 0, 1, 1, 5, sliderConeZ.getTitle());
		addComponent(pnTrack, 3, 1, 1, 1, 5, sliderConeZ.getSlider());
		addComponent(pnTrack, 3, 2, 1, 1, 5, sliderConeZ.getLabel());
		addComponent(pnTrack, 4, 0, 1, 1, 5, sliderNormalize.getTitle());
		addComponent(pnTrack, 4, 1, 1, 1, 5, sliderNormalize.getSlider());
		addComponent(pnTrack, 4, 2, 1, 1, 5, sliderNormalize.getLabel());
		addComponent(pnTrack, 5, 0, 1, 1, 5, sliderMovement.getTitle());
		addComponent(pnTrack, 5, 1, 1, 1, 5, sliderMovement.getSlider());
		addComponent(pnTrack, 5, 2, 1, 1, 5, sliderMovement.getLabel());
		addComponent(pnTrack, 6, 0, 1, 1, 5, sliderCenter.getTitle());
		addComponent(pnTrack, 6, 1, 1, 1, 5, sliderCenter.getSlider());
		addComponent(pnTrack, 6, 2, 1, 1, 5, sliderCenter.getLabel());
		addComponent(pnTrack, 7, 0, 3, 1, 5, chkRefinePosition);

		JPanel pnSliderDecision = new JPanel();
		// One GridBagLayout and one constraints object serve every panel; setConstraints keeps a
		// copy for each component, so reusing the mutable constraint object is harmless.
		pnSliderDecision.setLayout(layout);
		sliderDecision = new JSlider(0, 100, 10);
		sliderDecision.setMinorTickSpacing(10);
		sliderDecision.setMajorTickSpacing(20);
		sliderDecision.setPaintTicks(true);
		sliderDecision.setPaintLabels(true);
		sliderDecision.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
		sliderDecision.setSnapToTicks(false);
		addComponent(pnSliderDecision, 0, 0, 1, 1, 1, new JLabel("Confidence Decision"));
		addComponent(pnSliderDecision, 1, 0, 1, 1, 1, sliderDecision);
	
		String[] header = {"t", "x", "y", "z"};
		// The model starts with NBMAXNODES empty rows under the columns t, x, y and z.
		nodeTable = new DefaultTableModel(header, NBMAXNODES);

		table = new JTable(nodeTable);
        JScrollPane scrollPane = new JScrollPane(table);
        table.setPreferredScrollableViewportSize(new Dimension(250, 80));
        // A disabled table takes no edits or selection, so its rows change only through
        // setNodeTable and getNodeTable.
        table.setEnabled(false);
        
        JPanel pnNodes = new JPanel();
		pnNodes.setLayout(layout);
        addComponent(pnNodes, 0, 0, 1, 2, 2, scrollPane);

		JPanel pnButton = new JPanel();
		pnButton.setLayout(layout);
		addComponent(pnButton, 0, 0, 1, 1, 6, bnClose);	
		addComponent(pnButton, 0, 1, 1, 1, 6, bnTrack);
		
		JPanel pnMain = new JPanel();
		pnMain.setLayout(layout);
		addComponent(pnMain, 0, 0, 1, 1, 3, pnTrack);
		addComponent(pnMain, 1, 0, 1, 1, 3, pnNodes);		
		addComponent(pnMain, 2, 0, 1, 1, 3, pnSliderDecision);		
		addComponent(pnMain, 3, 0, 1, 1, 3, pnButton);		

		bnTrack.addActionListener(this);
		bnClose.addActionListener(this);
		bnRemove.addActionListener(this);
		sliderDecision.addChangeListener(this);
		
 		setNodeTable();
		
 		// Each control is registered under a key with a default string; loadRecordedItems then
 		// applies the recorded values to the registered controls.
 		settings.record("3D-sliderConeX", sliderConeX.slider, "2");
		settings.record("3D-sliderConeY", sliderConeY.slider, "2");
		settings.record("3D-sliderConeZ", sliderConeZ.slider, "2");
		settings.record("3D-sliderNormalize", sliderNormalize.slider, "50");
		settings.record("3D-sliderMovement", sliderMovement.slider, "50");
		settings.record("3D-sliderCenter", sliderCenter.slider, "50");
		settings.record("3D-chkRefinePosition", chkRefinePosition, true);
		settings.loadRecordedItems();

		getContentPane().add(pnMain);
		setResizable(false);
		pack();

		// Sends the starting decision value before the frame is shown, so the viewer matches the
		// slider before any change event fires.
		viewer.setDecision(sliderDecision.getValue());
		setLocation(location);
		setVisible(true);
	}
        
    /**
     * Places comp at (row, col), spanning w by h cells, with an inset of space on every side,
     * anchored top-left and stretched horizontally.
     */
    private void addComponent(JPanel pn, int row, int col, int w, int h, int space, Component comp)
	{
    	constraint.gridx = col;
		constraint.gridy = row;
		constraint.gridwidth = w;
		constraint.gridheight = h;
		constraint.anchor = GridBagConstraints.NORTHWEST;
 		constraint.insets = new Insets(space, space, space, space);
		constraint.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(comp, constraint);
		pn.add(comp);
	}
	
	/**
	 * Close stores the settings and disposes the frame; Track starts the worker and then stores
	 * the settings while the run may still be going.
	 */
	public synchronized void actionPerformed(ActionEvent e)
	{
	    if (e.getSource() == bnClose)
		{
			settings.storeRecordedItems();
			dispose();
		}
	    else if (e.getSource() == bnTrack) 
	    {
			startTracking();
			settings.storeRecordedItems();
 	    }
		// notify() wakes any thread waiting on this dialog's monitor; the method is synchronized
		// because notify requires holding that monitor.
		notify();
	}
	
	/**
	 * Fires on every value change, including during a drag, so the viewer follows the slider live.
	 */
	public synchronized void stateChanged(ChangeEvent e)
	{
        if (e.getSource() == sliderDecision)
        	viewer.setDecision(sliderDecision.getValue());
    }
	
	/**
	 * Writes each node as zero-padded strings into rows 0 to size-1, then blanks the remaining
	 * rows up to NBMAXNODES so stale entries vanish.
	 */
	public void setNodeTable()
	{
		sortNode();
		for (int i=0;i<handler.nodes.size();i++)
		{
			PointTrack3D pt = handler.nodes.elementAt(i);
			nodeTable.setValueAt(convertToString(pt.t),i,0);
			nodeTable.setValueAt(convertToString(pt.x),i,1);
			nodeTable.setValueAt(convertToString(pt.y),i,2);
			nodeTable.setValueAt(convertToString(pt.z),i,3);
		}
		for (int i=handler.nodes.size();i<NBMAXNODES;i++)
		{
			nodeTable.setValueAt("",i,0);
			nodeTable.setValueAt("",i,1);
			nodeTable.setValueAt("",i,2);
			nodeTable.setValueAt("",i,3);
		}
	}

	/**
	 * Rebuilds handler.nodes from the table; a row whose cells do not parse as numbers, blank rows
	 * included, throws inside the try block and is skipped. The table is then rewritten in sorted
	 * order.
	 */
	public void getNodeTable()
	{
		int nx = handler.nx;
		int ny = handler.ny;
		int nz = handler.nz;
		int nt = handler.nt;
		handler.nodes = new Vector<PointTrack3D>(1,1);
		for (int i=0;i<NBMAXNODES;i++)
		{
			try
			{
				PointTrack3D pt = new PointTrack3D();
				// The int cast truncates toward zero, so "12.7" becomes 12.
				pt.t = (int)Double.parseDouble((String)nodeTable.getValueAt(i,0));	
				pt.x = (int)Double.parseDouble((String)nodeTable.getValueAt(i,1));	
				pt.y = (int)Double.parseDouble((String)nodeTable.getValueAt(i,2));	
				pt.z = (int)Double.parseDouble((String)nodeTable.getValueAt(i,3));
				pt.z = 0;
				// Values outside the volume are clamped, for example x = -3 becomes 0 and x = nx +
				// 5 becomes nx - 1.
				if (pt.x < 0) pt.x = 0;
				if (pt.x >= nx) pt.x = nx-1;
				if (pt.y < 0) pt.y = 0;
				if (pt.y >= ny) pt.y = ny-1;
				if (pt.t < 0) pt.t = 0;
				if (pt.t >= nt) pt.t = nt-1;
				if (pt.z < 0) pt.z = 0;
				if (pt.z >= nz) pt.z = nz-1;
				handler.nodes.addElement(pt);
			}
			catch (Exception e)
			{}
		}
		setNodeTable();
	}

	/**
	 * In-place exchange sort, ascending by t, that swaps only when one t is strictly greater; for
	 * t values [3,1,2] it gives [1,3,2] after i = 0 and [1,2,3] after i = 1.
	 */
	private void sortNode()
	{
		PointTrack3D temp;
		for (int i=0;i<handler.nodes.size();i++)
		{
			PointTrack3D pti = handler.nodes.elementAt(i);
			for (int j=i+1;j<handler.nodes.size();j++)
			{
				PointTrack3D ptj = handler.nodes.elementAt(j);
				if (pti.t > ptj.t)
				{
					temp = handler.nodes.elementAt(i);
					handler.nodes.setElementAt(handler.nodes.elementAt(j),i);
					handler.nodes.setElementAt(temp,j);
					// After a swap, position i holds ptj, so later comparisons in this pass must
					// use it.
					pti = ptj;
				}
			}
		}
	}

	/**
	 * Runs at minimum priority so the interface stays responsive during tracking.
	 */
	public void startTracking()
	{
		if (threadProcess == null)
		{
			threadProcess = new Thread(this);
			threadProcess.setPriority(Thread.MIN_PRIORITY);
			threadProcess.start();
		}
	}
				
	/**
	 * Runs on the worker thread, swaps in a wait cursor and restores the previous cursor at the
	 * end.
	 */
	public void run()
	{
		Cursor cursor = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// Percent sliders become fractions, for example a normalize value of 80 gives 0.8; the
		// cone values stay as integer pixel counts.
		float norm = sliderNormalize.getValue()/100.0f;
		float cMove = sliderMovement.getValue()/100.0f;
		float cCenter = sliderCenter.getValue()/100.0f;
		int deltaX = sliderConeX.getValue();
		int deltaY = sliderConeY.getValue();
		int deltaZ = sliderConeZ.getValue();
		
		Tracker3D tracker = null;
		// The current view picks the stack to track.
		// A missing stack reports an error and skips tracking; the section is redrawn and the
		// cursor restored either way.
		switch (viewer.getView())
		{
			case SectionPanel.VIEW_SOURCE:
				if (handler.pixSource == null) 
					IJ.error("The source stack is not available.");
				else
				{
					// Each branch pairs a stack with its own start value from the handler and
					// hands the shared handler.nodes to the tracker.
					tracker = new Tracker3D(handler.pixSource, handler, progress);	
					tracker.run(handler.startSource, handler.nodes, 
						deltaX, deltaY, deltaZ, norm, cMove, cCenter, chkRefinePosition.isSelected());
				}
				break;
			case SectionPanel.VIEW_RESCALED:
				if (handler.pixRescaled == null) 
					IJ.error("The rescaled stack is not available.");
				else
				{
					tracker = new Tracker3D(handler.pixRescaled, handler, progress);	
					tracker.run(handler.startRescaled, handler.nodes, 
						deltaX, deltaY, deltaZ, norm, cMove, cCenter, chkRefinePosition.isSelected());
				}
				break;
			case SectionPanel.VIEW_ALIGNED:
				if (handler.pixAligned == null) 
					IJ.error("The aligned stack is not available.");
				else
				{
					tracker = new Tracker3D(handler.pixAligned, handler, progress);	
					tracker.run(handler.startAligned, handler.nodes, 
						deltaX, deltaY, deltaZ, norm, cMove, cCenter, chkRefinePosition.isSelected());
				}
				break;
			case SectionPanel.VIEW_FILTERED:
				if (handler.pixFiltered == null) 
					IJ.error("The filtered stack is not available.");
				else
				{
					tracker = new Tracker3D(handler.pixFiltered, handler, progress);	
					tracker.run(handler.startFiltered, handler.nodes, 
						deltaX, deltaY, deltaZ, norm, cMove, cCenter, chkRefinePosition.isSelected());
				}
				break;
		}
		viewer.updateSection();
		this.setCursor(cursor);
		// Clearing the field lets the next Track click start a new run.
		threadProcess = null;
	}

	/**
	 * Formats with no decimals and left-pads with zeros to at least three digits: 7 gives "007",
	 * 42 gives "042" and 123 gives "123".
	 */
	public String convertToString(int d)
	{
		String s = IJ.d2s(d,0);
		if (d<10) s = "00"+s;
		else if (d<100) s = "0"+s;
		return s;
	}

	/**
	 * The padding is chosen from the rounded value so it matches what d2s prints with zero
	 * decimals: 9.6 prints as "10" and so becomes "010".
	 */
	public String convertToString(float d)
	{
		String s = IJ.d2s(d,0);
		if (Math.round(d)<10) s = "00"+s;
		else if (Math.round(d)<100) s= "0"+s;
		return s;
	}
}
