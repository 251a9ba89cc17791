/*
 * Performs a remote delete in two steps. safeDeletePost posts the input as JSON to the delete
 * endpoint and returns the job's Location URI on 201. safeDeleteGet then polls that URI and
 * returns the parsed result on 200. A 400 is raised as ServerException built from the response
 * headers, and every other unexpected status is logged and turned into null.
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
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SafeDeleteClient {

    private static final Logger logger = LoggerFactory.getLogger(SafeDeleteClient.class);

    /**
     * Held for the object's lifetime and used only by safeDeletePost through baseTarget; the poll
     * method opens its own client.
     */
    private final Client client = ClientBuilder.newClient();
    private final WebTarget baseTarget;

    public SafeDeleteClient() {
        baseTarget = client.target("http://service-host.example:18480");
    }

    public URI safeDeletePost(SafeDeleteInputModel sdim) {

        logger.info("safeDeletePost(sdim:{})", sdim.getFile());

        WebTarget webTarget = baseTarget.path("/delete");

        try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(sdim, MediaType.APPLICATION_JSON))) {
            // Anything other than 201 Created, including a 200, is treated as failure and returns
            // null, so callers must check for null before polling.
            if(response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                return response.getLocation();
            } else {
                logger.warn("Safe delete (post) failed with status: {}", response.getStatus());
                return null;
            }
        }
    }

    public SafeDeleteResponseModel safeDeleteGet(final URI uri) throws ServerException {

        logger.info("safeDeleteGet(uri:{})", uri);

        // The URI from the POST is used as an absolute target, and this client is closed when the
        // poll returns or throws.
        try (Client client = ClientBuilder.newClient()) {
            WebTarget webTarget = client.target(uri);

            try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).get()) {
                if(response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(SafeDeleteResponseModel.class);
                } else if(response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Safe delete (get) failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage, response.getHeaderString("error-code"));
                } else {
                    logger.warn("Safe delete (get) failed with status: {}", response.getStatus());
                    return null;
                }
            }
        }
    }

}
