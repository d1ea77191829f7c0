package se.pridatra.util;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Splits a string into tokens separated by a delimiter character.
 */
public final class Tokenizer 
{
	// Dynamic members
	private String input = null;
	/**
	 * Index where the next token starts. -1 means the input is used up: after the last token this
	 * is set to -1, not to input.length().
	 */
	private int	position = 0;
	private char delimiter = ',';

	//--------------------------------------------------------------------------
	// Instance creation
	//--------------------------------------------------------------------------

	public Tokenizer()
	{
		// Empty
	}
	
	/**
	 * Construct tokenizer with a different delimiter.
	 * 
	 * @param delimiter		delimiter
	 */
	public Tokenizer(char delimiter)
	{
		this.delimiter = delimiter;
	}
	
	/**
	 * Construct tokenizer with a different delimiter.
	 * 
	 * @param input			input, e.g. <code>"1234;hello;321.4"</code>
	 * @param delimiter		delimiter
	 */
	public Tokenizer(String input, char delimiter)
	{
		this(delimiter);
		setInput(input);
	}
	
	/**
	 * Construct tokenizer.
	 * 
	 * @param input			input
	 */
	private Tokenizer(String input)
	{
		this.setInput(input);
	}
	
	//--------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------
	
	
	/**
	 * Assign/reassign input tokenizer.
	 * 
	 * @param input			input, e.g. <code>"1234,hello,321.4"</code>
	 */
	public final void setInput(String input)
	{
		this.input = input;
		position = 0;
	}
	
	/**
	 * Get next token as a string.
	 * 
	 * @return				value as string
	 * @throws NoSuchElementException if no tokens remain
	 */
	public final String nextToken()
	{
		// A null input throws NullPointerException here. Calling this again after the end returns
		// to this line with position -1, and indexOf treats a negative start as 0.
		int comma = input.indexOf(delimiter, position);
		String token;
		if (comma == -1)
		{
			// Only reached when no delimiter lies at or after position. If position is -1 this
			// ends the input and throws.
			if (position < 0)
			{
				throw new NoSuchElementException();
			}
			
			// The last token may be empty. "a,b," yields "a", "b", "", and "" yields a single
			// empty token.
			token = input.substring(position);
			position = -1;
		}
		else
		{
			token = input.substring(position, comma);
			comma++;
			position = comma;
		}
		return token;
	}
	
	/**
	 * Test if there are any remaining tokens.
	 * 
	 * @return				true if any tokens are available.
	 */
	public final boolean hasMoreTokens()
	{
		// Even an empty input has one token, so a new tokenizer always reports more tokens until
		// the first nextToken.
		return position != -1; 
	}
	
	/**
	 * Return next token as a int.
	 * 
	 * @return			token value
	 */
	public final int nextInt()
	{
		String token = nextToken();
		// An empty token throws NumberFormatException. Use nextIntOrDefault where fields may be
		// blank.
		return Integer.parseInt(token);
	}
	
	/**
	 * Return next token as an integer. Return default value if token is empty.
	 * 
	 * @param def		default value 
	 * @return			token value
	 */
	public final int nextIntOrDefault(int def)
	{
		String token = nextToken();
		if (token.length() > 0)
		{
			return Integer.parseInt(token);
		}
		else
		{
			return def;
		}
	}
	
	/**
	 * Count number of tokens.
	 * 
	 * @return				number of tokens
	 */
	public final int countTokens()
	{
		int count = 0;
		// Saves the cursor, counts from the start, then restores it. The result is the total
		// number of tokens, not the number remaining.
		int devPos = position;
		position = 0;
		while (hasMoreTokens())
		{
			count++;
			nextToken();
		}
		position = devPos;
		return count;
	}
	
	/**
	 * Merge list of normal (',' separated) fields with list of vector fields.
	 * 
	 * @param merge				new fields
	 * @param vectorFields		vector encoded fields, e.g. 1.14;2.14;3.14
	 * @return					vector fields with merge fields added
	 */
	public static String mergeFields(String merge, String vectorFields)
	{
		if (vectorFields == null)
		{
			vectorFields = "";
		}
		else
		{
			vectorFields = vectorFields.trim();
		}
		Tokenizer tok = new Tokenizer(vectorFields, ';');
		// The first ';' token is a count and is dropped. Example: merge "a", vectorFields "2;x;y"
		// gives "a;x;y".
		tok.nextToken();	// Skip count
		
		StringBuffer buf = new StringBuffer();
		if (merge != null)
		{
			buf.append(merge.trim());
		}
		while (tok.hasMoreTokens())
		{
			buf.append(";");
			buf.append(tok.nextToken());
		}
		// Returns null only when merge is null or blank and vectorFields has no more than the
		// count token.
		if (buf.length() == 0)
		{
			return null;
		}
		else
		{
			return buf.toString();
		}
	}
	
	/**
	 * Split comma (',') separated string to vector.
	 * 
	 * @return			List of strings or null if list to split is null.
	 */
	public static Vector split(String list)
	{
		Vector strings = null;
		if (list != null)
		{
			strings = new Vector();
			// Uses the default ',' delimiter, so "a,,b" yields three elements, the middle one
			// empty.
			Tokenizer tok = new Tokenizer(list);
			while (tok.hasMoreTokens())
			{
				strings.addElement(tok.nextToken());
			}
		}
		return strings;
	}

}
