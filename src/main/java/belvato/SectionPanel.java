/*
 * Renders one section of a four-dimensional byte volume, indexed [x][y][z][t], as a zoomed
 * grayscale Swing panel, and lets mouse presses move the shared cursor position held by the
 * viewer. setSection fixes the panel's data width and height from the handler's dimensions, and
 * setView picks which of the handler's volumes is shown. Each paint rebuilds an off-screen buffer:
 * createOffScreen calls the buildImage method for the current section, then draws the enabled
 * overlays on top. The trajectory, spot, node and nucleus overlays place a data position p at
 * (p+0.5)*zoom, the centre of its data pixel. In the aligned and filtered views they shift
 * positions so that each frame's nucleus sits at the panel centre. The setters only store a value
 * and repaint, so all display state is read fresh on each paint.
 */
package belvato;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The panel listens to its own mouse events, registered in the constructor; only mousePressed does
 * any work, and the other four handlers are empty.
 */
public class SectionPanel extends JPanel implements MouseListener {
	
	// Choice for section direction
	public static final int SECTION_XY=0;
	public static final int SECTION_ZY=1;
	public static final int SECTION_XZ=2;
	/**
	 * The T sections put time frames along the width, one column per frame, and the named spatial
	 * axis along the height.
	 */
	public static final int SECTION_TX=3;
	public static final int SECTION_TY=4;
	public static final int SECTION_TZ=5;
	public static final int SECTION_TC=6;
	
	// Choice for display mode
	public static final int MODE_SECTION=0;
	/**
	 * For each output pixel, MIP takes the largest unsigned byte along the axis or axes not shown;
	 * KYMOGRAPH takes the single slice that follows the tracked spot.
	 */
	public static final int MODE_MIP=1;
	public static final int MODE_KYMOGRAPH=2;

	// Choice for the data to display
	public static final int VIEW_SOURCE=0;
	/**
	 * Each view value selects one of the handler's four volumes in setView; the aligned and
	 * filtered views also switch the overlays to the nucleus-centred frame.
	 */
	public static final int VIEW_RESCALED=1;
	public static final int VIEW_ALIGNED=2;
	public static final int VIEW_FILTERED=3;

	/**
	 * Supplies the volume dimensions nx, ny, nz and nt, the pixel volumes, the spot tracks, the
	 * nucleus table and the nodes; it is read on every paint.
	 */
	private Handler3D handler=null;
	private Image offScreen=null;
	/**
	 * Holds the shared positions xpos, ypos, zpos and tpos, which slicing reads and mousePressed
	 * writes; it also serves as the image observer for drawImage.
	 */
	private ViewerFrame3D viewer=null;
	
	private ColorModel colormodel;
	private String wAxis, hAxis;
	/**
	 * Panel size in data pixels, set by setSection; the screen size is w*zw by h*zh after
	 * rounding.
	 */
	private int w, h;
	/**
	 * Screen pixels per data pixel in each direction; also used to turn click positions back into
	 * data coordinates.
	 */
	private double zw, zh;
	
	private int section;
	private int mode=MODE_SECTION;
	private int view=VIEW_SOURCE;
	
	/**
	 * When set, each built image shows 255 minus the unsigned value, so bright becomes dark.
	 */
	private boolean inverse=false;
	private boolean cursor=true;
	private boolean trace=true;
	private boolean spot=true;
	private boolean nucleus=true;
	private boolean enveloppe=false;
	private boolean node=true;
	private boolean info=true;
	
	
	/**
	 * Volume shown, indexed [x][y][z][t] with bytes read as unsigned; when null, paint writes Not
	 * available instead of an image, but the overlays still draw.
	 */
	private byte[][][][] pixels=null;

	/**
	 * Threshold compared against handler.vspot: a trajectory segment ending at a frame whose value
	 * is at least this is drawn bright red, otherwise dark red.
	 */
	private int decision=100;
	
	private java.awt.Font font=new java.awt.Font("Helvetica", java.awt.Font.PLAIN, 11);
	private java.awt.Color darkred=new java.awt.Color(64, 0, 0);
	
	/**
	 * setView reads the handler's volume fields at this moment, so a volume assigned to the
	 * handler later appears only after another setView call.
	 */
	public SectionPanel(Handler3D handler, ViewerFrame3D viewer, double zw, double zh, int section, int view) {
		this.handler=handler;
		this.viewer=viewer;
		this.zw=zw;
		this.zh=zh;

		setSection(section);
		setView(view);

		this.colormodel=makeDefaultColorModel();
		
		addMouseListener(this);
		setBorder(BorderFactory.createLineBorder(java.awt.Color.orange));
	}
	
	//==========================================================
	/**
	 * Set the decision threshold to select spot positions
	 */
	public void setDecision(int decision) {
		this.decision=decision;
		repaint();
	}

	/**
	 * Each of these setters stores one display option and repaints; the image and all overlays are
	 * rebuilt in paint, so no other state needs updating.
	 */
	public void setInverse(boolean inverse) {
		this.inverse=inverse;
		repaint();
	}

	public void setCursor(boolean cursor) {
		this.cursor=cursor;
		repaint();
	}

	public void setTrace(boolean trace) {
		this.trace=trace;
		repaint();
	}

	public void setSpot(boolean spot) {
		this.spot=spot;
		repaint();
	}

	public void setEnveloppe(boolean enveloppe) {
		this.enveloppe=enveloppe;
		repaint();
	}

	public void setNucleus(boolean nucleus) {
		this.nucleus=nucleus;
		repaint();
	}

	public void setNode(boolean node) {
		this.node=node;
		repaint();
	}

	public void setInfo(boolean info) {
		this.info=info;
		repaint();
	}

	/**
	 * The mode is read by every buildImage method except buildImageTC, which always shows the
	 * plain section.
	 */
	public void setMode(int mode) {
		this.mode=mode;
System.out.println(" setMode "+wAxis+hAxis+" mode:"+mode+" view "+view);
		repaint();
	}

