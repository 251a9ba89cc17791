/*
 * Verifies signed files against the local signing service in two steps. verifySignedFilePost
 * submits the request and returns the Location URI of the pending result, and the caller passes
 * that URI to verifySignedFileGet to fetch the result. Both methods report a non-success status by
 * returning null, except a 400 on the GET, which becomes a ServerException.
 */
package md.cts.moldsign.msccm.rest.clients;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifyFileClient {
    private static final Logger logger = LoggerFactory.getLogger(VerifyFileClient.class);

    private final Client client = ClientBuilder.newClient();
    private final WebTarget baseTarget = client.target("http://localhost.signing.example:18480");

    /**
     * Only 201 Created returns the Location. Any other status is logged and yields null, so the
     * caller must check for null before calling verifySignedFileGet.
     */
    public URI verifySignedFilePost(VerifySignedFileInputModel vsfim) {
        logger.info("verifySignedFilePost(vsfim:{})", vsfim.getSignedFiles());

        WebTarget webTarget = baseTarget.path("/sign/file/verify");
        try (Response response = webTarget.request(MediaType.APPLICATION_JSON).post(Entity.entity(vsfim, MediaType.APPLICATION_JSON))) {
            if (response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                return response.getLocation();
            } else {
                logger.warn("Verify signed file (post) failed with status: {}", response.getStatus());
            }
        }

        return null;
    }

    public VerifySignedFileResponseModel verifySignedFileGet(URI uri) throws ServerException {
        logger.info("verifySignedFileGet(uri:{})", uri);

        // A fresh client targets the absolute URI supplied by the server, independent of
        // baseTarget, and is closed when the call ends.
        try (Client directClient = ClientBuilder.newClient()) {
            WebTarget webTarget = directClient.target(uri);

            try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .get()) {
                // For example, a 200 returns the parsed model, a 400 throws with the error and
                // error-code headers, and a 404 or 500 is logged and returns null.
                if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(VerifySignedFileResponseModel.class);
                } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Verify signed file (get) failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage, response.getHeaderString("error-code"));
                } else {
                    logger.warn("Verify signed file (get) failed with status: {}", response.getStatus());
                }
            }
        }

        return null;
    }
}
