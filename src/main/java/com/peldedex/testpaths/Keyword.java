/*
 * Models a keyword: a titled, parameterised list of test steps that is read from a JSON document
 * or an artifact's stored data and written back through toJSON and updateInDB. Loading fills the
 * title, parameters, steps and per-filter overrides, and resolves each override's filter id
 * against the filter map held by the instance. getStepsForCombo picks the step list for a given
 * path or external combination and fills in display names from entity types and screens. The
 * rename and usage methods search or rewrite the title, step actions, parameter ids and screen
 * ids, and they need the backing artifact to be set.
 */
package com.peldedex.testpaths;

import com.veltenia.webapp.model.Artifact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class Keyword implements JSONSerializable, ArtifactComposite {

	/**
	 * Title of the keyword; it is compared with the search word when keywords are renamed or
	 * searched.
	 */
	private String title;
	/**
	 * Entity parameters of the keyword, in order; a step's parameterId is resolved by matching it
	 * against the ids in this list.
	 */
	private List<KeywordParameter> parameters = new ArrayList<KeywordParameter>();
	private List<KeywordStep> steps = new ArrayList<KeywordStep>();
	/**
	 * Path ids are stored as one string, exactly as loaded, and written back unchanged.
	 */
	private String pathIds;
	/**
	 * Backing artifact; it is null when the keyword is built from a JSON string, and updateInDB
	 * and the usage methods then cannot be used.
	 */
	private Artifact artifact;
	/**
	 * Nullable so that toJSON can leave the key out when it was never loaded or set.
	 */
	private Boolean isSystemKeyword;
	/**
	 * Filters keyed by id; an override in the JSON is kept only if its filterId resolves in this
	 * map.
	 */
	private Map<String, Filter> filters;
	private List<KeywordSpecificOverride> keywordSpecificOverrides = new ArrayList<KeywordSpecificOverride>();
	/**
	 * Only read and written through setCallback and isCallback; it is not serialised.
	 */
	private boolean isCallback = false;
	/**
	 * Sticky flag set by getStepsForCombo once a path-combination override applies; nothing in
	 * this class resets it, and isOverridden reports it.
	 */
	private boolean isMatchingPathCombo = false;

	public Keyword() {
		// Default constructor
	}
	

	/**
	 * Starts with an empty filter map, so keyword-level and step-level overrides in the JSON are
	 * all skipped.
	 */
	public Keyword(String keywordContent) {
		filters = new HashMap<String, Filter>();
		load(keywordContent);
	}
	
	/**
	 * The filter map is taken as given; if it is null, all overrides are skipped.
	 */
	public Keyword(String keywordContent, Map<String, Filter> filters) {
		this.filters = filters;
		load(keywordContent);
	}

	public Keyword(Artifact artifact, Map<String, Filter> filters) {
		this.artifact = artifact;
		this.filters = filters;
		loadContent(artifact);
	}

	/**
	 * Takes its filters from the artifact's project before loading, because override resolution in
	 * load depends on them.
	 */
	public Keyword(Artifact artifact) {
		this.artifact = artifact;
		this.filters = artifact.getProject().getFilters();
		loadContent(artifact);
	}

	/**
	 * Artifact data is either an already-parsed NativeObject or a JSON string; any other type
	 * fails the String cast here.
	 */
	private void loadContent(Artifact artifact) {
		Object data = artifact.getData();
		if (data instanceof NativeObject) {
			NativeObject nObj = (NativeObject) data;
			load(nObj);
		} else {
			load((String) data);
		}
	}

	/**
	 * A parse failure, or JSON whose root is not an object, is printed and swallowed, leaving the
	 * keyword empty but constructed.
	 */
	private void load(String json) {
		try {
			Object loaded = Utils.parseJSON(json);
			NativeObject nObj = (NativeObject) loaded;
			load(nObj);
		} catch (Exception ex) {
			System.out.println("Error: Not able to load keyword >> " + title);
			ex.printStackTrace();
		}
	}

	/**
	 * Each section is read only when its key is present. An exception part way through stops the
	 * remaining sections, but whatever was already added to the lists stays.
	 */
	private void load(NativeObject nObj) {
		try {
			if (nObj.containsKey("title")) {
				this.title = (String) nObj.get("title");
			}

			if (nObj.containsKey("parameters")) {
				NativeArray paramsAr = (NativeArray) nObj.get("parameters");
				// Array ids are cast to int, so the elements are read by their integer index in
				// the order getIds returns them.
				for (Object id : paramsAr.getIds()) {
					int index = (int) id;
					NativeObject paramObj = (NativeObject) paramsAr.get(index, null);

					// A parameter is rebuilt from its stored parameterId, entityTypeId and suffix
					// strings; any of them may be null.
					KeywordParameter param = new KeywordParameter((String) paramObj.get("parameterId"),
							(String) paramObj.get("entityTypeId"), (String) paramObj.get("suffix"));
					parameters.add(param);
				}
			}

			if (nObj.containsKey("steps")) {
				NativeArray stepsAr = (NativeArray) nObj.get("steps");
				steps.addAll(loadSteps(stepsAr));
			}
			if (nObj.containsKey("pathIds")) {
				pathIds = (String) nObj.get("pathIds");
			}
			Object o = nObj.get("isSystemKeyword");
			if (o != null) {
				isSystemKeyword = (Boolean) o;
			}
			// Each entry of "specific" becomes a keyword-wide override. An entry whose filterId is
			// not found in filters is dropped without notice.
			if (nObj.containsKey("specific")) {
				NativeArray specificAr = (NativeArray) nObj.get("specific");
				for (int i = 0; i < specificAr.getLength(); i++) {
					NativeObject object = (NativeObject) specificAr.get(i);
					String filterId = String.valueOf(object.get("filterId"));
					if (filters != null) {
						Filter filter = filters.get(filterId);
						if (filter != null) {
							NativeObject overrides = (NativeObject) object.get("overrides");
							// An override is disabled unless the entry holds an explicit enabled
							// value; getStepsForCombo skips disabled overrides.
							boolean enabled = false;
							if (object.containsKey("enabled")) {
								enabled = (Boolean) object.get("enabled");
							}
							KeywordSpecificOverride keywordSpecificOverride = getSpecificKeyword(filter, overrides,
									enabled);
							keywordSpecificOverrides.add(keywordSpecificOverride);
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("Error: Not able to load keyword >> " + title);
			ex.printStackTrace();
		}
	}

	/**
	 * With no overrides object, or no "steps" in it, the override carries an empty step list
	 * rather than null.
	 */
	private KeywordSpecificOverride getSpecificKeyword(Filter filter, NativeObject overrides, boolean enabled) {
		List<KeywordStep> keywordSteps = new ArrayList<KeywordStep>();
		if (overrides != null) {
			if (overrides.get("steps") != null) {
				NativeArray stepsAr = (NativeArray) overrides.get("steps");
				keywordSteps = loadSteps(stepsAr);
			}
		}
		return new KeywordSpecificOverride(filter, keywordSteps, enabled);
	}

	/**
	 * Every element must be an object; the list keeps the array's index order.
	 */
	private List<KeywordStep> loadSteps(NativeArray stepsAr) {
		List<KeywordStep> keywordSteps = new ArrayList<KeywordStep>();
		for (Object id : stepsAr.getIds()) {
			int index = (int) id;
			NativeObject stepObj = (NativeObject) stepsAr.get(index, null);
			keywordSteps.add(loadStep(stepObj));
		}
		return keywordSteps;
	}

	/**
	 * Builds one step and its per-filter overrides. A stepType of "REST" creates a RESTStep even
	 * if isRawScript is true. Otherwise a raw-script step keeps only its script text and commented
	 * flag, and any other step takes all the structured fields.
	 */
	public KeywordStep loadStep(NativeObject stepObj) {
		KeywordStep step;
		// getOrDefault supplies false when the key is absent, so the unboxing cast cannot fail on
		// a missing flag.
		boolean isRawScript = (boolean) stepObj.getOrDefault("isRawScript", false);
		String stepType = (String) stepObj.getOrDefault("stepType", null);
		NativeArray specificArr = (NativeArray) stepObj.getOrDefault("specific", null);
		List<KeywordStepSpecificOverride> keywordStepSpecificOverrides = new ArrayList<KeywordStepSpecificOverride>();
		// Step overrides follow the same rule as keyword overrides: an entry whose filter id is
		// unknown is ignored.
		if (specificArr != null) {
			for (int i = 0; i < specificArr.getLength(); i++) {
				NativeObject object = (NativeObject) specificArr.get(i);
				String filterId = String.valueOf(object.get("filterId"));
				if (filters != null) {
					Filter filter = filters.get(filterId);
					if (filter != null) {
						NativeObject overrides = (NativeObject) object.get("overrides");
						keywordStepSpecificOverrides.add(getSpecificStep(filter, overrides));
					}
				}
			}
		}
		if(stepType != null && stepType.equals("REST")) {
			step = new RESTStep((String) stepObj.get("parameterId"), (String) stepObj.get("screenId"),
					(String) stepObj.get("attributeId"), (String) stepObj.get("accessorId"),
					(String) stepObj.get("action"), (Boolean) stepObj.get("commented"), stepObj.get("stepParameters"),
					(String) stepObj.get("stepType"), (String) stepObj.get("assertType"), stepObj.get("secondaryParam"),
					stepObj.get("state"), keywordStepSpecificOverrides);			
		}
		else {
			if (isRawScript) {
				step = new KeywordStep(isRawScript, (String) stepObj.get("rawScript"), (Boolean) stepObj.get("commented"),
						keywordStepSpecificOverrides);
			} else {
				step = new KeywordStep((String) stepObj.get("parameterId"), (String) stepObj.get("screenId"),
						(String) stepObj.get("attributeId"), (String) stepObj.get("accessorId"),
						(String) stepObj.get("action"), (Boolean) stepObj.get("commented"), stepObj.get("stepParameters"),
						(String) stepObj.get("stepType"), (String) stepObj.get("assertType"), stepObj.get("secondaryParam"),
						(Boolean) stepObj.get("visibleCheck"), (String) stepObj.get("scriptPath"),
						(Boolean) stepObj.get("blurDisableCheck"), (String) stepObj.get("stepCategory"),
						keywordStepSpecificOverrides, (Boolean) stepObj.get("valueCheck"),
						(Boolean) stepObj.get("encryptPasswordCheck"));
			}
		}	
		return step;
	}

	/**
	 * The override's step is null when there is no "step" object; callers must allow for a null
	 * step.
	 */
	public KeywordStepSpecificOverride getSpecificStep(Filter filter, NativeObject overrides) {
		KeywordStep keywordStep = null;
		if (overrides != null) {
			if (overrides.get("step") != null) {
				NativeObject stepObj = (NativeObject) overrides.get("step");
				keywordStep = loadStep(stepObj);
			}
		}
		return new KeywordStepSpecificOverride(filter, keywordStep);
	}

	/**
	 * A LinkedHashMap keeps the keys in this order in the output. filters, isCallback and the
	 * override flag are not written, and isSystemKeyword is written only when it is non-null.
	 */
	@Override
	public String toJSON() {
		HashMap<String, Object> map = new LinkedHashMap<String, Object>();
		if (isSystemKeyword != null) {
			map.put("isSystemKeyword", isSystemKeyword);
		}
		map.put("title", title);
		map.put("specific", keywordSpecificOverrides);
		map.put("parameters", parameters);
		map.put("steps", steps);
		map.put("pathIds", pathIds);
		return Utils.toJSON(map);
	}

	public String getTitle() {
		return title;
	}

	public List<KeywordParameter> getParameters() {
		return parameters;
	}

	public List<KeywordStep> getSteps() {
		return steps;
	}

	public Boolean getIsSystemKeyword() {
		return this.isSystemKeyword;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<KeywordSpecificOverride> getKeywordSpecificOverrides() {
		return keywordSpecificOverrides;
	}

	/**
	 * The entity name is split into type and suffix; a type name absent from entityAttributes adds
	 * nothing. The parameter id joins the type's id and the suffix with "_", so type id T with
	 * suffix 2 gives "T_2".
	 */
	public void addParameter(String entityName, Map<String, EntityType> entityAttributes) {
		String entityType = Expression.getEntityNoIx(entityName);
		EntityType entityTypeFromDB = entityAttributes.get(entityType);
		if (entityTypeFromDB != null) {
			String entityTypeId = entityTypeFromDB.getId();
			String entitySuffix = Expression.getEntitySuffix(entityName);
			String parameterId = entityTypeId + "_" + entitySuffix;
			KeywordParameter param = new KeywordParameter(parameterId, entityTypeId, entitySuffix);
			parameters.add(param);
		}
	}

	/**
	 * Same as addParameter except that the type name, not the type id, is used both in the
	 * parameter id and as its entityTypeId.
	 */
	public void addParameterWithEntityName(String entityName, Map<String, EntityType> entityAttributes) {
		String entityType = Expression.getEntityNoIx(entityName);
		EntityType entityTypeFromDB = entityAttributes.get(entityType);
		if (entityTypeFromDB != null) {
			String entityTypeId = entityTypeFromDB.getId();
			String entityTypeName = entityTypeFromDB.getName();
			String entitySuffix = Expression.getEntitySuffix(entityName);
			String parameterId = entityTypeName + "_" + entitySuffix;
			KeywordParameter param = new KeywordParameter(parameterId, entityTypeName, entitySuffix);
			parameters.add(param);
		}
	}

	public void addStep(KeywordStep step) {
		steps.add(step);
	}

	/**
	 * Takes mergeFrom's parameter list by reference and then keeps only those of this keyword's
	 * own steps that are still valid under the new parameters. Parameters must be replaced first
	 * because isStepValid resolves parameter ids through them.
	 */
	public void merge(Keyword mergeFrom, Map<String, EntityType> entityAttributesById, Map<String, Screen> screens) {

		this.parameters = mergeFrom.parameters;
		List<KeywordStep> validSteps = new ArrayList<KeywordStep>();
		for (KeywordStep step : this.steps) {
			if (isStepValid(step, entityAttributesById, screens)) {
				validSteps.add(step);
			}
		}

		this.steps = validSteps; // set to valid steps
	}

	/**
	 * An entity step is valid only if its parameter, entity type, attribute and accessor all
	 * resolve. A screen step needs its screen and accessor. A step with neither id, such as a raw
	 * script, is always valid.
	 */
	private boolean isStepValid(KeywordStep step, Map<String, EntityType> entityAttributesById,
			Map<String, Screen> screens) {

		if (step.getParameterId() != null) {
			// Resolution goes through this keyword's parameter list, not through the step's
			// parameter id as a type id.
			String stepEntityTypeId = getStepEntityTypeId(step);
			if (stepEntityTypeId == null) {
				return false;
			}

			EntityType entityType = entityAttributesById.get(stepEntityTypeId);
			if (entityType == null) {
				return false;
			}
			Map<String, Attribute> validAttributes = entityType.getAttributes();
			Attribute attribute = validAttributes.get(step.getAttributeId());
			if (attribute == null) {
				return false;
			}
			String accessor = attribute.getAccessorCode(step.getAccessorId());
			if (accessor == null) {
				return false;
			}

		} else if (step.getScreenId() != null) {
			Screen screen = screens.get(step.getScreenId());
			if (screen == null) {
				return false;
			}
			String accessor = screen.getAccessorCode(step.getAccessorId());
			if (accessor == null) {
				return false;
			}
		}

		return true; // step is valid!
	}

	/**
	 * Fills names on this keyword's own steps in place. Steps with step parameters are resolved
	 * per parameter; otherwise the step's own parameter id or screen id is used, parameter id
	 * first.
	 */
	public void populateStepNames(Map<String, EntityType> entityAttributesById, Map<String, Screen> screens) {

		for (KeywordStep step : this.steps) {
			if (step.getStepParameters() != null) {
				populateStepAndParameterNames(step, entityAttributesById, screens);
			} else if (step.getParameterId() != null) {
				populateStepNames(step, entityAttributesById);
			} else if (step.getScreenId() != null) {
				populateStepNamesFromScreen(step, screens);
			}
		}
	}

	/**
	 * Starts from this keyword's own steps and only looks for an override when a combination is
	 * supplied. The chosen list then has its names filled in place and is returned.
	 */
	public List<KeywordStep> getStepsForCombo(Map<String, EntityType> entityAttributesById,
			Map<String, Screen> screens, Map<String, Map<String, Object>> pathCombo, Map<String, Object> externalCombo) {
		List<KeywordStep> keywordSteps = steps;
		

		if ((pathCombo != null && !pathCombo.isEmpty()) || (externalCombo != null && !externalCombo.isEmpty())) {

			// Keeps the enabled override with the largest combo that matches the path or the
			// external combination. The comparison is strictly greater, so on a tie the earlier
			// override wins. With matching overrides of sizes 2, 3 and 3, the first size-3
			// override is chosen.
			int matchingDegree = 0;
			List<KeywordSpecificOverride> specificOverrides = this.getKeywordSpecificOverrides();
			for (KeywordSpecificOverride specificOverride : specificOverrides) {
				if (!specificOverride.isEnabled()) {
					continue;
				}

				Map<String, Object> keywordCombo = specificOverride.getCombo();
				boolean isMatchingPathCombo = ScriptUtils.isMatchingPathCombo(pathCombo, keywordCombo);
				boolean isMatchingExternalCombo = ScriptUtils.isMatchingExternalCombo(externalCombo, keywordCombo);

				if (keywordCombo.size() > matchingDegree && (isMatchingPathCombo || isMatchingExternalCombo)) {
					matchingDegree = keywordCombo.size();
					keywordSteps = specificOverride.getKeywordSteps();
					// Once set to true, the flag is not set back to false here, even if a later,
					// larger match came only from the external combination.
					if(!this.isMatchingPathCombo) {
						this.isMatchingPathCombo = isMatchingPathCombo;
					}
				}
			}

			if (matchingDegree == 0) {
				// means no easy way to find which specific keyword have steps specific to this
				// path choises, take code which are specifi to the paths.
				List<KeywordStep> comboSteps = new ArrayList<KeywordStep>();
				// Each step is swapped for its combination-specific version, and the keyword
				// counts as overridden if any original step is overridden.
				for (KeywordStep step : keywordSteps) {
					comboSteps.add(step.getStepForCombo(pathCombo, externalCombo));
					if(!this.isMatchingPathCombo && step.isOverridden()) {
						this.isMatchingPathCombo = true;
					}
				}
				keywordSteps = comboSteps;

			}
		}

		// When no combination is given, this fills names directly on the steps held in this.steps.
		for (KeywordStep step : keywordSteps) {
			if (step.getStepParameters() != null) {
				populateStepAndParameterNames(step, entityAttributesById, screens);
			} else if (step.getParameterId() != null) {
				populateStepNames(step, entityAttributesById);
			} else if (step.getScreenId() != null) {
				populateStepNamesFromScreen(step, screens);
			}
		}
		return keywordSteps;
	}

	/**
	 * The step's own parameter id is not used here; only its step parameters and its optional
	 * secondary parameter are resolved.
	 */
	private void populateStepAndParameterNames(KeywordStep step, Map<String, EntityType> entityAttributesById,
			Map<String, Screen> screens) {
		for (KeywordStepParameter stepParameter : step.getStepParameters()) {
			if (stepParameter.getParameterId() != null) {
				populateStepNames(stepParameter, entityAttributesById);
			} else if (stepParameter.getScreenId() != null) {
				populateStepNamesFromScreen(stepParameter, screens);
			}
		}
		KeywordStepParameter secondaryParameter = step.getSecondaryParam();
		if (secondaryParameter != null) {
			if (secondaryParameter.getParameterId() != null) {
				populateStepNames(secondaryParameter, entityAttributesById);
			} else if (secondaryParameter.getScreenId() != null) {
				populateStepNamesFromScreen(secondaryParameter, screens);
			}
		}
	}

	/**
	 * When an accessor id is present, the method sets the accessor code and index, then the
	 * message code, then the display name taken from the accessor list. It stops at the first
	 * lookup that fails, leaving the later fields unset. Without an accessor id, only the
	 * attribute name is set.
	 */
	private void populateStepNames(KeywordStepParameter step, Map<String, EntityType> entityAttributesById) {

		String stepParameterId = step.getParameterId();
		EntityType entityType = null;
		// The entity name is set as soon as a parameter matches, even if the attribute lookup
		// later fails.
		for (KeywordParameter param : this.parameters) {
			if (stepParameterId.equals(param.getParameterId())) {

				String stepEntityTypeId = param.getEntityTypeId();
				if (stepEntityTypeId == null) {
					return;
				}

				entityType = entityAttributesById.get(stepEntityTypeId);
				step.setEntityName(param.getEntityName(entityAttributesById));
				break;
			}
		}

		if (entityType == null) {
			return;
		}

		Map<String, Attribute> validAttributes = entityType.getAttributes();
		Attribute attribute = validAttributes.get(step.getAttributeId());
		if (attribute == null) {
			return;
		}
		if (step.getAccessorId() != null) {
			String accessorName = attribute.getAccessorCode(step.getAccessorId());
			Integer accessorIndex = attribute.getAccessorIndex(step.getAccessorId());
			if (accessorName == null) {
				return;
			}
			if (accessorIndex == null) {
				return;
			}
			step.setAccessorCode(accessorName);
			step.setAccessorIndex(accessorIndex);

			String messageAccessorCode = attribute.getMessageAccessorCode(step.getAccessorId());
			if (messageAccessorCode == null) {
				return;
			}
			step.setMessageAccessorCode(messageAccessorCode);
			List<Map<String, Object>> accessors = attribute.getAccessors();
			for (Map<String, Object> accessor : accessors) {
				// Accessor entries are matched by their "id" value, and the first match supplies
				// the name.
				if (accessor.get("id").equals(step.getAccessorId())) {
					step.setAccessorName(String.valueOf(accessor.get("name")));
					return;
				}
			}
		} else {
			step.setAttributeName(attribute.getName());
		}
	}

	/**
	 * For a step parameter only the accessor code is set from the screen; the step variant below
	 * also sets the accessor name.
	 */
	private void populateStepNamesFromScreen(KeywordStepParameter step, Map<String, Screen> screens) {
		Screen screen = screens.get(step.getScreenId());
		if (screen == null) {
			return;
		}
		step.setAccessorCode(screen.getAccessorCode(step.getAccessorId()));
	}

	/**
	 * Unlike the parameter variant, this sets the attribute name before looking at the accessor,
	 * and it never sets an accessor index or name.
	 */
	private void populateStepNames(KeywordStep step, Map<String, EntityType> entityAttributesById) {

		String stepParameterId = step.getParameterId();
		EntityType entityType = null;
		for (KeywordParameter param : this.parameters) {
			if (stepParameterId.equals(param.getParameterId())) {

				String stepEntityTypeId = param.getEntityTypeId();
				if (stepEntityTypeId == null) {
					return;
				}

				entityType = entityAttributesById.get(stepEntityTypeId);
				step.setEntityName(param.getEntityName(entityAttributesById));
				break;
			}
		}

		if (entityType == null) {
			return;
		}

		Map<String, Attribute> validAttributes = entityType.getAttributes();
		Attribute attribute = validAttributes.get(step.getAttributeId());
		if (attribute == null) {
			return;
		}
		step.setAttributeName(attribute.getName());
		String accessorName = attribute.getAccessorCode(step.getAccessorId());
		if (accessorName == null) {
			return;
		}
		step.setAccessorCode(accessorName);

		String messageAccessorCode = attribute.getMessageAccessorCode(step.getAccessorId());
		if (messageAccessorCode == null) {
			return;
		}
		step.setMessageAccessorCode(messageAccessorCode);
	}

	private void populateStepNamesFromScreen(KeywordStep step, Map<String, Screen> screens) {
		Screen screen = screens.get(step.getScreenId());
		if (screen == null) {
			return;
		}
		step.setAccessorCode(screen.getAccessorCode(step.getAccessorId()));
		step.setAccessorName(screen.getAccessorName(step.getAccessorId()));
	}

	/**
	 * If several parameters share the step's parameter id, the entity type id of the last one
	 * wins, because the loop does not stop at a match.
	 */
	private String getStepEntityTypeId(KeywordStep step) {
		String stepParameterId = step.getParameterId();
		String stepEntityTypeId = null;
		for (KeywordParameter param : this.parameters) {
			if (stepParameterId.equals(param.getParameterId())) {
				stepEntityTypeId = param.getEntityTypeId();
			}
		}
		return stepEntityTypeId;
	}

	public void setPathIds(String pathIds) {
		this.pathIds = pathIds;
	}

	public String getPathIds() {
		return pathIds;
	}

	/**
	 * Serialises the current state into the artifact's content and then persists it, so in-memory
	 * edits are lost unless this is called.
	 */
	@Override
	public void updateInDB() {
		this.artifact.setContent(this.toJSON());
		this.artifact.update();
	}

	@Override
	public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord,
			boolean isExactWord, Pattern patternMatch) {
		updateArtifactUsage(stepIndex, nodeId, searchWord, renameWord, isExactWord, patternMatch, null);
	}
	
	/**
	 * A stepIndex of -1 targets the artifact name and the keyword title; any other index targets
	 * the action of that step, if it is a keyword step. With isExactWord, matching and replacing
	 * go through patternMatch instead of whole-string equality. In offline projects a search word
	 * starting with "$" also renames entity parameters and step parameter ids, and one starting
	 * with "@" renames screen ids.
	 */
	@Override
	public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord,boolean isExactWord, Pattern patternMatch, String usedArtifactType) {
		if(!isExactWord && artifact.getName().equals(searchWord) && stepIndex == -1) {
			artifact.setName(ScriptUtils.makeKeywordTitle(renameWord));
		}else if(isExactWord && ArtifactUsageUtils.isExactWordMatch(patternMatch, artifact.getName()) && stepIndex == -1) {
			artifact.setName(ArtifactUsageUtils.replaceExactWord(artifact.getName(), searchWord, renameWord, patternMatch));
		}
		// Renaming the title also rebuilds the parameter list from the entity names found in the
		// new title.
		if (!isExactWord && getTitle().equals(searchWord) && stepIndex == -1) {
			setTitle(ScriptUtils.makeKeywordTitle(renameWord));
			updateParameters(searchWord, renameWord);
		} else if (isExactWord && ArtifactUsageUtils.isExactWordMatch(patternMatch, getTitle()) && stepIndex == -1) {
			setTitle(ArtifactUsageUtils.replaceExactWord(getTitle(), searchWord, renameWord, patternMatch));
			updateParameters(searchWord, renameWord);
		}
		// The bounds check skips an index beyond the step list, so a stale usage index does
		// nothing.
		if (!isExactWord && stepIndex != -1 && stepIndex < steps.size() && steps.get(stepIndex).isKeywordStep()
				&& searchWord.equals(steps.get(stepIndex).getAction())) {
			steps.get(stepIndex).setAction(renameWord);
		}else if (isExactWord && stepIndex != -1 && stepIndex < steps.size() && steps.get(stepIndex).isKeywordStep() && ArtifactUsageUtils.isExactWordMatch(patternMatch, steps.get(stepIndex).getAction())) {
			steps.get(stepIndex).setAction(ArtifactUsageUtils.replaceExactWord(steps.get(stepIndex).getAction(), searchWord, renameWord, patternMatch));
		}

		// The prefix character is removed from both words, so "$Customer" renamed to "$Client"
		// compares against "Customer" and writes "Client".
		if (artifact.getProject().isOffline() && searchWord.startsWith("$") && stepIndex == -1) {
			if(!this.parameters.isEmpty()) {
				String entityType = searchWord.substring(1);
				String renameEntityType = renameWord.substring(1);
				for(int i = 0; i < this.parameters.size(); i++) {
					KeywordParameter parameter = this.parameters.get(i);
					// Only parameters whose entityTypeId equals the bare entity name are renamed.
					// replace changes every occurrence in the id, so "Customer_1" becomes
					// "Client_1".
					if(entityType.equals(parameter.getEntityTypeId())) {
						KeywordParameter newParameter = new KeywordParameter(parameter.getParameterId().replace(entityType, renameEntityType), parameter.getEntityTypeId().replace(entityType, renameEntityType), parameter.getSuffix());
						// The renamed copy is inserted at i before the old one is removed, so the
						// parameter order stays the same.
						this.parameters.add(i, newParameter);
						this.parameters.remove(parameter);
					}
				}
			}
			if(!this.steps.isEmpty()) {
				String entityName = searchWord.substring(1);
				String renamedEntityName = renameWord.substring(1);
				for(int i = 0; i < this.steps.size(); i++) {
					KeywordStep step = this.steps.get(i);
					// Raw-script steps have no structured parameters and are left as they are.
					if(step.isRawScript()) {
						continue;
					}
					boolean updated = false;
					
					KeywordStepParameter secondaryParam = step.getSecondaryParam();
					KeywordStepParameter newSecondaryParam;
					// Ids of the form name, underscore and an optional number are renamed, so
					// "$Customer" to "$Client" turns "Customer_" into "Client_" and "Customer_2"
					// into "Client_2".
					if(secondaryParam != null && secondaryParam.getParameterId() != null && secondaryParam.getParameterId().matches(Pattern.quote(entityName) + "_\\d*")) {
						newSecondaryParam = new KeywordStepParameter(renamedEntityName+secondaryParam.getParameterId().substring(entityName.length()), secondaryParam.getScreenId(), secondaryParam.getAttributeId(), secondaryParam.getAccessorId());
						updated= true;
					}else {
						newSecondaryParam = secondaryParam;
					}
					
					// Every non-null-id parameter is copied into a new object, but the copies only
					// replace the originals when some id in the step was renamed.
					List<KeywordStepParameter> stepParameters = step.getStepParameters();
					List<KeywordStepParameter> newStepParameters = new ArrayList<KeywordStepParameter>();
					if(stepParameters != null && !stepParameters.isEmpty()) {
						for(KeywordStepParameter stepParameter : stepParameters) {
							if(stepParameter.getParameterId() == null) {
								newStepParameters.add(stepParameter);
								continue;
							}
							String parameterId = stepParameter.getParameterId();
							if(parameterId.matches(Pattern.quote(entityName) + "_\\d*")) {
								parameterId=renamedEntityName+parameterId.substring(entityName.length());
							}
							KeywordStepParameter newStepParameter = new KeywordStepParameter(parameterId , stepParameter.getScreenId(), stepParameter.getAttributeId(), stepParameter.getAccessorId());
							newStepParameters.add(newStepParameter);
		
							// The flag is set only for step parameters whose id was renamed, so
							// only steps with such parameters get rebuilt below.
							updated = updated || !parameterId.equals(stepParameter.getParameterId());
						}
					}
					if(updated) {
						// The rebuilt step passes its parameters through a JSON round trip into
						// raw form and keeps its step-specific overrides.
						KeywordStep newStep = new KeywordStep(step.getParameterId(), step.getScreenId(), step.getAttributeId(), step.getAccessorId(), step.getAction(), step.isCommented(), Utils.parseJSON(Utils.toJSON(newStepParameters)), step.getStepType(), step.getAssertType(), Utils.parseJSON(Utils.toJSON(newSecondaryParam)), step.isVisibleCheck(), step.getScriptPath(), step.isBlurDisableCheck(),step.getStepCategory(), step.getKeywordStepSpecificOverrides(), step.isValueCheck(), step.isEncryptPasswordCheck());
						// The rebuilt step takes the old step's position in the list.
						this.steps.add(i,newStep);
						this.steps.remove(step);
					}
				}
			}
		}else if(artifact.getProject().isOffline() && searchWord.startsWith("@") && !this.steps.isEmpty()) {
			// Screen ids equal to the bare search word are swapped for the bare rename word. The
			// names already resolved on the parameter are copied across, so no new lookup is
			// needed.
			for(KeywordStep step : this.steps) {
				List<KeywordStepParameter> stepParameters = step.getStepParameters();
				if(stepParameters != null && !stepParameters.isEmpty()) {
					for(int i = 0; i < stepParameters.size(); i++) {
						KeywordStepParameter parameter = stepParameters.get(i);
						if(parameter.getScreenId() != null && parameter.getScreenId().equals(searchWord.substring(1))) {						
							KeywordStepParameter updatedParameter = new KeywordStepParameter(parameter.getParameterId(), renameWord.substring(1), parameter.getAttributeId(), parameter.getAccessorId());
							updatedParameter.setAttributeName(parameter.getAttributeName());
							updatedParameter.setAccessorCode(parameter.getAccessorCode());
							updatedParameter.setEntityName(parameter.getEntityName());
							updatedParameter.setMessageAccessorCode(parameter.getMessageAccessorCode());
							updatedParameter.setAccessorName(parameter.getAccessorName());
							// The parameter list is edited in place, which updates the step
							// without rebuilding it.
							stepParameters.add(i, updatedParameter);
							stepParameters.remove(parameter);
						}
					}
				}
			}
		}
	
	}

	/**
	 * Entity and screen renames are handled elsewhere, so only a plain title rename reaches the
	 * rest. Parameters for entities no longer named in the new title are dropped. Entities that
	 * are new in the title are added by name, and an unknown entity gets a placeholder type whose
	 * id and name are the entity name and which has no attributes.
	 */
	private void updateParameters(String searchWord, String renameWord) {
		if(searchWord.startsWith("$") || searchWord.startsWith("@")) return;
		List<String> oldEntities = ScriptUtils.getEntityNames(searchWord);
		List<String> entityNamesInKeyword = new ArrayList<String>();
		// Called for its side effect of collecting the entity names of the new title into the
		// list; the returned title is not used.
		ScriptUtils.makeKeywordTitle(renameWord, entityNamesInKeyword, null);
		for(int i = 0; i < parameters.size(); i++) {
			KeywordParameter parameter = parameters.get(i);
			if(!entityNamesInKeyword.contains(parameter.getEntityTypeId())) {
				parameters.remove(parameter);
				// The index is stepped back after a removal so that the element that moved into
				// slot i is still checked.
				i--;
			}
		}
		Map<String, EntityType> entityAttributes = this.artifact.getProject().getEntityTypesByName(entityNamesInKeyword);
		for(String entity : entityNamesInKeyword) {
			if(!entityAttributes.containsKey(entity)) {
				entityAttributes.put(entity, new EntityType(entity, entity, new HashMap<String, Attribute>()));
			}
			if(!oldEntities.contains(entity)) {
				addParameterWithEntityName(entity, entityAttributes);
			}
		}
	}

	@Override
	public void updateAttributeUsage(String nodeId, String name, String attr, String updatedAttr,Pattern patternMatch) {

	}

	@Override
	public void updateDataAttributeUsage(String nodeId, String name, String attr, String updatedAttr,Pattern patterMatch, boolean isPathUsage) {

	}
	
	/**
	 * Name matching ignores case, but step actions must match the search word exactly. A screen
	 * search, marked by "@", matches on raw content, so the same artifact can appear more than
	 * once in the result.
	 */
	@Override
	public List<ArtifactUsage> getArtifactUsage(String searchWord, boolean isExactWord, Pattern patternMatch) {
		List<ArtifactUsage> list = new ArrayList<ArtifactUsage>();
		if((!isExactWord && artifact.getName().equalsIgnoreCase(searchWord)) || (isExactWord && ArtifactUsageUtils.isExactWordMatch(patternMatch, artifact.getName()))) {
			ArtifactUsage artifactUsage = new ArtifactUsage(String.valueOf(artifact.getId()), artifact.getName(), artifact.getTypeName());
			list.add(artifactUsage);
		}
		for (int i = 0 ; i < steps.size() ; i++) {
			KeywordStep step = steps.get(i);
			// Step usages record the step index and action so that updateArtifactUsage can later
			// rename that one step.
			if((!isExactWord && (step.isKeywordStep() && step.getAction().equals(searchWord))) || (isExactWord && (step.isKeywordStep() && ArtifactUsageUtils.isExactWordMatch(patternMatch, step.getAction())))) {
				ArtifactUsage artifactUsage = new ArtifactUsage(String.valueOf(artifact.getId()), artifact.getName(), artifact.getTypeName());
				artifactUsage.setStepIndex(i);
				artifactUsage.setStepAction(step.getAction());
				list.add(artifactUsage);
			}
		}
		if(searchWord.startsWith("@") && artifact.getContent().contains(searchWord.substring(1))) {
			ArtifactUsage artifactUsage = new ArtifactUsage(String.valueOf(artifact.getId()), artifact.getName(), artifact.getTypeName());
			list.add(artifactUsage);
		}
		return list;
	}
	
	/**
	 * Returns one usage for this artifact and does not read the pattern.
	 */
	@Override
	public List<ArtifactUsage> getAttributeUsage(Pattern patternMatch) {
		List<ArtifactUsage> list = new ArrayList<ArtifactUsage>();
		ArtifactUsage artifactUsage = new ArtifactUsage(String.valueOf(artifact.getId()), artifact.getName(), artifact.getTypeName());
		list.add(artifactUsage);
		return list;
	}
	
	/**
	 * Returns at most one usage, at the first step parameter that matches. For entities the
	 * artifact id is the part of the parameter id before its first underscore. An artifactId of
	 * "-1" switches the comparison to the artifact name.
	 */
	@Override
	public List<ArtifactUsage> getAccessorUsage(String artifactId, String artifactName, String attrId, String accId, boolean isScreen) {
		List<ArtifactUsage> list = new ArrayList<ArtifactUsage>();
		for(KeywordStep step : steps) {
			if(step.isRawScript() || step.getStepParameters() == null) {continue;}
			for (KeywordStepParameter stepParam : step.getStepParameters()) {
				String aId = null;
				if(isScreen) {
					aId=stepParam.getScreenId();
				}else {
					String paramId = stepParam.getParameterId();
					if(!Utils.isBlankOrNull(paramId)) {
						aId = paramId.substring(0, paramId.indexOf('_'));
					}
				}
				boolean isSameArtifact = artifactId.equals("-1") ? artifactName.equals(aId) : artifactId.equals(aId);
				// Screen accessors are matched without comparing attribute ids.
				if(isSameArtifact && (isScreen || attrId.equals(stepParam.getAttributeId())) && accId.equals(stepParam.getAccessorId())) {
					ArtifactUsage artifactUsage = new ArtifactUsage(String.valueOf(artifact.getId()), artifact.getName(), artifact.getTypeName());
					list.add(artifactUsage);
					return list;
				}
			}
		}
		return list;
	}
	
	@Override
	public String getArtifactName() {
		return this.artifact.getName();
	}
	
	@Override
	public ArtifactType getArtifactType() {
		return this.artifact.getType();
	}
	
	/**
	 * Reports the flag set by getStepsForCombo, so it is only meaningful after that method has
	 * run.
	 */
	public boolean isOverridden() {
		return this.isMatchingPathCombo;
	}
	
	public void setCallback(boolean isCallback) {
		this.isCallback = isCallback;
	}
	
	public boolean isCallback() {
		return this.isCallback;
	}
}
