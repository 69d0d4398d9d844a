/*
 * Runs DBConnector against an in-memory H2 database: a script file creates and fills a table, then
 * queries given as a string or read from a file bring the rows back.
 */
package pl.welrelix.dlibra.updating.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBConnectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive when its connection closes, so the
	 * table made from init.sql is still there for the query read from count.sql.
	 */
	private final DBConnector db = new DBConnector("jdbc:h2:mem:dbconnector;DB_CLOSE_DELAY=-1", "sa", "",
			"org.h2.Driver");

	private File file(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void scriptRunsAndRowsComeBack() throws Exception {
		// One file holds several statements, each ended by a semicolon and a line break.
		db.executeStatementFromFile(file("init.sql", "CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(20));\n"
				+ "INSERT INTO item VALUES (1, 'one');\nINSERT INTO item VALUES (2, 'two');\n").getPath());

		ResultSet rs = db.executeQuery("SELECT name FROM item ORDER BY id");
		assertTrue(rs.next());
		assertEquals("one", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("two", rs.getString(1));
		assertFalse(rs.next());
		// The connection is closed once the rows are read, and the next query still works on the
		// same database.
		db.closeConnection();

		rs = db.executeQueryFromFile(file("count.sql", "SELECT COUNT(*) FROM item").getPath());
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		db.closeConnection();
	}

	@Test
	public void missingScriptThrowsAndBadQueryGivesNull() throws Exception {
		try {
			// A missing script file throws FileNotFoundException, while invalid SQL makes
			// executeQuery return null instead of throwing.
			db.executeStatementFromFile(new File(tmp.getRoot(), "missing.sql").getPath());
			fail();
		} catch (FileNotFoundException e) {
			// expected
		}
		assertNull(db.executeQuery("SELECT FROM nowhere"));
		db.closeConnection();
	}
}
