// Boolean values: "value" is "true", "false" or "random" (default).
function BooleanGenerator() {
}

BooleanGenerator.prototype.generatorMeta = {
	"label": "Boolean",
	"params": [{"name": "value", "type": "list", "values": ["random", "true", "false"], "default": "random"}]
};

BooleanGenerator.prototype.generate = function (params) {
	var value = params && params.value != null ? "" + params.value : "random";
	if (value == "true" || value == "false") return value;
	return Math.random() < 0.5 ? "true" : "false";
};

// A check box takes no invalid input.
BooleanGenerator.prototype.generateInvalidValues = function (params) {
	return JSON.stringify([]);
};
