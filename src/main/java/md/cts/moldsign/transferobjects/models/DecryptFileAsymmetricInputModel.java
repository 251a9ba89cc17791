package md.cts.moldsign.transferobjects.models;

/**
 * A file to decrypt with the card's key.
 */
public class DecryptFileAsymmetricInputModel {

    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
