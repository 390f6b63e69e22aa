package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerFileResource;
import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.PathTraversalException;
import com.jalsalix.aussomserver.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Codec functions for Aussom. Uses the Apache Commons Codec library to perform
 * the SHA-1, SHA-256, SHA-384, SHA-512 and MD5 hash functions and HMACs.
 */
public class AussomCodec {
	/**
	 * Performs a SHA-1 hash.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments.
	 * @return Resulting hash.
	 */
	public AussomType sha1(Environment env, ArrayList<AussomType> args) throws aussomException {
		// Accepts a string or Buffer; see extractBytes for the conversion rules.
		return bytesToBuffer(env, DigestUtils.sha1(extractBytes(args.get(0), "codec.sha1")));
	}
	
	/**
	 * Performs a SHA-256 hash.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments.
	 * @return Resulting hash.
	 */
	public AussomType sha256(Environment env, ArrayList<AussomType> args) throws aussomException {
		return bytesToBuffer(env, DigestUtils.sha256(extractBytes(args.get(0), "codec.sha256")));
	}
	
	/**
	 * Performs a SHA-384 hash.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments.
	 * @return Resulting hash.
	 */
	public AussomType sha384(Environment env, ArrayList<AussomType> args) throws aussomException {
		return bytesToBuffer(env, DigestUtils.sha384(extractBytes(args.get(0), "codec.sha384")));
	}
	
	/**
	 * Performs a SHA-512 hash.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments.
	 * @return Resulting hash.
	 */
	public AussomType sha512(Environment env, ArrayList<AussomType> args) throws aussomException {
		return bytesToBuffer(env, DigestUtils.sha512(extractBytes(args.get(0), "codec.sha512")));
	}
	
	/**
	 * Performs a MD5 hash.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments.
	 * @return Resulting hash.
	 */
	public AussomType md5(Environment env, ArrayList<AussomType> args) throws aussomException {
		return bytesToBuffer(env, DigestUtils.md5(extractBytes(args.get(0), "codec.md5")));
	}
	
