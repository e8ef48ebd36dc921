/*
 * Checked exception that passcode sending declares and passes on from SMS delivery.
 */
package dk.lanlarex.passcode;

public class MissingCellPhoneException extends Exception {

}
