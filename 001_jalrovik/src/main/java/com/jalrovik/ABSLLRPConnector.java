package com.jalrovik;

import java.util.concurrent.TimeoutException;

import org.llrp.ltk.generated.custom.messages.DORDAVO_ENABLE_EXTENSIONS;
import org.llrp.ltk.generated.custom.messages.DORDAVO_ENABLE_EXTENSIONS_RESPONSE;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION;
import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.net.LLRPConnector;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.net.LLRPIoHandlerAdapterImpl;
import org.llrp.ltk.types.LLRPMessage;

/**
 * The toolkit's connector to one LLRP reader. Keepalives reach the endpoint, which acknowledges
 * them itself, and the connection counts as closed once the reader has answered CLOSE_CONNECTION.
 */
public class ABSLLRPConnector extends LLRPConnector {

    private volatile boolean connectionClosed;

    /**
     * @param timeoutMillis the time the connection attempt may take; it takes effect through
     *                      {@link #connect(long)}, to which the caller hands the same value
     */
    public ABSLLRPConnector(LLRPEndpoint endpoint, String host, int port, long timeoutMillis) {
        super(endpoint, host, port);
        // Without the toolkit's own acknowledgement, the keepalive goes on to the endpoint.
        ((LLRPIoHandlerAdapterImpl) handler).setKeepAliveAck(false);
    }

    @Override
    public LLRPMessage transact(LLRPMessage message, long transactionTimeout) throws TimeoutException {
        LLRPMessage response = super.transact(message, transactionTimeout);
        if (message instanceof CLOSE_CONNECTION && response != null) {
            connectionClosed = true;
        }
        if (message instanceof DORDAVO_ENABLE_EXTENSIONS && response != null) {
            return new DORDAVO_ENABLE_EXTENSIONS_RESPONSE((CUSTOM_MESSAGE) response);
        }
        return response;
    }

    public boolean isConnected() {
        return !connectionClosed && session != null && session.isConnected();
    }
}