	/**
	 * Hashes the contents of a file with SHA-1.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (file name).
	 * @return Resulting hash.
	 */
	public AussomType sha1File(Environment env, ArrayList<AussomType> args) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		return digestFile(env, args, "codec.sha1File", "SHA-1");
	}

	/**
	 * Hashes the contents of a file with SHA-256.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (file name).
	 * @return Resulting hash.
	 */
	public AussomType sha256File(Environment env, ArrayList<AussomType> args) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		return digestFile(env, args, "codec.sha256File", "SHA-256");
	}

	/**
	 * Hashes the contents of a file with SHA-384.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (file name).
	 * @return Resulting hash.
	 */
	public AussomType sha384File(Environment env, ArrayList<AussomType> args) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		return digestFile(env, args, "codec.sha384File", "SHA-384");
	}

	/**
	 * Hashes the contents of a file with SHA-512.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (file name).
	 * @return Resulting hash.
	 */
	public AussomType sha512File(Environment env, ArrayList<AussomType> args) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		return digestFile(env, args, "codec.sha512File", "SHA-512");
	}

	/**
	 * Hashes the contents of a file with MD5.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (file name).
	 * @return Resulting hash.
	 */
	public AussomType md5File(Environment env, ArrayList<AussomType> args) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		return digestFile(env, args, "codec.md5File", "MD5");
	}
	
	/**
	 * Performs HMAC_SHA_1 hash.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (data, key).
	 * @return Resulting hash.
	 */
	public AussomType hmacSha1(Environment env, ArrayList<AussomType> args) throws aussomException {
		return hmac(env, args, "codec.hmacSha1", HmacAlgorithms.HMAC_SHA_1);
	}

	/**
	 * Performs HMAC_SHA_256 hash.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (data, key).
	 * @return Resulting hash.
	 */
	public AussomType hmacSha256(Environment env, ArrayList<AussomType> args) throws aussomException {
		return hmac(env, args, "codec.hmacSha256", HmacAlgorithms.HMAC_SHA_256);
	}

	/**
	 * Performs HMAC_SHA_384 hash.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (data, key).
	 * @return Resulting hash.
	 */
	public AussomType hmacSha384(Environment env, ArrayList<AussomType> args) throws aussomException {
		return hmac(env, args, "codec.hmacSha384", HmacAlgorithms.HMAC_SHA_384);
	}

	/**
	 * Performs HMAC_SHA_512 hash.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (data, key).
	 * @return Resulting hash.
	 */
	public AussomType hmacSha512(Environment env, ArrayList<AussomType> args) throws aussomException {
		return hmac(env, args, "codec.hmacSha512", HmacAlgorithms.HMAC_SHA_512);
	}

	/**
	 * Performs HMAC_SHA_1 hash on input file.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (file name, key).
	 * @return Resulting hash.
	 */
	public AussomType hmacSha1File(Environment env, ArrayList<AussomType> args) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		return hmacFile(env, args, "codec.hmacSha1File", HmacAlgorithms.HMAC_SHA_1);
	}

	/**
	 * Performs HMAC_SHA_256 hash on input file.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (file name, key).
	 * @return Resulting hash.
	 */
	public AussomType hmacSha256File(Environment env, ArrayList<AussomType> args) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		return hmacFile(env, args, "codec.hmacSha256File", HmacAlgorithms.HMAC_SHA_256);
	}

	/**
	 * Performs HMAC_SHA_384 hash on input file.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (file name, key).
	 * @return Resulting hash.
	 */
	public AussomType hmacSha384File(Environment env, ArrayList<AussomType> args) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		return hmacFile(env, args, "codec.hmacSha384File", HmacAlgorithms.HMAC_SHA_384);
	}

	/**
	 * Performs HMAC_SHA_512 hash on input file.
	 * @param env Aussom Environment.
	 * @param args Aussom function arguments (file name, key).
	 * @return Resulting hash.
	 */
	public AussomType hmacSha512File(Environment env, ArrayList<AussomType> args) throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
		return hmacFile(env, args, "codec.hmacSha512File", HmacAlgorithms.HMAC_SHA_512);
	}
	
	/**
	 * Resolves an app_data-relative file name and streams its contents through
	 * the named digest algorithm, returning a Buffer
	 * containing the raw digest bytes.
	 */
	private AussomType digestFile(Environment env, ArrayList<AussomType> args, String fnName, String algorithm)
			throws aussomException, AussomServerSecurityException, PathTraversalException, java.io.IOException {
		String fileName = ((AussomString)args.get(0)).getValueString();
		// Path resolution runs outside the try, so its security, path traversal and I/O exceptions
		// propagate unchanged. Only opening and reading the file are reported as an
		// aussomException naming the file.
		String fileFullPath = resolveAppDataPath(env, fileName);
		
		try (InputStream in = new FileInputStream(fileFullPath)) {
			byte[] out;
			// algorithm must be one of these exact names; the public methods pass fixed constants.
			if ("MD5".equals(algorithm)) {
				// The stream is digested in chunks, so the file is not loaded into memory whole.
				out = DigestUtils.md5(in);
			} else if ("SHA-1".equals(algorithm)) {
				out = DigestUtils.sha1(in);
			} else if ("SHA-256".equals(algorithm)) {
				out = DigestUtils.sha256(in);
			} else if ("SHA-384".equals(algorithm)) {
				out = DigestUtils.sha384(in);
			} else if ("SHA-512".equals(algorithm)) {
				out = DigestUtils.sha512(in);
			} else {
				throw new aussomException(fnName + "(): Unsupported algorithm '" + algorithm + "'.");
			}
			return bytesToBuffer(env, out);
		} catch (java.io.IOException e) {
			throw new aussomException(fnName + "(): Failed to read file '" + fileName + "': " + e.getMessage());
		}
	}
	
	private AussomType hmac(Environment env, ArrayList<AussomType> args, String fnName, HmacAlgorithms algo) throws aussomException {
		// Argument 0 is the data and argument 1 the key; each may be a string or a Buffer.
		byte[] data = extractBytes(args.get(0), fnName + " Data");
		byte[] key = extractBytes(args.get(1), fnName + " Key");
		byte[] out = new HmacUtils(algo, key).hmac(data);
		return bytesToBuffer(env, out);
	}

	private AussomType hmacFile(Environment env, ArrayList<AussomType> args, String fnName, HmacAlgorithms algo)
			throws aussomException, AussomServerSecurityException, PathTraversalException, java.io.IOException {
		String fileName = ((AussomString)args.get(0)).getValueString();
		// The key is converted before the path is resolved, so a bad key fails without any file
		// lookup.
		byte[] key = extractBytes(args.get(1), fnName + " Key");
		String fileFullPath = resolveAppDataPath(env, fileName);
		
		// Same error handling as digestFile: only opening and reading the file are rewrapped.
		try (InputStream in = new FileInputStream(fileFullPath)) {
			byte[] out = new HmacUtils(algo, key).hmac(in);
			return bytesToBuffer(env, out);
		} catch (java.io.IOException e) {
			throw new aussomException(fnName + "(): Failed to read file '" + fileName + "': " + e.getMessage());
		}
	}
	
	/** Resolves an app_data-relative file name to its absolute path. */
	static String resolveAppDataPath(Environment env, String fileName)
			throws AussomServerSecurityException, PathTraversalException, java.io.IOException {
		// The name goes through Util.getAussomServerFileResource, which can throw the declared
		// security and path traversal exceptions. Its full file name is then joined to the
		// configured app directory with "/".
		AussomServerFileResource hfr = Util.getAussomServerFileResource(env, fileName, false);
		return AussomServer.get().getConfig().getAppDir() + "/"
				+ hfr.getFullFileNameString();
	}
	
	/**
	 * Extracts raw bytes from an argument. Accepts a String (encoded as UTF-8)
	 * or an Aussom Buffer.
	 */
	static byte[] extractBytes(AussomType value, String prefix) throws aussomException {
		// Strings are hashed as their UTF-8 bytes, so "é" contributes two bytes. Any other value,
		// including an object that is not a Buffer, raises an error starting with prefix.
		if (value == null || value instanceof AussomNull) {
			throw new aussomException(prefix + ": value is null.");
		}
		if (value instanceof AussomString) {
			return ((AussomString)value).getValueString().getBytes(StandardCharsets.UTF_8);
		}
		if (value instanceof AussomObject) {
			Object ext = ((AussomObject)value).getExternObject();
			if (ext instanceof ABuffer) {
				return ((ABuffer)ext).getBuffer();
			}
		}
		throw new aussomException(prefix + ": expected a string or Buffer.");
	}
	
	/** Wraps raw bytes in a new Aussom Buffer instance. */
	static AussomType bytesToBuffer(Environment env, byte[] bytes) throws aussomException {
		// Results are raw digest bytes, not hex: SHA-256 yields a 32-byte Buffer, SHA-1 20 bytes
		// and MD5 16 bytes. A Buffer class must be available in the environment.
		AussomObject ret = (AussomObject)env.getClassByName("Buffer").instantiate(env, false, new AussomList());
		ABuffer buffer = (ABuffer)ret.getExternObject();
		buffer.setBuffer(bytes);
		return ret;
	}
}
