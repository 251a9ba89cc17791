/*
 * Polls one fixed service address with a single client until any HTTP response arrives or 60
 * seconds pass. Each try is limited by a 1-second connect and 5-second read timeout, with a
 * 1-second pause between failed tries.
 */
package md.cts.moldsign.msccm.rest.clients;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for the signing service to answer.
 */
public final class ConnectionChecker {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionChecker.class);

    private ConnectionChecker() {
    }

    /**
     * Asks the service about once a second. True as soon as any HTTP answer comes back, false
     * after 60 seconds without one.
     */
    public static boolean canConnectToServer() {
        // nanoTime is monotonic, so changes to the wall clock don't move the deadline.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        try (Client client = ClientBuilder.newBuilder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()) {
            while (System.nanoTime() < deadline) {
                // Any status, even 404 or 500, counts as an answer; only a ProcessingException (no
                // connection or a timeout) leads to another try.
                try (Response response = client.target("http://service-host.example:18480").request().get()) {
                    logger.info("The service answered with status {}", response.getStatus());
                    return true;
                } catch (ProcessingException ex) {
                    logger.debug("The service does not answer yet", ex);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag for the caller and gives up at once.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }
}
