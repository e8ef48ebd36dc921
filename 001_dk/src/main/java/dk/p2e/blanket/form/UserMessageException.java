/*
 * An exception that carries only a text, which getMessage returns.
 */
package dk.p2e.blanket.form;

/**
 * User message exception
 *
 */
public class UserMessageException extends Exception
{

	String message = "";

	public UserMessageException(String message)
	{
		this.message = message;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

}
