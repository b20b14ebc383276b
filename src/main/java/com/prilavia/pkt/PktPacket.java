package com.prilavia.pkt;

/**
 * A packet sent and received over a link.
 */
public final class PktPacket {
    /**
     * The packet header. A port of 0 is unset.
     */
    public static final class Header {
        private short srcPort;
        private short destPort;

        private Header() {
        }

        /**
         * Returns the source port.
         */
        public short getSrcPort() {
            return srcPort;
        }

        /**
         * Sets the source port.
         *
         * @param srcPort The source port.
         */
        public void setSrcPort(short srcPort) {
            this.srcPort = srcPort;
        }

        /**
         * Returns the destination port.
         */
        public short getDestPort() {
            return destPort;
        }

        /**
         * Sets the destination port.
         *
         * @param destPort The destination port.
         */
        public void setDestPort(short destPort) {
            this.destPort = destPort;
        }
    }

    private final Header header;

    /**
     * Creates a packet whose ports are unset.
     */
    public PktPacket() {
        this.header = new Header();
    }

    /**
     * Returns the packet's header.
     */
    public Header getHeader() {
        return header;
    }
}
