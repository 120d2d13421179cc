/*
 * Stand-in for a smart-card reader and the TWCA card in it (not real hardware): the card's data
 * (applet AID, PIN, tries, serial number, containers and certificates) from one data file.
 */
package standin;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

import org.bouncycastle.util.encoders.Hex;

public class StandInReader extends CardTerminal {

	static class Container {
		byte[] name = new byte[36];
		int ef;
		byte[] cert = new byte[0];
		String notBefore, notAfter;
	}

	private final String name;
	final byte[] aid;
	final boolean type2;
	byte[] pin;
	final int maxTries;
	int tries;
	final byte[] sn = new byte[30];
	final List<Container> containers = new ArrayList<>();

	StandInReader(String resource) {
		Properties p = new Properties();
		try (InputStream is = StandInReader.class.getResourceAsStream(resource)) {
			p.load(is);
			name = p.getProperty("name");
			aid = p.containsKey("aid") ? Hex.decode(p.getProperty("aid")) : null;
			type2 = "A000000172950001".equals(p.getProperty("aid"));
			pin = pad(p.getProperty("pin", "").getBytes());
			maxTries = tries = Integer.parseInt(p.getProperty("tries", "0"));
			Arrays.fill(sn, (byte) ' ');
			byte[] s = p.getProperty("sn", "").getBytes();
			System.arraycopy(s, 0, sn, 0, Math.min(30, s.length));
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			day.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (int i = 1; p.containsKey("container." + i); i++) {
				String[] f = p.getProperty("container." + i).trim().split("\\s+");
				Container c = new Container();
				System.arraycopy(f[0].getBytes(), 0, c.name, 0, Math.min(36, f[0].length()));
				c.ef = Integer.parseInt(f[1], 16);
				if (f.length > 2) {
					try (InputStream cs = StandInReader.class.getResourceAsStream("/standin/" + f[2])) {
						c.cert = cs.readAllBytes();
					}
					X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
							.generateCertificate(new java.io.ByteArrayInputStream(c.cert));
					c.notBefore = day.format(x.getNotBefore());
					c.notAfter = day.format(x.getNotAfter());
				}
				containers.add(c);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in reader data " + resource + ": " + e, e);
		}
	}

	/** a PIN as the card holds it: 16 bytes, padded with FF (0x20 on a type 2 card) */
	byte[] pad(byte[] value) {
		byte[] ret = new byte[16];
		Arrays.fill(ret, type2 ? (byte) 0x20 : (byte) 0xFF);
		System.arraycopy(value, 0, ret, 0, Math.min(16, value.length));
		return ret;
	}

	Container container(int ef) {
		for (Container c : containers)
			if (c.ef == ef)
				return c;
		return null;
	}

	public String getName() {
		return name;
	}

	public boolean isCardPresent() {
		return aid != null;
	}

	/**
	 * The protocol argument is ignored, so any string connects, while javax.smartcardio rejects
	 * unknown protocol names with IllegalArgumentException.
	 */
	public Card connect(String protocol) throws CardException {
		if (!isCardPresent())
			throw new CardNotPresentException("No card present in reader " + name);
		return new StandInCard(this);
	}

	/**
	 * Returns at once without waiting, unlike javax.smartcardio, which blocks until a card is
	 * inserted or the timeout passes (0 waits forever); waitForCardAbsent below does the same.
	 */
	public boolean waitForCardPresent(long timeout) {
		return isCardPresent();
	}

	public boolean waitForCardAbsent(long timeout) {
		return !isCardPresent();
	}
}
