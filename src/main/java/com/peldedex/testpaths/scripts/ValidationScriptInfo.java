/*
 * Builds a validation test script as text. populateData turns entity combination data into
 * constructor code plus a $data array, and getScript joins function definitions, that data,
 * optional screen data, suite info and callback calls ahead of a generated loop of function calls.
 * Calls inside a validation boundary, an index range [start, end] from validationBoundaries, are
 * reordered so the call right after the range runs first in a try block and the range's calls
 * follow it. populateData must run before getScript, or the data section prints "null".
 */
package com.peldedex.testpaths.scripts;

import com.peldedex.testpaths.Utils;
import com.peldedex.testpaths.entityfields.EntityField;
import com.veltenia.webapp.model.Artifact;

import java.util.List;
import java.util.Map;

public class ValidationScriptInfo extends ScriptInfo {
    /**
     * Data-section text set by populateData; it stays null until then.
     */
    private String combosWithDataAr;
    /**
     * Sets both the number of $data entries and the generated loop bound, so each pass i finds a
     * $data[i].
     */
    private int validationLoopSize = 5;

    /**
     * For each entity field, fills its data and then gathers the constructor text, joined by blank
     * lines, and an entry of the form "Name" : [ a, b ]; e.g. entity A with x, y and entity B with
     * z give  "A" : [ x, y ],\n  "B" : [ z ].
     */
    private String populateDataForCombos(Map<String, Artifact> entities) throws Exception {
        List<EntityField> entityFields = getEntityFields(entities, combos);
        StringBuilder constructorsSb = new StringBuilder ();
        StringBuilder instantiationsSb = new StringBuilder ();
        for (EntityField entityField: entityFields) {
            entityField.populateDataForCombos(combos.get(entityField.getArtifact().getName()), isRunTillHere, extraParametersMap);
            List<String> constructors = entityField.getConstructors ();
            List<String> instantiations = entityField.getInstantiations ();
            constructorsSb.append(String.join("\n\n", constructors)).append("\n");
            if (instantiationsSb.length() > 0)
                instantiationsSb.append(",\n");
            instantiationsSb.append("  \"").append(entityField.getArtifact().getName()).append("\" : [ ").append(String.join(", ", instantiations)).append(" ]");
        }
        if (combos.containsKey("global")) {
            // The comma goes in only if an entity entry already precedes the "global" JSON.
            if (instantiationsSb.length() > 0)
                instantiationsSb.append(",");
            instantiationsSb.append(" \"global\": ").append(Utils.toJSON(combos.get("global")));
        }
        StringBuilder sb = new StringBuilder ();
        sb.append("var $data = [\n");
        // Writes the same object literal validationLoopSize times, so each pass gets its own
        // object and changes to $s in one pass don't carry into the next.
        for (int i=0; i<validationLoopSize; i++) {
            if (i != 0)
                sb.append(",\n");
            sb.append("  {").append(instantiationsSb).append(" }");
        }
        sb.append("\n]");
        return constructorsSb.toString() + "\n\n" + sb.toString();
    }

