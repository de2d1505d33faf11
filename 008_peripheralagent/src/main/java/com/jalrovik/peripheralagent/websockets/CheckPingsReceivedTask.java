/*
 * Drops a web socket whose client has gone quiet. The task is run on a schedule and compares the
 * time since the last recorded ping with a 10-second threshold. When the threshold is reached, it
 * asks the WebSocketsManager bean to destroy the socket by ID. The timestamp starts at
 * construction, so a new socket gets the full threshold before its first message.
 */
package com.jalrovik.peripheralagent.websockets;

import com.jalrovik.peripheralagent.PeripheralAgentSpringContext;

import java.time.Duration;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckPingsReceivedTask implements Runnable {

    private static final int DROP_WEBSOCKET_TIME_THRESHOLD_IN_SECONDS = 10;
    private static final Logger log = LoggerFactory.getLogger(CheckPingsReceivedTask.class);
    private LocalDateTime lastPingReceivedTimestamp;
    private long webSocketID;

    public CheckPingsReceivedTask(long webSocketID) {
        this.webSocketID = webSocketID;
        lastPingReceivedTimestamp = LocalDateTime.now();
    }

    @Override
    public void run() {
        // getSeconds truncates, so 9.9 seconds of silence counts as 9 and does not trigger a drop
        // yet.
        long timeFromLastPingInSeconds = Duration.between(lastPingReceivedTimestamp, LocalDateTime.now()).getSeconds();
        log.debug("Time from last ping: {}", timeFromLastPingInSeconds);
        if (timeFromLastPingInSeconds >= DROP_WEBSOCKET_TIME_THRESHOLD_IN_SECONDS) {
            log.debug("No pings received in the last {} seconds. Web Socket should be dropped", timeFromLastPingInSeconds);
            // Nothing here cancels the schedule, so later runs call this again. destroyWebSocket
            // returns at once after the ID has been removed from its map.
            PeripheralAgentSpringContext.getBean(WebSocketsManager.class).destroyWebSocket(webSocketID);
        }
    }

    /**
     * Any caller can move the timestamp; WebSocketAdapter does so on every incoming message.
     */
    public void updateLastPingReceivedTimestamp(LocalDateTime timestamp) {
        lastPingReceivedTimestamp = timestamp;
    }
}
