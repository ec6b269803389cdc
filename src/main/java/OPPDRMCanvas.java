import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Front canvas that runs the demo licence: a rising logo, a welcome screen, timed nag or ad
 * interruptions, expiry, and the purchase flows. The expired flag, run count and start date are
 * kept in the "oppdrm" record store.
 */
public class OPPDRMCanvas extends Canvas implements OPPDRMConstants, CommandListener, Runnable
{
	private static final String RECORDSTORE_NAME = "oppdrm"; // hard coded String for the oppdrm recordstore name
	
	// DRM screen states
	public static final int OPP_DRM_LOGO = 501;
	public static final int OPP_DRM_WELCOME = 502;
	public static final int OPP_DRM_NAG = 503;
	public static final int OPP_DRM_AD1 = 504;
	public static final int OPP_DRM_PURCHASE = 505;
	public static final int OPP_DRM_DEMORUN_PERIOD = 506;
	public static final int OPP_DRM_DEMORUN_EXPIRED = 507;
	public static final int OPP_DRM_USERMINENTRY = 508;
	
	//Commands
	Command startCmd = new Command("Start", Command.OK, 1);
	/**
	 * This is SCREEN type so that commandAction maps it to RSK, which buys on the nag screen.
	 * buyCmd is OK type, so on the expired screen Buy arrives as LSK.
	 */
	Command purchaseCmd = new Command("Buy", Command.SCREEN, 2);
	Command buyCmd = new Command("Buy", Command.OK, 2);
	Command resumeCmd = new Command("Resume", Command.OK, 1);
	Command exitCmd = new Command("Exit", Command.EXIT, 1);
	Command submitCmd = new Command("Submit", Command.OK, 1);

	private static final int FRAME_RATE = 15;

	// DRM state
	private int drmState;
	
	/*
	** Modes handled here:
	** DRM_MAX_RUN_MODE = 501
	** DRM_MAX_DAYS_MODE = 502
	*/
	private int _drmMode = 500;
	
	/*
	** Demo Count is used to track the number of times the app has been run.
	*/
	private byte _demoRunCount = 0;
	
	/*
	** Demo Start Date is used when running in DRM_MAX_DAYS_MODE.  It holds
	** the millisecond counter at the first run of demo.
	*/
	private long _drmStartDate = -1;

	
	/*
	** These two params are used when running in DRM_MAX_DAYS_MODE.
	** _maxDaysModeLimit is the number of days to run the demo.
	** _maxDaysModeSingleNagTime is the period after which the demo is interrupted once.
	*/
	private int _maxDaysModeLimit = 1;
	private int _maxDaysModeSingleNagTime = 45000; // 45 seconds is default
	private boolean _oneTimeNagDone = false;
	
	private boolean _initialized = false;
	private boolean _alive = false;
	private boolean _running = false;
	private boolean _supportAds = false; // default is NO
	private boolean _nagMode = false;
	private boolean _isExpired = false;
	private long _lastFrameTime =0;
	
	private long _demoRunPeriod = 30000;  // OPP default is 30 secs
	
	private long _maxRunModeLimit = 5;  // how many times to run in DRM_MAX_RUN_MODE
	
	// 102 = WAP, anything else tries MO and then DLAPI
	private int _drmPurchaseMode = 100;
	
	// For pre-populated user MIN, saved in JAD
	private String _jadMIN = null;
	
	private String _currentMessage = null;
	
	/* Network/Connection-based vars */
	
	// response code of the off deck purchase request, -2 means no purchase was attempted
	private int _respCode = -2;
	
	private HttpConnection _connection = null;
	private DataInputStream iStream = null;
	// End off deck checks
	
	// local image load into memory
	private Image _oppLogo = null;
	private int _logoCtr = 0;
	
	// soft key codes
	public static final int LSK = -100;
	public static final int RSK = -102;
	public static final int BACK = -103;
	
	private Display _display = null;
	private Displayable _myAppDisplayable = null;
	private OPPDRMWrapper _myMidlet = null;
	
