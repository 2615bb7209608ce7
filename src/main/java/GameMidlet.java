import javax.microedition.midlet.MIDlet;

/** The program's start: creates the canvas once, then loads the game and runs its loop on one thread. */
public final class GameMidlet extends MIDlet implements Runnable {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Thread(this).start();
        }
    }

    public void run() {
        GameCanvas.loadGame();
        canvas.runLoop();
    }

    protected void pauseApp() {
        GameCanvas.setPause(true);
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
    }
}