	public int getMode() {
		return mode;
	}
	
	public void setView(int view) {
		this.view=view;
System.out.println(" setView "+wAxis+hAxis+" mode:"+mode+" view "+view);
// Only the array reference is taken here, so a later reassignment of the handler field is seen
// only after setView runs again; an unknown value keeps the previous pixels.
switch(view) {
case VIEW_SOURCE:
this.pixels=handler.pixSource;
	break;
case VIEW_RESCALED:
this.pixels=handler.pixRescaled;
	break;
case VIEW_ALIGNED:
this.pixels=handler.pixAligned;
	break;
case VIEW_FILTERED:
this.pixels=handler.pixFiltered;
	break;
	}
		repaint();
	}

	public int getView() {
		return view;
	}
	
	public void setSection(int section) {
		this.section=section;

		// The handler's dimensions must be set before a section is chosen; an unknown section
		// value is still stored, but it keeps the previous w, h and axis labels.
		switch(section) {
		case SECTION_XY: w=handler.nx; h=handler.ny;
						break;
		case SECTION_ZY: w=handler.nz; h=handler.ny;
						break;
		case SECTION_XZ: w=handler.nx; h=handler.nz;
						break;
		case SECTION_TX: w=handler.nt; h=handler.nx;
						break;
		case SECTION_TY: w=handler.nt; h=handler.ny;
						break;
		case SECTION_TZ: w=handler.nt; h=handler.nz;
						break;
		// The time-by-C section has no matching handler dimension and uses a fixed height of 100
		// rows, or nx when smaller, since buildImageTC reads its rows along x.
		case SECTION_TC: w=handler.nt; h=Math.min(100, handler.nx); // Arbitrary value
						break;
		}

		switch(section) {
		case SECTION_XY: wAxis="X"; hAxis="Y";
						break;
		case SECTION_ZY: wAxis="Z"; hAxis="Y";
						break;
		case SECTION_XZ: wAxis="X"; hAxis="Z";
						break;
		case SECTION_TX: wAxis="T"; hAxis="X";
						break;
		case SECTION_TY: wAxis="T"; hAxis="Y";
						break;
		case SECTION_TZ: wAxis="T"; hAxis="Z";
						break;
		case SECTION_TC: wAxis="T"; hAxis="C";
						break;
		}
		// Example: w=256 and zw=1.5 give round(384.0)=384 screen pixels wide; h=31 and zh=1.5 give
		// round(46.5)=47 high, since round takes halves upward.
		setSize(round(w*zw), round(h*zh));
		setPreferredSize(new java.awt.Dimension(round(w*zw), round(h*zh)));
		repaint();
	}
	
	public int getSection() {
		return section;
	}
	
	/**
	 * Zoom the section by the specified amount.
	 */
	public void setZoom(double zw, double zh) {
		// The data size w, h stays the same; only the screen size changes, and the next paint
		// scales the image to it.
		this.zw=zw;
		this.zh=zh;
		setSize(round(w*zw), round(h*zh));
		setPreferredSize(new java.awt.Dimension(round(w*zw), round(h*zh)));
		repaint();
	}

	//===============================================
	/**
	 * Return the preferred frame size
	 */
	public java.awt.Dimension getPreferredSize() {
		// Computed from the current fields, so it always agrees with the latest setSection and
		// setZoom.
		return new java.awt.Dimension(round(w*zw), round(h*zh));
	}
		
	/**
	 * Skips the default background clearing; paint draws a full-size off-screen buffer over the
	 * whole panel instead.
	 */
	public void update(java.awt.Graphics g) {
		paint(g);
	}

	public void paint(java.awt.Graphics g) {
		
		// The buffer is rebuilt from the volume on every paint, so each repaint costs a full slice
		// or projection pass.
		createOffScreen(true);
		
		if (offScreen!=null) {
				g.drawImage(offScreen, 0, 0, this);
		}
	}
	