	//Fonts/Text Utils
	private static OPPDRMFont _myFont = new OPPDRMFont("delicious_drm_font");
	private static OPPDRMTextInput inputMIN = null;
	
	//threading stuffs
	private Thread _thread = null;
	private int _keyPressed = -999;
	
	
	/******************** Default texts ********************/
	public static String _oppWelcomeText =
		"Welcome to the OPP DRM!\n\n" +
		"Your application is running in Demo Mode.  Please select Start to run the demo."; // default
	
	public static String _oppNagText =
			"We hope you are enjoying this Demo!\n" +
			"Select Resume to continue or Purchase to buy a full license version."; // default
	
	public static String _oppAd1Text =
			"Keep your eyes out for this new release!"; // default
	
	public static String _oppPurchaseText =
			"Thank you for your interest in purchasing this application.  You will receive a text message shortly with a link to the full version." +
			"  Please select Exit to close this application."; // default
	
	public static String _oppDemoExpiredText =
			"Your Demo Trial has expired.  Please select Purchase for the full version."; // default

	
	/**
	 * The canvas always starts in the logo state; initialize must be called before it can paint.
	 */
	public OPPDRMCanvas(boolean supportAds)
	{
		
		_supportAds = supportAds;
		// Halving the height starts the logo at mid-screen; paint then raises it 5 px per frame.
		// For example, on a 320 px screen it starts at 160 and passes y = 2 after 32 frames.
		_logoCtr = this.getHeight() >> 1; // starting y of the logo, which rises from the middle of the screen
		
		//always start with state = logo
		drmState = OPP_DRM_LOGO;
		
	}
	
