import java.io.DataInputStream;
import java.io.IOException;

/**
 * The anchor points of the beam types in "/vo", read after ObjectData.
 */
public final class ElementData {
	private ElementData() {
	}

	public static void readData(DataInputStream in) {
		try {
			// Sized by ObjectData.count, so ObjectData must be read first. Types not listed keep
			// null.
			Beam.anchors = new Vector2[ObjectData.count][];
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				int type = in.readUnsignedByte();
				Beam.anchors[type] = GameScreen.readPointsChecked(in);
			}
		} catch (IOException e) {
		}
	}
}