    /**
     * Exceptions are rethrown unchecked, so no script is built on data that could not be produced.
     */
    @Override
    public void populateData(Map<String, Artifact> entities) {
        try {
            combosWithDataAr = populateDataForCombos(entities);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private StringBuilder getCommonPart() {
        StringBuilder sb = new StringBuilder ();
        sb.append("\n\n/*Functions Start*/\n\n");
        for (String step : globalSteps) {
            sb.append(step);
        }
        sb.append(functionDefs);
        setAllFunctionsDefinitions ();
        if (allFunctionDefinitions != null && !allFunctionDefinitions.isEmpty()) {
            sb.append("_include(\"").append(scriptName).append(".override.flowcharts.sah\");\n");
        }
        sb.append("\n\n/*Functions End*/\n\n");
        sb.append("\n/*Data Start*/\n\n");
        // Prints "null;" if populateData has not run.
        sb.append(combosWithDataAr + ";\n");
        sb.append("\n\n/*Data End*/\n\n");
        // The screens section is emitted only when screenData is non-empty.
        if (screenData != null && !screenData.isEmpty()) {
            sb.append("\n/*Screens Data Start*/\n\n");
            sb.append("var $_fcScreens = ").append(screenData).append(";");
            sb.append("\n\n/*Screens Data End*/\n");
        }
        sb.append(getSahiSuiteInfo());
        addCallBackFunctionCalls(sb);
        return sb;        
    }
    
    @Override
    public String getScript() {
    	StringBuilder sb = getCommonPart ();
        sb.append(this.getFunctionCallsScript());
        return sb.toString();
    }

    public String getFunctionCallsScript() {
        StringBuilder sb = new StringBuilder ();
        sb.append("\n\n/*Function Calls Start*/\n\n");

        // The loop ends with a labelled break after the first pass that reaches its end, so later
        // passes run only when a catch block executes continue.
        sb.append("validationLoop:\nfor (i=0; i<" + validationLoopSize + "; i++) {\n");
        sb.append("  $__tfcix=0;\n");
        sb.append("  $s = $data[i];\n");
        sb.append("  $_tfc_val_index = 0;\n    ");

        // With no boundaries, cur is null and every call takes the outside-boundary branch.
        int boundaryIndex = validationBoundaries.size () > 0 ? 0 : -1;
        int[] cur = boundaryIndex == -1 ? null : validationBoundaries.get (0);
        
        handleIfStart ();
                
        for (int i=0; i<functionCalls.size (); i++) {
            FunctionCall functionCall = functionCalls.get(i);            
            String fn = functionCall.getCallStr();
            boolean insideCallPath = functionCall.getParentFunctionStr() != null;
            // Only the current boundary is checked, so boundaries must come in ascending order;
            // one that ends before the current call is never advanced past.
            if (cur == null || cur[0] > i || i > cur[1]) {
                // outside a validation boundary
                if (!insideCallPath) {
                    // Errors whose message contains " is not defined" are swallowed; any other
                    // error navigates to base and starts the next pass with the next $data entry.
                    if (fn.contains("Verify_Validations_")) {
                        // Add navigation to base if exception occurs and is not as expected
                        sb.append ("  try{\n");
                        sb.append ("    " + fn + "\n");
                        sb.append ("  }catch($ex){\n");
                        sb.append ("    if(!$ex.message.includes(\" is not defined\")) {\n");
                        sb.append ("      Navigate_To_Base();\n");
                        sb.append ("      continue;\n");
                        sb.append ("    }\n");
                        sb.append ("  }\n");
                        
                    } else if (!functionCall.isCallingPathFnEnd() && !functionCall.isCallPathDataSetParam()) {
                    	if (!fn.trim().startsWith("else"))
                    		sb.append("  $__validation_attrs = {};\n");
                        sb.append("  " + fn + "\n");
                    }
                }
                continue;
            }
            
            // the following code is for validation boundaries...
            StringBuilder sbPos = new StringBuilder ();
            // Collects the range's calls, skipping calls inside a call path and Verify calls, and
            // leaves i at cur[1]+1.
            for (; i<=cur[1]; i++) {
            	FunctionCall fnCall = functionCalls.get(i);            
                boolean fnCallInsideCallPath = fnCall.getParentFunctionStr() != null;
                if (fnCallInsideCallPath) continue;
                fn = fnCall.getCallStr();
            	if (fn.contains("Verify_Validations_")) continue;
            	sbPos.append("  " + fn + "\n");
            }
            if (!insideCallPath) {
            	// Add navigation to base if exception occurs and is not as expected
            	sb.append ("  try{\n");
                // Runs the call after the range first; with boundary [3,5], call 6 goes in the try
                // block and calls 3–5 follow. i-- undoes the i++, so the outer loop resumes at 7;
                // there must be a call after the range.
                sb.append ("    " + functionCalls.get(i++).getCallStr() + "\n");
                sb.append ("  }catch($ex){\n");
                sb.append ("    if(!$ex.message.includes(\" is not defined\")) {\n");
                sb.append ("      Navigate_To_Base();\n");
                sb.append ("      continue;\n");
                sb.append ("    }\n");
                sb.append ("  }\n");
                i--;

                sb.append("  $__validation_attrs = {};\n");
                sb.append (sbPos);
            }
            // Move to the next boundary, or to null after the last one.
            boundaryIndex ++;
            cur = boundaryIndex < validationBoundaries.size () ? validationBoundaries.get (boundaryIndex) : null;
        }
        sb.append("  break validationLoop;\n");
        sb.append("}\n");

        sb.append("\n\n/*Function Calls End*/\n\n");
        
        return sb.toString();
    }
    
    public String getCombosWithDataAr() {
    	return combosWithDataAr;
    }
    
}
