/*
 * Builds an OpenAPI model from the parsed Aussom class named by appName and, when that class
 * carries an Api annotation, renders it into a StringBuilder. renderApi reads class-level Api and
 * ApiServer annotations, then turns each eligible public function into a path whose operations
 * come from the Api*Req and Api*Resp annotations. While building paths it records the classes
 * named by request bodies, response content and queryParams arguments in two instance lists.
 * getSchemaClasses and getParameterClasses then read those lists, so paths must be built before
 * schemas and parameters. Static helpers map Aussom type names to JSON Schema types and pull TEXT
 * entries out of doc nodes, formatting multi-line text as a "|-" block.
 */
package com.jalsalix.aussomserver.openapi;

import com.aussom.Engine;
import com.aussom.ast.AccessType;
import com.aussom.ast.astAnnotation;
import com.aussom.ast.astAussomDoc;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astNode;
import com.aussom.ast.doc.docAnnotation;
import com.aussom.ast.doc.docType;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AussomApiBuilder {
    protected Engine engine;
    protected String appName = "";
    /**
     * Classes to emit as schemas, in first-seen order and kept unique by addClassName; it can grow
     * while getSchemaClasses is looping over it.
     */
    protected List<String> classNames;
    /**
     * Classes named by queryParams arguments; each non-ignored member later becomes a query
     * parameter with the id "Class-member".
     */
    protected List<String> parameterClassNames;

    public AussomApiBuilder(Engine engine, String appName) {
        this.classNames = new ArrayList<>();
        this.parameterClassNames = new ArrayList<>();
        this.engine = engine;
        this.appName = appName;
    }

    /**
     * appName must name a class the engine has loaded, because cls is dereferenced without a null
     * check. Without an Api annotation on that class, this returns an empty OpenApi and leaves sb
     * untouched.
     */
    public OpenApi renderApi(StringBuilder sb) throws IOException {
        OpenApi api = new OpenApi();

        astClass cls = this.engine.getClasses().get(this.appName);
        astAussomDoc docNode = cls.getDocNode();

        if (cls.getAnnotation("Api") != null) {
            astAnnotation ann = cls.getAnnotation("Api");

            api.setTitle(appName);

            if (docNode != null) {
                // getDocText ends every entry with a line separator, so any non-empty doc text
                // becomes a block. For example, "Hello" becomes "|-", then a line of
                // OpenApi.tab(2) plus "Hello"; trim drops the trailing separator.
                api.setDescription(formatMultiline(getDocText(docNode), 2).trim());
            }

            // Each optional field is set only when an argument with that name is present;
            // otherwise the OpenApi default stays.
            if (ann.getAnnotationArgsByName("version").size() > 0) {
                api.setVersion(ann.getAnnotationArgValueByName("version"));
            }
            if (ann.getAnnotationArgsByName("tos").size() > 0) {
                api.setTermsOfService(ann.getAnnotationArgValueByName("tos"));
            }
            if (ann.getAnnotationArgsByName("contactName").size() > 0) {
                api.setContactName(ann.getAnnotationArgValueByName("contactName"));
            }
            if (ann.getAnnotationArgsByName("contactUrl").size() > 0) {
                api.setContactUrl(ann.getAnnotationArgValueByName("contactUrl"));
            }
            if (ann.getAnnotationArgsByName("contactEmail").size() > 0) {
                api.setContactEmail(ann.getAnnotationArgValueByName("contactEmail"));
            }
            if (ann.getAnnotationArgsByName("licenseName").size() > 0) {
                api.setLicenseName(ann.getAnnotationArgValueByName("licenseName"));
            }
            if (ann.getAnnotationArgsByName("licenseIdentifier").size() > 0) {
                api.setLicenseIdentifier(ann.getAnnotationArgValueByName("licenseIdentifier"));
            }
            if (ann.getAnnotationArgsByName("licenseUrl").size() > 0) {
                api.setLicenseUrl(ann.getAnnotationArgValueByName("licenseUrl"));
            }

            // Fill in servers
            getServers(api, cls);

            // Build paths
            getPaths(api, cls);

            // Compile all classes to schema
            getSchemaClasses(api);

            // Compile parameter classes
            getParameterClasses(api);

            // Render the api into the string builder
            api.build(sb);
        }

        return api;
    }

    /**
     * Adds one server per ApiServer annotation, in declaration order; url, desc and var are read
     * without a presence check.
     */
    private void getServers(OpenApi api, astClass cls) {
        OpenApiServer server;
        for (astAnnotation ann: cls.getAnnotations()) {
            if (ann.getAnnotationName().equals("ApiServer")) {
                server = new OpenApiServer();
                server.setUrl(ann.getAnnotationArgValueByName("url"));
                server.setDescription(ann.getAnnotationArgValueByName("desc"));
                server.setVariables(ann.getAnnotationArgValueByName("var"));

                api.addServer(server);
            }
        }
    }

    private void getPaths(OpenApi api, astClass cls) {
        OpenApiPath path;
        for (astFunctDef afd: cls.getAllFunctions()) {
            // Only public, non-extern functions become paths, and names starting with "http_err_"
            // are excluded.
            if (afd.getAccessType() == AccessType.aPublic &&
                    !afd.getExtern() &&
                    !afd.getName().startsWith("http_err_")) {
                // Make openapi path obj
                path = getPath(afd);

                // Add path
                api.addPath(path);
            }
        }
    }

    private OpenApiPath getPath(astFunctDef afd) {
        OpenApiPath path = new OpenApiPath();

        // Path
        String pname = afd.getName();
        // "index" maps to the root path; any other function maps to "/" plus its name, e.g. users
        // becomes "/users".
        if (pname.equals("index")) {
            path.setPath("/");
        } else {
            path.setPath("/" + pname);
        }

        // Description
        astAussomDoc docNode = afd.getDocNode();
        if (docNode != null) {
            path.setDescription(formatMultiline(getDocText(docNode), 3).trim());
        }

        // Request and response annotations for the same HTTP method share one operation through
        // getOpenApiOperationObj, so an ApiGetReq and an ApiGetResp on one function merge into a
        // single GET. Annotations with any other name are ignored.
        for (astAnnotation ann: afd.getAnnotations()) {
            if (ann.getAnnotationName().equals("ApiGetReq")) {
                getOperationObjectReq(path, ann, OpenApiOpType.get);
            } else if (ann.getAnnotationName().equals("ApiPostReq")) {
                getOperationObjectReq(path, ann, OpenApiOpType.post);
            } else if (ann.getAnnotationName().equals("ApiPutReq")) {
                getOperationObjectReq(path, ann, OpenApiOpType.put);
            } else if (ann.getAnnotationName().equals("ApiPatchReq")) {
                getOperationObjectReq(path, ann, OpenApiOpType.patch);
            } else if (ann.getAnnotationName().equals("ApiDeleteReq")) {
                getOperationObjectReq(path, ann, OpenApiOpType.delete);
            } else if (ann.getAnnotationName().equals("ApiOptionsReq")) {
                getOperationObjectReq(path, ann, OpenApiOpType.options);
            } else if (ann.getAnnotationName().equals("ApiHeadReq")) {
                getOperationObjectReq(path, ann, OpenApiOpType.head);
            } else if (ann.getAnnotationName().equals("ApiTraceReq")) {
                getOperationObjectReq(path, ann, OpenApiOpType.trace);
            } else if (ann.getAnnotationName().equals("ApiGetResp")) {
                getOperationObjectResp(path, ann, OpenApiOpType.get);
            } else if (ann.getAnnotationName().equals("ApiPostResp")) {
                getOperationObjectResp(path, ann, OpenApiOpType.post);
            } else if (ann.getAnnotationName().equals("ApiPutResp")) {
                getOperationObjectResp(path, ann, OpenApiOpType.put);
            } else if (ann.getAnnotationName().equals("ApiPatchResp")) {
                getOperationObjectResp(path, ann, OpenApiOpType.patch);
            } else if (ann.getAnnotationName().equals("ApiDeleteResp")) {
                getOperationObjectResp(path, ann, OpenApiOpType.delete);
            } else if (ann.getAnnotationName().equals("ApiOptionsResp")) {
                getOperationObjectResp(path, ann, OpenApiOpType.options);
            } else if (ann.getAnnotationName().equals("ApiHeadResp")) {
                getOperationObjectResp(path, ann, OpenApiOpType.head);
            } else if (ann.getAnnotationName().equals("ApiTraceResp")) {
                getOperationObjectResp(path, ann, OpenApiOpType.trace);
            }
        }
        return path;
    }

    /**
     * Operations are keyed by the op type's text. The first lookup for a method creates the
     * operation, tags it with the path string (e.g. "/users") and stores it; later lookups return
     * that same object.
     */
    private OpenApiOperation getOpenApiOperationObj(OpenApiPath path, OpenApiOpType opType) {
        if (path.getOperations().containsKey(opType.getText())) {
            return path.getOperations().get(opType.getText());
        }

        OpenApiOperation op = new OpenApiOperation(opType);

        op.setTag(path.getPath());

        path.getOperations().put(opType.getText(), op);

        return op;
    }

    private void getOperationObjectReq(OpenApiPath path, astAnnotation ann, OpenApiOpType opType) {
        OpenApiOperation op = getOpenApiOperationObj(path, opType);
        // queryParams (a class reference) and queryParam (one inline parameter) are checked
        // independently, so one annotation can supply both.
        if (ann.getAnnotationArgsByName("queryParams").size() > 0) {
            getOperationObjectQueryParamsRef(op, ann.getAnnotationArgValueByName("queryParams"));
        }
        if (ann.getAnnotationArgsByName("queryParam").size() > 0) {
            getOperationObjectQueryParamsIndividual(
                    op,
                    ann.getAnnotationArgValueByName("queryParamName"),
                    ann.getAnnotationArgValueByName("queryParam"),
                    ann.getAnnotationArgValueByName("queryParamDesc")
            );
        }
        // required and desc are passed even if absent; getOperationObjectReqBody handles null for
        // both.
        if (ann.getAnnotationArgsByName("body").size() > 0) {
            getOperationObjectReqBody(
                    op,
                    ann.getAnnotationArgValueByName("required"),
                    ann.getAnnotationArgValueByName("desc"),
                    ann.getAnnotationArgValueByName("body")
            );
        }
    }

    private void getOperationObjectResp(OpenApiPath path, astAnnotation ann, OpenApiOpType opType) {
        OpenApiOperation op = getOpenApiOperationObj(path, opType);

        OpenApiResponse resp = new OpenApiResponse();

        // Without statusCode the response keeps its default code. Responses are keyed by status
        // code, so a later response with the same code on this operation replaces the earlier one.
        if (ann.getAnnotationArgsByName("statusCode").size() > 0) {
            resp.setStatusCode(ann.getAnnotationArgValueByName("statusCode"));
        }
        if (ann.getAnnotationArgsByName("desc").size() > 0) {
            resp.setDescription(ann.getAnnotationArgValueByName("desc"));
        }

        if (ann.getAnnotationArgsByName("content").size() > 0) {
            // Several content types are separated by "|", and each piece is parsed separately.
            String[] respParts = ann.getAnnotationArgValueByName("content").split("\\|");
            for (String ct: respParts) {
                this.getResponseContent(resp, ct);
            }
        }

        op.getResponses().put(resp.getStatusCode(), resp);
    }

    /**
     * Parses one content spec of the form "type[]: ClassA, ClassB". For example,
     * "application/json[]: User, Role" is stored under "application/json" as an array that
     * references User and Role, and both are queued for schemas. With no colon, the entry has a
     * type but no class references. A repeated content type replaces the earlier entry.
     */
    public void getResponseContent(OpenApiResponse resp, String ct) {
        OpenApiContent oac = new OpenApiContent();
        String[] reqParts = ct.split(":");
        String contentType = reqParts[0].trim();
        // A trailing "[]" is stripped from the key and marks the content as an array; otherwise it
        // is an object.
        if (contentType.endsWith("[]")) {
            contentType = contentType.substring(0, contentType.length() - 2);
            oac.setType(OpenApiContentType.array);
        } else {
            oac.setType(OpenApiContentType.object);
        }
        if (ct.contains(":")) {
            String[] cnameParts = reqParts[1].split(",");
            for (String cnamePart : cnameParts) {
                String className = cnamePart.trim();
                oac.getClassReferences().add(className);
                this.addClassName(className);
            }
        }

        resp.getContent().put(contentType, oac);
    }

    /**
     * Accepts "Cls: a, b" or just "Cls". The first gives the refs "Cls-a" and "Cls-b", skipping
     * blank names. The second gives a ref for every member of Cls not marked ApiIgnore. The
     * trimmed class name is registered for parameter building in both cases.
     */
    private void getOperationObjectQueryParamsRef(OpenApiOperation op, String annValue) {
        String[] paramParts = annValue.split(":");
        String className = paramParts[0].trim();

        if (!this.parameterClassNames.contains(className)) {
            this.parameterClassNames.add(className);
        }

        if (annValue.contains(":")) {
            // For "Cls:" split drops the empty trailing piece, so the length is 1 and no refs are
            // added, though Cls stays registered.
            if (paramParts.length > 1) {
                String [] pparts = paramParts[1].split(",");
                for (String pp: pparts) {
                    if (!pp.trim().equals("")) {
                        op.addQueryParamsClassRef(className + "-" + pp.trim());
                    }
                }
            }
        } else {
            // Get all query params referenced in class.
            astClass cls = this.engine.getClassByName(annValue);
            // A missing class is logged and adds no refs; it stays in parameterClassNames, so
            // getParameterClasses logs it again.
            if (cls != null) {
                for (String memberName: cls.getMembers().keySet()) {
                    astNode node = cls.getMember(memberName);
                    if (node.getAnnotation("ApiIgnore") == null) {
                        op.addQueryParamsClassRef(className + "-" + memberName);
                    }
                }
            } else {
                this.engine.getLogger().err("AussomApiBuilder: Attempting to get params from class  '" + annValue + "' but class not found.");
            }
        }
    }

    /**
     * Wraps the single parameter in a new one-element list for the operation. The type is set only
     * for string, int, double or bool; other names leave OpenApiParamProperty's default. A null
     * description becomes "".
     */
    private void getOperationObjectQueryParamsIndividual(OpenApiOperation op, String paramName, String dataType, String desc) {
        List<OpenApiParamProperty> params = new ArrayList<>();
        OpenApiParamProperty param = new OpenApiParamProperty();
        param.setName(paramName);
        if (isPrimativeType(dataType)) {
            param.setType(getPropertyType(dataType));
        }
        if (desc != null) {
            param.setDescription(desc);
        } else {
            param.setDescription("");
        }
        params.add(param);
        op.setQueryParamsIndividual(params);
    }

    private void getOperationObjectReqBody(OpenApiOperation op, String bodyRequired, String bodyDesc, String body) {
        OpenApiRequestBody reqBody = new OpenApiRequestBody();
        // Only the value "true", in any letter case, marks the body as required; any other value
        // or null leaves the default.
        if (bodyRequired != null && bodyRequired.toLowerCase().equals("true")) {
            reqBody.setRequired(true);
        }
        if (bodyDesc != null) {
            // The description becomes a block only if the annotation value itself contains a line
            // separator; otherwise it passes through unchanged.
            reqBody.setDescription(formatMultiline(bodyDesc, 4).trim());
        }

        // Uses the same "type[]: Class, Class" syntax, separated by "|", as response content; each
        // class name is queued for schema generation.
        String[] respParts = body.split("\\|");
        for (String ct: respParts) {
            OpenApiReqBodyContent oac = new OpenApiReqBodyContent();
            String[] reqParts = ct.split(":");
            String contentType = reqParts[0].trim();
            if (contentType.endsWith("[]")) {
                contentType = contentType.substring(0, contentType.length() - 2);
                oac.setType(OpenApiContentType.array);
            } else {
                oac.setType(OpenApiContentType.object);
            }
            if (ct.contains(":")) {
                String[] cnameParts = reqParts[1].split(",");
                for (String cnamePart : cnameParts) {
                    String className = cnamePart.trim();
                    oac.getClassReferences().add(className);
                    this.addClassName(className);
                }
            }

            reqBody.getContent().put(contentType, oac);
        }

        op.setRequestBody(reqBody);
    }

    /**
     * An index loop is used because getSchemaForClass can append to classNames through
     * addClassName. An enhanced for over the ArrayList would throw
     * ConcurrentModificationException. Appended classes are visited later in this same loop, so
     * nested references also get schemas, and addClassName's uniqueness check lets the loop end.
     */
    private void getSchemaClasses(OpenApi api) {
        for (int i = 0; i < this.classNames.size(); i++) {
            String className = this.classNames.get(i);
            astClass cls = this.engine.getClasses().get(className);

            if (cls != null) {
                // Only classes with a doc node are built into a schema
                astAussomDoc docNode = cls.getDocNode();
                // A class with no doc node gets no schema, only a logged error.
                if (docNode != null) {
                    // Make openapi schema obj
                    OpenApiSchema oas = new OpenApiSchema();
                    oas.setName(className);
                    oas.setDescription(formatMultiline(getDocText(docNode), 4).trim());
                    oas.setType(JsonSchemaTypes.jobject);

                    getSchemaForClass(api, oas, className);

                    // Schemas are keyed by class name; a put with the same name replaces the
                    // earlier schema.
                    api.getSchemas().put(oas.getName(), oas);
                } else {
                    this.engine.getLogger().err("AussomApiBuilder: Attempting to build class '" + className + "' but no doc found for this class.");
                }
            } else {
                this.engine.getLogger().err("AussomApiBuilder: Attempting to build class '" + className + "' but not found.");
            }
        }
    }

    /**
     * Adds this class's non-ignored members as properties of oas, then recurses into each extended
     * class with the same oas. Inherited members therefore flatten into one schema instead of
     * being referenced.
     */
    private void getSchemaForClass(OpenApi api, OpenApiSchema oas, String className) {
        // Get props for this class
        astClass cls = this.engine.getClasses().get(className);

        if (cls != null) {
            for (String memberName: cls.getMembers().keySet()) {
                astNode member = cls.getMember(memberName);
                if (member.getAnnotation("ApiIgnore") == null) {
                    // The default type is the member node's type name in lower case. An Api
                    // annotation's "type" argument overrides it, and its "value" argument lists
                    // referenced classes separated by "|", each queued for a schema.
                    String aussomType = member.getType().name().toLowerCase();
                    List<String> aussomTypeClasses = new ArrayList<>();
                    if (member.getAnnotation("Api") != null) {
                        // Try to read type from annotation
                        astAnnotation ann = member.getAnnotation("Api");
                        if (ann != null) {
                            if (ann.getAnnotationArgValueByName("type") != null) {
                                aussomType = ann.getAnnotationArgValueByName("type");
                            }
                            if (ann.getAnnotationArgValueByName("value") != null) {
                                String[] cparts = ann.getAnnotationArgValueByName("value").split("\\|");
                                for (String cpart: cparts) {
                                    if (!cpart.trim().equals("")) {
                                        aussomTypeClasses.add(cpart.trim());
                                        this.addClassName(cpart.trim());
                                    }
                                }
                            }
                        }
                    }

                    // A type name that getPropertyType does not know maps to jnull.
                    OpenApiProperty prop = new OpenApiProperty(
                            memberName,
                            this.getPropertyType(aussomType),
                            aussomTypeClasses
                    );
                    astAussomDoc docNode = member.getDocNode();
                    if (docNode != null) {
                        // An indent of 6 places block lines under the property inside the schema.
                        prop.setDescription(formatMultiline(getDocText(docNode), 6).trim());
                    }

                    // Set required if has ApiRequired annotation
                    if (member.getAnnotation("ApiRequired") != null) {
                        prop.setRequired(true);
                    }

                    oas.addProperty(prop);
                }
            }

            // Add any parent classes
            for (String extClassName: cls.getExtendedClasses()) {
                // Parent members go into the same schema after the child's own members.
                getSchemaForClass(api, oas, extClassName);
            }
        } else {
            this.engine.getLogger().err("AussomApiBuilder: Attempting to build class '" + className + "' but class not found.");
        }
    }

    /**
     * Keeps first-seen order and ignores duplicates, which lets getSchemaClasses' growing loop
     * finish.
     */
    private void addClassName(String className) {
        if (!classNames.contains(className)) {
            classNames.add(className);
        }
    }

    /**
     * Collects every non-ignored member of every parameter class into one OpenApiParameters,
     * whether or not an operation referenced that member. The ids use the "Class-member" form that
     * getOperationObjectQueryParamsRef places on operations. Classes listed in ApiType values are
     * recorded on the property but not queued for schemas here.
     */
    private void getParameterClasses(OpenApi api) {
        OpenApiParameters oap = new OpenApiParameters();
        OpenApiParamProperty prop;
        for (String className: this.parameterClassNames) {
            astClass cls = this.engine.getClasses().get(className);

            if (cls != null) {
                for (String memberName: cls.getMembers().keySet()) {
                    astNode node = cls.getMember(memberName);
                    if (node.getAnnotation("ApiIgnore") == null) {
                        String aussomType = node.getType().name().toLowerCase();
                        List<String> aussomTypeClasses = new ArrayList<>();
                        if (node.getAnnotation("ApiType") != null) {
                            // Read referenced classes from annotation
                            astAnnotation ann = node.getAnnotation("ApiType");

                            String type = ann.getAnnotationArgValueByName("type");
                            String value = ann.getAnnotationArgValueByName("value");
                            if (value != null) {
                                String[] cparts = value.split("\\|");
                                for (String cpart: cparts) {
                                    if (!cpart.trim().equals("")) {
                                        aussomTypeClasses.add(cpart.trim());
                                    }
                                }
                            }
                        }

                        // For example, member "limit" of class "Paging" gets the id "Paging-limit"
                        // and the name "limit". Its type always comes from the node type, because
                        // the ApiType "type" argument is not applied.
                        prop = new OpenApiParamProperty(className + "-" + memberName, memberName, this.getPropertyType(aussomType), aussomTypeClasses);
                        // Every parameter built here is marked as a query parameter.
                        prop.setInType(OpenApiParamInType.query);
                        astAussomDoc docNode = node.getDocNode();
                        if (docNode != null) {
                            prop.setDescription(formatMultiline(getDocText(docNode), 4).trim());
                        }

                        // Set required if has ApiRequired annotation
                        if (node.getAnnotation("ApiRequired") != null) {
                            prop.setRequired(true);
                        }

                        oap.addProperty(prop);
                    }
                }
            } else {
                this.engine.getLogger().err("AussomApiBuilder: Attempting to build parameter class '" + className + "' but class not found.");
            }
        }

        api.setParams(oap);
    }

    /**
     * A case-sensitive mapping: "object", "obj" and "map" all give object, and any other name
     * (e.g. "long" or "String") gives jnull. A null argument makes the string switch throw
     * NullPointerException, so callers pass non-null names.
     */
    public static JsonSchemaTypes getPropertyType(String AussomType) {
        switch (AussomType) {
            case "string":
                return JsonSchemaTypes.jstring;
            case "object":
                return JsonSchemaTypes.jobject;
            case "obj":
                return JsonSchemaTypes.jobject;
            case "int":
                return JsonSchemaTypes.jinteger;
            case "double":
                return JsonSchemaTypes.jnumber;
            case "bool":
                return JsonSchemaTypes.jboolean;
            case "list":
                return JsonSchemaTypes.jarray;
            case "map":
                return JsonSchemaTypes.jobject;
        }
        return JsonSchemaTypes.jnull;
    }

    /**
     * Returns the first entry whose tag name matches exactly, or null when there is none.
     */
    public static docAnnotation getFromListByName(List<docAnnotation> lst, String name) {
        docAnnotation an = null;
        for (docAnnotation da: lst) {
            if (da.getTagName().equals(name)) {
                an = da;
                break;
            }
        }
        return an;
    }

    /**
     * Joins the doc's TEXT entries, each followed by the platform line separator, so any non-empty
     * result ends with one. A doc with no TEXT entries gives "".
     */
    public static String getDocText(astAussomDoc docNode) {
        StringBuilder ret = new StringBuilder();

        List<AussomMap> entries = getDocEntriesByType(docNode, docType.TEXT.toString());
        for (AussomMap entry: entries) {
            ret.append(entry.getValue().get("text").getValueString() + System.lineSeparator());
        }

        return ret.toString();
    }

    /**
     * Expects the doc value to be a map holding a "docList" list of maps that each have a "type";
     * any other shape fails the casts. The requested type is upper-cased before comparing, so
     * "text" matches "TEXT".
     */
    public static List<AussomMap> getDocEntriesByType(astAussomDoc docNode, String type) {
        List<AussomMap> ret = new ArrayList<>();

        AussomMap docMap = (AussomMap)docNode.getAussomdoc();
        AussomList docList = (AussomList)docMap.getValue().get("docList");
        for (AussomType at: docList.getValue()) {
            AussomMap entry = (AussomMap)at;
            if (entry.getValue().get("type").getValueString().equals(type.toUpperCase())) {
                ret.add(entry);
            }
        }

        return ret;
    }

    /**
     * Only System.lineSeparator counts as a break. For example, with an indent of 2, "a" +
     * separator + "b" + separator becomes "|-", then OpenApi.tab(2) + "a", then OpenApi.tab(2) +
     * "b", each ending in a separator. split drops trailing empty lines, and single-line text is
     * returned unchanged.
     */
    public static String formatMultiline(String text, int numIndent) {
        if (text.contains(System.lineSeparator())) {
            StringBuilder ret = new StringBuilder();
            ret.append("|-" + System.lineSeparator());

            String[] lines = text.split(System.lineSeparator());
            for (String line: lines) {
                ret.append(OpenApi.tab(numIndent));
                ret.append(line + System.lineSeparator());
            }

            return ret.toString();
        }

        return text;
    }

    /**
     * Null gives false, and the match is exact and case-sensitive.
     */
    public static boolean isPrimativeType(String type) {
        if (type != null &&
                (type.equals("string") || type.equals("int") || type.equals("double") || type.equals("bool"))) {
            return true;
        }

        return false;
    }
}
