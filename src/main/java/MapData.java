/**
 * What follows from the data of "/vo" once it is read: where each part of the hero rests
 * relative to the first, and the table of types met on won levels.
 */
public final class MapData {
	public static Vector2[] partOffset;

	private MapData() {
	}

	public static void init() {
		int n = BlockData.parent.length;
		partOffset = new Vector2[n];
		for (int i = 0; i < n; i++) {
			partOffset[i] = new Vector2();
			int p = BlockData.parent[i];
			if (p >= 0) {
				// This reads the parent's finished offset, so parents must precede their parts.
				// For example, a parent at (0,0) with parentAnchor (10,0) and ownAnchor (-10,0)
				// gives (20,0).
				partOffset[i].set(partOffset[p]);
				partOffset[i].add(BlockData.parentAnchor[i]);
				partOffset[i].subtract(BlockData.ownAnchor[i]);
			}
		}
		// Sized by ObjectData.count, so ObjectData must be read first.
		Actor.seen = new boolean[ObjectData.count];
	}
}
