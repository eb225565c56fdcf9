/*
 * Renders the close of a data-set loop from inherited fragments, in order: revert entity data,
 * then the keyword color unless suppressed, then the loop end. The overrides differ only in the
 * revert fragment, which is substituted with mapped parameters, appended raw, or appended only
 * when the outer path supplies every parameter it needs.
 */
package com.peldedex.testpaths.scripts;

import com.peldedex.testpaths.ScriptUtils;

import java.util.Map;

public class DatasetLoopEndFunctionCall extends FunctionCall {

    /**
     * Dummy node with no call string, so output comes only from the fragments.
     */
    DatasetLoopEndFunctionCall(String parentFnCall){
        super(true,"tag_dataSetLoopEnd",parentFnCall);
    }

    @Override
    public String getCallStr(boolean withoutKeywordColor, Map<String, String> mappedParams) {

        StringBuilder sb = new StringBuilder();
        if(revertEntityData != null) {
            String revertEntityData2 = revertEntityData.toString();
            // A null map asks for the merged path/entity map, and an empty one leaves the fragment
            // unchanged.
            if(mappedParams == null)
                mappedParams = getMappedPathEntityParams();
            if(!mappedParams.isEmpty())
                revertEntityData2 = ScriptUtils.updateKeywordTitleForCallPath(revertEntityData2,mappedParams);
            sb.append(revertEntityData2);
        }
        if(!withoutKeywordColor && keywordColor != null)
            sb.append(keywordColor);
        if (loopEnd != null)
            sb.append(loopEnd);
        return sb.toString();
    }

    @Override
    public String getInnerCallStr(boolean withoutKeywordColor) {
        StringBuilder sb = new StringBuilder();
        if(revertEntityData != null) sb.append(revertEntityData);
        if(!withoutKeywordColor && keywordColor != null)
            sb.append(keywordColor);
        if (loopEnd != null)
            sb.append(loopEnd);
        return sb.toString();
    }

    @Override
    public String getInnerCallPathStr(boolean withoutKeywordColor, Map<String, String> outerPathParams) {
        StringBuilder sb = new StringBuilder();
        // If the check fails or any input is null, the revert fragment is dropped rather than
        // emitted unsubstituted, while the color and loop end still follow.
        if(revertEntityData != null && outerPathParams != null && pathParamsMap != null){
            boolean update = outerPathParams.keySet().containsAll(pathParamsMap.values());
            if(update) {
                String revertEntityData2 = ScriptUtils.updateKeywordTitleForCallPath(revertEntityData.toString(), pathParamsMap);
                sb.append(revertEntityData2);
            }
        }

        if(!withoutKeywordColor && keywordColor != null)
            sb.append(keywordColor);
        if (loopEnd != null)
            sb.append(loopEnd);
        return sb.toString();
    }
}
