/*
 * Persists string key/value pairs as a java.util.Properties file inside an app-private directory.
 * Each mutator reads the whole file through get(), changes that copy in memory and rewrites the
 * whole file through setProps. A lazily created singleton holds the Context used to locate the
 * directory.
 */
package com.alvitra.patient.config;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropertiesHelper {
	private static final String APP_CONFIG = "config_properties";

	private Context mContext;

	private static PropertiesHelper mProperties;

	/**
	 * The first Context passed is kept for the life of the singleton; later arguments are ignored.
	 */
	public static PropertiesHelper getInstance(Context context) {
		if (mProperties == null) {
			mProperties = new PropertiesHelper();
			mProperties.mContext = context;
		}
		return mProperties;
	}

	public String get(String key) {
		Properties aProperties = this.get();
		return (aProperties != null) ? aProperties.getProperty(key) : null;
	}

	/**
	 * A missing or unreadable file yields an empty Properties, so get(key) then returns null.
	 */
	public Properties get() {
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			// 读取应用私有目录下的配置
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath() + File.separator
					+ APP_CONFIG);
			props.load(fis);
		} catch (Exception e) {

		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	private void setProps(Properties p) {
		FileOutputStream fos = null;
		try {
			// 保存在应用私有目录下
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			File conf = new File(dirConf, APP_CONFIG);
			fos = new FileOutputStream(conf);

			p.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	public void set(Properties ps) {
		// Entries in ps overwrite existing ones with the same key; all other keys are kept.
		Properties props = get();
		props.putAll(ps);
		setProps(props);
	}

	public void set(String key, String value) {
		Properties props = get();
		props.remove(key);
		props.setProperty(key, value);
		setProps(props);
	}

	public void remove(String... key) {
		Properties props = get();
		for (String k : key)
			props.remove(k);
		setProps(props);
	}

	/**
	 * Writes an empty properties file rather than deleting it.
	 */
	public void removeAll() {
		Properties props = get();
		props.clear();
		setProps(props);
	}
}
