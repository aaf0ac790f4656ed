package com.valderia.core.plugin;

import com.IPublic;

/**
 * Cocos 游戏引擎回调
 */
public class CocosBridge implements IPublic {
}
