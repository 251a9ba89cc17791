/*
 * Verifies PDFs and fetches or deletes XAdES signature results through a local signing service,
 * using a two-step pattern: a POST starts the work and the service answers with a Location URI,
 * then a GET on that URI returns the result. getSignatureInfo and deleteSignature POST through the
 * shared baseTarget and hand back the Location, which the caller passes to signatureFileResult or
 * deleteSignatureResult. verifyPdf is static and self-contained: it builds its own client, checks
 * the Location before following it, and maps each status and any exception to a PdfVerification
 * value.
 */
package md.cts.moldsign.msccm.rest.clients;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import md.cts.moldsign.msccm.I18n;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.glassfish.jersey.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignaturesClient {
    private static final Logger logger = LoggerFactory.getLogger(SignaturesClient.class);

    /**
     * Used only by the instance methods that start an operation; verifyPdf is static, so it cannot
     * use this client and builds its own.
     */
    private final Client client = ClientBuilder.newClient();
    /**
     * Base for the POST calls only; the result URIs come back from the service and are used as
     * given.
     */
    private final WebTarget baseTarget = client.target("http://localhost.signing.example:18480");

    /**
     * Asks the local signing service to verify a PDF document.
     *
     * <p>The document is written to a temporary file whose path is POSTed to
     * the service; the returned Location must point back to the local service
     * before the result is fetched with a GET. Redirects are not followed and
     * connect/read timeouts are bounded. Any failure is reported as
     * unavailable; the temporary file is always deleted.</p>
     */
    public static PdfVerification verifyPdf(byte[] document) {
        // Declared outside the try so that finally can delete the file whether the write or the
        // HTTP calls fail; it stays null if createTempFile itself throws, which the null check in
        // finally covers.
        Path snapshot = null;
        try {
            snapshot = Files.createTempFile("moldsign-verify-", ".pdf");
            Files.write(snapshot, document);

            try (Client verifier = ClientBuilder.newBuilder()
                    .property(ClientProperties.FOLLOW_REDIRECTS, false)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()) {
                // The request carries only the file's path, not its bytes, so the service must
                // read the same file system, and the file has to exist until the GET completes.
                VerifyPdfInputModel request = new VerifyPdfInputModel(snapshot.toString(), true);
                URI location;
                try (Response response = verifier.target("http://127.0.0.1:18480")
                        .path("/sign/pdf/verify")
                        .request(MediaType.APPLICATION_JSON)
                        .post(Entity.json(request))) {
                    // Any response other than 201 Created with a Location header means the
                    // verification was not queued. For example, a 200, or a 201 without a
                    // Location, both end here.
                    if (response.getStatus() != Response.Status.CREATED.getStatusCode()
                            || response.getLocation() == null) {
                        return PdfVerification.unavailable(I18n.t("siginfo.unavailable"));
                    }
                    location = response.getLocation();
                    if (!"http".equals(location.getScheme())
                            || !"127.0.0.1".equals(location.getHost())
                            || location.getPort() != 18480
                            || !location.getPath().startsWith("/sign/pdf/verify/")) {
                        return PdfVerification.unavailable(I18n.t("siginfo.unexpected_uri"));
                    }
                }
                // The POST response is closed by its own try block before this second request is
                // sent on the same verifier client.
                try (Response response = verifier.target(location)
                        .request(MediaType.APPLICATION_JSON)
                        .get()) {
                    if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                        VerifyPdfResponseModel result = response.readEntity(VerifyPdfResponseModel.class);
                        // Without a per-signature report, fall back to the
                        // coarse validity flag.
                        if (result == null || result.getSignatures() == null) {
                            // A null body counts as rejected. A body without a signature list
                            // yields verified only when isValid() is true.
                            return result != null && result.isValid()
                                    ? PdfVerification.verified()
                                    : PdfVerification.rejected(null, null, null);
                        }
                        return PdfVerification.fromReport(result);
                    }
                    // A 400 means the service ran the check and refused the document, and the
                    // reasons arrive in headers rather than in the body.
                    if (response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode()) {
                        // Signature and detail arrive URL-encoded in the headers.
                        String signature = response.getHeaderString("error-signature");
                        if (signature != null) {
                            // For example, a%20b decodes to "a b"; URLDecoder also turns '+' into
                            // a space.
                            signature = URLDecoder.decode(signature, StandardCharsets.UTF_8);
                        }
                        String detail = response.getHeaderString("error-detail");
                        if (detail != null) {
                            detail = URLDecoder.decode(detail, StandardCharsets.UTF_8);
                        }
                        // error-code and error are passed through without decoding, unlike
                        // signature and detail.
                        return PdfVerification.rejected(
                                response.getHeaderString("error-code"),
                                response.getHeaderString("error"),
                                signature,
                                detail);
                    }
                    // Any other status, such as 404 or 500, is reported with its number placed in
                    // the localized message.
                    return PdfVerification.unavailable(I18n.t("siginfo.http_status",
                            String.valueOf(response.getStatus())));
                }
            }
        } catch (Exception ex) {
            logger.warn("PDF verification service call failed", ex);
            return PdfVerification.unavailable(I18n.t("siginfo.unavailable"));
        } finally {
            // Runs after every return above as well as after the catch; a failed delete is only
            // logged, so it never replaces the result being returned.
            if (snapshot != null) {
                try {
                    Files.deleteIfExists(snapshot);
                } catch (IOException ex) {
                    logger.warn("Could not delete {}", snapshot, ex);
                }
            }
        }
    }

    /**
     * Returns the Location for signatureFileResult without checking the status, so the result is
     * null whenever the response has no Location header.
     */
    public URI getSignatureInfo(GetSignatureFileInputModel gsfim) {
        logger.info("getSignatureInfo(gsfim:{})", gsfim.getSignatureFile());

        WebTarget webTarget = baseTarget.path("/sign/file/info");
        try (Response response = webTarget.request(MediaType.APPLICATION_JSON).post(Entity.entity(gsfim, MediaType.APPLICATION_JSON))) {
            return response.getLocation();
        }
    }

    public XadesSignatureModelContainer signatureFileResult(URI uri) throws ServerException {
        logger.info("signatureFileResult(uri:{})", uri);

        // The service supplies an absolute URI, so a separate client targets it directly and is
        // closed when the call ends.
        try (Client directClient = ClientBuilder.newClient()) {
            WebTarget webTarget = directClient.target(uri);

            try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .get()) {
                // A 200 yields the parsed container, and a 400 becomes a ServerException built
                // from the error and error-code headers. Any other status is logged and falls
                // through to return null, so callers must handle null as well as the exception.
                if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(XadesSignatureModelContainer.class);
                } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Get signature file result failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage, response.getHeaderString("error-code"));
                } else {
                    logger.warn("Get signature file result failed with status: {}", response.getStatus());
                }
            }
        }

        return null;
    }

    /**
     * Same flow as getSignatureInfo, but the returned URI is meant for deleteSignatureResult.
     */
    public URI deleteSignature(DeleteSignatureInputModel dsim) {
        logger.info("deleteSignature(dsim:{})", dsim.getSignatureFile());

        WebTarget webTarget = baseTarget.path("/sign/file/delete");
        try (Response response = webTarget.request(MediaType.APPLICATION_JSON).post(Entity.entity(dsim, MediaType.APPLICATION_JSON))) {
            return response.getLocation();
        }
    }

    /**
     * Mirrors signatureFileResult: a 200 returns the container, a 400 throws ServerException with
     * the error headers, and any other status returns null.
     */
    public XadesSignatureModelContainer deleteSignatureResult(URI uri) throws ServerException {
        logger.info("deleteSignatureResult(uri:{})", uri);

        try (Client directClient = ClientBuilder.newClient()) {
            WebTarget webTarget = directClient.target(uri);

            try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .get()) {
                if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(XadesSignatureModelContainer.class);
                } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Delete signature result failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage, response.getHeaderString("error-code"));
                } else {
                    logger.warn("Delete signature result failed with status: {}", response.getStatus());
                }
            }
        }

        return null;
    }
}
