package com.obverex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Random;

public class HelperUtils {

	private static final Random random = new Random();

	private static final String[] USER_AGENTS = {
		"Mozilla/5.0 (Linux; Android 4.4.2; Nexus 5 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36",
		"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36",
		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/537.75.14",
		"Mozilla/5.0 (Windows NT 6.1; rv:30.0) Gecko/20100101 Firefox/30.0"
	};

	/**
	 * True with the given chance in percent: 0 never, 100 always.
	 */
	public static boolean randomCheckWithProbability(int percent) {
		// nextInt(100) gives 0 to 99, so with 20, twenty of the hundred values pass. A negative
		// percent never passes, and 100 or more always does.
		return random.nextInt(100) < percent;
	}

	public static String randomUserAgent() {
		return USER_AGENTS[random.nextInt(USER_AGENTS.length)];
	}

	/**
	 * Pads the value on the left with spaces to at least the given length.
	 */
	public static String atLeastCharacters(String value, int length) {
		// A null value throws. A value already long enough comes back unchanged; for example,
		// ("7", 3) gives "  7".
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < length) {
			sb.insert(0, ' ');
		}
		return sb.toString();
	}

	/**
	 * Downloads the page body as text with a random user agent, or gives null when the page
	 * cannot be had. The timeout applies to the connect and to each read; running out throws
	 * java.net.SocketTimeoutException, which the news screens catch.
	 */
	public static String downloadHTML(String url, int timeoutSeconds) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("User-Agent", randomUserAgent());
		// Seconds are converted to milliseconds, so 10 gives 10000. A value above about 2147483
		// overflows int and makes the setters throw.
		conn.setConnectTimeout(timeoutSeconds * 1000);
		conn.setReadTimeout(timeoutSeconds * 1000);
		try {
			// Decodes as UTF-8 whatever charset the response declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Line endings become "\n", and a trailing newline is always added.
				sb.append(line).append("\n");
			}
			reader.close();
			return sb.toString();
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the rethrown timeout.
			conn.disconnect();
		}
	}
}
