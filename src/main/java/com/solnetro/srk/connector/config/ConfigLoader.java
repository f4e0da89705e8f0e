/*
 * Static helpers that read a YAML file into any config class through Jackson and draw random
 * integers for picking servers.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

public class ConfigLoader {

	public static <T> T readYaml(final File file, final Class<T> valueType) throws IOException {
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
		return mapper.readValue(file, valueType);
	}

	/**
	 * Result lies in 0..range-1; range must be positive, since ThreadLocalRandom throws
	 * IllegalArgumentException for zero.
	 */
	public static int random(final int range) {
		return ThreadLocalRandom.current().nextInt(0, range);
	}

	/**
	 * Both ends are inclusive and their order does not matter: random(7, 3) swaps to 3..7 and
	 * returns 3 + random(5), a value from 3 to 7.
	 */
	public static int random(int start, int end) {
		if (start > end) {
			int temp = end;
			end = start;
			start = temp;
		}
		return start + random(end - start + 1);
	}

}
