package se.tortevio.upgrade.delta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.swing.JFrame;

import se.tortevio.basesupport.util.InstallConsole;
import se.tortevio.upgrade.DeltaVerification;
import se.tortevio.upgrade.VerificationException;

/**
 * Pre-upgrade check that stops the upgrade when the database still lists TRX30 transceivers; the
 * console and the database connection come from DeltaVerification.
 */
public class Verify extends DeltaVerification
{

    public Verify(Map<String, String> globalParameters,
            InstallConsole console, String[] args, JFrame window)
    {
        super(globalParameters, console, args, window);
    }

    @Override
    public void verify(Map<String, String> parameters)
            throws VerificationException
    {
        // The parameters map is not read; the whole check is the transceiver query.
        console.info("Checking for TRX30");
        checkConfiguration();
    }

    private void checkConfiguration() throws VerificationException
    {
        // The connection is closed in the outer finally, whether the query passes, fails or
        // throws.
        Connection con = getDbConnection();

        try
        {

            try
            {
                // Counts transceivers whose hardware id marks them as TRX30
                PreparedStatement statement = con
                        .prepareStatement("SELECT COUNT(*) FROM transceiver "
                                + "where TRXHWID LIKE '%5011_' OR "
                                + "TRXHWID LIKE '%5012_' OR "
                                + "TRXHWID LIKE '%5037_' OR "
                                + "TRXHWID LIKE '%5038_'");
                ResultSet rs = statement.executeQuery();
                // The upgrade may continue only when the count row exists and is zero; for
                // example, a count of 2 throws. In the LIKE patterns, '_' matches exactly one
                // trailing character after the four digits.
                if (!(rs.next()) || rs.getInt(1) > 0)
                {
                    throw new VerificationException(
                            "Transceiver 30 is not supported and the upgrade "
                                    + "can not continue.");
                }

                rs.close();
                statement.close();
            }
            catch (SQLException e)
            {
                // SQL failures are logged, then wrapped so callers only see VerificationException.
                console.error("Database error " + e.getMessage());
                throw new VerificationException("DB error", e);
            }

        }
        finally
        {
            try
            {
                // If closing fails, the exception thrown here replaces any exception already
                // leaving the try block.
                con.close();
            }
            catch (SQLException e)
            {
                console.error("Database error " + e.getMessage());
                throw new VerificationException("DB error", e);
            }
        }

    }
}
