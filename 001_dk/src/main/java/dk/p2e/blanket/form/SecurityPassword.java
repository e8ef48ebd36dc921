/*
 * Checks passwords against rules switched on in Policy and makes random passwords that pass them.
 * getValidationRegex joins zero-width lookaheads for length, digits, cases and special characters
 * into one pattern, which meetsRequirements applies to the whole password. getPasswordErrorMessage
 * tests the same lookaheads one at a time to report each rule that failed. getRandomPassword draws
 * hashed random text and retries until that text can be shaped to fit the active rules.
 */
package dk.p2e.blanket.form;

import dk.p2e.util.AeSimpleMD5;

import java.security.SecureRandom;

/**
 * Security password logic for handling password rules.
 */
public class SecurityPassword {
   
   // Elements to add together
   static final String CheckNumbers = "(?=.*\\d)";
   /**
    * The lookaheads are zero-width, so any subset can be joined in any order ahead of the final
    * .*$ that consumes the string.
    */
   static final String CheckUppercase = "(?=.*[A-Z])";
   static final String CheckLowercase = "(?=.*[a-z])";
   /**
    * These lookaheads rule out whitespace and require at least one character that is not a letter or digit.
    */
   static final String CheckSpecial = "(?!.*\\s)(?=.*[^A-Za-z0-9])";
   
   // Source of randomness for generated passwords
   private static final SecureRandom RANDOM = new SecureRandom();
   
   
   /**
    * Check for requirements. Returns true if the password matches the active validation regex.
    */
   public static boolean meetsRequirements(String username, String password) {
      // String.matches needs the whole password to match the pattern; the username is not
      // consulted.
      return password.matches(getValidationRegex());
   }
   
   /**
    * Returns the active password validation regex.
    */
   public static String getValidationRegex() {
      // With requirements off, ".*$" accepts any password without line breaks, including the empty
      // one.
      if(!Policy.passwordRequirements) return ".*$";
      StringBuilder ex = new StringBuilder();
      // Example: length 8 with numbers and uppercase on gives (?=^.{8,}$)(?=.*\d)(?=.*[A-Z]).*$ as
      // the pattern.
      ex.append("(?=^.{"+Policy.passwordRequireLength+",}$)");
      if(Policy.passwordRequireNumbers) ex.append(CheckNumbers);
      if(Policy.passwordRequireUppercase) ex.append(CheckUppercase);
      if(Policy.passwordRequireLowercase) ex.append(CheckLowercase);
      if(Policy.passwordRequireSpecial) ex.append(CheckSpecial);
      ex.append(".*$");
      return ex.toString();
   }
   
   /** Get password validity message */
   public static String getPasswordExpiredMessage() {
      return "";
   }
   
   public static String getPasswordErrorMessage(String password) {
      StringBuilder ex = new StringBuilder();
      // Every rule is checked on its own, so all failures are listed and an empty result means
      // none failed; with length 8 and uppercase required, "ak9386!" yields "Minimum 8 characters,
      // Require uppercase, ".
      if(password.length()<Policy.passwordRequireLength) {
         ex.append("Minimum "+Policy.passwordRequireLength+" characters, ");
      }
      if(Policy.passwordRequireNumbers && !password.matches(CheckNumbers+".*$")) {
         ex.append("Require numbers, ");
      }
      if(Policy.passwordRequireUppercase && !password.matches(CheckUppercase+".*$")) {
         ex.append("Require uppercase, ");
      }
      if(Policy.passwordRequireLowercase && !password.matches(CheckLowercase+".*$")) {
         ex.append("Require lowercase, ");
      }
      if(Policy.passwordRequireSpecial && !password.matches(CheckSpecial+".*$")) {
         ex.append("Require special character ");
      }
      return ex.toString();
   }
   
   public static String getRandomPassword() {
      try {
         String base; int fNumber; int fLetter; int lLetter;
         // Retries while a digit is required and absent, while a letter is required by either case
         // rule and absent, or, when both cases are required, while only one letter exists, so
         // that one letter can be uppercased and another stays lowercase.
         do {
            base = AeSimpleMD5.MD5(""+RANDOM.nextLong());
            base = base.substring(0,Math.max(Policy.passwordRequireLength,3));
            fNumber = getFirstNumber(base);
            fLetter = getFirstLetter(base);
            lLetter = getLastLetter(base);
         } while((Policy.passwordRequireNumbers && fNumber<0) || ((Policy.passwordRequireUppercase || Policy.passwordRequireLowercase) && fLetter<0) || (Policy.passwordRequireUppercase && Policy.passwordRequireLowercase && fLetter==lLetter));
         
         // Only the first letter is uppercased; with both cases required the last letter sits at a
         // different index and stays lowercase.
         if(Policy.passwordRequireUppercase) base = base.substring(0,fLetter) + base.substring(fLetter,fLetter+1).toUpperCase() + base.substring(fLetter+1); 
         // Appends a special character, so the length grows by one and no existing character is
         // lost.
         if(Policy.passwordRequireSpecial) base = base + "!";
         return base;
      }
      catch (Exception e) {
         // Any failure while building, including from the hash call or substring, yields null
         // instead of a password.
         return null;
      }
   }
   
   /**
    * Index of the first character found in the digit set below, or -1 when none occurs.
    */
   private static int getFirstNumber(String s) {
      for(int i=0;i<s.length();i++) {
         String ic = ""+s.charAt(i);
         if("012345678".contains(ic)) return i;
      }
      return -1;
   }
   
   /**
    * Index of the first character among a to f, or -1; getLastLetter scans the same set from the
    * end.
    */
   private static int getFirstLetter(String s) {
      for(int i=0;i<s.length();i++) {
         String ic = ""+s.charAt(i);
         if("abcdef".contains(ic)) return i;
      }
      return -1;
   }
   
   private static int getLastLetter(String s) {
      for(int i=s.length()-1;i>=0;i--) {
         String ic = ""+s.charAt(i);
         if("abcdef".contains(ic)) return i;
      }
      return -1;
   }
   
   /**
    * Manual check that prints a sample validation, a sample error list, and a fresh random
    * password together with its own error list.
    */
   public static void main(String[] args) {
      System.out.println(meetsRequirements("","akka9386!"));
      System.out.println(getPasswordErrorMessage("ak9386!"));
      String random = getRandomPassword();
      System.out.println(random);
      System.out.println(getPasswordErrorMessage(random));
   }

}
