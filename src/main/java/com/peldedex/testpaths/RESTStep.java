/*
 * Turns one REST step, kept as Rhino JavaScript objects in the inherited restState, into
 * JavaScript source that builds a RESTRequest, submits it, stores response values into variables
 * and runs assertions on the response. getStepScript picks a random suffix and then calls
 * prepareRestRequest, addVariables and addAssertions in that order, all appending to one
 * StringBuilder. Each user-supplied value passes through getVariableValue, which emits it as a
 * bare variable name, a quoted literal, or a temporary built from template substitution. Body
 * variables and body assertions share a translator from separator-joined key paths to JSON or E4X
 * accessors. That translator reads the namespaces and nsPrefixes fields, which
 * substituteNamespaces fills before each body loop.
 */
package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Script generator for REST keyword steps. restState must be a NativeObject; the methods read its
 * keys request, authInfo, variables, assertions, rawResponseVar and namespaces.
 */
public class RESTStep extends KeywordStep {
    /**
     * Separator between path segments in variable and assertion keys. Keys are split on it to
     * build accessors, and it is replaced by "." when a key is shown in a log label.
     */
    private final String restBodySeparator = "\u00ac";
    /**
     * Matches only a whole "$" name with at most one dotted prefix, and the prefix needs at least
     * two characters. "$token" and "$auth.token" match. "token" and "$a.b" do not, because a
     * one-letter prefix fails the first group and the dot then fails the name group.
     */
    private final Pattern variableRegex = Pattern.compile("^\\$([a-zA-Z_][a-zA-Z0-9_]+[.]){0,1}?([a-zA-Z0-9_]+)$");
    /**
     * Matches "(uri)::" and captures the text inside the parentheses, which may not contain ")".
     * For example, "(urn:x)::item" captures "urn:x".
     */
    private final Pattern nsPattern = Pattern.compile("\\(([^)]+)\\)::");
    /**
     * Matches a "prefix:name" pair with a single colon. "soap:Body" matches. "a::b" does not,
     * because no non-colon character follows the first colon.
     */
    private final Pattern prefixRegex = Pattern.compile("[^:]+:[^:]+");
    /**
     * Random id set at the start of getStepScript. It is appended to the request, response and
     * parsed-body variable names, so two steps in one script do not share those names. It must be
     * set before any body variable or assertion is built.
     */
    private String suffix;
    /**
     * Maps each namespace text found inside "(...)::" to a generated "__tfc_nsN" variable name.
     * substituteNamespaces reassigns it before the body variables and again before the body
     * assertions, and it is null when no key has such a part.
     */
    private Map<String, String> namespaces = null;
    /**
     * Maps each prefix from restState "namespaces" to its namespace, later emitted as
     * "ns_<prefix>" variables. It is only set when that key is present, so otherwise it keeps
     * whatever an earlier call stored.
     */
    private Map<String, String> nsPrefixes = null;

    /**
     * All arguments go straight to KeywordStep. The generation methods below later cast the
     * restState argument to NativeObject.
     */
    public RESTStep(String parameterId, String screenId, String attributeId, String accessorId, String action, Boolean commented, Object stepParameters, String stepType, String assertType, Object secondaryParam, Object restState, List<KeywordStepSpecificOverride> keywordStepSpecificOverrides) {
        super(parameterId, screenId, attributeId, accessorId, action, commented, stepParameters, stepType, assertType, secondaryParam, restState, keywordStepSpecificOverrides);
    }

    /**
     * Check if a string is a JS variable.
     * e.g, REST request parameters or variables.
     *
     * @param variable Variable to check.
     * @return If provided string is a variable.
     */
    private boolean checkIfVariable(String variable) {
        // The pattern is anchored at both ends, so find() succeeds only when the whole string is a
        // variable reference.
        Matcher matcher = variableRegex.matcher(variable);
        return matcher.find();
    }

    /**
     * Check if provided variable is a JS variable or
     * needs to be enclosed within quotes.
     * e.g., string constants within quotes.
     *
     * If not a JS variable, return the string constant
     * within quotes.
     *
     * @param variable Variable name or value.
     * @return Variable value if it is a JS variable,
     *         otherwise string constant within quotes.
     */
    private String getVariableValue(String variable, StringBuilder restScript) {
        // Null passes through unchanged. StringBuilder.append then writes the text "null", so a
        // missing auth field ends up in the script as the JavaScript literal null.
        if (variable == null) {
            return null;
        }
        // Variable references go into the script unquoted, so they are read at run time.
        if (checkIfVariable(variable)) {
            return variable;
        }
        // Quotes and backslashes are escaped before substitution, because
        // substituteVariableTemplates places the text inside a double-quoted JavaScript literal.
        // The declaration of the copy goes into restScript ahead of the statement the caller
        // appends next.
        if (ScriptUtils.checkVariableTemplate(variable)) {
            // Each template keeps its own copy of $sanitized: a key and its value may both be
            // templates.
            String copy = "$sanitized_" + getRandomId(true);
            String sanitized = substituteVariableTemplates(Utils.escapeDoubleQuotesAndBackSlashes(variable), restScript);
            restScript.append("  var ").append(copy).append(" = ").append(sanitized).append(";\r\n");
            return copy;
        }
        // Any other text becomes a quoted string constant.
        return Utils.quoted(variable);
    }

