/*
 * Runs a Swing desktop tool that lets a user pick a smart-card reader, log in with a PIN, change
 * that PIN, and list and inspect the certificates stored on the card. The constructor reads the
 * OS, the font families, the default locale and the reader list, then initialize builds a
 * fixed-layout window, and performFontChanged and resetDialogLang apply the font and language.
 * Button handlers call performLogin, performChangeANPin, performQueryCard and
 * performShowCertificateInfo. These share the TaiCard connection, cardType, currentPin and
 * certTables. A successful login must come first: it enables the other two tabs and records the
 * PIN and card type that the later steps reuse.
 */
package com.welnotix;

import com.welnotix.jsmartcardexplorer.StringUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.smartcardio.ResponseAPDU;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class CardToolClient {
	/**
	 * Holds one certificate row (EF dates, common name, container name) and its parsed X.509 form.
	 * It is an inner class so it can call the outer showMessageDialog and use the LOCALE
	 * constants.
	 */
	public class CertRecord {
		/**
		 * The date fields start as empty strings, so their getters never return null.
		 * performQueryCard stores "--------" here when the card gives no date.
		 */
		private String NotBefore = "";
		private String NotAfter = "";
		/**
		 * Stays null until setX509Bytes finds a CN or performQueryCard sets a placeholder.
		 */
		private String CommonName;
		private String ContainerName;
		private byte[] x509Bytes;
		/**
		 * Stays null when no bytes were given or generateCertificate failed. The table click
		 * handler, performShowCertificateInfo and getCertificateInfo all treat non-null as meaning
		 * certificate details are available.
		 */
		private X509Certificate x509 = null;
		
		public X509Certificate getCertificate() {
			return x509;
		}
		
		public void setNotBefore(String NotBefore) { this.NotBefore = NotBefore; }
		public String getNotBefore() { return NotBefore; }
		
		public void setNotAfter(String NotAfter) { this.NotAfter = NotAfter; }
		public String getNotAfter() { return NotAfter; }
		
		public void setContainerName(String ContainerName) { this.ContainerName = ContainerName; }
		public String getContainerName() { return ContainerName; }
		
		public String getCommonName() { return CommonName; }
		public void setCommonName(String CommonName) { this.CommonName = CommonName; }
		
		/**
		 * An empty array leaves every field unchanged. Otherwise the bytes are copied, parsed as
		 * one X.509 certificate, and the subject CN is taken as the common name.
		 */
		public void setX509Bytes(byte[] x509Bytes) {
			if (x509Bytes.length > 0) {
				// Copies into a new array, so later writes to the caller's buffer do not change
				// the stored bytes.
				this.x509Bytes = new byte[x509Bytes.length];
				System.arraycopy(x509Bytes, 0,this.x509Bytes,0,x509Bytes.length);
				ByteArrayInputStream bais = null;
				CertificateFactory fact = null;
				try {
					bais = new ByteArrayInputStream(this.x509Bytes);
					fact = CertificateFactory.getInstance("X.509");
					x509 = (X509Certificate)fact.generateCertificate(bais);
					Principal principal = x509.getSubjectDN();
					Properties props = new Properties();
					// Replacing commas with newlines turns the subject DN into properties lines.
					// For example, "CN=Test User, O=Org, C=TW" becomes the lines "CN=Test User", "
					// O=Org" and " C=TW". Properties.load skips the leading blanks, which gives
					// the keys CN, O and C.
					props.load(new StringReader(principal.getName().replaceAll(",", "\n")));
					props.list(System.out);
					// When the subject has no CN entry, the common name becomes null.
					this.CommonName = (String)props.get("CN");
					
				} catch(Exception e) {
					showMessageDialog("Parse Certificate failure", 
							"IC Card Function", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		
		/**
		 * Builds six labelled sections (common name, subject, issuer, serial, not-before,
		 * not-after), each followed by a blank line except the last. The mode only picks the label
		 * language. An empty string means there is no parsed certificate, and
		 * performShowCertificateInfo uses that to skip its dialog.
		 */
		public String getCertificateInfo(int mode) {
			String ret = "";
			if (x509 == null) return ret;
			
			switch (mode) {
			case LOCALE_CHT:
				ret += "憑證持有人(CommonName) : ";
				break;
			case LOCALE_CHS:
				ret += "数字证书持有人(CommonName) : ";
				break;
			default:
				ret += "Certificate CommonName : ";
				break;
			}
			// A null common name is appended as the text "null".
			ret += this.CommonName;
			ret += "\n\n";
			
			switch (mode) {
			case LOCALE_CHT:
				ret += "憑證主旨 : ";
				break;
			case LOCALE_CHS:
				ret += "数字证书主旨 : ";
				break;
			default:
				ret += "Certificate Subject : ";
				break;
			}
			ret += x509.getSubjectDN().getName();
			ret += "\n\n";
			
			switch (mode) {
			case LOCALE_CHT:
				ret += "憑證發行單位 : ";
				break;
			case LOCALE_CHS:
				ret += "数字证书发行单位 : ";
				break;
			default:
				ret += "Certificate Issuer : ";
				break;
			}
			ret += x509.getIssuerDN().getName();
			ret += "\n\n";
			
			switch (mode) {
			case LOCALE_CHT:
				ret += "憑證序號 : 0x";
				break;
			case LOCALE_CHS:
				ret += "数字证书序号 : 0x";
				break;
			default:
				ret += "Certificate Serial : 0x";
				break;
			}
			// The serial is upper-case hex, padded with a leading zero to an even length so it
			// reads as whole bytes. For example, 0xABC prints as "0x0ABC".
			String serial = x509.getSerialNumber().toString(16).toUpperCase();
			if ((serial.length() % 2) != 0) {
				ret += "0";
			}
			ret += serial;
			ret += "\n\n";
			
			switch (mode) {
			case LOCALE_CHT:
				ret += "憑證起始日 : ";
				break;
			case LOCALE_CHS:
				ret += "数字证书起始日 : ";
				break;
			default:
				ret += "Not Before : ";
				break;
			}
			// The date format follows the JVM default locale, not the mode chosen in the tool.
			ret += x509.getNotBefore().toLocaleString();
			ret += "\n\n";
			
			switch (mode) {
			case LOCALE_CHT:
				ret += "憑證到期日 : ";
				break;
			case LOCALE_CHS:
				ret += "数字证书到期日 : ";
				break;
			default:
				ret += "Not After : ";
				break;
			}
			ret += x509.getNotAfter().toLocaleString();
			return ret;
		}
	}
	
	
	/**
	 * Shown in the window title by initialize and resetDialogLang.
	 */
	private String ver = "3.3.0.2";
	/**
	 * The locale constants double as indexes into the three-element text arrays read by
	 * getResourceValue: 0 is English, 1 is Traditional Chinese, 2 is Simplified Chinese.
	 */
	private final int LOCALE_ENG = 0;
	private final int LOCALE_CHT = 1;
	private final int LOCALE_CHS = 2;
	/**
	 * Of the OS constants, only OS_WINDOWS changes behaviour, through detectCapsLock.
	 */
	private final int OS_WINDOWS = 1;
	/**
	 * Holds -1 only until the constructor sets it from the default locale. The language radio
	 * buttons change it afterwards.
	 */
	int currentMode = -1;
	private final int OS_MAC     = 2;
	private final int OS_UNIX    = 3;
	private final int OS_UNKNOWN = 4;
	int currentOS = -1;
	
	// debug flag
	private static boolean DEBUG = false;
	
	/**
	 * The OS name and architecture are used only in the debug dialog at the end of initialize.
	 */
	private String osName = System.getProperty("os.name");
	private String osArch = System.getProperty("os.arch");
	
	/**
	 * Both fonts are rebuilt from the chosen family by performFontChanged. The 14-point font set
	 * on tblCerts in initialize is the one created here.
	 */
	Font currentFont12 = new Font("Dialog", Font.BOLD, 12);
	Font currentFont14 = new Font("Dialog", Font.BOLD, 14);
	
	private JFrame main;
	private JPasswordField edPinCode;
	private JPasswordField edNewPin;
	private JPasswordField edConfirmPin;
	
	/**
	 * panel1 to panel3 sit inside the three tabs. resetDialogLang and performFontChanged cast
	 * their borders to TitledBorder, so those borders must stay TitledBorder instances.
	 */
	JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel panel3 = new JPanel();
	
	/**
	 * Created in initialize from fontList. The dialogs and performFontChanged read its selection,
	 * so they only work after initialize.
	 */
	JComboBox cbFonts = null;
	
	JPanel panelLogin = new JPanel();
	JLabel lbReaders = new JLabel("Select Reader:");
	JComboBox cbReaders = new JComboBox();
	JLabel lbPinCode = new JLabel("PIN Code(6~16) :");
	JButton btnLogin = new JButton("Login Smart Card");
	/**
	 * A non-editable JEditorPane with the button background is used here as a multi-line, wrapping
	 * label.
	 */
	JEditorPane lbPinPadMessage = new JEditorPane();
	JPanel panelChangePin = new JPanel();
	JLabel lbNewPin = new JLabel("New PIN(6~16) :");
	JLabel lbConfirmPin = new JLabel("Confirm PIN(6~16) :");
	JButton btnChangePin = new JButton("Change PIN");
	JPanel panelViewCert = new JPanel();
	JTable tblCerts = new JTable();
	JButton btnQueryCard = new JButton("Certificate Inquiry");
	JButton btnCertInfo = new JButton("Certificate Info");
	JRadioButton btnENG = new JRadioButton("ENG");
	JRadioButton btnCHT = new JRadioButton("繁體");
	JRadioButton btnCHS = new JRadioButton("简体");
	JLabel lbFonts = new JLabel("Font :");
	/**
	 * Stays null if creating it in the constructor threw. Every card operation goes through this
	 * one instance.
	 */
	TwcaCard TaiCard = null;
	String[] readersName = null;
	/**
	 * Set to true only after a successful PIN verification in performLogin. It decides whether
	 * btnLogin connects or disconnects and which caption it shows.
	 */
	boolean cardConnected = false;
	/**
	 * Filled with every available font family before initialize, and used as the backing list of
	 * cbFonts.
	 */
	Vector fontList = new Vector();

	/**
	 * Lazily creates the login Caps Lock warning. initialize calls this before anything else reads
	 * lbLoginCapsLock directly.
	 */
	private JEditorPane getLbLoginCapsLock() {
		if (lbLoginCapsLock == null) {
			lbLoginCapsLock = new JEditorPane();
			lbLoginCapsLock.setBounds(new Rectangle(172, 136, 165, 22));
			lbLoginCapsLock.setForeground(Color.RED);
			lbLoginCapsLock.setEditable(false);
			lbLoginCapsLock.setText("The capital is locked");
			lbLoginCapsLock.setBackground(UIManager.getColor("Button.background"));
		}
		return lbLoginCapsLock;
	}

	/**
	 * Lazily creates the Change PIN Caps Lock warning. It must run in initialize before the key
	 * listeners and resetDialogLang use the field.
	 */
	private JEditorPane getLbChangePinCapsLock() {
		if (lbChangePinCapsLock == null) {
			lbChangePinCapsLock = new JEditorPane();
			lbChangePinCapsLock.setBounds(new Rectangle(173, 91, 142, 22));
			lbChangePinCapsLock.setForeground(Color.RED);
			lbChangePinCapsLock.setText("The capital is locked");
			lbChangePinCapsLock.setEditable(false);
			lbChangePinCapsLock.setBackground(UIManager.getColor("Button.background"));
		}
		return lbChangePinCapsLock;
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// An argument "debug", in any letter case, turns on DEBUG, which only adds the OS info
		// dialog at startup.
		for (String s: args) {
			if (s.compareToIgnoreCase("debug") == 0) { DEBUG = true; }
		}
		// Builds and shows the window on the event dispatch thread. A failure in the constructor
		// is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					CardToolClient window = new CardToolClient();
					window.main.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public CardToolClient() {
		// Matches on substrings of the lower-cased OS name; for example, "windows 10" contains
		// "win" and gives OS_WINDOWS.
		String OS = System.getProperty("os.name").toLowerCase();
		currentOS = OS_UNKNOWN;
		if(OS.indexOf("win" ) >= 0) { currentOS = OS_WINDOWS; }
		else if(OS.indexOf("mac" ) >= 0) { currentOS = OS_MAC; }
		else if(OS.indexOf("nix") >= 0 || OS.indexOf("nux" ) >= 0 || OS.indexOf("aix") > 0 ) { currentOS = OS_UNIX; }

		// Logs each font family with its index and adds it to fontList, in the order the
		// environment returns them.
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String envfonts[] = gEnv.getAvailableFontFamilyNames();
		for(int i  = 0;  i  <  envfonts.length;  i++)  {
			System.out.println("Available Font["+i+"] = " + envfonts[i]);
			fontList.add(envfonts[i]);
		}
		
		currentMode = LOCALE_ENG;
		// Locale.equals compares exactly. Plain "zh", zh_TW and TRADITIONAL_CHINESE select
		// Traditional, zh_CN selects Simplified, and any other locale, such as zh_HK, stays
		// English.
		Locale locale = Locale.getDefault();
		if (locale.equals(Locale.CHINESE)) { currentMode = LOCALE_CHT; }
		else if (locale.equals(Locale.TAIWAN)) { currentMode = LOCALE_CHT; }
		else if (locale.equals(Locale.TRADITIONAL_CHINESE)) { currentMode = LOCALE_CHT; }
		else if (locale.equals(Locale.CHINA)) { currentMode = LOCALE_CHS; }
		else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) { currentMode = LOCALE_CHS; }
		// Any failure creating the card object or listing readers is swallowed. readersName then
		// stays null, the reader box stays empty, and login reports that no reader is connected.
		try {
			TaiCard = new TwcaCard();
			readersName = TwcaCard.listReaders();
		} catch(Exception e) { }
		// This order is needed: initialize creates cbFonts and the Caps Lock panes, which
		// performFontChanged and resetDialogLang then use.
		initialize();
		performFontChanged();
		// The radio buttons are not in a ButtonGroup. Here, and in their action handlers, exactly
		// one of them is selected by hand.
		switch (currentMode) {
		case LOCALE_CHT : btnCHT.setSelected(true); break;
		case LOCALE_CHS : btnCHS.setSelected(true); break;
		default : btnENG.setSelected(true); break;
		}
		resetDialogLang(currentMode);
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		main = new JFrame();
		main.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent arg0) {
				// Puts the cursor in the PIN field as soon as the window opens.
				edPinCode.requestFocus(true);
			}
		});
		main.setResizable(false);
		main.setBounds(100, 100, 450, 453);
		main.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		main.setTitle("CardToolClient - v" + ver);
		// The null layout means every component is placed with absolute setBounds. Making the
		// frame non-resizable keeps that layout intact.
		main.getContentPane().setLayout(null);

		tabbedPane.setBounds(25, 31, 388, 357);
		main.getContentPane().add(tabbedPane);

		tabbedPane.addTab("Login", null, panelLogin, null);
		panelLogin.setLayout(null);
		// This title, like the other texts set here, is overwritten by resetDialogLang at the end
		// of the constructor.
		tabbedPane.setTitleAt(0, "Login Smart Card");

		panel1.setBounds(10, 10, 363, 308);
		panelLogin.add(panel1);
		panel1.setBorder(new TitledBorder(null, "Login Smart Card", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel1.setLayout(null);

		lbReaders.setBounds(10, 53, 97, 21);
		panel1.add(lbReaders);

		cbReaders.setBounds(113, 53, 226, 21);
		panel1.add(cbReaders);

		lbPinCode.setBounds(10, 108, 138, 19);
		panel1.add(lbPinCode);

		edPinCode = new JPasswordField();
		edPinCode.setBounds(166, 107, 173, 21);
		
		// Watches every key event in the application. When Caps Lock is pressed, it re-reads the
		// lock state and shows or hides both warnings together.
		AWTEventListener listener = new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent ev) {
				if (ev instanceof KeyEvent) {
					KeyEvent key = (KeyEvent)ev;
					if (key.getID() == KeyEvent.KEY_PRESSED) {
						if (KeyEvent.getKeyText(key.getKeyCode()).equals("Caps Lock")) {
							if (detectCapsLock()) {
								lbLoginCapsLock.setVisible(true);
								lbChangePinCapsLock.setVisible(true);
							}
							else {
								lbLoginCapsLock.setVisible(false);
								lbChangePinCapsLock.setVisible(false);
							}
						}
					}
				}
			}
		};
		// Registered on the default toolkit for key events only. It stays active for the life of
		// the application.
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK);

		panel1.add(edPinCode);

		btnLogin.setBounds(168, 166, 151, 23);
		panel1.add(btnLogin);

		lbPinPadMessage.setBackground(UIManager.getColor("Button.background"));
		lbPinPadMessage.setEditable(false);
		lbPinPadMessage.setForeground(Color.RED);
		lbPinPadMessage.setText("If you are using a card reader with keyboard, you may need to confirm password on your device.");
		lbPinPadMessage.setBounds(25, 207, 306, 71);
		panel1.add(lbPinPadMessage);
		panel1.add(getLbLoginCapsLock(), null);

		tabbedPane.addTab("Change PIN", null, panelChangePin, null);
		// The Change PIN tab (index 1), and the Certificate tab (index 2) below, stay disabled
		// until performLogin enables them.
		tabbedPane.setEnabledAt(1, false);
		panelChangePin.setLayout(null);

		panel2.setBounds(10, 10, 363, 308);
		panelChangePin.add(panel2);
		panel2.setBorder(new TitledBorder(null, "Change PIN", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel2.setLayout(null);

		lbNewPin.setBounds(10, 63, 133, 21);
		panel2.add(lbNewPin);

		edNewPin = new JPasswordField();
		edNewPin.setBounds(161, 63, 170, 21);
		panel2.add(edNewPin);

		lbConfirmPin.setBounds(9, 125, 133, 21);
		panel2.add(lbConfirmPin);

		edConfirmPin = new JPasswordField();
		edConfirmPin.setBounds(160, 125, 170, 21);
		// Also refreshes the Change PIN warning on each key press in the confirm field, whichever
		// key was pressed.
		edConfirmPin.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (detectCapsLock() ) {
					lbChangePinCapsLock.setVisible(true);
				}
				else {
					lbChangePinCapsLock.setVisible(false);
				}
			}
		});

		panel2.add(edConfirmPin);

		btnChangePin.setBounds(198, 176, 133, 23);
		panel2.add(btnChangePin);
		panel2.add(getLbChangePinCapsLock(), null);

		tabbedPane.addTab("Certificate", null, panelViewCert, null);
		tabbedPane.setEnabledAt(2, false);
		panelViewCert.setLayout(null);

		panel3.setBounds(10, 10, 363, 308);
		panelViewCert.add(panel3);
		panel3.setBorder(new TitledBorder(null, "Certificate Inquiry", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel3.setLayout(null);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setViewportBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		scrollPane.setBounds(10, 26, 343, 239);
		panel3.add(scrollPane);
		scrollPane.setViewportView(tblCerts);

		tblCerts.setColumnSelectionAllowed(true);
		tblCerts.setRowHeight(28);
		tblCerts.setFont(currentFont14);
		tblCerts.setCellSelectionEnabled(true);
		tblCerts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Starts with two blank placeholder rows. clearCertList and performQueryCard later resize
		// the model.
		tblCerts.setModel(new DefaultTableModel(
			new Object[][] {
				{null, null, null, null, null},
				{null, null, null, null, null},
			},
			new String[] {
				"EF #", "Not Before", "Not After", "Common Name", "Container Name"
			}
		));
		// With auto-resize off and the horizontal scrollbar always shown, the columns keep their
		// preferred widths, including 320 for Container Name.
		tblCerts.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tblCerts.getColumnModel().getColumn(0).setPreferredWidth(40);
		tblCerts.getColumnModel().getColumn(1).setPreferredWidth(80);
		tblCerts.getColumnModel().getColumn(2).setPreferredWidth(80);
		tblCerts.getColumnModel().getColumn(3).setPreferredWidth(120);
		tblCerts.getColumnModel().getColumn(4).setPreferredWidth(320);

		btnQueryCard.setBounds(192, 275, 161, 23);
		panel3.add(btnQueryCard);

		// Enabled only by the table click handler, once a row with a parsed certificate is
		// clicked.
		btnCertInfo.setEnabled(false);
		btnCertInfo.setBounds(10, 275, 161, 23);
		panel3.add(btnCertInfo);

		btnENG.setBounds(25, 392, 62, 23);
		btnENG.setFont(currentFont12);
		main.getContentPane().add(btnENG);

		btnCHT.setBounds(89, 392, 62, 23);
		btnCHT.setFont(currentFont12);
		main.getContentPane().add(btnCHT);

		btnCHS.setBounds(153, 392, 62, 23);
		btnCHS.setFont(currentFont12);
		main.getContentPane().add(btnCHS);

		lbFonts.setBounds(221, 397, 62, 15);
		main.getContentPane().add(lbFonts);
		
		cbFonts = new JComboBox(fontList);
		cbFonts.setEditable(false);
		cbFonts.setBounds(286, 394, 125, 18);
		cbFonts.setSelectedItem("Dialog");
		main.getContentPane().add(cbFonts);
		
		// Each language button clears the other two, stores the new mode, and reapplies every
		// localized text.
		btnENG.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				btnCHT.setSelected(false);
				btnCHS.setSelected(false);
				currentMode = LOCALE_ENG;
				resetDialogLang(currentMode);
			}
		});

		btnCHT.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				btnENG.setSelected(false);
				btnCHS.setSelected(false);
				currentMode = LOCALE_CHT;
				resetDialogLang(currentMode);
			}
		});

		btnCHS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				btnENG.setSelected(false);
				btnCHT.setSelected(false);
				currentMode = LOCALE_CHS;
				resetDialogLang(currentMode);
			}
		});
		
		btnLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				performLogin();
			}
		});

		btnChangePin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				performChangeANPin();
			}
		});
		
		btnQueryCard.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performQueryCard();
			}
		});
		
		// Re-evaluates btnCertInfo on each click. It reads the EF string in column 0 of the
		// selected row and enables the button only if certTables maps that string to a record with
		// a parsed certificate.
		tblCerts.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent arg0) {
				int row = tblCerts.getSelectedRow();
				DefaultTableModel tableModel = 
						(DefaultTableModel)tblCerts.getModel();
				String strEF = (String)tableModel.getValueAt(row, 0);
				btnCertInfo.setEnabled(false);
				if ((strEF != null) && (certTables.containsKey(strEF))) {
					CertRecord record = (CertRecord)certTables.get(strEF);
					if (record.getCertificate() != null) {
						btnCertInfo.setEnabled(true);
					}
				}
			}
		});
		
		btnCertInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performShowCertificateInfo();
			}
		});
		
		cbFonts.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				performFontChanged();
			}
		});
		
		// Adds the readers in the order they were listed, so the first one is selected by default.
		if (readersName != null) {
			for (int i = 0; i < readersName.length; i++) {
				cbReaders.addItem(readersName[i]);
			}
		}
		if (DEBUG) { showMessageDialog(osName + " : " + osArch, "OS 版本", JOptionPane.INFORMATION_MESSAGE); }
		// Sets the starting warning state, because the listeners only react to later key presses.
		if (detectCapsLock()) { lbLoginCapsLock.setVisible(true); lbChangePinCapsLock.setVisible(true); }
		else { lbLoginCapsLock.setVisible(false); lbChangePinCapsLock.setVisible(false); }
	}

	/**
	 * Each text array below holds the English, Traditional and Simplified versions at indexes 0, 1
	 * and 2, matching the LOCALE constants.
	 */
	String[] mainFormTitle = {"CardToolClient",
							  "憑證管理工具 CardToolClient",
							  "证书管理工具CardToolClient"};
	String[] lbFontsTitle = {"Font :",
			 				 "字型：",
			 				 "字型："};
	String[] tabbedPane1Title = {"Login Smart Card", 
								 "登入卡片", 
								 "登录卡片"};
	String[] tabbedPane2Title = {"Change PIN", 
								 "變更密碼",
								 "更改密码"};
	String[] tabbedPane3Title = {"Certificate",
								 "憑證作業",
								 "数字证书操作"};
	String[] lbReadersTitle   = {"Select Reader:",
								 "選取讀卡機：",
								 "选择读卡器："};
	String[] lbPinCodeTitle   = {"PIN Code(6~16) :",
								 "輸入密碼(6~16) :",
								 "输入密码(6~16) :"};
	String[] lbPinPadTitle    = {"If you are using a card reader with keyboard, you may need to confirm password on your device.",
								 "若使用二代讀卡機(有數字鍵盤)，請檢查是否需於讀卡機上確認密碼。",
								 "若使用二代读卡器(有数字键盘)，请检查是否需于读卡器上确认密码。"};
	String[] lbNewPinTitle    = {"New PIN(6~16) :",
								 "輸入新密碼(6~16) :",
								 "输入新密码(6~16) :"};
	String[] lbConfirmPinTitle= {"Confirm PIN(6~16) :",
								 "確認新密碼(6~16) :",
								 "确认新密码(6~16) :"};
	String[] btnChangePinTitle= {"Change PIN",
								 "變更密碼",
								 "更改密码"};
	String[] panel3Title      = {"Certificate Inquiry",
								 "查詢卡片憑證",
								 "查询数字证书"};
	String[] tblCerts1Header  = {"Not Before",
								 "起始日",
								 "起始日"};
	String[] tblCerts2Header  = {"Not After",
								 "到期日",
								 "到期日"};
	String[] btnQueryCardTitle= {"Certificate Inquiry",
								 "查詢卡片憑證",
								 "查询数字证书"};
	String[] btnDisconnectCardTitle = {"Abort Card",
			  						   "中斷卡片",
			  						   "中断卡片"};
	String[] btnCertInfoTitle = {"Certificate Info",
								 "顯示憑證資訊",
								 "显示证书资讯"};
	String[] lbCapsLock       = {"The capital is locked",
			 					 "大寫已鎖定",
			 					 "大写已锁定"};

	/**
	 * Rewrites every localized caption for the given mode. The login button caption depends on
	 * cardConnected, so that it matches the current role of the button.
	 */
	private void resetDialogLang(int mode) {
		main.setTitle(getResourceValue(mode, mainFormTitle) + " - v" + ver);
		lbLoginCapsLock.setText(getResourceValue(mode, lbCapsLock));
		lbChangePinCapsLock.setText(getResourceValue(mode, lbCapsLock));
		tabbedPane.setTitleAt(0, getResourceValue(mode, tabbedPane1Title));
		tabbedPane.setTitleAt(1, getResourceValue(mode, tabbedPane2Title));
		tabbedPane.setTitleAt(2, getResourceValue(mode, tabbedPane3Title));
		lbFonts.setText(getResourceValue(mode, lbFontsTitle));
		TitledBorder panel1Border = (TitledBorder)panel1.getBorder();
		panel1Border.setTitle(getResourceValue(mode, tabbedPane1Title));
		lbReaders.setText(getResourceValue(mode, lbReadersTitle));
		lbPinCode.setText(getResourceValue(mode, lbPinCodeTitle));
		if (cardConnected) {
			btnLogin.setText(getResourceValue(mode, btnDisconnectCardTitle));
		}
		else {
			btnLogin.setText(getResourceValue(mode, tabbedPane1Title));
		}
		lbPinPadMessage.setText(getResourceValue(mode, lbPinPadTitle));
		TitledBorder panel2Border = (TitledBorder)panel2.getBorder();
		panel2Border.setTitle(getResourceValue(mode, tabbedPane2Title));
		lbNewPin.setText(getResourceValue(mode, lbNewPinTitle));
		lbConfirmPin.setText(getResourceValue(mode, lbConfirmPinTitle));
		btnChangePin.setText(getResourceValue(mode, btnChangePinTitle));
		TitledBorder panel3Border = (TitledBorder)panel3.getBorder();
		panel3Border.setTitle(getResourceValue(mode, panel3Title));
		// Only the date column headers are localized. The EF, Common Name and Container Name
		// headers keep their English text.
		tblCerts.getColumnModel().getColumn(1).setHeaderValue(getResourceValue(mode, tblCerts1Header));
		tblCerts.getColumnModel().getColumn(2).setHeaderValue(getResourceValue(mode, tblCerts2Header));
		btnQueryCard.setText(getResourceValue(mode, btnQueryCardTitle));
		btnCertInfo.setText(getResourceValue(mode, btnCertInfoTitle));
	}

	/**
	 * Finds the record through column 0 of the selected row (the EF string) in certTables. The
	 * dialog opens only when that record has a parsed certificate that produced non-empty text.
	 */
	private void performShowCertificateInfo() {
		String certificateInfo = "";
		int row = tblCerts.getSelectedRow();
		DefaultTableModel tableModel = 
				(DefaultTableModel)tblCerts.getModel();
		String strEF = (String)tableModel.getValueAt(row, 0);
		if ((strEF != null) && (certTables.containsKey(strEF))) {
			CertRecord record = (CertRecord)certTables.get(strEF);
			if (record.getCertificate() != null) {
				certificateInfo = record.getCertificateInfo(currentMode);
				if (certificateInfo.length() > 0) showCertDialog(certificateInfo, "Certificate Info", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	
	/**
	 * Rebuilds the bold 12- and 14-point fonts from the chosen family. The language buttons get 14
	 * point and the other listed components get 12 point. The table body keeps the font set in
	 * initialize.
	 */
	private void performFontChanged() {
		String fontName = (String)cbFonts.getSelectedItem();
		currentFont12 = new Font(fontName, Font.BOLD, 12);
		currentFont14 = new Font(fontName, Font.BOLD, 14);
		
		btnENG.setFont(currentFont14);
		btnCHT.setFont(currentFont14);
		btnCHS.setFont(currentFont14);
		lbFonts.setFont(currentFont12);
		
		tabbedPane.setFont(currentFont12);
		
		panelLogin.setFont(currentFont12);
		panelChangePin.setFont(currentFont12);
		panelViewCert.setFont(currentFont12);
		
		TitledBorder panel1Border = (TitledBorder)panel1.getBorder();
		panel1Border.setTitleFont(currentFont12);
		
		TitledBorder panel2Border = (TitledBorder)panel2.getBorder();
		panel2Border.setTitleFont(currentFont12);
		
		TitledBorder panel3Border = (TitledBorder)panel3.getBorder();
		panel3Border.setTitleFont(currentFont12);
		
		lbReaders.setFont(currentFont12);
		lbPinCode.setFont(currentFont12);
		btnLogin.setFont(currentFont12);
		lbPinPadMessage.setFont(currentFont12);
		
		lbNewPin.setFont(currentFont12);
		lbConfirmPin.setFont(currentFont12);
		btnChangePin.setFont(currentFont12);

		tblCerts.getTableHeader().setFont(currentFont12);
		btnQueryCard.setFont(currentFont12);
		btnCertInfo.setFont(currentFont12);
	}
	
	private void showCertDialog(String message, String title, int messageType) {
	    String[] choice = { "OK" };
	    
	    // The editor pane is left editable, so the user can select and copy the certificate text.
	    // Edits are not read back.
	    JEditorPane resLabel = new JEditorPane();
	    resLabel.setText(message);
	    resLabel.setAutoscrolls(true);
	    resLabel.setBounds(20, 20, 720, 300);
	    resLabel.setBackground(UIManager.getColor("Button.background"));

	    resLabel.setFont(new Font((String)cbFonts.getSelectedItem(), Font.BOLD, 12));

	    resLabel.requestFocus(false);
	    // Offers a single "OK" choice. The initial value "" is not one of the choices.
	    JOptionPane.showOptionDialog (main, resLabel, title, JOptionPane.DEFAULT_OPTION, messageType, null, choice, "");
	}
	
	private void showMessageDialog(String message, String title, int messageType) {
	    String[] choice = { "OK" };
	    // Used both by the outer class and by CertRecord. It reads the selected family from
	    // cbFonts, so it needs initialize to have run.
	    JLabel resLabel = new JLabel(message);
	    resLabel.setText(message);
	    
	    resLabel.setFont(new Font((String)cbFonts.getSelectedItem(), Font.BOLD, 12));
	    
	    JOptionPane.showOptionDialog (main, resLabel, title, JOptionPane.DEFAULT_OPTION, messageType, null, choice, "");
	}

	/**
	 * CHT reads index 1 and CHS reads index 2. Any other mode, including -1, falls back to the
	 * English entry at index 0.
	 */
	private String getResourceValue(int mode, String[] value) {
		String ret = "";
		switch (mode) {
			case LOCALE_CHT : ret = value[1]; break;
			case LOCALE_CHS : ret = value[2]; break;
			default: ret = value[0]; break;
		}
		return ret;
	}

	String[] errorMsg = {"Error : ",
						 "錯誤：",
						 "错误："};
	String[] noReaderFoundMsg = {"Error no reader is connected!",
								 "讀卡機尚未連線！",
								 "读卡机尚未连线！"};
	String[] invalidCardTypeMsg = {"Error type.  Select Applet Failed!",
			              		   "卡片種類錯誤，Select Applet Failed!",
			              		   "卡片种类错误，Select Applet Failed!"};
	String[] pinTooShortMsg = {"PIN too short!",
			   				   "密碼長度不足",
			   				   "密码长度不足"};
	String[] pinIncorrectMsg = {"AN PIN verification error!",
								"AN PIN驗證錯誤!",
								"AN PIN数字证书验证错误!"};
	String[] pinLockedMsg = {"AN PIN has been locked!",
							 "AN PIN已鎖住!",
							 "AN PIN已锁住!"};
	String[] pinVerifyErrMsg = {"AN PIN verification error!",
								"AN PIN驗證過程發生錯誤!",
								"AN PIN验证过程发生错误!"};
	String[] loginSuccessMsg = {"Login Success!",
								"卡片登入成功",
								"卡片登录成功"};
	
	/**
	 * Holds the PIN last verified by performLogin. ChangeANPin reuses it as the old PIN. It is
	 * cleared on logout and at the start of each login attempt.
	 */
	String currentPin = null;
	
	/**
	 * Acts as a toggle. When connected, it disconnects and clears the certificate list. Otherwise
	 * it connects to the chosen reader, checks the PIN length, detects the card type and verifies
	 * the PIN. At the end, the other tabs follow cardConnected.
	 */
	private void performLogin() {
		int ret = -1;
		if (cardConnected) {
			ret = TaiCard.disConnectCard();
			clearCertList();
			// If disconnecting fails, cardConnected stays true and the button keeps its disconnect
			// caption, but the PIN and certificate list are still cleared.
			if (ret == 0) {
				cardConnected = false;
				btnLogin.setText(getResourceValue(currentMode, tabbedPane1Title));
			}
			currentPin = null;
		}
		else {
			currentPin = null;
			String pin = new String(edPinCode.getPassword());
			String reader = (String)cbReaders.getSelectedItem();
			// An empty reader box, for example when listing readers failed, ends the attempt
			// before any card call.
			if ((reader == null) || (reader.length() == 0)) {
				showMessageDialog(getResourceValue(currentMode, noReaderFoundMsg),
						"Login", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The card is connected before the PIN length is checked. Any non-zero result shows
			// the card object's ErrorMsg text.
			ret = TaiCard.connectCard(reader);
			if (ret != 0) {
				showMessageDialog(TaiCard.ErrorMsg, "Login", JOptionPane.ERROR_MESSAGE);
				return;
			}
				
			//檢查輸入的密碼長度
			if ((pin == null) || (pin.length() < 6)) {
				showMessageDialog(getResourceValue(currentMode, pinTooShortMsg),
						"Login",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Empties the PIN field once the length is accepted, so the typed PIN is not kept in
			// the field after any later failure.
			edPinCode.setText("");
			// Sets the cardType field, which verification, ChangePin and performQueryCard all
			// depend on.
			GetCardType();
			if (cardType == ErrorHandle.TWCA_INVALID_CARD) {
				showMessageDialog(getResourceValue(currentMode, invalidCardTypeMsg),
						"Login",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Non-zero codes map to localized reasons. A code not listed leaves only the "Error :
			// " prefix. The card is then disconnected so the next click starts a fresh connect.
			ret = TaiCard.VerityANPin(pin, cardType);
			if (ret != 0) {
				String msg = getResourceValue(currentMode, errorMsg);
				switch (ret) {
					case ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED: msg += "PIN not initialized"; break;
					case ErrorHandle.TWCA_USER_PIN_INCORRECT: msg += getResourceValue(currentMode, pinIncorrectMsg);  break;
					case ErrorHandle.TWCA_USER_PIN_LOCKED: msg += getResourceValue(currentMode, pinLockedMsg);  break;
					case ErrorHandle.TWCA_VERIFYANPIN_ERROR: msg += getResourceValue(currentMode, pinVerifyErrMsg);  break;
				}
				showMessageDialog(msg, "Login",
						JOptionPane.ERROR_MESSAGE);
				TaiCard.disConnectCard();
				return;
			}
			else {
				cardConnected = true;
				btnLogin.setText(getResourceValue(currentMode, btnDisconnectCardTitle));
				showMessageDialog(getResourceValue(currentMode, loginSuccessMsg),
						"Login", JOptionPane.INFORMATION_MESSAGE);
				currentPin = pin;
			}
		}
		// Only reached when logging out or after a successful login, because every failure path
		// returns early.
		tabbedPane.setEnabledAt(1, cardConnected);
		tabbedPane.setEnabledAt(2, cardConnected);
	}
	
	/**
	 * Holds 0 before any login, then 1, 2, 3, 5 or 6 for the first applet that selected, or
	 * ErrorHandle.TWCA_INVALID_CARD. The value 2 switches performQueryCard to different command
	 * forms.
	 */
	int cardType = 0;
	// Tries each known applet AID in turn; TWCA_INVALID_CARD means none could be selected
	private int GetCardType() {
		// Applets are tried in a fixed order and the first success wins. For example, if BAROC
		// fails and BAROC_NEW succeeds, cardType is 2. Only the result of the last attempt decides
		// whether the card is invalid.
		int ret = ErrorHandle.TWCA_ERROR;	
		ret = TaiCard.selectApplet(TwcaCard.BAROC);
		if (ret == 0) {
			cardType = 1;
		}
		else {
			ret = TaiCard.selectApplet(TwcaCard.BAROC_NEW);
			if (ret == 0) {
				cardType = 2;
			}
			else {
				ret = TaiCard.selectApplet(TwcaCard.TWCA1024);
				if (ret == 0) {
					cardType = 3;
				}
				else {
					ret = TaiCard.selectApplet(TwcaCard.TWCA2048);
					if (ret == 0) {
						cardType = 5;
					}
					else {
						ret = TaiCard.selectApplet(TwcaCard.ENTERPRISE);
						if (ret == 0) {
							cardType = 6;
						}
					}
				}
			}
		}
		if (ret != 0) cardType = ErrorHandle.TWCA_INVALID_CARD;
		return cardType;
	}
	
	String[] pinNotMatchMsg = {"PIN not match!", 
			                   "密碼不一致!",
			                   "密码不一致!"};
	String[] pinTooLongMsg = {"PIN too long!",
							  "密碼長度太長",
							  "密码长度太长"};
	String[] successChangedMsg = {"PIN change succeed!",
								  "密碼變更完成",
								  "更改密码成功"};
	/**
	 * Needs the new PIN to be 6 to 16 characters and the confirmation to be at least 6 and
	 * identical. The strings come from new String, so they are never null here.
	 */
	private void performChangeANPin() {
		String newPin = new String(edNewPin.getPassword());
		String confirmPin = new String(edConfirmPin.getPassword());
		
		if ((newPin == null) || (newPin.length() < 6)) {
			showMessageDialog(getResourceValue(currentMode, pinTooShortMsg),
					"Change PIN",JOptionPane.ERROR_MESSAGE);
			return;
		}
		else if (newPin.length() > 16) {
			showMessageDialog(getResourceValue(currentMode, pinTooLongMsg),
					"Change PIN",JOptionPane.ERROR_MESSAGE);
			return;
		}
		else if ((confirmPin == null) || (confirmPin.length() < 6)) {
			showMessageDialog(getResourceValue(currentMode, pinTooShortMsg),
					"Change PIN",JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if (newPin.compareTo(confirmPin) != 0) {
			showMessageDialog(getResourceValue(currentMode, pinNotMatchMsg),
					"Change PIN", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Both fields are cleared whether the change succeeds or fails. The failure dialog shows
		// the numeric return code.
		int ret = ChangeANPin(currentPin, newPin);
		edNewPin.setText("");
		edConfirmPin.setText("");
		if (ret == 0) {
			showMessageDialog(getResourceValue(currentMode, successChangedMsg),
					"Change PIN", JOptionPane.INFORMATION_MESSAGE);
		}
		else {
			String msg = "";
			switch(ret) {
				case ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED: msg += "PIN not initialized"; break;
				case ErrorHandle.TWCA_USER_PIN_INCORRECT: msg += getResourceValue(currentMode, pinIncorrectMsg);  break;
				case ErrorHandle.TWCA_USER_PIN_LOCKED: msg += getResourceValue(currentMode, pinLockedMsg);  break;
				case ErrorHandle.TWCA_VERIFYANPIN_ERROR: msg += getResourceValue(currentMode, pinVerifyErrMsg);  break;
				default: msg += "SelectFile(00C7) failure!";  break;
			}
			showMessageDialog("Change PIN Failure(" + ret + ")", "Change PIN",
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Returns TWCA_PARA_DATA_ERROR unless both PINs are 6 to 16 characters. For example, a null
	 * currentPin, as before any login, fails here. Otherwise it selects file 00C7, re-verifies the
	 * old PIN, then writes the new one, returning the first non-zero result.
	 */
	private int ChangeANPin(String  pOldPin,		//舊 PIN
							String  pNewPin) 		//新 PIN
	{
		int rtn=0;  		//回傳 0=執行正常
							//參數錯誤都是 err = TWCA_PARA_DATA_ERROR
	
		//---檢查所有必要參數是否是正確的,不對就直接跳回
		if ((pOldPin == null) || (pNewPin == null) ||
			(pOldPin.equals("")) || (pNewPin.equals("")) ) {

			System.out.println("PARA DATA LEN ERROR!");
			rtn = ErrorHandle.TWCA_PARA_DATA_ERROR;
			return rtn;
		}
		if ((pOldPin.length() < 6) || (pOldPin.length() > 16)) {

			System.out.println("PARA DATA LEN ERROR!");
			rtn = ErrorHandle.TWCA_PARA_DATA_ERROR;
			return rtn;
		}

		if ((pNewPin.length() < 6) || (pNewPin.length() > 16)) {

			System.out.println("PARA DATA LEN ERROR!");
			rtn = ErrorHandle.TWCA_PARA_DATA_ERROR;
			return rtn;
		}
		
		rtn = TaiCard.selectFile( "00C7");
		if (rtn == 0) {
			rtn = TaiCard.VerityANPin(pOldPin, cardType);
			if (rtn == 0) {
				rtn = TaiCard.updateRecord(pNewPin, cardType);
			}
		}
		return rtn;
	}
	
	/**
	 * Maps the EF string returned by byteArrToString to its CertRecord. performQueryCard fills it,
	 * clearCertList empties it, and the table click handler and performShowCertificateInfo read
	 * it.
	 */
	Hashtable certTables = new Hashtable();
	
	private void clearCertList() {
		DefaultTableModel tableModel = 
				(DefaultTableModel)tblCerts.getModel();
		int rowCount = tableModel.getRowCount();
		if (rowCount > 0) {
			// Always removes row 0, because the remaining rows shift up after each removal. It
			// then leaves one blank row, clears the map and disables the info button.
			for (int i = 0; i < rowCount; i++) {
				tableModel.removeRow(0);
			}
		}
		tableModel.setRowCount(1);
		certTables.clear();
		btnCertInfo.setEnabled(false);
	}
	
	String[] errSelect8010Msg = {"EF8010 Not Exist! EF8010 not existed",
								 "EF8010 Not Exist! EF8010不存在",
								 "EF8010 Not Exist! EF8010不存在"};
	String[] errEF8010Msg = {"EF8010 Read data error",
							 "EF8010憑證資料讀取錯誤",
							 "EF8010数字证书数据读取错误"};
	String[] errEF800xReadCertMsg = {"Reading certificate data error",
									 "憑證資料讀取錯誤",
									 "数字证书数据读取错误"};
	
	/**
	 * Created lazily by their getters in initialize. Listeners and resetDialogLang then use the
	 * fields directly.
	 */
	private JEditorPane lbLoginCapsLock = null;
	private JEditorPane lbChangePinCapsLock = null;
	
	/**
	 * Rebuilds the certificate table. It selects EF 8010, pages through its list of 36-byte
	 * container names, and for each one finds its EF, reads the validity dates and the certificate
	 * data, and stores a CertRecord. It finishes by showing the records sorted by EF.
	 */
	private void performQueryCard() {
		int rtn = -1;
		int totalLen = 0;
		byte[] readBuffer = null;
		byte[] objectNames = null;
		
		clearCertList();
		
		// 讀取 8010 憑證資料
		objectNames = new byte[36*9];
		rtn = TaiCard.selectFile("8010");
		if (rtn == 0) {
			boolean more = false;
			// The first request uses P1 "00" and later ones "01". Each 90 00 response has its
			// first byte dropped and the rest appended, and any other status ends the loop. For
			// example, two 73-byte replies add 144 bytes, which is four container entries.
			do {
				String strMore = "00";
				if (more) { strMore = "01"; }
				ResponseAPDU r = TaiCard.RunAPDU("00", "74", strMore, "00", "", "00", "");
				String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
				if (sw.equals("90 00")) {
					byte[] objectName = r.getData();
					int len = objectName.length;
					System.arraycopy(objectName, 1, objectNames, totalLen, len-1);
					totalLen += (len - 1);
				}
				else {
					break;
				}
				more = true;
			} while (true);
			
			byte[] containerName = new byte[36];
			byte[] notBefore = new byte[8];
			byte[] notAfter  = new byte[8];
			
			// Walks the names in 36-byte steps. EF 8010 is selected again for each entry because
			// the previous entry selected other files.
			for (int i = 0; i < totalLen; i+=36) {
				System.arraycopy(objectNames, i, containerName, 0, 36);
				rtn = TaiCard.selectFile("8010");
				if (rtn != 0) {
					showMessageDialog(getResourceValue(currentMode, errSelect8010Msg), 
							"Certificate Inquiry", JOptionPane.ERROR_MESSAGE);
				}
				else {
					CertRecord certRecord = null;
					// The name text holds all 36 raw bytes, decoded with the platform default
					// charset.
					String strContainerName = new String(containerName);
					// Lc "24" is hex for 36, the length of the container name sent as hex data.
					ResponseAPDU r = TaiCard.RunAPDU("00", "7E", "00", "00", "24", "00", StringUtil.byteArrToString(containerName, ""));
					String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
					if (sw.equals("90 00")) {
						byte[] bytesEF = r.getData();
						byte[] bEF = new byte[2];
						byte bEF0 = bytesEF[bytesEF.length-2];
						byte bEF1 = bytesEF[bytesEF.length-1];
						// The EF id is taken from the last two response bytes, unless the
						// second-to-last byte is zero. In that case it comes from the two bytes
						// before them. For example, a reply ending 12 34 00 00 gives the bytes 12
						// 34.
						if (bEF0 == 0) {
							bEF[0] = bytesEF[bytesEF.length-4];
							bEF[1] = bytesEF[bytesEF.length-3];
						}
						else {
							bEF[0] = bEF0;
							bEF[1] = bEF1;
						}
						String strEF = StringUtil.byteArrToString(bEF, "");
						System.out.println("strEF : " + strEF);
						certRecord = new CertRecord();
						certRecord.setContainerName(strContainerName);
						
						rtn = TaiCard.selectFile(strEF);
						if (rtn == 0) {
							// For card types other than 2, Le "16" asks for 22 bytes, exactly
							// enough for the dates read below at offsets 6 to 13 and 14 to 21.
							if (cardType != 2) {
								r = TaiCard.RunAPDU("00", "4C", "00", "00", "", "16","");
							}
							else {
								r = TaiCard.RunAPDU("00", "4C", "00", "00", "", "00","");
							}
							sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
							if (!sw.equals("90 00")) {
								String msg = "EF" + strEF + " ";
								msg += getResourceValue(currentMode, errEF800xReadCertMsg);
								showMessageDialog(msg, "Certificate Inquiry", JOptionPane.ERROR_MESSAGE);
								// This break leaves the whole container loop, so the remaining
								// entries are skipped. The records collected so far are still
								// shown.
								break;
							}
							else {
								if (cardType != 2) {
									byte[] certInfo = r.getData();
									System.arraycopy(certInfo, 6, notBefore, 0, 8);
									System.arraycopy(certInfo, 14, notAfter, 0, 8);
								}
								else {
									byte[] certInfo = r.getData();
									// The notBefore and notAfter buffers are reused across
									// entries. An 11-byte type-2 reply only zeroes their first
									// bytes, which marks both dates as missing.
									if (certInfo.length == 11) {
										notBefore[0] = 0;
										notAfter[0]  = 0;
									}
									else {
										System.arraycopy(certInfo, 11, notBefore, 0, 8);
										System.arraycopy(certInfo, 25, notAfter, 0, 8);
									}
								}
								// A zero first byte means no date and shows dashes. Otherwise the
								// 8 bytes are shown as text in the default charset.
								if (notBefore[0] == 0) { certRecord.setNotBefore("--------"); }
								else {
									certRecord.setNotBefore(new String(notBefore));
									System.out.println("NotBefore : " + new String(notBefore));
								}
								if (notAfter[0] == 0) { certRecord.setNotAfter("--------"); }
								else {
									certRecord.setNotAfter(new String(notAfter));
									System.out.println("NotAfter : " + new String(notAfter));
								}
								byte[] x509Bytes = null;
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// Selects the EF again, passing its id as 2 bytes of data. Only
								// when this returns 90 00 is the certificate read and the record
								// stored in certTables.
								r = TaiCard.RunAPDU("00", "A4", "02", "00", "02", null, strEF);
								sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
								if (sw.equals("90 00")) {
									System.out.println("Read Certificate:");
									more = false;
									// Chunks use P1 "00", then "01". The first byte of each reply
									// is a flag, and the rest is appended. A flag of 0 stops the
									// loop, so replies [01 a…] then [00 b…] give a…b…. A non-90 00
									// status also stops it.
									do {
										String strMore = "00";
										if (more) { strMore = "01"; }
										if (cardType != 2) {
											r = TaiCard.RunAPDU("00", "44", strMore, "01", "", "C9", "");
										}
										else {
											r = TaiCard.RunAPDU("00", "4A", strMore, "00", "", "00","");
										}
										sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
										if (!sw.equals("90 00")) {
											System.out.println("ReadFile(EF" + strEF + ") fail, return : " + sw);
											// The placeholder name is kept only if no certificate
											// parses, since setX509Bytes overwrites CommonName on
											// a successful parse.
											if (notAfter[0] == 0) {
												certRecord.setCommonName("憑證未載入卡片中");
											}
											break;
										}
										readBuffer = r.getData();
										if (readBuffer.length > 0) baos.write(readBuffer, 1, readBuffer.length - 1);
										if (readBuffer.length > 0) {
											if (readBuffer[0] == 0) break;
										}
										more = true;
									} while(true);
									// Whatever bytes were read are passed on. An empty result
									// skips parsing, and a failed parse shows an error dialog, but
									// the record is stored either way.
									x509Bytes = baos.toByteArray();
									certRecord.setX509Bytes(x509Bytes);
									// If two containers point to the same EF, the later record
									// replaces the earlier one.
									certTables.put(strEF, certRecord);
								}
							}
						}
					}
				}
			}
			int certCount = certTables.size();
			if (certCount > 0) {
				DefaultTableModel tableModel = 
						(DefaultTableModel)tblCerts.getModel();
				String listEF[] = new String[certCount];
				// One row more than the number of records leaves a trailing blank row. The keys
				// are sorted as strings, so rows follow EF order rather than the order on the
				// card.
				tableModel.setRowCount(certCount + 1);
				int index = 0;
				Enumeration certElems = certTables.keys();
				while (certElems.hasMoreElements()) {
					listEF[index] = (String)certElems.nextElement();
					index++;
				}
				Arrays.sort(listEF);
				for (index = 0; index < certCount; index++) {
					String strEF = listEF[index];
					CertRecord record = (CertRecord)certTables.get(strEF);
					tableModel.setValueAt(strEF, index, 0);
					tableModel.setValueAt(record.getNotBefore(), index, 1);
					tableModel.setValueAt(record.getNotAfter(), index, 2);
					tableModel.setValueAt(record.getCommonName(), index, 3);
					tableModel.setValueAt(record.getContainerName(), index, 4);
				}
			}
		}
		else {
			showMessageDialog(getResourceValue(currentMode, errSelect8010Msg), 
					"Certificate Inquiry", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Only on Windows is the toolkit queried. On every other OS this returns false, so the
	 * warnings stay hidden. An exception from getLockingKeyState is logged and treated as off.
	 */
	public boolean detectCapsLock() {
		boolean ret = false;
		if ((currentOS != -1) && (currentOS == OS_WINDOWS)) {
			try {
				Toolkit tk = Toolkit.getDefaultToolkit();
				ret = tk.getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
			}
			catch (Exception e) {
				System.out.println("Exception" + e.getMessage());
				ret = false;
			}
			return ret;
		}
		return false;
	}
}
