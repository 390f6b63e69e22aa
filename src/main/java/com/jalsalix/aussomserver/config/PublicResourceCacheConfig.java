package com.jalsalix.aussomserver.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Per-extension max-age directives for files served from a YAML host's
 * publicHttpDirectory. Loaded from config.yaml under
 * env.<envName>.server.cache, with a 'maxAge' global default and an
 * optional 'byExtension' map of <ext> -> seconds override.
 *
 * Defaults are 0 for html/css/js and 0 for everything else.
 */
public class PublicResourceCacheConfig {
    private long maxAge = 0L;
    private Map<String, Long> byExtension = new LinkedHashMap<>();

    /**
     * The html, css and js entries equal the global default, so they matter only once maxAge
     * changes. With maxAge 300 from the YAML, .html still gets 0 and .png gets 300.
     */
    public static PublicResourceCacheConfig defaults() {
        PublicResourceCacheConfig c = new PublicResourceCacheConfig();
        c.maxAge = 0L;
        c.byExtension.put("html", 0L);
        c.byExtension.put("css", 0L);
        c.byExtension.put("js", 0L);
        return c;
    }

    public long getMaxAge() { return maxAge; }
    public void setMaxAge(long maxAge) { this.maxAge = maxAge; }

    public Map<String, Long> getByExtension() { return byExtension; }
    public void setByExtension(Map<String, Long> byExtension) { this.byExtension = byExtension; }

    /**
     * Resolve the cache max-age (in seconds) for a request path based on
     * its file extension. Falls back to the global default when no
     * extension is present or when the extension has no per-type
     * override.
     */
    public long maxAgeFor(String reqPath) {
        if (reqPath == null) return maxAge;
        // The extension is whatever follows the last dot, so /app/main.JS gives js. /file. and
        // paths with no dot use maxAge, and /v1.2/readme gives "2/readme", which matches no entry.
        int i = reqPath.lastIndexOf('.');
        if (i < 0 || i == reqPath.length() - 1) return maxAge;
        String ext = reqPath.substring(i + 1).toLowerCase(Locale.ROOT);
        Long override = byExtension.get(ext);
        return override != null ? override : maxAge;
    }

    /**
     * Apply overrides parsed from a YAML stanza onto an existing instance.
     * byExtension entries from the YAML map are merged on top of whatever
     * entries were already loaded.
     */
    @SuppressWarnings("unchecked")
    public void applyFromMap(Map<String, Object> map) {
        if (map == null) return;
        Object age = map.get("maxAge");
        if (age instanceof Number) maxAge = ((Number) age).longValue();
        Object ext = map.get("byExtension");
        if (ext instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) ext).entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                if (!(e.getValue() instanceof Number)) continue;
                // Keys are lowercased to match the lowercase lookup in maxAgeFor. Non-numeric
                // values are skipped, and existing entries can be overwritten but not removed.
                String key = e.getKey().toLowerCase(Locale.ROOT);
                byExtension.put(key, ((Number) e.getValue()).longValue());
            }
        }
    }
}
