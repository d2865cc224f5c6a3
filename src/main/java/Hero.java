import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The lemming: a sprite sheet of 48x64 cells with one frame sequence per named animation.
 */
public final class Hero
{
	/** Every animation the screens ask for by name. */
	private static final String[] animationNames = {
		"still", "blink", "agree", "walk", "dance", "juggle", "kiss", "scratch", "wave",
		"refuse", "disagree", "eat", "full", "hungry", "thirsty", "yawn", "sick2", "smile",
		"cry", "angry", "annoyed", "sweating"
	};
	
	/** Frames on the sheet for each entry of animationNames; frame 0 is the resting pose. */
	private static final int[][] animationFrames = {
		{ 0 }, { 0, 1, 0 }, { 2, 0, 2, 0 }, { 3, 4 }, { 5, 6, 5, 6 }, { 7, 8, 7, 8 }, { 9, 9, 0 }, { 10, 0, 10, 0 }, { 11, 0, 11, 0 },
		{ 10, 11, 10, 11 }, { 11, 10, 11, 10 }, { 9, 2, 9, 2, 9, 2 }, { 2, 5, 2 }, { 1, 9, 1, 9 }, { 1, 10, 1, 10 }, { 1, 1, 1, 0 }, { 10, 10, 1, 1 }, { 5, 2, 5 },
		{ 1, 10, 1, 10 }, { 11, 7, 11, 7 }, { 7, 11, 7 }, { 6, 1 }
	};
	
	public int x;							// top left corner on the screen
	public int y;
	
	public int width;						// size of one cell
	public int height;
	
	/** True while no animation runs, or while the lemming only stands still. */
	public boolean isIdle;
	
	private LemmingScreen game;
	private AnimatedSprite sprite;
	private String animation;
	private int speed;
	
	/**
	 * Loads the sheet "/" + name + ".png".
	 * @param speed Fixed point frame steps per millisecond, 1024 being one frame.
	 */
	public Hero( LemmingScreen game, String name, int speed )
		throws IOException
	{
		this.game = game;
		this.speed = speed;
		this.width = 48;
		this.height = 64;
		this.sprite = new AnimatedSprite( Image.createImage( "/" + name + ".png" ), this.width, this.height );
		this.isIdle = true;
	}
	
	public final void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Plays the named animation. A one-time animation tells the screen its name when it ends.
	 */
	public final void playAnimation( String name, boolean loop )
	{
		int i = 0;
		
		while ( !animationNames[ i ].equals( name ) )
			i++;
		
		this.animation = name;
		this.isIdle = ( i == 0 );
		this.sprite.play( animationFrames[ i ], this.speed, loop );
	}
	
	public final void playRandomAnimation( String[] names, boolean loop )
	{
		playAnimation( names[ GameScreen.randomInt( names.length ) ], loop );
	}
	
	public final void update( int ms )
	{
		this.sprite.advance( ms );
		
		if ( this.sprite.finished && !this.isIdle ) {
			// Back to the resting pose before the screen may start the next animation.
			this.isIdle = true;
			this.sprite.play( animationFrames[ 0 ], this.speed, false );
			this.game.onMessage( this.animation );
		}
	}
	
	public final void paint( Graphics g )
	{
		// -1 keeps the frame the animation has set.
		this.sprite.draw( g, -1, this.x, this.y );
	}
}
