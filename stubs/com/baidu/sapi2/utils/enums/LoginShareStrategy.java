// Stand-in for the account SDK (com.baidu.sapi2): how a sign-in is shared between apps.
package com.baidu.sapi2.utils.enums;

/** Login sharing strategy; the stand-in shares nothing, so it only carries the choice. */
public enum LoginShareStrategy {
    CHOICE
}
