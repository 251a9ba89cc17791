/*
 * Part of the stand-in for the signing service (see SigningService).
 */
package signingservice;

final class PdfVerifyJob {

    private PdfVerifyJob() {
    }

    static void register(SigningService service) {
    }
}
