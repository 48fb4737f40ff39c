/*
 * Starts the loader: prints the version, reads loader.properties into a Properties object and
 * passes it to a Loader, whose load call does the database work; an I/O failure while reading
 * exits with code 2.
 */
package uk.gov.telvevik.capd.rlr.gi.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Main {

	private static final String PROPS_FILE_NAME = "loader.properties";
	private static final String VERSION = "RLR GI Loader v. 1.0";
	
	public static void main(String[] args) {
		System.out.println(VERSION);
		
		// The relative name resolves against the process's working directory.
		File file = new File(PROPS_FILE_NAME);
		if ((file.exists() == false) || (file.isFile() == false) || (file.canRead() == false)) {
			throw new IllegalStateException("Cannot read properties file: " + PROPS_FILE_NAME);
		}
		
		try {
			FileInputStream in = new FileInputStream(file);
			Properties props = new Properties();
			props.load(in);
			in.close();
			
			Loader loader = new Loader(props);
			loader.load();
		} catch (IOException e) {
			System.err.println("Error reading: " + file.getAbsolutePath());
			System.exit(2);
		}
	}
}
