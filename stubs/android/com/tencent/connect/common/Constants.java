// Stand-in for the QQ SDK: request code of the QQ sign-in result in onActivityResult.
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
}
