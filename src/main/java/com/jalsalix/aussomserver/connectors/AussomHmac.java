/*
 * Computes a keyed HMAC incrementally over script-supplied bytes or file contents using the JCE
 * Mac class. newHmac must run first: it resolves a loosely written algorithm name, initializes the
 * Mac with the key and stores both. update and updateFile feed data, digest returns the result as
 * a buffer, and reset drops pending input while keeping the key.
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.PathTraversalException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.HmacAlgorithms;

/**
 * Incremental HMAC wrapper around {@link Mac}: set key + algorithm in
 * {@code Hmac()}, stream bytes in, then {@code digest()}. Instances are
 * reusable via {@code reset()}.
 */
public class AussomHmac {
	private Mac mac = null;
	private String algorithm = "";

	/**
	 * Accepts bare names ({@code SHA256}, {@code SHA-256}, {@code MD5}) and Java
	 * standard forms ({@code HmacSHA256}). Prefix is applied automatically.
	 */
	public AussomType newHmac(Environment env, ArrayList<AussomType> params) throws aussomException {
		String requested = ((AussomString) params.get(0)).getValueString();
		byte[] key = AussomCodec.extractBytes(params.get(1), "Hmac() Key");
		// Checked here because SecretKeySpec rejects an empty key with IllegalArgumentException,
		// which the catch blocks below would not turn into a script error.
		if (key.length == 0) {
			throw new aussomException("Hmac(): Key must not be empty.");
		}
		String resolved = resolveAlgorithm(requested);
		try {
			this.mac = Mac.getInstance(resolved);
			// The resolved name labels both the Mac and the key; the fields are assigned only
			// after init succeeds.
			this.mac.init(new SecretKeySpec(key, resolved));
			this.algorithm = resolved;
		} catch (NoSuchAlgorithmException e) {
			throw new aussomException("Hmac(): Unknown algorithm '" + requested + "'.");
		} catch (InvalidKeyException e) {
			throw new aussomException("Hmac(): Invalid key: " + e.getMessage());
		}
		return env.getClassInstance();
	}

	public AussomType update(Environment env, ArrayList<AussomType> params) throws aussomException {
		byte[] data = AussomCodec.extractBytes(params.get(0), "Hmac.update");
		this.mac.update(data);
		return env.getClassInstance();
	}

	public AussomType updateFile(Environment env, ArrayList<AussomType> params) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		String fileName = ((AussomString) params.get(0)).getValueString();
		String fileFullPath = AussomCodec.resolveAppDataPath(env, fileName);

		try (InputStream in = new FileInputStream(fileFullPath)) {
			// The file is streamed in 8192-byte chunks, so large files are never read into memory
			// whole.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				this.mac.update(buf, 0, n);
			}
		} catch (IOException e) {
			throw new aussomException("Hmac.updateFile(): Failed to read file '" + fileName + "': " + e.getMessage());
		}
		return env.getClassInstance();
	}

	public AussomType digest(Environment env, ArrayList<AussomType> params) throws aussomException {
		// doFinal also returns the Mac to its keyed initial state, so later update calls start a
		// new HMAC with the same key.
		byte[] out = this.mac.doFinal();
		return AussomCodec.bytesToBuffer(env, out);
	}

	public AussomType reset(Environment env, ArrayList<AussomType> params) {
		this.mac.reset();
		return env.getClassInstance();
	}

	public AussomType getAlgorithm(Environment env, ArrayList<AussomType> params) {
		return new AussomString(this.algorithm);
	}

	/**
	 * Matching ignores case and strips an HMAC, HMAC- or HMAC_ prefix first, e.g. "hmac-sha256"
	 * becomes "SHA256" and maps to HmacSHA256. Other names pass through as "Hmac" plus the
	 * upper-cased rest, so "whirlpool" becomes "HmacWHIRLPOOL", and an unsupported name fails
	 * later in Mac.getInstance.
	 */
	static String resolveAlgorithm(String requested) {
		if (requested == null) return null;
		String upper = requested.toUpperCase();
		if (upper.startsWith("HMAC-") || upper.startsWith("HMAC_")) {
			upper = upper.substring(5);
		} else if (upper.startsWith("HMAC")) {
			upper = upper.substring(4);
		}
		switch (upper) {
			case "MD5":
				return HmacAlgorithms.HMAC_MD5.getName();
			case "SHA-1":
			case "SHA1":
				return HmacAlgorithms.HMAC_SHA_1.getName();
			case "SHA-224":
			case "SHA224":
				return HmacAlgorithms.HMAC_SHA_224.getName();
			case "SHA-256":
			case "SHA256":
				return HmacAlgorithms.HMAC_SHA_256.getName();
			case "SHA-384":
			case "SHA384":
				return HmacAlgorithms.HMAC_SHA_384.getName();
			case "SHA-512":
			case "SHA512":
				return HmacAlgorithms.HMAC_SHA_512.getName();
			default:
				return "Hmac" + upper;
		}
	}
}
