/*
 * Drives a remote decryption service over HTTP with JSON in two steps: submit a job, then poll for
 * its result. Each POST method sends a symmetric or asymmetric request under a fixed base address
 * and returns the Location URI from a 201 reply. The caller then passes that URI to the GET method
 * to fetch the result. Only a 400 on polling becomes a ServerException; other unexpected statuses
 * are logged and returned as null.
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
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DecryptClient {

    private static final Logger logger = LoggerFactory.getLogger(DecryptClient.class);

    /**
     * Created once per instance and not closed here; both POST methods build their requests from
     * it through baseTarget.
     */
    private final Client client = ClientBuilder.newClient();
    private final WebTarget baseTarget;

    public DecryptClient() {
        baseTarget = client.target("http://service-host.example:18480");
    }

    public URI decryptSymetricPost(final EncryptDecryptFileSymmetricInputModel input) {

        logger.info("decryptSymetricPost(input:{})", input.getFilePath());

        // The path is appended to the base address, and the Response opened below is closed on
        // every exit path, including the early returns.
        WebTarget webTarget = baseTarget.path("/decrypt/symmetric");

        try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(input, MediaType.APPLICATION_JSON))) {
            // Only 201 Created counts as success; a 200 or any other status takes the null branch,
            // so callers must check for null before polling.
            if(response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                return response.getLocation();
            } else {
                logger.warn("Symmetric decryption failed with status: {}", response.getStatus());
                return null;
            }
        }
    }

    public URI decryptAsymetricPost(final DecryptFileAsymmetricInputModel input) {

        logger.info("decryptAsymetricPost(input:{})", input.getFilePath());

        WebTarget webTarget = baseTarget.path("/decrypt/asymmetric");

        try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(input, MediaType.APPLICATION_JSON))) {
            if(response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                return response.getLocation();
            } else {
                logger.warn("Asymmetric decryption (post) failed with status: {}", response.getStatus());
                return null;
            }
        }
    }

    public EncryptDecryptFileResponseModel decryptAsymetricSymetricGet(final URI uri)
            throws ServerException {

        logger.info("decryptAsymetricSymetricGet(uri:{})", uri);

        // The polled URI is targeted as given rather than resolved against baseTarget, and this
        // short-lived client is closed when the call returns or throws.
        try (Client client = ClientBuilder.newClient()) {
            WebTarget webTarget = client.target(uri);

            try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).get()) {
                if(response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(EncryptDecryptFileResponseModel.class);
                } else if(response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Asymmetric/symmetric decryption (get) failed with status: {} and error: {}",
                        response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage, response.getHeaderString("error-code"));
                } else {
                    logger.warn("Asymmetric/symmetric decryption (get) failed with status: {}", response.getStatus());
                    return null;
                }
            }
        }
    }

}
