/*
 * Passes a distinguished name through the string form of X500Principal, so DNParser sees the
 * quoting and escaping that the JDK produces, and checks that commas inside values survive and
 * that an absent attribute gives null.
 */
package ghesar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class DNParserTest {

    @Test
    void keepsQuotedValuesWholeAndMissesAbsentAttributes() {
        final String dn = new X500Principal("CN=\"Doe, John\", SERIALNUMBER=123, O=Org\\, Inc").toString();
        final DNParser parser = new DNParser(dn);
        assertEquals("Doe, John", parser.get("CN"));
        assertEquals("123", parser.get("SERIALNUMBER"));
        assertEquals("Org, Inc", parser.get("O"));
        assertNull(parser.get("C"));
    }
}
