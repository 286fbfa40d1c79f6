/*
 * Tests the Verify upgrade check against a local MariaDB test database by filling its transceiver
 * table with IDs and asserting whether verify passes or throws VerificationException. Each test
 * starts from an empty table. The private verify helper builds the same global parameters the
 * installer hands a check, so the check opens its own connection by URL.
 */
package se.tortevio.upgrade.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.tortevio.basesupport.util.InstallConsole;
import se.tortevio.upgrade.VerificationException;

public class VerifyTest
{
    /**
     * The database name is left off so that verify can aim the check at test or at mysql.
     */
    private static final String URL = "jdbc:mariadb://localhost:3306/";

    private Connection con;

    @Before
    public void clear() throws SQLException
    {
        con = DriverManager.getConnection(URL + "test", "root", "");
        // Emptying the table before each test keeps IDs left by an earlier test from making verify
        // throw.
        con.createStatement().execute("DELETE FROM transceiver");
    }

    @After
    public void close() throws SQLException
    {
        con.close();
    }

    private void add(String id) throws SQLException
    {
        // The single placeholder assumes transceiver has exactly one column.
        PreparedStatement insert = con.prepareStatement("INSERT INTO transceiver VALUES (?)");
        insert.setString(1, id);
        insert.executeUpdate();
    }

    /**
     * db.password is not set, so the connection gets a null password.
     */
    private static void verify(String database) throws VerificationException
    {
        Map<String, String> globalParameters = new HashMap<>();
        globalParameters.put("db.url", URL + database);
        globalParameters.put("db.user", "root");
        new Verify(globalParameters, new InstallConsole(), new String[0], null)
                .verify(new HashMap<>());
    }

    @Test
    public void stopsTheUpgradeOnceATrx30IsRegistered() throws Exception
    {
        // Neither ID makes the check throw, so verify returns normally.
        add("0000501");
        add("X5037");
        verify("test");
        // "AB50382" has the digits 5038 followed by one more character, which makes verify throw.
        add("AB50382");
        VerificationException e = assertThrows(VerificationException.class, () -> verify("test"));
        assertEquals("Transceiver 30 is not supported and the upgrade can not continue.",
                e.getMessage());
    }

    @Test
    public void eachPatternNeedsOneCharacterAfterItsDigits() throws Exception
    {
        for (String digits : new String[] { "5011", "5012", "5037", "5038" })
        {
            // The table is cleared each round, so the failure can only come from this round's
            // longer ID.
            con.createStatement().execute("DELETE FROM transceiver");
            add("AB" + digits);
            verify("test");
            // The bare "AB"+digits row passed, so the extra "3" alone causes the throw.
            add("AB" + digits + "3");
            assertThrows(digits, VerificationException.class, () -> verify("test"));
        }
    }

    @Test
    public void databaseErrorStopsTheUpgrade()
    {
        // The mysql database has no transceiver table
        VerificationException e = assertThrows(VerificationException.class, () -> verify("mysql"));
        // The missing table is reported with the same message as a failed connection.
        assertEquals("DB error", e.getMessage());
    }
}
