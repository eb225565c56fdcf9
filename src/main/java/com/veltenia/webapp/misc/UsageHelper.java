/*
 * Builds UsageInfo rows that record which entities, attributes, accessors, screens, keywords,
 * callbacks and data sets each artifact refers to, and passes them to the Utils sync calls keyed
 * by the project's directory. scanUsages picks a scanner by artifact type. The scanners read
 * keyword steps, flowchart node text, CSV headers, entity generators or screen accessors, and most
 * of the matching works on $name and @name tokens. The sync methods scan one artifact, a project's
 * callbacks, or named sets of changed artifacts, and they run a full rebuild first when Utils
 * reports that no usage metadata exists. A full rebuild runs one pool task per artifact type; each
 * task fans out one task per artifact on a second pool, waits on a CountDownLatch, and collects
 * results in concurrent maps.
 */
package com.veltenia.webapp.misc;

import com.peldedex.testpaths.ArtifactComposite;
import com.peldedex.testpaths.ArtifactCompositeFactory;
import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.CSVDataSets;
import com.peldedex.testpaths.CSVUtils;
import com.peldedex.testpaths.CallBack;
import com.peldedex.testpaths.DataSet;
import com.peldedex.testpaths.DataSetUsage;
import com.peldedex.testpaths.FlowChart;
import com.peldedex.testpaths.Keyword;
import com.peldedex.testpaths.KeywordStep;
import com.peldedex.testpaths.KeywordStepParameter;
import com.peldedex.testpaths.Node;
import com.peldedex.testpaths.PathData;
import com.peldedex.testpaths.Screen;
import com.peldedex.testpaths.ScreenAccessor;
import com.peldedex.testpaths.ScriptUtils;
import com.peldedex.testpaths.TFCConfig;
import com.peldedex.testpaths.Utils;
import com.peldedex.testpaths.entityfields.EntityField;
import com.peldedex.testpaths.entityfields.Generator;
import com.peldedex.testpaths.metadata.ArtifactMetadata;
import com.peldedex.testpaths.metadata.ArtifactMetadataLoader;
import com.peldedex.thread.ThreadPoolUtils;
import com.veltenia.webapp.model.Artifact;
import com.veltenia.webapp.model.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UsageHelper {
    /**
     * Matches an entity reference followed by an attribute, such as "$Customer2.name". Group 1
     * keeps the dollar sign and any trailing digits ("$Customer2") and group 2 is the attribute
     * ("name"). Letters, combining marks, decimal digits and underscores are accepted, so
     * non-ASCII names match as well. It is applied to flowchart node text and to dataset CSV
     * headers.
     */
    private static final Pattern attributeUsagePatternInFlowchart = Pattern.compile("(\\$[\\p{L}\\p{Mn}\\p{Mc}\\p{Nd}_]+)\\.([\\p{L}\\p{Mn}\\p{Mc}\\p{Nd}_]+)");
    private static final Pattern entityAndScreenUsagePattern = Pattern.compile("([$@][\\p{L}\\p{Mn}\\p{Mc}\\p{Nd}_]+)");
    /**
     * Runs the per-artifact scanning tasks. Its thread limit comes from TFCConfig.
     */
    private static final ExecutorService usageMetadataForArtifactsPool = ThreadPoolUtils.limitedCachedThreadPool(TFCConfig.getUsageMetadataForArtifactsThreadCount(), 10L, "UsageMetadataForArtifactsPool");
    /**
     * Runs one task per artifact type during a full rebuild. Each of these tasks blocks on a latch
     * while its per-artifact tasks run in the other pool, so the two levels of work use separate
     * pools.
     */
    private static final ExecutorService usageMetadataForTypePool = ThreadPoolUtils.limitedCachedThreadPool(TFCConfig.getUsageMetadataForTypeThreadCount(), 10L, "UsageMetadataForTypePool");

    /**
     * Returns an empty list for a null artifact. Otherwise it builds the typed composite view
     * through ArtifactCompositeFactory and delegates to the composite overload.
     */
    public static List<UsageInfo> scanUsages(Artifact artifact) {
        List<UsageInfo> usages = new ArrayList<>();
        if (artifact == null) return usages;
        ArtifactComposite artifactComposite = ArtifactCompositeFactory.getComposite(artifact);
        usages = scanUsages(artifactComposite);
        return usages;
    }

    /**
     * Chooses a scanner from the artifact type. CALLBACK composites are cast to Keyword and
     * scanned like keywords but labelled CALLBACK. Any type not listed here returns an empty list.
     * Each cast relies on the factory having returned the matching subclass.
     */
    public static List<UsageInfo> scanUsages(ArtifactComposite artifactComposite) {
        List<UsageInfo> usages = new ArrayList<>();

        if (artifactComposite.getArtifactType() == ArtifactType.KEYWORD) {
            usages = scanUsagesInKeyword((Keyword) artifactComposite);
        } else if (artifactComposite.getArtifactType() == ArtifactType.FLOWCHART) {
            usages = scanUsagesInFlowChart((FlowChart) artifactComposite);
        } else if (artifactComposite.getArtifactType() == ArtifactType.DATASETS) {
            usages = scanUsagesInDataSet((DataSet) artifactComposite);
        } else if (artifactComposite.getArtifactType() == ArtifactType.ENTITY) {
            usages = scanUsagesInEntity((EntityField) artifactComposite);
        } else if (artifactComposite.getArtifactType() == ArtifactType.SCREEN) {
            usages = scanUsagesInScreen((Screen) artifactComposite);
        } else if (artifactComposite.getArtifactType() == ArtifactType.CALLBACK) {
            usages = scanUsagesInCallBack((Keyword) artifactComposite);
        }

        return usages;
    }

    private static List<UsageInfo> scanUsagesInKeyword(Keyword keyword) {
        return scanUsagesInKeyword(keyword, ArtifactType.KEYWORD.getTypeName());
    }

    /**
     * Callbacks share the keyword step structure, so only the type label written into each row
     * differs.
     */
    private static List<UsageInfo> scanUsagesInCallBack(Keyword keyword) {
        return scanUsagesInKeyword(keyword, ArtifactType.CALLBACK.getTypeName());
    }

    /**
     * Walks every step in order and collects references from three places: the secondary
     * parameter, the step parameters and any call to another keyword. It then scans the keyword
     * title and ends with a row for the keyword itself. entityUsed holds keys of three shapes
     * ("Customer", "Customer.attr", "Customer.attr.acc"). screenUsed holds "Login" and
     * "Login.acc". Together they stop the same reference from being reported twice across steps.
     */
    private static List<UsageInfo> scanUsagesInKeyword(Keyword keyword, String artifactType) {
        List<UsageInfo> usages = new ArrayList<>();
        Set<String> entityUsed = new HashSet<>();
        Set<String> screenUsed = new HashSet<>();
        // Becomes true only when a step parameter produces an ENTITY row. The title scan below
        // reads it to decide whether title entities are still reported.
        boolean selfEntityUsage = false;

        List<KeywordStep> steps = keyword.getSteps();

        if (steps != null && !steps.isEmpty()) {
            // Holds the step's position in the steps list. It is attached to KEYWORD rows and to
            // tokens found in a call's action text.
            int stepIndex = 0;
            for (KeywordStep step : steps) {
                KeywordStepParameter secondaryParam = step.getSecondaryParam();
                if (secondaryParam != null) {
                    String parameterId = secondaryParam.getParameterId();
                    String attributeId = secondaryParam.getAttributeId();

                    // A secondary parameter yields only an ATTRIBUTE row. It never yields an
                    // ENTITY row and does not set selfEntityUsage.
                    if (!Utils.isBlankOrNull(parameterId) && !Utils.isBlankOrNull(attributeId)) {
                        // Strips one trailing underscore so that "Customer_" and "Customer" count
                        // as the same entity. Only a single underscore is removed.
                        if (parameterId.endsWith("_")) {
                            parameterId = parameterId.substring(0, parameterId.length() - 1);
                        }

                        if (!entityUsed.contains(parameterId + "." + attributeId)) {
                            //new keyword.attribute
                            UsageInfo usageInfo = new UsageInfo(keyword.getTitle(), artifactType, parameterId, "ATTRIBUTE");
                            usageInfo.setAttrId(attributeId);
                            usages.add(usageInfo);
                            entityUsed.add(parameterId + "." + attributeId);
                        }
                    }
                }

                List<KeywordStepParameter> stepParameters = step.getStepParameters();
                if (stepParameters != null && !stepParameters.isEmpty()) {
                    for (KeywordStepParameter stepParameter : stepParameters) {
                        String parameterId = stepParameter.getParameterId();
                        String screenId = stepParameter.getScreenId();
                        String attributeId = stepParameter.getAttributeId();
                        String accessorId = stepParameter.getAccessorId();

                        // A screen id takes precedence: when it is set, the entity fields of this
                        // parameter are ignored. The SCREEN row is added only together with the
                        // first new accessor of that screen. A parameter that repeats an accessor
                        // already seen adds nothing.
                        if (screenId != null && !screenId.isEmpty()) {
                            //screen accessor
                            if (!screenUsed.contains(screenId + "." + accessorId)) {
                                //new screen accessor
                                UsageInfo usageInfo = new UsageInfo(keyword.getTitle(), artifactType, screenId, "ACCESSOR_SCREEN");
                                usageInfo.setAccId(accessorId);
                                usages.add(usageInfo);
                                screenUsed.add(screenId + "." + accessorId);

                                if (!screenUsed.contains(screenId)) {
                                    //new screen
                                    usages.add(new UsageInfo(keyword.getTitle(), artifactType, screenId, "SCREEN"));
                                    screenUsed.add(screenId);
                                }
                            }
                        } else if (parameterId != null && !parameterId.isEmpty()) {
                            if (parameterId.endsWith("_")) {
                                parameterId = parameterId.substring(0, parameterId.length() - 1);
                            }

                            // An accessor row needs a non-null accessorId. The key includes the
                            // attribute, so the same accessor under two attributes gives two rows.
                            if (accessorId != null && !entityUsed.contains(parameterId + "." + attributeId + "." + accessorId)) {
                                //new entity accessor
                                UsageInfo usageInfo = new UsageInfo(keyword.getTitle(), artifactType, parameterId, "ACCESSOR_ENTITY");
                                usageInfo.setAttrId(attributeId);
                                usageInfo.setAccId(accessorId);
                                usages.add(usageInfo);

                                entityUsed.add(parameterId + "." + attributeId + "." + accessorId);

                                // An entity's first ENTITY row is added together with its first
                                // accessor or its first attribute, whichever comes first.
                                if (!entityUsed.contains(parameterId)) {
                                    usages.add(new UsageInfo(keyword.getTitle(), artifactType, parameterId, "ENTITY"));
                                    entityUsed.add(parameterId);
                                    selfEntityUsage = true;
                                }
                            }

                            // This check is independent of the accessor block above. A parameter
                            // carrying both an accessor and an attribute can therefore produce
                            // both an ACCESSOR_ENTITY row and an ATTRIBUTE row.
                            if (attributeId != null && !entityUsed.contains(parameterId + "." + attributeId)) {
                                //new entity attribute
                                UsageInfo usageInfo = new UsageInfo(keyword.getTitle(), artifactType, parameterId, "ATTRIBUTE");
                                usageInfo.setAttrId(attributeId);
                                usages.add(usageInfo);

                                entityUsed.add(parameterId + "." + attributeId);

                                if (!entityUsed.contains(parameterId)) {
                                    usages.add(new UsageInfo(keyword.getTitle(), artifactType, parameterId, "ENTITY"));
                                    entityUsed.add(parameterId);
                                    selfEntityUsage = true;
                                }
                            }
                        }
                    }
                }

                // A step that calls another keyword gets a KEYWORD row whose target is the raw
                // action text. These rows are not deduplicated, so repeated calls give one row per
                // step.
                if (step.isKeywordStep()) {
                    String calledKeyword = step.getAction();
                    UsageInfo usageInfo = new UsageInfo(keyword.getTitle(), artifactType, calledKeyword, "KEYWORD");
                    usageInfo.setStepIndex(stepIndex);
                    usageInfo.setStepAction(step.getAction());
                    usages.add(usageInfo);


                    //lets find if developer used an entity or screen in the keyword call
                    Matcher entityAndScreenUsageMatcher = entityAndScreenUsagePattern.matcher(calledKeyword);
                    // Tokens in the call text are recorded with the step index. They are neither
                    // checked against nor added to entityUsed or screenUsed, and trailing digits
                    // are kept.
                    while (entityAndScreenUsageMatcher.find()) {
                        String match = entityAndScreenUsageMatcher.group(1);
                        String type = "ENTITY";
                        if (match.startsWith("@")) {
                            type = "SCREEN";
                        }

                        String entityNameInKeywordCall = match.substring(1);

                        UsageInfo entityUsageInfoInKeywordCall = new UsageInfo(keyword.getTitle(), artifactType, match.substring(1), type);
                        entityUsageInfoInKeywordCall.setStepIndex(stepIndex);
                        entityUsageInfoInKeywordCall.setStepAction(step.getAction());
                        usages.add(entityUsageInfoInKeywordCall);

                        //Since developer has used this in keywords, we should find support from KW parameters and Custom values as well to confirm the usage
                        List<KeywordStepParameter> kwStepParameters = step.getStepParameters();
                        if (kwStepParameters != null)
                        for (KeywordStepParameter stepParameter : kwStepParameters) {
                            // This parameter loop runs once per token found in the call, so one
                            // custom value can be recorded once per token. Only string-mode custom
                            // values starting with "$" count, and one equal to the current token's
                            // name is skipped. For example, a call "Fill $Customer" with custom
                            // values "$Customer" and "$Order" adds only Order.
                            if (!Utils.isBlankOrNull(stepParameter.getCustomValue()) && stepParameter.isStringParamMode() && stepParameter.getCustomValue().startsWith("$")) {
                                String entityName = stepParameter.getCustomValue().substring(1);
                                if (entityName.equals(entityNameInKeywordCall)) continue;
                                UsageInfo usage = new UsageInfo(keyword.getTitle(), artifactType, entityName, "ENTITY");
                                usage.setStepIndex(stepIndex);
                                usage.setStepAction(step.getAction());
                                usages.add(usage);

                                // Marks the entity as seen for the title scan. The title check
                                // below also depends on selfEntityUsage, which this block leaves
                                // unchanged.
                                entityUsed.add(entityName);
                            }
                        }

                    }
                }
                stepIndex++;
            }
        }

        // An ENTITY token in the title is added when it is not in entityUsed, or when no step
        // parameter produced an ENTITY row. A SCREEN token is added only when it is not in
        // screenUsed. For example, take the title "Create $Order". If a step parameter already
        // gave Order, nothing is added. If Order came only from a custom value, it is still added
        // because selfEntityUsage is false.
        Matcher entityAndScreenUsageMatcher = entityAndScreenUsagePattern.matcher(keyword.getTitle());
        while (entityAndScreenUsageMatcher.find()) {
            String match = entityAndScreenUsageMatcher.group(1);
            String type = "ENTITY";
            if (match.startsWith("@")) {
                type = "SCREEN";
            }

            if (match.startsWith("@")) {
                type = "SCREEN";
            }

            if ((type.equals("ENTITY") && (!entityUsed.contains(match.substring(1)) || !selfEntityUsage)) ||
                    (type.equals("SCREEN") && !screenUsed.contains(match.substring(1)))) {
                UsageInfo usageInfo = new UsageInfo(keyword.getTitle(), artifactType, match.substring(1), type);
                usages.add(usageInfo);

                if (type.equals("ENTITY")) {
                    entityUsed.add(match.substring(1));
                }else{
                    screenUsed.add(match.substring(1));
                }
            }
        }

        // Adds a self row: the keyword is recorded as both source and target, under the same type.
        usages.add(new UsageInfo(keyword.getTitle(), artifactType, keyword.getTitle(), artifactType));
        return usages;
    }

    /**
     * Collects entity names from $ tokens, skipping @ screen tokens and stripping trailing digits.
     * For example, "Save $Order2 for $Customer" gives {Order, Customer}. Because the result is a
     * set, repeated tokens collapse.
     */
    private static Set<String> getEntityUsageInKeywordName(String keywordTitle) {
        Set<String> matchedEntities = new HashSet<>();
        Matcher matcher = entityAndScreenUsagePattern.matcher(keywordTitle);
        while(matcher.find()) {
            String match = matcher.group(1);
            String artifactType = "ENTITY";
            if (match.startsWith("@")) continue;
            // The "\d+$" pattern removes only digits at the end of the token, so "$Order2" becomes
            // "$Order" but "$V2Order" stays unchanged.
            match = match.replaceAll("\\d+$", "");
            matchedEntities.add(match.substring(1));
        }

        return matchedEntities;
    }

    /**
     * Only callbacks contribute rows here. Each callback gives one CALLBACK row under source type
     * PROJECT, plus one ENTITY row per entity named in its keyword, each carrying the callback
     * function and keyword. A project with no callbacks yields an empty list.
     */
    public static List<UsageInfo> getUsageInProject(Project project) {
        List<UsageInfo> usages = new ArrayList<>();

        Map<String, CallBack> callBackMap = project.getCallBacks();

        if (callBackMap != null && !callBackMap.isEmpty()) {
            Collection<CallBack> callBacks = callBackMap.values();
            for (CallBack callBack : callBacks) {
                UsageInfo usage = new UsageInfo(project.getTitle(), "PROJECT", callBack.getCallbackKeyword(), ArtifactType.CALLBACK.getTypeName());
                usages.add(usage);

                Set<String> entities = getEntityUsageInKeywordName(callBack.getCallbackKeyword());
                if (!entities.isEmpty()) {
                    for (String entity : entities) {
                        UsageInfo entityUsage = new UsageInfo(project.getTitle(), "PROJECT", entity, ArtifactType.ENTITY.getTypeName());
                        entityUsage.setCallbackFunction(callBack.getCallbackFunction());
                        entityUsage.setCallbackKeyword(callBack.getCallbackKeyword());
                        usages.add(entityUsage);
                    }
                }
            }
        }

        return usages;
    }

    public static void syncUsageInProject(Project project) {
        // getUsageInProject reads the project's callbacks, so the content is loaded first when it
        // is not already loaded.
        if (!project.isContentLoaded()) {
            project.loadContent();
        }

        List<UsageInfo> usages = getUsageInProject(project);
        // When no usage metadata exists yet, a full rebuild runs first; it already includes a
        // PROJECT entry. The project's own rows are then synced on top under type "PROJECT".
        if (!Utils.checkUsageMetadataExists(project.getDirName())) createUsageMetadataForAllArtifacts(project);
        Utils.syncUsagesInArtifact(project.getDirName(), project.getTitle(), "PROJECT", Utils.toJSON(usages), project.getScriptDir());
    }

    /**
     * Runs five sub-scans, each of which walks all nodes. Rows therefore come out grouped by kind
     * in this order rather than by node, and nothing is deduplicated across the sub-scans.
     */
    private static List<UsageInfo> scanUsagesInFlowChart(FlowChart flowChart) {
        Map<String, Node> fcNodesMap = flowChart.getNodesMap();

        List<UsageInfo> usages = new ArrayList<>();

        List<UsageInfo> attributeUsages = scanEntityAttributeUsagesInFlowChart(flowChart, fcNodesMap);
        usages.addAll(attributeUsages);

        List<UsageInfo> entityUsages = scanEntityAndScreenUsagesInFlowChart(flowChart, fcNodesMap);
        usages.addAll(entityUsages);

        List<UsageInfo> keywordUsages = scanKeywordUsagesInFlowChart(flowChart, fcNodesMap);
        usages.addAll(keywordUsages);

        List<UsageInfo> dataUsages = scanDataSetUsagesInFlowChart(flowChart, fcNodesMap);
        usages.addAll(dataUsages);

        List<UsageInfo> callbackUsage = scanCallBackUsagesInFlowChart(flowChart, fcNodesMap);
        usages.addAll(callbackUsage);

        return usages;
    }

    /**
     * Scans every node, whatever its type, and adds a row for every match, including repeats. The
     * entity name keeps its trailing digits: "$Customer2.name" gives target "Customer2" with attr
     * "name". The attribute is stored by name through setAttr, not by id.
     */
    private static List<UsageInfo> scanEntityAttributeUsagesInFlowChart(FlowChart flowChart, Map<String, Node> nodesMap) {
        List<UsageInfo> usages = new ArrayList<>();
        for (Node node : nodesMap.values()) {
            String nodeContent = node.content();
            Matcher matcher = attributeUsagePatternInFlowchart.matcher(nodeContent);
            while (matcher.find()) {
                String entityName = matcher.group(1);
                String attributeName = matcher.group(2);

                UsageInfo usageInfo = new UsageInfo(flowChart.getFlowChartName(), "FLOWCHART", entityName.substring(1), "ATTRIBUTE", node.id(), nodeContent);
                usageInfo.setAttr(attributeName);
                usages.add(usageInfo);
            }
        }
        return usages;
    }

    private static List<UsageInfo> scanEntityAndScreenUsagesInFlowChart(FlowChart flowChart, Map<String, Node> nodesMap) {
        List<UsageInfo> usages = new ArrayList<>();

        for (Node node : nodesMap.values()) {
            // Only action, state, decision, dynamic-decision and callPath nodes are scanned for $
            // and @ tokens.
            if (node.isAction() || node.isState() || node.isDecision() || node.isDynamicDecision() || node.isCallPath()) {
                //Artifact names can be easily captured from callPath, so no need to extract entities from function call in callPath nodes
                //only extract artifact names from dummy function call
                String nodeContent = node.isCallPath() ?  node.getCallPathDummyFunctionCall(true) : node.content();
                Matcher matcher = entityAndScreenUsagePattern.matcher(nodeContent);
                Set<String> artifactNames = new HashSet<>();
                while (matcher.find()) {
                    String match = matcher.group(1);
                    String artifactType = "ENTITY";
                    if (match.startsWith("@")) {
                        artifactType = "SCREEN";
                    } else{
                        // Entity tokens lose their trailing digits but screen tokens keep theirs.
                        // For example, "$Customer2 opens @Home1" gives ENTITY "Customer" and
                        // SCREEN "Home1". Because artifactNames is created fresh for each node,
                        // deduplication happens within a node only.
                        match = match.replaceAll("\\d+$", "");
                    }
                    String artifactName = match.substring(1);

                    if (!artifactNames.contains(artifactName)) {
                        UsageInfo usageInfo = new UsageInfo(flowChart.getFlowChartName(), "FLOWCHART", artifactName, artifactType, node.id(), nodeContent);
                        usages.add(usageInfo);
                        artifactNames.add(artifactName);
                    }
                }
            }
        }
        return usages;
    }

    /**
     * Adds one KEYWORD row for each function call in action, state and dynamic-decision nodes.
     * Decision and callPath nodes never produce rows here.
     */
    private static List<UsageInfo> scanKeywordUsagesInFlowChart(FlowChart flowChart, Map<String, Node> nodesMap) {
        List<UsageInfo> usages = new ArrayList<>();

        for (Node node : nodesMap.values()) {
            // Skips three kinds of node: those that are not action, state or dynamic decision;
            // state nodes whose content contains "="; and action nodes starting with "@".
            if ((!node.isAction() && !node.isState() && !node.isDynamicDecision()) ||
                    (node.isState() && node.content().contains("=")) ||
                    (node.isAction() && node.content().startsWith("@"))) continue;
            //Artifact names can be easily captured from callPath, so no need to extract keywords from function call in callPath nodes
            String nodeContent = node.content();
            List<String> fnCalls = node.functionCalls();

            for (String fnCall : fnCalls) {
                // Parameters are removed before normalising, so calls that differ only in their
                // arguments map to the same target.
                if (ScriptUtils.isParametersPresent(fnCall)) {
                    fnCall = removeParameters(fnCall);
                }

                // Drops the digits at the end of each $ token so that instance numbers do not
                // create distinct keyword names. For example, "Login as $User2" becomes "Login as
                // $User". The lazy group followed by \b limits removal to digits that end the
                // token.
                fnCall = fnCall.replaceAll("(\\$[^\\s]*?)\\d+\\b", "$1");
                fnCall = fnCall.trim();
                UsageInfo usageInfo = new UsageInfo(flowChart.getFlowChartName(), "FLOWCHART", fnCall, "KEYWORD", node.id(), nodeContent);
                usages.add(usageInfo);
            }
        }
        return usages;
    }

    /**
     * Deletes every match of ScriptUtils.codePatternOnlyParameters and keeps the text between
     * matches. appendReplacement with "" drops each match and appendTail adds whatever follows the
     * last one. Input with no match comes back unchanged.
     */
    private static String removeParameters(String sentence) {
        StringBuffer sb = new StringBuffer();
        Matcher parameterMatcher = ScriptUtils.codePatternOnlyParameters.matcher(sentence);
        while (parameterMatcher.find()) {
            parameterMatcher.appendReplacement(sb, "");
        }
        parameterMatcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Reads data sets from three places: callPath data for each data-loop node, each node's own
     * data set, and path-level data sets. Label nodes are collected in the same pass because
     * getPathName needs all of them after the loop.
     */
    private static List<UsageInfo> scanDataSetUsagesInFlowChart(FlowChart flowChart, Map<String, Node> nodesMap) {
        List<UsageInfo> usages = new ArrayList<>();

        Map<String, String> nodeLabels = new HashMap<>();
        for (Node node : nodesMap.values()) {
            String nodeId = node.id();
            String nodeContent = node.content();
            String nodeType = node.nodeType();

            // Only pathlabel and pathsublabel nodes, compared without regard to case, feed the
            // label map used to build path names.
            if (nodeType.equalsIgnoreCase("pathlabel") || nodeType.equalsIgnoreCase("pathsublabel")) {
                nodeLabels.put(nodeId, nodeContent);
            }

            // A callPath node maps each data-loop node id to its data-set usages, and only the
            // "callDataSet" entry is read. The loop node id is stored on each row, so the same
            // data set used in different loops gives separate rows.
            if (node.isCallPath()) {
                Map<String, Map<String, DataSetUsage>> dsParam = node.getCallPathData().getDataSetPathParam();
                for (String dataLoopNodeId : dsParam.keySet()) {
                    Map<String, DataSetUsage> map = dsParam.get(dataLoopNodeId);
                    DataSetUsage ds = map.get("callDataSet");
                    if (ds == null) continue;

                    if (!Utils.isBlankOrNull(ds.getName())) {
                        UsageInfo usage = new UsageInfo(flowChart.getFlowChartName(), "FLOWCHART", ds.getName(), "DATASETS", node.id(), node.content());
                        usage.setDataLoopNodeId(dataLoopNodeId);
                        usages.add(usage);
                    }
                    if (!Utils.isBlankOrNull(ds.getGroupName())) {
                        // Group rows keep the data-set name as the target and carry the group
                        // separately. They are added independently of the name row, so one usage
                        // can produce both rows.
                        UsageInfo usage = new UsageInfo(flowChart.getFlowChartName(), "FLOWCHART", ds.getName(), "DATASETS_GROUP", node.id(), node.content());
                        usage.setDatasetGroup(ds.getGroupName());
                        usage.setDataLoopNodeId(dataLoopNodeId);
                        usages.add(usage);
                    }
                }
            }

            // Runs for every node, including callPath nodes, so a callPath node can contribute
            // both loop-level and node-level rows.
            DataSetUsage ds = node.getDataSet();

            if (ds == null) continue;
            if (!Utils.isBlankOrNull(ds.getName())) {
                usages.add(new UsageInfo(flowChart.getFlowChartName(), "FLOWCHART", ds.getName(), "DATASETS", node.id(), node.content()));
            }
            if (!Utils.isBlankOrNull(ds.getGroupName())) {
                UsageInfo usage = new UsageInfo(flowChart.getFlowChartName(), "FLOWCHART", ds.getName(), "DATASETS_GROUP", node.id(), node.content());
                usage.setDatasetGroup(ds.getGroupName());
                usages.add(usage);
            }
        }

        Map<String, PathData> pathNamesMap = flowChart.getPathNamesMap();
        if (pathNamesMap != null && !pathNamesMap.isEmpty()) {
            Collection<PathData> pathNamesValues = pathNamesMap.values();

            // pathIndex is the position in pathNamesMap.values() iteration order. It also advances
            // for paths without a data set, so it stays aligned with that order.
            int pathIndex = 0;
            for (PathData pathData : pathNamesValues) {
                String pathName = getPathName(pathData, nodeLabels);

                DataSetUsage pathDataSet = pathData.getDataSet();

                if (pathDataSet != null) {
                    String dsName = pathDataSet.getName();
                    String dsGroup = pathDataSet.getGroupName();

                    if (!Utils.isBlankOrNull(dsName)) {
                        // Path-level rows use the four-argument constructor, so they carry no node
                        // id or node content, only the path name and index.
                        UsageInfo usage = new UsageInfo(flowChart.getFlowChartName(), "FLOWCHART", dsName, "DATASETS");
                        usage.setPathName(pathName);
                        usage.setPathIndex(pathIndex);
                        usages.add(usage);
                    }
                    if (!Utils.isBlankOrNull(dsGroup)) {
                        UsageInfo usage = new UsageInfo(flowChart.getFlowChartName(), "FLOWCHART", dsName, "DATASETS_GROUP");
                        usage.setDatasetGroup(dsGroup);
                        usage.setPathName(pathName);
                        usage.setPathIndex(pathIndex);
                        usages.add(usage);
                    }
                }

                pathIndex++;
            }
        }

        return usages;
    }

    /**
     * An explicit path name wins. Otherwise the labels of the label nodes along pathKey are
     * trimmed and joined in key order. For example, pathKey [n1, n4, n7] with labels n1="Login "
     * and n7="Checkout" gives "Login - Checkout". Unlabelled ids are skipped, and if no id is
     * labelled the result is "".
     */
    private static String getPathName(PathData pathData, Map<String, String> nodeLabels) {
        if (!Utils.isBlankOrNull(pathData.getPathName())) return pathData.getPathName();

        List<String> pathLabels = new ArrayList<>();
        String[] pathKey = pathData.getPathKey();
        for(String nodeId : pathKey){
            if(nodeLabels.containsKey(nodeId)) {
                pathLabels.add(nodeLabels.get(nodeId).trim());
            }
        }

        return String.join(" - ", pathLabels);
    }

    /**
     * Reports flowchart-level callbacks first, then each path's callbacks tagged with the path
     * name and index. Every callback gives a CALLBACK row plus ENTITY rows for the $ tokens in its
     * keyword, with digits stripped by getEntityUsageInKeywordName.
     */
    private static List<UsageInfo> scanCallBackUsagesInFlowChart(FlowChart flowChart, Map<String, Node> nodesMap) {
        List<UsageInfo> usages = new ArrayList<>();
        String usageArtifactType = ArtifactType.FLOWCHART.getTypeName();

        Map<String, CallBack> callBackMap = flowChart.getCallBacks();

        if (callBackMap != null && !callBackMap.isEmpty()) {
            Collection<CallBack> callBacks = callBackMap.values();
            for (CallBack callBack : callBacks) {
                UsageInfo usage = new UsageInfo(flowChart.getFlowChartName(), usageArtifactType, callBack.getCallbackKeyword(), ArtifactType.CALLBACK.getTypeName());
                usages.add(usage);

                Set<String> entities = getEntityUsageInKeywordName(callBack.getCallbackKeyword());
                if (!entities.isEmpty()) {
                    for (String entity : entities) {
                        UsageInfo entityUsage = new UsageInfo(flowChart.getFlowChartName(), ArtifactType.FLOWCHART.getTypeName(), entity, ArtifactType.ENTITY.getTypeName());
                        entityUsage.setCallbackFunction(callBack.getCallbackFunction());
                        entityUsage.setCallbackKeyword(callBack.getCallbackKeyword());
                        usages.add(entityUsage);
                    }
                }
            }
        }

        // Rebuilds the label map with the same rule as the data-set scan, so path names match
        // between data-set rows and callback rows.
        Map<String, String> nodeLabels = new HashMap<>();
        for (Node node : nodesMap.values()) {
            String nodeId = node.id();
            String nodeContent = node.content();
            String nodeType = node.nodeType();

            if (nodeType.equalsIgnoreCase("pathlabel") || nodeType.equalsIgnoreCase("pathsublabel")) {
                nodeLabels.put(nodeId, nodeContent);
            }
        }

        Map<String, PathData> pathNamesMap = flowChart.getPathNamesMap();
        if (pathNamesMap != null && !pathNamesMap.isEmpty()) {
            Collection<PathData> pathNamesValues = pathNamesMap.values();

            int pathIndex = 0;
            for (PathData pathData : pathNamesValues) {
                String pathName = getPathName(pathData, nodeLabels);

                // From here the variable holds the path's own callbacks, not the flowchart-level
                // ones.
                callBackMap = pathData.getCallBacks();

                if (callBackMap != null && !callBackMap.isEmpty()) {
                    Collection<CallBack> callBacks = callBackMap.values();
                    for (CallBack callBack : callBacks) {
                        UsageInfo usage = new UsageInfo(flowChart.getFlowChartName(), usageArtifactType, callBack.getCallbackKeyword(), ArtifactType.CALLBACK.getTypeName());
                        usage.setPathName(pathName);
                        usage.setPathIndex(pathIndex);
                        usages.add(usage);

                        Set<String> entities = getEntityUsageInKeywordName(callBack.getCallbackKeyword());
                        if (!entities.isEmpty()) {
                            for (String entity : entities) {
                                UsageInfo entityUsage = new UsageInfo(flowChart.getFlowChartName(), ArtifactType.FLOWCHART.getTypeName(), entity, ArtifactType.ENTITY.getTypeName());
                                entityUsage.setPathIndex(pathIndex);
                                entityUsage.setPathName(pathName);
                                entityUsage.setCallbackFunction(callBack.getCallbackFunction());
                                entityUsage.setCallbackKeyword(callBack.getCallbackKeyword());
                                usages.add(entityUsage);
                            }
                        }
                    }
                }
                pathIndex++;
            }
        }

        return usages;
    }

    /**
     * Adds one ATTRIBUTE row per default generator, followed by that generator's ACCESSOR_ENTITY
     * rows, and ends with a self ENTITY row. Source and target are both the entity's artifact
     * name, because these rows describe what the entity defines.
     */
    private static List<UsageInfo> scanUsagesInEntity(EntityField entity) {
        List<UsageInfo> usages = new ArrayList<>();
        Map<String, Generator> defaultGenerators = entity.getDefaultGenerator();

        for (String attrId : defaultGenerators.keySet()) {
            Generator generator = defaultGenerators.get(attrId);
            UsageInfo attrUsage = new UsageInfo(entity.getArtifact().getName(), "ENTITY", entity.getArtifact().getName(), "ATTRIBUTE", generator.getAttrName(), generator.getAttrId(), null, null);
            usages.add(attrUsage);

            List<Map<String, Object>> accessors = generator.getAccessors();
            if (accessors != null && !accessors.isEmpty()) {
                for (Map<String, Object> accMap : accessors) {
                    // Accessor maps are read through the "id" and "name" keys and cast to String.
                    // The values must be strings or the cast throws, and entries missing either
                    // value are skipped.
                    String accId = (String) accMap.get("id");
                    String accName = (String) accMap.get("name");

                    if (accId == null || accName == null) continue;

                    UsageInfo accUsage = new UsageInfo(entity.getArtifact().getName(), "ENTITY", entity.getArtifact().getName(), "ACCESSOR_ENTITY", generator.getAttrName(), generator.getAttrId(), accName, accId);
                    usages.add(accUsage);
                }
            }
        }

        usages.add(new UsageInfo(entity.getArtifact().getName(), "ENTITY", entity.getArtifact().getName(), "ENTITY"));
        return usages;
    }

    /**
     * Adds one ACCESSOR_SCREEN row per accessor that has both an id and a name, then a self SCREEN
     * row.
     */
    private static List<UsageInfo> scanUsagesInScreen(Screen screen) {
        List<UsageInfo> usages = new ArrayList<>();

        List<ScreenAccessor> accessors = screen.getAccessors();
        if (accessors != null && !accessors.isEmpty()) {
            for (ScreenAccessor accMap : accessors) {
                String accId = accMap.getId();
                String accName = accMap.getName();

                if (accId == null || accName == null) continue;

                UsageInfo accUsage = new UsageInfo(screen.getArtifactName(), "SCREEN", screen.getArtifactName(), "ACCESSOR_SCREEN");
                accUsage.setAccId(accId);
                accUsage.setAccName(accName);
                usages.add(accUsage);
            }
        }

        usages.add(new UsageInfo(screen.getArtifactName(), "SCREEN", screen.getArtifactName(), "SCREEN"));
        return usages;
    }

    /**
     * For each source artifact, adds a DATASETS row, decides whether its CSV is grouped and loads
     * it that way. Then, for each group, it reports the group once and adds entity and attribute
     * rows taken from the header row.
     */
    private static List<UsageInfo> scanUsagesInDataSet(DataSet dataSet) {
        List<UsageInfo> usages = new ArrayList<>();

        // groupUsed and groupEntityAttrMap span all sources of this DataSet. A group already
        // reported by an earlier source adds no new group row, and entities and attributes already
        // recorded under that group name are not repeated.
        Set<String> groupUsed = new HashSet<>();
        Map<String, Map<String, Set<String>>> groupEntityAttrMap = new HashMap<>();

        for (Artifact dataSource : dataSet.getArtifacts()) {
            String datasetName = dataSource.getName();
            usages.add(new UsageInfo(datasetName, "DATASETS", datasetName, "DATASETS"));

            CSVDataSets csv = new CSVDataSets();
            // The content is parsed twice: first as a raw 2D list to decide whether it is grouped,
            // then by CSVDataSets.load in the chosen mode.
            boolean isGroupedCSVData = CSVDataSets.isCSVDataGrouped(CSVUtils.readCSVDataAs2DList(dataSource.getContent(), true));
            csv.load(dataSource.getContent(), isGroupedCSVData);

            List<Map<String, List<List<String>>>> groupedDataSets = csv.getGroupedDataSets();

            for (Map<String, List<List<String>>> dataGroup : groupedDataSets) {
                for (String groupName : dataGroup.keySet()) {
                    List<List<String>> data = dataGroup.get(groupName);

                    // The first row of each group is taken as its header, and the data rows are
                    // never inspected. Each group therefore needs at least one row.
                    List<String> headers = data.get(0);

                    // An empty group name is renamed "default" before deduplication, so
                    // empty-named groups from different sources share one entry.
                    if (groupName.isEmpty()) groupName = "default";
                    if (!groupUsed.contains(groupName)) {
                        UsageInfo datasetGroupUsage = new UsageInfo(datasetName, "DATASETS", datasetName, "DATASETS_GROUP");
                        datasetGroupUsage.setDatasetGroup(groupName);
                        usages.add(datasetGroupUsage);

                        groupUsed.add(groupName);
                        groupEntityAttrMap.put(groupName, new HashMap<>());
                    }

                    Set<String> entityUsed = new HashSet<>();
                    Set<String> attrUsed = new HashSet<>();

                    for (String header : headers) {
                        Matcher matcher = attributeUsagePatternInFlowchart.matcher(header);

                        while (matcher.find()) {
                            String entityInstance = matcher.group(1); //entity instance, entity of # instance
                            // For example, "$Customer2.name" gives entityInstance "$Customer2",
                            // entity "$Customer" and attribute "name". The rows use "Customer".
                            String entity = entityInstance.replaceAll("\\d+$", "");
                            String attribute = matcher.group(2);

                            if (Utils.isBlankOrNull(entity)) continue;

                            // Looks up the entity's attribute name-to-id map for each match. When
                            // the entity is not found, the map is empty and attrId stays "".
                            Map<String, String> attrMap = getEntityAttributesMap(dataSource.getProject(), entity.substring(1));

                            if (!entityUsed.contains(entity) && !groupEntityAttrMap.get(groupName).containsKey(entity)) {
                                UsageInfo groupEntityUsage = new UsageInfo(datasetName, "DATASETS", entity.substring(1), "ENTITY");
                                groupEntityUsage.setDatasetGroup(groupName);
                                usages.add(groupEntityUsage);

                                entityUsed.add(entity);
                                groupEntityAttrMap.get(groupName).put(entity, new HashSet<>());
                            }

                            if (!Utils.isBlankOrNull(attribute)) {
                                String attrId = "";
                                if (attrMap.containsKey(attribute)) {
                                    attrId = attrMap.get(attribute);
                                }

                                // The inner set for the entity always exists at this point,
                                // because the block above creates it on the entity's first
                                // sighting in this group.
                                if (!attrUsed.contains(entity + "." + attribute) && !groupEntityAttrMap.get(groupName).get(entity).contains(attribute)) {
                                    UsageInfo groupAttrUsage = new UsageInfo(datasetName, "DATASETS", entity.substring(1), "ATTRIBUTE");
                                    groupAttrUsage.setDatasetGroup(groupName);
                                    groupAttrUsage.setAttr(attribute);

                                    // An attribute id is attached only when the entity defines an
                                    // attribute with this name. Otherwise the row carries the name
                                    // alone.
                                    if (!attrId.isEmpty()) {
                                        groupAttrUsage.setAttrId(attrId);
                                    }
                                    usages.add(groupAttrUsage);

                                    attrUsed.add(entity + "." + attribute);
                                    groupEntityAttrMap.get(groupName).get(entity).add(attribute);
                                }

                            }
                        }
                    }
                }
            }
        }

        return usages;
    }

    /**
     * Joins each UsageInfo.toJSON() result with ", " inside square brackets. An empty list gives
     * "[]".
     */
    private static String getUsagesJson(List<UsageInfo> usages) {
        StringBuilder usagesJson = new StringBuilder("[");
        for (int i = 0; i < usages.size(); i++) {
            usagesJson.append(usages.get(i).toJSON());
            if (i != usages.size() - 1) {
                usagesJson.append(", ");
            }
        }
        usagesJson.append("]");

        return usagesJson.toString();
    }

    /**
     * Rebuilds the project and artifact from their JSON. Unlike syncUsages(Artifact), it returns
     * without writing anything when no usage metadata exists yet, so it never triggers a full
     * rebuild.
     */
    public static void syncUsages(String projectJson, String artifactJson, String scriptDir, String artifactName, String conflictType, boolean hasEnvs) {
        Project project = com.peldedex.valai.core.util.Utils.getProjectFromJson(projectJson, scriptDir);
        Artifact artifact = com.peldedex.valai.core.util.Utils.getArtifactFromJson(artifactJson, project, artifactName, conflictType, hasEnvs);
        if (!Utils.checkUsageMetadataExists(project.getDirName())) {
            return;
        }
        syncUsages(artifact);
    }

    /**
     * updatesMap maps an artifact type name to the names of changed artifacts. projectPath has the
     * form ".../flowchartsdata/<project>", optionally with a trailing slash. For example,
     * "/work/s/flowchartsdata/Shop/" gives scriptDir "/work/s" and projectName "Shop".
     */
    public static void syncUsagesForMultipleArtifacts(String projectPath, Map<String, Set<String>> updatesMap) {
        if (projectPath.endsWith("/")) projectPath = projectPath.substring(0, projectPath.length() - 1);
        // Requires "/flowchartsdata" in the path. Without it, lastIndexOf returns -1 and substring
        // throws.
        String scriptDir = projectPath.substring(0, projectPath.lastIndexOf("/flowchartsdata"));
        String projectName = projectPath.substring(projectPath.lastIndexOf("/") + 1);

        Project project = Utils.loadProjectFromFilesystem(projectName, scriptDir, false);

        ArtifactMetadataLoader artifactMetadataLoader = new ArtifactMetadataLoader();
        Map<String, Map<String, Object>> allUpdatedUsages = new HashMap<>();

        for (String artifactType : updatesMap.keySet()) {
            try {
                if (updatesMap.containsKey(artifactType) && !updatesMap.get(artifactType).isEmpty()) {
                    // Builds minimal metadata, with the name and null, for each changed name. The
                    // keys come from a Set, so the merge function never meets a real clash.
                    ConcurrentHashMap<String, ArtifactMetadata> artifactMetadataMap = updatesMap.get(artifactType).stream()
                            .collect(Collectors.toConcurrentMap(artifactName -> artifactName,
                                    artifactName -> new ArtifactMetadata(artifactName, null),
                                    (existing, replacement) -> existing, ConcurrentHashMap::new));

                    artifactMetadataLoader.addArtifactMetadata(artifactType, artifactMetadataMap);
                    // Scans only the artifacts whose metadata the loader returns for this type,
                    // and gets back a map from name to usage list.
                    Map<String, Object> updatedUsages = createUsageMetadataForAllArtifactsOfTypeMultiThreaded(project, artifactType, artifactMetadataLoader.getArtifactsMetadataForAllEnv(artifactType));

                    if (!updatedUsages.isEmpty()) {
                        allUpdatedUsages.put(artifactType, updatedUsages);
                    }
                }
            } catch (Exception ex) {
                // A failure for one type is logged and that type's results are left out. The
                // remaining types still run.
                System.out.println("Exception while updating usages for artifacts: " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        // Writes everything in one call, and only when at least one type produced usages. The
        // trailing true is passed here but not by the full rebuild.
        if (!allUpdatedUsages.isEmpty()) {
            Utils.syncAllUsages(project.getDirName(), Utils.toJSON(allUpdatedUsages), project.getScriptDir(), true);
        }
    }

    /**
     * Scans the artifact before checking for metadata. If none exists, a full rebuild runs first,
     * and that rebuild already covers this artifact; this artifact's rows are then synced.
     */
    public static void syncUsages(Artifact artifact) {
        List<UsageInfo> usages = scanUsages(artifact);
        if (!Utils.checkUsageMetadataExists(artifact.getProject().getDirName())) {
            createUsageMetadataForAllArtifacts(artifact.getProject());
        }

        Utils.syncUsagesInArtifact(artifact.getProject().getDirName(), artifact.getName(), artifact.getTypeName(), Utils.toJSON(usages), artifact.getProject().getScriptDir());
    }

    public static void syncUsages(Project project, String usagesList) {
        if (!Utils.checkUsageMetadataExists(project.getDirName())) {
            createUsageMetadataForAllArtifacts(project);
        }

        // usagesList is passed through unchanged as ready-made JSON.
        Utils.syncUsagesInArtifacts(project.getDirName(), usagesList, project.getScriptDir());
    }

    private static Map<String, Object> createUsageMetadataForAllArtifactsOfTypeMultiThreaded(Project project, String artifactType, List<ArtifactMetadata> metadataList) throws Exception {
        return createUsageMetadataForAllArtifactsOfTypeMultiThreaded(project, artifactType, metadataList, false);
    }

    /**
     * Submits one pool task per metadata entry and waits for all of them. The result maps each
     * artifact name to its List<UsageInfo>, or to a list of maps when asMap is true. Entities are
     * taken from the in-memory project and other types are loaded from the filesystem. Artifacts
     * that fail to load, or whose task throws, are missing from the result.
     */
    private static Map<String, Object> createUsageMetadataForAllArtifactsOfTypeMultiThreaded(Project project, String artifactType, List<ArtifactMetadata> metadataList, boolean asMap) throws Exception {
        // A ConcurrentHashMap is used because pool threads put into it at the same time.
        Map<String, Object> artifactUsages = new ConcurrentHashMap<>();
        // The latch count equals the number of tasks, and countDown in finally lets await return
        // even when a task throws. An empty list gives a count of 0, so await returns at once with
        // an empty map.
        CountDownLatch barrier = new CountDownLatch(metadataList.size());
        for (ArtifactMetadata artifactMetadata : metadataList) {
            usageMetadataForArtifactsPool.execute(() -> {
                try {
                    Artifact artifact = null;
                    if (!artifactType.equalsIgnoreCase(ArtifactType.ENTITY.getTypeName())) {
                        artifact = Utils.loadArtifactFromFilesystem(project, ArtifactType.valueOfName(artifactType), artifactMetadata);
                    } else {
                        artifact = project.getArtifactsByTypeAndName(ArtifactType.valueOfName(artifactType), artifactMetadata.getName(), -1L);
                    }

                    if (artifact != null) {
                        String artifactName = artifactMetadata.getName();
                        List<UsageInfo> usages = scanUsages(artifact);
                        if (!asMap) {
                            // If two metadata entries share a name, the task that finishes last
                            // keeps its entry.
                            artifactUsages.put(artifactName, usages);
                        } else {
                            artifactUsages.put(artifactName, usages.stream().map((UsageInfo::toMap)).collect(Collectors.toList()));
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("Exception while getting usage metadata for '" + artifactMetadata.getName() + "' [" + artifactType + "] : " + ex.getMessage());
                    // The rethrown exception ends on the pool thread, not in the caller. The
                    // caller only sees a map without this artifact.
                    throw ex;
                } finally {
                    barrier.countDown();
                }
            });
        }

        try {
            // If the wait is interrupted, the exception is logged and rethrown to the caller.
            barrier.await();
            return artifactUsages;
        } catch (Exception ex) {
            System.out.println("Barrier interrupted: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Processes types one after another, with the artifacts of each type scanned in parallel. A
     * failure in any type is wrapped in a RuntimeException and aborts the whole call. Project
     * content is loaded after the types are scanned and just before the callback scan. The method
     * adds a PROJECT entry keyed by the project title and returns JSON instead of syncing.
     */
    public static String getUsagesForAllArtifacts(String projectDir, String scriptDir) {
        Project project = Utils.loadProjectWithScriptDir(projectDir, scriptDir);
        Map<String, Object> artifactsUsageMap = new ConcurrentHashMap<>();

        ArtifactMetadataLoader artifactMetadataLoader = project.getArtifactsMetadata();
        for (String artifactType : artifactMetadataLoader.getMetadataKeys()) {
            Map<String, Object> artifactUsages = null;
            try {
                artifactUsages = createUsageMetadataForAllArtifactsOfTypeMultiThreaded(project, artifactType, artifactMetadataLoader.getArtifactsMetadataForAllEnv(artifactType));
                artifactsUsageMap.put(artifactType, artifactUsages);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        if (!project.isContentLoaded()) {
            project.loadContent();
        }

        List<UsageInfo> projectUsages = getUsageInProject(project);
        Map<String, List<UsageInfo>> usagesMap = new HashMap<>();
        usagesMap.put(project.getTitle(), projectUsages);
        artifactsUsageMap.put("PROJECT", usagesMap);

        return Utils.toJSON(artifactsUsageMap);
    }

    /**
     * Submits one task per artifact type to the type pool, and each task fans out its artifacts
     * through the per-artifact method. After all tasks finish, it adds the PROJECT entry, logs the
     * elapsed time and writes everything with syncAllUsages.
     */
    public static void createUsageMetadataForAllArtifacts(Project project) {
        Date start = new Date();

        Map<String, List<String>> artifactNamesMap = project.getArtifactNames();

        Map<String, Object> artifactsUsageMap = new ConcurrentHashMap<>();
        Map<String, Object> artifactUsageTimeTracking = new ConcurrentHashMap<>();

        ArtifactMetadataLoader artifactsMetadataLoader = project.getArtifactsMetadata();

        boolean MULTI_THREADED = true;
        List<String> metadataKeys = artifactsMetadataLoader.getMetadataKeys();
        // The latch holds one count per type, and each type task counts down in finally.
        CountDownLatch barrier = new CountDownLatch(metadataKeys.size());
        for (String artifactType : metadataKeys) {
            if (!MULTI_THREADED) {
                Map<String, List<UsageInfo>> artifactUsages = new HashMap<>();
                for (String artifactName : artifactNamesMap.get(artifactType)) {
                    Artifact artifact = project.getArtifactsByTypeAndName(ArtifactType.valueOfName(artifactType), artifactName, null);
                    if (artifact == null) continue;

                    List<UsageInfo> usages = scanUsages(artifact);
                    artifactUsages.put(artifactName, usages);
                }
                artifactsUsageMap.put(artifactType, artifactUsages);
            } else {
                usageMetadataForTypePool.execute(() -> {
                    try {
                        List<ArtifactMetadata> artifactMetadataList = artifactsMetadataLoader.getArtifactsMetadataForAllEnv(artifactType);
                        // asMap is true here, so each artifact's usages are stored as a list of
                        // maps.
                        Map<String, Object> artifactUsages = UsageHelper.createUsageMetadataForAllArtifactsOfTypeMultiThreaded(project, artifactType, artifactMetadataList, true);
                        artifactsUsageMap.put(artifactType, artifactUsages);
                    } catch (Exception ex) {
                        // A failing type is logged and its key is absent from the output. The
                        // other types are still written.
                        System.out.println("Exception while creating usage metadata for " + artifactType + " : " + ex.getMessage());
                        ex.printStackTrace();
                    } finally {
                        barrier.countDown();
                    }
                });
            }
        }

        if (MULTI_THREADED) {
            try {
                // An interrupted wait is logged and the method carries on, so it can write
                // whatever types have finished by then.
                barrier.await();
            } catch (Exception ex) {
                System.out.println("Barrier interrupted exception: " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        if (!project.isContentLoaded()) {
            project.loadContent();
        }

        List<UsageInfo> projectUsages = getUsageInProject(project);
        Map<String, List<UsageInfo>> usagesMap = new HashMap<>();
        usagesMap.put(project.getTitle(), projectUsages);
        artifactsUsageMap.put("PROJECT", usagesMap);

        Date end = new Date();
        // Times of 1000 ms or less are printed in milliseconds. Longer times are printed as whole
        // seconds by integer division: 2500 prints "2 seconds (2500 ms)".
        long timeTaken = end.getTime() - start.getTime();

        System.out.println("Creating Usage metadata for project: " + project.getTitle() + " - Time taken: " + (timeTaken <= 1000 ? timeTaken + "ms" : (timeTaken / 1000) + " seconds (" + timeTaken + " ms)"));

        Utils.syncAllUsages(project.getDirName(), Utils.toJSON(artifactsUsageMap), project.getScriptDir());
    }

    /**
     * Returns a map from attribute name to attribute id, built from the entity's default
     * generators. A missing entity gives an empty map. If two generators share a name, the one
     * seen later in keySet order wins.
     */
    private static Map<String, String> getEntityAttributesMap(Project project, String entity) {
        Artifact artifact = project.getArtifactsByTypeAndName(ArtifactType.ENTITY, entity, null);
        Map<String, String> attributesMap = new HashMap<>();
        if (artifact == null) return attributesMap;

        EntityField entityField = new EntityField(artifact);
        Map<String, Generator> defaultGenerator = entityField.getDefaultGenerator();

        for (String attrId : defaultGenerator.keySet()) {
            String attrName = defaultGenerator.get(attrId).getAttrName();
            attributesMap.put(attrName, attrId);
        }

        return attributesMap;
    }
}
