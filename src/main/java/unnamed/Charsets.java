/*
 * Shared, mutable static text for the MSN code: command words, contact-list names, a product id, a
 * charset name and message framing strings, plus one char. None of the fields has an initializer,
 * so each String reads as null and space as the zero char until something assigns them. Because
 * they are static, every MSN object in the process sees the same values.
 */
package unnamed;

/**
 * The MSN protocol words. MsnSession's constructor assigns every field and isLoggedIn clears them
 * again, so they hold values only while an MSN session exists.
 */
final class Charsets {
   static String verCmd;
   static String cvrCmd;
   static String usrCmd;
   static String xfrCmd;
   static String chlCmd;
   static String qryCmd;
   static String synCmd;
   static String lsgCmd;
   static String lstCmd;
   static String chgCmd;
   static String uuxCmd;
   static String ubxCmd;
   static String nlnCmd;
   static String ilnCmd;
   static String flnCmd;
   static String bsyCmd;
   static String awyCmd;
   static String hdnCmd;
   static String brbCmd;
   static String idlCmd;
   static String phnCmd;
   static String lunCmd;
   static String outCmd;
   static String adcCmd;
   static String adgCmd;
   static String remCmd;
   static String sbpCmd;
   static String alList;
   static String flList;
   static String rlList;
   static String blList;
   static String plList;
   static String productId;
   static String calCmd;
   static String joiCmd;
   static String iroCmd;
   static String byeCmd;
   static String msgCmd;
   static String ansCmd;
   static String rngCmd;
   static String qngCmd;
   static String pngCmd;
   /**
    * MsnLoginRequest.sendLogin passes this to String.getBytes. A null or unsupported name throws
    * there, and sendLogin then falls back to its plain query.
    */
   static String charsetName;
   static String mimeHeader;
   static String crlf;
   static String notificationEnd;
   static String otherContactsGroup;
   static char space;
}
