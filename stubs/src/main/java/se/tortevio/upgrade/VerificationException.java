// Stand-in for the installer's exception that stops an upgrade, which can't be had.
package se.tortevio.upgrade;

public class VerificationException extends Exception
{

    public VerificationException(String message)
    {
        super(message);
    }

    public VerificationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
