/*
 * Declares the callbacks an application object provides to shared code: lifecycle control, app
 * properties, platform requests, incoming data, key and event handling, loading-bar drawing and
 * load-state queries.
 */
import javax.microedition.midlet.MIDletStateChangeException;

public interface AppLifecycle extends Runnable {

    void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    public boolean platformRequest(String url) throws Exception;

    public void pauseApp();

    public void exitApp();

    public String getAppProperty(String name);

    public void onData(int type, byte[] data, int p, int size);

    public void onCleanup();

    public boolean onKeyEvent(int key);

    public void drawLoadingBar();

    public void onEvent(int code);

    public boolean isReady();

    public int getLoadState();

}
