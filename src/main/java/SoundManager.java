import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Contains basic functionality for loading, preloading, queueing and playing sounds.
 */
public final class SoundManager 
{
	/**
	 * Capacity of the player array.
	 */
	private static final int MAX_PLAYERS = 30;
	
	/** 
	 * The maximum number of PREFETCHED sound players in the system 
	 * (there may be more loaded players, from
	 * which only maxPlayers are prefetched).
	 */
	public int maxPlayers;
	
	/** The numer of simultaneously prefetched players. */
	public int activePrefetched;
	
	/** An array of all available sound and music players. */
	private Player[] players;
	
	/** The priority for each player. */
	private byte[] playerPriorities;
	
	/** The player that's about to start, or the player currently playing. */
	private Player currentPlayer;
	
	/** Can the player play sounds? */
	public boolean soundEnabled;
	
	/** Number of used players in the system. */
	private int playerCount;
		
	/** The next sound to play (8000 if none). */
	private int pendingSound;
	
	/** The current sound being played. */
	private int currentIndex;	
	
	/** The number of loops for the current sound. */
	private int loopCount;
	
	/** The number of sounds that have a priority above 0. */
	public int priorityCount;
	
	/**
	 * Constructs a new sound manager.
	 */
	public SoundManager( int maxPlayers )
	{
		// The capacity is fixed at 30. A 31st load throws inside loadPlayer's try block, and the
		// load returns 8000.
		this.players = new Player[ MAX_PLAYERS ];
		this.playerPriorities = new byte[ MAX_PLAYERS ];
		this.currentPlayer = null;
		this.maxPlayers = maxPlayers;
		this.activePrefetched = 0;
		this.playerCount = 0;
		this.soundEnabled = true;
		// 8000 is the "nothing queued" and "load failed" marker. It can never be a real index
		// because the capacity is 30.
		this.pendingSound = 8000;
	}
	
	/**
	 * Stops the current sound and closes all players.
	 */
	public final void stopAll()
	{
		stopCurrent( true );
		
		// Every slot below playerCount holds a player, so close() is never called on null here.
		for ( int i = 0; i < this.playerCount; ++i ) {
			this.players[ i ].close();
			this.players[ i ] = null;
		}
		
		this.activePrefetched = 0;
		this.playerCount = 0;
		this.priorityCount = 0;
		this.pendingSound = 8000;
		
		System.gc();
	}
	
	/**
	 * Enables or disables sounds.
	 */
	public final void setEnabled( boolean enabled )
	{
		this.soundEnabled = enabled;
		
		if ( !this.soundEnabled ) {
			stopCurrent( true );
		}			
	}
	
	/**
	 * Loads a sound and stores its parameters in the sounds array.
	 * @param name			The name of the resource.
	 * @param type			Content type of the resource, e.g. audio/midi.
	 * @param priority		Priority of the sound.
	 * @return				Index of the player if successful, 8000 otherwise.
	 */
	private final int loadPlayer( String name, String type, byte priority )
	{
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream( name );
			this.players[ this.playerCount ] = Manager.createPlayer( is, type );
			this.players[ this.playerCount ].realize();
			this.playerPriorities[ this.playerCount ] = priority;
			
			// prefetchAll prefetches indices 0 to priorityCount - 1. Prioritized sounds must
			// therefore be loaded before the others.
			if ( priority > 0 ) 
				this.priorityCount++;
			
			this.playerCount++;
			return this.playerCount - 1;
		} catch ( Exception e ) {
			// A player that could not be created or realized is closed with its stream.
			try {
				if ( is != null ) is.close();
				if ( this.players[ this.playerCount ] != null ) this.players[ this.playerCount ].close();
				this.players[ this.playerCount ] = null;
			} catch ( Exception ex ) {
			}
		}
		
