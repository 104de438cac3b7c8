/*
 * Percent-encodes a file name for a URL path; URLEncoder writes spaces as '+', which become %20.
 */
package com.dortedor.weightloss.sleeplearning.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class SLSURLEncoder {
	public static String encode(String fileName) {
		return URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
