// Numbers from "min" (default 0) to "max" (default 1000) with "decimals" places (default 0).
function NumberGenerator() {
}

NumberGenerator.prototype.generatorMeta = {
	"label": "Number",
	"params": [
		{"name": "min", "type": "number", "default": 0},
		{"name": "max", "type": "number", "default": 1000},
		{"name": "decimals", "type": "number", "default": 0}
	]
};

NumberGenerator.prototype.limits = function (params) {
	var min = params && params.min != null && params.min !== "" ? Number(params.min) : 0;
	var max = params && params.max != null && params.max !== "" ? Number(params.max) : 1000;
	var decimals = Math.max(0, Number(params && params.decimals) || 0);
	return max < min ? [max, min, decimals] : [min, max, decimals];
};

NumberGenerator.prototype.generate = function (params) {
	var l = this.limits(params);
	var step = Math.pow(10, -l[2]);
	var steps = Math.floor((l[1] - l[0]) / step);
	return (l[0] + Math.floor(Math.random() * (steps + 1)) * step).toFixed(l[2]);
};

// Empty, not a number, and one step below min and above max.
NumberGenerator.prototype.generateInvalidValues = function (params) {
	var l = this.limits(params);
	var step = Math.pow(10, -l[2]);
	var values = ["", "abc", (l[0] - step).toFixed(l[2]), (l[1] + step).toFixed(l[2])];
	return JSON.stringify(values.map(function (v) { return {"value": v}; }));
};