		return 8000;
	}
		
	/**
	 * Loads a sound effect.
	 */
	public final int loadSound( String name, int priority )
	{
		// A name "x" resolves to the resource "/x.mid" at the root of the jar.
		return loadPlayer( "/" + name + ".mid", "audio/midi", ( byte ) priority );
	}
	
	/**
	 * Loads a sound effect and prefetches it, so it can start at once.
	 */
	public final int loadAndPrefetchSound( String name, int priority )
	{
		int index = loadSound( name, priority );
		
		if ( index != 8000 ) {
			try {
				this.players[ index ].prefetch();
				this.activePrefetched++;
			} catch ( MediaException e ) {
			}
		}
		
		return index;
	}
	
	/**
	 * Loads a music track.
	 */
	public final int loadMusic( String name, int priority )
	{
		return loadPlayer( "/" + name + ".mid", "audio/midi", ( byte ) priority );
	}
	
	/**
	 * Handles sound playing in the loop.
	 * @param delta Delta time in milliseconds since last call.
	 */
	public final void update( int delta )
	{
		if ( this.pendingSound != 8000 ) {
			// A queued sound waits while the current player is STARTED. It starts on the first
			// update after that player ends or is stopped.
			if ( this.currentPlayer == null || this.currentPlayer.getState() != Player.STARTED ) {
				try {
					this.currentIndex = this.pendingSound;
					this.currentPlayer = this.players[ this.currentIndex ];
					
					if ( this.currentPlayer.getState() != Player.PREFETCHED ) 
					{
						// if we can prefetch more players, do it
						if ( this.activePrefetched < this.maxPlayers ) 
						{
							this.currentPlayer.prefetch();
							this.activePrefetched++;
						} 
						else 
						{
							// The prefetch budget is used up. Releasing the highest-index
							// prefetched player and prefetching this one leaves activePrefetched
							// unchanged.
							int lastIndex;
							
							// find the last prefetched player and deallocate it to gain memory space
							for ( lastIndex = this.playerCount - 1; lastIndex >= 0; lastIndex-- )
								if ( this.players[ lastIndex ].getState() == Player.PREFETCHED )
									break;
							
							if ( lastIndex > -1 )
								this.players[ lastIndex ].deallocate();
							
							this.currentPlayer.prefetch();
						}
					}
					
					// The loop count must be set before start(), because a started player rejects
					// setLoopCount.
					this.currentPlayer.setLoopCount( this.loopCount );
					this.currentPlayer.start();
				} catch ( Exception e ) {
				}
				
				// The queue is cleared even when starting failed, so a broken sound is not retried
				// every frame.
				this.pendingSound = 8000;
			}
		}
	}
	
	/**
	 * Preloads the first sound clips (up to the number of prioritized sounds) for faster playback.
	 */
	public final void prefetchAll()
	{
		// The counter is reset to priorityCount before the loop below, which stops at maxPlayers.
		this.activePrefetched = this.priorityCount;
		
		// Every player is released first, so afterwards only the prioritized ones are prefetched.
		for ( int i = 0; i < this.playerCount; i++ )
			if ( this.players[ i ].getState() == Player.PREFETCHED )
				this.players[ i ].deallocate();
		
		try {
			// The first MediaException ends the loop, and the remaining players stay unprefetched.
			for ( int i = 0; i < this.priorityCount && i < this.maxPlayers; i++ )
				if ( this.players[ i ].getState() != Player.PREFETCHED )
					this.players[ i ].prefetch();
		} catch ( MediaException ex ) {			
		}
	}
	
	/**
	 * Plays a sound, once.
	 * @param index The sound index.
	 */
	public final void playSound( int index )
	{
		queueSound( index, 1 );
	}
	
	/**
	 * Queues a sound to be played on the next update.
	 * @param index The sound index.
	 * @param loop Number of repetitions.
	 */
	public final void queueSound( int index, int loop )
	{
		// Disabled sound and out-of-range indices, including 8000, leave the queue untouched.
		if ( !this.soundEnabled || index >= this.playerCount ) {
			return;
		}
			
		// If the sound at currentIndex has priority 1 or lower, it is stopped and released. A
		// higher-priority sound is only stopped and stays prefetched.
		stopCurrent( playerPriorities[ this.currentIndex ] <= 1 );
		
		// There is one pending slot, so a later call before the next update replaces an earlier
		// one.
		this.pendingSound = index;
		this.loopCount = loop;
	}
	
	/**
	 * Stops the current sound; if close is set, also deallocates and releases it.
	 */
	public final void stopCurrent( boolean close )
	{
		if ( this.currentPlayer == null )
			return;

		try {
			if ( this.currentPlayer.getState() == Player.STARTED )
				this.currentPlayer.stop();		
		} catch ( MediaException e ) {			
		}
		
		// A stopped player falls back to PREFETCHED. Only then is it released and the prefetch
		// count decreased.
		if ( this.currentPlayer.getState() == Player.PREFETCHED && close ) {
			this.currentPlayer.deallocate();
			this.activePrefetched--;
		}
			
		if ( close )
			this.currentPlayer = null;
	}
	
	/**
	 * Returns whether the given sound is currently playing.
	 */
	public final boolean isPlaying( int sound )
	{
		// An index outside the loaded players reports false instead of throwing.
		if ( sound >= this.playerCount )
			return false;
		
		if ( this.players[ sound ].getState() == Player.STARTED )
			return true;
		
		return false;
	}
}
