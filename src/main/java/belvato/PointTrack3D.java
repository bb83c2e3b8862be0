package belvato;

/**
 * A position of the spot, a node or a starting point: x, y, z in voxels, frame t, and the value
 * found there.
 */
public class PointTrack3D {

	public float x;
	public float y;
	public float z;
	public int t;
	public float value;

	/**
	 * All fields stay zero: position 0,0,0, frame 0, value 0.
	 */
	public PointTrack3D() {
	}

	public PointTrack3D(float x, float y, float z, int t, float value) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.t = t;
		this.value = value;
	}

	public PointTrack3D(PointTrack3D point) {
		// The fields are primitives, so later changes to the copy leave point unchanged.
		this(point.x, point.y, point.z, point.t, point.value);
	}

} //class PointTrack3D
