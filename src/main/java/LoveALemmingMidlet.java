import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point.
 */
public class LoveALemmingMidlet 
	extends MIDlet
{
	/** Current game screen. */
	private LemmingScreen screen;
	
	/** The only user interface display available on our device. */
	public Display display;
	
	/** Has startApp set the screen yet? */
	private boolean shown;
	
	/** Is the applet paused right now? */
	public boolean paused;
	
	/**
	 * Game initialization.
	 */
	public LoveALemmingMidlet()
	{
		display = Display.getDisplay( this );
		
		// A missing or non-numeric Width or Height property leaves -1 here, and that value is
		// passed on unchanged.
		int width = -1;
		int height = -1;
		
		try {
			width = Integer.parseInt( getAppProperty( "Width" ) );
		} catch ( Exception e ) {			
		}
		
		try {
			height = Integer.parseInt( getAppProperty( "Height" ) );
		} catch ( Exception e ) {
		}
		
		this.screen = new LemmingScreen( this, width, height );
		
		// startApp shows the screen and starts it once the platform has constructed the MIDlet
		
		// we are not paused right now
		this.paused = false;
	}

    public final void startApp()
    	throws MIDletStateChangeException
    {
    	// GameScreen.showNotify also calls this. The screen is set and its thread started only
    	// once, and the flag makes a repeated resume do nothing.
    	if ( !this.shown ) {
    		this.shown = true;
    		this.display.setCurrent( screen );
    	}
    	this.screen.start();
    	if ( this.paused ) {
    		this.paused = false;
    		this.screen.onActiveChanged( false );
    	}
    }

    public final void pauseApp()
	{
    	if ( !this.paused ) {
    		this.paused = true;
    		this.screen.onActiveChanged( true );
    	}
    }
 
    public final void destroyApp( boolean unconditional )
    	throws MIDletStateChangeException
    {
    	// set the screen to stop its thread
    	this.screen.stop();
    	// This tells the platform the MIDlet has ended. exitApp depends on it to actually quit.
    	notifyDestroyed();
    }

    public final void exitApp()
    {
    	// The exception is ignored because destroyApp as written never throws it.
    	try {
			destroyApp( true );
		} catch ( MIDletStateChangeException ex ) {}    		
    }
}
