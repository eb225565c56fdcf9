// Random text of "minLength" to "maxLength" characters (default 8 to 12) from "chars": "alpha",
// "numeric", "alphanumeric" (default) or "password" (at least one upper-case letter, lower-case
// letter, digit and special character).
function TextGenerator() {
}

TextGenerator.prototype.generatorMeta = {
	"label": "Text",
	"params": [
		{"name": "minLength", "type": "number", "default": 8},
		{"name": "maxLength", "type": "number", "default": 12},
		{"name": "chars", "type": "list", "values": ["alphanumeric", "alpha", "numeric", "password"], "default": "alphanumeric"},
		{"name": "is-encrypted", "type": "boolean", "default": false}
	]
};

TextGenerator.prototype.sets = {
	"upper": "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
	"lower": "abcdefghijklmnopqrstuvwxyz",
	"digit": "0123456789",
	"special": "!@#$%^&*"
};

TextGenerator.prototype.lengths = function (params) {
	var min = Math.max(1, Number(params && params.minLength) || 8);
	var max = Math.max(min, Number(params && params.maxLength) || Math.max(min, 12));
	return [min, max];
};

TextGenerator.prototype.random = function (chars, n) {
	var s = "";
	for (var i = 0; i < n; i++) s += chars.charAt(Math.floor(Math.random() * chars.length));
	return s;
};

TextGenerator.prototype.generate = function (params) {
	var l = this.lengths(params);
	var n = l[0] + Math.floor(Math.random() * (l[1] - l[0] + 1));
	var s = this.sets, chars = (params && params.chars) || "alphanumeric";
	if (chars == "alpha") return this.random(s.upper + s.lower, n);
	if (chars == "numeric") return this.random(s.digit, n);
	if (chars == "password") {
		var required = this.random(s.upper, 1) + this.random(s.lower, 1) + this.random(s.digit, 1) + this.random(s.special, 1);
		return required + this.random(s.upper + s.lower + s.digit + s.special, Math.max(0, n - 4));
	}
	return this.random(s.upper + s.lower + s.digit, n);
};

// Empty, one character too short, one too long, and characters outside "chars".
TextGenerator.prototype.generateInvalidValues = function (params) {
	var l = this.lengths(params);
	var chars = (params && params.chars) || "alphanumeric";
	var values = [""];
	if (l[0] > 1) values.push(this.random(this.sets.lower, l[0] - 1));
	values.push(this.random(this.sets.lower, l[1] + 1));
	if (chars == "numeric") values.push(this.random(this.sets.lower, l[0]));
	else if (chars != "password") values.push(this.random(this.sets.special, l[0]));
	return JSON.stringify(values.map(function (v) { return {"value": v}; }));
};

// Passwords missing one rule each: empty, too short, and without upper-case letters, lower-case
// letters, digits or special characters.
TextGenerator.prototype.generateInvalidPasswords = function (params) {
	var l = this.lengths(params), s = this.sets, n = Math.max(l[0], 4);
	var values = ["", this.random(s.upper, 1) + this.random(s.lower, 1) + this.random(s.digit, 1) + this.random(s.special, 1)
		+ this.random(s.lower, Math.max(0, l[0] - 5))];
	if (values[1].length >= l[0]) values.pop();
	values.push(this.random(s.lower + s.digit + s.special, n - 1) + "1");
	values.push(this.random(s.upper + s.digit + s.special, n - 1) + "A");
	values.push(this.random(s.upper + s.lower + s.special, n - 1) + "a");
	values.push(this.random(s.upper + s.lower + s.digit, n - 1) + "a");
	return JSON.stringify(values.map(function (v) { return {"value": v}; }));
};