	private void createOffScreen(boolean withCursor) {

		// The buffer matches the current component size, which setSection and setZoom set to the
		// zoomed data size.
		java.awt.Dimension dim=getSize();
		offScreen=createImage(dim.width, dim.height);
		
		java.awt.Graphics g=offScreen.getGraphics();
		// Red is used for the Not available text; each overlay sets its own colour.
		g.setColor(java.awt.Color.red);

		// The image comes first and the overlays follow; later drawings cover earlier ones, and in
		// every spatial and time case the cursor is drawn last.
		switch(section) {
		case SECTION_XY:
			if (pixels==null) {
				g.drawString("Not available", 1, round((h/2.)*zh));
			}
			else {
				g.drawImage(buildImageXY(), 0, 0, round(w*zw), round(h*zh), viewer);
			}
			// Nucleus outlines are drawn only once pixAligned exists, in any view; the index pair
			// 0,1 selects the x and y columns of handler.nucleus for width and height.
			if (nucleus && handler.pixAligned!=null) drawNucleusOverSpatial(g, 0, 1, viewer.tpos);
			if (node) drawNodeSpatial(g, 0, 1);
			if (trace) drawTrajectorySpatial(g, handler.xspot, handler.yspot, 0, 1);
			if (spot) drawSpotSpatial(g, handler.xspot, handler.yspot, viewer.tpos, 0, 1);
			if (cursor) drawCursor(g, viewer.xpos, viewer.ypos);
			break;
		case SECTION_ZY:
			if (pixels==null) {
				g.drawString("Not available", 1, round((h/2.)*zh));
			}
			else {
				g.drawImage(buildImageZY(), 0, 0, round(w*zw), round(h*zh), viewer);
			}
			if (node) drawNodeSpatial(g, 2, 1);
			if (nucleus && handler.pixAligned!=null) drawNucleusOverSpatial(g, 2, 1, viewer.tpos);
			if (trace) drawTrajectorySpatial(g, handler.zspot, handler.yspot, 2, 1);
			if (spot) drawSpotSpatial(g, handler.zspot, handler.yspot, viewer.tpos, 2, 1);
			if (cursor) drawCursor(g, viewer.zpos, viewer.ypos);
			break;
		case SECTION_XZ:
			if (pixels==null) {
				g.drawString("Not available", 1, round((h/2.)*zh));
			}
			else {
				g.drawImage(buildImageXZ(), 0, 0, round(w*zw), round(h*zh), viewer);
			}
			if (node) drawNodeSpatial(g, 0, 2);
			if (nucleus && handler.pixAligned!=null) drawNucleusOverSpatial(g, 0, 2, viewer.tpos);
			if (trace) drawTrajectorySpatial(g, handler.xspot, handler.zspot, 0, 2);
			if (spot) drawSpotSpatial(g, handler.xspot, handler.zspot, viewer.tpos, 0, 2);
			if (cursor) drawCursor(g, viewer.xpos, viewer.zpos);
			break;
		case SECTION_TX:
			if (pixels==null) g.drawString("Not available", 1, round((h/2.)*zh));
			else g.drawImage(buildImageTX(), 0, 0, round(w*zw), round(h*zh), viewer);
			if (node) drawNodeTime(g, 0);
			if (nucleus && handler.pixAligned!=null) drawNucleusOverTime(g, 0);
			// Envelopes appear only in the time sections, using the handler's pair of envelope
			// arrays for the axis shown.
			if (enveloppe) drawEnveloppe(g,handler.X1Enveloppe, handler.X2Enveloppe, 0);
			if (trace) drawTrajectoryTime(g, handler.xspot, 0);
			if (cursor) drawCursor(g, viewer.tpos, viewer.xpos);
			break;
		case SECTION_TY:
			if (pixels==null) g.drawString("Not available", 1, round((h/2.)*zh));
			else g.drawImage(buildImageTY(), 0, 0, round(w*zw), round(h*zh), viewer);
			if (node) drawNodeTime(g, 1);
			if (nucleus && handler.pixAligned!=null) drawNucleusOverTime(g, 1);
			if (enveloppe) drawEnveloppe(g,handler.Y1Enveloppe, handler.Y2Enveloppe, 1);
			if (trace) drawTrajectoryTime(g, handler.yspot, 1);
			if (cursor) drawCursor(g, viewer.tpos, viewer.ypos);
			break;
		case SECTION_TZ:
			if (pixels==null) g.drawString("Not available", 1, round((h/2.)*zh));
			else g.drawImage(buildImageTZ(), 0, 0, round(w*zw), round(h*zh), viewer);
			if (node) drawNodeTime(g, 2);
			if (nucleus && handler.pixAligned!=null) drawNucleusOverTime(g, 2);
			if (enveloppe) drawEnveloppe(g,handler.Z1Enveloppe, handler.Z2Enveloppe, 2);
			if (trace) drawTrajectoryTime(g, handler.zspot, 2);
			if (cursor) drawCursor(g, viewer.tpos, viewer.zpos);
			break;
		// The time-by-C section shows only the image, with no overlays other than the info text.
		case SECTION_TC:
			if (pixels==null) g.drawString("Not available", 1, round((h/2.)*zh));
			else g.drawImage(buildImageTC(), 0, 0, round(w*zw), round(h*zh), viewer);
			break;
		}
		// Example text: an XY section of 256 by 200 at zoom 2 and 1.5 prints XY:256 * 200 pix,
		// then 200% * 150%.
		if (info) {
			g.setColor(java.awt.Color.red);
			g.setFont(font);
			int height=font.getSize();
			g.drawString(""+wAxis+hAxis+":"+w+" * "+h+" pix", 1, height);
			g.drawString(""+round(zw*100)+"% * "+round(zh*100)+"%", 1, 2*height);
		}
		// The graphics context is released here; paint then copies the finished buffer to the
		// screen.
		g.dispose();
	}

	private void drawTrajectorySpatial(java.awt.Graphics g, float[] wPos, float[] hPos, int indexW, int indexH) {
		
		// Draws the spot track over all frames as one polyline in the section plane; wPos and hPos
		// give the spot coordinate along the width and height for each frame.
		if (wPos==null) return;
		if (hPos==null) return;
		if (g==null) return;
		
// aligned is true only in the aligned or filtered views, and only once pixAligned exists. The overlay
// positions are then shifted into the nucleus-centred frame.
boolean aligned=((view==VIEW_ALIGNED || view==VIEW_FILTERED) && handler.pixAligned!=null);
		g.setColor(java.awt.Color.red);
		double cw, ch;
		double w2=w/2., h2=h/2.;
		int x1, y1;
		int x2, y2;
		// nk comes from wPos, so hPos, handler.vspot and, when aligned, handler.nucleus need at
		// least that many entries.
		int nk=wPos.length;
		// Each point is shifted by half the panel minus the nucleus centre of its own frame.
		// Example: w=64, nucleus x=20 and spot x=25 give 32-20+25=37, drawn at (37+0.5)*zw.
		cw=aligned ? w2-handler.nucleus[0][indexW] : 0;
		ch=aligned ? h2-handler.nucleus[0][indexH] : 0;
		// The +0.5 places the point at the centre of its data pixel: x=10 at zoom 3 maps to
		// round(31.5)=32.
		x1=round((cw+wPos[0]+0.5)*zw);
		y1=round((ch+hPos[0]+0.5)*zh);
		for(int k=1; k<nk; k++) {
			cw=aligned ? w2-handler.nucleus[k][indexW] : 0;
			ch=aligned ? h2-handler.nucleus[k][indexH] : 0;
			x2=round((cw+wPos[k]+0.5)*zw);
			y2=round((ch+hPos[k]+0.5)*zh);
			// The colour of the segment from frame k-1 to frame k depends only on vspot at frame
			// k.
			if (handler.vspot[k]>=decision) g.setColor(java.awt.Color.red);
			else g.setColor(darkred);
			g.drawLine(x1, y1, x2, y2);
			x1=x2;
			y1=y2;
		}
	}
	
