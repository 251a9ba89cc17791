/*
 * Holds five independent strings with plain accessors, all null until set. The class ties none of
 * them together: it neither clears code, message and detail when status is VALID nor checks that
 * they are filled on a rejection, so readers must handle any mix of set and null fields.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * The verdict on one PDF signature: status VALID, or the error code, message and detail of its rejection.
 */
public class PdfSignatureResultModel {

    private String name;
    private String status;
    private String code;
    private String message;
    private String detail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
