/**
 * A static entity: the fixed anchor of hinges and springs, and the terrain block nodes.
 */
public final class Stage extends Entity {
}
