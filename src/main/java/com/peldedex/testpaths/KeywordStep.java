/*
 * Represents one step of a generated test script, built either from Rhino JavaScript objects or
 * from raw script text, and renders it in three forms: a JSON record, a readable log line, and
 * executable script text. The constructors normalize the step's category and type, and convert
 * each Rhino parameter object into a KeywordStepParameter. Callers fill in display names and
 * accessor codes through setters before asking for log or script output. getStepScript writes
 * helper declarations into one buffer and the call itself into a second, then joins them so the
 * helpers come before the call. getStepForCombo picks an override step for a given combination and
 * records whether it matched by path, which isOverridden reports afterwards.
 */
package com.peldedex.testpaths;

import com.veltenia.webapp.misc.API;
import com.veltenia.webapp.misc.APIHelper;
import com.veltenia.webapp.misc.Arg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Step data stays mutable after construction: no constructor sets the display names, accessor
 * codes or entity name, and the English-log flag defaults to true until setEnglishStepEnabled
 * changes it.
 */
public class KeywordStep implements JSONSerializable {
    protected static final Logger logger = Logger.getLogger(KeywordStep.class.getName());
    /**
     * Relative directory placed in front of every file-path argument, both when paths are resolved
     * in Java and inside the concatPaths calls written into the script.
     */
    private static final String FILES_PATH_RELATIVE_TO_SCRIPT = "../../../files/dummy";
    /**
     * Matches a template such as {{$name}} or {{$group.name}}, with the optional dotted prefix in
     * group 2 and the name in group 3.
     */
    protected final Pattern templateRegex = Pattern.compile("(\\{\\{\\$([a-zA-Z_][a-zA-Z0-9_]*[.]){0,1}?([a-zA-Z0-9_]+)}})");

    private String parameterId;
    private String screenId;
    private String attributeId;
    private String accessorId;
    private String action;
    /**
     * Boxed so it can be null; isCommented reads null as false, and toJSON writes the value as it
     * is.
     */
    private Boolean commented;
    private String attributeName;
    private String accessorCode;
    private String entityName;
    private String messageAccessorCode;
    /**
     * Null for steps built by the parameter constructors that do not set it; isRawScript() reads
     * null as false.
     */
    private Boolean isRawScript;
    private String rawScript;
    private String accessorName;
    private String screenName;
    private String stepCategory;
    private String stepType;
    private String assertType;
    /**
     * Second operand of Assert and Store steps: the expected value for an assertion, or the target
     * variable for a store.
     */
    private KeywordStepParameter secondaryParam;
    private Boolean valueCheck;
    private Boolean visibleCheck;
    private Boolean blurDisableCheck;
    private Boolean encryptPasswordCheck;
    /**
     * Stays null when the constructor gets no parameter array, and several methods branch on that
     * null rather than on an empty list.
     */
    private List<KeywordStepParameter> stepParameters;
    /**
     * Opaque state of a REST step, written to JSON under the key "state".
     */
    protected Object restState;

    /**
     * Written to JSON only for custom-function steps.
     */
    private String scriptPath;

    final String regex = "[\\\"\\\"]";

    /**
     * Static, so it is shared by all steps; it maps a raw string argument to its
     * template-substituted form and is filled lazily by getFormattedArgument.
     */
    private static Map<String, String> argumentCache = new HashMap<>();

    /**
     * Alternative steps keyed by combination; getStepForCombo searches this list.
     */
    private List<KeywordStepSpecificOverride> keywordStepSpecificOverrides = null;

    private Map<String, Object> extraParameters = null;

    private boolean isValidation = false;
    /**
     * True selects getLogStepNew and false selects getLogStepOld; the flag also decides whether
     * getParametersLog wraps values in quotes.
     */
    private boolean isEnglishStepEnabled = true;
    /**
     * Reset and set on each call to getStepForCombo, and read by isOverridden.
     */
    private boolean isMatchingPathCombo = false;


    /**
     * Shortest form: every optional argument is passed as null, so the step ends up with stepType
     * "Action" and stepCategory "inbuilt".
     */
    public KeywordStep(String parameterId, String screenId, String attributeId, String accessorId, String action, Boolean commented, Object stepParameters) {
        this(parameterId, screenId, attributeId, accessorId, action, commented, stepParameters, null, null, null, null, null, null,null, null, null);
    }

    /**
     * REST-oriented form: it keeps restState only when one is given, and sets the raw-script
     * fields explicitly to false and null after the delegated constructor runs.
     */
    public KeywordStep(String parameterId, String screenId, String attributeId, String accessorId, String action, Boolean commented, Object stepParameters, String stepType, String assertType, Object secondaryParam, Object restState, List<KeywordStepSpecificOverride> keywordStepSpecificOverrides) {
        this(parameterId, screenId, attributeId, accessorId, action, commented, stepParameters, stepType, assertType, secondaryParam, null, null, null, keywordStepSpecificOverrides, null, null);
        if(restState != null) {
            this.restState = restState;
        }
        this.isRawScript=false;
        this.rawScript=null;
    }

    /**
     * Same as the full constructor, with scriptPath left null.
     */
    public KeywordStep(String parameterId, String screenId, String attributeId, String accessorId, String action, Boolean commented, Object stepParameters, String stepType, String assertType, Object secondaryParam, Boolean visibleCheck,Boolean blurDisableCheck,String stepCategory, List<KeywordStepSpecificOverride> keywordStepSpecificOverrides, Boolean valueCheck, Boolean encryptPasswordCheck) {
        this(parameterId, screenId, attributeId, accessorId, action, commented, stepParameters, stepType, assertType, secondaryParam ,visibleCheck, null, blurDisableCheck, stepCategory, keywordStepSpecificOverrides, valueCheck, encryptPasswordCheck);
    }

    /**
     * The category is computed before the type because populateStepCategory reads the raw type
     * ("Call" or "customfn"), which populateStepType then rewrites. For example, stepType "Call"
     * with a blank category gives category "keyword" and type "Action".
     */
    public KeywordStep(String parameterId, String screenId, String attributeId, String accessorId, String action, Boolean commented, Object stepParameters, String stepType, String assertType, Object secondaryParam, Boolean visibleCheck, String scriptPath, Boolean blurDisableCheck, String stepCategory, List<KeywordStepSpecificOverride> keywordStepSpecificOverrides, Boolean valueCheck, Boolean encryptPasswordCheck) {
        this.parameterId = parameterId;
        this.screenId = screenId;
        this.attributeId = attributeId;
        this.accessorId = accessorId;
        this.action = action;
        this.commented = commented;
        this.stepCategory = populateStepCategory(stepCategory, stepType);
        this.stepType = populateStepType(stepType);
        this.scriptPath = scriptPath;
        this.assertType = assertType;
        this.valueCheck = valueCheck;
        this.visibleCheck = visibleCheck;
        this.blurDisableCheck = blurDisableCheck;
        this.encryptPasswordCheck = encryptPasswordCheck;

        // The parameters must be a Rhino NativeArray whose elements are NativeObjects; any other
        // type fails the casts with ClassCastException.
        if (stepParameters != null) {
            NativeArray stepParamsAr = (NativeArray) stepParameters;
            this.stepParameters = new ArrayList<>();
            // The ids of a NativeArray are its Integer indices, and the list is built in the order
            // getIds returns them.
            for (Object id : stepParamsAr.getIds()) {
                int index = (Integer) id;
                NativeObject stepObj = (NativeObject) stepParamsAr.get(index, null);
                this.stepParameters.add(getStepParameter(stepObj));
            }
        }

        // Converted with the same rules as the main parameters, so it may hold either a custom
        // value or a reference.
        if (secondaryParam != null) {
            NativeObject stepObj = (NativeObject) secondaryParam;
            this.secondaryParam = getStepParameter(stepObj);
        }

        this.keywordStepSpecificOverrides = keywordStepSpecificOverrides;
    }

