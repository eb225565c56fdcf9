/*
 * Describes one entry of a keyword sequence: a keyword with its node and flowchart, or a dummy
 * marker whose tag marks an if, else or called-path boundary or call. The display form
 * reIndexedKeyword is derived from the keyword by ScriptUtils.makeKeywordTitle, once, at
 * construction. Tags here use a colon form such as if:start, unlike the tag_ names that
 * FunctionCall checks.
 */
package com.peldedex.testpaths.scripts;

import com.peldedex.testpaths.ScriptUtils;
import com.peldedex.testpaths.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class KeywordSequence {

    protected String tag;

    protected boolean isDummy; // true-> like tag_ifStart/tag_ifEnd

    protected String keyword;

    /**
     * Derived from keyword only in the full constructor; setKeyword leaves it as it was.
     */
    protected String reIndexedKeyword;

    protected String nodeId;

    protected String flowChartName;

    private KeywordSequence(){ }

    /**
     * Marker form: keyword, reIndexedKeyword, nodeId and flowChartName stay null.
     */
    KeywordSequence(String tag, boolean isDummy) {
        this.tag = tag;
        this.isDummy = isDummy;
    }

    KeywordSequence(String keyword, String nodeId) {
        this(keyword,nodeId,false);
    }

    KeywordSequence(String keyword, String nodeId, boolean isDummy) {
        this(keyword,nodeId,isDummy, null,null);
    }

    KeywordSequence(String keyword, String nodeId, boolean isDummy , String fcName, String tag) {
        this.keyword = keyword;
        this.reIndexedKeyword = ScriptUtils.makeKeywordTitle(keyword);
        this.nodeId = nodeId;
        this.isDummy = isDummy;
        this.flowChartName = fcName;
        this.tag = tag;
    }

    /**
     * Copies all six fields; they are strings and a boolean, so the copy shares no mutable state.
     */
    public KeywordSequence copy(){
        KeywordSequence functionCall = new KeywordSequence();
        functionCall.keyword = this.keyword;
        functionCall.reIndexedKeyword = this.reIndexedKeyword;
        functionCall.nodeId = this.nodeId;
        functionCall.isDummy = this.isDummy;
        functionCall.tag = this.tag;
        functionCall.flowChartName = this.flowChartName;
        return functionCall;
    }


    public boolean isDummy() {
        return isDummy;
    }

    public void setDummy(boolean isDummy) {
        this.isDummy = isDummy;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getReIndexedKeyword() {
        return reIndexedKeyword;
    }

    public void setReIndexedKeyword(String reIndexedKeyword) {
        this.reIndexedKeyword = reIndexedKeyword;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getFlowChartName() {
        return flowChartName;
    }

    public void setFlowChartName(String flowChartName) {
        this.flowChartName = flowChartName;
    }

    /*
     * ifTag
     * */
    public boolean isIfStart(){
        return "if:start".equals(tag);
    }

    public boolean isIfEnd(){
        return "if:end".equals(tag);
    }
    /*
     * else tag
     * */
    public boolean isElseStart(){
        return "else:start".equals(tag);
    }

    public boolean isElseEnd(){
        return "else:end".equals(tag);
    }

    public boolean isCallPathStart(){
        return "callpath:start".equals(tag);
    }

    public boolean isCallPathEnd(){
        return "callpath:end".equals(tag);
    }

    public boolean isCallingPathFn(){
        return "callpath:fn".equals(tag);
    }

    public boolean isCallingPathFnError(){
        return "callpath:fn:error".equals(tag);
    }


    @Override
    public String toString() {
        // LinkedHashMap keeps insertion order, so the JSON lists fields in the order they are
        // added.
        HashMap<String, Object> map = new LinkedHashMap<String, Object>();
        // Dummy entries carry no keyword, so keyword, reIndexedKeyword and nodeId are omitted; tag
        // and isDummy are written for every entry.
        if(!isDummy) map.put("keyword",keyword);
        if(!isDummy) map.put("reIndexedKeyword",reIndexedKeyword);
        if(!isDummy) map.put("nodeId",nodeId);
        // flowChartName appears only for called-path function tags, including the error variant,
        // even on a dummy entry.
        if(isCallingPathFn() || isCallingPathFnError()) map.put("flowChartName",flowChartName);
        map.put("tag",this.tag);
        map.put("isDummy",this.isDummy);

        return Utils.toJSON(map);
    }
}
