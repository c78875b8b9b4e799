/*
 * Two icon styles, each tied to an int code, and fromInt maps a code back to its constant.
 */
package info.cyvatix.cyvatix.utils.ui_elements;

public enum IconStyle {
    material(0), avatar(1);

    IconStyle(int type) {
        this.type = type;
    }

    int type;

    static IconStyle fromInt(int type) {
        for (IconStyle i : IconStyle.values()) {
            if (i.type == type) {
                return i;
            }
        }
        // Any unmatched code, for example 2, ends here.
        throw new IllegalArgumentException();
    }

}
