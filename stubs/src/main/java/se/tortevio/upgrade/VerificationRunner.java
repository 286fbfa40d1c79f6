// Stand-in for the installer, which can't be had: runs the check named by the first argument.
package se.tortevio.upgrade;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import se.tortevio.basesupport.util.InstallConsole;

public class VerificationRunner
{

    public static void main(String[] args) throws ReflectiveOperationException
    {
        Map<String, String> globalParameters = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames())
        {
            globalParameters.put(name, System.getProperty(name));
        }
        InstallConsole console = new InstallConsole();
        DeltaVerification check = (DeltaVerification) Class.forName(args[0])
                .getConstructor(Map.class, InstallConsole.class, String[].class, JFrame.class)
                .newInstance(globalParameters, console, args, null);
        try
        {
            check.verify(new HashMap<>());
            console.info(args[0] + " passed");
        }
        catch (VerificationException e)
        {
            console.error(e.getMessage());
            System.exit(1);
        }
    }
}