    /**
     * Raw-script form: only the script text, the comment flag and the overrides are set. stepType,
     * stepCategory and stepParameters stay null, so getStepScript takes its raw-script branch and
     * writes the text unchanged.
     */
    public KeywordStep(boolean isRawScript, String rawScript, Boolean commented, List<KeywordStepSpecificOverride> keywordStepSpecificOverrides) {
        this.isRawScript = isRawScript;
        this.rawScript = rawScript;
        this.commented = commented;
        this.keywordStepSpecificOverrides = keywordStepSpecificOverrides;
    }

    @Override
    public String toJSON() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("commented", commented);
        // A REST step that also holds raw script takes the full branch, and its raw-script fields
        // are written again further down, next to "state".
        if (this.isRawScript() && !"REST".equals(this.stepType)) {
            map.put("isRawScript", isRawScript);
            map.put("rawScript", rawScript);
        } else {
            map.put("parameterId", parameterId);
            map.put("screenId", screenId);
            map.put("attributeId", attributeId);
            map.put("accessorId", accessorId);
            map.put("action", action);
            map.put("stepParameters", stepParameters);
            map.put("stepCategory", stepCategory);
            map.put("stepType", stepType);
            if (this.isCustomFunctionStep())
                map.put("scriptPath", scriptPath);
            // An Assert step writes both assertType and secondaryParam; a Store step needs only
            // the target in secondaryParam.
            if ("Assert".equals(this.stepType)) {
                map.put("assertType", assertType);
                map.put("secondaryParam", secondaryParam);
            } else if ("Store".equals(this.stepType)) {
                map.put("secondaryParam", secondaryParam);
            }
            if (stepType.equals("REST")) {
                map.put("isRawScript", isRawScript);
                map.put("rawScript", rawScript);
                map.put("state", this.restState);
            }
            // The optional check flags are written only when they were set, so an unset flag
            // leaves no key rather than a null.
            if (valueCheck != null) {
                map.put("valueCheck", valueCheck);
            }
            if (visibleCheck != null) {
                map.put("visibleCheck", visibleCheck);
            }
            if(blurDisableCheck!=null) {
                map.put("blurDisableCheck",blurDisableCheck);
            }
            if(encryptPasswordCheck!=null) {
                map.put("encryptPasswordCheck",encryptPasswordCheck);
            }
        }
        // Overrides go under the key "specific".
        if (keywordStepSpecificOverrides != null) {
            map.put("specific", keywordStepSpecificOverrides);
        }

