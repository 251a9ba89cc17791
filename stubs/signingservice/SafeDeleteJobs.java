/*
 * Part of the stand-in for the signing service (see SigningService).
 */
package signingservice;

final class SafeDeleteJobs {

    private SafeDeleteJobs() {
    }

    static void register(SigningService service) {
    }
}
