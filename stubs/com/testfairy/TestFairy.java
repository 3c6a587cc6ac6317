/*
 * Stand-in for the TestFairy beta-testing SDK (not served by any registry). It records nothing.
 */
package com.testfairy;

import android.content.Context;

public class TestFairy {

    public static void begin(Context context, String appToken) {
    }
}