        return Utils.toJSON(map);
    }

    /**
     * "string" and "code" modes keep only customValue. Every other mode becomes a reference built
     * from parameterId, screenId, attributeId and accessorId; this includes "default", which
     * getParamMode returns for a blank mode on a non-custom parameter. For example,
     * {isCustomParameter: true} with no paramMode gives mode "code" and a custom value.
     */
    private KeywordStepParameter getStepParameter(NativeObject stepObj) {
        // A missing isCustomParameter key counts as false, but a key that is present must hold a
        // Boolean or the cast fails.
        boolean isCustomParameter = stepObj.containsKey("isCustomParameter") ? (Boolean) stepObj.get("isCustomParameter") : false;
        String paramMode = getParamMode(isCustomParameter, (String) stepObj.get("paramMode"));
        KeywordStepParameter step;
        if ("string".equals(paramMode) || "code".equals(paramMode)) {
            step = new KeywordStepParameter(paramMode, (String) stepObj.get("customValue"));
        } else {
            step = new KeywordStepParameter((String) stepObj.get("parameterId"), (String) stepObj.get("screenId"), (String) stepObj.get("attributeId"), (String) stepObj.get("accessorId"));
        }
        return step;
    }

    public boolean isKeywordStep() {
        return "keyword".equals(this.stepCategory);
    }

    public boolean isCustomFunctionStep() {
        return "customfn".equals(this.stepCategory);
    }

    /**
     * Covers both include forms of the action.
     */
    public boolean isIncludeStep () {
       return "_include".equals(this.action) || "_includeOnce".equals(this.action);
    }

    /**
     * A non-blank explicit category wins. Otherwise "Call" gives "keyword", "customfn" gives
     * "customfn", and anything else, including null, gives "inbuilt".
     */
    private String populateStepCategory(String category, String stType) {
        if(!Utils.isBlankOrNull(category)) return category;
        else if("Call".equals(stType)) return "keyword";
        else if ("customfn".equals(stType)) return "customfn";
        else return "inbuilt";
    }

    /**
     * Blank, "Call" and "customfn" all become "Action", since the category now carries that
     * distinction; any other type is kept.
     */
    private String populateStepType( String type ) {
        if(Utils.isBlankOrNull(type) || "Call".equals(type) || "customfn".equals(type)) return "Action";
        return type;
    }

    /**
     * A blank paramMode gives "code" for a custom parameter and "default" otherwise; a non-blank
     * mode is returned unchanged.
     */
    private String getParamMode(boolean isCustomParameter, String paramMode) {
        String pMode = "default";
        if (Utils.isBlankOrNull(paramMode)) {
            if (isCustomParameter)
                pMode = "code";
        } else {
            pMode = paramMode;
        }
        return pMode;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getScreenId() {
        return screenId;
    }

    public String getAttributeId() {
        return attributeId;
    }

    public String getAccessorId() {
        return accessorId;
    }

    public String getAction() {
        return action;
    }

    public String getStepCategory() { return stepCategory; }

    public String getStepType() { return stepType; }

    public String getScriptPath() { return scriptPath; }

    public String getAssertType() { return assertType; }


    public void setAction(String action) {
        this.action = action;
    }

    public List<KeywordStepParameter> getStepParameters() {
        return stepParameters;
    }

    /**
     * These names and codes are filled in by the caller after construction; the log and script
     * builders read them.
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAccessorCode(String accessorCode) {
        this.accessorCode = accessorCode;
    }

    public String getAccessorCode() {
        return accessorCode;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * The getters for the boxed flags use Boolean.TRUE.equals, so a null flag reads as false.
     */
    public boolean isCommented() {
        return Boolean.TRUE.equals(this.commented);
    }

    public boolean isValueCheck() {
        return Boolean.TRUE.equals(this.valueCheck);
    }

    public boolean isVisibleCheck() {
        return Boolean.TRUE.equals(this.visibleCheck);
    }

    public boolean isBlurDisableCheck() {
        return Boolean.TRUE.equals(this.blurDisableCheck);
    }

    public boolean isEncryptPasswordCheck() {
        return  Boolean.TRUE.equals(this.encryptPasswordCheck);
    }

    public void setMessageAccessorCode(String messageAccessorCode) {
        this.messageAccessorCode = messageAccessorCode;
    }

    public String getMessageAccessorCode() {
        return messageAccessorCode;
    }

    public boolean isRawScript() {
        return Boolean.TRUE.equals(this.isRawScript);
    }

    public String getRawScript() {
        return this.rawScript;
    }

    public String getAccessorName() {
        return accessorName;
    }

    public void setAccessorName(String accessorName) {
        this.accessorName = accessorName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public KeywordStepParameter getSecondaryParam() {
        return secondaryParam;
    }

    /**
     * A "return" action changes how getStepScript writes the call: it emits "return " followed by
     * the value, with no parentheses.
     */
    public boolean isReturn() {
        return "return".equals(this.action);
    }

    /**
     * Dispatches on isEnglishStepEnabled; both variants need the entity and screen maps for
     * reference names.
     */
    public String getLogStep(Map<String, EntityType> entities, Map<String, Screen> screens) {
        if(isEnglishStepEnabled) {
            return getLogStepNew(entities, screens);
        } else {
            return getLogStepOld(entities, screens);
        }

    }

    /**
     * Builds a one-line, script-like summary. The order of the branches matters: REST is checked
     * before keyword and custom-function steps, and raw script only after them, so a REST step
     * that holds raw script still logs as _restCall.
     */
    public String getLogStepNew(Map<String, EntityType> entities, Map<String, Screen> screens) {
        if(isRestStep()) {
            String httpMethod = null;
            String url = null;

            // Only the first two parameters are used, as the HTTP method and the URL; any further
            // ones are ignored, and a missing one appears as null. This branch needs a non-null
            // parameter list.
            for(int i = 0; i < stepParameters.size(); i++) {
                KeywordStepParameter param = stepParameters.get(i);
                String stepParam = getStepParameterLog(entities, screens, param);
                stepParam = Utils.escapeDoubleQuotesAndBackSlashes(stepParam);
                if(stepParam != null) {
                    if(i == 0) {
                        httpMethod = stepParam;
                    } else if(i == 1) {
                        url = stepParam;
                    }
                }
            }

            // For example, parameters "GET" and "/items" give _restCall("GET", "/items");.
            return "_restCall(\"" + httpMethod +  "\", \"" + url + "\");";
        } else if(isKeywordStep()) {
            // keyword step
            String action = Utils.escapeDoubleQuotesAndBackSlashes(getAction());
            // The store target is escaped but not quoted, giving for example
            // _store(_callKeyword("Login"), $user.name);.
            if(isStoreStep()) {
                String secParam = getStepParameterLog(entities, screens, getSecondaryParam());
                secParam = Utils.escapeDoubleQuotesAndBackSlashes(secParam);
                return "_store(_callKeyword(\"" + action + "\"), " + secParam + ");";
            } else {
                return "_callKeyword(\"" + action + "\");";
            }
        } else if(isCustomFunctionStep()) {
            String action = Utils.escapeDoubleQuotesAndBackSlashes(getAction());
            if(isStoreStep()) {
                String secParam = getStepParameterLog(entities, screens, getSecondaryParam());
                secParam = Utils.escapeDoubleQuotesAndBackSlashes(secParam);
                return "_store(_customFunction(\"" + action + "\"), " + secParam + ");";
            } else {
                return "_customFunction(\"" + action + "\");";
            }
        } else if(isRawScript()) {
            return "_rawScript();";
        } else {
            // Inbuilt steps. primarySb holds the action and its arguments without the closing
            // parenthesis, which is added later by the assert or store wrapper or by the final
            // ");".
            StringBuilder sb = new StringBuilder();
            StringBuilder primarySb = new StringBuilder();
            List<String> params = getParametersLog(entities, screens);
            boolean isPasswordStep = "_setPassword".equals(action);

            primarySb.append(this.action).append("(");
            for(int i = 0; i < params.size(); i++) {
                String param = params.get(i);
                if(i > 0) {
                    primarySb.append(", ");
                }
                // The second argument of _setPassword is masked unless it starts with "$". With
                // English steps on, getParametersLog quotes every non-code value, so only
                // code-mode values such as $user.pwd stay visible.
                if(isPasswordStep && i == 1) {
                    if (param.indexOf("$") != 0) {
                        param = "\"*****\"";
                    }
                }
                primarySb.append(param);
            }

            // Non-code secondary values are escaped and quoted, and an empty one becomes null. If
            // there is no secondary parameter, secParam stays "".
            if(isAssertStep() || isStoreStep()) {
                String secParam = "";
                if(this.secondaryParam != null) {
                    secParam = getStepParameterLog(entities, screens, this.secondaryParam);
                    if (!this.secondaryParam.isCodeParamMode()) {
                        secParam = Utils.escapeDoubleQuotesAndBackSlashes(secParam);
                        secParam = "\"" + secParam + "\"";
                    }

                    if(secParam.isEmpty()) {
                        secParam = "null";
                    }
                }

                if(isAssertStep()) {
                    String assertAction = null;
                    if(this.isEqualsAssert()) {
                        assertAction = "_assertEqual";
                    } else if(this.isContainsAssert()) {
                        assertAction = "_assertContainsText";
                    } else if(this.isTrueAssertType()) {
                        assertAction = "_assertTrue";
                    } else if(this.isFalseAssertType()) {
                        assertAction = "_assertFalse";
                    }

                    // Is_True and Is_False wrap only the actual call. Equals and Contains put the
                    // expected value first. Any other assert type leaves sb empty, so the plain
                    // call is logged instead.
                    if (isTrueAssertType() || isFalseAssertType()) {
                        sb.append(assertAction).append("(").append(primarySb).append(")");
                    }  else if (!Utils.isBlankOrNull(assertAction)) {
                        sb.append(assertAction).append("(").append(secParam).append(", ").append(primarySb).append(")");
                    }
                } else if(isStoreStep()) {
                    // For example, primarySb "_getText(\"Name\"" with secParam "\"v\"" becomes
                    // _store(_getText("Name"), "v"); once the closing ");" is added.
                    sb.append("_store(").append(primarySb).append("), ").append(secParam);
                }
            }

            // Fallback for plain calls and unmatched assert types: the final ");" closes primarySb
            // itself, giving for example _click("OK (@Home)");.
            if (Utils.isBlankOrNull(sb.toString())) {
                sb.append(primarySb);
            }

            sb.append(");");
            return sb.toString();
        }
    }

    /**
     * Builds an HTML table row with one cell for the action and one for each parameter.
     */
    public String getLogStepOld(Map<String, EntityType> entities, Map<String, Screen> screens) {

        StringBuilder sb = new StringBuilder();

        sb.append("<table class=\"tfc_step_table\"><tr>");
        if ("REST".equals(this.stepType)) {
            sb.append("<td>REST API Call</td>");
            for (KeywordStepParameter param : stepParameters) {
                String stepParam = getStepParameterLog(entities, screens, param);
                if(stepParam != null)
                    sb.append("<td>" + stepParam + "</td>");
            }
        } else if (!isRawScript()) {
            List<String> params = getParametersLog(entities, screens);
            boolean isPasswordStep = "_setPassword".equals(this.action);
            String actionName = this.action;
            // Underscores in the assert type become spaces, so "Is_True" on _isVisible reads
            // "Assert Is True: _isVisible". Assert steps here need a non-null assertType.
            if ("Assert".equals(this.stepType))
                actionName = "Assert " + this.assertType.replace("_", " ") + ": " + actionName;
            else if ("Store".equals(this.stepType))
                actionName = "Store: " + actionName;

            sb.append("<td>" + actionName + "</td>");
            int i = 0;
            for (String param : params) {
                // Because of short-circuit evaluation, i advances only on password steps, and
                // there it picks out the second parameter for masking.
                if (isPasswordStep && i++ == 1) {
                    if (param.indexOf("$") != 0) {
                        param = "\"*****\"";
                    }
                }
                sb.append("<td>" + param + "</td>");
            }
            // Only Equals and Contains asserts and Store steps have a secondary cell.
            if (("Assert".equals(this.stepType) &&
                    ("Equals".equals(this.assertType) || "Contains".equals(this.assertType))) ||
                    "Store".equals(this.stepType)) {
                String secParam = getStepParameterLog(entities, screens, this.secondaryParam);
                if(secParam != null)
                    sb.append("<td>" + secParam + "</td>");
            }

        } else {
            sb.append("<td>Raw Script</td>");
        }
        sb.append("</tr></table>");
        return sb.toString();
    }

    /**
     * Empty parameters after the last non-empty one are dropped, while those before it are kept as
     * "" or null so the positions stay right. For example, with [A, empty, B, empty] and B at
     * index 2 as the last non-empty one, the output is [A, "" or null, B].
     */
    private List<String> getParametersLog(Map<String, EntityType> entities, Map<String, Screen> screens) {
        List<String> params = new ArrayList<>();
        if (stepParameters != null) {
            int lastNonEmptyParamIdx = getLastNonEmptyParamIndex();
            int i = 0;
            for (KeywordStepParameter keywordStepParameter : stepParameters) {
                String param = getStepParameterLog(entities, screens, keywordStepParameter);
                if(param != null && !param.trim().isEmpty()) {
                    if(keywordStepParameter.isCodeParamMode() || !isEnglishStepEnabled) {
                        params.add(param);
                    }
                    else {
                        params.add("\"" + Utils.escapeDoubleQuotesAndBackSlashes(param) + "\"");
                    }
                } else if (i <= lastNonEmptyParamIdx) {
                    if (keywordStepParameter.isStringParamMode()) {
                        params.add("\"\"");
                    } else {
                        params.add("null");
                    }
                }

                i++;
            }

        } else {
            String param = null;
            if (parameterId != null) { //Entity
                param = accessorName + " ($" + entityName + ")";
            } else if (screenId != null) { //Screen
                param = getScreenAccessor(screens.get(screenId), accessorId);
            }
            if(!Utils.isBlankOrNull(param)) {
                if(isEnglishStepEnabled) {
                    params.add("\"" + Utils.escapeDoubleQuotesAndBackSlashes(param) + "\"");
                } else {
                    params.add(param);
                }
            }
        }
        return params;
    }

    /**
     * Checked in this order: an entity accessor gives "Name ($Entity)", a whole entity gives
     * "$Entity", an entity attribute gives "$Entity.attr", a screen reference goes through
     * getScreenAccessor, and text mode gives the custom value; anything else gives null. For
     * example, entity User with attribute email and no accessor gives "$User.email".
     */
    private String getStepParameterLog(Map<String, EntityType> entities, Map<String, Screen> screens, KeywordStepParameter keywordStepParameter) {
        String param = null;
        if (keywordStepParameter != null) {
            if (keywordStepParameter.getParameterId() != null && keywordStepParameter.getAccessorId() != null) {
                param = keywordStepParameter.getAccessorName() + " ($" + keywordStepParameter.getEntityName() + ")";
            } else if (keywordStepParameter.getParameterId() != null && keywordStepParameter.getAccessorId() == null && keywordStepParameter.getAttributeId() == null) {
                param = "$" + keywordStepParameter.getEntityName();
            } else if (keywordStepParameter.getParameterId() != null && keywordStepParameter.getAccessorId() == null) {
                param = "$" + keywordStepParameter.getEntityName() + "." + keywordStepParameter.getAttributeName();
            } else if (keywordStepParameter.getScreenId() != null) {
                param = getScreenAccessor(screens.get(keywordStepParameter.getScreenId()), keywordStepParameter.getAccessorId());
            } else if (keywordStepParameter.isTextParamMode()) {
                param = keywordStepParameter.getCustomValue();
            }
        }
        return param;
    }

    private String getScreenAccessor(Screen screen, String accessorId) {
        if (screen != null) {
            return screen.getAccessorName(accessorId) + " (@" + screen.getName() + ")";
        }
        return "";
    }

    /**
     * Returns the index of the last parameter that isParamEmpty reports as non-empty, or -1 when
     * every parameter is empty; the parameter list must not be null.
     */
    private int getLastNonEmptyParamIndex() {
        int idx = -1;

        for (int i = 0; i < stepParameters.size(); i++) {
            if (!stepParameters.get(i).isParamEmpty()) {
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Uses a throwaway map, so the resource paths this step records are not kept.
     */
    public StringBuilder getStepScript() {
        return getStepScript(new ConcurrentHashMap<>());
    }

    /**
     * Raw script is written unchanged. With a parameter list, the step becomes either a custom
     * assertion or a general call, with helper declarations written to sb before the call built in
     * sbStep. Without one, it becomes a direct call on accessorCode, with the entity attribute
     * added when there is an entity. Every file path that gets resolved is added as a key to
     * fnIncludeResourceFiles.
     */
    public StringBuilder getStepScript(Map<String, String> fnIncludeResourceFiles) {

        StringBuilder sb = new StringBuilder();
        if (this.isRawScript()) {
            sb.append(this.rawScript);
            sb.append("\n");
        } else if (getStepParameters() != null) {
            if (isCustomAssertTextAction(this.action)) {
                makeCustomAssertionFunction(sb);
            } else {
                StringBuilder sbStep = new StringBuilder();
                boolean isPasswordStep = "_setPassword".equals(this.action);
                boolean isAssertSnapShotStep = "_getSnapShot".equals(this.action);
                boolean isAssertSimilarStep= "Similar".equals(this.assertType);
                boolean isValueCheckHandled = false;
                // API metadata is looked up by action name; when there is none, no argument is
                // treated as a file path.
                API api = APIHelper.getApi(this.action);
                // Opens an if block on the first parameter's accessor; the else branch near the
                // end closes it. This needs at least one parameter.
                if(this.isVisibleCheck()) {
                    String accCode = getAccessorParamText(getStepParameters().get(0));
                    sb.append("  if(_isVisible(" + accCode + ")) {\n");
                }
                // Automatic blur is turned off before the call and turned back on after it.
                if(isBlurDisableCheck()) {
                    sb.append("  _setAutomaticBlur(false);\n");
                }
                if ("Assert".equals(this.stepType)) {
                    // A _getSnapShot action uses _assertSnapShot, the "Similar" type uses
                    // _genAiAssertSimilar, and everything else uses _assertEqual, including
                    // Is_True and Is_False with a literal boolean.
                    sbStep.append(isAssertSnapShotStep ? "  _assertSnapShot(" : (isAssertSimilarStep ?"  _genAiAssertSimilar(" : "  _assertEqual("));
                    String expectedVal;
                    if ("Equals".equals(this.assertType)) {
                        // A checkbox compared with an entity attribute: a non-boolean value is
                        // turned into a boolean by comparing it with the string 'true', so "true"
                        // becomes true and "yes" becomes false.
                        if ("_isChecked".equals(this.action) && this.secondaryParam.getEntityName() != null) {
                            String attrText = getEntityAttributeText(this.secondaryParam);
                            sb.append("\tvar $bool_param_assert = ").append(attrText).append(";\n");
                            sb.append("\tif (typeof $bool_param_assert !== 'boolean') $bool_param_assert = ('true' == ").append(attrText).append(");\n");
                            expectedVal = "$bool_param_assert";
                        } else {
                            expectedVal = getValueParamText(this.secondaryParam);
                            if (this.secondaryParam.isTextParamMode()) {
                                // A templated string is first stored in $cmp, and the assertion
                                // compares against that variable.
                                if (this.secondaryParam.isStringParamMode() && ScriptUtils.checkVariableTemplate(secondaryParam.getCustomValue())) {
                                    sb.append("  var $cmp = ").append(getFormattedArgument(secondaryParam.getCustomValue(), secondaryParam.getParamMode())).append(";\n");
                                    expectedVal = "$cmp";
                                } else {
                                    expectedVal = getFormattedArgument(secondaryParam.getCustomValue(), secondaryParam.getParamMode());
                                }
                            } else if (this.secondaryParam.getAccessorId() != null) {
                                if (this.secondaryParam.getEntityName() != null) {
                                    expectedVal = "$" + this.secondaryParam.getEntityName() + ".accessors." + this.secondaryParam.getAttributeId() +
                                            "[" + this.secondaryParam.getAccessorIndex() + "].accessor()";
                                } else {
                                    expectedVal = "$_fcScreens." + this.secondaryParam.getScreenId() + "." + this.secondaryParam.getAccessorId() + ".accessor()";
                                }
                            } else if (this.secondaryParam.getAttributeId() != null) {
                                expectedVal = "$" + this.secondaryParam.getEntityName() + "." + this.secondaryParam.getAttributeName();
                            }
                            // When the API returns a file path, the expected value is rewritten
                            // relative to the files directory and declared as a resource. A
                            // non-string value goes through $filePathVar_0 first.
                            if(api != null && api.isReturnFilePath()) {
                                if(expectedVal != null) {
                                    expectedVal = getFilesRelativePath(expectedVal, secondaryParam.isStringParamMode(), fnIncludeResourceFiles);
                                    if(!secondaryParam.isStringParamMode()) {
                                        sb.append("  var $filePathVar_0 = " + expectedVal + ";\n");
                                        expectedVal = "$filePathVar_0";
                                    }
                                    sb.append("  _resource(" + expectedVal + ");\n");
                                }
                            }
                        }
                    } else if ("Contains".equals(this.assertType)) {
                        // The expected value becomes the text of a regex. A non-code value is
                        // escaped and trimmed, an empty value becomes ^$ so that only empty text
                        // matches, and the result is wrapped in slashes, for example "/^$/".
                        expectedVal = getValueParamText(this.secondaryParam);
                        if (expectedVal != null) {
                            sb.append("  var $unescapeVar_0 = ").append(expectedVal).append(";\n");
                            if (!this.secondaryParam.isCodeParamMode()) {
                                sb.append("  $unescapeVar_0 = (escapeRegexString($unescapeVar_0)).trim();\n");
                            }
                            sb.append("  if ($unescapeVar_0 == \"\") $unescapeVar_0 = \"^$\";\n");
                            sb.append("  var $unescapeVar_1 = \"/\" + $unescapeVar_0 + \"/\";\n");
                            expectedVal = "$unescapeVar_1";
                        }
                    } else if (isAssertSimilarStep) {
                        // Escaped like Contains, but without the slashes and without the
                        // empty-value fallback.
                        expectedVal = getValueParamText(this.secondaryParam);
                        if (expectedVal != null) {
                            sb.append("  var $similarVar_0 = ").append(expectedVal).append(";\n");
                            if (!this.secondaryParam.isCodeParamMode()) {
                                sb.append("  $similarVar_0 = escapeRegexString($similarVar_0).trim();\n");
                            }
                            expectedVal = "$similarVar_0";
                        }
                    }  else {
                        // Any other assert type is treated as a boolean check: "Is_True" gives
                        // true, and everything else gives false.
                        expectedVal = "Is_True".equals(this.assertType) ? "true" : "false";
                    }
                    sbStep.append(expectedVal == null ? "null" : expectedVal);
                    // A snapshot assert with no parameters gets no comma, so no argument follows
                    // an empty separator.
                    if(!isAssertSnapShotStep || getStepParameters().size() > 0)
                        sbStep.append(", ");
                } else if ("Store".equals(this.stepType)) {
                    // The keyword pre-call lines go in before the assignment, so the line they
                    // leave open ends with the assignment.
                    if(isKeywordStep()) {
                        sbStep.append(getBeforeCallKeywordStepScript());
                    }

                    // A target without a leading "$" gets one: "total" and "$total" both give
                    // "$total = ". An entity attribute target gives "$Entity.attr = ".
                    if (this.secondaryParam.isTextParamMode() && !Utils.isBlankOrNull(this.secondaryParam.getCustomValue())) {
                        sbStep.append((this.secondaryParam.getCustomValue().startsWith("$") ? "  " : "  $") + this.secondaryParam.getCustomValue() + " = ");
                    } else if (this.secondaryParam.getAccessorId() == null &&
                            this.secondaryParam.getEntityName() != null) {
                        sbStep.append("  $" + this.secondaryParam.getEntityName() + "." +
                                this.secondaryParam.getAttributeName() + " = ");
                    }
                }

                // Keyword steps call the function name that ScriptUtils.makeFunctionName builds
                // from the action. A snapshot assert skips the action name, because
                // _assertSnapShot( is already written, unless the step is a custom function.
                if(isKeywordStep()) {
                    if(!"Store".equals(this.stepType)) {
                        sbStep.append(getBeforeCallKeywordStepScript()).append("  ");
                    }

                    sbStep.append(ScriptUtils.makeFunctionName(this.action));
                } else if(!isAssertSnapShotStep || isCustomFunctionStep()) {
                    sbStep.append("  " + this.action);
                }

                // Return and snapshot steps get a space instead of an opening parenthesis.
                if (!isReturn() && !isAssertSnapShotStep) {
                    sbStep.append("(");
                } else {
                    sbStep.append(" ");
                }

                // k counts the arguments written, for comma placement; i is the position in the
                // list, and varIndex = i + 1 names the helper variables for each argument.
                int k = 0;
                int i = 0;
                // Argument metadata exists only for inbuilt actions with a known API; keyword,
                // custom-function and unknown actions get an empty list, so none of their
                // arguments is handled as a file path.
                List<Arg> apiArguments = isKeywordStep() || isCustomFunctionStep() || api == null ? new ArrayList<>() : api.getParameters();
                int lastNonEmptyParamIdx = getLastNonEmptyParamIndex();
                for (KeywordStepParameter stepParameter : getStepParameters()) {
                    StringBuilder sbParam = new StringBuilder();
                    boolean isParameterTemplated = false;
                    String templateVariable = "";
                    String valueParam = null;
                    String commaStr = "";
                    int varIndex = i + 1;
                    if (stepParameter.isTextParamMode()) {
                        if(isReturn()) {
                            sbParam.append(getFormattedArgument(stepParameter.getCustomValue(), stepParameter.getParamMode()));
                        } else if(stepParameter.isStringParamMode() && ScriptUtils.checkVariableTemplate(stepParameter.getCustomValue())) {
                            sb.append("  var $arg").append(i).append(" = ").append(getFormattedArgument(stepParameter.getCustomValue(), stepParameter.getParamMode())).append(";\n");
                            sbParam.append("$arg").append(i);
                            isParameterTemplated = true;
                            templateVariable = "$arg" + i;
                            valueParam = "$arg" + i;
                        } else {
                            String formattedArg = getFormattedArgument(stepParameter.getCustomValue(), stepParameter.getParamMode());
                            if(formattedArg != null)
                                sbParam.append(formattedArg);
                            valueParam = formattedArg;
                        }
                    } else if (stepParameter.getAccessorId() != null) {
                        if (stepParameter.getEntityName() != null) {
                            sbParam.append("$").append(stepParameter.getEntityName()).append(".accessors.").append(stepParameter.getAttributeId()).append("[").append(stepParameter.getAccessorIndex()).append("].accessor()");
                        } else {
                            sbParam.append("$_fcScreens.").append(stepParameter.getScreenId()).append(".").append(stepParameter.getAccessorId()).append(".accessor()");
                        }
                    } else if (stepParameter.getAccessorId() == null && stepParameter.getAttributeId() == null) {
                        if (stepParameter.getEntityName() != null) {
                            sbParam.append("$" + stepParameter.getEntityName());
                        }
                    } else if (stepParameter.getEntityName() != null) {
                        if (varIndex == 2 && "_setSelected".equals(this.action)) {
                            sb.append("  var $option = convertToArray($" + stepParameter.getEntityName() + "." + stepParameter.getAttributeName() + ");\n");
                            sbParam.append("$option");
                            valueParam = "$option";
                        } else if (varIndex == 2 && "_check".equals(this.action)) {
                            String attrText = getEntityAttributeText(stepParameter);
                            sb.append("\tvar $bool_param = ").append(attrText).append(";\n");
                            sb.append("\tif (typeof $bool_param !== 'boolean') $bool_param = ('true' == ").append(attrText).append(");\n");
                            sbParam.append("$bool_param");
                            valueParam = attrText;
                        } else {
                            sb.append("  var $unescapeVar_" + varIndex + " = $" + stepParameter.getEntityName() + "." + stepParameter.getAttributeName() + ";\n");
                            sbParam.append("$unescapeVar_" + varIndex);
                            valueParam = "$unescapeVar_" + varIndex;
                        }
                    }
                    // Every argument written after the first is preceded by ", ".
                    if (sbParam.length() > 0) {
                        if (k++ > 0) commaStr = ", ";

                        // With the value check on, the call is wrapped in an if that skips it when
                        // the second argument is null or an empty string, while boolean values
                        // pass. The closing brace is added after the call.
                        if(varIndex == 2 && isValueCheck()) {
                            if (valueParam == null) valueParam = sbParam.toString();
                            sb.append("  if(" + valueParam + " != null && (typeof "+ valueParam +" == \"boolean\" || "+ valueParam + " != \"\")) {\n");
                            isValueCheckHandled = true;
                        }

                        String formattedArg = sbParam.toString();
                        // File-path arguments are declared as resources. For a templated string
                        // the path is built at run time: when the value starts with the template,
                        // as in "{{$dir}}/a.txt", a concatPaths call joins it; otherwise the
                        // directory prefix is concatenated with the variable.
                        if(i < apiArguments.size() && apiArguments.get(i).isSubTypeFilePath()) {
                            if(isParameterTemplated && stepParameter.isStringParamMode()) {
                                // Resolving a placeholder path and then removing the placeholder
                                // leaves only the quoted directory prefix.
                                String relativePath = getFilesRelativePath("\"<<dummy>>\"", stepParameter.isStringParamMode());
                                relativePath = relativePath.replace("<<dummy>>", "");

                                String filePathVar = "$filePathVar_" + varIndex;
                                sb.append("  var ").append(filePathVar).append(" = ");
                                if(stepParameter.getCustomValue().matches("^\\{\\{\\$[^{}$]+}}.*")) {
                                   sb.append("Packages.net.sf.sahi.util.Utils.concatPaths(\"" + FILES_PATH_RELATIVE_TO_SCRIPT + "\", Packages.net.sf.sahi.util.Utils.makePathOSIndependent(" + templateVariable + "), true)");
                                   sb.append(";\n");
                                } else {
                                   sb.append(relativePath + " + " + templateVariable + ";\n");
                                }
                                sb.append("  _resource(").append(filePathVar).append(");\n");
                                formattedArg = filePathVar;
                            } else {
                                // A literal path is resolved now and recorded in
                                // fnIncludeResourceFiles; a non-string path expression is stored
                                // in $filePathVar_N first.
                                formattedArg = getFilesRelativePath(formattedArg, stepParameter.isStringParamMode(), fnIncludeResourceFiles);
                                if(!stepParameter.isStringParamMode()) {
                                    sb.append("  var $filePathVar_" + varIndex + " = " + formattedArg + ";\n");
                                    formattedArg = "$filePathVar_" + varIndex;
                                }
                                sb.append("  _resource(" + formattedArg + ");\n");
                            }
                        }
                        sbStep.append(commaStr).append(formattedArg);
                    } else if (i <= lastNonEmptyParamIdx) {
                        if (k++ > 0) commaStr = ", ";
                        sbStep.append(commaStr).append(stepParameter.getParamMode().equalsIgnoreCase("string") ? "\"\"" : "null");
                    }

                    i++;
                }
                // A password step with exactly two parameters gets a third argument that says
                // whether the value is plain text: true without the encrypt check, false for a
                // non-default value, and decided at run time for a default (entity) value.
                if (isPasswordStep && getStepParameters().size() == 2) {
                    if(isEncryptPasswordCheck()) {
                        KeywordStepParameter valueParam = this.stepParameters.get(1);
                        if(valueParam.getParamMode().equals("default")) {
                            // The value counts as plain text when its attribute is listed for its
                            // entity in $__validation_attrs, if that variable is defined.
                            sb.append("  var $isValidationAttr = typeof $__validation_attrs !== 'undefined' && $__validation_attrs[\"")
                                    .append(valueParam.getEntityName()).append("\"] && $__validation_attrs[\"")
                                    .append(valueParam.getEntityName()).append("\"].includes(\"")
                                    .append(valueParam.getAttributeName()).append("\");\n");
                            // Inside this branch the appended literal is false, so
                            // $isPlainTextPassword equals $isValidationAttr.
                            sb.append("  var $isPlainTextPassword = $isValidationAttr || ").append(!isEncryptPasswordCheck()).append(";\n");
                            sbStep.append(", $isPlainTextPassword");
                        } else {
                            sbStep.append(", false");
                        }
                    } else {
                        sbStep.append(", true");
                    }
                }
                // Closes the inner call of an assert and then the outer one, so "
                // _assertEqual(\"a\", _getText(x" becomes "  _assertEqual(\"a\", _getText(x));".
                if ("Assert".equals(this.stepType) && !isAssertSnapShotStep) {
                    sbStep.append(")");
                }
                if(!isReturn()) {
                    sbStep.append(")");
                }
                sbStep.append(";\n");

                // Keyword steps end by decrementing $__tfcix and the nesting depth.
                if(isKeywordStep()) {
                    sbStep.append(getAfterCallKeywordStepScript());
                }

                sb.append(sbStep.toString());
                if(isValueCheck() && isValueCheckHandled) {
                    sb.append("  }\n");
                }
                if(isBlurDisableCheck()) {
                    sb.append("  _setAutomaticBlur(true);\n");
                }
                if(this.isVisibleCheck()) {
                    String accCode = getAccessorParamText(getStepParameters().get(0));
                    sb.append("  } else {\n");
                    sb.append("  _tfcLog(\"" + Utils.escapeDoubleQuotesAndBackSlashes(accCode) + " is not visible.\");\n");
                    sb.append("  }\n");
                }
            }
        } else if (getEntityName() == null) {
            sb.append("  " + this.action + "(" + getAccessorCode() + ");\n");
        } else {
            sb.append("  " + this.action + "(" + getAccessorCode() + ", $" + getEntityName() + "." + getAttributeName() + ");\n");
        }
        return sb;
    }

    /**
     * Uses a throwaway map, so the paths it resolves are not recorded.
     */
    private String getFilesRelativePath(String expectedVal, boolean isStringParamMode) {
        return getFilesRelativePath(expectedVal, isStringParamMode, new ConcurrentHashMap<>());
    }

    /**
     * Handles three input shapes. A quoted string literal is resolved now and returned as a quoted
     * literal. An array literal "[...]" becomes an array of run-time concatPaths calls, one per
     * non-empty element. Anything else becomes a run-time concatPaths call on the original
     * expression. In every case the resolved paths are recorded as keys of fnIncludeResourceFiles.
     */
    private String getFilesRelativePath(String expectedVal, boolean isStringParamMode, Map<String, String> fnIncludeResourceFiles) {
        if (isStringParamMode) {
            // The value must include its surrounding quotes; the first and last characters are
            // removed, so "\"a.txt\"" becomes a.txt before it is resolved.
            String filePath = Utils.concatPaths(FILES_PATH_RELATIVE_TO_SCRIPT, Utils.makePathOSIndependent(expectedVal.substring(1, expectedVal.length() - 1)), true);
            fnIncludeResourceFiles.put(filePath, "dummy");
            // Backslashes are doubled so the resolved path survives inside a script string
            // literal.
            filePath = filePath.replace("\\", "\\\\");
            expectedVal = "\"" + filePath + "\"";
            return expectedVal;

        } else if (expectedVal.length() > 1 && (expectedVal.charAt(0) == '[' && expectedVal.charAt(expectedVal.length() - 1) == ']')) {
            expectedVal = expectedVal.substring(1, expectedVal.length() - 1);
            String[] files = expectedVal.split(",");

            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String filePath : files) {
                filePath = filePath.trim();
                if (filePath.isEmpty()) continue;
                // Each element is assumed to be quoted, and its first and last characters are
                // removed to resolve it now. The emitted call keeps the quoted element as it is.
                String strPath = Utils.concatPaths(FILES_PATH_RELATIVE_TO_SCRIPT, Utils.makePathOSIndependent(filePath.substring(1, filePath.length() - 1)), true);
                fnIncludeResourceFiles.put(strPath, "dummy");
                filePath = "Packages.net.sf.sahi.util.Utils.concatPaths(\"" + FILES_PATH_RELATIVE_TO_SCRIPT + "\", " + Utils.makePathOSIndependent(filePath) + ", true)";
                sb.append(filePath);
                sb.append(",");
            }
            // Removes the trailing comma; an input with no elements gives "[]".
            if (sb.length() > 1) sb.deleteCharAt(sb.length() - 1);
            sb.append("]");

            return sb.toString();
        }
        String filePath = expectedVal;
        // The quotes are removed only for the recorded path; the returned call wraps the original
        // expression.
        if (filePath.length() > 1 && (filePath.charAt(0) == '"' && filePath.charAt(filePath.length() - 1) == '"')) {
            filePath = filePath.substring(1, filePath.length() - 1);
        }
        filePath = Utils.concatPaths(FILES_PATH_RELATIVE_TO_SCRIPT, Utils.makePathOSIndependent(filePath), true);
        fnIncludeResourceFiles.put(filePath, "dummy");
        return "Packages.net.sf.sahi.util.Utils.concatPaths(\"" + FILES_PATH_RELATIVE_TO_SCRIPT + "\", " + Utils.makePathOSIndependent(expectedVal) + ", true)";
    }

    /**
     * These actions are rewritten into _assertEqual calls by makeCustomAssertionFunction instead
     * of being called directly.
     */
    private boolean isCustomAssertTextAction(String action) {
        return "_assertTextEquals".equals(action) || "_assertTextContains".equals(action) || "_assertStyleEquals".equals(action) || "_assertPropertyEquals".equals(action);
    }

    /**
     * A text-mode parameter gives its custom value; otherwise the accessor code that the caller
     * set is used.
     */
    private String getAccessorParamText(KeywordStepParameter accParam) {
        String accCode;
        if (accParam.isTextParamMode()) {
            accCode = accParam.getCustomValue();
        } else {
            accCode = (String) accParam.getAccessorCode();
        }
        return accCode;
    }

    /**
     * Uses the same order as argument building: text mode, then accessor (entity or screen), then
     * entity attribute; returns null when none applies.
     */
    private String getValueParamText(KeywordStepParameter valParam) {
        String valCode = null;
        if (valParam.isTextParamMode()) {
            valCode = getFormattedArgument(valParam.getCustomValue(), valParam.getParamMode());
        } else if (valParam.getAccessorId() != null) {
            if (valParam.getEntityName() != null) {
                valCode = "$" + valParam.getEntityName() + ".accessors." + valParam.getAttributeId() + "[" + valParam.getAccessorIndex() + "].accessor()";
            } else {
                valCode = "$_fcScreens." + valParam.getScreenId() + "." + valParam.getAccessorId() + ".accessor()";
            }
        } else if (valParam.getAttributeId() != null) {
            valCode = "$" + valParam.getEntityName() + "." + valParam.getAttributeName();
        }
        return valCode;
    }

    /**
     * Rewrites the step as _assertEqual(expected, actual). For text asserts, parameter 0 is the
     * accessor and parameter 1 the expected value; for style and property asserts, parameter 1 is
     * the property name and parameter 2 the expected value. Missing parameters leave "".
     */
    private void makeCustomAssertionFunction(StringBuilder sb) {
        String action = getAction();
        sb.append("  _assertEqual(");

        String accCode = "";
        String valCode = "";
        String property = "";
        String getAction = "";
        int len = getStepParameters().size();

        if (len > 0) {
            accCode = getAccessorParamText(getStepParameters().get(0));
        }

        if ("_assertTextEquals".equals(action)) {
            if (len > 1) {
                valCode = getValueParamText(getStepParameters().get(1));
            }

            // For an accessor that starts with _select(, the selected option's text is read
            // instead of the element text.
            getAction = accCode.startsWith("_select(") ? "_getSelectedText" : "_getText";

            sb.append(valCode);
            sb.append(", " + getAction + "(" + accCode + ")");
        } else if ("_assertTextContains".equals(action)) {

            String regexVal = Utils.quoted("/" + valCode + "/");

            if (len > 1) {
                regexVal = getRegexForAssertContains(getStepParameters().get(1));
            }

            getAction = accCode.startsWith("_select(") ? "_getSelectedText" : "_getText";

            sb.append(regexVal);
            sb.append(", " + getAction + "(" + accCode + ")");
        } else if ("_assertStyleEquals".equals(action)) {
            if (len > 1) {
                property = getValueParamText(getStepParameters().get(1));
            }

            if (len > 2) {
                valCode = getValueParamText(getStepParameters().get(2));
            }

            sb.append(valCode);
            sb.append(", _style(" + accCode + ", " + property + ")");
        } else if ("_assertPropertyEquals".equals(action)) {

            if (len > 1) {
                property = getValueParamText(getStepParameters().get(1));
            }

            if (len > 2) {
                valCode = getValueParamText(getStepParameters().get(2));
            }

            sb.append(valCode);
            sb.append(", _getAttribute(" + accCode + ", " + property + ")");
        }
        sb.append(");\n");
    }

    /**
     * A templated value is wrapped in slashes at run time. A "$" variable that is not an accessor
     * is regex-escaped at run time with replace. A literal is escaped now, with its quotes
     * removed. An accessor expression is returned unchanged. Values of one character keep the
     * default quoted "/x/".
     */
    private String getRegexForAssertContains(KeywordStepParameter stepParam) {
        boolean isVariableTemplate = stepParam.isTextParamMode() && ScriptUtils.checkVariableTemplate(stepParam.getCustomValue());
        String valCode = getValueParamText(stepParam);
        String regexVal;

        if (valCode == null) return null;
        if (isVariableTemplate) return "\"/\" + " + valCode + " + \"/\"";

        regexVal = Utils.quoted("/" + valCode + "/");
        if (valCode.length() > 1) {
            if (valCode.charAt(0) == '$' && stepParam.getAccessorId() == null) {
                regexVal = "\"/\" + "+ valCode +".replace(/[.*+?^${}()|[\\]\\\\]/g, \"\\\\$&\") + \"/\"";
            } else if (stepParam.getAccessorId() == null) {
                if (valCode.charAt(0) == '"' && valCode.charAt(valCode.length() - 1) == '"') {
                    valCode = valCode.substring(1, valCode.length() - 1);
                }
                // Escapes ( [ { ^ $ | ] } ) ? * + . and / with a backslash, so "\"a.b\"" becomes
                // the quoted regex /a\.b/.
                String escaped = valCode.replaceAll("[\\(\\[\\{\\^\\$\\|\\]\\}\\)\\?\\*\\+\\.\\/]", "\\\\$0");
                regexVal = Utils.quoted("/" + escaped + "/");
            } else {
                regexVal = valCode;
            }
        }
        return regexVal;
    }

    private String getEntityAttributeText(KeywordStepParameter stepParameter) {
        return  "$" + stepParameter.getEntityName() + "." + stepParameter.getAttributeName();
    }

    /**
     * String mode returns the template-substituted text, cached by the raw argument. Code mode
     * with a blank argument returns null. Any other case returns the argument unchanged.
     */
    private String getFormattedArgument(String argument, String paramMode) {
        if ("string".equals(paramMode)) {
            if (!argumentCache.containsKey(argument)) {
                argumentCache.put(argument, ScriptUtils.substituteVariableTemplates(argument));
            }
            return argumentCache.get(argument);
        } else if ("code".equals(paramMode) && Utils.isBlankOrNull(argument)) {
            return null;
        }
        return argument;
    }

    /**
     * Returns the matching override whose combo has the most entries; on a tie the first one
     * stays, and with no match, or with both combos empty, the step returns itself. For example,
     * if overrides with combos of size 1 and 2 both match, the size-2 one wins. An override with
     * an empty combo is never chosen, since it must beat the starting degree of 0.
     */
    public KeywordStep getStepForCombo(Map<String, Map<String, Object>> pathCombo, Map<String, Object> externalCombo) {
        KeywordStep step = this;
        this.isMatchingPathCombo = false;
        // When any combo is non-empty, the overrides list must be non-null.
        if((pathCombo != null && !pathCombo.isEmpty()) || (externalCombo != null && !externalCombo.isEmpty())) {
            int matchingDegree = 0;
            List<KeywordStepSpecificOverride> specificOverrides = getKeywordStepSpecificOverrides();
            for(KeywordStepSpecificOverride specificOverride : specificOverrides) {
                Map<String, Object> keywordCombo = specificOverride.getCombo();
                boolean isMatchingPathCombo = ScriptUtils.isMatchingPathCombo(pathCombo, keywordCombo);
                boolean isMatchingExternalCombo = ScriptUtils.isMatchingExternalCombo(externalCombo, keywordCombo);

                if(keywordCombo.size() > matchingDegree && (isMatchingPathCombo || isMatchingExternalCombo)) {
                    matchingDegree = keywordCombo.size();
                    step = specificOverride.getKeywordStep();
                    this.isMatchingPathCombo = isMatchingPathCombo;
                }
            }
        }
        return step;
    }

    public List<KeywordStepSpecificOverride> getKeywordStepSpecificOverrides() {
        return keywordStepSpecificOverrides;
    }

    public boolean isOverridden() {
        return isMatchingPathCombo;
    }

    public void setExtraParameters(Map<String, Object> extraParameters) {
        this.extraParameters = extraParameters;
    }

    public void setValidation(boolean validation) {
        this.isValidation = validation;
    }

    /**
     * Increments the nesting depth and logs it with the NO_LOG marker; both steps are skipped
     * while $__tfc_validation is true.
     */
    private String getBeforeCallKeywordStepScript() {
       StringBuilder sb=new StringBuilder();
       sb.append("  if (!$__tfc_validation) { $__tfc_callKeywordNestingDepth++; }\n");
       sb.append("  if (!$__tfc_validation) _tfcLog($__tfc_callKeywordNestingDepth+ \"__tfccallkeywordnestingdepth__\", \"NO_LOG\");\n");
       return sb.toString();
    }

    /**
     * Reverses the pre-call bookkeeping and also decrements $__tfcix, again only outside
     * validation runs.
     */
    private String getAfterCallKeywordStepScript() {
        StringBuilder sb=new StringBuilder();
        sb.append("  if (!$__tfc_validation) { $__tfcix--; $__tfc_callKeywordNestingDepth--; }\n");
        sb.append("  if (!$__tfc_validation) _tfcLog($__tfc_callKeywordNestingDepth+ \"__tfccallkeywordnestingdepth__\", \"NO_LOG\");\n");
        return sb.toString();
    }

    public boolean isStoreStep() {
        return "Store".equals(this.stepType);
    }

    public boolean isAssertStep() {
        return "Assert".equals(this.stepType);
    }

    public boolean isEqualsAssert() {
        return "Equals".equals(this.assertType);
    }

    public boolean isContainsAssert() { return "Contains".equals(this.assertType); }

    public boolean isTrueAssertType() { return "Is_True".equals(this.assertType); }

    public boolean isFalseAssertType() { return "Is_False".equals(this.assertType); }

    /**
     * Compares stepType with "REST" case-insensitively.
     */
    public boolean isRestStep() {
        return "REST".equalsIgnoreCase(stepType);
    }

    /**
     * Affects which log format getLogStep produces and whether getParametersLog quotes values.
     */
    public void setEnglishStepEnabled(boolean isEnglishStepEnabled){
        this.isEnglishStepEnabled = isEnglishStepEnabled;
    }
}
