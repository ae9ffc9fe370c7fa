/**
 * Base of every pooled game object. A state of -1 marks a free entry.
 */
public class GameGlobals {
	static GameMain canvas;
	static ImageUtil imageUtil;
	int state = -1;
}
