/** The sound thread: for the program's life, plays each sound that requestSound leaves in pendingSound. */
final class SoundThread implements Runnable {
    public void run() {
        while (true) {
            int sound;
            synchronized (GameCanvas.soundLock) {
                while (GameCanvas.pendingSound == -1) {
                    try {
                        GameCanvas.soundLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                sound = GameCanvas.pendingSound;
            }
            GameCanvas.playSound(sound);
            GameCanvas.pendingSound = -1;
        }
    }
}
