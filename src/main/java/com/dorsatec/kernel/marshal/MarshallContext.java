package com.dorsatec.kernel.marshal;

/**
 * Options of one marshalling: inline, true unless the resource method says @Inline(false).
 */
public class MarshallContext {

    private boolean inline = true;

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }
}
