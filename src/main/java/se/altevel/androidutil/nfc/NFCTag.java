/*
 * Holds what handleTag reads from an NFC intent: the tag id bytes, the tech class names and a data
 * string that may be null.
 */
package se.altevel.androidutil.nfc;

public class NFCTag {

    private final byte[] id;
    private final String[] techList;
    private final String data;

    public NFCTag(byte[] id, String[] techList, String data) {
        this.id = id;
        this.techList = techList;
        this.data = data;
    }

    public byte[] getId() {
        return id;
    }

    public String[] getTechList() {
        return techList;
    }

    public String getData() {
        return data;
    }

}
