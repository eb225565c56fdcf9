/*
 * Common functions of the generated flowchart scripts. Included by every generated script as
 * sahi_tfc_common.flowcharts.sah and also evaluated by EntityGenerator in Rhino after the
 * generators, so it only defines functions and reads no playback-server globals at load time.
 */

// Turns the backslash escapes \n, \r, \t, \", \' and \\ of a generated value into the characters.
function unescapeString(s) {
	if (typeof s != "string") return s;
	return s.replace(/\\([nrt"'\\])/g, function (m, c) {
		return c == "n" ? "\n" : c == "r" ? "\r" : c == "t" ? "\t" : c;
	});
}

// Generates one value at run time with the generator of the given type, e.g. "email" uses
// EmailGenerator. Where the generators are not loaded, generators/<type>.js is read from the
// class path.
function _generateData(type, params) {
	var name = type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase() + "Generator";
	if (typeof this[name] != "function") {
		var res = java.lang.Thread.currentThread().getContextClassLoader()
			.getResourceAsStream("generators/" + type.toLowerCase() + ".js");
		eval("" + new java.util.Scanner(res, "UTF-8").useDelimiter("\\A").next());
	}
	return "" + new (eval(name))().generate(params || {});
}

// Escapes the regular-expression characters of a value, so it matches as plain text.
function escapeRegexString(s) {
	if (s == null) return "";
	return ("" + s).replace(/[.*+?^${}()|[\]\\\/]/g, "\\$&");
}

// A value for a multi-select: an array stays as is, a JSON array text is parsed, null gives []
// and any other value becomes a one-element array.
function convertToArray(v) {
	if (v == null) return [];
	if (v instanceof Array) return v;
	if (typeof v == "string" && /^\s*\[[\s\S]*\]\s*$/.test(v)) {
		try {
			var parsed = JSON.parse(v);
			if (parsed instanceof Array) return parsed;
		} catch (e) {
		}
	}
	return [v];
}

// XML text of an E4X value without its namespace declarations and prefixes.
function cleanNamespaces(xml) {
	var s = (typeof xml == "xml" || typeof xml == "xmllist") ? xml.toXMLString() : "" + xml;
	return s.replace(/\s+xmlns(:[\w.-]+)?\s*=\s*("[^"]*"|'[^']*')/g, "").replace(/(<\/?)[\w.-]+:/g, "$1");
}

// Key of an attribute in an entity's getData(changeCase): "upper" or "lower" changes its case.
function getKey(attr, changeCase) {
	if (changeCase == "upper") return attr.toUpperCase();
	if (changeCase == "lower") return attr.toLowerCase();
	return attr;
}

// Rows of a dataset group, header first. The datasets folder ships with the script
// (_resource("../../../datasets")); $sahi_env, when set in the suite's extra parameters, picks
// the env copy under datasets/<env>/.
function getDatasetContent(dataSourceName, dataSetName) {
	if (dataSourceName == null) return [];
	var env = (typeof $sahi_env != "undefined" && $sahi_env) ? "" + $sahi_env : "default";
	var group = dataSetName ? "" + dataSetName : "default";
	var sets = Packages.com.peldedex.testpaths.DataSetLoader.getDatasetContent(
		"" + _resolvePath("../../../datasets"), "" + dataSourceName, group, env);
	if (sets == null) return [];
	var matched = sets.getDataSets(group);
	if (matched.isEmpty()) return [];
	var data = matched.get(0).getData();
	var rows = [];
	for (var i = 0; i < data.size(); i++) {
		var row = [];
		for (var j = 0; j < data.get(i).size(); j++) {
			var cell = data.get(i).get(j);
			row.push(cell == null ? "" : "" + cell);
		}
		rows.push(row);
	}
	return rows;
}

// Maps each entity named in a dataset header ("$user.email" or "user.email") to its
// [attribute, column] pairs.
function getAttributesFromDataHeader(headers) {
	var attrs = {};
	for (var i = 0; i < headers.length; i++) {
		var h = ("" + headers[i]).trim().replace(/^\$/, "");
		var dot = h.indexOf(".");
		if (dot < 1 || dot == h.length - 1) continue;
		var entity = h.substring(0, dot);
		if (!attrs[entity]) attrs[entity] = [];
		attrs[entity].push([h.substring(dot + 1), i]);
	}
	return attrs;
}

// Dataset and data-override values are text; "true" and "false" become booleans.
function formatDataOverride(v) {
	if (v === "true") return true;
	if (v === "false") return false;
	return v;
}

var __tfc_savedEntityAttrs = {};

// Sets the entity's attributes from one dataset row, keeping the values they replace.
function overrideEntityAttrsFromDataset($e, entityName, dataAttrs, row) {
	var attrs = dataAttrs[entityName];
	if (!$e || !attrs || !row) return;
	var saved = __tfc_savedEntityAttrs[entityName] || (__tfc_savedEntityAttrs[entityName] = {});
	for (var i = 0; i < attrs.length; i++) {
		var attr = attrs[i][0];
		if (!saved.hasOwnProperty(attr)) saved[attr] = $e[attr];
		$e[attr] = formatDataOverride(row[attrs[i][1]]);
	}
}

// Puts back the attribute values overrideEntityAttrsFromDataset replaced.
function restoreEntityAttrs($e, entityName, dataAttrs) {
	var saved = __tfc_savedEntityAttrs[entityName];
	if (!$e || !saved) return;
	for (var attr in saved) {
		$e[attr] = saved[attr];
	}
	delete __tfc_savedEntityAttrs[entityName];
}

// Negative validations: for each [accessor, messageAccessor, $entity, attribute] entry and each
// invalid value ({"value", "message"}) of that attribute, runs the keyword function(s) with the
// attribute set to the invalid value and checks the expected message, then restores the value.
// fns is one function with its arguments, or an array of functions with an array of argument
// lists.
function _tfc_runValidationTests(fns, args, ar) {
	if (!(fns instanceof Array)) {
		fns = [fns];
		args = [args];
	}
	var wasValidation = $__tfc_validation;
	$__tfc_validation = true;
	try {
		for (var i = 0; i < ar.length; i++) {
			var msgAcc = ar[i][1], $e = ar[i][2], attr = ar[i][3];
			var invalids = ($e && $e.invalids && $e.invalids[attr]) || [];
			for (var j = 0; j < invalids.length; j++) {
				var orig = $e[attr];
				$e[attr] = invalids[j].value;
				_tfcLog("Invalid " + attr + ": " + invalids[j].value, "GROUP_START");
				try {
					for (var k = 0; k < fns.length; k++) {
						try {
							fns[k].apply(null, Array.prototype.slice.call(args[k] || []));
						} catch (ex) {
							// an invalid value may stop the keyword before its last step
							break;
						}
					}
					if (msgAcc != null && invalids[j].message) {
						_assertContainsText(invalids[j].message, msgAcc);
					}
				} finally {
					$e[attr] = orig;
					_tfcLog("", "GROUP_END");
				}
			}
		}
	} finally {
		$__tfc_validation = wasValidation;
	}
}