    /**
     * Substitute variable templates in the passed string.
     *
     * @param input String with variable placeholders.
     * @param restScript RESTStep Script string builder.
     * @return Substituted string if a template,
     *         otherwise value returned as is,
     */
    private String substituteVariableTemplates(String input, StringBuilder restScript) {
        // Always leaves a "$sanitized" assignment in restScript, even for plain input. This lets
        // addRequestBody read $sanitized whichever branch ran. Only the template branch returns
        // the name "$sanitized"; the plain branch returns the input itself.
        String substituted, varname;
        if (!ScriptUtils.checkVariableTemplate(input)) {
            restScript.append("  var $sanitized = \"").append(input).append("\";\r\n");
            return input;
        }
        Matcher matcher = templateRegex.matcher(input);
        StringBuilder subbedInput = new StringBuilder();
        int start = 0, end = input.length();
        while (matcher.find()) {
            int groupStart = matcher.start(1);
            int groupEnd = matcher.end(1);
            String group = matcher.group(1);
            // The match is trimmed by two characters at each end, leaving only the variable
            // expression between the template delimiters.
            varname = group.substring(2, group.length() - 2);
            // Each placeholder gets a temporary named after it with dots replaced by underscores,
            // so "a.b" becomes "a_b_tmp". Object values are JSON.stringify'd so that concatenation
            // yields JSON text and not a generic object string.
            restScript.append("  var ").append(varname.replace(".", "_")).append("_tmp = ").append(varname).append(";\r\n");
            restScript.append("  if (typeof ").append(varname).append(" == 'object') {\r\n    ").append(varname.replace(".", "_")).append("_tmp = ").append("JSON.stringify(").append(varname).append(");\r\n").append("  }\r\n");
            subbedInput.append(input, start, groupStart).append("\" + ").append(varname.replace(".", "_")).append("_tmp").append(" + \"");
            start = groupEnd;
        }
        // Copies the text that follows the last placeholder.
        subbedInput.append(input, start, end);
        substituted = subbedInput.toString();
        restScript.append("  var $sanitized = \"").append(substituted).append("\";\r\n");
        // Callers must read $sanitized before the next call to this method reassigns it.
        return "$sanitized";
    }

