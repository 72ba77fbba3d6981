import static org.junit.Assert.*;

import org.junit.Test;

/** The promo link of the main menu opens its address through platformRequest and the game closes. */
public class PromoLinkTest {
    @Test
    public void promoLinkOpensItsAddressAndTheGameCloses() {
        GameDriver.start();
        GameDriver.choose(PurchaseScreen.shortCode);
        GameDriver.waitFor("the game to end", GameDriver::closed);
        GameDriver.waitFor("the address", () -> GameDriver.requestedUrl != null);
        assertEquals(PurchaseScreen.tipTitle, GameDriver.requestedUrl);
        assertTrue(PurchaseScreen.tipTitle.startsWith("http://127.0.0.1"));
    }
}
