/*
 * Runs SQL over JDBC with the stored URL, credentials and driver class name, opening a new
 * connection on each call. executeStatementFromFile runs a file's text and closes everything
 * itself. executeQuery and executeQueryFromFile hand back a live ResultSet, so the caller reads it
 * and then calls closeConnection. Driver and SQL failures are logged rather than thrown.
 */
package pl.welrelix.dlibra.updating.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DBConnector {

    private static final Logger logger = Logger.getLogger(DBConnector.class);

    /**
     * Shared by all calls: each one overwrites it with a fresh connection, so closeConnection
     * reaches only the most recent one.
     */
    private Connection connection;

    private String username;

    private String password;

    private String url;

    private String driverName;

    public DBConnector(String url, String username, String password, String driverName) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.driverName = driverName;
    }

    /**
     * The driver is loaded and the connection opened before the file is checked; a missing file
     * still passes through the finally block that closes both.
     */
    public final void executeStatementFromFile(final String fileName) throws FileNotFoundException {
        Statement s = null;
        try {
            Class.forName(driverName);
            connection = DriverManager.getConnection(url, username, password);
            s = connection.createStatement();
            File file = new File(fileName);
            if (!file.exists()) {
                throw new FileNotFoundException("File with SQL statement to execute wasn't found.");
            }
            // The whole file text goes to a single execute call.
            s.execute(FileUtil.readFile(fileName));
            connection.commit();
        } catch (SQLException e) {
            logger.error("Error occurred: " + e.getMessage());
            logger.debug("executeStatement(String)", e);
        } catch (ClassNotFoundException e) {
            logger.error("Error occurred: " + e.getMessage());
            logger.debug("executeStatement(String)", e);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    logger.error("Error occurred: " + e.getMessage());
                    logger.debug("executeStatement(String)", e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.error("Error occurred: " + e.getMessage());
                    logger.debug("executeStatement(String)", e);
                }
            }
        }
    }

    /**
     * Returns null when the driver or query fails; the statement and connection stay open so the
     * result can be read.
     */
    public final ResultSet executeQuery(final String command) {
        ResultSet rs = null;
        Statement s = null;
        try {
            Class.forName(driverName);
            logger.debug("Trying to access database  " + url + " using " + username);
            connection = DriverManager.getConnection(url, username, password);
            if (connection == null) {
                throw new RuntimeException("Cannot establish connection to database.");
            }
            // Rows can be read only once and in order, and holding cursors over commit keeps the
            // result usable after a commit.
            s = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                    ResultSet.HOLD_CURSORS_OVER_COMMIT);
            rs = s.executeQuery(command);
        } catch (SQLException e) {
            logger.error("Error occurred: " + e.getMessage());
            logger.debug("executeQuery(String)", e);
        } catch (ClassNotFoundException e) {
            logger.error("Error occurred: " + e.getMessage());
            logger.debug("executeQuery(String)", e);
        }
        return rs;
    }

    public final ResultSet executeQueryFromFile(final String fileName) {
        // The file text is read by FileUtil.readFile and then run exactly as executeQuery runs a
        // command.
        return executeQuery(FileUtil.readFile(fileName));
    }

    public void closeConnection() {
        try {
            // A null or already closed connection is skipped, so repeated calls do nothing more.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.warn("Couldn't close connection" + e.getMessage());
        }
    }

}