	private void drawTrajectoryTime(java.awt.Graphics g, float[] hPos, int indexH) {
		
		if (hPos==null) return;
		if (g==null) return;

boolean aligned=((view==VIEW_ALIGNED || view==VIEW_FILTERED) && handler.pixAligned!=null);
		g.setColor(java.awt.Color.red);
		double ch;
		double h2=h/2.;
		int x1, y1;
		int x2, y2;
		int nk=hPos.length;
		ch=aligned ? h2-handler.nucleus[0][indexH] : 0;
		// The time axis is never shifted: frame k sits at (k+0.5)*zw, one column per frame, and
		// only the height is moved into the nucleus frame.
		x1=round(0.5*zw);
		y1=round((ch+hPos[0]+0.5)*zh);
		
		for(int k=1; k<nk; k++) {
			ch=aligned ? h2-handler.nucleus[k][indexH] : 0;
			x2=round((k+0.5)*zw);
			y2=round((ch+hPos[k]+0.5)*zh);
if (k==10) {
	System.out.println( " Align: "+aligned +" ch: "+ch+" j[k] "+hPos[k]+" zh "+zh+" y2:"+y2+" "+h2+" nu "+handler.nucleus[k][indexH]);
}

			if (handler.vspot[k]>=decision) g.setColor(java.awt.Color.red);
			else g.setColor(darkred);
			g.drawLine(x1, y1, x2, y2);
			x1=x2;
			y1=y2;
		}
	}
	
	private void drawSpotSpatial(java.awt.Graphics g, float[] wPos, float[] hPos, int t, int indexW, int indexH) {
		
		// Marks only frame t; t must be a valid index into wPos, hPos and, when aligned,
		// handler.nucleus.
		if (wPos==null) return;
		if (hPos==null) return;

boolean aligned=((view==VIEW_ALIGNED || view==VIEW_FILTERED) && handler.pixAligned!=null);
		double cw, ch;
		double w2=w/2.;
		double h2=h/2.;
		cw=aligned ? w2-handler.nucleus[t][indexW] : 0;
		ch=aligned ? h2-handler.nucleus[t][indexH] : 0;

		g.setColor(java.awt.Color.blue);
		// The circle is two data pixels wide with its corner at pos-0.5, so it is centred on
		// pos+0.5. Example: zw=2 and pos=10 give corner 19 and diameter 4.
		int x1=round((cw+wPos[t]-0.5)*zw);
		int y1=round((ch+hPos[t]-0.5)*zh);
		int rw=round(2*zw);
		int rh=round(2*zh);
		
		g.drawArc(x1, y1, rw, rh, 0, 360);
	}
	
	private void drawNodeSpatial(java.awt.Graphics g, int indexW, int indexH) {
		// Every handler node is drawn, whatever its frame, and each is shifted by the nucleus of
		// its own frame nod.t rather than the current frame.
		int nb=handler.nodes.size();
		PointTrack3D nod;
		g.setColor(java.awt.Color.cyan);
		double wc=0, hc=0;
		double cw, ch;

boolean aligned=((view==VIEW_ALIGNED || view==VIEW_FILTERED) && handler.pixAligned!=null);
		double w2=w/2.;
		double h2=h/2.;
		
		int x1, y1;
		int rw=round(2*zw);
		int rh=round(2*zh);
		
		for(int n=0; n<nb; n++) {
			nod=handler.nodes.elementAt(n);
			// Only the three spatial sections set wc and hc; for any other section they keep their
			// last values, and createOffScreen calls this method only from the spatial cases.
			switch(section) {
			case SECTION_XY:
				wc=nod.x;
				hc=nod.y;
				break;
			case SECTION_ZY:
				wc=nod.z;
				hc=nod.y;
				break;
			case SECTION_XZ:
				wc=nod.x;
				hc=nod.z;
				break;
			}

			// When aligned, nod.t must be a valid frame index into handler.nucleus.
			cw=aligned ? w2-handler.nucleus[nod.t][indexW] : 0;
			ch=aligned ? h2-handler.nucleus[nod.t][indexH] : 0;

			x1=round((cw+wc-0.5)*zw);
			y1=round((ch+hc-0.5)*zh);
if (section==SECTION_XY) {
	System.out.println(" node = "+wc+","+hc+" center "+handler.nucleus[nod.t][indexW]+","+handler.nucleus[nod.t][indexH]+" "+cw+","+ch);
}
			g.drawArc(x1, y1, rw, rh, 0, 360);
		}
	}

	private void drawNodeTime(java.awt.Graphics g, int indexH) {
		// Nodes sit at their frame along the width with no horizontal shift; only the height uses
		// the nucleus of frame nod.t.
		int nb=handler.nodes.size();
		PointTrack3D nod;
		g.setColor(java.awt.Color.cyan);
		double wc=0, hc=0;
		double ch;

boolean aligned=((view==VIEW_ALIGNED || view==VIEW_FILTERED) && handler.pixAligned!=null);
		double h2=h/2.;
		
		int x1, y1;
		int rw=round(2*zw);
		int rh=round(2*zh);
		
		for(int n=0; n<nb; n++) {
			nod=handler.nodes.elementAt(n);
			switch(section) {
			case SECTION_TX:
				wc=nod.t;
				hc=nod.x;
				break;
			case SECTION_TY:
				wc=nod.t;
				hc=nod.y;
				break;
			case SECTION_TZ:
				wc=nod.t;
				hc=nod.z;
				break;
			}
			ch=aligned ? h2-handler.nucleus[nod.t][indexH] : 0;

			x1=round((wc-0.5)*zw);
			y1=round((ch+hc-0.5)*zh);
			g.drawArc(x1, y1, rw, rh, 0, 360);
		}
	}

