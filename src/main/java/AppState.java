import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The application's state, held in static fields, and its loop: a thread that first loads the
 * loading screen's images, drawing PP's loading bar after each, then runs the application once a
 * frame until paused.
 */
public class AppState implements Runnable {

    public static Display display = null;
    public static Graphics graphics = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static ScreenInfo screenInfo = new ScreenInfo();
    public static Image logoImage = null;
    public static Image[] progressImages = new Image[11];
    public static int loadedCount = 0;
    // the eleven progress frames and the logo
    public static int totalCount = 12;
    public static int barCenterX = 0;
    public static boolean loaded = false;
    public static int state = 0;

    private static final int FRAME_TIME = 66;

    private static AppState instance = null;
    private static AppCanvas canvas = null;
    private static Thread thread = null;

    private AppLifecycle app = null;

    public AppState(AppLifecycle app) {
        this.app = app;
        instance = this;
    }

    public static void initialize() {
        canvas = new AppCanvas();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // the header band holds one line of the default font
        screenInfo.headerHeight = Font.getDefaultFont().getHeight() + 4;
        barCenterX = screenWidth >> 1;
        resume();
    }

    public static void pause() {
        // the running thread ends at its next frame
        thread = null;
    }

    public static void resume() {
        display.setCurrent(canvas);
        thread = new Thread(instance);
        thread.start();
    }

    public void run() {
        Thread me = Thread.currentThread();
        if (!loaded) {
            loadedCount = 0;
            for (int i = 0; i < totalCount; i++) {
                // PP sizes the loading bar from the last frame, so it is loaded first
                if (i == 0) {
                    progressImages[10] = loadImage("/progress10.png");
                } else if (i == 1) {
                    logoImage = loadImage("/logo.png");
                } else {
                    progressImages[i - 2] = loadImage("/progress" + (i - 2) + ".png");
                }
                loadedCount++;
                app.drawLoadingBar();
                canvas.flushGraphics();
            }
            loaded = true;
        }
        while (thread == me) {
            app.run();
            canvas.flushGraphics();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {
            }
        }
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class ScreenInfo {
        public int headerHeight = 0;
    }

    private static class AppCanvas extends GameCanvas {

        AppCanvas() {
            super(false);
            graphics = getGraphics();
        }

        protected void keyPressed(int keyCode) {
            instance.app.onKeyEvent(keyCode);
        }
    }
}
