// One of "values": an array, or an object mapping a values key to an array (lists synced with
// other attributes). EntityGenerator passes "index" (the chosen position) and "valuesKey".
function ListGenerator() {
}

ListGenerator.prototype.generatorMeta = {
	"label": "List",
	"params": [
		{"name": "values", "type": "array", "default": []},
		{"name": "sync-with", "type": "string"},
		{"name": "sync-items", "type": "array"}
	]
};

ListGenerator.prototype.values = function (params) {
	var values = params && params.values;
	if (values && !(values instanceof Array)) values = values[params.valuesKey];
	return values instanceof Array ? values : [];
};

ListGenerator.prototype.generate = function (params) {
	var values = this.values(params);
	if (values.length == 0) return "";
	var index = Number(params.index);
	if (!(index >= 0 && index < values.length)) index = Math.floor(Math.random() * values.length);
	return "" + values[index];
};

// Empty and a value that is not in the list.
ListGenerator.prototype.generateInvalidValues = function (params) {
	var values = this.values(params);
	var missing = "not in list";
	while (values.indexOf(missing) != -1) missing += "!";
	return JSON.stringify([{"value": ""}, {"value": missing}]);
};
