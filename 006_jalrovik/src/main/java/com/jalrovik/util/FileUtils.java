package com.jalrovik.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Util class for file handling
 *
 */
public class FileUtils {
	private static final Logger logger = LogManager.getLogger(FileUtils.class);
	private static final Pattern CRLF_PATTERN = Pattern.compile("[\r\n]");

	private FileUtils() {
	}

	/**
	 * Retrieve property from configuration file.
	 *
	 * @param fileName     the file name
	 * @param propertyName the property name
	 *
	 * @return the string
	 */
	public static String retrievePropertyFromConfigurationFile(final String fileName,
			final String propertyName) {
		// Stays null when the file cannot be read or lacks the property; the IO error is logged,
		// not thrown.
		String propertyValue = null;
		Properties properties = new Properties();
		
		try (FileInputStream file = new FileInputStream(fileName)){
			properties.load(file);
			propertyValue = properties.getProperty(propertyName);
		} catch (IOException ioe) {
			logger.error("Error occurred while trying to read property {} from {}: {}",
					propertyName, fileName, ioe.getMessage());
		}
		
		return propertyValue;
	}

	/**
	 * Replace text in file.
	 *
	 * @param changes The map of changes to be applied.
	 * @param filePath     The file path.
	 */
	public static void replaceTextInFile(final Map<String, String> changes,
			final String filePath) {
		// The whole file is read into memory and then written back; lines that match no key are
		// kept as they were.
		// A file that could not be read whole is left as it is.
		List<String> modifiedFileContents = getModifiedFileContentsAsList(changes, filePath);
		if (modifiedFileContents != null) {
			storeListToFile(modifiedFileContents, filePath);
		}
	}

	/**
	 * Gets the modified file contents as a list.
	 *
	 * @param filePath			The file path.
	 * @param changes The map of changes to be applied.
	 * @return the modified file contents as list, or null if the file could not be read
	 */
	private static List<String> getModifiedFileContentsAsList(
			final Map<String, String> changes, final String filePath) {
		List<String> listFileLines = getOriginalFileContentsAsList(filePath);
		if (listFileLines == null) {
			return null;
		}

		for (int i = 0; i < listFileLines.size(); i++) {
			for (var entry : changes.entrySet()) {
				String textToFind = entry.getKey();

				// A matching line is replaced whole, not just its prefix. The break means only the
				// first matching key in the map's iteration order applies to a line.
				if (listFileLines.get(i).startsWith(textToFind)) {
					listFileLines.set(i, entry.getValue());
					break;
				}				
			}
		}
				
		return listFileLines;
	}

	/**
	 * Gets the original file contents as a list.
	 *
	 * @param filePath The file path.
	 *
	 * @return the original file contents as list, or null if the file could not be read
	 */
	private static List<String> getOriginalFileContentsAsList(final String filePath) {
		List<String> listFileLines = new ArrayList<>();
		
		try (BufferedReader br = new BufferedReader(new FileReader(filePath));){
			String line;
			while ((line = br.readLine()) != null) {
				listFileLines.add(line);
			}
		} catch (IOException ex) {
			// A read error is logged, and null is returned instead of the lines read before it.
			logger.error("Failed to read file: {}", filePath, ex);
			return null;
		} 
		
		return listFileLines;
	}

	/**
	 * Store list to file.
	 *
	 * @param listFileLines The file lines to be stored in the file.
	 * @param filePath			  the file path
	 */
	private static void storeListToFile(List<String> listFileLines, final String filePath) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));) {
			for (String line : listFileLines) {
				bw.write(line);
				// newLine writes the platform line separator, so a rewritten file takes this
				// platform's line endings.
				bw.newLine();
			}
		} catch (IOException ex) {
			logger.error("Failed to write to file: {}", filePath, ex);
		}
	}

	/**
	 * Extracts the value of the property from the string.
	 *
	 * @param content      The content where the property will be searched.
	 * @param propertyName the property name for which we extract the value.
	 * @return the property value if it is found, null otherwise.
	 */
	public static String extractPropertyValue(final String content, final String propertyName) {
		if (propertyName == null) {
			return null;
		}

		// "\r\n" splits into two breaks; the empty string between them has no '=', so it is
		// skipped.
		String[] contentLines = CRLF_PATTERN.split(content);

		for (String contentLine : contentLines) {
			String[] pair = contentLine.split("=");

			// Only a line with exactly one '=' and text after it counts. "a=b=c" gives three
			// parts, and "a=" gives one because split drops trailing empty strings. Names are
			// compared without trimming.
			if (pair.length == 2) {
				if (propertyName.equals(pair[0])) {
					return pair[1];
				}
			}
		}

		return null;
	}

	/**
	 * Gets the zip file that contains a list of files provided.
	 *
	 * @param destinationFile 	  The zip in which the source file will be contained
	 * @param sourceFiles The list of file paths
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void zipFiles(String destinationFile, List<String> sourceFiles) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(destinationFile);
		        ZipOutputStream zipOut = new ZipOutputStream(fos)) {
			
			for (String sourceFile : sourceFiles) {
				File fileToZip = new File(sourceFile);
		        zipFile(zipOut, fileToZip);
		    }
		}
	}
	
	/**
	 * Adds an entry to the ZipOutputStream for the given File.
	 *
	 * @param zipOut the zip output stream
	 * @param fileToZip the file to zip
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static void zipFile(ZipOutputStream zipOut, File fileToZip) throws IOException {
		 try (FileInputStream fis = new FileInputStream(fileToZip)) {
	        // Entries are named by file name only, so two sources with the same name in different
	        // directories make putNextEntry throw for a duplicate entry.
	        ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
	        zipOut.putNextEntry(zipEntry);
	        byte[] bytes = new byte[1024];
			int length;
			
	        // read returns -1 at end of file, which ends the loop.
	        while((length = fis.read(bytes)) >= 0) {
	            zipOut.write(bytes, 0, length);
	        }
	    } 
	}
	
	/**
	 * Logs the given information within a file.
	 *
	 * @param information the information to be logged in the file
	 * @param fileName    the file name
	 */
	public static void logInformationInFile(String information, String fileName) {
		Path file = Paths.get(fileName);
		BufferedWriter bufferedWriter = null;
		
		try {
			if (!Files.exists(file)) {
				Files.createFile(file);
			}
			
			// Opened with no options, the writer truncates an existing file, so the information
			// replaces any earlier content.
			bufferedWriter = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
			bufferedWriter.write(information);
		} catch (IOException ioe) {
			logger.error("An exception has occurred while trying to create file {}: {}", 
					fileName, ioe.getMessage(), ioe);
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException ioe) {
					logger.error("An exception has occurred while trying to close the buffered writer: {}", 
							ioe.getMessage(), ioe);
				}
			}
		}
	}
	
	/**
	 * Replaces the '\' path separator with '/' for Windows platform.
	 *
	 * @param path the path that could contain the '\'
	 * @return the path with '/' separators
	 */
	public static String escapePathSeparatorForWindows(String path) {
		// Every backslash is replaced, not only those used as separators.
		return path.replace("\\", "/");
	}
}
