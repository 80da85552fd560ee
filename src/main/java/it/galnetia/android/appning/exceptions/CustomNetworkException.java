/*
 * An exception whose getMessage returns exactly the text passed to its constructor.
 */
package it.galnetia.android.appning.exceptions;

public class CustomNetworkException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String message;
	
	public CustomNetworkException(String message)
	{
		this.message = message;
	}
	
	@Override
	public String getMessage()
	{
		return message;
	}
}
