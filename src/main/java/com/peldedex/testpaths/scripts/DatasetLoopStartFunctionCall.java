/*
 * Renders the opening of a data-set loop from inherited fragments, in order: dataset setup, loop
 * start, override entity data, then the keyword color followed by a semicolon unless suppressed.
 * Only the override fragment takes parameter substitution; setup and loop start are appended as
 * stored whenever they are non-null.
 */
package com.peldedex.testpaths.scripts;

import com.peldedex.testpaths.ScriptUtils;

import java.util.Map;

public class DatasetLoopStartFunctionCall extends FunctionCall {

    DatasetLoopStartFunctionCall(String parentFnCall){
        // Dummy node tagged as loop start; the base constructor leaves callStr null.
        super(true,"tag_dataSetLoopStart",parentFnCall);
    }

    @Override
    public String getCallStr(boolean withoutKeywordColor, Map<String, String> mappedParams) {
        StringBuilder sb = new StringBuilder();
        if (datasetSetup != null) sb.append(datasetSetup);
        if (loopStart != null) sb.append(loopStart);
        if (overrideEntityData != null) {
            String overrideEntityData2 = overrideEntityData.toString();
            if(mappedParams == null)
                mappedParams = getMappedPathEntityParams();
            if(!mappedParams.isEmpty())
                overrideEntityData2 = ScriptUtils.updateKeywordTitleForCallPath(overrideEntityData2,mappedParams);
            sb.append(overrideEntityData2);
        }
        if(!withoutKeywordColor && keywordColor != null)
            sb.append(keywordColor).append(";");
        return sb.toString();
    }

    @Override
    public String getInnerCallStr(boolean withoutKeywordColor) {
        StringBuilder sb = new StringBuilder();
        if (datasetSetup != null) sb.append(datasetSetup);
        if (loopStart != null) sb.append(loopStart);
        if (overrideEntityData != null) sb.append(overrideEntityData);
        if(!withoutKeywordColor && keywordColor != null)
            sb.append(keywordColor).append(";");
        return sb.toString();
    }

    @Override
    public String getInnerCallPathStr(boolean withoutKeywordColor, Map<String, String> outerPathParams) {
        StringBuilder sb = new StringBuilder();
        if (datasetSetup != null)     sb.append(datasetSetup);
        if (loopStart != null)        sb.append(loopStart);
        if (overrideEntityData != null && outerPathParams != null && pathParamsMap != null){
            // Substitutes with this node's own pathParamsMap, and only when every value in it
            // names a key of outerPathParams; otherwise the override fragment is left out.
            boolean update = outerPathParams.keySet().containsAll(pathParamsMap.values());
            if(update) {
                String overrideEntityData2 = ScriptUtils.updateKeywordTitleForCallPath(overrideEntityData.toString(), pathParamsMap);
                sb.append(overrideEntityData2);
            }

        }

        if(!withoutKeywordColor && keywordColor != null)
            sb.append(keywordColor).append(";");
        return sb.toString();
    }
}
