/*
 * Contract for choosing an entry index from a list of locale codes.
 */
package app.text;

import engine.GameBridge;

public abstract interface VariantSelector {
    public abstract int selectVariant(GameBridge bridge, String[] locales,
            int current, boolean acceptDirectly);
}
