/*
 * Passes max straight to InputFilter.LengthFilter and adds no behaviour of its own.
 */
package com.baidu.fangmi.pi;

import android.text.InputFilter;

/**
 * Caps the text of an input at max characters; longer input is cut off.
 */
public class CustomLengthFilter extends InputFilter.LengthFilter {

    public CustomLengthFilter(int max) {
        super(max);
    }
}