	/**
	 * Columns 0 to 2 of handler.nucleus hold the centre in x, y and z, and columns 3 to 5 the
	 * ellipse radii on the same axes, picked by 3+index. In the aligned frame the centre is the
	 * panel centre.
	 */
	private void drawNucleusOverSpatial(java.awt.Graphics g, int indexW, int indexH, int tpos) {
		g.setColor(java.awt.Color.green);

boolean aligned=((view==VIEW_ALIGNED || view==VIEW_FILTERED) && handler.pixAligned!=null);
		double cw=aligned ? w/2. : handler.nucleus[tpos][indexW];
		double ch=aligned ? h/2. : handler.nucleus[tpos][indexH];
		
		// Example: radius 5 at zw=2 gives rw=10, so the ellipse is 20 screen pixels wide, centred
		// on the pixel centre.
		int	rw=round(handler.nucleus[tpos][3+indexW]*zw);
		int rh=round(handler.nucleus[tpos][3+indexH]*zh);
		
		g.drawArc(round((cw+0.5)*zw-rw), round((ch+0.5)*zh-rh), 2*rw, 2*rh, 0, 360);
	}

	/**
	 * Draws two polylines across all nt frames, at centre plus and minus the radius along the axis
	 * shown, so the nucleus extent over time appears as a band; handler.nucleus needs nt rows.
	 */
	private void drawNucleusOverTime(java.awt.Graphics g, int index) {
		g.setColor(java.awt.Color.green);

boolean aligned=((view==VIEW_ALIGNED || view==VIEW_FILTERED) && handler.pixAligned!=null);
		double c=aligned ? h/2. : handler.nucleus[0][index];
		int up1=round((c+handler.nucleus[0][3+index]+0.5)*zh);
		int dn1=round((c-handler.nucleus[0][3+index]+0.5)*zh);
		int tn1=round(0.5*zw);
		
		int up2, dn2;
		int tn2;
		for(int k=1; k<handler.nt; k++) {
			c=aligned ? h/2. : handler.nucleus[k][index];
			up2=round((c+handler.nucleus[k][3+index]+0.5)*zh);
			dn2=round((c-handler.nucleus[k][3+index]+0.5)*zh);
			tn2=round((k+0.5)*zw);
			
			g.drawLine(tn1, dn1, tn2, dn2);
			g.drawLine(tn1, up1, tn2, up2);

			up1=up2;
			dn1=dn2;
			tn1=tn2;
		}
	}

	/**
	 * Draws both arrays as polylines over frames 0 to nt-1 in plain data coordinates, without the
	 * alignment shift; each array needs nt entries.
	 */
	private void drawEnveloppe(java.awt.Graphics g, int[] enveloppe1, int[] enveloppe2, int index) {
		if (enveloppe1==null) return;
		if (enveloppe2==null) return;
		
		g.setColor(java.awt.Color.orange);

		int up1=round((enveloppe2[0]+0.5)*zh);
		int dn1=round((enveloppe1[0]+0.5)*zh);
		int tn1=round(0.5*zw);
		
		int up2, dn2;
		int tn2;
		for(int k=1; k<handler.nt; k++) {
			up2=round((enveloppe2[k]+0.5)*zh);
			dn2=round((enveloppe1[k]+0.5)*zh);
			tn2=round((k+0.5)*zw);
			
			g.drawLine(tn1, dn1, tn2, dn2);
			g.drawLine(tn1, up1, tn2, up2);

			up1=up2;
			dn1=dn2;
			tn1=tn2;
		}
	}

	/**
	 * Outlines the single data pixel (xc, yc) and crosses it with both diagonals, using its
	 * top-left corner xc*zw. Example: xc=10 and zw=3 give a box spanning 30 to 33.
	 */
	private void drawCursor(java.awt.Graphics g, int xc, int yc) {
		if (g==null) return;

		g.setColor(java.awt.Color.yellow);
		int x=round(xc*zw);
		int y=round(yc*zh);
		g.drawRect(x, y, round(zw), round(zh));
		g.drawLine(x, y, x+round(zw), y+round(zh));
		g.drawLine(x, y+round(zh), x+round(zw), y);
	}

	public synchronized void mouseEntered(java.awt.event.MouseEvent e) {}
	public synchronized void mouseExited(java.awt.event.MouseEvent e) {}
	public synchronized void mouseReleased(java.awt.event.MouseEvent e) {}
	public synchronized void mouseClicked(java.awt.event.MouseEvent e) {}

	public synchronized void mousePressed(java.awt.event.MouseEvent e) {
		
// round(x/zw-0.5) equals floor(x/zw), the data pixel under the click: zw=4 and x=13 give 2.75,
// rounded to 3, and x=12 gives 2.5, also rounded up to 3. Results are not clamped to the volume.
int wcoord=round((e.getX()/zw)-0.5);
int hcoord=round((e.getY()/zh)-0.5);

		// Each section writes the viewer positions for its width and height axes; the time-by-C
		// section moves only the frame, because its height is not a spatial position.
		switch(section) {
		case SECTION_XY:
			viewer.xpos=wcoord;
			viewer.ypos=hcoord;
			break;
		case SECTION_ZY:
			viewer.zpos=wcoord;
			viewer.ypos=hcoord;
			break;
		case SECTION_XZ:
			viewer.xpos=wcoord;
			viewer.zpos=hcoord;
			break;
		case SECTION_TX:
			viewer.tpos=wcoord;
			viewer.xpos=hcoord;
			break;
		case SECTION_TY:
			viewer.tpos=wcoord;
			viewer.ypos=hcoord;
			break;
		case SECTION_TZ:
			viewer.tpos=wcoord;
			viewer.zpos=hcoord;
			break;
		case SECTION_TC:
			viewer.tpos=wcoord;
			break;
		}

		// Control-click opens the node popup
		if ((e.getModifiers()&java.awt.event.InputEvent.CTRL_MASK)==
		java.awt.event.InputEvent.CTRL_MASK) {
			// The popup list starts with the clicked position at the current frame, with value
			// 1.0f, followed by every handler node in order.
			Vector<PointTrack3D> items=new Vector<PointTrack3D>();
			items.add(new PointTrack3D(viewer.xpos, viewer.ypos, viewer.zpos, viewer.tpos, 1.0f));
			int nb=handler.nodes.size();
			for(int i=0; i<nb; i++) {
				items.add(handler.nodes.elementAt(i));
			}
			SpotTrackerPopup popup=new SpotTrackerPopup(handler, viewer, items);
			add(popup);
			popup.show(this, e.getX(), e.getY());
		}
		// Runs on every press, after the positions are written and after any popup is shown.
		viewer.updateSection();
	}

