/*
 * Debug application class that takes all its behaviour from BaseApplication.
 */
package com.veldato.xiuwen.debug;

import com.veldato.module.common.base.BaseApplication;

public class HomeApplication extends BaseApplication
{
}
