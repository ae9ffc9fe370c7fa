/**
 * Flags the status bar shows: 0 full MP, 1 a level gained (for flashTimer frames).
 */
public final class Hud {
	boolean[] flags = new boolean[2];
	int flashTimer;
}