	/**
	 * Centre of the frame the spot is drawn in: the nucleus in the aligned and filtered views, the
	 * volume centre (no shift) in the others.
	 */
	double centre(int t, int index) {
		boolean aligned=((view==VIEW_ALIGNED || view==VIEW_FILTERED) && handler.pixAligned!=null);
		if (aligned) return handler.nucleus[t][index];
		// Indices 0, 1 and 2 select nx, ny and nz. With the volume centre, the kymograph formula
		// n/2-0.1-centre+spot reduces to spot-0.1.
		return (index==0 ? handler.nx : (index==1 ? handler.ny : handler.nz))/2.;
	}

	/**
	 * Rounds with halves going up, as floor(f+0.5): 2.5 gives 3, -2.5 gives -2, -1.2 gives -1. The
	 * cast truncates toward zero, so negative sums are first shifted up by the negative integer
	 * iAdd.
	 */
	private int round(double f) {
		double f05=f+0.5;
		if (f05>=0) return (int)f05;
		else {
			int iAdd=((int)f05)-1;
			return (int)(f05-iAdd)+iAdd;
		}
	}

	/**
	 * Identity grayscale palette: index i maps to red, green and blue all equal to i, so a byte
	 * read as 0 to 255 shows as that gray level.
	 */
	private ColorModel makeDefaultColorModel() {
		byte[] rLUT=new byte[256];
		byte[] gLUT=new byte[256];
		byte[] bLUT=new byte[256];
		
		for (int i=0; i<256; i++) {
			rLUT[i]=gLUT[i]=bLUT[i]=(byte)i;
		}
		return new IndexColorModel(8, 256, rLUT, gLUT, bLUT);
	}
	
