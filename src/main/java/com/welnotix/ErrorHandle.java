/*
 * Maps integer result codes to message strings. The constants name each code, a static block
 * registers a message for each code in a Hashtable, and getErrorMessage looks the code up and
 * appends the decimal code in parentheses. Codes that are not registered fall back to a default
 * text, so the method never returns null.
 */
package com.welnotix;

import java.util.Hashtable;

public final class ErrorHandle {
	//回傳結果值
	public final static int RTN_SUCCESS				        = 0x000;
	/**
	 * The card-related codes run in sequence from 0x2001 through 0x2018, skip 0x2019, and resume
	 * at 0x201A.
	 */
	public final static int TWCA_PCSC_DRIVER_ERROR      	= 0x2001;
	public final static int TWCA_READER_DRIVER_ERROR    	= 0x2002;
	public final static int TWCA_NO_READER              	= 0x2003;
	public final static int TWCA_INVALID_CARD           	= 0x2004;
	public final static int TWCA_CLOSE_CARD_ERROR       	= 0x2005;
	public final static int TWCA_USER_CANCEL            	= 0x2006;
	public final static int TWCA_USER_PIN_NOT_INITIALIZED 	= 0x2007;
	public final static int TWCA_USER_PIN_INCORRECT       	= 0x2008;
	public final static int TWCA_USER_PIN_LOCKED          	= 0x2009;

	public final static int TWCA_MOVECERT_ERROR         	= 0x200A;
	public final static int TWCA_VERIFYANPIN_ERROR      	= 0x200B;
	public final static int TWCA_SELECTFILE_ERROR       	= 0x200C;
	public final static int TWCA_UPDATEREC_ERROR        	= 0x200D;
	public final static int TWCA_GENRANDOM_ERROR        	= 0x200E;
	public final static int TWCA_TERMAUTH_ERROR         	= 0x200F;
	public final static int TWCA_TERMAUTH_KEY_NOT_INITIALIZED = 0x2010;
	public final static int TWCA_TERMAUTH_VERIIFYFAIL         = 0x2011;
	public final static int TWCA_TERMAUTH_VERIIFY_KEY_LOCK    = 0x2012;
	public final static int TWCA_UNLOCKPIN_ERROR              = 0x2013;
	public final static int TWCA_UNLOCKPIN_NO_SECURITY_ERROR  = 0x2014;
	public final static int TWCA_READREC_ERROR          	  = 0x2015;
	public final static int TWCA_CLEAR8010_ERROR              = 0x2016;
	public final static int TWCA_CLEAR8010_NO_SECURITY_ERROR  = 0x2017;
	public final static int TWCA_PARA_DATA_ERROR              = 0x2018; //IC 卡資料參數錯誤
	public final static int TWCA__TERMINAL_AUTHEN_KEYNAME_ERROR = 0x201A; //元件名稱錯誤
	/**
	 * TWCA_ERROR is not registered in the static block, so getErrorMessage(TWCA_ERROR) returns the
	 * default text with its code, "錯誤碼未定義(4096)".
	 */
	public final static int TWCA_ERROR                        = 0x1000;

	/**
	 * Raw Hashtable keyed by Integer with String values. It is filled once by the static
	 * initializer and only read afterwards, and its methods are synchronized.
	 */
	private static Hashtable ht = new Hashtable();
	static {
        // RTN_SUCCESS is registered with its own text, so getErrorMessage(0) returns "成功(0)".
        init(RTN_SUCCESS,"成功");
		init(TWCA_PCSC_DRIVER_ERROR,"");
		init(TWCA_READER_DRIVER_ERROR,"");
		init(TWCA_NO_READER        ,"");
		init(TWCA_INVALID_CARD     ,"");
		init(TWCA_CLOSE_CARD_ERROR ,"");
		init(TWCA_USER_CANCEL      ,"");
		init(TWCA_USER_PIN_NOT_INITIALIZED,"");
		init(TWCA_USER_PIN_INCORRECT      ,"");
		init(TWCA_USER_PIN_LOCKED         ,"");

		init(TWCA_MOVECERT_ERROR       ,"");
		init(TWCA_VERIFYANPIN_ERROR    ,"");
		init(TWCA_SELECTFILE_ERROR     ,"");
		init(TWCA_UPDATEREC_ERROR      ,"");
		init(TWCA_GENRANDOM_ERROR      ,"");
		init(TWCA_TERMAUTH_ERROR       ,"");
		init(TWCA_TERMAUTH_KEY_NOT_INITIALIZED ,"");
		init(TWCA_TERMAUTH_VERIIFYFAIL         ,"");
		init(TWCA_TERMAUTH_VERIIFY_KEY_LOCK    ,"");
		init(TWCA_UNLOCKPIN_ERROR              ,"");
		init(TWCA_UNLOCKPIN_NO_SECURITY_ERROR, "");
		init(TWCA_READREC_ERROR         , "");
		init(TWCA_CLEAR8010_ERROR       , "");
		init(TWCA_CLEAR8010_NO_SECURITY_ERROR, "");
		init(TWCA_PARA_DATA_ERROR,"");
		init(TWCA__TERMINAL_AUTHEN_KEYNAME_ERROR,"");

	}

	/**
	 * Registering the same id twice replaces the earlier message, because Hashtable.put overwrites
	 * an existing key.
	 */
	private static void init(int id,String message) {
		ht.put(new Integer(id),message);
	}

	public static String getErrorMessage(int id) {
		String ret = "錯誤碼未定義";
		Integer i = new Integer(id);
		if(ht.containsKey(i))
			ret=(String)ht.get(i);

		// The id is appended as a decimal int, so the unregistered code 0x2019 gives
		// "錯誤碼未定義(8217)".
		ret=ret+"(";
        ret=ret+id;
        ret=ret+")";
		return ret;
	}
}
