// Stand-in for the installer's console, which can't be had: prints its messages.
package se.tortevio.basesupport.util;

public class InstallConsole
{

    public void info(String message)
    {
        System.out.println(message);
    }

    public void error(String message)
    {
        System.err.println(message);
    }
}
