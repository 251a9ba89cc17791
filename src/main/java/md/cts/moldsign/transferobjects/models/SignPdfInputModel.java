/*
 * Wraps one path string in a mutable bean; it starts null and the setter stores any value
 * unchecked.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * A PDF to sign.
 */
public class SignPdfInputModel {

    private String originalFile;

    public String getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(String originalFile) {
        this.originalFile = originalFile;
    }
}
