// Stand-in for the installer's base class of an upgrade check, which can't be had.
package se.tortevio.upgrade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import javax.swing.JFrame;

import se.tortevio.basesupport.util.InstallConsole;

public abstract class DeltaVerification
{
    private final Map<String, String> globalParameters;

    protected final InstallConsole console;

    public DeltaVerification(Map<String, String> globalParameters,
            InstallConsole console, String[] args, JFrame window)
    {
        this.globalParameters = globalParameters;
        this.console = console;
    }

    protected Connection getDbConnection() throws VerificationException
    {
        try
        {
            return DriverManager.getConnection(globalParameters.get("db.url"),
                    globalParameters.get("db.user"), globalParameters.get("db.password"));
        }
        catch (SQLException e)
        {
            throw new VerificationException("DB error", e);
        }
    }

    public abstract void verify(Map<String, String> parameters)
            throws VerificationException;
}
