/*
 * Each instance holds one parsed XML definition document and the inclusive firmware version range
 * it covers, read from the root attributes minfwv and maxfwv. The static lookups scan a list in
 * order and return the first definition whose range contains the given firmware version. compareTo
 * orders definitions by minimum version, so a sorted list is scanned from the lowest range up.
 */
package sss.buoy;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

class SDef implements Comparable<SDef> {
    Document document;
    String name;
    long minfwv, maxfwv;

    SDef() {
        // Leaves document null and both bounds at 0, so in a lookup list this entry can only match
        // version 0.
        name = "Undefined";
    }

    SDef(String documentUrl) {
        name = Paths.get(documentUrl).toFile().getName();
        document = Utils.loadDoc(documentUrl);
        Element e = document.getDocumentElement();
        e.normalize();
        NamedNodeMap nm = e.getAttributes();
        // A missing attribute defaults to 0 for the minimum and 1 for the maximum. A non-numeric
        // value makes Long.parseLong throw NumberFormatException out of the constructor.
        minfwv = nm.getNamedItem("minfwv") != null ? Long.parseLong(nm.getNamedItem("minfwv").getTextContent()) : 0;
        maxfwv = nm.getNamedItem("maxfwv") != null ? Long.parseLong(nm.getNamedItem("maxfwv").getTextContent()) : 1;
        Utils.consolePrintln(String.format("Loaded def: %s \nMinfw: %s, Maxfw: %s", name, minfwv, maxfwv));
    }


    static SDef findDef(String fw_input, ArrayList<SDef> definitions) throws NullPointerException {
        long fwv = Utils.parseLong(fw_input);
        return findDef(fwv, definitions);
    }

    static SDef findDef(Long fw_input, ArrayList<SDef> definitions) throws NullPointerException {
        for (SDef s : definitions) {
            // Both bounds are inclusive and the first match in list order wins. For example,
            // version 105 checked against [100,110] and then [105,200] returns the first entry.
            if (fw_input >= s.minfwv && fw_input <= s.maxfwv) {
                return s;
            }
        }
        Utils.showErrorMessage("Definition not found for device FW version. Please try updating Buoy! You can probably still graph and log data, but you cannot tune.");
        // The error dialog is shown before the throw, so callers only need to catch the exception
        // and carry on.
        throw new NullPointerException("No definition found for " + fw_input);
    }

    static boolean exists(String fw_input, ArrayList<SDef> definitions) {
        long fwv = Utils.parseLong(fw_input);
        for (SDef s : definitions) {
            if (fwv >= s.minfwv && fwv <= s.maxfwv) {
                return true;
            }
        }
        return false;

    }

    @Override
    public String toString() {
        return name;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    Document getDocument() {
        return document;
    }

    void setDocument(Document document) {
        this.document = document;
    }

    long getMaxfwv() {
        return maxfwv;
    }

    void setMaxfwv(long maxfwv) {
        this.maxfwv = maxfwv;
    }

    @Override
    public int compareTo(SDef o) {
        try {
            return Long.compare(minfwv, o.getMinfwv());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

    long getMinfwv() {
        return minfwv;
    }

    void setMinfwv(long minfwv) {
        this.minfwv = minfwv;
    }
}
