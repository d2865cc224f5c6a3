import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides easy access to the localized strings stored in the retrieved locale file.
 */
public final class Localizer {
	/** The prefix where locale files are stored */
	private static String LOCALE_PREFIX = "/locale_";
	
	/** The suffix name of locale files */
	private static String LOCALE_SUFFIX = ".dat";
	
	/** The instance of this class, used to load resources */
	private static Localizer instance = null;
	
	/** Stream pointing to the data */
	private static DataInputStream dataStream = null;
	
	/** The current language */
	private static String language = "";
	
	/** The array of loaded strings */
	private static String[] cache = new String[ 204 ];
	
	/** Locks creation of the object */
	private Localizer() 
	{
	}
	
	/** 
	 * Sets the current language to be used for loading data
	 * @param lang The name of the language to load, e.g. "en"
	 */
	public static final void setLanguage( String lang ) 
	{	
		// An empty language makes getStringWithArgs return "NoLangSet".
		language = lang;
		
		clearCache();
		
		if ( instance == null ) {
			instance = new Localizer();
		}
		
		try {
			InputStream stream;
			
			// A missing locale file leaves the cache empty, and later lookups return "NoLang".
			if ( ( stream = instance.getClass().getResourceAsStream( LOCALE_PREFIX + language + LOCALE_SUFFIX ) ) != null ) {					
				dataStream = new DataInputStream( stream );
	
				// skip the table of string offsets
				dataStream.skipBytes( 408 );
				
				// Strings follow the 408-byte offset table (204 two-byte entries) as UTF records
				// in id order. An IOException keeps the strings read so far.
				for ( int i = 0; i < 204; ++i ) {
					String str;
					
					// Strings of 40 characters or more are not cached; they are read from the file
					// again on every request.
					if ( ( str = dataStream.readUTF() ).length() < 40 ) {
						cache[ i ] = str;
					} 
				}
				
				dataStream.close();
			}
			
			dataStream = null;
		} catch ( IOException ex ) {
		}
		
		System.gc();
	}
	
	/**
	 * Clears the string cache.
	 */
	public static final void clearCache() 
	{
		for ( int i = 0; i < cache.length; ++i ) {
			cache[ i ] = null;
		}
		
		System.gc();
	}
		
	/**
	 * Replaces the first occurrence of the parameter from the input string.
	 * @param original The string where to replace.
	 * @param part The part of the string to remove.
	 * @param replacement The replacement of the part to remove.
	 */
	public static final String replaceFirst( String original, String part, String replacement )
	{
		int index;
		
		// Only the first occurrence is replaced. If part is not found, the original is returned.
		if ( ( index = original.indexOf( part ) ) >= 0 ) {
			return original.substring( 0, index ) + replacement + original.substring( index + part.length() );
		}

        return original;
    }

	/**
	 * Gets a string from the current locale without any arguments.
	 */
	public static final synchronized String getString( int id )
	{
		// All getters lock on the class because they share the static cache and dataStream.
		return Localizer.getStringWithArgs( id, null );
	}
	
	/**
	 * Gets a string from the current locale with a single string parameter.
	 */
	public static final synchronized String getStringWithArg( int id, String arg )
	{
		return Localizer.getStringWithArgs( id, new String[] { arg } );
	}
	
	/**
	 * Gets a string from the current locale with a single integer parameter.
	 */
	public static final synchronized String getStringWithInt( int id, int arg )
	{
		return Localizer.getStringWithArgs( id, new String[] { Integer.toString( arg ) } );
	}
	
	/**
	 * Gets a string from the current locale with two integer parameters.
	 */
	public static final synchronized String getStringWithInts( int id, int arg1, int arg2 )
	{
		return Localizer.getStringWithArgs( id, new String[] { Integer.toString( arg1 ), Integer.toString( arg2 ) } );
	}

	/** 
	 * Gets a string from the current locale and replaces %1, %2, ... with the given arguments
	 * @param id The id of the string
	 * @param args Arguments to use when replacing %1, %2, ...
	 */
	public static final synchronized String getStringWithArgs( int id, String[] args ) 
	{
		if ( language.equals( "" ) ) {
			return "NoLangSet";
		}
		
		String str = null;
		
		try {
			if ( ( str = cache[ id ] ) == null ) {
				if ( instance == null ) {
					instance = new Localizer();
				}
				
				InputStream stream;
				
				if ( ( stream = instance.getClass().getResourceAsStream( LOCALE_PREFIX + language + LOCALE_SUFFIX ) ) != null ) {
					dataStream = new DataInputStream( stream );

					// skip to string id
					dataStream.skipBytes( id << 1 );
					// The entry is an absolute, signed 16-bit byte offset, so strings must start
					// below byte 32768.
					short offset = dataStream.readShort();

					// skip to offset, where string is, read it and close again
					dataStream.skipBytes( offset - ( id << 1 ) - 2 );
					str = dataStream.readUTF();
					dataStream.close();
				} else {
					return "NoLang";
				}
				
				dataStream = null;
				
				if ( str.length() < 40 ) {
					cache[ id ] = str;
				}
			}
				
			if ( args != null ) {
				for ( int i = 0; i < args.length; ++i ) {
					// %1, %2 and so on are each replaced once, in order. Missing placeholders
					// leave the string unchanged.
					str = replaceFirst( str, "%" + ( i + 1 ), args[ i ] );
				}
			}
		} catch ( Exception e ) {
			// Any failure, including an id outside 0 to 203, yields "Err".
			str = "Err";
		}
		
		return str;
	}
}
