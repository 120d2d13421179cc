/*
 * Stand-in for the smart-card reader and the TWCA card (not real hardware): a javax.smartcardio
 * provider whose readers and cards come from the data files named in stubs/standin.security.
 * Selected with -Djava.security.properties=stubs/standin.security
 * and -Djavax.smartcardio.TerminalFactory.DefaultType=TwcaStandIn.
 */
package standin;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class StandInProvider extends Provider {

	public StandInProvider() {
		super("TwcaStandIn", "1.0", "Stand-in smart-card readers and TWCA cards");
		put("TerminalFactory.TwcaStandIn", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		// the readers and their cards keep their state for the life of the JVM
		static final Terminals TERMINALS = new Terminals();

		public Factory(Object params) {
		}

		protected CardTerminals engineTerminals() {
			return TERMINALS;
		}
	}

	static class Terminals extends CardTerminals {
		private final List<CardTerminal> readers = new ArrayList<>();

		Terminals() {
			for (String name : Security.getProperty("standin.readers").trim().split("\\s+"))
				readers.add(new StandInReader("/standin/" + name + ".properties"));
		}

		public List<CardTerminal> list(State state) {
			List<CardTerminal> ret = new ArrayList<>();
			for (CardTerminal t : readers) {
				boolean present = ((StandInReader) t).isCardPresent();
				if (state == State.ALL || (state == State.CARD_PRESENT && present)
						|| (state == State.CARD_ABSENT && !present))
					ret.add(t);
			}
			return ret;
		}

		public boolean waitForChange(long timeout) {
			return false;
		}
	}
}
