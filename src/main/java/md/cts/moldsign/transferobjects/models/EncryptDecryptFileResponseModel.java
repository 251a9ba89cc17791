package md.cts.moldsign.transferobjects.models;

/**
 * The file that the service wrote.
 */
public class EncryptDecryptFileResponseModel {

    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
