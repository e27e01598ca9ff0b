/*
 * Applet that shows a progress screen, runs the loader on a background thread, then swaps the
 * progress widgets for the loaded module's component. start reads the page parameters, installs
 * LocalSecurityManager and starts a Runner, which makes up to three Loader attempts and on success
 * hands a new module instance to runRootClass. It also acts as the LoaderStub, so progress, status
 * and log calls from Loader and the module land here, and the timestamped log is posted after
 * failures or a reload press.
 */
package loader3;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoaderApplet extends Applet implements AppletStub, LoaderStub, ActionListener {
	private static final long serialVersionUID = 1L;
	
	AdvfnModule module;
	/**
	 * Volatile because runRootClass sets it on the Runner thread while paint and layout read it on
	 * the AWT thread.
	 */
	volatile Component moduleComponent;
	private Thread thread;
	String rootClass;
	/**
	 * Last status message since the most recent info or debug call, which both clear it; reports
	 * copy it before logging.
	 */
	private String status;
	private ProgressBar progressBar;
	private ProgressLabel progressLabel;	
	private ProgressLabel progressInfo;	
	private Button reloadButton;
	private Runner runner;

	String DEFAULT_ADVFN_URL = "https://www.loader-host.example/";	
	String DEFAULT_STORAGEPATH = "www.loader-host.example";	

	String advfnURL;
	String storagePath;

	BufferedImage offscreenImage;
	PrintJob printJob;
	boolean clearAll;
	long manifestCRC;
	/**
	 * Once set, a later successful Runner attempt also sends the log.
	 */
	boolean pressedButton = false;	
	long lastButtonPress;

	/**
	 * Every debug line with a timestamp; it is never cleared, so each sent log holds everything
	 * since the applet started.
	 */
	StringBuffer logBuffer = new StringBuffer();
		
	/**
	 * A missing manifestcrc makes parseLong throw NumberFormatException, so it becomes 0, as does
	 * a non-numeric one; clearAll is true when the clearAll parameter is present with any value.
	 */
	public void start() {		
		thread = Thread.currentThread();
		rootClass = getParameter("root");
		clearAll = getParameter("clearAll") != null;
		try{
			manifestCRC = Long.parseLong(getParameter("manifestcrc"));
		} catch(NumberFormatException x) {
			manifestCRC = 0;
		} 
		
		storagePath = getParameter("storagepath");
		if(storagePath == null) {
			storagePath = DEFAULT_STORAGEPATH;
		}
		
		advfnURL = getParameter("advfn_url");
		if(advfnURL == null) {
			advfnURL = DEFAULT_ADVFN_URL;
		}
				
		System.out.println("");
		debugLine();
		debug("advfnURL: " + advfnURL);
		debug("storagePath: " + storagePath); 
		debug("documentBase: " + getDocumentBase()); 
		debugLine();
		debug("os.name: " + System.getProperty("os.name"));
		debug("os.version: " + System.getProperty("os.version"));
		debug("os.arch: " + System.getProperty("os.arch"));
		debug("java.vendor: " + System.getProperty("java.vendor"));
		debug("java.version: " + System.getProperty("java.version"));
		debugLine();
				
		// Installed before Runner starts, so the file and network work of Loader runs under it.
		System.setSecurityManager(new LocalSecurityManager());
		setBackground(Color.white);
		initialiseBar();
		repaint();
		
		runner = new Runner(this);
		runner.start();
	}
	
	private void sendLog() {
		new LogSender(this, advfnURL, logBuffer.toString()).send();		
	}
		
	/**
	 * Halts the Runner and its lock, then stops the module; each reference is cleared so a
	 * repeated call skips them.
	 */
	public void stop() {
		Thread.currentThread().interrupt();
		if(runner != null) {
			runner.halt();
			runner = null;
		}
		if(module != null)  {
			module.stop();
			module = null;
		}
	}

	/**
	 * status is copied first because the debug calls below reset it; only the exception's trace
	 * and its direct cause are printed.
	 */
	private void debugException(Exception e) {
		String appStatus = status;
	    debug("Exception: " + e.toString());
	    if(appStatus != null) {
	    	debug("STATUS: " + appStatus);
	    }
		
        StackTraceElement[] st = e.getStackTrace();
        for(int i=0;i<st.length;i++) {
        	StackTraceElement ste = st[i];
        	if(ste.getFileName() == null) {
        		debug("      at " + ste.getClassName() + "." + ste.getMethodName() + " (Unknown Source)");
        	} else {
        		debug("      at " + ste.getClassName() + "." + ste.getMethodName() + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
        	}
        }
        
        Throwable cause = e.getCause();
        if(cause != null) {
        	debug("Caused by: " + cause.toString());
        	st = cause.getStackTrace();
            for(int i=0;i<st.length;i++) {
            	StackTraceElement ste = st[i];
            	if(ste.getFileName() == null) {
            		debug("      at " + ste.getClassName() + "." + ste.getMethodName() + " (Unknown Source)");
            	} else {            	
            		debug("      at " + ste.getClassName() + "." + ste.getMethodName() + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
            	}
            }        	
        }
	}
		
	public void info(String val) {
		status = null;
		setLabel(val);
		debug(val);
	}

	/**
	 * Only stored; it reaches the log only if an exception or reload press comes before the next
	 * info or debug.
	 */
	public void status(String val) {
		status = val;
	}
	
	public void debug(String val) {
		status = null;
		Date dt = new Date( );
		// Month-day, then time with milliseconds; no year.
		SimpleDateFormat ft = new SimpleDateFormat("MM'-'dd'T'HH':'mm':'ss.SSS");
		logBuffer.append(ft.format(dt) + ": " + val +" \n");
		System.out.println(val);
	}
	
	/**
	 * Calls paint directly instead of the default update, which clears the background first.
	 */
	public void update(Graphics g) {
		paint(g);
	}
	    
	/**
	 * The module must implement AdvfnModule and extend Component; the stub is set only when it is
	 * also an Applet. Order is setLoader, init, add, start, then sizing to the full applet. A
	 * ClassCastException anywhere in the block returns as a failed cast; other exceptions are
	 * logged and ignored.
	 */
	public void runRootClass(AdvfnModule module) {
		/*
		 * Get applet into a state where the component is ready to be added, 
		 * then add it.
		 */
		removeAll();

		this.module = module;
		try {
			((Applet)module).setStub(this);
		} catch(ClassCastException x) {			
			// doesnt matter, the class loaded isnt a normal applet
			// use a custom stub instead
		}
		
		try {
			moduleComponent = (Component)module;
			module.setLoader(this);
			module.init();
			add(moduleComponent);
			module.start();
			
			myLayout();
			moduleComponent.doLayout();
			moduleComponent.repaint();			
		} catch(ClassCastException x) {
			debug("Failed to cast root class to Component");
			x.printStackTrace();
			return;
		} catch(Exception x) {
			debug("Exception: " + x);
			x.printStackTrace();			
		}
	}
	
	/**
	 * Reports on the thread that called start.
	 */
	public boolean isAlive() {
		return thread.isAlive();
	}
	
	public void initialiseBar() {
		setLayout(null);
		doLayout();

		progressLabel = new ProgressLabel();
		progressLabel.setLabel("Market Streamer - Initialising...");
		add(progressLabel);
		
	    // The maximum of 100 holds until Loader calls setMax.
	    progressBar = new ProgressBar(Color.red, new Color(255, 199, 199), 100);
		add(progressBar);

		progressInfo = new ProgressLabel();
		progressInfo.setLabel("In case of error/issue, please contact support on +00 000 000 0000 or support@support-desk.example");
		add(progressInfo);

		reloadButton = new Button();
		reloadButton.setLabel("Not working? Click to reload");
		reloadButton.addActionListener(this);
		add(reloadButton);
		
		myLayout();
	}
	
	public void paint(Graphics g2) {
		if(moduleComponent != null) {
			moduleComponent.paint(g2);
		} else {
			super.paint(g2);
		}
	}
	
    public void setBounds(int x, int y, int width, int height) { 
        super.setBounds(x,y,width,height);
        myLayout();
    }

	public void setMax(int val) {
		progressBar.setMaxValue(val);		
	}
	
	public void setBar(int val) {
		progressBar.setValue(val);		
	}

	public void setLabel(String val) {
		progressLabel.setLabel("Market Streamer - " + val);
	}

	/**
	 * With a module present it fills the applet; otherwise the three text rows are centred at most
	 * 600 wide and the button at most 250. For width 800 the rows start at x 100 and the button at
	 * x 275; for width 400 the rows start at 0 and the button at 75.
	 */
	private void myLayout() {
        Dimension d = getSize();
        if(moduleComponent != null) {
			moduleComponent.setBounds(0,0,d.width,d.height);
        } else {
			// Null until initialiseBar has run, for example when setBounds comes first.
			if(progressInfo != null) {
				int left = d.width > 600 ? 600 : d.width;
				int pos = (d.width - left) / 2;
				
				progressLabel.setBounds(pos,10,left,20);
				progressBar.setBounds(pos,40,left,10);
				progressInfo.setBounds(pos,125,left,20);

				left = d.width > 250 ? 250 : d.width;
				pos = (d.width - left) / 2;
				reloadButton.setBounds(pos,75,left,35);
			}
        }
     }

	public void appletResize(int width, int height) {
		repaint();
	}

	/**
	 * Needs runRootClass to have set module first.
	 */
	public String outsideCall(String call, String value) {		
		return module.outsideCall(call, value);
	}
	
	/*
	 * Print support offered to the loaded module through LoaderStub.
	 */
	public Graphics getPrintGraphicsObject() {
		// Uses the first open frame as dialog owner; returns null when no job is given, otherwise
		// keeps the job for printApplet.
		printJob = Toolkit.getDefaultToolkit().getPrintJob(Frame.getFrames()[0], "App print", null);
		if(printJob == null) {
			return null;
		}
		
		return printJob.getGraphics();
	}

	/**
	 * Must follow a non-null getPrintGraphicsObject, since it ends the stored job.
	 */
	public void printApplet(Graphics realPrintGraphicsObject) {
		realPrintGraphicsObject.dispose();
		printJob.end();
		printJob = null;		
	}

	  private void debugLine() {
		  debug("--------------------------------------------"); 
	  }

		/**
		 * Presses within 1000 ms of the last accepted one are ignored, though pressedButton is set
		 * first; an accepted press halts the current Runner, sends the log and starts a new Runner
		 * with clearAll set, so every local file is deleted and downloaded again.
		 */
		public void actionPerformed(ActionEvent e) {
			pressedButton = true;
			
			long now = System.currentTimeMillis();
			if(now - lastButtonPress < 1000) {
				debug("User pressed the reload button too quickly.");
				return; // ignore presses less than a second apart
			}
			if(runner != null) {
				runner.halt();
			}

			String appStatus  = status;
		    debugLine();
		    debug("<<<<<< User pressed the reload button >>>>>>");
		    debugLine();
		    
		    if(appStatus != null) {
		    	debug("STATUS: " + appStatus);
		    }
		    
		    lastButtonPress = now;
		    
			sendLog();
			
			clearAll = true; // clear all files
			runner = new Runner(this);
			runner.start();
		}

/**
 * Inner class, so each attempt reads the applet's current clearAll, manifestCRC, storagePath and
 * rootClass.
 */
class Runner extends Thread {
	LoaderApplet applet;
	private Loader loader;
	
	Runner(LoaderApplet applet) {
		this.applet = applet;
	}
	
	/**
	 * Releases the loader's lock before stopping the thread, so a thread halted mid-download
	 * leaves no lock held.
	 */
	public void halt() {
		if(loader != null) {
			loader.stop();
			loader = null;
		}
		
		stop();
	}
	
	public void run() {
		boolean doneLog = false;
		
		// Each failure stops the loader and wipes the root directory so the next attempt downloads
		// everything; after three failures the loop ends with no module.
		for(int tries=0;tries<3;tries++) {
			try {
				loader = new Loader(applet, advfnURL, clearAll, manifestCRC, storagePath);
				
				SunLocalClassLoader cl = loader.run();
				Class<?> moduleClass = cl.loadClass(rootClass, true);
				debug("------------------------------");
				// Sent before the module starts when an earlier attempt failed or the reload
				// button was used.
				if(doneLog ||  pressedButton) {
					sendLog();
				}
				runRootClass((AdvfnModule)moduleClass.newInstance());
				break;
			} catch(Exception x) {
				info("Loader terminated unexpectedly - " + (tries+1) + " times");
				debugException(x);
				if(loader != null) {
					loader.stop();
					loader.clearAll();
				}								
				doneLog = true;
			}
		}
		
		// Any failure, even one followed by success, sends the log here.
		if(doneLog) {
			sendLog();
		}
		
	}
}
	
}
