/*
 * Base MIDlet that keeps the app's state in the static AppState and implements the AppLifecycle
 * callbacks, mostly as no-ops. The constructor records free memory before and after creating
 * AppState. startApp initializes AppState or resumes it, and drawLoadingBar paints a logo and a
 * progress bar from its counters.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PP extends MIDlet implements AppLifecycle {

    public long startMemory = 0;
    public long memoryUsed = 0;
    public long memoryReserve = 0;

    public PP() {
        System.gc();
        // Collecting garbage before each reading lets memoryUsed approximate the memory taken by
        // creating AppState.
        startMemory = Runtime.getRuntime().freeMemory();

        new AppState(this);
		
		System.gc();
        memoryUsed = startMemory - Runtime.getRuntime().freeMemory();
    }

    public void drawLoadingBar() {
        // draw a progressive bar to show loading progress
		
        int w = AppState.progressImages[10].getWidth();
        int h = AppState.progressImages[10].getHeight();
        int x = (AppState.screenWidth - w) / 2;
        int y = AppState.screenHeight / 2 - h;
        AppState.graphics.setColor(0x79b0);
        AppState.graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenInfo.headerHeight);
        if (AppState.logoImage != null) {
            AppState.graphics.drawImage(AppState.logoImage, x, y, (Graphics.TOP | Graphics.LEFT));
        }
        y += h;
        // draw the bar background
        AppState.graphics.setColor(0xc0c0c0);
        AppState.graphics.fillRect(x, y, w, 12);
        // draw progressive bar
        AppState.graphics.setColor(0x80ff);
        // The fill width is proportional and clamped to w: with w at 100 and 3 of 12 items loaded,
        // it is 25.
        int width = (AppState.loadedCount > AppState.totalCount) ? w : (w * AppState.loadedCount / AppState.totalCount);
        // The fill sits 2 pixels inside the 12-pixel background vertically and starts at
        // barCenterX minus half the bar width.
        AppState.graphics.fillRect(AppState.barCenterX - (w >> 1), y + 2, width, 8);
    }

    public boolean onKeyEvent(int key) {
        return false;
    }

    // LifeCycle Methods
    public void startApp() throws MIDletStateChangeException {
        // The first start fetches the display and initializes state; a later startApp, after a
        // pause, resumes instead.
        if (AppState.display == null) {
            AppState.display = Display.getDisplay(this);
            AppState.initialize();
        } else {
            AppState.resume();
        }
    }

    public void pauseApp() {
        AppState.pause();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void exitApp() {
        notifyDestroyed();
    }

    public void run() {
    }

    public boolean isReady() {
        return false;
    }

    public int getLoadState() {
        return (AppState.loaded || AppState.state == 125) ? 2 : 0;
    }

    public void onEvent(int code) {

    }

    public void onData(int type, byte[] data, int p, int size) {
    }


    public void onCleanup() {
    }

}
