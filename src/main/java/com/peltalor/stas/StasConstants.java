package com.peltalor.stas;

/**
 * Constants of the STAS protocol.
 */
public final class StasConstants {

    private StasConstants() {
    }

    /**
     * The trading GUI a user is set up for, sent as the integer "GUI" field of a login reply. A
     * missing or unknown id means {@link #NOGUI}.
     */
    public enum UserGui {
        /** No GUI: an API-only user. */
        NOGUI(0),
        /** The standard trading GUI. */
        PTA(1),
        /** The JTrader GUI. */
        JTRADER(2);

        /**
         * The wire value comes from this field, not from the ordinal.
         */
        private final int guiId;

        private UserGui(int guiId) {
            this.guiId = guiId;
        }

        /**
         * @return the id sent in the "GUI" field
         */
        public int getGuiId() {
            return guiId;
        }
    }
}
