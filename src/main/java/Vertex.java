/**
 * A point of the level map, in pixels; the map's point list is read by TileMap.
 */
public final class Vertex {
	/**
	 * Static, so it holds the points of one map at a time.
	 */
	public static Vertex[] vertices;
	public final int x;
	public final int y;

	public Vertex(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
