/*
 * Holds one shared Graphics in a static field and forwards each drawing call to it, so callers set
 * it once with setGraphics and then draw without passing it along. Every other method uses
 * whichever context was set last, so setGraphics must come first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static wrapper around the current graphics context.
 */
public final class Painter
{
	/**
	 * AnimatedSprite and GameScreen both call setGraphics before drawing, so each draw works on
	 * the context it was handed.
	 */
	public static Graphics graphics = null; /* the graphical context of the MIDP display */
	
	public static final void setGraphics( Graphics g )
	{
		graphics = g;
	}
	
	public static final void drawString( String s, int x, int y, int anchor )
	{
		graphics.drawString( s, x, y, anchor );
	}
	
	public static final void setClip( int x, int y, int width, int height )
	{
		// The clip stays on the shared context: AnimatedSprite narrows it to one cell, and the
		// soft key drawing widens it back to the full screen.
		graphics.setClip( x, y, width, height );
	}
	
	public static final void fillRect( int x, int y, int width, int height )
	{
		graphics.fillRect( x, y, width, height );
	}
	
	public static final void drawRect( int x, int y, int width, int height )
	{
		graphics.drawRect( x, y, width, height );
	}
	
	public static final void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
	{
		graphics.fillArc( x, y, width, height, startAngle, arcAngle );
	}
	
	public static final void setColor( int color )
	{
		graphics.setColor( color );
	}
	
	public static final void drawImage( Image img, int x, int y, int anchor )
	{
		graphics.drawImage( img, x, y, anchor );
	}
	
	public static final void drawLine( int x1, int y1, int x2, int y2 )
	{
		graphics.drawLine( x1, y1, x2, y2 );
	}
	
	public static final void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
	{
		graphics.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
	}
	
	public static final void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
	{
		graphics.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
	}
	
	public static final void setFont( Font font )
	{
		graphics.setFont( font );
	}
}
