/*
 * Holds one parameter of a keyword step: either a reference made of parameter, screen, attribute
 * and accessor ids, or a literal customValue when the mode is "string" or "code". toJSON writes
 * the mode and then only the fields for that kind. The name, accessor code, entity, message code
 * and index set through setters are carried alongside but never serialized. The mode checks ignore
 * case, and isParamEmpty combines them with blank checks on every id and the custom value.
 */
package com.peldedex.testpaths;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeywordStepParameter implements JSONSerializable{

	private String parameterId;
	private String screenId;
	private String attributeId;

	private String accessorId;
	private String attributeName;
	private Object accessorCode;

	private String entityName;
	private String messageAccessorCode;
	private String accessorName;

	// for custom parameter
	private String customValue;
	
	// parameter mode can be : default, string or code
	private String paramMode="default";
	
	private Integer accessorIndex;

	public KeywordStepParameter(String parameterId, String screenId, String attributeId, String accessorId) {
		this.parameterId = parameterId;
		this.screenId = screenId;
		this.attributeId = attributeId;
		this.accessorId = accessorId;
	}

	// Constructor for a custom value parameter
	public KeywordStepParameter(String paramMode,String customValue) {
		// Only mode and value are set here, so all four ids stay null.
		this.paramMode = paramMode;
		this.customValue = customValue;
	}
	
	@Override
	public String toJSON() {

		// LinkedHashMap keeps insertion order, so paramMode is entered ahead of the other keys.
		Map<String, Object> jsonMap = new LinkedHashMap<String, Object>();
		jsonMap.put("paramMode", paramMode);

		// Any mode other than string or code, including "default", an unknown word or null, takes
		// the reference branch and puts all four ids even when they are null.
		if (isTextParamMode())
			jsonMap.put("customValue", customValue);
		else
		{
			jsonMap.put("parameterId", parameterId);
			jsonMap.put("screenId", screenId);
			jsonMap.put("attributeId", attributeId);
			jsonMap.put("accessorId", accessorId);
		}
		return Utils.toJSON(jsonMap);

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

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAccessorCode(Object accessorCode) {
		this.accessorCode = accessorCode;
	}

	public Object getAccessorCode() {
		return accessorCode;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setMessageAccessorCode(String messageAccessorCode) {
		this.messageAccessorCode = messageAccessorCode;
	}

	public String getMessageAccessorCode() {
		return messageAccessorCode;
	}

	public String getCustomValue() {
		return customValue;
	}

	public String getAccessorName() {
		return this.accessorName;
	}

	public void setAccessorName(String accessorName) {
		this.accessorName = accessorName;
	}

	public Integer getAccessorIndex() {
		return accessorIndex;
	}

	public void setAccessorIndex(Integer accessorIndex) {
		this.accessorIndex = accessorIndex;
	}

	public String getParamMode() {
		return paramMode;
	}

	public void setParamMode(String paramMode) {
		this.paramMode = paramMode;
	}
	
	public boolean isTextParamMode() {
		// Case is ignored, so "STRING" or "Code" count as text modes, while a null paramMode gives
		// false in both checks.
		return isStringParamMode()||isCodeParamMode();
	}
	
	public boolean isStringParamMode() {
		return ("string".equalsIgnoreCase(paramMode));
	}
	
	public boolean isCodeParamMode() {
		return ("code".equalsIgnoreCase(paramMode));
	}
	
	public boolean isParamEmpty() {
		// In string mode a customValue that Utils.isBlankOrNull calls blank but that is not null,
		// such as " ", still counts as a value, so the parameter is not empty; in any other mode
		// that same value counts as empty.
		return Utils.isBlankOrNull(customValue) && (!isStringParamMode() || customValue==null)
				&& Utils.isBlankOrNull(accessorId) && Utils.isBlankOrNull(attributeId) &&
				Utils.isBlankOrNull(parameterId) && Utils.isBlankOrNull(screenId);
	}

}
