/*
 * Runs App.main against the pricerlabel_properties table and checks that it rewrites the VALUE of
 * GEO_LOCATION rows in place. It also checks that other rows are left unchanged and that the count
 * of rewritten rows is printed to standard output. Tests seed rows with insert and read results
 * back with value.
 */
package se.tortevio.upgrade.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs against the database that stubs/home names, with PRICER_HOME set by surefire.
public class AppTest {
	private Connection conn;

	@Before
	public void clear() throws SQLException {
		conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "");
		// The table is emptied so that the printed count covers only the rows this test inserts.
		conn.createStatement().execute("DELETE FROM pricerlabel_properties");
	}

	@After
	public void close() throws SQLException {
		conn.close();
	}

	private void insert(long id, String name, String value) throws SQLException {
		// Values go in column order ID, name, VALUE.
		PreparedStatement statement = conn.prepareStatement("INSERT INTO pricerlabel_properties VALUES (?, ?, ?)");
		statement.setLong(1, id);
		statement.setString(2, name);
		statement.setString(3, value);
		statement.executeUpdate();
	}

	private String value(long id) throws SQLException {
		PreparedStatement statement = conn.prepareStatement("SELECT VALUE FROM pricerlabel_properties WHERE ID = ?");
		statement.setLong(1, id);
		ResultSet rs = statement.executeQuery();
		// Only the first matching row is read, since ID picks a single row.
		rs.next();
		return rs.getString(1);
	}

	@Test
	public void convertsEveryPositionAndPrintsTheCount() throws Exception {
		insert(1, "GEO_LOCATION", "PRAZQC8CNwgiIHkBMQQkEBFAOQIqCCAgdgE6BD4QAw==");
		insert(2, "GEO_LOCATION", "WEA8AjUIIiB7AXsENRAXQAU=");
		insert(3, "GEO_LOCATION", "RQT+EFRAZAJmCH8gMgFlBCgQFUA2AioIJyBsATMEORAOQDgCMwgB");
		// This row has the same value as row 2 but a different name, so row 158 shows that only
		// GEO_LOCATION rows are rewritten.
		insert(4, "OTHER", "WEA8AjUIIiB7AXsENRAXQAU=");

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer, and the finally block puts it back even if main
		// throws.
		System.setOut(new PrintStream(printed, true));
		try {
			App.main(new String[0]);
		} finally {
			System.setOut(out);
		}

		// The count is 3 for rows 1 to 3, so row 4 is not counted.
		assertEquals("3 positions updated", printed.toString().trim());
		assertEquals("XemOc7JR44xxuEbglni2Mw==", value(1));
		assertEquals("X3OtCktec6t8", value(2));
		assertEquals("Emni3DU3xSbPcGCdep98ZJt6kWcO", value(3));
		assertEquals("WEA8AjUIIiB7AXsENRAXQAU=", value(4));
	}

	@Test
	public void rowsBeforeAFailingRowStayConverted() throws Exception {
		insert(1, "GEO_LOCATION", "WEA8AjUIIiB7AXsENRAXQAU=");
		// An empty value makes main throw ArrayIndexOutOfBoundsException.
		insert(2, "GEO_LOCATION", "");

		assertThrows(ArrayIndexOutOfBoundsException.class, () -> App.main(new String[0]));
		// Row 1 must be handled before the failing row, and its update must remain after main
		// throws.
		assertEquals("X3OtCktec6t8", value(1));
	}
}
