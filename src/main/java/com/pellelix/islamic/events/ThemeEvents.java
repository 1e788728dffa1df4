package com.pellelix.islamic.events;

/**
 * Reading-screen message: 0 background, 1 signs, 2 numbers, 3 text colour, 4 highlight the stored
 * ayah, 5 clear the highlight, 7 toggle the Arabic line. A Java bean, because callers use both the
 * property and the setType form.
 */
public class ThemeEvents {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
