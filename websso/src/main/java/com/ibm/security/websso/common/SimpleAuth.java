/*
 * Reads a caller's user name and group roles from HTTP request headers, either from plain headers
 * or from an encoded credential. For the credential, the credential header or its numbered
 * segments are joined, any leading token is stripped, and the text is base64-decoded and decoded
 * as a principal chain. The first principal's attributes are then flattened into a name-to-value
 * map, which the name and role lookups query by fixed attribute names. All methods are static and
 * share no state.
 */
package com.ibm.security.websso.common;

import com.tivoli.pd.jasn1.PDVector;
import com.tivoli.pd.jasn1.attr_t;
import com.tivoli.pd.jasn1.attrlist_t;
import com.tivoli.pd.jasn1.ivprincipal_chain_t;
import com.tivoli.pd.jasn1.ivprincipal_t;
import com.tivoli.pd.jasn1.value_t;
import com.tivoli.pd.jutil.PDException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import sun.misc.BASE64Decoder;

public class SimpleAuth {
	public static String getNameFromUser(HttpServletRequest request,
			String headerName) {
		return request.getHeader(headerName);
	}

	public static String getNameFromUser(HttpServletRequest request) {
		return getNameFromUser(request, "iv-user");
	}

	public static String getNameFromCreds(HttpServletRequest request) throws PDException {
		String credsString = extractCredsString(request);
		// Null means there was neither a non-empty credential header nor a complete set of
		// segments.
		if (credsString == null)
			return null;

		Hashtable<String, Object> credMap = decodeCred(credsString);
		// Single-valued attributes are stored as plain Strings; an absent attribute gives null.
		return (String) credMap.get("AZN_CRED_PRINCIPAL_NAME");
	}

	public static List<String> getRolesFromGroups(HttpServletRequest request) {
		return getRolesFromGroups(request, "iv-groups");
	}

	public static List<String> getRolesFromGroups(HttpServletRequest request,
			String headerName) {
		// The set removes duplicates, so the returned order need not match the header. For
		// example, `"admin", users,admin` yields admin and users once each.
		Set<String> roles = new HashSet<String>();
		String rolesHeader = request.getHeader(headerName);
		if (rolesHeader != null) {
			String[] roleArray = rolesHeader.split(",");
			for (String role : roleArray) {
				role = role.replace("\"", "");
				role = role.trim();
				if (role.length() > 0) {
					roles.add(role);
				}
			}
		}
		return new ArrayList<String>(roles);
	}

	public static List<String> getRolesFromCreds(HttpServletRequest request)
			throws PDException {
		String credsString = extractCredsString(request);
		if (credsString == null)
			return new ArrayList<String>();

		Hashtable<String, Object> credMap = decodeCred(credsString);
		String[] groups = (String[]) credMap.get("AZN_CRED_GROUPS");
		// decodeCred always stores this attribute as a String array. Arrays.asList returns a
		// fixed-size list backed by that array.
		return groups == null ? new ArrayList<String>() : Arrays.asList(groups);
	}

	public static String extractCredsString(HttpServletRequest request) {
		String credsString = request.getHeader("iv-creds");
		// The segmented headers are consulted only when the single header is missing or empty.
		if ((credsString == null) || (credsString.length() <= 0)) {
			String segmentsHeader = request.getHeader("iv-creds-segments");
			if (segmentsHeader != null) {
				// A non-numeric count makes parseInt throw NumberFormatException.
				int numberOfSegments = Integer.parseInt(segmentsHeader);
				StringBuffer buffer = new StringBuffer();
				boolean complete = true;
				// Segments are numbered from 1. With a count of 3, iv-creds-1, -2 and -3 are
				// appended in order, and any missing one makes the result null.
				for (int i = 1; i <= numberOfSegments; i++) {
					String hName = "iv-creds-" + i;
					String hValue = request.getHeader(hName);
					if (hValue == null) {
						complete = false;
						credsString = null;
						break;
					}
					buffer.append(hValue);
				}

				// A count of zero or less leaves credsString at its original null or empty value.
				if ((complete) && (numberOfSegments > 0)) {
					credsString = buffer.toString();
				}
			}
		}
		return credsString;
	}

	@SuppressWarnings("restriction")
	private static Hashtable<String, Object> decodeCred(String credString)
			throws PDException {
		String stripped = parseInput(credString);
		byte[] encodedCredString = getBytes(stripped);

		byte[] outputBytes = null;
		BASE64Decoder decoder = new BASE64Decoder();
		ByteArrayInputStream inputBytes = new ByteArrayInputStream(
				encodedCredString);
		try {
			outputBytes = decoder.decodeBuffer(inputBytes);
		} catch (IOException e) {
			throw new PDException(
					"Exception encountered while decoding principal chain: "
							+ e.getMessage());
		}
		ByteArrayInputStream credInputStream = new ByteArrayInputStream(
				outputBytes);

		ivprincipal_chain_t credential = null;
		try {
			credential = new ivprincipal_chain_t();
		} catch (ClassNotFoundException e) {
			throw new PDException(
					"Exception encountered while decoding principal chain: "
							+ e.getMessage());
		}
		credential.decode(credInputStream);

		// Only the first principal in the chain is read; the others are ignored.
		ivprincipal_t principal = (ivprincipal_t) credential
				.principal_list().get(0);
		attrlist_t attrlist = (attrlist_t) principal.attrs().getObj();
		PDVector attrs = attrlist.attr_list();

		Hashtable<String, Object> map = new Hashtable<String, Object>();
		for (int i = 0; i < attrs.length(); i++) {
			attr_t attr = (attr_t) attrs.get(i);
			String name = attr.attr_name().getVal();
			PDVector values = attr.value_list();
			int size = values.length();
			// Group attributes are always stored as arrays, others only when multi-valued
			if ((size == 1) && (name != null)
					&& (!name.equals("AZN_CRED_GROUP_REGISTRY_IDS"))
					&& (!name.equals("AZN_CRED_GROUPS_NAMES"))
					&& (!name.equals("AZN_CRED_GROUPS"))) {
				value_t value0 = (value_t) values.get(0);
				map.put(name, value0.utf8val().getVal());
			} else if (name != null) {
				// This branch covers multi-valued attributes, the three group attributes and
				// zero-valued attributes, which become an empty array. Attributes with a null name
				// are skipped entirely.
				String[] allValues = new String[size];
				for (int j = 0; j < size; j++) {
					value_t value = (value_t) values.get(j);
					allValues[j] = value.utf8val().getVal();
				}
				map.put(name, allValues);
			}
		}
		return map;
	}

	/**
	 * Splits on spaces and commas. With two or more tokens it returns the second, so "A B,C" gives
	 * "B". A single token is returned unchanged.
	 */
	private static String parseInput(String input) {
		String output = input;

		StringTokenizer st = new StringTokenizer(input, " ,");
		if (st.countTokens() > 1) {
			st.nextToken();
			output = st.nextToken();
		}

		return output;
	}

	private static byte[] getBytes(String string) {
		byte[] asciiArray = null;

		if (string != null) {
			try {
				// ISO8859_1 turns each char below 256 into one byte. The fallback uses the
				// platform default charset.
				asciiArray = string.getBytes("ISO8859_1");
			} catch (UnsupportedEncodingException uee) {
				asciiArray = string.getBytes();
			}
		}

		return asciiArray;
	}
}
