/*
 * Pairs a mode number with a display name. toString returns the name, so a Swing list or combo box
 * rendering a mode shows the name, while getModeint gives the number.
 */
package sss.buoy;

class M42Mode {
    private int modeint;
    private String modename;

    M42Mode(int modeInt, String modeName) {
        this.modeint = modeInt;
        this.modename = modeName;
    }

    public String toString() {
        return this.modename;
    }

    int getModeint() {
        return modeint;
    }

    void setModeint(int modeint) {
        this.modeint = modeint;
    }

    String getModename() {
        return modename;
    }

    void setModename(String modename) {
        this.modename = modename;
    }
}