	//==============================================
	/**
	 *  The (w=x, h=y) view plane is scanned along the z direction
	 */
	private Image buildImageXY() {
		int inten=0;
		// One byte per data pixel, row by row: pixel (i, j) goes to index j*w+i, the layout
		// MemoryImageSource reads with scan width w.
		byte[] bpixels=new byte[w*h];
		int off=0;
		int zpos, tpos;
		
		switch(mode) {
		case MODE_SECTION:
			zpos=viewer.zpos;
			tpos=viewer.tpos;
			if (!inverse) {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						// Copying keeps the signed byte's bit pattern, which the palette reads as
						// 0 to 255; only the inverse branch needs &255, so a stored -1 (255) gives
						// 0.
						bpixels[i+off]=pixels[i][j][zpos][tpos];
					}
					off+=w;
				}
			} else {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=(byte)(255-(pixels[i][j][zpos][tpos]&255));
					}
					off+=w;
				}
			}
			break;
		case MODE_MIP:
			int nz=handler.nz;
			for (int j=0; j<h; j++) {
				for (int i=0; i<w; i++) {
					// Maximum over all z slices at the current frame; the start value is below any
					// unsigned byte, so an all-zero column gives 0.
					int max=-Integer.MAX_VALUE;
					for(int z=0; z<nz; z++) {
						inten=pixels[i][j][z][viewer.tpos]&255;
						if (inten>max) max=inten;	
					}
					if (!inverse) bpixels[i+off]=(byte)max;
					else bpixels[i+off]=(byte)(255 - max);
				}
				off+=w;
			}
			break;
		case MODE_KYMOGRAPH:
			// If either spot track is null, the buffer stays zero and the image is black.
			if (handler.xspot!=null && handler.yspot!=null) {
				int zs;
				double nz2=handler.nz/2. - 0.1;
				
				// The kymograph slice follows the spot; in the aligned view, the nucleus centre sits
				// at nz/2. The 0.1 tips exact halves downward. With nz=20, nucleus z=8 and zspot=9,
				// the value 10-0.1-8+9 = 10.9 rounds to slice 11. The result is used unclamped as
				// an index, so it must fall within 0..nz-1.
				zs=round(nz2-centre(viewer.tpos, 2)+handler.zspot[viewer.tpos]);
				if (!inverse) {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							bpixels[i+off]=pixels[i][j][zs][viewer.tpos];
						}
						off+=w;
					}
				} else {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							bpixels[i+off]=(byte)(255-(pixels[i][j][zs][viewer.tpos]&255));
						}
						off+=w;
					}
				}
			}
			break;
		}
		MemoryImageSource source=
			new MemoryImageSource(w, h, colormodel, bpixels, 0, w);
		return Toolkit.getDefaultToolkit().createImage(source);
	}
		
	/**
	 * Same steps as buildImageXY, with y as the hidden axis: the section uses the viewer's y, MIP
	 * takes the maximum over y, and the kymograph follows the spot's y.
	 */
	private Image buildImageXZ() {
		int inten=0;
		byte[] bpixels=new byte[w*h];
		int off=0;
		int ypos, tpos;

		switch(mode) {
		case MODE_SECTION:
			ypos=viewer.ypos;
			tpos=viewer.tpos;
			if (!inverse) {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						// Image row j is z and column i is x.
						bpixels[i+off]=pixels[i][ypos][j][tpos];
					}
					off+=w;
				}
			} else {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=(byte)(255-(pixels[i][ypos][j][tpos]&255));
					}
					off+=w;
				}
			}
			break;
		case MODE_MIP:
			int ny=handler.ny;
			for (int j=0; j<h; j++) {
				for (int i=0; i<w; i++) {
					int max=-Integer.MAX_VALUE;
					for(int y=0; y<ny; y++) {
						inten=pixels[i][y][j][viewer.tpos]&255;
						if (inten>max) max=inten;	
					}
					if (!inverse) bpixels[i+off]=(byte)max;
					else bpixels[i+off]=(byte)(255 - max);
				}
				off+=w;
			}
			break;
		case MODE_KYMOGRAPH:
			if (handler.xspot!=null && handler.zspot!=null) {
				int ys;
				double ny2=handler.ny/2. - 0.1;
				
				ys=round(ny2-centre(viewer.tpos, 1)+handler.yspot[viewer.tpos]);
				if (!inverse) {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							bpixels[i+off]=pixels[i][ys][j][viewer.tpos];
						}
						off+=w;
					}
				} else {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							bpixels[i+off]=(byte)(255-(pixels[i][ys][j][viewer.tpos]&255));
						}
						off+=w;
					}
				}
			}
			break;
		}
		MemoryImageSource source=
			new MemoryImageSource(w, h, colormodel, bpixels, 0, w);
		return Toolkit.getDefaultToolkit().createImage(source);
	}
	
	/**
	 * Width is z and height is y, so pixel (i, j) reads pixels[x][j][i]; the hidden axis is x.
	 */
	private Image buildImageZY() {
		int inten=0;
		byte[] bpixels=new byte[w * h];
		int off=0;
		int xpos, tpos;

		switch(mode) {
		case MODE_SECTION:
			xpos=viewer.xpos;
			tpos=viewer.tpos;
			if (!inverse) {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=pixels[xpos][j][i][tpos];
					}
					off+=w;
				}
			} else {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=(byte)(255-(pixels[xpos][j][i][tpos]&255));
					}
					off+=w;
				}
			}
			break;
		case MODE_MIP:
			int nx=handler.nx;
			for (int j=0; j<h; j++) {
				for (int i=0; i<w; i++) {
					int max=-Integer.MAX_VALUE;
					for(int x=0; x<nx; x++) {
						inten=pixels[x][j][i][viewer.tpos]&255;
						if (inten>max) max=inten;	
					}
					if (!inverse) bpixels[i+off]=(byte)max;
					else bpixels[i+off]=(byte)(255 - max);
				}
				off+=w;
			}
			break;
		case MODE_KYMOGRAPH:
			if (handler.zspot!=null && handler.yspot!=null) {
				int xs;
				double nx2=handler.nx/2. - 0.1;
				
				xs=round(nx2-centre(viewer.tpos, 0)+handler.xspot[viewer.tpos]);
				if (!inverse) {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							bpixels[i+off]=pixels[xs][j][i][viewer.tpos];
						}
						off+=w;
					}
				} else {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							bpixels[i+off]=(byte)(255-(pixels[xs][j][i][viewer.tpos]&255));
						}
						off+=w;
					}
				}
			}
			break;
		}
		MemoryImageSource source=
			new MemoryImageSource(w, h, colormodel, bpixels, 0, w);
		return Toolkit.getDefaultToolkit().createImage(source);
	}
	
	/**
	 * Time along the width, x along the height: pixel (i, j) reads frame i at x=j. The section
	 * fixes y and z at the cursor, and MIP takes the maximum over the whole y-z plane for each x
	 * and frame.
	 */
	private Image buildImageTX() {
		int inten=0;
		byte[] bpixels=new byte[w*h];
		int off=0;
		int ypos, zpos;
		
System.out.println(" buildImageTX  ("+wAxis+hAxis+") view : "+view+" "+" mode "+mode);		
		switch(mode) {
		case MODE_SECTION:
System.out.println(" buildImageTX SECTION");
			ypos=viewer.ypos;
			zpos=viewer.zpos;
			if (!inverse) {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=pixels[j][ypos][zpos][i];
					}
					off+=w;
				}
			} else {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=(byte)(255-(pixels[j][ypos][zpos][i]&255));
					}
					off+=w;
				}
			}
			break;
		case MODE_MIP:
System.out.println(" buildImageTX MIP");
			int ny=handler.ny;
			int nz=handler.nz;
			for (int j=0; j<h; j++) {
				for (int i=0; i<w; i++) {
					int max=-Integer.MAX_VALUE;
					for(int y=0; y<ny; y++) {
						for(int z=0; z<nz; z++) {
							inten=pixels[j][y][z][i]&255;
							if (inten>max) max=inten;	
						}
					}
					if (!inverse) bpixels[i+off]=(byte)max;
					else bpixels[i+off]=(byte)(255 - max);
				}
				off+=w;
			}
			break;
		case MODE_KYMOGRAPH:
