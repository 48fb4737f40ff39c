package uk.gov.telvevik.capd.rlr.gi.loader;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Loader {

	private final Properties props;
	private Connection connection;
	
	/**
	 * Creates a new instance using a Properties object.
	 * 
	 * @param props Properties object.
	 */
	public Loader(Properties props) {
		this.props = props;
	}
	
	/**
	 * This is the public method used to perform the loading process.
	 */
	public void load() {
		openConnection();
		try {
			final List<Long> loadIds = getLoadSummaries();
			for (Long id : loadIds) {
				loadId(id);
			}
		} finally {
			// Runs only when load finishes normally, since critical and a non-zero exit code end
			// the process through System.exit.
			closeConnection();
		}
	}	
	
	/**
	 * Processes an individual load id.
	 * 
	 * @param id Load id.
	 */
	private void loadId(Long id) {
		CallableStatement call = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		int exitCode = 0;
		
		try {
			// Call the stored procedure to perform the loading.
			call = connection.prepareCall("{ call load_rlr_pck.START_LOAD(?) }");
			call.setLong(1, id);
			call.executeUpdate();
			// Auto-commit is off on this connection, so without this commit the procedure's work
			// would be lost when the connection closes.
			connection.commit();
			call.close();
			call = null;
		
			// Fetch the load summary record to check the status. A status of 2 or above leads to
			// a non-zero exit code. An SQL exception is deemed a serious error and the application
			// terminates with an exit code of 2.
			statement = connection.prepareStatement("SELECT status FROM load_summary WHERE id_load=?");
			statement.setLong(1, id);
			resultSet = statement.executeQuery();
			if (resultSet.next() == false) {
				// We should always have a load summary here. If not this is deemed to be a serious error.
				critical("Cannot retrieve LOAD_STATUS with id " + id + " after data loading");
			} else {
				long status = resultSet.getLong(1);
				// Status 0 or 1 leaves the exit code at 0 and moves on to the next id; 3 maps to
				// 1, while 2 and anything above 3 map to 2.
				if (status == 2) {
					// We received errors during the load.
					exitCode = 2;
				} else if (status == 3) {
					// We received warnings but no errors during the load.
					exitCode = 1;
				} else if (status > 2) {
					// Any other status above 3 is treated as an error.
					exitCode = 2;
				}
			}
		} catch (SQLException e) {
			critical("Error executing load procedure: " + e.getMessage());
		} finally {
			try {
				if (call != null) call.close();
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch(SQLException e) {
				warn("Cannot release resources sfter procedure call: " + e.getMessage());
			}
		}
		
		debug("Exiting with exit code = " + exitCode);
		if (exitCode != 0) {
			// System.exit stops the whole run here, so any later load ids in the list are left
			// unprocessed after a load ending with warnings or errors.
			System.exit(exitCode);
		}
	}

	/**
	 * Fetches the outstanding load summaries.
	 *  
	 * @return List of load summaries.
	 */
	private List<Long> getLoadSummaries() {
		
		final List<Long> summaries = new ArrayList<>();
		
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		
		try {
			// Only summaries with status 0 that have rows in at least one of the three staging
			// tables are picked up, in ascending id order, so loads run oldest id first.
			statement = connection.prepareStatement("SELECT * FROM load_summary s WHERE status = 0 AND ( EXISTS (SELECT 1 FROM load_parcel_boundaries x WHERE x.id_load = s.id_load) OR EXISTS (SELECT 1 FROM load_land_cover x WHERE x.id_load = s.id_load) OR EXISTS (SELECT 1 FROM load_land_types x WHERE x.id_load = s.id_load)) ORDER BY id_load");
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				summaries.add(resultSet.getLong("id_load"));
			}
		} catch (SQLException e) {
			critical("Error loading summaries: " + e.getMessage());
		} finally {
			try {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			} catch(SQLException e) {
				warn("Cannot release resources sfter query: " + e.getMessage());
			}
		}
		
		return summaries;
	}
	
	/**
	 * Opens a database connection.
	 */
	private void openConnection() {
		try {
			// Loads the Oracle driver class explicitly before DriverManager is asked for a
			// connection.
			Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
			String url = props.getProperty("database_url");
			String user = props.getProperty("database_user");
			String password = props.getProperty("database_password");
			connection = DriverManager.getConnection(url, user, password);
			// Commits are made explicitly after each stored procedure call.
			connection.setAutoCommit(false);		
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | SQLException e) {
			critical("Error connection to the database: " + e.getMessage());
		}
	}
	
	/**
	 * Closes a database connection.
	 */
	private void closeConnection() {
		try {
			connection.close();
		} catch (SQLException e) {
			warn("Error disconnection from teh database: " + e.getMessage());
		}
	}
	
	/**
	 * Writes a warning message to standard error.
	 * 
	 * @param msg Message.
	 */
	private void warn(String msg) {
		System.err.print("[WARN ] ");
		System.err.println(msg);
	}
	
	/**
	 * Writes an error message to standard error and then terminates the application with exit code 2.
	 * 
	 * @param msg Message.
	 */
	private void critical(String msg) {
		System.err.print("[ERROR] ");
		System.err.println(msg);
		// Exits with code 2 from any caller, so finally blocks that call close do not run after
		// this point.
		System.exit(2);
	}
	
	/**
	 * Writes a debug level logging message.
	 * 
	 * @param msg Message.
	 */
	private void debug(String msg) {
		final String debug = props.getProperty("debug", "false");
		// Debug output is written only when the debug property is "true", in any case; a missing
		// property counts as false.
		if (debug.equalsIgnoreCase("true")) {
			System.out.print("[DEBUG] ");
			System.out.println(msg);
		}
	}
}
