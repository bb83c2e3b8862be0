/*
 * Builds a non-floating toolbar of ten icon buttons plus a combo box that chooses the image
 * source, and forwards each choice to up to three SectionPanels. The on/off state of each button
 * lives in flag[], and each icon is swapped through ToolBarButton.change. Any action, whether from
 * a button or the combo box, first applies the combo's selected index as the view to every panel,
 * then handles the button that was clicked. The Section, Mip and Kymograph buttons pick one
 * display mode between them, and each other button toggles a single overlay.
 */
package belvato;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

public class ViewToolbar extends JToolBar implements ActionListener
{
	/**
	 * Icons are loaded from a folder under the working directory, with a name from imageFiles
	 * appended.
	 */
	private String path = System.getProperty("user.dir") + "/plugins/belvato Vogel/icons/";
	/**
	 * button and flag are indexed in parallel with imageFiles and toolbarLabels, so their size
	 * must cover all ten names.
	 */
	private ToolBarButton[] button = new ToolBarButton[10];
	private String[] imageFiles = {"Section", "Mip", "Kymograph", "Nucleus", "Enveloppe", 
			"Nodes","Trace", "Spot", "Cursor", "Info" };
	private String[] toolbarLabels = {"Section", "M.I.P.", "Kymograph", "Nucleus", "Enveloppe", 
			"Nodes", "Trace", "Spot", "Cursor", "Info" };
	private boolean[] flag = new boolean[10];
	// view panel of the 3D nodes
	private SectionPanel sectionView1 = null;
	private SectionPanel sectionView2 = null;
	private SectionPanel sectionView3 = null;

	/**
	 * The selected index is passed unchanged to SectionPanel.setView as the view value.
	 */
	private String[] lstSource = {"Source","Rescaled","Aligned","Enhanced"};
	private JComboBox cmbSource = new JComboBox(lstSource);

	public ViewToolbar(SectionPanel sv1, SectionPanel sv2, SectionPanel sv3)
	{
		sectionView1 = sv1;
		sectionView2 = sv2;
		sectionView3 = sv3;
		build();
		// initialise the source panel
		this.add(cmbSource);
		cmbSource.addActionListener(this);
	}
	
	/**
	 * Here the combo box is added before the buttons, so it appears first; the panels not given
	 * stay null and are skipped in actionPerformed.
	 */
	public ViewToolbar(SectionPanel sv1)
	{
		sectionView1 = sv1;
		// initialise the source panel
		this.add(cmbSource);
		cmbSource.addActionListener(this);
		build();
	}
	
	private void build()
	{		
		Insets margins = new Insets(0,0,0,0);
		// initialise the toolbar
		for (int i=0;i<toolbarLabels.length;i++)
		{
			// Mip and Kymograph start off and all others start on; an off button loads its icon
			// name with "_" appended, such as "Mip_".
			flag[i] = (i==1 || i==2)?false:true;
			if (!flag[i]) 
				button[i] = new ToolBarButton(path + imageFiles[i] + "_");
			else
				button[i] = new ToolBarButton(path + imageFiles[i]);
			button[i].setToolTipText(toolbarLabels[i]);
			button[i].setMargin(margins);
			this.add(button[i]);
			button[i].addActionListener(this);
		}
		this.setFloatable(false);
		this.setBorder(BorderFactory.createEtchedBorder());
	}

