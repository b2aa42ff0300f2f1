package com.ZaldaTo.rec.ui;

import dalvik.system.DexClassLoader;

/**
 * Loads the UI plug-in's classes; classes it does not hold come from the parent loader.
 */
public class LYClassLoader extends DexClassLoader {

	public LYClassLoader(String dexPath, String optimizedDirectory,
			String librarySearchPath, ClassLoader parent) {
		super(dexPath, optimizedDirectory, librarySearchPath, parent);
	}
}
