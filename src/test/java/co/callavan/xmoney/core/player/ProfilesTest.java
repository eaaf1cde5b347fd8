/*
 * Checks Profiles.validName at and past each bound: 3 and 16 characters pass, 2 and 17 fail, and
 * so do null, a hyphen, a trailing space, a dot and the non-ASCII ë.
 */
package co.callavan.xmoney.core.player;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProfilesTest {

    @Test
    void validNamesAreThreeToSixteenLettersDigitsOrUnderscores() {
        for (String name : new String[] {"Bob", "a_1", "Abcdefghijklmnop"}) assertTrue(Profiles.validName(name), name);
        for (String name : new String[] {null, "", "Al", "Abcdefghijklmnopq", "no-one", "Bob ", "Zoë", "a.b"}) {
            assertFalse(Profiles.validName(name), name);
        }
    }
}
