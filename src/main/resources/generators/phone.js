// Phone numbers in "format" (default "##########"), each "#" a random digit.
function PhoneGenerator() {
}

PhoneGenerator.prototype.generatorMeta = {
	"label": "Phone",
	"params": [{"name": "format", "type": "string", "default": "##########"}]
};

PhoneGenerator.prototype.fill = function (format) {
	return format.replace(/#/g, function () { return "" + Math.floor(Math.random() * 10); });
};

PhoneGenerator.prototype.generate = function (params) {
	return this.fill((params && params.format) || "##########");
};

// Empty, letters, one digit too few and one too many.
PhoneGenerator.prototype.generateInvalidValues = function (params) {
	var format = (params && params.format) || "##########";
	var values = ["", format.replace(/#/g, "a"), this.fill(format.replace("#", "")), this.fill(format + "#")];
	return JSON.stringify(values.map(function (v) { return {"value": v}; }));
};
