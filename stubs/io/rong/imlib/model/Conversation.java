// Stand-in for the RongCloud IM library: conversation kinds.
package io.rong.imlib.model;

import java.util.Locale;

/** A conversation; only its kinds are used. */
public class Conversation {
    /** Kind of conversation; getName() is the lower-case name used in rong:// uris. */
    public enum ConversationType {
        /**
         * The library also has public-service kinds.
         */
        PRIVATE, DISCUSSION, GROUP, CHATROOM, CUSTOMER_SERVICE, SYSTEM;

        public String getName() {
            return name().toLowerCase(Locale.US);
        }
    }
}
