package md.cts.moldsign.transferobjects.models;

/**
 * The signed PDF that the service wrote.
 */
public class SignPdfResponseModel {

    private String signedFile;

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }
}
