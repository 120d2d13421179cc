/*
 * Stand-in for the TWCA card in a reader (not real hardware): one connection to the card. It
 * computes each answer from the command, its data and the card's state (kept in StandInReader).
 */
package standin;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class StandInCard extends Card {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int FILE_SIZE = 0x0800;

	private final StandInReader card;
	private final Channel channel = new Channel();
	private boolean connected = true;
	// cleared by each new connection
	private boolean appletSelected = false;
	private boolean pinVerified = false;
	private int file = -1;
	private int position = 0;

	StandInCard(StandInReader card) {
		this.card = card;
	}

	synchronized ResponseAPDU process(CommandAPDU c) {
		if (!connected)
			throw new IllegalStateException("card disconnected");
		byte[] data = c.getData();
		int p1 = c.getP1();
		StandInReader.Container container = card.container(file);
		if (c.getCLA() != 0)
			return answer(null, 0x6D00);
		switch (c.getINS()) {
		case 0xA4:
			if (p1 == 0x04) {
				appletSelected = Arrays.equals(data, card.aid);
				file = -1;
				return answer(null, appletSelected ? 0x9000 : 0x6A82);
			}
			int fid = data.length == 2 ? (data[0] & 0xff) << 8 | (data[1] & 0xff) : -1;
			if (p1 != 0x02 || !appletSelected
					|| (fid != 0x1001 && fid != 0x00C7 && fid != 0x8010 && card.container(fid) == null))
				return answer(null, 0x6A82);
			file = fid;
			return answer(null, 0x9000);
		case 0x20:
			pinVerified = false;
			if (card.tries == 0)
				return answer(null, 0x6620);
			if (Arrays.equals(data, card.pin)) {
				card.tries = card.maxTries;
				pinVerified = true;
				return answer(null, 0x9000);
			}
			card.tries--;
			return answer(null, card.tries > 0 ? 0x6608 : 0x6620);
		case 0xD2:
			if (file != 0x00C7 || !pinVerified || data.length != 16)
				return answer(null, 0x6982);
			card.pin = data;
			return answer(null, 0x9000);
		case 0xB2:
			return file == 0x1001 && p1 == 2 ? answer(card.sn, 0x9000) : answer(null, 0x6A83);
		case 0x86:
			byte[] random = new byte[c.getNe()];
			RANDOM.nextBytes(random);
			return answer(random, 0x9000);
		case 0x4C:
			return container == null ? answer(null, 0x6986) : answer(certInfo(container, c.getNe()), 0x9000);
		case 0x44:
		case 0x4A:
			if (container == null)
				return answer(null, 0x6986);
			return nextPiece(container.cert, c.getNe() - 1, p1);
		case 0x74:
			if (file != 0x8010)
				return answer(null, 0x6986);
			byte[] names = new byte[36 * card.containers.size()];
			for (int i = 0; i < card.containers.size(); i++)
				System.arraycopy(card.containers.get(i).name, 0, names, 36 * i, 36);
			return nextPiece(names, 36, p1);
		case 0x7E:
			if (file != 0x8010)
				return answer(null, 0x6986);
			for (StandInReader.Container each : card.containers)
				if (Arrays.equals(each.name, data))
					return answer(new byte[] { (byte) (each.ef >> 8), (byte) each.ef }, 0x9000);
			return answer(null, 0x6A88);
		default:
			return answer(null, 0x6D00);
		}
	}

	/** P1 00 reads from the start, 01 onwards: a flag byte (00 on the last piece) and the next piece */
	private ResponseAPDU nextPiece(byte[] content, int max, int p1) {
		if (p1 == 0)
			position = 0;
		if (position >= content.length)
			return answer(null, 0x6B00);
		int n = Math.min(max, content.length - position);
		byte[] out = new byte[n + 1];
		System.arraycopy(content, position, out, 1, n);
		position += n;
		out[0] = (byte) (position < content.length ? 1 : 0);
		return answer(out, 0x9000);
	}

	/** Le 16: 22 bytes, dates at [6-13] and [14-21]; type 2 (Le 00): 11 bytes when empty, else 33 with dates at [11-18], [25-32] */
	private byte[] certInfo(StandInReader.Container container, int ne) {
		boolean empty = container.cert.length == 0;
		byte[] info = new byte[ne == 0x16 ? 22 : empty ? 11 : 33];
		info[0] = (byte) (FILE_SIZE >> 8);
		info[1] = (byte) FILE_SIZE;
		info[2] = (byte) (container.cert.length >> 8);
		info[3] = (byte) container.cert.length;
		if (!empty) {
			int at = ne == 0x16 ? 6 : 11;
			System.arraycopy(container.notBefore.getBytes(), 0, info, at, 8);
			System.arraycopy(container.notAfter.getBytes(), 0, info, ne == 0x16 ? 14 : 25, 8);
		}
		return info;
	}

	private static ResponseAPDU answer(byte[] data, int sw) {
		byte[] out = new byte[(data == null ? 0 : data.length) + 2];
		if (data != null)
			System.arraycopy(data, 0, out, 0, data.length);
		out[out.length - 2] = (byte) (sw >> 8);
		out[out.length - 1] = (byte) sw;
		return new ResponseAPDU(out);
	}

	public CardChannel getBasicChannel() {
		return channel;
	}

	/**
	 * This only marks the connection closed, so later transmits throw IllegalStateException. The
	 * reset flag is ignored, whereas javax.smartcardio resets the card when it is true.
	 */
	public void disconnect(boolean reset) {
		connected = false;
	}

	/**
	 * Throws instead of returning the card's answer-to-reset as a real Card does; logical
	 * channels, exclusive access and control commands below likewise throw.
	 */
	public ATR getATR() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Always reports T=1 whatever protocol connect asked for, where a real card reports the
	 * protocol actually in use.
	 */
	public String getProtocol() {
		return "T=1";
	}

	public CardChannel openLogicalChannel() {
		throw new UnsupportedOperationException();
	}

	public void beginExclusive() {
		throw new UnsupportedOperationException();
	}

	public void endExclusive() {
		throw new UnsupportedOperationException();
	}

	public byte[] transmitControlCommand(int controlCode, byte[] command) {
		throw new UnsupportedOperationException();
	}

	class Channel extends CardChannel {
		public Card getCard() {
			return StandInCard.this;
		}

		public int getChannelNumber() {
			return 0;
		}

		public ResponseAPDU transmit(CommandAPDU command) {
			return process(command);
		}

		public int transmit(ByteBuffer command, ByteBuffer response) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Throws UnsupportedOperationException, whereas javax.smartcardio throws
		 * IllegalStateException when closing the basic channel.
		 */
		public void close() {
			throw new UnsupportedOperationException();
		}
	}
}
