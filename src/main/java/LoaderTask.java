import javax.microedition.lcdui.Gauge;

/** Advances the "Loading" gauge until the canvas is shown (screenState leaves -1). */
final class LoaderTask implements Runnable {
    public void run() {
        Gauge gauge = GameCanvas.progressGauge;
        while (GameCanvas.screenState == -1) {
            if (gauge.getValue() < gauge.getMaxValue()) {
                gauge.setValue(gauge.getValue() + 1);
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
