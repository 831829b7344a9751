package com.ibm.servicestation.model.internal;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The embedded H2 database of the model store: one file in a folder of the workspace, reached
 * through a single connection. Callers serialise their use of it.
 */
final class Database {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Name of the database in its folder (H2 adds ".mv.db"). */
	private static final String NAME = "model"; //$NON-NLS-1$

	/** The tables; each statement leaves an existing table as it is. */
	private static final String[] SCHEMA = {
			"CREATE TABLE IF NOT EXISTS SETTING (NAME VARCHAR(200) PRIMARY KEY, VAL VARCHAR(4000))", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS SCOPE_SET (PID VARCHAR(64) PRIMARY KEY, NAME VARCHAR(1000) NOT NULL UNIQUE," //$NON-NLS-1$
					+ " DISPLAY_NAME VARCHAR(1000), ENABLED BOOLEAN NOT NULL, LAST_MODIFIED BIGINT NOT NULL)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS SCOPE_ELEMENT (PID VARCHAR(64) PRIMARY KEY, SET_PID VARCHAR(64) NOT NULL," //$NON-NLS-1$
					+ " PARENT_PID VARCHAR(64), TYPE INT NOT NULL, NAME VARCHAR(1000), DISPLAY_NAME VARCHAR(1000)," //$NON-NLS-1$
					+ " ADDRESS VARCHAR(100), ADDRESS2 VARCHAR(100), SEQ BIGINT NOT NULL," //$NON-NLS-1$
					+ " FOREIGN KEY (SET_PID) REFERENCES SCOPE_SET(PID) ON DELETE CASCADE," //$NON-NLS-1$
					+ " FOREIGN KEY (PARENT_PID) REFERENCES SCOPE_ELEMENT(PID) ON DELETE CASCADE)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS ACCESS_ENTRY (PID VARCHAR(5000) PRIMARY KEY, NAME VARCHAR(1000) NOT NULL," //$NON-NLS-1$
					+ " DISPLAY_NAME VARCHAR(1000), AUTH_CLASS VARCHAR(1000) NOT NULL, ORD INT NOT NULL," //$NON-NLS-1$
					+ " SCOPE_SET_PID VARCHAR(64), PASSWORD_CHANGED BIGINT NOT NULL)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS ACCESS_PROPERTY (ENTRY_PID VARCHAR(5000) NOT NULL, NAME VARCHAR(1000) NOT NULL," //$NON-NLS-1$
					+ " SEQ INT NOT NULL, TEXT_VALUE CHARACTER LARGE OBJECT, BINARY_VALUE BINARY LARGE OBJECT," //$NON-NLS-1$
					+ " PRIMARY KEY (ENTRY_PID, NAME), FOREIGN KEY (ENTRY_PID) REFERENCES ACCESS_ENTRY(PID) ON DELETE CASCADE)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS ANCHOR (IP VARCHAR(100) PRIMARY KEY, SCOPE_SET_PID VARCHAR(64))", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS GATEWAY (IP VARCHAR(100) PRIMARY KEY, SCOPE_SET_PID VARCHAR(64))", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS DISCOVERY_RUN (PID VARCHAR(64) PRIMARY KEY, RUN_ID VARCHAR(64) NOT NULL UNIQUE," //$NON-NLS-1$
					+ " DISPLAY_NAME VARCHAR(1000), PROFILE_NAME VARCHAR(1000), RUN_TYPE VARCHAR(100), SERVER_ID VARCHAR(1000)," //$NON-NLS-1$
					+ " START_TIME BIGINT, END_TIME BIGINT, STATUS INT NOT NULL, TERMINATION INT NOT NULL)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS SENSOR_LOG (PID VARCHAR(64) PRIMARY KEY, RUN_ID VARCHAR(64) NOT NULL," //$NON-NLS-1$
					+ " SENSOR_NAME VARCHAR(1000), TARGET VARCHAR(1000), STATUS VARCHAR(1000), LOG_TIME BIGINT," //$NON-NLS-1$
					+ " SEQ BIGINT NOT NULL, TEXT CHARACTER LARGE OBJECT)", //$NON-NLS-1$
			"CREATE INDEX IF NOT EXISTS SENSOR_LOG_RUN ON SENSOR_LOG(RUN_ID)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS SENSOR (NAME VARCHAR(1000) PRIMARY KEY, DISPLAY_NAME VARCHAR(1000)," //$NON-NLS-1$
					+ " DEFAULT_TIMEOUT VARCHAR(100), CURRENT_TIMEOUT VARCHAR(100))", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS PROFILE (NAME VARCHAR(1000) PRIMARY KEY, DISPLAY_NAME VARCHAR(1000)," //$NON-NLS-1$
					+ " ACTIVE BOOLEAN NOT NULL, SEQ INT NOT NULL)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS PROFILE_SENSOR (PROFILE_NAME VARCHAR(1000) NOT NULL, SENSOR_NAME VARCHAR(1000) NOT NULL," //$NON-NLS-1$
					+ " PRIMARY KEY (PROFILE_NAME, SENSOR_NAME), FOREIGN KEY (PROFILE_NAME) REFERENCES PROFILE(NAME) ON DELETE CASCADE)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS INVENTORY_OBJECT (PID VARCHAR(64) PRIMARY KEY, DATASET VARCHAR(200) NOT NULL," //$NON-NLS-1$
					+ " CLASS_NAME VARCHAR(200) NOT NULL, NAME VARCHAR(1000), DISPLAY_NAME VARCHAR(1000), ADDRESS VARCHAR(100) UNIQUE," //$NON-NLS-1$
					+ " LAST_MODIFIED BIGINT NOT NULL)", //$NON-NLS-1$
			"CREATE INDEX IF NOT EXISTS INVENTORY_OBJECT_DATASET ON INVENTORY_OBJECT(DATASET)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS INVENTORY_PROPERTY (OBJECT_PID VARCHAR(64) NOT NULL, NAME VARCHAR(1000) NOT NULL," //$NON-NLS-1$
					+ " SEQ INT NOT NULL, VAL CHARACTER LARGE OBJECT, PRIMARY KEY (OBJECT_PID, NAME)," //$NON-NLS-1$
					+ " FOREIGN KEY (OBJECT_PID) REFERENCES INVENTORY_OBJECT(PID) ON DELETE CASCADE)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS CLEANUP_ARCHIVE (PID VARCHAR(64) PRIMARY KEY, DISPLAY_NAME VARCHAR(1000)," //$NON-NLS-1$
					+ " CLEANUP_TIME BIGINT NOT NULL)", //$NON-NLS-1$
			"CREATE TABLE IF NOT EXISTS ARCHIVE_OBJECT (ARCHIVE_PID VARCHAR(64) NOT NULL, SEQ INT NOT NULL, PID VARCHAR(64)," //$NON-NLS-1$
					+ " CLASS_NAME VARCHAR(200), NAME VARCHAR(1000), DISPLAY_NAME VARCHAR(1000), LAST_MODIFIED BIGINT," //$NON-NLS-1$
					+ " PROPERTIES CHARACTER LARGE OBJECT, PRIMARY KEY (ARCHIVE_PID, SEQ)," //$NON-NLS-1$
					+ " FOREIGN KEY (ARCHIVE_PID) REFERENCES CLEANUP_ARCHIVE(PID) ON DELETE CASCADE)" }; //$NON-NLS-1$

	private final File folder;
	private Connection connection;

	/**
	 * @param folder the folder holding the database; created when missing
	 */
	Database(File folder) {
		// The folder is not created here but on the first call to connection().
		this.folder = folder;
	}

	/**
	 * @return the connection, opened (and the tables created) on first use
	 */
	Connection connection() throws SQLException {
		// Also reopens after close() or compact(), which leave the connection null.
		if (connection == null || connection.isClosed()) {
			// The store holds the credentials: only the program's user may read it.
			if (folder.mkdirs()) {
				// mkdirs returns true only when it created the folder, so a folder that already
				// exists keeps its permissions. Without POSIX attributes the call throws
				// UnsupportedOperationException; the store then opens anyway after a warning.
				try {
					Files.setPosixFilePermissions(folder.toPath(), PosixFilePermissions.fromString("rwx------")); //$NON-NLS-1$
				} catch (IOException | UnsupportedOperationException e) {
					logger.warn("Cannot restrict the permissions of " + folder, e); //$NON-NLS-1$
				}
			}
			// The H2 driver is called directly, so it need not be registered with DriverManager.
			connection = new org.h2.Driver().connect(url(), new Properties());
			// Each statement commits on its own; a caller that needs several changes to commit
			// together must turn auto-commit off itself.
			connection.setAutoCommit(true);
			try (Statement statement = connection.createStatement()) {
				// Runs on every open. IF NOT EXISTS makes it a no-op for existing tables and
				// indexes, so a changed definition here never alters an existing table. Referenced
				// tables come before the tables with foreign keys to them. The cascades delete a
				// set's elements, an element's exclusions, and the properties of an entry or
				// object together with their parent.
				for (String sql : SCHEMA) {
					statement.execute(sql);
				}
			}
			logger.info("Model store opened: " + folder); //$NON-NLS-1$
		}
		return connection;
	}

	/**
	 * @return true while the connection is open
	 */
	boolean isOpen() {
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			// A failing check counts as closed.
			return false;
		}
	}

	/**
	 * Updates the statistics the database plans its queries with.
	 */
	void analyze() throws SQLException {
		try (Statement statement = connection().createStatement()) {
			statement.execute("ANALYZE"); //$NON-NLS-1$
		}
	}

	/**
	 * Compacts the database file: it is closed, rewritten without unused space, and opened
	 * again.
	 *
	 * @return the size of the file before and after, in bytes
	 */
	long[] compact() throws SQLException {
		long before = file().length();
		try (Statement statement = connection().createStatement()) {
			// SHUTDOWN COMPACT closes the database, so the connection is dropped before the size
			// is measured again.
			statement.execute("SHUTDOWN COMPACT"); //$NON-NLS-1$
		}
		connection = null;
		long after = file().length();
		// Reopening runs the schema statements again. A result of {8388608, 2097152} means the
		// file shrank from 8 MiB to 2 MiB.
		connection();
		return new long[] { before, after };
	}

	/**
	 * Closes the connection; the next use opens it again.
	 */
	void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.warn("Cannot close the model store", e); //$NON-NLS-1$
			}
			// Dropped even when close fails, so the next use opens a fresh connection.
			connection = null;
		}
	}

	/**
	 * @return the database file
	 */
	File file() {
		return new File(folder, NAME + ".mv.db"); //$NON-NLS-1$
	}

	private String url() {
		// DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database in its own shutdown hook, so
		// close() has to be called. The absolute path keeps the location independent of the
		// working directory.
		return "jdbc:h2:file:" + new File(folder, NAME).getAbsolutePath() + ";DB_CLOSE_ON_EXIT=FALSE"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
