/*
 * Exercises the card API on the readers that the JVM's smart-card provider lists, checking the
 * status code of each call. The cards keep their PINs and retry counts between tests. The last
 * test swaps the card's private SC field through reflection for one whose channel fails after a
 * set number of commands. This checks how reads behave when the card goes away partway through.
 */
package com.welnotix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;

import com.welnotix.jsmartcardexplorer.SmartCard;

/** The card API on the stand-in readers (stubs/); this class has a JVM, and so cards, of its own. */
class TwcaCardTest {

	static final String BAROC_READER = "[x] CASTLES EZ100PU 0";
	static final String TYPE2_READER = "[x] CASTLES EZ100PU 1";

	TwcaCard card = new TwcaCard();

	@Test
	void mainConnectsAndDisconnects() {
		// System.out is swapped to capture what main prints, and the finally block restores it
		// even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			TwcaCard.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("0", printed.toString().trim());
	}

	@Test
	void connectAndSelectApplet() {
		assertEquals(0, card.connectCard(BAROC_READER));
		// On this card BAROC_NEW fails with 0x1000 while BAROC succeeds. Connecting to the reader
		// without a card also gives 0x1000 and sets ErrorMsg.
		assertEquals(0x1000, card.selectApplet(TwcaCard.BAROC_NEW));
		assertEquals(0, card.selectApplet(TwcaCard.BAROC));
		assertEquals(0, card.disConnectCard());

		assertEquals(0x1000, card.connectCard("[ ] ACS ACR38U 1"));
		assertTrue(card.ErrorMsg.length() > 0);
	}

	@Test
	void verifyPinUntilLocked() {
		assertEquals(0, card.connectCard(TYPE2_READER));
		assertEquals(0, card.selectApplet(TwcaCard.BAROC_NEW));
		// The right PIN with 2 gives 0; with 1 it gives 0x2008, as a wrong PIN does. After that
		// the card answers 0x2009 even to the right PIN, so it stays locked.
		assertEquals(0, card.VerityANPin("123456", 2));
		assertEquals(0x2008, card.VerityANPin("123456", 1));
		assertEquals(0x2008, card.VerityANPin("654321", 2));
		assertEquals(0x2009, card.VerityANPin("654321", 2));
		assertEquals(0x2009, card.VerityANPin("123456", 2));
	}

	@Test
	void changePin() {
		assertEquals(0, card.connectCard(BAROC_READER));
		assertEquals(0, card.selectApplet(TwcaCard.BAROC));
		assertEquals(0, card.selectFile("00C7"));
		// Updating the PIN record of file 00C7 is refused with 0x2008 until a PIN is verified.
		// Once it is updated, the old PIN fails and the new one verifies.
		assertEquals(0x2008, card.updateRecord("11112222", 1));
		assertEquals(0, card.VerityANPin("12345678", 1));
		assertEquals(0, card.updateRecord("11112222", 1));
		assertEquals(0x2008, card.VerityANPin("12345678", 1));
		assertEquals(0, card.VerityANPin("11112222", 1));
	}

	@Test
	void serialNumberRandomAndCertificate() throws Exception {
		assertEquals(0, card.connectCard(BAROC_READER));
		assertEquals(0, card.selectApplet(TwcaCard.BAROC));
		assertEquals(0, card.ReadSN());
		assertEquals("TWCA0123456789012345678901234B", card.GetTWCACardSN());

		assertEquals(0, card.generateRandom());
		String first = card.GetRand();
		// GetRand returns 8 random bytes as Base64, and two draws differ.
		assertEquals(8, TwcaCard.base64Decode(first).length);
		assertEquals(0, card.generateRandom());
		assertNotEquals(first, card.GetRand());

		byte[] cert;
		try (InputStream is = getClass().getResourceAsStream("/standin/wang.cer")) {
			cert = is.readAllBytes();
		}
		// ReadCertInfo returns the certificate's length in bytes, and getCertificate returns those
		// bytes as Base64.
		assertEquals(cert.length, card.ReadCertInfo());
		assertArrayEquals(cert, TwcaCard.base64Decode(card.getCertificate()));
	}

	/** the card is pulled out of the reader once the connected channel has carried the given commands */
	void pullCardAfter(int commands) throws Exception {
		// Reads the private SC field, wraps its channel, and stores a SmartCard whose getChannel
		// returns the wrapper, so later calls go through the counting channel.
		Field sc = TwcaCard.class.getDeclaredField("SC");
		sc.setAccessible(true);
		CardChannel reader = ((SmartCard) sc.get(card)).getChannel();
		CardChannel pulled = new CardChannel() {
			// Commands left before the card counts as removed; once they run out, each transmit
			// throws CardException.
			int left = commands;

			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				if (left-- <= 0)
					throw new CardException("SCARD_W_REMOVED_CARD");
				return reader.transmit(command);
			}

			public int transmit(ByteBuffer command, ByteBuffer response) {
				throw new UnsupportedOperationException();
			}

			public Card getCard() {
				return reader.getCard();
			}

			public int getChannelNumber() {
				return 0;
			}

			public void close() {
			}
		};
		sc.set(card, new SmartCard() {
			public CardChannel getChannel() {
				return pulled;
			}
		});
	}

	@Test
	void cardPulledOut() throws Exception {
		assertEquals(0, card.connectCard(BAROC_READER));
		assertEquals(0, card.selectApplet(TwcaCard.BAROC));
		// Only the file select gets through. ReadSN then gives 0x1000, the serial stays null, and
		// PIN verification gives 0x200B.
		pullCardAfter(1); // select 1001, then no record
		assertEquals(0x1000, card.ReadSN());
		assertNull(card.GetTWCACardSN());
		assertEquals(0x200B, card.VerityANPin("12345678", 1));

		card = new TwcaCard();
		assertEquals(0, card.connectCard(BAROC_READER));
		assertEquals(0, card.selectApplet(TwcaCard.BAROC));
		// Five commands get through. The certificate read then fails partway, and getCertificate
		// returns an empty string, not null.
		pullCardAfter(5); // select 8001, its info, select 8001, the first two pieces of the certificate
		assertEquals("", card.getCertificate());
	}
}
