package com.mirafen.drawing;

/**
 * The textures a texture fill offers; a new texture fill starts with Papyrus.
 */
public enum TextureType {
	Papyrus,
	Canvas,
	Denim,
	WovenMat,
	Marble,
	Granite,
	Wood,
	Paper
}
