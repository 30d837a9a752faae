// Stand-in for the account SDK (com.baidu.sapi2): the server environment the SDK talks to.
package com.baidu.sapi2.utils.enums;

/** Server environment; the stand-in signs in locally, so it only carries the choice. */
public enum Domain {
    DOMAIN_ONLINE, DOMAIN_QA, DOMAIN_RD
}
