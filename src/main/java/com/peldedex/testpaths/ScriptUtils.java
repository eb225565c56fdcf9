/*
 * Static helpers that turn keyword and node text into generated script code. Entity references
 * written as $name are found with the shared regex patterns, then renumbered, renamed, or stripped
 * of indices and parameters. Keyword titles become function names by encoding symbols and
 * capitalizing words behind a _tfc_ style prefix. Other helpers emit script fragments: launch
 * calls for Windows, SAP GUI, Java, Android and iOS apps, include steps, a merge-conflict failure
 * log, extra-parameter variables, entity data objects, and string literals with {{$var}} templates
 * spliced in. The only shared state is the final compiled patterns, and several methods also
 * record side results in a caller-supplied list or map.
 */
package com.peldedex.testpaths;

import com.peldedex.testpaths.entityfields.EntityField;
import com.peldedex.testpaths.scripts.FunctionCall;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptUtils {
    /**
     * Matches a $ and the run of characters after it up to a $, '(', space or '?', captured in
     * group 1. The run may be empty and keeps dots, commas and ')', so "$user.name," yields
     * "user.name,".
     */
    public static final Pattern codePatternOnlyEntity = Pattern.compile("\\$([^$( ?]*)");
    /**
     * Same as codePatternOnlyEntity, but the name also stops at a comma or ')', so inside a list
     * such as "($a, $b)" it yields "a" and "b".
     */
    public static final Pattern codePatternUpdateKeywordEntity = Pattern.compile("\\$([^$( ,?)]*)");
    /**
     * Matches one parenthesised group with no nested parentheses; group 1 is the inner text and
     * group 2 the closing ')'. In "f(a(b))" it finds only "(b)".
     */
    public static final Pattern codePatternOnlyParameters = Pattern.compile("\\(([^()]*)([)])");
    /**
     * Like codePatternOnlyParameters, but it also takes the whitespace before '(', so replacing a
     * match with "" drops that space too.
     */
    public static final Pattern codePatternPrefixSpaceAndParameters = Pattern.compile("\\s*\\(([^()]*)([)])");
    /**
     * Matches $name(...) where the name is letters, marks, digits or underscores and optional
     * whitespace may precede the '('. The list may hold only those characters plus comma, '=',
     * quotes and spaces, so a '.', '-' or nested '(' inside it prevents a match. Group 1 is the
     * name together with its list.
     */
    public static final Pattern codePatternEntityWithParameters = Pattern.compile("\\$([\\p{L}\\p{Mn}\\p{Mc}\\p{Nd}_]*[\\s]*[\\(]{1}[\\p{L}\\p{Mn}\\p{Mc}\\p{Nd}_,=\"' ]*[\\)]{1})");
    /**
     * Splits an entity instance into a base and trailing digits: group 1 is $ plus a lazily
     * matched name and group 2 the digits. The word boundary forces the digits to be the final
     * ones, so "$custom2 " gives "$custom" and "2", while "$custom " gives "$custom" and "".
     */
    public static final Pattern codePatternEntityInstance = Pattern.compile("(\\$[^$(?. ]+?)(\\d*)\\b");
    /**
     * Matches {{$var}} templates whose variable starts with a letter or underscore and may go on
     * with dotted fields or [..] parts, e.g. "{{$user.name}}" or "{{$rows[0]}}". Group 1 is the
     * whole template.
     */
    public static final Pattern templateRegex = Pattern.compile("(\\{\\{\\$([a-zA-Z_][a-zA-Z0-9_]*)(([.]?[a-zA-Z_][a-zA-Z0-9_]*)|(\\[.*?]))*}})");

    /**
     * Passes null, so the stripped entity name is not recorded anywhere.
     */
    public static String removeIndexFromScreen(String screen){
        return removeIndexFromScreen(screen, null);
    }

    /**
     * Splits at the first '=' and trims both sides, then strips the index from the entity part
     * with Expression.getEntityNoIx unless it is "none". For example, "Login = none" becomes
     * "Login=none". Text without '=' comes back unchanged and adds nothing to entityNames; screen
     * must not be null.
     */
    public static String removeIndexFromScreen(String screen, List<String> entityNames){
        if(!screen.contains("=")){
            return screen;
        }
        int eqIx = screen.indexOf("=");
        String entityName = screen.substring(eqIx+1).trim();
        String entityNoIx = "none";
        if(!"none".equals(entityName)){
            entityNoIx = Expression.getEntityNoIx(entityName);
            if(entityNames != null){
                entityNames.add(entityNoIx);
            }
        }
        return screen.substring(0, eqIx).trim() + "=" + entityNoIx;
    }

    // Method to capitalize a sentence
    public static String capitalizeSentence(String s) {
        // Joins the capitalized words with single spaces.
        return capitalizeSentence(s, " ");
    }

    // Method to capitalize a sentence with an optional delimiter
    public static String capitalizeSentence(String s, String delim) {
        return capitalizeSentence(s, delim, false);
    }

    // Private method to handle value normalization and capitalization
    private static String capitalizeSentence(String s, String delim, boolean isSystemKeyword) {
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return s;
        }

        // Text starting with "[" is treated as a system keyword
        if(!isSystemKeyword) isSystemKeyword = s.startsWith("[");

        // Normalize the string to handle special symbols and non-standard characters
        StringBuilder normalized = new StringBuilder(s.length());

        // In normal text each disallowed symbol is kept as a _TFC_<char code>_TFC_ marker, so
        // titles that differ only in such a symbol still give different names. With "_" as
        // delimiter, "open page.one" becomes "open page_TFC_46_TFC_one" and finally
        // "Open_Page_TFC_46_TFC_One". System keywords skip this step, so their symbols act only as
        // word separators.
        if(!isSystemKeyword){
            // Regex pattern to match any character that is not a letter, mark, digit, space, underscore, bracket, '=' or '!'
            String invalidCharRegex = "[^\\p{L}\\p{Mn}\\p{Mc}\\p{Nd} _\\[\\]=!]";

            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                // Each char is tested on its own, so a character outside the Basic Multilingual
                // Plane is seen as two surrogate halves and becomes two markers.
                String strChar = String.valueOf(ch);

                // Check if the character is outside the allowed set
                if (strChar.matches(invalidCharRegex)) {
                    // Add special marker to handle symbols and transliterated characters instead of omitting them
                    normalized.append("_TFC_").append(((int)ch)).append("_TFC_");
                } else {
                    normalized.append(ch);
                }
            }
        }else{
            // With "_" as delimiter, "[Open] page.one" splits into Open, page and one and gives
            // "Open_Page_One".
            normalized.append(s);
        }

        // Split on runs of characters that are not letters, marks or digits
        String[] tokens = normalized.toString().split("[^\\p{L}\\p{Mn}\\p{Mc}\\p{Nd}]+");

        // Underscores, spaces, brackets, '=' and '!' survive normalization but count as separators
        // in the split. Only a leading separator yields an empty token, which the length check
        // skips, so the delimiter is never doubled or placed at either end.
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            token = token.trim();
            if (token.length() > 0) {
                if (sb.length() != 0) {
                    sb.append(delim);
                }
                // Capitalize all words
                sb.append(capitalize(token));
            }
        }
        return sb.toString();
    }

    // Method to upper-case the first character of a string
    public static String capitalize(String token) {
        // Only the first char is upper-cased and the rest keeps its case, so "TFC" stays "TFC" and
        // "iPhone" becomes "IPhone".
        if (token == null) {
            return null;
        }
        if (token.length() == 0) {
            return token;
        }

        return "" + Character.toUpperCase(token.charAt(0)) + token.substring(1);
    }

    public static String makeFunctionName(String s){
        // Uses the plain "_tfc_" prefix, so "login user" becomes "_tfc_Login_User".
        return makeFunctionName(s, getFunctionNamePrefix());
    }

    public static String makeFunctionName(String s, boolean isSystemKeyword){
        // A system keyword gets the "_tfc_sys_" prefix and skips the symbol markers even without a
        // leading "[".
        return makeFunctionName(s, getFunctionNamePrefix(false, isSystemKeyword), isSystemKeyword);
    }

    public static String makeFunctionName(String s, String prefix){
        return makeFunctionName(s, prefix, false);
    }

    public static String makeFunctionName(String s, String prefix, boolean isSystemKeyword){
        // A null title makes capitalizeSentence return null, which string concatenation renders as
        // "null" after the prefix.
        return prefix + capitalizeSentence(s, "_", isSystemKeyword);
    }

    public static String capitalizeEntityName(String s){
        // Gives the same marker encoding and "_" joining as function names, but with no prefix.
        return capitalizeSentence(s, "_");
    }

    /**
     * Renumbers the $ entities of a keyword text by type, in order of appearance. Each name is
     * reduced with Expression.getEntityNoIx; the first of a type keeps the bare type and later
     * ones get 2, 3 and so on. If "$user5" and "$user9" both reduce to "user", "$user5 and $user9"
     * becomes "$user and $user2". A leading quote is dropped, and empty text gives null.
     */
    public static String makeKeywordTitle(String nodeText, List<String> entityNames, List<String> origEntityNames){
        nodeText = nodeText.trim();
        if(nodeText.startsWith("'")){
            nodeText = nodeText.substring(1);
        }
        if(nodeText.length() == 0){
            return null;
        }
        Matcher matcher = codePatternOnlyEntity.matcher(nodeText);
        StringBuffer sb = new StringBuffer();
        Map<String, AtomicInteger> entityTypeCount = new HashMap<>();
        while (matcher.find()) {
            String entityName = matcher.group(1).trim();
            String entityType = Expression.getEntityNoIx(entityName);
            if(!entityTypeCount.containsKey(entityType)){
                entityTypeCount.put(entityType, new AtomicInteger());
            }
            int ix = entityTypeCount.get(entityType).incrementAndGet();
            String newEntityName = entityType;
            if(ix != 1){
                newEntityName += ix;
            }
            // The "\\$" escape writes a literal $, since appendReplacement would read a bare $ as
            // a group reference.
            matcher.appendReplacement(sb, "\\$"+newEntityName);
            // entityNames gets the renumbered names in lower case and origEntityNames the names as
            // written, both in match order. A bare $ with no name is replaced in the text but not
            // recorded.
            if(entityNames != null && !entityName.isEmpty()){
                entityNames.add(newEntityName.toLowerCase());
            }
            if(origEntityNames != null && !entityName.isEmpty()){
                origEntityNames.add(entityName);
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static String makeKeywordTitle(String nodeText){
        return makeKeywordTitle(nodeText,null, null);
    }

    public static String makeKeywordFunctionName(String fnCall, List<String> entityNames, List<String> origEntityNames){
        String keywordTitle = makeKeywordTitle(fnCall, entityNames, origEntityNames);
        return makeFunctionName(keywordTitle, getFunctionNamePrefix());
    }

    public static String makeKeywordFunctionName(String fnCall, List<String> entityNames, List<String> origEntityNames, String prefix){
        String keywordTitle = makeKeywordTitle(fnCall, entityNames, origEntityNames);
        return makeFunctionName(keywordTitle, prefix);
    }

    /**
     * Returns the raw names after each $ in order and with duplicates, without renumbering. Empty
     * names are skipped and a leading quote is ignored.
     */
    public static List<String> getEntityNames(String nodeText){
        List<String> entityNames = new ArrayList<>();
        nodeText = nodeText.trim();
        if(nodeText.startsWith("'")){
            nodeText = nodeText.substring(1);
        }
        if(nodeText.length() == 0){
            return entityNames;
        }
        Matcher matcher = codePatternOnlyEntity.matcher(nodeText);
        while (matcher.find()) {
            String entityName = matcher.group(1).trim();
            if(entityName.isEmpty()){
                continue;
            }
            entityNames.add(entityName);
        }
        return entityNames;
    }

    /**
     * Drops one leading $ and turns every dot into "_", so "$user.address.city" gives
     * "user_address_city". Null or empty input is returned as is.
     */
    public static String convertToDdCsvHeader (String header){
        if(header == null || header.length() < 1){
            return header;
        }
        if(header.charAt(0) == '$'){
            header = header.substring(1);
        }
        return header.replace(".", "_");
    }

    /**
     * Returns true on the first $name(...) match, because group 1 always ends in a parenthesised
     * list and the inner check succeeds for it. "Create $user(role=admin)" gives true, while
     * "Create $user(a=1.5)" gives false because '.' is not allowed in the list.
     */
    public static boolean isParametersPresent(String keyword){
        Matcher matcher = codePatternEntityWithParameters.matcher(keyword);
        while (matcher.find()) {
            String entity = matcher.group(1).trim();
            Matcher matcherParameters = codePatternOnlyParameters.matcher(entity);
            if (matcherParameters.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every innermost parenthesised group with its leading whitespace, whether or not it
     * follows an entity. "Create $user (role=admin) now" becomes "Create $user now". It makes one
     * pass only, so "(a(b))" leaves "(a)".
     */
    public static String sanitizeKeywordParameters (String keyword){
        Matcher matcherParameters = codePatternPrefixSpaceAndParameters.matcher(keyword);
        return matcherParameters.replaceAll("");
    }

    /**
     * Drops the trailing digits of each entity instance, so "$custom2 and $custom3" becomes
     * "$custom and $custom".
     */
    public static String removeEntityInstances (String keyword){
        Matcher matches = codePatternEntityInstance.matcher(keyword);
        return matches.replaceAll("$1");
    }

    //assumption is that searchWord and renameWord have the entity instances in same sequence and frequency
    public static String renameNodeWithEntityInstances(String content, String searchWord, String renameWord) {
        // For each base name in content, the index of its first occurrence is written into every
        // occurrence of that base in both searchWord and renameWord. The adjusted searchWord is
        // then replaced in content. With content "Create $custom2 keyword", search "Create $custom
        // keyword" and rename "Create $custom keyword renamed", the result is "Create $custom2
        // keyword renamed".
        Matcher matcher = codePatternEntityInstance.matcher(content);
        if(!matcher.find()) {
            return content.replace(searchWord, renameWord);
        }
        // The set stops a later instance of the same base, such as $custom3 after $custom2, from
        // rewriting the words again, which would turn "$custom2" into "$custom32".
        Set<String> entitiesSet = new HashSet<>();
        String renameStr = renameWord;
        String searchStr = searchWord;
        do {
            String entity = matcher.group(1);
            String entityIdx = matcher.group(2);
            if(!entitiesSet.contains(entity)){
                entitiesSet.add(entity);
                renameStr = renameStr.replace(entity, entity + entityIdx);
                searchStr = searchStr.replace(entity, entity + entityIdx);
            }
        } while (matcher.find());
        return content.replace(searchStr, renameStr);
    }

    /**
     * Prints the group split of codePatternEntityInstance, then runs the renaming on three sample
     * nodes using only the first instance per node. This prints "Create $custom keyword renamed",
     * "Create $custom2 keyword renamed" and "Create $custom3 keyword renamed".
     */
    public static void main(String[] args) {
        String content = "check that $custom is same as $custom2 and $custom3";
        Matcher matcher = codePatternEntityInstance.matcher(content);

        while (matcher.find()) {
            System.out.println(matcher.start() + " : " + matcher.end() + " : " + content.substring(matcher.start(), matcher.end()));
            System.out.println(matcher.group(1));
            System.out.println(matcher.group(2));
        }

        String nodes[] = {"Create $custom keyword", "Create $custom2 keyword", "Create $custom3 keyword"};
        String renameWord = "Create $custom keyword renamed";
        String searchWord = "Create $custom keyword";

        System.out.println("rename keyword: " + renameWord);

        for(String node : nodes){
            System.out.println("Substituting in node: " + node);

            matcher = codePatternEntityInstance.matcher(node);

            if(!matcher.find()) {
                System.out.println(node.replace(searchWord, renameWord));
                continue;
            }
            String entity = matcher.group(1);
            String index = matcher.group(2);
            String renameStr = renameWord;
            renameStr = renameStr.replace(entity, entity + index);
            String searchStr = searchWord;
            searchStr = searchStr.replace(entity, entity + index);
            System.out.println(node.replace(searchStr, renameStr));
        }
    }

    /**
     * Maps each entity name to the key/value pairs in its $name(...) list. For example, "Create
     * $user(role=admin, age = 30)" gives {user={role=admin, age=30}}. Empty text, after trimming
     * and dropping a leading quote, gives null rather than an empty map.
     */
    public static Map<String, Map<String,String>> getKeywordEntitiesParametersNew(String keyword){
        keyword = keyword.trim();
        if(keyword.startsWith("'")){
            keyword = keyword.substring(1);
        }
        if(keyword.length() == 0){
            return null;
        }
        Matcher matcher = codePatternEntityWithParameters.matcher(keyword);

        Map<String, Map<String,String>> entitiesParameters = new HashMap<String, Map<String,String>>();
        while (matcher.find()) {
            String entity = matcher.group(1).trim();
            // Takes the name again from the full match with codePatternOnlyEntity, which stops at
            // '(' or a space, so "$user (a=1)" yields "user". This find always succeeds because
            // the match starts with $.
            Matcher matcherEntity = codePatternOnlyEntity.matcher(matcher.group(0).trim());
            matcherEntity.find();
            String entityName = matcherEntity.group(1).trim();
            Matcher matcherParameters = codePatternOnlyParameters.matcher(entity);
            Map<String,String> parameters = new HashMap<String,String>();

            while (matcherParameters.find()) {
                // Each comma-separated item must contain '=', or indexing [1] throws
                // ArrayIndexOutOfBoundsException. Text after a second '=' is lost, and quotes are
                // kept, so role='x' stores "'x'".
                String[] attributes = matcherParameters.group(1).trim().split(",");
                for(String attribute: attributes){
                    String[] keyValuePair      = attribute.split("=");
                    parameters.put(keyValuePair[0].trim(), keyValuePair[1].trim());
                }
            }
            // Entities without any pair are left out, and a repeated entity name replaces the
            // earlier entry.
            if(parameters.size() > 0){
                entitiesParameters.put(entityName, parameters);
            }
        }
        return entitiesParameters;
    }

    /**
     * Reports unresolved merge conflicts twice: as a banner on standard error and as a returned
     * _log call marked FAILURE for the generated script. Flowchart name and path id are added only
     * when not null.
     */
    public static String getScriptForMergeConflictedProjectInAnt(String projectName, String flowchartName, String pathId){
        String logMessage = "This project contains unresolved merge conflicts changes. Kindly resolve those and run again. ";
        String projectDetails = "Project Name: " + projectName;
        if(flowchartName != null){
            projectDetails += ", Flowchart Name: " + flowchartName;
        }
        if(pathId != null){
            projectDetails += ", Path Id: " + pathId;
        }
        System.err.println("\n\n\n" +
            "---------------------------------------MERGE CONFLICT FAILURE START-------------------------------------------\n\n    " +
            logMessage + "\n    " +
            projectDetails + "\n\n" +
            "---------------------------------------MERGE CONFLICT FAILURE END--------------------------------------------\n\n\n");

        return "_log(\"" + logMessage + projectDetails + "\", \"FAILURE\");\n";
    }



    /**
     * Only the exact string "true" turns on each line. The TFC-mode line comes first, and with
     * both off the script is empty.
     */
    public static String getBlankScript(String tfcMode, String addFocus) {
        String script = "";
        if("true".equals(tfcMode)){
            script = "_sahi.setTFCModeEnabled();\n";
        }
        if("true".equals(addFocus)){
            script += "_focusWindow();\n";
        }
        return script;
    }

    /**
     * Nothing is emitted when the path is null or blank. Backslashes are doubled so the path
     * survives inside the double-quoted script literal: C:\app\run.exe is written as
     * "C:\\app\\run.exe".
     */
    public static String getWindowsApplicationLaunchScript(String mode, String applicationPath) {
        StringBuilder sb = new StringBuilder();
        boolean isApplicationPathAvailable = applicationPath != null && !applicationPath.trim().isEmpty();
        if(isApplicationPathAvailable) {
            sb.append("\n/*Windows Automation Script*/\n");
            sb.append("_setMode(\"" + mode +"\");\n");
            applicationPath = applicationPath.replace("\\", "\\\\");
            sb.append("_execute(\"" + applicationPath +"\");\n");
        }
        return sb.toString();
    }

    /**
     * Unlike the other launch helpers, this one emits its lines unconditionally.
     */
    public static String getSAPGuiLaunchScript(String mode){
        StringBuilder sb = new StringBuilder();
        sb.append("\n/*SAP GUI Automation Script*/\n");
        sb.append("_setMode(\"" + mode +"\");\n");
        sb.append("_launchSAPGUI();\n");
        return sb.toString();
    }

    /**
     * Arguments stay positional: a path alone gives _launchJavaApplication("p"), adding a command
     * gives ("p", "cmd"), and a type without a command gives ("p", "", "type") so the type stays
     * third. An empty but non-null command is still passed as "".
     */
    public static String getJavaApplicationLaunchScript(String mode, String applicationPath, String applicationLaunchCommand, String applicationType) {
        StringBuilder sb = new StringBuilder();
        boolean isApplicationPathAvailable = applicationPath != null && !applicationPath.trim().isEmpty();
        if(isApplicationPathAvailable) {
            sb.append("\n/*Java Automation Script*/\n");
            sb.append("_setMode(\"" + mode +"\");\n");
            String launchCommandSt = "";
            String applicationTypeSt = "";
            launchCommandSt = applicationLaunchCommand == null ? "" : (", \"" + applicationLaunchCommand +"\"");
            applicationTypeSt = applicationType == null ? "" : (", \"" + applicationType +"\"");
            if(!"".equals(applicationTypeSt) && "".equals(launchCommandSt)){
                launchCommandSt = ", \"\"";
            }
            applicationPath = applicationPath.replace("\\", "\\\\");
            sb.append("_launchJavaApplication(\"" + applicationPath+"\""+launchCommandSt+applicationTypeSt+");\n");
        }
        return sb.toString();
    }

    /**
     * Emits a statement that opens the mobile viewer page on the given host and port in the
     * desktop browser. deviceId, packageName and tfc are added as query parameters only when not
     * blank, and they are appended as given, so deviceId d1 yields "?type=Android&deviceId=d1".
     */
    public static String getAndroidApplicationLaunchScript(String mode, String deviceId,String packageName, String host, String port, String tfc) {
        StringBuilder sb = new StringBuilder();
        boolean isDeviceIdAvailable = deviceId != null && !deviceId.trim().isEmpty();
        boolean ispackageNameAvailable = packageName != null && !packageName.trim().isEmpty();
        boolean isTFC = tfc != null && !tfc.trim().isEmpty();

        sb.append("\n/*Android Automation Script*/\n");
        sb.append("java.awt.Desktop.getDesktop().browse(new java.net.URI(\"http://");
        sb.append(host+":"+port);
        sb.append("/_s_/spr/launchMobileViewer.htm?type=Android");
        if(isDeviceIdAvailable) {
            sb.append("&deviceId="+deviceId);
        }
        if(ispackageNameAvailable) {
            sb.append("&packageName="+packageName);
        }
        if(isTFC) {
            sb.append("&tfc=" + tfc);
        }

        sb.append("\"));");

        return sb.toString();
    }

    /**
     * Builds the same viewer address as the Android helper but with type=IOS, and opens it through
     * an executeCommand call running "open" with arguments true and 0.
     */
    public static String getIOSApplicationLaunchScript(String mode, String deviceId,String packageName, String host, String port, String tfc) {
        StringBuilder sb = new StringBuilder();
        boolean isDeviceIdAvailable = deviceId != null && !deviceId.trim().isEmpty();
        boolean ispackageNameAvailable = packageName != null && !packageName.trim().isEmpty();
        boolean isTFC = tfc != null && !tfc.trim().isEmpty();

        sb.append("\n/*IOS Automation Script*/\n");
        sb.append("net.sf.torlevia.util.Utils.executeCommand(\"open http://");
        sb.append(host+":"+port);
        sb.append("/_s_/spr/launchMobileViewer.htm?type=IOS");
        if(isDeviceIdAvailable) {
            sb.append("&deviceId="+deviceId);
        }
        if(ispackageNameAvailable) {
            sb.append("&packageName="+packageName);
        }
        if(isTFC) {
            sb.append("&tfc=" + tfc);
        }

        sb.append("\", true, 0);");

        return sb.toString();
    }

    /**
     * Every entry of combo must be met, so an empty combo matches. A key such as "$user.role"
     * names the entity by the text between its first char and first dot, and the property by the
     * rest. Values match when their String.valueOf forms are equal, so {"$user.role": "admin"}
     * matches {user={role=admin}}. A key without a dot, a null pathCombo or a missing entity
     * fails.
     */
    public static boolean isMatchingPathCombo(Map<String , Map<String,Object>> pathCombo, Map<String,Object> combo) {

        for (String key : combo.keySet()) {
            Object value = combo.get(key);
            boolean satisfied = false;
            int entitySeparatorIndex = key.indexOf(".");
            String entityName = null;
            if(entitySeparatorIndex >= 0) {
                entityName = key.substring(1, entitySeparatorIndex);
                key = key.substring(entitySeparatorIndex + 1);
            }
            if(entityName != null && pathCombo != null && pathCombo.containsKey(entityName)) {
                Map<String, Object> entityProperties = pathCombo.get(entityName);
                if (entityProperties.containsKey(key) && String.valueOf(entityProperties.get(key))
                    .equals(String.valueOf(value))) {
                    satisfied = true;
                }
            }
            if(!satisfied){
                return false;
            }
        }
        return true;

    }

    /**
     * Works like isMatchingPathCombo against one flat map: the part before the first dot is
     * discarded and a key without a dot is used whole. So "$user.role" and "$order.role" both
     * check "role".
     */
    public static boolean isMatchingExternalCombo(Map<String , Object> externalCombo, Map<String,Object> combo) {

        for (String key : combo.keySet()) {
            Object value = combo.get(key);
            boolean satisfied = false;
            int entitySeparatorIndex = key.indexOf(".");
            if(entitySeparatorIndex >= 0) {
                key = key.substring(entitySeparatorIndex + 1);
            }
            // Both sides are compared in their string form, so 5 and "5" match.
            if(externalCombo != null && externalCombo.containsKey(key) && String.valueOf(externalCombo.get(key))
                .equals(String.valueOf(value))) {
                satisfied = true;
            }
            if(!satisfied){
                return false;
            }
        }
        return true;

    }

    /**
     * Maps each screen name to the accessors its Screen returns for the extra parameters and
     * serializes the map with Utils.toJSON.
     */
    public static String generateScreenData(Map<String, Screen> screens, Map<String, Object> extraParametersMap) {
        Map<String, Object> screensMap = new HashMap<>();
        for(String screenName: screens.keySet()){
            Screen screen = screens.get(screenName);
            Map<String, Object> accessors = screen.getAccessorsForCombo(extraParametersMap);
            screensMap.put(screenName, accessors);
        }
        return Utils.toJSON(screensMap);
    }

    /**
     * Parses properties-format text such as "user=bob" into extraParams, which must then be
     * non-null, keeping keys as written. It returns one "var $key=...;" line per key with the
     * value passed through Utils.quoted, adding $ only when the key lacks one. Lines follow the
     * iteration order of Properties, not the input order, and a failure is printed while the lines
     * built so far are returned.
     */
    public static String getExtraParameters(String extraParameters, Map<String, Object> extraParams) {

        if(extraParameters == null || extraParameters.isEmpty()){
            return "";
        }

        StringBuilder externalVariablesStr = new StringBuilder();

        try {
            Properties properties = new Properties();
            properties.load(new StringReader(extraParameters));
            for (Object key : properties.keySet()) {
                String keyStr = String.valueOf(key);
                extraParams.put(keyStr, properties.get(key));
                String variableKey = "var " + (keyStr.startsWith("$") ? "" : "$") + keyStr;
                externalVariablesStr.append(variableKey).append("=")
                    .append(Utils.quoted(properties.get(key).toString()))
                    .append(";\n");
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return externalVariablesStr.toString();

    }

    /**
     * Passes a fresh map, so the recorded include path is not kept.
     */
    public static String getStepForCustomFnsScriptPath(String customFnsScriptPath, String scriptDir, String projectFilePath){
        return getStepForCustomFnsScriptPath(customFnsScriptPath, scriptDir, projectFilePath, new ConcurrentHashMap<>());
    }

    /**
     * A path starting with "flowchartsdata" is cut to begin at "customfunctions", and a path
     * starting with "./" has its '.' replaced by "customfunctions". Both are then joined with
     * projectFilePath by Utils.concatPaths, so "./lib/fns.sah" becomes projectFilePath plus
     * "customfunctions/lib/fns.sah". Any other path is joined with scriptDir. A "flowchartsdata"
     * path must contain "customfunctions", or substring receives -1 and throws.
     */
    public static String getStepForCustomFnsScriptPath(String customFnsScriptPath, String scriptDir, String projectFilePath, Map<String, String> fnIncludeResourceFiles){
        if(customFnsScriptPath.startsWith("flowchartsdata")
            || customFnsScriptPath.startsWith("./")){
            //if relative path starts from flowchartsdata or the current dir, make it relative to project file path
            if(customFnsScriptPath.startsWith("flowchartsdata")){
                customFnsScriptPath = customFnsScriptPath.substring(customFnsScriptPath.indexOf("customfunctions"));
            }else if(customFnsScriptPath.startsWith("./")){
                customFnsScriptPath = "customfunctions"+customFnsScriptPath.substring(1);
            }
            customFnsScriptPath = Utils.concatPaths(projectFilePath, customFnsScriptPath);
        }else {
            customFnsScriptPath = Utils.concatPaths(scriptDir, customFnsScriptPath);
        }
        // The include is made relative, via Utils.getRelativePath, to
        // temp/generated/random/fakePath.sah under the project. The map records each included path
        // with a constant value, so it works as a set.
        String includedFile = Utils.getRelativePath(customFnsScriptPath, Utils.concatPaths(projectFilePath, "temp/generated/random/fakePath.sah"));
        fnIncludeResourceFiles.put(includedFile, "dummy");
        String includeStepScript = "_includeOnce(\""+includedFile+"\");\n";
        return includeStepScript;
    }

    public static String getEntitiesData(List<EntityField> entityFields,Map<String ,List<Entity>> combos) throws Exception {
        return getEntitiesData(entityFields, combos, false, null);
    }

    /**
     * Fills each entity field with the combos stored under its artifact name before reading its
     * constructors and instantiations, which depend on that call. The result is all constructors
     * followed by "var $s = {...};", with one "name" : [ ... ] entry per field. A "global" entry
     * holding the JSON of that list is added when the key exists.
     */
    public static String getEntitiesData(List<EntityField> entityFields,Map<String ,List<Entity>> combos, boolean isRunTillHere, Map<String, Object> extraParametersMap)
        throws Exception {
        StringBuilder constructorsSb = new StringBuilder();
        StringBuilder instantiationsSb = new StringBuilder();
        for(EntityField entityField: entityFields){
            entityField.populateDataForCombos(combos.get(entityField.getArtifact().getName()), isRunTillHere, extraParametersMap);
            List<String> constructors = entityField.getConstructors();
            List<String> instantiations = entityField.getInstantiations();
            constructorsSb.append(String.join("\n\n", constructors)).append("\n");
            // The comma goes before every entry except the first.
            if(instantiationsSb.length() > 0) {
                instantiationsSb.append(",\n");
            }
            instantiationsSb.append("  \"").append(entityField.getArtifact().getName()).append("\" : [ ").append(String.join(", ", instantiations)).append(" ]");
        }
        if(combos.containsKey("global")){
            if(instantiationsSb.length() > 0) {
                instantiationsSb.append(",\n");
            }
            instantiationsSb.append("  \"global\": ").append(Utils.toJSON(combos.get("global"))).append("\n");
        }
        return constructorsSb+"\nvar $s = {\n"+instantiationsSb+"\n};";
    }

    /**
     * Replaces $ entities with their mapped names from pathParams; both keys and values are
     * written without $. When the text has (...) groups, only the text inside them is rewritten
     * and the text between them is copied; without parentheses the whole text is rewritten. "Call
     * $a with ($b, $c) done" with {b=x} gives "Call $a with ($x, $c) done".
     */
    public static String updateKeywordTitleForCallPath(String nodeText, Map<String, String> pathParams){
        nodeText = nodeText.trim();
        if(nodeText.startsWith("'")){
            nodeText = nodeText.substring(1);
        }
        if(nodeText.length() == 0){
            return "";
        }
        int startIndex = nodeText.indexOf("(");
        int endIndex = nodeText.indexOf(")", startIndex+1);
        int prevStartIndex = 0, prevEndIndex = 0;
        StringBuffer sb = new StringBuffer();
        do {
            // With no (...) pair left, endIndex is not above startIndex, and the whole text is
            // scanned instead.
            String paramStr = startIndex < endIndex ? nodeText.substring(startIndex+1, endIndex) : nodeText;
            Matcher matcher = codePatternUpdateKeywordEntity.matcher(paramStr);
            if(startIndex >= 0 && startIndex < endIndex) {
                // add all substrings which don't have parameters to the string builder, including brackets.
                sb.append(nodeText.substring(prevEndIndex, startIndex+1));
            }
            // appendReplacement runs only for mapped names. The text of unmapped names is still
            // copied by the next append call or by appendTail.
            while (matcher.find()) {
                String entityName = matcher.group(1).trim();
                String newEntityName = pathParams.get(entityName);
                if (newEntityName != null) {
                    matcher.appendReplacement(sb, "\\$" + newEntityName);
                }
            }
            matcher.appendTail(sb);
            prevStartIndex = startIndex;
            prevEndIndex = endIndex;
            // indexOf with a fromIndex of -1 searches from the start, so after a whole-text pass a
            // '(' may be found again, but endIndex is then -1 and the loop ends.
            startIndex = nodeText.indexOf("(", prevEndIndex);
            endIndex = startIndex > -1 ? nodeText.indexOf(")", startIndex+1) : -1;
            // Once no further group follows, the rest of the text from the last ')' is appended
            // once. After a whole-text pass prevEndIndex is -1, so nothing is added.
            if(prevEndIndex > 0 && startIndex <= prevEndIndex) {
                // add all last substrings
                sb.append(nodeText.substring(prevEndIndex));
            }
        } while (startIndex < endIndex);

        return sb.toString();
    }

    /**
     * Merges each if-start call with the call after it into one condition line: the if-start text,
     * the next call without its trailing ';', then ") {". So "if (" followed by "_exists($x);"
     * gives "if (_exists($x)) {". The merged call keeps the if-start's parent function and the
     * next call's entity parameters.
     */
    public static List<FunctionCall> handleIfStart(List<FunctionCall> functionCalls){
        List<FunctionCall> newFunctionCalls = new ArrayList<>();
        for(int i = 0; i < functionCalls.size(); i++){
            FunctionCall functionCall = functionCalls.get(i);
            String fnCallStr = functionCall.getInnerCallStr();
            if(!functionCall.isIfStart()){
                newFunctionCalls.add(functionCall);
            } else {
                // merge the if-start with the following call as its condition
                i++;
                // The i++ above consumes the next call, so an if-start must not be last or get
                // throws IndexOutOfBoundsException. An if-start right after another is taken as
                // its condition.
                FunctionCall nextFunctionCall = functionCalls.get(i);
                String nextFnCallStr = nextFunctionCall.getInnerCallStr();
                if(nextFnCallStr.endsWith(";")){
                    // This removes only the trailing ";" of the call.
                    nextFnCallStr = nextFnCallStr.substring(0, nextFnCallStr.length() - 1);
                }
                newFunctionCalls.add(new FunctionCall(fnCallStr+nextFnCallStr+") {", functionCall.getParentFunctionStr(), nextFunctionCall.getEntityParamsMap()));
            }
        }
        return newFunctionCalls;
    }

    public static String getFunctionNamePrefix(){
        return getFunctionNamePrefix(false, false);
    }

    /**
     * Callbacks use "_cb_tfc_" instead of "_tfc_", and system keywords append "sys_", giving e.g.
     * "_cb_tfc_sys_".
     */
    public static String getFunctionNamePrefix(boolean isCallback, boolean isSystemKeyword){
        String prefix = "_tfc_";
        if(isCallback){
            prefix = "_cb_tfc_";
        }
        if(isSystemKeyword){
            prefix = prefix + "sys_";
        }
        return prefix;
    }

    public static boolean checkVariableTemplate(String input) {
        return templateRegex.matcher(input).find();
    }

    public static String substituteVariableTemplates(String input) {
        return substituteVariableTemplates(input, true);
    }

    /**
     * Builds a double-quoted script expression joining literal parts and template variables. "Hi
     * {{$user.name}}" becomes "Hi " + $user.name + "", and the variable keeps its $ because only
     * the braces are cut. Without templates the text goes to quoteForStringMode unless
     * isQuoteForStringMode is false; then the single literal part passes through
     * Utils.escapeDoubleQuotesAndBackSlashes.
     */
    public static String substituteVariableTemplates(String input, boolean isQuoteForStringMode) {
        if(!checkVariableTemplate(input) && isQuoteForStringMode){
            return quoteForStringMode(input);
        }
        Matcher matcher = templateRegex.matcher(input);
        StringBuilder subbedInput = new StringBuilder();
        subbedInput.append("\"");

        int start = 0;
        int end = input.length();
        String substr = "";

        while (matcher.find()) {
            int groupStart = matcher.start(1);
            int groupEnd   = matcher.end(1);
            String group = matcher.group(1);
            String varname = group.substring(2, group.length() - 2);
            substr = Utils.escapeDoubleQuotesAndBackSlashes(input.substring(start, groupStart));
            subbedInput.append(substr).append("\" + ").append(varname).append(" + \"");
            start = groupEnd;
        }
        substr = Utils.escapeDoubleQuotesAndBackSlashes(input.substring(start, end));
        subbedInput.append(substr).append("\"");
        return subbedInput.toString();
    }

    /**
     * Puts a backslash before each double quote and wraps the text in quotes, so say "hi" becomes
     * "say \"hi\"". Every other character, backslashes included, is kept as is.
     */
    public static String quoteForStringMode (String s){
        if(s == null){
            return null;
        }
        return "\"" + s.replaceAll("\\\"", "\\\\\\\"") +"\"";
    }

}