	/** DRMCanvas Main Setup Function **/
	public void initialize(Display display, OPPDRMWrapper midlet)
	{
		_alive = true;
		_initialized = true;
		_myMidlet = midlet;
		_display = display;
		
		// loading of logo happens when initialize is called
		try {
			_oppLogo = Image.createImage("/oppdrm_logo.png");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		//show it
		resetDisplay();
		
		//start playing
		startThread();
		
		//jad properties
		String jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-MODE");
		
		if (jadProp != null)
		{
			// A non-numeric value makes parseInt throw NumberFormatException out of initialize;
			// the same holds for every numeric JAD property below.
			_drmMode = Integer.parseInt(jadProp);
		}
			
			// The run limit is read before loadDRMState; the days-mode settings are read after it.
			if (_drmMode == DRM_MAX_RUN_MODE)
			{
				System.out.println("OPP DRM Running in DRM_MAX_RUN_MODE.");
				
				// pull max run count from JAD
				jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-MAX-RUN-MODE-LIMIT");
				
				if (jadProp != null)
				{
					_maxRunModeLimit = Integer.parseInt(jadProp);
				}
			
			}
	
		jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-TIME");
		
		if (jadProp != null)
		{
			// OPP-DRM-TIME is in milliseconds, because run passes it straight to Thread.sleep.
			_demoRunPeriod = Integer.parseInt(jadProp);
		}
	
		
		jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-INTRO-TEXT");
	
		if (jadProp != null)
		{
			_oppWelcomeText = jadProp;
		}
		
		jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-INTERRUPT-TEXT");
		
		if (jadProp != null)
		{
			_oppNagText = jadProp;
		}
	
		
		int tempInit = 0; // for bools from JAD
		
		jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-AD-SUPPORT");
				
		if (jadProp != null)
		{
			tempInit = Integer.parseInt(jadProp);
			// 0 disables ads and any other integer enables them.
			if (tempInit == 0)
			{
				_supportAds = false;
			}
			else
			{
				_supportAds = true;
			}
		}
		
        jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-AD-TEXT");
        
		if (jadProp != null)
		{
			_oppAd1Text = jadProp;
		}
		
        jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-PURCHASE-TEXT");
        
		if (jadProp != null)
		{
			_oppPurchaseText = jadProp;
		}
		
        jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-EXPIRED-TEXT");
        
		if (jadProp != null)
		{
			_oppDemoExpiredText = jadProp;
		}
		
		// For OFF DECK
		jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-PURCHASE-MODE");
		
		if (jadProp != null)
		{
			_drmPurchaseMode = Integer.parseInt(jadProp);
		}
		
		// For pre-populated User MIN
		jadProp = ((MIDlet)_myMidlet).getAppProperty("User-MIN");
		
		if (jadProp != null) {
			_jadMIN = jadProp;
		}
		
		
		/** LOAD/Check DRM State Here **/
        loadDRMState(); // loads the state from the recordstore
        
        // This must come after loadDRMState, because both branches depend on the persisted start
        // date and expired flag.
        if (_drmMode == DRM_MAX_DAYS_MODE)
        {
        	System.out.println("OPP DRM Running in DRM_MAX_DAYS_MODE.");
        	
        	// pull the # days to run from JAD
			jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-MAX-DAYS-MODE-LIMIT");
			
			if (jadProp != null)
			{
				_maxDaysModeLimit = Integer.parseInt(jadProp);
			}
			
        	// pull the period after which we nag once
			jadProp = ((MIDlet)_myMidlet).getAppProperty("OPP-DRM-MAX-DAYS-MODE-NAG-TIME");
			
			if (jadProp != null)
			{
				// Milliseconds; in days mode this replaces _demoRunPeriod when the thread runs.
				_maxDaysModeSingleNagTime = Integer.parseInt(jadProp);
			}
			
			System.out.println("OPP DRM One Time Nag = " + _maxDaysModeSingleNagTime);
			
        	//first run where start date = -1, means this is a NEW install, so set it
			if (_drmStartDate == -1)
			{
				_drmStartDate = System.currentTimeMillis();
				saveDRMState(); // save the start date
			}
			else if (System.currentTimeMillis() > (_drmStartDate + (_maxDaysModeLimit * 86400000L)))
			{ // check if the expired state
				drmState = OPP_DRM_DEMORUN_EXPIRED;
				_isExpired = true;  // else set it
				saveDRMState();  // and save it
			}
        }
        
        System.out.println("IsExpired: " + _isExpired);
        
        System.out.println("DRM Count: " + _demoRunCount);
        
        updateSoftKeys();
	} // END initialize
	
	public void resetDisplay() 
	{
		_display.setCurrent(this);
		this.setCommandListener(this); // gotta do this (reqd for softkeys)
	}
	
	public void startThread() 
	{
		while (_running) 
		{
			killThread();
		}
		
		_thread = new Thread(this);
		_thread.start();
	}
	
	public void killThread() 
	{
		 // This only clears the flag. The thread exits at its next loop check, which can come
		 // after a pending sleep finishes.
		 _alive = false;
		 Thread.yield();
	}
	
	public void run()
	{
		_running = true;
		_oneTimeNagDone = false;
		while(_alive)
		{
			try {
				// A 66 ms gap gives about 15 frames per second (1000 / 15 ≈ 66.7).
				if (System.currentTimeMillis() - _lastFrameTime > 66)
				{
					repaint();
					serviceRepaints();
					_lastFrameTime = System.currentTimeMillis();
				}
				
				// check for keyPress
				if (_keyPressed != -999)
				{
					try {
						processKeyPress(_keyPressed);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					_keyPressed = -999;
				}
				
				try {
					Thread.sleep(10);

					// This state is entered from outside through setState.
					if (drmState == OPP_DRM_DEMORUN_PERIOD)  // this state means we're trying to sneak an AD/NAG while the app has focus
					{
						// In days mode the nag fires once per thread run. The second pass through
						// here ends the loop, and _oneTimeNagDone is reset each time run starts.
						if (_drmMode == DRM_MAX_DAYS_MODE)
						{
							if (_oneTimeNagDone)
							{
								_alive = false;  // aka killThread();
								continue;
							}
							
							// The days-mode nag time replaces the demo period used by the sleep
							// below.
							_demoRunPeriod = _maxDaysModeSingleNagTime;
							_oneTimeNagDone = true; // max days mode nags only once
						}
						
						// The loop blocks for the whole period (in milliseconds). Repaints and
						// queued key presses wait until it ends.
						Thread.sleep(_demoRunPeriod);
						
						//we've sleep, so put up DRM
						if(_supportAds)
						{
							// _nagMode starts false, so with ads enabled the first interruption is
							// the ad and later ones alternate ad and nag.
							drmState = (_nagMode)? OPP_DRM_NAG : OPP_DRM_AD1;
							_nagMode = !_nagMode; // so we can sneakily alternate
						}
						else
						{
							drmState = OPP_DRM_NAG;
						}
						
						// test for MAX RUN mode
						if (_drmMode == DRM_MAX_RUN_MODE)
						{
							System.out.println("OPP DRM Running in DRM_MAX_RUN_MODE.");
							// With the default limit of 5, the first four interruptions raise the
							// count from 0 to 4 and the fifth one expires the demo. The count
							// moves once per interruption, and each change is persisted right
							// away.
							if (_demoRunCount >= (_maxRunModeLimit - 1))
							{
								drmState = OPP_DRM_DEMORUN_EXPIRED;
								
								_isExpired = true;
							}
							else
							{
								_demoRunCount++;   // need to inc this
							}
							saveDRMState();  //gotta save
						}
						
						// The application's current screen is captured before the canvas takes
						// over, so Start/Resume can put it back afterwards.
						_display = Display.getDisplay(_myMidlet);
						_myAppDisplayable = _display.getCurrent();
						_myMidlet.pauseApp();
						resetDisplay();
						updateSoftKeys();  // regrab soft keys so the labels are correct
					}
					
				} catch (InterruptedException e) {
					// ignored
				}
		
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		System.out.println("OPPDRM - Main thread exiting.");
		_running = false;
	}
	
	/*** Rendering/Display Functionality ***/
	public void paint(Graphics g)
	{
		int yPos = 0;  // starting y-axis value
		
		String _currentMessage = null; // holds the message for the current DRM state
		
		g.setColor(255, 255, 255);
		g.fillRect(0, yPos, getWidth(), getHeight());
		
		switch (drmState)
		{
			//state is the logo
			case OPP_DRM_LOGO:
				
				//move the logo up a step per painted frame
				
				_currentMessage = null;  // don't set a message here
				
		        g.setColor(255,255,255); // erasure color
		                
		        g.fillRect(0, _logoCtr, this.getWidth(), _oppLogo.getHeight());  //erasure
		        
				_logoCtr -= 5;
				
				//we are still animating
				if (_logoCtr > 2)
				{
                    renderDRMLogoScreen (g, _logoCtr);  // draws the OPP Logo
				}
				//we're at top of the screen
				else  // check app expired here
				{
					if (_isExpired) {
						drmState = OPP_DRM_DEMORUN_EXPIRED;
					} else { // not expired yet
						drmState = OPP_DRM_WELCOME;
					}
					updateSoftKeys();  // set soft keys when we change state
				}
				break;
	
			// state is welcome
			case OPP_DRM_WELCOME:
				
				_currentMessage = _oppWelcomeText;
				break;
			
			//render the NAG
			case OPP_DRM_NAG:
				
				_currentMessage = _oppNagText;
				break;
			
			//render Advertisement
			case OPP_DRM_AD1:
				
				renderDRMAdScreen(g);  // draws the AD and its text
				break;
				
			//render the purchase screen
			case OPP_DRM_PURCHASE:
				
				_currentMessage = _oppPurchaseText;
	
				break;
				
			//render the OFFDECK user MIN entry
			case OPP_DRM_USERMINENTRY:
				
				_currentMessage = null; // the entry screen draws its own text
				renderDRMUserMinEntry (g);
	
				break;
				
			//render the runs expired screen
			case OPP_DRM_DEMORUN_EXPIRED:
				
				_currentMessage = _oppDemoExpiredText;

				break;
				
			default: //default is state = nada
				break;
		}
		
		yPos += TOP_MARGIN;
		
		// draw the OPP Logo at top of screen for all messages
		
		if (_oppLogo != null && drmState != OPP_DRM_LOGO)  // don't display this during the logo animation, it's already being drawn because it ascends the screen
		{
			g.drawImage(_oppLogo, this.getWidth() >> 1, yPos, (Graphics.HCENTER | Graphics.TOP));
		}
		
		yPos += _oppLogo.getHeight();
		
		if (_currentMessage != null)  // only draw text if the currentMessage isn't NULL
		{
			OPPDRMString tempString = new OPPDRMString(_currentMessage, _myFont, this);
			
			tempString.draw(g, SIDE_MARGIN, yPos, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	private void renderDRMAdScreen(Graphics g)
	{
		int yPos = _oppLogo.getHeight() + TOP_MARGIN + 10;  // logo already draws at top of screen
		Image tempAd = null;
		
		try {
			tempAd = Image.createImage("/oppdrm_ad1.png");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		if (tempAd != null)
		{
			g.drawImage(tempAd, this.getWidth() >> 1, yPos, (Graphics.HCENTER | Graphics.TOP));
		}
		
		yPos += tempAd.getHeight();

		OPPDRMString tempString = new OPPDRMString(_oppAd1Text, _myFont, this);
		
		tempString.draw(g, SIDE_MARGIN, yPos, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderDRMLogoScreen(Graphics g, int logoLocation)
	{
		if (_oppLogo != null)
		{
			g.drawImage(_oppLogo, this.getWidth() >> 1, logoLocation, (Graphics.HCENTER | Graphics.TOP));
		}
		
		try {
			if (logoLocation == this.getHeight() >> 1) // pause when the logo is at mid-screen
			{
				Thread.sleep(1000);
			}
		}
		catch (Exception e){}
	}
	
	private int renderDRMUserMinEntry(Graphics g)
	{
		int localY = _oppLogo.getHeight() + TOP_MARGIN + 10;  // the logo will draw above us
		
		OPPDRMString tempString = new OPPDRMString("Please enter your phone number:", _myFont, this);
		
		localY += tempString.draw(g, SIDE_MARGIN, localY, Graphics.TOP | Graphics.HCENTER) - 15;
		
		if (inputMIN != null) {
			// Offsetting five "A" widths left of centre centres the 10-character field when glyphs
			// are about that wide.
			localY += inputMIN.draw(g, (this.getWidth() >> 1) - _myFont.stringWidth("A") * 5, localY);
		} else { // init the new text input object
			// On the first paint the input is only created; it is drawn from the next frame on.
			inputMIN = new OPPDRMTextInput("", _myFont, 10, this);
		}
		
		// only offer Submit once a full 10 digit number is entered
		if (inputMIN.getLength() == 10)
		{
			updateSoftKeys();
		}
		else
		{
			this.removeCommand(submitCmd);
		}
		
		return (localY);
	}
	
    // CommandListener stuffs
	public void commandAction(Command cmd, Displayable displayable)
    {
    	// Every OK-typed command (Start, Buy, Resume, Submit) becomes LSK and every other type
    	// becomes RSK. processKeyPress sees only these two codes, so the command type, not the
    	// label, picks the action.
    	if (cmd.getCommandType() == Command.OK)
    	{
    		_keyPressed = LSK;
    	}
    	else // exit
    	{
    		_keyPressed = RSK;
    	}
    }
 
	
    public void keyPressed(int keyCode)
    {
    	// On every other screen, raw keys are dropped and only commands drive the state.
    	if (drmState == OPP_DRM_USERMINENTRY) {  // raw keys are only used on the MIN entry screen
            _keyPressed = keyCode;
    	}
    }

    public void keyReleased(int keyCode)
    {
    	return;
    }
    
    public void processKeyPress(int inputKeyCode)
    {
    	switch (drmState)
    	{
    		case OPP_DRM_WELCOME:
    			
    			//LSK
    			if (inputKeyCode == LSK)
    			{
    				// On the first Start no screen has been captured yet, so what shows depends on
    				// startClientApp alone.
    				_myMidlet.startClientApp();
    				if (_myAppDisplayable != null)
    				{
    					_display.setCurrent(_myAppDisplayable);
    				}
    			}
    			else if (inputKeyCode == RSK)
    			{
    				// exit the MIDlet
    				_myMidlet.destroyApp(true);
    			}
    			break;
    			
    		case OPP_DRM_NAG:
    			
    			// LSK
    			if (inputKeyCode == LSK)
    			{
    				_myMidlet.startClientApp();
    				if (_myAppDisplayable != null)
    				{
    					_display.setCurrent(_myAppDisplayable);
    				}
    			}
    			// RSK
    			else if (inputKeyCode == RSK)
    			{
    				// do purchase here
    				doDRMPurchase();  // this handles the DRM_PURCHASE state
    			}
    			break;
    			
    		case OPP_DRM_AD1:
    			
    			// just check for LSK and resume
    			if (inputKeyCode == LSK)
    			{
    				_myMidlet.startClientApp();
    			}
    			break;
    			
    		case OPP_DRM_PURCHASE:
    			
    			// point of no return here.  only recourse is to exit
    			if (inputKeyCode == RSK)
    			{
    				_myMidlet.destroyApp(true);
    			}
    			
    			break;
    			
    		case OPP_DRM_DEMORUN_EXPIRED:
    			
    			if (inputKeyCode == LSK)
    			{
    				System.out.println("Selected to purchase!");
    				doDRMPurchase();
    			}
    			else if (inputKeyCode == RSK)
    			{
    				// exit the MIDlet
    				_myMidlet.destroyApp(true);
    			}
    			break;
    			
    		case OPP_DRM_USERMINENTRY:  // user MIN entry
    			
    			// Every key, including LSK, goes to the input before the submit check.
    			inputMIN.keyPressed(inputKeyCode);
    			if (inputKeyCode == LSK)
    			{
    				// submit the entered MIN with the DLAPI style purchase
    				executePurchase_DLAPIStyle(inputMIN.getValue());
    			}
    	}
    }
    
    private void updateSoftKeys()
    {
    	clearCmds();
    	
    	switch(drmState)
    	{
    		case OPP_DRM_WELCOME:
    			this.addCommand(startCmd);
    			this.addCommand(exitCmd);
    			break;
    		
    		case OPP_DRM_NAG:
    			this.addCommand(resumeCmd);
    			this.addCommand(purchaseCmd);
    			break;
    			
    		case OPP_DRM_AD1:
    			this.addCommand(resumeCmd);
    			break;
    			
    		case OPP_DRM_PURCHASE:
    			this.addCommand(exitCmd);
    			break;
    			
    		case OPP_DRM_DEMORUN_EXPIRED:
    			this.addCommand(buyCmd);
    			this.addCommand(exitCmd);
    			break;
    			
    		case OPP_DRM_USERMINENTRY:
    			this.addCommand(submitCmd);
    			break;
    	}
    }
    
    private void clearCmds()
    {
    	// remove every soft key command
    	try {
			this.removeCommand(startCmd);
			Thread.yield();  //  so people can breathe
			this.removeCommand(exitCmd);
			Thread.yield();  //  so people can breathe
			this.removeCommand(resumeCmd);
			Thread.yield();  //  so people can breathe
			this.removeCommand(purchaseCmd);
			Thread.yield();  //  so people can breathe
			this.removeCommand(submitCmd);
			Thread.yield();  //  so people can breathe
			this.removeCommand(buyCmd);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void doDRMPurchase()
    {  	
    	// Mode 102 uses the WAP link. Any other mode tries MO first, then DLAPI with the JAD MIN,
    	// and asks the user for a MIN if the JAD has none.
    	if (_drmPurchaseMode == 102)
		{
	    	executePurchase_WAPStyle();
		}
		else
		{
			boolean status = executePurchase_MOStyle();
			
			//If MO Purchase fails, perform DLAPI style purchase
			if (status == false)
			{
				
				if (_jadMIN != null)
				{
					executePurchase_DLAPIStyle(_jadMIN);
				}
				else
				{
					// if no JAD min, ask the user for it
					drmState = OPP_DRM_USERMINENTRY;
					// Commands are cleared rather than set. renderDRMUserMinEntry adds Submit once
					// 10 digits are typed.
					clearCmds();
				}
			}
			else
			{
				drmState = OPP_DRM_PURCHASE;  // this a complete and ok now to set to purchase state
				updateSoftKeys();
			}
		}
	} // END doDRMPurchase
	
//---------------------------------------
	
	private boolean executePurchase_MOStyle()
	{
		//MO CODE 
		String offDeckTxtAddy = "sms://55555";
		String offDeckTxtBody = ((MIDlet)_myMidlet).getAppProperty("OPP-OffDeck-Request");
		
   	 	boolean status = false;
   	 	
   	 	MessageConnection rConn = null;
   	 	
		try
		{
   	 		rConn = (MessageConnection)Connector.open(offDeckTxtAddy); 
            if (rConn != null) {
                TextMessage rMsg = (TextMessage)rConn.newMessage(MessageConnection.TEXT_MESSAGE);
                
                rMsg.setPayloadText(offDeckTxtBody);
                rConn.send(rMsg);
                status = true;
            }
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			status = false;
		}
		 finally
			{
				if(rConn != null)
				{
					try 
					{
						rConn.close();
					}
					catch(Throwable th)
					{
						status = false;
					}
				}
			}
		return status;
	}
	
	private void executePurchase_DLAPIStyle(String userMIN)
	{
		String deepLink1 = ((MIDlet)_myMidlet).getAppProperty("OPP-OffDeck-DLAPI-1");
		String deepLink2 = ((MIDlet)_myMidlet).getAppProperty("OPP-OffDeck-DLAPI-2");

		String deepURL = (deepLink1 + userMIN + deepLink2);
		
		try
		{
			System.out.println("Sending DLAPI : " + deepURL);
			
			_connection = (HttpConnection)Connector.open(deepURL);
			
			// The screen moves to the purchase state as soon as the connection opens, before the
			// response code is read.
			drmState = OPP_DRM_PURCHASE;  // this a complete and ok now to set to purchase state
			updateSoftKeys(); // need to update SKs
			
			if(_connection != null)
	        {
				iStream = _connection.openDataInputStream();
				
				_respCode = _connection.getResponseCode();
			}
			
			if(_connection != null)
			{
				_connection.close();
			}
			
			_connection = null;
		} 
		catch(SecurityException e)
		{
			// not allowed to open the connection
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	    finally
		{
	    	try
			{
				if(_connection != null)
				{
					_connection.close();
				}
				
				_connection = null;
				
				if(iStream != null)
				{
					iStream.close();
				}
				iStream = null;
			}
			catch(Exception e)
			{
				_connection = null;
				iStream = null;
			}
		}
	}
	public void executePurchase_WAPStyle()
	{
		String wapPurchaseLink = ((MIDlet)_myMidlet).getAppProperty("Wap-Purchase-Link");

		if (wapPurchaseLink != null)
		{
			try {
				((MIDlet)_myMidlet).platformRequest(wapPurchaseLink);
			} catch (Throwable t){}
		}
	
		// The MIDlet is destroyed whether or not a link was set or the platform request succeeded.
		_myMidlet.destroyApp(true);
	}
	
	/*** State Changers ***/
	 public void setState(int nextState)
	 {
		 drmState = nextState;
	 }

	
	
	/*** Persistancy Functionality ***/
	// save DRM state to recordstore
    private void saveDRMState() {
        RecordStore rs = null;      
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;
        RecordEnumeration en = null;
        try {
            System.out.println("OPPDRMCanvas: Saving DRM State.");
            rs = RecordStore.openRecordStore(RECORDSTORE_NAME, true); 
            if (rs != null) {
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);

                // Record layout is boolean, byte, long (10 bytes). loadDRMState reads these fields
                // back in the same order, so any change must be made in both places.
                dos.writeBoolean(_isExpired);
                dos.writeByte(_demoRunCount);
                dos.writeLong(_drmStartDate);
                // The first save adds the record and later saves overwrite the first enumerated
                // one, so the store keeps a single state record.
                if (rs.getNumRecords() <= 0) {
                    rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
                } else {
                    int id = 0;
                    en = rs.enumerateRecords(null, null, false);
                    // overwrite the first record
                    id = en.nextRecordId();
                    rs.setRecord(id, bos.toByteArray(), 0, bos.toByteArray().length);
                    if (en != null) {
                            en.destroy();
                    }
                    en = null;
                }
                
                if (bos != null) { bos.close(); }
                bos = null;
                if (dos != null) { dos.close(); }
                dos = null;
                rs.closeRecordStore();
                rs = null;
            }
        } catch (Exception e) {
        	e.printStackTrace();
		}
		finally {
			try {
				if (en != null) {
					//Bad api design encourages this modality......null check 'em all
					en.destroy();
				}
			}
			catch (Exception e) {}
			finally {
				en = null;
			}
			try { if (dos != null) { dos.close(); } } catch( Exception ex ) {} finally { dos = null; }
			try { if (bos != null) { bos.close(); } } catch( Exception ex ) {} finally { bos = null; }
			try { if (rs != null) { rs.closeRecordStore(); } } catch( Exception ex ) { ex.printStackTrace(); } finally { rs = null; }
		}
    }
    
    //THIS IS CALLED ONCE AT START
    private void loadDRMState() {
    	RecordStore rs = null;
        DataInputStream dis = null;
        ByteArrayInputStream bis = null;
        RecordEnumeration en = null;
        try {
            // If the store does not exist, opening with false throws. The catch below then leaves
            // the defaults in place: not expired, count 0, start date -1.
            rs = RecordStore.openRecordStore(RECORDSTORE_NAME, false); 
            if (rs != null)
			{
                byte[] tmpByte = null;
                
                en = rs.enumerateRecords(null, null, false);
 
                if (en != null) tmpByte = en.nextRecord();
                
                // A missing or empty first record also leaves the defaults untouched.
                if (tmpByte != null && tmpByte.length > 0) {
                    bis = new ByteArrayInputStream(tmpByte);
                    dis = new DataInputStream(bis);
        			
        			_isExpired = dis.readBoolean();
        			_demoRunCount = dis.readByte();
        			_drmStartDate = dis.readLong();
                }
                if (en != null) { en.destroy(); }
                en = null;
        		if (dis != null) { dis.close(); }
        		dis = null;
        		if (bis != null) { bis.close(); }
        		bis = null;
        		rs.closeRecordStore();
        		rs = null;
            }
			else {
				System.out.println("OPPDRMCanvas: RecordStore does not exist, it's our 1st time");
			}	
		}
		catch (Exception ex) {
			System.out.println("OPPDRMCanvas: Exception while loading data from recordstore: " + ex.getMessage());
		}
		finally {
			try { if (en != null) { en.destroy(); } } catch( Exception ex ) {} finally { en = null; }
    		try { if (dis != null) { dis.close(); } } catch( Exception ex ) {} finally { dis = null; }
    		try { if (bis != null) { bis.close(); } } catch( Exception ex ) {} finally { bis = null; }
    		try { if (rs != null) { rs.closeRecordStore(); } } catch( Exception ex ) {} finally { rs = null; }
		}
	}
} // END oppdrmcanvas
