package alvorio.sdk;

/**
 * The paper kinds that the key check allows: 1 allowed, anything else not; 0 until set.
 */
public class PermissionsModle {
    /**
     * Flags start at 0, so a kind the key check never reports stays not allowed; setters store any
     * int as given, and only 1 counts as allowed.
     */
    private int type_11;
    private int type_14;
    private int type_14_blue;
    private int type_14_orange;
    private int type_4_blue;
    private int type_14_green;
    private int type_Pregnancy;
    private int type_ov;

    public void settype_11(int type_11) {
        this.type_11 = type_11;
    }

    /**
     * Returns the stored flag unchanged; compare it with 1 rather than with non-zero so that other
     * values stay not allowed.
     */
    public int gettype_14() {
        return type_14;
    }

    public void settype_14(int type_14) {
        this.type_14 = type_14;
    }

    public int gettype_14_blue() {
        return type_14_blue;
    }

    public void settype_14_blue(int type_14_blue) {
        this.type_14_blue = type_14_blue;
    }

    public int gettype_14_orange() {
        return type_14_orange;
    }

    public void settype_14_orange(int type_14_orange) {
        this.type_14_orange = type_14_orange;
    }

    public int gettype_4_blue() {
        return type_4_blue;
    }

    public void settype_4_blue(int type_4_blue) {
        this.type_4_blue = type_4_blue;
    }

    public int gettype_14_green() {
        return type_14_green;
    }

    public void settype_14_green(int type_14_green) {
        this.type_14_green = type_14_green;
    }

    public void settype_Pregnancy(int type_Pregnancy) {
        this.type_Pregnancy = type_Pregnancy;
    }

    public void settype_ov(int type_ov) {
        this.type_ov = type_ov;
    }
}
