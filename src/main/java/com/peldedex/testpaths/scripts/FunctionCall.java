/*
 * Models one step of a generated script: either a real call held as callStr, or a dummy marker
 * identified by its tag, such as an if, else, data-set loop or called-path boundary. Rendering
 * substitutes parameters into the call text through ScriptUtils.updateKeywordTitleForCallPath,
 * using a map merged from pathParamsMap and entityParamsMap. The StringBuilder fragments hold text
 * that the data-set loop start and end subclasses render in place of callStr; the base class never
 * reads them when rendering. Three views exist: substituted (getCallStr), raw (getInnerCallStr)
 * and path-conditional (getInnerCallPathStr).
 */
package com.peldedex.testpaths.scripts;

import com.peldedex.testpaths.ScriptUtils;
import com.peldedex.testpaths.Utils;

import java.util.HashMap;
import java.util.Map;

public class FunctionCall {

    private  String tag;

    protected boolean isDummy; // true-> like tag_ifStart/tag_ifEnd

    protected String callStr;

    protected StringBuilder datasetSetup = new StringBuilder();

    protected StringBuilder overrideEntityData = new StringBuilder();

    protected StringBuilder loopStart = new StringBuilder();

    protected StringBuilder keywordColor = new StringBuilder();

    protected StringBuilder revertEntityData = new StringBuilder();

    protected StringBuilder loopEnd = new StringBuilder();

    protected int iteratorIndex = 0;

    /**
     * Starts as an empty map, but the full constructor and copy() overwrite it with the caller's
     * map, which may be null; getMappedPathEntityParams tolerates null.
     */
    protected Map<String,String> entityParamsMap  = new HashMap<>();

    /**
     * Its values are looked up as keys of entityParamsMap and of the outer path map; it stays null
     * unless set through the six-argument constructor or the setter.
     */
    protected Map<String, String> pathParamsMap;

    private String parentFunctionStr;

    protected String datasetRowIndex;

    /**
     * Used only by copy(), which fills the fields itself.
     */
    private FunctionCall(){ }

    FunctionCall(String callStr) {
        this(callStr,null);
    }

    public FunctionCall(String callStr, String parentFunctionStr) {
        this(callStr,false, null, parentFunctionStr,new HashMap<>());
    }

    public FunctionCall(String callStr, String parentFunctionStr , Map<String,String> params) {
        this(callStr,false, null, parentFunctionStr,params);
    }

    FunctionCall(boolean isDummy,String tag,String parentFnCall) {
        // Dummy/tag form: no call string, an empty entity map and no path map.
        this(null,isDummy,tag, parentFnCall,new HashMap<>(), null);
    }

    FunctionCall(String callStr,boolean isDummy,String tag) {
        this(callStr,isDummy,tag,null,new HashMap<>());
    }

    FunctionCall(String callStr,boolean isDummy,String tag, String parentFnCall, Map<String,String> params) {
        this(callStr,isDummy,tag,parentFnCall,params,null);
    }

    /**
     * Each non-private constructor ends here; both maps are stored by reference.
     */
    FunctionCall(String callStr,boolean isDummy,String tag,String parentFnCall, Map<String,String> params, Map<String, String> pathParams) {
        this.callStr = callStr;
        this.isDummy = isDummy;
        this.tag = tag;
        this.parentFunctionStr = parentFnCall;
        this.entityParamsMap = params;
        this.pathParamsMap = pathParams;
    }

    /**
     * Copies identity, call text and both maps, the maps as shared references; the StringBuilder
     * fragments start empty, and iteratorIndex and datasetRowIndex take their defaults.
     */
    public FunctionCall copy(){
        FunctionCall functionCall = new FunctionCall();
        functionCall.callStr = this.callStr;
        functionCall.isDummy = this.isDummy;
        functionCall.tag = this.tag;
        functionCall.parentFunctionStr = this.parentFunctionStr;
        functionCall.entityParamsMap = this.entityParamsMap;
        functionCall.pathParamsMap = this.pathParamsMap;
        return functionCall;
    }

    public boolean isDummy() {
        return isDummy;
    }

    public void setDummy(boolean dummy) {
        isDummy = dummy;
    }

    public String getCallStr() {
        return getCallStr(false);
    }

    public String getCallStr(boolean withoutKeywordColor) {
        return getCallStr(withoutKeywordColor,null);
    }

    public String getCallStr(boolean withoutKeywordColor, Map<String,String> mappedParams) {
        String fnCallStr = callStr;
        // Null asks for the merged map; an empty map returns callStr unchanged.
        if(mappedParams == null) mappedParams = getMappedPathEntityParams();
        if(!mappedParams.isEmpty())
            fnCallStr = ScriptUtils.updateKeywordTitleForCallPath(fnCallStr,mappedParams);
        return fnCallStr;
    }

