/*
 * Submits symmetric or asymmetric encryption jobs to a remote service and later collects their
 * results, mirroring the decrypt client. encryptSymetricPost and encryptAsymetricPost post the
 * input model as JSON and hand back the job's Location URI on 201 Created.
 * encryptAsymetricSymetricGet then fetches that URI and maps a 200 to the response model. Failed
 * POSTs and unhandled GET statuses are logged and returned as null, while a 400 on the GET is
 * raised as ServerException.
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
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EncryptClient {

    private static final Logger logger = LoggerFactory.getLogger(EncryptClient.class);

    /**
     * Shared by both POST methods for the life of the object; the GET method does not use it and
     * opens its own client instead.
     */
    private final Client client = ClientBuilder.newClient();
    private final WebTarget baseTarget;

    public EncryptClient() {
        baseTarget = client.target("http://service-host.example:18480");
    }

    public URI encryptSymetricPost(EncryptDecryptFileSymmetricInputModel input) {

        logger.info("encryptSymetricPost(input:{})", input.getFilePath());

        WebTarget webTarget = baseTarget.path("/encrypt/symmetric");

        try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(input, MediaType.APPLICATION_JSON))) {
            // The Location header of a 201 reply is the job address to poll; it can be null if the
            // server omits that header, so a non-null result is not guaranteed even on success.
            if(response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                return response.getLocation();
            } else {
                logger.warn("Symmetric encryption (post) failed with status: {}", response.getStatus());
                return null;
            }
        }
    }

    public URI encryptAsymetricPost(EncryptFileAsymmetricInputModel input) {

        logger.info("encryptAsymetricPost(input:{})", input.getFilePath());

        WebTarget webTarget = baseTarget.path("/encrypt/asymmetric");

        try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(input, MediaType.APPLICATION_JSON))) {
            if(response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                return response.getLocation();
            } else {
                logger.warn("Asymmetric encryption (post) failed with status: {}", response.getStatus());
                return null;
            }
        }
    }

    public EncryptDecryptFileResponseModel encryptAsymetricSymetricGet(URI uri)
            throws ServerException {

        logger.info("encryptAsymetricSymetricGet(uri:{})", uri);

        // A fresh client per poll targets the absolute URI returned by a POST and is closed by
        // try-with-resources when the call returns or throws.
        try (Client client = ClientBuilder.newClient()) {
            WebTarget webTarget = client.target(uri);

            try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).get()) {
                if(response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(EncryptDecryptFileResponseModel.class);
                } else if(response.getStatusInfo().getStatusCode()
                        == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Asymmetric/symmetric encryption (get) failed with status: {} and error: {}",
                            response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage, response.getHeaderString("error-code"));
                } else {
                    logger.warn("Asymmetric/symmetric encryption (get) failed with status: {}",
                            response.getStatus());
                    return null;
                }
            }
        }
    }

}
