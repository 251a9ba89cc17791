/*
 * Part of the stand-in for the signing service (see SigningService).
 */
package signingservice;

final class CryptoJobs {

    private CryptoJobs() {
    }

    static void register(SigningService service) {
    }
}
