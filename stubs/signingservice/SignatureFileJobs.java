/*
 * Part of the stand-in for the signing service (see SigningService).
 */
package signingservice;

final class SignatureFileJobs {

    private SignatureFileJobs() {
    }

    static void register(SigningService service) {
    }
}
