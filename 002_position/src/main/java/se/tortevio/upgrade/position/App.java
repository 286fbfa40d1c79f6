/*
 * Rewrites every GEO_LOCATION property value in the pricerlabel_properties table from one byte
 * encoding to another. run opens a connection from the XML database configuration.
 * upgradePositions then reads each matching row, passes its value through restoreString and then
 * convertString, and writes the result back by ID, counting rows in counter. Auto-commit is off,
 * so each row is committed on its own right after its update.
 */
package se.tortevio.upgrade.position;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class App {
	/**
	 * Number of rows rewritten; run prints it after the connection is closed.
	 */
	private int counter = 0;

	public static void main(String[] args) throws Exception {
		new App().run();
	}

    private void run() throws Exception {
        try (Connection conn = getConnection()) {
            upgradePositions(conn);
        }
		
		System.out.println(counter + " positions updated");
	}
	
	private void upgradePositions(Connection conn) throws SQLException, IOException {
        PreparedStatement statement = conn.prepareStatement("SELECT * FROM pricerlabel_properties WHERE PROPERTY_NAME = 'GEO_LOCATION'");
        ResultSet rs = statement.executeQuery();
        PreparedStatement update = conn.prepareStatement("UPDATE pricerlabel_properties SET VALUE=? WHERE ID=?");
		
		while (rs.next()) {		
			long propertyId = rs.getLong("ID");
            String oldPosition = rs.getString("VALUE");
			// The stored value must be in the old format; restoreString yields plain text, which
			// convertString re-encodes.
			String newPosition = convertString(restoreString(oldPosition));

			update.setString(1, newPosition);
			update.setLong(2, propertyId);
			update.executeUpdate();
            // Because each row is committed separately, rows converted before a failure stay
            // converted.
            conn.commit();
			++counter;
		}
	}
	
	private Connection getConnection() throws SQLException, ParserConfigurationException, SAXException, IOException {
        String pricer_home = System.getenv("PRICER_HOME");
        // Resolves PRICER_HOME/R3Server/config/DatabaseConfiguration.xml; if the variable is
        // unset, the path is relative to the working directory.
        File configurationFile = new File(new File(new File(pricer_home, "R3Server"), "config"), "DatabaseConfiguration.xml");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the configuration file
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(configurationFile);

		// Only the first element with each tag name is read; a missing tag makes item(0) return
		// null and throws NullPointerException.
		String databaseAddress = doc.getElementsByTagName("DatabaseAddress").item(0).getTextContent();
		String database = doc.getElementsByTagName("Database").item(0).getTextContent();
		String user = doc.getElementsByTagName("User").item(0).getTextContent();
		String passwd = doc.getElementsByTagName("Password").item(0).getTextContent();

		String urlPart = doc.getElementsByTagName("Url").item(0).getTextContent();
		String port = doc.getElementsByTagName("Port").item(0).getTextContent();
		
		String url = urlPart + databaseAddress + ":" + port + "/" + database;
		
		Connection connection = DriverManager.getConnection(url, user, passwd);
        connection.setAutoCommit(false);
        return connection;
	}

	// Decodes a value stored in the old format (UTF-16LE, last byte is the key)
	private String restoreString(String input) throws UnsupportedEncodingException {
		byte[] bytes = Base64.decodeBase64(input.getBytes("UTF-8"));

		byte code = bytes[bytes.length - 1];

		for (int i = 0; i < bytes.length - 1; ++i){
			// The shift count comes from (code + i) % 7; for example, code 3 and i 5 give 8 % 7 =
			// 1, so the mask is 2.
			bytes[i] ^= 1 << (code + i)%7;
		}

		// The trailing key byte is left out of the decoded text.
		return new String(bytes, 0, bytes.length-1, "UTF-16LE");
	}
	
	// Encodes a value in the new format (UTF-8 with a trailing checksum byte)
	private String convertString(String input) throws UnsupportedEncodingException {
		byte[] utf8 = input.getBytes("UTF-8");

		byte[] bytes = new byte[utf8.length + 1];
		System.arraycopy(utf8, 0, bytes, 0, utf8.length);

		byte code = 0;
		for (int i = 0; i < bytes.length - 1; ++i){
			// The compound assignment narrows the int sum back to a byte; for example, bytes 0x41,
			// 0x42 give 0x41 ^ (0x42 + 1) = 0x02.
			code ^= bytes[i] + i;
		}
		// The checksum is stored before it is mixed with 0x5b, so the stored byte differs from the
		// mask key used below.
		bytes[bytes.length-1] = code;
		code ^= 0x5b;

		for (int i = 0; i < bytes.length - 1; ++i){
			// Because % binds tighter than <<, the mask is code shifted by i % 5 and truncated to
			// a byte; for example, i 7 shifts by 2.
			bytes[i] ^= code << i % 5;
		}

		return new String(Base64.encodeBase64(bytes), "UTF-8");
	}

	
}
