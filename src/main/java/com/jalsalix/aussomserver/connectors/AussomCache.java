/*
 * Gives Aussom scripts a Caffeine cache mapping string keys to Aussom values. _newCache must run
 * before put, get or invalidate, because they use the cache field it builds. Calling it again
 * replaces the cache and drops all entries. Entries expire a set number of minutes after they are
 * written, and the total is capped at a maximum entry count.
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AussomCache {
	private Cache<String, AussomType> cache;
	
	public AussomType _newCache(Environment env, ArrayList<AussomType> args) {
		long expireAfterMins = ((AussomInt)args.get(0)).getValue();
		long maxNumberOfEntries = ((AussomInt)args.get(1)).getValue();
		cache = Caffeine.newBuilder()
				.expireAfterWrite(expireAfterMins, TimeUnit.MINUTES)
		        .maximumSize(maxNumberOfEntries)
		        .build();
		return new AussomNull();
	}
	
	public AussomType put(Environment env, ArrayList<AussomType> args) {
		String key = ((AussomString)args.get(0)).getValue();
		AussomType value = args.get(1);
		cache.put(key, value);
		// Returns the calling Aussom instance so calls can be chained.
		return env.getClassInstance();
	}
	
	public AussomType get(Environment env, ArrayList<AussomType> args) {
		String key= ((AussomString)args.get(0)).getValue();
		AussomType ret = cache.getIfPresent(key);
		// An absent or expired key yields AussomNull, so a miss looks the same as a stored Aussom
		// null.
		if (ret == null) {
			ret = new AussomNull();
		}
		return ret;
	}
	
	public AussomType invalidate(Environment env, ArrayList<AussomType> args) {
		String key= ((AussomString)args.get(0)).getValue();
		cache.invalidate(key);
		return env.getClassInstance();
	}
}
