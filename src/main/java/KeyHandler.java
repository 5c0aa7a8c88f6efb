/**
 * Marker for classes that take key input (GameScene). It declares nothing: GameScene's
 * handleKey is package-private, which an interface method cannot be.
 */
public interface KeyHandler {
}
