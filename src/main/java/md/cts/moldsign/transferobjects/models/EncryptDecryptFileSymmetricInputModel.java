/*
 * Holds a file path and a password as a mutable bean with no checks; both start null and each
 * setter stores whatever it receives, null included.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * A file to encrypt or decrypt with a password.
 */
public class EncryptDecryptFileSymmetricInputModel {

    private String filePath;
    private String password;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