    /**
     * Builds a fresh map on each call, starting from pathParamsMap; if that is null or empty it
     * takes a copy of entityParamsMap instead, otherwise each value that is a key of
     * entityParamsMap is replaced by that entry's value. Example: path {a->x, b->y} with entity
     * {x->1} gives {a->1, b->y}.
     */
    public Map<String, String> getMappedPathEntityParams() {
        Map<String, String> mappedParams = new HashMap<>();
        if(pathParamsMap !=  null) mappedParams = new HashMap<>(pathParamsMap);
        if(entityParamsMap != null) {
            if(mappedParams.isEmpty()) mappedParams = new HashMap<>(entityParamsMap);
            else {
                // put only replaces values of keys already present, so the key set does not change
                // while it is iterated.
                for (String key : mappedParams.keySet()) {
                    String value = mappedParams.get(key);
                    if (entityParamsMap.containsKey(value))
                        mappedParams.put(key, entityParamsMap.get(value));
                }
            }
        }
        return mappedParams;
    }

    public void setCallStr(String callStr) {
        this.callStr = callStr;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getParentFunctionStr() {
        return parentFunctionStr;
    }

    public void setParentFunctionStr(String parentFunctionStr) {
        this.parentFunctionStr = parentFunctionStr;
    }

    /**
     * Tag checks call equals on the constant, so a null tag yields false.
     */
    public boolean isDatasetLoopStart(){
        return "tag_dataSetLoopStart".equals(tag);
    }

    public boolean isIfEnd(){
        return "tag_ifEnd".equals(tag);
    }

    public boolean isIfStart(){
        return "tag_ifStart".equals(tag);
    }

    public boolean isDatasetLoopEnd(){
        return "tag_dataSetLoopEnd".equals(tag);
    }

    public boolean isElseStart(){
        return "tag_elseStart".equals(tag);
    }

    public boolean isElseEnd(){
        return "tag_elseEnd".equals(tag);
    }

    public boolean isCallingPathFn(){
        return "tag_callingPathFn".equals(tag);
    }

    public boolean isCallingPathFnEnd(){
        return "tag_callingPathFnEnd".equals(tag);
    }

    public boolean isCallPathDataSetParam(){
        return "tag_callPathDataSetParam".equals(tag);
    }

    public void setIteratorIndex(int iteratorIndex) {
        this.iteratorIndex = iteratorIndex;
    }

    public int getIteratorIndex() {
        return iteratorIndex;
    }


    public StringBuilder getDatasetSetup() {
        return datasetSetup;
    }

    public void setDatasetSetup(StringBuilder datasetSetup) {
        this.datasetSetup = datasetSetup;
    }

    public StringBuilder getKeywordColor() {
        return keywordColor;
    }

    public void setKeywordColor(StringBuilder keywordColor) {
        this.keywordColor = keywordColor;
    }

    public StringBuilder getLoopStart() {
        return loopStart;
    }

    public void setLoopStart(StringBuilder loopStart) {
        this.loopStart = loopStart;
    }

    public StringBuilder getOverrideEntityData() {
        return overrideEntityData;
    }

    public void setOverrideEntityData(StringBuilder overrideEntityData) {
        this.overrideEntityData = overrideEntityData;
    }

    public StringBuilder getRevertEntityData() {
        return revertEntityData;
    }

    public void setRevertEntityData(StringBuilder revertEntityData) {
        this.revertEntityData = revertEntityData;
    }


    public StringBuilder getLoopEnd() {
        return loopEnd;
    }

    public void setLoopEnd(StringBuilder loopEnd) {
        this.loopEnd = loopEnd;
    }


    public String getInnerCallPathStr() {
        return getInnerCallPathStr(false);
    }

    public String getInnerCallPathStr(boolean withoutKeywordColor) {
        return getInnerCallPathStr(withoutKeywordColor,null);
    }

    /**
     * Substitutes this node's own pathParamsMap only when outerPathParams has every value of
     * pathParamsMap as a key; for example pathParamsMap {p->q} with outer {q->...} is substituted,
     * while outer {r->...} returns callStr raw.
     */
    public String getInnerCallPathStr(boolean withoutKeywordColor, Map<String,String> outerPathParams) {
        String fnCallStr = callStr;
        if(outerPathParams != null && pathParamsMap != null){
            boolean update = outerPathParams.keySet().containsAll(pathParamsMap.values());
            if(update) fnCallStr = ScriptUtils.updateKeywordTitleForCallPath(fnCallStr,pathParamsMap);
        }

        return fnCallStr;
    }

    public String getInnerCallStr() {
        return getInnerCallStr(false);
    }

    /**
     * The flag is ignored here; only the subclasses with fragments use it.
     */
    public String getInnerCallStr(boolean withoutKeywordColor) {
        return callStr;
    }


    public Map<String, String> getPathParamsMap() {
        return pathParamsMap;
    }

    public void setPathParamsMap(Map<String, String> pathParamsMap) {
        this.pathParamsMap = pathParamsMap;
    }

    public Map<String, String> getEntityParamsMap() {
        return entityParamsMap;
    }

    public void setEntityParamsMap(Map<String, String> entityParamsMap) {
        this.entityParamsMap = entityParamsMap;
    }

    public void setDatasetRowIndex(String datasetRowIndex) {
        this.datasetRowIndex = datasetRowIndex;
    }

    public String getDatasetRowIndex() {
        return datasetRowIndex;
    }

    @Override
    public String toString() {
        // Serializes the substituted call string, so the output depends on the current parameter
        // maps.
        return Utils.toJSON(getCallStr());
    }

}
