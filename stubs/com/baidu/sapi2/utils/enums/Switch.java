// Stand-in for the account SDK (com.baidu.sapi2): an on/off option value.
package com.baidu.sapi2.utils.enums;

/** An on/off option. */
public enum Switch {
    ON, OFF
}
