// E-mail addresses: "prefix" (default "user") plus five random digits at one of "domains"
// (default ["example.com"]).
function EmailGenerator() {
}

EmailGenerator.prototype.generatorMeta = {
	"label": "Email",
	"params": [
		{"name": "prefix", "type": "string", "default": "user"},
		{"name": "domains", "type": "array", "default": ["example.com"]}
	]
};

EmailGenerator.prototype.parts = function (params) {
	var prefix = params && params.prefix ? "" + params.prefix : "user";
	var domains = params && params.domains && params.domains.length ? params.domains : ["example.com"];
	return [prefix, "" + domains[Math.floor(Math.random() * domains.length)]];
};

EmailGenerator.prototype.generate = function (params) {
	var p = this.parts(params);
	return p[0] + (10000 + Math.floor(Math.random() * 90000)) + "@" + p[1];
};

EmailGenerator.prototype.generateInvalidValues = function (params) {
	var p = this.parts(params);
	var values = ["", p[0], p[0] + "@", "@" + p[1], p[0] + "@@" + p[1], p[0] + " x@" + p[1]];
	return JSON.stringify(values.map(function (v) { return {"value": v}; }));
};
