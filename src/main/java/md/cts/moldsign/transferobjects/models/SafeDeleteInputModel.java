package md.cts.moldsign.transferobjects.models;

/**
 * A file to overwrite and delete, with the overwrite method and, for PseudoRandomNumber, its number of passes.
 */
public class SafeDeleteInputModel {

    private String file;
    private String algorithm;
    private int nrRetries;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getNrRetries() {
        return nrRetries;
    }

    public void setNrRetries(int nrRetries) {
        this.nrRetries = nrRetries;
    }
}
