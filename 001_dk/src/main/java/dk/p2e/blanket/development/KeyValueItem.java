/*
 * Pairs an integer key with its text for KeyValueList.
 */
package dk.p2e.blanket.development;

public class KeyValueItem {

    int key;
    String value;

    public KeyValueItem(int key, String value) {
        this.key = key;
        this.value = value;
    }
}
