/*
 * Part of the stand-in for the signing service (see SigningService).
 */
package signingservice;

final class SigningJobs {

    private SigningJobs() {
    }

    static void register(SigningService service) {
    }
}
