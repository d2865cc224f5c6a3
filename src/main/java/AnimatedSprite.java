/*
 * Cuts a sheet image into equal cells and shows one cell at a time, stepping through a list of
 * frame numbers with fixed-point time in which each list entry spans 1024 units. play sets the
 * sequence and speed, advance adds time and then wraps or clamps it, and setFrame turns the chosen
 * frame number into a pixel offset into the sheet. Drawing clips to one cell and draws the whole
 * sheet shifted by that offset, either relative to a screen's view or at given coordinates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Just a normal spritesheet animation.
 */
public final class AnimatedSprite
{
	private Image image;					// image that is used for displaying
	
	private int imageWidth;					// width of the image
	private int imageHeight;				
	
	public int x = 0;						// actor's position in the world
	public int y = 0;						
	
	public int cellWidth;					// size of the onscreen actor
	public int cellHeight;					
	
	private int[] frameOrder;				// actor's animation
	private int frameStep;					
	private int totalTime;
	private int elapsedTime;
	private int columns;
	private int rows;
	private int offsetX;
	private int offsetY;

	private boolean looping;				// is the animation looped?
	public boolean finished;				// is the one-time animation ended?
	
	public AnimatedSprite( Image image, int width, int height )
	{
		this.image = image;
		this.imageWidth = image.getWidth();
		this.imageHeight = image.getHeight();
		this.cellWidth = width;
		this.cellHeight = height;
		this.frameOrder = null;
		this.looping = false;
		this.finished = true;

		// determine number of columns and rows		
		this.columns = this.imageWidth / this.cellWidth;
		this.rows = this.imageHeight / this.cellHeight;		
		
		this.setFrame( 0 );
	}
	
	public final void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}
	
	public final void play( int[] animation, int speed, boolean loop )
	{
		this.looping = loop;
		this.finished = false;
		this.frameOrder = animation;
		this.frameStep = speed;
		// Each entry gets 1024 units, so a four-entry sequence lasts 4096.
		this.totalTime = this.frameOrder.length << 10;
		this.elapsedTime = 0;
		this.setFrame( this.frameOrder[ 0 ] );
	}
	
	public final void setFrame( int frame )
	{
		// no more than 1 row?
		if ( this.rows == 1 ) {
			this.offsetX = frame * this.cellWidth;
			this.offsetY = 0;
			return;
		}

		// With 4 columns, frame 6 gives column 2 and row 1.
		this.offsetX = ( frame % this.columns ) * this.cellWidth;
		this.offsetY = ( frame / this.columns ) * this.cellHeight;
	}
	
	public final int getFrameIndex()
	{
		return this.elapsedTime >> 10;
	}
	
	public final void advance( int frames )
	{
		if( this.frameOrder != null ) {
			// With speed 256, advance(1) adds 256, so the shown entry changes every fourth frame.
			this.elapsedTime += frames * this.frameStep;
			
			if ( this.looping )
				while ( this.elapsedTime >= this.totalTime ) 
					this.elapsedTime -= this.totalTime;
			else if ( this.elapsedTime >= this.totalTime ) {
				this.finished = true;
				// Clamping to one unit below the end keeps the shift below on the last entry: 4095
				// >> 10 is 3 for four entries.
				this.elapsedTime = this.totalTime - 1;
			}
			
			this.setFrame( this.frameOrder[ this.elapsedTime >> 10 ] );
		}
	}
	
	public final void draw( Graphics g, LemmingScreen screen )
	{
		int xx, yy;

		Painter.setGraphics( g );

		xx = this.x - screen.viewX;
		yy = this.y - screen.viewY;
		Painter.setClip( xx, yy, this.cellWidth, this.cellHeight );
		// Shifting the whole sheet back by the offset puts the chosen cell exactly inside the clip
		// set above.
		Painter.drawImage( this.image, xx - this.offsetX, yy - this.offsetY, 0 );
	}
	
	public final void draw( Graphics g, int frame, int x, int y )
	{
		Painter.setGraphics( g );
		// Passing -1 keeps the offset that advance or play last chose.
		if( frame != -1 )
			this.setFrame( frame );
		
		Painter.setClip( x, y, this.cellWidth, this.cellHeight );
		Painter.drawImage( this.image, x - this.offsetX, y - this.offsetY, 0 );
	}
}
