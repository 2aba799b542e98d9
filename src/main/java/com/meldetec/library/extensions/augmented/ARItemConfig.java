/*
 * Holds per-item settings read once from XML attributes. The ARItem constructor copies the
 * factors, the Z offset and the flags, and adds the X and Y offsets to the item's world position.
 */
package com.meldetec.library.extensions.augmented;

import com.meldetec.library.extensions.XmlAttributes;

public class ARItemConfig {

    private float factorX;
    private float factorZ;
    /**
     * Added to the x coordinate of the item's position when the ARItem is built; offsetY is added
     * to y in the same way.
     */
    private float offsetX;
    private float offsetY;
    private float offsetZ;

    private boolean totem;
    private boolean ficha;

    private boolean text;

    private boolean use3d;

    /**
     * Each missing attribute takes the same value ARItem uses when no config is given: factors 1,
     * offsets 0, use3d false and the other flags true.
     */
    public ARItemConfig(XmlAttributes attributes) {
        factorX = attributes.getFloat("factorx", 1);
        factorZ = attributes.getFloat("factorz", 1);
        offsetX = attributes.getFloat("offsetx", 0);
        offsetY = attributes.getFloat("offsety", 0);
        offsetZ = attributes.getFloat("offsetz", 0);
        totem = attributes.getBoolean("totem", true);
        ficha = attributes.getBoolean("ficha", true);
        text = attributes.getBoolean("text", true);
        use3d = attributes.getBoolean("use3d", false);
    }

    boolean isFicha() {
        return ficha;
    }

    boolean hasText() {
        return text;
    }

    boolean isTotem() {
        return totem;
    }

    float getFactorX() {
        return factorX;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    float getOffsetZ() {
        return offsetZ;
    }

    float getFactorZ() {
        return factorZ;
    }

    boolean isUse3d() {
        return use3d;
    }

}
