/*
 * Holds the info block, servers, paths, schemas and shared parameters of an OpenAPI 3.0.0 document
 * and writes them as YAML text into a caller's StringBuilder. build writes the top-level keys in a
 * fixed order: header comment, openapi, info, servers, paths, components. Each server, path,
 * schema and the shared parameters are handed the same builder through their own build call.
 * Nesting comes only from indentation produced by tab, so each nested build writes at a fixed
 * depth that must match the key its parent wrote just before it.
 */
package com.jalsalix.aussomserver.openapi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All data relevant to an OpenAPI object can be stored in this class. <br><br>
 * 
 */
public class OpenApi implements OpenApiBuildable {

	/**
	 * Written as info.title on every build, even when empty.
	 */
	protected String title = "";
	/**
	 * Optional; written only when not blank.
	 */
	protected String summary = "";
	/**
	 * Always written under info, even when empty.
	 */
	protected String description = "";
	/**
	 * Never left empty: setVersion turns null or blank input back into this default.
	 */
	protected String version = "undefined";
	/**
	 * Written only when not blank.
	 */
	protected String termsOfService = "";
	/**
	 * The three contact fields share one contact block, which appears when any one of them is
	 * non-blank; each line inside that block is written only for its own non-blank field.
	 */
	protected String contactName = "";
	protected String contactUrl = "";
	protected String contactEmail = "";
	/**
	 * A license block is written only when this is non-blank, so a URL or identifier without a
	 * name produces no output.
	 */
	protected String licenseName = "";
	/**
	 * Written only when licenseUrl is blank, because build writes at most one of url or
	 * identifier.
	 */
	protected String licenseIdentifier = "";
	protected String licenseUrl = "";
	
	/**
	 * Kept in insertion order; each server writes its own entry under the servers key.
	 */
	protected List<OpenApiServer> servers = new ArrayList<OpenApiServer>();
	
	/** All of the web endpoints in this openapi. */
	protected List<OpenApiPath> paths = new ArrayList<OpenApiPath>();
	/** All of the schemas in this openapi. */
	protected Map<String, OpenApiSchema> schemas = new HashMap<String, OpenApiSchema>();
	/** Shared parameter definitions. */
	protected OpenApiParameters params = new OpenApiParameters();
	
	/**
	 * Constructor
	 */
	public OpenApi() {
		
	}
	
	/**
	 * Add a server object to this OpenApi.
	 * 
	 * @param server A server object to add to this OpenApi.
	 */
	public void addServer(OpenApiServer server) {
		this.servers.add(server);
	}
	
	/**
	 * Add an OpenApiPath object to this OpenApi.
	 * 
	 * @param path OpenApiPath to add to paths.
	 */
	public void addPath(OpenApiPath path) {
		this.paths.add(path);
	}
	
	public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
        // Whitespace-only input counts as blank, so both "  " and null store "undefined".
        if(this.version == null || this.version.trim().equals(""))
            this.version = "undefined";
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public String getLicenseIdentifier() {
        return licenseIdentifier;
    }

    public void setLicenseIdentifier(String licenseIdentifier) {
        this.licenseIdentifier = licenseIdentifier;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public List<OpenApiServer> getServers() {
        return servers;
    }

    public void setServers(List<OpenApiServer> servers) {
        this.servers = servers;
    }

    public List<OpenApiPath> getPaths() {
        return paths;
    }

    public void setPaths(List<OpenApiPath> paths) {
        this.paths = paths;
    }

    public Map<String, OpenApiSchema> getSchemas() {
        return schemas;
    }

    public void setSchemas(Map<String, OpenApiSchema> schemas) {
        this.schemas = schemas;
    }

    public OpenApiParameters getParams() {
        return params;
    }

    public void setParams(OpenApiParameters params) {
        this.params = params;
    }

    @Override
	public void build(StringBuilder out) {
		// Formats the generation time in the JVM's default time zone for the header line.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// The leading # makes this line a YAML comment, so the timestamp is not part of the
		// document data.
		out.append("# Generated by AussomServer Server " + sdf.format(new Date()) + System.lineSeparator());
		out.append("openapi: 3.0.0" + System.lineSeparator());
		out.append("info:" + System.lineSeparator());
		// tab(1) is two spaces, which places these keys under info.
		out.append(tab(1) + "title: " + this.title + System.lineSeparator());
		if(!this.summary.isBlank())
			out.append(tab(1) + "summary: " + this.summary + System.lineSeparator());
		out.append(tab(1) + "description: " + this.description + System.lineSeparator());
		out.append(tab(1) + "version: " + this.version + System.lineSeparator());
		
		if(!this.termsOfService.isBlank())
			out.append(tab(1) + "termsOfService: " + this.termsOfService + System.lineSeparator());
		if(!this.contactName.isBlank() || !this.contactEmail.isBlank() || !this.contactUrl.isBlank()) {
			out.append(tab(1) + "contact:" + System.lineSeparator());
			if(!this.contactName.isBlank())
				out.append(tab(2) + "name: " + this.contactName + System.lineSeparator());
			if(!this.contactUrl.isBlank())
				out.append(tab(2) + "url: " + this.contactUrl + System.lineSeparator());
			if(!this.contactEmail.isBlank())
				out.append(tab(2) + "email: " + this.contactEmail + System.lineSeparator());
		}
		if(!this.licenseName.isBlank()) {
			out.append(tab(1) + "license:" + System.lineSeparator());
			out.append(tab(2) + "name: " + this.licenseName + System.lineSeparator());
			// A URL wins over an identifier: with both set, only url is written.
			if(!this.licenseUrl.isBlank())
				out.append(tab(2) + "url: " + this.licenseUrl + System.lineSeparator());
			else if(!this.licenseIdentifier.isBlank())
				out.append(tab(2) + "identifier: " + this.licenseIdentifier + System.lineSeparator());
		}
		
		// An empty list leaves out the servers key entirely rather than writing it with nothing
		// beneath.
		if(this.servers.size() > 0) {
			out.append("servers:" + System.lineSeparator());
			
			for(OpenApiServer server : this.servers)
				server.build(out);
		}
		
		// Paths are written in the order they were added.
		if(this.paths.size() > 0) {
			out.append("paths:" + System.lineSeparator());
			
			for(OpenApiPath path : this.paths)
				path.build(out);
		}
		
		// components: holds both schemas and the shared parameters, so it is written when either
		// one has entries.
		if(this.schemas.size() > 0 || this.params.getProperties().size() > 0)
			out.append("components:" + System.lineSeparator());
		// Schemas come from a HashMap, so their output order is not tied to insertion order; the
		// map keys themselves are not written here.
		if(this.schemas.size() > 0) {
			out.append(tab(1) + "schemas:" + System.lineSeparator());
			
			for(OpenApiSchema schema : this.schemas.values())
				schema.build(out);
		}
		
		// Skipped when there are no shared parameters. OpenApiParameters.build writes its own
		// "parameters:" key at depth 1, under components.
		if(this.params.getProperties().size() > 0)
			this.params.build(out);
	}

	/**
	 * One indent level is two spaces.
	 */
	private static String tabChar = "  ";
	/**
	 * Returns num copies of tabChar, e.g. tab(3) gives six spaces; zero or a negative num gives an
	 * empty string.
	 */
	public static String tab(int num) {
		String ret = "";
		
		for(int i = 0; i < num; i++)
			ret += tabChar;
		
		return ret;
	}
}