    /**
     * Get random REST identifier for internal use.
     * RESTStep specific script variables are suffixed
     * with these random ids to minimise code conflicts
     * with user scripts.
     *
     * @param isAlNum if alpha numeric. If false, special characters
     *                are also used.
     * @return random alphanumeric/alphanumeric+special character id.
     */
    private String getRandomId(boolean isAlNum) {
        // The 63 characters are letters, digits and underscore, so an alphanumeric id can be
        // joined onto a JavaScript identifier. Ten draws from a new Random make repeated ids
        // unlikely but possible.
        String choices = "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz0123456789_";
        String randSpecial = "-=*+_%^&$#@!";
        // The special characters would make the id unusable inside an identifier. The callers
        // shown here pass true.
        if (!isAlNum) {
            choices += randSpecial;
        }
        StringBuilder randStr = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 10; i++) {
            int idx = random.nextInt(choices.length());
            randStr.append(choices.charAt(idx));
        }
        return randStr.toString();
    }

    /**
     * Get REST request object from restState.
     *
     * @return request object.
     */
    private Object getRequestFromRestState() {
        // Each accessor casts restState to NativeObject, so any other type throws
        // ClassCastException.
        return ((NativeObject)restState).get("request");
    }

    /**
     * Get specific REST request property from restState.
     *
     * @return request property.
     */
    private Object getRequestProperty(String prop) {
        NativeObject state, request;
        // Needs restState to hold a "request" object. The method returns null when that object
        // lacks the property, so callers can test for absence.
        state = (NativeObject) restState;
        request = (NativeObject) state.get("request");
        if (request.containsKey(prop)) {
            return request.get(prop);
        }
        return null;
    }

    /**
     * Get assertions object from restState.
     *
     * @return assertions object.
     */
    private Object getAssertionsFromRestState() {
        return ((NativeObject)restState).get("assertions");
    }

    /**
     * Get variables object from restState.
     *
     * @return variables object.
     */
    private Object getVariablesFromRestState() {
        return ((NativeObject)restState).get("variables");
    }

    /**
     * Get authInfo object from restState.
     *
     * @return authInfo object.
     */
    private Object getAuthFromRestState() {
        return ((NativeObject)restState).get("authInfo");
    }

    /**
     * Get request parameters converted to string.
     *
     * @param parameters Array of request parameters
     *                   with an array containing parameter
     *                   name and its value (string)/array
     *                   of values (strings).
     * @return URL param string constructed from parameters.
     */
    private String getRequestParamString(Object parameters) {
        String paramName, paramValue, queryString;
        List<String> paramsString = new ArrayList<>();

        // A non-array argument gives null. An empty array gives "".
        if (!(parameters instanceof NativeArray)) {
            return null;
        }

        NativeArray paramsArray = (NativeArray) parameters;
        for (Object paramObj : paramsArray) {
            NativeArray param = (NativeArray) paramObj;
            long len = param.getLength();
            // Missing positions default to "". For example, a one-element entry ["q"] becomes "q="
            // after encoding.
            paramName = len > 0 ? (String) param.get(0) : "";
            paramValue = len > 1 ? (String) param.get(1) : "";
            // Entries with an empty name are dropped, so [["a","1"],["","x"],["b","2"]] gives
            // "a=1&b=2".
            if (paramName.isEmpty()) {
                continue;
            }
            queryString = Utils.encodeURIComponent(paramName) + "=" + Utils.encodeURIComponent(paramValue);
            paramsString.add(queryString);
        }
        return String.join("&", paramsString);
    }

    /**
     * Add request parameters to script.
     *
     * @param restScript RESTStep script string builder.
     * @param requestVar Request variable name.
     * @param parameters Array of request parameters with
     *                   an array containing parameter name
     *                   and its value (string)/array
     *                   of values (strings).
     */
    private void addRequestParameters(StringBuilder restScript, String requestVar, Object parameters) {
        String paramKey, pKey, pVal;
        Object paramValue;
        // Any non-array argument emits nothing.
        if (!(parameters instanceof NativeArray)) {
            return;
        }

        NativeArray nParameters = (NativeArray) parameters;
        for (Object parameter : nParameters) {
            NativeArray nParameter = (NativeArray) parameter;
            long len = nParameter.getLength();
            paramKey = len > 0 ? (String) nParameter.get(0) : "";
            // A missing or null value becomes "", so the parameter is still sent with an empty
            // value.
            paramValue = len > 1 && nParameter.get(1) != null ? nParameter.get(1) : "";
            if (paramKey.isEmpty()) {
                continue;
            }
            // An array value repeats the key once for each element. For example, ["tag",
            // ["x","y"]] emits two addToQueryString calls with the same key.
            if (paramValue instanceof NativeArray) {
                for (Object val : (NativeArray) paramValue) {
                    // The key is converted again for each element, so a templated key declares a
                    // fresh temporary before every call.
                    pKey = getVariableValue(paramKey, restScript);
                    pVal = getVariableValue(String.valueOf(val), restScript);
                    restScript.append("  ").append(requestVar).append(".addToQueryString(").append(pKey).append(", ").append(pVal).append(");\r\n");
                }
            } else {
                pKey = getVariableValue(paramKey, restScript);
                // Non-string values are turned into text with String.valueOf before quoting or
                // substitution.
                pVal = getVariableValue(String.valueOf(paramValue), restScript);
                restScript.append("  ").append(requestVar).append(".addToQueryString(").append(pKey).append(", ").append(pVal).append(");\r\n");
            }
        }
    }

    /**
     * Add request headers to script.
     *
     * @param restScript RESTStep script string builder.
     * @param requestVar Request variable name.
     * @param headers Array of request headers with
     *                an array containing header name
     *                and its value (string).
     */
    private void addRequestHeaders(StringBuilder restScript, String requestVar, Object headers) {
        String hKey, hValue, headerKey, headerValue;
        if (!(headers instanceof NativeArray)) {
            return;
        }

        NativeArray nHeaders = (NativeArray) headers;
        for (Object header : nHeaders) {
            NativeArray nHeader = (NativeArray) header;
            long len = nHeader.getLength();
            hKey = len > 0 ? (String) nHeader.get(0) : "";
            hValue = len > 1 ? (String) nHeader.get(1) : "";
            if (hKey.isEmpty()) {
                continue;
            }
            // The key and value are converted before the setHeader line is appended, so any
            // temporaries they declare come before it.
            headerKey = getVariableValue(hKey, restScript);
            headerValue = getVariableValue(hValue, restScript);
            restScript.append("  ").append(requestVar).append(".setHeader(").append(headerKey).append(", ").append(headerValue).append(");\r\n");
        }
    }

    /**
     * Add request authorization information to script.
     *
     * @param restScript RESTStep script string builder.
     * @param requestVar Request variable name.
     * @param authInfo Object containing user auth
     *                 parameters.
     */
    private void addRequestAuthInfo(StringBuilder restScript, String requestVar, Object authInfo) {
        NativeObject nAuthInfo;
        String username, password, consumerKey, consumerSecret, tokenKey, tokenSecret, signatureMethod, version, authUsername, authPassword;
        String oauthConsumerKey, oauthConsumerSecret, oauthTokenKey, oauthTokenSecret, oauthSignatureMethod, oauthVersion;
        if (!(authInfo instanceof NativeObject)) {
            return;
        }

        nAuthInfo = (NativeObject) authInfo;
        // Only "basic" and "oauth1" are recognised, in any letter case. Any other type, including
        // null, emits no credentials.
        String authType = (String) nAuthInfo.get("type");
        if ("basic".equalsIgnoreCase(authType)) {
            username = (String) nAuthInfo.get("username");
            password = (String) nAuthInfo.get("password");

            // The auth type label is written as a fixed quoted string. The user name and password
            // follow, each converted just before the line that uses it.
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"authType\", \"Basic Auth\");\r\n");
            authUsername = getVariableValue(username, restScript);
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"userName\", ").append(authUsername).append(");\r\n");
            authPassword = getVariableValue(password, restScript);
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"passWord\", ").append(authPassword).append(");\r\n");

        } else if ("oauth1".equalsIgnoreCase(authType)) {
            // The six OAuth 1.0 fields are read from their own keys. The "token" and "signature"
            // keys are emitted under the names oauth_token and oauth_signature_method.
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"authType\", \"OAuth 1.0\");\r\n");
            consumerKey = (String) nAuthInfo.get("consumerKey");
            consumerSecret = (String) nAuthInfo.get("consumerSecret");
            tokenKey = (String) nAuthInfo.get("token");
            tokenSecret = (String) nAuthInfo.get("tokenSecret");
            signatureMethod = (String) nAuthInfo.get("signature");
            version = (String) nAuthInfo.get("version");

            // Each field is converted right before its setAuthCredentials line, so a template
            // temporary is declared on the line above its use.
            oauthConsumerKey = getVariableValue(consumerKey, restScript);
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"oauth_consumer_key\", ").append(oauthConsumerKey).append(");\r\n");
            oauthConsumerSecret = getVariableValue(consumerSecret, restScript);
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"oauth_consumer_secret\", ").append(oauthConsumerSecret).append(");\r\n");
            oauthTokenKey = getVariableValue(tokenKey, restScript);
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"oauth_token\", ").append(oauthTokenKey).append(");\r\n");
            oauthTokenSecret = getVariableValue(tokenSecret, restScript);
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"oauth_token_secret\", ").append(oauthTokenSecret).append(");\r\n");
            oauthSignatureMethod = getVariableValue(signatureMethod, restScript);
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"oauth_signature_method\", ").append(oauthSignatureMethod).append(");\r\n");
            oauthVersion = getVariableValue(version, restScript);
            restScript.append("  ").append(requestVar).append(".setAuthCredentials(\"oauth_version\", ").append(oauthVersion).append(");\r\n");
        }
    }

    /**
     * Add request body to script.
     *
     * @param restScript RESTStep script string builder.
     * @param requestVar Request variable name.
     */
    private void addRequestBody(StringBuilder restScript, String requestVar) {
        String key, value, rawBody, body;
        Object bodyParams;
        Boolean isParameterized;
        // The raw body is used only when the flag is exactly Boolean.FALSE and the body is not
        // blank. A null flag falls through to the body-parameter branch.
        isParameterized = (Boolean) getRequestProperty("isParametrizedBody");
        rawBody = (String) getRequestProperty("body");
        bodyParams = getRequestProperty("bodyParams");


        body = "";
        if (Boolean.FALSE.equals(isParameterized) && rawBody != null && !rawBody.trim().isEmpty()) {
            rawBody = rawBody.trim();
            // && binds tighter than ||, so this means (starts with "{", ends with "}" and contains
            // ":") or (starts with "[" and ends with "]"). For example, "{}" has no colon and is
            // treated as plain text.
            if (rawBody.startsWith("{") && rawBody.endsWith("}") && rawBody.contains(":") || rawBody.startsWith("[") && rawBody.endsWith("]")) {
                // Backslashes are doubled first and quotes escaped second. In the other order, the
                // backslashes added for the quotes would be doubled as well.
                body = rawBody.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
                if (body.indexOf("\n") != -1 || body.indexOf("\r") != -1) {
                    // Splitting on single CR or LF characters can leave empty strings, and these
                    // are filtered out with any blank lines. The remaining lines are joined with
                    // no separator, keeping each line's indentation.
                    String[] bodyStrLines = body.split("[\\r\\n]");
                    body = Arrays.stream(bodyStrLines).filter(line -> !line.trim().isEmpty()).collect(Collectors.joining());
                }
                // The return value is not needed: both branches of substituteVariableTemplates
                // assign $sanitized, which setBody reads below.
                substituteVariableTemplates(body, restScript);
            } else {
                body = Utils.escapeDoubleQuotesAndBackSlashes(rawBody);
                // CRLF, CR and LF each become the two characters backslash and n, so the
                // JavaScript literal keeps the line breaks.
                body = body.replaceAll("\\r\\n|[\\r\\n]", "\\\\n");
                substituteVariableTemplates(body, restScript);
            }
            restScript.append("  ").append(requestVar).append(".setBody($sanitized);\r\n");
        } else {
            // A non-array or empty bodyParams means no body is set.
            if (!(bodyParams instanceof NativeArray)) {
                return;
            }

            NativeArray nBodyParams = (NativeArray) bodyParams;
            if (nBodyParams.isEmpty()) {
                return;
            }

            for (Object bodyParam : nBodyParams) {
                NativeArray nBodyParam = (NativeArray) bodyParam;
                long len = nBodyParam.getLength();
                key = null;
                if (len > 0 && nBodyParam.get(0) != null) {
                    key = (String) nBodyParam.get(0);
                }
                value = null;
                if (len > 1 && nBodyParam.get(1) != null) {
                    value = (String) nBodyParam.get(1);
                }

                // An optional third element marks the entry as a file upload.
                Boolean isFile = false;
                if (len > 2 && nBodyParam.get(2) != null) {
                    isFile = (Boolean) nBodyParam.get(2);
                }

                // Both key and value must be non-empty. Unlike query parameters, a body entry with
                // an empty value is dropped.
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    if (Boolean.TRUE.equals(isFile)) {
                        // A variable path gets the file prefix joined on at run time, with
                        // backslashes turned into forward slashes by a JavaScript regex. A literal
                        // path is converted now, so "C:\data\a.txt" becomes the prefix followed by
                        // "C:/data/a.txt".
                        if (checkIfVariable(value)) {
                            value = "\"sahi-file://\" + " + getVariableValue(value, restScript) + ".replace(/\\\\/g, \"/\")";
                        } else {
                            value = "\"sahi-file://" + value.replace("\\", "/") + "\"";
                        }
                    } else {
                        value = getVariableValue(value, restScript);
                    }
                    // The key is converted after the value, but both temporaries are declared
                    // before the addToBody line that reads them.
                    key = getVariableValue(key, restScript);
                    restScript.append("  ").append(requestVar).append(".addToBody(").append(key).append(", ").append(value).append(");\r\n");
                }
            }
        }
    }

    /**
     * Add REST request preparation details to script.
     *
     * @param restScript RESTStep script string builder.
     * @param requestVar Request variable name.
     * @param responseVar Response variable name.
     */
    private void prepareRestRequest(StringBuilder restScript, String requestVar, String responseVar) {
        String url;
        NativeObject state;
        Object auth;
        // The emitted calls follow a fixed order: construct, set URL, query parameters, headers,
        // auth, body, then submit. Each add method appends its own lines in that sequence.
        state = (NativeObject) restState;
        restScript.append("  var ").append(requestVar).append(" = new RESTRequest();\r\n");

        url = (String) getRequestProperty("url");
        // With no URL, no setURL call is emitted.
        if (url != null) {
            url = getVariableValue(url, restScript);
            restScript.append("  ").append(requestVar).append(".setURL(").append(url).append(");\r\n");
        }

        Object params = getRequestProperty("parameters");
        if (params != null) {
            addRequestParameters(restScript, requestVar, params);
        }

        Object headers = getRequestProperty("headers");
        if (headers != null) {
            addRequestHeaders(restScript, requestVar, headers);
        }

        // Auth comes from the top-level authInfo key, not from the request object.
        auth = state.get("authInfo");
        if (auth != null) {
            addRequestAuthInfo(restScript, requestVar, auth);
        }

        addRequestBody(restScript, requestVar);

        // The method is inserted inside quotes as it stands. The submit result is stored under
        // responseVar, which addVariables and addAssertions then read.
        restScript.append("  var ").append(responseVar).append(" = ").append(requestVar)
                .append(".submit(\"").append(getRequestProperty("method")).append("\");\r\n");
    }

    /**
     * Add variable assignment statement to script.
     * e.g., var foo = response.getHeader("bar");
     *
     * @param restScript RESTStep script string builder.
     * @param responseVar Response variable name.
     * @param varKey defined key for this variable,
     *               depends on the varType.
     * @param varName defined name for this variable.
     * @param varType status code, header, or body.
     */
    private void addVariableAssignment(StringBuilder restScript,
                                       String responseVar, String varKey,
                                       String varName, String varType) {
        String responseBodyVar, bodyVar;
        // A null or "status" type stores the HTTP status code. The variable is assigned without
        // "var", so an existing script variable of that name is overwritten.
        if (varType == null || varType.equalsIgnoreCase("status")) {
            restScript.append("  ").append(varName).append(" = ").append(responseVar).append(".getResponseCode();\r\n");
            return;
        }
        // The header name goes into a quoted literal without escaping.
        if (varType.equalsIgnoreCase("header")) {
            // header var.
            restScript.append("  ").append(varName).append(" = ").append(responseVar).append(".getHeader(\"").append(varKey).append("\"").append(");\r\n");
        } else if (varType.equalsIgnoreCase("body")) {
            // body var.
            responseBodyVar = "$responseBodyObj_" + suffix;
            // The key is split into path segments, each segment becomes an accessor fragment, and
            // the fragments are joined in order. For example, segments "data", "items[0]" and "id"
            // give "['data']['items']['0']['id']" after the parsed body variable.
            bodyVar = Arrays.stream(varKey.split(restBodySeparator)).map(part -> {
                String namespace;
                String ret = "";
                // If the segment still holds a "prefix:name" pair once "(uri)::" parts are
                // removed, the parenthesised namespaces are dropped and the prefix form is used.
                // Otherwise each mapped "(uri)::" is replaced by its generated variable plus "::".
                if (part.replaceAll(nsPattern.pattern(), "").matches(".*" + prefixRegex.pattern() + ".*")) {
                    part = part.replaceAll(nsPattern.pattern(), "");
                } else {
                    Matcher matcher = nsPattern.matcher(part);
                    int start = 0, end = part.length();
                    while (matcher.find()) {
                        int mStart = matcher.start();
                        int mEnd = matcher.end();
                        String match = matcher.group(1);
                        namespace = namespaces.get(match);
                        if (namespace != null && !namespace.isEmpty()) {
                            ret += part.substring(start, mStart) + namespace + "::";
                            start = mEnd;
                        }
                    }
                    ret += part.substring(start, end);
                    part = ret;
                }
                ret = "";
                // Continuing the trace: with namespaces {urn:a -> __tfc_ns1}, "(urn:a)::item"
                // becomes "__tfc_ns1::item" and then ".__tfc_ns1::['item']". A prefixed segment
                // "soap:Body" becomes ".ns_soap::['Body']", which refers to a variable emitted
                // from nsPrefixes.
                if (part.contains("::")) {
                    ret += "." + part.substring(0, part.indexOf("::") + 2);
                    part = part.substring(part.indexOf("::") + 2);
                } else if (part.contains(":")) {
                    ret += ".ns_" + part.substring(0, part.indexOf(":")) + "::";
                    part = part.substring(part.indexOf(":") + 1);
                }
                // "items[2]" becomes "['items']['2']". "#text" reads the node's text through
                // toString().
                if (part.matches(".+\\[\\d+]")) {
                    ret += part.replaceAll("(.+)\\[(\\d+)]", "['$1']['$2']");
                } else if (part.equals("#text")) {
                    ret += ".toString()";
                } else {
                    ret += "['" + part + "']";
                }
                return ret;
            }).collect(Collectors.joining());

            // Attribute access is rewritten into E4X form: "['@attributes']['id']" becomes
            // "['@id'].toString()".
            bodyVar = bodyVar.replaceAll("\\['@attributes']\\['([^]]+)']", "['@$1'].toString()");
            // A namespaced attribute "['@attributes'].ns_x::['id']" becomes
            // ".@ns_x::['id'].toString()".
            bodyVar = bodyVar.replaceAll("\\['@attributes']\\.([^:]+)::\\['([^']+)']", ".@$1::['$2'].toString()");
            restScript.append("  ").append(varName).append(" = ").append(responseBodyVar).append(bodyVar).append(";\r\n");
            // E4X values report typeof 'xml' or 'xmllist'. When the response was parsed as XML,
            // such values are stored as their XML text. $isXml comes from the body prelude in
            // addVariables, which is emitted before any body statement.
            restScript.append("  var $isObj = (typeof ").append(varName).append(" == 'xml' || typeof ").append(varName).append(" == 'xmllist');\r\n");
            restScript.append("  if ($isXml && $isObj) {\r\n    ").append(varName).append(" = ").append(varName).append(".toXMLString();\r\n").append("  }\r\n");

        }
    }

    /**
     * Add variable statement to script.
     *
     * @param restScript RESTStep script string builder.
     * @param responseVar Response variable name.
     * @param variable Variable object.
     */
    private void addVariableStatement(StringBuilder restScript,
                                      String responseVar, NativeObject variable, String varType) {
        String varName, varKey, display;
        varName = (String) variable.get("varname");
        varKey = (String) variable.get("key");
        display = (String) variable.get("display");

        // add as group log.
        if (varName == null || varKey == null || varName.isEmpty() || varKey.isEmpty()) {
            return;
        }
        restScript.append("  _tfcLog(\"<table class='tfc_step_table'><tr><td>Store: </td>");
        if (varType != null) {
            // The log label is the title-cased type plus the display text, or the key with
            // separators shown as dots.
            restScript.append("<td>").append(com.peldedex.valai.core.util.Utils.titleCase(varType)).append(": ").append(display != null ? display : varKey.replace(restBodySeparator, ".")).append("</td>");
        } else {
            restScript.append("<td>HTTP Response Status</td>");
        }
        restScript.append("<td>").append(varName).append("</td>");
        // Each store is logged between a GROUP_START and a GROUP_END call, so the assignment lines
        // sit inside that group.
        restScript.append("</tr></table>\", \"GROUP_START\");\r\n");
        addVariableAssignment(restScript, responseVar, varKey, varName, varType);
        restScript.append("  _tfcLog(\"\", \"GROUP_END\");\r\n\r\n");
    }

    /**
     * Add variable assignments to script.
     *
     * @param restScript RESTStep script string builder.
     * @param responseVar Response variable name.
     */
    private void addVariables(StringBuilder restScript, String responseVar) {
        NativeObject state = (NativeObject) restState;
        restScript.append("\r\n  // variables\r\n");
        // raw response var is assigned first.
        String rawResponseVar = (String) state.get("rawResponseVar");
        // A raw-response variable name gets a "$" prefix when it lacks one, so "raw" becomes
        // "$raw". It is assigned before the typed variables.
        if (rawResponseVar != null && !rawResponseVar.trim().isEmpty()) {
            if (!rawResponseVar.startsWith("$")) {
                rawResponseVar = "$" + rawResponseVar;
            }
            restScript.append("  ").append(rawResponseVar).append(" = ").append(responseVar).append(".getBodyAsString();\r\n");
        }
        // restState must contain "variables", because it is dereferenced without a null check.
        // Status, header and body variables are emitted in that order.
        NativeObject variables = (NativeObject) state.get("variables");
        NativeArray statusVars;
        NativeArray headerVars;
        NativeArray bodyVars;
        statusVars = (NativeArray) variables.get("status");
        if (statusVars != null && !statusVars.isEmpty()) {
            for (Object variable : statusVars) {
                NativeObject nVar = (NativeObject) variable;
                addVariableStatement(restScript, responseVar, nVar, null);
            }
        }
        headerVars = (NativeArray) variables.get("header");
        if (headerVars != null && !headerVars.isEmpty()) {
            for (Object variable : headerVars) {
                NativeObject nVar = (NativeObject) variable;
                addVariableStatement(restScript, responseVar, nVar, "header");
            }
        }
        bodyVars = (NativeArray) variables.get("body");
        if (bodyVars != null && !bodyVars.isEmpty()) {
            String responseBodyVar = "$responseBodyObj_" + suffix;
            // The body prelude is emitted only when body variables exist. It reads Content-Type
            // and the body text, parses JSON when the type contains "json", and builds an XML
            // object when the type contains "xml", removing the XML declaration and line breaks
            // first.
            restScript.append("  var $isJson = false, $isXml = false;\r\n");
            restScript.append("  var responseType = ").append(responseVar).append(".getHeader(\"Content-Type\");\r\n");
            restScript.append("  var ").append(responseBodyVar).append(" = ").append(responseVar).append(".getBodyAsString();\r\n");
            restScript.append("  if (responseType.indexOf(\"json\") != -1) {\r\n    ").append(responseBodyVar).append(" = JSON.parse(").append(responseBodyVar).append(");\r\n").append("    $isJson = true;\r\n").append("  }\r\n\r\n");
            restScript.append("  if (responseType.indexOf(\"xml\") != -1) {\r\n    ").append(responseBodyVar).append(" = ").append(responseBodyVar).append(".replace(/<\\?xml.*\\?>/g, '')").append(".replace(/\\n/g, '')").append(".replace(/\\r/g, '')").append(";\r\n    ").append(responseBodyVar).append(" = new XML(").append(responseBodyVar).append(");\r\n").append("    $isXml = true;\r\n").append("  }\r\n\r\n");
            // The namespace map must be built before the body statements, because the path
            // translator reads it. The Namespace variables are declared ahead of the accessors
            // that use them.
            namespaces = substituteNamespaces(bodyVars);
            if (namespaces != null) {
                for (Map.Entry<String, String> ns : namespaces.entrySet()) {
                    restScript.append("  var ").append(ns.getValue()).append(" = new Namespace(\"").append(ns.getKey()).append("\");\r\n");
                }
                restScript.append("\r\n");
            }
            // Each configured prefix becomes an "ns_<prefix>" Namespace variable, matching the
            // ".ns_<prefix>::" accessors produced for "prefix:name" segments.
            if (nsPrefixes != null && !nsPrefixes.isEmpty()) {
                for (Map.Entry<String, String> ns : nsPrefixes.entrySet()) {
                    restScript.append("  var ns_").append(ns.getKey()).append(" = new Namespace(\"").append(ns.getValue()).append("\");\r\n");
                }
                restScript.append("\r\n");
            }
            for (Object variable : bodyVars) {
                NativeObject nVar = (NativeObject) variable;
                addVariableStatement(restScript, responseVar, nVar, "body");
            }
        }
    }

    /**
     * Builds one assertion: load the actual value into $actualValue, prepare the expected value,
     * then emit the check. Everything goes into a local builder first, so temporaries from
     * getVariableValue are placed after $actualValue and before the check that uses them.
     */
    private void addAssertionStep(StringBuilder restScript, String responseVar, String key, String value, String assertType, String type) {
        String responseBodyVar, subbedValue;
        StringBuilder assertStep = new StringBuilder();
        assertStep.append("  var $actualValue = ");
        // A null or "status" type reads the response code.
        if (type != null && !type.equalsIgnoreCase("status")) {
            if (type.equalsIgnoreCase("header")) {
                assertStep.append(responseVar).append(".getHeader(\"").append(key).append("\");\r\n");
            } else if (type.equalsIgnoreCase("body")) {
                responseBodyVar = "$responseBodyObj_" + suffix;
                // Key paths are translated the same way as body variables in
                // addVariableAssignment, so the same key reaches the same node.
                String bodyVar = Arrays.stream(key.split(restBodySeparator)).map(part -> {
                    String namespace;
                    String ret = "";
                    if (part.replaceAll(nsPattern.pattern(), "").matches(".*" + prefixRegex.pattern() + ".*")) {
                        part = part.replaceAll(nsPattern.pattern(), "");
                    } else {
                        Matcher matcher = nsPattern.matcher(part);
                        int start = 0, end = part.length();
                        while (matcher.find()) {
                            int mStart = matcher.start();
                            int mEnd = matcher.end();
                            String match = matcher.group(1);
                            namespace = namespaces.get(match);
                            if (namespace != null && !namespace.isEmpty()) {
                                ret += part.substring(start, mStart) + namespace + "::";
                                start = mEnd;
                            }
                        }
                        ret += part.substring(start, end);
                        part = ret;
                    }
                    ret = "";
                    if (part.contains("::")) {
                        ret += "." + part.substring(0, part.indexOf("::") + 2);
                        part = part.substring(part.indexOf("::") + 2);
                    } else if (part.contains(":")) {
                        ret += ".ns_" + part.substring(0, part.indexOf(":")) + "::";
                        part = part.substring(part.indexOf(":") + 1);
                    }
                    if (part.matches(".+\\[\\d+]")) {
                        ret += part.replaceAll("(.+)\\[(\\d+)]", "['$1']['$2']");
                    } else if (part.equals("#text")) {
                        ret += ".toString()";
                    } else {
                        ret += "['" + part + "']";
                    }
                    return ret;
                }).collect(Collectors.joining());

                bodyVar = bodyVar.replaceAll("\\['@attributes']\\['([^]]+)']", "['@$1'].toString()");
                bodyVar = bodyVar.replaceAll("\\['@attributes']\\.([^:]+)::\\['([^']+)']", ".@$1::['$2'].toString()");
                assertStep.append(responseBodyVar).append(bodyVar).append(";\r\n");
                assertStep.append("  var $isObj = (typeof ").append("$actualValue").append(" == 'xml' || typeof ").append("$actualValue").append(" == 'xmllist');\r\n");
                // XML results are passed through cleanNamespaces here, whereas stored variables
                // are turned into XML text.
                assertStep.append("  if ($isXml && $isObj) {\r\n" + "    $actualValue = cleanNamespaces($actualValue);\r\n" + "  }\r\n");
            }
        } else {
            assertStep.append(responseVar).append(".getResponseCode();\r\n");
        }
        // A variable expected value stays a name, and plain text becomes a quoted constant. For a
        // template, getVariableValue declares a copy, but $sanitized was just assigned the same
        // substituted string by substituteVariableTemplates, so either name holds the expected
        // text.
        subbedValue = getVariableValue(value, assertStep);
        if (ScriptUtils.checkVariableTemplate(value)) {
            subbedValue = "$sanitized";
        }
        // For equals and contains, a non-string actual value is JSON-stringified unless the
        // response is XML, so objects are compared as JSON text. An assertType other than these
        // three emits $actualValue but no check.
        if (assertType.equalsIgnoreCase("equals")) {
            assertStep.append("  if ($actualValue && !$isXml && (typeof $actualValue !== 'string')) {\r\n    ").append("$actualValue =  JSON.stringify($actualValue);\r\n").append("  }\r\n");
            assertStep.append("  _assertEqual(").append(subbedValue).append(", ").append("$actualValue").append(");\r\n");
        } else if (assertType.equalsIgnoreCase("contains")) {
            assertStep.append("  if ($actualValue && !$isXml && (typeof $actualValue !== 'string')) {\r\n    ").append("$actualValue =  JSON.stringify($actualValue);\r\n").append("  }\r\n");
            assertStep.append("  _assertTrue($actualValue.includes(").append(subbedValue).append("));\r\n");
        } else if (assertType.equalsIgnoreCase("notnull")) {
            assertStep.append("  _assertNotNull(").append("$actualValue").append(");\r\n");
        }
        restScript.append(assertStep);
    }

    /**
     * Add assertion statement to script.
     *
     * @param restScript RESTStep script string builder.
     * @param responseVar Response variable name.
     * @param assertion Assertion object.
     * @param type status (null), header, or body.
     */
    private void addAssertionStatement(StringBuilder restScript,
                                       String responseVar, NativeObject assertion, String type) {
        String assertType, key, value, display, valueInLog;
        key = (String) assertion.get("key");
        value = (String) assertion.get("value");
        assertType = (String) assertion.get("assertType");
        display = (String) assertion.get("display");
        // A key and an assertType are required. The value is also required unless the type is
        // exactly "notnull", and that comparison is case-sensitive.
        if (key == null || key.isEmpty() || assertType == null || assertType.isEmpty()) {
            return;
        }
        if (!assertType.equals("notnull") && (value == null || value.isEmpty())) {
            return;
        }
        // A notnull assertion may come without a value.
        if (value == null) value = "";
        // add as group log.
        valueInLog = Utils.escapeStringForHtml(Utils.escapeDoubleQuotesAndBackSlashes(value)).replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r");
        // A value longer than 150 characters is cut to its first 150 characters plus "...", so a
        // 200-character value is shown as 153 characters.
        if (valueInLog.length() > 150) {
            valueInLog = valueInLog.substring(0, 150) + "...";
        }
        restScript.append("  _tfcLog(\"<table class='tfc_step_table'><tr>").append("<td>Assert ").append(assertType).append("</td>").append("<td>").append(type == null ? "HTTP Response Status" : com.peldedex.valai.core.util.Utils.titleCase(type) + ": " + (display != null ? display : key.replace(restBodySeparator, "."))).append("</td>").append("<td>").append(valueInLog).append("</td>").append("</tr></table>\", \"GROUP_START\");\r\n");
        addAssertionStep(restScript, responseVar, key, value, assertType, type);
        restScript.append("  _tfcLog(\"\", \"GROUP_END\");\r\n\r\n");
    }

    /**
     * Add assertions to script.
     *
     * @param restScript RESTStep script string builder.
     * @param responseVar Response variable name.
     */
    private void addAssertions(StringBuilder restScript, String responseVar) {
        NativeObject state, assertions;
        state = (NativeObject) restState;
        // restState must contain "assertions". Status, header and body assertions are emitted in
        // that order.
        assertions = (NativeObject) state.get("assertions");
        NativeArray statusAssertions, headerAssertions, bodyAssertions;
        restScript.append("  // assertions\r\n");
        // These flags are declared before any assertion because the equals and contains checks
        // read $isXml for every type, including status and header.
        restScript.append("  var $isJson = false, $isXml = false;\r\n");
        statusAssertions = (NativeArray) assertions.get("status");
        if (statusAssertions != null && !statusAssertions.isEmpty()) {
            for (Object assertion : statusAssertions) {
                addAssertionStatement(restScript, responseVar, (NativeObject) assertion, null);
            }
        }
        headerAssertions = (NativeArray) assertions.get("header");
        if (headerAssertions != null && !headerAssertions.isEmpty()) {
            for (Object assertion : headerAssertions) {
                addAssertionStatement(restScript, responseVar, (NativeObject) assertion, "header");
            }
        }
        bodyAssertions = (NativeArray) assertions.get("body");
        if (bodyAssertions != null && !bodyAssertions.isEmpty()) {
            String responseBodyVar = "$responseBodyObj_" + suffix;
            // The body prelude matches the one in addVariables, except that the XML text is also
            // trimmed. It is emitted again because the assertions re-read the response body.
            restScript.append("  var responseType = ").append(responseVar).append(".getHeader(\"Content-Type\");\r\n");
            restScript.append("  var ").append(responseBodyVar).append(" = ").append(responseVar).append(".getBodyAsString();\r\n");
            restScript.append("  if (responseType.indexOf(\"json\") != -1) {\r\n    ").append(responseBodyVar).append(" = JSON.parse(").append(responseBodyVar).append(");\r\n").append("    $isJson = true;\r\n").append("  }\r\n");
            restScript.append("  if (responseType.indexOf(\"xml\") != -1) {\r\n    ").append(responseBodyVar).append(" = ").append(responseBodyVar).append(".replace(/<\\?xml.*\\?>/g, '')").append(".replace(/\\n/g, '')").append(".replace(/\\r/g, '')").append(".trim();\r\n    ").append(responseBodyVar).append(" = new XML(").append(responseBodyVar).append(");\r\n").append("    $isXml = true;\r\n").append("  }\r\n\r\n");
            // The namespace map is rebuilt from the assertion keys, replacing the map built for
            // the variables.
            namespaces = substituteNamespaces(bodyAssertions);
            if (namespaces != null) {
                for (Map.Entry<String, String> ns : namespaces.entrySet()) {
                    restScript.append("  var ").append(ns.getValue()).append(" = new Namespace(\"").append(ns.getKey()).append("\");\r\n");
                }
                restScript.append("\r\n");
            }
            if (nsPrefixes != null && !nsPrefixes.isEmpty()) {
                for (Map.Entry<String, String> ns : nsPrefixes.entrySet()) {
                    restScript.append("  var ns_").append(ns.getKey()).append(" = new Namespace(\"").append(ns.getValue()).append("\");\r\n");
                }
                restScript.append("\r\n");
            }
            for (Object assertion : bodyAssertions) {
                addAssertionStatement(restScript,
                        responseVar, (NativeObject) assertion, "body");
            }
        }
    }

    /**
     * Create a mapping between namespace urls and dynamic prefixes.
     * e.g., { "urn:ebay:apis:eBLBaseComponents": "__tfc_ns1" }
     *
     * @param assertions assertions or variables whose keys are scanned.
     * @return map of namespace urls to their prefixes, or null if none.
     */
    private Map<String, String> substituteNamespaces(NativeArray assertions) {
        // Distinct namespace texts are numbered in first-seen order across all keys, starting at
        // 1. For example, keys "(urn:a)::x" and "(urn:b)::y" followed by "(urn:a)::z" give urn:a
        // -> __tfc_ns1 and urn:b -> __tfc_ns2.
        String m;
        Matcher matcher;
        Map<String, String> nsMap = new HashMap<>();
        int idx = 1;
        for (Object assertion : assertions) {
            String key = (String) ((NativeObject) assertion).get("key");
            // Entries without a key add no namespaces.
            if (key == null) {
                continue;
            }
            matcher = nsPattern.matcher(key);
            while (matcher.find()) {
                m = matcher.group(1);
                if (!nsMap.containsKey(m)) {
                    nsMap.put(m, "__tfc_ns" + idx);
                    idx++;
                }
            }
        }
        // As a side effect, the configured prefix map is reloaded from restState each time this
        // runs.
        if (((NativeObject) restState).containsKey("namespaces")) {
            nsPrefixes = new HashMap<>();
            NativeObject nsPrefixesNative = (NativeObject) ((NativeObject) restState).get("namespaces");
            for (Object ns : nsPrefixesNative.keySet()) {
                String nsKey = (String) ns;
                nsPrefixes.put(nsKey, (String) nsPrefixesNative.get(nsKey));
            }
        }
        // Null instead of an empty map lets callers skip emitting namespace declarations.
        return !nsMap.isEmpty() ? nsMap : null;
    }

    /**
     * Get the REST step script that can be converted to a Rhino
     * script for execution.
     *
     * @param fnIncludeResourceFiles Map to store additional file inclusions.
     * @return The generated REST script string builder.
     */
    @Override
    public StringBuilder getStepScript(Map<String, String> fnIncludeResourceFiles) {
        // Each call takes a fresh suffix, so calling this method twice on one step gives different
        // variable names.
        suffix = getRandomId(true);
        String requestVar = "$request_" + suffix;
        String responseVar = "$response_" + suffix;
        StringBuilder restScript = new StringBuilder();
        prepareRestRequest(restScript, requestVar, responseVar);
        addVariables(restScript, responseVar);
        addAssertions(restScript, responseVar);
        return restScript;
    }

}
