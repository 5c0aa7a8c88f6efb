/**
 * Shared constants of the game classes. No constant is used by name, so it is empty.
 */
public interface GameConstants {
}
