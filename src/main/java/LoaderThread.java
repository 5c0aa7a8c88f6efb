/**
 * Loads in the background while the battle wipe plays. Task 1: save and free the map, then load
 * the battle (engine.prepareBattle()). battleLoadStep = 3 tells the wipe that loading is over.
 */
public class LoaderThread extends Thread {
    private BattleScreen engine;
    private int task;

    // Starts at once.
    LoaderThread(BattleScreen engine, int task) {
        this.engine = engine;
        this.task = task;
        start();
    }

    public void run() {
        try {
            if (task == 1) {
                engine.prepareBattle();
            }
        } finally {
            // Set even after a failure, or the wipe would wait forever.
            engine.battleLoadStep = 3;
        }
    }
}
