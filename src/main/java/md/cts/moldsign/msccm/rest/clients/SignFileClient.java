/*
 * Starts signing jobs for generic files or PDFs on a remote service and later collects their
 * results. The POST methods send the input model as JSON, optionally reusing a PIN session through
 * a query parameter, and on 201 return a SignJob holding the poll location and the server's
 * session id header. The matching GET methods poll that location, optionally asking the server to
 * keep the PIN session, and parse the 200 body. A 400 while polling becomes a ServerException;
 * other failures are logged and yield null.
 */
package md.cts.moldsign.msccm.rest.clients;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignFileClient {

    private static final Logger logger = LoggerFactory.getLogger(SignFileClient.class);

    /**
     * Shared by both POST methods for the life of this object; each GET method creates and closes
     * its own client.
     */
    private final Client client = ClientBuilder.newClient();
    private final WebTarget baseTarget;

    public SignFileClient() {
        baseTarget = client.target("http://service-host.example:18480");
    }

    public SignJob signFilePost(final SignFileInputModel sfim, final String pinSessionId) {

        logger.info("signFilePost(sfim:{},pinSessionId:{})", sfim.getFilesToSign(), pinSessionId);

        WebTarget webTarget = baseTarget.path("/sign/file");

        // With a null pinSessionId no use_pin_session parameter is added, so the request is sent
        // without it.
        if(pinSessionId != null) {
            webTarget = webTarget.queryParam("use_pin_session", pinSessionId);
        }

        try(Response response = webTarget.request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(sfim, MediaType.APPLICATION_JSON))) {
            if(response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                // The session id is the first value of the "sessionId" header, and both fields of
                // the job can be null if the server omits the headers.
                return new SignJob(response.getLocation(),
                        (String) response.getHeaders().getFirst("sessionId"));
            } else {
                logger.warn("Sign file (post) failed with status: {}", response.getStatusInfo());
            }
        }
        // Reached for every status other than 201, after the Response has been closed by the try
        // block.
        return null;
    }

    public SignJob signPdfPost(SignPdfInputModel spdf, String pinSessionId) {

        logger.info("signPdfPost(spdf:{},pinSessionId:{})", spdf.getOriginalFile(), pinSessionId);

        WebTarget webTarget = baseTarget.path("/sign/pdf");

        if(pinSessionId != null) {
            webTarget = webTarget.queryParam("use_pin_session", pinSessionId);
        }

        try(Response response = webTarget.request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(spdf, MediaType.APPLICATION_JSON))) {
            if(response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                return new SignJob(response.getLocation(),
                        (String) response.getHeaders().getFirst("sessionId"));
            } else {
                logger.warn("Sign PDF (post) failed with status: {}", response.getStatusInfo());
            }
        }
        return null;
    }

    public XadesSignatureModelContainer signFileGet(final URI uri, boolean keepPin)
            throws ServerException {

        logger.info("signFileGet(uri:{},keepPin:{})", uri, keepPin);

        try(Client client = ClientBuilder.newClient()) {
            UriBuilder ub = UriBuilder.fromUri(uri);
            // With keepPin the poll URI gains keep_pin_session=1; the builder adds it to whatever
            // query the Location URI already has.
            if(keepPin) {
                ub.queryParam("keep_pin_session", "1");
            }

            WebTarget webTarget = client.target(ub.build());

            try(Response response = webTarget.request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).get()) {
                if(response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(XadesSignatureModelContainer.class);
                } else if(response.getStatusInfo().getStatusCode()
                        == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Sign file (get) failed with status: {} and error: {}",
                            response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage, response.getHeaderString("error-code"));
                } else {
                    logger.warn("Sign file (get) failed with status: {}", response.getStatus());
                }
            }
        }
        return null;
    }

    public SignPdfResponseModel signPdfGet(final URI uri, boolean keepPin)
            throws ServerException {

        logger.info("signPdfGet(uri:{},keepPin:{})", uri, keepPin);

        try(Client client = ClientBuilder.newClient()) {
            UriBuilder ub = UriBuilder.fromUri(uri);
            // Same PIN handling as signFileGet: the keep_pin_session flag is added only when
            // keepPin is true.
            if(keepPin) {
                ub.queryParam("keep_pin_session", "1");
            }

            WebTarget webTarget = client.target(ub.build());

            try(Response response = webTarget.request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).get()) {
                if(response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(SignPdfResponseModel.class);
                } else if(response.getStatusInfo().getStatusCode()
                        == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Sign PDF (get) failed with status: {} and error: {}",
                            response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage, response.getHeaderString("error-code"));
                } else {
                    logger.warn("Sign PDF (get) failed with status: {}", response.getStatus());
                }
            }
        }
        return null;
    }

    /**
     * A started signing job: where to poll its result, and its PIN session. sessionId is null when
     * the 201 response carries no "sessionId" header.
     */
    public record SignJob(URI location, String sessionId) {}

}
