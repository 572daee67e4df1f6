package com.dorsatec.kernel.di;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the settings of server.properties in the working directory into the system properties.
 * A property already set (e.g. with -D) keeps its value.
 */
public class PropertyLoaderService {
	private static final Logger log = LoggerFactory.getLogger(PropertyLoaderService.class);

	public static void load() {
		File file = new File("server.properties");
		if (!file.isFile()) {
			log.info("No {}, using the system properties only", file.getAbsolutePath());
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file.getAbsolutePath(), e);
		}
		for (String name : props.stringPropertyNames()) {
			if (System.getProperty(name) == null) {
				System.setProperty(name, props.getProperty(name).trim());
			}
		}
		log.info("Loaded {} properties from {}", props.size(), file.getAbsolutePath());
	}
}
