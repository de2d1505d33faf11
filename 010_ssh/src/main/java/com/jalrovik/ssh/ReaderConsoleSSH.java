/*
 * Runs one shell command on a remote device over SSH on port 22 with JSch and returns the
 * command's standard output and exit status in a DTO. executeCommand opens a session, then an exec
 * channel, reads output line by line until it ends, waits for the channel to close, and then
 * records the exit status. Whatever happens, the finally block closes the channel and then the
 * session through helpers that log errors instead of throwing them.
 */
package com.jalrovik.ssh;

import com.jalrovik.utils.SocketUtils;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ReaderConsoleSSH {

	public static final int CLEARED_SUCCESFULLY = 0;
	public static final int LLRP_CONN_DOES_NOT_EXIST = 8;
	public static final int EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH = -1;

	public static final String PASSWORD = "dordavo";
	public static final String USER = "root";
	public static final String CLEAR_SESSION_COMMAND = "config rfid llrp connclose";
	public static final String SHOW_SYSTEM_PLATFORM = "show system platform";
	public static final String SHOW_RFID_LLRP_CONFIG = "show rfid llrp config";
	public static final String SHOW_RFID_LLRP_CAPABILITIES = "show rfid llrp capabilities";
	public static final String REBOOT = "reboot";

	public static final String UPTIME_SECONDS = "UptimeSeconds";
	public static final String LLRP_CONFIG = "LLRPConfig";
	public static final String XML_HEADER = "<?xml version=\"1.0\"?>";

	public static final String NO_BUFFER_SPACE_AVAILABLE = "No buffer space available";

	private static Logger LOGGER = LogManager.getLogger(ReaderConsoleSSH.class);

	private ReaderConsoleSSH() {
		// Private constructor  
	}

	/**
	 * A null or empty username or password falls back to USER or PASSWORD. The message holds
	 * stdout only, since stderr is sent to System.err.
	 */
	public static DTOReaderConsoleSSHResponse executeCommand(String ipAddress, String command, String username, String password) {
		
		DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse = new DTOReaderConsoleSSHResponse();

		Session session = null;
		Channel channel = null;

		try {

			// Preset so that any exception leaves -1 in the DTO; only a completed run overwrites
			// it with the remote exit code.
			dtoReaderConsoleSSHResponse.setStatus(EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH);

			JSch jsch = new JSch();
			session = jsch.getSession(username != null && !username.isEmpty() ? username : USER, ipAddress, 22);
			Properties config = new Properties();
			// With host key checking off, a device whose key is not yet known does not make
			// connect() fail.
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(password != null && !password.isEmpty() ? password : PASSWORD );
			session.connect();
			LOGGER.debug("SSH session established from PeripheralAgent");

			LOGGER.debug("Executing command: {}", command);
			channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand(command);
			// The remote command gets no standard input.
			channel.setInputStream(null);
			((ChannelExec) channel).setErrStream(System.err, true);
			// The stream is taken before channel.connect(), so output that arrives as soon as the
			// command starts is not lost.
			InputStream in = channel.getInputStream();

			channel.connect();
			StringBuilder response = new StringBuilder();
			// Try-with-resources closes the reader and the stream even if readLine throws.
			try (in;
				 BufferedReader brInputStream = new BufferedReader(new InputStreamReader(in))) {
				String currentLine;
				while ((currentLine = brInputStream.readLine()) != null) {
					// readLine strips line terminators and every line gets a "\n" back, so output
					// "a\r\nb" becomes "a\nb\n", with a trailing newline added.
					response.append(currentLine + "\n");
				}
			}
			// The exit status comes with the channel's close, which may follow the end of output.
			while (!channel.isClosed()) {
				// Polls every 10 ms with no upper bound, so the exit status is read only after the
				// close.
				Thread.sleep(10);
			}
			dtoReaderConsoleSSHResponse.setMessage(response.toString());
			LOGGER.debug("SSH command response from reader to PeripheralAgent {}", dtoReaderConsoleSSHResponse.getMessage());
			dtoReaderConsoleSSHResponse.setStatus(channel.getExitStatus());

			if( channel.isClosed() ){
				LOGGER.debug("SSH channel closed with exit-status: {}", channel.getExitStatus());
			}

		}
		catch (Exception e) {
			// The check matches the whole exception message, ignoring case. On a match it only
			// logs a free port for diagnosis, and the status stays -1.
			if ( NO_BUFFER_SPACE_AVAILABLE.equalsIgnoreCase(e.getMessage()) ){
				checkAvailableTcpPort();
			}
			LOGGER.error(e);
		} finally {
			// The channel is closed before the session that carries it. Either one may still be
			// null if setup failed before it was created.
			closeChannelGracefully(channel);
			closeSessionGracefully(session);
		}

		return dtoReaderConsoleSSHResponse;

	}

	/**
	 * Logs a TCP port that is currently available on the system
	 **/
	private static void checkAvailableTcpPort() {
		try {
			// An IllegalStateException is treated as meaning that no free port exists, and it gets
			// its own log message.
			int availableTcpPort = SocketUtils.findAvailableTCPPort();
			LOGGER.info("The following TCP port is available on the system: {}", availableTcpPort);
		} catch (IllegalStateException ise) {
			LOGGER.error("No available port could be found on the system");
		} catch (Exception e) {
			LOGGER.error("An exception occurred while trying to determine the available port: {} / {}", e, e.getMessage());
		}
	}

	/**
	 * Gracefully closes SSH channel
	 **/
	private static void closeChannelGracefully(Channel channel){
		try {
			if (channel != null) {
				channel.disconnect();
				LOGGER.debug("SSH channel disconnected");
			}
		} catch(Exception e){
			LOGGER.error("SSH channel could not be disconnected: {} / {}", e, e.getMessage());
		}
	}

	/**
	 * Gracefully closes SSH session
	 **/
	private static void closeSessionGracefully(Session session){
		try {
			if (session != null) {
				session.disconnect();
				LOGGER.debug("SSH session disconnected");
			}
		} catch(Exception e){
			LOGGER.error("SSH session could not be disconnected: {} / {}", e, e.getMessage());
		}
	}
}
