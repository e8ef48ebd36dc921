/*
 * File row extended with its comment text.
 */
package dk.p2e.blanket.form.fields.files;

public class SharedFileItemMV extends SharedFileItem {
    public String comments;
}
