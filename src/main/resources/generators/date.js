// Dates between today + minDays and today + maxDays (both default 0), written in "format"
// (default "dd/MM/yyyy"; yyyy, MM, dd, HH, mm and ss are replaced).
function DateGenerator() {
}

DateGenerator.prototype.generatorMeta = {
	"label": "Date",
	"params": [
		{"name": "format", "type": "string", "default": "dd/MM/yyyy"},
		{"name": "minDays", "type": "number", "default": 0},
		{"name": "maxDays", "type": "number", "default": 0}
	]
};

DateGenerator.prototype.format = function (d, format) {
	var pad = function (n) { return (n < 10 ? "0" : "") + n; };
	return format.replace(/yyyy|MM|dd|HH|mm|ss/g, function (t) {
		return t == "yyyy" ? "" + d.getFullYear() : t == "MM" ? pad(d.getMonth() + 1) : t == "dd" ? pad(d.getDate())
			: t == "HH" ? pad(d.getHours()) : t == "mm" ? pad(d.getMinutes()) : pad(d.getSeconds());
	});
};

DateGenerator.prototype.daysFromToday = function (days) {
	var d = new Date();
	d.setDate(d.getDate() + days);
	return d;
};

DateGenerator.prototype.range = function (params) {
	var min = Number(params && params.minDays) || 0;
	var max = Number(params && params.maxDays) || 0;
	return max < min ? [max, min] : [min, max];
};

DateGenerator.prototype.generate = function (params) {
	var r = this.range(params);
	var days = r[0] + Math.floor(Math.random() * (r[1] - r[0] + 1));
	return this.format(this.daysFromToday(days), (params && params.format) || "dd/MM/yyyy");
};

// Empty, not a date, an impossible day and month, and the days just outside the range.
DateGenerator.prototype.generateInvalidValues = function (params) {
	var format = (params && params.format) || "dd/MM/yyyy";
	var r = this.range(params);
	var impossible = format.replace("dd", "32").replace("MM", "13");
	var values = ["", "abc", this.format(new Date(), impossible),
		this.format(this.daysFromToday(r[0] - 1), format), this.format(this.daysFromToday(r[1] + 1), format)];
	return JSON.stringify(values.map(function (v) { return {"value": v}; }));
};
