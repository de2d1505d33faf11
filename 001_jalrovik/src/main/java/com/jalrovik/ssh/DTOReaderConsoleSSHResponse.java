package com.jalrovik.ssh;

/**
 * The exit status and output of a command run on the reader's console.
 */
public class DTOReaderConsoleSSHResponse {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
