import java.io.DataInputStream;
import java.io.IOException;

/**
 * The actor types of "/vo": for each type its flags, points, the counter it adds to, its sound,
 * its collision outline and its drawing.
 */
public final class ObjectData {
	/** Stands on its spawn point. */
	public static final int ALIGN_BOTTOM = 1;
	/** A Beam rather than a Body. */
	public static final int BEAM = 2;
	/** Falls and tumbles once the run starts. */
	public static final int FALLS = 4;
	/** Taken when the hero touches it. */
	public static final int COLLECT = 8;
	/** Fire activates it during the run. */
	public static final int ACTIVATE = 16;
	/** Round outline. */
	public static final int ROUND = 32;
	/** Reaching it ends the level's task. */
	public static final int EXIT = 64;

	public static int count;
	public static int[] flags;
	public static int[] points;
	/** 0 none, 1 gems, 2 keys, 3 stars. */
	public static byte[] counter;
	public static byte[] sound;
	public static int[] colour;
	public static int[][][][] drawing;

	private ObjectData() {
	}

	public static void readData(DataInputStream in) {
		try {
			// An unsigned byte, so at most 255 types.
			count = in.readUnsignedByte();
			flags = new int[count];
			points = new int[count];
			counter = new byte[count];
			sound = new byte[count];
			colour = new int[count];
			drawing = new int[count][][][];
			// These Actor tables are filled here too, so ObjectData must be read before
			// ElementData and before MapData.init.
			Actor.shapes = new Shape[count];
			Actor.isBeam = new boolean[count];
			Actor.alignBottom = new boolean[count];
			for (int t = 0; t < count; t++) {
				flags[t] = in.readUnsignedByte();
				// Signed, so a type may take points away.
				points[t] = in.readShort();
				counter[t] = in.readByte();
				sound[t] = in.readByte();
				colour[t] = in.readInt();
				Actor.shapes[t] = new Shape(GameScreen.readPoints(in), (flags[t] & ROUND) != 0);
				drawing[t] = GameScreen.readShape(in);
				Actor.isBeam[t] = (flags[t] & BEAM) != 0;
				Actor.alignBottom[t] = (flags[t] & ALIGN_BOTTOM) != 0;
			}
		} catch (IOException e) {
		}
	}
}
