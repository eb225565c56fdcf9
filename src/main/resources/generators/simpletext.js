// A fixed text: "value" as given (it may hold {{$name}} templates resolved before).
function SimpletextGenerator() {
}

SimpletextGenerator.prototype.generatorMeta = {
	"label": "Simple text",
	"params": [
		{"name": "value", "type": "string", "default": ""},
		{"name": "is-encrypted", "type": "boolean", "default": false}
	]
};

SimpletextGenerator.prototype.generate = function (params) {
	return params && params.value != null ? "" + params.value : "";
};

SimpletextGenerator.prototype.generateInvalidValues = function (params) {
	return JSON.stringify([{"value": ""}]);
};
