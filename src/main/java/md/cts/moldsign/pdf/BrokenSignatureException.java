package md.cts.moldsign.pdf;

import java.io.IOException;

/**
 * A signature whose bytes don't match the revision that it signed.
 */
public class BrokenSignatureException extends IOException {

    public BrokenSignatureException(String message) {
        super(message);
    }
}
