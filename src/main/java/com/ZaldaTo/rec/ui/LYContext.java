/*
 * Wraps a host Context so that code and resources come from a separate apk at dexPath. The
 * constructor first loads the apk into a new AssetManager and reads its package name. It then
 * builds a class loader whose parent is the host's, a Resources over the plugin assets whose
 * getString falls back to the host, and a NoTitleBar theme. The overridden getters hand out these
 * objects in place of the host's. getSystemService supplies a layout inflater bound to this
 * context, so views inflated through it look up resources here.
 */
package com.ZaldaTo.rec.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.ZaldaTo.rec.utils.LogUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LYContext extends ContextWrapper {
	private LYClassLoader mClassLoader;
	private Resources mResources;
	private AssetManager mAssetManager;
	private Resources.Theme mTheme;
	private String mPackageName;
	private Context containerContext;

	public LYContext(Context context, String dexPath) {
		super(context);
		containerContext = context;
		
		// Must run before the Resources below are built, because they wrap the mAssetManager that
		// this call sets.
		loadResources(context, dexPath);

		// The private "dex" directory serves as the class loader's optimized output directory.
		File dexOutputDir = context.getDir("dex", 0);
		String optimizedDirectory = dexOutputDir.getAbsolutePath();

		mClassLoader = new LYClassLoader(dexPath, optimizedDirectory, null,
				context.getClassLoader());

		final Resources superRes = context.getResources();
		// Falls back to the host's resources when the plugin doesn't have the string
		mResources = new Resources(mAssetManager, superRes.getDisplayMetrics(),
				superRes.getConfiguration()) {

			@Override
			public String getString(int id) throws NotFoundException {
				String ss;
				try {
					ss = super.getString(id);
				} catch (Exception e) {
					try {
						ss = superRes.getString(id);
					} catch (Exception e2) {
						// When neither the plugin nor the host has the id, an empty string is
						// returned and a warning is logged instead of throwing.
						ss = "";
						LogUtils.w("LYContext.getString(" + id + ") failed. "
								+ e2.getMessage());
					}
				}
				return ss;
			}

		};

		mTheme = mResources.newTheme();
		mTheme.applyStyle(android.R.style.Theme_NoTitleBar, true);
	}
	
	private void loadResources(Context context, String path) {
		try {
			// addAssetPath is not public API, so it is reached by reflection on a fresh
			// AssetManager.
			AssetManager assetManager = AssetManager.class.newInstance();
			Method addAssetPath = assetManager.getClass().getMethod(
					"addAssetPath", String.class);
			addAssetPath.invoke(assetManager, path);
			this.mAssetManager = assetManager;
			
			String packageName = null;
			XmlResourceParser xml = this.mAssetManager.openXmlResourceParser("AndroidManifest.xml");
			int eventType = xml.getEventType();
			// Scans tokens only until the first manifest start tag; setting END_DOCUMENT and
			// continuing ends the loop without reading another token.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tag = xml.getName();
					if ("manifest".equals(tag)) {
						packageName = xml.getAttributeValue(null, "package");
						eventType = XmlPullParser.END_DOCUMENT;
						continue;
					}
					break;
				}
				
				eventType = xml.nextToken();
			}
			xml.close();
			
			// Any failure in this method, including this one, is caught below and only printed, so
			// mPackageName (and possibly mAssetManager) stays null.
			if (packageName == null) {
				throw new Exception("package not found in AndroidManifest.xml [" + path + "]");
			}
			
			mPackageName = packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

	public Context getContainerContext() {
		return containerContext;
	}
	
	@Override
	public LYClassLoader getClassLoader() {
		return this.mClassLoader;
	}

	@Override
	public Resources getResources() {
		return mResources;
	}
	
	public AssetManager getAssetManager() {
		return mAssetManager;
	}

	@Override
	public AssetManager getAssets() {
		return mAssetManager;
	}

	@Override
	public Resources.Theme getTheme() {
		return mTheme;
	}

	@Override
	public String getPackageName() {
		return this.mPackageName;
	}

	public InputStream openRawResource(int id) {
		return mResources.openRawResource(id);
	}

	public byte[] getRawResource(int id) {
		InputStream ins = openRawResource(id);
		try {
			// available() is only a sizing hint; when it reports 0, the buffer starts at 4096
			// bytes and still grows as the loop writes.
			int capacity = ins.available();
			if (capacity <= 0)
				capacity = 4096;
			ByteArrayOutputStream bos = new ByteArrayOutputStream(capacity);
			byte[] buf = new byte[4096];
			int l = -1;
			while ((l = ins.read(buf)) != -1) {
				bos.write(buf, 0, l);
			}

			ins.close();
			return bos.toByteArray();
		} catch (Exception e) {
		}
		return new byte[0];
	}

	public int getId(String name, String type) {
		// Resolves names in the plugin package; getIdentifier returns 0 when no resource matches.
		return mResources.getIdentifier(name, type, this.mPackageName);
	}
	
	@Override
	public Object getSystemService(String name) {
		if (LAYOUT_INFLATER_SERVICE.equals(name)) {
			// Builds a fresh inflater through the internal PolicyManager so that it is tied to
			// this context; if any reflective step fails, the host's service is returned instead.
			try {
				Class<?> clz = Class.forName("com.android.internal.policy.PolicyManager");
				Method method = clz.getMethod("makeNewLayoutInflater", Context.class);
				return method.invoke(clz, this);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return super.getSystemService(name);
	}
}
