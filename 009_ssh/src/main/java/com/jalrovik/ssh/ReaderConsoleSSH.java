/*
 * Runs one console command over SSH on a reader and returns its text output and exit status.
 * executeCommand opens a JSch session and an exec channel, reads the output to end of stream,
 * waits for the channel to close and then records the exit status. A finally block always
 * disconnects the channel and then the session through two helpers that catch and log their own
 * errors. The status starts at -1 and is replaced only after the command has run, so any exception
 * leaves -1 and no message set.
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

public class ReaderConsoleSSH {

    /**
     * Values a caller can compare with the response status; only -1 is set locally, other values
     * arrive as the remote exit status.
     */
    public static final int CLEARED_SUCCESFULLY = 0;
    public static final int LLRP_CONN_DOES_NOT_EXIST = 8;
    public static final int EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH = -1;

    public static final String PASSWORD = "changeme";
    public static final String USER = "root";

    //Reader console commands
    public static final String CLEAR_SESSION_COMMAND = "config rfid llrp connclose";
    public static final String SHOW_SYSTEM_PLATFORM = "show system platform";
    public static final String SHOW_RFID_LLRP_CONFIG = "show rfid llrp config";
    public static final String SHOW_RFID_LLRP_CAPABILITIES = "show rfid llrp capabilities";
    public static final String REBOOT = "reboot";

    public static final String UPTIME_SECONDS = "UptimeSeconds";
    public static final String LLRP_CONFIG = "LLRPConfig";
    public static final String XML_HEADER = "<?xml version=\"1.0\"?>";

    public static final String NO_BUFFER_SPACE_AVAILABLE = "No buffer space available";

    private static Logger logger = LogManager.getLogger(ReaderConsoleSSH.class);

    private ReaderConsoleSSH() {

    }

    /**
     * Executes a command on reader console, this function establishes a JSch Session
     * and opens a channel. Executes command on the channel and then the channel and
     * session are closed.
     * It returns DTOReaderConsoleSSHResponse, this class represents the response
     * received from the SSH exec channel.
     *
     * @param ipAddress          the ip address to connect to. After execution connection is closed
     * @param command            the console command to execute
     **/
    public static DTOReaderConsoleSSHResponse executeCommand(String ipAddress, String command) {

        DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse = new DTOReaderConsoleSSHResponse();
        //try to connect
        Session session = null;
        Channel channel  = null;
        try {
            // Set first so that a failure at any later step still returns -1 rather than a default
            // status.
            dtoReaderConsoleSSHResponse.setStatus(EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH);
            JSch jsch=new JSch();
            // Port 22 is the standard SSH port; the user and password come from the constants
            // above.
            session = jsch.getSession(USER, ipAddress, 22);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setPassword(PASSWORD);
            session.connect();
            logger.debug("SSH session established from PeripheralAgent");

            logger.debug("Executing command: {}", command);

            channel=session.openChannel("exec");
            ((ChannelExec)channel).setCommand(command);
            // A null input stream sends the remote command no stdin from this side; stderr goes to
            // System.err, and the true flag keeps System.err open when the channel closes.
            channel.setInputStream(null);
            ((ChannelExec)channel).setErrStream(System.err, true);
            // Taken before connect so output that arrives as soon as the command starts is not
            // missed.
            InputStream in=channel.getInputStream();

            channel.connect();

            StringBuilder response = new StringBuilder();

            String currentLine ;
            // Try-with-resources on the existing stream closes both it and the reader; the reader
            // decodes with the platform default charset.
            try ( in;
                  BufferedReader brInputStream = new BufferedReader(new InputStreamReader(in))){

                // readLine strips line terminators, so each line gets "\n" back; remote "a\r\nb"
                // becomes "a\nb\n".
                while ((currentLine = brInputStream.readLine()) != null) {
                    response.append(currentLine + "\n");
                }
            }
            // The exit status comes with the channel's close, which may follow the end of output.
            while (!channel.isClosed()) {
                // Polls every 10 ms and stops only once the channel reports closed, so the exit
                // status read below is final.
                Thread.sleep(10);
            }
            dtoReaderConsoleSSHResponse.setMessage(response.toString());
            logger.debug("SSH command response from reader to PeripheralAgent {}", dtoReaderConsoleSSHResponse.getMessage());
            dtoReaderConsoleSSHResponse.setStatus(channel.getExitStatus());

            if(channel.isClosed()){
                logger.debug("SSH channel closed with exit-status: {}", channel.getExitStatus());
            }

        }catch(Exception e) {

            // Matches only when the whole exception message equals this text, ignoring case.
            if (NO_BUFFER_SPACE_AVAILABLE.equalsIgnoreCase(e.getMessage())) {
                checkAvailableTcpPort();
            }

            logger.error(e);
        }finally{
            // Channel first, because it runs over the session; both may still be null if
            // connecting failed early.
            closeChannelGracefully(channel);
            closeSessionGracefully(session);
        }
        return dtoReaderConsoleSSHResponse;
    }

    /**
     * Diagnostic only: the free port found is logged and never used to retry.
     */
    private static void checkAvailableTcpPort() {
        try {
            int availableTcpPort = SocketUtils.findAvailableTCPPort();
            logger.info("The following TCP port is available on the system: {}", availableTcpPort);
        } catch (IllegalStateException ise) {
            logger.error("No available port could be found on the system");
        } catch (Exception e) {
            logger.error("An exception occurred while trying to determine the available port: {} / {}", e, e.getMessage());
        }
    }

    /**
     * The null check covers failures before openChannel; a failed disconnect is logged so the
     * session still closes.
     */
    private static void closeChannelGracefully(Channel channel) {
        try {
            if (channel != null) {
                channel.disconnect();
                logger.debug("SSH channel disconnected");
            }
        }catch (Exception e){
            logger.error("SSH channel could not be disconnected: {} / {}", e, e.getMessage());
        }
    }

    private static void closeSessionGracefully(Session session) {
        try{
            if (session != null) {
                session.disconnect();
                logger.debug("SSH session disconnected");
            }
        }catch (Exception e){
            logger.error("SSH session could not be disconnected: {} / {}", e, e.getMessage());
        }
    }
}
