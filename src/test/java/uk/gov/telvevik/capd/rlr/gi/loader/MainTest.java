/*
 * Integration tests that start Main as a separate JVM in a fresh temporary folder and judge it by
 * its combined output and exit code. Before each test, props is loaded from loader.properties in
 * the working directory and the load tables are emptied. Each test stages loads directly over
 * JDBC, runs the loader, then reads back each load's status in id order. connect, stage and
 * assertStatuses all use the same props.
 */
package uk.gov.telvevik.capd.rlr.gi.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs Main as the program runs, in a child JVM started in a temporary folder, against the
 * PostgreSQL stand-in for the RLR database that stubs/rlr-database.sh starts.
 */
public class MainTest {

	/**
	 * Order matters: stage puts its i-th parcel id into the i-th table, so stage(2, "P2") fills
	 * only load_parcel_boundaries, and more than three ids would overrun the array.
	 */
	private static final String[] STAGING_TABLES = { "load_parcel_boundaries", "load_land_cover", "load_land_types" };

	private final Properties props = new Properties();
	private int exitCode;
	private String output;

	@Before
	public void clearTables() throws Exception {
		try (FileInputStream in = new FileInputStream("loader.properties")) {
			props.load(in);
		}
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			// CASCADE also empties any table whose foreign keys reference load_summary, so no
			// earlier test's loads remain.
			statement.executeUpdate("TRUNCATE load_summary CASCADE");
		}
	}

	@Test
	public void startsWithoutPropertiesAndFails() throws Exception {
		// The empty folder has no loader.properties, so Main fails at startup.
		run(Files.createTempDirectory("loader"));
		assertTrue(output, output.startsWith("RLR GI Loader v. 1.0"));
		assertTrue(output, output.contains("Cannot read properties file: loader.properties"));
		assertTrue(exitCode != 0);
	}

	@Test
	public void loadsStagedLoadsAndLeavesUnstagedOnes() throws Exception {
		stage(1, "P1", "P1", "P1");
		stage(2, "P2", "P2", "P2");
		stage(3);
		runWithProperties("");
		assertEquals(output, 0, exitCode);
		// Loads 1 and 2 end with status 1, while load 3, staged with no rows, keeps status 0.
		assertStatuses("110");
	}

	@Test
	public void warningsStopTheRunOldestIdFirst() throws Exception {
		stage(3, "P3", "P3", "P3");
		stage(2, "P2");
		stage(1, "P1", "P1", "P1");
		runWithProperties("");
		assertEquals(output, 1, exitCode);
		// Load 3 was inserted first but keeps status 0, so loads run by id: load 1 gets 1, load 2
		// with only one staged row gets 3, and the run stops with exit code 1.
		assertStatuses("130");
	}

	@Test
	public void errorsStopTheRunAndDebugPrintsTheExitCode() throws Exception {
		// The null stages a load_land_types row with no parcel id.
		stage(1, "P1", "P1", null);
		runWithProperties("debug=true");
		assertEquals(output, 2, exitCode);
		assertTrue(output, output.contains("[DEBUG] Exiting with exit code = 2"));
		assertStatuses("2");
	}

	@Test
	public void wrongPasswordIsAnError() throws Exception {
		// Properties keeps the last value read for a key, so this appended line overrides the
		// copied password.
		runWithProperties("database_password=wrong");
		assertEquals(output, 2, exitCode);
		assertTrue(output, output.contains("[ERROR] Error connection to the database"));
	}

	private Connection connect() throws Exception {
		return DriverManager.getConnection(props.getProperty("database_url"), props.getProperty("database_user"),
				props.getProperty("database_password"));
	}

	/**
	 * Adds a load summary with status 0 and, for each given parcel id, a row in the staging table
	 * at the same position; a null parcel id stages a row without one.
	 */
	private void stage(long id, String... parcelIds) throws Exception {
		try (Connection connection = connect();
				PreparedStatement summary = connection.prepareStatement("INSERT INTO load_summary (id_load) VALUES (?)")) {
			summary.setLong(1, id);
			summary.executeUpdate();
			for (int i = 0; i < parcelIds.length; i++) {
				try (PreparedStatement row = connection.prepareStatement(
						"INSERT INTO " + STAGING_TABLES[i] + " (id_load, parcel_id) VALUES (?, ?)")) {
					row.setLong(1, id);
					row.setString(2, parcelIds[i]);
					row.executeUpdate();
				}
			}
		}
	}

	/** Checks the statuses of the loads, in id order. */
	private void assertStatuses(String statuses) throws Exception {
		StringBuilder found = new StringBuilder();
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT status FROM load_summary ORDER BY id_load")) {
			while (resultSet.next()) {
				// Statuses are joined with no separator, so "110" means three loads with statuses
				// 1, 1 and 0.
				found.append(resultSet.getLong(1));
			}
		}
		assertEquals(statuses, found.toString());
	}

	/** Runs Main in a folder holding a copy of the root loader.properties, with one more line that overrides a setting. */
	private void runWithProperties(String line) throws Exception {
		Path dir = Files.createTempDirectory("loader");
		Path file = Files.copy(Paths.get("loader.properties"), dir.resolve("loader.properties"));
		// The leading newline keeps the override on its own line even if the copied file has no
		// final newline; ISO-8859-1 is the encoding Properties.load reads from a stream.
		Files.write(file, ("\n" + line + "\n").getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
		run(dir);
	}

	private void run(Path dir) throws IOException, InterruptedException {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The child uses the test JVM's java binary and classpath, and stderr is merged into
		// stdout so the assertions see both.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = process.waitFor();
	}
}
