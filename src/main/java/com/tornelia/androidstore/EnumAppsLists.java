/*
 * Orders the three app lists and steps between them by ordinal, clamping at the ends:
 * getNext(Updates) and getPrevious(Available) return their argument.
 */
package com.tornelia.androidstore;

public enum EnumAppsLists {
    Available,Installed, Updates;
    /**
     * An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public static EnumAppsLists reverseOrdinal(int i) {
        return EnumAppsLists.values()[i];
    }

    public static EnumAppsLists getNext(EnumAppsLists current) {
        if (current.ordinal() < getCount() - 1)
            return EnumAppsLists.values()[current.ordinal() + 1];

        return current;
    }

    public static EnumAppsLists getPrevious(EnumAppsLists current) {
        if (current.ordinal() > 0)
            return EnumAppsLists.values()[current.ordinal() - 1];
        return current;
    }

    public static int getCount() {
        return EnumAppsLists.values().length;
    }
}
