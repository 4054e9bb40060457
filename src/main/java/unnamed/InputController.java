package unnamed;

/**
 * The keys of the tour map's stage tiles, which PoolCanvas.keyPressed hands over at once while
 * GameEngine.inputLocked: left and right pick a stage, up and down a tour, fire starts it.
 */
public final class InputController {
    public static void onKey(int keyCode, int actions) {
        if ((actions & 1) != 0) {
            // Adding 10 steps left within 0..10 without going negative: stage 0 goes to stage 10.
            GameEngine.stage = (GameEngine.stage + 10) % 11;
        } else if ((actions & 2) != 0) {
            GameEngine.stage = (GameEngine.stage + 1) % 11;
        } else if ((actions & 4) != 0 && GameEngine.category > 0) {
            GameEngine.category--;
        } else if ((actions & 8) != 0 && GameEngine.category < 2 && PoolCanvas.stageStates[GameEngine.category + 1][0] != 0) {
            GameEngine.category++;
        } else if ((actions & 0x50) != 0) {
            GameEngine.startStage();
        }
    }
}
