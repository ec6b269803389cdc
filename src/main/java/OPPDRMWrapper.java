/*
 * A MIDlet entry point that either runs a license check through LicenseManager or shows an
 * OPPDRMCanvas, and can start the game held by PP. startApp picks the path from the OPP-MRC-ENABLE
 * property. The license callback later either starts the game directly or falls back to the
 * canvas.
 */
import javax.microedition.lcdui.Display;

import opp.mrc.ILicenseListener;
import opp.mrc.LicenseManager;
import opp.mrc.MissingMRCPropertyException;

public final class OPPDRMWrapper extends PP implements ILicenseListener {
   private boolean _enableAds = true;
   private OPPDRMCanvas _drmCanvas = null;
   private LicenseManager _licenseManager = null;

   /**
    * Failures in the superclass teardown are swallowed, so the canvas thread is still stopped and
    * the MIDlet always reports itself destroyed.
    */
   public void destroyApp(boolean unconditional) {
      try {
         super.destroyApp(unconditional);
      }
      catch (Throwable e) {
      }
      if (_drmCanvas != null) {
         _drmCanvas.killThread();
      }
      this.notifyDestroyed();
   }

   public void pauseApp() {
      try {
         super.pauseApp();
      }
      catch (Throwable e) {
      }
   }

   public void startApp() {
      if (this.getAppProperty("OPP-MRC-ENABLE") != null
            && Integer.parseInt(this.getAppProperty("OPP-MRC-ENABLE")) == 1) {
         doMRCCheck();
      }
      else {
         startDRMWrapper();
      }
   }

   public void startClientApp() {
      try {
         super.startApp();
         _drmCanvas.setState(506);
      }
      catch (Throwable e) {
      }

   }


   public void startDRMWrapper() {
      // The canvas is created only once, so repeated startApp calls reuse it.
      if (_drmCanvas == null) {
         _drmCanvas = new OPPDRMCanvas(_enableAds);
         _drmCanvas.initialize(Display.getDisplay(this), this);
      }
   }

   public void doMRCCheck() {
      // If the constructor throws MissingMRCPropertyException, the field stays null and neither
      // the game nor the canvas is started here.
      if (_licenseManager == null) {
         try {
            System.out.println("Before calling License Manager Constructor, ");
            
            _licenseManager = new LicenseManager(this, this, true);
            
            System.out.println("After calling License Manager Constructor");
            
            _licenseManager.validateLicense(true);
            
            System.out.println("After calling validateLicense");
            
         } catch (MissingMRCPropertyException e) {
            e.printStackTrace();
         }
      }
   }

   public void handleLicenseUpdate(byte state, Object data) {
      System.out.println("OPPDRMWrapper :: handleLicenseUpdate called with state: " + state);
      
      // 7: validation finished; license state 0: licensed
      if(state == 7) {
         if (_licenseManager.getLicenseState() == 0) {
			System.out.println("License Validation fininshed and license IS valid...");
			try {
				super.startApp();
			} catch (Exception e) {}
         } else {
        	 System.out.println("License Validation completed however license is UnValidated");
        	 startDRMWrapper();
         }
      }

   }
}
