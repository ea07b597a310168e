package com.zhihu.matisse.engine.impl;

/**
 * Stand-in for com.zhihu.matisse.engine.impl.GlideEngine (the library is not served). The picker
 * stand-in leaves the gallery to the device, so there are no thumbnails to load.
 */
public class GlideEngine {
}
