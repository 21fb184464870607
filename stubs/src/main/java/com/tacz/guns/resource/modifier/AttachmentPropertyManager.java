// Stand-in for TaCZ's AttachmentPropertyManager: applies one attachment Modifier to a value.
package com.tacz.guns.resource.modifier;

import com.tacz.guns.resource.pojo.data.attachment.Modifier;

public final class AttachmentPropertyManager {
    private AttachmentPropertyManager() {}

    /** (base + addend) * (1 + percent) * multiplier; e.g. percent -0.15 on 2.0 gives 1.7. */
    public static double eval(Modifier modifier, double base) {
        if (modifier == null) return base;
        return (base + modifier.getAddend()) * (1.0 + modifier.getPercent()) * modifier.getMultiplier();
    }
}
