import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Represents the screen on which to draw.
 */
public abstract class GameScreen 
	extends GameCanvas 
	implements Runnable, CommandListener
{
	/** Key flags for the number keys 0 - 9. */
	private static final int[] keyMasks = { 
		64,		128,	256,	512,
		1024,	2048,	4096,	8192,
		16384,	32768
	};
	
	/**
	 * Bit layout: 1 is fire or soft key 1, 2 is soft key 2, 4 right, 8 left, 16 up, 32 down, and
	 * 64 to 32768 are keys 0 to 9.
	 */
	public int heldKeys;
	public int pressedKeys;
	private int previousKeys;
	/**
	 * Releases are collected here and applied in updateKeys. A press and release within one frame
	 * is therefore still seen as held for one update.
	 */
	private int releasedKeys;
	private int softKey1Code;
	private int softKey2Code;
	private boolean hasSoftKeys;
	private Image leftSoftImage;
	private Image rightSoftImage;
	public String leftSoftLabel;
	public String rightSoftLabel;
	public boolean numericKeysEnabled;
	public Font font;
	public Font smallFont;
	public int fontHeight;
	public int fontOffsetY;
	public int screenWidth;
	public int screenHeight;

	private Thread gameThread;
	public LoveALemmingMidlet midlet;
	
	private static Random random;
	
	public int currentState;
	public int nextState;
	
	public boolean paused;
	private Object lock;
	
	public SoundManager soundManager;
	
	public boolean softKeysVisible;		/* Should softkeys be visible?? This just visually hides them. */
		
	/**
	 * Initializes the game screen.
	 */
	public GameScreen( LoveALemmingMidlet midlet, int width, int height )
	{
		// false means key events still reach keyPressed and keyReleased instead of being
		// suppressed.
		super( false );
		setFullScreenMode( true );
		System.gc();

		// The generator is static and reseeded by each new screen. randomInt throws if it is
		// called before any screen exists.
		random = new Random();
		random.setSeed( System.currentTimeMillis() );
		
		this.gameThread = null;
		this.midlet = midlet;
		this.lock = new Object();
		
		// find out screen dimensions
		this.screenWidth = width > 0 ? width : getWidth();
		// A non-positive width or height, such as -1 from the MIDlet, falls back to the canvas
		// size.
		this.screenHeight = height > 0 ? height : getHeight();
		
		// get font and determine its vertical size
		this.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		this.smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		this.fontHeight = this.font.getHeight();
		this.fontOffsetY = 0;
		
		try {
			// A missing property makes parseInt(null) throw NumberFormatException, which leaves
			// the offset at 0.
			this.fontOffsetY = Integer.parseInt( this.midlet.getAppProperty( "FontOffsetY" ) );
		} catch ( NumberFormatException e ) {		
		}
			
		this.numericKeysEnabled = false;
		
		// get soft key id's
		this.hasSoftKeys = false;
		// MAX_VALUE marks a soft key that is not configured. setSoftKeyLabels checks for it.
		this.softKey1Code = Integer.MAX_VALUE;
		this.softKey2Code = Integer.MAX_VALUE;
		this.leftSoftImage = null;
		this.rightSoftImage = null;
		this.leftSoftLabel = null;
		this.rightSoftLabel = null;
		
		try {
			this.softKey1Code = Integer.parseInt( midlet.getAppProperty( "SoftKey1" ) );
		} catch (NumberFormatException e ) {}
		
		try {
			this.softKey2Code = Integer.parseInt( midlet.getAppProperty( "SoftKey2" ) );
		} catch (NumberFormatException e ) {}
		
		this.currentState = -1;
		this.nextState = -1;
		
		// get number of available audio players
		int audioPlayers = 0;
		
		try {
			audioPlayers = Integer.parseInt( midlet.getAppProperty( "AudioPlayers" ) );
		} catch ( NumberFormatException e ) {
		}
		
		// if invalid, use 1
		if ( audioPlayers <= 0 )
			audioPlayers = 1;
		
		this.soundManager = new SoundManager( audioPlayers );
	}
	
	// --- generic screen routines ---------------------------------------------------------------
	
	/**
	 * Starts the game.
	 */
	public final synchronized void start()
	{
		// A second start while a thread is running is ignored.
		if ( this.gameThread == null ) {
			this.gameThread = new Thread( this );
			this.gameThread.start();
		}
	}
	
	/**
	 * Stops the game
	 */
	public final synchronized void stop()
	{
		// The run loop ends after its current frame once it sees null. The thread is not
		// interrupted.
		this.gameThread = null;
	}
	
	/**
	 * When this screen is hidden.
	 */
	public final void hideNotify()
	{
		this.midlet.pauseApp();
	}
	
	/**
	 * When shown, clears any previous key data.
	 */
	public final void showNotify()
	{
		try {
			this.midlet.startApp();
		} catch ( MIDletStateChangeException ex ) 
		{			
		}
		
		// Held keys are dropped so a key down when the screen was hidden does not stay pressed.
		clearKeys();
	}
	
	/**
	 * Main game loop.
	 */
	public final void run()
	{
		Graphics g = getGraphics();
		long currentTime, startTime;
		int delta;
		
		// Set timer
		startTime = System.currentTimeMillis();
		delta = 0;
		
		// main game loop:
		while ( gameThread != null )
		{
			currentTime = System.currentTimeMillis();
			delta = ( int ) ( currentTime - startTime ) ;
			startTime = currentTime;
			
			// Delta is clamped to 125 ms, so a stall or a resume does not produce one huge step.
			if ( delta > 125 )
				delta = 125;
			
			if( !midlet.paused )
			{
				// Nothing updates before the first state has been loaded (-1).
				if ( this.currentState != -1 ) {
					// update key states
					updateKeys();
					
					// update music
					this.soundManager.update( delta );
					
					// update game
					updateState( delta );
				}
				
				// did the state change?
				if ( this.nextState != this.currentState ) {
					// unload current state only if this is not the first state in the app
					if ( this.currentState != -1 ) {
						// The old state is unloaded and memory collected before the next one
						// loads.
						unloadState( this.currentState );
						System.gc();
					}
					
					// load next state
					if ( this.nextState != -1 ) {
						try {
							// An IOException is ignored, and currentState still becomes nextState.
							loadState( this.nextState );
						} catch ( IOException ex ) {
						}
					} else {
						// A next state of -1 means quit.
						midlet.exitApp();
					}
					
					this.currentState = this.nextState;
				} else {
					// paused, drawing disabled or application paused?
					if ( !this.paused && midlet.display.getCurrent() == this && !midlet.paused ) {		
						// Drawing is skipped on frames that switch state.
						drawSoftKeys( g );
						
						flushGraphics();
					}
				}
			}
			
			Thread.yield();
			
			// limit the frame rate: each frame takes at least 40 ms
			while ( ( System.currentTimeMillis() - currentTime ) < 40 ) {
				Thread.yield();
			}
		}
	}
		
	// --- key stuff -----------------------------------------------------------------------------
	
	/**
	 * Sets the given key flags to true if they are pressed, false otherwise.
	 */
	private final synchronized void setKeyFlag( int flag, boolean on )
	{
		if ( on )
			this.heldKeys |= flag;
		else
			this.releasedKeys |= flag;
	}
	
	/**
	 * Handles key states.
	 * @param code The key code.
	 * @param on Is it pressed right now or not?
	 */
	private final void handleKey( int code, boolean on )
	{
		// set bit on the keys state.
		if ( code == softKey1Code ) {
			// A release is always recorded. A press counts only while a label is shown; otherwise
			// it falls through to the mappings below.
			if ( !on || this.leftSoftLabel != null ) {
				setKeyFlag( 1, on );
				return;
			}
		}
		
		if ( code == softKey2Code ) {
			if ( !on || this.rightSoftLabel != null ) {
				setKeyFlag( 2, on );
				return;
			}
		}
		
		// if input is allowed, input the value as a key pad number
		if ( this.numericKeysEnabled && ( code >= KEY_NUM0 && code <= KEY_NUM9 ) ) {
			// KEY_NUM0 to KEY_NUM9 map to indices 0 to 9.
			setKeyFlag( keyMasks[ code - KEY_NUM0 ], on );
			return;
		}
		
		switch ( getGameAction( code ) ) {		
			// handle direction keys
			case Canvas.UP:
				setKeyFlag( 16, on );
				break;
				
			case Canvas.LEFT:
				setKeyFlag( 8, on );
				break;
				
			case Canvas.RIGHT:
				setKeyFlag( 4, on );
				break;
				
			case Canvas.DOWN:
				setKeyFlag( 32, on );
				break;
						
			// the fire button shares its flag with soft key 1
			case Canvas.FIRE:
				setKeyFlag( 1, on );
				break;
		}
	}
	
	public final void keyPressed( int code )
	{
		handleKey( code, true );
	}
	
	public final void keyReleased( int code )
	{
		handleKey( code, false );
	}
	
	public final void keyRepeated( int code )
	{
		if ( hasRepeatEvents() )
			keyPressed( code );
	}
	
	/**
	 * Clears all key information.
	 */
	public final void clearKeys()
	{
		// Only held bits are cleared. Pending releases and previousKeys are kept.
		this.heldKeys = 0;
	}
	
	/**
	 * Updates key information. Must be called 
	 * before each update cycle.
	 */
	private final synchronized void updateKeys()
	{
		// These are bits newly down since the last update. With previous 0b0100 and held 0b0101,
		// pressed is 0b0001.
		this.pressedKeys = this.heldKeys & ~this.previousKeys;
		this.previousKeys = this.heldKeys;
		
		// Releases are applied after pressed is computed, so a quick tap is still reported as
		// pressed.
		this.heldKeys &= ~this.releasedKeys;
		this.releasedKeys = 0;
	}
	
	/**
	 * Queues loading the specified state.
	 */
	public final void setNextState( int state )
	{
		this.nextState = state;
		clearKeys();
	}
	
	/**
	 * Reads the first record of the record store named name + index and passes it to readState.
	 * @return True if the record was read successfully.
	 */
	public final boolean loadRecord( String name, int index )
	{		
		boolean error = false;
		RecordStore rs = null;
		DataInputStream is = null;
		ByteArrayInputStream bais = null;
		byte[] data;
		
		// The store is created if it is missing. An empty store makes getRecord(1) throw, and the
		// method returns false.
		try {
			// open record store
			rs = RecordStore.openRecordStore( name + index, true );
														
			// read the first record
			data = rs.getRecord( 1 );
			bais = new ByteArrayInputStream( data );
			is = new DataInputStream( bais );
			readState( is, index );
		} catch ( Exception e ) {
			error = true;
		} finally {
			// close streams
			try {
				if ( is != null ) is.close();
				if ( bais != null ) bais.close();
				if ( rs != null ) rs.closeRecordStore();			
			} catch ( Exception e ) {
			}
		}	

		if ( !error ) 
			return true;
		
		return false;
	}
	
	/**
	 * Replaces the save in the record store named name + index with the data written by writeState.
	 */
	public final void saveRecord( String name, int index )
	{
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream os = null;
		
		try {		
			// open record store
			rs = RecordStore.openRecordStore( name + index, true );
			
			// save into byte array
			baos = new ByteArrayOutputStream();
			os = new DataOutputStream( baos );
			// If writeState throws, the store keeps the previous save.
			writeState( os, index );
					
			// write to disk, replacing the first record in place
			byte[] data = baos.toByteArray();		
			if ( rs.getNumRecords() > 0 )
				rs.setRecord( 1, data, 0, data.length );
			else
				rs.addRecord( data, 0, data.length );
		} catch ( Exception e ) {
		} finally {
			// close streams
			try {
				if ( os != null ) os.close();
				if ( baos != null ) baos.close();
				if ( rs != null ) rs.closeRecordStore();			
			} catch ( Exception e ) {
			}
		}	
	}
	
	public abstract void loadState( int state ) throws IOException;
	
	public abstract void unloadState( int state );
	
	public abstract void updateState( int delta );
		
	public abstract void readState( DataInputStream is, int index ) throws IOException;
	
	public abstract void writeState( DataOutputStream os, int index ) throws IOException;
	
	public abstract void commandAction( Command command, Displayable displayable );
	
	public abstract void onMessage( String message );
		
	// --- drawing -------------------------------------------------------------------------------
	
	public final void setSoftKeyImages( Image leftImage, Image rightImage )
	{
		this.leftSoftImage = leftImage;
		this.rightSoftImage = rightImage;
	}
	
	/**
	 * Sets soft key labels.
	 * @param str1 Soft key 1 label or null for no displaying.
	 * @param str2 Soft key 2 label or null for no displaying.
	 */
	public final void setSoftKeyLabels( String str1, String str2 )
	{
		this.leftSoftLabel = str1;
		this.rightSoftLabel = str2;
		this.hasSoftKeys = 
			( ( this.leftSoftLabel != null && this.softKey1Code != Integer.MAX_VALUE ) || 
			  ( this.rightSoftLabel != null && this.softKey2Code != Integer.MAX_VALUE ) );
	}
	
	/**
	 * Draws the softkeys of the game.
	 */
	public void drawSoftKeys( Graphics g ) 
	{
		int x, y;
		
		Painter.setGraphics( g );
		
		// draw labels for soft keys
		if ( this.hasSoftKeys && this.softKeysVisible ) {
			// Both images are placed using the left image's size. The left image must be set
			// whenever labels are visible.
			final int imageWidth = this.leftSoftImage.getWidth();
			final int imageHeight = this.leftSoftImage.getHeight();	

			Painter.setFont( this.smallFont );
			Painter.setColor( 0xFFFFFF );
			Painter.setClip( 0, 0, this.screenWidth, this.screenHeight );
			
			// compute y
			y = ( imageHeight - this.fontHeight >> 1 ) + this.fontOffsetY;
			
			if ( this.leftSoftLabel != null ) {
				Painter.drawImage( this.leftSoftImage, 0, this.screenHeight - imageHeight, 0 );
				Painter.drawString( this.leftSoftLabel, imageWidth >> 1, this.screenHeight - imageHeight + y + 1, Graphics.TOP | Graphics.HCENTER );
			}
			
			if ( this.rightSoftLabel != null ) {
				Painter.drawImage( this.rightSoftImage, this.screenWidth - imageWidth, this.screenHeight - imageHeight, 0 );
				Painter.drawString( this.rightSoftLabel, this.screenWidth - imageWidth + ( imageWidth >> 1 ), this.screenHeight - imageHeight + y + 1, Graphics.TOP | Graphics.HCENTER );
			}
		}
	}
	
	/**
	 * When something should be drawn on screen.
	 */
	public final void paint( Graphics g )
	{
		drawSoftKeys( g );
		
		try {
			synchronized ( lock ) {
				// Each repaint wakes any thread waiting on lock.
				lock.notifyAll();
			}
		} catch ( Exception e ) {
		}
	}
	
	/**
	 * Returns a random integer between 0 and maximum - 1.
	 */
	public static final int randomInt( int max )
	{
		// max must be positive; 0 throws ArithmeticException.
		return Math.abs( random.nextInt() % max );
	}
	
	/**
	 * Returns a random integer between 0 and maximum - 1; the flag is ignored.
	 */
	public static final int randomIntSeeded( int max, boolean useSeed )
	{
		// useSeed has no effect; the shared generator is used either way.
		return randomInt( max );
	}
}
// End of class GameScreen
