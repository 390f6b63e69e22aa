/*
 * Turns a JSON request body, or a map of query parameters, into instances of Aussom classes,
 * guided by the app's OpenAPI definition. The operation is found under the path "/" plus the name
 * of the top-level Aussom function being run, keyed by the HTTP method. unpackClass, unpackObject,
 * unpackList and unpackProp call each other recursively: objects instantiate the named class and
 * fill its members from schema properties, lists choose an element type from class names, and
 * scalars are coerced. When several class names are given, each is tried in order and the first
 * one that unpacks without error is returned. One shared instance is created lazily by get().
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.CallStack;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.AJson;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.Members;
import com.aussom.types.cType;
import com.jalsalix.aussomserver.AussomServerApp;
import com.jalsalix.aussomserver.AussomServerAppEngine;
import com.jalsalix.aussomserver.Util;
import com.jalsalix.aussomserver.openapi.JsonSchemaTypes;
import com.jalsalix.aussomserver.openapi.OpenApi;
import com.jalsalix.aussomserver.openapi.OpenApiContentType;
import com.jalsalix.aussomserver.openapi.OpenApiOperation;
import com.jalsalix.aussomserver.openapi.OpenApiPath;
import com.jalsalix.aussomserver.openapi.OpenApiProperty;
import com.jalsalix.aussomserver.openapi.OpenApiReqBodyContent;
import com.jalsalix.aussomserver.openapi.OpenApiRequestBody;
import com.jalsalix.aussomserver.openapi.OpenApiSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AussomApi {
	
	/**
	 * Shared instance created on the first get(); the object holds no state, since init() does
	 * nothing.
	 */
	static AussomApi instance = null;
	
	public AussomApi() {
		init();
	}
	
	public void init() {
		
	}
	
	public static AussomApi get() {
		if(instance == null) {
			instance = new AussomApi();
		}
		return instance;
	}

	/**
	 * Expects 2 arguments, string which is the HTTP method i.e. "get", "post", etc
	 * and string which is the request JSON body.
	 * @param env Aussom Environment.
	 * @param args HTTP method, request JSON body
	 * @return The unpacked object or list, or null if there is no content definition.
	 * @throws Exception
	 */
	public AussomType unpack(Environment env, ArrayList<AussomType> args) throws Exception {
		
		// Both arguments must be Aussom strings; the casts fail on any other type.
		String method = ((AussomString)args.get(0)).str();
		String json = ((AussomString)args.get(1)).str();

		// AJson.parse takes an Aussom argument list, so the raw body string is wrapped in a
		// one-element list.
		ArrayList<AussomType> targs = new ArrayList<AussomType>();
		targs.add(args.get(1));
		AussomType aussomBody = AJson.parse(env, targs);
		OpenApi api = getApi(env);
		// getContent throws when the path, the operation, the JSON content type or its class
		// references are missing, rather than returning null.
		OpenApiReqBodyContent content = getContent(env, api, method);
		
		if (content != null) {
			boolean isArray = false;
			// The casts below assume the parsed body matches the declared shape: a list for array
			// content and a map otherwise.
			if (content.getType() == OpenApiContentType.array) {
				isArray = true;
			}
			List<String> classNames = content.getClassReferences();

			// Run match(es)...
			if (isArray) {
				return unpackArray(env, api, (AussomList)aussomBody, classNames);
			} else {
				return unpackClass(env, api, (AussomMap)aussomBody, classNames);
			}
		}
		
		return new AussomNull();
	}
	
	/**
	 * Expects the HTTP method string and an Aussom map of query parameters, and unpacks the map
	 * into the first class referenced for the operation's query parameters.
	 */
	public AussomType unpackQueryParams(Environment env, ArrayList<AussomType> args) throws Exception {
		String method = ((AussomString)args.get(0)).str();
		AussomMap params = (AussomMap)args.get(1);
		
		OpenApi api = getApi(env);
		OpenApiOperation op = getOperation(env, api, method);

		List<String> classNames = new ArrayList<String>();
		// For example, a reference "Filter-query" yields "Filter"; because split("-") is used, a
		// class name must not itself contain a dash.
		if (op.getQueryParamsClassRef().size() > 0) {
			// Class refs have the form <class>-<content type>; only the first one's class name is used.
			classNames.add(op.getQueryParamsClassRef().get(0).split("-")[0]);
			return unpackClass(env, api, params, classNames);
		} else {
			throw new aussomException("api.unpackQueryParams(): The API definition for path '/" + getCallingFunction(env) + "' with method '" + method + "' doesn't have query params defined (api-<method>-req-query-params).");
		}
	}
	
	/**
	 * With one candidate, errors from unpackObject propagate unchanged. With several, each
	 * candidate's exception or exception result is swallowed and the next is tried, so a failure
	 * only reports the generic no-match message. A candidate missing from the schemas throws at
	 * once, before later candidates are tried.
	 */
	private AussomType unpackClass(Environment env, OpenApi api, AussomMap jobj, List<String> classNames) throws aussomException {
		if (classNames.size() == 1) {
			// Easy one first
			String className = classNames.get(0);
			if (api.getSchemas().containsKey(className)) {
				return unpackObject(env, api, jobj, classNames, className);
			} else {
				throw new aussomException("api.unpack(): Defined API class name '" + className + "' not found in schemas.");
			}
		} else {
			// Let's iterate the classNames and see if one of them matches.
			for (String className : classNames) {
				if (api.getSchemas().containsKey(className)) {
					try {
						AussomType ret = unpackObject(env, api, jobj, classNames, className);
						// unpackObject returns the instantiation result itself when that result is
						// an exception object, so such a result counts as no match.
						if (!ret.isEx()) {
							// This one is a match, return it.
							return ret;
						}
					} catch (Exception ex) {
						// Not a match, try the next class.
					}
				} else {
					throw new aussomException("api.unpack(): Defined API class name '" + className + "' not found in schemas.");
				}
			}
			
			// No success
			throw new aussomException("api.unpack(): Failed to match one of the provided classes '" + Util.join(classNames, ", ") + "' for this object: " + jobj.toString());
		}
	}
	
	/**
	 * Builds a synthetic array property whose class names are the body's class references, so a
	 * top-level array goes through the same unpackList path as nested array properties.
	 */
	private AussomType unpackArray(Environment env, OpenApi api, AussomList jobj, List<String> classNames) throws aussomException {
		OpenApiProperty prop = new OpenApiProperty();
		prop.setType(JsonSchemaTypes.jarray);
		prop.setClassName(classNames);
		return unpackList(env, api, prop, jobj, classNames);
	}
	
	/**
	 * Instantiates the Aussom class, then walks the schema properties. A required property missing
	 * from the input throws. A present property must also be a class member; it is converted by
	 * unpackProp and stored. Input keys not in the schema are ignored, and absent optional
	 * properties keep the class defaults.
	 */
	private AussomType unpackObject(Environment env, OpenApi api, AussomMap jobj, List<String> classNames, String className) throws aussomException {
		AussomObject ao = null;
		astClass ac = env.getEngine().getClassByName(className);
		if (ac != null) {
			ao = (AussomObject)ac.instantiate(env);
			if (ao.isEx()) {
				return ao;
			}
			
			// Keys are the JSON field names of the parsed object.
			ConcurrentHashMap<String, AussomType> jmembers = jobj.getValue();
			Members cmembers = ao.getMembers();

			// The schema entry is assumed to be an OpenApiSchema; unpackClass has already checked
			// that the name exists.
			List<OpenApiProperty> oap = ((OpenApiSchema)api.getSchemas().get(className)).getProperties();
			
			// Compare and process items
			for (OpenApiProperty prop : oap) {
				if (prop.isRequired() && !jmembers.containsKey(prop.getName())) {
					throw new aussomException("api.unpack(): API class definition '" + className + "' property '" + prop.getName() + "' is required but it's missing from the input.");
				}
				
				if (jmembers.containsKey(prop.getName())) {
					if (cmembers.contains(prop.getName())) {
						AussomType jprop = jmembers.get(prop.getName());
						// Process the remaining prop types.
						cmembers.add(prop.getName(), unpackProp(env, api, prop, jprop, classNames, className));
					} else {
						throw new aussomException("api.unpack(): Aussom class '" + className + "' doesn't have member '" + prop.getName() + "'.");
					}
				}
			}
			
			// Return object
			return ao;
		} else {
			throw new aussomException("api.unpack(): Aussom class '" + className + "' not found.");
		}
	}
	
	/**
	 * Chooses the element type from the property's class names. A single "string", "int", "double"
	 * or "bool" gives that scalar type. A single "", or no names at all, gives jnull, which keeps
	 * elements unchanged. Any other name, or several names, makes each element an object tried
	 * against those candidates. For example, ["string"] turns [1, "a"] into ["1", "a"].
	 */
	private AussomType unpackList(Environment env, OpenApi api, OpenApiProperty prop, AussomList jobj, List<String> classNames) throws aussomException {
		AussomList al = new AussomList();
		OpenApiProperty nprop = new OpenApiProperty();
		if (prop.getClassName() != null && prop.getClassName().size() != 0) {
			if (prop.getClassName().size() == 1) {
				if (prop.getClassName().get(0).equals("")) {
					nprop.setType(JsonSchemaTypes.jnull);
				} else if (prop.getClassName().get(0).equals("string")) {
					nprop.setType(JsonSchemaTypes.jstring);
				} else if (prop.getClassName().get(0).equals("int")) {
					nprop.setType(JsonSchemaTypes.jinteger);
				} else if (prop.getClassName().get(0).equals("double")) {
					nprop.setType(JsonSchemaTypes.jnumber);
				} else if (prop.getClassName().get(0).equals("bool")) {
					nprop.setType(JsonSchemaTypes.jboolean);
				} else {
					nprop.setType(JsonSchemaTypes.jobject);
					nprop.setClassName(prop.getClassName());
				}
			} else {
				nprop.setType(JsonSchemaTypes.jobject);
				nprop.setClassName(prop.getClassName());
			}
		} else {
			nprop.setType(JsonSchemaTypes.jnull);
		}
		for (AussomType at : jobj.getValue()) {
			// "array" is passed as the class name only for use in error messages.
			al.add(unpackProp(env, api, nprop, at, classNames, "array"));
		}
		return al;
	}
	
	/**
	 * Object and list properties must match the input type exactly or an error is thrown. jnull
	 * passes the value through unchanged. Scalar types are coerced rather than rejected: a JSON
	 * string for an integer property becomes an AussomInt through getNumericInt.
	 */
	private AussomType unpackProp(Environment env, OpenApi api, OpenApiProperty prop, AussomType jprop, List<String> classNames, String className) throws aussomException {
		// Process the prop types.
		if (prop.getType() == JsonSchemaTypes.jobject) {
			if (jprop.getType() == cType.cMap) {
				// The property's own class names become the candidates, so nested objects can also
				// match one of several classes.
				return unpackClass(env, api, (AussomMap)jprop, prop.getClassName());
			} else {
				// Exception wrong type
				throw new aussomException("api.unpack(): API definition '" + className + "' property '" + prop.getName() + "' expecting type object but found '" + jprop.getType().name() + "' instead.");
			}
		} else if (prop.getType() == JsonSchemaTypes.jarray) {
			if (jprop.getType() == cType.cList) {
				// The same property is passed on, so unpackList reads the element type from this
				// property's class names.
				return unpackList(env, api, prop, (AussomList)jprop, classNames);
			} else {
				throw new aussomException("api.unpack(): API definition '" + className + "' property '" + prop.getName() + "' expecting type list but found '" + jprop.getType().name() + "' instead.");
			}
		} else if (prop.getType() == JsonSchemaTypes.jnull) {
			return jprop;
		} else if (prop.getType() == JsonSchemaTypes.jstring) {
			if (jprop.getType() == cType.cString) {
				return jprop;
			} else {
				return new AussomString(jprop.getValueString());
			}
		} else if (prop.getType() == JsonSchemaTypes.jinteger) {
			if (jprop.getType() == cType.cInt) {
				return jprop;
			} else {
				return new AussomInt(jprop.getNumericInt());
			}
		} else if (prop.getType() == JsonSchemaTypes.jnumber) {
			if (jprop.getType() == cType.cDouble) {
				return jprop;
			} else {
				return new AussomDouble(jprop.getNumericDouble());
			}
		} else if (prop.getType() == JsonSchemaTypes.jboolean) {
			if (jprop.getType() == cType.cBool) {
				return jprop;
			} else {
				return new AussomBool(jprop.getNumericBool());
			}
		} else {
			throw new aussomException("api.unpack(): API definition '" + className + "' unmatched property '" + prop.getName() + "'.");
		}
	}
	
	/**
	 * The engine must be an AussomServerAppEngine; the definition lives on its parent app, and a
	 * missing definition is an error.
	 */
	private OpenApi getApi(Environment env) throws aussomException {
		AussomServerAppEngine eng = (AussomServerAppEngine)env.getEngine();
		AussomServerApp app = eng.getParentApp();
		
		OpenApi api = app.getApi();
		if (api != null) {
			return api;
		}
		
		throw new aussomException("api.unpack(): The API definition for this app in null.");
	}
	
	/**
	 * Only the 'application/json' content is consulted. Every missing level throws with its own
	 * message, so a non-null content with at least one class reference is the only normal return.
	 */
	private OpenApiReqBodyContent getContent(Environment env, OpenApi api, String method) throws aussomException {
		OpenApiReqBodyContent content = null;
		String pathName = "/" + getCallingFunction(env);
		
		OpenApiPath path = getPath(pathName, api);
		if (path != null) {
			OpenApiOperation op = path.getOperations().get(method);
			if (op != null) {
				OpenApiRequestBody body = op.getRequestBody();
				if (body != null) {
					// This is set to always expect 'application/json' for now.
					// Just checking json class references... maybe we should iterate all the content types?
					content = body.getContent().get("application/json");
					if (content == null) {
						throw new aussomException("api.unpack(): The API definition content type 'application/json' for the operation '" + method + "' in the path '" + pathName + "' wasn't found.");
					}
					if (content.getClassReferences().size() == 0) {
						throw new aussomException("api.unpack(): The API definition content type 'application/json' for the operation '" + method + "' in the path '" + pathName + "' has no class objects defined for it.");
					} else {
						return content;
					}
				} else {
					throw new aussomException("api.unpack(): The API definition content type 'application/json' for the operation '" + method + "' in the path '" + pathName + "' wasn't found.");
				}
			} else {
				throw new aussomException("api.unpack(): The API definition for the operation '" + method + "' in the path '" + pathName + "' wasn't found.");
			}
		} else {
			throw new aussomException("api.unpack(): The path name '" + pathName + "' wasn't found in the API definition.");
		}
	}
	
	/**
	 * Same path and method lookup as getContent, without the request-body checks;
	 * unpackQueryParams uses it.
	 */
	private OpenApiOperation getOperation(Environment env, OpenApi api, String method) throws aussomException {
		OpenApiOperation op = null;
		String pathName = "/" + getCallingFunction(env);
		
		OpenApiPath path = getPath(pathName, api);
		if (path != null) {
			op = path.getOperations().get(method);
			if (op != null) {
				return op;
			} else {
				throw new aussomException("api.unpack(): The API definition for the operation '" + method + "' in the path '" + pathName + "' wasn't found.");
			}
		} else {
			throw new aussomException("api.unpack(): The path name '" + pathName + "' wasn't found in the API definition.");
		}
	}
	
	/**
	 * Linear scan with an exact string match; the first match wins. It returns null when nothing
	 * matches, and the callers turn that null into an exception.
	 */
	private OpenApiPath getPath(String pathName, OpenApi api) {
		OpenApiPath path = null;
		for (OpenApiPath p : api.getPaths()) {
			if (p.getPath().equals(pathName)) {
				path = p;
				break;
			}
		}
		return path;
	}
	
	/**
	 * Walks up to the frame directly below the root, the outermost function call, so the path
	 * comes from the top-level Aussom function rather than from the immediate caller. For example,
	 * with root → pets → helper, the loop stops at pets and the path is "/pets". The current frame
	 * must have a parent.
	 */
	private String getCallingFunction(Environment env) {
		CallStack cs = env.getCallStack();
		while (cs.getParent().getParent() != null) {
			cs = cs.getParent();
		}
		return cs.getFunctionName();
	}
}
