package md.cts.moldsign.ghesar;

import md.cts.moldsign.msccm.rest.clients.PdfVerification;

/**
 * Result of the background PDF verification performed by {@link SigInfoDialog}.
 *
 * @param verification   remote verification result, or the local check's result when the
 *                       validation service was unavailable and a problem was found locally
 * @param locallyIntact  the validation service was unavailable and the local check found the
 *                       document intact
 */
record SigInfoOutcome(PdfVerification verification, boolean locallyIntact) {
}
