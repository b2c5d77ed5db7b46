// Stand-in for Bio-Formats (not served by any registry reached here): a file that no reader can open.
package loci.formats;

public class FormatException extends Exception
{
	public FormatException(String message)
	{
		super(message);
	}
}
