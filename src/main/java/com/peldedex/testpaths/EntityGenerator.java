/*
 * Runs JavaScript data generators inside one Rhino scope per project id, either producing values
 * now or returning script expressions to be evaluated later. Construction evaluates the generator
 * scripts, the common script and, outside ant playback, the valid-value files into that scope.
 * Later calls evaluate short expressions built from a generator type, such as "email" becoming new
 * this["EmailGenerator"](). The map-based generate walks attributes, first generating the
 * attributes a synced list depends on, so that their values form the key for picking from that
 * list. resolveVariables replaces variable matches with extra parameters or with values generated
 * from other attributes of the same entity type.
 */
package com.peldedex.testpaths;

import com.peldedex.testpaths.entityfields.Generator;
import com.peldedex.testpaths.scripts.ScriptGenerator;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class EntityGenerator {
	/**
	 * One instance per project id: getInstance builds it on the first request and returns the same
	 * object afterwards, so its scripts are loaded only once per id.
	 */
	private static Map<Long, EntityGenerator> map = new HashMap<Long, EntityGenerator>();
	/**
	 * Generator type names, each the file name up to its first dot (for example "date.js" becomes
	 * "date"); getAllGeneratorsMetadata iterates these.
	 */
	private List<String> allGenerators = new ArrayList<>();
	private long projectId;
	private Context cx;
	/**
	 * Holds every evaluated script; each evaluation in this class runs against this one scope.
	 */
	private ScriptableObject scope;

	private EntityGenerator(long pid) {
		projectId = pid;
		initGenerators();
	}

	public static EntityGenerator getInstance(long pid) {
		EntityGenerator object = map.get(pid);
		if (object == null) {
			object = new EntityGenerator(pid);
			map.put(pid, object);
		}
		return object;
	}

	private void initGenerators() {
		try {
			cx = Context.enter();
			// Java strings and numbers returned to scripts then appear as JavaScript primitives
			// rather than wrapped Java objects.
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			// Level -1 makes Rhino interpret scripts instead of compiling them to classes.
			cx.setOptimizationLevel(-1);
			scope = cx.initStandardObjects();
			// Order matters: generator scripts first, then the common script, then valid values.
			// Valid values are skipped in ant playback, so in that mode this class does not define
			// $validValues.
			loadGeneratorsInScope();
			loadCommonJsInScope();
			if (!Utils.isAntPlayback()) {
				loadValidValuesInScope();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadGeneratorsInScope() {
		try {
			URL res = EntityGenerator.class.getClassLoader().getResource("generators");
			// In ant playback the resources are read through a file system created from the URL,
			// and the eight generators are loaded by name instead of listing the directory.
			if (Utils.isAntPlayback()) {
				Utils.createFileSystem(res);
				loadGenerator("boolean");
				loadGenerator("date");
				loadGenerator("email");
				loadGenerator("list");
				loadGenerator("number");
				loadGenerator("phone");
				loadGenerator("simpletext");
				loadGenerator("text");
			} else {
				File generator = Paths.get(res.toURI()).toFile();
				File[] generators = generator.listFiles();
				for (File file : generators) {
					// Any file with "_disabled" anywhere in its name is skipped.
					if (file.getName().indexOf("_disabled") == -1) {
					    
						// Each file has its own try, so one failing script does not stop the
						// others, and the type is recorded only after its script evaluates.
						try {
							// A name without a dot makes indexOf return -1 and substring throw;
							// the inner catch then skips that file.
							String generatorType = file.getName().substring(0, file.getName().indexOf("."));
							cx.evaluateString(scope, Utils.readFile(file.getAbsolutePath()), file.getName(), 1, null);
							allGenerators.add(generatorType);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadCommonJsInScope() {
		try {
			String jsString = ScriptGenerator.getCommonJS();
			cx.evaluateString(scope, jsString, "sahi_tfc_common.js", 1, null);
		} catch (Exception e) {
			System.out.println("EntityGenerator_loadCommonJsInScope : " + e.getMessage());
		}
	}

	/**
	 * A missing resource makes res null and toURI throw; that propagates to loadGeneratorsInScope,
	 * whose outer catch stops loading the remaining names. Unlike the directory path, the type is
	 * recorded before its script is evaluated.
	 */
	private void loadGenerator(String generatorName) throws URISyntaxException {
		URL res = EntityGenerator.class.getClassLoader().getResource("generators" + "/" + generatorName + ".js");
		Path filePath = Paths.get(res.toURI());
		String fileName = filePath.getFileName().toString();
		if (fileName.indexOf("_disabled") == -1) {
			allGenerators.add(fileName.substring(0, fileName.indexOf(".")));
			cx.evaluateString(scope, Utils.readFile(filePath), fileName, 1, null);
		}
	}

	private void loadValidValuesInScope() {
		try {
			URL res = EntityGenerator.class.getClassLoader().getResource("validvalues");
			File generator = Paths.get(res.toURI()).toFile();
			File[] files = generator.listFiles();
			for (File file : files) {
				if (file.getName().indexOf("_disabled") == -1) {
					// Every enabled file assigns the same global $validValues, so the file
					// evaluated last replaces the earlier ones.
					String script = "var $validValues = eval(" + Utils.readFile(file.getAbsolutePath()) + ");";
					cx.evaluateString(scope, script, file.getName(), 1, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For run-till-here and for the list, boolean and simpletext types, the value is generated now
	 * and returned as text. Otherwise the result is a script expression calling _generateData with
	 * the JSON-encoded type and parameters, left to be evaluated elsewhere.
	 */
	public String generate(String genType, Map<String, Object> genParams, boolean isRunTillHere) throws Exception {
		if (isRunTillHere || genType.equals("list") || genType.equals("boolean") || genType.equals("simpletext")) {
			String generator = generatorExpression(genType);
			String jsString = "unescapeString(" + generator + ".generate(" + Utils.toJSON(genParams) + "))";
			// Each evaluation enters and exits its own context around the call, as Rhino requires
			// a context bound to the current thread.
			Context cx = Context.enter();
			try {
				Object result = cx.evaluateString(scope, jsString, "generate", 1, null);
				return result.toString();
			} finally {
				Context.exit();
			}
		} else {
			return "unescapeString(" + "_generateData" + "(" + Utils.toJSON(genType) + ", " + Utils.toJSON(genParams) + ")"
					+ ")";
		}
	}
	
	/**
	 * Case is normalized: "simpleText" gives SimpletextGenerator. An empty type throws at
	 * substring(0, 1).
	 */
	private static String generatorExpression(String genType) {
		String constructorName = genType.substring(0, 1).toUpperCase() + genType.substring(1).toLowerCase() + "Generator";
		return "new this[" + Utils.toJSON(constructorName) + "]()";
	}

	public String getAllGeneratorsMetadata() {
		Map<String, NativeObject> metadata = new HashMap<String, NativeObject>();
		for (String genType : allGenerators) {
			// Builds the constructor name the same way as generatorExpression, but inserts it
			// without JSON encoding.
			String generator = "new " + genType.substring(0, 1).toUpperCase() + genType.substring(1).toLowerCase()
			+ "Generator()";
			String jsString = generator + ".generatorMeta";
			Context cx = Context.enter();
			try {
				Object result = cx.evaluateString(scope, jsString, "generate", 1, null);
				// The result is cast to NativeObject, so a generator whose generatorMeta is not a
				// JavaScript object makes this cast throw.
				metadata.put(genType, (NativeObject) result);
			} finally {
				Context.exit();
			}
		}
		return Utils.toJSON(metadata);
	}
	
	public String generateInvalidValues(String genType, String genParams) throws Exception {
		String functionName = "generateInvalidValues";
		// "password" has no generator of its own: it uses the text generator's
		// generateInvalidPasswords.
		if(genType.equals("password")) {
			genType = "text";
			functionName = "generateInvalidPasswords";
		}
		String generator = generatorExpression(genType);
		// genParams arrives as JSON text, so it is embedded as a string literal and parsed inside
		// the script.
		String jsString = generator + "." + functionName + "(JSON.parse(" + Utils.toJSON(genParams) + "))";
		Context cx = Context.enter();
		try {
			Object result = cx.evaluateString(scope, jsString, "generateInvalidValues", 1, null);
			return result.toString();
		} finally {
			Context.exit();
		}
	}
	
	public String generateValidValues(String genType, String genParams) throws Exception {
	    
		// Looks up the type in $validValues and returns it serialized as JSON.
		String jsString = "JSON.stringify($validValues[" + Utils.toJSON(genType) + "])";
		Context cx = Context.enter();
		try {
			Object result = cx.evaluateString(scope, jsString, "generateValidValues", 1, null);
			return result.toString();
		} finally {
			Context.exit();
		}
	}

	/**
	 * Produces one value per attribute name: an id is skipped when its name already has a non-null
	 * value, including one set while generating a synced dependency. HashMap key order is not
	 * defined, so which id wins for a shared name is not fixed.
	 */
	public Map<String, Object> generate(Map<String, Generator> generators, boolean isRunTillHere) throws Exception {
		Map<String, Object> generatedData = new HashMap<String, Object>();
		// Records the list index chosen for each attribute id.
		Map<String, Integer> generatedDataIndex = new HashMap<String, Integer>();
		// Generated text per attribute id, for every type; used to build list keys and to tell
		// which dependencies are already done.
		Map<String, String> selectedListValues = new HashMap<>();
		
		for (String attrId : generators.keySet()) {
		    String attrName = generators.get(attrId).getAttrName();
		    if(generatedData.get(attrName) != null) {
		        continue;
		    }
		
			generateDataForOneGenerator(generatedData, generatedDataIndex, attrId, generators, selectedListValues, isRunTillHere);
		}
		return generatedData;
	}
	
	private void generateDataForOneGenerator(Map<String, Object> generatedData, Map<String, Integer> generatedDataIndex, String attrId, Map<String, Generator> generators,
													Map<String, String> selectedListValues, boolean isRunTillHere ) throws Exception {
	    Generator generator = generators.get(attrId);
        String generatorType = generator.getGeneratorType();
        Map<String, Object> generatorProps = generator.getGeneratorProps();
        
        // Attributes without a generator type produce no value and are not recorded in
        // selectedListValues.
        if (generatorType == null) {
            return;
        }
        
        if(generatorType.equals("list")) {
            String syncWith = (String) generatorProps.get("sync-with");
            NativeArray syncItems = (NativeArray) generatorProps.get("sync-items");
            if(syncWith != null) {
                String valuesKey = "";
                if(syncItems != null) {
                    for (Object syncItem : syncItems) {
                        // Only the part before the first "::" of a sync item names the attribute
                        // id.
                        String syncItemId = ((String) syncItem).split("::")[0];
                        // Dependencies are generated first, so their values exist when the key is
                        // built.
                        if(!selectedListValues.containsKey(syncItemId)){
                            generateDataForOneGenerator(generatedData, generatedDataIndex, syncItemId, generators, 
                                    selectedListValues, isRunTillHere);
                        }
                    }
                            
                    // Joins the dependency values with "::"; for example "US" and "NY" give
                    // "US::NY". An id with no recorded value contributes the text "null".
                    for (Object syncItem : syncItems) {
                        if(valuesKey != "") {
                            valuesKey += "::";
                        }
                        String syncItemId = ((String) syncItem).split("::")[0];
                        valuesKey += selectedListValues.get(syncItemId);
                    }
                } else {
                    // A list with sync-with but no sync-items is keyed as "None", like an unsynced
                    // list.
                    valuesKey = "None";
                }
                getDataValuesForList(attrId, valuesKey, generatorProps, generatedDataIndex);
                // valuesKey is stored in the props so the script generator sees the key matching
                // the chosen index.
                generatorProps.put("valuesKey", valuesKey);
            } else {
                getDataValuesForList(attrId, "None", generatorProps, generatedDataIndex);
                generatorProps.put("valuesKey", "None");
            }
        }
        
        String generatedDataForCurrentProperty = this.generate(generatorType, generatorProps, isRunTillHere);
        selectedListValues.put(attrId, generatedDataForCurrentProperty);
		
        if(generatorType.equals("boolean")) {
            // Only the exact text "true" becomes Boolean.TRUE; anything else is stored as false.
            generatedData.put(generator.getAttrName(), generatedDataForCurrentProperty.equals("true"));
        } else if(isRunTillHere || generatorType.equals("list") || generatorType.equals("simpletext")){
            generatedData.put(generator.getAttrName(), generatedDataForCurrentProperty);
        } else{
            // Here the text is a script expression, not a value, so it is wrapped in RawJSON
            // instead of being stored as a string.
            generatedData.put(generator.getAttrName(), new RawJSON(generatedDataForCurrentProperty));
        }
	}
	
	public String generateDataSuggestions(String genType, String genParams) throws Exception {
		String generator = generatorExpression(genType);
		String jsString = generator + ".generate(JSON.parse(" + Utils.toJSON(genParams) + "))";
		Context cx = Context.enter();
		String resultStr;
		try {
			Object result = cx.evaluateString(scope, jsString, "generate", 1, null);
			resultStr= result.toString();
		} finally {
			Context.exit();
		}
		// Only for text and simpletext: the result is passed to Utils.encryptMessage when
		// is-encrypted is Boolean true or a string equal to "true" in any case.
		if(genType.equalsIgnoreCase("text") || genType.equalsIgnoreCase("simpletext")) {
			NativeObject nGenParams = (NativeObject) Utils.parseJSON(genParams);
			if(nGenParams!=null && nGenParams.containsKey("is-encrypted")) {
				Object isEncrypted=nGenParams.get("is-encrypted");
				if((isEncrypted instanceof String && "true".equalsIgnoreCase((String)isEncrypted)) || (isEncrypted instanceof Boolean && Boolean.TRUE.equals(isEncrypted))) {
					resultStr=Utils.encryptMessage(resultStr);
				}
			}
		}
		return resultStr;
	}
	
	public String generateDataSuggestions(EntityType entityType, Attribute attribute, Map<String, Object> extraParameters) throws Exception {
		Map<String, Object> props = attribute.getProps();
		String genType = attribute.getAttributeType();
		// Variables are resolved in the map returned by getProps before it is serialized and
		// generated from.
		resolveVariablesInAttrs(props, entityType, extraParameters);		
		return generateDataSuggestions(genType, Utils.toJSON(props));
	} 
	
	private void resolveVariablesInAttrs(Map<String, Object> props, EntityType entityType, Map<String, Object> extraParameters) {
		for (String key : props.keySet()) {
			Object propValue = props.get(key);
			// In arrays only String elements are resolved, in place; other elements and non-string
			// values are left as they are.
			if (propValue instanceof NativeArray) {
				NativeArray values = (NativeArray) propValue;
				for (int i = 0; i < values.size(); i++) {
					Object value = values.get(i);
					if (value instanceof String) {
						values.put(i, values, resolveVariables(String.valueOf(value), entityType, extraParameters));
					}
				}
				props.put(key, propValue);
				continue;
			}
			if (propValue instanceof String) {
				props.put(key, resolveVariables(String.valueOf(propValue), entityType, extraParameters));
			}
		}
	}
	
	public String resolveVariables(String value, EntityType entityType, Map<String, Object> extraParameters) {
		// Loops until no variable pattern is left or a pass changes nothing, because a substituted value can itself contain
		// variables that are resolved on the next pass. Each pass collects all matches first and
		// replaces afterwards.
		for (Matcher matcher = TFCConstant.variableRegex.matcher(value); matcher.find(); matcher = TFCConstant.variableRegex.matcher(value)) {
			List<String[]> replacements = new ArrayList<>();
			for (matcher.reset(); matcher.find();) {
				// A match with no entity name is looked up in the extra parameters, and "this."
				// names another attribute of the entity type. Any other entity name adds no
				// replacement, so it stays in the text, and if nothing else changes the pass ends
				// the loop.
				String entityName = matcher.group("entityName");
				String attrName = matcher.group("attrName");
				String match = matcher.group(0);
				if (entityName == null) {
					String attrValue = resolveFromExtraParams(attrName, extraParameters);
					replacements.add(new String[] { match, attrValue });
				} else if (entityName.equals("this.")) {
					String attrValue = (resolveAttributeGenerator(attrName, entityType, extraParameters));
					replacements.add(new String[] { match, (attrValue != null) ? (attrValue.toString() ) :  null});
				} 
			}
			String previous = value;
			for (String[] replacement : replacements) {
                // A null replacement removes the match; for example an unknown parameter in
                // "id-{x}" leaves "id-".
                value = value.replace(replacement[0], (replacement[1] != null) ? replacement[1] : "");
            }
			if (value.equals(previous)) {
				break;
			}
		}
		return value;

	}
	
	/**
	 * Finds the attribute named attrName, ignoring case, and generates a suggestion for it. If
	 * generation throws, the search continues, and "" is returned when nothing succeeds or
	 * entityType is null.
	 */
	public String resolveAttributeGenerator(String attrName, EntityType entityType, Map<String, Object> extraParameters) {
		if(entityType != null) {
			Map<String, Attribute> attributes = entityType.getAttributes();
			for (String key : attributes.keySet()) {
				Attribute attribute = attributes.get(key);
				if (attribute.getName().equalsIgnoreCase(attrName)) {
					try {
						return generateDataSuggestions(entityType, attribute, extraParameters);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * A name like "$code" is looked up as "$code" first, then as "code". A null or empty map gives
	 * null, and a non-string value makes the cast throw ClassCastException.
	 */
	private String resolveFromExtraParams(String varname, Map<String, Object> extraParameters) {
		if (extraParameters != null && !extraParameters.isEmpty()) {
			Object value = null;
			if (varname.startsWith("$")) {
				value = extraParameters.get(varname);
				varname = varname.substring(1);
			}
			if (value == null) {
				value = extraParameters.get(varname);
			}
			return (String) value;
		}
		return null;
	}
	
	/**
	 * values is either an array used directly or a map from key to array. The index is drawn
	 * uniformly from [0, size); for example a size of 4 gives 0 to 3. An empty array, a missing
	 * key or any exception leaves index 0, which is still stored in the props and the index map.
	 */
	public void getDataValuesForList(String attrId, String valuesKey, Map<String, Object> generatorProps, Map<String, Integer> generatedDataIndex) {
        int index = 0;

		try{
            NativeArray valuesData = null;
            if(generatorProps.get("values") instanceof NativeArray) {  
                valuesData = (NativeArray) generatorProps.get("values");
            } else {
                @SuppressWarnings("unchecked")
                Map<Object, Object> values = (Map<Object, Object>) generatorProps.get("values");
                if(values != null && values.size() > 0) {
                    valuesData = (NativeArray) values.get(valuesKey);
                }
            }
            
            if(valuesData != null) {
                int min = 0, max = valuesData.size();
                index = (int) (Math.random() * (max - min) + min);
            }
		} catch(Exception ex) {
			System.out.println("Error: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		generatorProps.put("index", index);
		generatedDataIndex.put(attrId, index);
	}
	
}
