/*
 * Part of the stand-in for the signing service (see SigningService): an error that a job answers
 * with 400 and the headers error, error-code and any others it carries.
 */
package signingservice;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceError extends Exception {

    private final String code;
    private final Map<String, String> headers = new LinkedHashMap<>();

    /**
     * @param code    a key of error_messages.properties
     * @param message the English text
     */
    public ServiceError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** Adds a further header to the 400 answer. */
    public ServiceError header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
