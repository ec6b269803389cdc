/*
 * Checks a MIDlet's license against an HTTP verify service and caches the outcome in a record
 * store named oppmrc. The constructor builds the inner checker, which reads the verify URL and
 * game id from app properties, builds the query, and loads then rewrites the cached record.
 * validateLicense calls check, which decides whether to start a worker thread. The worker can show
 * the checker as a full-screen progress banner, fetches a numeric license code, maps it to
 * licenseState and saves the record. licenseState, status and fetchPending are outer fields shared
 * between the caller and that worker thread, and each progress code also goes to the optional
 * listener.
 */
package opp.mrc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LicenseManager
{
  public static final byte VERSION_MAJOR = 1;
  public static final byte VERSION_BUILD = 1;
  public static final byte VERSION_REVISION = 0;
  public static final String MRC_URL_PROPERTY = "MRC-VerifyUrl";
  public static final String MRC_CARRIER_DEVICEID_PROPERTY = "CarrierDeviceId";
  public static final String MRC_GAMEID_PROPERTY = "QPassId";
  public static final String MRC_ALWAYS_VERIFY_PROPERTY = "MRC-AlwaysVerify";
  /**
   * Grace period in ms (86400000 = 24 hours) during which a valid cached license skips the network
   * fetch; static, so it is shared by all instances.
   */
  public static long courtesyTime = 86400000L;
  public static final byte LICENSE_UN_VALIDATED = -1;
  public static final byte LICENSE_VALID = 0;
  public static final byte LICENSE_CANCELLED = 1;
  public static final byte LICENSE_REVOKED = 2;
  public static final byte LICENSE_EXPIRED = 3;
  public static final byte STATE_CONNECTING = 0;
  public static final byte STATE_DOWNLOADING = 1;
  public static final byte STATE_VALIDATING = 2;
  public static final byte STATE_CLEANINGUP = 6;
  public static final byte STATE_DONE = 7;
  private _LicenseChecker checker = null;
  private ILicenseListener listener = null;
  /**
   * Last progress code passed to setProgress; -1 before any check reports one.
   */
  private byte status = -1;
  private MIDlet midlet = null;
  /**
   * One of the LICENSE_ codes; -1 until a stored record or a server reply sets it.
   */
  private byte licenseState = -1;
  private String deviceId = null;
  private String gameId = null;
  /**
   * Verify URL plus query parameters, built once by the checker constructor.
   */
  private String query = null;
  /**
   * Whether the next worker run contacts the server; check sets it before starting the worker.
   */
  private boolean fetchPending = true;
  private boolean showProgress = false;
  
  /**
   * Throws if the MRC-VerifyUrl or QPassId property is absent; the cached record is loaded here,
   * so getLicenseState reflects the last stored result right away.
   */
  public LicenseManager(MIDlet app, boolean showProgress)
    throws MissingMRCPropertyException
  {
    this.midlet = app;
    this.showProgress = showProgress;
    
    this.checker = new _LicenseChecker();
  }
  
  public LicenseManager(MIDlet app, ILicenseListener listener, boolean showProgress)
    throws MissingMRCPropertyException
  {
    this(app, showProgress);
    
    this.listener = listener;
  }
  
  public final void setCourtesyTime(long courtesyTime)
  {
    // Negative values become 0, and a zero window makes every check fetch from the server.
    LicenseManager.courtesyTime = courtesyTime < 0L ? 0L : courtesyTime;
  }
  
  public final void cancelAll(boolean wait)
  {
    if (this.checker != null) {
      this.checker.cancel(wait);
    }
  }
  
  public final byte getLicenseState()
  {
    return this.licenseState;
  }
  
  public final byte getStatus()
  {
    return this.status;
  }
  
  /**
   * Returns isValid's answer either at once, with the worker still running when wait is false, or
   * after the worker finishes when wait is true.
   */
  public final boolean validateLicense(boolean wait)
  {
    if (this.checker != null) {
      return this.checker.check(wait);
    }
    return false;
  }
 
  public final boolean isLicenseValid()
  {
    return this.checker.isValid();
  }
  
  /**
   * Canvas that is both the progress banner and the Runnable run by the worker thread; it holds
   * the timing, connection and display state.
   */
  private class _LicenseChecker
    extends Canvas
    implements Runnable
  {
    /**
     * Time of the last handled server reply of any code, or -1 if never set; the courtesy window
     * counts from here.
     */
    private long lastSuccessTime = -1L;
    /**
     * Stored with the record; the shown code only defaults it to lastSuccessTime in saveRecord.
     */
    private long expiryTime = -1L;
    private Thread worker = null;
    private boolean cancelled = false;
    private int bannerHeight = 32;
    private Image icon = null;
    private String message = null;
    /**
     * Result of the last fetch: the server's code, -1 on a SecurityException, -2 on any failure or
     * missing code.
     */
    private int licenseCode = -2;
    private HttpConnection connection = null;
    private DataInputStream input = null;
    /**
     * run calls processPhase only while this is 1, and sets it to 0 when it ends.
     */
    private int phase = 1;
    
    protected _LicenseChecker()
      throws MissingMRCPropertyException
    {
    	LicenseManager.this.query = LicenseManager.this.midlet.getAppProperty("MRC-VerifyUrl");
      if (LicenseManager.this.query == null) {
        throw new MissingMRCPropertyException("MRC-VerifyUrl");
      }

      LicenseManager.this.deviceId = LicenseManager.this.midlet.getAppProperty("CarrierDeviceId");
      LicenseManager.this.gameId = LicenseManager.this.midlet.getAppProperty("QPassId");
      if (LicenseManager.this.gameId == null) {
        throw new MissingMRCPropertyException("QPassId");
      }
     // For a QPassId of 123 the query gains ?appId=123&apiVer=1.1.0, and then &sp=BB.
     LicenseManager.this.query += "?appId=" + LicenseManager.this.gameId + "&apiVer=" + (int)LicenseManager.VERSION_MAJOR + "." + (int)LicenseManager.VERSION_BUILD + "." + (int)LicenseManager.VERSION_REVISION;
     LicenseManager.this.query += "&sp=" + "BB";
      
      // Loading before saving means the save writes the loaded fields back; this creates the store
      // and its single record when absent, so later saves overwrite that record.
      loadRecord();
      
      saveRecord();
      if (LicenseManager.this.showProgress) {
        measureBanner();
      }
    }
    
    /**
     * Synchronized so two callers cannot both start a worker. The fetch is skipped only when the
     * state is valid (0) and the call falls within courtesyTime of lastSuccessTime, e.g. last
     * success at T and a call at T plus 1 hour with the default 24 hours. State -1 or any other
     * state always fetches.
     */
    protected final synchronized boolean check(boolean wait)
    {
      Thread threadRef = this.worker;
      // A non-waiting call always starts a worker; a waiting call inside the courtesy window
      // starts one only so the listener gets progress codes.
      boolean runCheck = !wait;
      long currentTime = System.currentTimeMillis();
      try {
        if ((LicenseManager.this.getLicenseState() == 0) && (currentTime < this.lastSuccessTime + courtesyTime)) {
          if (!runCheck) {
            runCheck = LicenseManager.this.listener != null;
          }
          LicenseManager.this.fetchPending = false;
          // MRC-AlwaysVerify, or the MRC-AllwaysVerify spelling, set to true or TRUE forces a
          // fetch even inside the window.
          String alwaysVerify = LicenseManager.this.midlet.getAppProperty("MRC-AlwaysVerify");
          if (alwaysVerify == null) {
            alwaysVerify = LicenseManager.this.midlet.getAppProperty("MRC-AllwaysVerify");
          }
          if ((alwaysVerify != null) && ((alwaysVerify.equals("true")) || (alwaysVerify.equals("TRUE")))) {
            LicenseManager.this.fetchPending = true;
            runCheck = true;
          }
        } else {
          LicenseManager.this.fetchPending = true;
          runCheck = true;
        }
        if (runCheck)
        {
          if (this.worker == null)
          {
            // Only one worker exists at a time; run clears worker when it ends, so a later check
            // can start another.
            threadRef = this.worker = new Thread(this);
            this.worker.start();
            Thread.yield();
          }
          // threadRef was read before the branch, so a waiting call also joins a worker already
          // running from an earlier call.
          if ((threadRef != null) && wait) {
            threadRef.join();
          }
        }
      }
      catch (Exception localException) {}
      // An interrupted join or other error falls through to the current state.
      return isValid();
    }
    
    protected final void cancel(boolean wait)
    {
      this.cancelled = true;
      
      // Without wait only the flag is set, and the worker checks it between steps. With wait the
      // open connection is closed so a blocked read fails, then the caller joins the worker.
      if ((this.worker != null) && (wait == true))
      {
        try
        {
          if (this.connection != null) {
            this.connection.close();
          }
          this.connection = null;
          
          this.worker.join();
        }
        catch (Exception localException) {}
      }
    }
    
    private void measureBanner()
    {
      try
      {
        this.icon = loadIcon();
        if (this.icon != null)
        {
          // Icon height plus 4, e.g. 48 gives 52. Heights above 68 are kept only on screens taller
          // than 128; otherwise they are cut to 64.
          this.bannerHeight = (this.icon.getHeight() + 4);
          if (this.bannerHeight > 68)
          {
            int screenHeight = getHeight();
            if (screenHeight > 128) {
              return;
            }
            this.bannerHeight = 64;
          }
        }
        else
        {
          // Without an icon the banner is 32 on screens taller than 128, else 64.
          int screenHeight = getHeight();
          if (screenHeight > 128) {
            this.bannerHeight = 32;
          } else {
            this.bannerHeight = 64;
          }
        }
      }
      catch (Exception localException) {}
    }
    
    private Image loadIcon()
    {
      Image icon = null;
      try
      {
        String iconPath = null;
        
        iconPath = LicenseManager.this.midlet.getAppProperty("MIDlet-Icon");
        String appProp;
        if (iconPath == null)
        {
          // MIDlet-1 has the form name,icon,class, and the text between the first two commas is
          // the icon path, e.g. Game,/i.png,Main gives /i.png.
          appProp = LicenseManager.this.midlet.getAppProperty("MIDlet-1");
          if (appProp != null)
          {
            int index1 = appProp.indexOf(",");
            int index2 = appProp.indexOf(",", index1 + 1);
            iconPath = appProp.substring(index1 + 1, index2);
          }
        }
        if ((iconPath != null) && (iconPath.trim().length() != 0)) {
          icon = Image.createImage(iconPath);
        }
      }
      catch (Exception localException) {}
      return icon;
    }
    
    private void saveRecord()
    {
      RecordStore rs = null;
      DataOutputStream tempOut = null;
      ByteArrayOutputStream byteOut = null;
      RecordEnumeration recEnum = null;
      try
      {
        // Creates the store if needed. Record layout: state byte, lastSuccessTime long, expiryTime
        // long, 17 bytes in all, read back by loadRecord in the same order.
        rs = RecordStore.openRecordStore("oppmrc", true);
        if (rs != null)
        {
          byteOut = new ByteArrayOutputStream();
          tempOut = new DataOutputStream(byteOut);
          tempOut.write(LicenseManager.this.getLicenseState());
          tempOut.writeLong(this.lastSuccessTime);
          // An unset expiry takes lastSuccessTime's value before it is written.
          if (this.expiryTime <= 0L) {
            this.expiryTime = this.lastSuccessTime;
          }
          tempOut.writeLong(this.expiryTime);
          // The store holds one record: it is added the first time, and afterwards the first id
          // the enumeration returns is overwritten.
          if (rs.getNumRecords() <= 0)
          {
            rs.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
          }
          else
          {
            int index = 0;
            recEnum = rs.enumerateRecords(null, null, false);
            index = recEnum.nextRecordId();
            rs.setRecord(index, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
            if (recEnum != null) {
              recEnum.destroy();
            }
            recEnum = null;
          }
          byteOut.close();
          byteOut = null;
          
          tempOut.close();
          tempOut = null;
          
          rs.closeRecordStore();
          
          rs = null;
        }
      }
      catch (Exception localException) {}
      finally
      {
        // Releases whatever the try left open after an exception; the success path nulls each
        // handle so nothing is closed twice.
        try
        {
          if (recEnum != null) {
            recEnum.destroy();
          }
        }
        catch (Exception localException1) {}
        try
        {
          if (tempOut != null) {
            tempOut.close();
          }
        }
        catch (Exception localException2) {}
        try
        {
          if (byteOut != null) {
            byteOut.close();
          }
        }
        catch (Exception localException3) {}
        try
        {
          if (rs != null) {
            rs.closeRecordStore();
          }
        }
        catch (Exception localException4) {}
      }
    }
    
    private void loadRecord()
    {
      RecordStore rs = null;
      DataInputStream dataIn = null;
      ByteArrayInputStream byteIn = null;
      RecordEnumeration recEnum = null;
      try
      {
        // false means no store is created, so on first launch the open throws, the catch swallows
        // it, and the fields keep their defaults (state -1).
        rs = RecordStore.openRecordStore("oppmrc", false);
        if (rs != null)
        {
          byte[] data = null;
          recEnum = rs.enumerateRecords(null, null, false);
          if (recEnum != null) {
            data = recEnum.nextRecord();
          }
          // An empty or missing record leaves the state and times unchanged.
          if ((data != null) && (data.length > 0))
          {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            LicenseManager.this.licenseState = dataIn.readByte();
            this.lastSuccessTime = dataIn.readLong();
            this.expiryTime = dataIn.readLong();
          }
          if (recEnum != null) {
            recEnum.destroy();
          }
          recEnum = null;
          if (dataIn != null) {
            dataIn.close();
          }
          dataIn = null;
          if (byteIn != null) {
            byteIn.close();
          }
          byteIn = null;
          rs.closeRecordStore();
          rs = null;
        }
      }
      catch (Exception localException) {}
      finally
      {
        try
        {
          if (recEnum != null) {
            recEnum.destroy();
          }
        }
        catch (Exception localException1) {}
        try
        {
          if (dataIn != null) {
            dataIn.close();
          }
        }
        catch (Exception localException2) {}
        try
        {
          if (byteIn != null) {
            byteIn.close();
          }
        }
        catch (Exception localException3) {}
        try
        {
          if (rs != null) {
            rs.closeRecordStore();
          }
        }
        catch (Exception localException4) {}
      }
    }
    
    private void fetchLicense()
    {
      // The rnd parameter makes each request URL unique.
      String qs = LicenseManager.this.query + "&rnd=" + System.currentTimeMillis();
      try
      {
        setProgress((byte)0);
        this.connection = ((HttpConnection)Connector.open(qs));
        if (this.connection != null)
        {
          this.input = this.connection.openDataInputStream();
          this.licenseCode = this.connection.getResponseCode();
        }
        setProgress((byte)1);
        if (this.licenseCode == 200)
        {
          // On 200 the code comes from the X-MRC-LicenseCode header; if that is absent, the body
          // of getLength bytes is read, trimmed and parsed as an integer, and a parse failure ends
          // in -2.
          this.licenseCode = this.connection.getHeaderFieldInt("X-MRC-LicenseCode", -2);
          if (this.licenseCode == -2)
          {
            byte[] buffer2 = new byte[(int)this.connection.getLength()];
            if (this.input != null)
            {
              this.input.readFully(buffer2);
              String result = new String(buffer2);
              result = result.trim();
              this.licenseCode = Integer.parseInt(result);
            }
            this.input.close();
            this.input = null;
          }
        }
        else
        {
          // Any non-200 status counts as an unknown failure.
          this.licenseCode = -2;
        }
        if (this.connection != null) {
          this.connection.close();
        }
        this.connection = null;
      }
      catch (SecurityException localSecurityException)
      {
        // A refused network permission becomes -1, which processPhase treats like codes 901 to
        // 903.
        this.licenseCode = -1;
      }
      catch (Exception localException1)
      {
        this.licenseCode = -2;
      }
      finally
      {
        // Closes whatever is still open on every path, so an exception or a cancel leaves no
        // connection behind.
        try
        {
          if (this.connection != null) {
            this.connection.close();
          }
          this.connection = null;
          if (this.input != null) {
            this.input.close();
          }
          this.input = null;
        }
        catch (Exception localException3)
        {
          this.connection = null;
          this.input = null;
        }
      }
    }
    
    protected void paint(Graphics g)
    {
      int width = getWidth();
      int height = getHeight();
      
      int x = 0;
      boolean center = true;
      
      int mid = width >> 1;
      
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, getWidth(), getHeight());
      // The banner grows to the font height plus 4 when the font would not fit inside it.
      if (g.getFont().getHeight() >= this.bannerHeight) {
        this.bannerHeight = (g.getFont().getHeight() + 4);
      }
      // The banner is vertically centered, e.g. a height of 208 and a banner of 32 gives y = 104 -
      // 16 - 1 = 87.
      int y = (height >> 1) - (this.bannerHeight >> 1);
      y--;
      
      g.setColor(0);
      g.drawRect(0, y, getWidth() - 1, this.bannerHeight + 1);
      g.setColor(0);
      g.fillRect(1, y + 1, getWidth() - 1, this.bannerHeight);
      if (this.icon != null)
      {
        g.drawImage(this.icon, 1, y + (this.bannerHeight >> 1) - (this.icon.getHeight() >> 1) + 1, Graphics.TOP | Graphics.LEFT);
        if (this.message != null)
        {
          int fontWidth = g.getFont().stringWidth(this.message);
          
          // Text starts 4 pixels right of the icon's right edge, e.g. a 32-wide icon gives x = 37.
          x = this.icon.getWidth() + 1;
          x += 4;
          // Text does not fit centered beside the icon: left-align it after the icon
          if (getWidth() - x < fontWidth)
          {
            center = false;
            mid = x - 1;
          }
        }
      }
      if (this.message != null)
      {
        g.setColor(255, 255, 255);
        g.drawString(this.message, mid, y + (this.bannerHeight >> 1) - (g.getFont().getHeight() >> 1) + 1, Graphics.TOP | (!center ? Graphics.LEFT : Graphics.HCENTER));
      }
    }
    
    public void run()
    {
      Displayable parent = null;
      Display disp = null;
      try
      {
        if ((LicenseManager.this.showProgress) && (!this.cancelled))
        {
          disp = Display.getDisplay(LicenseManager.this.midlet);
          

          // The current screen is remembered so it can be restored after the banner.
          parent = disp.getCurrent();
          disp.setCurrent(this);
          repaint();
          serviceRepaints();
        }
        // Only phase 1 runs processPhase.
        switch (this.phase)
        {
        case 1: 
          processPhase();
        }
        if (LicenseManager.this.showProgress)
        {
          repaint();
          serviceRepaints();
          

          // The final message stays visible for 2 seconds before the previous screen returns.
          Thread.sleep(2000L);
          if (parent != null)
          {
            disp.setCurrent(parent);
            repaint();
            serviceRepaints();
          }
        }
      }
      catch (Exception localException) {}
      // Clearing worker lets a later check start a new thread.
      this.worker = null;
      cleanup();
      this.phase = 0;
    }
    
    private void processPhase()
    {
      // Taken before the fetch, so every time stored by this run marks the start of the check.
      long currentTime = System.currentTimeMillis();
      try
      {
        if ((!this.cancelled) && (LicenseManager.this.fetchPending)) {
          fetchLicense();
        }
        if (!this.cancelled) {
          setProgress((byte)2);
        }
        if ((LicenseManager.this.showProgress) && (!this.cancelled) && (LicenseManager.this.fetchPending))
        {
          repaint();
          serviceRepaints();
        }
        if ((!this.cancelled) && (LicenseManager.this.showProgress) && (LicenseManager.this.fetchPending))
        {
          repaint();
          serviceRepaints();
        }
        if ((!this.cancelled) && (LicenseManager.this.fetchPending)) {
          // 901, 902, 903 and -1 set the state to cancelled (1), and 900 sets it to valid (0). Any
          // other code, including -2 from a failed fetch, keeps the state and only sets
          // lastSuccessTime when it is unset, so an unvalidated app stays valid after a network
          // error.
          switch (this.licenseCode)
          {
          case -1: 
          case 901: 
          case 902: 
          case 903: 
            setExpiry(currentTime);
            break;
          case 900: 
            setLastSuccess(currentTime);
            break;
          default: 
            if (this.lastSuccessTime <= 0L) {
              this.lastSuccessTime = currentTime;
            }
            break;
          }
        }
        // 6 and then 7 are reported back to back, and at 7 the message reflects isValid.
        setProgress((byte)6);
        setProgress((byte)7);
        if ((LicenseManager.this.showProgress) && (!this.cancelled))
        {
          repaint();
          serviceRepaints();
          if (LicenseManager.this.fetchPending) {
            Thread.sleep(100L);
          } else {
            Thread.yield();
          }
          repaint();
          serviceRepaints();
        }
        // The record is saved only after a fetch was attempted and the run was not cancelled.
        if ((!this.cancelled) && (LicenseManager.this.fetchPending)) {
          saveRecord();
        }
      }
      catch (Exception localException) {}
    }
    
    /**
     * Closes a connection left open by a cancelled or failed fetch.
     */
    private void cleanup()
    {
      try
      {
        System.gc();
        Thread.yield();
        if (this.connection != null) {
          this.connection.close();
        }
        this.connection = null;
      }
      catch (Exception localException) {}
    }
    
    private void setLastSuccess(long currentTime)
    {
      this.lastSuccessTime = currentTime;
      LicenseManager.this.licenseState = (byte)0;
    }
    
    /**
     * Records the check time and sets the state to cancelled (1), which makes isValid false.
     */
    private void setExpiry(long currentTime)
    {
      this.lastSuccessTime = currentTime;
      LicenseManager.this.licenseState = (byte)1;
    }
    
    /**
     * States 0 and -1 count as valid, so the app runs until the server rejects the license; 1, 2
     * and 3 are invalid.
     */
    private boolean isValid()
    {
      if ((LicenseManager.this.getLicenseState() == 0) || (LicenseManager.this.getLicenseState() == -1)) {
        return true;
      }
      return false;
    }
    
    /**
     * Updates status, sets the banner text for codes 0, 1, 2 and 7 (other codes keep the old
     * text), notifies the listener with null data and requests a repaint. It is called from the
     * worker thread, so the listener runs on that thread.
     */
    private void setProgress(byte progressCode)
    {
      try
      {
        LicenseManager.this.status = progressCode;
        if (LicenseManager.this.showProgress) {
          switch (LicenseManager.this.getStatus())
          {
          case 0: 
            this.message = "Connecting...";
            break;
          case 1: 
            this.message = "Retrieving Data...";
            break;
          case 2: 
            this.message = "Validating License...";
            break;
          case 7: 
            if (isValid()) {
              this.message = "License Valid";
            } else {
              this.message = "Invalid License";
            }
            break;
          }
        }
        if (LicenseManager.this.listener != null) {
          LicenseManager.this.listener.handleLicenseUpdate(progressCode, null);
        }
        repaint();
      }
      catch (Exception localException) {}
    }
  }
}
