package md.cts.moldsign.transferobjects.models;

/**
 * The file that the service overwrote and deleted.
 */
public class SafeDeleteResponseModel {

    private String file;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