	/**
	 * A programmatic selection makes the combo box fire its action event, so actionPerformed
	 * passes the new view to the panels.
	 */
	public void setView(int view)
	{
		cmbSource.setSelectedIndex(view);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// The view is reapplied on every action, including plain button clicks.
		int view = cmbSource.getSelectedIndex();
		if (sectionView1 != null) sectionView1.setView(view);
		if (sectionView2 != null) sectionView2.setView(view);
		if (sectionView3 != null) sectionView3.setView(view);
		for (int i=0;i<button.length;i++)
		{
			if (e.getSource() == button[i])
			{
				// Section, Mip and Kymograph act as a radio group: exactly one stays on, and
				// clicking the active one keeps it on.
				if (imageFiles[i] == "Section" || imageFiles[i] == "Mip" || imageFiles[i] == "Kymograph")
				{
					// The == tests hold because imageFiles holds the same interned string
					// literals; a click on the mode that is already active leaves the flags
					// unchanged.
					if (imageFiles[i] == "Section" && !flag[0])
						{ flag[0] = true; flag[1] = false; flag[2] = false; }
					else if (imageFiles[i] == "Mip" && !flag[1])
						{ flag[0] = false; flag[1] = true; flag[2] = false; }
					else if (imageFiles[i] == "Kymograph" && !flag[2])
						{ flag[0] = false; flag[1] = false; flag[2] = true; }
					button[0].change(path + imageFiles[0], flag[0]);
					button[1].change(path + imageFiles[1], flag[1]);
					button[2].change(path + imageFiles[2], flag[2]);
					// The mode is Section if flag[0] is set, otherwise Mip if flag[1] is set,
					// otherwise Kymograph.
					if (sectionView1 != null) sectionView1.setMode(flag[0]? SectionPanel.MODE_SECTION:(flag[1]? SectionPanel.MODE_MIP:SectionPanel.MODE_KYMOGRAPH));
					if (sectionView2 != null) sectionView2.setMode(flag[0]? SectionPanel.MODE_SECTION:(flag[1]? SectionPanel.MODE_MIP:SectionPanel.MODE_KYMOGRAPH));
					if (sectionView3 != null) sectionView3.setMode(flag[0]? SectionPanel.MODE_SECTION:(flag[1]? SectionPanel.MODE_MIP:SectionPanel.MODE_KYMOGRAPH));
				}
				else
				{
					// Overlay buttons flip their own flag and icon, and the matching setter on
					// each panel gets the new state; since these start on, the first click sends
					// false.
					flag[i] = !flag[i];
					button[i].change(path + imageFiles[i], flag[i]);
					if (imageFiles[i] == "Info")
					{
						if (sectionView1 != null) sectionView1.setInfo(flag[i]);
						if (sectionView2 != null) sectionView2.setInfo(flag[i]);
						if (sectionView3 != null) sectionView3.setInfo(flag[i]);
					}
					else if (imageFiles[i] == "Cursor")
					{
						if (sectionView1 != null) sectionView1.setCursor(flag[i]);
						if (sectionView2 != null) sectionView2.setCursor(flag[i]);
						if (sectionView3 != null) sectionView3.setCursor(flag[i]);
					}
					else if (imageFiles[i] == "Spot")
					{
						if (sectionView1 != null) sectionView1.setSpot(flag[i]);
						if (sectionView2 != null) sectionView2.setSpot(flag[i]);
						if (sectionView3 != null) sectionView3.setSpot(flag[i]);
					}
					else if (imageFiles[i] == "Trace")
					{
						if (sectionView1 != null) sectionView1.setTrace(flag[i]);
						if (sectionView2 != null) sectionView2.setTrace(flag[i]);
						if (sectionView3 != null) sectionView3.setTrace(flag[i]);
					}
					else if (imageFiles[i] == "Nodes")
					{
						if (sectionView1 != null) sectionView1.setNode(flag[i]);
						if (sectionView2 != null) sectionView2.setNode(flag[i]);
						if (sectionView3 != null) sectionView3.setNode(flag[i]);
					}
					else if (imageFiles[i] == "Enveloppe")
					{
						if (sectionView1 != null) sectionView1.setEnveloppe(flag[i]);
						if (sectionView2 != null) sectionView2.setEnveloppe(flag[i]);
						if (sectionView3 != null) sectionView3.setEnveloppe(flag[i]);
					}
					else if (imageFiles[i] == "Nucleus")
					{
						if (sectionView1 != null) sectionView1.setNucleus(flag[i]);
						if (sectionView2 != null) sectionView2.setNucleus(flag[i]);
						if (sectionView3 != null) sectionView3.setNucleus(flag[i]);
					}
			  }
		    }
		}
	}
}
