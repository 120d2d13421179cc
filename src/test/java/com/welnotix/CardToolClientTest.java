/*
 * Drives the CardToolClient window through its Swing components as a user would: picking a reader,
 * typing into password fields, pressing buttons and reading the message dialogs that follow. Each
 * test gets a new window, but the card state outlives it, so the PIN-change test sets the PIN back
 * to 12345678 before it ends. Button presses are queued on the event thread so that a modal dialog
 * never blocks the test thread. answer() then polls for that dialog from the test thread, reads
 * its message and closes it.
 */
package com.welnotix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The window's jobs, driven as a user does, on the stand-in readers (stubs/), under Xvfb. */
class CardToolClientTest {

	/**
	 * Reader names exactly as the combo box lists them. The reader listed with "[ ]" answers "No
	 * card present" below.
	 */
	static final String BAROC_READER = "[x] CASTLES EZ100PU 0";
	static final String TYPE2_READER = "[x] CASTLES EZ100PU 1";

	CardToolClient client;
	JFrame frame;

	/**
	 * The window is built and shown on the event thread. The frame is found as the window that
	 * holds the login button.
	 */
	@BeforeEach
	void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			client = new CardToolClient();
			frame = (JFrame) SwingUtilities.getWindowAncestor(client.btnLogin);
			frame.setVisible(true);
		});
	}

	@AfterEach
	void closeWindow() throws Exception {
		// Disposing the frame after each test leaves no showing window to confuse the dialog
		// search in answer().
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/** presses a button without waiting, as it may open a modal dialog, then lets the window settle */
	static void press(AbstractButton button) throws Exception {
		// invokeLater returns at once even if the click opens a modal dialog. The empty
		// invokeAndWait only waits for the event thread to take a turn.
		SwingUtilities.invokeLater(button::doClick);
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/** waits for the modal message dialog, reads its message and presses OK */
	static String answer() throws Exception {
		// The loop polls up to 500 times, 20 ms apart, for a showing dialog.
		for (int i = 0; i < 500; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// A message dialog holds its JOptionPane as the first component of the content
					// pane.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					Object message = pane.getMessage();
					// Setting the value closes the dialog and lets the button's handler go on. The
					// empty invokeAndWait that follows gives the event thread another turn before
					// the test reads window state.
					SwingUtilities.invokeAndWait(() -> pane.setValue("OK"));
					SwingUtilities.invokeAndWait(() -> {
					});
					// The message is either a JLabel or a JEditorPane; anything else would fail
					// the cast.
					return message instanceof JLabel ? ((JLabel) message).getText() : ((JEditorPane) message).getText();
				}
			}
			Thread.sleep(20);
		}
		return fail("no dialog");
	}

	/**
	 * Fills the index-th JPasswordField, counting from 0, among the panel's direct children. Other
	 * components don't advance the count, and nested fields are not reached.
	 */
	static void type(JPanel panel, int index, String text) {
		int i = 0;
		for (Component c : panel.getComponents())
			if (c instanceof JPasswordField && i++ == index)
				((JPasswordField) c).setText(text);
	}

	String login(String reader, String pin) throws Exception {
		client.cbReaders.setSelectedItem(reader);
		type(client.panel1, 0, pin);
		press(client.btnLogin);
		return answer();
	}

	String changePin(String newPin, String confirmPin) throws Exception {
		type(client.panel2, 0, newPin);
		type(client.panel2, 1, confirmPin);
		press(client.btnChangePin);
		return answer();
	}

	/**
	 * Reads from the table model, so row and column are model indexes, not view indexes.
	 */
	Object cell(int row, int column) {
		return client.tblCerts.getModel().getValueAt(row, column);
	}

	@Test
	void startListsTheReaders() {
		assertEquals("CardToolClient - v3.3.0.2", frame.getTitle());
		assertEquals(4, client.cbReaders.getItemCount());
		assertEquals(BAROC_READER, client.cbReaders.getItemAt(0));
		assertEquals("[ ] ACS ACR38U 1", client.cbReaders.getItemAt(3));
	}

	@Test
	void loginAndAbort() throws Exception {
		// Each failure comes back as its own message: a 5-digit PIN, a reader with no card, an
		// applet that can't be selected, and a wrong PIN. After these failures tab 1 stays
		// disabled.
		assertEquals("PIN too short!", login(BAROC_READER, "12345"));
		assertTrue(login("[ ] ACS ACR38U 1", "12345678").contains("No card present"));
		assertEquals("Error type.  Select Applet Failed!", login("[x] ACS ACR38U 0", "12345678"));
		assertEquals("Error : AN PIN verification error!", login(BAROC_READER, "87654321"));
		assertFalse(client.tabbedPane.isEnabledAt(1));

		// A successful login enables tabs 1 and 2 and relabels the button "Abort Card". Pressing
		// it again raises no dialog; it disables the tabs and restores the label.
		assertEquals("Login Success!", login(BAROC_READER, "12345678"));
		assertTrue(client.tabbedPane.isEnabledAt(1));
		assertTrue(client.tabbedPane.isEnabledAt(2));
		assertEquals("Abort Card", client.btnLogin.getText());

		press(client.btnLogin);
		assertFalse(client.tabbedPane.isEnabledAt(2));
		assertEquals("Login Smart Card", client.btnLogin.getText());
	}

	@Test
	void changePinThenLoginWithIt() throws Exception {
		assertEquals("Login Success!", login(BAROC_READER, "12345678"));
		// A confirmation that differs from the new PIN is rejected. Afterwards the old PIN fails,
		// the new one works, and the last step restores 12345678.
		assertEquals("PIN not match!", changePin("87654321", "87654322"));
		assertEquals("PIN change succeed!", changePin("87654321", "87654321"));
		press(client.btnLogin);
		assertEquals("Error : AN PIN verification error!", login(BAROC_READER, "12345678"));
		assertEquals("Login Success!", login(BAROC_READER, "87654321"));
		assertEquals("PIN change succeed!", changePin("12345678", "12345678"));
	}

	@Test
	void certificateInquiryOnBothCardTypes() throws Exception {
		assertEquals("Login Success!", login(BAROC_READER, "12345678"));
		// Each row shows one certificate file: its id, two eight-digit dates, a name and an
		// identifier.
		press(client.btnQueryCard);
		assertEquals("8001", cell(0, 0));
		assertEquals("20250301", cell(0, 1));
		assertEquals("20270301", cell(0, 2));
		assertEquals("WANG DA-MING", cell(0, 3));
		assertEquals("1A2B3C4D-0001-4E5F-8A9B-C0D1E2F30001", cell(0, 4));
		assertEquals("CHEN XIAO-MEI", cell(1, 3));
		press(client.btnLogin);

		// This card type takes a six-digit PIN. Its second file shows dashes in place of both
		// dates.
		assertEquals("Login Success!", login(TYPE2_READER, "123456"));
		press(client.btnQueryCard);
		assertEquals("8001", cell(0, 0));
		assertEquals("20260120", cell(0, 1));
		assertEquals("20270120", cell(0, 2));
		assertEquals("LIN ZHI-WEI", cell(0, 3));
		assertEquals("8002", cell(1, 0));
		assertEquals("--------", cell(1, 1));
		assertEquals("--------", cell(1, 2));
		assertEquals("5E6F7A8B-0002-4C2D-9E3F-A4B5C6D70002", cell(1, 4));
	}

	@Test
	void certificateInfoOfTheSelectedRow() throws Exception {
		assertEquals("Login Success!", login(BAROC_READER, "12345678"));
		press(client.btnQueryCard);
		SwingUtilities.invokeAndWait(() -> {
			// A click event is dispatched on top of the row selection, and the info button is
			// found enabled after it.
			client.tblCerts.changeSelection(1, 0, false, false);
			client.tblCerts.dispatchEvent(new MouseEvent(client.tblCerts, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, 5, 33, 1, false));
		});
		assertTrue(client.btnCertInfo.isEnabled());
		// Switching to Chinese first makes the info dialog use the Chinese field labels that the
		// assertions below match.
		press(client.btnCHT);
		press(client.btnCertInfo);
		String info = answer();
		assertTrue(info.contains("憑證持有人(CommonName) : CHEN XIAO-MEI"), info);
		assertTrue(info.contains("憑證發行單位 : CN=CHEN XIAO-MEI, OU=Company, O=TWCA Test CA 2, C=TW"), info);
		assertTrue(info.contains("憑證序號 : 0x7D57B7FFD43ECE0B"), info);
	}

	@Test
	void languageRelabelsTheWindow() throws Exception {
		// Each language button relabels the title, tabs, labels and buttons, and also the login
		// messages. Pressing English brings back the English labels.
		press(client.btnCHT);
		assertEquals("憑證管理工具 CardToolClient - v3.3.0.2", frame.getTitle());
		assertEquals("登入卡片", client.tabbedPane.getTitleAt(0));
		assertEquals("選取讀卡機：", client.lbReaders.getText());
		assertEquals("密碼長度不足", login(BAROC_READER, "1"));
		press(client.btnCHS);
		assertEquals("证书管理工具CardToolClient - v3.3.0.2", frame.getTitle());
		assertEquals("更改密码", client.tabbedPane.getTitleAt(1));
		assertEquals("查询数字证书", client.btnQueryCard.getText());
		press(client.btnENG);
		assertEquals("CardToolClient - v3.3.0.2", frame.getTitle());
		assertEquals("Certificate", client.tabbedPane.getTitleAt(2));
		assertEquals("Select Reader:", client.lbReaders.getText());
	}

	@Test
	void fontReachesLabelsAndButtons() throws Exception {
		// Selecting a font on the event thread fires the combo's listener. The new font then shows
		// on labels, buttons, the tabbed pane and the table header.
		SwingUtilities.invokeAndWait(() -> client.cbFonts.setSelectedItem("Monospaced"));
		assertEquals("Monospaced", client.lbReaders.getFont().getName());
		assertEquals("Monospaced", client.btnLogin.getFont().getName());
		assertEquals("Monospaced", client.tabbedPane.getFont().getName());
		assertEquals("Monospaced", client.tblCerts.getTableHeader().getFont().getName());
	}
}
