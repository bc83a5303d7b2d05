import java.io.DataInputStream;
import java.io.IOException;

/**
 * The blocks the hero is built of, read from "/vo" after ElementData: for each part its outline,
 * its drawing, the part it hangs from (-1 for the first) and the joint's anchor on itself and on
 * that part.
 */
public final class BlockData {
	public static Shape[] shapes;
	public static int[][][][] drawing;
	public static byte[] parent;
	public static Vector2[] ownAnchor;
	public static Vector2[] parentAnchor;

	private BlockData() {
	}

	public static void readData(DataInputStream in) {
		try {
			int n = in.readUnsignedByte();
			shapes = new Shape[n];
			drawing = new int[n][][][];
			parent = new byte[n];
			ownAnchor = new Vector2[n];
			parentAnchor = new Vector2[n];
			for (int i = 0; i < n; i++) {
				// -1 marks the first part. MapData.init expects each part's parent to come earlier
				// in the list.
				parent[i] = in.readByte();
				boolean round = in.readBoolean();
				shapes[i] = new Shape(GameScreen.readPoints(in), round);
				drawing[i] = GameScreen.readShape(in);
				// The first point is the anchor on this part, the second the anchor on its parent.
				Vector2[] anchors = GameScreen.readPointsChecked(in);
				ownAnchor[i] = anchors[0];
				parentAnchor[i] = anchors[1];
			}
		} catch (IOException e) {
		}
	}
}