System.out.println(" buildImageTX KYMO");
			if (handler.yspot!=null && handler.zspot!=null) {
				int ys=0, zs=0;
				double ny2=handler.ny/2. - 0.1;
				double nz2=handler.nz/2. - 0.1;
				
				if (!inverse) {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							// The kymograph slice is derived per column, which is a frame index,
							// so it follows the spot frame by frame; the results must stay within
							// 0 to ny-1 and 0 to nz-1.
							ys=round(ny2-centre(i, 1)+handler.yspot[i]);
							zs=round(nz2-centre(i, 2)+handler.zspot[i]);
							bpixels[i+off]=pixels[j][ys][zs][i];
						}
						off+=w;
					}
				} else {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							ys=round(ny2-centre(i, 1)+handler.yspot[i]);
							zs=round(nz2-centre(i, 2)+handler.zspot[i]);
							bpixels[i+off]=(byte)(255-(pixels[j][ys][zs][i]&255));
						}
						off+=w;
					}
				}
			}
			break;
		}
		MemoryImageSource source=
			new MemoryImageSource(w, h, colormodel, bpixels, 0, w);
		return Toolkit.getDefaultToolkit().createImage(source);
	}
	
	/**
	 * Time along the width, y along the height; the section fixes x and z, MIP takes the maximum
	 * over x and z, and the kymograph follows the spot's x and z in each frame.
	 */
	private Image buildImageTY() {
		int inten=0;
		byte[] bpixels=new byte[w*h];
		int off=0;
		int xpos, zpos;
		
		switch(mode) {
		case MODE_SECTION:
			xpos=viewer.xpos;
			zpos=viewer.zpos;
			if (!inverse) {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=pixels[xpos][j][zpos][i];
					}
					off+=w;
				}
			} else {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=(byte)(255-(pixels[xpos][j][zpos][i]&255));
					}
					off+=w;
				}
			}
			break;
		case MODE_MIP:
			int nx=handler.nx;
			int nz=handler.nz;
			for (int j=0; j<h; j++) {
				for (int i=0; i<w; i++) {
					float max=Integer.MIN_VALUE;
					for(int x=0; x<nx; x++) {
						for(int z=0; z<nz; z++) {
							inten=pixels[x][j][z][i]&255;
							if (inten>max) max=inten;
						}	
					}
					if (!inverse) bpixels[i+off]=(byte)max;
					else bpixels[i+off]=(byte)(255 - max);
				}
				off+=w;
			}
			break;
		case MODE_KYMOGRAPH:
			if (handler.yspot!=null && handler.zspot!=null) {
				int xs=0, zs=0;
				double nx2=handler.nx/2. - 0.1;
				double nz2=handler.nz/2. - 0.1;
				
				if (!inverse) {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							xs=round(nx2-centre(i, 0)+handler.xspot[i]);
							zs=round(nz2-centre(i, 2)+handler.zspot[i]);
							bpixels[i+off]=pixels[xs][j][zs][i];
						}
						off+=w;
					}
				} else {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							xs=round(nx2-centre(i, 0)+handler.xspot[i]);
							zs=round(nz2-centre(i, 2)+handler.zspot[i]);
							bpixels[i+off]=(byte)(255-(pixels[xs][j][zs][i]&255));
						}
						off+=w;
					}
				}
			}
			break;
		}
		MemoryImageSource source=
			new MemoryImageSource(w, h, colormodel, bpixels, 0, w);
		return Toolkit.getDefaultToolkit().createImage(source);
	}
	
	/**
	 * Time along the width, z along the height; the section fixes x and y, MIP takes the maximum
	 * over x and y, and the kymograph follows the spot's x and y in each frame.
	 */
	private Image buildImageTZ() {
		int inten=0;
		byte[] bpixels=new byte[w*h];
		int off=0;
		int xpos, ypos;

		switch(mode) {
		case MODE_SECTION:
			xpos=viewer.xpos;
			ypos=viewer.ypos;
			if (!inverse) {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=pixels[xpos][ypos][j][i];
					}
					off+=w;
				}
			} else {
				for (int j=0; j<h; j++) {
					for (int i=0; i<w; i++) {
						bpixels[i+off]=(byte)(255-(pixels[xpos][ypos][j][i]&255));
					}
					off+=w;
				}
			}
			break;
		case MODE_MIP:
			int ny=handler.ny;
			int nx=handler.nx;
			for (int j=0; j<h; j++) {
				for (int i=0; i<w; i++) {
					float max=Integer.MIN_VALUE;
					for(int y=0; y<ny; y++) {
						for(int x=0; x<nx; x++) {
							inten=pixels[x][y][j][i]&255;
							if (inten>max) max=inten;
						}	
					}
					if (!inverse) bpixels[i+off]=(byte)max;
					else bpixels[i+off]=(byte)(255 - max);
				}
				off+=w;
			}
			break;
		case MODE_KYMOGRAPH:
			if (handler.xspot!=null && handler.zspot!=null) {
				int ys=0, xs=0;
				double nx2=handler.nx/2. - 0.1;
				double ny2=handler.ny/2. - 0.1;
				
				if (!inverse) {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							xs=round(nx2-centre(i, 0)+handler.xspot[i]);
							ys=round(ny2-centre(i, 1)+handler.yspot[i]);
							bpixels[i+off]=pixels[xs][ys][j][i];
						}
						off+=w;
					}
				} else {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							xs=round(nx2-centre(i, 0)+handler.xspot[i]);
							ys=round(ny2-centre(i, 1)+handler.yspot[i]);
							bpixels[i+off]=(byte)(255-(pixels[xs][ys][j][i]&255));
						}
						off+=w;
					}
				}
			}
			break;
		}
		MemoryImageSource source=
			new MemoryImageSource(w, h, colormodel, bpixels, 0, w);
		return Toolkit.getDefaultToolkit().createImage(source);
	}
			
	/**
	 * Reads each row j at x=j, y=0 and z=0 across all frames, ignoring mode and cursor; setSection
	 * keeps h at most nx, so j stays within the x range.
	 */
	private Image buildImageTC() {
		byte[] bpixels=new byte[w*h];
		int off=0;
		
		if (!inverse) {
			for (int j=0; j<h; j++) {
				for (int i=0; i<w; i++) {
					bpixels[i+off]=pixels[j][0][0][i];
				}
				off+=w;
			}
		} else {
			for (int j=0; j<h; j++) {
				for (int i=0; i<w; i++) {
					bpixels[i+off]=(byte)(255-(pixels[j][0][0][i]&255));
				}
				off+=w;
			}
		}

		MemoryImageSource source=
			new MemoryImageSource(w, h, colormodel, bpixels, 0, w);
		return Toolkit.getDefaultToolkit().createImage(source);		
	}
	
}
